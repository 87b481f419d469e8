package help.recourse.app

import help.recourse.app.UploadTestKit.logIn
import help.recourse.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvidenceSignerTest {
    @Test
    fun registersAttestedKeyOncePerDeviceToken() {
        val app = TestProcess.start()
        val device = logIn(app)
        val prefs = Prefs(app)
        // The stub device's chainValid and keyFingerprint are read right after this call, so
        // registration must reach the stub before ensureRegistered returns true.
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertTrue(device.chainValid)
        assertEquals(device.keyFingerprint, prefs.evidenceKeyFingerprint)
        assertEquals("", prefs.lastEvidenceError)

        // The same token keeps the key; another device token registers a new one.
        val first = prefs.evidenceKeyFingerprint
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertEquals(first, prefs.evidenceKeyFingerprint)
        // logIn makes a fresh account and device and overwrites both stored tokens, so the next
        // call sees a device token it has no key for.
        val other = logIn(app)
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertNotEquals(first, prefs.evidenceKeyFingerprint)
        assertEquals(other.keyFingerprint, prefs.evidenceKeyFingerprint)
    }

    @Test
    fun failedReRegistrationLeavesNothingToSign() {
        val app = TestProcess.start()
        logIn(app)
        assertTrue(EvidenceSigner.ensureRegistered(app))
        // A new device token, whose device is gone once the new key was made for its challenge.
        val device = logIn(app)
        var registered = true
        // Registration runs on its own thread so the test can remove the device between the stub
        // issuing the challenge and the app sending back the new key.
        val registering = Thread { registered = EvidenceSigner.ensureRegistered(app) }.apply { start() }
        // The block gives a value only once the stub has issued a challenge to this device. At
        // that moment it removes the device under the stub's lock, so the registration's next
        // request finds no device.
        until { synchronized(BackendStub.lock) { device.challenge?.let { BackendStub.devices.remove(device.deviceId) } } }
        registering.join()
        assertFalse(registered)
        // The key registered for the first device token is not used as a fallback: with the
        // re-registration failed, sign returns null.
        assertNull(EvidenceSigner.sign(app, "i1", 0, byteArrayOf(1), 0, EvidenceSigner.ZERO_HASH, null))
    }
}
