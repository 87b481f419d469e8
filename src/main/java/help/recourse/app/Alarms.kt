package help.recourse.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receiving alerts from wards.
 *
 * Alerts arrive through the feed, see [BackendClient]. Each entry is a sealed box that is tried
 * against every ward's key. Once an alarm message has been decrypted, it is stored locally.
 */
object Alarms {
    private const val TAG = "Recourse/Alarms"

    /** Intent extra carrying the incident id for [AlarmActivity]. */
    const val EXTRA_INCIDENT = "incident"

    private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    /** Typed copy of a stored alarm record. */
    class Alarm(
        val incidentId: String,
        val cancelled: Boolean,
        val ownerName: String,
        /** Segment key. */
        val key: ByteArray?,
        /** Access proof for the relay. */
        val access: ByteArray?,
        /** Signing key for deleting the incident. */
        val deleteSecret: ByteArray?,
        val startedAt: Long,
        val cancelledAt: Long,
        val receivedAt: Long,
        val location: Point?
    )

    /** Stored alarms, newest first. */
    fun list(context: Context): List<Alarm> =
        Vault.read(context).optJSONArray("alarms")
            ?.let { a -> (0 until a.length()).map { parse(a.getJSONObject(it)) } }
            ?.sortedByDescending { it.receivedAt }
            ?: emptyList()

    fun find(context: Context, incidentId: String) =
        list(context).firstOrNull { it.incidentId == incidentId }

    /**
     * optString yields "" for a missing field, so absent k, a and d become null. Missing numbers
     * read as 0.
     */
    private fun parse(o: JSONObject) = Alarm(
        incidentId = o.getString("id"),
        cancelled = o.optString("t") == "cancelled",
        ownerName = o.optString("n"),
        key = o.optString("k").takeIf { it.isNotBlank() }?.unb64(),
        access = o.optString("a").takeIf { it.isNotBlank() }?.unb64(),
        deleteSecret = o.optString("d").takeIf { it.isNotBlank() }?.unb64(),
        startedAt = o.optLong("s"),
        cancelledAt = o.optLong("c"),
        receivedAt = o.optLong("receivedAt"),
        location = o.optJSONObject("location")?.let {
            runCatching { Point(it.getDouble("lat"), it.getDouble("lon"), it.optDouble("acc", 0.0).toFloat(), it.optLong("t")) }
                .getOrNull()
        }
    )

    private fun remove(context: Context, incidentId: String) {
        Vault.update(context) { root ->
            val old = root.optJSONArray("alarms") ?: return@update
            root.put("alarms", JSONArray().also { for (i in 0 until old.length()) {
                val a = old.getJSONObject(i)
                if (a.getString("id") != incidentId) it.put(a)
            } })
        }
    }

    // --- Fetching and storing --------------------------------------------------------------

    /**
     * Pulls feed pages until one comes back empty (at most 20), then notifies about the
     * alarms that were new.
     */
    fun sync(context: Context, waitSeconds: Int = 0): List<Alarm> {
        val app = context.applicationContext
        val fresh = mutableListOf<Alarm>()
        var wait = waitSeconds
        // Only the first request long-polls. Later rounds use a wait of 0, and the loop stops at
        // the first empty page, so one sync makes between 1 and 20 requests.
        for (round in 0 until 20) {
            val cursor = Vault.read(app).optLong("feedCursor")
            // The cursor is read again each round because process advances it.
            val page = BackendClient.getFeed(Prefs(app).backendUrl, cursor, wait)
            fresh.addAll(process(app, page))
            if (page.items.isEmpty()) break
            wait = 0
        }
        // Notifications go out only after all pages are processed, one per newly stored message.
        fresh.forEach { notify(app, it) }
        return fresh
    }

    /**
     * Both the watcher thread and FeedWork reach here. Holding the lock and reading the cursor
     * inside it keeps two overlapping pages from storing the same item twice or moving the cursor
     * back.
     */
    @Synchronized
    private fun process(app: Context, page: BackendClient.FeedPage): List<Alarm> {
        val cursor = Vault.read(app).optLong("feedCursor")
        val wards = Witnesses.wards(app)
        val identity = Vault.identity(app)
        val fresh = mutableListOf<Alarm>()
        var newCursor = cursor
        for ((seq, b64) in page.items) {
            // Items at or below the stored cursor have been handled already.
            if (seq <= cursor) continue
            // The cursor moves past every newer item, including ones that fail to decode, open or
            // parse below, so those are never tried again.
            newCursor = maxOf(newCursor, seq)
            val sealed = runCatching { b64.unb64() }.getOrNull() ?: continue
            // There is no address on an envelope; try every ward's key.
            val plain = wards.firstNotNullOfOrNull { w ->
                CryptoScheme.openBoxFrom(sealed, w.publicKey, identity.secretKey)?.let { w to it }
            } ?: continue
            val payload = runCatching {
                JSONObject(String(plain.second, Charsets.UTF_8))
            }.getOrNull() ?: continue
            store(app, payload, plain.first)?.let(fresh::add)
        }
        // An empty page while our cursor is past the head: fall back to the head.
        if (page.items.isEmpty() && newCursor > page.head) newCursor = page.head
        // The vault is written only when the cursor actually changed.
        if (newCursor != cursor) Vault.update(app) { it.put("feedCursor", newCursor) }
        return fresh
    }

