package help.recourse.app

import android.view.Surface

// PLACEHOLDER: to be written.
class WatermarkRenderer private constructor(val cameraSurface: Surface) {
    fun release() {}

    companion object {
        fun create(encoderSurface: Surface, width: Int, height: Int, sensorOrientation: Int, utcPattern: String): WatermarkRenderer? = null
    }
}
