package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.annotations.SerializedName;

/** Asks the server to add the client to, or take it from, a family account. */
public class ChangeFamilyAccountRequest {

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("family_client_id")
    private int familyClientId;
}
