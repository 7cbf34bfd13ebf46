/*
 * Hosts the balance screen: a payment-methods page that can be swapped for promo or bonus pages in
 * one container, plus a bottom sheet for entering an invoice amount. The sheet is opened and
 * closed through DragSheetController. Its end callbacks, and the fade paths used after a drag, all
 * land in setInvoiceVisible, which settles the visibility flags. Touches on the sheet are split
 * between the amount view and the draggable container. Invoice requests go through PaymentManager
 * behind a progress overlay and end in a result dialog. currentScreen, invoiceVisible and
 * transitionInProgress together decide what a back press does.
 */
package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.Analytics;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.InvoiceRequestDialog;
import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.payments.PaymentManager;
import requirements.RequirementsManager;
import screens.ScreenKeys;
import app.favorite.model.ButtonStyle;
import app.theme.ThemeHelper;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragSheetController;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.LifecycleMenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.PromoFragment;
import com.zenrenix.taxophone.view.view.main_menu.RequestAmountView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

public class PaymentOptionsActivity extends ConnectivityActivity
        implements LifecycleMenuPage.MenuSelectOrderListener,
        MenuBonusView.Listener, PromoFragment.Listener,
        DragSheetController.DragCallback, RequestAmountView.AmountListener, InvoiceRequestDialog.InvoiceRequestListener {

    /**
     * The handler passes to the new instance through this static field, not through the Intent. It
     * is only set by start() and is cleared in onDestroy once the screen finishes; a screen
     * recreated on a configuration change keeps it.
     */
    private static Runnable clientChangeHandler;

    /**
     * Stores the handler before launching, so the new instance's onCreate can read it in
     * applyClientChangeHandler. A later call replaces any handler set earlier.
     */
    public static void start(Context context, Runnable clientChangeHandler) {
        PaymentOptionsActivity.clientChangeHandler = clientChangeHandler;
        context.startActivity(new Intent(context, PaymentOptionsActivity.class));
    }

    /**
     * Records which page sits in screen_container; onBackPressed uses it to choose between going
     * back to the payment page and leaving the screen.
     */
    private enum ScreenType {
        PAYMENT, PROMO, BONUS
    }

    private View rootContainer;
    private TopBarView topBarView;
    private InterceptableFrameLayout invoiceContainer;
    private FrameLayout draggableContainer;
    private View invoiceBackground;
    private View progressShadow;
    private ProgressBar progressBar;
    private TextView progressTitle;
    private TextView progressMessage;

    private LifecycleMenuPage paymentMethodsFragment;
    private PromoFragment promoFragment;
    private MenuBonusView bonusFragment;
    private RequestAmountView invoiceAmountView;

    private ScreenType currentScreen;
    /**
     * The activity passes itself as the DragCallback, so onDragStart, onHide and onCollapse are
     * driven by this controller.
     */
    private final DragSheetController dragController = new DragSheetController(this);
    /**
     * Holds the invoice and card-loading subscriptions so onDestroy can stop them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only by setInvoiceVisible, that is only once an open or close has finished, not when it
     * starts.
     */
    private boolean invoiceVisible;
    /**
     * True from the start of an open or close until setInvoiceVisible runs; back presses are
     * ignored while it is set.
     */
    private boolean transitionInProgress;
    /**
     * A copy of the last ACTION_DOWN on the sheet, held until the first move decides the gesture
     * is a drag.
     */
    private MotionEvent pendingDownEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        currentScreen = ScreenType.PAYMENT;

        // bindViews must run first: it finds topBarView for setupTopBar and creates the page views
        // that showPaymentMethods places.
        bindViews();
        setupTopBar();
        showPaymentMethods();
        logBalanceOpened();
        // Creates invoiceAmountView; until this runs, onSelect returns early.
        setupInvoiceView();
        setupTouchListeners();
        bindProgressViews();

        // Runs last because it needs paymentMethodsFragment, which bindViews created.
        applyClientChangeHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onDestroy nulls the page, so it is checked here.
        if (paymentMethodsFragment != null) {
            paymentMethodsFragment.refresh();
            paymentMethodsFragment.updateState();
            PaymentManager pm = PaymentManager.getInstance();
            // Both flags are cleared right after one reload, so a single change triggers a single
            // reload even across several resumes.
            if (pm.isCardsChanged() || pm.isBalanceChanged()) {
                paymentMethodsFragment.reloadCards();
                pm.setCardsChanged(false);
                pm.setBalanceChanged(false);
            }
        }
        reportScreenOpened();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the add-card screen reloads the cards; any other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == AddCardActivity.REQUEST_CODE)) {
            paymentMethodsFragment.reloadCards();
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed before the page is released, so no late invoice or card
        // result reaches torn-down views.
        disposables.dispose();
        if (paymentMethodsFragment != null) {
            paymentMethodsFragment.release();
            paymentMethodsFragment = null;
        }
        if (isFinishing()) {
            clientChangeHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // SYSTEM follows the system night flag both ways; DARK only reacts when the system reports
        // night, and WHITE only when it reports day. For example, in DARK mode a switch of the
        // system to day leaves the stored setting unchanged. The theme is still refreshed and the
        // activity recreated in every case.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setNightModeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setNightModeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setNightModeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setNightModeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        ThemeHelper.refresh();
        super.onConfigurationChanged(newConfig);
        // Recreation rebuilds the screen under the new theme. The activity is not finishing, so
        // the static handler survives and onCreate applies it again.
        recreate();
    }

    @Override
    protected Runnable getPaymentOptionsCallback() {
        // Gives the base class no callback for this screen.
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing mid-animation. Otherwise it unwinds one level at a time. With the
        // promo page shown and the sheet open, the first press closes the sheet, the second
        // returns to payment methods and the third leaves the screen.
        if (transitionInProgress) {
            return;
        }
        if (invoiceVisible) {
            hideInvoice();
        } else if (currentScreen != null
                && (currentScreen == ScreenType.BONUS
                || currentScreen == ScreenType.PROMO)) {
            showPaymentMethods();
            hideKeyboard(paymentMethodsFragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTap() {
        // Tests the view's visibility rather than invoiceVisible, so a tap while the sheet is
        // still opening also starts a close.
        if (invoiceContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    @Override
    public void openFundsFilling() {
        // When the funds screen calls back, the payment page is refreshed.
        FundsFillingActivity.launchUncreatedOrder(this, this::refreshPaymentMethods);
    }

    @Override
    public void openAddCard(String payType) {
        AddCardActivity.start(this, payType);
    }

    @Override
    public void openFamily() {
        // The family screen is given a callback that refreshes the payment page on return.
        FamilyActivity.start(this, this::refreshOnReturn);
    }

    @Override
    public void onFinishRequested() {
        super.onFinishRequested();
    }

    @Override
    public void onBonusUpdated() {

    }

    @Override
    public void onPromoApplied() {

    }

    @Override
    public void onPromoCleared() {

    }

    @Override
    public void onBonusClosed() {

    }

    @Override
    public void onDialogDismissed() {

    }

    @Override
    public void onPaymentSettingsChanged(boolean paymentEnabled, boolean authEnabled) {

    }

    @Override
    public void onRfmMethodChanged(boolean isRfmMethod) {

    }

    @Override
    public void onOrderStateChanged() {

    }

    @Override
    public void onSessionEnded() {
        // Re-applies crew types and clears the stored requirements, both through their shared
        // singletons, when the session ends.
        CrewTypeRepository.getInstance().applyCrewTypes();
        RequirementsManager.getInstance().reset();
        RequirementsManager.getInstance().setRequirements(null);
    }

    @Override
    public void onBonusRequested() {
        showBonusScreen();
    }

    @Override
    public void onPromoRequested() {
        showPromoScreen();
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onCardsRefreshed() {

    }

    @Override
    public void onBalanceUpdated() {

    }

    @Override
    public void onInvoiceAmountChanged(double value) {
        // Forwards to onAmountChanged, which has an empty body.
        onAmountChanged(value);
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onDragStart() {
        // Closes the amount input as soon as the user starts dragging the sheet.
        invoiceAmountView.hideInput();
    }

    /** The sheet was dragged down off the screen. */
    @Override
    public void onHide() {
        // Drag dismissals close through the fade path instead of a slide.
        onDragDismiss();
    }

    /** The sheet settled back at its open position. */
    @Override
    public void onCollapse() {
        onDragRestore();
    }

    // Fades the invoice sheet out, then completes the close.
    public void onDragDismiss() {
        // Each view fades only if it is not already transparent. The close step is posted after
        // the same 150 ms, so setInvoiceVisible(false) hides the views once the fades are done.
        // The Handler is created on the calling thread's looper.
        if (invoiceBackground.getAlpha() > 0f) {
            invoiceBackground.animate().alpha(0f).setDuration(150L).start();
        }
        if (invoiceContainer.getAlpha() > 0f) {
            invoiceContainer.animate().alpha(0f).setDuration(150L).start();
        }
        if (invoiceAmountView.getAlpha() > 0f) {
            invoiceAmountView.animate().alpha(0f).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150L).start();
        }
        new Handler().postDelayed(this::finishHiding, 150L);
    }

    // Fades the invoice sheet back in, then completes the open.
    public void onDragRestore() {
        // Mirror of onDragDismiss: views below full opacity fade to 1 over 150 ms, then
        // finishShowing marks the sheet visible.
        if (invoiceBackground.getAlpha() < 1f) {
            invoiceBackground.animate().alpha(1f).setDuration(150L).start();
        }
        if (invoiceContainer.getAlpha() < 1f) {
            invoiceContainer.animate().alpha(1f).setDuration(150L).start();
        }
        if (invoiceAmountView.getAlpha() < 1f) {
            invoiceAmountView.animate().alpha(1f).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150L).start();
        }
        new Handler().postDelayed(this::finishShowing, 150L);
    }

    @Override
    public void showInvoiceEntry() {
        // Without an email on file, only the no-mail dialog is shown and the sheet never opens.
        if (!hasEmail()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }

        // Set before any animation starts, so a back press during the open is ignored.
        transitionInProgress = true;
        // Every sheet view starts fully transparent but visible, so the animator has a starting
        // state to move from.
        invoiceContainer.setAlpha(0f);
        invoiceContainer.setVisibility(View.VISIBLE);
        invoiceBackground.setAlpha(0f);
        invoiceBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountView.setAlpha(0f);
        invoiceAmountView.setVisibility(View.VISIBLE);

        // Places the amount view into the invoice container. setInvoiceVisible(false) clears that
        // container, so this runs on every open.
        setViewById(R.id.invoice_amnt_container, invoiceAmountView);
        // With no event and isShowing true, the sheet moves from the screen height to the top
        // margin. For example, with a 2000 px screen and an 80 px margin it travels from 2000 to
        // 80.
        dragController.animateOpen(createDragConfig(null, true));
    }

    @Override
    public void requestInvoice() {
        // The same email check guards the request itself, not just the opening of the sheet.
        if (!hasEmail()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }
        double amount = invoiceAmountView.getValue();
        ClientInfo client = ClientInfoRepository.getInstance().getClientInfo();
        // A missing client or an amount of zero or less sends nothing, and no progress or dialog
        // appears.
        if (client != null && amount > 0) {
            createInvoice(new CreateInvoiceParam(client.getId(), amount));
        }
    }

    public void hideInvoice() {
        transitionInProgress = true;
        // Uses the reversed positions: from the top margin down to the screen height. The end
        // callback then calls setInvoiceVisible(false).
        dragController.animateClose(createDragConfig(null, false));
    }

    @Override
    public void onSelect(boolean needBalanceUpdate, boolean needAuth) {
        // Returns before setupInvoiceView has created the amount view.
        if (invoiceAmountView == null) {
            return;
        }
        // Auth takes priority. Then a balance update requests an invoice for the current amount,
        // under the same client and positive-amount rule as requestInvoice. With neither flag set,
        // the sheet closes and the amount is cleared.
        if (needAuth) {
            AuthActivity.startWithBackToUserInfo(this, false);
        } else {
            if (needBalanceUpdate) {
                double amount = invoiceAmountView.getValue();
                ClientInfo client = ClientInfoRepository.getInstance().getClientInfo();
                if (client != null && amount > 0) {
                    createInvoice(new CreateInvoiceParam(client.getId(), amount));
                }
            } else {
                hideInvoice();
                invoiceAmountView.clearAmount();
            }
        }
    }

    @Override
    public void loadCardsForClient(String accountId) {
        PaymentManager pm = PaymentManager.getInstance();
        // Cards load only when the feature is enabled and nothing is cached for that account yet,
        // so repeat calls for a loaded account do nothing.
        if (pm.isCardsEnabled() && pm.getCards(accountId) == null) {
            Disposable disposable = pm.loadCards(accountId, false)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            PaymentOptionsActivity::onCardsLoaded,
                            PaymentOptionsActivity::onCardsLoadFailed);
            disposables.add(disposable);
        }
    }

    public void applyClientChangeHandler() {
        // Passes the shared static handler, which is null if start() did not provide one.
        paymentMethodsFragment.setClientChangeHandler(clientChangeHandler);
    }

    private void createInvoice(CreateInvoiceParam createInvoiceParam) {
        // The overlay appears before the request starts. showSuccess or showError removes it, and
        // each of them shows a dialog.
        showProgress();
        Disposable disposable = PaymentManager.getInstance()
                .createInvoiceSingle(createInvoiceParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSuccess, this::showError);
        disposables.add(disposable);
    }

    private void showProgress() {
        progressShadow.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressTitle.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressShadow.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressTitle.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
    }

    private void reportScreenOpened() {
        Analytics.getInstance().logScreenOpened(this, ScreenKeys.BALANCE, getClass(), new Bundle());
    }

    private void showBonusScreen() {
        replaceViewById(R.id.screen_container, bonusFragment);
        currentScreen = ScreenType.BONUS;
        setTopBarTitle(R.string.activity_balance_bonus_title);
    }

    private void showPromoScreen() {
        replaceViewById(R.id.screen_container, promoFragment);
        currentScreen = ScreenType.PROMO;
        setTopBarTitle(R.string.link_to_payment_option_promo_title);
    }

    private void showSuccess(Boolean success) {
        hideProgress();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void showError(Throwable throwable) {
        // An unauthorized error skips the error dialog, the log and hideProgress, and hands off to
        // onFinishRequested. Every other error hides the overlay, shows the error dialog and is
        // logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onFinishRequested();
            return;
        }
        hideProgress();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().log(throwable);
    }

    private boolean hasEmail() {
        // A null or empty stored email counts as missing.
        return !TextUtils.isEmpty(ClientInfoRepository.getInstance().getEmail());
    }

    private void setTopBarTitle(int titleResId) {
        // The title is set and then applied with a separate call.
        topBarView.setTitle(getString(titleResId));
        topBarView.applyTitle();
    }

    private void logBalanceOpened() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_balance_open", bundle);
    }

    private void onTopBarBackClicked(View v) {
        // Routes the top-bar back button through onBackPressed, so it follows the same sheet and
        // page rules.
        onBackPressed();
    }

    // The down event goes to the amount view; once the finger moves, the gesture
    // (including the saved down event) is handed to the draggable container.
    private boolean onInvoiceContainerTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A copy is obtained because the framework may reuse the event object once this
                // listener returns.
                pendingDownEvent = MotionEvent.obtain(event);
                dispatchToInvoiceContainer(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move replays the saved down event, so the draggable container sees a
                // full gesture beginning with ACTION_DOWN. Later moves find the field null. For a
                // tap with no movement, DOWN and UP reach the amount view, and the draggable
                // container gets only the UP.
                if (pendingDownEvent != null) {
                    dispatchToDraggableContainer(pendingDownEvent);
                    pendingDownEvent = null;
                }
                dispatchToDraggableContainer(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both targets get the end of the gesture, so each one can finish whatever it
                // tracked.
                dispatchToInvoiceContainer(event);
                dispatchToDraggableContainer(event);
                pendingDownEvent = null;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    private boolean onBackgroundTouch(View v, MotionEvent event) {
        // Touches on the dimmed background also drive the drag, so the sheet can be dragged from
        // outside its content.
        dispatchToDraggableContainer(event);
        return true;
    }

    private void dispatchToInvoiceContainer(MotionEvent event) {
        // Only the first child of the container receives events; an empty container drops them.
        if (event != null && invoiceContainer.getChildCount() > 0) {
            View child = invoiceContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private void dispatchToDraggableContainer(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private boolean onDraggableTouch(View v, MotionEvent event) {
        // A fresh config is built for each event with isShowing false, so drags work against the
        // close positions: the top margin and the screen height.
        dragController.onTouch(createDragConfig(event, false), this);
        return true;
    }

    private void onBackgroundClick(View v) {
        hideInvoice();
    }

    private void setInvoiceVisible(boolean visible) {
        // The visible branch only sets alphas and the flag, because showInvoiceEntry already made
        // the views visible.
        if (visible) {
            invoiceBackground.setAlpha(1f);
            invoiceContainer.setAlpha(1f);
            invoiceAmountView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceVisible = true;
        } else {
            // Hiding closes the input and removes the container's children, which showInvoiceEntry
            // puts back on the next open. It then hides and resets the views.
            invoiceAmountView.hideInput();
            clearGroup(invoiceContainer);
            invoiceBackground.setVisibility(View.GONE);
            invoiceContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceBackground.setAlpha(0f);
            invoiceContainer.setAlpha(0f);
            invoiceAmountView.setAlpha(0f);
            invoiceVisible = false;
        }
        // Both branches end the transition, so back presses work again, and re-enable interception
        // on the container.
        transitionInProgress = false;
        invoiceContainer.setInterceptable(true);
    }

    private DragSheetController.DragViews createDragConfig(MotionEvent event, boolean isShowing) {
        // The dimension arrives in pixels as a float and is truncated to int below.
        float margin = getResources().getDimension(R.dimen.invoice_request_top_margin);
        return new DragSheetController.DragViews(
                invoiceBackground,
                invoiceContainer,
                invoiceAmountView,
                draggableContainer,
                isShowing ? ScreenUtils.getScreenHeight() : (int) margin,
                !isShowing ? ScreenUtils.getScreenHeight() : (int) margin,
                event,
                createSlideCallback(isShowing));
    }

    private PropertyAnimator.EndListener createSlideCallback(boolean visible) {
        // Every open and close, whether slid or faded, ends through this listener in
        // setInvoiceVisible.
        return () -> setInvoiceVisible(visible);

    }

    private void finishHiding() {
        // Reuses the animator's end path so a faded close leaves the same state as a slid one.
        createSlideCallback(false).onFinished();
    }

    private void finishShowing() {
        createSlideCallback(true).onFinished();
    }

    private void refreshPaymentMethods() {
        // Null once onDestroy has run, which the funds screen's callback may come after.
        if (paymentMethodsFragment != null) {
            paymentMethodsFragment.refresh();
        }
    }

    private void refreshOnReturn() {
        // Same guard as refreshPaymentMethods, for the callback from the family screen.
        if (paymentMethodsFragment != null) {
            paymentMethodsFragment.refresh();
        }
    }

    private static void onCardsLoaded(List list) {
    }

    private static void onCardsLoadFailed(Throwable throwable) {
        // Card-load failures are only logged; the screen is not told about them.
        ErrorLogger.getInstance().log(throwable);
    }

    private void createPaymentMethodsView() {
        paymentMethodsFragment = new LifecycleMenuPage(this);
        paymentMethodsFragment.setListener(this);
    }

    private void createPromoView() {
        promoFragment = new PromoFragment(this);
        promoFragment.setListener(this);
    }

    private void createBonusView() {
        bonusFragment = new MenuBonusView(this);
        // The bonus page is shown in its UNCREATED_ORDER mode on this screen.
        bonusFragment.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusFragment.setListener(this);
    }

    private void setupTopBar() {
        topBarView.setShouldShowTitle(true);
        topBarView.showButtons(true, false);
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.applyStyle();
        topBarView.setClickListener(this::onTopBarBackClicked);
    }

    private void setupTouchListeners() {
        invoiceContainer.setOnTouchListener(this::onInvoiceContainerTouch);
        invoiceBackground.setOnTouchListener(this::onBackgroundTouch);
        draggableContainer.setOnTouchListener(this::onDraggableTouch);
    }

    private void setupInvoiceView() {
        invoiceAmountView = new RequestAmountView(this);
        invoiceAmountView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountView.setListener(this);
        invoiceAmountView.initView();
        // The sheet starts hidden, and tapping its background closes it.
        invoiceBackground.setVisibility(View.GONE);
        invoiceContainer.setVisibility(View.GONE);
        invoiceBackground.setOnClickListener(this::onBackgroundClick);
        invoiceContainer.setInterceptable(true);
    }

    private void bindViews() {
        rootContainer = findViewById(R.id.root_view);
        topBarView = findViewById(R.id.top_bar_view);
        invoiceBackground = findViewById(R.id.invoice_amnt_background);
        invoiceContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);

        // The three pages are built once here and swapped in and out later, so each keeps its
        // state between visits.
        createPaymentMethodsView();
        createPromoView();
        createBonusView();
    }

    private void bindProgressViews() {
        progressShadow = findViewById(R.id.wait_progress_shadow);
        progressBar = findViewById(R.id.wait_progress_transfer_progress);
        progressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        progressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
        // The texts are fixed once; showProgress and hideProgress only toggle visibility.
        progressTitle.setText(R.string.work_in_progress_title);
        progressMessage.setText(R.string.work_in_progress_msg);
    }

    public void showPaymentMethods() {
        // Also the target of back presses from the promo and bonus pages, which is why it resets
        // currentScreen and the title.
        setViewById(R.id.screen_container, paymentMethodsFragment);
        currentScreen = ScreenType.PAYMENT;
        setTopBarTitle(R.string.nav_item_payments_methods);
    }
}
