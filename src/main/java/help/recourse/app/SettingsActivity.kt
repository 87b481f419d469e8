package help.recourse.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.judemanutd.autostarter.AutoStartPermissionHelper
import help.recourse.app.databinding.ActivitySettingsBinding
import help.recourse.app.databinding.ItemLanguageBinding
import help.recourse.app.databinding.ItemReadinessRowBinding
import java.text.DateFormat
import java.util.Date
import kotlin.reflect.KMutableProperty0

/**
 * The launcher screen: readiness, account, trusted contacts, triggers, alert, warning, languages,
 * battery, updates and the advanced/developer section. On the first run it hands over to
 * onboarding, which opens this screen again at its end.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivitySettingsBinding
    private val prefs by lazy { Prefs(this) }

    /** Active trusted contacts from the last count; null while unknown. */
    private var activeContacts: Int? = null
    private var contactsFailed = false
    /** Numbers the counts asked for, so only the latest answer is shown. */
    private var contactsQuery = 0
    private var latest: UpdateChecker.LatestRelease? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!prefs.onboardingShown) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        bindAccount()
        bindTriggers()
        bindLanguages()
        AlertSettings(this, b.cancelWindowLabel, b.cancelWindowSlider, b.cancelPinStatus,
            b.btnCancelPin, b.smsContactsCount, b.btnSmsContacts).bind()
        b.btnBatterySettings.setOnClickListener { openBatterySettings() }
        b.btnProtectedApps.setOnClickListener {
            record("protectedApps")
            AutoStartPermissionHelper.getInstance().getAutoStartPermission(this)
        }
        b.btnWitnesses.setOnClickListener { startActivity(Intent(this, WitnessesActivity::class.java)) }
        b.updateStatus.text = getString(R.string.update_current_version, BuildConfig.VERSION_NAME)
        b.btnCheckUpdate.setOnClickListener { checkUpdate() }
        b.btnInstallUpdate.setOnClickListener { confirmUpdate() }
        bindAdvanced()
    }

    override fun onResume() {
        super.onResume()
        if (!::b.isInitialized) return
        if (prefs.userToken.isNotBlank() && prefs.deviceToken.isBlank()) finishAccountSetup()
        refreshAccount()
        refreshContacts()
        refreshGestures()
        refreshComboWarning()
        refreshCustomKey()
        refreshWarningLanguage()
        b.batteryStatus.setText(
            if (ignoringBatteryOptimizations()) R.string.battery_optimized_off else R.string.battery_optimized_on,
        )
        val protectedApps = AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this)
        b.btnProtectedApps.isVisible = protectedApps
        b.protectedAppsHint.isVisible = protectedApps
        refreshDiag()
    }

    /** Runs [task] on a plain thread and hands its result to [done] on the main thread. */
    private fun <T> inBackground(task: () -> T, done: (Result<T>) -> Unit) {
        Thread {
            val result = runCatching(task)
            runOnUiThread { if (!isDestroyed) done(result) }
        }.start()
    }

    /** Keeps the last settings action for the diagnostics. */
    private fun record(action: String) {
        prefs.lastSettingsAction = action
        prefs.lastSettingsActionAt = System.currentTimeMillis()
    }

    // --- Account and trusted contacts ---

    private fun bindAccount() {
        b.btnLogin.setOnClickListener { signIn(register = false) }
        b.btnRegister.setOnClickListener { signIn(register = true) }
        b.btnGoogleSignIn.setOnClickListener {
            record("googleSignIn")
            inBackground({
                val google = GoogleAuthHelper.signIn(this)
                google.email to BackendClient.loginWithGoogle(prefs.backendUrl, google.idToken)
            }) { result -> onSignedIn(result) }
        }
        b.btnLogout.setOnClickListener {
            record("logout")
            prefs.userToken = ""
            prefs.deviceToken = ""
            prefs.userEmail = ""
            activeContacts = null
            contactsFailed = false
            refreshAccount()
        }
        b.btnInvite.setOnClickListener { invite() }
    }

    private fun signIn(register: Boolean) {
        val email = b.editEmail.text.toString().trim()
        val password = b.editPassword.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.length < 8) {
            b.accountStatus.text = getString(R.string.account_invalid_input)
            return
        }
        record(if (register) "register" else "login")
        inBackground({
            email to if (register) BackendClient.register(prefs.backendUrl, email, password)
            else BackendClient.login(prefs.backendUrl, email, password)
        }) { result -> onSignedIn(result) }
    }

    private fun onSignedIn(result: Result<Pair<String, BackendClient.AuthResult>>) {
        result.onSuccess { (email, auth) ->
            prefs.userEmail = email
            prefs.userToken = auth.token
            prefs.deviceToken = ""
            b.editPassword.text = null
            refreshAccount()
            finishAccountSetup()
        }.onFailure { showAccountError(it) }
    }

    /** Registers this device and publishes the owner's recovery key (made once, kept in Prefs). */
    private fun finishAccountSetup() {
        val userToken = prefs.userToken
        inBackground({
            val device = BackendClient.registerDevice(prefs.backendUrl, userToken, Build.MODEL)
            if (prefs.ownRecoveryPublicKey.isBlank()) {
                val pair = CryptoScheme.generateRecipientKeyPair()
                prefs.ownRecoverySecretKey = Base64.encodeToString(pair.secretKey, Base64.NO_WRAP)
                prefs.ownRecoveryPublicKey = Base64.encodeToString(pair.publicKey, Base64.NO_WRAP)
            }
            BackendClient.setRecoveryKey(prefs.backendUrl, userToken, prefs.ownRecoveryPublicKey)
            device.token
        }) { result ->
            result.onSuccess {
                if (prefs.userToken != userToken) return@onSuccess
                prefs.deviceToken = it
                refreshAccount()
                refreshContacts()
                DiagnosticsReporter.reportAsync(this)
            }.onFailure { showAccountError(it) }
        }
    }

    private fun showAccountError(error: Throwable) {
        b.accountStatus.text = getString(R.string.account_error, userErrorText(error))
    }

    private fun refreshAccount() {
        val loggedIn = prefs.userToken.isNotBlank()
        b.accountStatus.text = when {
            !loggedIn -> getString(R.string.account_logged_out)
            prefs.deviceToken.isBlank() -> getString(R.string.account_logged_in_no_device, prefs.userEmail)
            else -> getString(R.string.account_ready, prefs.userEmail)
        }
        b.loginForm.isVisible = !loggedIn
        b.btnLogout.isVisible = loggedIn
        refreshReadiness()
    }

    private fun invite() {
        val email = b.editContactEmail.text.toString().trim()
        if (prefs.userToken.isBlank()) {
            b.inviteResult.text = getString(R.string.account_need_login)
            return
        }
        if (email.isEmpty()) return
        record("invite")
        val token = prefs.userToken
        inBackground({ BackendClient.inviteContact(prefs.backendUrl, token, email) }) { result ->
            b.inviteResult.text = result.fold(
                { b.editContactEmail.text = null; getString(R.string.invite_result, email) },
                { getString(R.string.account_error, userErrorText(it)) },
            )
            refreshContacts()
        }
    }

    /** Counts the active trusted contacts in the background, then updates the readiness card. */
    private fun refreshContacts() {
        val token = prefs.userToken
        if (token.isBlank()) return
        val query = ++contactsQuery
        inBackground({ BackendClient.countActiveContacts(prefs.backendUrl, token) }) { result ->
            if (query != contactsQuery) return@inBackground
            activeContacts = result.getOrNull()
            contactsFailed = result.isFailure
            refreshReadiness()
        }
    }

    // --- Triggers, buttons, gestures ---

    private fun bindTriggers() {
        bindSwitch(b.swVolUpLong, prefs::volUpLong)
        bindSwitch(b.swVolDownLong, prefs::volDownLong)
        bindSwitch(b.swVolDownDouble, prefs::volDownDouble)
        bindSwitch(b.swVolCombo, prefs::volCombo)
        bindSwitch(b.swPower, prefs::powerEnabled)
        bindSwitch(b.swCustom, prefs::customEnabled)
        bindSwitch(b.swConsume, prefs::consumeKeys)
        bindSwitch(b.swSwallow, prefs::swallowCompletely)
        bindSwitch(b.swVibrate, prefs::vibrate)
        bindSwitch(b.swRecBadge, prefs::recordingBadge)
        bindSwitch(b.swWarningEnabled, prefs::warningEnabled)
        bindSlider(b.sliderLongPress, b.labelLongPress, R.string.long_press_duration, prefs::longPressMs)
        bindSlider(b.sliderPowerPresses, b.labelPowerPresses, R.string.power_presses, prefs::powerPresses)
        bindSlider(b.sliderPowerGap, b.labelPowerGap, R.string.power_gap, prefs::powerGapMs)
        b.btnAssignKey.setOnClickListener { assignKey() }
        b.swFreeButtons.isChecked = prefs.savedGestures.isNotEmpty()
        b.swFreeButtons.setOnCheckedChangeListener { _, on ->
            record("swFreeButtons=$on")
            if (on) {
                refreshGestures(failed = SystemGestures.disableAll(this, prefs).isNotEmpty())
            } else {
                SystemGestures.restoreAll(this, prefs)
                refreshGestures()
            }
        }
    }

    private fun bindSwitch(sw: MaterialSwitch, pref: KMutableProperty0<Boolean>) {
        sw.isChecked = pref.get()
        sw.setOnCheckedChangeListener { _, on ->
            pref.set(on)
            record("${resources.getResourceEntryName(sw.id)}=$on")
            refreshComboWarning()
        }
    }

    /** The volume up+down combo is also the system's accessibility shortcut when one is set. */
    private fun refreshComboWarning() {
        b.comboWarning.isVisible = prefs.volCombo && HotkeyService.accessibilityShortcutTarget(this) != null
    }

    private fun bindSlider(slider: Slider, label: TextView, @StringRes text: Int, pref: KMutableProperty0<Int>) {
        // The slider only takes values on its steps inside its range.
        slider.value = (Math.round(pref.get() / slider.stepSize) * slider.stepSize)
            .coerceIn(slider.valueFrom, slider.valueTo)
        label.text = getString(text, slider.value.toInt())
        slider.addOnChangeListener { _, value, fromUser ->
            label.text = getString(text, value.toInt())
            if (fromUser) {
                pref.set(value.toInt())
                record("${resources.getResourceEntryName(slider.id)}=${value.toInt()}")
            }
        }
    }

    /** Hands the next key pressed while the service runs to the custom trigger. */
    private fun assignKey() {
        if (!HotkeyService.isEnabled(this)) {
            Toast.makeText(this, R.string.assign_needs_service, Toast.LENGTH_LONG).show()
            return
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.assign_dialog_title)
            .setMessage(R.string.assign_dialog_message)
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { HotkeyService.setKeyCaptureListener(null) }
            .show()
        HotkeyService.setKeyCaptureListener { keyCode, metaState ->
            prefs.customKeyCode = keyCode
            prefs.customMetaState = metaState
            record("assignKey=${KeyEvent.keyCodeToString(keyCode)}")
            dialog.dismiss()
            refreshCustomKey()
        }
    }

    private fun refreshCustomKey() {
        val code = prefs.customKeyCode
        if (code == 0) {
            b.labelCustomKey.text = getString(R.string.custom_key_none)
            return
        }
        val meta = prefs.customMetaState
        val keys = listOfNotNull(
            "Ctrl".takeIf { meta and KeyEvent.META_CTRL_ON != 0 },
            "Alt".takeIf { meta and KeyEvent.META_ALT_ON != 0 },
            "Shift".takeIf { meta and KeyEvent.META_SHIFT_ON != 0 },
            "Meta".takeIf { meta and KeyEvent.META_META_ON != 0 },
            KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_"),
        )
        b.labelCustomKey.text = getString(R.string.custom_key_value, keys.joinToString("+"))
    }

    private fun refreshGestures(failed: Boolean = false) {
        val active = SystemGestures.activeGestures(this)
        b.gesturesStatus.text = when {
            !SystemGestures.canWrite(this) -> getString(R.string.gestures_no_permission)
            failed -> getString(R.string.gestures_failed)
            active.isEmpty() -> getString(R.string.gestures_none)
            else -> getString(R.string.gestures_active, active.joinToString { getString(it.labelRes) })
        }
    }

    // --- Warning and app language ---

    private fun bindLanguages() {
        b.warningLanguage.setAdapter(languageAdapter(WARNING_LANGUAGES.map { getString(it.second) }))
        b.warningLanguage.setOnItemClickListener { _, _, position, _ ->
            prefs.warningLanguage = WARNING_LANGUAGES[position].first
            prefs.warningLanguageAuto = false
            record("warningLanguage=${prefs.warningLanguage}")
        }
        val current = AppCompatDelegate.getApplicationLocales()[0]?.language.orEmpty()
        val ui = UI_LANGUAGES.firstOrNull { it.first == current } ?: UI_LANGUAGES[0]
        b.uiLanguage.setText(getString(ui.second), false)
        b.uiLanguage.setAdapter(languageAdapter(UI_LANGUAGES.map { getString(it.second) }))
        b.uiLanguage.setOnItemClickListener { _, _, position, _ ->
            val tag = UI_LANGUAGES[position].first
            record("uiLanguage=$tag")
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
    }

    /** While the warning language is automatic it follows the system language where supported. */
    private fun refreshWarningLanguage() {
        val system = Resources.getSystem().configuration.locales[0].language
        if (prefs.warningLanguageAuto && WARNING_LANGUAGES.any { it.first == system }) {
            prefs.warningLanguage = system
        }
        val chosen = WARNING_LANGUAGES.firstOrNull { it.first == prefs.warningLanguage } ?: return
        b.warningLanguage.setText(getString(chosen.second), false)
    }

    private fun languageAdapter(names: List<String>) =
        object : ArrayAdapter<String>(this, R.layout.item_language, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView?.let(ItemLanguageBinding::bind)
                    ?: ItemLanguageBinding.inflate(layoutInflater, parent, false)
                row.root.text = getItem(position)
                return row.root
            }
        }

    // --- Battery ---

    private fun ignoringBatteryOptimizations(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: true

    private fun openBatterySettings() {
        record("batterySettings")
        if (ignoringBatteryOptimizations()) {
            Toast.makeText(this, R.string.battery_already_off, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.battery_settings_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    // --- Updates ---

    private fun checkUpdate() {
        record("checkUpdate")
        b.updateStatus.text = getString(R.string.update_checking)
        b.btnInstallUpdate.isVisible = false
        inBackground({ UpdateChecker.fetchLatest(prefs.backendUrl) }) { result ->
            result.onSuccess {
                val newer = UpdateChecker.isNewer(it)
                latest = it.takeIf { newer }
                b.btnInstallUpdate.isVisible = newer
                b.updateStatus.text = if (newer) getString(R.string.update_available, it.versionName)
                else getString(R.string.update_up_to_date)
            }.onFailure { b.updateStatus.text = getString(R.string.update_check_error, userErrorText(it)) }
        }
    }

    private fun confirmUpdate() {
        val release = latest ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(getString(R.string.update_dialog_message, release.versionName))
            .setPositiveButton(R.string.btn_install_update) { _, _ -> installUpdate(release) }
            .setNegativeButton(R.string.update_dialog_later, null)
            .show()
    }

    private fun installUpdate(release: UpdateChecker.LatestRelease) {
        record("installUpdate")
        if (!packageManager.canRequestPackageInstalls()) {
            b.updateStatus.text = getString(R.string.update_install_source_denied)
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        b.updateStatus.text = getString(R.string.update_downloading)
        inBackground({ UpdateChecker.downloadAndInstall(this, prefs.backendUrl, release) }) { result ->
            result.onFailure { b.updateStatus.text = getString(R.string.update_install_error, userErrorText(it)) }
        }
    }

    // --- Readiness ---

    private fun refreshReadiness() {
        val a11y = HotkeyService.isEnabled(this)
        val account = prefs.userToken.isNotBlank() && prefs.deviceToken.isNotBlank()
        val battery = ignoringBatteryOptimizations()
        val media = MEDIA_PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val contacts = (activeContacts ?: 0) > 0
        row(b.rowAccessibility, R.string.ready_a11y_title, a11y,
            getString(if (a11y) R.string.ready_a11y_ok else R.string.ready_a11y_todo), R.string.ready_a11y_action,
        ) { openAccessibilitySettings() }
        row(b.rowAccount, R.string.ready_account_title, account,
            if (account) getString(R.string.account_ready, prefs.userEmail) else getString(R.string.ready_account_todo),
            R.string.ready_account_action,
        ) { scrollTo(b.sectionAccount, b.editEmail) }
        row(b.rowContacts, R.string.ready_contacts_title, contacts, when {
            prefs.userToken.isBlank() -> getString(R.string.ready_contacts_need_account)
            contactsFailed -> getString(R.string.ready_contacts_unknown)
            contacts -> getString(R.string.ready_contacts_ok, activeContacts)
            else -> getString(R.string.ready_contacts_todo)
        }, R.string.ready_contacts_action) {
            if (prefs.userToken.isBlank()) scrollTo(b.sectionAccount, b.editEmail)
            else scrollTo(b.sectionContacts, b.editContactEmail)
        }
        row(b.rowMedia, R.string.ready_media_title, media,
            getString(if (media) R.string.ready_media_ok else R.string.ready_media_todo), R.string.ready_media_action,
        ) { requestPermissions(MEDIA_PERMISSIONS, REQUEST_MEDIA) }
        row(b.rowBattery, R.string.ready_battery_title, battery,
            getString(if (battery) R.string.ready_battery_ok else R.string.ready_battery_todo),
            R.string.ready_battery_action,
        ) { openBatterySettings() }
        b.readinessTitle.text = getString(
            if (a11y && account && battery && media && contacts) R.string.ready_title_ok else R.string.ready_title_todo,
        )
    }

    private fun row(
        row: ItemReadinessRowBinding, @StringRes title: Int, ok: Boolean, detail: String,
        @StringRes action: Int, onAction: () -> Unit,
    ) {
        row.rowIcon.setImageResource(if (ok) R.drawable.ic_ready_ok else R.drawable.ic_ready_todo)
        row.rowIcon.imageTintList = ColorStateList.valueOf(getColor(if (ok) R.color.ready_ok else R.color.ready_todo))
        row.rowTitle.setText(title)
        row.rowDetail.text = detail
        row.rowAction.setText(action)
        row.rowAction.isVisible = !ok
        row.rowAction.setOnClickListener { onAction() }
    }

    private fun scrollTo(section: View, field: View) {
        b.scroll.smoothScrollTo(0, section.top)
        field.requestFocus()
    }

    /** Opens the accessibility settings, or explains the restricted setting of a sideloaded app. */
    private fun openAccessibilitySettings() {
        record("accessibilitySettings")
        if (RestrictedSettings.state(this) == "restricted") {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.restricted_settings_title)
                .setMessage(R.string.restricted_settings_message)
                .setPositiveButton(R.string.restricted_settings_app_info) { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_MEDIA) refreshReadiness()
    }

    // --- Advanced and developer section ---

    private fun bindAdvanced() {
        b.btnAdvanced.setOnClickListener {
            val show = !b.advancedContainer.isVisible
            b.advancedContainer.isVisible = show
            b.btnAdvanced.setText(if (show) R.string.advanced_hide else R.string.advanced_show)
            b.btnAdvanced.setIconResource(if (show) R.drawable.ic_expand_less else R.drawable.ic_expand_more)
        }
        // A long press on "advanced" switches developer mode (diagnostics) on and off.
        b.btnAdvanced.setOnLongClickListener {
            prefs.devMode = !prefs.devMode
            Toast.makeText(this, if (prefs.devMode) R.string.dev_mode_on else R.string.dev_mode_off, Toast.LENGTH_SHORT).show()
            refreshDiag()
            true
        }
        b.btnResetCounters.setOnClickListener {
            record("resetCounters")
            prefs.keyEvents = 0
            prefs.consumedEvents = 0
            prefs.powerEvents = 0
            prefs.powerStreak = 0
            prefs.powerLastGap = 0
            prefs.powerMaxGap = 0
            prefs.segmentsSaved = 0
            prefs.uploadedCount = 0
            refreshDiag()
        }
        b.btnTest.setOnClickListener {
            record("testBlankScreen")
            when (val outcome = AppLauncher.openBlankScreen(this)) {
                is LaunchOutcome.Direct -> {
                    prefs.lastLaunchPath = getString(R.string.launch_direct)
                    prefs.lastError = ""
                }
                is LaunchOutcome.ViaNotification -> {
                    prefs.lastLaunchPath = getString(R.string.launch_notification)
                    prefs.lastError = ""
                }
                is LaunchOutcome.Failed -> {
                    prefs.lastLaunchPath = ""
                    prefs.lastError = outcome.message
                }
            }
            DiagnosticsReporter.reportAsync(this)
            refreshDiag()
        }
    }

    private fun refreshDiag() {
        b.devContainer.isVisible = prefs.devMode
        if (!prefs.devMode) return
        val p = prefs
        fun time(ms: Long) = if (ms == 0L) "-" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(ms))
        fun lock(locked: Boolean) = getString(if (locked) R.string.diag_locked else R.string.diag_unlocked)
        val lines = listOfNotNull(
            if (p.keyEvents == 0) getString(R.string.diag_no_keys)
            else getString(R.string.diag_keys, p.keyEvents, p.lastKeyName, time(p.lastKeyAt), lock(p.lastKeyLocked)),
            getString(R.string.diag_consumed, p.consumedEvents),
            p.lastTriggerAt.takeIf { it > 0 }?.let {
                getString(R.string.diag_trigger, p.lastTriggerReason, time(it), lock(p.lastTriggerLocked))
            },
            p.lastLaunchPath.ifEmpty { null }?.let { getString(R.string.diag_path, it) },
            p.lastError.ifEmpty { null }?.let { getString(R.string.diag_error, it) },
            getString(R.string.diag_power, p.powerEvents, p.powerStreak, p.powerLastGap, p.powerMaxGap),
            getString(R.string.diag_segments, p.segmentsSaved, time(p.lastSegmentAt)),
            p.lastSegmentError.ifEmpty { null }?.let { getString(R.string.diag_segment_error, it) },
            getString(R.string.diag_uploaded, p.uploadedCount, time(p.lastUploadAt)),
            p.lastUploadError.ifEmpty { null }?.let { getString(R.string.diag_upload_error, it) },
            p.lastSettingsAction.ifEmpty { null }?.let {
                getString(R.string.diag_settings_action, it, time(p.lastSettingsActionAt))
            },
        )
        b.diagText.text = lines.joinToString("\n")
    }

    companion object {
        private const val REQUEST_MEDIA = 4712

        private val MEDIA_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
        )

        /** Warning languages: code and name. */
        private val WARNING_LANGUAGES = listOf(
            "en" to R.string.language_english, "fr" to R.string.language_french,
            "ka" to R.string.language_georgian, "de" to R.string.language_german,
            "kk" to R.string.language_kazakh, "cnr" to R.string.language_montenegrin,
            "fa" to R.string.language_persian, "pt" to R.string.language_portuguese,
            "ru" to R.string.language_russian, "sr" to R.string.language_serbian,
            "es" to R.string.language_spanish, "uk" to R.string.language_ukrainian,
        )

        /** App languages (xml/locales_config): tag and name; "" is the system default. */
        private val UI_LANGUAGES = listOf(
            "" to R.string.ui_language_system, "be" to R.string.ui_language_name_be,
            "cnr" to R.string.ui_language_name_cnr, "de" to R.string.ui_language_name_de,
            "en" to R.string.ui_language_name_en, "es" to R.string.ui_language_name_es,
            "fa" to R.string.ui_language_name_fa, "fr" to R.string.ui_language_name_fr,
            "hy" to R.string.ui_language_name_hy, "ka" to R.string.ui_language_name_ka,
            "kk" to R.string.ui_language_name_kk, "pt" to R.string.ui_language_name_pt,
            "ru" to R.string.ui_language_name_ru, "sr" to R.string.ui_language_name_sr,
            "uk" to R.string.ui_language_name_uk,
        )
    }
}
