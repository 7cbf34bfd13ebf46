package com.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The payment gate: the client's bank cards, card payments of orders, tips and account refills,
 * and Google Pay transactions. Answers are {"code", "descr", "data"} as the main server's; the
 * signed-in phone goes in the auth header.
 */
public interface PaymentGateService {

    String AUTH = TaxophoneApiParamsKeeper.AUTH_HEADER;

    // ---- cards ----

    /** data = {"cards": [CardForStorage], "apply": bool}. */
    @GET("cards")
    Call<JsonObject> getClientCards(@Header(AUTH) String phone, @Query("client_id") int clientId,
                                    @Query("limit") long limit, @Query("sber_allowed") Boolean sberAllowed);

    /** data = {"cards": [CardForStorage]}: every card of the phone's clients. */
    @GET("cards/all")
    Call<JsonObject> getCards(@Header(AUTH) String phone, @Query("sber_allowed") boolean sberAllowed,
                              @Query("with_family") boolean withFamily, @Query("v2") Boolean v2);

    /** data = {"cards": [CardForStorage]}: the cards of the payment gate owner. */
    @GET("cards/owner")
    Call<JsonObject> getOwnerCards(@Header(AUTH) String phone, @Query("use_sbp") boolean useSbp,
                                   @Query("owner_id") String ownerId, @Query("family") boolean family,
                                   @Query("sber_allowed") Boolean sberAllowed);

    /** data = {"discounts": [Discount]} of the card or owner. */
    @GET("cards/discounts")
    Call<JsonObject> getDiscounts(@Header(AUTH) String phone, @Query("owner_id") String ownerId,
                                  @Query("sber_allowed") boolean sberAllowed);

    /** Body: {"card": CardForGate, "deeplink", "sber", "positive"}; data = the bound CardForGate. */
    @POST("cards/bind")
    Call<JsonObject> bindCard(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"card": CardForGate, "deeplink"}; data = CardForStorage. */
    @POST("cards/add")
    Call<JsonObject> addCard(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"card_id"}. */
    @POST("cards/delete")
    Call<JsonObject> deleteCard(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"card_id", "sbp"}: the card may pay for the family account. */
    @POST("cards/family")
    Call<JsonObject> setFamilyAvailable(@Header(AUTH) String phone, @Body JsonObject body);

    /** data = {"gates": [String]}: the gates cards can be bound through. */
    @GET("gates")
    Call<JsonObject> getGates(@Header(AUTH) String phone);

    // ---- payments ----

    /**
     * Body: {"kind": "order"|"order_sum"|"card_sum"|"refill"|"tips", "order_id", "owner_id"?,
     * "card_id"?, "sum"?, "promo"?, "entrance"?, "time"?}; data = the payment (CardPayment,
     * CashlessTransaction or TipsTransaction by kind).
     */
    @POST("payments")
    Call<JsonObject> pay(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: {"payment_id", "confirmation"}; data = CardPayment. */
    @POST("payments/confirm")
    Call<JsonObject> confirmPayment(@Header(AUTH) String phone, @Body JsonObject body);

    /** data = the payment with that id (CardPayment, CashlessTransaction or TipsTransaction). */
    @GET("payments/state")
    Call<JsonObject> getPayment(@Header(AUTH) String phone, @Query("payment_id") String paymentId,
                                @Query("order_id") String orderId);

    /** Body: {"order_id", "bonus", "cash", "cashless", "card", "state_load", "confirmed"}. */
    @POST("payments/sums")
    Call<JsonObject> sendPaymentSums(@Header(AUTH) String phone, @Body JsonObject body);

    /** data = DeviceInfo of the device id. */
    @GET("device")
    Call<JsonObject> getDeviceInfo(@Header(AUTH) String phone, @Query("uid") String uid);

    /** Body: CreateInvoiceParam {"client_id", "amount"}: an invoice to refill the account. */
    @POST("invoices")
    Call<JsonObject> createInvoice(@Header(AUTH) String phone, @Body JsonObject body);

    // ---- Google Pay / SberPay ----

    /** Body: GpayTransactionCreationParams; data = GpayTransaction. */
    @POST("gpay/transactions")
    Call<JsonObject> createGpayTransaction(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: GpayTransactionUpdateParams; data = {"updated": bool}. */
    @POST("gpay/transactions/update")
    Call<JsonObject> updateGpayTransaction(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: GpayTransactionUpdateParams; data = {"paid": bool}. */
    @POST("gpay/transactions/check")
    Call<JsonObject> checkGpayTransaction(@Header(AUTH) String phone, @Body JsonObject body);

    /** Body: GpayRefillTransactionParams plus "deeplink" and "update"; data = CashlessTransaction. */
    @POST("gpay/refill")
    Call<JsonObject> refillWithGpay(@Header(AUTH) String phone, @Body JsonObject body);
}
