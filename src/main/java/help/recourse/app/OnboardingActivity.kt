package help.recourse.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.judemanutd.autostarter.AutoStartPermissionHelper
import help.recourse.app.databinding.ActivityOnboardingBinding

/**
 * The first run: walks through what the app needs, one step a screen (permissions, the
 * accessibility service, battery optimisation, protected apps), then sets
 * [Prefs.onboardingShown] and opens the settings screen.
 */
class OnboardingActivity : AppCompatActivity() {

    /** One screen. The intro and done screens have no [action]; their primary button moves on. */
    private class Step(
        val title: Int,
        val message: Int,
        val icon: Int,
        val label: Int = R.string.onboarding_open_settings,
        val action: (() -> Unit)? = null,
        /** Whether what the step asks for is in place; null where the app cannot tell. */
        val done: (() -> Boolean)? = null,
        /** Shown when the user comes back without it. */
        val refusal: Int = R.string.onboarding_denied,
    )

    private lateinit var b: ActivityOnboardingBinding
    private val prefs by lazy { Prefs(this) }
    private lateinit var steps: List<Step>
    private var index = 0
    /** Whether the current step's request came back without what it asked for. */
    private var refused = false

    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answered() }
    private val openScreen =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { answered() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(b.root)
        steps = steps()
        index = savedInstanceState?.getInt(KEY_STEP) ?: 0
        b.btnPrimary.setOnClickListener {
            val step = steps[index]
            when {
                index == steps.lastIndex -> finishOnboarding()
                step.action == null || step.done?.invoke() == true -> next()
                else -> step.action?.invoke()
            }
        }
        b.btnSecondary.setOnClickListener { next() }
        b.btnTertiary.setOnClickListener {
            open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STEP, index)
    }

    private fun steps(): List<Step> = buildList {
        add(Step(R.string.onboarding_intro_title, R.string.onboarding_intro_message,
            R.drawable.ic_launcher_foreground, R.string.onboarding_start))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(permission(R.string.onboarding_notifications_title, R.string.onboarding_notifications_message,
                R.drawable.ic_step_notifications, Manifest.permission.POST_NOTIFICATIONS))
        }
        add(permission(R.string.onboarding_microphone_title, R.string.onboarding_microphone_message,
            R.drawable.ic_step_mic, Manifest.permission.RECORD_AUDIO))
        add(permission(R.string.onboarding_camera_title, R.string.onboarding_camera_message,
            R.drawable.ic_step_camera, Manifest.permission.CAMERA))
        add(permission(R.string.onboarding_location_title, R.string.onboarding_location_message,
            R.drawable.ic_step_location, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
        add(Step(R.string.onboarding_accessibility_title, R.string.onboarding_accessibility_message,
            R.drawable.ic_step_accessibility,
            action = { open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            done = { HotkeyService.isEnabled(this@OnboardingActivity) },
            refusal = R.string.onboarding_a11y_not_enabled))
        add(Step(R.string.onboarding_battery_title, R.string.onboarding_battery_message,
            R.drawable.ic_step_battery,
            action = {
                prefs.batteryPromptShown = true
                open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            },
            done = { getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: true },
            refusal = R.string.onboarding_battery_denied))
        val autoStart = AutoStartPermissionHelper.getInstance()
        if (autoStart.isAutoStartPermissionAvailable(this@OnboardingActivity)) {
            // The maker's screen gives no answer back, so opening it completes the step.
            add(Step(R.string.onboarding_protected_apps_title, R.string.onboarding_protected_apps_message,
                R.drawable.ic_step_battery,
                action = { autoStart.getAutoStartPermission(this@OnboardingActivity); next() }))
        }
        add(Step(R.string.onboarding_done_title, R.string.onboarding_done_message,
            R.drawable.ic_ready_ok, R.string.onboarding_to_main))
    }

    private fun permission(title: Int, message: Int, icon: Int, vararg names: String) =
        Step(title, message, icon, R.string.onboarding_allow,
            action = { askPermissions.launch(arrayOf(*names)) },
            done = { names.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } })

    /** Opens a system screen; one that does not exist here counts as a refusal. */
    private fun open(intent: Intent) {
        runCatching { openScreen.launch(intent) }.onFailure { answered() }
    }

    private fun answered() {
        refused = steps[index].done?.invoke() == false
        render()
    }

    private fun next() {
        index++
        refused = false
        render()
    }

    private fun render() {
        val step = steps[index]
        val done = step.done?.invoke() == true
        // Android blocks turning on the service of a sideloaded app until it is allowed in App info.
        val restricted = step.title == R.string.onboarding_accessibility_title && !done &&
            RestrictedSettings.state(this) == "restricted"
        b.stepIcon.setImageResource(step.icon)
        b.stepTitle.setText(step.title)
        b.stepMessage.setText(step.message)
        b.stepCounter.text = getString(R.string.onboarding_step_counter, index + 1, steps.size)
        b.progress.max = steps.size
        b.progress.progress = index + 1
        b.stepStatus.text = listOfNotNull(
            getString(R.string.onboarding_already_done).takeIf { done },
            getString(step.refusal).takeIf { refused },
            getString(R.string.restricted_settings_message).takeIf { restricted },
        ).joinToString("\n")
        b.btnPrimary.setText(if (done) R.string.onboarding_continue else step.label)
        b.btnSecondary.setText(if (refused) R.string.onboarding_continue else R.string.onboarding_skip)
        b.btnSecondary.isVisible = step.action != null && !done
        b.btnTertiary.isVisible = restricted
    }

    private fun finishOnboarding() {
        prefs.onboardingShown = true
        startActivity(Intent(this, SettingsActivity::class.java))
        finish()
    }

    private companion object {
        const val KEY_STEP = "step"
    }
}
