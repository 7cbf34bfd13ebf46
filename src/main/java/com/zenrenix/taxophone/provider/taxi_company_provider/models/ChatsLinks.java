/*
 * Holds the taxi company's contact links as read by Gson: eight chat fields, each under its JSON
 * key, plus phone, site and mail. isEmpty reports whether every chat link is null or empty. Phone,
 * site and mail do not count, so an object that has only a phone still reports empty.
 */
package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChatsLinks {

    @Expose
    @SerializedName("vk")
    private String vkChat;

    @Expose
    @SerializedName("viber")
    private String viberChat;

    @Expose
    @SerializedName("telegram")
    private String telegramChat;

    @Expose
    @SerializedName("whats_app")
    private String whatsAppChat;

    @Expose
    @SerializedName("facebook")
    private String facebookChat;

    @Expose
    @SerializedName("instagram")
    private String instagramChat;

    @Expose
    @SerializedName("max")
    private String max;

    @Expose
    @SerializedName("ok")
    private String okChat;

    private String phone;
    private String site;
    private String mail;

    public String getFacebookChat() {
        return facebookChat;
    }

    public String getInstagramChat() {
        return instagramChat;
    }

    public String getMail() {
        return mail;
    }

    public String getMax() {
        return max;
    }

    public String getOkChat() {
        return okChat;
    }

    public String getPhone() {
        return phone;
    }

    public String getSite() {
        return site;
    }

    public String getTelegramChat() {
        return telegramChat;
    }

    public String getViberChat() {
        return viberChat;
    }

    public String getVkChat() {
        return vkChat;
    }

    public String getWhatsAppChat() {
        return whatsAppChat;
    }

    /**
     * Empty strings count as missing. For example, a telegram value of "" with all the other chats
     * null still gives true.
     */
    public boolean isEmpty() {
        return (viberChat == null || viberChat.isEmpty()) &&
                (whatsAppChat == null || whatsAppChat.isEmpty()) &&
                (telegramChat == null || telegramChat.isEmpty()) &&
                (vkChat == null || vkChat.isEmpty()) &&
                (instagramChat == null || instagramChat.isEmpty()) &&
                (facebookChat == null || facebookChat.isEmpty()) &&
                (max == null || max.isEmpty()) &&
                (okChat == null || okChat.isEmpty());
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
