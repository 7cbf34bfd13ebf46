package com.zenrenix.taxophone.ui.auth.models

import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * What the client has entered on the sign-in and profile screens so far. Every change makes a new
 * copy; the whole of it is saved as JSON text between starts.
 */
@Keep
data class AuthParams(
    val phone: String = "",
    val login: String = "",
    val password: String = "",
    val code: String = "",
    val authToken: String? = null,
    val countryCode: String = "",
    val name: String = "",
    val mail: String = "",
    val bDay: String = "",
    val isMailConfirmed: Boolean = false,
    val subscribed: Boolean = false,
    val policyAccepted: Boolean = false,
    val isSaved: Boolean = false
) {
    /** A mail counts as validated once its confirmation came. */
    val mailValidated: Boolean
        get() = isMailConfirmed

    /** The mail as the server takes it. */
    val mailForRequest: String
        get() = mail.trim().lowercase()

    /** Nothing entered yet. */
    fun isEmpty(): Boolean =
        phone.isEmpty() && login.isEmpty() && password.isEmpty() && name.isEmpty() && mail.isEmpty() && bDay.isEmpty()

    /** Something entered beyond the phone's country prefix. */
    fun isNotEmpty(prefix: String?): Boolean =
        (phone.isNotEmpty() && phone != prefix) || login.isNotEmpty() || name.isNotEmpty() || mail.isNotEmpty() ||
            bDay.isNotEmpty()

    /** True when the profile fields differ from those of other (the client's saved ones). */
    fun isEdited(other: AuthParams?): Boolean =
        other == null || name != other.name || mail != other.mail || bDay != other.bDay

    fun toSerialize(): String = Gson().toJson(this)

    companion object {
        /** Reads params saved with toSerialize; empty text gives empty params. */
        fun parse(text: String?): AuthParams =
            if (text.isNullOrEmpty()) AuthParams() else Gson().fromJson(text, AuthParams::class.java) ?: AuthParams()
    }

}
