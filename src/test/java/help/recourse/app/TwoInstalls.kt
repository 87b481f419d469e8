package help.recourse.app

import android.app.Application
import android.os.Looper
import help.recourse.stub.BackendStub
import java.io.File
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Two installs of the app, "A" and "B", taking turns on one test's storage: each keeps its own
 * vault file and device token, swapped in by [be]. Starts as A, with the backend stand-in up.
 */
class TwoInstalls(private val app: Application) {
    private val saved = mutableMapOf<String, Pair<String?, String>>()
    private var current = "A"
    private val vault = File(app.filesDir, "vault.json")

    init { BackendStub.start() }

    fun be(who: String) {
        val prefs = Prefs(app)
        saved[current] = synchronized(Vault) { vault.takeIf { it.exists() }?.readText() } to prefs.deviceToken
        val (text, token) = saved[who] ?: (null to "")
        // Under the vault's own lock, so the alarm feed's background writes land on one side.
        synchronized(Vault) { if (text == null) vault.delete() else vault.writeText(text) }
        prefs.deviceToken = token
        current = who
    }

    /** Signs the current install in with a new account and device, as the settings screen does. */
    fun login() {
        val url = BuildConfig.BACKEND_URL
        val user = BackendClient.register(url, "${UUID.randomUUID()}@test.example", "password1")
        Prefs(app).userToken = user.token
        Prefs(app).deviceToken = BackendClient.registerDevice(url, user.token, "test").token
    }

    /** A (Alice) invites B (Bob) by QR through the real classes; ends as A. */
    fun pairByQr() {
        Witnesses.setMyName(app, "Alice")
        val invite = InviteProtocol.decode(Witnesses.createInvite(app, InviteProtocol.MODE_QR))!!
        be("B")
        Witnesses.setMyName(app, "Bob")
        val response = Witnesses.accept(app, invite).responseQr!!
        be("A")
        Witnesses.confirm(app, Witnesses.requestFromQr(app, response)!!)
    }
}

/** Runs the main looper until [value] gives neither null nor false (20 s at most). */
fun <T : Any> until(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
