/*
 * Stand-in for the device's video encoder input, for the app start and tests: Robolectric's
 * MediaCodec gives no input surface, so the encoder's surface is a plain one that frames can be
 * sent to (the camera stand-in, CameraAndCodecsStandIn, sends them).
 */
package help.recourse.stub

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
open class EncoderInputSurface : ShadowMediaCodec() {
    @Implementation
    protected open fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
