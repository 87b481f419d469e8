/*
 * Stores SMS contacts as a JSON array in Prefs and texts all of them when an alarm starts or is
 * cancelled. load and save are this code's only readers and writers of smsContactsJson. text
 * builds the localized message. send checks permission and telephony, then sends that same text to
 * each contact as a multipart SMS and counts the contacts whose send did not throw.
 */
package help.recourse.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Оповещение контактов по СМС: при тревоге и её отмене контактам из
 * настроек уходит СМС со временем (UTC) и местоположением.
 * Текст берётся из строковых ресурсов.
 */
object SmsAlerts {

    data class Contact(val name: String, val phone: String)

    enum class Kind { ALARM, CANCELLED }

    private const val TAG = "Recourse/Sms"

    /**
     * Any parse failure, such as malformed JSON or an entry without "phone", empties the whole
     * list rather than dropping one entry. A missing name becomes "".
     */
    fun load(context: Context): List<Contact> = runCatching {
        val arr = JSONArray(Prefs(context).smsContactsJson)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Contact(o.optString("name"), o.getString("phone"))
        }
    }.getOrDefault(emptyList())

    /**
     * Replaces the stored list entirely. Phones are written as given; normalizePhone is not
     * applied here.
     */
    fun save(context: Context, contacts: List<Contact>) {
        val arr = JSONArray()
        contacts.forEach { arr.put(JSONObject().put("name", it.name).put("phone", it.phone)) }
        Prefs(context).smsContactsJson = arr.toString()
    }

    /** Оставляет только цифры (и ведущий «+»); null, если цифр меньше 5 или больше 15. */
    fun normalizePhone(raw: String): String? {
        val trimmed = raw.trim()
        val digits = trimmed.filter { it.isDigit() }
        return if (digits.length in 5..15) {
            if (trimmed.startsWith("+")) "+$digits" else digits
        } else null
    }

    /**
     * Both the runtime SEND_SMS grant and the telephony hardware feature are required.
     */
    fun canSend(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun text(context: Context, kind: Kind, location: Location?, atMs: Long): String {
        // Locale.US and UTC keep the digits and the clock independent of the device's locale and
        // time zone.
        val fmt = SimpleDateFormat(context.getString(R.string.utc_timestamp_pattern), Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        val time = fmt.format(Date(atMs))
        // Coordinates get five decimals, so 55.7558 becomes "55.75580". Accuracy, in meters, is
        // truncated to a whole number. A null location uses the unknown-location string instead.
        val spot = if (location != null) context.getString(
            R.string.sms_location,
            // US-локаль вместе с %f: в части локалей разделитель дробной
            // части — запятая, навигатор такого не поймёт.
            String.format(Locale.US, "%.5f", location.latitude).let { lat ->
                val lon = String.format(Locale.US, "%.5f", location.longitude)
                "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon"
            },
            location.accuracy.toInt(),
        ) else context.getString(R.string.sms_location_unknown)
        return when (kind) {
            Kind.ALARM -> context.getString(R.string.sms_alarm, spot, time)
            Kind.CANCELLED -> context.getString(R.string.sms_cancelled, spot, time)
        }
    }

    /** Возвращает, сколько СМС принято на отправку. */
    fun send(context: Context, kind: Kind, location: Location?, atMs: Long = System.currentTimeMillis()): Int {
        val list = load(context)
        if (list.isEmpty()) return 0
        if (!canSend(context)) {
            Log.w(TAG, "нет разрешения на СМС — ${list.size} контактов не оповещены")
            return 0
        }
        // On API 31 and later the manager comes from getSystemService, which may return null, and
        // then nothing is sent.
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
        if (sms == null) return 0
        val body = text(context, kind, location, atMs)
        var sent = 0
        for (c in list) {
            try {
                // The body is split into SMS-sized parts. A failure for one contact is logged and
                // the loop moves on to the next.
                val parts = sms.divideMessage(body)
                sms.sendMultipartTextMessage(c.phone, null, parts, null, null)
                sent++
            } catch (e: Throwable) {
                Log.w(TAG, "СМС не ушло", e)
            }
        }
        // The count means sends that were accepted, not delivered, since the sent and delivery
        // intents are null.
        Log.i(TAG, "СМС ($kind): $sent из ${list.size}")
        return sent
    }
}
