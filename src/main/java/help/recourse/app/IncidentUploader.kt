/*
 * Keeps each incident as a directory under the outbox holding a JSON metadata file, and moves it
 * to the server from one background thread. The public calls (start, enqueue, location, cancel,
 * alert, end) only edit that file under the shared lock and then wake the thread. The thread loops
 * over drain, which first sends any due SMS and then calls advance on the oldest record,
 * performing one server step per call. Each step records a completion flag in the metadata before
 * returning, so a restart resumes at the next step. When a step fails, the loop backs off and
 * schedules a WorkManager job that wakes the queue once a network is connected.
 */
package help.recourse.app

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.util.Base64
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * Локальная очередь инцидентов и их выгрузка на сервер.
 *
 * Запись, геолокация и отмена только меняют файл инцидента в [outboxDir]
 * и будят фоновый поток; всю работу с сетью делает он один.
 */
object IncidentUploader {

    private const val TAG = "Recourse/Incident"

    // Пределы паузы между попытками, когда очередь упёрлась в сеть или сервер.
    private const val BACKOFF_MIN_MS = 2_000L
    /**
     * Backoff doubles after each BLOCKED pass from 2 s up to this cap: 2, 4, 8, 16, 32, 60, 60
     * seconds. Any PROGRESS pass resets it to the minimum.
     */
    private const val BACKOFF_MAX_MS = 60_000L

    // Имя уникальной задачи WorkManager, которая подхватывает очередь.
    private const val WORK_NAME = "recourse-outbox"

    // Сколько геоточек держим в очереди, старые вытесняются.
    private const val MAX_LOCATIONS = 200

    /**
     * Set once, under lock, by ensureWorker, and the lateinit fields below are assigned at the
     * same moment. Entry points other than isConfigured, startIncident and kick return early while
     * it is false.
     */
    @Volatile private var started = false
    private lateinit var appContext: Context
    private lateinit var outboxDir: File
    private lateinit var prefs: Prefs

    // Локальный id идущей записи; null, когда записи нет.
    @Volatile private var currentId: String? = null

    // Ближайший срок СМС, ради которого поток должен проснуться; 0 — такого нет.
    @Volatile private var nextTimerAt = 0L

    /**
     * Guards every read-modify-write of a metadata file. It is also the monitor the worker thread
     * waits on.
     */
    private val lock = Object()
    /**
     * Records a wake that arrives while the worker is busy in drain, so the next wait is skipped
     * instead of missing the signal.
     */
    @Volatile private var wakeUp = false

    /**
     * IDLE means nothing more can be done now. PROGRESS means one step completed and drain should
     * run again at once. BLOCKED means a step failed and the loop should back off.
     */
    private enum class Outcome { IDLE, PROGRESS, BLOCKED }

    /** 404/405 — сервер этой возможности не поддерживает. Возвращает false,
     *  если шаг пропущен. */
    private fun ignoreUnsupported(what: String, call: () -> Unit): Boolean {
        // Any other exception, including other ApiException codes and IOException, propagates to
        // the caller. A skipped step differs from a completed one only by the return value.
        return try {
            call()
            true
        } catch (e: BackendClient.ApiException) {
            if (e.code == 404 || e.code == 405) {
                Log.w(TAG, "$what: сервер не поддерживает (${e.code}) — пропускаю")
                false
            } else {
                throw e
            }
        }
    }

    /**
     * The short keys lat, lon, acc and t are read back by toLocation and are also encrypted as
     * they stand for uploadLocation. Renaming them changes both the stored queue and what the
     * server receives.
     */
    private fun locationJson(location: Location): JSONObject = JSONObject().apply {
        put("lat", location.latitude)
        put("lon", location.longitude)
        put("acc", location.accuracy.toDouble())
        put("t", location.time)
    }

    /**
     * A missing acc or t becomes 0. A missing lat or lon makes getDouble throw JSONException.
     */
    private fun toLocation(json: JSONObject): Location = Location("recourse").apply {
        latitude = json.getDouble("lat")
        longitude = json.getDouble("lon")
        accuracy = json.optDouble("acc", 0.0).toFloat()
        time = json.optLong("t")
    }

    /**
     * A zero first argument counts as no value yet. For example, minOfNonZero(0, 5000) is 5000,
     * while minOfNonZero(3000, 5000) is 3000.
     */
    private fun minOfNonZero(a: Long, b: Long) = if (a == 0L) b else minOf(a, b)

    /** Есть ли токены пользователя и устройства. */
    fun isConfigured(context: Context): Boolean = Prefs(context).run {
        userToken.isNotBlank() && deviceToken.isNotBlank()
    }

