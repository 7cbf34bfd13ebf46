// Stand-in server (see StubServer), the payment gate: the client's bank cards (bind with authorization or on the
// gate's card page, add, delete, family use), card payments of orders, tips and account refills (large ones wait for a
// confirmation on the gate's page, "web_form"), the split of an order's payment, the devices seen, refill invoices,
// Google Pay / SberPay transactions and refills, and the gate's card agreement page (the operator's card discount).
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

public final class Payments {

    private static Payments current;

    private final StubServer server;
    private final Map<String, List<JsonObject>> cards = new HashMap<>();
    /** authorization_id -> the card waiting for its authorization, with the phone that bound it. */
    private final Map<String, JsonObject> bindings = new HashMap<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Map<String, List<JsonObject>> invoices = new HashMap<>();
    private int nextId = 1;

    Payments(StubServer server) {
        this.server = server;
        current = this;
    }

    /** The operator's own step: from now on a ride paid by a bound card gets that discount (discount_percent). */
    public static void offerCardDiscount(double percent) {
        synchronized (current.server) {
            current.server.seed.getAsJsonObject("order_settings").addProperty("discount_percent", percent);
        }
    }

    void register() {
        server.on("GET", "cards", r -> {
            List<JsonObject> own = visible(server.phone(r), r.q("sber_allowed") == null || r.qb("sber_allowed"), false);
            own = own.subList(0, (int) Math.min(own.size(), r.ql("limit", Integer.MAX_VALUE)));
            return obj("cards", arr(own), "apply", !own.isEmpty());
        });
        server.on("GET", "cards/all", r -> {
            List<JsonObject> list = visible(server.phone(r), r.qb("sber_allowed"), false);
            JsonElement owner = server.clients.account(r.token).get("family_client_id");
            if (r.qb("with_family") && owner != null) {
                list.addAll(visible(server.clients.phoneOfClient(owner.getAsInt()), r.qb("sber_allowed"), true));
            }
            return obj("cards", arr(list));
        });
        server.on("GET", "cards/owner", r -> {
            String phone = server.phone(r);
            String owner = r.q("owner_id") == null ? phone : server.clients.phoneOfClient(Integer.parseInt(r.q("owner_id")));
            List<JsonObject> list = visible(owner, r.q("sber_allowed") == null || r.qb("sber_allowed"), r.qb("family"));
            list.removeIf(card -> !r.qb("use_sbp") && card.get("is_sbp").getAsBoolean());
            return obj("cards", arr(list));
        });
        server.on("GET", "cards/discounts", r -> obj("discounts", server.seed.get("card_discounts")));
        server.on("POST", "cards/bind", this::bind);
        server.on("POST", "cards/add", this::add);
        server.on("POST", "gate/cards/{step}", this::gatePage);
        server.on("GET", "gate/agreement", r -> {
            r.raw = true;
            double percent = server.seed.getAsJsonObject("order_settings").get("discount_percent").getAsDouble();
            return obj("title", "Card payment agreement", "text", "A card bound to the app pays its rides"
                    + (percent > 0 ? " with a discount of " + new DecimalFormat("#.##").format(percent) + "%" : "")
                    + "; the gate keeps no card number.");
        });
        server.on("POST", "cards/delete", r -> {
            JsonObject card = card(server.phone(r), r.s("card_id"));
            cards.get(r.token).remove(card);
            return obj();
        });
        server.on("POST", "cards/family", r -> {
            JsonObject card = card(server.phone(r), r.s("card_id"));
            card.addProperty("family_available", true);
            return card;
        });
        server.on("GET", "gates", r -> obj("gates", server.seed.get("card_gates")));
        server.on("POST", "payments", this::pay);
        server.on("POST", "payments/confirm", r -> confirm(own(server.phone(r), r.s("payment_id")), r.s("confirmation")));
        server.on("POST", "gate/payments/{step}", this::confirmPage);
        server.on("GET", "payments/state", this::state);
        server.on("POST", "payments/sums", this::sums);
        server.on("POST", "invoices", this::invoice);
        server.on("POST", "gpay/transactions", this::gpayTransaction);
        server.on("POST", "gpay/transactions/update", r -> {
            JsonObject payment = own(server.phone(r), r.s("payment_id"));
            boolean open = payment.get("status").getAsString().equals("in_progress");
            if (open) {
                payment.addProperty("payment_system", r.s("payment_system"));
                payment.add("order_id", r.body.get("order_id"));
            }
            return obj("updated", open);
        });
        server.on("POST", "gpay/transactions/check", r -> obj("paid",
                own(server.phone(r), r.s("payment_id")).get("status").getAsString().equals("success")));
        server.on("POST", "gpay/refill", this::gpayRefill);
        server.on("GET", "device", r -> {
            if (r.q("uid") == null) {
                throw new ApiError(StubServer.BAD_REQUEST, "uid is missing");
            }
            devices.computeIfAbsent(server.phone(r), p -> new HashSet<>()).add(r.q("uid"));
            return obj("uid", r.q("uid"));
        });
    }

