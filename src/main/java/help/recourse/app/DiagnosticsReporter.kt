/*
 * Builds a one-off JSON snapshot and sends it to the server through
 * BackendClient.reportDiagnostics, using the backend URL and device token stored in Prefs. The
 * snapshot covers the build and app version, accessibility and restricted-settings state,
 * evidence-key status, and battery-optimization and auto-start facts. It also carries the key,
 * trigger, segment and upload counters and last events that Prefs holds. reportAsync is the only
 * public entry: it runs report on a new background thread, so the caller never waits on the
 * network, and any exception is logged rather than thrown. report sends nothing when the stored
 * device token is blank.
 */
package help.recourse.app

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.judemanutd.autostarter.AutoStartPermissionHelper
import org.json.JSONObject

/** Отправляет на сервер снимок состояния устройства и настроек приложения. */
object DiagnosticsReporter {

    private const val TAG = "Recourse/Diag"

    /**
     * Keeps only the application context, so the thread holds no reference to an Activity. Each
     * call starts its own thread, so repeated calls send separate reports.
     */
    fun reportAsync(context: Context) {
        val app = context.applicationContext
        Thread {
            runCatching { report(app) }
                .onFailure { Log.w(TAG, "не удалось отправить диагностику", it) }
        }.start()
    }

    private fun report(context: Context) {
        val p = Prefs(context)
        if (p.deviceToken.isBlank()) return // без токена устройства отправлять некуда
        val d = JSONObject()
        d.put("manufacturer", Build.MANUFACTURER)
        d.put("brand", Build.BRAND)
        d.put("model", Build.MODEL)
        d.put("device", Build.DEVICE)
        d.put("androidRelease", Build.VERSION.RELEASE)
        d.put("sdkInt", Build.VERSION.SDK_INT)
        d.put("appVersionName", BuildConfig.VERSION_NAME)
        d.put("appVersionCode", BuildConfig.VERSION_CODE)
        d.put("accessibilityEnabled", HotkeyService.isEnabled(context))
        d.put("restrictedSettings", RestrictedSettings.state(context))
        d.put("evidenceKeyLevel", p.evidenceKeyLevel)
        d.put("evidenceKeyLocation", EvidenceSigner.keyLocation())
        d.put("evidenceKeyRegistered", p.evidenceKeyFingerprint.isNotBlank())
        d.put("lastEvidenceError", p.lastEvidenceError)
        val installer = RestrictedSettings.installer(context)
        // A missing installer is written as JSONObject.NULL because org.json's put with a null
        // value removes the key instead of sending an explicit null.
        d.put("installer", installer ?: JSONObject.NULL)
        d.put("batteryIgnoringOptimizations", isIgnoringBatteryOptimizations(context))
        d.put("hasKnownAutoStartScreen", hasKnownAutoStartScreen(context))
        d.put("keyEvents", p.keyEvents)
        d.put("consumedEvents", p.consumedEvents)
        d.put("lastKeyName", p.lastKeyName)
        d.put("lastKeyAt", p.lastKeyAt)
        d.put("lastKeyLocked", p.lastKeyLocked)
        d.put("lastTriggerReason", p.lastTriggerReason)
        d.put("lastTriggerAt", p.lastTriggerAt)
        d.put("lastTriggerLocked", p.lastTriggerLocked)
        d.put("lastLaunchPath", p.lastLaunchPath)
        d.put("lastError", p.lastError)
        d.put("lastSettingsAction", p.lastSettingsAction)
        d.put("lastSettingsActionAt", p.lastSettingsActionAt)
        d.put("segmentsSaved", p.segmentsSaved)
        d.put("lastSegmentError", p.lastSegmentError)
        d.put("uploadedCount", p.uploadedCount)
        d.put("lastUploadError", p.lastUploadError)
        d.put("volUpLong", p.volUpLong)
        d.put("volDownLong", p.volDownLong)
        d.put("volDownDouble", p.volDownDouble)
        d.put("volCombo", p.volCombo)
        d.put("powerEnabled", p.powerEnabled)
        d.put("customEnabled", p.customEnabled)
        d.put("consumeKeys", p.consumeKeys)
        d.put("swallowCompletely", p.swallowCompletely)
        // This runs on the background thread; anything thrown here or while building the object
        // reaches reportAsync's runCatching and is logged.
        BackendClient.reportDiagnostics(p.backendUrl, p.deviceToken, d)
    }

    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // If PowerManager is unavailable, the app is reported as already exempt from battery
        // optimization.
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return true
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Whether the AutoStarter library knows an auto-start settings screen
     * for this device; only the resulting Boolean is sent, false on failure.
     */
    private fun hasKnownAutoStartScreen(context: Context): Boolean =
        runCatching {
            AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context)
        }.getOrDefault(false)
}