    private fun store(context: Context, p: JSONObject, from: Witnesses.Person): Alarm? =
        Vault.update(context) { root ->
            val incidentId = p.optString("id").ifBlank { return@update null }
            val type = p.optString("t")
            // Any other message type is dropped without being stored.
            if (type != "alert" && type != "cancelled") return@update null

            val old = root.optJSONArray("alarms") ?: JSONArray()
            val kept = JSONArray()
            for (i in 0 until old.length()) {
                val a = old.getJSONObject(i)
                if (a.getString("id") != incidentId) kept.put(a)
                // A repeated message, or anything after a cancellation, is ignored.
                else if (a.optString("t") == type || a.optString("t") == "cancelled") return@update null
            }

            val entry = JSONObject()
                .put("id", incidentId)
                .put("t", type)
                .put("n", from.name)
                .put("s", p.optLong("s"))
                .put("c", p.optLong("c"))
                .put("receivedAt", System.currentTimeMillis())

            if (type == "alert") {
                // Segment key, access proof and delete secret for the incident.
                entry.put("k", p.optString("k"))
                    .put("a", p.optString("a"))
                    .put("d", p.optString("d"))
            } else {
                p.optJSONObject("location")?.let { entry.put("location", it) }
            }

            // The new entry replaces any earlier one for this incident. A cancellation therefore
            // drops the alert's k, a and d, so a cancelled Alarm has null key, access and
            // deleteSecret, and the relay calls below throw Gone for it.
            kept.put(entry)
            root.put("alarms", kept)
            parse(entry)
        }

    // --- The watchman notification ---------------------------------------------------------

