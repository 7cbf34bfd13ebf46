/*
 * Keeps payment state in one private SharedPreferences file. Each static method opens the file and
 * writes with apply(), which changes memory at once and saves to disk later. Client entries use
 * keys of the form "client_<id>_...", order entries begin with "order_<id>_", and the set of paid
 * order ids has a key of its own. Order entries are removed by scanning every stored key for that
 * prefix, so every order key has to be built through orderKey or shownKey.
 */
package paymentstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is kept between starts about payments: each client's chosen way to pay and card, and for
 * each order its card payment (id, state), tips, whether the check and receipt were shown, and
 * whether it was paid.
 */
public final class PaymentPreferences {

    private static final String PREFS = "payment_preferences";

    private static final String DEFAULT_TYPE = "default_payment_type";
    private static final String GPAY_TRANSACTION = "gpay_transaction";
    private static final String PAYMENT_DATA = "payment_data";
    private static final String CASHLESS_CONFIRMED = "cashless_confirmed";
    private static final String PAID_ORDERS = "paid_orders";

    /**
     * These are the three values stored under an order's payment_state key. One key holds the
     * current state, so each setter replaces the previous one.
     */
    private static final String STATE_STARTED = "started";
    private static final String STATE_COMPLETED = "completed";
    private static final String STATE_CANCELLED = "cancelled";

    private PaymentPreferences() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The id is taken as Object, so a long and its text give the same key: orderKey("payment_id",
     * 42L) gives "order_42_payment_id".
     */
    private static String orderKey(String name, Object orderId) {
        return "order_" + orderId + "_" + name;
    }

    /**
     * A caller-chosen key goes between the id and the name. shownKey("check", "42", "a") gives
     * "order_42_a_check", which starts with the order's prefix and ends with the name.
     */
    private static String shownKey(String name, String orderId, String key) {
        return "order_" + orderId + "_" + key + "_" + name;
    }

    // ---- each client's choice ----

    public static String getPaymentType(int clientId) {
        return prefs().getString("client_" + clientId + "_type", null);
    }

    /** The client's stored type, "" when none is stored. */
    public static String getClientPaymentType(int clientId) {
        // This reads the same key as getPaymentType. Only the default for a missing entry differs:
        // null there, "" here.
        return prefs().getString("client_" + clientId + "_type", "");
    }

    /** The type chosen last; "cash" until one is chosen. */
    public static String getDefaultPaymentType() {
        return prefs().getString(DEFAULT_TYPE, "cash");
    }

    public static void setPaymentType(String type, int clientId) {
        // One edit writes both the client's type and the shared default, so getDefaultPaymentType
        // returns the type that any client chose last.
        prefs().edit().putString("client_" + clientId + "_type", type).putString(DEFAULT_TYPE, type).apply();
    }

    public static void removePaymentType(int clientId) {
        // Only the client's key is removed; the shared default keeps its value.
        prefs().edit().remove("client_" + clientId + "_type").apply();
    }

    /**
     * The id comes as text here, while setCardId takes an int. Concatenation gives the same key
     * either way: 7 and "7" both give "client_7_card".
     */
    public static String getCardId(String clientId) {
        return prefs().getString("client_" + clientId + "_card", null);
    }

    public static void setCardId(String cardId, int clientId) {
        prefs().edit().putString("client_" + clientId + "_card", cardId).apply();
    }

    public static void removeCardId(String clientId) {
        prefs().edit().remove("client_" + clientId + "_card").apply();
    }

    /** Drops every client's and order's reference to the card. */
    public static void removeCard(String cardId) {
        if (cardId == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        // The "_card" suffix matches both client keys, "client_<id>_card", and order keys built by
        // shownKey("card", ...). Values are compared as text, ignoring case.
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if ((entry.getKey().endsWith("_card")) && cardId.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                editor.remove(entry.getKey());
            }
        }
        // All removals go into one editor, which is applied once after the scan.
        editor.apply();
    }

    public static String getOrderCardId(String orderId, String key) {
        return prefs().getString(shownKey("card", orderId, key), null);
    }

    // ---- an order's card payment ----

    public static String getPaymentId(long orderId) {
        return prefs().getString(orderKey("payment_id", orderId), null);
    }

    public static void savePaymentId(long orderId, String paymentId) {
        prefs().edit().putString(orderKey("payment_id", orderId), paymentId).apply();
    }

    public static void removePaymentId(long orderId) {
        prefs().edit().remove(orderKey("payment_id", orderId)).apply();
    }

    private static String getPaymentState(long orderId) {
        return prefs().getString(orderKey("payment_state", orderId), null);
    }

    private static void setPaymentState(long orderId, String state) {
        prefs().edit().putString(orderKey("payment_state", orderId), state).apply();
    }

    public static void setPaymentStarted(long orderId) {
        setPaymentState(orderId, STATE_STARTED);
    }

    public static void setPaymentCompleted(long orderId) {
        setPaymentState(orderId, STATE_COMPLETED);
    }

    public static void setPaymentCancelled(long orderId) {
        setPaymentState(orderId, STATE_CANCELLED);
    }

    public static void removePaymentResult(long orderId) {
        // Once the state is removed it reads null, so processing, pending and finished all report
        // false.
        prefs().edit().remove(orderKey("payment_state", orderId)).apply();
    }

    /** Started and not yet completed or cancelled. */
    public static boolean isPaymentProcessing(long orderId) {
        return STATE_STARTED.equals(getPaymentState(orderId));
    }

