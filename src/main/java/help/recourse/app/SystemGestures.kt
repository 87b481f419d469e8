package help.recourse.app

import android.content.Context
import android.provider.Settings

/**
 * Schaltet Gesten ab, die in den Secure Settings liegen. Geschrieben werden sie
 * ohne Root über die Berechtigung WRITE_SECURE_SETTINGS. Die ursprünglichen
 * Werte werden gemerkt und mit restoreAll zurückgeschrieben.
 */
object SystemGestures {

    data class Gesture(val key: String, val offValue: Int, val onValue: Int, val labelRes: Int)

    /** Bekannte Gesten mit Bezeichnungs-Ressource (keine fest eingebauten Strings). */
    val all = listOf(
        Gesture("accessibility_shortcut_enabled", 0, 1,
            R.string.gesture_a11y_shortcut),
        Gesture("camera_double_tap_power_gesture_disabled", 1, 0,
            R.string.gesture_camera_power),
        Gesture("volume_hush_gesture", 0, 1, R.string.gesture_volume_hush),
        Gesture("power_button_long_press", 1, 5, R.string.gesture_power_long),
    )

    /** True, wenn die Berechtigung vorliegt und die Gesten schaltbar sind. */
    fun canWrite(context: Context): Boolean =
        context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Aktueller Wert einer Geste oder ihr eigener Standard bei fehlendem Wert. */
    fun valueOf(context: Context, gesture: Gesture): Int = runCatching {
        Settings.Secure.getInt(context.contentResolver, gesture.key, gesture.onValue)
    }.getOrDefault(gesture.onValue)

    /** True, wenn die Geste aktiv ist, also nicht auf ihrem Ausschaltwert steht. */
    fun isActive(context: Context, gesture: Gesture): Boolean =
        valueOf(context, gesture) != gesture.offValue

    /** Nur die Gesten, die tatsächlich aktiv sind. */
    fun activeGestures(context: Context) = all.filter { isActive(context, it) }

    /**
     * Schaltet alle Gesten auf ihren Ausschaltwert und merkt die bisherigen Werte,
     * damit sie später wiederhergestellt werden können. Zurückgegeben werden die
     * Gesten, die sich nicht schalten ließen (ohne WRITE_SECURE_SETTINGS alle).
     */
    fun disableAll(context: Context, prefs: Prefs): List<Gesture> {
        val saved = mutableListOf<String>()
        val failed = mutableListOf<Gesture>()
        all.forEach { gesture ->
            val current = valueOf(context, gesture)
            saved += "${gesture.key}=$current"
            val ok = runCatching {
                Settings.Secure.putInt(context.contentResolver, gesture.key, gesture.offValue)
            }.getOrDefault(false)
            if (!ok) failed += gesture
        }
        // Nur beim ersten Ausschalten merken. Ein schon gemerkter Satz Werte
        // wird nicht ueberschrieben, damit die Ausgangswerte erhalten bleiben.
        if (prefs.savedGestures.isEmpty()) {
            prefs.savedGestures = saved.joinToString(";")
        }
        return failed
    }

    /** Stellt die zuvor gemerkten Gesten-Werte wieder her. */
    fun restoreAll(context: Context, prefs: Prefs) {
        val saved = prefs.savedGestures.split(";")
            .mapNotNull {
                val parts = it.split("=")
                if (parts.size == 2) parts[0] to (parts[1].toIntOrNull() ?: return@mapNotNull null)
                else null
            }.toMap()
        var restored = true
        all.forEach { gesture ->
            val restore = saved[gesture.key] ?: gesture.onValue
            val ok = runCatching {
                Settings.Secure.putInt(context.contentResolver, gesture.key, restore)
            }.getOrDefault(false)
            if (!ok) restored = false
        }
        // Die gemerkten Werte bleiben, solange nicht alle zurueckgeschrieben sind.
        if (restored) prefs.savedGestures = ""
    }
}
