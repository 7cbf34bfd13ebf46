package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

/**
 * One entry of a client's account history. The history is asked for per account kind.
 */
@Keep
public class AccountHistoryItem {

    /** The account whose history is asked for; its name is what the server is sent. */
    @Keep
    public enum AccountKind {
        CASHLESS,
        BONUS
    }
}
