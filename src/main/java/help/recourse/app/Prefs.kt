/*
 * Persists trigger choices, timing thresholds, settings, account data and diagnostic counters in
 * one private SharedPreferences file. Each property is delegated to one of four inner delegate
 * classes bound to a string key, so every read goes to SharedPreferences and returns the given
 * default while the key is absent, and every write queues an apply. Nothing is cached in the
 * object, so Prefs instances built from different Contexts in one process see the same values.
 * usesKey checks the trigger flags and the custom key code to decide whether a key code belongs to
 * an enabled trigger.
 */
package help.recourse.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.view.KeyEvent
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Persisted triggers, settings and diagnostics. */
class Prefs(context: Context) {
    /**
     * The application context keeps this object from holding an Activity, and the single file
     * holds every key below, not only triggers.
     */
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences("triggers", Context.MODE_PRIVATE)

    // --- Triggers ---
    var volUpLong by BoolPref("vol_up_long", true)
    var volDownLong by BoolPref("vol_down_long", false)
    var volDownDouble by BoolPref("vol_down_double", false)
    var volCombo by BoolPref("vol_combo", true)
    var powerEnabled by BoolPref("power_enabled", false)
    var customEnabled by BoolPref("custom_enabled", false)
    /**
     * With the default of 0, usesKey(0) is true whenever customEnabled is on.
     */
    var customKeyCode by IntPref("custom_key_code", 0)
    var customMetaState by IntPref("custom_meta", 0)

    var longPressMs by IntPref("long_press_ms", 700)
    var doublePressMs by IntPref("double_press_ms", 350)
    /**
     * Paired with powerGapMs: by default three presses with gaps up to 2500 ms.
     */
    var powerPresses by IntPref("power_presses", 3)
    var powerGapMs by IntPref("power_gap_ms", 2500)

    /** Whether trigger keys are consumed. */
    var consumeKeys by BoolPref("consume_keys", true)
    /** Whether keys are swallowed completely. */
    var swallowCompletely by BoolPref("swallow_completely", false)
    /** Recorded gestures, stored as a string. */
    var savedGestures by StringPref("saved_gestures", "")
    var vibrate by BoolPref("vibrate", true)
    var onboardingShown by BoolPref("onboarding_shown", false)
    /** Whether the one-time battery-whitelist prompt was shown already. */
    var batteryPromptShown by BoolPref("battery_prompt_shown", false)
    /** Developer mode flag. */
    var devMode by BoolPref("dev_mode", false)
    /** Whether the "Recording" indicator may be shown. */
    var recordingBadge by BoolPref("recording_badge", true)
    /** Cancel window in seconds. */
    var cancelWindowSec by IntPref("cancel_window_sec", CancelPin.DEFAULT_WINDOW_SEC)
    /** PIN hash and salt for cancelling. */
    var cancelPinHash by StringPref("cancel_pin_hash", "")
    /**
     * Stored next to the hash in the same file; both default to empty.
     */
    var cancelPinSalt by StringPref("cancel_pin_salt", "")
    /** JSON array of manual contacts for SMS. */
    var smsContactsJson by StringPref("sms_contacts", "[]")
    /** Active contacts; -1 = all (default). */
    var activeContacts by IntPref("active_contacts", -1)

    // --- Diagnostics ---
    var keyEvents by IntPref("diag_key_events", 0)
    var lastKeyName by StringPref("diag_last_key", "")
    /**
     * Timestamps use LongPref, unlike the counters, so values beyond the Int range fit.
     */
    var lastKeyAt by LongPref("diag_last_key_at", 0L)
    var lastKeyLocked by BoolPref("diag_last_key_locked", false)
    var lastTriggerReason by StringPref("diag_last_trigger", "")
    var lastTriggerAt by LongPref("diag_last_trigger_at", 0L)
    var lastTriggerLocked by BoolPref("diag_last_trigger_locked", false)
    var consumedEvents by IntPref("diag_consumed", 0)
    var lastSettingsAction by StringPref("diag_last_settings_action", "")
    var lastSettingsActionAt by LongPref("diag_last_settings_action_at", 0L)
    var powerEvents by IntPref("diag_power_events", 0)
    /**
     * Streak and gap diagnostics are plain Ints that the delegates overwrite on each set.
     */
    var powerStreak by IntPref("diag_power_streak", 0)
    var powerLastGap by IntPref("diag_power_gap_last", 0)
    var powerMaxGap by IntPref("diag_power_gap_max", 0)
    var lastLaunchPath by StringPref("diag_last_path", "")
    var lastError by StringPref("diag_last_error", "")
    var segmentsSaved by IntPref("diag_segments_saved", 0)
    var lastSegmentAt by LongPref("diag_last_segment_at", 0L)
    var lastSegmentError by StringPref("diag_segment_error", "")

