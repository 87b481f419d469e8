/*
 * Draws each camera frame onto a video encoder's input surface and lays a UTC time stamp over its
 * top corner, all on one dedicated GL thread. create builds the object on the caller's thread,
 * then posts setUp to the handler thread and waits up to 2 s. setUp makes an EGL context on the
 * encoder surface, compiles two programs and exposes a SurfaceTexture-backed cameraSurface. Every
 * new camera frame then runs draw on that same thread. release posts teardown to that thread,
 * waits up to 1 s, then stops the thread.
 */
package help.recourse.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Водяной знак: кадры камеры из [cameraSurface] на своём потоке рисуются (EGL/GLES 2) на
 * поверхность кодера, поверх — метка времени UTC, повёрнутая так, чтобы в плеере стоять прямо.
 */
class WatermarkRenderer private constructor(
    private val width: Int,
    private val height: Int,
    private val rotation: Int,
    utcPattern: String,
) {
    private val format = SimpleDateFormat(utcPattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // Text is 1/24 of the shorter side, but at least 16 px; for 1920x1080 that is 1080 / 24 =
        // 45 px.
        textSize = maxOf(16f, minOf(width, height) / 24f)
    }
    private val pad = paint.textSize / 3
    /**
     * Sized once from the text formatted now, with 10% slack and padding on each side. With 45 px
     * text, pad is 15; a 400 px wide text gives a bitmap of 400*1.1 + 30 = 470 by 45 + 30 = 75.
     */
    private val stamp = Bitmap.createBitmap((paint.measureText(format.format(Date())) * 1.1f + 2 * pad).toInt(),
        (paint.textSize + 2 * pad).toInt(), Bitmap.Config.ARGB_8888)
    /**
     * Starts empty so the first draw always paints and uploads the stamp.
     */
    private var stampText = ""
    private val texMatrix = FloatArray(16)
    /**
     * The stamp's texture coordinates are already in bitmap orientation, so they pass through
     * unchanged.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * A full-screen triangle strip with x, y, u, v per vertex, in the order bottom-left,
     * bottom-right, top-left, top-right.
     */
    private val frameQuad = floats(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
    /**
     * Must come after stamp and the size fields, since stampQuad reads them.
     */
    private val stampQuad = stampQuad()

    // After the fields above, so a bad pattern throws before the thread starts.
    private val thread = HandlerThread("RecourseWatermark").also { it.start() }
    private val handler = Handler(thread.looper)

    /**
     * These stay at their NO_ values if setUp fails, and release still runs with them.
     */
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var surface = EGL14.EGL_NO_SURFACE
    private var texture: SurfaceTexture? = null
    private var frameProgram = 0
    private var stampProgram = 0
    /**
     * Index 0 is the external camera texture; index 1 is the 2D stamp texture.
     */
    private val textures = IntArray(2)

    /**
     * Assigned at the end of setUp on the GL thread; it is usable only after create returns a
     * renderer.
     */
    lateinit var cameraSurface: Surface
        private set

    /**
     * The stamp's corners (x, y, u, v) at the top left of the picture as played, turned back by
     * [rotation]: the player turns clockwise by the orientation hint, this counter-clockwise.
     */
    private fun stampQuad(): FloatBuffer {
        // At 90 or 270 degrees the stamp is laid out against swapped sides. For example, with
        // 1920x1080 at 90 degrees and a 470x75 stamp, right = -0.96 + 940/1080 ≈ -0.09 and bottom
        // = 0.96 - 150/1920 ≈ 0.88.
        val turned = rotation % 180 != 0
        val left = -0.96f
        val top = 0.96f
        val right = left + 2f * stamp.width / (if (turned) height else width)
        val bottom = top - 2f * stamp.height / (if (turned) width else height)
        // v = 0 is the bitmap's top row, which is uploaded first by texImage2D.
        val corners = floatArrayOf(left, bottom, 0f, 1f, right, bottom, 1f, 1f, left, top, 0f, 0f, right, top, 1f, 0f)
        val radians = Math.toRadians(rotation.toDouble())
        val cos = Math.cos(radians).toFloat()
        val sin = Math.sin(radians).toFloat()
        // Only x and y turn; the u and v at offsets 2 and 3 stay put.
        for (i in 0 until 16 step 4) {
            val x = corners[i]
            val y = corners[i + 1]
            corners[i] = x * cos - y * sin
            corners[i + 1] = x * sin + y * cos
        }
        return floats(*corners)
    }

    private fun setUp(encoderSurface: Surface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // eglInitialize writes the major and minor versions into version[0] and version[1].
        check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) { "EGL display" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // EGL_RECORDABLE_ANDROID asks for a config that can render into an encoder's input
        // surface.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "EGL config" }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT) { "EGL context" }
        surface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, intArrayOf(EGL14.EGL_NONE), 0)
        check(surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, surface, surface, context)) { "EGL surface" }

        // SurfaceTexture frames can only be sampled through samplerExternalOES.
        frameProgram = program("#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; varying vec2 v; uniform samplerExternalOES s;" +
            "void main() { gl_FragColor = texture2D(s, v); }")
        stampProgram = program("precision mediump float; varying vec2 v; uniform sampler2D s;" +
            "void main() { gl_FragColor = texture2D(s, v); }")
        GLES20.glGenTextures(2, textures, 0)
        for ((target, id) in listOf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES to textures[0], GLES20.GL_TEXTURE_2D to textures[1])) {
            GLES20.glBindTexture(target, id)
            // A LINEAR min filter avoids the default mipmap filter, under which a texture without
            // mipmaps is incomplete.
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        texture = SurfaceTexture(textures[0]).apply {
            // The camera then delivers buffers of the encoder's size.
            setDefaultBufferSize(width, height)
            // The listener runs draw on the handler thread, where the context is current.
            setOnFrameAvailableListener({ draw() }, handler)
        }
        cameraSurface = Surface(texture)
    }

    /**
     * Links the shared VERTEX shader with the given fragment shader; check throws with the GL log,
     * and create's runCatching turns that into a null result.
     */
    private fun program(fragment: String): Int {
        val id = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX, GLES20.GL_FRAGMENT_SHADER to fragment)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] != 0) { "shader: ${GLES20.glGetShaderInfoLog(shader)}" }
            GLES20.glAttachShader(id, shader)
        }
        GLES20.glLinkProgram(id)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, ok, 0)
        check(ok[0] != 0) { "program: ${GLES20.glGetProgramInfoLog(id)}" }
        return id
    }

    /** One camera frame, the stamp over it, at the camera's time, to the encoder. */
    private fun draw() {
        // Null after release, so a late frame callback does nothing.
        val frames = texture ?: return
        try {
            frames.updateTexImage()
            // The transform matrix maps the quad's u, v into the camera buffer, including any crop
            // or flip.
            frames.getTransformMatrix(texMatrix)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glDisable(GLES20.GL_BLEND)
            // Blending is off here so the camera frame fully overwrites the target.
            quad(frameProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0], frameQuad, texMatrix)

            val text = format.format(Date())
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
            // The stamp is repainted and re-uploaded only when the formatted string changes; with
            // a pattern ending in seconds, that is about once a second.
            if (text != stampText) {
                stampText = text
                // Fills the bitmap with half-transparent black behind the text.
                stamp.eraseColor(0x80000000.toInt())
                // ascent is negative, so a baseline at pad - ascent puts the top of the text pad
                // pixels below the bitmap's top.
                Canvas(stamp).drawText(text, pad, pad - paint.ascent(), paint)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, stamp, 0)
            }
            // The bitmap's colours are premultiplied by its alpha.
            GLES20.glEnable(GLES20.GL_BLEND)
            // Result = src + dst * (1 - srcAlpha); over the half-black background, the video shows
            // at half brightness.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            quad(stampProgram, GLES20.GL_TEXTURE_2D, textures[1], stampQuad, identity)

            // The encoder gets the camera's frame time in nanoseconds, not the time of drawing.
            EGLExt.eglPresentationTimeANDROID(display, surface, frames.timestamp)
            EGL14.eglSwapBuffers(display, surface)
        } catch (e: Exception) {
            // A failed frame is only logged; the thread keeps handling later frames.
            Log.w(TAG, "кадр не нарисован", e)
        }
    }

    /**
     * The stride is 16 bytes (four floats); p reads from offset 0 and t from offset 2.
     */
    private fun quad(program: Int, target: Int, id: Int, vertices: FloatBuffer, matrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, id)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "s"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "m"), 1, false, matrix, 0)
        for ((name, offset) in listOf("p" to 0, "t" to 2)) {
            val attribute = GLES20.glGetAttribLocation(program, name)
            vertices.position(offset)
            // With a Buffer argument, GL reads from the buffer's current position, so the position
            // is set first.
            GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 16, vertices)
            GLES20.glEnableVertexAttribArray(attribute)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** Frees GL, EGL, the camera surface and the thread, waiting at most 1 s. */
    fun release() {
        // The latch lets the caller wait for teardown to finish on the GL thread.
        val done = CountDownLatch(1)
        handler.post {
            // Destroying the context frees its textures and programs.
            runCatching {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
            }
            // cameraSurface is set only if setUp ran to its end.
            if (::cameraSurface.isInitialized) cameraSurface.release()
            texture?.release()
            texture = null
            stamp.recycle()
            done.countDown()
        }
        // If 1 s passes, the thread is quit anyway; quitSafely still runs messages already due.
        done.await(1, TimeUnit.SECONDS)
        thread.quitSafely()
    }

    companion object {
        private const val TAG = "Recourse/Watermark"

        private const val VERTEX = "uniform mat4 m; attribute vec4 p; attribute vec4 t; varying vec2 v;" +
            "void main() { gl_Position = p; v = (m * t).xy; }"

        private fun floats(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values).position(0) }

        /** Null where GL is unavailable (EGL or GLES fails or throws); recording goes on without it. */
        fun create(encoderSurface: Surface, width: Int, height: Int, sensorOrientation: Int, utcPattern: String): WatermarkRenderer? {
            // A bad pattern makes SimpleDateFormat throw here, before any thread exists.
            val renderer = try {
                WatermarkRenderer(width, height, sensorOrientation, utcPattern)
            } catch (e: Exception) {
                return null.also { Log.w(TAG, "водяной знак: ${e.message}") }
            }
            var error: Throwable? = null
            val done = CountDownLatch(1)
            // setUp must run on the handler thread, because EGL makes the context current on the
            // calling thread and draw runs there.
            renderer.handler.post {
                error = runCatching { renderer.setUp(encoderSurface) }.exceptionOrNull()
                done.countDown()
            }
            // The latch ensures that error, written on the GL thread, is seen here; a timeout
            // counts as failure.
            if (done.await(2, TimeUnit.SECONDS) && error == null) return renderer
            Log.w(TAG, "GL недоступен: ${error?.message ?: "timeout"}")
            // Frees whatever setUp managed to create, and the thread.
            renderer.release()
            return null
        }
    }
}
