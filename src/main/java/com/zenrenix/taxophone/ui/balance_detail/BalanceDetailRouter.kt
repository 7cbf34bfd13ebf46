package com.zenrenix.taxophone.ui.balance_detail

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo

/** Where the balance screen gets the client whose account it shows. */
interface BalanceDetailRouter {

    /** The client with the id, or the current client for -1; null when unknown. */
    fun getClient(clientId: Int): ClientInfo?
}
