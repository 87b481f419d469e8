package help.recourse.app

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.io.File

/**
 * The device's own JSON store in app-private storage: name, witnesses, wards, invites, alarms,
 * the feed cursor and this device's X25519 identity.
 */
object Vault {
    private const val FILE = "vault.json"

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    @Synchronized
    fun read(context: Context): JSONObject =
        runCatching { JSONObject(file(context).readText()) }.getOrElse { JSONObject() }

    /** Changes the stored object under one lock, saves it and returns what [change] returned. */
    @Synchronized
    fun <T> update(context: Context, change: (JSONObject) -> T): T {
        val root = read(context)
        val result = change(root)
        val target = file(context)
        val tmp = File(target.parentFile, "$FILE.tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
        return result
    }

    /** This device's X25519 pair, made on first use and kept in the vault. */
    fun identity(context: Context): CryptoScheme.KeyPair = update(context) { root ->
        root.optJSONObject("identity")?.let {
            return@update CryptoScheme.KeyPair(
                Base64.decode(it.getString("pk"), Base64.NO_WRAP),
                Base64.decode(it.getString("sk"), Base64.NO_WRAP),
            )
        }
        CryptoScheme.generateRecipientKeyPair().also {
            root.put("identity", JSONObject()
                .put("pk", Base64.encodeToString(it.publicKey, Base64.NO_WRAP))
                .put("sk", Base64.encodeToString(it.secretKey, Base64.NO_WRAP)))
        }
    }
}
