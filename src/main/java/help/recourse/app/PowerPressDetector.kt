package help.recourse.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock

/**
 * Power-button trigger. An app sees a power press only as the screen going off or on, so each of
 * those broadcasts counts as one press: [Prefs.powerPresses] presses, each within
 * [Prefs.powerGapMs] of the one before, fire [onTrigger] once.
 */
class PowerPressDetector(
    private val context: Context,
    private val prefs: Prefs,
    private val onTrigger: () -> Unit,
) {
    private var lastPressAt = 0L
    private var streak = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onPress(SystemClock.elapsedRealtime())
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) }
        // Only the system sends these (protected broadcasts), so the receiver needs no export flag.
        context.registerReceiver(receiver, filter)
    }

    fun stop() {
        runCatching { context.unregisterReceiver(receiver) }
    }

    private fun onPress(now: Long) {
        if (!prefs.powerEnabled) return
        prefs.powerEvents = prefs.powerEvents + 1
        val gap = if (lastPressAt == 0L) -1L else now - lastPressAt
        lastPressAt = now
        if (gap in 0..prefs.powerGapMs.toLong()) {
            streak++
            prefs.powerLastGap = gap.toInt()
            prefs.powerMaxGap = maxOf(prefs.powerMaxGap, gap.toInt())
        } else {
            // The first press, or one after too long a pause, starts a new streak.
            streak = 1
            prefs.powerMaxGap = 0
            if (gap >= 0) prefs.powerLastGap = gap.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        prefs.powerStreak = streak
        if (streak >= prefs.powerPresses) {
            streak = 0
            lastPressAt = 0L
            onTrigger()
        }
    }
}
