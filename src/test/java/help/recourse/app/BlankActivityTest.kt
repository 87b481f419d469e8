/*
 * Robolectric tests of the recording screen opened by the hotkey. trigger presses the volume combo
 * on HotkeyService through reflection and returns the intent it started. open builds BlankActivity
 * from that intent, and the helpers read the incident record the outbox keeps on disk. The tests
 * follow segments from camera to queue and check their tracks, a sound codec failing
 * mid-recording, right and wrong cancel PINs, the countdown and missing-permission messages, the
 * spoken warning per language, and a configuration change that must keep one incident and its
 * countdown.
 */
package help.recourse.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import help.recourse.stub.BackendStub
import help.recourse.stub.CameraAndCodecsStandIn
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {

    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The volume up+down combo (on by default) pressed on the bound accessibility service. */
    private fun trigger(app: Application): Intent {
        // The service's connect and key callbacks are called by reflection, as the system would
        // call them on a bound accessibility service.
        val service = Robolectric.setupService(HotkeyService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Only key-down events are sent, volume up first and then volume down.
        for (key in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            ReflectionHelpers.callInstanceMethod<Boolean>(service, "onKeyEvent",
                ClassParameter.from(KeyEvent::class.java, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }
        // The activity the service started; open builds BlankActivity from this intent.
        return shadowOf(app).nextStartedActivity
    }

    private fun open(app: Application): ActivityController<BlankActivity> =
        Robolectric.buildActivity(BlankActivity::class.java, trigger(app)).setup()

    /**
     * One entry per incident under the outbox directory. The !! fails the test if the directory is
     * missing.
     */
    private fun records(app: Application) = File(app.filesDir, "outbox").listFiles()!!.toList()

    /**
     * single fails unless there is exactly one record.
     */
    private fun record(app: Application) = JSONObject(File(records(app).single(), "incident.json").readText())

    private fun text(controller: ActivityController<BlankActivity>, id: Int) =
        controller.get().findViewById<TextView>(id).text.toString()

    private fun shown(controller: ActivityController<BlankActivity>, id: Int) =
        controller.get().findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Right and wrong PINs go through the same path: type into the field, then press the cancel
     * button.
     */
    private fun enterPin(controller: ActivityController<BlankActivity>, pin: String) {
        controller.get().findViewById<TextView>(R.id.pinInput).text = pin
        controller.get().findViewById<View>(R.id.btnPinCancel).performClick()
    }

    @Test
    @Config(shadows = [CameraAndCodecsStandIn.Encoder::class, CameraAndCodecsStandIn.CaptureSession::class,
        CameraAndCodecsStandIn.Extractor::class])
    fun triggerOpensRecordingThatQueuesSegments() {
        val app = TestProcess.start()
        CameraAndCodecsStandIn.install()
        // The device's back camera as far as Robolectric's shadows go.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Marked as the back camera, with its other characteristics left at default.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        val controller = open(app)
        // Opening the screen creates exactly one record at once, not yet ended.
        assertEquals(1, records(app).size)
        assertFalse(record(app).getBoolean("ended"))
        assertFalse(shown(controller, R.id.permissionMessage))

        // The camera films onto the encoder once the preview's surface is there; the recorder cuts
        // segments at the encoder's key frames.
        controller.get().findViewById<android.view.TextureView>(R.id.preview).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        // Waits up to 200 turns of 100 ms for two saved segments. There is no assert here; a
        // shortfall shows up in the later checks.
        repeat(200) {
            if (Prefs(app).segmentsSaved < 2) Thread.sleep(100).also { looper.idleFor(Duration.ofMillis(100)) }
        }

        // A second trigger while open starts nothing new; leaving ends the incident once the last
        // segment is queued.
        controller.newIntent(trigger(app))
        assertEquals(1, records(app).size)
        controller.pause().stop().destroy()
        // Runs the work the teardown posted, so the record is marked ended before it is read.
        looper.idle()
        assertTrue(record(app).getBoolean("ended"))
        val segments = record(app).getJSONArray("segments")
        assertTrue(segments.length() >= 2)
        // The number of segments in the record must equal the saved-segment counter.
        assertEquals(segments.length(), Prefs(app).segmentsSaved)
        assertFalse(shown(controller, R.id.permissionMessage))
        // Not logged in: the badge counts what stays on the phone.
        assertEquals(app.getString(R.string.rec_badge_local, segments.length()), text(controller, R.id.recStatus))
        // Each segment starts with a key frame of the picture; the sound goes along.
        for (i in 0 until segments.length()) {
            val extractor = MediaExtractor().apply { setDataSource(segments.getJSONObject(i).getString("path")) }
            val mimes = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
            // Only the first segment's track list is checked: video first, then audio.
            if (i == 0) assertEquals(listOf("video/avc", "audio/mp4a-latm"), mimes)
            // All tracks are selected, so the first sample read is the earliest across all of
            // them.
            mimes.indices.forEach(extractor::selectTrack)
            assertEquals("video/avc", mimes[extractor.sampleTrackIndex])
            // The first sample is a video key frame.
            assertEquals(MediaExtractor.SAMPLE_FLAG_SYNC, extractor.sampleFlags)
        }
    }

    @Test
    @Config(shadows = [CameraAndCodecsStandIn.Encoder::class, CameraAndCodecsStandIn.CaptureSession::class,
        CameraAndCodecsStandIn.Extractor::class])
    fun segmentsGoOnWithVideoOnlyOnceTheSoundCodecFails() {
        val app = TestProcess.start()
        CameraAndCodecsStandIn.install()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Filled by the listener; the codec below checks it to decide when to fail.
        val saved = Collections.synchronizedList(mutableListOf<File>())
        // The sound codec breaks down once the first segment is saved.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(2048, 2048) { input, output ->
            check(saved.isEmpty()) { "codec failure" }
            output.put(input)
        })
        val recorder = SegmentRecorder(app, File(app.filesDir, "segments"), object : SegmentRecorder.Listener {
            override fun onError(message: String) = Unit
            override fun onSegmentSaved(file: File, durationMs: Long) { saved += file }
        })
        recorder.start(null)
        // Waits for three segments, so recording goes on past the failure.
        until { Thread.sleep(100).also { looper.idleFor(Duration.ofMillis(100)) }; saved.size >= 3 }
        recorder.stop()
        // Only the third segment is examined, and it must hold the video track alone.
        val extractor = MediaExtractor().apply { setDataSource(saved[2].path) }
        assertEquals(listOf("video/avc"), (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) })
    }

    @Test
    fun rightPinCancelsAndCloses() {
        val app = TestProcess.start()
        CancelPin.save(app, "4711")
        val controller = open(app)
        // Held so the queue's worker cannot send the cancel and drop the record before it is read.
        val lock = ReflectionHelpers.getStaticField<Any>(IncidentUploader::class.java, "lock")
        synchronized(lock) {
            enterPin(controller, "4711")
            // The record must carry a cancel of type "cancelled".
            assertEquals("cancelled", record(app).getJSONObject("cancel").getString("type"))
        }
        // A right PIN closes the screen and shows the cancelled toast.
        assertTrue(controller.get().isFinishing)
        assertEquals(app.getString(R.string.rec_cancelled_pin), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPinRaisesAlertAtOnce() {
        val app = TestProcess.start()
        CancelPin.save(app, "4711")
        val controller = open(app)
        enterPin(controller, "1234")
        // A wrong PIN raises the alert at once. No cancel is recorded, the countdown is hidden,
        // and the screen stays open.
        assertTrue(record(app).getBoolean("alertNow"))
        assertFalse(record(app).has("cancel"))
        assertFalse(shown(controller, R.id.alertCountdown))
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun countdownWithoutPinOrBadge() {
        val app = TestProcess.start()
        // 30-second cancel window with the badge off. No PIN is saved in this test.
        Prefs(app).cancelWindowSec = 30
        Prefs(app).recordingBadge = false
        val controller = open(app)
        // With no PIN saved, the PIN row gives way to the not-set notice.
        assertFalse(shown(controller, R.id.pinRow))
        assertTrue(shown(controller, R.id.pinNotSet))
        assertFalse(shown(controller, R.id.recBadge))
        // No permissions are granted here, so both messages appear, joined by a newline.
        val missing = app.getString(R.string.camera_permission_needed) + "\n" + app.getString(R.string.mic_permission_needed)
        assertEquals(missing, text(controller, R.id.permissionMessage))
        // The recorder's error joins them on the screen and in the diagnostics.
        controller.get().findViewById<android.view.TextureView>(R.id.preview).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        val error = app.getString(R.string.rec_error_no_camera_permission)
        // Waits up to 250 turns of 20 ms for the recorder to store its error.
        repeat(250) { if (Prefs(app).lastSegmentError.isEmpty()) Thread.sleep(20).also { looper.idle() } }
        looper.idle()
        assertEquals(error, Prefs(app).lastSegmentError)
        assertEquals(missing + "\n" + error, text(controller, R.id.permissionMessage))

        // The countdown shows 30, then 18 after 12 seconds, and disappears when the full 30
        // seconds have passed.
        assertEquals(app.getString(R.string.rec_alert_countdown, 30), text(controller, R.id.alertCountdown))
        looper.idleFor(Duration.ofSeconds(12))
        assertEquals(app.getString(R.string.rec_alert_countdown, 18), text(controller, R.id.alertCountdown))
        looper.idleFor(Duration.ofSeconds(18))
        assertFalse(shown(controller, R.id.alertCountdown))
    }

    @Test
    fun warningSpokenOnlyWhereTheVoiceHasTheLanguage() {
        val app = TestProcess.start()
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        // French is available to the voice and Russian is not. French must speak the sentence, and
        // Russian must speak nothing (null).
        for ((language, spoken) in listOf("fr" to "Attention. Vous êtes filmé en vidéo.", "ru" to null)) {
            Prefs(app).warningLanguage = language
            open(app)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The voice's init callback is fired by hand with SUCCESS.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(spoken, tts.lastSpokenText)
        }
        Prefs(app).warningEnabled = false
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
        open(app)
        // With the warning off, opening creates no new voice, checked by instance identity.
        assertTrue(before === ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun turningThePhoneKeepsTheIncidentAndItsCountdown() {
        val app = TestProcess.start()
        // Logged in, so the incident is uploaded.
        val device = UploadTestKit.logIn(app)
        Prefs(app).cancelWindowSec = 30
        val controller = open(app)
        // 5 seconds before the rotation and 5 after, so the countdown must show 30 minus 10, which
        // is 20.
        looper.idleFor(Duration.ofSeconds(5))
        controller.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 720; screenHeightDp = 360
        })
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(app.getString(R.string.rec_alert_countdown, 20), text(controller, R.id.alertCountdown))
        assertFalse(record(app).getBoolean("ended"))
        // The stub starts only after the rotation, so the incident may reach it only once.
        val stub = BackendStub.start()
        fun incidents() = synchronized(stub.lock) { stub.incidents.values.count { it.deviceId == device.deviceId } }
        // Waits until at least one incident of this device is there.
        UploadTestKit.await { incidents().takeIf { it > 0 } }
        // Half a second more, so a duplicate upload would have time to show up before exactly one
        // is asserted.
        Thread.sleep(500)
        assertEquals(1, incidents())
    }
}
