/*
 * Stand-in for Google sign-in on the device (Google Play services' credential provider), which
 * can't be had here. The Credential Manager finds it the way it finds an OEM provider, through a
 * service entry that the host adds to the installed app's package info (install()), on a device
 * whose framework credential service is off. For a Google
 * sign-in request it answers with a Google ID token credential for the account the host names
 * (-Drecourse.google.account=e-mail); the token is an unsigned JWT that the backend stand-in
 * accepts. Without an account it answers "no credential", as a device without one does.
 */
package help.recourse.stub

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val email = System.getProperty("recourse.google.account").orEmpty()
        executor.execute {
            if (option == null || email.isBlank()) {
                callback.onError(NoCredentialException("no Google account on this device"))
            } else {
                val token = idToken(option.serverClientId, email)
                callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential(email, token, null, null, null, null, null)))
            }
        }
    }

    /** `header.payload.` with {"alg":"none"}: what a Google ID token says, without Google's signature. */
    private fun idToken(audience: String, email: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val sub = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", sub).put("email", email)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        return b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(payload.toString().toByteArray()) + "."
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** Registers the provider with the installed app, as Play services' manifest entry would. */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            if (info.services.orEmpty().any { it.name == GoogleSignInStandIn::class.java.name }) return
            info.services = (info.services ?: emptyArray<ServiceInfo>()) + ServiceInfo().apply {
                name = GoogleSignInStandIn::class.java.name
                packageName = context.packageName
                applicationInfo = info.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            }
        }
    }
}
