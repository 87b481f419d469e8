/*
 * Signs the user in with Google through Credential Manager and returns the issued ID token with
 * the credential id as email. signIn builds a request holding a single sign-in-with-Google option
 * keyed by the web client id, waits for Credential Manager's answer on the calling thread, then
 * accepts only a Google ID token credential; each failure reaches the caller as
 * GoogleSignInException with a localized message.
 */
package help.recourse.app

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.runBlocking

object GoogleAuthHelper {

    // Web OAuth client id — used as serverClientId so Google issues an ID Token
    // for the backend.
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    // Android OAuth client id.
    const val ANDROID_CLIENT_ID = "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com"

    fun signIn(activity: Activity): Result {
        // Stops before any request is built when the web client id is blank.
        if (WEB_CLIENT_ID.isBlank()) {
            throw GoogleSignInException(activity.getString(R.string.google_error_not_configured))
        }

        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build()

        val credentialManager = CredentialManager.create(activity)
        // runBlocking holds the calling thread until getCredential returns or throws, so signIn
        // stays synchronous for its caller.
        val response = runBlocking {
            try {
                credentialManager.getCredential(
                    context = activity,
                    request = request,
                )
            } catch (e: GetCredentialException) {
                // The original GetCredentialException is kept as the cause.
                throw GoogleSignInException(activity.getString(R.string.google_error_failed, e.message), e)
            }
        }

        val credential = response.credential
        // Any other credential kind is rejected, because only a custom credential of the Google ID
        // token type can be parsed by createFrom below.
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw GoogleSignInException(activity.getString(R.string.google_error_unexpected_credential))
        }

        val googleCred = GoogleIdTokenCredential.createFrom(credential.data)

        return Result(
            idToken = googleCred.idToken,
            email = googleCred.id,
        )
    }

    data class Result(val idToken: String, val email: String)

    class GoogleSignInException(message: String, cause: Throwable? = null) :
        LocalizedException(message, cause)
}
