/*
 * Narrows incoming broadcasts to SMS Retriever results and forwards each one to a single Listener.
 * The listener is a plain nullable field, so a result that arrives before setListener, or after
 * null is set, is dropped.
 */
package sms

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS User Consent broadcast: hands on the consent intent when a message came, or
 * reports the timeout.
 */
class SmsReceiver : SmsListener() {

    interface Listener {
        fun onConsentIntent(intent: Intent?)

        fun onTimeout()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Another action, missing extras or an EXTRA_STATUS that is not a Status all end the
        // handling without telling the listener.
        if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        // Status codes other than SUCCESS and TIMEOUT reach no callback.
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS ->
                listener?.onConsentIntent(extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT))
            CommonStatusCodes.TIMEOUT -> listener?.onTimeout()
        }
    }
}
