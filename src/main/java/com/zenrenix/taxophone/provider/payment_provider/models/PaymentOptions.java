package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.payments.PaymentManager;

/**
 * How the client pays for the order being made or followed: the payment type, the split of the
 * total between bonus, cash, cashless and card, the card used, the auction price per crew type and
 * the state of the automatic payment and of the card hold the server reports.
 */
public class PaymentOptions {

    public static final String TYPE_CASH = "cash";
    public static final String TYPE_CASHLESS = "cashless";
    public static final String TYPE_CASHLESS_N_CASH = "cashless_n_cash";
    public static final String TYPE_CARD = "card";
    public static final String TYPE_GOOGLE_PAY = "gPay";
    public static final String TYPE_QR = "qr";
    public static final String TYPE_SBP = "sbp";
    public static final String TYPE_SBER = "sber";

    private static final String STATE_SUCCESS = "success";
    private static final String STATE_FAILED = "failed";
    private static final String STATE_WAITING_CONFIRM = "waiting_confirm";
    private static final String STATE_INSUFFICIENT = "insufficient";

    /** Card data handed to a wallet payment (the wallet's card description). */
    public static class GpayCardInfo {
        public String cardDetails;
    }

    /** The card Google Pay paid with, as its details are shown. */
    protected GpayCardInfo gPayCardInfo;

    public GpayCardInfo getgPayCardInfo() {
        return gPayCardInfo;
    }

    public void setgPayCardInfo(GpayCardInfo gPayCardInfo) {
        this.gPayCardInfo = gPayCardInfo;
    }

    protected String paymentType = TYPE_CASH;
    protected String useCardId;
    protected String selectedCardId;
    protected double cashSum;
    protected double cashlessSum;
    protected double cardSum;
    protected double bonusSum;
    protected double cardCommission;
    /** The bonus part after it was fitted to the trip; set by the payment manager. */
    protected Double correctedBonusSum;
    protected boolean useBonus;
    protected boolean useBonusMax;
    protected boolean useImplicitBonuses;
    protected String promoName;
    protected boolean cashSumChanged;
    protected boolean cashlessSumChanged;
    protected boolean cardSumChanged;
    protected boolean bonusSumChanged;
    protected boolean paymentTypeChanged;
    protected final Map<Integer, Boolean> auctionByCrewType = new HashMap<>();
    protected final Map<Integer, Double> auctionCostByCrewType = new HashMap<>();
    private final Map<Integer, String> paymentTypeByClient = new HashMap<>();
    private String autoPaymentState;
    private String holdState;
    private boolean holdUsed;
    private String clientName;
    private GpayTransaction gPayTransaction;
    private String gPayToken;
    private DeviceInfo deviceInfo;

    public PaymentOptions() {
    }

    /** A copy of other's choice and sums (not of its server states). */
    protected PaymentOptions(PaymentOptions other) {
        paymentType = other.paymentType;
        useCardId = other.useCardId;
        selectedCardId = other.selectedCardId;
        cashSum = other.cashSum;
        cashlessSum = other.cashlessSum;
        cardSum = other.cardSum;
        bonusSum = other.bonusSum;
        cardCommission = other.cardCommission;
        useBonus = other.useBonus;
        useBonusMax = other.useBonusMax;
        useImplicitBonuses = other.useImplicitBonuses;
        promoName = other.promoName;
    }

    // --- payment type ---

    public String getCurrentPaymentType() {
        return paymentType;
    }

    private void setType(String type) {
        if (!type.equals(paymentType)) {
            paymentTypeChanged = true;
        }
        paymentType = type;
    }

    public boolean useCash() {
        return TYPE_CASH.equals(paymentType);
    }

    public boolean useCashless() {
        return TYPE_CASHLESS.equals(paymentType);
    }

    public boolean useCashlessAndCash() {
        return TYPE_CASHLESS_N_CASH.equals(paymentType);
    }

    public boolean useCard() {
        return TYPE_CARD.equals(paymentType);
    }

    /** True when the card with this id is the one paid with. */
    public boolean useCard(String cardId) {
        return useCard() && cardId != null && cardId.equals(useCardId);
    }

    public boolean useGooglePay() {
        return TYPE_GOOGLE_PAY.equals(paymentType);
    }

