/*
 * Holds the payload of the push message being handled and answers questions about it for the
 * screens that react to pushes. The payload map and its type string are set separately through
 * setData and setType, and most predicates read both, so both must be set for the current message
 * before the questions are asked; setData also resets the handled flag. Other methods pass through
 * to NotificationSettings, PushTokenStore, MessageStore and PushDataSource. startAsyncCheck runs a
 * background chain that checks the stored phone and then sends the push flag, keeping its one
 * disposable in task under the instance lock.
 */
package push;

import android.text.TextUtils;

import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.utils.NumberUtils;

import rating.AppRatingManager;

import java.util.Map;

import timeout.TimeoutPolicy;

import pushdata.PushDataSource;

import messages.MessageStore;

import notifications.NotificationSettings;
import notifications.OrderBundleMatcher;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import reactive.EventStream;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.disposables.Disposable;

import location.LocationProvider;

import token.PushTokenStore;

public class PushMessageHandler {
    private static volatile PushMessageHandler _instance = null;

    /**
     * The current push payload; entries are cast to String when read.
     */
    private Map data;
    private String type;
    private boolean handled;
    /**
     * Set through setDismissed and also cleared by isOtherVtmKey when the push's key matches the
     * main one.
     */
    private boolean dismissed;
    /**
     * The running startAsyncCheck subscription, or null; read and written under the instance lock.
     */
    private Disposable task = null;

    private final PublishSubject stateSubject = PublishSubject.create();
    private final PublishSubject clientSubject = PublishSubject.create();

    /**
     * Local caches of messages, news, chat, orders and polls, emptied by the clear*Cache methods.
     */
    private final MessageStore messageStore = new MessageStore();
    private final PushDataSource dataSource = new PushDataSource();

    public static PushMessageHandler getInstance() {
        if (_instance == null) {
            synchronized (PushMessageHandler.class) {
                if (_instance == null) {
                    _instance = new PushMessageHandler();
                }
            }
        }
        return _instance;
    }

    private PushMessageHandler() {
    }

    /** The device's push token, as the messaging service gave it; null before it arrives. */
    public String getPushToken() {
        return PushTokenStore.getToken();
    }

    // The sign-in screen's names for the push server checks.
    public Single<Boolean> checkToken(String authToken, boolean fallback) {
        // Passes straight to checkStateAsync; nothing is queried until the returned Single is
        // subscribed.
        return checkStateAsync(authToken, fallback);
    }

    public Single<Boolean> sendPushToken(boolean flag) {
        return createStateStream(flag);
    }

    /** The push server has registered the device's token. */
    public boolean isStateLoaded() {
        return PushTokenStore.isTokenRegistered();
    }

    public boolean isSoundEnabled() {
        return NotificationSettings.isSoundEnabled();
    }

    public boolean isChatMessage() {
        // The type alone is not enough: with no payload set this is false.
        return type != null && data != null && "chat_message".equals(type);
    }

    public PublishSubject getClientSubject() {
        return clientSubject;
    }

    public boolean isCrewAtPlace(Map data) {
        boolean crewAtPlace = false;

        if (data != null) {
            // Reads the map passed in, not the stored payload, and checks that map's own "type"
            // entry; "crew_at_place" is compared ignoring case.
            String state = (String) data.get("state");

            if (isOrderStateMessage(data) && state != null && state.equalsIgnoreCase("crew_at_place")) {
                crewAtPlace = true;
            }
        }
        return crewAtPlace;
    }

    public boolean isOtherVtmKey() {
        String pushVtmKey = data != null ? (String) data.get("vtm_key") : null;
        String mainVtmKey = LocationProvider.getInstance().getVtmKey();
        boolean differentKey = false;

        // With no payload or an empty push key, the push is treated as matching the main key.
        if (!TextUtils.isEmpty(pushVtmKey)) {
            differentKey = !pushVtmKey.equals(mainVtmKey);
        }

        // A matching push clears the dismissed flag as a side effect of this check.
        if (!differentKey) {
            setDismissed(false);
        }

        return differentKey;
    }

