/*
 * Stand-in for the device's camera and media codecs, which Robolectric gives no pictures or
 * encoding: while a camera capture session repeats a request, its pictures reach the video
 * encoder's input surface (directly, or drawn there by the app's GL renderer, which Robolectric's
 * GL runs without drawing), and the encoder puts out what a device's encoder would: an output
 * format change (with its codec-specific data) first, then encoded frames at the format's frame
 * rate with a key frame at its I-frame interval. The microphone (Robolectric's AudioRecord, here
 * delivering in real time) goes through the audio encoder the same way, a frame per input buffer
 * of 1024 samples. An encoded frame is one text line, "<mime> <time stamp, µs> <flags>";
 * Robolectric's MediaMuxer writes the samples one after another, and the extractor here reads such
 * a file back sample by sample. Register Encoder, CaptureSession and Extractor as shadows and call
 * install().
 */
package help.recourse.stub

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowMediaCodec

object CameraAndCodecsStandIn {
    /** One AAC frame: 1024 samples of 16-bit mono. */
    private const val AUDIO_FRAME_BYTES = 2048

    /** The video encoders with an input surface, until released: the camera's pictures reach them. */
    private val filmable = Collections.synchronizedSet(mutableSetOf<Encoder>())

    /** The microphone delivers its samples in real time; the AAC encoder takes a frame a buffer. */
    fun install() {
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    LockSupport.parkNanos(size * 1_000_000_000L / (record.sampleRate * record.channelCount * 2))
                    return size
                }
            }
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(AUDIO_FRAME_BYTES, AUDIO_FRAME_BYTES) { input, output -> output.put(input) })
    }

    @Implements(MediaCodec::class)
    class Encoder : ShadowMediaCodec() {
        private var frames: Thread? = null

        /** Robolectric's codec gives no input surface: a plain one, which the camera's pictures reach. */
        @Implementation
        protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { filmable += this }

        /** A released encoder takes no more pictures. */
        @Implementation
        protected fun native_release() {
            filmable -= this
            film(false)
        }

        /** Encodes what was queued (the microphone's samples or the camera's picture) as one frame. */
        @Implementation
        override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
            val frame = "${getInputFormat().getString(MediaFormat.KEY_MIME)} $presentationTimeUs $flags\n".toByteArray()
            getBuffer(true, index)?.clear()?.put(frame)
            super.native_queueInputBuffer(index, 0, frame.size, presentationTimeUs, flags)
        }

        /** The output format change carries the codec-specific data, as a device's does. */
        @Implementation
        override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
            super.native_dequeueOutputBuffer(info, timeoutUs).also {
                if (it == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    getOutputFormat().setByteBuffer("csd-0", ByteBuffer.wrap(getInputFormat().toString().toByteArray()))
                }
            }

        /** The camera starts or stops sending pictures to the input surface. */
        fun film(on: Boolean) = synchronized(this) {
            frames?.interrupt()
            frames = if (on) thread(isDaemon = true, name = "CameraFrames") { encodeFrames() } else null
        }

        private fun encodeFrames() {
            val format = getInputFormat()
            val rate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
            val keyEvery = maxOf(1, (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat() * rate).toInt())
            val start = System.nanoTime()
            var pictures = 0L
            var encoded = 0
            while (!Thread.currentThread().isInterrupted) {
                // A picture finding every input buffer still taken is dropped.
                val index = native_dequeueInputBuffer(0)
                if (index >= 0) {
                    native_queueInputBuffer(index, 0, 0, System.nanoTime() / 1000,
                        if (encoded++ % keyEvery == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                }
                LockSupport.parkNanos(start + ++pictures * 1_000_000_000L / rate - System.nanoTime())
            }
        }
    }

    /** The camera: while a repeating request runs, the video encoders get its pictures. */
    @Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
    class CaptureSession : ShadowCameraCaptureSessionImpl() {
        private var filming = emptyList<Encoder>()

        @Implementation
        override fun setRepeatingRequest(
            request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?,
        ): Int {
            stopRepeating()
            filming = synchronized(filmable) { filmable.toList() }.onEach { it.film(true) }
            return super.setRepeatingRequest(request, callback, handler)
        }

        @Implementation
        protected fun stopRepeating() {
            filming.forEach { it.film(false) }
            filming = emptyList()
        }

        @Implementation
        override fun close() {
            stopRepeating()
            super.close()
        }
    }

    /** Reads a file the muxer wrote back as its samples, in the order written. */
    @Implements(MediaExtractor::class)
    class Extractor {
        private class Sample(val track: Int, val bytes: ByteArray, val timeUs: Long, val flags: Int)

        private val mimes = mutableListOf<String>()
        private val samples = mutableListOf<Sample>()
        private val selected = mutableSetOf<Int>()
        private var at = 0
        private val current get() = samples.getOrNull(at)

        @Implementation
        protected fun setDataSource(path: String) {
            val firstTimes = mutableMapOf<Int, Long>()
            for (line in File(path).readText(Charsets.ISO_8859_1).split('\n').dropLast(1)) {
                val (mime, time, flags) = line.split(' ')
                val track = mimes.indexOf(mime).takeIf { it >= 0 } ?: mimes.size.also { mimes += mime }
                // Times count from the track's first sample in the file.
                val first = firstTimes.getOrPut(track) { time.toLong() }
                samples += Sample(track, "$line\n".toByteArray(Charsets.ISO_8859_1), time.toLong() - first,
                    if (flags.toInt() and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0)
            }
        }

        @Implementation
        protected fun getTrackCount() = mimes.size

        @Implementation
        protected fun getTrackFormat(index: Int) = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimes[index]) }

        @Implementation
        protected fun selectTrack(index: Int) {
            selected += index
            skipUnselected()
        }

        @Implementation
        protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
            val sample = current ?: return -1
            buffer.position(offset)
            buffer.put(sample.bytes).limit(buffer.position()).position(offset)
            return sample.bytes.size
        }

        @Implementation
        protected fun getSampleTrackIndex() = current?.track ?: -1

        @Implementation
        protected fun getSampleTime() = current?.timeUs ?: -1

        @Implementation
        protected fun getSampleFlags() = current?.flags ?: -1

        @Implementation
        protected fun advance(): Boolean {
            at++
            skipUnselected()
            return current != null
        }

        private fun skipUnselected() {
            while (current?.let { it.track !in selected } == true) at++
        }
    }
}
