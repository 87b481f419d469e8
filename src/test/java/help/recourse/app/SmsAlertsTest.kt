/*
 * Checks SmsAlerts under Robolectric. It covers how phone numbers are cleaned up, the exact
 * wording of an alarm text with its location and time, and that sending only reaches contacts once
 * SMS is allowed and contacts are saved.
 */
package help.recourse.app

import help.recourse.app.UploadTestKit.allowSms
import help.recourse.app.UploadTestKit.location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsAlertsTest {
    @Test
    fun phoneNumbersAndTextRules() {
        val app = TestProcess.start()
        assertEquals("+79123456789", SmsAlerts.normalizePhone(" +7 (912) 345-67-89"))
        assertEquals("89123456789", SmsAlerts.normalizePhone("8 912 345-67-89"))
        // Input this short gives null, not a shortened number.
        assertNull(SmsAlerts.normalizePhone("12-34"))
        assertEquals("ALARM: I may be in danger. Location: https://www.openstreetmap.org/?mlat=41.71513" +
            "&mlon=44.82710#map=17/41.71513/44.82710 (accuracy 12 m). Time: 2023-11-14 22:13:20 UTC",
            SmsAlerts.text(app, SmsAlerts.Kind.ALARM, location(), 1_700_000_000_000))
    }

    @Test
    fun sendsOnlyWithPermissionAndContacts() {
        val app = TestProcess.start()
        SmsAlerts.save(app, listOf(SmsAlerts.Contact("Ann", "+15550100")))
        // A saved contact alone sends nothing. send returns 0 until allowSms has run for that
        // number.
        assertEquals(0, SmsAlerts.send(app, SmsAlerts.Kind.ALARM, null))
        allowSms(app, "+15550100")
        assertEquals(1, SmsAlerts.send(app, SmsAlerts.Kind.ALARM, null))
        // Saving an empty list replaces the contacts, so the same allowed setup then reaches no
        // one.
        SmsAlerts.save(app, emptyList())
        assertEquals(0, SmsAlerts.send(app, SmsAlerts.Kind.ALARM, null))
    }
}