    public boolean isBalanceChangedForCash() {
        boolean cashCard = false;

        if (data != null && "balance_changed".equals(type)) {
            String accountKind = (String) data.get("account_kind");

            // Account kind "0" is the case counted here; applyBonusAccount looks for "1".
            if (accountKind != null && accountKind.equalsIgnoreCase("0")) {
                cashCard = true;
            }
        }
        return cashCard;
    }

    public boolean isAchievementCompleted() {
        return "client_completed_achievement".equals(type);
    }

    public boolean isAuthNeeded() {
        return "needAuth".equals(type);
    }

    public boolean isOrderStateWithBundle() {
        if ("orderState".equals(type)) {
            return hasOrderBundle();
        }
        return false;
    }

    private boolean isOrderStateMessage(Map data) {
        boolean isOrderState = false;
        if (data != null) {
            // The parameter's own "type" entry is read, which can differ from the stored type
            // field.
            String type = (String) data.get("type");
            isOrderState = type != null && type.equals("orderState");
        }
        return isOrderState;
    }

    private boolean isOrderBundleMatched() {
        if (data != null) {
            // Either ID may be null here; whether they match is decided by OrderBundleMatcher.
            String bundleId = (String) data.get("order_bundle_id");
            String orderId = (String) data.get("order_id");
            return OrderBundleMatcher.matches(bundleId, orderId);
        }
        return false;
    }

    private boolean hasOrderBundle() {
        String bundleId = null;
        if (data != null) {
            bundleId = (String) data.get("order_bundle_id");
        }
        // A bundle counts only when its ID is present, is not "0" and is not matched to the order;
        // e.g. bundle "0" or a matched bundle gives false.
        return bundleId != null && !bundleId.equals("0") && !isOrderBundleMatched();
    }

    public boolean isOrderFinished() {
        boolean isFinished = "employee_finished_order".equals(type);
        if (isFinished) {
            String orderId = null;
            if (data != null) {
                orderId = (String) data.get("order_id");
            }
            // An employee_finished_order push without an order ID does not count as finished.
            isFinished = orderId != null && !orderId.isEmpty();
        }
        return isFinished;
    }

    public boolean isClientMessage() {
        return "client_message".equals(type);
    }

    public boolean isMassPoll() {
        boolean isPoll = false;

        if (data != null) {
            boolean isMassPoll = type != null && type.equals("mass_client_poll");
            // Only a positive converted poll_type_id together with type mass_client_poll counts.
            int pollTypeID = NumberUtils.toInt((String) data.get("poll_type_id"));

            isPoll = isMassPoll && (pollTypeID > 0);
        }

        return isPoll;
    }

    public boolean applyBonusAccount() {
        boolean applyBonusAccount = false;
        if (data != null && "balance_changed".equals(type)) {
            String accountKind = (String) data.get("account_kind");
            if (accountKind != null && accountKind.equalsIgnoreCase("1")) {
                applyBonusAccount = true;
            }
        } else if (data != null && "client_poll_bonus".equals(type)) {
            // Writes account_kind "1" into the payload, so later readers of this same map see the
            // bonus account kind.
            data.put("account_kind", "1");
            applyBonusAccount = true;
        }
        return applyBonusAccount;
    }

    public boolean isJaldaTo() {
        String jaldaTo = data != null ? (String) data.get("special_transport") : null;
        String bundleId = data != null ? (String) data.get("order_bundle_id") : null;
        boolean isSpecial = jaldaTo != null && jaldaTo.equals("true");

        // Requires the flag to be exactly "true" and no real bundle: a null, empty or "0" bundle
        // ID.
        return isSpecial && (bundleId == null || bundleId.isEmpty() || bundleId.equals("0"));
    }

