package help.recourse.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/** Runs [work] on its own thread and hands its result to [done] on the main thread. */
fun <T> Activity.inBackground(work: () -> T, done: (Result<T>) -> Unit) {
    Thread {
        val result = runCatching(work)
        runOnUiThread { if (!isDestroyed) done(result) }
    }.start()
}

fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

fun dateTime(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
