/*
 * Stand-in for the AutoStarter library (com.judemanutd:autostarter), which is not served here.
 * A small replacement with only the members the app calls: it knows the auto-start ("protected
 * apps") settings screens of a few makers and opens the first one this device has.
 */
package com.judemanutd.autostarter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

class AutoStartPermissionHelper private constructor() {

    private val screens = mapOf(
        "xiaomi" to listOf("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        "honor" to listOf("com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to listOf("com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to listOf("com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "samsung" to listOf("com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity"),
        "oneplus" to listOf("com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        "asus" to listOf("com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity"),
    )

    private fun intents(context: Context): List<Intent> =
        screens[Build.MANUFACTURER.lowercase()].orEmpty()
            .map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
            .filter { context.packageManager.resolveActivity(it, 0) != null }

    /** Whether this device has a known auto-start settings screen. */
    fun isAutoStartPermissionAvailable(context: Context): Boolean = intents(context).isNotEmpty()

    /** Opens the device's auto-start settings screen; false when there is none. */
    fun getAutoStartPermission(context: Context): Boolean {
        val intent = intents(context).firstOrNull() ?: return false
        return runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    companion object {
        private val helper by lazy { AutoStartPermissionHelper() }
        fun getInstance(): AutoStartPermissionHelper = helper
    }
}
