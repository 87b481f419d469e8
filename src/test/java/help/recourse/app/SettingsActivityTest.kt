package help.recourse.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import help.recourse.app.databinding.ItemReadinessRowBinding
import help.recourse.stub.BackendStub
import java.io.File
import java.nio.file.Files
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var app: Application
    /**
     * The same URL the tests pass to BackendClient when they make accounts outside the screen.
     */
    private val url = BuildConfig.BACKEND_URL

    private val opened = mutableListOf<ActivityController<*>>()

    private fun launch(): ActivityController<SettingsActivity> {
        // With onboarding marked as shown, SettingsActivity stays open instead of forwarding to
        // OnboardingActivity, which firstRunOpensOnboarding checks.
        Prefs(app).onboardingShown = true
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().also(opened::add)
    }

    /** Closed screens drop the answers of their background threads that come in later. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    private fun SettingsActivity.view(id: Int): View = findViewById(id)!!
    private fun SettingsActivity.row(id: Int) = ItemReadinessRowBinding.bind(view(id))
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun SettingsActivity.logIn(email: String, password: String) {
        findViewById<EditText>(R.id.editEmail)!!.setText(email)
        findViewById<EditText>(R.id.editPassword)!!.setText(password)
        view(R.id.btnLogin).performClick()
    }

    /**
     * The latest dialog shown, cast to AlertDialog, after idling once so its setup has run.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().also { idle() } as AlertDialog
    /**
     * Clicks the positive button, then idles so anything it posted has run.
     */
    private fun AlertDialog.press() = getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun AlertDialog.fields() =
        (findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).children.map { it as EditText }.toList()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks [name] in a dropdown list as a tap on its row does. */
    private fun pick(view: View, name: String) = (view as AutoCompleteTextView).run {
        showDropDown()
        idle()
        // The row is chosen by its label among the adapter's items; first throws if no label
        // matches.
        listSelection = (0 until adapter.count).first { adapter.getItem(it) == name }
        performCompletion()
    }

    /** The blank screen as the settings' test button opens it. */
    private fun blankScreen(a: SettingsActivity) = a.view(R.id.btnTest).performClick().let {
        // The intent the test button started is used to build a real BlankActivity, which is also
        // added to opened.
        Robolectric.buildActivity(BlankActivity::class.java, shadowOf(a).nextStartedActivity).setup().also(opened::add).get()
    }

    /** Lets the screen's background threads finish and their results reach the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // The same polling as elsewhere with a 15 s limit, but each try idles the main looper
        // first, because background results are posted to it.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun newAccount(): Pair<String, String> {
        // nanoTime keeps addresses distinct between tests that share one stub.
        val email = "owner${System.nanoTime()}@example.org"
        BackendClient.register(url, email, "correct horse")
        return email to "correct horse"
    }

    @Test
    fun firstRunOpensOnboarding() {
        app = TestProcess.start()
        // Without the onboarding flag the screen forwards to onboarding and finishes itself.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginRegistersDeviceAndRecoveryKey() {
        app = TestProcess.start()
        BackendStub.start()
        val (email, password) = newAccount()
        val a = launch().get()
        a.logIn(email, password)
        // Success is detected by the account status text; the asserts below read what the login
        // stored.
        waitFor { a.text(R.id.accountStatus) == a.getString(R.string.account_ready, email) }

        val prefs = Prefs(app)
        assertTrue(prefs.userToken.isNotBlank() && prefs.deviceToken.isNotBlank())
        assertEquals(View.GONE, a.view(R.id.loginForm).visibility)
        // The recovery public key stored locally is also the one on the user's record at the stub.
        val user = synchronized(BackendStub.lock) { BackendStub.users.values.single { it.email == email } }
        assertEquals(prefs.ownRecoveryPublicKey, user.recoveryKeyBase64)
        assertEquals(a.getString(R.string.account_ready, email), a.row(R.id.rowAccount).rowDetail.text.toString())
    }

    @Test
    fun googleSignIn() {
        app = TestProcess.start()
        BackendStub.start()
        val email = "google${System.nanoTime()}@example.org"
        // The account email is taken from this property; finally clears it so later tests don't
        // inherit it.
        System.setProperty("recourse.google.account", email)
        try {
            val a = launch().get()
            a.view(R.id.btnGoogleSignIn).performClick()
            waitFor { a.text(R.id.accountStatus) == a.getString(R.string.account_ready, email) }
            assertTrue(Prefs(app).deviceToken.isNotBlank())
        } finally {
            System.clearProperty("recourse.google.account")
        }
    }

    @Test
    fun accountErrorsShowInStatus() {
        app = TestProcess.start()
        BackendStub.start()
        val (email, _) = newAccount()
        val a = launch().get()
        // A short password is refused before any request, so the status is checked at once,
        // without waiting.
        a.logIn(email, "short")
        assertEquals(a.getString(R.string.account_invalid_input), a.text(R.id.accountStatus))

        // A wrong password gets 401 from the stub. The status wraps the app's 401 text, and no
        // user token is stored.
        a.logIn(email, "wrong password")
        val expected = a.getString(R.string.account_error, a.getString(R.string.error_http_401))
        waitFor { a.text(R.id.accountStatus) == expected }
        assertEquals("", Prefs(app).userToken)
    }

    @Test
    fun inviteAndActiveContactCount() {
        app = TestProcess.start()
        BackendStub.start()
        val (email, password) = newAccount()
        // The account and device are set up directly with BackendClient, so the screen starts
        // logged in.
        val auth = BackendClient.login(url, email, password)
        Prefs(app).apply {
            userEmail = email
            userToken = auth.token
            deviceToken = BackendClient.registerDevice(url, auth.token, "test").token
        }
        val controller = launch()
        val a = controller.get()
        a.findViewById<EditText>(R.id.editContactEmail)!!.setText("friend@example.org")
        a.view(R.id.btnInvite).performClick()
        waitFor { a.text(R.id.inviteResult) == a.getString(R.string.invite_result, "friend@example.org") }

        synchronized(BackendStub.lock) {
            // Giving the contact a public key, as accepting the invite would, makes it count as
            // active.
            BackendStub.contacts.values.single { it.email == "friend@example.org" }.publicKeyBase64 = "a2V5"
        }
        // Pausing and resuming refreshes the readiness rows, which picks up the new count.
        controller.pause().resume()
        waitFor { a.row(R.id.rowContacts).rowDetail.text.toString() == a.getString(R.string.ready_contacts_ok, 1) }
    }

    @Test
    fun triggerSwitchPersists() {
        app = TestProcess.start()
        val a = launch().get()
        // The switch is saved at once, and the action log records its id and its new value.
        a.view(R.id.swVolDownDouble).performClick()
        assertTrue(Prefs(app).volDownDouble)
        assertEquals("swVolDownDouble=true", Prefs(app).lastSettingsAction)
    }

    @Test
    fun comboWarningFollowsShortcutAndSwitch() {
        app = TestProcess.start()
        assertEquals(View.GONE, launch().get().view(R.id.comboWarning).visibility)

        // Another service on the accessibility shortcut makes the warning appear; toggling the
        // combo switch hides it.
        Settings.Secure.putString(app.contentResolver, "accessibility_shortcut_target_service", "other/.Service")
        val a = launch().get()
        assertEquals(View.VISIBLE, a.view(R.id.comboWarning).visibility)
        a.view(R.id.swVolCombo).performClick()
        assertEquals(View.GONE, a.view(R.id.comboWarning).visibility)
    }

    @Test
    fun assignCustomKey() {
        app = TestProcess.start()
        val a = launch().get()
        // Without HotkeyService enabled, assigning a key only shows a toast.
        a.view(R.id.btnAssignKey).performClick()
        assertEquals(a.getString(R.string.assign_needs_service), ShadowToast.getTextOfLatestToast())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${HotkeyService::class.java.name}")
        a.view(R.id.btnAssignKey).performClick()
        // The test calls the registered listener itself, as the service does on a key press.
        HotkeyService.getKeyCaptureListener()!!(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.META_CTRL_ON)
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, Prefs(app).customKeyCode)
        val name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_HEADSETHOOK).removePrefix("KEYCODE_")
        assertEquals(a.getString(R.string.custom_key_value, "Ctrl+$name"), a.text(R.id.labelCustomKey))
        shadowOf(Looper.getMainLooper()).idle()
        // After one capture the listener is unset, so later presses are handled as usual.
        assertEquals(null, HotkeyService.getKeyCaptureListener())
    }

    @Test
    fun readinessRows() {
        app = TestProcess.start()
        BackendStub.start()
        // The stub does not recognise these tokens, so the contacts row ends up unknown instead of
        // showing a count.
        Prefs(app).apply { userToken = "not-a-token"; deviceToken = "not-a-token" }
        val controller = launch()
        val a = controller.get()
        assertEquals(a.getString(R.string.ready_title_todo), a.text(R.id.readinessTitle))
        assertEquals(a.getString(R.string.ready_media_todo), a.row(R.id.rowMedia).rowDetail.text.toString())
        assertEquals(a.getString(R.string.ready_a11y_todo), a.row(R.id.rowAccessibility).rowDetail.text.toString())
        // The contact count comes from a background request, so the row is waited for.
        waitFor { a.row(R.id.rowContacts).rowDetail.text.toString() == a.getString(R.string.ready_contacts_unknown) }

        // Media permissions, the service, the battery exemption and an empty user token are all
        // set, then pause and resume re-evaluate every row.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${HotkeyService::class.java.name}")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Prefs(app).userToken = ""
        controller.pause().resume()
        assertEquals(a.getString(R.string.ready_media_ok), a.row(R.id.rowMedia).rowDetail.text.toString())
        assertEquals(View.GONE, a.row(R.id.rowMedia).rowAction.visibility)
        assertEquals(a.getString(R.string.ready_a11y_ok), a.row(R.id.rowAccessibility).rowDetail.text.toString())
        assertEquals(a.getString(R.string.ready_battery_ok), a.row(R.id.rowBattery).rowDetail.text.toString())
        assertEquals(a.getString(R.string.battery_optimized_off), a.text(R.id.batteryStatus))
        // With no user token, the contacts row asks for an account.
        assertEquals(a.getString(R.string.ready_contacts_need_account), a.row(R.id.rowContacts).rowDetail.text.toString())
    }

    @Test
    fun protectedAppsOpenTheMakersScreen() {
        app = TestProcess.start()
        // With the default manufacturer, the protected apps button stays hidden.
        assertEquals(View.GONE, launch().get().view(R.id.btnProtectedApps).visibility)
        // A Xiaomi phone with its auto-start screen.
        ShadowBuild.setManufacturer("Xiaomi")
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // The maker's auto-start screen must resolve on the package manager for the hint and
        // button to show.
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        val a = launch().get()
        assertEquals(View.VISIBLE, a.view(R.id.protectedAppsHint).visibility)
        a.view(R.id.btnProtectedApps).performClick()
        assertEquals(screen, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun updateFoundDownloadedAndChecked() {
        app = TestProcess.start()
        // A real APK of version 77 ("0.77"), built as the update server's file.
        val dir = Files.createTempDirectory("update").toFile().apply { deleteOnExit() }
        val manifest = File(dir, "AndroidManifest.xml").apply { writeText("""<manifest
            xmlns:android="http://schemas.android.com/apk/res/android" package="help.recourse.app"
            android:versionCode="77" android:versionName="0.77" />""") }
        val apk = File(dir, "latest.apk").apply { deleteOnExit() }
        // aapt must be on the path. It packages just the manifest against
        // target/android-framework.apk, and a non-zero exit fails the test here.
        assertEquals(0, ProcessBuilder("aapt", "package", "-M", manifest.path, "-I", "target/android-framework.apk",
            "-F", apk.path).inheritIO().start().waitFor())
        // The stub serves this file as the update.
        BackendStub.start(apk)
        val a = launch().get()
        a.view(R.id.btnCheckUpdate).performClick()
        waitFor { a.text(R.id.updateStatus) == a.getString(R.string.update_available, "0.77") }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.view(R.id.btnInstallUpdate).performClick()
        dialog().press()
        // The installer intent comes after the download finishes, so the started activity is
        // waited for.
        val install = until { shadowOf(a).nextStartedActivity }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download is kept as update.apk in the cache directory, byte for byte the served
        // file.
        assertTrue(apk.readBytes().contentEquals(File(app.cacheDir, "update.apk").readBytes()))

        // A file that is not the one announced is dropped.
        apk.appendBytes(byteArrayOf(0))
        a.view(R.id.btnInstallUpdate).performClick()
        dialog().press()
        waitFor { a.text(R.id.updateStatus) == a.getString(R.string.update_install_error, a.getString(R.string.update_error_checksum)) }
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test
    fun freeButtonsTurnSystemGesturesOffAndBack() {
        app = TestProcess.start()
        // The grant lets the screen write gesture settings. With volume_hush_gesture at 0, three
        // gestures are listed as active.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Secure.putInt(app.contentResolver, "volume_hush_gesture", 0)
        val a = launch().get()
        val before = a.text(R.id.gesturesStatus)
        assertEquals(a.getString(R.string.gestures_active, listOf(R.string.gesture_a11y_shortcut,
            R.string.gesture_camera_power, R.string.gesture_power_long).joinToString { a.getString(it) }), before)
        // Turning free buttons on leaves no gesture active; turning it off restores exactly the
        // previous list.
        a.view(R.id.swFreeButtons).performClick()
        assertEquals(a.getString(R.string.gestures_none), a.text(R.id.gesturesStatus))
        a.view(R.id.swFreeButtons).performClick()
        assertEquals(before, a.text(R.id.gesturesStatus))
    }

    @Test
    fun alertSettingsWindowPinAndSmsContacts() {
        app = TestProcess.start()
        val a = launch().get()
        // The window moved one step (as the slider's keys do) is the blank screen's countdown.
        a.view(R.id.cancelWindowSlider).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(a.getString(R.string.alert_window_label, 70), a.text(R.id.cancelWindowLabel))
        assertEquals(a.getString(R.string.rec_alert_countdown, 70), blankScreen(a).text(R.id.alertCountdown))

        // The PIN dialog stays open on a mismatch or a too simple PIN, and saves a good one.
        a.view(R.id.btnCancelPin).performClick()
        val pin = dialog()
        val (first, second) = pin.fields()
        fun enter(one: String, two: String) {
            first.setText(one)
            second.setText(two)
            pin.press()
        }
        enter("4739", "4738")
        assertEquals(a.getString(R.string.cancel_pin_error_mismatch), first.error.toString())
        // The two entries match but are refused as too simple; the dialog stays open through both
        // errors.
        enter("1234", "1234")
        assertEquals(a.getString(R.string.cancel_pin_error_simple), first.error.toString())
        assertTrue(pin.isShowing)
        enter("4739", "4739")
        assertFalse(pin.isShowing)
        // The stored PIN is checked through CancelPin.matches rather than read back.
        assertTrue(CancelPin.matches(app, "4739"))
        assertEquals(a.getString(R.string.cancel_pin_set), a.text(R.id.cancelPinStatus))

        // An SMS contact: a bad number is refused, a good one added, then removed from the list.
        a.view(R.id.btnSmsContacts).performClick()
        // The list dialog's positive button opens the add dialog with name and phone fields.
        dialog().press()
        val add = dialog()
        val (name, phone) = add.fields()
        name.setText("Ann")
        phone.setText("12-34")
        add.press()
        assertEquals(a.getString(R.string.sms_contact_phone_invalid), phone.error.toString())
        // The number is stored without its spaces.
        phone.setText("+1 555 0100")
        add.press()
        assertEquals(listOf(SmsAlerts.Contact("Ann", "+15550100")), SmsAlerts.load(app))
        assertEquals(a.getString(R.string.sms_contacts_count, 1), a.text(R.id.smsContactsCount))
        a.view(R.id.btnSmsContacts).performClick()
        // Tapping the first entry opens a dialog whose positive button removes that contact.
        dialog().listView.performItemClick(null, 0, 0)
        dialog().press()
        assertEquals(emptyList<SmsAlerts.Contact>(), SmsAlerts.load(app))
        assertEquals(a.getString(R.string.sms_contacts_count, 0), a.text(R.id.smsContactsCount))
    }

    @Test
    fun warningLanguagePickedIsSpokenOnTheBlankScreen() {
        app = TestProcess.start()
        // German is made available to the text-to-speech shadow so it appears as a choice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN)
        val controller = launch()
        val a = controller.get()
        pick(a.view(R.id.warningLanguage), a.getString(R.string.language_german))
        // Once picked, the language no longer follows the system's.
        controller.pause().resume()
        assertEquals(a.getString(R.string.language_german), a.text(R.id.warningLanguage))
        blankScreen(a)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init is completed by hand, after which the warning is spoken in German.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Achtung. Sie werden auf Video aufgezeichnet.", tts.lastSpokenText)
    }

    @Test
    fun appLanguagePickedAndSystemDefault() {
        app = TestProcess.start()
        val a = launch().get()
        pick(a.view(R.id.uiLanguage), a.getString(R.string.ui_language_name_de))
        // The pick sets AppCompat's application locales; the system entry empties them again.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        pick(a.view(R.id.uiLanguage), a.getString(R.string.ui_language_system))
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun developerModeDiagnosticsAndScreens() {
        app = TestProcess.start()
        // A preset count that shows in diagnostics and is reset to 0 by the reset button.
        Prefs(app).consumedEvents = 2
        val a = launch().get()
        a.view(R.id.btnAdvanced).performClick()
        assertEquals(View.VISIBLE, a.view(R.id.advancedContainer).visibility)
        assertEquals(View.GONE, a.view(R.id.devContainer).visibility)
        // A long press on Advanced reveals the developer section, which a plain click leaves
        // hidden.
        a.view(R.id.btnAdvanced).performLongClick()
        assertEquals(View.VISIBLE, a.view(R.id.devContainer).visibility)
        assertTrue(a.text(R.id.diagText).contains(a.getString(R.string.diag_consumed, 2)))
        a.view(R.id.btnResetCounters).performClick()
        assertTrue(a.text(R.id.diagText).contains(a.getString(R.string.diag_consumed, 0)))
        assertEquals(0, Prefs(app).consumedEvents)

        // The test and witnesses buttons each start their screen.
        a.view(R.id.btnTest).performClick()
        assertEquals(BlankActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.view(R.id.btnWitnesses).performClick()
        assertEquals(WitnessesActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
