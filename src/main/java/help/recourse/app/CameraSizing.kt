/*
 * Picks a camera, a video output size for a MediaCodec surface and the sensor rotation, each read
 * from the CameraManager characteristics of the camera id.
 */
package help.recourse.app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.util.Size

object CameraSizing {
  private const val TARGET_WIDTH = 1280

  /** Задняя камера, иначе первая из списка. */
  fun chooseCameraId(manager: CameraManager): String? {
    val ids = manager.cameraIdList
    val back = ids.firstOrNull { id ->
      val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
      facing == CameraCharacteristics.LENS_FACING_BACK
    }
    // Returns null only when the device lists no cameras.
    return back ?: ids.firstOrNull()
  }

  /** Размер для MediaCodec: первый 4:3 с шириной не выше [TARGET_WIDTH], иначе ближайший по ширине. */
  fun chooseVideoSize(manager: CameraManager, cameraId: String): Size {
    val map = manager.getCameraCharacteristics(cameraId)
      .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    val sizes = map?.getOutputSizes(MediaCodec::class.java).orEmpty()
    // With no configuration map or no MediaCodec sizes, falls back to 1280x720.
    if (sizes.isEmpty()) return Size(TARGET_WIDTH, 720)
    // The 4:3 test uses integers: 1280x960 gives 3840 == 3840. Sizes are scanned in getOutputSizes
    // order. Without a 4:3 match, 1280x720 (distance 0) beats 1920x1080 (distance 640).
    return sizes
      .firstOrNull { it.width <= TARGET_WIDTH && it.width * 3 == it.height * 4 }
      ?: sizes.minByOrNull { kotlin.math.abs(it.width - TARGET_WIDTH) }
      ?: sizes[0]
  }

  /** Поворот сенсора; если не задан, 90. */
  fun sensorOrientation(manager: CameraManager, cameraId: String): Int =
    manager.getCameraCharacteristics(cameraId)
      .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
}
