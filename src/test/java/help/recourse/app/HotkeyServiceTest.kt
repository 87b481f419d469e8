/*
 * Drives HotkeyService the way the system binds an accessibility service, then checks three
 * things: which key presses open BlankActivity, which are consumed, and which volume steps the
 * service takes itself. Events go in through client.onKeyEvent. The service's handled flag comes
 * back through setOnKeyEventResult into answers, and volume changes are caught in steps by an
 * AudioManager override. Time moves only when the main looper is idled. Power presses are sent as
 * screen on/off broadcasts. The last test calls AppLauncher directly with contexts that refuse to
 * start activities.
 */
package help.recourse.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.ADJUST_LOWER
import android.media.AudioManager.ADJUST_RAISE
import android.os.Looper
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_F5
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import java.time.Duration.ofMillis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotkeyServiceTest {
    private lateinit var app: Application
    private lateinit var prefs: Prefs
    private lateinit var client: IAccessibilityServiceClient
    /**
     * One entry per key event answered; its size also serves as the sequence number passed with
     * the next event.
     */
    private val answers = mutableListOf<Boolean>()
    /**
     * The directions passed to adjustSuggestedStreamVolume, that is, the volume steps the service
     * made in place of the system.
     */
    private val steps = mutableListOf<Int>()
    /**
     * Timers the service posts only fire when this looper is idled, so each test sets the pace of
     * time explicitly.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun connect() {
        app = TestProcess.start()
        prefs = Prefs(app)
        // The audio service is replaced so volume changes the service makes are recorded rather
        // than applied.
        shadowOf(app).setSystemService(Context.AUDIO_SERVICE, object : AudioManager(app) {
            override fun adjustSuggestedStreamVolume(direction: Int, type: Int, flags: Int) { steps += direction }
        })
        // As Android binds an enabled accessibility service: onBind, then init on the client it
        // returns (which calls onServiceConnected); key events come through the same client and
        // the service's answer goes back through the connection.
        val service = Robolectric.buildService(HotkeyService::class.java).create().get()
        client = IAccessibilityServiceClient.Stub.asInterface(
            service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE)))
        client.init(object : IAccessibilityServiceConnection.Default() {
            override fun setOnKeyEventResult(handled: Boolean, sequence: Int) { answers += handled }
        }, 1, null)
        looper.idleFor(ofMillis(10_000)) // a device's uptime is never near zero
    }

    private fun key(action: Int, code: Int, meta: Int = 0, repeat: Int = 0): Boolean {
        // The sequence passed equals answers.size, so each event adds exactly one answer, which is
        // then read back as answers.last().
        client.onKeyEvent(KeyEvent(0, 0, action, code, repeat, meta), answers.size)
        // Idling runs whatever the event posted to the main thread before its answer is read.
        looper.idle()
        return answers.last()
    }

    /**
     * A down and an up 50 ms apart. The result is the answer to the down event; the up's answer is
     * dropped.
     */
    private fun press(code: Int): Boolean = key(ACTION_DOWN, code).also { looper.idleFor(ofMillis(50)); key(ACTION_UP, code) }

    /**
     * Drains every activity start recorded on the application and counts those of BlankActivity.
     * The queue is emptied, so each call counts only the starts since the previous call.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }
        .count { it.component?.className == BlankActivity::class.java.name }

    @Test
    fun longPressOfVolumeUpOpensBlankScreen() {
        // The down is consumed at once, but BlankActivity starts only once the key has been held
        // for about 700 ms: none at 650 ms, one by 700 ms.
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_UP))
        looper.idleFor(ofMillis(650))
        assertEquals(0, started())
        looper.idleFor(ofMillis(50))
        assertEquals(1, started())
        assertTrue(key(ACTION_UP, KEYCODE_VOLUME_UP))
        // A press that became a trigger never steps the volume, not even on release.
        assertEquals(listOf<Int>(), steps)
        assertEquals("Long press of volume up", prefs.lastTriggerReason)
        assertEquals("direct", prefs.lastLaunchPath)
        // Both counters end at 1 even though a down and an up were sent. The start is signalled by
        // a 40 ms vibration.
        assertEquals(listOf(1, 1), listOf(prefs.keyEvents, prefs.consumedEvents))
        assertEquals(40L, shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).milliseconds)
    }

    @Test
    fun doublePressOfVolumeDownCountsOnlyPairsWithinTheWindow() {
        prefs.volDownDouble = true
        // A single press with nothing following within 400 ms: the step held back for a possible
        // pair is then taken.
        press(KEYCODE_VOLUME_DOWN)
        looper.idleFor(ofMillis(400))
        assertEquals(listOf(ADJUST_LOWER), steps) // too slow: the held-back step is taken
        // These two presses, 100 ms apart, form the pair. The second uses another key code the
        // service also treats as volume down, and neither press steps the volume.
        press(KEYCODE_VOLUME_DOWN)
        looper.idleFor(ofMillis(100))
        press(735) // Honor's volume down while asleep
        looper.idleFor(ofMillis(100))
        press(KEYCODE_VOLUME_DOWN) // a third press starts a new pair
        // The third press is not followed by a fourth within 1000 ms, so its held-back step is
        // taken. That gives two steps in all, from the first and third presses, and one start.
        looper.idleFor(ofMillis(1000))
        assertEquals(1, started())
        assertEquals("Double press of volume down", prefs.lastTriggerReason)
        assertEquals(listOf(ADJUST_LOWER, ADJUST_LOWER), steps)
    }

    @Test
    fun comboConsumeAndSwallowDecideWhatReachesTheSystem() {
        // Holding both volume keys together for a second triggers exactly once.
        key(ACTION_DOWN, KEYCODE_VOLUME_UP)
        key(ACTION_DOWN, KEYCODE_VOLUME_DOWN)
        looper.idleFor(ofMillis(1000))
        key(ACTION_UP, KEYCODE_VOLUME_DOWN)
        key(ACTION_UP, KEYCODE_VOLUME_UP)
        assertEquals(1, started()) // the long press of volume up was cancelled by the combo
        assertEquals("Volume up + down", prefs.lastTriggerReason)
        assertEquals(listOf<Int>(), steps)

        // With the long press off, a volume-up tap is no longer held as a trigger candidate.
        prefs.volUpLong = false
        assertTrue(press(KEYCODE_VOLUME_UP)) // consumed, the service steps instead
        key(ACTION_DOWN, KEYCODE_VOLUME_UP)
        key(ACTION_DOWN, KEYCODE_VOLUME_UP, repeat = 1) // holding ramps; the release adds nothing
        key(ACTION_UP, KEYCODE_VOLUME_UP)
        // One step comes from the tap and one from the held press, across its down, its repeat and
        // its release.
        assertEquals(listOf(ADJUST_RAISE, ADJUST_RAISE), steps)
        // swallowCompletely still consumes the press but takes no step, so the count below stays
        // at two.
        prefs.swallowCompletely = true
        assertTrue(press(KEYCODE_VOLUME_UP))
        // With consumeKeys off the press goes on to the system, the answer is false, and the
        // service adds no step.
        prefs.consumeKeys = false
        assertFalse(press(KEYCODE_VOLUME_UP))
        assertEquals(2, steps.size)
        // started() was drained at the combo check, so zero means none of these later presses
        // opened the screen.
        assertEquals(0, started())
    }

    @Test
    fun customKeyMatchesItsModifiersAndCaptureTakesOnePress() {
        var captured = 0 to 0
        // The capture listener is held statically by HotkeyService. The next key-down is handed to
        // it and consumed instead of being matched against triggers.
        HotkeyService.setKeyCaptureListener { code, meta -> captured = code to meta }
        val ctrl = KeyEvent.META_CTRL_ON
        assertTrue(key(ACTION_DOWN, KEYCODE_F5, ctrl or KeyEvent.META_CTRL_LEFT_ON or KeyEvent.META_CAPS_LOCK_ON))
        // Only META_CTRL_ON survives in the captured meta state; the left-ctrl bit and caps lock
        // are dropped.
        assertEquals(KEYCODE_F5 to ctrl, captured)
        assertEquals(0, started())
        prefs.customEnabled = true
        prefs.customKeyCode = captured.first
        prefs.customMetaState = captured.second
        // Capture took just one press: now F5 without ctrl, or with shift added, does not match
        // and goes to the system.
        assertFalse(key(ACTION_DOWN, KEYCODE_F5))
        assertFalse(key(ACTION_DOWN, KEYCODE_F5, ctrl or KeyEvent.META_SHIFT_ON))
        assertEquals(0, started())
        // Right ctrl in place of left, plus num lock, still matches, because matching uses the
        // same reduced modifiers as capture.
        assertTrue(key(ACTION_DOWN, KEYCODE_F5, ctrl or KeyEvent.META_CTRL_RIGHT_ON or KeyEvent.META_NUM_LOCK_ON))
        assertEquals(1, started())
        assertEquals("Custom key", prefs.lastTriggerReason)
    }

    @Test
    fun powerPressesEachWithinTheGapOpenBlankScreen() {
        var on = true
        // Each call waits afterMs, then toggles the screen state and sends the matching broadcast.
        // The screen starts on, so the first call turns it off.
        fun press(afterMs: Long) {
            looper.idleFor(ofMillis(afterMs))
            on = !on
            app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
            looper.idle()
        }
        press(0)
        assertEquals(0, prefs.powerEvents) // power trigger off
        prefs.powerEnabled = true
        // Gaps of 0 and 1000 ms build a streak. The 3000 ms gap restarts it at 1, recorded as the
        // last gap.
        press(0); press(1000); press(3000) // too slow: the streak starts again
        assertEquals(listOf(1, 3000), listOf(prefs.powerStreak, prefs.powerLastGap))
        // Gaps of 2000 and 2500 ms then bring the streak to 3, and the screen opens on the third
        // press.
        press(2000)
        assertEquals(0, started())
        press(2500)
        assertEquals(1, started())
        // powerEvents counts all five broadcasts sent since the trigger was enabled. powerMaxGap
        // is 2500, not 3000, so the gap that broke the streak is not counted.
        assertEquals(listOf(5, 3, 2500), listOf(prefs.powerEvents, prefs.powerStreak, prefs.powerMaxGap))
        assertEquals("Power button presses", prefs.lastTriggerReason)
    }

    @Test
    fun refusedStartFallsBackToFullScreenNotification() {
        // A context whose startActivity always throws SecurityException.
        val refusing = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) = throw SecurityException("background start")
        }
        // With the direct start refused, openBlankScreen posts a notification whose full-screen
        // intent targets BlankActivity.
        assertSame(LaunchOutcome.ViaNotification, AppLauncher.openBlankScreen(refusing))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(AppLauncher.NOTIFICATION_ID)
        assertEquals(BlankActivity::class.java.name,
            shadowOf(shown.fullScreenIntent).savedIntent.component!!.className)
        // Hiding the notification service as well removes the fallback. The outcome is then
        // Failed, with the exception's simple class name and its message.
        val noNotifications = object : ContextWrapper(refusing) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.NOTIFICATION_SERVICE) null else super.getSystemService(name)
        }
        val failed = AppLauncher.openBlankScreen(noNotifications) as LaunchOutcome.Failed
        assertEquals("SecurityException: background start", failed.message)
    }
}
