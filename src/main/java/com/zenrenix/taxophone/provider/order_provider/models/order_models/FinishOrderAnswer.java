package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One of the fixed answers a client can tick when finishing an order (by its text's resource). */
@Keep
public class FinishOrderAnswer {

    @SerializedName("title")
    private int title;
    private transient boolean selected;

    public FinishOrderAnswer(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FinishOrderAnswer && ((FinishOrderAnswer) o).title == title;
    }

    @Override
    public int hashCode() {
        return title;
    }
}
