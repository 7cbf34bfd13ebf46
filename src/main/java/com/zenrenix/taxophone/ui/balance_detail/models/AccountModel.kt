/*
 * Holds one account's id, type, name, balance value and whether that balance is shown; account
 * name and kind default to null.
 */
package com.zenrenix.taxophone.ui.balance_detail.models

import androidx.annotation.Keep

data class AccountModel(
    val id: Int,
    val type: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean,
    val accountName: String? = null,
    val accountKind: Int? = null
) {
    @Keep
    enum class Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY,
        ADDITIONAL
    }
}