    // --- Backend account ---
    /** Backend base URL. */
    val backendUrl: String = BuildConfig.BACKEND_URL
    /** Logged-in account email. */
    var userEmail by StringPref("user_email", "")
    /** Auth token for backend calls. */
    var userToken by StringPref("user_token", "")
    var deviceToken by StringPref("device_token", "")
    /** Own recovery keypair. */
    var ownRecoveryPublicKey by StringPref("own_recovery_pub", "")
    /**
     * Kept as a string in the same private file as the public half.
     */
    var ownRecoverySecretKey by StringPref("own_recovery_sec", "")

    /** Latest known fingerprint of the account's evidence key. */
    var evidenceKeyFingerprint by StringPref("evidence_key_fp", "")
    /**
     * Stored beside the fingerprint as plain strings with empty defaults.
     */
    var evidenceKeyDeviceTag by StringPref("evidence_key_device", "")
    var evidenceKeyLevel by StringPref("evidence_key_level", "")

    // --- Upload diagnostics ---
    var lastEvidenceError by StringPref("diag_evidence_error", "")
    var uploadedCount by IntPref("diag_uploaded_count", 0)
    var lastUploadAt by LongPref("diag_last_upload_at", 0L)
    var lastUploadError by StringPref("diag_upload_error", "")

    /** Warning language; defaults to the system language if supported, else Russian. */
    var warningLanguage by StringPref("warning_language",
        when (Resources.getSystem().configuration.locales[0].language) {
            "de" -> "de"; "ka" -> "ka"; "en" -> "en"; "es" -> "es"; else -> "ru" })
    /** Whether the language follows the system. */
    var warningLanguageAuto by BoolPref("warning_language_auto", true)
    /**
     * The warningLanguage default is worked out once when Prefs is built, from the first system
     * locale, and only applies while its key is unset; a French system, for example, yields "ru".
     */
    var warningEnabled by BoolPref("warning_enabled", true)

    /** Whether the key is used by an enabled trigger. */
    fun usesKey(keyCode: Int): Boolean = when (keyCode) {
        // volCombo appears in both volume branches, so with only the combo enabled both volume
        // keys report true.
        KeyEvent.KEYCODE_VOLUME_UP -> volUpLong || volCombo
        // Any other code reaches the custom check and is true only when customEnabled is on and
        // the code equals customKeyCode.
        KeyEvent.KEYCODE_VOLUME_DOWN -> volDownLong || volDownDouble || volCombo
        else -> customEnabled && keyCode == customKeyCode
    }

    /**
     * Inner so the delegate can reach sp; the key and default are fixed when the property is
     * declared.
     */
    private inner class BoolPref(val key: String, val def: Boolean) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getBoolean(key, def)
        /**
         * apply makes the new value visible to later reads in this process at once and writes it
         * to disk asynchronously.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            sp.edit().putBoolean(key, value).apply()
    }

    /**
     * Reading a key stored with another type throws ClassCastException, so each key must keep one
     * delegate type.
     */
    private inner class IntPref(val key: String, val def: Int) : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getInt(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
            sp.edit().putInt(key, value).apply()
    }

    private inner class StringPref(val key: String, val def: String) : ReadWriteProperty<Any?, String> {
        /**
         * getString is nullable in Kotlin, so the elvis falls back to def to return a non-null
         * String.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): String = sp.getString(key, def) ?: def
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            sp.edit().putString(key, value).apply()
    }

    private inner class LongPref(val key: String, val def: Long) : ReadWriteProperty<Any?, Long> {
        /**
         * Same read-through and apply pattern as the other delegates, for Long values.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getLong(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
            sp.edit().putLong(key, value).apply()
    }
}