    public boolean useQR() {
        return TYPE_QR.equals(paymentType);
    }

    public boolean useSbpPay() {
        return TYPE_SBP.equals(paymentType);
    }

    public boolean useSberPay() {
        return TYPE_SBER.equals(paymentType);
    }

    public void setUseCash() {
        setType(TYPE_CASH);
    }

    public void setUseCashless() {
        setType(TYPE_CASHLESS);
    }

    public void setUseQR() {
        setType(TYPE_QR);
    }

    public void setUseGooglePay() {
        setType(TYPE_GOOGLE_PAY);
    }

    public void setUseCard(String cardId) {
        setType(TYPE_CARD);
        useCardId = cardId;
        selectedCardId = cardId;
    }

    /** Pays the order with this card (an SBP account for the order). */
    public void setUseCard(String cardId, String orderId) {
        setUseCard(cardId);
    }

    public String getUseCard() {
        return useCard() ? useCardId : null;
    }

    public void setSelectedCardId(String cardId) {
        selectedCardId = cardId;
    }

    public boolean isCardPaymentSystem() {
        return useCard();
    }

    public boolean isGooglePaymentSystem() {
        return useGooglePay();
    }

    public boolean isQrPaymentSystem() {
        return useQR();
    }

    public boolean isSbpPaymentSystem() {
        return useSbpPay();
    }

    public boolean isSberPaymentSystem() {
        return useSberPay();
    }

    /** Paying with a bank card bound to the gate. */
    public boolean isClientUseBankCard() {
        return useCard() && useCardId != null && !useCardId.isEmpty();
    }

    /** Cashless is taken implicitly: the client pays from the account without choosing it. */
    public boolean isCashlessImplicit() {
        return useCashless() && cashlessSum > 0 && !cashlessSumChanged;
    }

    public void setPaymentTypeChanged() {
        paymentTypeChanged = true;
    }

    public void setPaymentTypeUnChanged() {
        paymentTypeChanged = false;
    }

    /** The bank card paid with, among the stored ones; null when none is used. */
    public CardForStorage getUsedBankCard() {
        return findCard(PaymentManager.getInstance().getStoredCards(), useCard() ? useCardId : null);
    }

    /**
     * The family account's card used: among the cards of the account's owner (entityId), the one
     * chosen for the account (accountId), else the one selected here.
     */
    public CardForStorage getUsedFamilyBankCard(String entityId, String accountId) {
        PaymentManager manager = PaymentManager.getInstance();
        String cardId = manager.getSelectedCardId(Integer.parseInt(accountId));
        if (cardId == null) {
            cardId = selectedCardId != null ? selectedCardId : useCardId;
        }
        return findCard(manager.getOwnerCards(entityId), cardId);
    }

    private static CardForStorage findCard(List cards, String cardId) {
        if (cards == null || cardId == null) {
            return null;
        }
        for (Object item : cards) {
            if (item instanceof CardForStorage && cardId.equals(((CardForStorage) item).getCardId())) {
                return (CardForStorage) item;
            }
        }
        return null;
    }

    // --- sums ---

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    public double getBonusSum() {
        return useBonus ? bonusSum : 0.0;
    }

    public void setBonusSum(double bonusSum) {
        if (Double.compare(this.bonusSum, bonusSum) != 0) {
            bonusSumChanged = true;
        }
        this.bonusSum = bonusSum;
    }

    /** The whole trip: every part of the split together. */
    public double getTotalSum() {
        return cashSum + cashlessSum + cardSum + getBonusSum();
    }

    /** The bonus part fitted to the trip: as set, else the bonus sum (never below 0). */
    public double getCorrectedBonusSum() {
        return Math.max(0.0, correctedBonusSum != null ? correctedBonusSum : getBonusSum());
    }

    public void setCorrectedBonusSum(double correctedBonusSum) {
        this.correctedBonusSum = correctedBonusSum;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public void updateCommission(double commission) {
        this.cardCommission = Math.max(commission, 0.0);
    }

    public void setCashSumChanged() {
        cashSumChanged = true;
    }

    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
    }

    public void setCardSumChanged() {
        cardSumChanged = true;
    }

    public boolean isCashSumChanged() {
        return cashSumChanged;
    }

    public boolean isCashlessSumChanged() {
        return cashlessSumChanged;
    }

