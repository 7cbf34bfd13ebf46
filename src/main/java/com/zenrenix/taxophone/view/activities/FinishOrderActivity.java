/*
 * Runs the screen shown after a trip. It watches the current order, decides whether the rider must
 * still pick and pay for it, runs the chosen payment and then swaps in a completion view for
 * rating, tips and photos before the order is closed. The order stream started by
 * subscribeOrderUpdates drives the screen: its first emission resolves the starting screen through
 * resolveInitialState and updateFinishState, and every emission goes through onOrderUpdated and
 * onAutoPaymentState, which may show payment options, finish the payment or leave the screen.
 * Card-style payments (saved card, the payWithSberPay path, Google Pay) report through
 * handleCardPayment, which asks for confirmation, applies the payment type through
 * finishWithoutPayment, or reports failure. Tips payments report through handleTipsResult,
 * handleCashlessTransaction and handleTipsTransaction. Most Rx subscriptions go into one
 * CompositeDisposable, and boolean guards keep dialogs, confirmations and error messages from
 * opening twice.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.PaymentErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.taxophone.provider.push_provider.internal.service.AchievementsService;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.DragSheetController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.ImagePickerBaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import com.zenrenix.taxophone.view.view.main_menu.RequestAmountView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import alerts.AlertDialogs;
import dialogs.BaseDialogFragment;
import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.CardAuthDialog;
import app.dialogs2.ProgressDialogFragment;
import logging.ErrorLogger;
import googlepay.GooglePayHelper;
import analytics.AnalyticsProvider;
import imagecache.ImageCache;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import push.PushMessageHandler;
import rating.RateAppManager;
import referral.ReferralLink;
import requirements.RequirementsManager;
import screens.ScreenKeys;
import app.favorite.model.ButtonStyle;
import app.theme.ThemeHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * Acts as listener for the payment options view, the completion view, the card code dialog and the
 * invoice drag sheet. Each interface method further down only forwards to a public or private
 * method of this class.
 */
