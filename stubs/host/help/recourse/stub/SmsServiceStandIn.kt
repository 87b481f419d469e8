/*
 * Stand-in for the phone's SMS service ("isms"), which Robolectric lacks: SmsManager.divideMessage
 * asks it for the preferred subscription and whether SMS go over IMS. It answers subscription 1
 * and no IMS; what is sent is kept by Robolectric's ShadowSmsManager.
 */
package help.recourse.stub

import com.android.internal.telephony.ISms
import com.android.internal.telephony.ISmsImplBase
import org.robolectric.shadows.ShadowServiceManager

object SmsServiceStandIn {
    /** Registers the service with Robolectric's service manager; calling again is harmless. */
    fun install() = ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISmsImplBase() {
        override fun getPreferredSmsSubscription() = 1
        override fun isImsSmsSupportedForSubscriber(subId: Int) = false
    })
}
