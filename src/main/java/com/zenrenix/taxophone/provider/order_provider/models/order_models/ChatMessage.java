/*
 * Carries one chat message between client and driver, mapped by Gson from the JSON keys on its
 * fields. The enums give the allowed sender and status strings, and setters let code fill the id,
 * time, parties and status after a message is built from its text.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One message of the chat between client and driver. */
@Keep
public class ChatMessage {

    /**
     * Gson maps client and driver to these constants, and a value not listed here reads as null.
     */
    public enum SenderType {
        @SerializedName("client")
        CLIENT,
        @SerializedName("driver")
        DRIVER
    }

    public enum Status {
        @SerializedName("sending")
        SENDING,
        @SerializedName("sent")
        SENT
    }

    @SerializedName("id")
    private int id;
    @SerializedName("text")
    private String text;
    @SerializedName("time")
    private String time;
    @SerializedName("sender_type")
    private SenderType senderType;
    @SerializedName("receiver_type")
    private SenderType receiverType;
    /**
     * Messages built in code start as sent until setStatus changes them.
     */
    @SerializedName("status")
    private Status status = Status.SENT;

    /**
     * Only the text is set here. The id stays 0, and time, sender and receiver stay null until
     * their setters run.
     */
    public ChatMessage(String text) {
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
