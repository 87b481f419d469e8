/*
 * Drives pairing between two installs from one screen. An invite starts in invite and goes out as
 * a shared link or a QR dialog. The reply comes back through the poll runnable or a scanned
 * response, and both paths end in showRequest, where the owner compares the short code and then
 * confirms or rejects. The other side enters through openLink or a scan, passes the checks in
 * offer, and accept then shows its own short code, with a response QR when the accepted invite
 * carries one. Each of these flows ends in refresh, which rebuilds the three lists. The poll runs
 * only between onResume and onPause.
 */
package help.recourse.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import help.recourse.app.databinding.ActivityWitnessesBinding

/**
 * The witnesses screen: my name, inviting a witness by link or QR code, accepting an invite
 * (scanned, or opened as a link), the short-code check on both sides, the lists of witnesses and
 * wards, and the alarms received from wards. While resumed it polls for responses to link invites
 * and for confirmations of pending wards.
 */
class WitnessesActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate before any listener, poll or refresh can reach it.
     */
    private lateinit var b: ActivityWitnessesBinding
    /**
     * Main-looper handler, so poll runs on the UI thread, and its callback can touch views and
     * post the next run there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read by the poll's completion callback. A check still running at onPause finishes, but it
     * does not post another run once this is false.
     */
    private var resumed = false
    /**
     * Guards against overlapping checks. If onResume posts poll while an earlier check is still in
     * flight, the new run returns at once, and the in-flight one reschedules when it completes.
     */
    private var polling = false

    /** Tags of the invites whose request dialog was already shown, so a poll shows it once. */
    private val shownRequests = mutableSetOf<String>()

    /**
     * Registered while the activity is being constructed, as the result API requires. A cancelled
     * scan yields null contents, so nothing happens.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::scanned)
    }

    private val poll = object : Runnable {
        override fun run() {
            // A run that arrives while a check is in flight is dropped rather than queued.
            if (polling) return
            polling = true
            // The background work is given the application context, not the activity.
            val app = applicationContext
            inBackground({
                // The value passed on is the list from checkInvites. checkConfirmations runs after
                // it, and its own result is discarded.
                Witnesses.checkInvites(app).also { Witnesses.checkConfirmations(app) }
            }) { result ->
                polling = false
                // On failure getOrNull gives null, so no dialog appears, but refresh and
                // rescheduling still happen, and polling carries on after errors.
                result.getOrNull()?.forEach(::showRequest)
                refresh()
                // Reposts itself every POLL_MS, which is 5 seconds, for as long as the screen
                // stays resumed.
                if (resumed) handler.postDelayed(this, POLL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityWitnessesBinding.inflate(layoutInflater)
        setContentView(b.root)
        setTitle(R.string.witnesses_title)
        b.myName.setText(Witnesses.myName(this))
        b.myName.doAfterTextChanged { Witnesses.setMyName(this, it.toString()) }
        b.btnInviteLink.setOnClickListener { invite(InviteProtocol.MODE_LINK) }
        b.btnInviteQr.setOnClickListener { invite(InviteProtocol.MODE_QR) }
        b.btnScanInvite.setOnClickListener { scan() }
        // Only on first creation, so a recreated activity does not offer the same link again.
        // Later links arrive through onNewIntent.
        if (savedInstanceState == null) openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // A device that watches over someone needs the alarm feed even without the key service.
        if (Witnesses.wards(this).isNotEmpty()) Alarms.schedule(this)
        refresh()
        // Posted rather than run directly. The first check therefore happens right after resume,
        // and the later ones follow from the runnable's own repost.
        handler.post(poll)
    }

    override fun onPause() {
        resumed = false
        // Clears any pending repost. A check already running is not cancelled; resumed being false
        // keeps it from posting again.
        handler.removeCallbacks(poll)
        super.onPause()
    }

    private fun openLink(intent: Intent?) {
        // Only VIEW intents count, and the whole URI string goes to offer, which decides through
        // InviteProtocol.decode whether it is an invite.
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let(::offer)
    }

    private fun scan() = scanner.launch(ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(getString(R.string.scan_prompt))
        .setBeepEnabled(false))

    /** A scanned code: the response to one of my QR invites, or someone's invite. */
    private fun scanned(text: String) {
        // Any text without the response prefix is treated as an invite. Returning offer's Unit
        // result ends the method.
        if (!text.startsWith(InviteProtocol.RESPONSE_SCHEME)) return offer(text)
        // A response that requestFromQr cannot match gives null and the unknown-response toast.
        Witnesses.requestFromQr(this, text)?.let(::showRequest)
            ?: toast(getString(R.string.error_response_unknown))
    }

    // --- Inviting --------------------------------------------------------------------------------

    private fun invite(mode: Int) {
        // Both modes refuse to start while the name is blank or only whitespace.
        if (Witnesses.myName(this).isBlank()) return toast(getString(R.string.error_need_name))
        // Only link invites also need a device token; QR invites can be created without one.
        if (mode == InviteProtocol.MODE_LINK && Prefs(this).deviceToken.isBlank()) {
            return toast(getString(R.string.error_invite_need_login))
        }
        // On success the result is the invite code. refresh runs first so the pending-invite row
        // is there before the share sheet or QR dialog opens.
        inBackground({ Witnesses.createInvite(this, mode) }) { result ->
            result.onFailure { toast(userErrorText(it)) }.onSuccess { code ->
                refresh()
                if (mode == InviteProtocol.MODE_LINK) share(code) else showInviteQr(code)
            }
        }
    }

    private fun share(code: String) {
        // The code goes after a '#' on INVITE_URL; code "abc" gives INVITE_URL#abc inside the
        // share text.
        val text = getString(R.string.invite_share_text, BuildConfig.INVITE_URL + "#" + code)
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    private fun showInviteQr(code: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.invite_qr_title)
            .setMessage(R.string.invite_qr_message)
            .setView(qrView(code))
            .setPositiveButton(R.string.btn_scan_response) { _, _ -> scan() }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }

    private fun qrView(text: String): ImageView {
        // 280 dp in pixels, so at density 2.0 the bitmap is 560 by 560.
        val size = (280 * resources.displayMetrics.density).toInt()
        return ImageView(this).apply {
            setImageBitmap(BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size))
        }
    }

    /** A response to one of my invites: the code is compared, then confirmed or rejected. */
    private fun showRequest(request: Witnesses.Request) {
        // The secret's tag is the dedupe key, so the same request from a later poll or a scan is
        // not shown twice. The set lives only as long as this activity instance and is never
        // cleared.
        if (!shownRequests.add(InviteProtocol.tag(request.secret))) return
        // Not cancelable, so the dialog closes only through confirm or reject.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.request_title)
            .setMessage(getString(R.string.request_message, request.name, InviteProtocol.spaced(request.sas)))
            .setCancelable(false)
            .setPositiveButton(R.string.btn_confirm) { _, _ ->
                inBackground({ Witnesses.confirm(this, request) }) {
                    toast(getString(R.string.witness_added, request.name))
                    refresh()
                }
            }
            .setNegativeButton(R.string.btn_reject) { _, _ ->
                inBackground({ Witnesses.reject(this, request) }) { refresh() }
            }
            .show()
    }

    // --- Accepting -------------------------------------------------------------------------------

    private fun offer(text: String) {
        // Text that decode rejects (null) gets the invalid-invite toast and goes no further.
        val invite = InviteProtocol.decode(text) ?: return toast(getString(R.string.error_invite_invalid))
        // Public keys are compared by content, so an invite created on this device is refused.
        if (invite.ownerPublicKey.contentEquals(Vault.identity(this).publicKey)) {
            return toast(getString(R.string.error_invite_own))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.accept_title)
            .setMessage(getString(R.string.accept_message, invite.ownerName))
            .setPositiveButton(R.string.btn_confirm) { _, _ -> accept(invite) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun accept(invite: InviteProtocol.Invite) {
        // On failure, the relay message and the not-delivered case get the same toast.
        inBackground({ Witnesses.accept(this, invite) }) { result ->
            // Refused by the relay (gone, expired) or not delivered at all.
            result.onFailure { toast(getString(R.string.error_invite_gone)) }.onSuccess { accepted ->
                Alarms.schedule(this)
                refresh()
                val code = InviteProtocol.spaced(accepted.sas)
                val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.sas_title)
                    .setPositiveButton(R.string.btn_close, null)
                // A QR invite supplies responseQr, which is shown for the inviter to scan back. A
                // link invite has none, and the message alone is shown.
                accepted.responseQr?.let {
                    dialog.setMessage(getString(R.string.sas_message_qr, code)).setView(qrView(it))
                } ?: dialog.setMessage(getString(R.string.sas_message_link, code))
                dialog.show()
            }
        }
    }

    // --- Lists -----------------------------------------------------------------------------------

    private fun refresh() {
        // Each list is emptied before it is rebuilt, so repeated refreshes do not pile up rows.
        b.witnessList.removeAllViews()
        val witnesses = Witnesses.witnesses(this)
        val invites = Witnesses.pendingInvites(this)
        // The placeholder appears only when there are neither witnesses nor pending invites, and
        // it has no click action.
        if (witnesses.isEmpty() && invites.isEmpty()) row(b.witnessList, getString(R.string.witnesses_mine_empty))
        witnesses.forEach { p -> row(b.witnessList, p.name) { remove(p, R.string.remove_witness_title) } }
        // Each pending invite shows its expiry time, and tapping the row offers to revoke it.
        invites.forEach { i -> row(b.witnessList, getString(R.string.invite_pending_row, dateTime(i.expiresAt))) { revoke(i) } }

        b.wardList.removeAllViews()
        val wards = Witnesses.wards(this)
        if (wards.isEmpty()) row(b.wardList, getString(R.string.wards_empty))
        wards.forEach { p ->
            val text = if (p.confirmed) p.name else getString(R.string.ward_pending_row, p.name)
            row(b.wardList, text) { remove(p, R.string.remove_ward_title) }
        }

        b.alarmList.removeAllViews()
        val alarms = Alarms.list(this)
        // The header is hidden when there are no alarms; the GONE and VISIBLE constants come from
        // View through TextView.
        b.alarmsHeader.visibility = if (alarms.isEmpty()) TextView.GONE else TextView.VISIBLE
        alarms.forEach { a ->
            val text = if (a.cancelled) getString(R.string.alarm_row_cancelled, a.ownerName, dateTime(a.cancelledAt))
            else getString(R.string.alarm_row_alert, a.ownerName, dateTime(a.startedAt))
            row(b.alarmList, text) {
                // The row opens AlarmActivity with only the incident id as extra.
                startActivity(Intent(this, AlarmActivity::class.java).putExtra(Alarms.EXTRA_INCIDENT, a.incidentId))
            }
        }
    }

    private fun row(list: LinearLayout, text: String, onClick: (() -> Unit)? = null) {
        list.addView(TextView(this, null, 0, R.style.RowLabel).apply {
            this.text = text
            gravity = Gravity.CENTER_VERTICAL
            // 48 dp minimum height, so at density 3.0 a row is at least 144 pixels tall.
            minHeight = (48 * resources.displayMetrics.density).toInt()
            // A listener is set only when onClick is given, so placeholder rows stay inert.
            onClick?.let { click -> setOnClickListener { click() } }
        }, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The title resource doubles as the selector. remove_witness_title removes a witness, and any
     * other title removes a ward.
     */
    private fun remove(person: Witnesses.Person, title: Int) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(getString(R.string.remove_person_message, person.name))
            .setPositiveButton(R.string.btn_remove) { _, _ ->
                if (title == R.string.remove_witness_title) Witnesses.removeWitness(this, person.publicKey)
                else Witnesses.removeWard(this, person.publicKey)
                // The removal runs on the main thread, before the lists are rebuilt.
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The lists refresh after the revoke call whatever its result.
     */
    private fun revoke(invite: Witnesses.PendingInvite) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.invite_revoke_title)
            .setPositiveButton(R.string.btn_revoke) { _, _ ->
                inBackground({ Witnesses.revokeInvite(this, invite) }) { refresh() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private companion object {
        /**
         * Delay between polls while resumed.
         */
        const val POLL_MS = 5_000L
    }
}