    /** Поднимает фоновый поток очереди один раз на процесс; повторные вызовы
     *  ничего не делают. */
    fun ensureWorker(context: Context) {
        // Flags and fields are set under lock, so concurrent callers start only one thread. The
        // network callback and the thread are created after started is already true.
        synchronized(lock) {
            if (started) return
            started = true
            appContext = context.applicationContext
            prefs = Prefs(appContext)
            outboxDir = File(appContext.filesDir, "outbox").apply { mkdirs() }
        }
        // Появилась сеть — сразу пробуем очередь, не дожидаясь паузы.
        appContext.getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A newly available network wakes the worker, which cuts a backoff wait short.
                override fun onAvailable(network: Network) = wake()
            })
        // This thread runs worker forever and is the only place drain runs.
        Thread({ worker() }, "RecourseIncidentUpload").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Новый инцидент: локальная запись создаётся сразу, выгрузка идёт потом.
     * Возвращает [isConfigured].
     */
    fun startIncident(context: Context, alertDelaySec: Int = CancelPin.windowSec(context)): Boolean {
        // The local record is created whether or not the app is configured. The return value only
        // tells the caller whether uploading can begin now.
        ensureWorker(context)
        // Registration runs on its own thread, and startIncident does not wait for it.
        Thread { EvidenceSigner.ensureRegistered(context) }.start()

        // The local id names the record's directory and is independent of the server id, which
        // advance stores later under serverId.
        val localId = UUID.randomUUID().toString()
        val meta = JSONObject().apply {
            put("localId", localId)
            put("recordedStartedAt", System.currentTimeMillis())
            put("alertDelaySec", alertDelaySec)
            put("locations", JSONArray())
            // Срок СМС свидетелям.
            put("smsDueAt", System.currentTimeMillis() + alertDelaySec * 1000L)
            put("smsSent", false)
            // The incident key is stored as Base64 and decoded by advance on every step. It
            // encrypts segments and locations and is wrapped for each recipient in uploadKeys.
            put("key", Base64.encodeToString(CryptoScheme.generateIncidentKey(), Base64.NO_WRAP))
            put("ended", false)
            // nextSeq only grows, so each segment of a record gets a distinct seq in enqueue
            // order, starting at 0.
            put("nextSeq", 0)
            // Начало цепочки подписей.
            put("chainHash", EvidenceSigner.ZERO_HASH)
            put("segments", JSONArray())
        }
        synchronized(lock) {
            // The directory must exist before write, because write puts its temp file inside it.
            File(outboxDir, localId).mkdirs()
            write(localId, meta)
            // currentId is set only after the metadata file exists, so the other entry points
            // always find a file for it.
            currentId = localId
        }
        Log.i(TAG, "запись начата локально: $localId")
        wake()
        return isConfigured(context)
    }

    /** Готовый сегмент записи ставится в очередь; выгружает его worker. */
    fun enqueue(file: File) {
        // Does nothing without a current recording. Only the file's absolute path is stored, so
        // the file has to stay where it is until uploadSegment deletes it.
        if (!started) return
        val id = currentId ?: return
        synchronized(lock) {
            val meta = read(id) ?: return
            // Example: with nextSeq 3, the new segment gets seq 3 and nextSeq becomes 4.
            val seq = meta.getInt("nextSeq")
            meta.put("nextSeq", seq + 1)
            meta.getJSONArray("segments").put(JSONObject().apply {
                put("seq", seq)
                put("path", file.absolutePath)
                put("state", "pending")
            })
            write(id, meta)
        }
        wake()
    }

    /**
     * Appends the point to the current record's location queue and keeps a copy as lastLocation
     * for SMS. It is a no-op when there is no current recording.
     */
    fun reportLocation(location: Location) {
        if (!started) return
        val id = currentId ?: return
        update(id) { meta ->
            val arr = meta.optJSONArray("locations") ?: JSONArray().also { meta.put("locations", it) }
            arr.put(locationJson(location))
            // Once 200 points are queued, each new point drops the oldest one. This trimming can
            // remove the point advance is currently sending, which its compare-before-remove
            // allows for.
            while (arr.length() > MAX_LOCATIONS) arr.remove(0)
            // lastLocation is kept apart from the queue, so sendDueSms still has a position after
            // uploads have emptied the queue.
            meta.put("lastLocation", locationJson(location))
        }
        wake()
    }

    /**
     * Верный PIN: запись закрывается и помечается отменой; саму отмену
     * отправляет [sendCancel].
     */
    fun cancelByPin(location: Location?) {
        // currentId is cleared before the update, so later segments and locations no longer attach
        // to this record. If the cancel object has a location, sendDueSms prefers it for the
        // cancelled SMS, and sendCancel serializes the whole object for contacts.
        if (!started) return
        val id = currentId ?: return
        currentId = null
        update(id) { meta ->
            meta.put("ended", true)
            meta.put("cancel", JSONObject().apply {
                put("v", 1)
                put("type", "cancelled")
                put("startedAt", meta.getLong("recordedStartedAt"))
                put("cancelledAt", System.currentTimeMillis())
                if (location != null) put("location", locationJson(location))
            })
        }
        Log.i(TAG, "запись $id отменена верным PIN")
        wake()
    }

    /** Поднять тревогу сразу, не дожидаясь окна отмены. */
    fun alertNow() {
        // Moving smsDueAt to now makes the next sendDueSms send the alarm. The alertNow flag makes
        // advance call raiseAlert once its earlier steps are done.
        if (!started) return
        val id = currentId ?: return
        update(id) {
            it.put("alertNow", true)
            it.put("smsDueAt", System.currentTimeMillis())
        }
        wake()
    }

    /** Закрыть текущую запись. */
    fun endIncident() {
        // Only marks the record ended. It stays queued until advance has uploaded the remaining
        // segments and closed the incident on the server.
        if (!started) return
        val id = currentId ?: return
        currentId = null
        synchronized(lock) {
            val meta = read(id) ?: return
            meta.put("ended", true)
            write(id, meta)
        }
        wake()
    }

    fun kick(context: Context) {
        // Starts the worker if needed and forces a drain pass. OutboxWork uses the same pair.
        ensureWorker(context)
        wake()
    }

    /**
     * Отправляет свидетелям СМС, срок которых вышел (или запись отменена),
     * и помечает их отправленными. Возвращает ближайший ещё не наступивший
     * срок или 0, если ждать нечего.
     */
    private fun sendDueSms(): Long {
        // Each record is read under lock, but SMS are sent outside it, so sending never holds up
        // the entry points. smsSent is written before sending, so each record's SMS is attempted
        // at most once and a failure is only logged.
        val now = System.currentTimeMillis()
        var nextAt = 0L
        for (id in pendingIds()) {
            val meta = synchronized(lock) { read(id) } ?: continue
            if (!meta.has("smsDueAt") || meta.optBoolean("smsSent")) continue
            val cancel = meta.optJSONObject("cancel")
            val dueAt = meta.getLong("smsDueAt")
            // Example: with now 10000 and dueAt 12000 and no cancel, the record is skipped and
            // nextAt becomes 12000. With a cancel recorded, the SMS is sent at once as CANCELLED
            // regardless of dueAt.
            if (cancel == null && dueAt > now) {
                nextAt = minOfNonZero(nextAt, dueAt)
                continue
            }
            val kind = if (cancel != null) SmsAlerts.Kind.CANCELLED else SmsAlerts.Kind.ALARM
            // The location comes from the cancel if it has one, otherwise from lastLocation,
            // otherwise it is null.
            val location = (cancel?.optJSONObject("location") ?: meta.optJSONObject("lastLocation"))
                ?.let { toLocation(it) }
            update(id) { it.put("smsSent", true) }
            runCatching { SmsAlerts.send(appContext, kind, location) }
                .onFailure { Log.w(TAG, "СМС не ушли", it) }
        }
        return nextAt
    }

    // ── Разбор очереди ───────────────────────────────────────────────────

    private fun wake() {
        // Setting wakeUp under the same lock the worker waits on means a notify sent before the
        // worker reaches wait is not lost.
        if (!started) return
        synchronized(lock) {
            wakeUp = true
            lock.notifyAll()
        }
    }

    private fun worker() {
        // Записи, оставшиеся от прошлого процесса, считаем законченными.
        synchronized(lock) {
            // The filter spares a record that startIncident may already have made current in this
            // process.
            pendingIds().filter { it != currentId }.forEach { id ->
                val meta = read(id) ?: return@forEach
                if (!meta.optBoolean("ended")) {
                    meta.put("ended", true)
                    write(id, meta)
                }
            }
        }
        var backoff = BACKOFF_MIN_MS
        while (true) {
            val outcome = runCatching { drain() }.getOrElse { e ->
                Log.w(TAG, "сбой очереди", e)
                Outcome.BLOCKED
            }
            // Milliseconds until the nearest SMS deadline, at least 1, because lock.wait(0) would
            // mean waiting forever. Example: a deadline 500 ms in the past gives 1.
            val timerIn = nextTimerAt.takeIf { it > 0 }?.let { maxOf(it - System.currentTimeMillis(), 1L) }
            val wait: Long = when (outcome) {
                // continue skips the wait, so another drain starts immediately.
                Outcome.PROGRESS -> { backoff = BACKOFF_MIN_MS; continue }
                Outcome.BLOCKED -> {
                    val current = backoff
                    backoff = minOf(backoff * 2, BACKOFF_MAX_MS)
                    scheduleBackstop()
                    // Example: with backoff 8000 and an SMS due in 3000 ms, the wait is 3000 while
                    // backoff advances to 16000 for the next BLOCKED pass.
                    timerIn?.let { minOf(current, it) } ?: current
                }
                // With no pending SMS, IDLE waits without a timeout until something calls wake.
                Outcome.IDLE -> timerIn ?: 0L // 0 — ждать до пробуждения
            }

            synchronized(lock) {
                // If a wake arrived during drain, wakeUp is already true and no wait happens. An
                // early or spurious return from wait only causes an extra drain.
                if (!wakeUp) if (wait == 0L) lock.wait() else lock.wait(wait)
                wakeUp = false
            }
        }
    }

    private fun drain(): Outcome {
        // SMS are handled first on every pass, even without configuration, so their deadlines do
        // not depend on the server. The result sets how long the worker may sleep.
        nextTimerAt = runCatching { sendDueSms() }.onFailure { Log.w(TAG, "СМС: сбой", it) }
            .getOrDefault(0L)
        if (!isConfigured(appContext)) {
            // Без настройки на сервер ничего не уходит; отменённые записи
            // убираем локально.
            dropCancelledOffline()
            return Outcome.IDLE
        }
        // Records are handled oldest first, and a pass stops at the first one that is not IDLE.
        // Newer records therefore wait while an older one keeps returning BLOCKED.
        for (id in pendingIds()) {
            val outcome = runCatching { advance(id) }.getOrElse { e ->
                val transient = e is IOException ||
                    (e is BackendClient.ApiException && e.code >= 500)
                if (transient) Log.w(TAG, "запись $id: нет связи с сервером (${e.message})")
                else Log.w(TAG, "запись $id: сервер отказал", e)
                prefs.lastUploadError = appContext.userErrorText(e)
                Outcome.BLOCKED
            }
            if (outcome != Outcome.IDLE) return outcome
        }
        return Outcome.IDLE
    }

    /** Удаляет отменённые записи, по которым СМС уже ушли (или не нужны). */
    private fun dropCancelledOffline() {
        // Deletes each segment file by its stored path and then the record directory. Records that
        // were not cancelled stay on the device until configuration appears.
        for (id in pendingIds()) {
            val meta = synchronized(lock) { read(id) } ?: continue
            if (meta.optJSONObject("cancel") == null) continue
            if (meta.has("smsDueAt") && !meta.optBoolean("smsSent")) continue // СМС ещё не ушли
            synchronized(lock) {
                val segs = meta.getJSONArray("segments")
                for (i in 0 until segs.length()) {
                    File(segs.getJSONObject(i).getString("path")).delete()
                }
                File(outboxDir, id).deleteRecursively()
            }
        }
    }

    /** Один шаг выгрузки записи: инцидент → отмена → ключи → конверты →
     *  тревога → геоточки → сегменты → завершение. */
    private fun advance(id: String): Outcome {
        // Each call performs at most one server step and re-reads the metadata on the next call.
        // Steps are gated by flags in the metadata, so an interrupted step is repeated rather than
        // skipped. It returns IDLE when the metadata is gone or nothing is left to do now.
        val meta = synchronized(lock) { read(id) } ?: return Outcome.IDLE
        val key = Base64.decode(meta.getString("key"), Base64.NO_WRAP)

        // Until serverId is stored, no other step runs, since every later request needs it.
        if (meta.optString("serverId").isBlank()) {
            val serverId = BackendClient.createIncident(
                prefs.backendUrl, prefs.deviceToken,
                meta.getLong("recordedStartedAt"), meta.optInt("alertDelaySec", CancelPin.DEFAULT_WINDOW_SEC),
            )
            update(id) { it.put("serverId", serverId) }
            Log.i(TAG, "запись $id: инцидент на сервере $serverId")
            return Outcome.PROGRESS
        }
        val serverId = meta.optString("serverId")

        val cancel = meta.optJSONObject("cancel")
        if (cancel != null) {
            // СМС об отмене уходят до того, как [sendCancel] удалит запись.
            if (meta.has("smsDueAt") && !meta.optBoolean("smsSent")) sendDueSms()
            // true means sendCancel has already deleted the record locally.
            if (sendCancel(id, serverId, cancel)) return Outcome.PROGRESS
            // Отменить уже нельзя — запись выгружается как обычно.
            update(id) { it.remove("cancel") }
            return Outcome.PROGRESS
        }

        if (!meta.optBoolean("keysUploaded")) {
            // The contacts are saved so that sendCancel reuses the same recipients without
            // fetching them again.
            val contacts = uploadKeys(serverId, key)
            update(id) {
                it.put("keysUploaded", true)
                it.put("contacts", contacts)
            }
            return Outcome.PROGRESS
        }

        if (!meta.optBoolean("envelopesUploaded")) {
            try {
                ignoreUnsupported("конверты") {
                    uploadEnvelopes(serverId, key, meta.getLong("recordedStartedAt"))
                }
            } catch (e: Exception) {
                // Сеть и 5xx повторяем, остальное пропускаем.
                if (e !is IOException && !(e is BackendClient.ApiException && e.code >= 500)) {
                    Log.w(TAG, "запись $id: конверты свидетелям не отправлены", e)
                } else throw e
            }
            // Only network errors and 5xx leave the flag unset. Any other failure, and a 404/405
            // skip, set it, so envelopes are not attempted again.
            update(id) { it.put("envelopesUploaded", true) }
            return Outcome.PROGRESS
        }

        // alertSent limits raiseAlert to one call. It is also set when the server does not support
        // the call.
        if (meta.optBoolean("alertNow") && !meta.optBoolean("alertSent")) {
            ignoreUnsupported("тревога") {
                BackendClient.raiseAlert(prefs.backendUrl, prefs.deviceToken, serverId)
            }
            update(id) { it.put("alertSent", true) }
            Log.i(TAG, "запись $id: тревога поднята сразу (неверный PIN)")
            return Outcome.PROGRESS
        }

        // Геоточки уходят по одной, от старой к новой.
        val locations = meta.optJSONArray("locations")
        if (locations != null && locations.length() > 0) {
            // The first queued point is serialized as JSON and sealed with the incident key, so
            // the server receives only ciphertext and nonce.
            val loc = locations.getJSONObject(0)
            val sealed = CryptoScheme.encryptSegment(key, loc.toString().toByteArray(Charsets.UTF_8))
            val sent = ignoreUnsupported("координаты") {
                BackendClient.uploadLocation(
                    prefs.backendUrl, prefs.deviceToken, serverId,
                    Base64.encodeToString(sealed.nonce, Base64.NO_WRAP),
                    Base64.encodeToString(sealed.ciphertext, Base64.NO_WRAP),
                )
            }
            // If the server does not support locations, the whole queue is cleared at once instead
            // of trying each point.
            update(id) { m ->
                if (sent) {
                    val a = m.optJSONArray("locations")
                    // The cap may have trimmed the sent point already; only that point goes.
                    if (a != null && a.length() > 0 && a.getJSONObject(0).toString() == loc.toString()) a.remove(0)
                } else m.put("locations", JSONArray())
            }
            return Outcome.PROGRESS
        }

        // Segments are sent in list order, which is seq order, one per call. The states missing,
        // rejected and uploaded are all skipped.
        val segments = meta.getJSONArray("segments")
        for (i in 0 until segments.length()) {
            val segment = segments.getJSONObject(i)
            if (segment.getString("state") != "pending") continue
            uploadSegment(id, serverId, key, segment)
            return Outcome.PROGRESS
        }

        // The incident is closed on the server only after every other step is idle and no
        // recording is still writing to it; the record is deleted only once its SMS went.
        if (meta.optBoolean("ended") && id != currentId) {
            // serverEnded stops endIncident from being called again while the record waits for its
            // SMS. Example: an ended record with SMS due in 20 s calls endIncident, sets
            // serverEnded and returns IDLE. Once the SMS has gone, the next pass only deletes the
            // directory.
            if (!meta.optBoolean("serverEnded")) BackendClient.endIncident(prefs.backendUrl, prefs.deviceToken, serverId)
            if (meta.has("smsDueAt") && !meta.optBoolean("smsSent")) {
                update(id) { it.put("serverEnded", true) }
                return Outcome.IDLE
            }
            synchronized(lock) { File(outboxDir, id).deleteRecursively() }
            Log.i(TAG, "запись $id ушла целиком, инцидент $serverId завершён")
            return Outcome.PROGRESS
        }

        return Outcome.IDLE
    }

    /**
     * Отправляет отмену: уведомление, зашифрованное для контактов, и
     * подписанные конверты свидетелям. false — тревога уже поднята и
     * отменить нельзя; true — запись удалена локально.
     */
    private fun sendCancel(id: String, serverId: String, notice: JSONObject): Boolean {
        // Missing metadata counts as a finished cancel, so advance moves on. The notice is
        // encrypted for each contact with wrapIncidentKey. A 409 returns false; a 404 or 405 is
        // treated as done; any other error propagates and drain turns it into BLOCKED.
        val meta = synchronized(lock) { read(id) } ?: return true
        val stored = meta.optJSONArray("contacts")
        val contacts = if (stored != null) {
            (0 until stored.length()).map { i ->
                val c = stored.getJSONObject(i)
                // Contacts stored by uploadKeys are used when present, and the server list is
                // fetched only if the keys step never ran.
                c.getString("id") to c.getString("pk")
            }
        } else {
            BackendClient.getContactPublicKeys(prefs.backendUrl, prefs.deviceToken)
                .map { it.trustedContactId to it.publicKeyBase64 }
        }
        val payload = notice.toString().toByteArray(Charsets.UTF_8)
        val wrapped = contacts.map { (contactId, pk) ->
            val peerPublic = Base64.decode(pk, Base64.NO_WRAP)
            contactId to Base64.encodeToString(CryptoScheme.wrapIncidentKey(payload, peerPublic), Base64.NO_WRAP)
        }
        // A failure to build the witness statements is logged, and an empty list is sent rather
        // than aborting the cancel.
        val witnessNotices = runCatching {
            val mine = Vault.identity(appContext)
            // Parsing the notice's text makes a separate object, so the added fields do not change
            // the stored cancel.
            val statement = JSONObject(notice.toString())
                .put("t", "cancelled")
                .put("id", serverId)
                .put("n", Witnesses.myName(appContext))
                .put("s", notice.optLong("startedAt"))
                .put("c", notice.optLong("cancelledAt"))
                .toString().toByteArray(Charsets.UTF_8)
            Witnesses.witnesses(appContext).map { witness ->
                Base64.encodeToString(CryptoScheme.boxFor(statement, witness.publicKey, mine.secretKey),
                        Base64.NO_WRAP)
            }
        }
        witnessNotices.exceptionOrNull()?.let { e ->
            Log.w(TAG, "запись $id: уведомления об отмене свидетелям не собраны", e)
        }
        val envelopes = witnessNotices.getOrDefault(emptyList())
        try {
            BackendClient.cancelIncident(prefs.backendUrl, prefs.deviceToken, serverId, wrapped, envelopes)
        } catch (e: BackendClient.ApiException) {
            if (e.code == 409) {
                Log.w(TAG, "запись $id: тревога уже поднята — отменить нельзя, отправляю как обычно")
                return false
            }
            if (e.code != 404 && e.code != 405) throw e
            Log.w(TAG, "запись $id: сервер не умеет отмену (${e.code}) — дальше не отправляю")
        }
        // Segment paths are absolute and may lie outside the record directory, so each file is
        // deleted before the directory itself.
        synchronized(lock) {
            read(id)?.getJSONArray("segments")?.let { segs ->
                for (i in 0 until segs.length()) {
                    File(segs.getJSONObject(i).getString("path")).delete()
                }
            }
            File(outboxDir, id).deleteRecursively()
        }
        Log.i(TAG, "запись $id: отмена принята сервером, видео близким не уйдёт")
        return true
    }

    /**
     * Конверты свидетелям: ключ записи, ключ потока и закрытый ключ подписи,
     * запечатанные под публичный ключ каждого свидетеля.
     */
    private fun uploadEnvelopes(serverId: String, key: ByteArray, startedAt: Long) {
        // With no witnesses nothing is sent, and advance still marks envelopes done. The stream
        // key and signing pair are new on every call, so a retry after a transient error produces
        // new keys.
        val witnesses = Witnesses.witnesses(appContext)
        if (witnesses.isEmpty()) return
        val mine = Vault.identity(appContext)
        val streamKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val deleteKeyPair = CryptoScheme.generateSigningKeyPair()
        val statement = JSONObject()
            .put("v", 1)
            .put("t", "alert")
            .put("id", serverId)
            .put("k", Base64.encodeToString(key, Base64.NO_WRAP))
            .put("a", Base64.encodeToString(streamKey, Base64.NO_WRAP))
            .put("d", Base64.encodeToString(deleteKeyPair.secretKey, Base64.NO_WRAP))
            .put("n", Witnesses.myName(appContext))
            .put("s", startedAt)
        val payload = statement.toString().toByteArray(Charsets.UTF_8)
        val envelopes = witnesses.map { witness ->
            Base64.encodeToString(CryptoScheme.boxFor(payload, witness.publicKey, mine.secretKey),
                    Base64.NO_WRAP)
        }
        // На сервер уходит только SHA-256 ключа потока, сам ключ — нет.
        val verifier = MessageDigest.getInstance("SHA-256").digest(streamKey)
            .joinToString("") { "%02x".format(it) }
        // The verifier is lowercase hex, 64 characters; a byte 0x0a becomes "0a". Only this hash
        // and the public half of the signing pair reach the server, while the secret half travels
        // only inside the envelopes.
        BackendClient.uploadEnvelopes(prefs.backendUrl, prefs.deviceToken, serverId,
            verifier, Base64.encodeToString(deleteKeyPair.publicKey, Base64.NO_WRAP), envelopes)
        Log.i(TAG, "инцидент $serverId: конвертов свидетелям: ${envelopes.size}")
    }

    /**
     * Заворачивает ключ записи под ключи доверенных контактов и ключ
     * восстановления владельца. Возвращает список контактов для [sendCancel].
     */
    private fun uploadKeys(serverId: String, key: ByteArray): JSONArray {
        // The contact list is fetched from the server on every call, and each contact's id and pk
        // are kept for sendCancel. With no contacts and no recovery key, no request is sent, yet
        // advance still marks keys uploaded.
        val deliveries = mutableListOf<BackendClient.KeyUpload>()
        val contacts = JSONArray()
        for (contact in BackendClient.getContactPublicKeys(prefs.backendUrl, prefs.deviceToken)) {
            contacts.put(JSONObject().put("id", contact.trustedContactId).put("pk", contact.publicKeyBase64))
            val peerPublic = Base64.decode(contact.publicKeyBase64, Base64.NO_WRAP)
            val wrapped = CryptoScheme.wrapIncidentKey(key, peerPublic)
            deliveries += BackendClient.KeyUpload(
                "contact",
                contact.trustedContactId,
                Base64.encodeToString(wrapped, Base64.NO_WRAP),
            )
        }
        if (prefs.ownRecoveryPublicKey.isNotBlank()) {
            val peerPublic = Base64.decode(prefs.ownRecoveryPublicKey, Base64.NO_WRAP)
            val wrapped = CryptoScheme.wrapIncidentKey(key, peerPublic)
            deliveries += BackendClient.KeyUpload(
                "owner_recovery",
                null,
                Base64.encodeToString(wrapped, Base64.NO_WRAP),
            )
        }
        if (deliveries.isNotEmpty()) {
            BackendClient.uploadIncidentKeys(prefs.backendUrl, prefs.deviceToken, serverId, deliveries)
        }
        Log.i(TAG, "инцидент $serverId: ключ завёрнут для получателей: ${deliveries.size}")
        return contacts
    }

    /**
     * Подписывает (если ещё не подписан), шифрует и выгружает один сегмент.
     * Файл удаляется только после того, как сервер его принял.
     */
    private fun uploadSegment(id: String, serverId: String, key: ByteArray, segment: JSONObject) {
        // A segment's signature is saved in the metadata before upload, so a retry reuses the same
        // statement instead of advancing the chain twice. If signing fails, the segment is
        // uploaded without a statement, and a later retry of that segment tries signing again.
        val seq = segment.getInt("seq")
        val file = File(segment.getString("path"))
        if (!file.exists()) {
            Log.w(TAG, "запись $id: кусок $seq пропал с диска — пропускаю")
            // A missing segment is never looked at again, because advance only picks pending
            // segments.
            setSegmentState(id, seq, "missing")
            return
        }

        val bytes = file.readBytes()
        val signedJson = segment.optJSONObject("signed")
        val statement: EvidenceSigner.SignedStatement?
        if (signedJson != null) {
            // Подпись сохранена прошлой попыткой — цепочку заново не двигаем.
            statement = EvidenceSigner.SignedStatement(
                signedJson.getString("statement"),
                Base64.decode(signedJson.getString("signature"), Base64.NO_WRAP),
                signedJson.getString("chainHash"),
            )
        } else {
            val localState = synchronized(lock) { read(id) } ?: return
            // lastSignedSeq is null until a record's first segment has been signed.
            val lastSignedSeq = if (localState.has("lastSignedSeq")) localState.getInt("lastSignedSeq") else null
            val signed = runCatching {
                EvidenceSigner.sign(appContext, serverId, seq, bytes, file.lastModified(),
                    localState.getString("chainHash"), lastSignedSeq)
            }
            signed.exceptionOrNull()?.let { e ->
                Log.w(TAG, "кусок ${file.name}: не удалось подписать", e)
                prefs.lastEvidenceError = "подпись: ${e.message}"
            }
            statement = signed.getOrNull()
            if (statement != null) {
                update(id) { m ->
                    m.put("chainHash", statement.chainHash)
                    m.put("lastSignedSeq", seq)
                    findSegment(m, seq)?.put("signed", JSONObject().apply {
                        put("statement", statement.statement)
                        put("signature", Base64.encodeToString(statement.signature, Base64.NO_WRAP))
                        put("chainHash", statement.chainHash)
                    })
                }
            }
        }
        // Encryption is redone on every attempt, so each retry sends a fresh nonce and ciphertext.
        val sealed = CryptoScheme.encryptSegment(key, bytes)

        try {
            BackendClient.uploadSegment(
                prefs.backendUrl, prefs.deviceToken, serverId, seq,
                Base64.encodeToString(sealed.nonce, Base64.NO_WRAP),
                sealed.ciphertext,
                statement,
            )
        } catch (e: BackendClient.ApiException) {
            // A 409 or 404 marks the segment rejected and moves on. Any other ApiException
            // propagates and blocks the queue.
            if (e.code == 409 || e.code == 404) {
                Log.w(TAG, "запись $id: кусок $seq сервер не принял (${e.code}) — дальше без него")
                setSegmentState(id, seq, "rejected")
                return
            }
            throw e
        }
        // The file is deleted only after the server accepts it. If the process dies before the
        // state is saved, the next attempt finds the file gone and marks the segment missing.
        file.delete()
        setSegmentState(id, seq, "uploaded")
        prefs.uploadedCount = prefs.uploadedCount + 1
        prefs.lastUploadAt = System.currentTimeMillis()
        prefs.lastUploadError = ""
    }

    // ── Очередь на диске ─────────────────────────────────────────────────

    private const val META = "incident.json"

    // Локальные id записей в очереди, от старой к новой.
    private fun pendingIds(): List<String> = synchronized(lock) {
        (outboxDir.listFiles() ?: emptyArray())
            .filter { File(it, META).exists() }
            .mapNotNull { dir -> read(dir.name)?.let { dir.name to it.getLong("recordedStartedAt") } }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * Does nothing when no segment has this seq.
     */
    private fun setSegmentState(id: String, seq: Int, state: String) =
        update(id) { findSegment(it, seq)?.put("state", state) }

    private fun findSegment(meta: JSONObject, seq: Int): JSONObject? {
        val segments = meta.getJSONArray("segments")
        for (i in 0 until segments.length()) {
            val s = segments.getJSONObject(i)
            if (s.getInt("seq") == seq) return s
        }
        return null
    }

    /**
     * Read, change and write happen inside one lock, so the worker and the entry points do not
     * overwrite each other's changes. Missing or unparseable metadata makes it a no-op.
     */
    private fun update(id: String, change: (JSONObject) -> Unit) {
        synchronized(lock) {
            val meta = read(id) ?: return
            change(meta)
            write(id, meta)
        }
    }

    /**
     * Any read or parse error gives null, which callers treat as the record being gone.
     */
    private fun read(id: String): JSONObject? = runCatching {
        JSONObject(File(File(outboxDir, id), META).readText())
    }.getOrNull()

    /** Пишет во временный файл и переименовывает поверх старого. */
    private fun write(id: String, meta: JSONObject) {
        // Every caller holds lock. When renameTo fails, the old file is deleted and the rename is
        // tried once more, which leaves a short moment without a metadata file.
        val dir = File(outboxDir, id)
        val tmp = File(dir, "$META.tmp")
        tmp.writeText(meta.toString())
        if (!tmp.renameTo(File(dir, META))) {
            File(dir, META).delete()
            tmp.renameTo(File(dir, META))
        }
    }

    // ── Страховка через WorkManager ──────────────────────────────────────

    private fun scheduleBackstop() {
        // KEEP means repeated BLOCKED passes do not replace a job that is already enqueued. Any
        // exception from WorkManager is swallowed.
        val request = OneTimeWorkRequest.Builder(OutboxWork::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        runCatching {
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }

    /** Будит очередь и ждёт её опустошения не дольше пяти минут. */
    class OutboxWork(context: Context, params: WorkerParameters) : Worker(context, params) {
        /**
         * Polls every 2 s. pendingIds also counts records that are only waiting, such as an ended
         * record whose SMS is not yet due, so retry is returned while any record remains on disk.
         */
        override fun doWork(): Result {
            ensureWorker(applicationContext)
            wake()
            val deadline = System.currentTimeMillis() + 5 * 60_000L
            while (System.currentTimeMillis() < deadline && pendingIds().isNotEmpty()) {
                Thread.sleep(2_000L)
            }
            return if (pendingIds().isEmpty()) Result.success() else Result.retry()
        }
    }
}
