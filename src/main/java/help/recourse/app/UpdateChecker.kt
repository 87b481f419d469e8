package help.recourse.app

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Update-Check.
 *
 * Es wird latest.json des Servers gelesen, mit der eigenen versionCode
 * verglichen und bei einer neueren Version die verifizierte APK geladen und per
 * FileProvider installiert.
 */
object UpdateChecker {
    private const val CONNECT_TIMEOUT_MS = 10000
    private const val READ_TIMEOUT_MS = 10000

    /** Zielversion aus latest.json des Servers. */
    data class LatestRelease(val versionCode: Int, val versionName: String, val sha256: String)

    /** Fehler beim Update. */
    class UpdateException(message: String) : LocalizedException(message)

    /** Liest latest.json vom Server, mit 10 Sek. Zeitlimit. */
    @Throws(UpdateException::class, IOException::class, JSONException::class)
    fun fetchLatest(baseUrl: String): LatestRelease {
        val url = URL(baseUrl.trimEnd('/') + "/app/latest.json")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw UpdateException("HTTP $code")
            val json = JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            return LatestRelease(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                sha256 = json.getString("sha256"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Ein Update gilt nur dann, wenn die Zielversion streng groesser ist als die eigene versionCode. */
    fun isNewer(latest: LatestRelease): Boolean = latest.versionCode > BuildConfig.VERSION_CODE

    /**
     * Laedt latest.apk, prueft die SHA-256 gegen latest.json und startet danach
     * den Paketinstaller. Bei abweichender Pruefsumme wird der Download
     * verworfen, die APK wird nicht installiert.
     */
    @Throws(UpdateException::class, IOException::class, NoSuchAlgorithmException::class)
    fun downloadAndInstall(activity: Activity, baseUrl: String, latest: LatestRelease) {
        val url = URL(baseUrl.trimEnd('/') + "/app/latest.apk")
        val target = File(activity.cacheDir, "update.apk")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = 30000
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw UpdateException("HTTP $code")
            val digest = MessageDigest.getInstance("SHA-256")
            FileOutputStream(target).use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                    }
                }
            }
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (!hex.equals(latest.sha256, ignoreCase = true)) {
                target.delete()
                throw UpdateException(activity.getString(R.string.update_error_checksum))
            }
        } finally {
            conn.disconnect()
        }
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", target)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(install)
    }
}
