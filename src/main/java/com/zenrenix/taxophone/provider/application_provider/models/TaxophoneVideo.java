package com.zenrenix.taxophone.provider.application_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * One splash video from the video settings: the name of the raw resource that holds it.
 */
public class TaxophoneVideo {

    @SerializedName("file_name")
    private String fileName;

    public String getFileName() {
        return fileName;
    }
}
