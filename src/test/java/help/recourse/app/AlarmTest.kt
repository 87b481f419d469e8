package help.recourse.app

import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Location
import android.media.MediaFormat
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import help.recourse.stub.BackendStub
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val segment = "one MP4 segment".toByteArray()
    private val place = Location("gps").apply { latitude = 52.52; longitude = 13.405 }
    private fun AlarmActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Ward A (Alice), signed in and paired with B (Bob), records through the upload queue: a
     * location and one segment, then ends or cancels. B's feed sync brings the alarm; returns the
     * intent of its notification.
     */
    private fun alarmFromWard(app: Application, cancel: Boolean = false): Intent {
        val two = TwoInstalls(app)
        two.login()
        two.pairByQr()
        val token = Prefs(app).deviceToken
        IncidentUploader.startIncident(app)
        IncidentUploader.reportLocation(place)
        IncidentUploader.enqueue(File(app.cacheDir, "segment.mp4").apply { writeBytes(segment) })
        if (cancel) IncidentUploader.cancelByPin(place) else IncidentUploader.endIncident()
        val incident = until {
            synchronized(BackendStub.lock) {
                val device = BackendStub.devices.values.single { it.token == token }.deviceId
                BackendStub.incidents.values.singleOrNull { it.deviceId == device && it.status != "active" }
            }
        }
        two.be("B")
        Alarms.sync(app)
        assertEquals(incident.incidentId, Alarms.list(app).single().incidentId)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return shadowOf(note.contentIntent).savedIntent
    }

    @Test
    fun wardIncidentOpensWithLocationAndVideo() {
        val app = TestProcess.start()
        val intent = alarmFromWard(app)
        val video = Alarms.videoFile(app, intent.getStringExtra(Alarms.EXTRA_INCIDENT)!!)
        // The extractor stand-in knows only the tracks given to it, by path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path + ".0"),
            MediaFormat.createVideoFormat("video/avc", 320, 240), segment)
        val screen = buildActivity(AlarmActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.alarm_title_alert, "Alice"), screen.text(R.id.alarmTitle))
        until { screen.text(R.id.alarmLocation) == app.getString(R.string.alarm_location, 52.52, 13.405) }
        screen.findViewById<View>(R.id.btnMap).performClick()
        assertEquals("geo:52.52,13.405?q=52.52,13.405", shadowOf(screen).nextStartedActivity.dataString)

        screen.findViewById<View>(R.id.btnVideo).performClick()
        val player = shadowOf(screen.findViewById<VideoView>(R.id.video))
        assertEquals(video.path, until { player.videoPath })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.videoFrame).visibility)
        // The muxer stand-in writes the samples as they come, without an MP4 container.
        assertArrayEquals(segment, video.readBytes())
    }

    @Test
    fun deleteRemovesTheIncidentThereAndHere() {
        val app = TestProcess.start()
        val intent = alarmFromWard(app)
        val id = intent.getStringExtra(Alarms.EXTRA_INCIDENT)!!
        val other = buildActivity(AlarmActivity::class.java, intent).setup().get()
        val screen = buildActivity(AlarmActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        until { screen.isFinishing }
        assertEquals(app.getString(R.string.alarm_deleted), ShadowToast.getTextOfLatestToast())
        assertTrue(synchronized(BackendStub.lock) { BackendStub.incidents[id]!!.deleted })
        assertNull(Alarms.find(app, id))
        // A screen still open on it finds the incident gone at the backend.
        other.findViewById<View>(R.id.btnVideo).performClick()
        until { other.text(R.id.videoStatus) == app.getString(R.string.alarm_gone) }
    }

    @Test
    fun cancelledAndGone() {
        val app = TestProcess.start()
        val screen = buildActivity(AlarmActivity::class.java, alarmFromWard(app, cancel = true)).setup().get()
        assertEquals(app.getString(R.string.alarm_title_cancelled, "Alice"), screen.text(R.id.alarmTitle))
        assertEquals(app.getString(R.string.alarm_cancelled_body), screen.text(R.id.alarmBody))
        // The cancel notice carries the location; there is nothing to watch or delete.
        assertEquals(app.getString(R.string.alarm_location, 52.52, 13.405), screen.text(R.id.alarmLocation))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnVideo).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnDelete).visibility)

        val gone = Intent(app, AlarmActivity::class.java).putExtra(Alarms.EXTRA_INCIDENT, "unknown")
        assertTrue(buildActivity(AlarmActivity::class.java, gone).setup().get().isFinishing)
        assertEquals(app.getString(R.string.alarm_gone), ShadowToast.getTextOfLatestToast())
    }
}
