/*
 * Holds one process-wide payment state reached through getInstance: the current PaymentOptions
 * choice, a Google Pay client, screen flags and a five-minute discount cache. Gate and wallet
 * requests go through static helpers such as CardManager, CardPaymentManager and
 * GooglePaymentManager inside RxJava sources, so each request runs on subscription; refreshCards
 * and deleteCard instead start at once on the IO scheduler. Loaded card lists pass through
 * processCardList or processClientCards, which save them in CardCache and repair each client's
 * stored card and type in PaymentPreferences. Per-order records live in PaymentPreferences, and
 * polling streams repeat every three seconds, the observe* ones ending when stopPolling names
 * their id.
 */
package app.payments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;

import bonus.BonusCalculator;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.internal.PaymentGateClient;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardGateLoader;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.helpers.PaymentHelper;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentSumsManager;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.Discount;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.NumberUtils;

import features.PaymentFeatures;

import googlepay.GooglePayClient;
import googlepay.GooglePayConfig;
import googlepay.GooglePayHelper;

import org.reactivestreams.Publisher;

import invoice.InvoiceApi;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locale.LocaleProvider;

import location.LocationProvider;

import logging.ErrorLogger;


import paymentstore.CardCache;
import paymentstore.PaymentConfig;
import paymentstore.PaymentPreferences;
import paymentstore.PaymentSettings;

import io.reactivex.rxjava3.schedulers.Schedulers;

import rating.AppRatingManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

