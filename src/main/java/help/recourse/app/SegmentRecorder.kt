/*
 * Records the camera, and the microphone when it is available, into consecutive short MP4 files.
 * Camera2 draws into a MediaCodec input surface, and the encoded output goes to a MediaMuxer that
 * is swapped for a new file at the first key frame after SEGMENT_MS. Setup runs on one
 * HandlerThread in this order: encoder, audio, location, camera, capture session. The segment
 * muxer and the video and audio drain threads start only after the repeating request is set. The
 * drain threads and the recorder thread share track indices, pending queues and the muxer under
 * synchronized(this), and they poll the volatile running flag.
 */
package help.recourse.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Пишет видеоблоки по [SEGMENT_MS] через поточный интерфейс MediaCodec:
 * кадры уходят из Camera2 в поверхность кодека (COLOR_FormatSurface),
 * выходные сэмплы гонит в [MediaMuxer] фоновый поток.
 *
 * PTS у сэмплов строго возрастает в пределах одного блока. Переключение блока
 * запрашивает у кодека синхрокадр, так что каждый блок начинается с ключевого кадра.
 */
class SegmentRecorder(
    private val context: Context,
    private val outputDir: File,
    private val listener: Listener
) {

    /**
     * Callbacks arrive on background threads: the recorder thread or either drain thread.
     * onSegmentSaved comes from the video drain thread on each cut and from the recorder thread on
     * stop.
     */
    interface Listener {
        /**
         * The message is a localized resource string, also written to the log by fail.
         */
        fun onError(message: String)
        /** Вызывается по завершении блока. */
        fun onSegmentSaved(file: File, durationMs: Long)
    }

    /**
     * Nullable so that a missing service is reported through onError by openCamera instead of
     * throwing.
     */
    private val cameraManager: CameraManager? by lazy {
        context.getSystemService(CameraManager::class.java)
    }

    /**
     * When this is null, setUpLocation returns quietly and segments carry no location.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(LocationManager::class.java)
    }

    /**
     * Started at construction. Setup, camera and session callbacks, location updates and the stop
     * sequence all run on its looper, which is why start and stop post their work here.
     */
    private val thread = HandlerThread("RecourseRecorder").also { it.start() }
    private val handler = Handler(thread.looper)
    /**
     * A Thread object can be started only once, so each SegmentRecorder instance records a single
     * session; startRepeatingRequest starts it after running is set.
     */
    private val drainThread = Thread(::drainLoop, "RecourseDrain")

    /**
     * camera and session are written only on the recorder thread; encoder is also read by the
     * video drain thread and by maybeRequestCut.
     */
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var encoder: MediaCodec? = null
    private var encoderSurface: Surface? = null
    private var muxer: MediaMuxer? = null

    /**
     * Null when WatermarkRenderer.create returns null; the camera then targets the encoder surface
     * directly.
     */
    private var watermark: WatermarkRenderer? = null

    /** Куда реально пишет камера: обёртка водяного знака либо кодер напрямую. */
    private val recordingSurface: Surface?
        get() = watermark?.cameraSurface ?: encoderSurface

    /** Параметры кодеков — на случай если их нет в формате трека. */
    private var videoConfig: ByteArray? = null
    /**
     * Filled from codec-config output buffers. They are written into a file only when the track
     * format lacked csd-0.
     */
    private var audioConfig: ByteArray? = null
    /**
     * Start as true so that writeConfigIfMissing writes nothing until addVideoTrack or
     * addAudioTrack records the real state of the format.
     */
    private var videoTrackHasCsd = true
    private var audioTrackHasCsd = true

    /** Ориентация камеры устройства -> поворот плеера. Выставляется при открытии. */
    private var sensorOrientation = 90

    /**
     * Set true in startRepeatingRequest just before the drain threads start, and false first thing
     * in stop; both loops exit when it drops.
     */
    @Volatile private var running = false
    /**
     * True only between muxer.start() and closeCurrentSegment for the current file; samples reach
     * the muxer only while it is true.
     */
    private var muxerStarted = false
    /**
     * -1 means the track is not in the current muxer; startNewSegment resets both to -1 for every
     * file.
     */
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    /**
     * Set from the first sample written in the whole recording and never reset per segment, so
     * later files keep counting from the recording start. Example: first video PTS 1_000_000 µs; a
     * frame at 1_600_000 in the second file is written at 600_000.
     */
    private var videoPtsOffsetUs = -1L
    private var audioPtsOffsetUs = -1L
    /**
     * Realtime clock in µs, taken when the first audio input buffer is dequeued. Audio PTS are
     * this value plus the samples queued, not AudioRecord timestamps.
     */
    private var audioStartUs = -1L
    /**
     * Count of 16-bit mono samples fed to the audio encoder so far.
     */
    private var audioSamplesQueued = 0L

    private var currentFile: File? = null
    /**
     * Reset when a muxer starts and when a cut is skipped on an empty segment. It measures both
     * SEGMENT_MS and the duration reported to the listener.
     */
    private var segmentStartRealtime = 0L
    /**
     * Set by maybeRequestCut once SEGMENT_MS has passed and cleared by the next non-empty key
     * frame. While it is set, no further sync frames are requested.
     */
    private var awaitingKeyFrame = false
    /**
     * -1 until the first sample of the current segment is written. The video value decides whether
     * a file is kept; both values decide whether a cut is allowed.
     */
    private var lastVideoPtsInSegmentUs = -1L
    private var lastAudioPtsInSegmentUs = -1L

    /**
     * Millisecond resolution in file names; used only inside the synchronized startNewSegment.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)

    /**
     * Геопозиция для метки блоков. Последние известные координаты
     * по всем провайдерам + апдейты на потоке записи. null — геоданных нет.
     */
    @Volatile private var lastLocation: Location? = null
    /**
     * Kept so that stop can unregister it from the location manager.
     */
    private var locationListener: LocationListener? = null

    /**
     * Readable from any thread: the latest update or last known fix, or null when there is no
     * location data.
     */
    val currentLocation: Location? get() = lastLocation

    /**
     * Returns at once. All work runs on the recorder thread, and problems surface only through
     * Listener.onError. The mkdirs result is not checked; a missing directory shows up as
     * rec_error_file in startNewSegment.
     */
    @SuppressLint("MissingPermission")
    fun start(previewSurface: Surface?) {
        outputDir.mkdirs()
        handler.post { openCamera(previewSurface) }
    }

    /** Останавливает запись и дописывает текущий блок. */
    fun stop() {
        // Камера и кодек закрываются на потоке записи, где они и были открыты.
        val done = CountDownLatch(1)
        // Clearing running first keeps exceptions from stopping codecs out of onError. Waiting up
        // to 1 s for each drain thread lets them leave the codecs before closeSession releases
        // them, and closeCurrentSegment then finalizes the last file.
        handler.post {
            running = false
            try {
                session?.stopRepeating()
            } catch (e: Exception) {
                Log.w(TAG, "stopRepeating не удался", e)
            }
            locationListener?.let { listener ->
                runCatching { locationManager?.removeUpdates(listener) }
            }
            locationListener = null
            // These joins block the recorder thread, not the caller of stop.
            if (drainThread.isAlive) drainThread.join(1000)
            if (audioDrainThread.isAlive) audioDrainThread.join(1000)
            // The encoders are released before the segment is closed; closeCurrentSegment needs
            // only the muxer.
            closeSession()
            closeCurrentSegment()
            done.countDown()
        }
        // Waits at most 2 s. quitSafely still lets the posted block run, so the last file may be
        // finalized, and onSegmentSaved called, after stop returns.
        done.await(2, TimeUnit.SECONDS)
        thread.quitSafely()
    }

    /**
     * Checks run in order (service, permission, camera id), and any failure reports through fail
     * and returns before a codec exists. sensorOrientation is read before setUpEncoder because the
     * watermark renderer receives it. The encoder must exist before the session because its
     * surface is a capture target, while audio and location setup cannot abort opening.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(previewSurface: Surface?) {
        val cameraManager = this.cameraManager
        if (cameraManager == null) {
            fail(context.getString(R.string.rec_error_no_camera_service))
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            fail(context.getString(R.string.rec_error_no_camera_permission))
            return
        }
        val cameraId = CameraSizing.chooseCameraId(cameraManager)
        if (cameraId == null) {
            fail(context.getString(R.string.rec_error_no_camera))
            return
        }
        val videoSize = CameraSizing.chooseVideoSize(cameraManager, cameraId)
        sensorOrientation = CameraSizing.sensorOrientation(cameraManager, cameraId)
        if (!setUpEncoder(videoSize)) return
        setUpAudio()
        setUpLocation()

        try {
            // Callbacks run on handler, so camera and session are only touched on the recorder
            // thread.
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    createSession(device, previewSurface)
                }

                // A disconnect closes the device without reporting an error.
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    camera = null
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    camera = null
                    // error is the Camera2 StateCallback error code, formatted into the message.
                    fail(context.getString(R.string.rec_error_camera_device, error))
                }
            }, handler)
        } catch (e: SecurityException) {
            fail(context.getString(R.string.rec_error_camera_access, e.message))
        } catch (e: Exception) {
            fail(context.getString(R.string.rec_error_camera_open, e.message))
        }
    }

    @Suppress("DEPRECATION")
    private fun createSession(device: CameraDevice, previewSurface: Surface?) {
        // Without a preview surface, the recording surface is the session's only target.
        val targets = listOfNotNull(recordingSurface, previewSurface)
        try {
            device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    session = configured
                    startRepeatingRequest(device, configured, previewSurface)
                }

                override fun onConfigureFailed(configured: CameraCaptureSession) {
                    fail(context.getString(R.string.rec_error_session_configure))
                }
            }, handler)
        } catch (e: Exception) {
            fail(context.getString(R.string.rec_error_session, e.message))
        }
    }

    /**
     * Order matters: the encoder starts before frames are requested. running must be true before
     * drainThread starts, or drainLoop exits at once. recordingStartRealtime anchors the audio
     * start timeout, and startNewSegment creates the muxer before the drain thread can add a track
     * to it.
     */
    private fun startRepeatingRequest(
        device: CameraDevice,
        captureSession: CameraCaptureSession,
        previewSurface: Surface?
    ) {
        try {
            // TEMPLATE_RECORD request aimed at the same surfaces the session was configured with.
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                recordingSurface?.let { addTarget(it) }
                previewSurface?.let { addTarget(it) }
            }
            encoder?.start()
            captureSession.setRepeatingRequest(builder.build(), null, handler)
            running = true
            recordingStartRealtime = SystemClock.elapsedRealtime()
            startNewSegment()
            drainThread.start()
            // A failure here only disables audio; with hasAudio false, startMuxerIfReady no longer
            // waits for an audio track.
            if (hasAudio) {
                try {
                    audioEncoder?.start()
                    audioRecord?.startRecording()
                    audioDrainThread.start()
                } catch (e: Exception) {
                    Log.w(TAG, "запуск звука не удался: ${e.message}")
                    hasAudio = false
                }
            }
        } catch (e: Exception) {
            // Also reached when the video encoder or the repeating request fails; audio start
            // failures are caught inside.
            fail(context.getString(R.string.rec_error_capture_start, e.message))
        }
    }

    /**
     * Release order: session and camera go before the surfaces they write into, then the
     * watermark, the encoder and its input surface, then audio. Failures of stop() are ignored so
     * that release() still runs.
     */
    private fun closeSession() {
        try { session?.close() } catch (_: Exception) {}
        session = null
        camera?.close()
        camera = null
        watermark?.release()
        watermark = null
        encoder?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        encoder = null
        encoderSurface?.release()
        encoderSurface = null
        audioRecord?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        audioRecord = null
        audioEncoder?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        audioEncoder = null
    }

    /** false — кодек не поднялся, запись невозможна. */
    private fun setUpEncoder(videoSize: Size): Boolean {
        // Configures H.264 at BIT_RATE and FRAME_RATE with surface input. createInputSurface comes
        // after configure and before start, as MediaCodec requires. Any exception reports
        // rec_error_encoder and returns false, which makes openCamera stop.
        return try {
            val format = MediaFormat.createVideoFormat(
                MIME, videoSize.width, videoSize.height
            ).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                // Ключевой кадр каждую секунду.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val codec = MediaCodec.createEncoderByType(MIME)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoderSurface = codec.createInputSurface()
            encoder = codec
            // Receives the encoder surface, the video size, sensorOrientation and a timestamp
            // pattern string; a null result leaves the recording without it.
            watermark = WatermarkRenderer.create(
                encoderSurface!!, videoSize.width, videoSize.height, sensorOrientation,
                context.getString(R.string.utc_timestamp_pattern)
            )
            if (watermark == null) {
                Log.w(TAG, "водяной знак недоступен — пишу без него")
            }
            true
        } catch (e: Exception) {
            fail(context.getString(R.string.rec_error_encoder, e.message))
            false
        }
    }

    // ---------------- звук ----------------

    private var audioRecord: AudioRecord? = null
    private var audioEncoder: MediaCodec? = null
    /**
     * Started by startRepeatingRequest only when hasAudio is true.
     */
    private val audioDrainThread = Thread(::audioLoop, "RecourseAudioRec")
    /**
     * Set true only by setUpAudio. Once cleared during recording it stays false, and from then on
     * muxers start without waiting for an audio track.
     */
    @Volatile private var hasAudio = false

    /**
     * Звук опционален: нет разрешения, занятый микрофон
     * или кодек не поднялись — пишем блоки без дорожки, видео не страдает.
     */
    @SuppressLint("MissingPermission")
    private fun setUpAudio() {
        // Every failure path leaves hasAudio false and video setup continues.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "нет разрешения на микрофон — пишу без звука")
            return
        }
        try {
            // Minimum buffer for 44100 Hz mono 16-bit; zero or negative results are AudioRecord
            // error codes and disable audio.
            val minBuffer = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (minBuffer <= 0) {
                Log.w(TAG, "AudioRecord.getMinBufferSize вернул $minBuffer — пишу без звука")
                return
            }
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer * 2
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                Log.w(TAG, "AudioRecord не инициализировался — пишу без звука")
                return
            }
            audioRecord = record
            // AAC-LC at AUDIO_SAMPLE_RATE, one channel, AUDIO_BIT_RATE.
            val format = MediaFormat.createAudioFormat(
                AUDIO_MIME, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT
            ).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
                )
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
            }
            val codec = MediaCodec.createEncoderByType(AUDIO_MIME)
            // Assigned before configure so that the catch block can release a codec that failed to
            // configure.
            audioEncoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // Becomes true only when both the AudioRecord and the configured encoder exist.
            hasAudio = true
        } catch (e: Exception) {
            Log.w(TAG, "звук: ${e.message} — пишу без звука")
            // Both objects are released and nulled, so closeSession and audioLoop never see a
            // half-built audio pipeline.
            runCatching { audioEncoder?.release() }
            audioEncoder = null
            runCatching { audioRecord?.release() }
            audioRecord = null
            hasAudio = false
        }
    }

    // ---------------- геолокация ----------------

    /** Подписка на апдейты: метка геопозиции в файлах. Нет разрешения — пишем без метки. */
    @SuppressLint("MissingPermission")
    private fun setUpLocation() {
        // Either fine or coarse permission is enough to subscribe.
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            Log.w(TAG, "нет разрешения на геолокацию — пишу без метки местоположения")
            return
        }
        try {
            val locationManager = this.locationManager ?: return
            // Only enabled providers are queried and registered.
            val providers = locationManager.getProviders(true)
            // The newest last known fix across providers seeds lastLocation, so the first segment
            // can already carry a location; providers that throw are skipped.
            lastLocation = providers.mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            val listener = LocationListener { location -> lastLocation = location }
            locationListener = listener
            // Each provider is registered separately, so one failing provider does not stop the
            // others. Updates arrive on the recorder thread's looper at most every
            // LOCATION_MIN_INTERVAL_MS, with no distance filter.
            providers.forEach { provider ->
                runCatching {
                    locationManager.requestLocationUpdates(
                        provider, LOCATION_MIN_INTERVAL_MS, LOCATION_MIN_DISTANCE_M,
                        listener, thread.looper
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "геолокация: ${e.message} — пишу без метки местоположения")
        }
    }

    /**
     * Откачивает выходы видеокодека: конфиг запоминает, по ключевым кадрам
     * режет блоки, сэмплы пишет в muxer.
     */
    private fun drainLoop() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            // The loop ends once the encoder is released.
            val codec = encoder ?: return
            try {
                // Each pass handles the audio start timeout and the cut request, then waits up to
                // 100 ms for output, so both checks run at least that often.
                checkAudioStartupTimeout()
                maybeRequestCut()
                val index = codec.dequeueOutputBuffer(info, 100_000)
                when {
                    // Adds the video track on the format change and may start the muxer. Later
                    // files get the track in startNewSegment, which adds it only when the
                    // encoder's output format has csd-0. Other negative indexes, such as
                    // try-again, are ignored.
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> synchronized(this) {
                        if (videoTrackIndex < 0) {
                            addVideoTrack(codec.outputFormat)
                            startMuxerIfReady()
                        }
                    }
                    index >= 0 -> handleOutputBuffer(codec, index, info)
                }
            } catch (e: Exception) {
                // Exceptions after running was cleared come from shutdown and are not reported.
                if (running) fail(context.getString(R.string.rec_error_encoder, e.message))
                return
            }
        }
    }

    private fun isCodecConfig(info: MediaCodec.BufferInfo) =
        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0

    private fun handleOutputBuffer(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        // Config buffers are kept aside and never written as samples; writeConfigIfMissing uses
        // the copy.
        if (isCodecConfig(info)) {
            synchronized(this) { videoConfig = copyOf(codec, index, info) }
            codec.releaseOutputBuffer(index, false)
            return
        }
        val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
        val buffer = codec.getOutputBuffer(index)
        // Under the lock because the audio thread and the timeout check change the same segment
        // state.
        synchronized(this) {
            val hasVideoTime = lastVideoPtsInSegmentUs >= 0
            // With audio on, a segment counts as non-empty only when both tracks have a sample.
            val hasAudioTime = !hasAudio || lastAudioPtsInSegmentUs >= 0
            // The cut happens before this key frame is written, so it becomes the new file's first
            // sample if the new muxer has started. Example: audio is on and no audio sample is in
            // the segment yet. The key frame does not cut, and the next request waits another
            // SEGMENT_MS.
            if (awaitingKeyFrame && isKey && info.size > 0) {
                if (hasVideoTime && hasAudioTime) {
                    cutSegment()
                } else {
                    // Блок ещё пуст — не режем, только перезапускаем отсчёт.
                    awaitingKeyFrame = false
                    segmentStartRealtime = SystemClock.elapsedRealtime()
                }
            }
            // Position and limit mark the sample, because writeVideo takes offset and size from
            // them.
            if (buffer != null && info.size > 0) {
                buffer.position(info.offset)
                buffer.limit(info.offset + info.size)
                // Before the first muxer starts, up to MAX_PENDING_VIDEO samples are copied. After
                // that, samples arriving while the current muxer is not started are dropped.
                if (muxerStarted) {
                    writeVideo(buffer, info.presentationTimeUs, info.flags)
                } else if (!firstSegmentReady && pendingVideo.size < MAX_PENDING_VIDEO) {
                    // Кадры первого блока до старта муксера придерживаем.
                    val copy = ByteArray(info.size).also { buffer.get(it) }
                    pendingVideo.add(PendingSample(copy, info.presentationTimeUs, info.flags))
                }
            }
        }
        codec.releaseOutputBuffer(index, false)
    }

    private fun audioLoop() {
        // Exits at once if audio setup left no recorder or encoder.
        val record = audioRecord ?: return
        val codec = audioEncoder ?: return
        val info = MediaCodec.BufferInfo()
        // Staging buffer of 4096 bytes, so at most 2048 mono 16-bit samples per read.
        val buffer = ByteArray(4096)
        while (running) {
            try {
                // A 10 ms input wait, then all ready output is drained, so input and output
                // alternate on this one thread.
                val input = codec.dequeueInputBuffer(10_000)
                if (input >= 0) {
                    val inBuffer = codec.getInputBuffer(input)
                    val capacity = inBuffer?.capacity() ?: 0
                    val read = if (inBuffer != null && capacity > 0) {
                        // The read is capped at the codec buffer's capacity; negative AudioRecord
                        // error codes fall through to the empty-buffer branch.
                        record.read(buffer, 0, minOf(buffer.size, capacity))
                    } else 0
                    if (audioStartUs < 0) {
                        audioStartUs = SystemClock.elapsedRealtimeNanos() / 1000
                    }
                    // PTS comes from the sample count. Example: after 44100 samples, the next
                    // buffer is stamped audioStartUs + 1_000_000 µs; one full 4096-byte read adds
                    // 2048 samples, 46_439 µs.
                    val pts = audioStartUs + audioSamplesQueued * 1_000_000 / AUDIO_SAMPLE_RATE
                    if (read > 0) {
                        inBuffer?.clear()
                        inBuffer?.put(buffer, 0, read)
                        codec.queueInputBuffer(input, 0, read, pts, 0)
                        audioSamplesQueued += read / 2 // 16-битные моно-сэмплы
                    } else {
                        // An empty buffer gives the input slot back to the codec; the PTS does not
                        // advance.
                        codec.queueInputBuffer(input, 0, 0, pts, 0)
                    }
                }
                drainAudioOutput(codec, info)
            } catch (e: Exception) {
                if (running) Log.w(TAG, "сбой кодека звука — дальше без звука", e)
                // As after the audio start timeout: segments go on, and are cut, with video only.
                synchronized(this) {
                    hasAudio = false
                    if (running) startMuxerIfReady()
                }
                return
            }
        }
    }

    /** Откачивает все готовые выходы аудио; формат/заголовки — как у видео. */
    private fun drainAudioOutput(codec: MediaCodec, info: MediaCodec.BufferInfo) {
        // Zero timeout: drains until the codec reports no output (any other negative index) or
        // dequeue throws, then returns to the input side.
        while (true) {
            val index = try {
                codec.dequeueOutputBuffer(info, 0)
            } catch (e: Exception) { return }
            when {
                // Same one-time track add as for video; it may start a muxer that was waiting on
                // audio.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> synchronized(this) {
                    if (audioTrackIndex < 0) {
                        addAudioTrack(codec.outputFormat)
                        startMuxerIfReady()
                    }
                }
                index >= 0 -> handleAudioOutputBuffer(codec, index, info)
                else -> return
            }
        }
    }

    private fun handleAudioOutputBuffer(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        if (isCodecConfig(info)) {
            synchronized(this) { audioConfig = copyOf(codec, index, info) }
            codec.releaseOutputBuffer(index, false)
            return
        }
        val buffer = codec.getOutputBuffer(index)
        synchronized(this) {
            if (buffer != null && info.size > 0) {
                buffer.position(info.offset)
                buffer.limit(info.offset + info.size)
                // Written only when the current muxer has started with an audio track. Before the
                // first muxer starts, up to MAX_PENDING_AUDIO samples are copied; later ones are
                // dropped.
                if (muxerStarted && audioTrackIndex >= 0) {
                    writeAudio(buffer, info.presentationTimeUs, info.flags)
                } else if (!firstSegmentReady && pendingAudio.size < MAX_PENDING_AUDIO) {
                    val copy = ByteArray(info.size).also { buffer.get(it) }
                    pendingAudio.add(PendingSample(copy, info.presentationTimeUs, info.flags))
                }
            }
        }
        codec.releaseOutputBuffer(index, false)
    }

    /** PTS отсчитывается от первого видеосэмпла записи и строго возрастает в пределах блока. */
    @Synchronized
    private fun writeVideo(buffer: ByteBuffer, ptsUs: Long, flags: Int) {
        // Example: the first written PTS 1_000_000 sets the offset and becomes 0; 1_033_333
        // becomes 33_333; a repeated 1_033_333 becomes 33_334.
        if (videoPtsOffsetUs < 0) videoPtsOffsetUs = ptsUs
        var localPts = (ptsUs - videoPtsOffsetUs).coerceAtLeast(0)
        // lastVideoPtsInSegmentUs is -1 at the start of a segment, so the first sample of each
        // file is taken as computed.
        if (localPts <= lastVideoPtsInSegmentUs) localPts = lastVideoPtsInSegmentUs + 1
        lastVideoPtsInSegmentUs = localPts
        val copyInfo = MediaCodec.BufferInfo().also {
            // Offset and size come from the buffer's position and remaining, so callers set
            // position and limit first; wrapped arrays start at 0.
            it.set(buffer.position(), buffer.remaining(), localPts, flags)
        }
        try {
            // Write failures are logged, the sample is lost and recording continues.
            muxer?.writeSampleData(videoTrackIndex, buffer, copyInfo)
        } catch (e: Exception) {
            Log.w(TAG, "запись в muxer не удалась", e)
        }
    }

    @Synchronized
    private fun writeAudio(buffer: ByteBuffer, ptsUs: Long, flags: Int) {
        // Audio keeps its own offset from its first written sample, independent of video, so the
        // two tracks are not aligned to a common zero.
        if (audioPtsOffsetUs < 0) audioPtsOffsetUs = ptsUs
        var localPts = (ptsUs - audioPtsOffsetUs).coerceAtLeast(0)
        if (localPts <= lastAudioPtsInSegmentUs) localPts = lastAudioPtsInSegmentUs + 1
        lastAudioPtsInSegmentUs = localPts
        val copyInfo = MediaCodec.BufferInfo().also {
            it.set(buffer.position(), buffer.remaining(), localPts, flags)
        }
        try {
            muxer?.writeSampleData(audioTrackIndex, buffer, copyInfo)
        } catch (e: Exception) {
            Log.w(TAG, "запись звука в muxer не удалась", e)
        }
    }

    private fun addVideoTrack(format: MediaFormat) {
        // -1 when there is no muxer or addTrack throws, as it does after start; startMuxerIfReady
        // then keeps waiting.
        videoTrackIndex = runCatching { muxer?.addTrack(format) ?: -1 }.getOrElse { -1 }
        // Параметры кодека отдельно пишем, только если их нет в формате трека.
        videoTrackHasCsd = format.containsKey("csd-0")
    }

    private fun addAudioTrack(format: MediaFormat) {
        audioTrackIndex = runCatching { muxer?.addTrack(format) ?: -1 }.getOrElse { -1 }
        audioTrackHasCsd = format.containsKey("csd-0")
    }

    /**
     * Copies the bytes so the codec buffer can be released right after; returns null for a missing
     * or empty buffer.
     */
    private fun copyOf(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo): ByteArray? {
        val buffer = codec.getOutputBuffer(index) ?: return null
        if (info.size <= 0) return null
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        return ByteArray(info.size).also { buffer.get(it) }
    }

    /** Нужен, только если кодек прислал параметры без csd-0 в формате трека. */
    @Synchronized
    private fun writeConfigIfMissing() {
        // Called right after muxer.start. It writes the stored config once per file with PTS 0 and
        // the codec-config flag, ahead of any sample.
        if (!videoTrackHasCsd) {
            videoConfig?.let { config ->
                runCatching {
                    muxer?.writeSampleData(
                        videoTrackIndex, ByteBuffer.wrap(config),
                        MediaCodec.BufferInfo().apply {
                            set(0, config.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                        }
                    )
                }.onFailure { Log.w(TAG, "параметры видеокодека не записались", it) }
            }
        }
        // Audio config also needs audio still enabled and an audio track in this muxer.
        if (hasAudio && audioTrackIndex >= 0 && !audioTrackHasCsd) {
            audioConfig?.let { config ->
                runCatching {
                    muxer?.writeSampleData(
                        audioTrackIndex, ByteBuffer.wrap(config),
                        MediaCodec.BufferInfo().apply {
                            set(0, config.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                        }
                    )
                }.onFailure { Log.w(TAG, "параметры звукового кодека не записались", it) }
            }
        }
    }

    /** Сливает накопленное в уже стартовавший муксер: видео — с первого ключа, звук — целиком. */
    @Synchronized
    private fun flushPending() {
        // Video before the first key frame is dropped so the file does not start with undecodable
        // frames, and if no key frame is buffered, no video is written.
        val keyIndex = pendingVideo.indexOfFirst { (it.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 }
        // Example: pending flags P, P, K, P write only K and the final P.
        if (keyIndex >= 0) {
            pendingVideo.drop(keyIndex).forEach { s ->
                writeVideo(ByteBuffer.wrap(s.data), s.ptsUs, s.flags)
            }
        }
        // Pending audio is written whole, only if this muxer has an audio track; both queues are
        // cleared either way.
        if (audioTrackIndex >= 0) {
            pendingAudio.forEach { s ->
                writeAudio(ByteBuffer.wrap(s.data), s.ptsUs, s.flags)
            }
        }
        pendingVideo.clear()
        pendingAudio.clear()
    }

    // ---------------- таймлайн блоков ----------------

    private var recordingStartRealtime = 0L
    /**
     * Volatile because it is read without the lock. Once true, the pending queues stop filling and
     * the audio timeout no longer applies.
     */
    @Volatile private var firstSegmentReady = false
    /**
     * Both queues are touched only under the object lock.
     */
    private val pendingVideo = mutableListOf<PendingSample>()
    private val pendingAudio = mutableListOf<PendingSample>()

    private class PendingSample(val data: ByteArray, val ptsUs: Long, val flags: Int)

    /**
     * Звук не поднялся за [AUDIO_START_TIMEOUT_MS] — запись идёт без него:
     * молчаливый AudioRecord не должен задерживать видео.
     */
    private fun checkAudioStartupTimeout() {
        // A cheap unlocked check first, repeated under the lock because the audio thread may start
        // the muxer or disable audio in between. Example: recording started at 10_000 ms realtime;
        // at 13_000 ms, with no muxer started, audio is given up.
        if (firstSegmentReady || !hasAudio) return
        if (SystemClock.elapsedRealtime() - recordingStartRealtime < AUDIO_START_TIMEOUT_MS) return
        synchronized(this) {
            if (firstSegmentReady || !hasAudio) return
            Log.w(TAG, "звук не запустился за ${AUDIO_START_TIMEOUT_MS} мс — продолжаю без звука")
            hasAudio = false
            // Without audio, only the video track is needed, so the first muxer can start now and
            // flushPending writes the buffered video.
            startMuxerIfReady()
        }
    }

    /**
     * Runs only on the video drain thread. Example: the muxer started at 20_000 ms; the first pass
     * at or after 20_500 ms sets awaitingKeyFrame and asks for a sync frame, and the cut lands on
     * the next key frame, which the 1 s key frame interval also supplies.
     */
    private fun maybeRequestCut() {
        if (awaitingKeyFrame || !running) return
        if (SystemClock.elapsedRealtime() - segmentStartRealtime < SEGMENT_MS) return
        awaitingKeyFrame = true
        // Просим у кодека синхрокадр, на нём режется блок.
        val params = Bundle().apply {
            putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        }
        try {
            encoder?.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "не удалось запросить опорный кадр", e)
        }
    }

    /**
     * Closing first reports the finished file before the next one is created; awaitingKeyFrame is
     * cleared even if the new muxer does not start.
     */
    @Synchronized
    private fun cutSegment() {
        closeCurrentSegment()
        startNewSegment()
        awaitingKeyFrame = false
    }

    /**
     * Старт блока. До старта муксера первого блока сэмплы копятся
     * в [pendingVideo] и [pendingAudio].
     */
    @Synchronized
    private fun startNewSegment() {
        // Named from the current wall time to the millisecond.
        val file = File(outputDir, "recourse_${dateFormat.format(Date())}.mp4")
        currentFile = file
        // Per-file state is reset here; the PTS offsets carry over from the first file.
        muxerStarted = false
        videoTrackIndex = -1
        audioTrackIndex = -1
        lastVideoPtsInSegmentUs = -1
        lastAudioPtsInSegmentUs = -1
        try {
            // On failure the error is reported and muxer stays null, so nothing is written for
            // this segment.
            val newMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = newMuxer
            // Orientation hint and location must be set before muxer.start, so they are applied as
            // soon as the muxer exists.
            newMuxer.setOrientationHint(sensorOrientation)
            lastLocation?.let { location ->
                // Геометка блока по последней известной позиции.
                runCatching { muxer?.setLocation(location.latitude.toFloat(), location.longitude.toFloat()) }
            }
        } catch (e: Exception) {
            fail(context.getString(R.string.rec_error_file, e.message))
            return
        }
        // Если формат кодека уже содержит csd-0, трек добавляем сразу;
        // иначе он добавится по INFO_OUTPUT_FORMAT_CHANGED.
        if (videoTrackIndex < 0) {
            val format = runCatching { encoder?.outputFormat }.getOrNull()
            if (format?.containsKey("csd-0") == true) addVideoTrack(format)
        }
        // An audio track is pre-added only while audio is enabled.
        if (hasAudio && audioTrackIndex < 0) {
            val format = runCatching { audioEncoder?.outputFormat }.getOrNull()
            if (format?.containsKey("csd-0") == true) addAudioTrack(format)
        }
        startMuxerIfReady()
    }

    /**
     * Стартует муксер, когда готовы нужные треки: видео всегда,
     * звук — пока он включён.
     */
    @Synchronized
    private fun startMuxerIfReady() {
        // Example: audio is on, the video track is added but the audio track is not, so this
        // returns; the later audio format change calls it again and starts the muxer.
        if (muxerStarted || videoTrackIndex < 0) return
        if (hasAudio && audioTrackIndex < 0) return
        try {
            muxer?.start()
            muxerStarted = true
            // Config goes in before flushed samples so that it precedes them in the file.
            writeConfigIfMissing()
            // Накопленное до старта первого блока сливаем в муксер.
            if (!firstSegmentReady) flushPending()
            firstSegmentReady = true
            // Segment time starts here, not at file creation, so waiting for tracks does not count
            // toward SEGMENT_MS.
            segmentStartRealtime = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            // On failure muxerStarted stays false, and the file is deleted when the segment
            // closes.
            fail(context.getString(R.string.rec_error_muxer_start, e.message))
        }
    }

    /**
     * Runs under the lock from cutSegment on the drain thread, or from stop on the recorder
     * thread.
     */
    @Synchronized
    private fun closeCurrentSegment() {
        val file = currentFile
        val started = muxerStarted
        // The reported duration is wall time since the muxer started, not media duration.
        val elapsed = SystemClock.elapsedRealtime() - segmentStartRealtime
        val wroteVideo = lastVideoPtsInSegmentUs >= 0
        var finalized = true

        // stop is skipped for a muxer that never started or got no video; such files are discarded
        // below.
        if (started && wroteVideo) {
            try {
                muxer?.stop()
            } catch (e: Exception) {
                Log.w(TAG, "muxer.stop() не удался — кусок повреждён, отбрасываю", e)
                finalized = false
            }
        }
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null
        muxerStarted = false
        currentFile = null

        // Кусок без видео или не финализированный удаляем.
        if (file != null && started && wroteVideo && finalized && file.length() > 0) {
            listener.onSegmentSaved(file, elapsed)
        } else {
            file?.delete()
        }
    }

    /**
     * Only reports; callers decide whether to return, and nothing is stopped here.
     */
    private fun fail(message: String) {
        Log.e(TAG, message)
        listener.onError(message)
    }

    companion object {
        private const val TAG = "Recourse/Rec"
        private const val MIME = "video/avc"
        private const val AUDIO_MIME = "audio/mp4a-latm"
        /**
         * 44.1 kHz mono 16-bit PCM drives the AudioRecord setup, the AAC format and the PTS
         * arithmetic in audioLoop.
         */
        private const val AUDIO_SAMPLE_RATE = 44100
        private const val AUDIO_CHANNEL_COUNT = 1
        private const val AUDIO_BIT_RATE = 128_000
        private const val BIT_RATE = 4_000_000
        private const val FRAME_RATE = 30
        /**
         * Minimum time before a cut is requested; the actual cut lands on the next key frame.
         */
        private const val SEGMENT_MS = 500L
        /** Сколько ждём стартового сигнала звука, прежде чем писать первый блок одним видео. */
        private const val AUDIO_START_TIMEOUT_MS = 3000L
        private const val LOCATION_MIN_INTERVAL_MS = 5000L
        private const val LOCATION_MIN_DISTANCE_M = 0f
        /**
         * 90 frames at FRAME_RATE 30 is 3 s, matching AUDIO_START_TIMEOUT_MS.
         */
        private const val MAX_PENDING_VIDEO = 90
        /**
         * 140 AAC frames of 1024 samples at 44100 Hz is about 3.25 s.
         */
        private const val MAX_PENDING_AUDIO = 140
    }
}
