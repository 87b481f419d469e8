package help.recourse.app

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import help.recourse.app.databinding.ActivityAlarmBinding
import java.io.File
import java.nio.ByteBuffer
import java.text.DateFormat
import java.util.Date

/**
 * One alarm from a ward: who and when, the last known location with a map link, the recording
 * fetched through the relay, decrypted, joined into one file and played, and deleting it.
 */
class AlarmActivity : AppCompatActivity() {

    private lateinit var b: ActivityAlarmBinding
    private lateinit var alarm: Alarms.Alarm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAlarmBinding.inflate(layoutInflater)
        setContentView(b.root)
        alarm = intent.getStringExtra(Alarms.EXTRA_INCIDENT)?.let { Alarms.find(this, it) } ?: run {
            toast(getString(R.string.alarm_gone))
            finish()
            return
        }
        val a = alarm
        b.alarmTitle.text = getString(
            if (a.cancelled) R.string.alarm_title_cancelled else R.string.alarm_title_alert, a.ownerName)
        b.alarmWhen.text = if (a.cancelled) "${dateTime(a.startedAt)} – ${dateTime(a.cancelledAt)}" else dateTime(a.startedAt)
        b.alarmBody.setText(if (a.cancelled) R.string.alarm_cancelled_body else R.string.alarm_notification_text)
        // A cancelled alarm carries its own location and has no recording to watch or delete.
        b.btnVideo.visibility = if (a.cancelled) View.GONE else View.VISIBLE
        b.btnDelete.visibility = b.btnVideo.visibility
        b.btnVideo.setOnClickListener { watch() }
        b.btnDelete.setOnClickListener { confirmDelete() }
        if (a.cancelled) return showLocation(a.location)
        b.alarmLocation.setText(R.string.alarm_location_loading)
        inBackground({ Alarms.locations(a).lastOrNull() }) { result ->
            result.onSuccess(::showLocation).onFailure { b.alarmLocation.text = gone(it, userErrorText(it)) }
        }
    }

    private fun showLocation(point: Alarms.Point?) {
        if (point == null) return b.alarmLocation.setText(R.string.alarm_location_none)
        b.alarmLocation.text = getString(R.string.alarm_location, point.latitude, point.longitude)
        b.btnMap.visibility = View.VISIBLE
        b.btnMap.setOnClickListener {
            val at = "${point.latitude},${point.longitude}"
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$at?q=$at"))) }
        }
    }

    private fun watch() {
        b.btnVideo.isEnabled = false
        b.videoStatus.visibility = View.VISIBLE
        val a = alarm
        inBackground({
            val segments = Alarms.recording(a).segments
            if (segments.isEmpty()) return@inBackground null
            val out = Alarms.videoFile(this, a.incidentId)
            val parts = segments.mapIndexed { i, s ->
                runOnUiThread { b.videoStatus.text = getString(R.string.alarm_video_progress, i + 1, segments.size) }
                File(out.path + "." + s.seq).apply { writeBytes(Alarms.segment(a, s)) }
            }
            try { join(parts, out) } finally { parts.forEach { it.delete() } }
            out
        }) { result ->
            b.btnVideo.isEnabled = true
            result.onFailure { b.videoStatus.text = gone(it, getString(R.string.alarm_video_failed)) }
                .onSuccess { file -> if (file == null) b.videoStatus.setText(R.string.alarm_video_none) else play(file) }
        }
    }

    private fun play(file: File) {
        b.videoStatus.visibility = View.GONE
        b.videoFrame.visibility = View.VISIBLE
        b.video.setMediaController(MediaController(this).also { it.setAnchorView(b.video) })
        b.video.setVideoPath(file.path)
        b.video.start()
    }

    /** Remuxes the segments, each a complete MP4, one after another into [out]. */
    private fun join(parts: List<File>, out: File) {
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Muxer track by kind ("video", "audio"), taken from the first segment.
        val tracks = mutableMapOf<String, Int>()
        val buffer = ByteBuffer.allocate(4 shl 20)
        val info = MediaCodec.BufferInfo()
        var offsetUs = 0L
        try {
            for ((n, part) in parts.withIndex()) {
                val extractor = MediaExtractor().apply { setDataSource(part.path) }
                val map = (0 until extractor.trackCount).associateWith { i ->
                    val format = extractor.getTrackFormat(i)
                    val kind = format.getString(MediaFormat.KEY_MIME).orEmpty().substringBefore('/')
                    if (n == 0) tracks[kind] = muxer.addTrack(format)
                    // The segments carry the camera's orientation as a hint; the joined file keeps it.
                    if (n == 0 && format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                    }
                    extractor.selectTrack(i)
                    tracks[kind]
                }
                if (n == 0) muxer.start()
                var endUs = offsetUs
                while (true) {
                    buffer.clear()
                    info.size = extractor.readSampleData(buffer, 0)
                    if (info.size < 0) break
                    map[extractor.sampleTrackIndex]?.let { track ->
                        info.offset = 0
                        info.presentationTimeUs = offsetUs + extractor.sampleTime
                        info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        muxer.writeSampleData(track, buffer, info)
                        endUs = maxOf(endUs, info.presentationTimeUs)
                    }
                    extractor.advance()
                }
                extractor.release()
                // The next segment starts one frame (at 30 fps) after this one's last sample.
                offsetUs = endUs + FRAME_US
            }
            muxer.stop()
        } finally {
            muxer.release()
        }
    }

    private fun confirmDelete() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.alarm_delete_title)
            .setMessage(R.string.alarm_delete_message)
            .setPositiveButton(R.string.btn_delete_recording) { _, _ ->
                inBackground({ Alarms.delete(this, alarm) }) { result ->
                    result.onSuccess {
                        toast(getString(R.string.alarm_deleted))
                        finish()
                    }.onFailure { toast(gone(it, userErrorText(it))) }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** alarm_gone when the incident is gone (deleted, or no access left), else [otherwise]. */
    private fun gone(e: Throwable, otherwise: String) = if (e is Alarms.Gone) getString(R.string.alarm_gone) else otherwise

    /** Runs [work] on its own thread and hands its result to [done] on the main thread. */
    private fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) {
        Thread {
            val result = runCatching(work)
            runOnUiThread { if (!isDestroyed) done(result) }
        }.start()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun dateTime(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

    private companion object {
        const val FRAME_US = 33_333L
    }
}