    private fun notify(context: Context, a: Alarm) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL, context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH
        )
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        )
        channel.enableVibration(true)
        // No initial delay, then three 600 ms buzzes separated by 300 ms pauses.
        channel.vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
        // Sound and vibration take effect only when the channel is first created. Creating it
        // again with the same id does not change them.
        mgr.createNotificationChannel(channel)

        // One request code per incident, so a later message updates the same intent.
        val open = PendingIntent.getActivity(
            context, a.incidentId.hashCode(),
            Intent(context, AlarmActivity::class.java)
                .putExtra(EXTRA_INCIDENT, a.incidentId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val title = context.getString(
            if (a.cancelled) R.string.alarm_title_cancelled else R.string.alarm_title_alert, a.ownerName
        )
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(context.getString(
                if (a.cancelled) R.string.alarm_cancelled_body else R.string.alarm_notification_text
            ))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(open)

        // Only alerts get the full-screen intent. A cancellation shares the incident's
        // notification id, so it replaces the alert's notification without launching full screen.
        if (!a.cancelled) note.setFullScreenIntent(open, true)

        // A failed notification is only logged; the alarm is already stored.
        runCatching { mgr.notify(a.incidentId.hashCode(), note.build()) }
            .onFailure { Log.w(TAG, "уведомление не показано", it) }
    }

    // --- Polling -----------------------------------------------------------------------------

    /** Schedules the feed check every 15 minutes and starts the long-poll watcher. */
    fun schedule(context: Context) {
        // 15 minutes is the shortest period WorkManager allows. KEEP leaves an already scheduled
        // run as it is.
        val request = PeriodicWorkRequestBuilder<FeedWork>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // A failure to enqueue is dropped, and the watcher still starts.
        runCatching {
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
        // Between the periodic runs, [startWatcher] long-polls while the process lives.
        startWatcher(context.applicationContext)
    }

    private const val WORK_NAME = "recourse-feed"
    private const val CHANNEL = "alarms"

    @Volatile private var watcher: Thread? = null
    private const val LONG_POLL_SECONDS = 50

    /** One long-poll thread per process; after a failure it waits before trying again. */
    @Synchronized
    private fun startWatcher(app: Context) {
        // The thread's loop never ends, so once set, the watcher stays set for the life of the
        // process.
        if (watcher != null) return
        watcher = Thread({
            while (true) {
                // A successful round loops again at once; the 50-second long-poll is what paces
                // it.
                runCatching { sync(app, waitSeconds = LONG_POLL_SECONDS) }
                    .onFailure { Thread.sleep(30_000) }
            }
        }, "RecourseFeedWatch").apply { isDaemon = true; start() }
    }

    class FeedWork(context: Context, params: WorkerParameters) : Worker(context, params) {
        /**
         * If sync throws, WorkManager retries with its backoff.
         */
        override fun doWork(): Result =
            if (runCatching { sync(applicationContext) }.isSuccess) Result.success() else Result.retry()
    }

    // --- Watching one incident ---------------------------------------------------------------

    class Point(val latitude: Double, val longitude: Double, val accuracyM: Float, val time: Long)

    /** Relay request for this incident with its stored access proof; a 404 means it is gone. */
    private fun call(a: Alarm, method: String, path: String, body: JSONObject? = null): RelayClient.Response {
        val relayPath = "/anon/incidents/${a.incidentId}$path"
        /**
         * An alarm without an access proof is treated the same as a 404.
         */
        return RelayClient.request(method, relayPath, body, a.access ?: throw Gone()).also {
            if (it.status == 404) throw Gone()
        }
    }

    class Gone : Exception()

    /** Sequence number plus individual nonce; the key remains in [Alarm]. */
    class Segment(val seq: Int, val nonce: ByteArray)
    class Recording(val active: Boolean, val segments: List<Segment>)

    fun recording(a: Alarm): Recording {
        val card = call(a, "GET", "").json()
        val arr = card.getJSONArray("segments")
        return Recording(
            active = card.optString("status") == "active",
            segments = (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Segment(o.getInt("seqNo"), o.getString("nonceBase64").unb64())
            }
        )
    }

    /** Fetches one segment and decrypts it locally. */
    fun segment(a: Alarm, s: Segment): ByteArray {
        return CryptoScheme.decryptSegment(
            a.key ?: throw Gone(), s.nonce, call(a, "GET", "/segments/${s.seq}").body
        )
    }

    fun locations(a: Alarm): List<Point> {
        val key = a.key ?: throw Gone()
        val arr = JSONArray(String(call(a, "GET", "/locations").body, Charsets.UTF_8))
        // Entries that fail to decode, decrypt or parse are dropped rather than failing the whole
        // list.
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val nonce = o.getString("nonceBase64").unb64()
                val ct = o.getString("ciphertextBase64").unb64()
                val json = String(CryptoScheme.decryptSegment(key, nonce, ct), Charsets.UTF_8)
                val p = JSONObject(json)
                Point(p.getDouble("lat"), p.getDouble("lon"), p.optDouble("acc", 0.0).toFloat(), p.optLong("t"))
            }.getOrNull()
        }.sortedBy { it.time }
    }

    /** Deletes the incident at the relay, signed with its delete secret, then forgets it locally. */
    fun delete(context: Context, a: Alarm) {
        // Without a delete secret, nothing is sent and the local record is kept.
        val secret = a.deleteSecret ?: throw Gone()
        val timestamp = System.currentTimeMillis()
        // The signed text is the fixed tag, the incident id and the millisecond timestamp, one per
        // line. The body carries the same timestamp.
        val text = "recourse-delete-v1\n${a.incidentId}\n$timestamp"
        val signature = CryptoScheme.sign(text.toByteArray(Charsets.UTF_8), secret)
        val body = JSONObject()
            .put("timestamp", timestamp)
            .put("signatureBase64", Base64.encodeToString(signature, Base64.NO_WRAP))
        // A 404 is not a failure: the incident is already gone.
        runCatching { call(a, "POST", "/delete", body) }
            .onFailure { if (it !is Gone) throw it }
            .onSuccess { if (it.status != 204) error("delete HTTP ${it.status}") }
        // Reached only on a 204 or Gone. Any other outcome throws before the local record and
        // video are removed.
        forget(context, a.incidentId)
    }

    /** Clears the local trace of an alarm. */
    fun forget(context: Context, incidentId: String) {
        remove(context, incidentId)
        // Returns false when no file exists, and that result is ignored.
        videoFile(context, incidentId).delete()
    }

    /**
     * Creates the alarms cache directory on every call if it is absent.
     */
    fun videoFile(context: Context, incidentId: String): File =
        File(File(context.cacheDir, "alarms").apply { mkdirs() }, "$incidentId.mp4")
}
