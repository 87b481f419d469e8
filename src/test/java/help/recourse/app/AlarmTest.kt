/*
 * Robolectric tests of the alarm a witness gets from a ward. alarmFromWard pairs two installs and
 * runs an incident on side A through IncidentUploader. It then waits until the backend stub holds
 * that incident as no longer active, switches to B, syncs Alarms, and hands over the
 * notification's intent. film drives SegmentRecorder against camera and codec shadows, so one test
 * can compare the video B joins with the bytes A saved. The other tests cover deletion at both
 * ends, a cancelled alarm, an unknown id, a cancel notice without coordinates put straight into
 * the feed, and an HPKE receive context that survives a rejected message.
 */
package help.recourse.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.location.Location
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import help.recourse.stub.BackendStub
import help.recourse.stub.CameraAndCodecsStandIn
import java.io.File
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * One fixed position for every report. Its 52.52 and 13.405 return in the expected location
     * text and geo URI.
     */
    private val place = Location("gps").apply { latitude = 52.52; longitude = 13.405 }
    private fun AlarmActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Ward A (Alice), signed in and paired with B (Bob), records through the upload queue: a
     * location and what [record] queues, then ends or cancels. B's feed sync brings the alarm;
     * returns the intent of its notification.
     */
    private fun alarmFromWard(app: Application, cancel: Boolean = false, record: () -> Unit = {}): Intent {
        val two = TwoInstalls(app)
        two.login()
        two.pairByQr()
        // Read while still A, so A's device can be found in the stub by token afterwards.
        val token = Prefs(app).deviceToken
        IncidentUploader.startIncident(app)
        IncidentUploader.reportLocation(place)
        record()
        if (cancel) IncidentUploader.cancelByPin(place) else IncidentUploader.endIncident()
        // until repeats the block until it yields non-null, here the first incident of A's device
        // whose status is no longer active.
        val incident = until {
            synchronized(BackendStub.lock) {
                // single fails the test unless exactly one stub device has A's token.
                val device = BackendStub.devices.values.single { it.token == token }.deviceId
                BackendStub.incidents.values.singleOrNull { it.deviceId == device && it.status != "active" }
            }
        }
        // From here on the app acts as B, the witness.
        two.be("B")
        Alarms.sync(app)
        // Exactly one alarm must arrive, and it must be A's incident.
        assertEquals(incident.incidentId, Alarms.list(app).single().incidentId)
        // Exactly one notification must be posted; its content intent is what a tap would open.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return shadowOf(note.contentIntent).savedIntent
    }

    /** A's phone films as the blank screen does until two segments are queued; their bytes, in order. */
    private fun film(app: Application): List<ByteArray> {
        CameraAndCodecsStandIn.install()
        // Camera "0" is registered with default characteristics, and no lens direction is set.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val saved = Collections.synchronizedList(mutableListOf<ByteArray>())
        val recorder = SegmentRecorder(app, File(app.filesDir, "segments"), object : SegmentRecorder.Listener {
            override fun onError(message: String) = Unit
            override fun onSegmentSaved(file: File, durationMs: Long) {
                saved += file.readBytes()
                // Each saved segment also goes to the upload queue, which is how A's video reaches
                // the backend.
                IncidentUploader.enqueue(file)
            }
        })
        recorder.start(null)
        // Each turn sleeps 100 ms of real time and advances the main looper by 100 ms, until two
        // segments are saved.
        until { Thread.sleep(100).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }; saved.size >= 2 }
        recorder.stop()
        // Returns a copy, so later additions do not change the result.
        return saved.toList()
    }

    @Test
    @Config(shadows = [CameraAndCodecsStandIn.Encoder::class, CameraAndCodecsStandIn.CaptureSession::class,
        CameraAndCodecsStandIn.Extractor::class])
    fun wardIncidentOpensWithLocationAndVideo() {
        val app = TestProcess.start()
        var recorded = emptyList<ByteArray>()
        // Filming runs inside the incident, after the location report and before the end.
        val intent = alarmFromWard(app) { recorded = film(app) }
        // The incident id from the notification intent picks the local file the joined video is
        // written to.
        val video = Alarms.videoFile(app, intent.getStringExtra(Alarms.EXTRA_INCIDENT)!!)
        val screen = buildActivity(AlarmActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.alarm_title_alert, "Alice"), screen.text(R.id.alarmTitle))
        // The location text is filled in asynchronously, so the test waits for it.
        until { screen.text(R.id.alarmLocation) == app.getString(R.string.alarm_location, 52.52, 13.405) }
        screen.findViewById<View>(R.id.btnMap).performClick()
        // The geo URI carries the coordinates both as position and as query.
        assertEquals("geo:52.52,13.405?q=52.52,13.405", shadowOf(screen).nextStartedActivity.dataString)

        screen.findViewById<View>(R.id.btnVideo).performClick()
        val player = shadowOf(screen.findViewById<VideoView>(R.id.video))
        // until waits for the player to be given a path, which must be the incident's video file.
        assertEquals(video.path, until { player.videoPath })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.videoFrame).visibility)
        // Robolectric's muxer writes the samples as they come: the joined video holds every sample
        // of the ward's segments, segment after segment.
        assertArrayEquals(recorded.reduce(ByteArray::plus), video.readBytes())
    }

    @Test
    fun deleteRemovesTheIncidentThereAndHere() {
        val app = TestProcess.start()
        val intent = alarmFromWard(app)
        val id = intent.getStringExtra(Alarms.EXTRA_INCIDENT)!!
        // A second screen is opened on the same incident and stays open during the deletion.
        val other = buildActivity(AlarmActivity::class.java, intent).setup().get()
        val screen = buildActivity(AlarmActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        until { screen.isFinishing }
        assertEquals(app.getString(R.string.alarm_deleted), ShadowToast.getTextOfLatestToast())
        // The stub keeps the incident entry and marks it deleted, so the lookup by id still
        // succeeds.
        assertTrue(synchronized(BackendStub.lock) { BackendStub.incidents[id]!!.deleted })
        // The local alarm is gone as well.
        assertNull(Alarms.find(app, id))
        // A screen still open on it finds the incident gone at the backend.
        other.findViewById<View>(R.id.btnVideo).performClick()
        until { other.text(R.id.videoStatus) == app.getString(R.string.alarm_gone) }
    }

    @Test
    fun cancelledAndGone() {
        val app = TestProcess.start()
        // cancel = true ends the incident by PIN instead of ending it normally.
        val screen = buildActivity(AlarmActivity::class.java, alarmFromWard(app, cancel = true)).setup().get()
        assertEquals(app.getString(R.string.alarm_title_cancelled, "Alice"), screen.text(R.id.alarmTitle))
        assertEquals(app.getString(R.string.alarm_cancelled_body), screen.text(R.id.alarmBody))
        // The cancel notice carries the location; there is nothing to watch or delete.
        assertEquals(app.getString(R.string.alarm_location, 52.52, 13.405), screen.text(R.id.alarmLocation))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnVideo).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnDelete).visibility)

        // An id that Alarms does not know makes the screen finish at creation with the gone toast.
        val gone = Intent(app, AlarmActivity::class.java).putExtra(Alarms.EXTRA_INCIDENT, "unknown")
        assertTrue(buildActivity(AlarmActivity::class.java, gone).setup().get().isFinishing)
        assertEquals(app.getString(R.string.alarm_gone), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelNoticeWithoutCoordinatesIsStoredWithoutLocation() {
        val app = TestProcess.start()
        val two = TwoInstalls(app)
        two.login()
        two.pairByQr()
        // The location object has accuracy but no latitude or longitude.
        val notice = JSONObject().put("t", "cancelled").put("id", "i1").put("n", "Alice")
            .put("location", JSONObject().put("acc", 5.0))
        // Sealed on A's side, for A's only witness B, with A's secret key, as a real cancel notice
        // would be.
        val sealed = CryptoScheme.boxFor(notice.toString().toByteArray(),
            Witnesses.witnesses(app).single().publicKey, Vault.identity(app).secretKey)
        synchronized(BackendStub.lock) {
            // Appended with the next sequence number (feed size plus one), Base64 without line
            // breaks.
            BackendStub.feed += BackendStub.FeedItem(BackendStub.feed.size + 1L, "i1", Base64.encodeToString(sealed, Base64.NO_WRAP))
        }
        two.be("B")
        // B's sync returns exactly this one alarm.
        assertEquals("i1", Alarms.sync(app).single().incidentId)
        // A location without coordinates is stored as null rather than rejected.
        assertNull(Alarms.list(app).single().location)
    }

    /** The relay's HPKE context: a rejected message leaves the nonces of the genuine ones in step. */
    @Test
    fun relayContextOpensGenuineMessagesAfterARejectedOne() {
        val recipient = CryptoScheme.generateRecipientKeyPair()
        val ephemeral = CryptoScheme.generateRecipientKeyPair()
        val info = "recourse test".toByteArray()
        val sender = Hpke.setupBaseS(CryptoScheme.x25519, recipient.publicKey, info, ephemeral.secretKey, ephemeral.publicKey)
        val receiver = Hpke.setupBaseR(CryptoScheme.x25519, sender.enc, recipient.secretKey, recipient.publicKey, info)
        val first = sender.context.seal(ByteArray(0), "one".toByteArray())
        val second = sender.context.seal(ByteArray(0), "two".toByteArray())
        // Flipping the first byte makes the ciphertext fail authentication.
        val corrupted = first.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertThrows(Exception::class.java) { receiver.open(ByteArray(0), corrupted) }
        // The genuine first message still opens after the failed attempt, and the second after it,
        // so the rejection did not advance the sequence.
        assertEquals("one", String(receiver.open(ByteArray(0), first)))
        assertEquals("two", String(receiver.open(ByteArray(0), second)))
    }
}
