/*
 * Stand-in for the device's video encoder input, for the app start: Robolectric's MediaCodec gives
 * no input surface, so the encoder's surface is a plain one that frames can be sent to (none
 * arrive, as Robolectric's camera produces no frames).
 */
package help.recourse.stub

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class EncoderInputSurface : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