public class FinishOrderActivity extends ImagePickerBaseActivity implements
        FinishOrderPaymentOptionsView.FinishOrderPaymentListener,
        FinishOrderCompletionView.CompletionListener,
        CardAuthDialog.CardAuthListener,
        DragSheetController.DragCallback
{
    /**
     * Set when an invoice show or hide animation starts and cleared by setInvoiceVisible when it
     * ends. While it is true, onBackPressed ignores the back key so the sheet can't be toggled
     * mid-animation.
     */
    private boolean invoiceAnimating;
    /**
     * Copy of the last ACTION_DOWN on the invoice. It is held until the first ACTION_MOVE so that
     * the draggable container receives the gesture from its start.
     */
    private MotionEvent pendingTouchEvent;
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;
    private TopBarView topBarView;
    private View waitFlapView;
    private View fundsFillingShadow;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingProgressMsg;
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;
    private View rootView;
    /**
     * Id of the card payment being followed. It is set from a saved id in payWithCard and
     * payWithSberPay, or from the payment awaiting confirmation in handleCardConfirmation.
     * loadCardPayment and confirmCardPayment read it.
     */
    private String paymentId;
    /**
     * Makes the cancelled-order dialog in onOrderUpdated open at most once per activity instance.
     */
    private boolean cancelledWarningShown;
    /**
     * Stops repeated WAITING emissions from opening the confirmation screen or dialog again.
     * onPayClick resets it before the card and payWithSberPay paths, and onPayTips resets it
     * before a tips payment.
     */
    private boolean confirmationStarted;
    /**
     * Set right after the first showHoldConfirmDialog call in onOrderUpdated, so later calls only
     * dismiss the progress dialog.
     */
    private boolean holdInsufficientShown;
    /**
     * Set only by onOrderUpdated on the order stream's first emission. That is when
     * resolveInitialState, updateFinishState and subscribeOrderPayment run.
     */
    private boolean initialStateResolved;
    /**
     * True once a card, payWithSberPay or Google Pay chain has started. onResume clears it.
     * shouldShowCardWait reads it to decide whether an order update should load the card payment.
     */
    private boolean paymentInProgress;
    private boolean rateDialogShown;
    /**
     * True while a payment chain started from this screen is running. When it is true, a failed
     * auto-payment in onAutoPaymentState leaves the progress dialog in place.
     */
    private boolean paymentFlowStarted;
    /**
     * Keeps one error dialog at a time. Each showError site sets it first. It is cleared by the
     * dialog callbacks, by onReadyToProcess and when a payment chain starts again.
     */
    private boolean errorHandled;
    /**
     * Read from the launch intent in onCreate and passed to observeOrderState. updateFinishState
     * also uses it to decide whether to hold the progress dialog for unconfirmed cashless
     * payments.
     */
    private boolean readyToProcess;
    /**
     * Set when any of the three card-style payment chains starts. It is cleared on success,
     * failure or an online error. retryCardPayment resubscribes only while it is set.
     */
    private boolean gPayPending;
    /**
     * Also added to disposables3, so clearing the composite disposes it while this reference
     * stays. That is why subscribeOrderUpdates checks isDisposed as well as null.
     */
    private Disposable orderUpdatesSubscription;
    private Disposable cardPaymentSubscription;
    private Disposable gPaySubscription;
    private Disposable orderSubscription;
    private Disposable balanceSubscription;
    private Disposable tipsSubscription;
    private Disposable stateSubscription;
    private Disposable ratingSubscription;
    /**
     * The handler and runnable of scheduleDelayedFlag are kept so that cancelDelayedAction can
     * remove the pending runnable in onDestroy.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;
    /**
     * Decides whether the next showPaymentOptions logs the options-shown analytics. It starts from
     * initPaymentOptionsAnalytics, is set by a failed auto-payment, and is set again 750 ms after
     * each logged showing.
     */
    private boolean autoPaymentHandled;
    /**
     * Mirrors whether the progress fragment was shown, so showProgressDialog adds only one.
     * dismissProgressDialog resets it.
     */
    private boolean progressShown;
    private View invoiceBackground;
    private InterceptableFrameLayout invoiceContainer;
    private FrameLayout draggableContainer;
    private RequestAmountView invoiceAmountView;
    /**
     * True once the invoice sheet has finished opening. onBackPressed uses it to close the sheet
     * instead of leaving the screen.
     */
    private boolean invoiceShown;
    /**
     * Starts true and is only cleared by the OK button of the hold confirmation dialog.
     */
    private boolean finishAllowedFlag = true;
    /**
     * Holds most of the screen's Rx subscriptions. clear() disposes what it holds but keeps
     * accepting new ones, so streams can be started again after disposeAllSubscriptions.
     */
    private final CompositeDisposable disposables3 = new CompositeDisposable();
    /**
     * Receives this activity, which implements DragCallback. Its show, hide and handleTouch calls
     * take the Params built by buildInvoiceParams.
     */
    private final DragSheetController dragSheetController = new DragSheetController(this);

    /** Opened when the trip ends: the order's cost and payment may still be on their way. */
    public static void start(Context context) {
        startForPendingState(context);
    }

    /**
     * Launches with readyToProcessState false, so onCreate doesn't call resumeOrderFlow and the
     * screen waits for the order stream's first emission.
     */
    public static void startForPendingState(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);
        context.startActivity(intent);
    }

    /**
     * Launches with readyToProcessState true, so onCreate resolves the screen at once through
     * resumeOrderFlow.
     */
    public static void startForReadyState(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);
        context.startActivity(intent);
    }

    /**
     * Acts only if isOnline reports offline at the moment of the call. It stops the three
     * payment-observing streams but keeps the order updates stream. handlePaymentError and the
     * Google Pay and payWithSberPay error handlers return without action while offline.
     */
    protected void onNetworkLost() {
        if (!isNetworkAvailable()) {
            showNetworkError();
            disposeCardPaymentSubscription();
            disposeGPaySubscription();
            disposeOrderSubscription();
        }
    }

    /**
     * subscribeOrderUpdates does nothing while its stream is still alive. retryCardPayment resumes
     * observing the card payment only when gPayPending is set.
     */
    protected void onNetworkRestored() {
        if (isNetworkAvailable()) {
            subscribeOrderUpdates();
            retryCardPayment();
            hideNetworkError();
        }
    }

    /**
     * Each type re-applies the payment type through proceedToPaymentIfAllowed. The result
     * callbacks are posted back to the main thread, so the setCashSelected calls after that line
     * still run before any result is handled. A null type is ignored.
     */
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
        if (paymentType == null) {
            return;
        }
        switch (paymentType) {
            case CASH:
                // Cash marks the selection before the apply call, so PaymentManager already sees
                // cash chosen when the request is built on the io thread.
                PaymentManager.getInstance().setCashSelected(true);
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(false);
                }
                proceedToPaymentIfAllowed();
                break;
            case CASHLESS:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(false);
                }
                proceedToPaymentIfAllowed();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            case QR:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(true);
                }
                proceedToPaymentIfAllowed();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            case CARD:
            case GP:
                // Card and Google Pay refresh the options list half a second later through
                // showPaymentOptionsCard. The Handler is bound to the main looper because this
                // runs on the UI thread.
                new Handler().postDelayed(this::showPaymentOptionsCard, 500);
                proceedToPaymentIfAllowed();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only a visible invoice is closed. onInvoiceShow starts the hide animation through
     * dragSheetController.
     */
    public void onInvoiceCloseRequested() {
        if (invoiceContainer.getVisibility() == View.VISIBLE) {
            onInvoiceShow();
        }
    }

    /**
     * Does nothing without a current order. Otherwise it loads the order history, and
     * onHistoryListLoaded looks for the current order in it to open the history screen.
     */
    public void onHistoryClick() {
        if (OrderFacade.getInstance().getCurrentOrder() != null) {
            AnalyticsProvider.getInstance().setFilter(null);
            Disposable s = AnalyticsProvider.getInstance()
                    .loadOrders(0, 0, false, null, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            given -> onHistoryListLoaded(given),
                            given -> onHistoryError(given)
                    );
            // Added to disposables3, so a later disposeAllSubscriptions also cancels a history
            // load still in flight.
            disposables3.add(s);
        }
    }

    /**
     * An empty card string or a sum of zero or less stops before anything is sent, and both show
     * the same message. On success or failure the handlers turn the completion view's button back
     * on.
     */
    public void onPayTipsWithCardDetails(double sum, String cardDetails) {
        if (TextUtils.isEmpty(cardDetails)) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (sum <= 0) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        // Locks the completion view while the request runs. handleCashlessTransaction or
        // onPaymentError unlocks it.
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setPaymentInProgress(true);
        }

        // The card string is sent twice, inside the GpayCardInfo and as the separate argument of
        // payTipsWithCard.
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;

        Disposable s = PaymentManager.getInstance()
                .payTipsWithCard(cardInfo, cardDetails, sum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCashlessTransaction((CashlessTransaction) given),
                        given -> onPaymentError((Throwable) given)
                );

        disposables3.add(s);
    }

    /**
     * Called from onActivityResult with the Google Pay result for request code 47. The tip amount
     * is read again from the completion view, and an amount of zero or less is rejected like a
     * missing token.
     */
    public void payTipsWithGooglePay(String token, PaymentData paymentData) {
        if (TextUtils.isEmpty(token)) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (paymentData == null) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double awardAmount = 0;
        if (completionView != null) {
            awardAmount = completionView.getAwardAmount();
        }

        if (awardAmount <= 0) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        // The button stays locked until handleCashlessTransaction or onPaymentError runs for this
        // request.
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setPaymentInProgress(true);
        }

        PaymentOptions.GpayCardInfo cardInfo = extractCardInfo(paymentData);
        Disposable s = PaymentManager.getInstance()
                .payTipsWithGooglePay(cardInfo, token, awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCashlessTransaction((CashlessTransaction) given),
                        given -> onPaymentError((Throwable) given)
                );

        disposables3.add(s);
    }

    /**
     * Called once the order can be processed. It also clears errorHandled so a new error may show
     * a dialog.
     */
    public void onReadyToProcess() {
        readyToProcess = true;
        errorHandled = false;
    }

    /**
     * The neutral button runs onDone, which null-checks it through runCallback. The positive
     * button has no action and only closes the dialog.
     */
    public void onNegativeFeedback(BaseActivity.Callback onDone) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.negative_feedback_comment_dialog_msg)
                .setNeutralButton(R.string.set_comment, () -> runCallback(onDone))
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    public void hideTopBar() {
        if (topBarView != null) {
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Pays tips with a saved payment token for the current order. Device info is fetched or made
     * up first by createDeviceInfoSingle, then payTips runs, and handleTipsResult receives the
     * result.
     */
    public void onPayTips(double sum, String paymentToken) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(paymentToken)) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (sum <= 0) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setPaymentInProgress(true);
        }

        // Lets handleTipsResult open the confirmation screen again for this new tips payment.
        confirmationStarted = false;
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        // With no current order, 0 is sent as the order id.
        long orderId = order != null ? order.getOrderId() : 0;

        Disposable s = createDeviceInfoSingle()
                .flatMap(deviceInfo -> paymentManager.payTips(paymentToken, sum, orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleTipsResult((TipsTransaction) given),
                        given -> onPaymentError((Throwable) given)
                );

        disposables3.add(s);
    }

    /**
     * Turns the rate dialog off for good through RateAppManager and logs the choice.
     * onDoNotAskClick adds a second log entry.
     */
    public void onDoNotAskRate() {
        RateAppManager.getInstance().disableRateDialog();

        Analytics.getInstance().logRateAction("do_not_ask");
    }

    public void onNotNowRate() {
        Analytics.getInstance().logRateAction("not_now");
    }

    /**
     * Turns the rate dialog off before opening the store, so the rider isn't asked again after
     * rating.
     */
    public void onRateNow() {
        RateAppManager.getInstance().disableRateDialog();

        openMarketForRating();

        Analytics.getInstance().logRateAction("rate_now");
    }

    /**
     * Sets the window's soft input mode when the bonus split form is ready. setAdjustPanMode sets
     * the other mode used on the payment options list.
     */
    public void setAdjustResizeMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(18);
        }
    }

    /**
     * Tries the store app's market scheme first and then the store web page. If neither resolves
     * to an activity, it shows an error message instead of starting an intent that would throw.
     */
    public void openMarketForRating() {
        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();

        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri playUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent playIntent = new Intent(Intent.ACTION_VIEW, playUri);

        if (marketIntent.resolveActivity(pm) != null) {
            this.startActivity(marketIntent);
        } else if (playIntent.resolveActivity(pm) != null) {
            this.startActivity(playIntent);
        } else {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    public void onProgressHideRequested() {
        dismissProgressDialog();
    }

    /**
     * A non-empty URL opens the photo viewer. Otherwise the image picker opens, and a completion
     * callback is passed only when isFromHistory is set.
     */
    public void onPhotoClick(String imageUrl, boolean isFromHistory) {
        final List<String> historyImages = ImageCache.getInstance().getImages();

        // Snapshot taken before the picker opens. The callback from buildHistoryCallback therefore
        // puts the images as they were at click time into the completion view.
        final List<String> finalImages = (historyImages != null) ? new ArrayList<>(historyImages) : new ArrayList<>();

        if (imageUrl != null && !imageUrl.isEmpty()) {
            PhotoViewerActivity.start(this, null, imageUrl);
        } else {
            openImagePicker(false, isFromHistory ? buildHistoryCallback(finalImages) : null);
        }
    }

    public void showMessage(int stringResId) {
        showMessageResource(rootView, stringResId, false);
    }

    /**
     * Starts the Google Pay sheet for the tip. With request code 47, the result comes back through
     * onActivityResult into payTipsWithGooglePay. Nothing happens when the tip amount isn't
     * positive, there is no helper, or no request JSON can be built.
     */
    @Override
    public void onPayTipsWithGooglePay() {
        double awardAmount = 0;
        if (completionView != null) {
            awardAmount = completionView.getAwardAmount();
        }

        if (awardAmount > 0) {
            GooglePayHelper paymentDataHelper = PaymentManager.getInstance().getGooglePayHelper();
            PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();

            if (paymentDataHelper != null) {
                JsonElement paymentDataRequestJson =
                        paymentDataHelper.createPaymentDataRequest(awardAmount);
                if (paymentDataRequestJson == null) {
                    return;
                }
                PaymentDataRequest plan = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
                // AutoResolveHelper shows the wallet UI and delivers its result to
                // onActivityResult under request code 47.
                AutoResolveHelper.resolveTask(client.loadPaymentData(plan), this, 47);
            }
        }
    }

    /**
     * A non-empty payment blank opens AddCardActivity directly. Otherwise an all-empty CardForGate
     * is registered first, and onCardAdded decides between an external authorization URL and
     * AddCardActivity. A failed registration still opens AddCardActivity through onAddCardError.
     */
    public void onAddCard(String paymentBlank) {
        if (paymentBlank != null && !paymentBlank.isEmpty()) {
            AddCardActivity.start(this, paymentBlank);
        } else {
            CardForGate card = new CardForGate("", "", "", "");
            Disposable s = PaymentManager.getInstance().registerCard(card)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            given -> onCardAdded(paymentBlank, (CommonCard) given),
                            given -> onAddCardError((Throwable) given)
                    );
            disposables3.add(s);
        }
    }

    /**
     * Only runs when the order allows choosing a payment and isn't a corporate order. The options
     * view is created and shown if it doesn't exist yet, then refreshed.
     */
    protected void onImagePickerClosed() {
        if (OrderFacade.getInstance().isPaymentSelectionAvailable() && !OrderFacade.getInstance().isCorporateOrder()) {
            if (paymentOptionsView == null) {
                setupPaymentOptionsView();
                showPaymentOptions();
            }
            paymentOptionsView.refresh();
        }
    }

    @Override
    public void onUnauthorized() {
        super.onUnauthorized();
    }

    /**
     * Merges newly picked images into the image cache without duplicates. For example, existing
     * [a, b] with new [b, c, ""] stores [a, b, c].
     */
    @Override
    protected void onImagesPicked(List<String> newImages) {
        List<String> existingImages = ImageCache.getInstance().getImages();

        // With no cached images, all new images are taken as they are, including null or empty
        // entries, because the filter below runs only in the merge branch.
        if (CollectionUtils.isEmpty(existingImages)) {
            List<String> newList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(newImages)) {
                newList.addAll(newImages);
            }
            ImageCache.getInstance().setImages(newList);
        } else {
            if (!CollectionUtils.isEmpty(newImages)) {
                for (String newImg : newImages) {
                    if (newImg != null && !newImg.isEmpty() && !existingImages.contains(newImg)) {
                        existingImages.add(newImg);
                    }
                }
            }
            // The merged list is written back as a new ArrayList in both branches.
            ImageCache.getInstance().setImages(new ArrayList<>(existingImages));
        }
    }

    /**
     * Fades each invoice part to zero over 150 ms, skipping parts that are already transparent.
     * hideInvoice then runs after the same 150 ms to set visibility and state.
     */
    public void onInvoiceFadeOut() {
        if (invoiceBackground.getAlpha() > 0f) {
            invoiceBackground.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceContainer.getAlpha() > 0f) {
            invoiceContainer.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() > 0f) {
            invoiceAmountView.animate().alpha(0f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150).start();
        }

        new Handler().postDelayed(this::hideInvoice, 150);
    }

    /**
     * FundsFillingActivity gets refreshPaymentOptions as its callback, which reloads client data
     * only if the options view exists.
     */
    public void onFundsFillingClick() {
        FundsFillingActivity.launchCreatedOrder(FinishOrderActivity.this, this::refreshPaymentOptions);
    }

    /**
     * Shows the top bar, hidden by default, titled for the bonus split.
     */
    public void onBonusDistributionOpen() {
        if (topBarView != null) {
            topBarView.setVisibility(View.VISIBLE);
        }
        setTitleRes(R.string.select_payment_options_bonus);
        logPaymentDistributionOpen();
    }

    public void onInvoiceReset() {
        invoiceAmountView.reset();
    }

    /**
     * Shows progress and sends the split to requestPriceCalculation. On success, onHoldBonusDone
     * dismisses progress and returns to the payment options.
     */
    public void onPaymentDistributionConfirmed(double totalSum, double cashSum, double cardSum, double bonusSum) {
        showProgressDialog();
        requestPriceCalculation(
                totalSum,
                cashSum,
                cardSum,
                bonusSum,
                this::onHoldBonusDone
        );
    }

    /**
     * Request code 525 reloads the tracked card payment. The AddCardActivity code refreshes cards.
     * Request code 42 carries a Google Pay result for the order payment, and request code 47 the
     * Google Pay result for tips started in onPayTipsWithGooglePay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 525 && resultCode == RESULT_OK) {
            loadCardPayment();
        } else if (requestCode == AddCardActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            if (completionView != null && completionView.isAwaitingCardAdding()) {
                refreshHistoryAfterDialog();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadCards();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = extractPaymentToken(paymentData);

                PaymentManager.getInstance().getPaymentOptions().setgPayCardInfo(extractCardInfo(paymentData));

                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getPaymentOptions().setgPayToken(token);
                    payWithGooglePay();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED && paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String token = extractPaymentToken(paymentData);

            if (paymentData != null && !TextUtils.isEmpty(token)) {
                payTipsWithGooglePay(token, paymentData);
            }
        }
    }

    /**
     * Back is handled in layers, innermost first: it is ignored mid-animation, then it closes the
     * invoice sheet, then an options sub-screen (hiding the top bar with it), then the tips panel.
     * Only then does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        if (invoiceAnimating) {
            return;
        }
        if (invoiceShown) {
            onInvoiceShow();
        } else if (paymentOptionsView != null && paymentOptionsView.isSubScreenOpen()) {
            paymentOptionsView.closeSubScreen();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isTipsPanelOpen()) {
            completionView.closeTipsPanel();
        } else {
            // exitAction is cleared before the default back handling.
            exitAction = null;
            super.onBackPressed();
        }
    }

    /**
     * Follows the app's dark-mode setting. SYSTEM copies the device's night flag, DARK applies
     * night only when the device reports night, and WHITE applies day only when the device reports
     * day. The activity is then recreated so the new theme takes effect.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setNightModeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setNightModeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setNightModeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setNightModeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // The completion view and ThemeHelper are told about the change before recreate() rebuilds
        // the activity.
        if (completionView != null) {
            completionView.onThemeChanged();
        }

        ThemeHelper.reset();

        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * The order of setup matters. The extras must be read before subscribeOrderUpdates because
     * observeOrderState takes readyToProcess, and the options view must exist before any state
     * resolution tries to show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_order);

        rootView = findViewById(R.id.root);

        // bindViews must run before setupInvoiceView and setupTouchListeners, which use the
        // invoice containers it looks up.
        bindViews();
        setupFundsFillingViews();
        setupFamilyErrorViews();

        initPaymentOptionsAnalytics();
        readIntentFlags();
        setupTopBar();
        setupPaymentOptionsView();
        // Starts the order stream. Its first emission runs onOrderUpdated with
        // initialStateResolved still false, so the initial state is resolved there even if
        // resumeOrderFlow already did it below.
        subscribeOrderUpdates();

        if (readyToProcess) {
            // Only launches through startForReadyState resolve the screen here, without waiting
            // for the order stream.
            resumeOrderFlow();
        }

        if (PushMessageHandler.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // The funds and family-error panels start hidden, and resolveVtmState shows the wait flap
        // while client data loads.
        hidePaymentPanels();
        resolveVtmState();

        // setupInvoiceView creates invoiceAmountView, which buildInvoiceParams uses in the touch
        // handlers set up next.
        setupInvoiceView();
        setupTouchListeners();

        // Marks the current order as seen, if there is one.
        markOrderSeen();
    }

    /**
     * stateSubscription and ratingSubscription are not in disposables3, so they are disposed here
     * separately. cancelDelayedAction removes a pending scheduleDelayedFlag runnable.
     */
    @Override
    protected void onDestroy() {
        disposeAllSubscriptions();
        cancelDelayedAction();

        if (stateSubscription != null) {
            stateSubscription.dispose();
            stateSubscription = null;
        }
        if (ratingSubscription != null) {
            ratingSubscription.dispose();
            ratingSubscription = null;
        }

        PushMessageHandler.getInstance().release();
        super.onDestroy();
    }

    /**
     * The connectivity receiver lives only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        unregisterNetworkReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets paymentInProgress so that, after returning to the screen, shouldShowCardWait
        // triggers on useCard only when a new payment is started.
        paymentInProgress = false;

        PaymentManager paymentManager = PaymentManager.getInstance();
        // Returning from an external card flow, flagged by onCardAdded or by other screens,
        // reloads the cards shown. Both flags are then cleared so the next resume doesn't reload
        // again.
        if (paymentManager.isSbolOpened() || paymentManager.isCardAddPending()) {
            if (completionView != null && completionView.isAwaitingCardAdding()) {
                refreshHistoryAfterDialog();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.refresh();
                paymentOptionsView.reloadCards();
            }
            paymentManager.setSbolOpened(false);
            paymentManager.setCardAddPending(false);
        }

        // Shows or hides the offline message right away, because the receiver registered next only
        // reports later changes.
        checkNetworkState();
        registerNetworkReceiver();
        logScreenOpen();
    }

    /**
     * The code from CardAuthDialog confirms the payment tracked in paymentId, and the result goes
     * through handleCardPayment.
     */
    public void onCardAuthCodeEntered(String cvc) {
        subscribeCardPaymentWithCode(cvc);
    }

    /**
     * Ends the order flow and goes to the main screen. It runs when rating finishes, when feedback
     * is done, or from the cancelled-order dialog.
     */
    public void closeOrder() {
        Analytics.getInstance().logOrderClosed();

        hideWaitFlap();
        clearOrderPayments();
        disposeAllSubscriptions();
        // The cleanup helpers above read the current order's id, so they must run before
        // clearCurrentOrder.
        saveOrderStatus();
        logTipsApplied();
        clearPaymentInfo();

        OrderFacade.getInstance().clearCurrentOrder();
        OrderFacade.getInstance().clearRatingState();
        OrderFacade.getInstance().clearTipsState();

        PaymentManager.getInstance().clearPaymentData();
        PaymentManager.getInstance().clearTipsData();

        ApplicationProvider.getInstance().resetOrderState();
        // Marks the order completed in PaymentManager after all of its cached payment data has
        // been cleared.
        PaymentManager.getInstance().setOrderCompleted(true);

        // A crew type reload queued during the trip runs now, once.
        if (CrewTypeRepository.getInstance().isReloadPending()) {
            CrewTypeRepository.getInstance().setReloadPending(false);
            CrewTypeRepository.getInstance().reload();
        }

        saveOrderStatus();

        MainActivity.start(this);

        AchievementsService.start(this);

        // finish() comes after the new screens are started, so this activity is closed as the main
        // screen opens.
        finish();
    }

    /**
     * Mirror of onInvoiceFadeOut: fades each invoice part to fully opaque over 150 ms, then
     * showInvoiceIn marks the sheet shown after the same delay.
     */
    public void onInvoiceFadeIn() {
        if (invoiceBackground.getAlpha() < 1f) {
            invoiceBackground.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceContainer.getAlpha() < 1f) {
            invoiceContainer.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() < 1f) {
            invoiceAmountView.animate().alpha(1f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150).start();
        }

        new Handler().postDelayed(this::showInvoiceIn, 150);
    }

    /**
     * Routes the Pay button by payment option. Cash, cashless, mixed and all-bonus payments need
     * no card step and go straight to finishWithoutPayment. The payWithSberPay and card paths
     * first reset confirmationStarted. Google Pay turns the button off and opens the wallet
     * request.
     */
    public void onPayClick() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.useCash() || options.useCashless() || options.useCashlessAndCash() || options.useBonusForTripWholeAmount()) {
            showProgressDialog();
            finishWithoutPayment();
        } else if (options.useSberPay()) {
            confirmationStarted = false;
            payWithSberPay();
        } else if (options.useCard()) {
            confirmationStarted = false;
            payWithCard();
        } else if (options.useGooglePay()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }
            requestGooglePayment();
        }
    }

    public void setAdjustPanMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(34);
        }
    }

    /**
     * Covers the options with the wait flap and a loading state while client data loads. Both
     * result handlers hide the flap and tell the options view the outcome.
     */
    public void resolveVtmState() {
        showWaitFlap();

        if (paymentOptionsView != null) {
            paymentOptionsView.showLoading();
        }

        Disposable s = ClientInfoRepository.getInstance()
                .loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> onPaymentOptionsLoaded((List) given),
                        given -> onPaymentOptionsError(given)
                );
        disposables3.add(s);
    }

    /**
     * All four invoice parts are made visible at zero alpha, so the drag sheet can animate them in
     * without a flash. invoiceAnimating stays set until setInvoiceVisible runs at the end of the
     * animation.
     */
    public void onInvoiceShowRequested() {
        invoiceAnimating = true;

        invoiceContainer.setAlpha(0f);
        invoiceContainer.setVisibility(View.VISIBLE);
        invoiceBackground.setAlpha(0f);
        invoiceBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountView.setAlpha(0f);
        invoiceAmountView.setVisibility(View.VISIBLE);

        // Moves the amount view into its container before the animation starts.
        addToContainer(R.id.invoice_amnt_container, invoiceAmountView);

        // Asks dragSheetController to animate the sheet in, with show set in buildInvoiceParams.
        dragSheetController.show(buildInvoiceParams(null, true));
    }

    public void onLoadingFinished() {
        dismissProgressDialog();
    }

    // Connectivity: ConnectivityActivity reports the changes, this screen reacts.

    @Override
    protected void onDisconnected() {
        onNetworkLost();
    }

    @Override
    protected void onConnected() {
        onNetworkRestored();
    }

    private boolean isNetworkAvailable() {
        return isOnline();
    }

    private void showNetworkError() {
        showMessageResource(rootView, R.string.no_internet_connection, true);
    }

    private void hideNetworkError() {
        // Dismisses and forgets the base activity's snackbar, which showNetworkError shows through
        // showMessageResource.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void checkNetworkState() {
        if (isNetworkAvailable()) {
            hideNetworkError();
        } else {
            showNetworkError();
        }
    }

    private void registerNetworkReceiver() {
        registerConnectivityReceiver();
    }

    private void unregisterNetworkReceiver() {
        unregisterConnectivityReceiver();
    }

    /** The wallet answered: the lists offer Google Pay when it is ready. */
    @Override
    protected void onGooglePayReady() {
        if (paymentOptionsView != null) {
            paymentOptionsView.updatePaymentOptions();
        }
        if (completionView != null) {
            completionView.refreshCards();
        }
    }

    private void addToContainer(int containerId, View view) {
        setViewById(containerId, view);
    }

    private void showPaymentFinishedNotice(BaseActivity.Callback callback) {
        showPaymentSuccessDialog(callback);
    }

    // FinishOrderCompletionView.CompletionListener

    @Override
    public void openHistory() {
        onHistoryClick();
    }

    @Override
    public void payTipsWithSavedCard(double amount, String cardId) {
        onPayTips(amount, cardId);
    }

    /** The footer button was pressed on any sub-screen: the keyboard goes away first. */
    @Override
    public void onActionButtonClicked() {
        hideKeyboard(rootView);
    }

    @Override
    public void askForComment(BaseActivity.ActionCallback callback) {
        onNegativeFeedback(callback);
    }

    @Override
    public void payTipsWithCard(double amount, String cardId) {
        onPayTipsWithCardDetails(amount, cardId);
    }

    @Override
    public void showPhoto(String path, boolean pickNew) {
        onPhotoClick(path, pickNew);
    }

    @Override
    public void showError(int messageRes) {
        showMessage(messageRes);
    }

    @Override
    public void openPaymentPage(String path) {
        onAddCard(path);
    }

    @Override
    public void onFeedbackFinished() {
        closeOrder();
    }

    @Override
    public void onShown() {
        onLoadingFinished();
    }

    // FinishOrderPaymentOptionsView.FinishOrderPaymentListener

    private double bonusPart;
    private double cashPart;
    private double cashlessPart;
    private double cardPart;

    @Override
    public void onPaymentOptionSelected(PaymentOptionsListView.PaymentType selectedPaymentType) {
        onPaymentTypeSelected(selectedPaymentType);
    }

    /** Kept until the bonus choice is confirmed, then sent as the split of the order's cost. */
    @Override
    public void onPaymentSumsChanged(double bonusSum, double cashSum, double cashlessSum, double cardSum) {
        bonusPart = bonusSum;
        cashPart = cashSum;
        cashlessPart = cashlessSum;
        cardPart = cardSum;
    }

    @Override
    public void onPaymentConfirmed() {
        onPayClick();
    }

    @Override
    public void onPaymentScreenClosed() {
        onFundsFillingClick();
    }

    @Override
    public void openAuthorizationPath(String code) {
        onAddCard(code);
    }

    @Override
    public void onPaymentOptionsShown() {
        hideTopBar();
        setAdjustPanMode();
    }

    @Override
    public void onBonusOptionsShown() {
        onBonusDistributionOpen();
    }

    @Override
    public void onBonusOptionsReady() {
        setAdjustResizeMode();
    }

    @Override
    public void onBackPressed2() {
        onBackPressed();
    }

    @Override
    public void onBonusPayConfirmed() {
        // The total is the sum of all four parts, and the cashless part is sent only inside that
        // total. For example, bonus 100, cash 200, cashless 50 and card 150 send total 500, cash
        // 200, card 150, bonus 100.
        onPaymentDistributionConfirmed(bonusPart + cashPart + cashlessPart + cardPart, cashPart, cardPart, bonusPart);
    }

    // CardAuthDialog.CardAuthListener

    @Override
    public void onConfirm(String code) {
        onCardAuthCodeEntered(code);
    }

    /** No code was given: the payment can be started again. */
    @Override
    public void onCancel() {
        // Dismisses progress and turns the pay button on again.
        dismissProgressDialog();
        if (paymentOptionsView != null) {
            paymentOptionsView.setPayButtonState(true);
        }
    }

    // DragSheetController.DragCallback

    @Override
    public void onTap() {
        onInvoiceCloseRequested();
    }

    @Override
    public void onHide() {
        onInvoiceFadeOut();
    }

    @Override
    public void onDragStart() {
        hideKeyboard(invoiceAmountView);
    }

    @Override
    public void onCollapse() {
        onInvoiceFadeIn();
    }

    private void bindViews() {
        waitFlapView = findViewById(R.id.user_data_wait_flap);
        invoiceBackground = findViewById(R.id.invoice_amnt_background);
        invoiceContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    private void setupFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.solrevio_shadow);
        fundsFillingProgress = findViewById(R.id.solrevio_transfer_progress);
        fundsFillingProgressMsg = findViewById(R.id.solrevio_transfer_progress_msg);
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void setupFamilyErrorViews() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);

        if (familyPaymentErrorHeader != null) {
            familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        }
        if (familyPaymentErrorMsg != null) {
            familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
        }
    }

    /**
     * Without an intent or extras, readyToProcess keeps its default of false.
     */
    private void readIntentFlags() {
        Intent intent = getIntent();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        readyToProcess = extras.getBoolean("readyToProcessState");
    }

    /**
     * The top bar starts hidden. onBonusDistributionOpen shows it, and closing a sub-screen hides
     * it again.
     */
    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setButtonsVisible(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.updateTitle();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.refresh();
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Creates the view only once, so repeated calls from onCreate and onImagePickerClosed keep the
     * same instance and listener.
     */
    private void setupPaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * Both invoice parts start hidden, and a tap on the background closes the sheet through
     * onInvoiceShow.
     */
    private void setupInvoiceView() {
        invoiceAmountView = new RequestAmountView(this);
        invoiceAmountView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceBackground.setVisibility(View.GONE);
        invoiceContainer.setVisibility(View.GONE);
        invoiceBackground.setOnClickListener(this::onInvoiceCloseClick);
        invoiceContainer.setInterceptable(true);
    }

    private void setupTouchListeners() {
        invoiceContainer.setOnTouchListener(this::onInvoiceTouch);
        invoiceBackground.setOnTouchListener(this::onAmountTouch);
        draggableContainer.setOnTouchListener(this::onDraggableTouch);
    }

    private void onInvoiceCloseClick(View view) {
        onInvoiceShow();
    }

    // The first touch goes to the invoice content, movement is handed over to the draggable container
    private boolean onInvoiceTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // The DOWN is copied because the framework recycles the event after dispatch. The copy
            // can be replayed to the draggable container if the gesture turns into a drag.
            pendingTouchEvent = MotionEvent.obtain(event);
            dispatchInvoiceTouch(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // On the first move, the saved DOWN is replayed to the draggable container so it sees
            // a full gesture. Later moves go only to the draggable container.
            if (pendingTouchEvent != null) {
                dispatchDraggableTouch(pendingTouchEvent);
                pendingTouchEvent = null;
            }
            dispatchDraggableTouch(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchInvoiceTouch(event);
            dispatchDraggableTouch(event);
            pendingTouchEvent = null;
        }
        // Every event is consumed so the views under the sheet never get it.
        return true;
    }

    /**
     * Touches on the dimmed background go to the draggable container, so a drag that starts there
     * also moves the sheet.
     */
    private boolean onAmountTouch(View view, MotionEvent event) {
        dispatchDraggableTouch(event);
        return true;
    }

    /**
     * Each event is handed to dragSheetController with Params built for the hide direction. The
     * controller then calls back onTap, onHide, onDragStart or onCollapse.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        dragSheetController.handleTouch(buildInvoiceParams(event, false), this);
        return true;
    }

    private void markOrderSeen() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null) {
            OrderFacade.getInstance().markOrderSeen(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Hides the funds-filling shadow, spinner and message and the family payment error. Each group
     * changes only when all of its views were found in the layout.
     */
    private void hidePaymentPanels() {
        if (fundsFillingShadow != null && fundsFillingProgress != null && fundsFillingProgressMsg != null) {
            fundsFillingShadow.setVisibility(View.GONE);
            fundsFillingProgress.setVisibility(View.GONE);
            fundsFillingProgressMsg.setVisibility(View.GONE);
        }

        if (familyPaymentErrorBackground != null && familyPaymentErrorHeader != null && familyPaymentErrorMsg != null) {
            familyPaymentErrorBackground.setVisibility(View.GONE);
            familyPaymentErrorHeader.setVisibility(View.GONE);
            familyPaymentErrorMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the funds-filling shadow without spinner or message, plus the family payment error.
     * This is used when a non-owner's auto-payment failed.
     */
    private void showPaymentPanels() {
        if (fundsFillingShadow != null && fundsFillingProgress != null && fundsFillingProgressMsg != null) {
            fundsFillingShadow.setVisibility(View.VISIBLE);
            fundsFillingProgress.setVisibility(View.GONE);
            fundsFillingProgressMsg.setVisibility(View.GONE);
        }

        if (familyPaymentErrorBackground != null && familyPaymentErrorHeader != null && familyPaymentErrorMsg != null) {
            familyPaymentErrorBackground.setVisibility(View.VISIBLE);
            familyPaymentErrorHeader.setVisibility(View.VISIBLE);
            familyPaymentErrorMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the funds-filling shadow, spinner and message and hides the family payment error.
     * showPaymentOptions calls it for riders who don't own the order.
     */
    private void hidePaymentProgress() {
        if (fundsFillingShadow != null && fundsFillingProgress != null && fundsFillingProgressMsg != null) {
            fundsFillingShadow.setVisibility(View.VISIBLE);
            fundsFillingProgress.setVisibility(View.VISIBLE);
            fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        }

        if (familyPaymentErrorBackground != null && familyPaymentErrorHeader != null && familyPaymentErrorMsg != null) {
            familyPaymentErrorBackground.setVisibility(View.GONE);
            familyPaymentErrorHeader.setVisibility(View.GONE);
            familyPaymentErrorMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Called back by FundsFillingActivity. It reloads client data only when the options view
     * exists.
     */
    private void refreshPaymentOptions() {
        if (paymentOptionsView != null) {
            resolveVtmState();
        }
    }

    /**
     * Started half a second after the completion view appears. A successful load can open sharing
     * or the rate dialog.
     */
    private void loadPaymentHistory() {
        Disposable s = ClientInfoRepository.getInstance()
                .loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> onClientsLoaded((List) given),
                        given -> onHistoryError2(given)
                );
        disposables3.add(s);
    }

    /**
     * Sharing takes priority over the rate dialog. When sharing opens,
     * checkRateAppEligibilityAction runs once SharingActivity finishes, so the rate dialog can
     * still follow.
     */
    private void onClientsLoaded(List clients) {
        if (clients != null) {
            RateAppManager rateAppManager = RateAppManager.getInstance();
            if (rateAppManager.isSharingEnabled() && rateAppManager.shouldShowSharing()) {
                openSharing();
            } else if (rateAppManager.isRateEnabled() && rateAppManager.shouldShowRateDialog()) {
                showRateAppDialog();
            }
        }
    }

    private void openSharing() {
        RateAppManager.getInstance().markSharingShown();
        Analytics.getInstance().logSharingShown();
        SharingActivity.start(this, SharingActivity.StartMode.ORDER_FINISH, this::checkRateAppEligibilityAction);
    }

    /**
     * Resumes observing the card payment after connectivity returns, but only while gPayPending
     * shows a chain was started and not yet finished. Results and errors go to the same handlers
     * as the original chain.
     */
    private void retryCardPayment() {
        if (!gPayPending) {
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (order != null) {
            Disposable s = orderSubscription = paymentManager.observeCardPayment(order, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            given -> handleCardPayment((CardPayment) given),
                            given -> handlePaymentError((Throwable) given)
                    );
            disposables3.add(s);
        }
    }

    /**
     * Follows an order payment that already exists when the screen first resolves its state.
     * handleCardPaymentState decides whether to keep following it. Nothing is observed without a
     * current order or a card payment for it.
     */
    private void subscribeOrderPayment() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasCardPayment(order)) {
            return;
        }

        Disposable sub = orderSubscription = paymentManager.observeCardPayment(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPaymentState((CardPayment) given),
                        given -> handlePaymentError((Throwable) given)
                );

        disposables3.add(sub);
    }

    /**
     * Runs when the history screen finishes. It clears the analytics history and then the tile
     * cache on the io thread. Errors are only logged.
     */
    private void subscribeCachedTiles() {
        Completable completable = AnalyticsProvider.getInstance().clearHistory()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable sub = completable.subscribe(
                () -> {
                    // nothing to do once the cache is cleared
                },
                given -> logger.log(given)
        );
        disposables3.add(sub);
    }

    private void logPayByQr() {
        if (PaymentManager.getInstance().getPaymentOptions().isQrPaymentSystem()) {
            Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private void logPayBySbp() {
        if (PaymentManager.getInstance().getPaymentOptions().isSbpPaymentSystem()) {
            Analytics.getInstance().logEvent("on_pay_by_sbp", new Bundle());
        }
    }

    /**
     * The disposeXxx helpers dispose a live subscription and clear its field. An already disposed
     * one keeps its reference, which the null and isDisposed checks of the subscribers accept.
     */
    private void disposeOrderUpdatesSubscription() {
        Disposable d = orderUpdatesSubscription;
        if (d != null && !d.isDisposed()) {
            orderUpdatesSubscription.dispose();
            orderUpdatesSubscription = null;
        }
    }

    private void disposeOrderSubscription() {
        Disposable d = orderSubscription;
        if (d != null && !d.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void disposeCardPaymentSubscription() {
        Disposable d = cardPaymentSubscription;
        if (d != null && !d.isDisposed()) {
            cardPaymentSubscription.dispose();
            cardPaymentSubscription = null;
        }
    }

    private void disposeGPaySubscription() {
        Disposable d = gPaySubscription;
        if (d != null && !d.isDisposed()) {
            gPaySubscription.dispose();
            gPaySubscription = null;
        }
    }

    /**
     * Subscribes at most once, since the field is set here and cleared only in onDestroy. A true
     * value from observeRatingFinished closes the order through onRatingFinished.
     */
    private void subscribeRatingState() {
        if (ratingSubscription != null) {
            return;
        }

        // Fills in the finish time before rating starts, if the order has none.
        saveFinishTime();

        Flowable flowable = OrderFacade.getInstance()
                .observeRatingFinished()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        ErrorLogger logger = ErrorLogger.getInstance();
        ratingSubscription = flowable.subscribe(
                given -> onRatingFinished((Boolean) given),
                given -> logger.log((Throwable) given)
        );
    }

    private void onRatingFinished(Boolean finished) {
        if (finished) {
            closeOrder();
        }
    }

    /**
     * Only an order without a finish time gets one. The time is formatted in the order's time
     * zone, or TaxophoneTimeZone.CURRENT when OrderFacade has none.
     */
    private void saveFinishTime() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            String finishTime = order.getFinishTime();
            if (finishTime == null || finishTime.isEmpty()) {
                TaxophoneTimeZone zone = OrderFacade.getInstance().getTimeZone();
                TaxophoneTimeZone timeZone = zone == null ? TaxophoneTimeZone.CURRENT : zone;
                String formattedTime = DateUtils.format(new Date(), timeZone);
                OrderFacade.getInstance().setFinishTime(formattedTime);
            }
        }
    }

    /**
     * Decides, after the starting screen is chosen, whether to show progress or apply the payment
     * at once. The checks run in order and most end the method, so their order decides which case
     * wins.
     */
    private void updateFinishState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // An active payment session with no Google Pay, QR or SBP wait in play leaves the screen
        // as it is.
        if (shouldSkipFinishFlow(paymentManager, options)) {
            return;
        }

        if (PaymentManager.getInstance().isPaymentFinished()) {
            return;
        }

        // A cashless amount for an order not yet in the paid-orders list is applied through
        // finishWithoutPayment without further checks.
        if (options.getCashlessSum() != 0 && !isOrderInTransactions()) {
            finishWithoutPayment();
            return;
        }

        // The progress dialog for a pending payment is shown only when bonus isn't used, and
        // execution continues.
        if (paymentManager.isPaymentPending() && !options.useBonus()) {
            showProgressDialog();
        }

        // Card hold mode is left to the order stream and the card handlers.
        if (options.isCardPaymentSystem() && paymentManager.isCardHoldMode()) {
            return;
        }

        // Google Pay in hold mode, not allowed for the order, or combined with bonus, stops here.
        if (options.useGooglePay() && paymentManager.isGooglePayHoldMode()
                || options.useGooglePay() && !OrderFacade.getInstance().isGooglePayAllowed()
                || options.useGooglePay() && options.useBonus()) {
            return;
        }

        // In the ready state, an unconfirmed cashless, Google Pay or SBP payment on an order that
        // isn't prepaid keeps the progress dialog up until the order stream reports the outcome.
        if (readyToProcess
                && (paymentManager.isCashlessPaymentMode() || paymentManager.isGooglePayPaymentMode() || paymentManager.isSbpPaymentMode())
                && !paymentManager.isPaymentConfirmed() && !OrderFacade.getInstance().isPrepaidOrder()) {
            showProgressDialog();
            return;
        }

        // When neither the QR payment nor the payment is confirmed, the progress dialog waits for
        // a QR or SBP payment. A bonus payment not yet applied, in a flow without Google Pay, card
        // or QR, is applied right away.
        if (!paymentManager.isQrPaymentConfirmed() && !paymentManager.isPaymentConfirmed()) {
            if (paymentManager.isQrAwaitingPayment() && !options.isSberPaymentSystem() && !options.isSbpPaymentSystem() && readyToProcess) {
                showProgressDialog();
            } else if (options.isSbpPaymentSystem() && !PaymentManager.getInstance().isSbpPaymentCompleted()) {
                showProgressDialog();
            } else if (options.useBonus() && !paymentManager.isBonusPaymentApplied() && !options.useGooglePay()
                    && OrderFacade.getInstance().isPaymentSelectionAvailable() && !options.useCard() && !options.isQrPaymentSystem()) {
                showProgressDialog();
                finishWithoutPayment();
            }
        } else if (!isReadyToComplete() && options.useQR()) {
            showProgressDialog();
            finishWithoutPayment();
        }
    }

    /**
     * True only while a payment session is active and no Google Pay, QR or SBP payment is pending
     * or just completed. Each of those is left for updateFinishState to handle.
     */
    private boolean shouldSkipFinishFlow(PaymentManager paymentManager, PaymentOptions options) {
        return paymentManager.isPaymentSessionActive()
                && !options.useGooglePay()
                && !paymentManager.isQrPaymentMode()
                && !paymentManager.isQrAwaitingPayment()
                && !paymentManager.isSbpAwaitingPayment()
                && !paymentManager.isSbpPaymentCompleted();
    }

    /**
     * A missing order, options or state counts as not ready.
     */
    private boolean isReadyToComplete() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (order == null || options == null) {
            return false;
        }

        String state = order.getState();
        if (state == null) {
            return false;
        }

        if (state.equals("finished")) {
            return true;
        }

        // Otherwise only a QR order with a card part of more than zero is ready, in the
        // pay_type_defined or calc_completed state. For example, card sum 150 in calc_completed
        // gives true, and card sum 0 gives false.
        return options.getCardSum() > 0 && options.isQrPaymentSystem() &&
                (state.equals("pay_type_defined") || state.equals("calc_completed"));
    }

    /**
     * Logs the order finish with its cost, a referral code and a first-launch flag. Nothing is
     * logged without payment options.
     */
    private void logOrderFinish() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putDouble("cost", options.getTotalSum());
        ReferralLink referralLink = AuthManager.getInstance().getReferralLink();
        // A valid referral link wins over a stored referral code. Whichever is used is cleared so
        // it is reported only once. With neither, the literal string "null" is logged.
        if (referralLink != null && referralLink.isValid()) {
            bundle.putString("referral_code", referralLink.getCode());
            AuthManager.getInstance().clearReferralLink();
        } else {
            if (!TextUtils.isEmpty(AuthManager.getInstance().getReferralCode())) {
                bundle.putString("referral_code", AuthManager.getInstance().getReferralCode());
                AuthManager.getInstance().clearReferralCode();
            } else {
                bundle.putString("referral_code", "null");
            }
        }
        if (AuthManager.getInstance().isFirstLaunch()) {
            bundle.putString("first_launch", "true");
        } else {
            bundle.putString("first_launch", "false");
        }
        Analytics.getInstance().logEvent("on_order_finish", bundle);
        Analytics.getInstance().logOrderFinished();
    }

    /**
     * Applies the chosen payment type without a card step. A rider who isn't the order owner is
     * sent back through restartOrder instead.
     */
    private void finishWithoutPayment() {
        if (!isOrderOwner()) {
            restartOrder();
            return;
        }
        Analytics.getInstance().logPaymentConfirmed();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String phone = paymentManager.getClientPhone();
        // The client's cards are loaded first and their result discarded. loadClientCards falls
        // back to an empty list when phone sync is off or there is no phone. applyPaymentType then
        // runs, and finishPayment handles success.
        final Disposable s = loadClientCards(phone)
                .ignoreElement()
                .andThen(
                        PaymentManager.getInstance().applyPaymentType(true,
                                true,
                                paymentManager.getPaymentParams(phone)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::finishPayment,
                        given -> onFinishWithoutPaymentError(given)
                );
        disposables3.add(s);
    }

    /**
     * An unauthorized error is reported and the checks below still run.
     */
    private void onFinishWithoutPaymentError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        // An error whose message is the literal "104", a payment-state error, or a null error or
        // message moves on to the completion view. Any other error shows a message and keeps the
        // rider on this screen.
        if (error != null && error.getMessage() != null && !error.getMessage().equals("104")
                && !PaymentManager.getInstance().isPaymentStateError(error)) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        } else {
            showCompletionView(null);
        }
        dismissProgressDialog();
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Leaves the payment flow for a rider who isn't the order owner. The payment notice is skipped
     * for cash-only orders.
     */
    private void restartOrder() {
        dismissProgressDialog();
        hidePaymentPanels();
        if (!isCashOnly()) {
            showPaymentFinishedNotice(null);
        }
        refreshOrderState();
        hideWaitFlap();
        disposeAllSubscriptions();
        paymentFlowStarted = false;
        // The main screen is opened 750 ms later, giving the notice time to show before this
        // activity finishes.
        new Handler().postDelayed(this::returnToMainScreen, 750);
    }

    /**
     * Runs a queued crew type reload before opening the main screen and finishing.
     */
    private void returnToMainScreen() {
        if (CrewTypeRepository.getInstance().isReloadPending()) {
            CrewTypeRepository.getInstance().setReloadPending(false);
            CrewTypeRepository.getInstance().reload();
        }
        MainActivity.start(this);
        finish();
    }

    /**
     * Progress is dismissed on every call, but the dialog opens only while holdInsufficientShown
     * is false. onOrderUpdated sets the flag right after the first call.
     */
    private void showHoldConfirmDialog() {
        dismissProgressDialog();

        if (holdInsufficientShown) {
            return;
        }

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.finish_order_activity_hold_confirm_wait)
                .setNeutralButton(R.string.app_ok, this::clearFinishAllowed)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Ends a successful payment. Clearing the composite stops all streams in it, including the
     * order stream that may have called this. loadOrderState then fetches the final state, which
     * leads to the completion view.
     */
    private void finishPayment() {
        disposeAllSubscriptions();

        dismissProgressDialog();

        loadOrderState();

        // Cash-only orders get no payment notice.
        if (!isCashOnly()) {
            showPaymentFinishedNotice(null);
        }

        refreshOrderState();

        hideWaitFlap();
        Analytics.getInstance().logPaymentCompleted();
        paymentFlowStarted = false;
    }

    /**
     * A rider who isn't the order owner is sent to the main screen after all order data is
     * cleared.
     */
    private void loadOrderState() {
        if (!isOrderOwner()) {
            if (CrewTypeRepository.getInstance().isReloadPending()) {
                CrewTypeRepository.getInstance().setReloadPending(false);
                CrewTypeRepository.getInstance().reload();
            }
            MainActivity.start(this);
            clearAllOrderData();
            finish();
            return;
        }

        // stateSubscription is kept outside disposables3, so later clears of the composite don't
        // cancel the state request. onDestroy disposes it.
        disposeAllSubscriptions();

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getCurrentOrder();
        if (order != null) {
            // The response updates the payment options before the completion view is built.
            // Without a current order the completion view is shown with no options.
            stateSubscription = orderFacade.loadOrderState(order.getOrderId(), false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            given -> onOrderStateLoaded(given),
                            given -> onOrderStateError(given)
                    );
        } else {
            showCompletionView(null);
        }
    }

    /**
     * The bill, auto-payment and client name from the server are merged into the shared payment
     * options, which the completion view receives.
     */
    private void onOrderStateLoaded(OrderForStateResponse response) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            options.setPaymentTypeUnChanged();
            options.updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
        }
        showCompletionView(options);
    }

    /**
     * A failed state load still moves on to the completion view, with no options.
     */
    private void onOrderStateError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().log(error);
        showCompletionView(null);
    }

    /**
     * Clears the order's cached crew, route, payment, chat and call data. It needs an order id
     * above zero.
     */
    private void clearOrderCache() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null && order.getOrderId() > 0) {
            OrderFacade.getInstance().clearCrewInfo();
            OrderFacade.getInstance().clearRouteInfo();
            OrderFacade.getInstance().clearPaymentInfo();
            OrderFacade.getInstance().clearChatMessages();
            OrderFacade.getInstance().clearCallInfo();
        }
    }

    /**
     * Same as clearOrderCache, except it clears the rating info instead of the payment info, since
     * the completion view still shows the payment.
     */
    private void clearFinishedOrderCache() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null && order.getOrderId() > 0) {
            OrderFacade.getInstance().clearCrewInfo();
            OrderFacade.getInstance().clearRouteInfo();
            OrderFacade.getInstance().clearRatingInfo();
            OrderFacade.getInstance().clearChatMessages();
            OrderFacade.getInstance().clearCallInfo();
        }
    }

    /**
     * Clears payments and tips stored under the current order's id.
     */
    private void clearOrderPayments() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().clearOrderPayments(order.getOrderId());
            PaymentManager.getInstance().clearOrderTips(order.getOrderId());
        }
    }

    /**
     * Clears the cached data kept by PaymentManager and OrderFacade under the order id. An id of
     * zero or less is skipped.
     */
    private void saveOrderStatus() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null && order.getOrderId() > 0) {
            PaymentManager.getInstance().clearOrderCache(String.valueOf(order.getOrderId()));
            OrderFacade.getInstance().clearOrderData(String.valueOf(order.getOrderId()));
        }
    }

    private void clearPaymentInfo() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().removeOrder(order.getOrderId());
            OrderFacade.getInstance().removeOrder(order.getOrderId());
        }
    }

    /**
     * Full cleanup used when a rider who isn't the order owner leaves the screen. It ends with
     * clearAll on PaymentManager, after each per-order helper has used the current order's id.
     */
    private void clearAllOrderData() {
        clearGPayTransaction();
        clearDeviceInfo();
        saveOrderStatus();
        clearOrderCache();
        disposeOrderSubscription();
        disposeOrderUpdatesSubscription();
        if (PaymentManager.getInstance().isPaymentSessionActive()) {
            PaymentManager.getInstance().finishPaymentSession();
        }
        hideWaitFlap();
        disposeAllSubscriptions();
        clearPaymentInfo();
        ApplicationProvider.getInstance().resetOrderState();
        PaymentManager.getInstance().setOrderCompleted(true);
        PaymentManager.getInstance().clearAll();
    }

    /**
     * Disposes everything in disposables3 but not stateSubscription, ratingSubscription or
     * balanceSubscription, which are held only in fields.
     */
    private void disposeAllSubscriptions() {
        disposables3.clear();
    }

    /**
     * Reloads cards after a card was added while the completion view waited for one. The list
     * stays locked until the result or error handler runs.
     */
    private void refreshHistoryAfterDialog() {
        if (completionView != null) {
            completionView.showCardsLoading();
            completionView.setListElementsClickable(false);
        }
        PaymentManager.getInstance().resetCardsCache();
        // reloadCards emits a Boolean, and refreshCompletionView updates the cards only for true.
        // An error unlocks the list through onCancelOrderError.
        balanceSubscription = PaymentManager.getInstance().reloadCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> refreshCompletionView((Boolean) given),
                        given -> onCancelOrderError((Throwable) given)
                );
    }

    /**
     * Replaces the screen content with a new completion view and ends the payment phase. A rider
     * who isn't the order owner is sent to the main screen instead.
     */
    private void showCompletionView(PaymentOptions options) {
        if (!isOrderOwner()) {
            if (CrewTypeRepository.getInstance().isReloadPending()) {
                CrewTypeRepository.getInstance().setReloadPending(false);
                CrewTypeRepository.getInstance().reload();
            }
            MainActivity.start(this);
            clearAllOrderData();
            finish();
            return;
        }

        // A new view is built on each call, so the options passed in replace those of any earlier
        // completion view.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(options);
        completionView.setListener(this);
        completionView.initViews();

        showInContainer(R.id.finish_order_content_container, completionView);
        dismissProgressDialog();

        // The history load that may lead to sharing or the rate dialog starts half a second later.
        new Handler().postDelayed(this::loadPaymentHistory, 500);

        // From here the cached Google Pay and device data, the order cache and the order and
        // payment streams are dropped, because no more payment happens on this screen.
        clearGPayTransaction();
        clearDeviceInfo();
        saveOrderStatus();
        clearFinishedOrderCache();
        logOrderFinish();
        logBonusConfirmed();
        disposeOrderSubscription();
        logPayByQr();
        logPayBySbp();
        disposeOrderUpdatesSubscription();

        if (PaymentManager.getInstance().isPaymentSessionActive()) {
            PaymentManager.getInstance().finishPaymentSession();
        }

        Analytics.getInstance().logOrderCompletionShown();

        // Starts watching for the end of rating, which closes the order.
        subscribeRatingState();
    }

    /**
     * Used for ready launches from onCreate. The initial state is resolved only if the order
     * stream hasn't done it yet, and the finish checks then run.
     */
    private void resumeOrderFlow() {
        if (!initialStateResolved) {
            resolveInitialState();
        }
        updateFinishState();
    }

    /**
     * Chooses the first screen: payment options, completion view, or leaving for the main screen.
     * Payment flags and auto-payment are reset first, and an active payment session is restored
     * before the choice.
     */
    private void resolveInitialState() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        paymentManager.resetPaymentFlags();
        paymentManager.resetAutoPayment();
        if (paymentManager.isPaymentSessionActive()) {
            paymentManager.restorePaymentSession();
        }

        // QR, card, payWithSberPay or SBP mode on an order that is neither prepaid nor corporate
        // always shows payment options first.
        if (!orderFacade.isPrepaidOrder() && !orderFacade.isCorporateOrder()
                && (paymentManager.isQrPaymentMode() || paymentManager.isCardPaymentMode()
                || paymentManager.isSberPaymentMode() || paymentManager.isSbpPaymentMode())) {
            showPaymentOptions();
            return;
        }

        // Cash-only orders and orders whose parts already add up to the total without any card, QR
        // or bonus need no payment step.
        if (isCashOnly()) {
            showCompletionView(null);
            return;
        }

        if (isPaymentFree()) {
            showCompletionView(null);
            return;
        }

        // The && terms bind first. The first group (auto-payment on, not finished, no session,
        // bonus applied, not QR) is one case, and "payment not required", prepaid and corporate
        // are each a case of their own. Any of them leads to the completion view.
        if (paymentManager.isAutoPaymentEnabled() && !paymentManager.isPaymentFinished() && !paymentManager.isPaymentSessionActive()
                && paymentManager.isBonusPaymentApplied() && !options.isQrPaymentSystem()
                || paymentManager.isPaymentNotRequired() || orderFacade.isPrepaidOrder() || orderFacade.isCorporateOrder()) {
            showCompletionView(null);
        } else if (!isOrderOwner() && !options.useBonus() && options.getCashlessSum() > 0 && options.getCardSum() == 0) {
            if (CrewTypeRepository.getInstance().isReloadPending()) {
                CrewTypeRepository.getInstance().setReloadPending(false);
                CrewTypeRepository.getInstance().reload();
            }
            MainActivity.start(this);
            clearAllOrderData();
            finish();
        } else {
            // Preselects QR in the options when the order is QR-paid and still waiting.
            if (options.isQrPaymentSystem() && paymentOptionsView != null && !isReadyToComplete() && options.useQR()) {
                paymentOptionsView.setQrSelected(true);
            }
            if (isReadyToComplete()) {
                showCompletionView(null);
            } else if (getTotalSum() == 0) {
                showCompletionView(null);
            } else {
                showPaymentOptions();
            }
        }
    }

    /**
     * Prefers the order's total, falls back to the payment options' total, and returns 0 when both
     * are missing.
     */
    private double getTotalSum() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getTotalSum();
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.getPaymentOptions() != null ? paymentManager.getPaymentOptions().getTotalSum() : 0;
    }

    private void showPaymentOptionsCard() {
        if (paymentOptionsView != null) {
            paymentOptionsView.updatePaymentOptions();
        }
    }

    private void logScreenSport() {
        Analytics.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    /**
     * Stores the tip amount from the completion view under the order id. Zero or a missing order
     * stores nothing.
     */
    private void saveAwardAmount() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        double awardAmount = 0;

        if (completionView != null) {
            awardAmount = completionView.getAwardAmount();
        }

        if (order != null && awardAmount > 0) {
            OrderFacade.getInstance().saveTipsAmount(order.getOrderId(), awardAmount);
        }
    }

    private void hideOrderPanels() {
        hidePaymentPanels();
    }

    /**
     * The resetErrorFlag variants are error-dialog callbacks. They allow the next error dialog and
     * tell the completion view the error was dismissed.
     */
    private void resetErrorFlagAfterCompletion() {
        errorHandled = false;
        if (completionView != null) {
            completionView.onErrorDismissed();
        }
    }

    private void resetErrorFlagOnDone() {
        errorHandled = false;
        if (completionView != null) {
            completionView.onErrorDismissed();
        }
    }

    private void resetErrorFlag() {
        errorHandled = false;
        if (completionView != null) {
            completionView.onErrorDismissed();
        }
    }

    private void clearErrorFlag() {
        errorHandled = false;
    }

    private void clearErrorFlagOnRetry() {
        errorHandled = false;
    }

    /**
     * Called after SharingActivity finishes. It shows the rate dialog if rating is enabled and
     * due.
     */
    private void checkRateAppEligibilityAction() {
        RateAppManager rateAppManager = RateAppManager.getInstance();

        if (rateAppManager.isRateEnabled() && rateAppManager.shouldShowRateDialog()) {
            showRateAppDialog();
        }
    }

    /**
     * True when no card, QR, Google Pay or bonus is involved and bonus, cash, cashless and card
     * parts add up exactly to the total. For example, cashless 300 of a 300 total gives true. The
     * sums are compared as doubles with ==.
     */
    private boolean isPaymentFree() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        return options != null &&
                !PaymentManager.getInstance().isBonusPaymentApplied() &&
                !options.isClientUseBankCard() &&
                !options.isQrPaymentSystem() &&
                !options.isGooglePaymentSystem() &&
                !options.useBonus() &&
                options.getBonusSum() + options.getCashSum() + options.getCashlessSum() + options.getCardSum() == options.getTotalSum();
    }

    private void logBonusConfirmed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options != null && options.getBonusSum() > 0) {
            Analytics.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * Logs the on_tips_applied event when the order has a tips requirement with a value of more
     * than zero, or a saved tips amount above zero. Without a crew type or a tips requirement
     * nothing is logged.
     */
    private void logTipsApplied() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            CrewType crewType = getCrewType();
            if (crewType != null) {
                Requirement requirement = RequirementsManager.getInstance().getTipsRequirement(crewType);
                if (requirement != null) {
                    List<RequirementState> requirements = order.getRequirements();
                    boolean hasRequirement = false;
                    if (requirements != null && !requirements.isEmpty()) {
                        for (RequirementState state : requirements) {
                            // Only the first requirement with the matching id is checked, and the
                            // loop stops there whatever its value.
                            if (state != null && state.getId() == requirement.getRequirementId()) {
                                if (state.getNumberValue() != null && state.getNumberValue() > 0) {
                                    hasRequirement = true;
                                }
                                break;
                            }
                        }
                    }
                    // The logged sum comes from the completion view and is 0 when no completion
                    // view exists.
                    boolean hasTips = hasRequirement || (OrderFacade.getInstance().getTipsAmount() > 0);
                    if (hasTips) {
                        double awardAmount = 0;
                        if (completionView != null) {
                            awardAmount = completionView.getAwardAmount();
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putDouble("sum", awardAmount);
                        Analytics.getInstance().logEvent("on_tips_applied", bundle);
                    }
                }
            }
        }
    }

    /**
     * Looks up the crew type by the order's crew group id. Returns null without a current order.
     */
    private CrewType getCrewType() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            return CrewTypeRepository.getInstance().getCrewType(crewGroupId);
        }
        return null;
    }

    private void logRatingAction(String actionType) {
        if (actionType == null || actionType.isEmpty()) {
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putString("action", actionType);
        Analytics.getInstance().logEvent("on_rating_dialog_show", bundle);
    }

    private void logScreenOpen() {
        Analytics.getInstance().logScreen(this, ScreenKeys.FINISH_ORDER, this.getClass(), new Bundle());
    }

    private void logPaymentDistributionOpen() {
        Analytics.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    private void onDoNotAskClick() {
        onDoNotAskRate();
        logRatingAction("not_rate");
    }

    private void onRateNowClick() {
        onRateNow();
        logRatingAction("rate_app");
    }

    private void onNotNowClick() {
        onNotNowRate();
        logRatingAction("not_now");
    }

    private void onTopBarClick(View view) {
        hidePaymentOptionsIfShown();
    }

    private void hidePaymentOptionsIfShown() {
        if (paymentOptionsView != null && topBarView != null && paymentOptionsView.isSubScreenOpen()) {
            paymentOptionsView.closeSubScreen();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void setTitleRes(int resId) {
        if (topBarView != null) {
            topBarView.setTitle(getString(resId));
            topBarView.updateTitle();
            topBarView.refresh();
        }
    }

    /**
     * No progress is shown over a visible completion view, and no second dialog while one is up.
     * showAllowingStateLoss lets it show even after the activity state was saved.
     */
    private void showProgressDialog() {
        if (completionView != null && completionView.isAttachedToWindow() && completionView.isShown()) {
            return;
        }

        if (progressShown) {
            return;
        }

        progressShown = true;
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.showAllowingStateLoss(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
    }

    /**
     * Dismisses by tag, so a dialog recreated by the fragment manager is found too. The flag is
     * reset even when nothing was shown.
     */
    private void dismissProgressDialog() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
        progressShown = false;
    }

    /**
     * Final step of each invoice animation, run by the end listener from
     * buildInvoiceAnimationListener. Opening sets all alphas to 1. Closing resets the amount view,
     * hides the keyboard and hides the containers. Both paths clear invoiceAnimating and make the
     * container interceptable again.
     */
    private void setInvoiceVisible(boolean visible) {
        if (visible) {
            invoiceBackground.setAlpha(1f);
            invoiceContainer.setAlpha(1f);
            invoiceAmountView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceShown = true;
        } else {
            invoiceAmountView.reset();
            hideKeyboard(invoiceContainer);
            invoiceBackground.setVisibility(View.GONE);
            invoiceContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceBackground.setAlpha(0f);
            invoiceContainer.setAlpha(0f);
            invoiceAmountView.setAlpha(0f);
            invoiceShown = false;
        }
        invoiceAnimating = false;
        invoiceContainer.setInterceptable(true);
    }

    private void showWaitFlap() {
        if (waitFlapView != null) {
            waitFlapView.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitFlap() {
        if (waitFlapView != null) {
            waitFlapView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the pending scheduleDelayedFlag runnable, if any, so it can't run after onDestroy.
     */
    private void cancelDelayedAction() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    private void clearFinishAllowed() {
        finishAllowedFlag = false;
    }

    private void onDelayedFlag() {
        autoPaymentHandled = true;
    }

    /**
     * Sets autoPaymentHandled back to true 750 ms after a logged showPaymentOptions, so the next
     * showing after that logs again.
     */
    private void scheduleDelayedFlag() {
        delayRunnable = this::onDelayedFlag;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayRunnable, 750);
    }

    /**
     * Sets the starting value of autoPaymentHandled. False without an order or options. When a
     * bonus is applied, true unless card, QR, payWithSberPay or SBP mode is active. With cash,
     * cashless or any of those modes, false. Otherwise true.
     */
    private void initPaymentOptionsAnalytics() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order == null) {
            autoPaymentHandled = false;
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            autoPaymentHandled = false;
            return;
        }
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            autoPaymentHandled = false;
            return;
        }
        if (options.useBonus() && paymentManager.isBonusPaymentApplied()) {
            autoPaymentHandled = !paymentManager.isCardPaymentMode() && !paymentManager.isQrPaymentMode()
                    && !paymentManager.isSberPaymentMode() && !paymentManager.isSbpPaymentMode();
            return;
        }
        if (options.useCash() || options.useCashless() || options.useCashlessAndCash()
                || paymentManager.isCardPaymentMode() || paymentManager.isQrPaymentMode()
                || paymentManager.isSberPaymentMode() || paymentManager.isSbpPaymentMode()) {
            autoPaymentHandled = false;
            return;
        }
        autoPaymentHandled = true;
    }

    /**
     * Drops the Google Pay transaction from the shared options and from PaymentManager's store for
     * this order. Does nothing without a current order.
     */
    private void clearGPayTransaction() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null) {
            paymentManager.getPaymentOptions().setGPayTransaction(null);
            paymentManager.removeGPayTransaction(String.valueOf(order.getOrderId()));
        }
    }

    private void clearDeviceInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        if (order != null) {
            paymentManager.getPaymentOptions().setDeviceInfo(null);
            paymentManager.removeDeviceInfo(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Sends the event to the first child of the invoice container, the sheet's content. An empty
     * container or a null event is ignored.
     */
    private void dispatchInvoiceTouch(MotionEvent event) {
        if (event == null || invoiceContainer.getChildCount() <= 0) {
            return;
        }

        View view = invoiceContainer.getChildAt(0);

        if (view != null) {
            view.dispatchTouchEvent(event);
        }
    }

    private void dispatchDraggableTouch(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Builds the drag parameters with the two vertical positions swapped by direction. With a
     * screen height of 2000 and a top margin of 120, show passes (2000, 120) and hide passes (120,
     * 2000). The end listener applies the matching visibility.
     */
    private DragSheetController.Params buildInvoiceParams(MotionEvent event, boolean show) {
        int topMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        return new DragSheetController.Params(invoiceBackground, invoiceContainer, invoiceAmountView, draggableContainer,
                show ? ScreenUtils.getScreenHeight() : topMargin,
                !show ? ScreenUtils.getScreenHeight() : topMargin,
                event, buildInvoiceAnimationListener(show));
    }

    /**
     * Built fresh on each call. It captures only the target visibility, which setInvoiceVisible
     * applies.
     */
    private DragAnimator.EndListener buildInvoiceAnimationListener(boolean visible) {
        return () -> setInvoiceVisible(visible);
    }

    private void showInvoiceIn() {
        buildInvoiceAnimationListener(true).onAnimationEnd();
    }

    private void hideInvoice() {
        buildInvoiceAnimationListener(false).onAnimationEnd();
    }

    /**
     * Confirms the payment in paymentId with the code from CardAuthDialog. The result and errors
     * go to the same handlers as the payment chain.
     */
    private void subscribeCardPaymentWithCode(String confirmationCode) {
        Disposable s = PaymentManager.getInstance().confirmCardPayment(
                        paymentId,
                        confirmationCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPayment(given),
                        given -> handlePaymentError(given)
                );
        disposables3.add(s);
    }

    /**
     * Reloads the payment in paymentId after returning from the request-525 screen or when a saved
     * payment id is found.
     */
    private void loadCardPayment() {
        Disposable s = PaymentManager.getInstance().loadCardPayment(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPayment((CardPayment) given),
                        given -> handlePaymentError((Throwable) given)
                );
        disposables3.add(s);
    }

    /**
     * Opens at most once per activity. The IllegalStateException catch keeps a failed show, for
     * example after the state was saved, from crashing the screen.
     */
    private void showRateAppDialog() {
        if (rateDialogShown) {
            return;
        }
        rateDialogShown = true;

        try {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.rate_app_dialog_title)
                    .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                    .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onNotNowClick)
                    .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onDoNotAskClick)
                    .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateNowClick)
                    .setCancelable(false)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        } catch (IllegalStateException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    private static void runCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Used in the order stream's flatMap. It turns the Single below into a Publisher.
     */
    private Publisher buildCardPaymentSingle(CreatedOrder order) {
        return buildCardPaymentSingleWithDefault(order).toFlowable();
    }

    /**
     * Pays the order by card only when a card id and a card amount exist. Otherwise it emits the
     * order unchanged. The card comes from the options first and then from the card saved for the
     * order.
     */
    private Single buildCardPaymentSingleWithDefault(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        if (options == null) {
            return Single.just(order);
        }
        String cardId = paymentManager.getPaymentOptions().getUseCard();
        if (TextUtils.isEmpty(cardId)) {
            cardId = paymentManager.getUsedCard(order.getOrderId());
            if (TextUtils.isEmpty(cardId)) {
                return Single.just(order);
            }
        }
        boolean clientUseBankCard = options.isClientUseBankCard();
        double cardSum = options.getCardSum();
        // A card is charged only when the client uses a bank card or the card sum is above zero.
        // For example, card sum 0 without bank card use passes the order through.
        if (!clientUseBankCard && !(cardSum > 0)) {
            return Single.just(order);
        }
        return paymentManager.payOrderByCard(order, cardId, cardSum);
    }

    /**
     * Loads device info only when PaymentManager requires it and none is stored yet. Otherwise it
     * emits DeviceInfo.getEmpty().
     */
    private Single createDeviceInfoSingle() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String fingerprint = paymentManager.getDeviceFingerprint(this);
        if (paymentManager.isDeviceInfoRequired() && paymentManager.getDeviceInfo() == null) {
            return paymentManager.loadDeviceInfoSingle(fingerprint);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    /**
     * Loads the client's cards only with phone sync on and a non-empty phone. Otherwise it emits
     * an empty list so the chains still go on to apply the payment.
     */
    private Single loadClientCards(String phone) {
        if (PaymentManager.getInstance().isPhoneSyncEnabled() && phone != null && !phone.isEmpty()) {
            return PaymentManager.getInstance().loadClientCards(phone, true);
        }
        return Single.just(new ArrayList<>());
    }

    /**
     * Holds the sum on the card. A family account used by a simple user holds it through the
     * payment gate owner's id. Every other case, including a missing order, client or client info,
     * uses a plain card hold.
     */
    private Flowable holdCardSum(String cardId, double sum) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo info = ClientInfoRepository.getInstance().getClientInfo(clientId);
                if (info != null) {
                    if (info.isFamilyAccountForSimpleUser()) {
                        String paymentGateOwnerId = info.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().holdFamilyCard(paymentGateOwnerId, cardId, sum);
                    }
                    return PaymentManager.getInstance().holdCard(cardId, sum);
                }
            }
        }
        return PaymentManager.getInstance().holdCard(cardId, sum);
    }

    /**
     * Sends the bonus split for calculation after loading the client's cards. Success runs the
     * given callback on the main thread.
     */
    private void requestPriceCalculation(double totalSum, double cashSum, double cardSum, double bonusSum, Callbacks callback) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String phone = paymentManager.getClientPhone();
        Disposable s = loadClientCards(phone)
                .ignoreElement()
                .andThen(paymentManager.distributePayment(totalSum, cashSum, cardSum, bonusSum, false, paymentManager.getPaymentParams(phone)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callback::onSuccess,
                        given -> onDistributionError(paymentManager, given)
                );
        disposables3.add(s);
    }

    /**
     * Success callback of the bonus split: it returns to the payment options, now with the new
     * sums.
     */
    private void onHoldBonusDone() {
        dismissProgressDialog();
        showPaymentOptions();
    }

    /**
     * Other errors are logged and show a message. A payment-state error instead stops the order
     * stream and reloads the order state, which leads to the completion view.
     */
    private void onDistributionError(PaymentManager paymentManager, Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        dismissProgressDialog();
        if (!paymentManager.isPaymentStateError(error)) {
            ErrorLogger.getInstance().log(error);
            showMessageResource(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeOrderUpdatesSubscription();
            loadOrderState();
        }
    }

    /**
     * Pays with the selected saved card. Without a card it shows one error dialog and stops. With
     * a saved payment id it resumes that payment instead of starting another.
     */
    private void payWithCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String useCard = options.getUseCard();
        setCardForOrder(useCard);
        setGPayUsed(false);
        // The card id is saved for the order before this check, so an empty id is not saved at
        // all.
        if (TextUtils.isEmpty(useCard)) {
            if (!errorHandled) {
                errorHandled = true;
                showError(new Exception(), this::clearErrorFlag);
            }
            return;
        }
        showProgressDialog();
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        String savedPaymentId = paymentManager.getSavedPaymentId(order != null ? order.getOrderId() : 0L);
        if (!TextUtils.isEmpty(savedPaymentId)) {
            paymentId = savedPaymentId;
            loadCardPayment();
            return;
        }
        // The amount is the card part, or the cash part when there is no card part or the hold was
        // not enough. For example, card 120 and cash 250 hold 120, or 250 when the hold is
        // insufficient, and card 0 holds 250.
        double cardSum;
        if (options.getCardSum() > 0) {
            cardSum = options.getCardSum();
        } else {
            cardSum = options.getCashSum();
        }
        if (options.isHoldInsufficient()) {
            cardSum = options.getCashSum();
        }
        final double sum = cardSum == 0 && options.useBonus() && options.getBonusSum() > 0
                && (paymentManager.isCardHoldMode() || paymentManager.isGooglePayHoldMode())
                ? options.getCashSum() : cardSum;
        // The chain starts the card payment, continues only if a transaction can be initiated,
        // holds the sum and then follows payment updates. Each update goes to handleCardPayment.
        Disposable s = cardPaymentSubscription = paymentManager.startCardPayment(order, false)
                .toFlowable()
                .filter(given -> ((CardPayment) given).canInitiateTransaction())
                .flatMap(given -> holdCardSum(useCard, sum))
                .flatMap(given -> paymentManager.observeCardPaymentUpdates(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPayment((CardPayment) given),
                        given -> handlePaymentError((Throwable) given)
                );
        disposables3.add(s);
        // Marks the flow as started only after subscribing. The flags make shouldShowCardWait,
        // onAutoPaymentState and retryCardPayment treat the payment as in progress.
        paymentInProgress = true;
        errorHandled = false;
        paymentFlowStarted = true;
        gPayPending = true;
    }

    /**
     * Same steps as payWithCard, except the hold uses the card id of a transaction created by
     * createSberPayTransaction, and errors go through onSberPayError.
     */
    private void payWithSberPay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String useCard = options.getUseCard();
        setCardForOrder(useCard);
        setGPayUsed(false);
        if (TextUtils.isEmpty(useCard) && !errorHandled) {
            errorHandled = true;
            showError(new Throwable(), this::clearErrorFlagOnRetry);
            return;
        }
        showProgressDialog();
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        String savedPaymentId = paymentManager.getSavedPaymentId(order != null ? order.getOrderId() : 0L);
        if (!TextUtils.isEmpty(savedPaymentId)) {
            paymentId = savedPaymentId;
            loadCardPayment();
            return;
        }
        double cardSum;
        if (options.getCardSum() > 0) {
            cardSum = options.getCardSum();
        } else {
            cardSum = options.getCashSum();
        }
        if (options.isHoldInsufficient()) {
            cardSum = options.getCashSum();
        }
        final double sum = cardSum == 0 && options.useBonus() && options.getBonusSum() > 0
                && (paymentManager.isCardHoldMode() || paymentManager.isGooglePayHoldMode())
                ? options.getCashSum() : cardSum;
        showProgressDialog();
        // The subscription is kept in gPaySubscription, so the Google Pay disposal helper also
        // stops this chain.
        Disposable s = gPaySubscription = paymentManager.startCardPayment(order, false)
                .toFlowable()
                .filter(given -> ((CardPayment) given).canInitiateTransaction())
                .flatMap(given -> paymentManager.createSberPayTransaction().toFlowable())
                .flatMap(given -> holdCardSum(((GpayTransaction) given).getCardId(), sum))
                .flatMap(given -> paymentManager.observeCardPaymentUpdates(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPayment((CardPayment) given),
                        given -> onSberPayError((Throwable) given)
                );
        disposables3.add(s);
        paymentInProgress = true;
        errorHandled = false;
        paymentFlowStarted = true;
        gPayPending = true;
    }

    /**
     * Pays through Google Pay once onActivityResult has stored the wallet token. A transaction is
     * created, the sum is held on its card, and payment updates go to handleCardPayment.
     */
    private void payWithGooglePay() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        setGPayUsed(true);
        // The held sum is the card part, else the cash part, else total minus bonus. For example,
        // total 500, bonus 200 and no card or cash part hold 300.
        final double sum = options.getCardSum() > 0 ? options.getCardSum()
                : options.getCashSum() > 0 ? options.getCashSum() : options.getTotalSum() - options.getBonusSum();
        showProgressDialog();
        Disposable s = gPaySubscription = paymentManager.startCardPayment(order, false)
                .toFlowable()
                .filter(given -> ((CardPayment) given).canInitiateTransaction())
                .flatMap(given -> paymentManager.createGooglePayTransaction().toFlowable())
                .flatMap(given -> holdCardSum(((GpayTransaction) given).getCardId(), sum))
                .flatMap(given -> paymentManager.observeCardPaymentUpdates(order, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleCardPayment((CardPayment) given),
                        given -> onGooglePayError((Throwable) given)
                );
        disposables3.add(s);
        errorHandled = false;
        paymentFlowStarted = true;
        paymentInProgress = true;
        gPayPending = true;
    }

    /**
     * Offline errors are ignored here, leaving the retry to retryCardPayment. Online, the cached
     * transaction and device data are dropped before the common error handling.
     */
    private void onGooglePayError(Throwable error) {
        if (isNetworkAvailable()) {
            clearGPayTransaction();
            clearDeviceInfo();
            handlePaymentError(error);
        }
    }

    /**
     * Like onGooglePayError, but the device info is kept.
     */
    private void onSberPayError(Throwable error) {
        if (isNetworkAvailable()) {
            clearGPayTransaction();
            handlePaymentError(error);
        }
    }

    /**
     * Decides whether to follow a payment found when the screen first resolves. Active or finished
     * payments keep the progress dialog up and are handled. Any other status ends the observation.
     * Null payments or statuses are ignored.
     */
    private void handleCardPaymentState(CardPayment cardPayment) {
        if (cardPayment == null || cardPayment.getStatus() == null) {
            return;
        }

        if (cardPayment.isTransactionInProgress() || cardPayment.isWaitingConfirmation() ||
                cardPayment.isSuccessful() || cardPayment.isFailed()) {
            showProgressDialog();
            handleCardPayment(cardPayment);
        } else {
            dismissProgressDialog();
            disposeOrderSubscription();
        }
    }

    /**
     * Stores the payment id so the confirmation can refer to it. "amount" asks for a code in
     * CardAuthDialog. "web_form" stores the confirmation path and opens PaymentAuthActivity. Other
     * types do nothing.
     */
    private void handleCardConfirmation(CardPayment payment) {
        paymentId = payment.getPaymentId();
        String confirmationType = payment.getConfirmation();

        if ("amount".equals(confirmationType)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
            return;
        }

        if ("web_form".equals(confirmationType)) {
            PaymentManager.getInstance().setComment(payment.getConfirmationPath());
            PaymentAuthActivity.startForPayment(this);
        }
    }

    /**
     * Central handler for card-style payment updates. Null goes back to payment options. Otherwise
     * the status picks one branch: confirmation, success, failure or in progress. The commission
     * is updated in every case.
     */
    private void handleCardPayment(CardPayment payment) {
        if (payment == null) {
            showPaymentOptions();
            disposeCardPaymentSubscription();
            disposeGPaySubscription();
            return;
        }

        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // Only the first WAITING update opens confirmation. Later ones fall through to the
        // commission update.
        if (payment.isWaitingConfirmation() && !confirmationStarted) {
            confirmationStarted = true;
            handleCardConfirmation(payment);
        } else if (payment.isSuccessful() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishActivity(351);
            options.setGPayTransaction(null);
            finishWithoutPayment();
            disposeCardPaymentSubscription();
            disposeGPaySubscription();
            disposeOrderSubscription();
            gPayPending = false;
            paymentManager.stopPaymentPolling(order);
        } else if (payment.isFailed()) {
            finishActivity(525);
            finishActivity(351);
            disposeCardPaymentSubscription();
            disposeGPaySubscription();
            disposeOrderSubscription();
            gPayPending = false;
            paymentManager.stopPaymentPolling(order);

            dismissProgressDialog();

            if (!errorHandled) {
                errorHandled = true;
                showError(PaymentErrors.fromFailedCode(payment.getFailedCode()), null);
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            clearGPayTransaction();
            clearDeviceInfo();
        } else if (payment.isTransactionInProgress()) {
            paymentManager.markTransactionInProgress(order);
        }

        // A commission that doesn't parse as a number is skipped, and the options keep their
        // previous commission.
        String commission = payment.getCommission();
        if (!TextUtils.isEmpty(commission)) {
            try {
                double commissionValue = Double.parseDouble(commission);
                options.updateCommission(commissionValue);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Starts the hide animation. setInvoiceVisible(false) completes it when the drag sheet calls
     * the end listener.
     */
    public void onInvoiceShow() {
        invoiceAnimating = true;
        dragSheetController.hide(buildInvoiceParams(null, false));
    }

    /**
     * Handles updates from the stream started by checkTipsTransaction. Success and failure close
     * the request-351 screen and stop the stream. Success also marks tips paid and saves the
     * amount. Failure reopens the tip link and shows one error.
     */
    private void handleTipsTransaction(TipsTransaction tipsTransaction) {
        if (tipsTransaction == null) {
            return;
        }

        BaseTransaction.Status status = tipsTransaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(351);

            if (tipsSubscription != null) {
                tipsSubscription.dispose();
                tipsSubscription = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.showTipsPaid();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            finishActivity(351);

            if (tipsSubscription != null) {
                tipsSubscription.dispose();
                tipsSubscription = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.closeTipsPanel();
                completionView.setAwardLinkClickable(true);
            }

            if (!errorHandled) {
                errorHandled = true;
                showError(PaymentErrors.fromFailedCode(tipsTransaction.getFailedCode()),
                        () -> resetErrorFlag());
            }
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(tipsTransaction.getConfirmation()) &&
                    !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) && !confirmationStarted) {
                confirmationStarted = true;
                PaymentManager.getInstance().setComment(tipsTransaction.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
        }
    }

    /**
     * Follows a tips payment by id until it reaches a final status. An empty id starts nothing.
     */
    private void checkTipsTransaction(String transactionPaymentId) {
        if (TextUtils.isEmpty(transactionPaymentId)) {
            return;
        }

        Disposable s = tipsSubscription = PaymentManager.getInstance()
                .observeTipsTransaction(transactionPaymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given -> handleTipsTransaction((TipsTransaction) given),
                        given -> onPaymentError((Throwable) given)
                );

        disposables3.add(s);
    }

    /**
     * A gate card that needs the external flow opens its authorization URL. The flag set here
     * makes onResume reload the cards. A card without a URL does nothing. Any other card, or a
     * null one, opens AddCardActivity with the original payment gate.
     */
    private void onCardAdded(String paymentGate, CommonCard card) {
        CardForGate cardForGate = (card instanceof CardForGate) ? (CardForGate) card : null;
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            if (cardForGate.getAuthorizationPath() != null && !cardForGate.getAuthorizationPath().isEmpty()) {
                UrlOpener.openHttpUrl(this, cardForGate.getAuthorizationPath(), ErrorLogger.getInstance());
                PaymentManager.getInstance().setSbolOpened(true);
            }
        } else {
            AddCardActivity.start(this, paymentGate);
        }
    }

    /**
     * A failed registration still lets the rider add a card by hand, with no gate.
     */
    private void onAddCardError(Throwable throwable) {
        AddCardActivity.start(this, null);
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Refreshes only views that are attached, since the options and completion views are swapped
     * in and out of the same container.
     */
    private void refreshViews() {
        if (paymentOptionsView != null && paymentOptionsView.isAttachedToWindow()) {
            paymentOptionsView.refresh();
            paymentOptionsView.updatePaymentOptions();
        }

        if (completionView != null && completionView.isAttachedToWindow()) {
            completionView.updatePaymentInfo();
        }
    }

    /**
     * Offline errors are ignored, because onNetworkLost and onNetworkRestored drive recovery.
     * Online, the payment state is reset, the pay button turned on and one error shown, unless the
     * error is unauthorized, which goes to onUnauthorized.
     */
    private void handlePaymentError(Throwable error) {
        if (isNetworkAvailable()) {
            disposeCardPaymentSubscription();
            disposeGPaySubscription();
            dismissProgressDialog();
            ErrorLogger.getInstance().log(error);
            refreshOrderState();
            paymentFlowStarted = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            gPayPending = false;

            if (error instanceof AuthErrors.UnauthorizedException) {
                onUnauthorized();
            } else if (!errorHandled) {
                errorHandled = true;
                showError(error, null);
            }
        }
    }

    /**
     * Error path for tips requests. It unlocks the completion view and shows one error, whose
     * callback allows the next one.
     */
    private void onPaymentError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setPaymentInProgress(false);
            completionView.setAwardLinkClickable(true);
        }
        if (!errorHandled) {
            errorHandled = true;
            showError(error, this::resetErrorFlagOnDone);
        }
    }

    /**
     * Called with the Boolean from reloadCards. False leaves the view locked and loading.
     */
    private void refreshCompletionView(boolean balanceUpdated) {
        if (completionView != null && balanceUpdated) {
            completionView.hideCardsLoading();
            completionView.refreshCards();
        }
    }

    /**
     * Error path of the card reload. It disposes the reload, unlocks the list and shows a message.
     */
    private void onCancelOrderError(Throwable throwable) {
        if (balanceSubscription != null) {
            balanceSubscription.dispose();
            balanceSubscription = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setPaymentInProgress(false);
            completionView.hideCardsLoading();
        }
        ErrorLogger.getInstance().log(throwable);
        showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * The loaded list isn't used. It only tells the options view that loading finished and removes
     * the wait flap.
     */
    private void onPaymentOptionsLoaded(List clients) {
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoaded();
        }
        hideWaitFlap();
    }

    private void onPaymentOptionsError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoadFailed();
        }
        hideWaitFlap();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Opens the history screen for the current order when the list contains it. The history button
     * is turned on again in every case.
     */
    private void onHistoryListLoaded(List<OrdersHistoryItem> historyItems) {
        if (historyItems != null && !historyItems.isEmpty()) {
            CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
            if (order == null) {
                return;
            }

            long currentOrderId = order.getOrderId();
            OrdersHistoryItem matched = null;

            // A match counts only when a completion view exists to take the item. Without one, the
            // loop skips every item and nothing opens.
            for (OrdersHistoryItem item : historyItems) {
                if (item == null || item.getOrderId() != currentOrderId) {
                    continue;
                }
                if (completionView == null) {
                    continue;
                }
                completionView.setCurrentHistoryItem(item);
                matched = item;
                break;
            }

            if (matched != null) {
                AnalyticsProvider.getInstance().setCurrentItem(matched);
                OrdersHistoryActivity.start(this, true, this::subscribeCachedTiles);
            }
        }

        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Builds the callback that puts the given images into the completion view when the history
     * screen finishes.
     */
    private OrdersHistoryActivity.FinishListener buildHistoryCallback(List<String> finalImages) {
        return () -> updateHistoryList(finalImages);
    }

    private void updateHistoryList(List<String> finalImages) {
        if (completionView != null) {
            completionView.setPhotos(finalImages);
        }
    }

    private void onHistoryError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().log(error);
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Needs both an order and a non-empty user id, otherwise returns null.
     */
    private String getReferenceCardId() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        String userId = AuthManager.getInstance().getUserId();

        if (order != null && userId != null && !userId.isEmpty()) {
            return PaymentManager.getInstance().getReferenceCardId(String.valueOf(order.getOrderId()), userId);
        }
        return null;
    }

    /**
     * True while an auto-payment waits for confirmation in card mode, or while a card payment
     * started here is in progress. For example, useCard with paymentInProgress true gives true.
     */
    private boolean shouldShowCardWait(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        boolean cardInProgress = paymentManager.isCardPaymentMode();
        boolean autoPaymentWaiting = options.autoPaymentStateIsWaitingConfirm();
        boolean useCard = options.useCard();

        return (autoPaymentWaiting && cardInProgress) || (useCard && paymentInProgress);
    }

    /**
     * A missing order counts as owned, so the rider stays on this screen rather than being sent
     * away.
     */
    private boolean isOrderOwner() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return order == null || order.isOrderOwner();
    }

    /**
     * True when the current order id is in OrderFacade's list of paid order ids.
     */
    private boolean isOrderInTransactions() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        return order != null &&
                OrderFacade.getInstance().getPaidOrderIds().contains(String.valueOf(order.getOrderId()));
    }

    /**
     * Handles tips paid by card details or Google Pay. Success marks tips paid. Failure unlocks
     * the view and shows one error. Waiting opens the confirmation screen. Any other status starts
     * following the payment id.
     */
    private void handleCashlessTransaction(CashlessTransaction cashlessTransaction) {
        if (cashlessTransaction == null) {
            return;
        }

        BaseTransaction.Status status = cashlessTransaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.showTipsPaid();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.setAwardLinkClickable(true);
            }

            if (!errorHandled) {
                errorHandled = true;
                showError(PaymentErrors.fromFailedCode(cashlessTransaction.getFailedCode()),
                        () -> resetErrorFlagAfterCompletion());
            }
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(cashlessTransaction.getConfirmation()) &&
                    !TextUtils.isEmpty(cashlessTransaction.getConfirmationPath())) {
                PaymentManager.getInstance().setComment(cashlessTransaction.getConfirmationPath());
                PaymentAuthActivity.startForPayment(this);
            }
        } else {
            checkTipsTransaction(cashlessTransaction.getPaymentId());
        }
    }

    /**
     * Handles the first result of onPayTips. Failure closes the tips panel without an error
     * dialog. Waiting saves the amount and opens confirmation at most once. Any other status
     * starts following the payment id.
     */
    private void handleTipsResult(TipsTransaction tipsTransaction) {
        if (tipsTransaction == null) {
            return;
        }

        BaseTransaction.Status status = tipsTransaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(351);

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.showTipsPaid();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            finishActivity(351);

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setPaymentInProgress(false);
                completionView.closeTipsPanel();
                completionView.setAwardLinkClickable(true);
            }
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(tipsTransaction.getConfirmation()) &&
                    !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) && !confirmationStarted) {
                confirmationStarted = true;
                PaymentManager.getInstance().setComment(tipsTransaction.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
            saveAwardAmount();
        } else {
            checkTipsTransaction(tipsTransaction.getPaymentId());
        }
    }

    /**
     * Saves the card for the order only when both a card id and an order exist.
     */
    private void setCardForOrder(String cardId) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (!TextUtils.isEmpty(cardId) && order != null) {
            PaymentManager.getInstance().setUsedCard(order.getOrderId(), cardId);
        }
    }

    /**
     * Records for the current order whether Google Pay is used, so the order is marked before its
     * payment chain starts.
     */
    private void setGPayUsed(boolean used) {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setGooglePayUsed(order.getOrderId(), used);
        }
    }

    /**
     * Doesn't subscribe twice. A disposed reference left by clearing the composite counts as no
     * subscription.
     */
    private void subscribeOrderUpdates() {
        if (orderUpdatesSubscription != null && !orderUpdatesSubscription.isDisposed()) {
            return;
        }

        // Pipeline: each order update may first be paid by card on io. On main, onOrderUpdated and
        // onAutoPaymentState update the screen. Orders passing shouldShowCardWait load their card
        // payment once on io, and the result reaches handleCardPayment on main.
        Disposable sub = orderUpdatesSubscription = OrderFacade.getInstance().observeOrderState(true, readyToProcess)
                .subscribeOn(Schedulers.io())
                .flatMap(given -> buildCardPaymentSingle(given))
                .observeOn(AndroidSchedulers.mainThread())
                .map(given -> onOrderUpdated((CreatedOrder) given))
                .map(given -> onAutoPaymentState((CreatedOrder) given))
                .filter(given -> shouldShowCardWait((CreatedOrder) given))
                .observeOn(Schedulers.io())
                .flatMapSingle(given -> PaymentManager.getInstance().loadCardPaymentOnce((CreatedOrder) given, true))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(given -> handlePaymentError((Throwable) given))
                .subscribe(
                        given -> handleCardPayment((CardPayment) given),
                        given -> handlePaymentError((Throwable) given)
                );
        disposables3.add(sub);
    }

    private void onHistoryError2(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Reacts to the auto-payment state and returns the order unchanged, so it can sit in the
     * stream's map. Success runs finishPayment, which clears the composite and ends this stream
     * too.
     */
    private CreatedOrder onAutoPaymentState(CreatedOrder order) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        // Both branches ignore auto-payment states while the hold is insufficient, leaving that
        // case to onOrderUpdated.
        if (options.autoPaymentStateIsSuccess() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishPayment();
        } else if (options.autoPaymentStateIsFailed() && !options.isHoldInsufficient()) {
            finishActivity(525);
            autoPaymentHandled = true;
            if (!paymentFlowStarted) {
                dismissProgressDialog();
                if (!isOrderOwner()) {
                    showPaymentPanels();
                }
            }
        }

        // Copies the order's card or Google Pay use into PaymentManager so later payments know the
        // method used.
        if (order.isCardPayUsed()) {
            setCardForOrder(getReferenceCardId());
        } else if (order.isGooglePayUsed()) {
            setGPayUsed(true);
        }

        return order;
    }

    /**
     * Runs on each order update, and its checks are ordered so that leaving or completing wins
     * over showing options. It returns the same order for the next map step.
     */
    private CreatedOrder onOrderUpdated(CreatedOrder order) {
        // Only the first update resolves the starting screen, runs the finish checks and starts
        // following an existing payment.
        if (!initialStateResolved) {
            initialStateResolved = true;
            resolveInitialState();
            updateFinishState();
            subscribeOrderPayment();
        }

        if (order != null && order.isStateFinished() && completionView != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null && options.getCardCommission() > 0) {
                completionView.updatePaymentInfo();
            }
        }
        refreshViews();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // A calculated order with card chosen, no card part, bonus equal to the total, a confirmed
        // payment and no QR is applied and completed here. For example, total 500 and bonus 500
        // with card sum 0 end the flow at once.
        if (order != null && order.isStateCalcCompleted()) {
            final double cardSum = options.getCardSum();
            final boolean useCard = options.useCard();
            double totalSum = options.getTotalSum();
            double bonusSum = options.getBonusSum();

            if (useCard && cardSum <= 0 && bonusSum == totalSum && paymentManager.isPaymentConfirmed() && !options.isQrPaymentSystem()) {
                finishWithoutPayment();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // An insufficient hold shows the confirmation dialog once, returns to payment options and
        // resets the payment state.
        if (options.isHoldInsufficient() && !holdInsufficientShown) {
            showHoldConfirmDialog();
            holdInsufficientShown = true;
            showPaymentOptions();
            refreshOrderState();
            return order;
        }

        // Without bonus and with payment not finished, an order whose pay type is defined, is
        // finished or has a cashless part goes to the completion view.
        if (!options.useBonus() && !PaymentManager.getInstance().isPaymentFinished() && (options.getBonusSum() == 0) && !paymentManager.isBonusPaymentApplied() && order != null) {
            if (order.isStatePayTypeDefined() || order.isStateFinished() || options.getCashlessSum() != 0) {
                showCompletionView(null);
            }
        }

        // A cancelled order shows the abort reason, or a default message when there is none. OK
        // closes the order. The flag limits this to one dialog.
        if (order != null && order.isStateCancelled() && !cancelledWarningShown) {
            cancelledWarningShown = true;
            String message = order.getAbortReason();

            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message)
                    .setNeutralButton(R.string.app_ok, this::closeOrder)
                    .setCancelable(false)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }

        // A rider who isn't the order owner leaves once the pay type is defined or the order is
        // finished, after the panels are hidden and all order data is cleared.
        if (!isOrderOwner() && order != null && (order.isStatePayTypeDefined() || order.isStateFinished())) {
            if (CrewTypeRepository.getInstance().isReloadPending()) {
                CrewTypeRepository.getInstance().setReloadPending(false);
                CrewTypeRepository.getInstance().reload();
            }
            MainActivity.start(this);
            hideOrderPanels();
            clearAllOrderData();
            finish();
            return order;
        }

        if (isReadyToComplete()) {
            showCompletionView(null);
        }

        return order;
    }

    /**
     * The order stream is stopped while the payment type is applied and restarted by the success
     * handler or, unless unauthorized, the error handler.
     */
    private void proceedToPaymentIfAllowed() {
        if (!isOrderOwner()) {
            restartOrder();
            return;
        }

        disposeOrderUpdatesSubscription();

        PaymentManager paymentManager = PaymentManager.getInstance();
        String phone = paymentManager.getClientPhone();
        Disposable s = loadClientCards(phone)
                .ignoreElement()
                .andThen(
                        paymentManager.applyPaymentType(false,
                                true,
                                paymentManager.getPaymentParams(phone)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> applyCashlessChoice(paymentManager),
                        error -> handlePaymentCheckError(paymentManager, error)
                );

        disposables3.add(s);
    }

    /**
     * Unauthorized errors end here. Only payment-state errors show a message, and every other error
     * is logged and restarts the order stream as well.
     */
    private void handlePaymentCheckError(PaymentManager paymentManager, Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
            return;
        }

        if (paymentManager.isPaymentStateError(error)) {
            showMessageResource(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorLogger.getInstance().log(error);
        disposeOrderUpdatesSubscription();
        subscribeOrderUpdates();
    }

    /**
     * Success of the payment-type apply: it stores whether cashless was chosen and restarts the
     * order stream stopped in proceedToPaymentIfAllowed.
     */
    private void applyCashlessChoice(PaymentManager paymentManager) {
        paymentManager.setCashlessSelected(paymentManager.getPaymentOptions().useCashless());
        disposeOrderUpdatesSubscription();
        subscribeOrderUpdates();
    }

    /**
     * Resets the stored payment state and stops polling for the current order. With no order, 0 is
     * passed as the id.
     */
    private void refreshOrderState() {
        CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();

        PaymentManager.getInstance().clearPaymentState(order != null ? order.getOrderId() : 0);
        PaymentManager.getInstance().stopPaymentPolling(order);
    }

    /**
     * True only when the whole total is cash, with no card, cashless, bonus or pending cashless
     * amount. For example, cash 450 of 450 gives true, and cash 400 of 450 gives false.
     */
    private boolean isCashOnly() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return false;
        }

        return !options.isClientUseBankCard() &&
                !options.useBonus() &&
                options.getCashlessSum() == 0 &&
                options.getCardSum() == 0 &&
                options.getBonusSum() == 0 &&
                options.getCashSum() > 0 &&
                options.getCashSum() == options.getTotalSum() &&
                !PaymentManager.getInstance().hasPendingCashless();
    }

    /**
     * Puts the options view into the content container. For a rider who isn't the order owner, the
     * funds panel progress is shown first.
     */
    private void showPaymentOptions() {
        if (!isOrderOwner()) {
            hidePaymentProgress();
        }

        showInContainer(R.id.finish_order_content_container, paymentOptionsView);

        // The analytics fire only while autoPaymentHandled is set. The flag is cleared here and
        // set again by scheduleDelayedFlag 750 ms later.
        if (autoPaymentHandled) {
            autoPaymentHandled = false;
            Analytics.getInstance().logPaymentOptionsShown();
            logScreenSport();
            scheduleDelayedFlag();
        }
    }

    /**
     * Success callback for requestPriceCalculation, called with no arguments on the main thread.
     */
    private interface Callbacks {
        void onSuccess();
    }
}
