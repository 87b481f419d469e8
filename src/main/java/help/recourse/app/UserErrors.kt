/*
 * Turns a thrown error into a localized user message. A LocalizedException passes its own message
 * through (empty if null), a BackendClient.ApiException is chosen by its status code, an
 * IOException gets the network text, and anything else shows its simple class name. The first
 * matching branch wins.
 */
package help.recourse.app

import android.content.Context
import java.io.IOException

/**
 * Uebersetzt technische Fehler in verstehbare, lokalisierte Nutzertexte aus
 * strings.xml.
 */
fun Context.userErrorText(error: Throwable): String = when (error) {
    is LocalizedException -> error.message.orEmpty()
    is BackendClient.ApiException -> when (val code = error.code) {
        // Six codes have their own text. Otherwise 503 gets the shared 5xx text, and 418 falls to
        // the else branch with the code inserted.
        400 -> getString(R.string.error_http_400)
        401 -> getString(R.string.error_http_401)
        403 -> getString(R.string.error_http_403)
        404 -> getString(R.string.error_http_404)
        409 -> getString(R.string.error_http_409)
        429 -> getString(R.string.error_http_429)
        in 500..599 -> getString(R.string.error_http_5xx)
        else -> getString(R.string.error_http_other, code)
    }
    is IOException -> getString(R.string.error_network)
    else -> getString(R.string.error_unexpected, error.javaClass.simpleName)
}
