/*
 * Resolves which client the balance screen shows. A non-negative id is looked up in the client
 * repository, and any negative id, such as -1, yields the repository's current client. The
 * repository and the other fields are filled by the app component while the object is built, so
 * getClient relies on that injection having run.
 */
package com.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthManager
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import logging.ErrorLogger
import push.PushMessageHandler

/** Finds the client for the balance screen in the client repository. */
class BalanceDetailRouterImpl(private val context: Context) : BalanceDetailRouter {

    @JvmField var analytics: Analytics? = null
    @JvmField var authManager: AuthManager? = null
    @JvmField var clientInfoRepository: ClientInfoRepository? = null
    @JvmField var errorLogger: ErrorLogger? = null
    @JvmField var pushMessageHandler: PushMessageHandler? = null

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectBalanceDetailBinder(this)
    }

    override fun getClient(clientId: Int): ClientInfo? {
        // The !! throws when injection left the repository null; a null found by either lookup is
        // passed through unchanged.
        val repository = clientInfoRepository!!
        // For example, 0 looks up client 0, while -1 or -5 both return currentClient.
        return if (clientId >= 0) repository.findClientById(clientId) else repository.currentClient
    }
}