    public boolean shouldShowOrder() {
        boolean showOrder = "orderState".equals(type) ||
                "client_order_message".equals(type) ||
                "chat_message".equals(type) ||
                "employee_created_order".equals(type);

        if (showOrder) {
            String orderId = data != null ? (String) data.get("order_id") : null;
            // Each of these types still needs an order ID, a state other than "finished" and no
            // unmatched bundle; e.g. an orderState push with state "finished" is not shown.
            showOrder = orderId != null && !isOrderFinishedState() && !hasOrderBundle();
        }

        return showOrder;
    }

    public boolean isFamilyAccessOpened() {
        return "family_account_access_opened".equals(type);
    }

    public boolean isNewsWithPicture(Map data) {
        boolean isNews = false;
        if (data != null) {
            String type = (String) data.get("type");
            String url = (String) data.get("picture_url");
            // Checks the passed map; a client_news push without picture_url gives false.
            isNews = type != null && type.equals("client_news") && !TextUtils.isEmpty(url);
        }
        return isNews;
    }

    public boolean isClientPoll() {
        if (data != null) {
            int clientID = NumberUtils.toInt((String) data.get("client_id"));
            boolean isPoll = type != null && type.equals("client_poll");

            // The poll is accepted only for a client ID known to ClientInfoRepository; any other
            // ID gives false whatever the type.
            if (ClientInfoRepository.getInstance().hasClientOrEmployee(clientID)) {
                return isPoll;
            }
        }
        return false;
    }

    public boolean handleReferralCode() {
        boolean handled = false;
        if ("referralCode".equals(type)) {
            String referralCode = data != null ? (String) data.get("referral_code") : null;
            if (referralCode != null) {
                // The code and its pending flag are stored together; the result is true only when
                // a referral_code was present.
                AppRatingManager.getInstance().setReferralCode(referralCode);
                AppRatingManager.getInstance().setReferralCodePending(true);
            }
            handled = referralCode != null;
        }
        return handled;
    }

    public boolean isOrderFinishedState() {
        if (data == null) return false;
        // Reads the state whatever the type, unlike getOrderState, which requires orderState.
        String state = (String) data.get("state");
        return state != null && state.equals("finished");
    }

    public boolean handleNews() {
        boolean handled = false;
        if ("client_news".equals(type)) {
            NewsItem newsItem = null;

            if (data != null) {
                TimeoutPolicy newsManager = TimeoutPolicy.getInstance();
                // TimeoutPolicy turns the payload into a news item; a null result stores nothing
                // and returns false.
                newsItem = newsManager.parseNewsItem(data);
            }

            if (newsItem != null) {
                TimeoutPolicy.getInstance().addNewsItem(newsItem);
                // The item's ID and key are recorded as received right after the item is added.
                TimeoutPolicy.getInstance().markNewsReceived(newsItem.getItemId(), newsItem.getVtmKey());
            }
            handled = newsItem != null;
        }
        return handled;
    }

    /** News came by push that the client has not opened yet. */
    public boolean hasUnreadNews() {
        return newsfeed.NewsSettings.getInstance().hasUnreadNews();
    }

    /** The screen that handled the message is going away: the pending check stops. */
    public synchronized void release() {
        // After this, a callback of the old chain finds task no longer matching: a result is
        // ignored and an error is only logged.
        if (task != null) {
            task.dispose();
            task = null;
        }
    }

    public boolean isNotificationsEnabled() {
        return NotificationSettings.isNotificationsEnabled();
    }

