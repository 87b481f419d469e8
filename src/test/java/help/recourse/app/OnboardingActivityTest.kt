/*
 * Walks OnboardingActivity's eight steps by clicking its buttons and answering each request the
 * activity launches for a result. For permission steps, answer grants or denies the permissions
 * named in the last such intent and feeds the result back. For settings screens the intent names
 * none, so the test changes the setting itself and answer returns an empty result. The first test
 * ends at SettingsActivity with onboardingShown set; the second follows refusals and skips through
 * the texts they show.
 */
package help.recourse.app

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import help.recourse.app.databinding.ActivityOnboardingBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private lateinit var app: Application
    private lateinit var activity: OnboardingActivity
    private lateinit var b: ActivityOnboardingBinding

    private fun start() {
        activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Views are read through a binding bound to the activity's root view.
        b = ActivityOnboardingBinding.bind(activity.findViewById(R.id.root))
    }

    private fun click(button: View) {
        button.performClick()
        // Idling runs what the click posted to the main thread before the views are checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers what the last click opened: the permission dialog, or a settings screen left. */
    private fun answer(grant: Boolean = false) {
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Settings screens carry no permission names, so the result sent back has empty arrays.
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: arrayOf()
        if (grant) shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartWalksThroughToTheSettingsScreen() {
        app = TestProcess.start()
        start()
        // Step 1 shows progress 1 out of a max of 8.
        assertEquals(listOf("Step 1 of 8", 1, 8), listOf(b.stepCounter.text, b.progress.progress, b.progress.max))
        click(b.btnPrimary)
        // Each permission step: one click asks, the grant makes the step show as done, and the
        // next click moves on.
        repeat(4) { // notifications, microphone, camera, location
            click(b.btnPrimary)
            answer(grant = true)
            assertEquals("Already done.", b.stepStatus.text)
            click(b.btnPrimary)
        }
        assertEquals("Button service", b.stepTitle.text)
        click(b.btnPrimary)
        // The service is enabled while the settings screen is open; answer() then returns from
        // that screen.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "help.recourse.app/help.recourse.app.HotkeyService")
        answer()
        click(b.btnPrimary)
        assertEquals("Battery", b.stepTitle.text)
        click(b.btnPrimary)
        // Like the service, the battery exemption is set before returning from the settings
        // screen.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        answer()
        click(b.btnPrimary)
        // The last step's primary button leaves onboarding.
        assertEquals(listOf("Step 8 of 8", "Go to settings"), listOf(b.stepCounter.text, b.btnPrimary.text))
        click(b.btnPrimary)
        assertTrue(Prefs(app).onboardingShown)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusalsShowAndStillMoveOn() {
        app = TestProcess.start()
        // Camera is granted in advance. Restricted settings are blocked through app ops, which the
        // service step reports below.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:access_restricted_settings",
            Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        start()
        click(b.btnPrimary)
        click(b.btnSecondary) // notifications skipped
        click(b.btnPrimary)
        // The microphone request is denied.
        answer()
        assertEquals("Not allowed. You can change this later in the system settings.", b.stepStatus.text)
        assertEquals("Continue", b.btnSecondary.text)
        // Continue moves past the refusal. The camera step, already granted, then offers only
        // Continue.
        click(b.btnSecondary)
        assertEquals(listOf("Camera", "Already done.", "Continue", false),
            listOf(b.stepTitle.text, b.stepStatus.text, b.btnPrimary.text, b.btnSecondary.isShown))
        click(b.btnPrimary)
        click(b.btnSecondary) // location skipped
        click(b.btnPrimary)
        answer()
        assertTrue(b.stepStatus.text.startsWith("The service is not on yet.\nAndroid blocks this service"))
        // The tertiary button opens a settings screen for this package, addressed by a package:
        // URI.
        click(b.btnTertiary)
        assertEquals("package:help.recourse.app", shadowOf(activity).nextStartedActivityForResult.intent.dataString)
        // Onboarding is marked shown only at its last step.
        assertFalse(Prefs(app).onboardingShown)
    }
}
