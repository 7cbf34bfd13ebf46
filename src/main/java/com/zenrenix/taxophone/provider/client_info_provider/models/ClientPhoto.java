package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A client's profile photo as kept on the server: the picture (Base64 text), its hash and the time
 * it was taken, for one client id.
 */
@Keep
public class ClientPhoto {

    @SerializedName("client_id")
    private int clientId;
    @SerializedName("photo")
    private String clientPhoto;
    @SerializedName("hash")
    private String clientPhotoHash;
    @SerializedName("time")
    private String clientPhotoTime;

    public ClientPhoto() {
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getClientPhoto() {
        return clientPhoto;
    }

    public void setClientPhoto(String clientPhoto) {
        this.clientPhoto = clientPhoto;
    }

    public String getClientPhotoHash() {
        return clientPhotoHash;
    }

    public void setClientPhotoHash(String clientPhotoHash) {
        this.clientPhotoHash = clientPhotoHash;
    }

    public String getClientPhotoTime() {
        return clientPhotoTime;
    }

    public void setClientPhotoTime(String clientPhotoTime) {
        this.clientPhotoTime = clientPhotoTime;
    }

    /** A photo is usable when it carries a picture and the time it was taken. */
    public boolean isValid() {
        return clientPhoto != null && !clientPhoto.isEmpty()
                && clientPhotoTime != null && !clientPhotoTime.isEmpty();
    }
}