    /** Started, and the gate has given the payment an id that has not come to an end yet. */
    public static boolean isPaymentPending(long orderId) {
        return isPaymentProcessing(orderId) && getPaymentId(orderId) != null;
    }

    public static boolean isPaymentFinished(long orderId) {
        String state = getPaymentState(orderId);
        return STATE_COMPLETED.equals(state) || STATE_CANCELLED.equals(state);
    }

    /** The client asked to pay this order by card: a payment was started or has an id. */
    public static boolean isCardPaymentRequested(long orderId) {
        // This stays true after the payment is completed or cancelled, because the state key is
        // still there. It becomes false only when both the state and the id are removed.
        return getPaymentState(orderId) != null || getPaymentId(orderId) != null;
    }

    public static void setFullBonusPayment(long orderId, boolean fullBonusPayment) {
        prefs().edit().putBoolean(orderKey("full_bonus", orderId), fullBonusPayment).apply();
    }

    public static void setPaymentDeclined(String orderId, String key, boolean declined) {
        prefs().edit().putBoolean(shownKey("declined", orderId, key), declined).apply();
    }

    /**
     * The argument order differs from setPaymentDeclined: here the flag comes first.
     */
    public static void setPaymentSkipped(boolean skipped, String orderId, String key) {
        prefs().edit().putBoolean(shownKey("skipped", orderId, key), skipped).apply();
    }

    // ---- paid orders ----

    public static void addPaidOrder(String orderId) {
        // The set that getStringSet returns must not be modified, so a copy is changed and written
        // back. Adding an id that is already there leaves the set unchanged.
        Set<String> paid = new HashSet<>(prefs().getStringSet(PAID_ORDERS, new HashSet<>()));
        paid.add(orderId);
        prefs().edit().putStringSet(PAID_ORDERS, paid).apply();
    }

    public static void removePaidOrder(String orderId) {
        Set<String> paid = new HashSet<>(prefs().getStringSet(PAID_ORDERS, new HashSet<>()));
        paid.remove(orderId);
        prefs().edit().putStringSet(PAID_ORDERS, paid).apply();
    }

    public static boolean isOrderPaid(String orderId) {
        // This only reads the stored set, so no copy is made. When nothing is stored, an empty set
        // is the default.
        return prefs().getStringSet(PAID_ORDERS, new HashSet<>()).contains(orderId);
    }

    // ---- check and receipt ----

    public static boolean isCheckShown(String orderId, String key) {
        return prefs().getBoolean(shownKey("check", orderId, key), false);
    }

    public static void setCheckShown(String orderId, String key) {
        prefs().edit().putBoolean(shownKey("check", orderId, key), true).apply();
    }

    public static boolean isReceiptShown(String orderId, String key) {
        return prefs().getBoolean(shownKey("receipt", orderId, key), false);
    }

    public static void setReceiptShown(String orderId, String key) {
        prefs().edit().putBoolean(shownKey("receipt", orderId, key), true).apply();
    }

    public static void removeCheckState(long orderId) {
        // This removes the check flag for every key of the order, such as "order_42_a_check" and
        // "order_42_b_check", by matching both prefix and suffix.
        removeOrderEntries(String.valueOf(orderId), "_check");
    }

    public static void removeReceiptState(long orderId) {
        removeOrderEntries(String.valueOf(orderId), "_receipt");
    }

    // ---- tips ----

    public static boolean isTipsPaid(long orderId) {
        return prefs().getBoolean(orderKey("tips_paid", orderId), false);
    }

    public static void setTipsPaid(long orderId, boolean paid) {
        prefs().edit().putBoolean(orderKey("tips_paid", orderId), paid).apply();
    }

    public static void removeTipsPaid(long orderId) {
        prefs().edit().remove(orderKey("tips_paid", orderId)).apply();
    }

    public static String getTipsTransactionId(long orderId) {
        // When no transaction is stored, this returns "" rather than null.
        return prefs().getString(orderKey("tips_transaction", orderId), "");
    }

    public static void setTipsTransactionId(long orderId, String transactionId) {
        prefs().edit().putString(orderKey("tips_transaction", orderId), transactionId).apply();
    }

    public static void removeTipsState(long orderId) {
        // Only the transaction id is removed; the tips_paid flag stays until removeTipsPaid is
        // called.
        prefs().edit().remove(orderKey("tips_transaction", orderId)).apply();
    }

    public static void removeTipsAmount(long orderId) {
        prefs().edit().remove(orderKey("tips_amount", orderId)).apply();
    }

    // ---- the rest ----

    /** Everything kept for the order. */
    public static void removeOrder(String orderId) {
        // An empty suffix matches every key, so all entries under "order_<id>_" are removed. The
        // paid set lives under a separate key, so it needs its own removal.
        removeOrderEntries(orderId, "");
        removePaidOrder(orderId);
    }

    public static void saveGpayTransaction(String json) {
        prefs().edit().putString(GPAY_TRANSACTION, json).apply();
    }

    public static void savePaymentData(String data) {
        prefs().edit().putString(PAYMENT_DATA, data).apply();
    }

    public static void setCashlessConfirmed(boolean confirmed) {
        prefs().edit().putBoolean(CASHLESS_CONFIRMED, confirmed).apply();
    }

    private static void removeOrderEntries(String orderId, String suffix) {
        // The trailing underscore keeps order 4 from matching the keys of order 42, because
        // "order_42_x" does not start with "order_4_".
        String prefix = "order_" + orderId + "_";
        SharedPreferences.Editor editor = prefs().edit();
        // Removals collect in the editor and reach the stored entries only at apply, after the
        // loop has finished.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix) && key.endsWith(suffix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
