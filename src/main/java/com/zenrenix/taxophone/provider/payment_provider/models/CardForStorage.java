package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A bank card (or SBP / SberPay account) the client bound to the payment gate. */
@Keep
public class CardForStorage extends CommonCard {

    @SerializedName("card_id")
    private String cardId;
    /** The masked number, e.g. "4111 11** **** 1111". */
    @SerializedName("number")
    private String number;
    @SerializedName("brand")
    private String brand;
    @SerializedName("is_sbp")
    private boolean sbp;
    @SerializedName("is_sber_pay")
    private boolean sberPayCard;
    @SerializedName("family_available")
    private boolean familyAvailable;

    public String getCardId() {
        return cardId;
    }

    public String getNumber() {
        return number;
    }

    /** The last four digits with a mark before them. */
    public String getTruncatedNumber() {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() <= 4 ? number : "\u2022\u2022 " + digits.substring(digits.length() - 4);
    }

    public boolean isBrandVisa() {
        return "visa".equalsIgnoreCase(brand);
    }

    public boolean isBrandMasterCard() {
        return "mastercard".equalsIgnoreCase(brand);
    }

    public boolean isSbp() {
        return sbp;
    }

    public boolean isSberPayCard() {
        return sberPayCard;
    }

    /** A plain bank card: neither an SBP nor a SberPay account. */
    public boolean isSimpleCard() {
        return !sbp && !sberPayCard;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }
}
