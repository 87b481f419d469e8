/*
 * Opens BlankActivity from any Context and reports how it got there as a LaunchOutcome.
 * openBlankScreen tries a direct start first and falls back to showFullScreenNotification only
 * when that start throws. The fallback posts a high-importance alarm notification that carries the
 * same intent. buzz is a separate helper for a short vibration.
 */
package help.recourse.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Открытие пустого экрана.
 *
 * Сначала пробуем просто startActivity. Если прямой запуск отклонён, поднимаем
 * полноэкранное уведомление с тем же Intent. Если не удалось и это — возвращаем
 * описание исходной ошибки запуска.
 */
object AppLauncher {
    /**
     * A fixed id means each fallback post replaces the previous notification instead of adding
     * another.
     */
    const val NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "trigger"

    fun openBlankScreen(context: Context): LaunchOutcome {
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP with SINGLE_TOP reuses
        // an existing BlankActivity instance instead of stacking a new copy.
        val intent = Intent(context, BlankActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

        val activityStart = runCatching { context.startActivity(intent) }

        if (activityStart.isSuccess) return LaunchOutcome.Direct

        // Прямой запуск не сработал — пробуем запасной путь через уведомление.
        val refusal = activityStart.exceptionOrNull()
        Log.e("Recourse", "прямой запуск отклонён", refusal)
        // The failure text describes the startActivity exception, as in "SecurityException:
        // message". Any exception from the notification path is discarded.
        return runCatching { showFullScreenNotification(context, intent) }.fold(
            onSuccess = { LaunchOutcome.ViaNotification },
            onFailure = { LaunchOutcome.Failed("${refusal?.javaClass?.simpleName}: ${refusal?.message}") },
        )
    }

    private fun showFullScreenNotification(context: Context, intent: Intent) {
        val manager = context.getSystemService(NotificationManager::class.java)

        // Runs on every fallback; re-creating an existing channel does not change the importance
        // already set for it.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
        // replaced on each call. FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_text))
            .setCategory(Notification.CATEGORY_ALARM)
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Короткий тактильный отклик: одиночный импульс, без паттернов.
     * Если вибромотора нет, ничего не делает.
     */
    fun buzz(context: Context, ms: Long = 40L) {
        // Android 12 and later get the default vibrator from VibratorManager, while older versions
        // use the Vibrator service directly. A null from either lookup ends the call.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
