package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server to add a client to, or take it from, a family account: the owner invites a person by phone (and
 * name), or takes the member client_id out of it (family_client_id 0).
 */
public class ChangeFamilyAccountRequest {

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("family_client_id")
    private Integer familyClientId;

    @SerializedName("phone")
    private String phone;

    @SerializedName("name")
    private String name;

    /** The owner's invitation of the person with this phone. */
    public ChangeFamilyAccountRequest(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    /** The client's move to the family account familyClientId (0: out of the family). */
    public ChangeFamilyAccountRequest(int clientId, int familyClientId) {
        this.clientId = clientId;
        this.familyClientId = familyClientId;
    }
}