    public boolean isCardSumChanged() {
        return cardSumChanged;
    }

    public boolean isBonusSumChanged() {
        return bonusSumChanged;
    }

    public boolean isSumChanged() {
        return cashSumChanged || cashlessSumChanged || cardSumChanged;
    }

    public void dropChangeFlags() {
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
        bonusSumChanged = false;
        paymentTypeChanged = false;
    }

    /** Puts the whole trip (less the bonus) on the current payment type. */
    public void setWholeTripSumForCurrentPaymentType() {
        double rest = cashSum + cashlessSum + cardSum;
        cashSum = 0.0;
        cashlessSum = 0.0;
        cardSum = 0.0;
        if (useCard() || useGooglePay() || useSberPay() || useSbpPay() || useQR()) {
            cardSum = rest;
            cardSumChanged = true;
        } else if (useCashless()) {
            cashlessSum = rest;
            cashlessSumChanged = true;
        } else {
            cashSum = rest;
            cashSumChanged = true;
        }
    }

    // --- bonuses ---

    public boolean useBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        if (this.useBonus != useBonus) {
            bonusSumChanged = true;
        }
        this.useBonus = useBonus;
    }

    public void setUseBonusMax(boolean useBonusMax) {
        this.useBonusMax = useBonusMax;
    }

    /** Bonuses pay the whole trip: nothing is left for the other types. */
    public boolean useBonusForTripWholeAmount() {
        return useBonus && bonusSum > 0 && cashSum + cashlessSum + cardSum <= 0.0;
    }

    public boolean isUseImplicitBonuses() {
        return useImplicitBonuses;
    }

    public boolean isBonusParamExists() {
        return useBonus || bonusSum > 0 || useBonusMax;
    }

    public String getPromoName() {
        return promoName;
    }

    public void resetSelectedBonuses() {
        useBonus = false;
        useBonusMax = false;
        bonusSum = 0.0;
        correctedBonusSum = null;
        bonusSumChanged = true;
    }

    public void clearBonusOptionsParams() {
        resetSelectedBonuses();
        promoName = null;
        useImplicitBonuses = false;
    }

    /** A discount is shown when bonuses lower the price. */
    public boolean canShowDiscount() {
        return useBonus && bonusSum > 0;
    }

    // --- prices ---

    private double applyBonus(double price, double minPrice) {
        double result = price;
        if (useBonus && bonusSum > 0) {
            result = price - bonusSum;
        }
        return Math.max(Math.max(result, minPrice), 0.0);
    }

    public double getFinalPriceForCrewType(double price, double minPrice) {
        return applyBonus(price, minPrice);
    }

    /** For a crew type in an auction the auction price replaces the price. */
    public double getFinalPriceForCrewType(double price, double minPrice, CrewType type) {
        int id = type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : 0;
        double base = isAuction(id) && getAuctionCost(id) > 0 ? getAuctionCost(id) : price;
        return applyBonus(base, minPrice);
    }

    public double getFinalCrossedPriceForCrewType(double price, double minPrice, CrewType type) {
        return getFinalPriceForCrewType(price, minPrice, type);
    }

    public double getCombinedFinalPriceForCrewType(double price, double minPrice, CrewType type) {
        return getFinalPriceForCrewType(price, minPrice, type);
    }

    public double getFinalAuctionPrice(double price) {
        return applyBonus(price, 0.0);
    }

    public boolean isAuction(int crewTypeId) {
        Boolean auction = auctionByCrewType.get(crewTypeId);
        return auction != null && auction;
    }

    public void setAuction(boolean auction, int crewTypeId) {
        auctionByCrewType.put(crewTypeId, auction);
    }

    /** The price offered in the crew type's auction; 0 when none is set. */
    public double getAuctionCost(int crewTypeId) {
        Double cost = auctionCostByCrewType.get(crewTypeId);
        return cost != null ? cost : 0.0;
    }

    public void setAuctionCost(double cost, int crewTypeId) {
        auctionCostByCrewType.put(crewTypeId, Math.max(cost, 0.0));
    }

    public void reInitAuctionOptions() {
        auctionByCrewType.clear();
        auctionCostByCrewType.clear();
    }

    // --- server states ---

    /**
     * Takes the payment state the server reports for the order: bill is the JSON text of the
     * split and of the automatic-payment and hold states.
     */
    public void updateFromNewState(String bill, boolean autoPayment, String clientName) {
        this.clientName = clientName;
        if (bill == null || bill.isEmpty()) {
            return;
        }
        try {
            JsonElement element = JsonParser.parseString(bill);
            if (!element.isJsonObject()) {
                return;
            }
            JsonObject json = element.getAsJsonObject();
            if (json.has("cash_sum")) cashSum = json.get("cash_sum").getAsDouble();
            if (json.has("cashless_sum")) cashlessSum = json.get("cashless_sum").getAsDouble();
            if (json.has("card_sum")) cardSum = json.get("card_sum").getAsDouble();
            if (json.has("bonus_sum")) {
                bonusSum = json.get("bonus_sum").getAsDouble();
                useBonus = bonusSum > 0;
            }
            if (autoPayment && json.has("auto_payment_state")) {
                autoPaymentState = json.get("auto_payment_state").getAsString();
            }
            if (json.has("hold_state")) {
                holdState = json.get("hold_state").getAsString();
                holdUsed = true;
            }
        } catch (RuntimeException e) {
            // a bill that cannot be read leaves the options as they were
        }
    }

    public boolean autoPaymentStateIsSuccess() {
        return STATE_SUCCESS.equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsFailed() {
        return STATE_FAILED.equals(autoPaymentState);
    }

    public boolean autoPaymentStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(autoPaymentState);
    }

    public boolean autoPaymentHoldStateIsSuccess() {
        return STATE_SUCCESS.equals(holdState);
    }

    public boolean autoPaymentHoldStateIsFailed() {
        return STATE_FAILED.equals(holdState);
    }

    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return STATE_WAITING_CONFIRM.equals(holdState);
    }

    public boolean isHoldUsed() {
        return holdUsed;
    }

    /** The card hold did not cover the trip. */
    public boolean isHoldInsufficient() {
        return STATE_INSUFFICIENT.equals(holdState);
    }

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setGPayTransaction(GpayTransaction gPayTransaction) {
        this.gPayTransaction = gPayTransaction;
    }

    public void setgPayToken(String gPayToken) {
        this.gPayToken = gPayToken;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    // --- keeping and resetting ---

    /** Back to a fresh choice for a new order, keeping the card chosen and the device. */
    public void update() {
        partialReInit();
        paymentType = TYPE_CASH;
    }

    /** Drops the sums and states of the last order, keeping the payment type and card. */
    public void partialReInit() {
        cashSum = 0.0;
        cashlessSum = 0.0;
        cardSum = 0.0;
        cardCommission = 0.0;
        correctedBonusSum = null;
        autoPaymentState = null;
        holdState = null;
        holdUsed = false;
        gPayTransaction = null;
        gPayToken = null;
        dropChangeFlags();
    }

    /** Remembers the payment type chosen as the one of the current client. */
    public void reSaveSelectedPaymentTypes() {
        paymentTypeByClient.put(0, paymentType);
    }

    /** Forgets what was chosen for the client. */
    public void clearAllPaymentOptions(int clientId) {
        paymentTypeByClient.remove(clientId);
        selectedCardId = null;
    }

    /** Takes the choice made while editing an order. */
    public void updateFromEditState(PaymentOptionsForEdit edit) {
        if (edit == null) {
            return;
        }
        paymentType = edit.paymentType;
        useCardId = edit.useCardId;
        cashSum = edit.cashSum;
        cashlessSum = edit.cashlessSum;
        cardSum = edit.cardSum;
        bonusSum = edit.bonusSum;
        useBonus = edit.useBonus;
        cashSumChanged = edit.cashSumChanged;
        cashlessSumChanged = edit.cashlessSumChanged;
        cardSumChanged = edit.cardSumChanged;
        paymentTypeChanged = true;
    }

    /** True when the edit chose another payment type or card. */
    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        if (edit == null) {
            return false;
        }
        boolean sameType = paymentType == null ? edit.paymentType == null : paymentType.equals(edit.paymentType);
        boolean sameCard = useCardId == null ? edit.useCardId == null : useCardId.equals(edit.useCardId);
        return !sameType || !sameCard || useBonus != edit.useBonus;
    }
}
