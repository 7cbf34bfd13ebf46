package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The frame of a server answer: code 0 and "result": "success" in the data for a done action. */
@Keep
public class ResponseBase {

    @Keep
    static class ResultData {
        @SerializedName("result")
        String result;
    }

    @SerializedName("code")
    protected int code;
    @SerializedName("data")
    private ResultData data;

    public boolean isResultSuccess() {
        return code == 0 && data != null && "success".equals(data.result);
    }
}
