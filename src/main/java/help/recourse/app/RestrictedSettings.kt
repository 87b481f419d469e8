/*
 * Reports diagnostics about restricted settings and the installing package. Both methods catch
 * every exception and return a fallback value instead of throwing.
 */
package help.recourse.app

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * "Ограниченные настройки" Android 13+: состояние операции
 * access_restricted_settings для приложения и установщик пакета.
 */
object RestrictedSettings {

    /** allowed / restricted / unknown; до Android 13 — n/a.
     *  Строку операции передаём напрямую. */
    fun state(context: Context): String {
        // TIRAMISU is API 33; earlier versions have no such operation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "n/a"
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return "unknown"
        return try {
            // The operation is checked by its string name, for this process's uid and package.
            when (appOps.unsafeCheckOpNoThrow(
                "android:access_restricted_settings", Process.myUid(), context.packageName,
            )) {
                AppOpsManager.MODE_ALLOWED -> "allowed"
                // Errored and ignored both count as restricted; MODE_DEFAULT and any other mode
                // fall to "unknown".
                AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_IGNORED -> "restricted"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    fun installer(context: Context): String? = try {
        // getInstallSourceInfo exists from API 30. It returns null when no installer is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (e: Exception) {
        null
    }
}
