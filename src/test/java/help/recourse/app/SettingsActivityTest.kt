package help.recourse.app

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import help.recourse.app.databinding.ItemReadinessRowBinding
import help.recourse.stub.BackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var app: Application
    private val url = BuildConfig.BACKEND_URL

    private fun launch(): ActivityController<SettingsActivity> {
        Prefs(app).onboardingShown = true
        return Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    private fun SettingsActivity.view(id: Int): View = findViewById(id)!!
    private fun SettingsActivity.text(id: Int) = (view(id) as android.widget.TextView).text.toString()
    private fun SettingsActivity.row(id: Int) = ItemReadinessRowBinding.bind(view(id))

    /** Lets the screen's background threads finish and their results reach the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun newAccount(): Pair<String, String> {
        val email = "owner${System.nanoTime()}@example.org"
        BackendClient.register(url, email, "correct horse")
        return email to "correct horse"
    }

    @Test
    fun firstRunOpensOnboarding() {
        app = TestProcess.start()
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
        a.findViewById<android.widget.EditText>(R.id.editEmail)!!.setText(email)
        a.findViewById<android.widget.EditText>(R.id.editPassword)!!.setText(password)
        a.view(R.id.btnLogin).performClick()
        waitFor { a.text(R.id.accountStatus) == a.getString(R.string.account_ready, email) }

        val prefs = Prefs(app)
        assertTrue(prefs.userToken.isNotBlank() && prefs.deviceToken.isNotBlank())
        assertEquals(View.GONE, a.view(R.id.loginForm).visibility)
        val user = synchronized(BackendStub.lock) { BackendStub.users.values.single { it.email == email } }
        assertEquals(prefs.ownRecoveryPublicKey, user.recoveryKeyBase64)
        assertEquals(a.getString(R.string.account_ready, email), a.row(R.id.rowAccount).rowDetail.text.toString())
    }

    @Test
    fun googleSignIn() {
        app = TestProcess.start()
        BackendStub.start()
        val email = "google${System.nanoTime()}@example.org"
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
        a.findViewById<android.widget.EditText>(R.id.editEmail)!!.setText(email)
        a.findViewById<android.widget.EditText>(R.id.editPassword)!!.setText("short")
        a.view(R.id.btnLogin).performClick()
        assertEquals(a.getString(R.string.account_invalid_input), a.text(R.id.accountStatus))

        a.findViewById<android.widget.EditText>(R.id.editPassword)!!.setText("wrong password")
        a.view(R.id.btnLogin).performClick()
        val expected = a.getString(R.string.account_error, a.getString(R.string.error_http_401))
        waitFor { a.text(R.id.accountStatus) == expected }
        assertEquals("", Prefs(app).userToken)
    }

    @Test
    fun inviteAndActiveContactCount() {
        app = TestProcess.start()
        BackendStub.start()
        val (email, password) = newAccount()
        val auth = BackendClient.login(url, email, password)
        Prefs(app).apply {
            userEmail = email
            userToken = auth.token
            deviceToken = BackendClient.registerDevice(url, auth.token, "test").token
        }
        val controller = launch()
        val a = controller.get()
        a.findViewById<android.widget.EditText>(R.id.editContactEmail)!!.setText("friend@example.org")
        a.view(R.id.btnInvite).performClick()
        waitFor { a.text(R.id.inviteResult) == a.getString(R.string.invite_result, "friend@example.org") }

        synchronized(BackendStub.lock) {
            BackendStub.contacts.values.single { it.email == "friend@example.org" }.publicKeyBase64 = "a2V5"
        }
        controller.pause().resume()
        waitFor { a.row(R.id.rowContacts).rowDetail.text.toString() == a.getString(R.string.ready_contacts_ok, 1) }
    }

    @Test
    fun triggerSwitchPersists() {
        app = TestProcess.start()
        val a = launch().get()
        a.view(R.id.swVolDownDouble).performClick()
        assertTrue(Prefs(app).volDownDouble)
        assertEquals("swVolDownDouble=true", Prefs(app).lastSettingsAction)
    }

    @Test
    fun comboWarningFollowsShortcutAndSwitch() {
        app = TestProcess.start()
        assertEquals(View.GONE, launch().get().view(R.id.comboWarning).visibility)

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
        a.view(R.id.btnAssignKey).performClick()
        assertEquals(a.getString(R.string.assign_needs_service), ShadowToast.getTextOfLatestToast())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${HotkeyService::class.java.name}")
        a.view(R.id.btnAssignKey).performClick()
        HotkeyService.getKeyCaptureListener()!!(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.META_CTRL_ON)
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, Prefs(app).customKeyCode)
        val name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_HEADSETHOOK).removePrefix("KEYCODE_")
        assertEquals(a.getString(R.string.custom_key_value, "Ctrl+$name"), a.text(R.id.labelCustomKey))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, HotkeyService.getKeyCaptureListener())
    }

    @Test
    fun readinessRows() {
        app = TestProcess.start()
        BackendStub.start()
        Prefs(app).apply { userToken = "not-a-token"; deviceToken = "not-a-token" }
        val controller = launch()
        val a = controller.get()
        assertEquals(a.getString(R.string.ready_title_todo), a.text(R.id.readinessTitle))
        assertEquals(a.getString(R.string.ready_media_todo), a.row(R.id.rowMedia).rowDetail.text.toString())
        assertEquals(a.getString(R.string.ready_a11y_todo), a.row(R.id.rowAccessibility).rowDetail.text.toString())
        waitFor { a.row(R.id.rowContacts).rowDetail.text.toString() == a.getString(R.string.ready_contacts_unknown) }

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
        assertEquals(a.getString(R.string.ready_contacts_need_account), a.row(R.id.rowContacts).rowDetail.text.toString())
    }

    @Test
    fun checkUpdateFindsNewerVersion() {
        app = TestProcess.start()
        val apk = File.createTempFile("latest", ".apk").apply { writeBytes(ByteArray(64) { it.toByte() }); deleteOnExit() }
        System.setProperty("stub.apk.versionCode", "77")
        System.setProperty("stub.apk.versionName", "0.77")
        try {
            BackendStub.start(apk)
            val a = launch().get()
            a.view(R.id.btnCheckUpdate).performClick()
            waitFor { a.text(R.id.updateStatus) == a.getString(R.string.update_available, "0.77") }
            assertEquals(View.VISIBLE, a.view(R.id.btnInstallUpdate).visibility)
        } finally {
            System.clearProperty("stub.apk.versionCode")
            System.clearProperty("stub.apk.versionName")
        }
    }
}
