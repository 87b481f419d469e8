package help.recourse.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun boots() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Recourse", a.getString(R.string.app_name))
        println("SODIUM " + CryptoScheme.generateRecipientKeyPair().publicKey.size)
    }
}
