package help.recourse.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.telephony.SmsManager
import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import help.recourse.app.UploadTestKit.allowSms
import help.recourse.app.UploadTestKit.await
import help.recourse.app.UploadTestKit.lastSms
import help.recourse.app.UploadTestKit.location
import help.recourse.app.UploadTestKit.logIn
import help.recourse.stub.BackendStub
import help.recourse.stub.SmsServiceStandIn
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The upload tests' shared steps: the backend stand-in, SMS and polling. */
object UploadTestKit {
    /** Polls [what] until it gives a value, for up to 20 s: the upload queue runs on its own thread. */
    fun <T : Any> await(what: () -> T?): T {
        // A non-null result returns at once. Otherwise the loop sleeps 50 ms between tries, and
        // check throws IllegalStateException once 20 s have passed, so a hang fails the test
        // instead of blocking it.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** A new account and device at the backend stand-in, their tokens kept as settings keep them. */
    fun logIn(app: Application): BackendStub.Device {
        // BackendStub.start returns the stub whose lock and devices map are read at the end.
        val stub = BackendStub.start()
        val prefs = Prefs(app)
        // A random address per call lets one test log in several times, each time as a distinct
        // account.
        val user = BackendClient.register(prefs.backendUrl, "u${UUID.randomUUID()}@example.org", "password1")
        val device = BackendClient.registerDevice(prefs.backendUrl, user.token, "test")
        prefs.userToken = user.token
        prefs.deviceToken = device.token
        // The stub's own device record is returned, so the test can later read what the app set on
        // it, such as the challenge and key fingerprint.
        return synchronized(stub.lock) { stub.devices.getValue(device.deviceId) }
    }

    /** Manual SMS contact [phone], with the permission and telephony the sending needs. */
    fun allowSms(app: Application, phone: String) {
        // Sending needs both the SEND_SMS grant and the telephony feature. The SMS service is
        // installed before the contact is saved.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        SmsServiceStandIn.install()
        SmsAlerts.save(app, listOf(SmsAlerts.Contact("Ann", phone)))
    }

    /**
     * The shadow's last multipart send. It is null until an SMS has gone out, which is what lets
     * await poll on it.
     */
    fun lastSms(app: Application) =
        shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    /**
     * A fixed position. Its latitude is checked after decryption, and its coordinates are matched
     * in the SMS text.
     */
    fun location() = Location("gps").apply {
        latitude = 41.71513; longitude = 44.8271; accuracy = 12f; time = 1_700_000_000_000
    }
}

@RunWith(RobolectricTestRunner::class)
class IncidentUploadTest {

    /**
     * Both directions use NO_WRAP, so encoded values hold no line breaks and compare as plain
     * strings.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(text: String) = Base64.decode(text, Base64.NO_WRAP)
    /**
     * A random file name per segment; the text is only a marker checked after decryption.
     */
    private fun segment(app: Application, text: String) =
        File(app.cacheDir, "${UUID.randomUUID()}.mp4").apply { writeText(text) }

    /**
     * Waits for the first stub incident of this device that satisfies ready, scanning the map
     * under the stub's lock.
     */
    private fun incidentOf(device: BackendStub.Device, ready: (BackendStub.Incident) -> Boolean) = await {
        synchronized(BackendStub.lock) {
            BackendStub.incidents.values.firstOrNull { it.deviceId == device.deviceId && ready(it) }
        }
    }

    /** Segments come seconds into a recording, once the evidence key registered in the background. */
    private fun awaitEvidenceKey(app: Application) = await { Prefs(app).evidenceKeyFingerprint.ifBlank { null } }

