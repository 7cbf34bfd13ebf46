package com.zenrenix.taxophone.provider.auth_provider.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** A document the client has to accept to sign in (terms, privacy policy), with its link. */
@Keep
data class UserAgreement(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("accepted") var accepted: Boolean = false
) {
    constructor(other: UserAgreement) : this(other.id, other.title, other.url, other.accepted)

    /** The same flag under the name the agreement screens use (isAccepted() from Java). */
    var isAccepted: Boolean
        get() = accepted
        @JvmName("assignAccepted")
        set(value) {
            accepted = value
        }
}
