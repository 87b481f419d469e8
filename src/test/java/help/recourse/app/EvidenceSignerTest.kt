package help.recourse.app

import help.recourse.app.UploadTestKit.logIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertTrue(device.chainValid)
        assertEquals(device.keyFingerprint, prefs.evidenceKeyFingerprint)
        assertEquals("", prefs.lastEvidenceError)

        // The same token keeps the key; another device token registers a new one.
        val first = prefs.evidenceKeyFingerprint
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertEquals(first, prefs.evidenceKeyFingerprint)
        val other = logIn(app)
        assertTrue(EvidenceSigner.ensureRegistered(app))
        assertNotEquals(first, prefs.evidenceKeyFingerprint)
        assertEquals(other.keyFingerprint, prefs.evidenceKeyFingerprint)
    }
}