    @Test
    fun recordingReachesBackendEncryptedSignedAndEnded() {
        val app = TestProcess.start()
        val device = logIn(app)
        // The owner's recovery key and one witness key are set before the incident starts, so each
        // can later recover the incident key.
        val owner = CryptoScheme.generateRecipientKeyPair()
        Prefs(app).ownRecoveryPublicKey = b64(owner.publicKey)
        val witness = CryptoScheme.generateRecipientKeyPair()
        Vault.update(app) { it.put("witnesses", JSONArray().put(JSONObject().put("name", "W")
            .put("pk", b64(witness.publicKey)).put("addedAt", 0L))) }
        // The segment is enqueued only after the evidence key is registered, so it carries a
        // signature.
        IncidentUploader.startIncident(app)
        awaitEvidenceKey(app)
        IncidentUploader.reportLocation(location())
        IncidentUploader.enqueue(segment(app, "frame"))
        IncidentUploader.endIncident()

        // The incident key is recovered through its owner_recovery wrapping. The witness envelope,
        // opened with the vault identity as sender, must carry the same key as k. It must also
        // carry an access token whose SHA-256 hex equals the stub's accessTokenHash.
        val incident = incidentOf(device) { it.ended }
        val key = CryptoScheme.unwrapIncidentKey(
            unb64(incident.keys.single { it.holderType == "owner_recovery" }.wrappedKeyBase64),
            owner.publicKey, owner.secretKey)
        val envelope = JSONObject(String(CryptoScheme.openBoxFrom(unb64(incident.envelopes.single()),
            Vault.identity(app).publicKey, witness.secretKey)!!))
        assertEquals(b64(key), envelope.getString("k"))
        assertEquals(incident.accessTokenHash, EvidenceSigner.sha256Hex(unb64(envelope.getString("a"))))
        // The single location point decrypts with the incident key to JSON holding the reported
        // latitude.
        val point = incident.locations.single()
        assertEquals(41.71513, JSONObject(String(CryptoScheme.decryptSegment(key,
            unb64(point.nonceBase64), unb64(point.ciphertextBase64)))).getDouble("lat"), 1e-9)
        val seg = incident.segments.getValue(0)
        assertEquals("frame", String(CryptoScheme.decryptSegment(key, unb64(seg.nonceBase64), seg.ciphertext)))
        // The first segment's evidence links back to ZERO_HASH and has no previous sequence.
        assertTrue(seg.evidence!!.contains("\nprev=${EvidenceSigner.ZERO_HASH}\nprevSeq=-\n"))
        // The ECDSA signature is checked over the evidence text's bytes, with the X.509-encoded
        // public key the stub holds for the device.
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(device.evidenceKey)))
            update(seg.evidence!!.toByteArray())
            verify(seg.evidenceSignature)
        })

        // The upload diagnostics go out with the device's report.
        DiagnosticsReporter.reportAsync(app)
        val report = await {
            synchronized(BackendStub.lock) { BackendStub.diagnostics.lastOrNull { it.deviceId == device.deviceId } }
        }
        assertEquals(1, JSONObject(report.payload).getInt("uploadedCount"))
        assertEquals("", JSONObject(report.payload).getString("lastUploadError"))
    }

    @Test
    fun cancelInWindowReachesBackendAsCancel_onceAlertedUploadsInstead() {
        val app = TestProcess.start()
        val device = logIn(app)
        allowSms(app, "+15550100")
        // A trusted contact who gave a key (the contact's own side, done at the stand-in).
        val contact = CryptoScheme.generateRecipientKeyPair()
        // inviteContact authenticates with the stored user token; the returned id locates the
        // stub's contact record.
        val invite = Prefs(app).run { BackendClient.inviteContact(backendUrl, userToken, "c${UUID.randomUUID()}@example.org") }
        synchronized(BackendStub.lock) {
            BackendStub.contacts.getValue(invite.trustedContactId).publicKeyBase64 = b64(contact.publicKey)
        }
        IncidentUploader.startIncident(app)
        // A PIN cancel within the default alert delay. The stub marks the incident cancelled, a
        // notice sealed to the contact's key says "cancelled", and the SMS contact gets the cancel
        // text.
        IncidentUploader.cancelByPin(location())

        val cancelled = incidentOf(device) { it.cancelled }
        // The notice opens with unwrapIncidentKey and the contact's key pair, so it is sealed the
        // same way incident keys are wrapped.
        val notice = CryptoScheme.unwrapIncidentKey(unb64(cancelled.notices.single().sealedBase64),
            contact.publicKey, contact.secretKey)
        assertEquals("cancelled", JSONObject(String(notice)).getString("type"))
        assertTrue(await { lastSms(app) }.parts.joinToString("").startsWith("Alarm cancelled, I am safe."))

        // With no alert delay the alert is raised at once: the cancel gets 409, the record goes up.
        IncidentUploader.startIncident(app, alertDelaySec = 0)
        IncidentUploader.enqueue(segment(app, "late"))
        IncidentUploader.cancelByPin(null)
        val uploaded = incidentOf(device) { it.ended }
        assertFalse(uploaded.cancelled)
        assertEquals(setOf(0), uploaded.segments.keys)
    }

    @Test
    fun alarmSmsGoesAtDeadlineAfterRecordingEndedEarly() {
        val app = TestProcess.start()
        val device = logIn(app)
        allowSms(app, "+15550100")
        // The recording ends before the 2 s delay, so no SMS is sent yet.
        IncidentUploader.startIncident(app, alertDelaySec = 2)
        IncidentUploader.reportLocation(location())
        IncidentUploader.endIncident()
        assertNull(lastSms(app))

        // The SMS still goes out once the delay passes, even though the recording is already over.
        val sms = await { lastSms(app) }
        assertEquals("+15550100", sms.destinationAddress)
        // With the location reported before the recording ended.
        assertTrue(sms.parts.joinToString("").contains("mlat=41.71513&mlon=44.82710"))
        // The incident also ends at the stub.
        incidentOf(device) { it.ended }
    }

    // ── Rules the queue rests on ─────────────────────────────────────────

    @Test
    fun wrongPinRaisesAlertAndSmsAtOnce() {
        val app = TestProcess.start()
        val device = logIn(app)
        allowSms(app, "+15550100")
        // alertNow skips the delay: the stub marks the incident alerted, and the SMS text starts
        // with ALARM.
        IncidentUploader.startIncident(app)
        IncidentUploader.alertNow()
        incidentOf(device) { it.alerted }
        assertTrue(await { lastSms(app) }.parts.joinToString("").startsWith("ALARM"))
    }

    @Test
    fun signedChainLinksUploadedSegmentsAndSkipsMissingOne() {
        val app = TestProcess.start()
        val device = logIn(app)
        IncidentUploader.startIncident(app)
        awaitEvidenceKey(app)
        IncidentUploader.enqueue(segment(app, "a"))
        // This file is never written, so sequence 1 has nothing to upload.
        IncidentUploader.enqueue(File(app.cacheDir, "gone.mp4"))
        IncidentUploader.enqueue(segment(app, "c"))
        IncidentUploader.endIncident()

        val incident = incidentOf(device) { it.ended }
        // Only sequences 0 and 2 reach the stub. Segment 2's prev is the SHA-256 hex of segment
        // 0's evidence text, with prevSeq 0, so the chain links across the missing sequence.
        assertEquals(setOf(0, 2), incident.segments.keys)
        val first = incident.segments.getValue(0).evidence!!
        assertTrue(incident.segments.getValue(2).evidence!!
            .contains("\nprev=${EvidenceSigner.sha256Hex(first.toByteArray())}\nprevSeq=0\n"))
    }

    @Test
    fun refusedUploadShowsErrorAndEnqueuesBackstop() {
        val app = TestProcess.start()
        BackendStub.start()
        // The stub knows neither token, so every request is refused with 401.
        Prefs(app).apply { userToken = "unknown"; deviceToken = "unknown" }
        IncidentUploader.startIncident(app)

        // The stored error is the app's own text for 401.
        await { Prefs(app).lastUploadError.takeIf { it == app.getString(R.string.error_http_401) } }
        // A single unique work item named recourse-outbox is left in the ENQUEUED state.
        val work = await {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("recourse-outbox").get().singleOrNull()
        }
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun offlineCancelSendsSmsThenDropsRecord() {
        // No stub is started and no tokens are set. The cancel SMS still goes out, saying the
        // location is unknown, and the outbox directory under filesDir ends up empty.
        val app = TestProcess.start()
        allowSms(app, "+15550100")
        IncidentUploader.startIncident(app)
        IncidentUploader.cancelByPin(null)

        assertTrue(await { lastSms(app) }.parts.joinToString("").contains("Location unknown"))
        await { File(app.filesDir, "outbox").list()?.takeIf { it.isEmpty() } }
    }
}