    public synchronized void startAsyncCheck() {
        // A one-element array lets the callbacks compare against their own subscription, which is
        // known only once subscribe returns.
        final Disposable[] current = new Disposable[1];
        // An earlier subscription is replaced here without being disposed; its callbacks then find
        // task changed and leave it alone.
        current[0] = task = restoreSession()
                .flatMap(this::mapToTrueStream)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    // Callbacks take the same lock as startAsyncCheck, so they cannot run before
                    // task and current[0] are assigned.
                    synchronized (this) {
                        // Only the newest subscription clears task, so a stale one cannot null out
                        // a newer run.
                        if (task == current[0]) {
                            clearTask(result);
                        }
                    }
                }, e -> {
                    synchronized (this) {
                        if (task == current[0]) {
                            onTaskError(e);
                        } else {
                            // Errors from a superseded or released run are logged without touching
                            // task.
                            ErrorLogger.getInstance().logException(e);
                        }
                    }
                });
    }

    private Single<Boolean> restoreSession() {
        String phone = AuthManager.getInstance().getPhone();

        // Without a stored phone the server check is skipped and the chain goes straight to
        // sending the flag.
        if (phone != null && !phone.isEmpty()) {
            return checkStateAsync(phone, true);
        }

        return Single.just(true);
    }

    private Single<Boolean> mapToTrueStream(Boolean state) {
        return createStateStream(true);
    }

    private void clearTask(Boolean result) {
        if (task != null) {
            task.dispose();
            task = null;
        }
    }

    private void onTaskError(Throwable e) {
        if (task != null) {
            task.dispose();
            task = null;
        }

        ErrorLogger.getInstance().logException(e);
    }

    public Single createStateStream(boolean flag) {
        // The data source is queried only on subscription, on the subscriber's scheduler.
        return Single.fromCallable(() -> queryFlag(flag));
    }

    public Single<Boolean> checkStateAsync(String key, boolean value) {
        return Single.fromCallable(() -> queryString(key, value));
    }

    private Boolean queryFlag(boolean value) {
        return dataSource.queryFlag(value);
    }

    private Boolean queryString(String key, boolean fallback) {
        return dataSource.queryString(key, fallback);
    }

    public boolean isOrderPendingInApp() {
        boolean isForeground = OrderFacade.getInstance().isInForeground();
        boolean isOrderMessage = isOrderEvent();

        // Non-order events always count as pending in the app; order events only while OrderFacade
        // reports the app in the foreground.
        if (!isOrderMessage) {
            return true;
        }

        return !isOrderMessage || isForeground;
    }

    public Single validateCodeAsync(String code) {
        // A null or empty code counts as valid without asking the data source.
        if (code != null && !code.isEmpty()) {
            return Single.fromCallable(() -> validateCode(code));
        }
        return Single.just(true);
    }

    private Boolean validateCode(String code) {
        return dataSource.validateCode(code);
    }

    public EventStream getPollsStream() {
        // A refresh is requested every time a polls stream is taken; getOrdersStream does the same
        // for orders.
        dataSource.refreshPolls();
        return dataSource.getPolls().toStream();
    }

    public void clearNewsCache() {
        messageStore.clearNews();
    }

    public EventStream getOrdersStream() {
        dataSource.refreshOrders();
        return dataSource.getOrders().toStream();
    }

    public void clearChatCache() {
        messageStore.clearChat();
    }

    public void setRingtone(String ringtoneUri) {
        NotificationSettings.setRingtone(ringtoneUri);
    }

    public void clearOrderCache() {
        messageStore.clearOrders();
    }

    public void addMessage(String title, String body) {
        messageStore.addMessage(title, body);
    }

    public void clearPollCache() {
        messageStore.clearPolls();
    }

    /** The finished order's pushes and chat are forgotten. */
    public void clear() {
        clearOrderCache();
        clearChatCache();
    }

    /** The app's notifications leave the status bar. */
    public void cancelNotifications() {
        androidx.core.app.NotificationManagerCompat.from(com.zenrenix.taxophone.TaxophoneApplication.instance()).cancelAll();
    }

    private boolean isOrderEvent() {
        // Only pushes about an order an employee created or finished count, and only with a
        // non-empty order ID.
        boolean canHandle = "employee_finished_order".equals(type) || "employee_created_order".equals(type);
        if (canHandle) {
            String orderId = data != null ? (String) data.get("order_id") : null;
            canHandle = orderId != null && !orderId.isEmpty();
        }

        return canHandle;
    }

    public void addFcmMessage(RemoteMessage message) {
        messageStore.addFcmMessage(message);
    }

    public void removeMessage(int uniqueId) {
        messageStore.removeMessage(uniqueId);
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void muteSound() {
        NotificationSettings.setSoundEnabled(false);
    }

    public PublishSubject getStateSubject() {
        return stateSubject;
    }

    public void resetSettings() {
        NotificationSettings.reset();
    }

    public String getOrderBundleId() {
        String orderBundleId = null;
        if ("orderState".equals(type)) {
            orderBundleId = data != null ? (String) data.get("order_bundle_id") : null;
        }
        return orderBundleId;
    }

    /** The name the push screen uses for getOrderBundleId. */
    public String getBundleId() {
        return getOrderBundleId();
    }

    /** A changed balance changes what the client can pay with, so the payment methods are reloaded. */
    public boolean shouldReloadPayments() {
        return "balance_changed".equals(type);
    }

    /** The pushed order is new: no crew is assigned yet, so the crew choice opens. */
    public boolean isCrewSelection() {
        return "new".equals(getOrderState());
    }

    /** The special-transport order's state as the push carries it. */
    public String getOrderStatus() {
        return data != null ? (String) data.get("state") : null;
    }

    /**
     * The pushed special-transport order is over (finished or aborted): it is shown in the history
     * of simple bundles rather than on the state screen.
     */
    public boolean isOrderBundle() {
        String status = getOrderStatus();
        return "finished".equals(status) || "aborted".equals(status);
    }

    /** An employee created an order for the client: the push asks to open it. */
    public boolean shouldOpenOrder() {
        return "employee_created_order".equals(type) && getOrderId() != null;
    }

    public String getVtmKey() {
        return data != null ? (String) data.get("vtm_key") : null;
    }

    public void setData(Map data) {
        // A new payload marks the message as not yet handled; its type must be set separately with
        // setType.
        this.data = data;
        this.handled = false;
    }

    public int getClientId() {
        // -1 stands for no client: it is returned when the payload or ID is missing or the ID does
        // not parse, e.g. "12a"; a parse failure is also logged.
        int result = -1;

        if (data != null) {
            String clientID = (String) data.get("client_id");
            if (clientID != null && !clientID.isEmpty()) {
                try {
                    result = Integer.parseInt(clientID);
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        return result;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The push received asks the client to choose a crew (its type is "select_crew"). */
    public boolean isAllowed() {
        return data != null && "select_crew".equals(type);
    }

    public void setVibrationEnabled(boolean enabled) {
        NotificationSettings.setVibrationEnabled(enabled);
    }

    public Map getData() {
        return data;
    }

    /** A payload with at least one entry is held. */
    public boolean hasData() {
        return data != null && !data.isEmpty();
    }

    public String getOrderId() {
        String orderId = null;
        // Only these four types expose an order ID; for any other type null is returned even if
        // the payload carries one.
        if ("orderState".equals(type)
                || "chat_message".equals(type)
                || "client_order_message".equals(type)
                || "employee_created_order".equals(type)) {
            orderId = data != null ? (String) data.get("order_id") : null;
        }
        return orderId;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public String getOrderState() {
        String state = null;
        // The state is exposed only for orderState pushes, so isCrewSelection is false for every
        // other type.
        if ("orderState".equals(type)) {
            state = data != null ? (String) data.get("state") : null;
        }
        return state;
    }

    public long getPollId() {
        long pollId = 0;
        if (data != null) {
            // Converted as an int and then widened, so the result always stays within int range.
            pollId = NumberUtils.toInt((String) data.get("poll_id"));
        }
        return pollId;
    }

    public boolean isVibrationEnabled() {
        return NotificationSettings.isVibrationEnabled();
    }

    public String getRingtone() {
        return NotificationSettings.getRingtone();
    }
}