public class PaymentManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager to
     * other threads. It is assigned only in getInstance and never set back to null, so reset() and
     * resetAllState are the ways to drop session state, not a new instance.
     */
    private static volatile PaymentManager instance;

    /**
     * The client's current choice: method, sums, bonuses, auction cost and Google Pay transaction.
     * reset, recreatePaymentOptions and clearPaymentData replace the object instead of clearing
     * it, so a reference taken earlier keeps pointing at the old options. Many members call it
     * without a null check, so it must always hold an object.
     */
    private PaymentOptions paymentOptions = new PaymentOptions();

    /**
     * Held only in memory and read back through getCurrentSelectedValue; the per-client stored
     * type is a separate value that getSelectedValue(int) reads from PaymentPreferences.
     */
    private String selectedValue;

    /**
     * Set by setPromoCode and cleared by reset; the promo name sent with sum and bonus payments
     * comes from paymentOptions.getPromoName instead.
     */
    private String promoCode;

    private String comment;

    /**
     * Set true by refreshCards and set false only in handleCardsResult or reset().
     * getPaymentSubjectP reads it to choose between the live cardsState subject and an answer
     * built from the cached cards.
     */
    private boolean loadingCards;

    /**
     * A new subject is made by each refreshCards call and receives that load's result, then
     * completion. A PublishSubject does not replay, so a subscriber that attaches after the result
     * was pushed gets only the completion.
     */
    private PublishSubject cardsState;

    /**
     * Set true by deleteCard and false in onCardDeleted or reset(); getPendingSingle and
     * isDeletingCard read it.
     */
    private boolean deletingCard;

    /**
     * A new subject per deleteCard call, fed by that deletion; it is null before the first
     * deletion and after reset().
     */
    private PublishSubject deleteState;

    /**
     * Built in the constructor and again in reset(), each time with a GooglePayConfig read from
     * PaymentConfig at that moment.
     */
    private GooglePayClient apiClient;

    // инстанс для google pay
    private PaymentsClient paymentsClient;

    /**
     * Written by setApiClientValid and setEnabled, read by getApiClientValid, isGooglePayEnabled
     * and isGooglePayAvailable. reset() leaves it as it is.
     */
    private boolean enabled;

    private static boolean globalEnabled;

    /**
     * With this on, processCardList skips the cash or cashless fallback for an empty card list and
     * goes through the card-selection branch instead; isCashAllowedFlag also reports cash as not
     * allowed.
     */
    private boolean cashlessOnly;

    /**
     * Handed out by getCardsSubject and getBonusSubject. reset() swaps in a new subject, so a
     * holder of the old one must fetch it again to hear later values.
     */
    private PublishSubject cardsSubject = PublishSubject.create();

    private boolean bonusFlag;

    /**
     * Read by createCommonCard and isDeeplinkOrPushCheck to build bindCard's positive flag; set
     * through setCardFlag or setMaybeFlag and cleared by reset().
     */
    private boolean cardFlag;

    /**
     * Combined with isSbpEnabled in createCommonCard as bindCard's sber flag; set through
     * setSberFlag or setNoBonus and read back by isNoBonus.
     */
    private boolean sberFlag;

    /**
     * Cleared by every setApiClientValid call, whatever value is passed, and left alone by
     * reset().
     */
    private String deeplinkUrl;

    /**
     * A plain flag the screens set and read through setPaymentReset and isPaymentReset; reset()
     * clears it.
     */
    private boolean paymentReset;

    private boolean familyFlag;

    /**
     * Only getSelectedPaymentIndex uses this instance; the other PaymentHelper calls in this class
     * are static.
     */
    private final PaymentHelper paymentHelper = new PaymentHelper();

    // discounts json by card id together with the time it was cached
    private HashMap<String, Pair<Long, String>> discountCache;

    /**
     * The Google Pay configuration is read from PaymentConfig here and again in reset(). Changes to
     * the payment mode or key between those points do not reach this client.
     */
    private PaymentManager() {

        apiClient = new GooglePayClient();

        // setConfig runs before createClient, so the PaymentsClient is made after the config is in
        // place; reset() repeats the same three steps in the same order.
        apiClient.setConfig(createApiConfig());

        paymentsClient = apiClient.createClient();
    }

    @NonNull
    private GooglePayConfig createApiConfig() {

        return new GooglePayConfig(getCardPaymentMode(), getCardPaymentKey(), null);
    }

    public static PaymentManager getInstance() {
        // The unsynchronized read serves every call after the first; the second check inside the
        // lock stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Writes a static field, so the value is shared by every caller and survives reset().
     */
    public void setGlobalEnabled(boolean globalEnabled) {
        PaymentManager.globalEnabled = globalEnabled;
    }

    /** Payment is on while more than cash is offered, as the client's payment methods stand now. */
    public boolean isEnabled() {
        return isPaymentOptionsAvailable();
    }

    public boolean getApiClientValid() {
        return enabled;
    }

    public GooglePayClient getApiClient() {
        return apiClient;
    }

    // PAYMENT INTERNAL

    private Boolean handleCardsResult(androidx.core.util.Pair result) throws IOException {

        // result.first must hold the card list. result.second is the apply flag, and a missing flag counts
        // as false.
        List<CardForStorage> cards = (List<CardForStorage>) result.first;
        boolean apply = result.second != null ? (Boolean) result.second : false;

        // Cleared before the null check, so even a null list ends the loading state; the
        // IOException that follows then reaches cardsState as an error instead of a value.
        loadingCards = false;

        if (cards == null) {
            throw new IOException();
        }

        // Only an applied result replaces the cached list, but selectStoredCard runs either way,
        // so the current card choice is checked against the fresh list even when the cache is
        // kept.
        if (apply) {
            CardCache.saveCards(cards);
        }

        selectStoredCard(cards);

        return apply;
    }

    private static androidx.core.util.Pair loadCardsForClient(int id, Boolean sberAllowed) throws IOException {

        return CardManager.getClientCards(id, 40000L, sberAllowed);
    }

    private static List loadCardsForOwner(String ownerId, boolean sberAllowed) throws IOException {

        // loadCardDiscounts calls this with a card id as ownerId, and the list returned is that
        // card's discounts from CardManager.getDiscounts.
        return CardManager.getDiscounts(ownerId, sberAllowed);
    }

    private static List fetchCards(boolean useSbp, String selectedId, Boolean sberAllowed) throws IOException {

        // loadCards passes its sberAllowed flag as useSbp and the gate owner id as selectedId; the
        // third argument is always false here.
        return CardManager.getOwnerCards(useSbp, selectedId, false, sberAllowed);
    }

    private static TipsTransaction createTipsTransaction(String tipsId, Long milis) throws IOException {
        // Each poll tick passes its counter as milis, while the request itself depends only on
        // tipsId, so every tick asks for the same transaction.
        return CardPaymentManager.getTipsTransaction(tipsId);
    }

    private static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        return InvoiceApi.createInvoice(param);
    }

    private static CardForStorage validateStoredCard(CardForStorage card) throws IOException {

        // A null card from the gate becomes an IOException that fails the addCard Single; a real
        // card is added to CardCache before the subscriber sees it.
        if (card == null) {
            throw new IOException();
        }

        CardCache.addCard(card);

        return card;
    }

    private int getCrewTypeId() {

        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();

        // No selected crew type gives id 0, so the auction getters and setters then read and write
        // the auction state kept under crew type 0.
        return (crewType != null) ? crewType.getCrewTypeId() : 0;
    }

    private static CardPayment createPayment(String paymentId, String text) throws IOException {

        return CardPaymentManager.confirmPayment(paymentId, text);
    }

    private CardPayment createBonusPayment(String orderId, double price) {

        // getPromoName is read when fromCallable runs this, so a promo chosen after
        // payOrderWithSum was called but before subscription is still sent.
        return CardPaymentManager.payOrderWithSum(orderId, price, getPromoName());
    }

    private CommonCard createCommonCard(CardForGate prelim, String sberDeeplink) throws IOException {

        // positive needs the isDeeplinkOrPushCheck result and cardFlag together; on the deeplink
        // path cardFlag is already part of that check, so it is tested twice.
        boolean positive = isDeeplinkOrPushCheck() && cardFlag;

        // sber is on only while the isSbpEnabled switch is on and sberFlag was set by setSberFlag
        // or setNoBonus.
        boolean sber = isSbpEnabled() && sberFlag;

        return CardManager.bindCard(prelim, positive, sber, sberDeeplink);
    }

    private static CashlessTransaction refillGooglePay(GpayRefillTransactionParams params) throws IOException {

        return GooglePaymentManager.refill(params);
    }

    private static CashlessTransaction refillGooglePayNoUpdate(GpayRefillTransactionParams params) throws IOException {

        return GooglePaymentManager.refillWithDeeplink(params, null);
    }

    private static CashlessTransaction refillWithSberPay(GpayRefillTransactionParams params, String deeplink) throws IOException {

        return GooglePaymentManager.refillWithDeeplink(params, deeplink);
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {

        // The true second argument is the only difference from createGpayTransactionForUpdate,
        // which passes false; createGooglePayTransaction uses this one, createSberPayTransaction
        // the other.
        return GooglePaymentManager.createTransaction(params, true);
    }

    private static GpayTransaction createGpayTransactionForUpdate(GpayTransactionCreationParams params) throws IOException {

        return GooglePaymentManager.createTransaction(params, false);
    }

    private static Boolean updateGpayTransaction(GpayTransactionUpdateParams params) throws IOException {

        return GooglePaymentManager.updateTransaction(params);
    }

    private static Boolean checkGpayTransaction(GpayTransactionUpdateParams params) throws IOException {

        return GooglePaymentManager.checkTransaction(params);
    }

    private static Boolean checkCardActive(CardForStorage card) {

        // Sends the delete request for the card's id; the Boolean answer goes on to onCardDeleted
        // inside deleteCard's chain.
        return CardManager.deleteCard(card.getCardId());
    }

    private Boolean onCardDeleted(CardForStorage card, Boolean deleted) throws IOException {

        // Cleared first, so getPendingSingle stops returning deleteState even when the gate
        // refuses the deletion.
        deletingCard = false;

        // A false answer becomes an IOException, so deleteState emits an error instead of a FALSE
        // value.
        if (!deleted) {
            throw new IOException();
        }

        // After a confirmed delete the card leaves the cache and its stored data, then
        // resetClientsPaymentTypes clears the stored type and options of every loaded client, not
        // only those that used this card.
        CardCache.removeCard(card);

        removeCardData(card.getCardId());

        resetClientsPaymentTypes();

        return Boolean.TRUE;
    }

    private Boolean onOrderUpdated(Boolean updated) {
        // A true answer clears the current order's paid-order record; false leaves it, and the
        // value is passed on to the subscriber either way.
        if (updated) {
            CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
            if (order != null) {
                clearPaidOrder(String.valueOf(order.getOrderId()));
            }
        }
        return updated;
    }

    private static CashlessTransaction createCashlessTransaction(String orderId, double sum) throws IOException {

        return CardPaymentManager.refillAccount(orderId, sum);
    }

    private static TipsTransaction createTips(String orderId, double tips, long milis) throws IOException {

        return CardPaymentManager.payTips(orderId, tips, milis);
    }

    private boolean containsCard(String cardId, List<CardForStorage> allCards) {

        // Null or empty inputs answer false. Null cards in the list are skipped and ids compare
        // ignoring case, so "ab12" matches a stored "AB12".
        if (allCards == null || allCards.isEmpty() || cardId == null || cardId.isEmpty()) {
            return false;
        }

        for (CardForStorage card : allCards) {

            if (card == null) {

                continue;
            }

            if (card.getCardId().equalsIgnoreCase(cardId)) {
                return true;
            }
        }

        return false;
    }

    private void selectStoredCard(List<CardForStorage> cards) {

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // The choice is touched only for a current client not on the cashless account, while card
        // payment is preferred and the list has cards.
        if (clientInfo != null && !clientInfo.isUseCashlessAccount() && !isCashPreferred() && !cards.isEmpty()) {

            // A null first card ends the pass, since that card would be the fallback choice below.
            if (cards.get(0) == null) {

                return;
            }

            // For a client id of 0 or below this is null, which matches no card, so the first card
            // is chosen.
            String cardId = getSelectedCardId(clientInfo.getId());

            boolean add = true;

            for (CardForStorage card : cards) {

                if (card.getCardId().equalsIgnoreCase(cardId)) {

                    add = false;

                    break;
                }
            }

            // Replaces the choice only when the stored card is missing from the list. Example:
            // stored id "c2", cards [c1, c3] gives setUseCard("c1"); cards [c1, c2] leaves the
            // choice unchanged.
            if (add) {

                paymentOptions.setUseCard(cards.get(0).getCardId());
            }
        }
    }

    private static DeviceInfo loadDeviceInfo(String uid) {
        return CardPaymentManager.getDeviceInfo(uid);
    }

    private void resetClientPayment() {

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        String defaultPaymentType = PaymentPreferences.getDefaultPaymentType();

        // The stored type is removed only when the default payment type is "cash" while card
        // payment is preferred; a null default type would fail at equalsIgnoreCase.
        if (clientInfo != null && defaultPaymentType.equalsIgnoreCase("cash") && !isCashPreferred()) {

            PaymentPreferences.removePaymentType(clientInfo.getId());
        }
    }

    private void resetCashless() {

        // A mixed cashless-and-cash choice is narrowed to cashless alone; any other choice is
        // kept.
        if (paymentOptions.useCashlessAndCash()) {
            paymentOptions.setUseCashless();
        }
    }

    private void resetBonuses() {

        paymentOptions.resetSelectedBonuses();
    }

    private void updateCashlessDefault() {

        // The account is chosen only when isCashlessDefault holds; otherwise the current choice
        // stays.
        if (isCashlessDefault()) {
            paymentOptions.setUseCashless();
        }
    }

    /** The current client pays from the account unless it chooses otherwise (its server's cashless default). */
    private boolean isCashlessDefault() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return isCashlessAvailable() && clientInfo != null && clientInfo.useCashlessByDefault();
    }

    private String getPromoName() {

        return (paymentOptions != null) ? paymentOptions.getPromoName() : null;
    }

    private static Boolean checkCardSingle(String id, boolean sbpFlag) throws IOException {

        // setFamilyAvailable passes its available flag here as sbpFlag, so the request carries the
        // new family availability of the card.
        return CardManager.setFamilyAvailable(id, sbpFlag);
    }

    private static CardForStorage createCardForGate(CardForGate prelim, String sberDeeplink) throws IOException {

        return CardManager.addCard(prelim, sberDeeplink);
    }

    private DeviceInfo applyDeviceInfo(DeviceInfo deviceInfo) {

        // The device info goes into the current options and the same object is returned, so
        // loadDeviceInfoSingle's subscriber sees what was stored.
        setDeviceInfo(deviceInfo);

        return deviceInfo;
    }

    private static ObservableSource getPaymentStateSource(String orderId) throws IOException {

        // getPaymentState runs when the deferred source is subscribed, and its answer is wrapped
        // in a one-item Observable.
        return Observable.just(CardPaymentManager.getPaymentState(orderId));
    }

    private CardPayment createDelayedPayment(CreatedOrder order, boolean entrance, Long aLong) throws IOException {

        // aLong is the poll tick; every tick builds a fresh payment request for the same order and
        // entrance flag.
        return createCardPayment(order, entrance);
    }

    @Nullable
    private CardPayment createCardPayment(CreatedOrder order, boolean entrance) throws IOException {

        CardPayment payment = null;

        // A null order gives null, which fromCallable turns into a NullPointerException for the
        // subscriber.
        if (order != null) {

            int clientId = order.getClientId();

            // A client id of 0 or below skips the client lookup and pays the order directly.
            if (clientId > 0) {

                ClientInfo clientInfo = ClientInfoRepository.getInstance().getClient(clientId);

                //
                //  if use <personal card + family account payment> -> selected system client paying
                //

                if (clientInfo != null) {

                    // Only a family-account client acting as a simple user has the order paid for
                    // its gate owner id; a known client of any other kind, or an unknown one, pays
                    // the order directly.
                    if (clientInfo.isFamilyAccountForSimpleUser()) {

                        payment = CardPaymentManager.payOrderForOwner(clientInfo.getPaymentGateOwnerId(), order, entrance);
                    } else {

                        payment = CardPaymentManager.payOrder(order, entrance);
                    }
                } else {

                    payment = CardPaymentManager.payOrder(order, entrance);
                }
            } else {

                payment = CardPaymentManager.payOrder(order, entrance);
            }
        }

        return payment;
    }

    private CardPayment createOrderPayment(CreatedOrder order, boolean entrance) throws IOException {

        return createCardPayment(order, entrance);
    }

    private CardPayment createPaymentForCheck(CreatedOrder order, boolean entrance) throws IOException {

        return createCardPayment(order, entrance);
    }

    private static CashlessTransaction checkCashlessTransaction(String sessionId, Long aLong) throws IOException {

        return CardPaymentManager.getCashlessTransaction(sessionId);
    }

    private CardPayment createPaymentForOrder(CreatedOrder order, boolean entrance, Long aLong) throws IOException {

        // Shares createCardPayment with createOrderPayment and createPaymentForCheck; the tick
        // aLong is dropped here as in createDelayedPayment.
        return createCardPayment(order, entrance);
    }

    private void updatePaymentSums(double cash, double cashless, double card, double bonus) {

        // All four parts are written together. Note the parameter order cash, cashless, card,
        // bonus here, while postPaymentSums and savePaymentSums take bonus first.
        paymentOptions.setCashSum(cash);

        paymentOptions.setCashlessSum(cashless);

        paymentOptions.setCardSum(card);

        paymentOptions.setBonusSum(bonus);
    }

    private Single loadCards(final boolean sberAllowed, String clientId) {

        // SBP off gives null rather than Boolean.FALSE; the same choice is made in loadCardsSingle
        // and refreshCards.
        Boolean sbpAllowed = isSbpEnabled() ? Boolean.TRUE : null;

        // fetchCards runs on subscription; processClientCards then saves the list under the owner
        // id and repairs the matching client's stored choice before the subscriber gets it.
        return Single.fromCallable(() -> fetchCards(sberAllowed, clientId, sbpAllowed))
                .map((cards) -> this.processClientCards(clientId, (List) cards));
    }

    public Single<List<CardForStorage>> loadCardsSingle(boolean sberCards) {

        Boolean sbpAllowed = isSbpEnabled() ? Boolean.TRUE : null;

        // The list from loadAllCards goes through processCardList, which may change the current
        // payment choice and saves the cache, before the subscriber receives it.
        return Single.fromCallable(() -> loadAllCards(sberCards, sbpAllowed))
                .map((data) -> processCardList((List) data));
    }

    private List processCardList(final List<CardForStorage> data) {

        // cards is the same list object the gate call returned, so clear() below empties the list
        // the subscriber receives as well.
        List<CardForStorage> cards = data;

        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        // Card payment off: the list is emptied, and the choice becomes the cashless account when
        // that is the client's default, else cash unless the selected client already has a stored
        // type.
        if (!isClientCashless()) {

            cards.clear();

            if (isCashlessDefault()) {

                paymentOptions.setUseCashless();

            } else {

                int clientId = ClientInfoRepository.getInstance().getSelectedClientId();

                if (getSelectedValue(clientId) == null || getSelectedValue(clientId).isEmpty()) {

                    paymentOptions.setUseCash();
                }
            }
        } else {

            // Card payment on but no cards: the same fallback as above, unless cashlessOnly is
            // set, in which case the empty list goes through the card branch below.
            if (cards.isEmpty() && !cashlessOnly) {

                if (isCashlessDefault()) {

                    paymentOptions.setUseCashless();

                } else {

                    int clientId = ClientInfoRepository.getInstance().getSelectedClientId();

                    if (getSelectedValue(clientId) == null || getSelectedValue(clientId).isEmpty()) {

                        paymentOptions.setUseCash();
                    }
                }
            } else {

                // With cards and auto-selection allowed, a current client gets selectStoredCard
                // and no client means cash; when a card must be chosen by hand, this happens only
                // while an order exists, otherwise cash.
                if (canAutoSelectCard()) {

                    if (ClientInfoRepository.getInstance().getCurrentClient() != null) {

                        selectStoredCard(cards);
                    } else {

                        paymentOptions.setUseCash();
                    }
                } else {

                    if (order != null) {

                        if (ClientInfoRepository.getInstance().getCurrentClient() != null) {

                            selectStoredCard(cards);
                        } else {

                            paymentOptions.setUseCash();
                        }
                    } else {

                        paymentOptions.setUseCash();
                    }
                }
            }
        }

        // The cache is saved after the choice is made, with the list possibly emptied above.
        CardCache.saveCards(cards);

        // устанавливаем карты для клиентов
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

        // Without a current order the first listed order is used for the paid-by-card test in the
        // client pass below.
        if (order == null) {

            List orders = OrderFacade.getInstance().getOrders();

            if (!CollectionUtils.isEmpty(orders)) {

                order = (CreatedOrder) orders.get(0);
            }
        }

        if (clients != null && !clients.isEmpty()) {

            // For each loaded client the pass looks up its stored card in the list and, when cards
            // must be chosen by hand, an SBP card to offer.
            for (ClientInfo info : clients) {

                if (info != null) {

                    String type = PaymentPreferences.getClientPaymentType(info.getId());

                    String selectedCard = PaymentPreferences.getCardId(info.getId() + "");

                    CardForStorage currentCard = null;
                    CardForStorage sbpCard = null;

                    for (CardForStorage storageCard : cards) {

                        // sbpCard ends up as the last SBP card in the list, and is found only
                        // while auto-selection is off.
                        if (storageCard!=null && storageCard.isSbp() && !canAutoSelectCard()){
                            sbpCard = storageCard;
                        }

                        if (storageCard != null && storageCard.isSberPayCard()) {
                            canAutoSelectCard();
                        }

                        if (storageCard != null && storageCard.getCardId().equalsIgnoreCase(selectedCard)) {
                            currentCard = storageCard;
                        }
                    }

                    // A stored plain card, neither SBP nor SberPay, is forgotten when selection is
                    // required and the order was not paid by CARD; selectedCard is blanked so the
                    // next step may pick again.
                    if (currentCard != null && !currentCard.isSbp() && !currentCard.isSberPayCard() && !canAutoSelectCard() &&
                            order!=null &&
                            order.getPaySystem() != OrdersHistoryItem.PaySystem.CARD){

                        clearCardId(info.getId());

                        selectedCard = "";
                    }

                    // A client typed "card" with no card left gets the SBP card found above, else
                    // the first card. paymentOptions is shared, so when several clients reach this
                    // step the last one's card stays chosen.
                    if (type.equals("card") && TextUtils.isEmpty(selectedCard)) {

                        if (!cards.isEmpty()) {

                            if (sbpCard == null) {

                                sbpCard = cards.get(0);
                            }

                            if (sbpCard != null){

                                if (order != null) {

                                    // With an order the card is set for that order id and also as
                                    // the general choice.
                                    paymentOptions.setUseCard(sbpCard.getCardId(), String.valueOf(order.getOrderId()));

                                    paymentOptions.setUseCard(sbpCard.getCardId());
                                } else {

                                    paymentOptions.setUseCard(sbpCard.getCardId());
                                }
                            }
                        }
                    }
                }
            }
        }

        return cards;
    }

    public List getStoredCards() {

        // Never returns null: a missing cache gives a new empty list, and changes to that list are
        // not held anywhere.
        List cards = CardCache.getCards();

        if (cards == null) {

            cards = new ArrayList<>();
        }

        return cards;
    }

    private List processClientCards(String clientId, List<CardForStorage> cards) {

        // Card payment off: the owner's cache is saved empty, then updateClientPaymentOptions
        // checks each individual client's stored card against the caches.
        if (!isClientCashless()) {

            cards.clear();

            CardCache.saveOwnerCards(clientId, cards);

            updateClientPaymentOptions();
        } else {

            // Without a current order the first listed order is used for the paid-by-card test
            // below.
            CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

            if (order == null) {

                List orders = OrderFacade.getInstance().getOrders();

                if (!CollectionUtils.isEmpty(orders)) {

                    order = (CreatedOrder) orders.get(0);
                }
            }

            CardCache.saveOwnerCards(clientId, cards);

            // clientId here is a gate owner id, mapped back to its client; passClientId is the
            // selected client, whose visible choice may follow the owner's card.
            ClientInfo info = ClientInfoRepository.getInstance().getClientByPaymentGateOwnerId(clientId);

            int passClientId = ClientInfoRepository.getInstance().getSelectedClientId();

            if (info != null && !cards.isEmpty()) {

                String cardId = getSelectedCardId(info.getId());

                String type = getSelectedValue(info.getId());

                // A stored card type whose card is gone from the list counts as no type. Example:
                // type "card", stored id "c9", cards [c1] gives type null.
                if ("card".equalsIgnoreCase(type)) {

                    boolean error = true;

                    for (CardForStorage card : cards) {

                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {

                            error = false;

                            break;
                        }
                    }

                    if (error) {

                        type = null;
                    }
                }

                // A valid card choice is dropped, card id and type both, when selection is
                // required and the order is absent or was not paid by CARD.
                if (type != null && type.equals("card") && !canAutoSelectCard() &&
                        (order == null || order.getPaySystem() != OrdersHistoryItem.PaySystem.CARD)) {

                    clearCardId(info.getId());

                    PaymentPreferences.removePaymentType(info.getId());

                } else if ((type != null && !type.isEmpty()) || !canAutoSelectCard()) {

                    // Any other stored type is kept as it is; while selection is required its
                    // stored card id is still cleared.
                    if (!canAutoSelectCard()) {

                        clearCardId(info.getId());
                    }

                } else {

                    // No type and auto-selection allowed: the owner's first card becomes the
                    // client's stored card with type "card", and the visible choice only when that
                    // client is the selected one.
                    CardForStorage currentCard = cards.get(0);

                    if (currentCard != null) {

                        setCardId(currentCard.getCardId(), info.getId());

                        setPaymentType("card", info.getId());

                        if (passClientId > 0 && info.getId() == passClientId) {

                            if (ClientInfoRepository.getInstance().getClient(passClientId) != null) {

                                paymentOptions.setSelectedCardId(currentCard.getCardId());
                            }
                        }
                    }
                }
            } else if (info != null && cards.isEmpty()) {

                // An empty list clears the client's stored card id but leaves its stored type.
                clearCardId(info.getId());
            }
        }

        return cards;
    }

    private static List loadAllCards(boolean sberAllowed, Boolean v2) throws IOException {
        // The second argument is always true; the nullable third is the SBP flag from
        // loadCardsSingle.
        return CardManager.getCards(sberAllowed, true, v2);
    }

    private String getCardPaymentKey() {
        return PaymentConfig.getCardPaymentKey();
    }

    private String getCardPaymentMode() {
        return PaymentConfig.getCardPaymentMode();
    }

    public int getCrewTypeFlag() {
        // Returns CardCache's client id, the same id refreshCards loads cards for.
        return CardCache.getClientId();
    }

    private boolean isDeeplinkOrPushCheck() {
        boolean deeplinkPaymentCheck = isDeeplinkPayment();
        // getPaymentSource returns "deeplink", so this works out to the isSberPayAvailable check
        // together with cardFlag; the push branch would apply only to another source.
        return deeplinkPaymentCheck ? (isSberPayAvailable() && cardFlag) : (isPushPayment() && isSberPayAvailable());
    }

    private String getCashbackFixedText() {
        double fixed = PaymentConfig.getCashbackFixed();
        // String.format here uses the default locale, unlike formatCurrency, which passes the app
        // locale; non-positive amounts give an empty string, which getCashbackText treats as
        // absent.
        return fixed > 0 ? String.format(PaymentManager.getInstance().getCurrencyFormat(), fixed) : "";
    }

    public String getCurrencyFormat() {
        return PaymentConfig.getCurrencyFormat();
    }

    private String getCommissionFixedText() {
        double fixed = PaymentConfig.getCommissionFixed();
        return fixed > 0 ? String.format(PaymentManager.getInstance().getCurrencyFormat(), fixed) : "";
    }

    private String getCommissionPercentText() {
        double percent = PaymentConfig.getCommissionPercent();
        // Up to two fraction digits, trailing zeros dropped. Example in a dot-decimal locale: 2.5
        // gives "2.5", 3.0 gives "3", 1.236 gives "1.24".
        return percent > 0 ? (new DecimalFormat("#.##")).format(percent) : "";
    }

    private String getCashbackPercentText() {
        double percent = PaymentConfig.getCashbackPercent();
        return percent > 0 ? (new DecimalFormat("#.##")).format(percent) : "";
    }

    private String getDiscountFixedText() {
        double fixed = PaymentConfig.getDiscountFixed();
        return fixed > 0 ? String.format(PaymentManager.getInstance().getCurrencyFormat(), fixed) : "";
    }

    private String getBonusFixedText() {
        double fixed = PaymentConfig.getBonusFixed();
        return fixed > 0 ? String.format(PaymentManager.getInstance().getCurrencyFormat(), fixed) : "";
    }

    @NonNull
    private String getBonusPercentText() {
        double percent = PaymentConfig.getBonusPercent();
        return percent > 0 ? (new DecimalFormat("#.##")).format(percent) : "";
    }

    private String getDiscountPercentText() {
        double percent = PaymentConfig.getDiscountPercent();
        return percent > 0 ? (new DecimalFormat("#.##")).format(percent) : "";
    }

    // number of fraction digits taken from a currency format like "%.2f"
    private int getCurrencyDigits() {

        // Reads the digits that follow the character after "%". Example: "%.2f" gives 2 and
        // "%.10f" gives 10, while "%d" or "%,.2f" do not match and give 0.
        String currencyFormat = getCurrencyFormat();

        if (currencyFormat != null && !currencyFormat.isEmpty()) {

            // The dot in the pattern matches any character, not only a literal dot, and the
            // pattern is compiled on each call.
            final Pattern CURRENCY_DIGITS_FORMAT = Pattern.compile("^%.(\\d{1,5}).*");

            Matcher matcher = CURRENCY_DIGITS_FORMAT.matcher(currencyFormat);

            if (matcher.matches() && matcher.groupCount() == 1) {

                String digits = matcher.group(1);

                if (digits != null && !digits.isEmpty()) {

                    try {

                        return Integer.parseInt(matcher.group(1));

                    } catch (NumberFormatException nfe) {

                        ErrorLogger.getInstance().log(nfe);

                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    public String formatCurrency(double value) {

        // The value is rounded to the format's digit count first, then formatted in the app
        // locale. Example: format "%.2f" and 12.3 give "12.30", or "12,30" in a comma-decimal
        // locale.
        return String.format(LocaleProvider.getInstance().getLocale(), getCurrencyFormat(),
                NumberUtils.round(value, getCurrencyDigits()));
    }

    private void updateClientPaymentOptions() {

        // Only individual clients with a stored card are checked; a client with a gate owner id is
        // checked against its owner's cached cards, any other against the general card cache.
        List<ClientInfo> info = ClientInfoRepository.getInstance().getClients();

        List<CardForStorage> cards = getStoredCards();

        if (info != null) {

            for (ClientInfo clientInfo : info) {

                if (clientInfo != null) {

                    String cardId = getSelectedCardId(clientInfo.getId());

                    if (cardId != null && !cardId.isEmpty() && clientInfo.isIndividualClientType()) {

                        boolean error = false;

                        if (clientInfo.getPaymentGateOwnerId() != null && !clientInfo.getPaymentGateOwnerId().isEmpty()) {

                            if (!containsCard(cardId, getOwnerCards(clientInfo.getPaymentGateOwnerId()))) {

                                error = true;
                            }
                        } else {

                            if (!containsCard(cardId, cards)) {

                                error = true;
                            }
                        }

                        // A card not found drops both the stored card id and the stored type, so
                        // the client chooses again.
                        if (error) {

                            clearCardId(clientInfo.getId());

                            clearPaymentType(clientInfo.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Promo codes are reloaded only on a state load for a current client allowed to use them.
     * Otherwise Completable.complete() is returned and no request is made.
     */
    private Completable getPromoCodeSingle(boolean stateLoad) {

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null && stateLoad && clientInfo.isCanUsePromoCodes()) {

            return AppRatingManager.getInstance().loadPromoCodes(clientInfo.getId()).ignoreElement();
        }

        return Completable.complete();
    }

    // polls the cashless transaction state every 3 seconds
    private static Publisher pollCashlessTransaction(String sessionId) {
        // The first tick fires at once. A failed check throws and ends the stream with that error,
        // and the stream never completes by itself, so the subscriber must dispose it.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> checkCashlessTransaction(sessionId, (Long) tick));
    }

    private static CardPayment savePaymentResult(CreatedOrder order, CardPayment payment) {
        // Fake payments leave storage untouched; a real successful one records its payment id
        // under the order, a failed one drops the order's id and result.
        if (!payment.isFake()) {
            if (!payment.isFailed()) {
                PaymentPreferences.savePaymentId(order.getOrderId(), payment.getPaymentId());
            } else {
                PaymentPreferences.removePaymentId(order.getOrderId());
                PaymentPreferences.removePaymentResult(order.getOrderId());
            }
        }
        return payment;
    }

    private ClientInfo getCurrentClientOrFake() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // A FakeClientInfo lets the auction members call canUseAuctionOrders without their own
        // null check when no client is current.
        return info == null ? new FakeClientInfo() : info;
    }

    private Publisher pollOrderPayment(CreatedOrder order, boolean entrance) {
        // Each tick makes a new payment request and records its outcome through savePaymentResult;
        // the stream runs until disposed, stopped through stoppable, or a request throws.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> createDelayedPayment(order, entrance, (Long) tick))
                .map(payment -> savePaymentResult(order, (CardPayment) payment));
    }

    private GpayTransaction onGooglePayTransactionCreated(GpayTransaction transaction) {
        // Kept only while Google Pay is the chosen method; the options hold the object and
        // preferences hold its JSON.
        if (paymentOptions.useGooglePay() && transaction != null) {
            paymentOptions.setGPayTransaction(transaction);
            // Gson leaves out fields whose modifiers match the listed ones, so only the remaining
            // instance fields reach the saved JSON.
            saveGpayTransaction(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(transaction));
        }
        return transaction;
    }

    private GpayTransaction onSberPayTransactionCreated(GpayTransaction transaction) {
        if (paymentOptions.useSberPay() && transaction != null) {
            paymentOptions.setGPayTransaction(transaction);
            saveGpayTransaction(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(transaction));
        }
        return transaction;
    }

    private GpayTransactionUpdateParams getGooglePayUpdateParams() {
        return GooglePaymentManager.getUpdateParams();
    }

    private GpayTransactionCreationParams getGooglePayCreationParams() {
        return GooglePaymentManager.getCreationParams();
    }

    private GpayTransactionCreationParams getGooglePayOrderCreationParams() {
        return GooglePaymentManager.getOrderCreationParams();
    }

    private GpayTransactionUpdateParams getSberPayUpdateParams() {
        return GooglePaymentManager.getSberPayUpdateParams();
    }

    private GpayTransactionCreationParams getSberPayCreationParams() {
        return GooglePaymentManager.getSberPayCreationParams();
    }

    private GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return GooglePaymentManager.getSberPayOrderCreationParams();
    }

    private Publisher pollPaymentForOrder(CreatedOrder order, boolean entrance) {
        // Unlike pollOrderPayment, the results here are not written to PaymentPreferences.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> createPaymentForOrder(order, entrance, (Long) tick));
    }

    private static Publisher pollTipsTransaction(String tipsId) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> createTipsTransaction(tipsId, (Long) tick));
    }

    private void saveGpayTransaction(String json) {
        PaymentPreferences.saveGpayTransaction(json);
    }

    private List cacheDiscounts(String cardId, List discounts) {
        // A non-empty list is cached only when no fresh entry exists, so repeated loads do not
        // push the cached time forward.
        if (!CollectionUtils.isEmpty(discounts)) {
            if (getCachedDiscounts(cardId) == null) {
                cacheDiscountJson(cardId, Discount.toJson(discounts));
            }
        } else {
            // An empty or null answer removes the card's entry, so getCachedDiscounts then returns
            // null for it.
            HashMap<String, Pair<Long, String>> cache = this.discountCache;
            if (cache != null) {
                cache.remove(cardId);
            }
        }
        return discounts;
    }

    private CreatedOrder applyCommission(CreatedOrder order, CardPayment payment) {
        // A commission string on the payment updates the options' commission; an unparsable one is
        // logged and the old commission stays. The order is returned as passed, so payOrderWithSum
        // emits it.
        if (payment.getCommission() != null) {
            PaymentOptions options = getPaymentOptions();
            if (options != null) {
                try {
                    options.updateCommission(Double.parseDouble(payment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return order;
    }

    private Publisher createSumPaymentPublisher(String orderId, double sum) throws IOException {
        // Runs when Flowable.defer in payWithSum calls it, so each subscriber sends its own
        // payment and reads the promo name at that time.
        return Flowable.just(CardPaymentManager.payWithSum(orderId, sum, getPromoName()));
    }

    private Publisher createCardSumPaymentPublisher(String orderId, String cardId, double sum) throws IOException {
        return Flowable.just(CardPaymentManager.payWithCardSum(orderId, cardId, sum, getPromoName()));
    }

    private static void postPaymentSums(double bonus, double cash, double cashless, double card, boolean stateLoad,
                                        boolean confirmed, String orderId) throws IOException {
        PaymentSumsManager.sendPaymentSums(bonus, cash, cashless, card, stateLoad, confirmed, orderId);
    }

    private static void postConfirmedPaymentSums(double bonus, double cash, double cashless, double card,
                                                 boolean stateLoad, String orderId) throws IOException {
        // confirmed is fixed to true here; savePaymentOptions goes through postPaymentSums and
        // passes its caller's value instead.
        PaymentSumsManager.sendPaymentSums(bonus, cash, cashless, card, stateLoad, true, orderId);
    }

    private static CommonCard requireCard(CommonCard card) throws IOException {
        if (card == null) {
            throw new IOException();
        }
        return card;
    }

    private Boolean onFamilyAvailabilityChanged(String cardId, boolean available, Boolean changed) {
        // The card objects returned by getStoredCards get the new flag only after the server
        // answered true; nothing is saved back to the cache here.
        if (changed) {
            for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(available);
                }
            }
        }
        return changed;
    }

    private String getPaymentSource() {
        // Fixed value: isDeeplinkPayment then depends only on isSberPayEnabled, and isPushPayment
        // is always false.
        return "deeplink";
    }

    private void removeCardData(String cardId) {
        PaymentPreferences.removeCard(cardId);
    }

    public void clearOrderPaymentData(String orderId) {
        // The preferences record goes first; a non-numeric orderId then makes parseLong throw,
        // which is logged and skips the tips, check and receipt clean-up.
        PaymentPreferences.removeOrder(orderId);
        try {
            clearTipsState(Long.parseLong(orderId));
            clearCheckState(Long.parseLong(orderId));
            clearReceiptState(Long.parseLong(orderId));
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    public void cacheDiscountJson(String cardId, String json) {
        // A null or empty card id or a null json is ignored; the map is made on first use and each
        // put stamps the current time.
        if (cardId != null && !cardId.isEmpty() && json != null) {
            long currentTimeMillis = System.currentTimeMillis();
            Pair<Long, String> pair = new Pair<>(currentTimeMillis, json);
            if (discountCache == null) {
                discountCache = new HashMap<>();
            }
            discountCache.put(cardId, pair);
        }
    }

    public void clearCheckState(long orderId) {
        PaymentPreferences.removeCheckState(orderId);
    }

    public List getOwnerCards(String ownerId) {
        if (ownerId != null && !ownerId.isEmpty()) {
            return CardCache.getOwnerCards(ownerId);
        }
        return new ArrayList<>();
    }

    public void refreshCards() {
        // Set before the request starts, so getPaymentSubjectP called right after this returns the
        // new cardsState.
        loadingCards = true;
        this.cardsState = PublishSubject.create();
        int clientId = CardCache.getClientId();
        Boolean sbpAllowed = isSbpEnabled() ? Boolean.TRUE : null;
        // Subscribes at once on the IO scheduler and pushes the result, an error, then completion
        // into cardsState. A second call replaces cardsState, while the earlier subject still gets
        // its own load's result.
        Observable.fromCallable(() -> loadCardsForClient(clientId, sbpAllowed)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(result -> handleCardsResult((androidx.core.util.Pair) result))
                .subscribe(this.cardsState);
    }

    public void clearBonusOptionsParams() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.clearBonusOptionsParams();
        }
    }

    /**
     * percent comes from getCashbackPercentText (PaymentConfig.getCashbackPercent) and fixed from
     * getCashbackFixedText (PaymentConfig.getCashbackFixed). Non-positive values give "", so a
     * part is left out, and both at zero give "". Example with a dot-decimal default locale and
     * format "%.2f": 3 and 50 give "3% + 50.00".
     */
    public String getCashbackText() {
        String percent = getCashbackPercentText();
        String fixed = getCashbackFixedText();
        if (!TextUtils.isEmpty(percent) && !TextUtils.isEmpty(fixed)) {
            return String.format("%1$s%% + %2$s", percent, fixed);
        }
        if (!TextUtils.isEmpty(percent)) {
            return String.format("%1$s%%", percent);
        }
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        return "";
    }

    public Single loadCardDiscounts(String cardId, boolean sberAllowed) {
        // An empty id fails the returned Single instead of throwing from this method, unlike
        // loadCardDiscountsSync.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> loadCardsForOwner(cardId, sberAllowed))
                .map(discounts -> cacheDiscounts(cardId, (List) discounts));
    }

    public void correctBonusSum() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            // The corrected sum is capped at the order total. Example: bonus 300 and total 250
            // give 250.
            options.setCorrectedBonusSum(Math.min(options.getBonusSum(), this.paymentOptions.getTotalSum()));
        }
    }

    public void clearReceiptState(long orderId) {
        PaymentPreferences.removeReceiptState(orderId);
    }

    public double getMinRefillSum() {
        return PaymentSettings.getMinRefillSum();
    }

    public String getSelectedCardId(int clientId) {
        // Client ids of 0 or below have no stored card and answer null.
        if (clientId > 0) {
            return PaymentPreferences.getCardId(String.valueOf(clientId));
        }
        return null;
    }

    public List loadCardDiscountsSync(String cardId) throws IOException {
        if (TextUtils.isEmpty(cardId)) {
            throw new IllegalArgumentException("empty card id error");
        }
        // Blocking version of loadCardDiscounts: runs on the caller's thread, always with the sber
        // flag off, and caches like cacheDiscounts but never removes an entry on an empty answer.
        List discounts = CardManager.getDiscounts(cardId, false);
        if (!CollectionUtils.isEmpty(discounts) && getCachedDiscounts(cardId) == null) {
            cacheDiscountJson(cardId, Discount.toJson(discounts));
        }
        return discounts;
    }

    public void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public void clearTipsState(long orderId) {
        PaymentPreferences.removeTipsState(orderId);
    }

    public String getRefillText() {
        return PaymentSettings.getRefillText();
    }

    public String getOrderCardId(String orderId, String key) {
        return PaymentPreferences.getOrderCardId(orderId, key);
    }

    public void setPaymentDeclined(boolean declined) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            // Keyed by the order id and the current id from LocationProvider; the same pair is
            // used by markCheckShown, markReceiptShown and setPaymentSkipped, so a record written
            // under one key is not read under another.
            String key = LocationProvider.getInstance().getCurrentId();
            PaymentPreferences.setPaymentDeclined(String.valueOf(order.getOrderId()), key, declined);
        }
    }

    public void markCheckShown() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String key = LocationProvider.getInstance().getCurrentId();
            PaymentPreferences.setCheckShown(String.valueOf(order.getOrderId()), key);
        }
    }

    public double getMaxRefillSum() {
        return PaymentSettings.getMaxRefillSum();
    }

    public Double getTotalSum() {
        return paymentOptions.getTotalSum();
    }

    public boolean isCashDenied() {
        // Before client info is loaded, or with no current client, cash is reported as allowed.
        boolean loaded = ClientInfoRepository.getInstance().isClientInfoLoaded();
        if (!loaded) {
            return false;
        }
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info == null) {
            return false;
        }
        // The client's deny flag counts only while the cashless account is available, so a client
        // without it can still pay cash.
        return info.isCashDenied() && isCashlessAvailable();
    }

    public void setPaymentReset(boolean paymentReset) {
        this.paymentReset = paymentReset;
    }

    public void markOrderCheckShown(long orderId, String key) {
        PaymentPreferences.setCheckShown(String.valueOf(orderId), key);
    }

    public double getTotalSumWithCommission() {
        return getTotalSum() + paymentOptions.getCardCommission();
    }

    public boolean canUseBonus() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // A family simple user whose account forbids bonuses is refused first.
        if (info != null && info.isFamilyAccountForSimpleUser() && !info.isFamilyAccountUseBonus()) {
            return false;
        }
        // Otherwise bonus payment must be enabled in the config and available in the settings, and
        // bonuses not already chosen.
        return PaymentConfig.isBonusPaymentEnabled() && isBonusAvailable() && !paymentOptions.useBonus();
    }

    public void setBonusFlag(boolean bonusFlag) {
        this.bonusFlag = bonusFlag;
    }

    public void markReceiptShown() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String key = LocationProvider.getInstance().getCurrentId();
            PaymentPreferences.setReceiptShown(String.valueOf(order.getOrderId()), key);
        }
    }

    public double getCombinedFinalPrice(double price, double minPrice, CrewType type) {
        PaymentOptions options = this.paymentOptions;
        // Missing options or a non-positive price return the price unchanged; the other getFinal*
        // members follow the same rule.
        return options != null && price > 0.0 ? options.getCombinedFinalPriceForCrewType(price, minPrice, type) : price;
    }

    public Single checkTransaction() {
        // When the order requires payment, the SberPay transaction check is sent, the same call as
        // the prepayment case below.
        if (OrderFacade.getInstance().isPaymentRequired()) {
            return checkSberPayTransaction();
        }
        // SberPay prepayment needs the feature on, SberPay chosen and post-payment off; anything
        // else answers TRUE with no request.
        if (!isSberPayPostPayment() && isSberPayPrepayment() && isSberPayEnabled()) {
            return checkSberPayTransaction();
        }
        return Single.just(Boolean.TRUE);
    }

    public boolean canRefillBonuses() {
        // With bonus payment on, refill depends on the settings' refill flag, else on bonus
        // availability; both cases also need PaymentSettings.isBonusAvailable.
        return (PaymentConfig.isBonusPaymentEnabled() ? isBonusRefillAvailable() : isBonusAvailable())
                && PaymentSettings.isBonusAvailable();
    }

    public void setTipsPaid(long orderId, boolean paid) {
        // Order ids of 0 or below are ignored, as in the other per-order tips members.
        if (orderId > 0L) {
            PaymentPreferences.setTipsPaid(orderId, paid);
        }
    }

    public void markOrderReceiptShown(long orderId, String key) {
        if (key != null && !key.isEmpty() && orderId > 0L) {
            PaymentPreferences.setReceiptShown(String.valueOf(orderId), key);
        }
    }

    public double getCorrectedBonusSum() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            // The stored value is capped again by the current total, so a total lowered after
            // setCorrectedBonusSum also lowers what is read here.
            return Math.min(options.getCorrectedBonusSum(), this.paymentOptions.getTotalSum());
        }
        return 0.0;
    }

    public PublishSubject getCardsState() {
        return cardsState;
    }

    public boolean isCashlessAccountUsed() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && paymentOptions.useCashless() && info.isUseCashlessAccount();
    }

    public void setCardFlag(boolean cardFlag) {
        this.cardFlag = cardFlag;
    }

    public void clearTipsPaid(long orderId) {
        if (orderId > 0L) {
            PaymentPreferences.removeTipsPaid(orderId);
        }
    }

    public String getGatewayUrl() {
        return PaymentConfig.getGatewayUrl();
    }

    public String getPaymentTitle(Context context) {
        return PaymentHelper.getPaymentTitle(context);
    }

    public boolean isTipsAvailable() {
        return PaymentSettings.isTipsAvailable();
    }

    public void setSberFlag(boolean sberFlag) {
        this.sberFlag = sberFlag;
    }

    public void clearTipsAmount(long orderId) {
        if (orderId > 0L) {
            PaymentPreferences.removeTipsAmount(orderId);
        }
    }

    public Single createTransaction() {
        // A required order payment creates a Google Pay transaction, SberPay prepayment a SberPay
        // one; otherwise GpayTransaction.EMPTY_TRAN is emitted without a request.
        if (OrderFacade.getInstance().isPaymentRequired()) {
            return createGooglePayTransaction();
        }
        if (!isSberPayPostPayment() && isSberPayPrepayment() && isSberPayEnabled()) {
            return createSberPayTransaction();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    public boolean isGooglePayPrepayment() {
        return paymentOptions.useGooglePay() && !isGooglePayPostPayment();
    }

    public Single payOrderWithSum(CreatedOrder order, String orderId, double sum) {
        // The payment request is deferred; applyCommission then folds the gate's commission into
        // the options and emits the order passed in.
        return Single.fromCallable(() -> createBonusPayment(orderId, sum))
                .map(payment -> applyCommission(order, (CardPayment) payment));
    }

    public void setCashlessConfirmed(boolean confirmed) {
        if (OrderFacade.getInstance().getCurrentOrder() != null) {
            PaymentPreferences.setCashlessConfirmed(confirmed);
        }
    }

    public Single<CardPayment> confirmPayment(String paymentId, String text) {
        // The confirmation request runs first, then checkPaymentResult supplies what the Single
        // finally emits.
        return Single.fromCallable(() -> createPayment(paymentId, text))
                .flatMap(payment -> CardPaymentManager.checkPaymentResult((CardPayment) payment));
    }

    public boolean isGooglePayPostPayment() {
        return PaymentConfig.isGooglePayPostPayment();
    }

    public void partialReInit() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.partialReInit();
        }
    }

    public String getPaymentErrorMessage(Throwable e) {
        // The exception message is matched as a server code string; six codes have their own
        // texts, and any other message, or a null error or message, gets the generic dialog title.
        if (e != null && e.getMessage() != null) {
            String message = e.getMessage();
            switch (message) {
                case "110":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_error_client_not_found);
                case "111":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_wrong_parts);
                case "122":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_error_insufficient_funds);
                case "148":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_error_wrights_error);
                case "150":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_error_cache_denied);
                case "158":
                    return TaxophoneApplication.getApplication().getString(R.string.payment_error_card_cannot_edit);
                default:
                    break;
            }
        }
        return TaxophoneApplication.getApplication().getString(R.string.dialog_about_unable_to_cancel_order_title);
    }

    public String getGatewayName() {
        return PaymentConfig.getGatewayName();
    }

    public boolean isAuction() {
        // Auction state applies only to clients allowed auction orders and is kept per crew type
        // id; anyone else reads false.
        if (paymentOptions != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(getCrewTypeId());
        }
        return false;
    }

    public Flowable payWithSum(String orderId, double sum) {
        return Flowable.defer(() -> createSumPaymentPublisher(orderId, sum));
    }

    public void setCardId(String cardId, int clientId) {
        // An empty or null id is ignored, so this cannot clear a stored card; clearCardId does
        // that.
        if (cardId != null && !cardId.isEmpty()) {
            PaymentPreferences.setCardId(cardId, clientId);
        }
    }

    public String formatPrice(double price) {
        return PaymentHelper.formatPrice(price);
    }

    public boolean isAuctionForCrewType(CrewType type) {
        PaymentOptions options = this.paymentOptions;
        if (options != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return this.paymentOptions.isAuction(type != null ? type.getCrewTypeId() : 0);
        }
        return false;
    }

    public Flowable payWithCardSum(String orderId, String cardId, double sum) {
        return Flowable.defer(() -> createCardSumPaymentPublisher(orderId, cardId, sum));
    }

    public void setPaymentType(String type, int clientId) {
        PaymentPreferences.setPaymentType(type, clientId);
    }

    public Single createGooglePayRefill(PaymentOptions.GpayCardInfo info, String orderId, double sum) {
        // The params are built when this method is called, not on subscription, from the order and
        // crew current then; with no current order the crew is null and the order id 0L.
        GpayRefillTransactionParams params = GooglePaymentManager.getOrderRefillParams(info, orderId, sum,
                OrderFacade.getInstance().getCurrentOrder() != null
                        ? OrderFacade.getInstance().getCurrentOrder().getAssignedCrew() : null,
                OrderFacade.getInstance().getCurrentOrder() != null
                        ? OrderFacade.getInstance().getCurrentOrder().getOrderId() : 0L);
        // Only the refill request waits for subscription; unlike refillGooglePay it goes through
        // refillWithDeeplink with a null deeplink.
        return Single.fromCallable(() -> refillGooglePayNoUpdate(params));
    }

    public Completable finishTransaction() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        GpayTransaction gPayTransaction = getPaymentOptions().getGPayTransaction();
        // Google Pay prepayment on an order with a saved transaction sends updateTransaction, and
        // its Boolean is dropped by ignoreElement.
        if (getPaymentOptions().useGooglePay() && orderFacade.getCurrentOrder() != null && !isGooglePayPostPayment()
                && gPayTransaction != null) {
            return updateTransaction().ignoreElement();
        }
        // SberPay prepayment also sends updateTransaction, which answers TRUE without a request
        // when no transaction is saved; any other case completes at once.
        if (!isSberPayPostPayment() && isSberPayPrepayment() && isSberPayEnabled()) {
            return updateTransaction().ignoreElement();
        }
        return Completable.complete();
    }

    public void reInitAuctionOptions() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.reInitAuctionOptions();
        }
    }

    public void setUseBonus(boolean useBonus) {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.setUseBonus(useBonus);
        }
    }

    public PublishSubject getDeleteState() {
        return deleteState;
    }

    public boolean isFamilyFlag() {
        return familyFlag;
    }

    public void reSaveSelectedPaymentTypes() {
        paymentOptions.reSaveSelectedPaymentTypes();
    }

    public boolean isInvoicePaymentEnabled() {
        return PaymentFeatures.isInvoicePaymentEnabled();
    }

    public DeviceInfo getDeviceInfo() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            return options.getDeviceInfo();
        }
        return null;
    }

    public boolean isPaymentPending() {
        // Per-order state is read for the current order only; with no order this answers false.
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            return PaymentPreferences.isPaymentPending(order.getOrderId());
        }
        return false;
    }

    public void clearAllCards() {
        // Clears the general list and every owner's list; discountCache is kept, which clearCache
        // also drops.
        CardCache.clearCards();
        CardCache.clearOwnerCards();
    }

    public boolean isCorporateInvoiceEnabled() {
        return PaymentFeatures.isCorporateInvoiceEnabled();
    }

    public String getCachedDiscounts(String cardId) {
        // The time is taken before the lookup and compared with the stored stamp. Example: cached
        // at t, a read at t plus 299 s returns the JSON, a read at t plus 301 s removes the entry
        // and returns null.
        long currentTimeMillis = System.currentTimeMillis();
        HashMap<String, Pair<Long, String>> cache = this.discountCache;
        if (cache == null) {
            return null;
        }
        Pair<Long, String> pair = cache.get(cardId);
        if (pair == null) {
            return null;
        }
        // cached discounts expire after five minutes
        if (pair.first < currentTimeMillis - 300000L) {
            this.discountCache.remove(cardId);
            return null;
        }
        return pair.second;
    }

    public boolean isBonusParamExists() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            return options.isBonusParamExists();
        }
        return false;
    }

    public void clearPaymentId(long orderId) {
        PaymentPreferences.removePaymentId(orderId);
    }

    public boolean canPayAfterCompletion() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // Paying after completion needs the post-payment feature and a current order in state
        // "calc_completed".
        return PaymentFeatures.isPostPaymentEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public String getUsedCardDiscounts() {
        // getInstance() is this same manager; the discounts come only from the cache, so no
        // request is made and an expired entry gives null.
        PaymentOptions options = getInstance().getPaymentOptions();
        if (options == null) {
            return null;
        }
        CardForStorage usedBankCard = options.getUsedBankCard();
        if (usedBankCard == null) {
            return null;
        }
        return getCachedDiscounts(usedBankCard.getCardId());
    }

    public boolean isPaymentProcessing() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            return PaymentPreferences.isPaymentProcessing(order.getOrderId());
        }
        return false;
    }

    public void clearPaymentResult(CreatedOrder order) {
        if (order != null) {
            PaymentPreferences.removePaymentResult(order.getOrderId());
        }
    }

    public boolean isReceiptEmailEnabled() {
        return PaymentFeatures.isReceiptEmailEnabled();
    }

    public Single createGooglePayTransaction() {
        // The creation params are chosen now: the general ones without a current order, the
        // order's with one; only the request waits for subscription.
        GpayTransactionCreationParams params = OrderFacade.getInstance().getCurrentOrder() == null
                ? getGooglePayCreationParams() : getGooglePayOrderCreationParams();
        return Single.fromCallable(() -> createGpayTransaction(params))
                .map(transaction -> onGooglePayTransactionCreated((GpayTransaction) transaction));
    }

    public double getFinalAuctionPrice(double price) {
        PaymentOptions options = this.paymentOptions;
        return options != null && price > 0.0 ? options.getFinalAuctionPrice(price) : price;
    }

    public boolean hasCards(ClientInfo info) {
        boolean result = false;
        if (info != null) {
            // A family simple user is judged only by the owner's cached cards; anyone else by the
            // general cache, and a null client has none.
            if (info.isFamilyAccountForSimpleUser()) {
                List cards = getOwnerCards(info.getPaymentGateOwnerId());
                return cards != null && !cards.isEmpty();
            }
            List cards = getStoredCards();
            if (cards != null && !cards.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    public void resetCurrentClientPayment() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // Both the stored card id and the stored type of the current client are removed; the
        // in-memory options keep their choice.
        if (info != null) {
            clearCardId(info.getId());
            clearPaymentType(info.getId());
        }
    }

    public boolean isReceiptPrintEnabled() {
        return PaymentFeatures.isReceiptPrintEnabled();
    }

    public Single<Boolean> createInvoiceSingle(CreateInvoiceParam param) {
        return Single.fromCallable(() -> createInvoice(param));
    }

    public double getFinalCrossedPrice(double price, double minPrice, CrewType type) {
        PaymentOptions options = this.paymentOptions;
        return options != null && price > 0.0 ? options.getFinalCrossedPriceForCrewType(price, minPrice, type) : price;
    }

    public void clearCardId(int clientId) {
        if (clientId > 0) {
            PaymentPreferences.removeCardId(String.valueOf(clientId));
        }
    }

    public boolean isCashPreferred() {
        return !PaymentConfig.isCardPaymentPreferred();
    }

    public Single createSberPayRefill(PaymentOptions.GpayCardInfo info, String deeplink, double sum) {
        // Unlike createGooglePayRefill no order id string is sent; the crew and numeric order id
        // still come from the current order at call time.
        GpayRefillTransactionParams params = GooglePaymentManager.getOrderRefillParams(info, null, sum,
                OrderFacade.getInstance().getCurrentOrder() != null
                        ? OrderFacade.getInstance().getCurrentOrder().getAssignedCrew() : null,
                OrderFacade.getInstance().getCurrentOrder() != null
                        ? OrderFacade.getInstance().getCurrentOrder().getOrderId() : 0L);
        // The payment system is set to the lower-cased name before the request, so the params
        // carry "sberpay".
        params.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> refillWithSberPay(params, deeplink));
    }

    public double getFinalPrice(double price, double minPrice) {
        PaymentOptions options = this.paymentOptions;
        return options != null && price > 0.0 ? options.getFinalPriceForCrewType(price, minPrice) : price;
    }

    public boolean isCashlessOnly() {
        return cashlessOnly;
    }

    public void clearPaymentType(int clientId) {
        if (clientId > 0) {
            PaymentPreferences.removePaymentType(clientId);
        }
    }

    public Single bindCard(CardForGate gate) {
        // The deeplink is read from app resources on the calling thread, before subscription; a
        // null card from the gate fails the Single through requireCard.
        String sberDeeplink = TaxophoneApplication.getApplication().getString(R.string.sber_deeplink);
        return Single.fromCallable(() -> createCommonCard(gate, sberDeeplink))
                .map(card -> requireCard((CommonCard) card));
    }

    public Single createSberPayTransaction() {
        GpayTransactionCreationParams params = OrderFacade.getInstance().getCurrentOrder() == null
                ? getSberPayCreationParams() : getSberPayOrderCreationParams();
        return Single.fromCallable(() -> createGpayTransactionForUpdate(params))
                .map(transaction -> onSberPayTransactionCreated((GpayTransaction) transaction));
    }

    public double getFinalPriceForCrewType(double price, double minPrice, CrewType type) {
        PaymentOptions options = this.paymentOptions;
        return options != null && price > 0.0 ? options.getFinalPriceForCrewType(price, minPrice, type) : price;
    }

    public boolean isPaymentFinished(CreatedOrder order) {
        if (order != null) {
            return PaymentPreferences.isPaymentFinished(order.getOrderId());
        }
        return false;
    }

    public void resetClientsPaymentTypes() {
        // Does nothing until client info is loaded; then each client's stored type and options are
        // cleared, while stored card ids are kept.
        if (!ClientInfoRepository.getInstance().isClientInfoLoaded()) {
            return;
        }
        List clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo info : (List<ClientInfo>) clients) {
                int id = info.getId();
                PaymentPreferences.removePaymentType(id);
                paymentOptions.clearAllPaymentOptions(id);
            }
        }
    }

    public String getCardMask() {
        return PaymentConfig.getCardMask();
    }

    public boolean isCardEditError(Throwable e) {
        // A message of "158", compared ignoring case, marks the card-edit error;
        // isPaymentStateError answers the same way.
        return e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("158");
    }

    public Single setFamilyAvailable(String cardId, boolean available) {
        // An empty id fails the Single at once.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        // On success only a TRUE answer updates the cached card objects; the answer is passed on
        // either way.
        return Single.fromCallable(() -> checkCardSingle(cardId, available))
                .map(changed -> onFamilyAvailabilityChanged(cardId, available, (Boolean) changed));
    }

    public boolean isCheckShown() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String key = LocationProvider.getInstance().getCurrentId();
            return PaymentPreferences.isCheckShown(String.valueOf(order.getOrderId()), key);
        }
        return false;
    }

    public void resetPaymentOptions() {
        // Four steps: drop a stored "cash" default while card is preferred, narrow a
        // cash-and-cashless mix to cashless, clear chosen bonuses, then choose cashless when it is
        // the client's default.
        resetClientPayment();
        resetCashless();
        resetBonuses();
        updateCashlessDefault();
    }

    public void updateFromEditState(PaymentOptionsForEdit edit) {
        if (edit != null) {
            PaymentOptions options = this.paymentOptions;
            if (options != null) {
                options.updateFromEditState(edit);
            }
        }
    }

    public boolean isFamilyInviteEnabled() {
        return PaymentConfig.isFamilyInviteEnabled();
    }

    public Single payTips(String cardId, double tips, long orderId) {
        // The order id goes as a string, with the tips sum and the time taken when the Single is
        // subscribed.
        return Single.fromCallable(() -> createTips(String.valueOf(orderId), tips, System.currentTimeMillis()));
    }

    public int getSelectedPaymentIndex() {
        return paymentHelper.getSelectedIndex();
    }

    public boolean isChangeAvailable() {
        // Offered only when no card prepayment, Google Pay or card is chosen and the settings
        // allow it.
        return !isCardPrepaymentUsed() && !paymentOptions.useGooglePay() && !paymentOptions.useCard()
                && PaymentSettings.isChangeAvailable();
    }

    public void resetSelectedBonuses() {
        resetBonuses();
    }

    public Single checkSberPayTransaction() {
        GpayTransactionUpdateParams params = getSberPayUpdateParams();
        return Single.fromCallable(() -> checkGpayTransaction(params));
    }

    public boolean isAccountRefillEnabled() {
        return PaymentConfig.isAccountRefillEnabled();
    }

    public void deleteCard(CardForStorage card) {
        // Like refreshCards it starts at once on the IO scheduler into a new deleteState; the flag
        // lets getPendingSingle answer TRUE once the deletion is over.
        deletingCard = true;
        deleteState = PublishSubject.create();
        Observable.fromCallable(() -> checkCardActive(card)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(deleted -> onCardDeleted(card, (Boolean) deleted)).subscribe(deleteState);
    }

    public boolean isDeeplinkPayment() {
        String source = getPaymentSource();
        return isSberPayEnabled() && source != null && source.equals("deeplink");
    }

    public void resetBonusCalculator() {
        BonusCalculator.reset();
    }

    public boolean isSberPayEnabled() {
        return PaymentConfig.isSberPayEnabled();
    }

    public void clearCards() {
        CardCache.clearCards();
    }

    public boolean isBisysProvider() {
        // getPaymentProvider is read twice; only "bisys" makes loadDeviceInfoSingle send a
        // request.
        return PaymentConfig.getPaymentProvider() != null && PaymentConfig.getPaymentProvider().equals("bisys");
    }

    public void checkFullBonusPayment() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions options = this.paymentOptions;
        if (options != null && info != null) {
            // The bonus cap is the smaller of the client's absolute maximum and BonusCalculator's
            // maximum for these options.
            double totalSum = options.getTotalSum();
            boolean useBonus = this.paymentOptions.useBonus();
            double bonusSum = this.paymentOptions.getBonusSum();
            double absoluteBonusMaxValue = info.getAbsoluteBonusMaxValue();
            double maxBonusSum = BonusCalculator.getMaxBonusSum(info, this.paymentOptions);
            if (maxBonusSum < absoluteBonusMaxValue) {
                absoluteBonusMaxValue = maxBonusSum;
            }
            // Stored only while bonuses are chosen. Example: total 200, bonus 150, absolute max
            // 500, calculator max 200 gives a cap of 200, equal to the total, so full bonus
            // payment is set true.
            if (useBonus) {
                setFullBonusPayment(totalSum == bonusSum || totalSum == absoluteBonusMaxValue);
            }
        }
    }

    public Single updateTransaction() {
        PaymentOptions options = getPaymentOptions();
        // With no saved transaction this answers TRUE without a request; with one, the params are
        // built now and a TRUE answer also clears the current order's paid-order record.
        if (options != null && options.getGPayTransaction() != null) {
            GpayTransactionUpdateParams params = getGooglePayUpdateParams();
            return Single.fromCallable(() -> updateGpayTransaction(params))
                    .map(updated -> onOrderUpdated((Boolean) updated));
        }
        return Single.just(Boolean.TRUE);
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public boolean isLoadingCards() {
        return loadingCards;
    }

    public void setPaymentSkipped(boolean skipped) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String key = LocationProvider.getInstance().getCurrentId();
            PaymentPreferences.setPaymentSkipped(skipped, String.valueOf(order.getOrderId()), key);
        }
    }

    public boolean isQrPaymentEnabled() {
        return PaymentConfig.isQrPaymentEnabled();
    }

    public Flowable watchCashlessTransaction(String sessionId) {
        return Flowable.defer(() -> pollCashlessTransaction(sessionId));
    }

    public void reset() {
        // Rebuilds the options and the Google Pay client and clears the session fields; enabled,
        // deeplinkUrl, discountCache and the screen flags declared further down keep their values.
        paymentOptions = new PaymentOptions();
        selectedValue = null;
        promoCode = null;
        comment = null;
        loadingCards = false;
        cardsState = null;
        deletingCard = false;
        deleteState = null;
        apiClient = new GooglePayClient();
        apiClient.setConfig(createApiConfig());
        paymentsClient = apiClient.createClient();
        cashlessOnly = false;
        cardsSubject = PublishSubject.create();
        bonusFlag = false;
        cardFlag = false;
        sberFlag = false;
        paymentReset = false;
        familyFlag = false;
    }

    public boolean isDeletingCard() {
        return deletingCard;
    }

    public void savePaymentData(String data) {
        PaymentPreferences.savePaymentData(data);
    }

    public boolean isCardSelectedForPostPayment() {
        // True when a card is chosen and the config does not prepay by card.
        return getPaymentOptions().useCard() && !PaymentConfig.isCardPrepayment();
    }

    public Single createGooglePayAccountRefill(PaymentOptions.GpayCardInfo info, String accountId, double sum) {
        // The params are built now from the wallet card info, account id and sum; the refill
        // request runs on subscription.
        GpayRefillTransactionParams params = GooglePaymentManager.getRefillParams(info, accountId, sum);
        return Single.fromCallable(() -> refillGooglePay(params));
    }

    public void recreatePaymentOptions() {
        paymentOptions = new PaymentOptions();
    }

    public boolean isReceiptShown() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String key = LocationProvider.getInstance().getCurrentId();
            return PaymentPreferences.isReceiptShown(String.valueOf(order.getOrderId()), key);
        }
        return false;
    }

    public boolean isClientCashless() {
        return PaymentConfig.isCardPaymentEnabled();
    }

    public boolean isImplicitBonusEnabled() {
        return PaymentConfig.isImplicitBonusEnabled();
    }

    public Single loadDeviceInfoSingle(String uid) {
        // Any other provider gets DeviceInfo.getEmpty() with no request, and the options keep the
        // device info they had.
        if (isBisysProvider()) {
            return Single.fromCallable(() -> loadDeviceInfo(uid)).map(info -> applyDeviceInfo((DeviceInfo) info));
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    /**
     * percent comes from getCommissionPercentText (commission percent) and fixed from
     * getCommissionFixedText (commission fixed). They are combined the same way as in
     * getCashbackText.
     */
    public String getCommissionText() {
        String percent = getCommissionPercentText();
        String fixed = getCommissionFixedText();
        if (!TextUtils.isEmpty(percent) && !TextUtils.isEmpty(fixed)) {
            return String.format("%1$s%% + %2$s", percent, fixed);
        }
        if (!TextUtils.isEmpty(percent)) {
            return String.format("%1$s%%", percent);
        }
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        return "";
    }

    public boolean isPaymentReset() {
        return paymentReset;
    }

    public void setTipsTransactionId(long orderId, String transactionId) {
        // Stored only for a positive order id and a non-empty transaction id; getTipsTransactionId
        // answers "" for ids of 0 or below.
        if (orderId > 0L && transactionId != null && !transactionId.isEmpty()) {
            PaymentPreferences.setTipsTransactionId(orderId, transactionId);
        }
    }

    public boolean isCardPrepaymentUsed() {
        // Card prepayment needs a chosen bank card and the config's card prepayment switch.
        return paymentOptions.isClientUseBankCard() && PaymentConfig.isCardPrepayment();
    }

    public boolean isBonusWriteOffEnabled() {
        return PaymentConfig.isBonusWriteOffEnabled() && isBonusWriteOffVisible();
    }

    public void dropChangeFlags() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.dropChangeFlags();
        }
    }

    public boolean isBonusFlag() {
        return bonusFlag;
    }

    public boolean isSberPayPostPayment() {
        return isSberPayEnabled() && PaymentConfig.isSberPayPostPayment();
    }

    public boolean isCardPostPaymentUsed() {
        // A bank card counts as paid after the ride only when prepayment is off and the choice is
        // not QR, SberPay, SBP, nor a SberPay card recorded for this order.
        return paymentOptions.isClientUseBankCard() && !PaymentConfig.isCardPrepayment()
                && !paymentOptions.isQrPaymentSystem() && !paymentOptions.isSberPaymentSystem()
                && !paymentOptions.isSbpPaymentSystem() && !isSberPayCardUsedForOrder();
    }

    public boolean isTipsEnabled() {
        return PaymentConfig.isTipsEnabled();
    }

    public Single addCard(CardForGate gate, String sberDeeplink) {
        return Single.fromCallable(() -> createCardForGate(gate, sberDeeplink))
                .map(card -> validateStoredCard((CardForStorage) card));
    }

    public double getPaymentSum(double total, double bonus, double commission) {
        // A non-positive total gives 0 without calling the helper.
        if (total > 0.0) {
            return PaymentHelper.getPaymentSum(total, bonus, commission);
        }
        return 0.0;
    }

    public boolean isTipsPaid(long orderId) {
        if (orderId > 0L) {
            return PaymentPreferences.isTipsPaid(orderId);
        }
        return false;
    }

    public Single refillAccount(String accountId, double sum) {
        return Single.fromCallable(() -> createCashlessTransaction(accountId, sum));
    }

    public boolean useGooglePayPrepayment() {
        return paymentOptions.useGooglePay() && !PaymentConfig.isGooglePayPostPayment();
    }

    public boolean canShowDiscount() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            return options.canShowDiscount();
        }
        return false;
    }

    public PublishSubject getCardsSubject() {
        return cardsSubject;
    }

    public Pair getPaymentSums(double total, double bonus, double commission) {
        Double zero = 0.0;
        // A non-positive total gives a pair of two zeros without calling the helper.
        if (total > 0.0) {
            return PaymentHelper.getPaymentSums(total, bonus, commission);
        }
        return new Pair<>(zero, zero);
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        if (edit != null) {
            PaymentOptions options = this.paymentOptions;
            if (options != null) {
                return options.isPaymentOptionChanged(edit);
            }
        }
        return false;
    }

    public Completable savePaymentSums(double bonus, double cash, double cashless, double card, boolean stateLoad,
                                       String orderId) {
        // The sums are sent first; only after the server accepts them are they written into the
        // options, then promo codes reload on a state load. A failed send leaves the options
        // untouched and skips the promo step.
        return Completable.fromAction(() -> postConfirmedPaymentSums(bonus, cash, cashless, card, stateLoad, orderId))
                .doOnComplete(() -> updatePaymentSums(cash, cashless, card, bonus))
                .andThen(getPromoCodeSingle(stateLoad));
    }

    public boolean isSberPayPrepayment() {
        // Needs the SberPay feature, SberPay chosen in the options and the config's SberPay
        // post-payment switch off.
        return isSberPayEnabled() && paymentOptions.useSberPay() && !PaymentConfig.isSberPayPostPayment();
    }

    public boolean canCreateFamilyAccount() {
        boolean authorized = AuthManager.getInstance().isAuthorized();
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // Needs authorization, the family invite feature and some option beyond cash; a missing
        // client info counts as individual.
        return authorized && isFamilyInviteEnabled() && isEnabled()
                && (info == null || info.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public String getGatewayId() {
        return PaymentConfig.getGatewayId();
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public boolean isPaymentAvailable(ClientInfo info) {
        // A null client counts as able to pay.
        if (info == null) {
            return true;
        }
        boolean cardPaymentEnabled = isClientCashless();
        boolean useCashlessAccount = info.isUseCashlessAccount();
        boolean cashPreferred = isCashPreferred();
        // When none of card payment, cashless account or cash preference applies, payment counts
        // as available too.
        if (!cardPaymentEnabled && !useCashlessAccount && !cashPreferred) {
            return true;
        }
        // Otherwise a card, the cashless account or cash preference is needed. Example: card
        // payment on, no account, card preferred and no cards gives false.
        return hasCards(info) || info.isUseCashlessAccount() || isCashPreferred();
    }

    public Completable savePaymentOptions(boolean stateLoad, boolean confirmed, String orderId) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        // Unchanged sums are sent as stored. When a sum was edited, the edited part, tested in
        // card, cashless, cash order, takes the total less bonuses and the others are zeroed; the
        // card branch also needs a bank card to be chosen.
        if (!this.paymentOptions.isSumChanged() && !this.paymentOptions.isBonusSumChanged()) {
            bonusSum = this.paymentOptions.getBonusSum();
            cashSum = this.paymentOptions.getCashSum();
            cashlessSum = this.paymentOptions.getCashlessSum();
            cardSum = this.paymentOptions.getCardSum();
        } else {
            bonusSum = this.paymentOptions.getBonusSum();
            if (this.paymentOptions.isCardSumChanged() && this.paymentOptions.isClientUseBankCard()) {
                cardSum = this.paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cashlessSum = 0.0;
            } else if (this.paymentOptions.isCashlessSumChanged()) {
                // Example: total 500, bonus 120, cashless edited gives cashless 380, cash 0 and
                // card 0.
                cashlessSum = this.paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cardSum = 0.0;
            } else if (this.paymentOptions.isCashSumChanged()) {
                cashSum = this.paymentOptions.getTotalSum() - bonusSum;
                cashlessSum = 0.0;
                cardSum = 0.0;
            } else {
                cashSum = this.paymentOptions.getCashSum();
                cashlessSum = this.paymentOptions.getCashlessSum();
                cardSum = this.paymentOptions.getCardSum();
            }
        }
        // Copied into effectively final locals so the lambda below can capture them.
        double bonus = bonusSum;
        double cash = cashSum;
        double cashless = cashlessSum;
        double card = cardSum;
        return Completable.fromAction(() -> postPaymentSums(bonus, cash, cashless, card, stateLoad, confirmed, orderId))
                .andThen(getPromoCodeSingle(stateLoad));
    }

    public boolean isSberPaymentSystemPrepayment() {
        return paymentOptions.isSberPaymentSystem() && !PaymentConfig.isSberPayPostPayment();
    }

    public boolean canAutoSelectCard() {
        return !PaymentConfig.isCardSelectionRequired();
    }

    public String getCurrentSelectedValue() {
        return selectedValue;
    }

    public boolean isPushPayment() {
        String source = getPaymentSource();
        return isSberPayEnabled() && source != null && source.equals("push");
    }

    public void setCurrentSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public boolean isSbpPayAvailable() {
        return isSbpEnabled() && paymentOptions.useSbpPay() && !isSbpRestricted();
    }

    public boolean isBonusRefillAvailable() {
        return PaymentSettings.isBonusRefillAvailable();
    }

    public List getPendingCards() {
        return CardCache.getPendingCards();
    }

    public String getTipsTransactionId(long orderId) {
        if (orderId > 0L) {
            return PaymentPreferences.getTipsTransactionId(orderId);
        }
        return "";
    }

    public boolean isApplicationPaymentForm() {
        String formType = PaymentConfig.getPaymentFormType();
        return formType != null && formType.equals("application");
    }

    public void setAuction(boolean auction) {
        if (paymentOptions != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            paymentOptions.setAuction(auction, getCrewTypeId());
        }
    }

    public boolean isBonusAvailable() {
        return PaymentSettings.isBonusAvailable();
    }

    public double getAuctionCost() {
        if (paymentOptions != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(getCrewTypeId());
        }
        // -1.0 when the client may not use auctions, which isAuctionCostAvailable reads as no
        // cost.
        return -1.0;
    }

    public boolean isWebformPaymentForm() {
        String formType = PaymentConfig.getPaymentFormType();
        return formType != null && formType.equals("webform");
    }

    public void setAuctionCost(double cost) {
        if (this.paymentOptions != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            // Negative costs are stored as 0.
            this.paymentOptions.setAuctionCost(Math.max(cost, 0.0), getCrewTypeId());
        }
    }

    public boolean isCashlessAvailable() {
        int clientId = ClientInfoRepository.getInstance().getSelectedClientId();
        // -1 means no selected client; then the general cashless setting is used.
        if (clientId != -1) {
            return PaymentSettings.isCashlessAvailableForClient(clientId);
        }
        return PaymentSettings.isCashlessAvailable();
    }

    public double getAuctionCostForCrewType(CrewType type) {
        if (paymentOptions != null && getCurrentClientOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(type != null ? type.getCrewTypeId() : 0);
        }
        return -1.0;
    }

    public Single checkOrderPayment(CreatedOrder order, boolean entrance) {
        // Same two steps as confirmPayment: the order payment request, then checkPaymentResult for
        // what is finally emitted.
        return Single.fromCallable(() -> createPaymentForCheck(order, entrance))
                .flatMap(payment -> CardPaymentManager.checkPaymentResult((CardPayment) payment));
    }

    public boolean isCardFlag() {
        return cardFlag;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public boolean isBonusWriteOffVisible() {
        return !PaymentConfig.isBonusWriteOffHidden();
    }

    public String getComment() {
        return comment;
    }

    public Flowable watchOrderPayment(CreatedOrder order, boolean entrance) {
        return Flowable.defer(() -> pollPaymentForOrder(order, entrance));
    }

    public boolean hasSberPayCard() {
        // Gated by isSberPayAvailable, while hasSberPayCardWithSbp looks for the same cards under
        // the isSbpEnabled switch.
        if (!isSberPayAvailable()) {
            return false;
        }
        for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
            if (card != null && card.isSberPayCard()) {
                return true;
            }
        }
        return false;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean canRefillCurrentAccount() {
        return canRefillAccount(ClientInfoRepository.getInstance().getCurrentClient());
    }

    public int getCardMaskLength() {
        return PaymentHelper.getMaskLength(PaymentConfig.getCardMask());
    }

    public Flowable watchTipsTransaction(String tipsId) {
        return Flowable.defer(() -> pollTipsTransaction(tipsId));
    }

    public void setApiClientValid(boolean enabled) {
        // Any call also clears deeplinkUrl, whatever value is passed.
        this.enabled = enabled;
        deeplinkUrl = null;
    }

    public boolean canRefillAccount(ClientInfo info) {
        boolean authorized = AuthManager.getInstance().isAuthorized();
        boolean result = false;
        if (authorized && info != null) {
            // Needs an authorized client. Individual: refill enabled, not a family simple user and
            // cash not denied; entity: refill enabled and cash not denied; any other client type
            // answers false.
            if (info.isIndividualClientType()) {
                return isAccountRefillEnabled() && !info.isFamilyAccountForSimpleUser() && !info.isCashDenied();
            }
            if (info.isEntityClientType() && isAccountRefillEnabled() && !info.isCashDenied()) {
                result = true;
            }
        }
        return result;
    }

    public boolean isCardPaymentRequested() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            return PaymentPreferences.isCardPaymentRequested(order.getOrderId());
        }
        return false;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public boolean isSberPayCardUsedForOrder() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        String key = LocationProvider.getInstance().getCurrentId();
        // Looks up the card id recorded for the current order and location key in the card cache;
        // an unknown id, no order or no key answers false.
        if (order != null && key != null) {
            String cardId = getOrderCardId(String.valueOf(order.getOrderId()), key);
            if (cardId != null && !cardId.isEmpty()) {
                List cards = getStoredCards();
                if (cards != null && !cards.isEmpty()) {
                    for (CardForStorage card : (List<CardForStorage>) cards) {
                        if (card.getCardId().equalsIgnoreCase(cardId)) {
                            return card.isSberPayCard();
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setFamilyFlag(boolean familyFlag) {
        this.familyFlag = familyFlag;
    }

    public boolean isSberPayAvailable() {
        return isSberPayEnabled();
    }

    public double getBonusSum() {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            return options.getBonusSum();
        }
        return 0.0;
    }

    public boolean hasSbpCard() {
        if (!isSbpEnabled()) {
            return false;
        }
        for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
            if (card != null && card.isSbp()) {
                return true;
            }
        }
        return false;
    }

    public void setFullBonusPayment(boolean fullBonusPayment) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPreferences.setFullBonusPayment(order.getOrderId(), fullBonusPayment);
        }
    }

    public boolean isSbpEnabled() {
        return PaymentConfig.isSbpEnabled();
    }

    public double getTipsAmount() {
        return PaymentSettings.getTipsAmount();
    }

    public double getMinPrice(CrewType type, OrderPreliminaryInfo info, double price) {
        return BonusCalculator.getMinPrice(type, info, price);
    }

    public boolean isSbpRestricted() {
        return PaymentConfig.isSbpRestricted();
    }

    public void markPaymentStarted() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPreferences.setPaymentStarted(order.getOrderId());
        }
    }

    public Observable getPaymentStateObservable(String orderId) {
        // Subscription waits 3 s, then defer makes each subscriber send its own state request.
        return Observable.defer(() -> getPaymentStateSource(orderId)).delaySubscription(3000L, TimeUnit.MILLISECONDS);
    }

    public String getPaymentId(long orderId) {
        return PaymentPreferences.getPaymentId(orderId);
    }

    public double getMaxPrice(CrewType type, OrderPreliminaryInfo info, double price) {
        return BonusCalculator.getMaxPrice(type, info, price);
    }

    public boolean isOrderPaid() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            return PaymentPreferences.isOrderPaid(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    public void setBonusSum(double bonusSum) {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.setBonusSum(bonusSum);
        }
    }

    public Single createOrderPaymentSingle(CreatedOrder order, boolean entrance) {
        return Single.fromCallable(() -> createOrderPayment(order, entrance));
    }

    public boolean hasSberPayCardWithSbp() {
        // Looks for SberPay cards under the isSbpEnabled switch, not under isSberPayAvailable as
        // hasSberPayCard does.
        if (isSbpEnabled()) {
            for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
                if (card != null && card.isSberPayCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void markPaymentCompleted() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentPreferences.setPaymentCompleted(order.getOrderId());
        }
    }

    public Flowable watchOrderPaymentResult(CreatedOrder order, boolean entrance) {
        return Flowable.defer(() -> pollOrderPayment(order, entrance));
    }

    public String getSelectedValue(int clientId) {
        return PaymentPreferences.getPaymentType(clientId);
    }

    public boolean hasSbpCardAvailable() {
        if (isSbpEnabled()) {
            for (CardForStorage card : (List<CardForStorage>) getStoredCards()) {
                if (card != null && card.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCashlessOnly(boolean cashlessOnly) {
        this.cashlessOnly = cashlessOnly;
    }

    public String getUsedCardId() {
        PaymentOptions options = getInstance().getPaymentOptions();
        if (options == null) {
            return null;
        }
        if (!options.useCard()) {
            return null;
        }
        CardForStorage usedBankCard = options.getUsedBankCard();
        if (usedBankCard == null) {
            return null;
        }
        return usedBankCard.getCardId();
    }

    public boolean isSbpDefault() {
        return PaymentConfig.isSbpDefault();
    }

    public void markPaymentCancelled(CreatedOrder order) {
        if (order != null) {
            PaymentPreferences.setPaymentCancelled(order.getOrderId());
        }
    }

    public void addPaidOrder(String orderId) {
        PaymentPreferences.addPaidOrder(orderId);
    }

    public int getCardLimit() {
        return PaymentConfig.getCardLimit();
    }

    public boolean isImplicitBonusUsed() {
        PaymentOptions options = this.paymentOptions;
        if (options == null) {
            return false;
        }
        return isImplicitBonusEnabled() && this.paymentOptions.isUseImplicitBonuses();
    }

    public void clearPaidOrder(String orderId) {
        PaymentPreferences.removePaidOrder(orderId);
    }

    public boolean isClientCardPostPayment() {
        return paymentOptions.isClientUseBankCard() && !PaymentConfig.isCardPrepayment();
    }

    public Single loadGates() {
        return Single.fromCallable(CardGateLoader::load);
    }

    public void setCorrectedBonusSum(double bonusSum) {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.setCorrectedBonusSum(Math.min(bonusSum, options.getTotalSum()));
        }
    }

    /**
     * percent comes from getBonusPercentText (bonus percent) and fixed from
     * getBonusFixedText (bonus fixed). They are combined the same way as in
     * getCashbackText.
     */
    public String getBonusText() {
        String percent = getBonusPercentText();
        String fixed = getBonusFixedText();
        if (!TextUtils.isEmpty(percent) && !TextUtils.isEmpty(fixed)) {
            return String.format("%1$s%% + %2$s", percent, fixed);
        }
        if (!TextUtils.isEmpty(percent)) {
            return String.format("%1$s%%", percent);
        }
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        return "";
    }

    /**
     * percent comes from getDiscountPercentText (discount percent) and fixed from
     * getDiscountFixedText (discount fixed). They are combined the same way as in getCashbackText.
     */
    public String getDiscountText() {
        String percent = getDiscountPercentText();
        String fixed = getDiscountFixedText();
        if (!TextUtils.isEmpty(percent) && !TextUtils.isEmpty(fixed)) {
            return String.format("%1$s%% + %2$s", percent, fixed);
        }
        if (!TextUtils.isEmpty(percent)) {
            return String.format("%1$s%%", percent);
        }
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        return "";
    }

    public Flowable loadOwnerCards(boolean sberCards) {
        List clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            List requests = new ArrayList<>();
            for (ClientInfo info : (List<ClientInfo>) clients) {
                // Only family simple users that may use the owner's bank card and have an owner id
                // get a request.
                if (info != null && info.isFamilyAccountForSimpleUser() && info.isFamilyAccountUseBankCard()
                        && info.getPaymentGateOwnerId() != null && !info.getPaymentGateOwnerId().isEmpty()) {
                    requests.add(loadCards(sberCards, info.getPaymentGateOwnerId()));
                }
            }
            if (!requests.isEmpty()) {
                // merge emits each owner's list as its request finishes, in no fixed order; a
                // failed request ends the stream with its error.
                return Single.merge(requests);
            }
        }
        // No such client gives one empty list, so subscribers always get at least one item.
        return Flowable.just(new ArrayList<>());
    }

    public void setDeviceInfo(DeviceInfo info) {
        PaymentOptions options = this.paymentOptions;
        if (options != null) {
            options.setDeviceInfo(info);
        }
    }

    // ---- members the screens call under their own names ----

    // flags the screens set and read back
    private boolean redirect;
    private boolean sberPayAdding;
    private boolean sbpAdding;
    private String paymentClient;
    private boolean orderCompleted;
    private boolean sbolOpened;
    private boolean cardAddPending;
    private boolean loaded;
    private boolean cashSelected;
    private boolean cashlessEnabled;
    private boolean cashlessSelected;
    /**
     * True from the start, unlike the other flags here; reset() does not touch any of these
     * fields, and resetPaymentFlags clears only some of them.
     */
    private boolean cashlessAllowed = true;
    private boolean cardsChanged;
    private boolean paymentMethodsChanged;
    private boolean balanceChanged;
    private boolean customPriceEnabled;
    private double customPrice;
    /**
     * True from the start; isAuctionEnabled also needs the client's right to auction orders.
     */
    private boolean auctionEnabled = true;
    private String pendingCardPhone;
    private boolean openedFromOrder;
    private boolean updateRequired;
    private boolean cardSelectionOpen;
    private boolean paymentSessionActive;
    private boolean autoPaymentHandled;
    private PaymentOptions lastPaymentOptions;

    // the card (or "googlepay") each order of this session was paid with
    private final HashMap<Long, String> orderNotes = new HashMap<>();

    // an order id (or null for every order) sent here stops that order's payment polling
    private final PublishSubject<String> stopPolling = PublishSubject.create();

    // ---- formats and texts ----

    public String getPromoText(double cost) {
        // Same output as formatCurrency, with the app locale and the format's digit count.
        return formatCurrency(cost);
    }

    public String formatAmount(double amount) {
        return formatCurrency(amount);
    }

    public String formatCost(double cost) {
        return formatCurrency(cost);
    }

    /** A cost shown as an estimate: "~" before the amount. */
    public String formatCostRange(double cost) {
        return "~" + formatCurrency(cost);
    }

    public String getAmountFormat() {
        return getCurrencyFormat();
    }

    public String getTipsFormat() {
        return getCurrencyFormat();
    }

    public String getPriceFormat() {
        return getCurrencyFormat();
    }

    public String getFloatFormat() {
        return getCurrencyFormat();
    }

    public String getBonusFormat() {
        return getCurrencyFormat();
    }

    public String getCashbackBonus() {
        return getCurrencyFormat();
    }

    public int getDecimalPlaces() {
        return getCurrencyDigits();
    }

    public String getCashbackTextCombined() {
        return getCashbackText();
    }

    /**
     * Built from getBonusText, that is the bonus percent and fixed amount.
     */
    public String getCashbackCombinedText() {
        return getBonusText();
    }

    public String getCombinedText() {
        return getDiscountText();
    }

    public String getCashbackTextFormatted() {
        return getCashbackText();
    }

    public String getErrorMessage(Throwable error) {
        return getPaymentErrorMessage(error);
    }

    // ---- prices ----

    public double getFinalPriceForCrew(double price, double minPrice, CrewType type) {
        return getFinalPriceForCrewType(price, minPrice, type);
    }

    /** The price less the bonuses that pay it without being chosen (implicit bonuses). */
    public double getCrewPrice(CrewType type, OrderPreliminaryInfo info, double price) {
        return isImplicitBonusUsed() ? getMinPrice(type, info, price) : getMaxPrice(type, info, price);
    }

    /** As getCrewPrice, with the card commission added when the card pays. */
    public double getCrewPriceWithFee(CrewType type, OrderPreliminaryInfo info, double price) {
        double crewPrice = getCrewPrice(type, info, price);
        return paymentOptions != null && paymentOptions.useCard() ? crewPrice + paymentOptions.getCardCommission() : crewPrice;
    }

    /** The part of sum the account may pay: at most cap, and at most percent of sum when a percent is set. */
    public double getPrice(double sum, double cap, double percent) {
        double max = Math.min(sum, cap);
        // Example: sum 400, cap 300, percent 50 gives min(400, 300) = 300, then min(300, 200) =
        // 200; with percent 0 the result is 300.
        return percent > 0 ? Math.min(max, sum * percent / 100.0) : max;
    }

    public double getAuctionCostForCrew(CrewType type) {
        return getAuctionCostForCrewType(type);
    }

    /** The cashless account's sum left for the current client. */
    public double getAuctionRate() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && info.useCashlessLeft() ? info.getCashlessLeft() : 0.0;
    }

    public double getAuctionRateValue() {
        return getAuctionRate();
    }

    /** The cashless account's lowest limit for the current client. */
    public double getAuctionRateDouble() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && info.useCashlessMinLimit() ? info.getCashlessMinLimit() : 0.0;
    }

    public String getAuctionRateText() {
        return formatCurrency(getAuctionRate());
    }

    public boolean isAuctionEnabled() {
        // Both the local switch and the client's right to auction orders are needed;
        // FakeClientInfo stands for a missing client.
        return auctionEnabled && getCurrentClientOrFake().canUseAuctionOrders();
    }

    public void setAuctionEnabled(boolean auctionEnabled) {
        this.auctionEnabled = auctionEnabled;
    }

    public boolean isAuctionFlag() {
        return isAuction();
    }

    public boolean isAuctionCostAvailable() {
        return getAuctionCost() > 0;
    }

    public void reInitAuction() {
        reInitAuctionOptions();
    }

    public boolean isCostCorrectionEnabled() {
        return isBonusWriteOffEnabled();
    }

    public void setCustomPriceEnabled(boolean customPriceEnabled) {
        this.customPriceEnabled = customPriceEnabled;
        // Turning custom prices off zeroes the stored price but leaves any auction cost already
        // set.
        if (!customPriceEnabled) {
            customPrice = 0.0;
        }
    }

    public void setCustomPrice(double customPrice) {
        // A price set while custom prices are off becomes 0; either way it goes to setAuctionCost,
        // which floors it at 0 and applies only for clients allowed auctions.
        this.customPrice = customPriceEnabled ? customPrice : 0.0;
        setAuctionCost(this.customPrice);
    }

    // ---- the client and the ways to pay ----

    public boolean isNotCashOnly() {
        // True when card payment, the cashless account or bonuses are available.
        return isClientCashless() || isCashlessAvailable() || isBonusAvailable();
    }

    public boolean isNotCashlessOnly() {
        return isCashPreferred();
    }

    public boolean isCashDeniedForClient() {
        return isCashDenied();
    }

    public boolean isCashAllowedFlag() {
        // Cash is allowed when the client is not denied it and cashlessOnly is off.
        return !isCashDenied() && !cashlessOnly;
    }

    public boolean isClientCashlessMode() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && info.isUseCashlessAccount();
    }

    public boolean isCurrentClientCashless() {
        return isClientCashlessMode() && isCashlessAvailable();
    }

    public boolean isCashlessAllowed() {
        return cashlessAllowed;
    }

    public void setCashlessAllowed(boolean cashlessAllowed) {
        this.cashlessAllowed = cashlessAllowed;
    }

    public boolean canPay(ClientInfo client) {
        return isPaymentAvailable(client);
    }

    public boolean hasAvailablePayments(ClientInfo client) {
        return isPaymentAvailable(client);
    }

    public boolean isCashlessOfferAvailable() {
        // Offered while the account is available to a client set to use it but not yet chosen.
        return isCashlessAvailable() && isClientCashlessMode() && !isCashlessAccountUsed();
    }

    public boolean isBonusOfferAvailable() {
        return canUseBonus() && !paymentOptions.useBonus();
    }

    public boolean isCashPayment() {
        return paymentOptions.useCash();
    }

    public boolean isBankCardUsed() {
        return paymentOptions.useCard();
    }

    public boolean isGooglePaySelected() {
        return paymentOptions.useGooglePay();
    }

    public boolean isCardPaymentMode() {
        return paymentOptions.useCard();
    }

    public boolean isQrPaymentMode() {
        return paymentOptions.useQR();
    }

    public boolean isSbpPaymentMode() {
        return paymentOptions.useSbpPay();
    }

    public boolean isSberPaymentMode() {
        return paymentOptions.useSberPay();
    }

    public boolean isGooglePayPaymentMode() {
        return paymentOptions.useGooglePay();
    }

    public boolean isCashlessPaymentMode() {
        return paymentOptions.useCashless();
    }

    /** The card sum is held before the ride and taken after it. */
    public boolean isCardHoldMode() {
        return isCardPrepaymentUsed();
    }

    public boolean isGooglePayHoldMode() {
        return isGooglePayPrepayment();
    }

    public boolean isPaymentConfirmed() {
        return paymentOptions.autoPaymentStateIsSuccess();
    }

    public boolean isQrPaymentConfirmed() {
        return paymentOptions.useQR() && paymentOptions.autoPaymentStateIsSuccess();
    }

    public boolean isQrAwaitingPayment() {
        return paymentOptions.useQR() && paymentOptions.autoPaymentStateIsWaitingConfirm();
    }

    public boolean isSbpAwaitingPayment() {
        return paymentOptions.useSbpPay() && paymentOptions.autoPaymentStateIsWaitingConfirm();
    }

    public boolean isSbpPaymentCompleted() {
        return paymentOptions.useSbpPay() && paymentOptions.autoPaymentStateIsSuccess();
    }

    public boolean isBonusPaymentApplied() {
        return paymentOptions.getCorrectedBonusSum() > 0;
    }

    public boolean isPaymentFinished() {
        return isPaymentFinished(OrderFacade.getInstance().getCurrentOrder());
    }

    public boolean isPaymentInProgress() {
        return isPaymentProcessing() || isPaymentPending();
    }

    /** The order needs no payment from the client: bonuses or the account pay it all. */
    public boolean isPaymentNotRequired() {
        return paymentOptions.useBonusForTripWholeAmount() || paymentOptions.useCashless();
    }

    public boolean isAutoPaymentEnabled() {
        // True until resetAutoPayment marks it handled; resetPaymentFlags arms it again.
        return !autoPaymentHandled && (isClientCardPostPayment() || isCardPrepaymentUsed());
    }

    public void resetAutoPayment() {
        autoPaymentHandled = true;
    }

    public boolean isPaymentSessionActive() {
        return paymentSessionActive;
    }

    public void finishPaymentSession() {
        paymentSessionActive = false;
        // Ending the session also records completion for the current order, if there is one.
        markPaymentCompleted();
    }

    public void restorePaymentSession() {
        // After a restart the session counts as active while the stored state of the current order
        // says it is processing.
        paymentSessionActive = isPaymentProcessing();
    }

    public void markTransactionInProgress(CreatedOrder order) {
        // The flag is set even without an order; only the stored start mark needs one.
        paymentSessionActive = true;
        if (order != null) {
            markPaymentStarted();
        }
    }

    public void resetPaymentFlags() {
        // Clears only these four flags; the options and stored order records stay.
        paymentSessionActive = false;
        autoPaymentHandled = false;
        sbolOpened = false;
        cardAddPending = false;
    }

    public boolean isPaymentStateError(Throwable error) {
        return isCardEditError(error);
    }

    public boolean isPushMode() {
        return isPushPayment();
    }

    public boolean isDeeplinkMode() {
        return isDeeplinkPayment();
    }

    public int getPaymentModeCode() {
        return getCardLimit();
    }

    public boolean isPaymentModeEnabled() {
        return isSberPayAvailable();
    }

    public boolean isSberPayAllowed() {
        return isSbpEnabled() && !isSbpRestricted();
    }

    public boolean hasSberPayCardAvailable() {
        return hasSberPayCardWithSbp();
    }

    /** The operator's discount for paying by a bound card (discount_percent / discount_fixed). */
    public boolean isDiscountEnabled() {
        // The text is empty when neither the discount percent nor the fixed amount is positive.
        return !getDiscountText().isEmpty();
    }

    public boolean isDiscountsAvailable() {
        return canShowDiscount();
    }

    public boolean isPromoAvailable() {
        return getCurrentClientOrFake().isCanUsePromoCodes();
    }

    public boolean isBonusFlagSet() {
        return bonusFlag;
    }

    public boolean isImplicitBonus() {
        return isImplicitBonusUsed();
    }

    public boolean isAuthorised() {
        return AuthManager.getInstance().isAuthorized();
    }

    public boolean isOrderSaved() {
        return OrderFacade.getInstance().getCurrentOrder() != null;
    }

    public boolean isPaymentEnabled() {
        return isQrPaymentEnabled();
    }

    public boolean isPaymentsEnabled() {
        return isClientCashless();
    }

    public boolean isPaymentsRestricted() {
        return isSbpRestricted();
    }

    public boolean isPaymentOptionsAvailable() {
        // True when any non-cash way is configured: card, account, bonuses, SBP or QR.
        return isNotCashOnly() || isSbpEnabled() || isQrPaymentEnabled();
    }

    public boolean hasPaymentOptions() {
        return paymentOptions != null && !paymentOptions.useCash();
    }

    /** Payment is to be chosen when the stored choice is a card that is no longer stored. */
    public boolean isPaymentSelectionRequired() {
        return paymentOptions.useCard() && paymentOptions.getUsedBankCard() == null;
    }

    public boolean isMainContainerDraggable() {
        return !paymentSessionActive;
    }

    public boolean isCardsEnabled() {
        return isClientCashless();
    }

    public boolean isBankCardEnabled() {
        return isClientCashless();
    }

    public boolean isCardPaymentEnabled() {
        return isClientCashless();
    }

    public boolean isGatePaymentEnabled() {
        // Needs card payment on and a non-empty gateway id; getGatewayId is read twice.
        return isClientCashless() && getGatewayId() != null && !getGatewayId().isEmpty();
    }

    public boolean isCardPaymentBlocked() {
        return isCashDenied() && isSbpRestricted();
    }

    /** Google Pay may be offered: enabled in the settings and the wallet said it is ready. */
    public boolean isGooglePayEnabled() {
        return getApiClientValid();
    }

    public boolean isPayOnGoogleEnabled() {
        return isGooglePayEnabled();
    }

    public boolean isGooglePayAvailable() {
        return getApiClientValid();
    }

    public boolean isSearchAvailable() {
        return isCardsEnabled();
    }

    public boolean isPhoneSyncEnabled() {
        return isFamilyInviteEnabled();
    }

    public boolean isDeviceInfoRequired() {
        return isSberPayEnabled() || isSbpEnabled();
    }

    public boolean isPaymentAuthorizationEnabled() {
        return isCardPrepaymentUsed();
    }

    public boolean isPreAuthorization() {
        return !isClientCardPostPayment();
    }

    public boolean isCardAgreementRequired() {
        return isApplicationPaymentForm();
    }

    public boolean isPaymentCheckEnabled() {
        return isClientCashless();
    }

    public boolean isSberPayAnimationEnabled() {
        // True while SberPay is available and no SberPay card is cached yet.
        return isSberPayAvailable() && !hasSberPayCard();
    }

    public boolean isSberPayExpandAnimation() {
        return sberPayAdding;
    }

    public boolean isPaymentAvailable() {
        return isPaymentAvailable(ClientInfoRepository.getInstance().getCurrentClient());
    }

    public String getClientPhone() {
        return AuthManager.getInstance().getPhone();
    }

    /** The current order's number, or null without one. */
    public String getOrderNumber() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return order != null ? String.valueOf(order.getOrderId()) : null;
    }

    public void setPaymentClient(String paymentClient) {
        this.paymentClient = paymentClient;
    }

    // ---- flags ----

    /** The card being added is to be bound for SberPay (the flag createCommonCard reads). */
    public void setMaybeFlag(boolean maybeFlag) {
        setCardFlag(maybeFlag);
    }

    /** The card being added is to be bound for SBP (the flag createCommonCard reads). */
    public void setNoBonus(boolean noBonus) {
        setSberFlag(noBonus);
    }

    public boolean isNoBonus() {
        return sberFlag;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setSberPayAdding(boolean sberPayAdding) {
        this.sberPayAdding = sberPayAdding;
    }

    public void setSbpAdding(boolean sbpAdding) {
        this.sbpAdding = sbpAdding;
    }

    public void setOrderCompleted(boolean orderCompleted) {
        this.orderCompleted = orderCompleted;
    }

    public void setSbolOpened(boolean sbolOpened) {
        this.sbolOpened = sbolOpened;
    }

    public boolean isSbolOpened() {
        return sbolOpened;
    }

    public void setCardAddPending(boolean cardAddPending) {
        this.cardAddPending = cardAddPending;
    }

    public boolean isCardAddPending() {
        return cardAddPending;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setCashSelected(boolean cashSelected) {
        this.cashSelected = cashSelected;
        // Selecting cash switches the options to cash; unselecting leaves the options as they are.
        if (cashSelected) {
            paymentOptions.setUseCash();
        }
    }

    public void setCashlessEnabled(boolean cashlessEnabled) {
        this.cashlessEnabled = cashlessEnabled;
    }

    public void setCashlessSelected(boolean cashlessSelected) {
        this.cashlessSelected = cashlessSelected;
        // The options switch to cashless only when setCashlessEnabled(true) came earlier.
        if (cashlessSelected && cashlessEnabled) {
            paymentOptions.setUseCashless();
        }
    }

    public boolean isCardsChanged() {
        return cardsChanged;
    }

    public void setCardsChanged(boolean cardsChanged) {
        this.cardsChanged = cardsChanged;
    }

    public boolean isPaymentMethodsChanged() {
        return paymentMethodsChanged;
    }

    public void setPaymentMethodsChanged(boolean paymentMethodsChanged) {
        this.paymentMethodsChanged = paymentMethodsChanged;
    }

    public boolean isBalanceChanged() {
        return balanceChanged;
    }

    public void setBalanceChanged(boolean balanceChanged) {
        this.balanceChanged = balanceChanged;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The Google Pay client is set up, so the wallet can be asked. */
    public boolean isReady() {
        return apiClient != null && paymentsClient != null;
    }

    public void setSelectedValue(String selectedValue) {
        setCurrentSelectedValue(selectedValue);
    }

    public String getPendingCardPhone() {
        return pendingCardPhone;
    }

    public void setPendingCardPhone(String pendingCardPhone) {
        this.pendingCardPhone = pendingCardPhone;
    }

    public String getDeeplink() {
        // Shares the pendingCardPhone field with getPendingCardPhone, setPendingCardPhone and
        // setOrderState.
        return pendingCardPhone;
    }

    public void setOrderState(String pendingCardPhone) {
        this.pendingCardPhone = pendingCardPhone;
    }

    public boolean isOpenedFromOrder() {
        return openedFromOrder;
    }

    public void setOpenedFromOrder(boolean openedFromOrder) {
        this.openedFromOrder = openedFromOrder;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public boolean isCardSelectionOpen() {
        return cardSelectionOpen;
    }

    public void setCardSelectionOpen(boolean cardSelectionOpen) {
        this.cardSelectionOpen = cardSelectionOpen;
    }

    public boolean isLoading() {
        return isLoadingCards();
    }

    public boolean isCardsDeleting() {
        return isDeletingCard();
    }

    // ---- the payment choice ----

    public PaymentOptions getPaymentSettings() {
        return paymentOptions;
    }

    public PaymentOptions getPaymentMethod() {
        return paymentOptions;
    }

    public PaymentOptions getPaymentInfo() {
        return paymentOptions;
    }

    public PaymentOptions getSelectedPaymentOptions() {
        return paymentOptions;
    }

    /** The payment options of the last finished order, else the current ones. */
    public PaymentOptions getLastPaymentOptions() {
        return lastPaymentOptions != null ? lastPaymentOptions : paymentOptions;
    }

    /** The first discount of the card in use, or an empty one. */
    public Discount getSelectedPayment() {
        // Parses the cached JSON of the card in use; no entry, or an expired one, gives a new
        // empty Discount without a request.
        String json = getUsedCardDiscounts();
        if (!TextUtils.isEmpty(json)) {
            Discount[] discounts = new GsonBuilder().create().fromJson(json, Discount[].class);
            if (discounts != null && discounts.length > 0 && discounts[0] != null) {
                return discounts[0];
            }
        }
        return new Discount();
    }

    public String getSelectedCardId() {
        return getUsedCardId();
    }

    public String getUsedBankCardId() {
        return getUsedCardId();
    }

    public String getCardIdForClient(int clientId) {
        return getSelectedCardId(clientId);
    }

    public void saveSelectedPaymentTypes() {
        reSaveSelectedPaymentTypes();
    }

    public void resetPaymentType() {
        resetCurrentClientPayment();
    }

    public void resetOptions() {
        resetPaymentOptions();
    }

    public void resetOptionsNew() {
        recreatePaymentOptions();
    }

    public void resetSelection() {
        resetSelectedBonuses();
        resetCurrentClientPayment();
    }

    public void clearBonusParams() {
        clearBonusOptionsParams();
    }

    public void clearAllPayments() {
        // Only the in-memory choice becomes cash; stored types and cards are kept.
        paymentOptions.setUseCash();
    }

    /** Forgets the session's choices and flags; the cards stay (the start loads them just before: finishInitialization). */
    public void resetAllState() {
        lastPaymentOptions = null;
        resetPaymentFlags();
        // reset() runs after the flags and replaces paymentOptions too, so lastPaymentOptions is
        // the only other options reference dropped.
        reset();
    }

    public void clearCache() {
        clearAllCards();
        // Dropping the map also drops every discount timestamp; the next cacheDiscountJson builds
        // it again.
        discountCache = null;
    }

    public void clearAll() {
        clearCache();
        clearPaymentData();
    }

    public void clearPayment() {
        resetPaymentOptions();
    }

    /** Keeps the finished order's options for the completion screen and starts afresh. */
    public void clearPaymentData() {
        // The old options object is kept as it is while a new one starts, so changes made through
        // a reference to the old object still show in getLastPaymentOptions.
        lastPaymentOptions = paymentOptions;
        paymentSessionActive = false;
        orderCompleted = false;
        recreatePaymentOptions();
    }

    public void clearTipsData() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            clearTipsState(order.getOrderId());
        }
    }

    // ---- what is stored for an order ----

    // Clearing an order's traces (a finished special-transport order, a cancelled order): each
    // call drops one record kept for the order.

    public void saveOrderCode(String orderId) {
        clearPaidOrder(orderId);
    }

    public void saveRefillId(long orderId) {
        clearTipsState(orderId);
    }

    public void saveBonusId(long orderId) {
        // Resolves to the clearPaymentResult(long) overload.
        clearPaymentResult(orderId);
    }

    public void saveCardWithTimeout(Long orderId) {
        // orderId is unboxed for clearPaymentId, so a null Long throws NullPointerException; the
        // neighbouring Long-taking members behave the same.
        clearPaymentId(orderId);
    }

    public void saveCardWithTime(Long orderId) {
        clearTipsPaid(orderId);
    }

    public void saveCardWithId(Long orderId) {
        clearTipsAmount(orderId);
    }

    public void saveDeviceIdentifier(String orderId) {
        // Goes through clearOrderPaymentData, so orderId must parse as a number for the tips,
        // check and receipt records to be cleared.
        clearOrderPaymentData(orderId);
    }

    public void saveNoteIfPresent(Long orderId, String key) {
        clearCheckState(orderId);
    }

    public void clearOrderData(Long orderId, String key) {
        clearReceiptState(orderId);
    }

    /** After a failed payment the order's payment state is dropped, so a new one can start. */
    public void saveOrderTimestamp(long orderId) {
        clearPaymentResult(orderId);
    }

    public void setUsedCard(long orderId, String cardId) {
        // Held only in memory for the life of the process; removeOrder drops an entry and nothing
        // here saves it.
        orderNotes.put(orderId, cardId);
    }

    public String getUsedCard(long orderId) {
        return orderNotes.get(orderId);
    }

    public String getOrderPaymentText(long orderId) {
        return orderNotes.get(orderId);
    }

    public void setGooglePayUsed(long orderId, boolean used) {
        // Setting false removes the note only when it is the Google Pay marker, so a card id
        // recorded for the order stays.
        if (used) {
            orderNotes.put(orderId, "googlepay");
        } else if ("googlepay".equals(orderNotes.get(orderId))) {
            orderNotes.remove(orderId);
        }
    }

    public boolean isOrderCommissionSet(long orderId) {
        return "googlepay".equals(orderNotes.get(orderId));
    }

    public String getCardForOrder(String orderId, String key) {
        return getOrderCardId(orderId, key);
    }

    public String getReferenceCardId(String orderId, String key) {
        return getOrderCardId(orderId, key);
    }

    public String getSavedPaymentId(long orderId) {
        return getPaymentId(orderId);
    }

    public String getTransactionId(long orderId) {
        return getPaymentId(orderId);
    }

    public void clearPendingPayment(long orderId) {
        // Result then id, both kept under the numeric order id.
        clearPaymentResult(orderId);
        clearPaymentId(orderId);
    }

    public void clearOrderPayment(long orderId) {
        // Goes through the string form, which clearOrderPaymentData parses back to a long.
        clearOrderPaymentData(String.valueOf(orderId));
    }

    public void clearOrderPayment() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            clearOrderPayment(order.getOrderId());
        }
    }

    public void clearOrderPayments(long orderId) {
        clearPaymentId(orderId);
        clearCheckState(orderId);
        clearReceiptState(orderId);
    }

    public void clearOrderTips(long orderId) {
        clearTipsState(orderId);
        clearTipsPaid(orderId);
        clearTipsAmount(orderId);
    }

    public void clearOrderCache(String orderId) {
        clearPaidOrder(orderId);
    }

    public void removeOrder(long orderId) {
        // The in-memory note goes first, then the stored records, so the note is gone even if
        // parsing fails later.
        orderNotes.remove(orderId);
        clearOrderPaymentData(String.valueOf(orderId));
    }

    public void clearPaymentResult(long orderId) {
        PaymentPreferences.removePaymentResult(orderId);
    }

    public void clearPaymentState(long orderId) {
        clearPaymentId(orderId);
        clearPaymentResult(orderId);
    }

    public void removeGPayTransaction(String orderId) {
        // Only the options drop the transaction; the JSON saved earlier by saveGpayTransaction
        // stays in preferences.
        paymentOptions.setGPayTransaction(null);
        clearPaidOrder(orderId);
    }

    public void removeDeviceInfo(String orderId) {
        // The current options lose their device info whatever orderId is.
        setDeviceInfo(null);
    }

    public boolean hasUnpaidOrders() {
        // Pending in storage and not yet recorded as paid, for the current order only.
        return isPaymentPending() && !isOrderPaid();
    }

    public boolean hasPendingCashless() {
        return paymentOptions.useCashless() && isPaymentPending();
    }

    public boolean hasCardPayment(CreatedOrder order) {
        // getPaymentId is read twice; an empty stored id counts as no payment.
        return order != null && getPaymentId(order.getOrderId()) != null && !getPaymentId(order.getOrderId()).isEmpty();
    }

    public boolean isOrderTransactionPresent() {
        return paymentOptions.getGPayTransaction() != null;
    }

    // ---- cards ----

    public List getCards() {
        return getStoredCards();
    }

    /** The cards cached for the client, or null when none are cached yet. */
    public List getCards(String clientId) {
        List cards = getOwnerCards(clientId);
        return cards != null && !cards.isEmpty() ? cards : null;
    }

    public List getCardsForOwner(String ownerId) {
        return getOwnerCards(ownerId);
    }

    public int getCardCount() {
        // getStoredCards never returns null, so this gives the cache size or 0.
        List cards = getStoredCards();
        return cards != null ? cards.size() : 0;
    }

    public boolean hasGateCards() {
        return getCardCount() > 0;
    }

    /** The card agreement's name: its link in CardAgreementDialog and the title of its page (AgreementActivity). */
    public String getTotalCardNumber() {
        return TaxophoneApplication.getApplication().getString(R.string.card_agreement_title);
    }

    public Single<List> loadCards(String clientId, boolean sberAllowed) {
        return loadCards(sberAllowed, clientId);
    }

    public Single<List> loadClientCards(String clientId, boolean sberAllowed) {
        return loadCards(sberAllowed, clientId);
    }

    public Single<List> search(String clientId, boolean sberAllowed) {
        return loadCards(sberAllowed, clientId);
    }

    public Single loadFamilyCards(boolean sberCards) {
        // toList collects every merged list into one list of lists, emitted when all requests
        // finish.
        return loadOwnerCards(sberCards).toList();
    }

    public Observable loadFamilyCardsObservable(boolean sberCards) {
        return loadOwnerCards(sberCards).toObservable();
    }

    public Flowable loadPaymentMethods(boolean sberCards) {
        return loadCardsSingle(sberCards).toFlowable();
    }

    public List getPaymentMethods() {
        return getStoredCards();
    }

    public Completable refreshPaymentMethods() {
        // Cards reload first; promo codes reload only after that succeeds, always as a state load.
        return loadCardsSingle(false).ignoreElement().andThen(getPromoCodeSingle(true));
    }

    public void resetCardsCache() {
        clearAllCards();
    }

    public Single reloadCards() {
        // TRUE when the processed list is not empty; card payment off empties it and gives FALSE.
        return loadCardsSingle(false).map(cards -> !cards.isEmpty());
    }

    public List loadCardsForCard(String cardId) throws IOException {
        return loadCardDiscountsSync(cardId);
    }

    public String getCachedDiscount(String cardId) {
        return getCachedDiscounts(cardId);
    }

    public Single loadCardsByIdSingle(String cardId, boolean sberAllowed) {
        return loadCardDiscounts(cardId, sberAllowed);
    }

    public Single<CommonCard> createCommonCardSingle(CardForGate card) {
        return bindCard(card);
    }

    public Single registerCard(CardForGate card) {
        return bindCard(card);
    }

    public Single bindCardForGate(CardForGate card) {
        return bindCard(card);
    }

    /** Starts a reload of the cards; getPaymentSubjectP then tells whether it applied. */
    public void startPaymentPolling() {
        refreshCards();
    }

    /** The outcome of the running card reload; one that ended before the subscription answers from the stored cards. */
    public Observable<Boolean> getPaymentSubjectP() {
        // defer reads loadingCards per subscription, so after a load ends, or after reset(), the
        // answer comes from the cache and the null cardsState is never returned.
        return Observable.defer(() -> loadingCards ? getCardsState() : Observable.just(!getStoredCards().isEmpty()));
    }

    /** The outcome of the running card deletion; one that ended before the subscription answers as done. */
    public Observable<Boolean> getPendingSingle() {
        // Read per subscription, like getPaymentSubjectP, so a subscriber that arrives after the
        // deletion gets TRUE even if it failed.
        return Observable.defer(() -> deletingCard ? deleteState : Observable.just(Boolean.TRUE));
    }

    public Observable<Boolean> getBonusSubject() {
        return getCardsSubject();
    }

    /** The link to the card agreement on the payment gate. */
    public Single<String> createAuthSingle() {
        return Single.fromCallable(() -> getGatewayUrl());
    }

    // ---- payments ----

    private Flowable stoppable(Flowable source, String orderId) {
        // Ends the source on the first stopPolling value that is empty or equals this id;
        // takeUntil completes the stream normally. Example: stopPolling() ends every such stream,
        // stopPaymentPolling for order 7 ends only those built with "7".
        return source.takeUntil(stopPolling.filter(id -> id.isEmpty() || id.equals(orderId))
                .toFlowable(io.reactivex.rxjava3.core.BackpressureStrategy.LATEST));
    }

    public Flowable observeCardPayment(CreatedOrder order, boolean entrance) {
        // order must not be null, since its id is read while the stream is built.
        return stoppable(watchOrderPayment(order, entrance), String.valueOf(order.getOrderId()));
    }

    public Flowable observeCardPaymentUpdates(CreatedOrder order, boolean entrance) {
        return stoppable(watchOrderPaymentResult(order, entrance), String.valueOf(order.getOrderId()));
    }

    public Single startCardPayment(CreatedOrder order, boolean entrance) {
        return createOrderPaymentSingle(order, entrance);
    }

    public Single requestCardPayment(CreatedOrder order, boolean entrance) {
        return checkOrderPayment(order, entrance);
    }

    public Single loadCardPaymentOnce(CreatedOrder order, boolean entrance) {
        return checkOrderPayment(order, entrance);
    }

    public void stopPaymentPolling(CreatedOrder order) {
        if (order != null) {
            // Only streams built through stoppable with this order id end; watch* streams
            // subscribed directly keep running.
            stopPolling.onNext(String.valueOf(order.getOrderId()));
        }
    }

    public void stopPolling() {
        // The empty string matches every stoppable stream's filter.
        stopPolling.onNext("");
    }

    public Flowable observeTipsTransaction(String tipsId) {
        // Tips streams are keyed by tips id, so stopPaymentPolling ends them only when that id
        // equals the order id; stopPolling() always does.
        return stoppable(watchTipsTransaction(tipsId), tipsId);
    }

    public Single<CardPayment> confirmCardPayment(String paymentId, String confirmation) {
        return confirmPayment(paymentId, confirmation);
    }

    /** The state of a card payment by its id. */
    public Single loadCardPayment(String paymentId) {
        // Each subscription sends its own request and parses its data part into CardPayment;
        // unlike confirmPayment no checkPaymentResult step follows.
        return Single.fromCallable(() -> new GsonBuilder().create().fromJson(PaymentGateClient.data(
                PaymentGateClient.service().getPayment(PaymentGateClient.phone(), paymentId, null)), CardPayment.class));
    }

    /** Whether the Google Pay transaction with that id has been paid. */
    public Single checkPayment(String paymentId) {
        // The params are built now from the id; the check runs on subscription.
        GpayTransactionUpdateParams params = GooglePaymentManager.getUpdateParams(paymentId);
        return Single.fromCallable(() -> checkGpayTransaction(params));
    }

    /** The current order's card payment. */
    public Single getCardPaymentSingleForOrder() {
        // defer reads the current order at subscription, not when the Single is made.
        return Single.defer(() -> createOrderPaymentSingle(OrderFacade.getInstance().getCurrentOrder(), false));
    }

    /** The new order's card payment, made only when the client pays by card: a cash order gets none. */
    public Single requestPaymentInfo() {
        // useCard is read at call time; any other choice yields an empty CardPayment without a
        // request.
        return paymentOptions.useCard() ? getCardPaymentSingleForOrder() : Single.just(new CardPayment());
    }

    public Flowable holdCard(String cardId, double sum) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // No current order gives an empty Flowable that completes without a value.
        return order != null ? payWithCardSum(String.valueOf(order.getOrderId()), cardId, sum) : Flowable.empty();
    }

    /** The family account's owner pays the hold. */
    public Flowable holdFamilyCard(String ownerId, String cardId, double sum) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order == null) {
            return Flowable.empty();
        }
        // The request carries the owner id and the current order, with entrance false.
        return Flowable.fromCallable(() -> CardPaymentManager.payOrderForOwner(ownerId, order, false));
    }

    public Single payOrderByCard(CreatedOrder order, String cardId, double sum) {
        // firstOrError takes the one payment Flowable.just emits and maps it to the order; the
        // payment itself is not kept.
        return payWithCardSum(String.valueOf(order.getOrderId()), cardId, sum).firstOrError().map(payment -> order);
    }

    /** Tips paid with the card details the wallet gave. */
    public Single payTipsWithCard(PaymentOptions.GpayCardInfo info, String cardDetails, double sum) {
        if (info != null && cardDetails != null) {
            // The details are written into the caller's info object before the refill params are
            // built, so that object keeps them afterwards.
            info.cardDetails = cardDetails;
        }
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return createGooglePayRefill(info, order != null ? String.valueOf(order.getOrderId()) : null, sum);
    }

    public Single payTipsWithGooglePay(PaymentOptions.GpayCardInfo info, String token, double sum) {
        // The token goes into the shared options before the refill params are built, and it stays
        // there afterwards.
        paymentOptions.setgPayToken(token);
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return createGooglePayRefill(info, order != null ? String.valueOf(order.getOrderId()) : null, sum);
    }

    public GooglePayHelper getGooglePayHelper() {
        // Each call builds a helper from the payment mode and key as PaymentConfig holds them now,
        // not from the config the client was built with.
        return new GooglePayHelper(createApiConfig());
    }

    public Single requestGpayTransaction() {
        return createGooglePayTransaction();
    }

    public Single requestGooglePayTransaction() {
        return createGooglePayTransaction();
    }

    public Single createDeviceInfoSingle(String uid) {
        return loadDeviceInfoSingle(uid);
    }

    /** The device's id the payment gate knows it by. */
    public String getDeviceFingerprint(Context context) {
        // Read from Settings.Secure on each call; getGeoToken and getGooglePayData return this
        // same value.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getGeoToken(Context context) {
        return getDeviceFingerprint(context);
    }

    public String getGooglePayData(Context context) {
        return getDeviceFingerprint(context);
    }

    /** The split of the order's cost sent when the client pays: who pays and from which phone. */
    public String getPaymentParams(String phone) {
        return phone;
    }

    public Completable applyPaymentType(boolean stateLoad, boolean confirmed, String phone) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // The sums go under the current order's id, or under null when there is no order.
        return savePaymentOptions(stateLoad, confirmed, order != null ? String.valueOf(order.getOrderId()) : null);
    }

    public Completable distributePayment(double total, double cash, double card, double bonus, boolean stateLoad, String phone) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // cashless is what remains after cash, card and bonus, floored at 0. Example: total 500,
        // cash 100, card 0, bonus 50 gives 350; parts above the total give 0.
        double cashless = Math.max(0.0, total - cash - card - bonus);
        return savePaymentSums(bonus, cash, cashless, card, stateLoad, order != null ? String.valueOf(order.getOrderId()) : null);
    }

    /** The gate id of the requisite the order is paid by. */
    public String getRequisiteId() {
        return getGatewayId();
    }

    public String findRequisite(String requisiteId) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // With a current order its id is returned; the given id only without one.
        return order != null ? String.valueOf(order.getOrderId()) : requisiteId;
    }

    /** After the order is updated: the cards and promo codes are loaded again. */
    public Completable reloadPaymentOptions() {
        return refreshPaymentMethods();
    }

    public Completable resetPaymentState() {
        // The flags are reset when the Completable is subscribed, not when this is called.
        return Completable.fromAction(this::resetPaymentFlags);
    }

    public Completable applyPaymentSettings(boolean stateLoad, boolean confirmed, String orderId) {
        return savePaymentOptions(stateLoad, confirmed, orderId);
    }
}
