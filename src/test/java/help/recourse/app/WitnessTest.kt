package help.recourse.app

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import help.recourse.stub.BackendStub
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WitnessTest {
    /**
     * This is the latest dialog shown by any screen, or null before any. Tests tell a new dialog
     * from an old one by identity, with !==.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * This is the short code, as two groups of three digits, that both sides must show equal. It
     * throws if the message holds none.
     */
    private fun AlertDialog.code() = Regex("\\d{3} \\d{3}").find(message())!!.value
    private fun AlertDialog.press() = getButton(BUTTON_POSITIVE).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * With a link, the screen opens on a VIEW intent of that URI, as a tapped invite link would.
     * The controller comes back created and started only, not resumed.
     */
    private fun screen(link: String? = null) = buildActivity(WitnessesActivity::class.java,
        link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).create().start()

    /** The QR code a dialog shows, read back as a scanner would. */
    private fun AlertDialog.qr(): String {
        // The QR image is the first child of the dialog's custom view frame.
        val image = findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ImageView
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row with stride equal to the width, which is the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // A drawn code, not a photo: read as such (the photo search misses about 1 in 50 codes).
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** Answers the scanner the screen just opened with [text]. */
    private fun scan(screen: Activity, text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // The button opened the scanner for a result. That request is answered with the text as
        // the scan result extra, then the looper is idled so the screen handles it.
        val asked = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun linkPairingThroughTheScreen() {
        val app = TestProcess.start()
        val two = TwoInstalls(app)
        two.login()
        Witnesses.setMyName(app, "Alice")
        val inviter = screen().get()
        inviter.findViewById<View>(R.id.btnInviteLink).performClick()
        // Sharing goes through a chooser, so the shared text is inside the started activity's
        // EXTRA_INTENT.
        val shared = until { shadowOf(inviter).nextStartedActivity }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Regex("https://\\S+").find(shared)!!.value
        assertTrue(link.startsWith(BuildConfig.INVITE_URL + "#"))

        two.be("B")
        Witnesses.setMyName(app, "Bob")
        // B opens the link. The first dialog asks about Alice's invite, and pressing it leads in
        // the background to a second dialog showing the code.
        screen(link)
        val ask = dialog()!!
        assertTrue(ask.message().contains("Alice"))
        ask.press()
        val sas = until { dialog()?.takeIf { it !== ask } }
        // B already holds Alice as a ward, but it stays unconfirmed until A confirms.
        assertFalse(Witnesses.wards(app).single().confirmed)

        // The inviter's screen finds the response by polling and shows the same code.
        two.be("A")
        // A fully set-up A screen polls the backend for B's response and raises a request dialog
        // naming Bob.
        buildActivity(WitnessesActivity::class.java).setup()
        val request = until { dialog()?.takeIf { it.message().contains("Bob") } }
        assertEquals(sas.code(), request.code())
        request.press()
        until { toast() == app.getString(R.string.witness_added, "Bob") }
        assertEquals("Bob", Witnesses.witnesses(app).single().name)

        two.be("B")
        // Back as B, checkConfirmations returns true once it picks up A's confirmation, and the
        // ward is then marked confirmed.
        assertTrue(Witnesses.checkConfirmations(app))
        assertTrue(Witnesses.wards(app).single().confirmed)
    }

    @Test
    fun qrPairingThroughScans() {
        val app = TestProcess.start()
        val two = TwoInstalls(app)
        Witnesses.setMyName(app, "Alice")
        val inviter = screen().get()
        inviter.findViewById<View>(R.id.btnInviteQr).performClick()
        val shown = until { dialog() }

        two.be("B")
        Witnesses.setMyName(app, "Bob")
        val invitee = screen().get()
        invitee.findViewById<View>(R.id.btnScanInvite).performClick()
        scan(invitee, shown.qr())
        val ask = dialog()!!
        ask.press()
        val sas = until { dialog()?.takeIf { it !== ask } }
        // Unlike the link route, B's ward is confirmed right after scanning.
        assertTrue(Witnesses.wards(app).single().confirmed)

        two.be("A")
        // Pressing the invite dialog's button starts the scanner, which scan then answers with B's
        // response QR.
        shown.press()
        scan(inviter, sas.qr())
        val request = dialog()!!
        assertEquals(sas.code(), request.code())
        request.press()
        assertEquals("Bob", until { Witnesses.witnesses(app).singleOrNull() }.name)
    }

    @Test
    fun inviteRules() {
        val app = TestProcess.start()
        val two = TwoInstalls(app)
        // Inviting needs a name (typed in the screen, trimmed), and a link needs the device signed in.
        val controller = screen()
        val inviter = controller.get()
        inviter.findViewById<View>(R.id.btnInviteLink).performClick()
        assertEquals(app.getString(R.string.error_need_name), toast())
        inviter.findViewById<EditText>(R.id.myName).setText(" Alice ")
        assertEquals("Alice", Witnesses.myName(app))
        inviter.findViewById<View>(R.id.btnInviteLink).performClick()
        assertEquals(app.getString(R.string.error_invite_need_login), toast())

        // Opening one's own invite, or a malformed one, is refused.
        val own = Witnesses.createInvite(app, InviteProtocol.MODE_QR)
        // newIntent delivers each link to the already open screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.INVITE_URL + "#" + own)))
        assertEquals(app.getString(R.string.error_invite_own), toast())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.INVITE_URL + "#x")))
        assertEquals(app.getString(R.string.error_invite_invalid), toast())
        val bytes = Base64.getUrlDecoder().decode(own)
        fun code(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        // Refused payloads are: not base64, cut to 49 bytes, and first or second byte set to 2.
        // Each bad string doubles as the assertion message.
        for (bad in listOf("%%", code(bytes.copyOf(49)), code(bytes.clone().also { it[0] = 2 }),
            code(bytes.clone().also { it[1] = 2 }))) assertNull(bad, InviteProtocol.decode(bad))

        // Names are cut: the invite's to 48 UTF-8 bytes on a code point, a response's to 64 characters.
        val star = InviteProtocol.Invite(1, ByteArray(16), ByteArray(32), "a".repeat(47) + "\uD83C\uDF1F")
        assertEquals("a".repeat(47), InviteProtocol.decode(InviteProtocol.encode(star))!!.ownerName)
        two.be("B")
        Witnesses.setMyName(app, "b".repeat(100))
        val response = Witnesses.accept(app, InviteProtocol.decode(own)!!).responseQr!!
        two.be("A")
        // The 100 'b's come back as 64 characters.
        assertEquals(64, Witnesses.requestFromQr(app, response)!!.name.length)

        // An expired invite is dropped here, and refused by the backend there.
        Vault.update(app) { it.getJSONArray("invites").getJSONObject(0).put("expiresAt", 0) }
        assertNull(Witnesses.requestFromQr(app, response))
        two.login()
        val link = BuildConfig.INVITE_URL + "#" + Witnesses.createInvite(app, InviteProtocol.MODE_LINK)
        val tag = InviteProtocol.tag(InviteProtocol.decode(link)!!.secret)
        synchronized(BackendStub.lock) {
            BackendStub.invites[tag] = BackendStub.Invite(tag, BackendStub.invites[tag]!!.deviceId, 0)
        }
        two.be("B")
        screen(link)
        dialog()!!.press()
        until { toast() == app.getString(R.string.error_invite_gone) }
        // B's only ward is the one from the QR accept above, so the refused link added none.
        assertEquals(1, Witnesses.wards(app).size)
    }

    @Test
    fun removeWitnessAndWardFromTheLists() {
        val app = TestProcess.start()
        val two = TwoInstalls(app)
        // This leaves A with Bob as witness and B with Alice as ward, ending as A.
        two.pairByQr()
        // Taps the row [name] in the screen's [list], confirms, and sees the list show [empty].
        fun remove(list: Int, name: String, empty: Int) {
            // A new set-up screen is built per call, so its rows come from the vault swapped in at
            // that moment.
            val rows = buildActivity(WitnessesActivity::class.java).setup().get().findViewById<LinearLayout>(list)!!
            rows.children.single { (it as TextView).text == name }.performClick()
            dialog()!!.press()
            // Removal finishes in the background. An emptied list shows a single row holding the
            // empty-list string.
            until { rows.children.map { (it as TextView).text.toString() }.toList() == listOf(app.getString(empty)) }
        }
        remove(R.id.witnessList, "Bob", R.string.witnesses_mine_empty)
        assertTrue(Witnesses.witnesses(app).isEmpty())
        two.be("B")
        remove(R.id.wardList, "Alice", R.string.wards_empty)
        assertTrue(Witnesses.wards(app).isEmpty())
    }
}
