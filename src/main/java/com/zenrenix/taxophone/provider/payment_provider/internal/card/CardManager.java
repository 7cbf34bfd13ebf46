/*
 * Wraps the payment gate's card endpoints. Each method builds a request for the signed-in phone,
 * sends it through PaymentGateClient.data, and maps the returned data to model objects with one
 * shared Gson. Reads tolerate missing fields by falling back to empty objects and lists. A failed
 * request or nonzero answer code surfaces as IOException, except in deleteCard, which rethrows it
 * unchecked.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.Discount;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/** The client's bank cards on the payment gate: listing, binding, adding, deleting. */
public final class CardManager {

    /**
     * Shared by every static method here; a Gson instance can be used from several threads at
     * once.
     */
    private static final Gson GSON = new Gson();

    private CardManager() {
    }

    /**
     * Null or non-object data becomes an empty object, so the later has() checks simply find
     * nothing.
     */
    private static JsonObject object(JsonElement data) {
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /**
     * A missing or non-array field yields an empty list. Otherwise each element is turned into
     * type separately, keeping the server's order.
     */
    private static <T> List<T> list(JsonObject data, String name, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (data.has(name) && data.get(name).isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray(name)) {
                result.add(GSON.fromJson(element, type));
            }
        }
        return result;
    }

    /** The client's cards (at most limit) and whether the payment method is to be chosen from them. */
    public static Pair<List<CardForStorage>, Boolean> getClientCards(int clientId, long limit, Boolean sberAllowed) throws IOException {
        JsonObject data = object(PaymentGateClient.data(PaymentGateClient.service()
                .getClientCards(PaymentGateClient.phone(), clientId, limit, sberAllowed)));
        // A missing "apply" counts as false.
        boolean apply = data.has("apply") && data.get("apply").getAsBoolean();
        return new Pair<>(list(data, "cards", CardForStorage.class), apply);
    }

    /**
     * Parses the same "cards" array as getClientCards, without the apply flag.
     */
    public static List<CardForStorage> getCards(boolean sberAllowed, boolean withFamily, Boolean v2) throws IOException {
        JsonObject data = object(PaymentGateClient.data(PaymentGateClient.service()
                .getCards(PaymentGateClient.phone(), sberAllowed, withFamily, v2)));
        return list(data, "cards", CardForStorage.class);
    }

    public static List<CardForStorage> getOwnerCards(boolean useSbp, String ownerId, boolean family, Boolean sberAllowed) throws IOException {
        JsonObject data = object(PaymentGateClient.data(PaymentGateClient.service()
                .getOwnerCards(PaymentGateClient.phone(), useSbp, ownerId, family, sberAllowed)));
        return list(data, "cards", CardForStorage.class);
    }

    /**
     * Reads the "discounts" array in the same way the card methods read "cards".
     */
    public static List<Discount> getDiscounts(String ownerId, boolean sberAllowed) throws IOException {
        JsonObject data = object(PaymentGateClient.data(PaymentGateClient.service()
                .getDiscounts(PaymentGateClient.phone(), ownerId, sberAllowed)));
        return list(data, "discounts", Discount.class);
    }

    /** Binds the card the gate authorised; positive/sber choose the bank app flows. */
    public static CommonCard bindCard(CardForGate card, boolean positive, boolean sber, String deeplink) throws IOException {
        // The card is sent as a nested JSON object, with the two flags and the deeplink beside it.
        JsonObject body = new JsonObject();
        body.add("card", GSON.toJsonTree(card));
        body.addProperty("positive", positive);
        body.addProperty("sber", sber);
        body.addProperty("deeplink", deeplink);
        // The answer's data is parsed as CardForGate and returned through the CommonCard return
        // type.
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service().bindCard(PaymentGateClient.phone(), body)), CardForGate.class);
    }

    public static CardForStorage addCard(CardForGate card, String deeplink) throws IOException {
        JsonObject body = new JsonObject();
        body.add("card", GSON.toJsonTree(card));
        body.addProperty("deeplink", deeplink);
        // The answer's data is parsed here as CardForStorage.
        return GSON.fromJson(PaymentGateClient.data(PaymentGateClient.service().addCard(PaymentGateClient.phone(), body)), CardForStorage.class);
    }

    /** Deletes the card; a failed connection is rethrown unchecked, as the callers expect. */
    public static Boolean deleteCard(String cardId) {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        try {
            // The data element is ignored; reaching the next line means the server answered with
            // code 0.
            PaymentGateClient.data(PaymentGateClient.service().deleteCard(PaymentGateClient.phone(), body));
            return Boolean.TRUE;
        } catch (IOException e) {
            // UncheckedIOException keeps the original IOException, with its code message, as the
            // cause.
            throw new UncheckedIOException(e);
        }
    }

    public static Boolean setFamilyAvailable(String cardId, boolean sbp) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        body.addProperty("sbp", sbp);
        // Returns TRUE only after a code-0 answer; any failure propagates as IOException instead.
        PaymentGateClient.data(PaymentGateClient.service().setFamilyAvailable(PaymentGateClient.phone(), body));
        return Boolean.TRUE;
    }
}