    // ---- cards ----

    private List<JsonObject> visible(String phone, boolean sberAllowed, boolean familyOnly) {
        List<JsonObject> list = new ArrayList<>(cards.getOrDefault(phone, List.of()));
        list.removeIf(card -> (!sberAllowed && card.get("is_sber_pay").getAsBoolean())
                || (familyOnly && !card.get("family_available").getAsBoolean()));
        return list;
    }

    private JsonObject card(String phone, String cardId) throws ApiError {
        for (JsonObject card : cards.getOrDefault(phone, List.of())) {
            if (card.get("card_id").getAsString().equals(cardId)) {
                return card;
            }
        }
        throw new ApiError(StubServer.NOT_FOUND, "no card " + cardId);
    }

    /** True when the card is one of the phone's (a card payment gets the gate's discount). */
    boolean owns(String phone, String cardId) {
        return cards.getOrDefault(phone, List.of()).stream().anyMatch(c -> c.get("card_id").getAsString().equals(cardId));
    }

    private static String digits(JsonObject card) {
        return card.has("number") ? card.get("number").getAsString().replaceAll("\\s", "") : "";
    }

    /** The gate's check of a card: the Luhn sum of its number and an expiry (MM/YY) not in the past. */
    private static void check(JsonObject card) throws ApiError {
        String number = digits(card);
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = Character.digit(number.charAt(number.length() - 1 - i), 10);
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        if (!number.matches("[0-9]{12,19}") || sum % 10 != 0) {
            throw new ApiError(StubServer.BAD_REQUEST, "wrong card number");
        }
        String expiry = card.has("expiry") ? card.get("expiry").getAsString().replaceAll("\\D", "") : "";
        if (!expiry.matches("(0[1-9]|1[0-2])[0-9]{2}") || YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)),
                Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now())) {
            throw new ApiError(StubServer.BAD_REQUEST, "the card has expired or the expiry is wrong");
        }
    }

    private JsonObject store(String phone, JsonObject from, boolean sber) {
        String number = digits(from);
        JsonObject card = obj("card_id", java.util.UUID.randomUUID().toString(), "number", sber ? "SberPay" : "**** " + number.substring(number.length() - 4),
                "brand", sber ? "sberpay" : number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard"
                        : number.startsWith("2") ? "mir" : "card",
                "is_sbp", false, "is_sber_pay", sber, "family_available", false);
        cards.computeIfAbsent(phone, p -> new ArrayList<>()).add(card);
        return card;
    }

    /**
     * Starts binding a card: the gate checks it and answers the authorization that cards/add then completes. A card
     * sent without a number is typed on the gate's own page instead: the answer's authorization_path is that page.
     */
    private JsonObject bind(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonObject card = r.body.has("card") ? r.body.getAsJsonObject("card").deepCopy() : new JsonObject();
        boolean sber = r.body.has("sber") && r.body.get("sber").getAsBoolean();
        boolean page = !sber && digits(card).isEmpty();
        if (!sber && !page) {
            check(card);
        }
        String id = "auth-" + nextId++;
        bindings.put(id, obj("phone", phone, "sber", sber, "number", card.get("number")));
        return obj("number", sber || page ? null : "**** " + digits(card).substring(digits(card).length() - 4),
                "expiry", card.get("expiry"), "holder", card.get("holder"), "authorization_id", id,
                "authorization_path", page ? StubServer.baseUrl() + "gate/cards/" + id : "cards/add", "open_bank_app", sber);
    }

    /** The gate's card page of a binding (its authorization_path): the card typed there is checked and stored. */
    private JsonObject gatePage(Req r) throws ApiError {
        JsonObject pending = bindings.get(r.param);
        if (pending == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no such card authorization");
        }
        JsonObject card = r.body.has("card") ? r.body.getAsJsonObject("card") : r.body;
        check(card);
        bindings.remove(r.param);
        return store(pending.get("phone").getAsString(), card, false);
    }

    /** Adds a card: one bound before (by its authorization_id) or one given in full. */
    private JsonObject add(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonObject card = r.body.has("card") ? r.body.getAsJsonObject("card") : new JsonObject();
        if (card.has("authorization_id")) {
            JsonObject pending = bindings.get(card.get("authorization_id").getAsString());
            if (pending == null || !pending.get("phone").getAsString().equals(phone)) {
                throw new ApiError(StubServer.NOT_FOUND, "no such card authorization");
            }
            bindings.remove(card.get("authorization_id").getAsString());
            return store(phone, pending, pending.get("sber").getAsBoolean());
        }
        check(card);
        return store(phone, card, false);
    }

    // ---- payments ----

    /** A card payment: kind order (the order's sum), order_sum, card_sum, refill (of the account) or tips (the body's sum). */
    private JsonObject pay(Req r) throws ApiError {
        String phone = server.phone(r);
        String kind = r.s("kind") == null ? "order" : r.s("kind");
        // A refill names the account it fills in order_id, not an order.
        String orderId = kind.equals("refill") ? null : r.s("order_id");
        JsonObject order = orderId == null ? null : server.orders.ownOrder(phone, Long.parseLong(orderId));
        if (order == null && (orderId != null || kind.equals("order") || kind.equals("tips"))) {
            throw new ApiError(StubServer.NOT_FOUND, "no order " + orderId);
        }
        // The finish screen pays at each state of the order it loads: an order paid in full answers the payment that paid it.
        if (order != null && !kind.equals("tips") && order.has("paid_by")
                && order.get("paid_sum").getAsDouble() >= order.get("total_sum").getAsDouble()) {
            return view(payments.get(order.get("paid_by").getAsString()));
        }
        // A card_sum without a sum is the bank card paying the order: the gate takes the order's sum.
        double sum = kind.equals("order") || kind.equals("card_sum") && r.d("sum", 0) <= 0
                ? order.get("total_sum").getAsDouble() : r.d("sum", 0);
        if (sum <= 0) {
            throw new ApiError(StubServer.BAD_REQUEST, "nothing to pay");
        }
        List<JsonObject> own = cards.getOrDefault(phone, List.of());
        // Without a card named the order's own card pays (the client's first when it has none).
        String cardId = r.s("card_id") != null ? r.s("card_id") : order != null && order.has("card_id") && !order.get("card_id").isJsonNull()
                ? order.get("card_id").getAsString() : own.isEmpty() ? null : own.get(0).get("card_id").getAsString();
        card(phone, cardId);
        boolean confirm = sum > server.seed.get("card_confirm_above").getAsDouble();
        String id = "pay-" + nextId++;
        JsonObject payment = obj("payment_id", id, "kind", kind, "order_id", order == null ? null : order.get("order_id"),
                "sum", sum, "card_id", cardId, "time", StubServer.now(), "commission", "0", "phone", phone,
                "status", "waiting_confirm", "confirmation", confirm ? "web_form" : null,
                "confirmation_path", confirm ? "gate/payments/" + id : null);
        payments.put(payment.get("payment_id").getAsString(), payment);
        if (!confirm) {
            succeed(payment, order);
        }
        return view(payment);
    }

    // ---- invoices and Google Pay / SberPay ----

    /** An invoice to refill the account of the caller's client (or of one in its family), within the refill limits. */
    private JsonObject invoice(Req r) throws ApiError {
        String phone = server.phone(r);
        String payer = server.clients.phoneOfClient((int) r.d("client_id", -1));
        JsonObject client = payer == null ? null : server.clients.account(payer);
        if (client == null || !(payer.equals(phone) || client.get("id").equals(server.clients.account(phone).get("family_client_id"))
                || server.clients.account(phone).get("id").equals(client.get("family_client_id")))) {
            throw new ApiError(StubServer.NOT_FOUND, "no client " + r.s("client_id"));
        }
        double amount = r.d("amount", 0);
        JsonObject limits = server.seed.getAsJsonObject("order_settings");
        if (amount < limits.get("min_refill_sum").getAsDouble() || amount > limits.get("max_refill_sum").getAsDouble()) {
            throw new ApiError(StubServer.REFUSED, "the sum is outside the refill limits");
        }
        JsonObject invoice = obj("invoice_id", "inv-" + nextId++, "client_id", client.get("id"), "amount", amount,
                "email", client.get("email"), "time", StubServer.now());
        invoices.computeIfAbsent(phone, p -> new ArrayList<>()).add(invoice);
        return invoice;
    }

    /**
     * A Google Pay / SberPay transaction for an order (its sum) or a given sum. It stays in progress: the gate has no
     * wallet behind it, so a check answers unpaid.
     */
    private JsonObject gpayTransaction(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonObject order = r.s("order_id") == null ? null : server.orders.ownOrder(phone, Long.parseLong(r.s("order_id")));
        if (r.s("order_id") != null && order == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no order " + r.s("order_id"));
        }
        double sum = order != null && r.d("sum", 0) <= 0 ? order.get("total_sum").getAsDouble() : r.d("sum", 0);
        if (sum <= 0) {
            throw new ApiError(StubServer.BAD_REQUEST, "nothing to pay");
        }
        String system = r.s("payment_system") == null ? "gpay" : r.s("payment_system");
        JsonObject payment = obj("payment_id", "gpay-" + nextId++, "kind", "order", "order_id", order == null ? null : order.get("order_id"),
                "sum", sum, "card_id", system, "payment_system", system, "time", StubServer.now(), "phone", phone,
                "status", "in_progress", "for_update", r.body.get("for_update"));
        payments.put(payment.get("payment_id").getAsString(), payment);
        return view(payment);
    }

    /**
     * A refill of the account through Google Pay / SberPay: without the wallet's token it fails; with a deeplink it
     * waits for the bank app's confirmation (payments/confirm); else it fills the account at once.
     */
    private JsonObject gpayRefill(Req r) throws ApiError {
        String phone = server.phone(r);
        double sum = r.d("sum", 0);
        if (sum <= 0) {
            throw new ApiError(StubServer.BAD_REQUEST, "nothing to pay");
        }
        boolean token = r.s("token") != null && !r.s("token").isEmpty();
        boolean confirm = token && r.s("deeplink") != null && !r.s("deeplink").isEmpty();
        JsonObject payment = obj("payment_id", "gpay-" + nextId++, "kind", "refill", "sum", sum, "card_id", r.s("payment_system"),
                "time", StubServer.now(), "phone", phone, "status", token ? "waiting_confirm" : "failed",
                "failed_code", token ? null : StubServer.REFUSED, "confirmation", confirm ? r.s("deeplink") : null,
                "confirmation_path", confirm ? "payments/confirm" : null);
        payments.put(payment.get("payment_id").getAsString(), payment);
        if (token && !confirm) {
            succeed(payment, null);
        }
        return view(payment);
    }

    /** The payment went through: the order is paid, the tips added or the account filled. */
    private void succeed(JsonObject payment, JsonObject order) {
        payment.addProperty("status", "success");
        double sum = payment.get("sum").getAsDouble();
        String kind = payment.get("kind").getAsString();
        if (kind.equals("refill")) {
            server.clients.book(payment.get("phone").getAsString(), "cashless", sum, "refill by card", null);
        } else if (kind.equals("tips")) {
            order.addProperty("tips", (order.has("tips") ? order.get("tips").getAsDouble() : 0) + sum);
        } else if (order != null) {
            order.addProperty("card_pay_used", true);
            order.addProperty("pay_system", "card");
            order.addProperty("paid_sum", (order.has("paid_sum") ? order.get("paid_sum").getAsDouble() : 0) + sum);
            order.add("paid_by", payment.get("payment_id"));
        }
    }

    private static JsonObject view(JsonObject payment) {
        JsonObject view = payment.deepCopy();
        view.remove("phone");
        return view;
    }

    private JsonObject own(String phone, String paymentId) throws ApiError {
        JsonObject payment = payments.get(paymentId);
        if (payment == null || !payment.get("phone").getAsString().equals(phone)) {
            throw new ApiError(StubServer.NOT_FOUND, "no payment " + paymentId);
        }
        return payment;
    }

    /** The confirmation of a payment waiting for one: given, the payment succeeds; empty, it fails. */
    private JsonObject confirm(JsonObject payment, String confirmation) throws ApiError {
        if (!payment.get("status").getAsString().equals("waiting_confirm")) {
            throw new ApiError(StubServer.REFUSED, "the payment waits for no confirmation");
        }
        if (confirmation == null || confirmation.isEmpty()) {
            payment.addProperty("status", "failed");
            payment.addProperty("failed_code", StubServer.REFUSED);
        } else {
            String phone = payment.get("phone").getAsString();
            succeed(payment, payment.has("order_id") ? server.orders.ownOrder(phone, payment.get("order_id").getAsLong()) : null);
        }
        return view(payment);
    }

    /** The gate's confirmation page of a payment (its confirmation_path): the client's answer typed there confirms it. */
    private JsonObject confirmPage(Req r) throws ApiError {
        JsonObject payment = payments.get(r.param);
        if (payment == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no payment " + r.param);
        }
        return confirm(payment, r.s("confirmation"));
    }

    /** The payment with that id, or the last one of the order. */
    private JsonObject state(Req r) throws ApiError {
        String phone = server.phone(r);
        if (r.q("payment_id") != null) {
            return view(own(phone, r.q("payment_id")));
        }
        JsonObject last = null;
        for (JsonObject payment : payments.values()) {
            if (payment.get("phone").getAsString().equals(phone) && payment.has("order_id")
                    && payment.get("order_id").getAsString().equals(r.q("order_id"))) {
                last = payment;
            }
        }
        if (last == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no payment for order " + r.q("order_id"));
        }
        return view(last);
    }

    /** How the client splits an order's payment; the bonus part is taken from the bonus account once confirmed. */
    private JsonObject sums(Req r) throws ApiError {
        String phone = server.phone(r);
        JsonObject order = r.s("order_id") == null ? null : server.orders.ownOrder(phone, Long.parseLong(r.s("order_id")));
        if (order == null) {
            throw new ApiError(StubServer.NOT_FOUND, "no order " + r.s("order_id"));
        }
        double bonus = r.d("bonus", 0);
        if (bonus > server.clients.account(phone).get("bonus_value").getAsDouble()) {
            throw new ApiError(StubServer.REFUSED, "not enough bonus");
        }
        if (bonus + r.d("cash", 0) + r.d("cashless", 0) + r.d("card", 0) > order.get("total_sum").getAsDouble() + 0.01) {
            throw new ApiError(StubServer.REFUSED, "the parts are more than the order's sum");
        }
        JsonObject before = order.has("payment_sums") ? order.getAsJsonObject("payment_sums") : new JsonObject();
        boolean confirmed = r.body.has("confirmed") && r.body.get("confirmed").getAsBoolean();
        if (confirmed && !(before.has("confirmed") && before.get("confirmed").getAsBoolean()) && bonus > 0) {
            server.clients.book(phone, "bonus", -bonus, "ride", order.get("order_id").getAsLong());
        }
        order.add("payment_sums", r.body.deepCopy());
        return r.body;
    }
}
