/*
 * Runs a panel made of a payment tab, a requirements tab, a comment field and a footer button
 * whose label and click action follow the current app mode and order step. refreshState is the
 * central pass: once isViewReady holds, it recomputes the mode, lays out tabs and payment views,
 * binds the footer action and animates tab colours, then asks the host for a preliminary cost.
 * Changes in crew types, requirements, customization and two application flags each call
 * refreshState on the main thread, while client changes reload crew types first. The nested
 * FooterButtonTexts builds price, prompt or order labels from address, crew and payment state.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import app.analytics.Analytics;

import app.auth.AuthManager;

import app.client.ClientInfoRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import config.ConfigStore;

import app.settings.CrewTypeRepository;

import gps.GpsSettings;

import java.util.Date;
import java.util.List;

import location.LocationProvider;

import logging.ErrorLogger;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import storage.PreferencesStore;

import app.radius.TaxiCompanyRepository;

import requirements.RequirementsManager;

import routes.RouteManager;

import app.melmeza.JaldaToOrderManager;

import app.favorite.model.AppMode;
import app.favorite.model.OrderStep;

import time.TimeProvider;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Inherits from MenuIconCache the icon getters, the cached bitmap and drawable fields and flags
 * such as hasBonusPayment and isOfferMode used below. As the CombinedControlListener it receives
 * the combined-order toggle through onCombinedOptionChanged, wired in bindCombinedControl.
 */
public class MenuTabsAndButtonView extends MenuIconCache implements CombinedControlView.CombinedControlListener {
    /**
     * Drawable slots that clearIconCache resets to null in one pass, together with the inherited
     * card bitmaps and drawables, so the next payment update builds fresh icons.
     */
    private Drawable cachedBankCardBack;
    /**
     * Row of extra buttons inside the panel. updateButtonsGuideline moves the guideline inside it,
     * applyModeLayout and hidePaymentAndRequirements switch its visibility, and
     * measureButtonsHeights reads its height once.
     */
    private ConstraintLayout additionalButtons;
    private View paymentOptionsTab;
    private ImageView paymentIcon;
    private ImageView paymentIconBackground;
    private TextView paymentTypeText;
    private TextView paymentTypeSubtitle;
    private View requirementsTab;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    private TextView preOrderTimeText;
    private TextView flightNumberText;
    /**
     * Constraint groups switch the visibility of all their member views at once, so the payment
     * and requirements tabs are hidden or shown through these groups rather than view by view.
     */
    private Group paymentOptionsGroup;
    private Group requirementsGroup;
    private Button addTechButton;
    /**
     * Main action button. updateFooterButton writes its label and its enabled, error and progress
     * states; updateFooterButtonListener calls that first and then binds the click handler, so
     * label and action come from the same mode and step.
     */
    private FooterButtonView footerButton;
    /**
     * Comment input. The TextWatcher bound in bindCommentListeners copies each change into
     * OrderFacade, and updateCommentField writes the stored comment back into it.
     */
    private EditText commentEdit;
    private View tabsSeparator;
    private View bottomSeparator;
    /**
     * Auction and combined-order controls sit to the left of the footer button. isAuctionAvailable
     * returns false whenever a combined order is available, so updateFooterAnimation shows at most
     * one of them.
     */
    private AuctionControlView auctionControl;
    private CombinedControlView combinedControl;
    /**
     * Guideline that splits the footer row: updateLayoutParams sets its percent to 0.5 when an
     * auction control takes the left half and to 0 when the footer spans the row;
     * hideAuctionControl sets it back to 0.
     */
    private Guideline buttonsGuideline;
    private View buttonContainer;
    private View spacer;
    /**
     * Host callbacks, null until setListener. Most actions check it before calling. The
     * constructor runs before any listener can be set, so calls made during initLayout, such as
     * setCrewTypesSelectionEnabled(false), reach nobody.
     */
    private MainMenuListener listener;
    /**
     * Height of the additional buttons row, measured once by measureButtonsHeights. 0 means not
     * measured yet, so a layout pass that still reports 0 leads to another try on the next call.
     */
    private int buttonsViewHeight;
    private Drawable cachedGooglePayBack;
    /**
     * One-shot request set by setUseAnimation. applyModeLayout clears it as soon as it triggers a
     * fast-mode animation or a crew list request, so each set fires at most once.
     */
    private boolean useAnimation;
    private Drawable cachedCashIcon;
    /**
     * Panel height without the buttons row: the full measured height minus buttonsViewHeight,
     * taken once. getWithoutButtonsViewHeight adds the corner radius to it.
     */
    private int withoutButtonsViewHeight;
    private Drawable cachedCashIconBack;
    private Drawable cachedRequirementsPreIcon;
    /**
     * When true, the next refreshState skips listener.requestPreliminaryCost. refreshState sets it
     * back to false at its end, so the lock covers exactly one pass.
     */
    private boolean lockRequestPreliminaryCost;
    private Drawable cachedRequirementsPreIconBack;
    private Drawable cachedRequirementsIcon;
    private Drawable cachedRequirementsIconBack;
    private Drawable cachedNoPayments;
    private Drawable cachedNoPaymentsBack;
    private Drawable cachedCashBonus;
    private Drawable cachedCashBonusBack;
    private Drawable cachedQrBonus;
    private Drawable cachedQrBonusBack;
    private Drawable cachedQr;
    private Drawable cachedQrBack;
    private Drawable cachedVisaBack;
    private Drawable cachedBankCardBonus;
    private Drawable cachedBankCardBonusBack;
    private Drawable cachedMastercardBack;
    private Drawable cachedSberPayBack;
    private Drawable cachedSbpBack;
    private Drawable cachedBackCard;
    /**
     * Holds every stream subscription made in subscribeToData; disposeSubscriptions clears them
     * together.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Order step the panel is showing. setDisplayingType only stores it; tab colours, footer text
     * and click handler follow it after the next refreshState or one of the narrower update calls.
     */
    private OrderStep displayingType = OrderStep.NOTHING_SELECTED;
    /**
     * Layout mode computed by updateAppMode on each ready refreshState. Layout, comment and footer
     * switches branch on it first and on displayingType second.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    /**
     * False while a footer fade is running. updateFooterAnimation does nothing until the fade's
     * completion callback, markAnimationIdle or onButtonsShown sets it back to true;
     * markAnimationBusy sets it false from outside.
     */
    private boolean animationIdle = true;

    /**
     * Inflates the layout and wires views, listeners and data subscriptions through initLayout;
     * the host must call setListener afterwards for clicks and state changes to reach it.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Fade-out completion for the combined control: hides it, restores full alpha so the next show
     * starts opaque, and marks animations idle so updateFooterAnimation can run again.
     */
    private void onCombinedHidden() {
        combinedControl.setVisibility(GONE);
        combinedControl.setAlpha(1f);
        animationIdle = true;
    }

    /**
     * Footer action for one special transport step. Without a phone number it shows progress and
     * opens sign-in. With one it proceeds only when the bundle is ready, moving to the request
     * step and asking the listener to prepare the request before selecting that step. A bundle
     * that is not ready leaves the tap without effect.
     */
    private void onJaldaToRequestClick(JaldaToOrderManager manager, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        } else if (manager.isBundleReadyToCreate()) {
            setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if (listener != null) {
                listener.prepareJaldaToRequest();
                listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    /**
     * Sends an IME done action to the comment field, ending its editing as the keyboard's done key
     * would; callers post it so it runs after the current click handling.
     */
    private void submitComment() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Returns the panel to the starting step and lets the host reset its own displayed step as
     * well.
     */
    private void onNothingSelectedClick(View v) {
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        if (listener != null) listener.resetDisplayingType();
    }

    /**
     * Shows the stored comment with the cursor at its end: a comment of length 6 gives selection
     * 6. getComment is read twice and its length taken, so it must not be null here. setText also
     * fires the TextWatcher, which writes the same text back into OrderFacade.
     */
    private void updateCommentField() {
        boolean commentVisible = OrderFacade.getInstance().isCommentVisible();
        commentEdit.setVisibility(commentVisible ? View.VISIBLE : INVISIBLE);
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.setText(OrderFacade.getInstance().getComment());
        commentEdit.setSelection(OrderFacade.getInstance().getComment().length());
    }

    /**
     * Create-order action. Without a phone the auth screen opens with a return to user info.
     * Otherwise comment editing is closed on a later frame, the draft is reset when
     * shouldResetOrder says so, and the listener creates the order; with no listener the method
     * stops right after the post.
     */
    private void onCreateOrderClick(View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            AuthActivity.startWithBackToUserInfo(getContext(), true);
        } else {
            commentEdit.post(() -> MenuTabsAndButtonView.this.submitComment());

            if (listener == null) return;
            if (shouldResetOrder())
                OrderFacade.getInstance().resetDraftOrder();

            listener.createOrder();
        }
    }

    /**
     * Switches the window to pan for the keyboard before the field gets focus; returning false
     * lets the EditText still handle the touch itself, placing the cursor and opening the
     * keyboard.
     */
    private boolean onCommentTouch(View v, MotionEvent event) {
        showKeyboardAdjustPan();
        return false;
    }

    /**
     * Handler built by createDisplayingTypeClickListener. The step is stored before the listener
     * call and refreshState, so both already see the new step; with no listener the tap does
     * nothing.
     */
    private void onDisplayingTypeClick(OrderStep nextType, View v) {
        if (listener != null) {
            setDisplayingType(nextType);
            listener.onRequestSelected(nextType);
            refreshState();
        }
    }

    /**
     * Error sinks for the data streams. Each only logs, and a stream that errors ends, so the
     * panel keeps its current state.
     */
    private static void logRequirementsError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Add-tech button action: only while the special transport manager is active and a listener
     * exists, it moves to the adding step and refreshes so the footer is rebound for it.
     */
    private void onAddJaldaToClick(View v) {
        if (!JaldaToOrderManager.getInstance().isActive() || listener == null) {
            return;
        }
        setDisplayingType(OrderStep.ADDING_SPECIAL_TRANSPORT);
        listener.onRequestSelected(OrderStep.ADDING_SPECIAL_TRANSPORT);
        refreshState();
    }

    /**
     * The emitted value is ignored; refreshState reads the customization again from ConfigStore.
     */
    private void onCustomizationChanged(Customization customization) {
        refreshState();
    }

    // Until the panel is on screen its refreshes skip the layout: the first attach works the mode out.
    @Override
    public void onViewReady() {
        refreshState();
    }

    /**
     * Reads the pre-order flag once, on the calling thread, so both background tasks pick icons
     * for the same state. Each task is skipped while its view has not been found.
     */
    private void updateRequirementsIcons() {
        boolean preOrder = OrderFacade.getInstance().isPreOrder();
        if (requirementsIcon != null) runInBackground(() -> refreshRequirementsIcon(preOrder));
        if (requirementsIconBackground != null) runInBackground(() -> refreshRequirementsIconBack(preOrder));
    }

    /**
     * UI-thread setter used by the runOnUiThread callback in updateCashIcon.
     */
    private void setCashIconImage(Drawable icon) {
        paymentIcon.setImageDrawable(icon);
    }

    private static void logCustomizationError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Sets the percent of the guideline inside additionalButtons, which splits the payment and
     * requirements tabs. The set is cloned from the live layout, so only the guideline changes.
     * Fast mode: both blocks visible gives 0.5, payment only gives 1, extras only gives 0, neither
     * keeps the cloned value. Special transport sets -1 for the request step and nothing
     * otherwise. Remaining modes use 0 for cash only and 0.5 for anything more.
     */
    private void updateButtonsGuideline() {
        ConstraintSet set = new ConstraintSet();
        set.clone(additionalButtons);

        // isNotCashOnly decides the split in the default branch: cash only puts the guideline at
        // 0, anything else at 0.5.
        boolean bonusAvailable = PaymentManager.getInstance().isNotCashOnly();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                set.setGuidelinePercent(R.id.guideline, -1);
                break;
            case APP_IN_FAST_MODE: {
                if (isPaymentBlockVisible() && isExtraOptionsVisible()) {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (isPaymentBlockVisible()) {
                    set.setGuidelinePercent(R.id.guideline, 1f);
                } else if (isExtraOptionsVisible()) {
                    set.setGuidelinePercent(R.id.guideline, 0);
                }
                break;
            }
            // Both special transport branches apply the set and request layout themselves and
            // return, so the shared apply at the end is not reached for this mode.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        set.setGuidelinePercent(R.id.guideline, -1);
                        set.applyTo(additionalButtons);
                        additionalButtons.requestLayout();
                        return;
                    default:
                        set.applyTo(additionalButtons);
                        additionalButtons.requestLayout();
                        return;
                }
            default:
                if (!bonusAvailable)
                    set.setGuidelinePercent(R.id.guideline, 0);
                else
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                break;
        }
        set.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * Background task: gets the cash icon and posts it to the UI thread. runOnUiThread is an
     * Activity method, so with any other context, a null icon or an unbound view nothing changes.
     */
    private void updateCashIcon() {
        Drawable image = getCashIcon();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (paymentIcon != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setCashIconImage(image));
        }
    }

    private void onPaymentFlagChanged(Boolean flag) {
        refreshState();
    }

    /**
     * UI-thread setter for updateRequirementsIcon.
     */
    private void setRequirementsIconImage(Drawable icon) {
        requirementsIcon.setImageDrawable(icon);
    }

    private static void logFlagError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Picks the pre-order or plain requirements icon and posts it to the UI thread;
     * initRequirementsViews calls it once with the flag read at init.
     */
    private void updateRequirementsIcon(boolean desiredPreOrder) {
        Drawable image;
        if (desiredPreOrder)
            image = getRequirementsPreIcon();
        else
            image = getRequirementsIcon();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (requirementsIcon != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setRequirementsIconImage(image));
        }
    }

    /**
     * Flag value unused; the first-run stream only triggers a full refresh.
     */
    private void onRequirementsFlagChanged(Boolean flag) {
        refreshState();
    }

    private void setRequirementsIconBackImage(Drawable icon) {
        requirementsIconBackground.setImageDrawable(icon);
    }

    private static void logAvailabilityError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Counterpart of updateRequirementsIcon for the icon background view, with the same null and
     * Activity checks.
     */
    private void updateRequirementsIconBack(boolean desiredPreOrder) {
        Drawable image;
        if (desiredPreOrder)
            image = getRequirementsPreIconBack();
        else
            image = getRequirementsIconBack();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (requirementsIconBackground != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setRequirementsIconBackImage(image));
        }
    }

    /**
     * Runs first for each client emission (doOnNext) and disables crew type selection; a later
     * refreshAllViews re-enables it through updateCrewTypesEnabled, and onCrewTypesLoadError
     * re-enables it on a stream error.
     */
    private void onClientInfoChanged(ClientInfo clientInfo) {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * UI-thread setter for the no-payments icons; each view is skipped while null.
     */
    private void setNoPaymentsIcons(Drawable drawableBack, Drawable drawable) {
        if (paymentIconBackground != null) paymentIconBackground.setImageDrawable(drawableBack);
        if (paymentIcon != null) paymentIcon.setImageDrawable(drawable);
    }

    /**
     * Reloads the crew type repository for the new client. The current crew type is read before
     * and after the reset; when both exist and differ, RequirementsManager moves requirements from
     * the old type to the new one.
     */
    private void handleCrewTypeChange(ClientInfo clientInfo) {
        CrewType oldType = CrewTypeRepository.getInstance().getCurrentCrewType();
        CrewTypeRepository.getInstance().resetRepository();
        CrewType newType = CrewTypeRepository.getInstance().getCurrentCrewType();

        if (oldType != null && newType != null && !oldType.equals(newType))
            RequirementsManager.getInstance().changeCrewType(oldType, newType);

        // A full redraw happens here only when a plain, non special transport type was selected
        // and the repository now holds no visible or special types; in every other case nothing is
        // redrawn by this method.
        if (oldType != null && !oldType.isJaldaTo() && !CrewTypeRepository.getInstance().hasVisibleOrSpecial()) {
            refreshAllViews();
            refreshState();
        }
    }

    /**
     * Background task: both drawables are posted even when null, and setImageDrawable(null) then
     * clears that view. Needs an Activity context like the other posters.
     */
    private void updateNoPaymentsIcons() {
        Drawable drawableBack = getNoPaymentsBack();
        Drawable drawable = getNoPayments();
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setNoPaymentsIcons(drawableBack, drawable));
        }
    }

    /**
     * Client stream error: logs it and re-enables crew type selection, undoing the disable from
     * onClientInfoChanged.
     */
    private void onCrewTypesLoadError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * UI-thread setter for the bonus cash icons; each view is skipped while null.
     */
    private void setCashBonusIcons(Drawable drawableBack, Drawable drawable) {
        if (paymentIconBackground != null) paymentIconBackground.setImageDrawable(drawableBack);
        if (paymentIcon != null) paymentIcon.setImageDrawable(drawable);
    }

    /**
     * List unused; refreshState reads crew types from CrewTypeRepository itself.
     */
    private void onCrewTypesChanged(ListCrewTypes categories) {
        refreshState();
    }

    /**
     * Background task for the cash icons while a bonus payment is active; front and back are
     * posted together.
     */
    private void updateCashBonusIcons() {
        Drawable back = getCashBonusBack();
        Drawable front = getCashBonus();
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setCashBonusIcons(back, front));
        }
    }

    private static void logCrewTypesError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Calls getCashIconBack again on the UI thread instead of reusing the value checked in
     * updateCashIconBack.
     */
    private void setCashIconBack() {
        paymentIconBackground.setImageDrawable(getCashIconBack());
    }

    private void onRequirementsChanged(ListRequirements requirements) {
        refreshState();
    }

    /**
     * Background task: posts the cash background only when a drawable exists, the context is an
     * Activity and the view is bound.
     */
    private void updateCashIconBack() {
        if (getCashIconBack() != null && getContext() instanceof AppCompatActivity) {
            if (paymentIconBackground != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setCashIconBack());
        }
    }

    /**
     * UI-thread setters used by refreshRequirementsIcon and refreshCashIcon; they do what
     * setRequirementsIconImage and setCashIconImage do.
     */
    private void setRequirementsIconImageOnUi(Drawable icon) {
        requirementsIcon.setImageDrawable(icon);
    }

    private void setCashIconImageOnUi(Drawable icon) {
        paymentIcon.setImageDrawable(icon);
    }

    /**
     * Same choice as updateRequirementsIcon; this is the path updateRequirementsIcons takes on
     * each refreshState.
     */
    private void refreshRequirementsIcon(boolean desiredPreOrder) {
        Drawable image;
        if (desiredPreOrder)
            image = getRequirementsPreIcon();
        else
            image = getRequirementsIcon();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (requirementsIcon != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setRequirementsIconImageOnUi(image));
        }
    }

    /**
     * Shows, swaps or hides the control left of the footer. Nothing happens before both controls
     * exist or while a fade runs. With nothing selected, an available auction is shown, else an
     * available combined control; if the other control is visible they swap at once without
     * animation, else a fade-in runs. When neither fits, whichever is visible fades out and its
     * callback hides it and sets animationIdle back to true.
     */
    private void updateFooterAnimation() {
        if (auctionControl == null || combinedControl == null) return;
        if (!animationIdle) return;
        // True when AnimationHelper reports a guideline bias under 0.5; a null guideline counts as
        // false. Fade-ins start only while this holds, so a later call with the bias at or above
        // 0.5 does nothing.
        boolean alignedRight = buttonsGuideline != null && (AnimationHelper.getBias(buttonsGuideline) < 0.5f);
        if (isAuctionAvailable() && displayingType == OrderStep.NOTHING_SELECTED) {
            auctionControl.setVisibility(VISIBLE);
            auctionControl.setAlpha(1f);
            if (combinedControl.getVisibility() == VISIBLE) {
                combinedControl.setVisibility(GONE);
                combinedControl.setAlpha(1f);
            } else {
                if (!alignedRight) return;
                // animationIdle goes false before the fade starts; resetAuctionAlpha sets it true
                // again on completion.
                animationIdle = false;
                AnimationHelper.fadeInLeft(footerButton, auctionControl, buttonsGuideline, this::resetAuctionAlpha);
            }
        } else if (isCombinedOrderAvailable() && displayingType == OrderStep.NOTHING_SELECTED) {
            combinedControl.setVisibility(VISIBLE);
            combinedControl.setAlpha(1f);
            if (auctionControl.getVisibility() == VISIBLE) {
                auctionControl.setVisibility(GONE);
                auctionControl.setAlpha(1f);
            } else {
                if (!alignedRight) return;
                animationIdle = false;
                AnimationHelper.fadeInLeft(footerButton, combinedControl, buttonsGuideline, this::resetCombinedAlpha);
            }
        } else {
            // Fade-outs run whatever the guideline bias. Only one control is faded per call, the
            // auction control first.
            if (auctionControl.getVisibility() == VISIBLE) {
                animationIdle = false;
                AnimationHelper.fadeOutLeft(footerButton, auctionControl, buttonsGuideline, this::hideAuctionAndAnimate);
            } else if (combinedControl.getVisibility() == VISIBLE) {
                animationIdle = false;
                AnimationHelper.fadeOutLeft(footerButton, combinedControl, buttonsGuideline, this::onCombinedHidden);
            }
        }
    }

    /**
     * Background task for the cash icon on refreshState-driven updates, with the same checks as
     * updateCashIcon.
     */
    private void refreshCashIcon() {
        Drawable image = getCashIcon();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (paymentIcon != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setCashIconImageOnUi(image));
        }
    }

    private void setRequirementsIconBackImageOnUi(Drawable icon) {
        requirementsIconBackground.setImageDrawable(icon);
    }

    /**
     * Auction control tap: availability is checked again at tap time, since client and crew type
     * may have changed since the control was shown.
     */
    private void onAuctionClick(View view) {
        if (!isAuctionAvailable()) return;
        if (listener != null) listener.openAuctionPrice();
    }

    /**
     * Background task for the requirements icon background on each refresh.
     */
    private void refreshRequirementsIconBack(boolean desiredPreOrder) {
        Drawable image;
        if (desiredPreOrder)
            image = getRequirementsPreIconBack();
        else
            image = getRequirementsIconBack();
        if (image != null && getContext() instanceof AppCompatActivity) {
            if (requirementsIconBackground != null) ((AppCompatActivity) getContext()).runOnUiThread(() -> setRequirementsIconBackImageOnUi(image));
        }
    }

    /**
     * Measures each height once. getHeight is 0 until the first layout, so the larger of it and
     * getMeasuredHeight is kept: before layout with a measured 120 px, 120 is used. The rest of
     * the panel is its own measured height minus that, e.g. 400 - 120 = 280. A result of 0 is
     * measured again on the next call.
     */
    private void measureButtonsHeights() {
        if (buttonsViewHeight == 0)
            buttonsViewHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        if (withoutButtonsViewHeight == 0)
            withoutButtonsViewHeight = ViewLayoutUtils.measureHeight(this) - buttonsViewHeight;
    }

    /**
     * Footer toggle for the crew group selector: when it is open the selected group's details
     * show, when closed the list opens.
     */
    private void onCrewGroupToggleClick(View view) {
        if (listener != null) {
            if (listener.isCrewGroupSelectorOpen())
                listener.showCrewGroupDetails();
            else
                listener.showCrewGroupList();
        }
    }

    /**
     * Reset the draft unless both the phone-code flow and the second run are done; the phone-code
     * flow on with the second run not done gives true.
     */
    private boolean shouldResetOrder() {
        return !PreferencesStore.getInstance().isPhoneCodeFlow() || !PreferencesStore.getInstance().isSecondRunDone();
    }

    /**
     * Footer action for the payment, requirements and pre-order steps in the middle screen. Checks
     * run in order: phone, departure address, order readiness. An unacceptable address removes the
     * footer's click handler, so later taps do nothing until the next rebind. A creatable order
     * with a route opens creation; anything else creates the order directly, first resetting the
     * draft when shouldResetOrder allows.
     */
    private void onOrderActionClick(OrderFacade orderFacade, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        // The timeout is read in seconds and passed in milliseconds: 30 becomes 30000. The same
        // call recurs in other footer paths.
        boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
        if (!addressAcceptable) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderFacade.isOrderCreatable() && orderFacade.isRouteDefined() && listener != null) {
            listener.openOrderCreation();
        } else {
            if (listener != null) {
                if (shouldResetOrder())
                    orderFacade.resetDraftOrder();
                listener.createOrder();
            }
        }
    }

    /**
     * Sets visibility of tabs, separators, pre-order time and the add-tech button for the current
     * mode and step, measuring heights first. INVISIBLE keeps a view's space in the layout while
     * GONE removes it, so the choice between them decides whether rows collapse.
     */
    private void applyModeLayout() {
        measureButtonsHeights();

        switch (currentAppMode) {
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // Address editing hides both tabs; true also forces the buttons row visible,
                // unlike the middle screen below.
                if (displayingType == OrderStep.EDITING_ALL_ADDRESS) {
                    hidePaymentAndRequirements(true);
                } else {
                    additionalButtons.setVisibility(GONE);
                    paymentOptionsGroup.setVisibility(INVISIBLE);
                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCountText.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                    bottomSeparator.setVisibility(View.VISIBLE);
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType == OrderStep.EDITING_ALL_ADDRESS) {
                    hidePaymentAndRequirements(false);
                } else {
                    additionalButtons.setVisibility(GONE);
                    updatePaymentGroups();
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCountText.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                }
                break;
            case APP_IN_FAST_MODE: {
                if (displayingType == OrderStep.EDITING_ALL_ADDRESS || displayingType == OrderStep.SELECTING_CREW_TYPE) {
                    hidePaymentAndRequirements(false);
                    break;
                }
                updatePaymentGroups();
                // Full mode available: the one-shot useAnimation asks for the crew list, except
                // while a crew is being selected. Without full mode the one-shot request plays the
                // fast-mode animation, and without a pending request the buttons row collapses.
                if (OrderFacade.getInstance().isFullModeAvailable()) {
                    if (useAnimation && displayingType != OrderStep.SELECTING_CREW) {
                        useAnimation = false;
                        requestCrewListIfNeeded();
                    }
                } else {
                    if (useAnimation) {
                        useAnimation = false;
                        requestPreOrderReady();
                    } else {
                        additionalButtons.setVisibility(GONE);
                    }
                }
                // Requirements show when requirements are enabled or a pre-order is set, and never
                // while special transport is active.
                if (isExtraOptionsVisible()) {
                    requirementsGroup.setVisibility(View.VISIBLE);
                } else {
                    requirementsGroup.setVisibility(INVISIBLE);
                }
                requirementsCountText.setVisibility(View.VISIBLE);
                addTechButton.setVisibility(GONE);
                preOrderTimeText.setVisibility(View.VISIBLE);
                tabsSeparator.setVisibility(View.VISIBLE);
                break;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                preOrderTimeText.setVisibility(GONE);
                // Display steps are matched by their enum ordinal here.
                switch (displayingType.ordinal()) {
                    // Ordinals 0 and 1 use the one-shot animation request like fast mode and
                    // collapse the tabs with GONE; the check after the switch then finds
                    // useAnimation already cleared.
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            requestPreOrderReady();
                        } else {
                            additionalButtons.setVisibility(GONE);
                        }
                        paymentOptionsGroup.setVisibility(GONE);
                        paymentTypeSubtitle.setVisibility(GONE);
                        requirementsGroup.setVisibility(GONE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        bottomSeparator.setVisibility(View.VISIBLE);
                        break;
                    // Ordinal 6 hides the tabs but keeps their space, with both separators shown.
                    // Ordinal 7 hides only the tabs and leaves the add-tech button and separators
                    // as they were.
                    case 6:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        bottomSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        break;
                    // Ordinals 8, 9, 10 and 12 hide the tabs and the add-tech button and show only
                    // the tabs separator.
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // Steps not handled above still get the one-shot animation request; for ordinals 0
                // and 1 the flag was cleared inside the switch.
                if (useAnimation) {
                    useAnimation = false;
                    requestPreOrderReady();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Comment step footer in the middle screen: hands the comment on to the host.
     */
    private void onCommentButtonClick(View vi) {
        if (listener != null)
            listener.onCommentConfirmed();
    }

    /**
     * The payment block shows when more than cash is possible and special transport is not active.
     */
    private boolean isPaymentBlockVisible() {
        return PaymentManager.getInstance().isNotCashOnly() && !JaldaToOrderManager.getInstance().isActive();
    }

    /**
     * Plays the host's fast-mode animation, only when a listener exists and the order facade
     * reports fast mode.
     */
    private void requestPreOrderReady() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (listener != null && orderFacade.isFastMode()) {
            listener.animateFastMode();
        }
    }

    /**
     * Phone step footer in the middle screen.
     */
    private void onPhoneClick(View view) {
        if (listener != null)
            listener.onPhoneConfirmed();
    }

    /**
     * Requirements enabled with no pre-order gives true; both off, or special transport active,
     * gives false.
     */
    private boolean isExtraOptionsVisible() {
        boolean requirementsAvailable = RequirementsManager.getInstance().isRequirementsEnabled();
        boolean preOrderSet = OrderFacade.getInstance().isPreOrder();
        return (requirementsAvailable || preOrderSet) && !JaldaToOrderManager.getInstance().isActive();
    }

    /**
     * Chooses between special transport mode and the customization-derived mode. The manager's
     * active state is written on every pass: active and usable now keeps it true, otherwise it is
     * set false, so a manager that is active but not usable at this moment ends up inactive.
     */
    private void updateAppMode() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        if (manager.isActive() && manager.canUseJaldaToNow()) {
            manager.setActiveState(true);
            switchToJaldaToMode();
        } else {
            manager.setActiveState(false);
            updateCurrentMode();
        }
    }

    /**
     * Address-editing footer: confirms the edit with the host and logs the analytics event;
     * without a listener nothing happens.
     */
    private void onAddressEditClick(View v) {
        if (listener != null) {
            listener.onAddressEditConfirmed();
            Analytics.getInstance().logNotificationOpen();
        }
    }

    /**
     * Drives the footer's enabled state: true with no listener or on any step but the auction; on
     * the auction step the host decides.
     */
    private boolean isAuctionCallAllowed() {
        if (listener == null) return true;
        if (this.displayingType != OrderStep.AUCTION) return true;

        return listener.canRequestAuction();
    }

    /**
     * && binds before ||, so selection is enabled when cached crew types are valid and non-empty,
     * or when a route with points exists: an expired cache with a route still enables it.
     */
    private void updateCrewTypesEnabled(ListCrewTypes crewTypes) {
        boolean dataValid = CacheableData.isCachedDataValid(crewTypes);
        boolean typesExist = crewTypes != null && crewTypes.getCrewTypes() != null && !CollectionUtils.isEmpty(crewTypes.getCrewTypes());
        boolean routeDefined = RouteManager.getInstance().hasRoute() && !CollectionUtils.isEmpty(RouteManager.getInstance().getRoutePoints());
        boolean enabled = dataValid && typesExist || routeDefined;
        setCrewTypesSelectionEnabled(enabled);
    }

    /**
     * Partner step footer: tells the host a crew type was chosen, then logs the crew class and a
     * partner-site event with the crew type id, 0 when none is selected.
     */
    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.onCrewTypeChosen();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            int crewTypeId = crewType == null ? 0 : crewType.getCrewTypeId();

            Analytics.getInstance().logCarClass(crewTypeId);
            sendPartnerSiteOpened(crewTypeId);
        }
    }

    /**
     * Blanks and hides every payment and requirements view and the tabs separator, clearing texts
     * as well so nothing stale stays behind. true also makes the buttons row visible; false leaves
     * its visibility alone.
     */
    private void hidePaymentAndRequirements(boolean value) {
        if (value)
            additionalButtons.setVisibility(View.VISIBLE);
        addTechButton.setVisibility(GONE);
        requirementsCountText.setVisibility(INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(INVISIBLE);
        requirementsIcon.setVisibility(INVISIBLE);
        requirementsIconBackground.setVisibility(INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(INVISIBLE);
        requirementsGroup.setVisibility(INVISIBLE);

        paymentIcon.setVisibility(INVISIBLE);
        paymentIconBackground.setVisibility(INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(INVISIBLE);
        paymentOptionsGroup.setVisibility(INVISIBLE);
        tabsSeparator.setVisibility(INVISIBLE);
    }

    /**
     * The comment field shows only on the final screen outside address editing; the fast, middle
     * and unspecified modes always remove it. In special transport the listed steps remove it and
     * any other step leaves it as it was.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS)
                    updateCommentField();
                else
                    commentEdit.setVisibility(GONE);
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FAST_MODE:
                commentEdit.setVisibility(GONE);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEdit.setVisibility(GONE);
                        break;
                }
                break;
        }

    }

    /**
     * Code entry footer in the middle screen: confirms with the host, then logs the analytics
     * event even without a listener.
     */
    private void onCodeInputClick(View view) {
        if (listener != null)
            listener.onCodeConfirmed();
        notifyCodeDone();
    }

    /**
     * Writes the payment subtitle, and for cashless options the title, from the client type and
     * option. The text is cleared first, and a null client hides it. option must not be null,
     * since a switch on a null String throws NullPointerException. Options other than card and the
     * cashless pair leave the subtitle empty.
     */
    private void updatePaymentSubtitle(String option, ClientInfo client) {
        paymentTypeSubtitle.setText(null);
        if (client == null) {
            paymentTypeSubtitle.setVisibility(INVISIBLE);
            return;
        }
        CardForStorage usedBankCard = getUsedBankCard();
        switch (client.getClientType()) {
            case INDIVIDUAL:
                switch (option) {
                    case "card":
                        if (usedBankCard != null) {
                            // For a simple family account only the text changes and visibility is
                            // left to updatePaymentGroups; other individuals also toggle
                            // visibility here. The card type tested in this branch gets no number
                            // either way.
                            if (isFamilyAccountSimple()) {
                                if (usedBankCard.isSberPayCard()) {
                                    paymentTypeSubtitle.setText(null);
                                } else {
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                }
                            } else {
                                if (usedBankCard.isSberPayCard()) {
                                    paymentTypeSubtitle.setText(null);
                                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                                } else {
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    paymentTypeSubtitle.setVisibility(VISIBLE);
                                }
                            }
                        }
                        break;
                    case "cashless":
                    case "cashless_n_cash":
                        // Cashless titles only outside the final screen, with special transport
                        // inactive and more than cash available; clients with employees or on a
                        // simple family account get the family label.
                        if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !JaldaToOrderManager.getInstance().isActive() && PaymentManager.getInstance().isNotCashOnly()) {
                            paymentTypeSubtitle.setVisibility(VISIBLE);
                            if (client.hasEmployees() || client.isFamilyAccountForSimpleUser()) {
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.nav_item_favorites_family_msg));
                            } else {
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                            }
                        }
                        break;
                }
                break;
            case ENTITY:
                // Entity clients: every option is skipped on the final screen or during special
                // transport.
                if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !JaldaToOrderManager.getInstance().isActive()) {
                    switch (option) {
                        case "card":
                            if (usedBankCard != null) {
                                if (usedBankCard.isSberPayCard()) {
                                    paymentTypeSubtitle.setText(null);
                                } else {
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                }
                            }
                            break;
                        case "cashless":
                        case "cashless_n_cash":
                            setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Bonus step footer in the middle screen: confirms with the host and always logs the event.
     */
    private void onBonusClick(View view) {
        if (listener != null)
            listener.onBonusConfirmed();
        notifyBonusDone();
    }

    /**
     * Logs the auction price change with an empty parameter bundle.
     */
    private void notifyAuctionPriceChanged() {
        Analytics.getInstance().logEventWithParams("on_auction_myprice_change", new Bundle());
    }

    /**
     * The payment tab is usable only when the cached customization is valid and payment data is
     * both loaded and enabled.
     */
    private boolean isPaymentOptionsEnabled(Customization customization, boolean
            dataValid, boolean paymentEnabled) {
        return CacheableData.isCachedDataValid(customization) && dataValid && paymentEnabled;
    }

    private void onAddingEntranceClick(View v) {
        if (listener != null)
            listener.openOrderCreation();
    }

    /**
     * The requirements tab needs all three caches valid and at least one reason to open it: locked
     * requirements, a pre-order, an available offer or a visible comment. Valid caches with only a
     * pre-order set give true; an invalid requirements cache gives false whatever else holds.
     */
    private boolean isRequirementsTabAvailable(ListRequirements requirements, ListCrewTypes
            crewTypes, Customization customization) {
        boolean crewTypesLoaded = CacheableData.isCachedDataValid(crewTypes);
        boolean requirementsLoaded = CacheableData.isCachedDataValid(requirements);
        boolean customizationLoaded = CacheableData.isCachedDataValid(customization);

        boolean readyToMake = crewTypesLoaded && requirementsLoaded && customizationLoaded;

        boolean requirementsDefined = RequirementsManager.getInstance().isRequirementsLocked();
        boolean preorderOrStopsDefined = OrderFacade.getInstance().isPreOrder();
        boolean offerDefined = OrderFacade.getInstance().isOfferAvailable();
        boolean commentDefined = OrderFacade.getInstance().isCommentVisible();

        return readyToMake && (requirementsDefined || preorderOrStopsDefined || offerDefined || commentDefined);
    }

    private void onAuctionButtonClick(View view) {
        if (listener != null)
            listener.onAuctionConfirmed();
    }

    /**
     * Redraws every section for the current mode and step. Layout comes before the payment and
     * requirement texts, and tab availability before the pager state, which is enabled only when
     * both tabs are. The tab click listeners are rebuilt here, so they pick up the current step.
     * The guideline is set last.
     */
    private void refreshAllViews() {
        updateFooterAnimation();
        applyModeLayout();
        updatePaymentSection();
        updateRequirementsCount();
        updatePreOrderTime();
        ListCrewTypes crewTypes = CrewTypeRepository.getInstance().getCrewTypes();
        updateCrewTypesEnabled(crewTypes);
        ListRequirements requirements = RequirementsManager.getInstance().getRequirements();
        Customization customization = ConfigStore.getInstance().getCustomization();
        boolean paymentOptionsEnabled = isPaymentOptionsEnabled(customization, ApplicationProvider.getInstance().isPaymentDataLoaded(), ApplicationProvider.getInstance().isPaymentEnabled());
        setPaymentOptionsTabEnabled(paymentOptionsEnabled);
        boolean requirementsEnabled = isRequirementsTabAvailable(requirements, crewTypes, customization);
        setRequirementsTabEnabled(requirementsEnabled);
        if (listener != null)
            listener.setPagerState(paymentOptionsEnabled && requirementsEnabled);
        updateButtonsGuideline();
    }

    /**
     * Default footer action in the middle screen. At the order limit, or with one order that
     * cannot be edited, the host is told the pre-order is ready instead of a new order starting:
     * limit 3 with 3 orders goes that way, as does a single non-editable order. Then phone and
     * departure address are checked; an unacceptable address ends the tap here.
     */
    private void onDefaultOrderClick(OrderFacade orderFacade, CrewTypeRepository crewTypeRepository, View v) {
        boolean ordersNumbersExceed = orderFacade.getOrdersCount() >= orderFacade.getOrdersLimit();
        boolean orderEditing = orderFacade.isOrderEditable() || orderFacade.getOrdersCount() != 1;

        // Проверить кол-во заказов.
        if (ordersNumbersExceed || !orderEditing) {
            listener.notifyPreOrderReady();
        } else {
            if (!AuthManager.getInstance().hasPhone()) {
                footerButton.setInProgress(true);
                AuthActivity.start(getContext());
                return;
            }
            boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
            if (!addressAcceptable) {
                return;
            }

            // Partner groups skip the order-creation screen even when the order is ready, and
            // route to their own partner step or to the full-mode handler instead. Where the
            // operator requires a destination, the order's checks ask for a missing one.
            if (orderFacade.isOrderCreatable() && (orderFacade.isRouteDefined() || orderFacade.isDestinationRequired()) && !CrewTypeRepository.getInstance().isPartnerGroup()) {
                listener.openOrderCreation();
            } else {
                // Partner crew groups go to their own step by group property; any other type, or
                // no crew type at all, falls to getFullModeClickHandler.
                if (listener != null) {
                    CrewType crewType = crewTypeRepository.getCurrentCrewType();
                    if (crewType != null) {
                        CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
                        if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                            listener.onRequestSelected(OrderStep.PARTNER);
                        } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                            listener.onRequestSelected(OrderStep.FRAME_PARTNER);
                        } else {
                            getFullModeClickHandler();
                        }
                    } else {
                        getFullModeClickHandler();
                    }
                }
            }
        }
    }

    /**
     * Analytics event for a partner site opening, carrying the crew type id under groupId.
     */
    private void sendPartnerSiteOpened(int groupId) {
        Bundle params = new Bundle();
        params.putInt("groupId", groupId);

        Analytics.getInstance().logEventWithParams("on_partner_site_opened", params);
    }

    /**
     * Same as submitComment; onMyOrdersClick posts it.
     */
    private void finishCommentInput() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * My-orders footer, bound when the order limit is reached in fast or final modes. After the
     * phone check it closes comment editing on a later frame and tells the host.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        commentEdit.post(() -> MenuTabsAndButtonView.this.finishCommentInput());

        if (listener != null) {
            listener.notifyPreOrderReady();
        }
    }

    /**
     * The next step is fixed when the listener is built: tapping the open payment tab closes it,
     * tapping it closed opens it. The tab therefore has to be rebound after each step change,
     * which setPaymentOptionsTabEnabled does in refreshAllViews.
     */
    private View.OnClickListener createPaymentOptionsClickListener() {
        OrderStep nextType = displayingType.equals(OrderStep.SELECTING_PAYMENT_OPTIONS) ?
                OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS;
        return createDisplayingTypeClickListener(nextType);
    }

    /**
     * Create-order handler shared by several fast and final mode branches.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Routes a full-mode footer tap and returns nothing. A partner type in a super group goes
     * straight to its partner step (PARTNER, else FRAME_PARTNER) and stops. On the crew type or
     * route step with a type outside super groups, the crew selector toggles. Otherwise the first
     * that applies wins: combined orders, enabled requirements, more than cash, a pre-order, then
     * direct order creation. Callers reach this only with a listener set, and several branches
     * rely on that.
     */
    private void getFullModeClickHandler() {
        CrewTypeRepository crewTypes = CrewTypeRepository.getInstance();
        CrewType crewType = crewTypes.getCurrentCrewType();
        if (crewType != null && crewType.isInSuperGroup() && crewType.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties != null) {
                if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER)
                    listener.onRequestSelected(OrderStep.PARTNER);
                else
                    listener.onRequestSelected(OrderStep.FRAME_PARTNER);
                notifyNextButtonClick();
            }
            return;
        }
        if ((displayingType == OrderStep.SELECTING_CREW_TYPE || displayingType == OrderStep.SELECTING_ROUTE) && crewType != null && !crewType.isInSuperGroup()) {
            if (listener != null) {
                if (listener.isCrewGroupSelectorOpen())
                    listener.showCrewGroupDetails();
                else
                    listener.showCrewGroupList();
            }
        } else {
            if (crewTypes.isCombinedOrdersEnabled()) {
                if (listener != null)
                    listener.openPartnerCrewSelection();
            } else {
                if (RequirementsManager.getInstance().isRequirementsEnabled()) {
                    if (listener != null)
                        listener.onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
                    notifyNextButtonClick();
                } else if (PaymentManager.getInstance().isNotCashOnly()) {
                    listener.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
                    notifyNextButtonClick();
                } else if (OrderFacade.getInstance().isPreOrder()) {
                    listener.onRequestSelected(OrderStep.SELECTING_PRE_ORDER_TIME);
                    notifyNextButtonClick();
                } else {
                    listener.createOrder();
                }
            }
        }
    }

    /**
     * Finds the card in use. No client or no payment options gives null. A simple family account
     * looks the card up by the payment gate owner id and the client's own id as text, e.g. id 42
     * becomes "42"; others take the options' used card directly.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null)
            return null;
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null)
            return null;

        CardForStorage usedBankCard;
        if (currentClient.isFamilyAccountForSimpleUser()) {
            String entityId = currentClient.getPaymentGateOwnerId();
            String accountId = String.valueOf(currentClient.getId());
            usedBankCard = options.getUsedFamilyBankCard(entityId, accountId);
        } else {
            usedBankCard = options.getUsedBankCard();
        }
        return usedBankCard;
    }

    /**
     * Crew group toggle for fast and final modes; it does what onCrewGroupToggleClick does.
     */
    private void onCrewGroupSwitchClick(View view) {
        if (listener != null) {
            if (listener.isCrewGroupSelectorOpen())
                listener.showCrewGroupDetails();
            else
                listener.showCrewGroupList();
        }
    }

    /**
     * Like createPaymentOptionsClickListener: tapping the open requirements tab closes it, and the
     * step is fixed when the listener is built.
     */
    private View.OnClickListener createRequirementsClickListener() {
        OrderStep nextType = displayingType.equals(OrderStep.SELECTING_REQUIREMENTS) ?
                OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_REQUIREMENTS;
        return createDisplayingTypeClickListener(nextType);
    }

    /**
     * Accent colour for an available tab, the platform's dark grey for a disabled one.
     */
    private int getTabTintColor(boolean tabAvailable) {
        int color = ContextCompat.getColor(getContext(), R.color.accent);
        int greyColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        if (!tabAvailable)
            color = greyColor;
        return color;
    }

    /**
     * Bound only when a listener exists (see updateFooterButtonListener), so the call has no null
     * check.
     */
    private void onGroupPaymentClick(View view) {
        listener.openPartnerCrewSelection();
    }

    /**
     * Draws the payment tab for the current option. When the client cannot pay and QR is off, the
     * no-payments icons load in the background and the title says so, skipping the rest. Otherwise
     * updatePaymentSubtitle runs first, then each option sets scale type, icons, title, the
     * title's top margin and icon size; some options overwrite the subtitle set earlier. An
     * unknown option changes nothing after the subtitle.
     */
    private void updatePaymentSection() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (!PaymentManager.getInstance().canPay(client) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
            runInBackground(this::updateNoPaymentsIcons);
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
            return;
        }
        String option = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        updatePaymentSubtitle(option, client);
        switch (option) {
            case "cash":
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Cash icons go through background tasks, unlike the QR icons below, which are set
                // directly on the calling thread.
                if (isBonusPaymentActive()) {
                    runInBackground(this::updateCashBonusIcons);
                } else {
                    runInBackground(this::updateCashIconBack);
                    runInBackground(this::refreshCashIcon);
                }
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentTypeSubtitle.setText(null);
                // getDimension returns pixels as a float and the cast truncates, e.g. 4.5 becomes
                // 4.
                setViewTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            case "qr":
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (isBonusPaymentActive()) {
                    paymentIconBackground.setImageDrawable(getQrBonusBack());
                    paymentIcon.setImageDrawable(getQrBonus());
                } else {
                    paymentIconBackground.setImageDrawable(getQrBack());
                    paymentIcon.setImageDrawable(getQr());
                }
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentTypeSubtitle.setText(null);
                setViewTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            // This option uses a fixed drawable with CENTER_CROP scaling, no top margin, and the
            // enlarged icon size from setImageLayout(true).
            case "gPay":
                paymentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");
                paymentIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                paymentIconBackground.setImageDrawable(getGooglePayBack());
                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                break;
            case "cashless":
            case "cashless_n_cash":
                paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                // Cashless icons: entity and individual clients each get a bonus or plain pair,
                // the background being the same drawable tinted with the secondary accent. A
                // client that is neither keeps the previous icons.
                if (isBonusPaymentActive()) {
                    if (isEntityClient()) {
                        paymentIconBackground.setImageDrawable(BitmapUtils.createTintedDrawable(getContext(), R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                        paymentIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_acc_business_bonus));
                    } else if (isIndividualClient()) {
                        paymentIconBackground.setImageDrawable(BitmapUtils.createTintedDrawable(getContext(), R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                        paymentIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_individual_bonus));
                    }
                } else {
                    if (isEntityClient()) {
                        paymentIconBackground.setImageDrawable(BitmapUtils.createTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                        paymentIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_acc_business_large));
                    } else if (isIndividualClient()) {
                        paymentIconBackground.setImageDrawable(BitmapUtils.createTintedDrawable(getContext(), R.drawable.ic_individual, R.color.secondary_accent_color));
                        paymentIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_individual));
                    }
                }
                // The subtitle shows the client's name, or the individual label when no client is
                // loaded.
                if (client != null) {
                    paymentTypeSubtitle.setText(client.getName());
                } else {
                    paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }
                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            case "card":
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                CardForStorage usedBankCard = getUsedBankCard();
                if (usedBankCard != null) {
                    if (isBonusPaymentActive()) {
                        // Bonus card icons are built once and kept in inherited fields: bitmap,
                        // drawable and tinted background are each made only while null, so later
                        // passes reuse them until clearIconCache nulls them.
                        if (usedBankCard.isBrandVisa()) {
                            if (rootBitmap == null) {
                                rootBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                            }
                            if (topIcon == null) {
                                topIcon = new BitmapDrawable(getResources(), rootBitmap);
                            }
                            if (topIconBack == null) {
                                topIconBack = BitmapUtils.tintDrawable(topIcon, R.color.secondary_accent_color);
                            }
                            paymentIcon.setImageBitmap(rootBitmap);
                            paymentIconBackground.setImageDrawable(topIconBack);
                        } else if (usedBankCard.isBrandMasterCard()) {
                            if (topBitmap == null) {
                                topBitmap = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                            }
                            if (bottomIcon == null) {
                                bottomIcon = new BitmapDrawable(getResources(), topBitmap);
                            }
                            if (bottomIconBack == null) {
                                bottomIconBack = BitmapUtils.tintDrawable(bottomIcon, R.color.secondary_accent_color);
                            }
                            paymentIcon.setImageBitmap(topBitmap);
                            paymentIconBackground.setImageDrawable(bottomIconBack);
                        } else if (usedBankCard.isSberPayCard()) {
                            // This card type also drops the title margin and switches to
                            // CENTER_INSIDE scaling before its icons are set.
                            setViewTopMargin(paymentTypeText, 0);
                            paymentIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            if (bottomBitmap == null) {
                                bottomBitmap = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                            }
                            if (sideIcon == null) {
                                sideIcon = new BitmapDrawable(getResources(), bottomBitmap);
                            }
                            if (sideIconBack == null) {
                                sideIconBack = BitmapUtils.tintDrawable(sideIcon, R.color.secondary_accent_color);
                            }
                            paymentIcon.setImageBitmap(bottomBitmap);
                            paymentIconBackground.setImageDrawable(sideIconBack);
                        } else if (usedBankCard.isSbp()) {
                            setViewTopMargin(paymentTypeText, 0);
                            if (sideBitmap == null) {
                                sideBitmap = createIconBitmap(R.drawable.ic_sbp_large, false);
                            }
                            if (extraIcon == null) {
                                extraIcon = new BitmapDrawable(getResources(), sideBitmap);
                            }
                            if (extraIconBack == null) {
                                extraIconBack = BitmapUtils.tintDrawable(extraIcon, R.color.secondary_accent_color);
                            }
                            paymentIcon.setImageBitmap(sideBitmap);
                            paymentIconBackground.setImageDrawable(extraIconBack);
                        } else {
                            paymentIcon.setImageDrawable(getBankCardBonus());
                            paymentIconBackground.setImageDrawable(getBankCardBonusBack());
                        }
                    } else {
                        if (usedBankCard.isBrandVisa()) {
                            paymentIcon.setImageResource(R.drawable.ic_visa);
                            paymentIconBackground.setImageDrawable(getVisaBack());
                        } else if (usedBankCard.isBrandMasterCard()) {
                            paymentIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentIconBackground.setImageDrawable(getMastercardBack());
                        } else if (usedBankCard.isSberPayCard()) {
                            paymentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            paymentIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                            paymentIconBackground.setImageDrawable(getSberPayBack());
                            setViewTopMargin(paymentTypeText, 0);
                        } else if (usedBankCard.isSbp()) {
                            paymentIcon.setImageResource(R.drawable.ic_sbp);
                            paymentIconBackground.setImageDrawable(getSbpBack());
                            setViewTopMargin(paymentTypeText, 0);
                        } else {
                            paymentIcon.setImageDrawable(getBackCard());
                            paymentIconBackground.setImageDrawable(getBankCardBack());
                        }
                    }
                    // Title choice: the first check gives a fixed title. The second formats the
                    // option title with an empty argument and trims it, so a pattern such as "Pay
                    // %s" becomes "Pay", with the card number as subtitle. Otherwise the subtitle
                    // may get the formatted title with the number, and the title shows the entity,
                    // family or individual label.
                    if (hasSberPayCard()) {
                        paymentTypeText.setText("SberPay");
                    } else if (hasStoredSbpCard()) {
                        String sbpOptionTitle = getContext().getString(R.string.sbp_payment_option_title);
                        String card = String.format(sbpOptionTitle, "").trim();
                        paymentTypeText.setText(card);
                        paymentTypeSubtitle.setText(usedBankCard.getNumber());
                    } else {
                        if (hasSbpCard()) {
                            String sbpOptionTitle = getContext().getString(R.string.sbp_payment_option_title);
                            String card = String.format(sbpOptionTitle, usedBankCard.getNumber()).trim();
                            paymentTypeSubtitle.setText(card);
                        }
                        if (client != null && client.isEntityClientType()) {
                            paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                        } else {
                            // The family label is used for a family member, or for the super user of
                            // a family account that has employees; anyone else gets the individual label.
                            if (isFamilyAccount() || hasFamilyEmployees()) {
                                paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                            } else {
                                paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                            }
                        }
                    }
                } else {
                    // No card in use: only the front icon is set, to the generic card background
                    // drawable; the background view keeps what it had.
                    if (isBonusPaymentActive()) {
                        paymentIcon.setImageDrawable(getBankCardBonusBack());
                    } else {
                        paymentIcon.setImageDrawable(getBankCardBack());
                    }
                }
                // The margin is set to 0 after the branches too, so every card case ends with no
                // top margin.
                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            default:

        }
    }

    /**
     * Wraps onDisplayingTypeClick with a step chosen when the listener is built.
     */
    private View.OnClickListener createDisplayingTypeClickListener(OrderStep nextType) {
        return v -> onDisplayingTypeClick(nextType, v);
    }

    private void onCommentConfirmClick(View view) {
        if (listener != null)
            listener.onCommentConfirmed();
    }

    /**
     * Shows the formatted departure time only for a pre-order outside special transport whose time
     * is not "now". Every other case hides the label, clearing its text too, except when the
     * facade has not marked the time as shown.
     */
    private void updatePreOrderTime() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();

        boolean preOrderAccepted = orderFacade.isPreOrder() && !jaldaToOrderManager.isActive();
        if (preOrderAccepted) {
            UncreatedOrder newOrder = orderFacade.getUncreatedOrder();
            if (!newOrder.isDepartureTimeNow()) {
                Date date = newOrder.getDepartureTimeInDateFormat();
                TimeProvider timeProvider = TimeProvider.getInstance();
                String preOrderTime = timeProvider.formatDate(date, false);
                preOrderTimeText.setText(preOrderTime);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                if (orderFacade.isPreOrderTimeShown()) {
                    preOrderTimeText.setText(null);
                    preOrderTimeText.setVisibility(INVISIBLE);
                } else {
                    preOrderTimeText.setVisibility(INVISIBLE);
                }
            }
        } else {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(INVISIBLE);
        }
    }

    private void onPhoneConfirmClick(View view) {
        if (listener != null)
            listener.onPhoneConfirmed();
    }

    /**
     * Fast mode only: shows how many requirements the current crew type has, e.g. 3 gives "3",
     * hidden during address editing or when there are none. With no crew type the count is left as
     * it was. Other modes hide the requirements group and count.
     */
    private void updateRequirementsCount() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (crewType != null) {
                List<?> requirements = RequirementsManager.getInstance().getRequirementsForCrew(crewType, true, false);
                if (requirements == null || requirements.isEmpty()) {
                    requirementsCountText.setVisibility(INVISIBLE);
                    requirementsCountText.setText(null);
                } else {
                    requirementsCountText.setText(String.valueOf(requirements.size()));
                    if (displayingType != OrderStep.EDITING_ALL_ADDRESS)
                        requirementsCountText.setVisibility(View.VISIBLE);
                    else
                        requirementsCountText.setVisibility(INVISIBLE);
                }
            }

            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCountText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Builds the panel in dependency order: views are looked up before use, combinedControl is
     * found in initFooterViews before bindCombinedControl registers this listener, and the
     * listeners from bindTabListeners are cleared when both tabs start disabled. Subscriptions
     * observe on the main thread, so their values arrive in later main-loop messages, not during
     * this call. Layout params and the auction click come last, once the footer views exist.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
        initFooterViews();
        bindCombinedControl();
        initPaymentViews();
        initRequirementsViews();
        findPaymentViews();
        initAddTechButton();
        bindTabListeners();
        bindCommentListeners();
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToData();
        initSeparators();
        updateLayoutParams();
        bindAuctionClick();
    }

    private void onAddressEditConfirmClick(View view) {
        if (listener != null) {
            listener.onAddressEditConfirmed();
            Analytics.getInstance().logNotificationOpen();
        }
    }

    /**
     * Switches the host window to pan its content for the keyboard; only an Activity context has a
     * window to change here.
     */
    private void showKeyboardAdjustPan() {
        if (getContext() instanceof AppCompatActivity)
            ((AppCompatActivity) getContext()).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The add-tech button starts hidden; setAddTechVisible and the mode layouts decide when it
     * shows.
     */
    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton,
                R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END, getContext());
        addTechButton.setOnClickListener(this::onAddJaldaToClick);
        addTechButton.setVisibility(GONE);
    }

    /**
     * Bound only when a listener exists, so the call has no null check.
     */
    private void onGroupRequirementClick(View view) {
        listener.openPartnerCrewSelection();
    }

    private void bindCombinedControl() {
        combinedControl.setListener(this);
    }

    /**
     * Places the footer for whether an auction is possible: a 0.5 guideline with a nano left
     * margin when it is, 0 and normal margins when not. Params are changed in place and set again,
     * so the views take the new values on the next layout.
     */
    private void updateLayoutParams() {
        ConstraintLayout.LayoutParams buttonsGuidelineLayoutParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        if (isAuctionAvailable()) {
            auctionControl.setVisibility(VISIBLE);
            if (buttonsGuidelineLayoutParams != null)
                buttonsGuidelineLayoutParams.guidePercent = 0.5f;
        } else {
            auctionControl.setVisibility(GONE);
            if (buttonsGuidelineLayoutParams != null)
                buttonsGuidelineLayoutParams.guidePercent = 0.0f;
        }
        buttonsGuideline.setLayoutParams(buttonsGuidelineLayoutParams);

        ConstraintLayout.LayoutParams footerLayoutParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        if (isAuctionAvailable()) {
            footerLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            footerLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        } else {
            footerLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            footerLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        }
        footerButton.setLayoutParams(footerLayoutParams);
        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    private void onCodeInputConfirmClick(View view) {
        if (listener != null)
            listener.onCodeConfirmed();
        notifyCodeDone();
    }

    /**
     * Animates both tabs for the open step: the open tab goes from the transparent layer to the
     * opaque back colour and the other the reverse, text colours swap between accent and
     * secondary, and each tab cross-fades its icon against its icon background. Other steps show
     * both tabs with the back colour.
     */
    private void updateTabsColors() {
        int transparentColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        // Opaque dark or white tab background, depending on the theme.
        int backColor = ThemeUtils.isDarkTheme() ? 0x3C3C3C : 0xFFFFFF;
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewLayoutUtils.animateIntValue(paymentOptionsTab, transparentColor, backColor);
                ViewLayoutUtils.animateIntValue(requirementsTab, backColor, transparentColor);
                ViewLayoutUtils.animateTextColor(paymentTypeText, secondaryColor, accentColor);
                ViewLayoutUtils.animateTextColor(paymentTypeSubtitle, secondaryColor, accentColor);
                ViewLayoutUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                ViewLayoutUtils.animateIntValue(requirementsCountText, accentColor, secondaryColor);
                ViewLayoutUtils.animateAlpha(paymentIcon, 1f);
                ViewLayoutUtils.animateAlpha(paymentIconBackground, 0f);
                ViewLayoutUtils.animateAlpha(requirementsIcon, 0f);
                ViewLayoutUtils.animateAlpha(requirementsIconBackground, 1f);
                break;
            case SELECTING_REQUIREMENTS:
                ViewLayoutUtils.animateIntValue(requirementsTab, transparentColor, backColor);
                ViewLayoutUtils.animateIntValue(paymentOptionsTab, backColor, transparentColor);
                ViewLayoutUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                ViewLayoutUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryColor);
                ViewLayoutUtils.animateTextColor(requirementsLabel, secondaryColor, accentColor);
                ViewLayoutUtils.animateIntValue(requirementsCountText, secondaryColor, accentColor);
                ViewLayoutUtils.animateAlpha(requirementsIcon, 1f);
                ViewLayoutUtils.animateAlpha(requirementsIconBackground, 0f);
                ViewLayoutUtils.animateAlpha(paymentIcon, 0f);
                ViewLayoutUtils.animateAlpha(paymentIconBackground, 1f);
                break;
            default:
                ViewLayoutUtils.animateIntValue(requirementsTab, transparentColor, backColor);
                ViewLayoutUtils.animateIntValue(paymentOptionsTab, transparentColor, backColor);
                ViewLayoutUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                ViewLayoutUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryColor);
                ViewLayoutUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                ViewLayoutUtils.animateIntValue(requirementsCountText, secondaryColor, accentColor);
                ViewLayoutUtils.animateAlpha(paymentIcon, 1f);
                ViewLayoutUtils.animateAlpha(paymentIconBackground, 0f);
                ViewLayoutUtils.animateAlpha(requirementsIcon, 1f);
                ViewLayoutUtils.animateAlpha(requirementsIconBackground, 0f);
        }
    }

    /**
     * Finds the groups, the comment field and the footer button; the footer is needed by
     * everything later in initLayout.
     */
    private void findPaymentViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEdit = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    private void onBonusConfirmClick(View view) {
        if (listener != null)
            listener.onBonusConfirmed();
        notifyBonusDone();
    }

    /**
     * Sets a view's top margin. A null view or a negative margin is ignored, so 0 is the smallest
     * margin applied. The view's params must be margin params for the cast.
     */
    private void setViewTopMargin(View view, int topMargin) {
        if (view == null || topMargin < 0) return;
        ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        labelParams.topMargin = topMargin;
        view.setLayoutParams(labelParams);
        view.requestLayout();
    }

    /**
     * The cash icon task starts before the payment texts are found; it only touches paymentIcon,
     * which is already bound by then.
     */
    private void initPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentIcon = findViewById(R.id.select_payment_options_icon);
        paymentIconBackground = findViewById(R.id.select_payment_options_icon_background);
        runInBackground(this::updateCashIcon);
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    private void onAddingEntranceConfirmClick(View view) {
        if (listener != null)
            listener.resetDisplayingType();
    }

    /**
     * Only the auction control's clickable child gets the handler.
     */
    private void bindAuctionClick() {
        auctionControl.getClickableView().setOnClickListener(this::onAuctionClick);
    }

    /**
     * Finds the requirements views, then loads both requirement icons in the background for the
     * pre-order state at init.
     */
    private void initRequirementsViews() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);

        boolean preOrderSet = orderFacade.isPreOrder();
        runInBackground(() -> updateRequirementsIcon(preOrderSet));
        runInBackground(() -> updateRequirementsIconBack(preOrderSet));
    }

    /**
     * Invoice step footer.
     */
    private void onInvoiceClick(View v) {
        if (listener != null)
            listener.onInvoiceConfirmed();
    }

    /**
     * Binds the footer's click handler for the current mode and step after updateFooterButton has
     * set its label, and logs the pair, e.g. "APP_IN_FAST_MODE -> NOTHING_SELECTED". The middle
     * screen maps steps one to one. Fast and final modes check the order limit first, then steps
     * in a fixed order, checking the departure address before steps that create an order. Special
     * transport maps step ordinals. A null handler makes taps do nothing.
     */
    private void updateFooterButtonListener() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

        ErrorLogger.getInstance().log(MenuTabsAndButtonView.class, currentAppMode.name() + " -> " + displayingType.name());

        updateFooterButton();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        footerButton.setClickListener(this::onCrewGroupToggleClick);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(v -> onOrderActionClick(orderFacade, v));
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentButtonClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressEditClick);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClick);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeInputClick);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusClick);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onAddingEntranceClick);
                        break;
                    case AUCTION:
                        footerButton.setClickListener(this::onAuctionButtonClick);
                        break;
                    default:
                        footerButton.setClickListener(v -> onDefaultOrderClick(orderFacade, crewTypeRepository, v));
                        break;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                // Order limit reached, or one order that cannot be edited: the footer leads to my
                // orders.
                if (orderFacade.getOrdersCount() >= orderFacade.getOrdersLimit() || (!orderFacade.isOrderEditable() && orderFacade.getOrdersCount() == 1)) {
                    footerButton.setClickListener(this::onMyOrdersClick);
                    break;
                }
                if (displayingType == OrderStep.SELECTING_CREW_TYPE || displayingType == OrderStep.SELECTING_ROUTE) {
                    footerButton.setClickListener(this::onCrewGroupSwitchClick);
                    break;
                }
                // An unacceptable address clears the handler. With combined orders on, the handler
                // is replaced only when a listener exists; otherwise the previous handler stays
                // bound.
                if (displayingType == OrderStep.SELECTING_PAYMENT_OPTIONS || displayingType == OrderStep.SELECTING_REQUIREMENTS) {
                    boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
                    if (!addressAcceptable) {
                        footerButton.setClickListener(null);
                    } else if (crewTypeRepository.isCombinedOrdersEnabled()) {
                        if (listener != null)
                            footerButton.setClickListener(this::onGroupPaymentClick);
                    } else {
                        footerButton.setClickListener(getCreateOrderClickListener());
                    }
                    break;
                }
                if (displayingType == OrderStep.ADDING_COMMENT) {
                    footerButton.setClickListener(this::onCommentConfirmClick);
                    break;
                }
                if (displayingType == OrderStep.ADDING_PHONE) {
                    footerButton.setClickListener(this::onPhoneConfirmClick);
                    break;
                }
                if (displayingType == OrderStep.EDITING_ALL_ADDRESS) {
                    footerButton.setClickListener(this::onAddressEditConfirmClick);
                    break;
                }
                // The start step follows the same rules as the payment and requirements steps,
                // with the group-requirement handler for combined orders.
                if (displayingType == OrderStep.NOTHING_SELECTED) {
                    boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
                    if (!addressAcceptable) {
                        footerButton.setClickListener(null);
                    } else if (crewTypeRepository.isCombinedOrdersEnabled()) {
                        if (listener != null)
                            footerButton.setClickListener(this::onGroupRequirementClick);
                    } else {
                        footerButton.setClickListener(getCreateOrderClickListener());
                    }
                    break;
                }
                if (displayingType == OrderStep.CODE_INPUT) {
                    footerButton.setClickListener(this::onCodeInputConfirmClick);
                    break;
                }
                if (displayingType == OrderStep.BONUS_SELECT) {
                    footerButton.setClickListener(this::onBonusConfirmClick);
                    break;
                }
                if (displayingType == OrderStep.ADDING_ENTRANCE) {
                    footerButton.setClickListener(this::onAddingEntranceConfirmClick);
                    break;
                }
                if (displayingType == OrderStep.INVOICE_AMOUNT) {
                    footerButton.setClickListener(this::onInvoiceClick);
                    break;
                }
                if (displayingType == OrderStep.AUCTION) {
                    footerButton.setClickListener(this::onAuctionEventClick);
                    break;
                }
                if (displayingType == OrderStep.PARTNER) {
                    footerButton.setClickListener(this::onPartnerConfirmClick);
                    break;
                }
                // Any other step: order creation when the address is acceptable, no handler
                // otherwise.
                boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
                if (!addressAcceptable) {
                    footerButton.setClickListener(null);
                } else {
                    footerButton.setClickListener(getCreateOrderClickListener());
                }
                break;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Display steps are matched by their enum ordinal here.
                switch (displayingType.ordinal()) {
                    // Handled ordinals: 1 lists crew groups, 21 returns to the start, 0, 9 and 10
                    // go to the request step, 11 confirms the comment, 6 handles special cars, 7
                    // creates the order, 8 confirms a selection, 12 adds transport and 30 handles
                    // the request. Any other ordinal leaves the previous handler in place.
                    case 1:
                        footerButton.setClickListener(this::onCrewSelectionClick);
                        break;
                    case 21:
                        footerButton.setClickListener(this::onNothingSelectedClick);
                        break;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(v -> onJaldaToClick(manager, v));
                        break;
                    case 11:
                        footerButton.setClickListener(this::onJaldaToConfirmClick);
                        break;
                    case 6:
                        footerButton.setClickListener(v -> onSpecialCarsClick(manager, orderFacade, v));
                        break;
                    case 7:
                        footerButton.setClickListener(v -> onJaldaToSetupClick(manager, orderFacade, v));
                        break;
                    case 8:
                        footerButton.setClickListener(v -> onJaldaToSelectClick(manager, v));
                        break;
                    case 12:
                        footerButton.setClickListener(v -> onJaldaToAddClick(manager, v));
                        break;
                    case 30:
                        footerButton.setClickListener(v -> onJaldaToRequestClick(manager, v));
                        break;
                    default:
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Without a listener order actions count as allowed; with one the host decides.
     */
    private boolean isOrderActionAllowed() {
        if (listener != null)
            return listener.isOrderEnabled();
        return true;
    }

    /**
     * Separators are found after the subscriptions are made; the stream handlers run in later
     * main-loop messages, by which time these fields are set.
     */
    private void initSeparators() {
        tabsSeparator = findViewById(R.id.tabs_large_separator);
        bottomSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Auction footer in fast and final modes: confirms with the host and always logs the price
     * change event.
     */
    private void onAuctionEventClick(View view) {
        if (listener != null)
            listener.onAuctionConfirmed();

        notifyAuctionPriceChanged();
    }

    /**
     * A touch switches to pan mode. Every text change, typed or set by updateCommentField, is
     * written to OrderFacade as a String; the before and after callbacks do nothing.
     */
    private void bindCommentListeners() {
        commentEdit.setOnTouchListener(this::onCommentTouch);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                OrderFacade.getInstance().setComment(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Enters special transport mode and keeps the step only when its ordinal is one the special
     * transport footer handles, the same set as in updateFooterButtonListener except 0; any other
     * step becomes NOTHING_SELECTED.
     */
    private void switchToJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (displayingType != null) {
            // Steps kept in special transport mode, matched by enum ordinal.
            switch (displayingType.ordinal()) {
                case 1:
                case 21:
                case 9:
                case 10:
                case 11:
                case 6:
                case 7:
                case 8:
                case 12:
                case 30:
                    break;
                default:
                    setDisplayingType(OrderStep.NOTHING_SELECTED);
            }
        }
    }

    /**
     * Partner confirm in fast and final modes. With a partner site link the host is told a crew
     * type was chosen. Without one the tap only rebinds the footer to order creation, or removes
     * its handler for an unacceptable address, so it is a later tap that acts. Both ways the crew
     * class and partner-site events are logged.
     */
    private void onPartnerConfirmClick(View view) {
        if (isPartnerSiteLinkAvailable()) {
            if (listener != null)
                listener.onCrewTypeChosen();
        } else {
            boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
            if (!addressAcceptable) {
                footerButton.setClickListener(null);
            } else {
                footerButton.setClickListener(getCreateOrderClickListener());
            }
        }
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        int crewTypeId = crewType == null ? 0 : crewType.getCrewTypeId();

        Analytics.getInstance().logCarClass(crewTypeId);
        sendPartnerSiteOpened(crewTypeId);
    }

    /**
     * Subscribes the panel to its data sources, each delivering on the main thread with errors
     * logged. The crew type cache emits untyped values, hence the casts. Client data is subscribed
     * on the io scheduler; each client first disables crew type selection, then reloads crew
     * types, and a stream error re-enables selection.
     */
    private void subscribeToData() {
        subscriptions.add(CrewTypeRepository.getInstance().getPrimaryCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> onCrewTypesChanged((ListCrewTypes) crewTypes), error -> logCrewTypesError((Throwable) error)));
        subscriptions.add(RequirementsManager.getInstance().requirementsObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requirements -> onRequirementsChanged(requirements), error -> logRequirementsError(error)));
        subscriptions.add(ConfigStore.getInstance().customizationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customization -> onCustomizationChanged(customization), error -> logCustomizationError(error)));
        subscriptions.add(ApplicationProvider.getInstance().getReadySubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flag -> onPaymentFlagChanged(flag), error -> logFlagError(error)));
        subscriptions.add(ApplicationProvider.getInstance().getFirstRunSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flag -> onRequirementsFlagChanged(flag), error -> logAvailabilityError(error)));
        subscriptions.add(ClientInfoRepository.getInstance().getClientStore()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(clientInfo -> onClientInfoChanged(clientInfo))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientInfo -> handleCrewTypeChange(clientInfo), error -> onCrewTypesLoadError(error)));
    }

    /**
     * Sets the payment title, not the subtitle: only when more than cash is possible and the step
     * is not address editing, comment, phone or special transport adding.
     */
    private void setCacheLessPaymentOptionSubtitle(String message) {
        if (PaymentManager.getInstance().isNotCashOnly() &&
                displayingType != OrderStep.EDITING_ALL_ADDRESS &&
                displayingType != OrderStep.ADDING_COMMENT &&
                displayingType != OrderStep.ADDING_PHONE &&
                displayingType != OrderStep.ADDING_SPECIAL_TRANSPORT) {
            paymentTypeText.setVisibility(VISIBLE);
            paymentTypeText.setText(message);
        }
    }

    /**
     * Forwards to the host; before setListener the call is dropped.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null)
            listener.setCrewTypesSelectionEnabled(enabled);
    }

    private void setCurrentAppMode(AppMode appMode) {
        currentAppMode = appMode;
    }

    /**
     * Sizes the payment icon: the gPay option scales both sides by 1.55 and uses its own top
     * margin, others use 1.0 and the medium margin. Height comes from payment_item_height_small
     * and width from icon_size: with 40 and 24 px, gPay gives 62 and 37 (37.2 truncated). Only
     * paymentIcon's params change; the background view is only asked to lay out again.
     */
    private void setImageLayout(boolean isGooglePay) {
        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) paymentIcon.getLayoutParams();
        final float googlePayCoefficient = 1.55f;
        float heightCoefficient = isGooglePay ? googlePayCoefficient : 1.0f;
        float widthCoefficient = isGooglePay ? googlePayCoefficient : 1.0f;
        imageParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * heightCoefficient);
        imageParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * widthCoefficient);
        if (isGooglePay) {
            imageParams.topMargin = (int) getResources().getDimension(R.dimen.payment_icon_top_margin);
        } else {
            imageParams.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        }
        paymentIcon.setLayoutParams(imageParams);
        paymentIcon.requestLayout();
        paymentIconBackground.requestLayout();
    }

    /**
     * Tints the payment icon grey or accent only for the cash and cashless options, so card icons
     * keep their own colours; a disabled tab gets a null click listener. The payment type must not
     * be null for the String switch.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        int color = getTabTintColor(enabled);
        String paymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        switch (paymentType) {
            case "cashless":
            case "cashless_n_cash":
            case "cash":
                BitmapUtils.setTint(paymentIcon, color);
                break;
        }
        View.OnClickListener listener = enabled ? createPaymentOptionsClickListener() : null;
        paymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * Requirements tab: tint and click listener follow enabled, and a disabled tab ignores taps.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        int color = getTabTintColor(enabled);
        BitmapUtils.setTint(requirementsIcon, color);
        View.OnClickListener listener = enabled ? createRequirementsClickListener() : null;
        requirementsTab.setOnClickListener(listener);
    }

    /**
     * Derives the mode from customization and order kind. No customization gives unspecified. Taxi
     * mode with full mode available maps start, payment, requirements, crew type and address
     * editing steps to the middle screen, pre-order time and crew selection to the final screen;
     * other steps keep the previous mode. Taxi mode without full mode gives the final screen, fast
     * mode gives fast, and neither keeps the previous mode.
     */
    private void updateCurrentMode() {
        Customization customization = ConfigStore.getInstance().getCustomization();
        if (customization == null) {
            setCurrentAppMode(AppMode.APP_IN_UNSPECIFIED_MODE);
        } else {
            if (OrderFacade.getInstance().isTaxiMode()) {
                if (OrderFacade.getInstance().isFullModeAvailable()) {
                    switch (displayingType) {
                        case NOTHING_SELECTED:
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                        case SELECTING_CREW_TYPE:
                        case EDITING_ALL_ADDRESS: {
                            setCurrentAppMode(AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN);
                            break;
                        }
                        case SELECTING_PRE_ORDER_TIME:
                        case SELECTING_CREW: {
                            setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                            break;
                        }
                    }
                } else {
                    setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                }
            } else if (OrderFacade.getInstance().isFastMode()) {
                setCurrentAppMode(AppMode.APP_IN_FAST_MODE);
            }
        }
    }

    /**
     * Crew selection footer in special transport: opens the group list.
     */
    private void onCrewSelectionClick(View view) {
        if (listener != null) listener.showCrewGroupList();
    }

    /**
     * Initial tab listeners, replaced by the disabled state set later in initLayout.
     */
    private void bindTabListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentOptionsClickListener());
        requirementsTab.setOnClickListener(createRequirementsClickListener());
    }

    /**
     * Footer views: the two controls, the guideline, the container and the spacer used by later
     * init steps.
     */
    private void initFooterViews() {
        additionalButtons = findViewById(R.id.additional_buttons);
        auctionControl = findViewById(R.id.footer_auction);
        combinedControl = findViewById(R.id.footer_combined);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
        buttonContainer = findViewById(R.id.footer_button_container);
        spacer = findViewById(R.id.spacer);
    }

    /**
     * Request-step entry in special transport: after the phone check, and only while the manager
     * is active, logs the next-button event, moves to the request step and tells the host.
     */
    private void onJaldaToClick(JaldaToOrderManager manager, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        } else if (manager.isActive()) {
            notifyNextButtonClick();
            setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);

            if (listener != null)
                listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        }
    }

    /**
     * Comment confirm in special transport, after the phone check.
     */
    private void onJaldaToConfirmClick(View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        } else {
            if (listener != null)
                listener.onCommentConfirmed();
        }
    }

    /**
     * Special cars step. A ready bundle with valid host input is applied and the manager's cache
     * cleared. Otherwise, with valid input and an active manager: a bundle that allows manual
     * selection or has items moves to choosing transport, one with neither creates the order at
     * once (progress on, draft reset), and no bundle also moves to choosing. The footer label for
     * this step in updateFooterButton follows the same split.
     */
    private void onSpecialCarsClick(JaldaToOrderManager manager, OrderFacade orderFacade, View view) {
        if (!AuthManager.getInstance().hasPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        } else if (manager.isBundleReadyToCreate()
                && listener != null
                && listener.isJaldaToInputValid()) {
            listener.applyJaldaToBundle();
            JaldaToOrderManager.getInstance().clearCache();
        } else if (listener != null
                && listener.isJaldaToInputValid()
                && manager.isActive()) {
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();
            if (bundle != null) {
                if (bundle.isCanUseManualSelectMode() || !bundle.getTransportItems().isEmpty()) {
                    notifyNextButtonClick();

                    setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    if (listener != null)
                        listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                } else {
                    footerButton.setInProgress(true);
                    orderFacade.resetDraftOrder();
                    listener.createJaldaToOrder();
                }
            } else {
                notifyNextButtonClick();

                setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                if (listener != null)
                    listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Shows or hides the payment tab and its subtitle together, from isPaymentBlockVisible.
     */
    private void updatePaymentGroups() {
        if (isPaymentBlockVisible()) {
            paymentOptionsGroup.setVisibility(View.VISIBLE);
            paymentTypeSubtitle.setVisibility(VISIBLE);
        } else {
            paymentOptionsGroup.setVisibility(INVISIBLE);
            paymentTypeSubtitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fade-in completion for the auction control: full alpha and idle again.
     */
    private void resetAuctionAlpha() {
        auctionControl.setAlpha(1f);
        animationIdle = true;
    }

    /**
     * Create step in special transport: progress shows as soon as the manager is active, while the
     * draft reset and order creation need a listener.
     */
    private void onJaldaToSetupClick(JaldaToOrderManager manager, OrderFacade orderFacade, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        } else if (manager.isActive()) {
            footerButton.setInProgress(true);

            if (listener != null) {
                orderFacade.resetDraftOrder();
                listener.createJaldaToOrder();
            }
        }
    }

    private void resetCombinedAlpha() {
        combinedControl.setAlpha(1f);
        animationIdle = true;
    }

    /**
     * Confirms a selection: the step changes while the manager is active; marking the order
     * created and the host calls need a listener.
     */
    private void onJaldaToSelectClick(JaldaToOrderManager manager, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        } else if (manager.isActive()) {
            setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                manager.setOrderCreated(true);
                listener.onJaldaToSelectionConfirmed();

                listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Fade-out completion for the auction control: hides it, restores alpha and marks animations
     * idle.
     */
    private void hideAuctionAndAnimate() {
        auctionControl.setVisibility(GONE);
        auctionControl.setAlpha(1f);
        animationIdle = true;
    }

    /**
     * Adds transport: the step changes while the manager is active; host confirmation and step
     * selection need a listener.
     */
    private void onJaldaToAddClick(JaldaToOrderManager manager, View v) {
        if (!AuthManager.getInstance().hasPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        } else if (manager.isActive()) {
            setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                listener.onAddJaldaToConfirmed();

                listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Asks the host for crew selection when full mode or a destination is available.
     */
    private void requestCrewListIfNeeded() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (listener != null && (orderFacade.isFullModeAvailable() || orderFacade.isDestinationEnabled())) {
            listener.openCrewSelection();
        }
    }

    /**
     * Lets the host end a busy state set by markAnimationBusy.
     */
    public void markAnimationIdle() {
        animationIdle = true;
    }

    /**
     * Sets the footer label and states. Checks run in order and each early return skips the rest:
     * no phone (except on partner steps) shows the sign-in prompt; an unacceptable address shows
     * an error, enabled only on the bonus and code steps; an order not allowed disables the button
     * with the invoice label. Then the mode picks the label, with the old-price line cleared
     * first.
     */
    void updateFooterButton() {
        if (!AuthManager.getInstance().hasPhone() && displayingType != OrderStep.PARTNER && displayingType != OrderStep.FRAME_PARTNER) {
            footerButton.setErrorState(true);
            footerButton.setTextFromResource(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        boolean addressAcceptable = TaxiCompanyRepository.getInstance().checkAddressForOrder(OrderFacade.getInstance().getDepartureAddress(), LocationProvider.getInstance().getLastLocation(), GpsSettings.getInstance().isGpsEnabled(), GpsSettings.getInstance().getLocationTimeoutSeconds() * 1_000);
        if (!addressAcceptable) {
            footerButton.setErrorState(true);
            footerButton.setEnabled(displayingType == OrderStep.BONUS_SELECT || displayingType == OrderStep.CODE_INPUT);
            // With the address out of range, an orderable crew type on the start step still shows
            // the order or offer label over the error state; any other case gets the not-in-radius
            // text.
            if (canOrderCrewType(CrewTypeRepository.getInstance().getCurrentCrewType()) && displayingType == OrderStep.NOTHING_SELECTED) {
                if (isOfferMode())
                    footerButton.setText(R.string.offer_dialog_negative);
                else
                    footerButton.setText(R.string.create_order_btn_text);
            } else {
                footerButton.setTextFromResource(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            }

            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        if (!isOrderActionAllowed()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        footerButton.setWithoutDiscountPrice(null);

        CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();

        boolean auctionCallAllowed = isAuctionCallAllowed();
        switch (currentAppMode) {
            // Middle screen: enabled follows isAuctionCallAllowed, and progress is cleared on
            // every step but the auction, where it is left as it is.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                footerButton.setEnabled(auctionCallAllowed);
                if (displayingType != OrderStep.AUCTION)
                    footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // Once the order limit is reached, the button becomes the "my orders" entry.
                if (orderFacade.getOrdersCount() >= orderFacade.getOrdersLimit() || (!orderFacade.isOrderEditable() && orderFacade.getOrdersCount() == 1)) {
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                    return;
                }
                // Display steps are matched by their enum ordinal here.
                switch (displayingType.ordinal()) {
                    // Ordinals 1 and 27: a partner group with no crew type chosen in taxi mode
                    // shows next; an open selector shows the close label; otherwise the
                    // select-group label.
                    case 1:
                    case 27:
                        if (orderFacade.isTaxiMode() && !crewTypeRepository.isCrewTypeSelected() && crewTypeRepository.isPartnerGroup()) {
                            footerButton.setText(R.string.button_next);
                        } else if (listener != null && listener.isCrewGroupSelectorOpen()) {
                            footerButton.setText(R.string.user_photo_select_dialog_negative);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    // Ordinals 2 to 4 check payment first: when the client cannot pay and QR is
                    // off, the error and no-payments text win; else FooterButtonTexts fills the
                    // next-step label.
                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
                        if (!PaymentManager.getInstance().canPay(client) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                            footerButton.setErrorState(true);
                            if (canOrderCrewType(CrewTypeRepository.getInstance().getCurrentCrewType()) && displayingType == OrderStep.NOTHING_SELECTED) {
                                if (isOfferMode()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                footerButton.setTextFromResource(null, R.string.no_payments_available,
                                        FooterButtonView.TextLayoutType.DOUBLE_LINE);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        }
                        FooterButtonTexts.applyNextFooter(footerButton, displayingType, getContext());
                        break;
                    }
                    // Several ordinals share the confirm label and show no struck price.
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                    case 25:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    // Ordinal 17 sets the site label only when a partner link exists; otherwise
                    // the previous label stays.
                    case 17:
                        if (isPartnerSiteLinkAvailable()) {
                            footerButton.setText(R.string.btm_to_site_txt);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    case 19:
                    case 20:
                        FooterButtonTexts.applyBonusFooter(footerButton, displayingType);
                        break;
                    // Ordinal 0: an available auction order shows next, with the price line
                    // already cleared above; otherwise the next-step label is computed and the old
                    // price cleared.
                    case 0:
                        if (isAuctionOrderAvailable()) {
                            footerButton.setText(R.string.button_next);
                            break;
                        }
                        FooterButtonTexts.applyNextFooter(footerButton, displayingType, getContext());
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    case 16:
                        if (isOfferMode()) {
                            footerButton.setText(R.string.offer_dialog_negative);
                        } else {
                            footerButton.setText(R.string.create_order_btn_text);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    case 23:
                        footerButton.setText(R.string.request_invoice_btn_text);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Fast and final modes check payment before the order limit, the reverse of the middle
            // screen, so a client who cannot pay sees the no-payments error even at the limit.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(auctionCallAllowed);
                if (displayingType != OrderStep.AUCTION)
                    footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
                if (!PaymentManager.getInstance().canPay(client) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                    footerButton.setErrorState(true);
                    footerButton.setTextFromResource(null, R.string.no_payments_available,
                            FooterButtonView.TextLayoutType.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                if (orderFacade.getOrdersCount() >= orderFacade.getOrdersLimit() || (!orderFacade.isOrderEditable() && orderFacade.getOrdersCount() == 1)) {
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                    return;
                }
                // Display steps are matched by their enum ordinal here.
                switch (displayingType.ordinal()) {
                    // Ordinals 1, 22 and 27: close or select-group label depending on whether the
                    // selector is open.
                    case 1:
                    case 22:
                    case 27:
                        if (listener != null && listener.isCrewGroupSelectorOpen()) {
                            footerButton.setText(R.string.user_photo_select_dialog_negative);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    // Ordinals 2 to 4 use the order footer here rather than the next-step footer.
                    case 2:
                    case 3:
                    case 4:
                        FooterButtonTexts.applyOrderFooter(footerButton, displayingType, getContext());
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                    case 25:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    case 17:
                        if (isPartnerSiteLinkAvailable()) {
                            footerButton.setText(R.string.btm_to_site_txt);
                        }
                        break;
                    case 19:
                    case 20:
                        FooterButtonTexts.applyBonusFooter(footerButton, displayingType);
                        break;
                    // Ordinal 0: with an auction order available, hidden crew types get the
                    // two-line offer label, others the order label. Without an auction, combined
                    // orders show their own label and other cases go to the order footer.
                    case 0:
                        if (isAuctionOrderAvailable()) {
                            if (crewTypeRepository.hasHiddenCrewTypes()) {
                                footerButton.setTextWithType(R.string.offer_dialog_negative_line_break, FooterButtonView.TextLayoutType.SHORT_DOUBLE_LINE);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            break;
                        }
                        if (crewTypeRepository.isCombinedOrdersEnabled()) {
                            footerButton.setText(R.string.combined_footer_button_text);
                        } else {
                            FooterButtonTexts.applyOrderFooter(footerButton, displayingType, getContext());
                        }
                        break;
                    case 16:
                        if (isOfferMode()) {
                            footerButton.setText(R.string.offer_dialog_negative);
                        } else {
                            footerButton.setText(R.string.create_order_btn_text);
                        }
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    case 23:
                        footerButton.setText(R.string.request_invoice_btn_text);
                        footerButton.setWithoutDiscountPrice(null);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Special transport always enables the button and clears progress, error and old price
            // before choosing its label.
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);
                // Display steps are matched by their enum ordinal here.
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        break;
                    // Ordinal 6 follows onSpecialCarsClick: a bundle with neither manual selection
                    // nor items shows the create label; with no bundle, a ready one shows one of
                    // two labels by availability; otherwise next.
                    case 6: {
                        CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();
                        if (bundle != null) {
                            if (!bundle.isCanUseManualSelectMode() && bundle.getTransportItems().isEmpty()) {
                                footerButton.setText(R.string.special_transport_create_order);
                            } else {
                                footerButton.setText(R.string.button_next);
                            }
                        } else {
                            if (JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
                                if (JaldaToOrderManager.getInstance().isAvailableForOrder()) {
                                    footerButton.setText(R.string.simple_bundle_options_btn_text);
                                } else {
                                    footerButton.setText(R.string.special_transport_create_order);
                                }
                            } else {
                                footerButton.setText(R.string.button_next);
                            }
                        }
                        break;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                    case 30:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Unspecified mode: enabled, with the find-crew label.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes whichever footer control is visible.
     */
    public void refreshOpenControls() {
        if (auctionControl != null && auctionControl.getVisibility() == VISIBLE)
            auctionControl.refreshState();
        if (combinedControl != null && combinedControl.getVisibility() == VISIBLE)
            combinedControl.refreshState();
    }

    /**
     * clear disposes the current subscriptions but keeps the container usable; isDisposed only
     * turns true after dispose, so this guard passes after earlier clears.
     */
    public void disposeSubscriptions() {
        if (!subscriptions.isDisposed()) {
            subscriptions.clear();
        }
    }

    /**
     * Re-applies the bonus label for the current step without a full refresh.
     */
    public void updateBonusFooter() {
        FooterButtonTexts.applyBonusFooter(footerButton, displayingType);
    }

    /**
     * Blocks updateFooterAnimation until markAnimationIdle or a fade completion.
     */
    public void markAnimationBusy() {
        animationIdle = false;
    }

    /**
     * Switches the button container and spacer between the pre-screen colour and the normal panel
     * colour.
     */
    public void setPreScreenBackground(boolean useAnimationBackgroundColor) {
        if (useAnimationBackgroundColor) {
            buttonContainer.setBackgroundResource(R.color.pre_screen_open_departure_color);
            spacer.setBackgroundResource(R.color.pre_screen_open_departure_color);
        } else {
            buttonContainer.setBackgroundResource(R.color.tabs_and_button_back_color);
            spacer.setBackgroundResource(R.color.tabs_and_button_back_color);
        }
    }

    /**
     * Logs the next-button event with an empty bundle.
     */
    public void notifyNextButtonClick() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEventWithParams("on_next_btn_click", bundle);
    }

    /**
     * Alpha is zeroed first so the fade starts from transparent; the view is made visible right
     * after the fade is started.
     */
    void fadeInBottomSeparator() {
        bottomSeparator.setAlpha(0f);
        ViewLayoutUtils.fadeIn(bottomSeparator);
        bottomSeparator.setVisibility(VISIBLE);
    }

    /**
     * Analytics for finishing the bonus and code steps, each with an empty bundle.
     */
    public void notifyBonusDone() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEventWithParams("on_bonus_done", bundle);
    }

    public void notifyCodeDone() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEventWithParams("on_code_done", params);
    }

    /**
     * The argument is inverted: showCostProgress passes false, which turns progress on, and
     * hideCostProgress passes true, which turns it off and rebinds the footer.
     */
    public void setFooterProgress(boolean active) {
        // While an order is being placed, the progress state is left alone, unless another order
        // is being made beside it (New order). Passing true also rebinds the footer listener, so
        // the action matches the current state.
        if (!OrderFacade.getInstance().isOrderInProgress() || OrderFacade.getInstance().isOrderEditable())
            footerButton.setInProgress(!active);

        if (active) updateFooterButtonListener();
    }

    /**
     * On resume: nothing while special transport is active or when there is neither a departure
     * address nor order data. The footer label updates only once the view is ready; the control
     * animation and open controls update either way.
     */
    public void refreshOnResume() {
        if (JaldaToOrderManager.getInstance().isActive())
            return;

        if (OrderFacade.getInstance().getDepartureAddress() == null &&
                !OrderFacade.getInstance().hasOrderData())
            return;

        if (isViewReady()) {
            updateFooterButton();
        }
        updateFooterAnimation();
        refreshOpenControls();
    }

    /**
     * Annotated non-null; the row is looked up during construction.
     */
    @NonNull
    public View getAdditionalGroup() {
        return additionalButtons;
    }

    /**
     * View getters for the host; each returns the field found in initLayout.
     */
    public View getAuctionControlButton() {
        return auctionControl;
    }

    public View getBottomSeparator() {
        return bottomSeparator;
    }

    public View getButtonContainer() {
        return buttonContainer;
    }

    /**
     * 0 while special transport is active, else the measured row height, itself 0 until measured.
     */
    public int getButtonsViewHeight() {
        if (!JaldaToOrderManager.getInstance().isActive())
            return buttonsViewHeight;

        return 0;
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * 0 while special transport is active; else the measured rest plus the corner radius, e.g. 280
     * + 16 = 296 px.
     */
    public int getWithoutButtonsViewHeight() {
        if (!JaldaToOrderManager.getInstance().isActive())
            return withoutButtonsViewHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);

        return 0;
    }

    /**
     * Drops every cached icon, this class's fields and the inherited card bitmaps and drawables;
     * the null checks in updatePaymentSection then rebuild card icons on the next pass.
     */
    @Override
    public void clearIconCache() {
        cachedGooglePayBack = null;
        cachedCashIcon = null;
        cachedCashIconBack = null;
        cachedRequirementsPreIcon = null;
        cachedRequirementsPreIconBack = null;
        cachedRequirementsIcon = null;
        cachedRequirementsIconBack = null;
        cachedNoPayments = null;
        cachedNoPaymentsBack = null;
        cachedCashBonus = null;
        cachedCashBonusBack = null;
        cachedQrBonus = null;
        cachedQrBonusBack = null;
        cachedQr = null;
        rootBitmap = null;
        topIcon = null;
        topIconBack = null;
        topBitmap = null;
        bottomIcon = null;
        bottomIconBack = null;
        bottomBitmap = null;
        sideIcon = null;
        sideIconBack = null;
        sideBitmap = null;
        extraIcon = null;
        extraIconBack = null;
        cachedQrBack = null;
        cachedBankCardBonus = null;
        cachedVisaBack = null;
        cachedBankCardBonusBack = null;
        cachedMastercardBack = null;
        cachedSberPayBack = null;
        cachedSbpBack = null;
        cachedBackCard = null;
        cachedBankCardBack = null;
    }

    /**
     * Hides the auction control at once, without a fade, puts the guideline at 0 and gives the
     * footer the normal start margin; the end margin is not touched.
     */
    public void hideAuctionControl() {
        ConstraintLayout.LayoutParams buttonsGuidelineLayoutParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        auctionControl.setVisibility(GONE);
        if (buttonsGuidelineLayoutParams != null)
            buttonsGuidelineLayoutParams.guidePercent = 0.0f;
        buttonsGuideline.setLayoutParams(buttonsGuidelineLayoutParams);
        ViewGroup.MarginLayoutParams footerLayoutParams = (ViewGroup.MarginLayoutParams) footerButton.getLayoutParams();
        if (footerLayoutParams != null) {
            footerLayoutParams.setMarginStart((int) getContext().getResources().getDimension(R.dimen.normal_margin));
            footerButton.setLayoutParams(footerLayoutParams);
            requestLayout();
        }
    }

    /**
     * Resets the combined control only while it is shown.
     */
    public void resetCombinedControl() {
        if (combinedControl == null || combinedControl.getVisibility() != VISIBLE) return;
        combinedControl.reset();
    }

    /**
     * Central refresh. When the view is ready: decide the mode, redraw all views, set comment
     * visibility, bind the footer and animate tab colours, in that order, since each reads the
     * mode and step. Visible footer controls refresh either way, the host is asked for a new cost
     * unless the one-shot lock is set, and requirement icons reload in the background. The lock is
     * always released at the end.
     */
    public void refreshState() {
        if (isViewReady()) {
            updateAppMode();
            refreshAllViews();
            updateCommentVisibility();
            updateFooterButtonListener();
            updateTabsColors();
        }
        if (auctionControl != null && auctionControl.getVisibility() == VISIBLE)
            auctionControl.refreshState();
        if (combinedControl != null && combinedControl.getVisibility() == VISIBLE)
            combinedControl.refreshState();
        if (listener != null && !lockRequestPreliminaryCost)
            listener.requestPreliminaryCost();
        updateRequirementsIcons();
        lockRequestPreliminaryCost = false;
    }

    /**
     * Stores the step only; callers refresh afterwards.
     */
    public void setDisplayingType(OrderStep displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Enabled flag only; label and handler stay as they are.
     */
    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    /**
     * Set after construction; callbacks attempted earlier were dropped.
     */
    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Skips the cost request on the next refreshState only.
     */
    public void setLockRequestPreliminaryCost(boolean lockRequestPreliminaryCost) {
        this.lockRequestPreliminaryCost = lockRequestPreliminaryCost;
    }

    /**
     * Consumed by the next applyModeLayout that acts on it.
     */
    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Direct control of the add-tech button; the next applyModeLayout may hide it again.
     */
    public void setAddTechVisible(boolean visible) {
        addTechButton.setVisibility(visible ? View.VISIBLE : GONE);
    }

    /**
     * An auction needs a loaded client and a crew type that both allow it, and no available
     * combined order, so the two footer controls never both qualify.
     */
    public boolean isAuctionAvailable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return false;
        if (!clientInfo.canUseAuctionOrders()) return false;

        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        return crewType != null && crewType.canUseAuctionOrders() && !isCombinedOrderAvailable();
    }

    /**
     * For a partner-site order the selected crew type is checked first; when it lacks group
     * properties the current crew type is checked. A non-empty link gives true; no type with
     * properties gives false.
     */
    public boolean isPartnerSiteLinkAvailable() {
        if (OrderFacade.getInstance().isPartnerSiteOrder()) {
            CrewType crewTypeSelected = CrewTypeRepository.getInstance().getSelectedCrewType();
            if (crewTypeSelected != null && crewTypeSelected.getCrewGroupProperties() != null) {
                return !TextUtils.isEmpty(crewTypeSelected.getLinkToPartnerSite());
            }
        }
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (crewType != null && crewType.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(crewType.getLinkToPartnerSite());
        }
        return false;
    }

    /**
     * A combined order needs client and crew type flags and a combined cost above 0 from the
     * preliminary info: a cost of 0, or no preliminary info, gives false.
     */
    public boolean isCombinedOrderAvailable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return false;
        if (!clientInfo.isUseCombinedOrders()) return false;

        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        OrderPreliminaryInfo.Cost cost = preliminaryInfo != null ? preliminaryInfo.getCostForCrewGroup(crewType) : null;
        return crewType != null && crewType.isUseCombinedOrders() && cost != null && cost.getCombinedOrderCost() > 0;
    }

    /**
     * GONE when hidden, so the separator's space collapses.
     */
    void setBottomSeparatorVisible(boolean visible) {
        bottomSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Updates the shown combined control; resetCombinedControl resets it instead.
     */
    public void refreshCombinedControl() {
        if (combinedControl == null || combinedControl.getVisibility() != VISIBLE) return;
        combinedControl.refresh();
    }

    /**
     * Stores the toggle in the repository and refreshes, so footer labels and handlers that read
     * isCombinedOrdersEnabled change with it.
     */
    @Override
    public void onCombinedOptionChanged(boolean combinedOrder) {
        CrewTypeRepository.getInstance().setCombinedOrdersEnabled(combinedOrder);
        refreshState();
    }

    /**
     * The busy state passes straight to the footer and is skipped before the footer exists.
     */
    public void setFooterBusy(boolean busy) {
        if (footerButton != null) {
            footerButton.setBusyState(busy);
        }
    }

    // The names the bottom panel calls these by.
    public void setOrderButtonEnabled(boolean enabled) {
        setFooterButtonState(enabled);
    }

    /**
     * false turns the footer progress on (see setFooterProgress).
     */
    public void showCostProgress() {
        setFooterProgress(false);
    }

    /**
     * true turns the footer progress off and rebinds the footer.
     */
    public void hideCostProgress() {
        setFooterProgress(true);
    }

    public void clearCaches() {
        clearIconCache();
    }

    public void updateTabs() {
        updateTabsColors();
    }

    public void updateFooter() {
        updateFooterButtonListener();
    }

    public void updateFooterText() {
        updateFooterButton();
    }

    /**
     * Same as refreshState.
     */
    public void onUpdate() {
        refreshState();
    }

    /** Tabs: 0 is requirements, 1 is payment options, 2 is pre-order; the open tab is drawn as such. */
    public void setSelectedTab(int index) {
        // Any index other than 0 or 1 opens the pre-order step, e.g. 5. Only tab colours update;
        // the footer label and handler wait for the next refresh.
        setDisplayingType(index == 0 ? OrderStep.SELECTING_REQUIREMENTS
                : index == 1 ? OrderStep.SELECTING_PAYMENT_OPTIONS : OrderStep.SELECTING_PRE_ORDER_TIME);
        updateTabsColors();
    }

    public void setButtonsVisible(boolean visible) {
        buttonContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    // Special transport screens lay the panel out in the special transport mode.
    public void setAdditionalMode(boolean additional) {
        // Mode then layout only; footer and tab listeners are not rebuilt here.
        if (additional) {
            switchToJaldaToMode();
        } else {
            updateCurrentMode();
        }
        applyModeLayout();
    }

    /** The footer button back to its plain, idle state for the current step. */
    public void resetButtons() {
        // Clears the error, then the busy state, then recomputes the label, which may set the
        // error again.
        footerButton.setErrorState(false);
        setFooterBusy(false);
        updateFooterButton();
    }

    public void setButtonsEnabled(boolean enabled) {
        setFooterButtonState(enabled);
    }

    public void setSeparatorShown(boolean shown) {
        tabsSeparator.setVisibility(shown ? VISIBLE : INVISIBLE);
    }

    // Step-by-step mode: the panel moved to the next step, the footer follows it.
    public void openNextPage() {
        // Logs the event first, then refreshes the whole panel.
        notifyNextButtonClick();
        refreshState();
    }

    /**
     * Shows the buttons row with a fade.
     */
    public void showEntranceHint() {
        additionalButtons.setVisibility(VISIBLE);
        ViewLayoutUtils.fadeIn(additionalButtons);
    }

    /**
     * Visibilities first, then the guideline.
     */
    public void refreshLayout() {
        applyModeLayout();
        updateButtonsGuideline();
    }

    /**
     * Derives the mode without the special transport check, then lays out.
     */
    public void prepareClassicLayout() {
        updateCurrentMode();
        refreshLayout();
    }

    // The footer's text and its action follow the step shown (updateFooterButtonListener sets both).
    public void updateButtons(boolean animate) {
        // The handler and label always update; the footer control animation only on request.
        updateFooterButtonListener();
        if (animate) {
            updateFooterAnimation();
        }
    }

    public void setEditingMode(boolean editing) {
        // Editing shows address editing and leaving it returns to the start; a full refresh
        // follows.
        setDisplayingType(editing ? OrderStep.EDITING_ALL_ADDRESS : OrderStep.NOTHING_SELECTED);
        refreshState();
    }

    public void setDepartureHighlight(boolean highlight) {
        // Same as setPreScreenBackground.
        setPreScreenBackground(highlight);
    }

    public void resetOrderPanel() {
        // The combined control is reset before refreshState, which may start fading it out, since
        // the reset only acts while it is visible.
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        resetCombinedControl();
        refreshState();
    }

    public void resetContent() {
        // Redraws views for the start step without recomputing the mode or rebinding the footer.
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        refreshAllViews();
    }

    public void onPromoBackClick() {
        // Back from promo or bonus: only the label returns to the start step; the click handler
        // stays until the next rebind.
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        updateFooterButton();
    }

    public void onBonusBackClick() {
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        updateFooterButton();
    }

    public void onButtonsShown() {
        // Shows the buttons and marks animations idle.
        setButtonsVisible(true);
        markAnimationIdle();
    }

    private boolean isBonusPaymentActive() {
        // Bonus state as reported by the inherited hasBonusPayment.
        return hasBonusPayment();
    }

    // A family member's account (not the account's owner).
    private boolean isFamilyAccount() {
        return isFamilyAccountSimple();
    }

    // The crew type may be ordered from the main screen: a visible type, and a special transport
    // type only while special transport can be ordered.
    private boolean canOrderCrewType(CrewType crewType) {
        return crewType != null && !crewType.isHidden()
                && (!crewType.isJaldaTo() || JaldaToOrderManager.getInstance().isJaldaToAvailable());
    }

    /**
     * Host side of the panel: navigation, order creation and state queries the panel hands to its
     * owner.
     */
    public interface MainMenuListener {
        void createJaldaToOrder();

        void showCrewGroupDetails();

        void showCrewGroupList();

        void prepareJaldaToRequest();

        void onPhoneConfirmed();

        void setCrewTypesSelectionEnabled(boolean enabled);

        void openOrderCreation();

        void openAuctionPrice();

        void onAuctionConfirmed();

        /**
         * Checked before applying a special transport bundle or moving to transport selection.
         */
        boolean isJaldaToInputValid();

        void onInvoiceConfirmed();

        void applyJaldaToBundle();

        void onBonusConfirmed();

        /**
         * Whether the crew group selector is open decides toggle actions and footer labels.
         */
        boolean isCrewGroupSelectorOpen();

        /**
         * Asked only on the auction step, to decide whether the footer is enabled.
         */
        boolean canRequestAuction();

        void onAddJaldaToConfirmed();

        void onCodeConfirmed();

        /**
         * Called after the panel has stored the new step.
         */
        void onRequestSelected(OrderStep displayingType);

        void onJaldaToSelectionConfirmed();

        void openCrewSelection();

        void openPartnerCrewSelection();

        void onCrewTypeChosen();

        void notifyPreOrderReady();

        void onCommentConfirmed();

        void animateFastMode();

        void onAddressEditConfirmed();

        /**
         * false disables the footer with the invoice label.
         */
        boolean isOrderEnabled();

        void resetDisplayingType();

        /**
         * Receives true only when both tabs are enabled.
         */
        void setPagerState(boolean b);

        void createOrder();

        /**
         * Skipped for one pass by setLockRequestPreliminaryCost.
         */
        void requestPreliminaryCost();
    }

    /**
     * Static label builders for the footer; they read the order, crew type and payment singletons
     * directly and write the result into the given button.
     */
    private static abstract class FooterButtonTexts {
        /**
         * Entry points used by the outer class; each forwards to its private builder.
         */
        static void applyBonusFooter(FooterButtonView footerButtonView, OrderStep displayingType) {
            setBonusFooterText(footerButtonView, displayingType);
        }

        static void applyOrderFooter(FooterButtonView footerButtonView, OrderStep displayingType, Context context) {
            setOrderFooterText(footerButtonView, displayingType, context);
        }

        static void applyNextFooter(FooterButtonView footerButtonView, OrderStep displayingType, Context context) {
            setNextFooterText(footerButtonView, displayingType, context);
        }

        /**
         * Price for estimate text: bonus-only orders use the auction cost, fixed routes the crew
         * cost, others the crew type's minimum; the last two are clamped at 0, e.g. -5 becomes 0.
         */
        private static double calculateFooterCost(boolean fixedRoute, CrewType crewType, OrderPreliminaryInfo.Cost crewCost) {
            OrderFacade facade = OrderFacade.getInstance();
            PaymentManager manager = PaymentManager.getInstance();

            double displayedCostForRoute;
            if (facade.isBonusOnly()) {
                displayedCostForRoute = manager.getAuctionCost();
            } else if (fixedRoute) {
                displayedCostForRoute = Math.max(crewCost.getCost(), 0.0);
            } else {
                displayedCostForRoute = Math.max(crewType.getMinCost(), 0.0);
            }
            return displayedCostForRoute;
        }

        /**
         * Bonus and code step label. Any other step, missing addresses, no crew type or a total of
         * 0 or less gives the plain confirm label. Otherwise the final price comes from auction or
         * crew pricing; the discounted price with the old one struck through shows only when
         * discounts may show, the prices differ and the type shows estimates.
         */
        private static void setBonusFooterText(FooterButtonView footerButtonView, OrderStep displayingType) {
            PaymentManager manager = PaymentManager.getInstance();
            OrderFacade orderFacade = OrderFacade.getInstance();
            if (displayingType != OrderStep.BONUS_SELECT &&
                    displayingType != OrderStep.CODE_INPUT) {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);
                footerButtonView.setWithoutDiscountPrice(null);
                return;
            }
            if (!orderFacade.hasRequiredAddresses()) {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);
                footerButtonView.setWithoutDiscountPrice(null);
                return;
            }
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (crewType == null) {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);
                footerButtonView.setWithoutDiscountPrice(null);
                return;
            }

            // With a bonus balance the auction cost is the total; else the crew group cost, which
            // is 0 without addresses or prices.
            double totalCost = MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : getCrewGroupCost();
            if (totalCost <= 0) {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);

                footerButtonView.setWithoutDiscountPrice(null);
                return;
            }
            double finalPrice;
            if (manager.isAuctionEnabled())
                finalPrice = manager.getFinalAuctionPrice(totalCost);
            else
                finalPrice = manager.getFinalPriceForCrew(totalCost, totalCost, crewType);
            // Exact comparison: any difference in the final price counts as a discount.
            boolean discountAvailable = totalCost != finalPrice;

            if (!manager.canShowDiscount() || !discountAvailable) {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);

                footerButtonView.setWithoutDiscountPrice(null);
                return;
            }
            // The "~" prefix marks an approximate price and is dropped for final estimates,
            // auctions and fixed routes. A total of 500 with a final price of 450 gives "~" before
            // the promo text for 450, and "~" before 500 on the struck line.
            String prefix = (crewType.isEstimateIsFinal() || manager.isAuctionEnabled() ||
                    orderFacade.isRouteFixed() || totalCost <= 0) ? "" : "~";
            String promoText = manager.getPromoText(finalPrice);
            promoText = String.format("%1$s%2$s", prefix, promoText);
            if (crewType.needToShowEstimate()) {
                footerButtonView.setTextFromResource(promoText, R.string.fragment_referral_code_checked_button, FooterButtonView.TextLayoutType.DOUBLE_WORD);
                String initialPriceString = String.format("%1$s%2$s", prefix, manager.getPromoText(totalCost));
                footerButtonView.setWithoutDiscountPrice(initialPriceString);
            } else {
                footerButtonView.setText(R.string.fragment_referral_code_checked_button);

                footerButtonView.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Order-mode label for the payment, requirements, pre-order and start steps. Flags are
         * read once; the chains test them in order and the first matching branch sets the label.
         * The flag names are kept as given, each bound to the OrderFacade call beside it. Other
         * steps change nothing.
         */
        private static void setOrderFooterText(FooterButtonView footerButtonView, OrderStep displayingType, Context context) {
            OrderFacade facade = OrderFacade.getInstance();
            CrewTypeRepository typeRepository = CrewTypeRepository.getInstance();
            PaymentManager manager = PaymentManager.getInstance();
            boolean addressDefined = facade.hasRequiredAddresses();
            boolean departurePointUnknown = facade.isDepartureFixed();
            boolean multipleCrewsAvailable = typeRepository.isCrewTypeSelectionAllowed(false);
            boolean singleCrew = isSingleHiddenCrew();
            boolean departurePointUnconfirmed = facade.isDepartureNotConfirmed();
            boolean interCityRoute = facade.isStopsEnabled();
            boolean addressGiven = OrderFacade.getInstance().isAdvancedMode();
            boolean accessibleDestination = facade.isMultiStop();
            boolean arrivalRequired = facade.isDestinationEnabled();
            CrewType crewType = typeRepository.getCurrentCrewType();
            AddressBeforeCreating departureAddress = facade.getDepartureAddress();
            AddressBeforeCreating arrivalAddress = facade.getDestinationAddress();
            boolean displayAuctionOffer = manager.getAuctionCostForCrew(crewType) > 0 && (facade.isOrderBlocked(crewType) || facade.isCrewLimited(crewType));
            double totalCost = manager.getAuctionCost();
            boolean bonusAvailable = totalCost > 0;
            boolean fixedRoute = OrderFacade.getInstance().isRouteFixed();
            boolean auctionAllowed = isAuctionAllowedForCrew();
            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME: {
                    // With addresses, the crew branch is picked first: a single hidden crew type,
                    // then allowed crew selection, then a type that hides estimates, then the
                    // generic chain.
                    if (addressDefined) {
                        if (singleCrew) {
                            // Both ends with coordinates and a confirmed departure give a cost
                            // estimate; a non-empty departure walks the finer checks; an empty one
                            // asks for an address. If no finer check matches while a destination
                            // is required, the label is left as it was.
                            if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !departurePointUnconfirmed) {
                                showEstimateCost(footerButtonView, context);
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && departurePointUnconfirmed) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!arrivalRequired) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (multipleCrewsAvailable) {
                            if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !departurePointUnconfirmed) {
                                showEstimateCost(footerButtonView, context);
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && departurePointUnconfirmed) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    // With no bonus cost, fixed route or auction, estimate text
                                    // treats the route as fixed when advanced mode or an auction
                                    // offer applies; any one of those three shows the real
                                    // estimate instead.
                                    if (!bonusAvailable && !fixedRoute && !auctionAllowed) {
                                        setEstimateText(footerButtonView, context, addressGiven || displayAuctionOffer);
                                    } else {
                                        showEstimateCost(footerButtonView, context);
                                    }
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven || fixedRoute || auctionAllowed);
                                } else if (!arrivalRequired) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (crewType != null && !crewType.needToShowEstimate()) {
                            // A crew type that hides estimates shows the offer or order label.
                            if (isOfferMode()) {
                                footerButtonView.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButtonView.setText(R.string.create_order_btn_text);
                            }
                        } else if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                && !departurePointUnconfirmed) {
                            showEstimateCost(footerButtonView, context);
                        } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                            if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (interCityRoute) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (departurePointUnknown && departurePointUnconfirmed) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            }
                        } else {
                            showAddressMissingMessage(footerButtonView, context);
                        }
                    } else if (singleCrew) {
                        // Without addresses, a single hidden crew type shows the estimate in
                        // advanced mode; every other case gets estimate text.
                        if (addressGiven) {
                            showEstimateCost(footerButtonView, context);
                        } else {
                            setEstimateText(footerButtonView, context, addressGiven);
                        }
                    } else {
                        setEstimateText(footerButtonView, context, addressGiven);
                    }
                    break;
                }
                // Start step: the old price line is cleared first, and delivery types go straight
                // to the order label.
                case NOTHING_SELECTED: {
                    footerButtonView.setWithoutDiscountPrice(null);
                    if (addressDefined) {
                        if (crewType != null && crewType.isDeliveryType()) {
                            if (isOfferMode()) {
                                footerButtonView.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButtonView.setText(R.string.create_order_btn_text);
                            }
                        } else if (singleCrew) {
                            if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !departurePointUnconfirmed) {
                                showEstimateCost(footerButtonView, context);
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && departurePointUnconfirmed) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!arrivalRequired) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (multipleCrewsAvailable) {
                            // Allowed crew selection on the start step shows the order or offer
                            // label, or an address prompt, instead of computing an estimate
                            // itself.
                            if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !departurePointUnconfirmed) {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    if (isOfferMode()) {
                                        footerButtonView.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                    }
                                } else if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())
                                        && !(departurePointUnknown && departurePointUnconfirmed)) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else {
                                    if (isOfferMode()) {
                                        footerButtonView.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                    }
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                && !departurePointUnconfirmed) {
                            showEstimateCost(footerButtonView, context);
                        } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                            if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (interCityRoute) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if ((departurePointUnknown && departurePointUnconfirmed)
                                    || (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress()))) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            }
                        } else {
                            showAddressMissingMessage(footerButtonView, context);
                        }
                    } else if (singleCrew) {
                        // No addresses: a single hidden crew type shows estimate text, others the
                        // order label.
                        setEstimateText(footerButtonView, context, addressGiven);
                    } else {
                        if (isOfferMode()) {
                            footerButtonView.setText(R.string.offer_dialog_negative);
                        } else {
                            footerButtonView.setText(R.string.create_order_btn_text);
                        }
                    }
                    break;
                }
                default: {

                }
            }
        }

        /**
         * Step-by-step variant of setOrderFooterText, used only in the middle screen. Crew
         * selection is allowed according to taxi mode, delivery types are handled inside the
         * selection branch, and on the start step many paths show next instead of the order label
         * while the facade needs another step.
         */
        private static void setNextFooterText(FooterButtonView footerButtonView, OrderStep displayingType, Context context) {
            OrderFacade facade = OrderFacade.getInstance();
            CrewTypeRepository typeRepository = CrewTypeRepository.getInstance();
            PaymentManager manager = PaymentManager.getInstance();
            boolean addressDefined = facade.hasRequiredAddresses();
            boolean departurePointUnknown = facade.isDepartureFixed();
            boolean multipleCrewsAvailable = typeRepository.isCrewTypeSelectionAllowed(OrderFacade.getInstance().isTaxiMode());
            boolean singleCrew = isSingleHiddenCrew();
            boolean departurePointUnconfirmed = facade.isDepartureNotConfirmed();
            boolean interCityRoute = facade.isStopsEnabled();
            boolean needsNextStep = facade.needsNextStep();
            boolean addressGiven = OrderFacade.getInstance().isAdvancedMode();
            boolean accessibleDestination = facade.isMultiStop();
            boolean arrivalRequired = facade.isDestinationEnabled();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            AddressBeforeCreating departureAddress = facade.getDepartureAddress();
            AddressBeforeCreating arrivalAddress = facade.getDestinationAddress();
            boolean displayAuctionOffer = manager.getAuctionCostForCrew(crewType) > 0 && (facade.isOrderBlocked(crewType) || facade.isCrewLimited(crewType));
            double totalCost = manager.getAuctionCost();
            boolean bonusAvailable = totalCost > 0;
            boolean fixedRoute = facade.isRouteFixed();
            boolean auctionAllowed = isAuctionAllowedForCrew();
            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME: {
                    if (addressDefined) {
                        if (singleCrew) {
                            if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !facade.isDepartureNotConfirmed()) {
                                showEstimateCost(footerButtonView, context);
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (facade.isStopsEnabled()) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && facade.isDepartureNotConfirmed()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!arrivalRequired) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (multipleCrewsAvailable) {
                            // Delivery types: offer label in offer mode, else estimate text.
                            if (crewType != null && crewType.isDeliveryType()) {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                }
                            } else if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                    && !departurePointUnconfirmed) {
                                showEstimateCost(footerButtonView, context);
                            } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                                if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && departurePointUnconfirmed) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    if (!bonusAvailable && !fixedRoute && !auctionAllowed) {
                                        setEstimateText(footerButtonView, context, addressGiven || displayAuctionOffer);
                                    } else {
                                        showEstimateCost(footerButtonView, context);
                                    }
                                } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                    setEstimateText(footerButtonView, context, addressGiven || fixedRoute || auctionAllowed);
                                } else if (!arrivalRequired) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    // Fallback when every check fails here: offer or order label,
                                    // where setOrderFooterText leaves the label unchanged.
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                showAddressMissingMessage(footerButtonView, context);
                            }
                        } else if (crewType != null && !crewType.needToShowEstimate()) {
                            if (isOfferMode()) {
                                footerButtonView.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButtonView.setText(R.string.create_order_btn_text);
                            }
                        } else if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                && !departurePointUnconfirmed) {
                            showEstimateCost(footerButtonView, context);
                        } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                            // Either departure check leads to the offer or order label, unless
                            // stops are enabled, which asks for an address.
                            if ((departurePointUnknown && !departureAddress.withCoordinates())
                                    || (departurePointUnknown && departurePointUnconfirmed && !interCityRoute)) {
                                if (interCityRoute) {
                                    showAddressMissingMessage(footerButtonView, context);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (interCityRoute) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                                if (addressGiven) {
                                    setEstimateText(footerButtonView, context, addressGiven);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (!arrivalRequired) {
                                if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (addressGiven) {
                                setEstimateText(footerButtonView, context, addressGiven);
                            } else if (isOfferMode()) {
                                footerButtonView.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButtonView.setText(R.string.create_order_btn_text);
                            }
                        } else {
                            showAddressMissingMessage(footerButtonView, context);
                        }
                    } else if (singleCrew) {
                        if (addressGiven) {
                            showEstimateCost(footerButtonView, context);
                        } else {
                            setEstimateText(footerButtonView, context, addressGiven);
                        }
                    } else {
                        setEstimateText(footerButtonView, context, addressGiven);
                    }
                    break;
                }
                case NOTHING_SELECTED: {
                    footerButtonView.setWithoutDiscountPrice(null);
                    // No addresses on the start step always shows next.
                    if (!addressDefined) {
                        footerButtonView.setText(R.string.button_next);
                        break;
                    }
                    if (singleCrew) {
                        if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                && !facade.isDepartureNotConfirmed()) {
                            // While the facade needs another step the label says next; otherwise
                            // offer or order.
                            if (needsNextStep) {
                                footerButtonView.setText(R.string.button_next);
                            } else if (isOfferMode()) {
                                footerButtonView.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButtonView.setText(R.string.create_order_btn_text);
                            }
                        } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                            if (departurePointUnknown && !departureAddress.withCoordinates()) {
                                if (needsNextStep) {
                                    footerButtonView.setText(R.string.button_next);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (facade.isStopsEnabled()) {
                                // With stops enabled, a single hidden crew type shows estimate
                                // text rather than an address prompt.
                                setEstimateText(footerButtonView, context, addressGiven);
                            } else if (departurePointUnknown && facade.isDepartureNotConfirmed()) {
                                if (needsNextStep) {
                                    footerButtonView.setText(R.string.button_next);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                if (needsNextStep) {
                                    footerButtonView.setText(R.string.button_next);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if ((departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) || !arrivalRequired) {
                                if (needsNextStep) {
                                    footerButtonView.setText(R.string.button_next);
                                } else if (isOfferMode()) {
                                    footerButtonView.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                }
                            }
                        } else {
                            showAddressMissingMessage(footerButtonView, context);
                        }
                    } else if (multipleCrewsAvailable) {
                        // Delivery or partner types, or a complete route, show next or the
                        // combined label.
                        if ((crewType != null && crewType.isDeliveryType())
                                || (crewType != null && crewType.isPartnerType())
                                || (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                                && !departurePointUnconfirmed)) {
                            if (typeRepository.isCombinedOrdersEnabled()) {
                                footerButtonView.setText(R.string.combined_footer_button_text);
                            } else {
                                footerButtonView.setText(R.string.button_next);
                            }
                        } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                            // With the destination accessible and empty, the third negated term
                            // always holds, so this second test asks for an address exactly when
                            // neither departure check fires. Stops prompt unless the departure
                            // lacks coordinates with the flag set.
                            if (!(departurePointUnknown && !departureAddress.withCoordinates()) && interCityRoute) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (!(departurePointUnknown && !departureAddress.withCoordinates())
                                    && !(departurePointUnknown && departurePointUnconfirmed)
                                    && !(!accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress()))
                                    && accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                                showAddressMissingMessage(footerButtonView, context);
                            } else if (typeRepository.isCombinedOrdersEnabled()) {
                                footerButtonView.setText(R.string.combined_footer_button_text);
                            } else {
                                footerButtonView.setText(R.string.button_next);
                            }
                        } else {
                            showAddressMissingMessage(footerButtonView, context);
                        }
                    } else if (departureAddress != null && departureAddress.withCoordinates() && arrivalAddress != null && arrivalAddress.withCoordinates()
                            && !departurePointUnconfirmed) {
                        // Generic start step: complete or partial routes show next, except stops
                        // or an empty accessible destination, which prompt for an address.
                        footerButtonView.setText(R.string.button_next);
                    } else if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                        if (departurePointUnknown && !departureAddress.withCoordinates()) {
                            footerButtonView.setText(R.string.button_next);
                        } else if (interCityRoute) {
                            showAddressMissingMessage(footerButtonView, context);
                        } else if (departurePointUnknown && departurePointUnconfirmed) {
                            footerButtonView.setText(R.string.button_next);
                        } else if (arrivalRequired && !accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                            footerButtonView.setText(R.string.button_next);
                        } else if (accessibleDestination && (arrivalAddress == null || arrivalAddress.isEmptyAddress())) {
                            showAddressMissingMessage(footerButtonView, context);
                        } else if (departurePointUnknown && arrivalAddress != null && !arrivalAddress.withCoordinates()) {
                            // The only estimate text on this path, and only in advanced mode.
                            if (addressGiven) {
                                setEstimateText(footerButtonView, context, addressGiven);
                            } else {
                                footerButtonView.setText(R.string.button_next);
                            }
                        } else {
                            footerButtonView.setText(R.string.button_next);
                        }
                    } else {
                        showAddressMissingMessage(footerButtonView, context);
                    }
                    break;
                }
                default: {

                }
            }
        }

        /**
         * Crew cost from preliminary prices when required addresses exist; 0 otherwise, which
         * callers treat as no price.
         */
        private static double getCrewGroupCost() {
            if (OrderFacade.getInstance().hasRequiredAddresses()) {
                OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
                CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
                if (orderPreliminaryInfo != null && crewType != null) {
                    return orderPreliminaryInfo.getCostForCrewGroup(crewType).getCost();
                }
            }
            return 0;
        }

        /**
         * Client and crew type both allow auctions; unlike isAuctionAvailable, combined orders are
         * not considered.
         */
        private static boolean isAuctionAllowedForCrew() {
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            return crewType != null && crewType.canUseAuctionOrders() &&
                    clientInfo != null && clientInfo.canUseAuctionOrders();
        }

        /**
         * The destination counts as missing only when destinations are on and accessible, the crew
         * type is neither partner nor delivery, and the arrival is absent or has an empty title.
         */
        private static boolean isDestinationMissing() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            UncreatedOrder newOrder = orderFacade.getUncreatedOrder();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            AddressBeforeCreating arrivalAddress = newOrder.getDestinationAddress();
            boolean accessibleDestination = orderFacade.isMultiStop();
            return orderFacade.isDestinationEnabled() && accessibleDestination &&
                    crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType() &&
                    (arrivalAddress == null || arrivalAddress.isEmptyTitle());
        }

        /**
         * With required addresses the departure counts as missing if null, empty, or without
         * coordinates while the flag is off. && short-circuits, so departureAddress is
         * dereferenced only once addressDefined is true and the null term is false.
         */
        private static boolean isDepartureMissing() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            boolean addressDefined = orderFacade.hasRequiredAddresses();
            boolean departurePointUnknown = orderFacade.isDepartureFixed();
            AddressBeforeCreating departureAddress = orderFacade.getDepartureAddress();
            return (addressDefined && departureAddress == null) ||
                    (addressDefined && departureAddress.isEmptyAddress()) ||
                    (addressDefined && !departureAddress.withCoordinates() && !departurePointUnknown);
        }

        /**
         * Stops count as missing when addresses are required and stops are both required and
         * enabled.
         */
        private static boolean isStopsMissing() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            return orderFacade.hasRequiredAddresses() && orderFacade.isStopsRequired() && orderFacade.isStopsEnabled();
        }

        /**
         * True only for a raw cache of exactly one non-null, hidden crew type.
         */
        private static boolean isSingleHiddenCrew() {
            ListCrewTypes crewTypes = CrewTypeRepository.getInstance().getRawCache();
            if (crewTypes == null) return false;
            List<CrewType> crewTypesList = crewTypes.getCrewTypes();
            return crewTypesList != null && crewTypesList.size() == 1 &&
                    crewTypesList.get(0) != null &&
                    crewTypesList.get(0).isHidden();
        }

        /**
         * Prompts for the missing address piece. Nothing missing falls back to the cost estimate.
         * Otherwise one message is built by appending a suffix to the base text, in priority
         * order: departure and destination, departure, destination, stops. The error state is
         * cleared in each case.
         */
        private static void showAddressMissingMessage(FooterButtonView footerButtonView, Context context) {
            boolean departureMissing = isDepartureMissing();
            boolean destinationMissing = isDestinationMissing();
            boolean stopsMissing = isStopsMissing();
            String baseText = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!departureMissing && !destinationMissing && !stopsMissing) {
                showEstimateCost(footerButtonView, context);
            } else if (departureMissing && destinationMissing) {
                String text = String.format("%1$s%2$s", baseText, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                footerButtonView.setErrorState(false);
                footerButtonView.setTexts(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (departureMissing) {
                String text = String.format("%1$s%2$s", baseText, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                footerButtonView.setErrorState(false);
                footerButtonView.setTexts(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (destinationMissing) {
                String text = String.format("%1$s%2$s", baseText, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                footerButtonView.setErrorState(false);
                footerButtonView.setTexts(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            } else if (stopsMissing) {
                String text = String.format("%1$s%2$s", baseText, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                footerButtonView.setErrorState(false);
                footerButtonView.setTexts(null, text, FooterButtonView.TextLayoutType.DOUBLE_LINE);
            }
        }

        /**
         * Chooses the crossed or plain estimate; the crossed sum is shown only without combined
         * orders. Without preliminary info the label stays as it was. The crew group's cost must
         * be non-null here.
         */
        private static void showEstimateCost(FooterButtonView footerButtonView, Context context) {
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo != null) {
                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crewType);
                boolean combinedOrderEnabled = CrewTypeRepository.getInstance().isCombinedOrdersEnabled();
                if (cost.isCrossedSumExists() && !combinedOrderEnabled) {
                    showCrossedEstimate(footerButtonView, context);
                } else {
                    showEstimate(footerButtonView, context);
                }
            }
        }

        /**
         * Like showEstimate, but the total is the crossed sum while the discounted price still
         * comes from the crew's normal cost. Each absent input (crew type, preliminary info, cost)
         * falls back to the minimum-cost text with 0.
         */
        private static void showCrossedEstimate(FooterButtonView footerButtonView, Context context) {
            PaymentManager manager = PaymentManager.getInstance();
            OrderFacade facade = OrderFacade.getInstance();
            CrewTypeRepository typeRepository = CrewTypeRepository.getInstance();
            CrewType crewType = typeRepository.getCurrentCrewType();
            if (crewType == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            // A FakeCrewType takes its final-estimate flag from the facade before the prefix is
            // chosen.
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(facade.isEstimateFinal());
            }
            OrderPreliminaryInfo orderPreliminaryInfo = facade.getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            boolean taxiMode = facade.isTaxiMode();
            boolean arrivalRequired = facade.isDestinationEnabled();
            boolean addressDefined = facade.hasRequiredAddresses();
            boolean multipleCrewsAvailable = typeRepository.isCrewTypeSelectionAllowed(taxiMode);
            // No destination required, with addresses and crew selection allowed, shows the
            // minimum-cost text with 0 instead of a price.
            if (!arrivalRequired && addressDefined && multipleCrewsAvailable) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crewType);
            if (cost == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            double totalCost = Math.max(MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : cost.getCrossedSum(), 0.0);
            // A non-final, non-fixed estimate of 500 gets "~"; a total of 0 never does.
            String prefix = !crewType.isEstimateIsFinal() && !facade.isEstimateFixed(crewType) && totalCost > 0.0 ? "~" : "";
            if (crewType.needToShowEstimate()) {
                // Whole-price mode shows the formatted amount with no discount handling.
                if (facade.isWholePrice()) {
                    String estimate = String.format("%1$s%2$s", prefix, manager.formatAmount(MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : totalCost));
                    footerButtonView.setTextFromResource(estimate, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                    footerButtonView.post(footerButtonView::requestLayout);
                } else {
                    double displayedPrice = MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : totalCost;
                    double finalPrice;
                    if (MenuIconCache.hasBonusBalance()) {
                        finalPrice = manager.getFinalAuctionPrice(manager.getAuctionCost());
                    } else {
                        finalPrice = manager.getCrewPriceWithFee(crewType, orderPreliminaryInfo, manager.getFinalPriceForCrew(cost.getCost(), cost.getCost(), crewType));
                    }
                    // A discount shows only when the final price differs and discounts may show;
                    // the old price goes to the struck line.
                    if (finalPrice != totalCost && manager.canShowDiscount()) {
                        String promoText = String.format("%1$s%2$s", prefix, manager.getPromoText(finalPrice));
                        footerButtonView.setTextFromResource(promoText, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                        footerButtonView.post(footerButtonView::requestLayout);
                        String initialPriceString = String.format("%1$s%2$s", prefix, manager.getPromoText(totalCost));
                        footerButtonView.setWithoutDiscountPrice(initialPriceString);
                    } else {
                        String promoText = String.format("%1$s%2$s", prefix, manager.getPromoText(displayedPrice));
                        footerButtonView.setTextFromResource(promoText, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                        footerButtonView.post(footerButtonView::requestLayout);
                    }
                }
            } else {
                if (isOfferMode()) {
                    footerButtonView.setText(R.string.offer_dialog_negative);
                } else {
                    footerButtonView.setText(R.string.create_order_btn_text);
                }

                footerButtonView.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Estimate label from the crew group's normal cost, with the same fallbacks, prefix and
         * discount rules as showCrossedEstimate.
         */
        private static void showEstimate(FooterButtonView footerButtonView, Context context) {
            PaymentManager manager = PaymentManager.getInstance();
            OrderFacade facade = OrderFacade.getInstance();
            CrewTypeRepository typeRepository = CrewTypeRepository.getInstance();
            CrewType crewType = typeRepository.getCurrentCrewType();
            if (crewType == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(facade.isEstimateFinal());
            }
            OrderPreliminaryInfo orderPreliminaryInfo = facade.getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            boolean taxiMode = facade.isTaxiMode();
            boolean arrivalRequired = facade.isDestinationEnabled();
            boolean addressDefined = facade.hasRequiredAddresses();
            boolean multipleCrewsAvailable = typeRepository.isCrewTypeSelectionAllowed(taxiMode);
            if (!arrivalRequired && addressDefined && multipleCrewsAvailable) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crewType);
            if (cost == null) {
                setMinimumCostText(footerButtonView, context, 0.0);
                return;
            }
            double totalCost = Math.max(MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : cost.getCost(), 0.0);
            String prefix = !crewType.isEstimateIsFinal() && !facade.isEstimateFixed(crewType) && totalCost > 0.0 ? "~" : "";
            if (crewType.needToShowEstimate()) {
                if (facade.isWholePrice()) {
                    String estimate = String.format("%1$s%2$s", prefix, manager.formatAmount(MenuIconCache.hasBonusBalance() ? manager.getAuctionCost() : totalCost));
                    footerButtonView.setTextFromResource(estimate, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                    footerButtonView.post(footerButtonView::requestLayout);
                } else {
                    // baseFinalPrice is the unclamped auction cost with a bonus balance, else the
                    // clamped total.
                    double baseFinalPrice;
                    if (MenuIconCache.hasBonusBalance()) {
                        baseFinalPrice = manager.getAuctionCost();
                    } else {
                        baseFinalPrice = totalCost;
                    }
                    double finalPrice;
                    if (MenuIconCache.hasBonusBalance()) {
                        finalPrice = manager.getFinalAuctionPrice(manager.getAuctionCost());
                    } else {
                        finalPrice = manager.getCrewPriceWithFee(crewType, orderPreliminaryInfo, manager.getFinalPriceForCrew(baseFinalPrice, baseFinalPrice, crewType));
                    }
                    if (finalPrice != totalCost && manager.canShowDiscount()) {
                        String promoText = String.format("%1$s%2$s", prefix, manager.getPromoText(finalPrice));
                        footerButtonView.setTextFromResource(promoText, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                        footerButtonView.post(footerButtonView::requestLayout);
                        String initialPriceString = String.format("%1$s%2$s", prefix, manager.getPromoText(totalCost));
                        footerButtonView.setWithoutDiscountPrice(initialPriceString);
                    } else {
                        String promoText = String.format("%1$s%2$s", prefix, manager.getPromoText(baseFinalPrice));
                        footerButtonView.setTextFromResource(promoText, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                        footerButtonView.post(footerButtonView::requestLayout);
                    }
                }
            } else {
                if (isOfferMode()) {
                    footerButtonView.setText(R.string.offer_dialog_negative);
                } else {
                    footerButtonView.setText(R.string.create_order_btn_text);
                }

                footerButtonView.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Offer label first, then the combined label, else the order label.
         */
        private static void setDefaultOrderText(FooterButtonView footerButtonView) {
            if (isOfferMode()) {
                footerButtonView.setText(R.string.offer_dialog_negative);
            } else if (CrewTypeRepository.getInstance().isCombinedOrdersEnabled()) {
                footerButtonView.setText(R.string.combined_footer_button_text);
            } else {
                footerButtonView.setText(R.string.create_order_btn_text);
            }
        }

        /**
         * Minimum-cost label. A crew type that hides estimates shows the order label. Otherwise
         * the cost is clamped at 0 and shown as a formatted amount in whole-price mode, or as
         * promo text inside the from-pattern.
         */
        private static void setMinimumCostText(FooterButtonView footerButtonView, Context context, double minimalCrewCost) {
            String pattern = context.getString(R.string.available_crew_minimal_cost_format_from);
            PaymentManager manager = PaymentManager.getInstance();
            OrderFacade facade = OrderFacade.getInstance();
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (crewType != null && !crewType.needToShowEstimate()) {
                if (isOfferMode()) {
                    footerButtonView.setText(R.string.offer_dialog_negative);
                } else {
                    footerButtonView.setText(R.string.create_order_btn_text);
                }

                footerButtonView.setWithoutDiscountPrice(null);
            } else {
                double neededAuction = Math.max(minimalCrewCost, 0.0);
                if (facade.isWholePrice()) {
                    String text = manager.formatAmount(neededAuction);
                    footerButtonView.setTextFromResource(text, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                    footerButtonView.post(footerButtonView::requestLayout);
                } else {
                    String promoText = manager.getPromoText(neededAuction);
                    String text = String.format(pattern, promoText);
                    footerButtonView.setTextFromResource(text, MenuIconCache.getOrderButtonText(), MenuIconCache.getOrderButtonType());
                    footerButtonView.post(footerButtonView::requestLayout);
                }
            }
        }

        /**
         * Callers pass combinations such as addressGiven || displayAuctionOffer as the third
         * argument, which calculateFooterCost uses to choose the crew cost over the minimum cost;
         * a null button or context returns early.
         */
        private static void setEstimateText(FooterButtonView footerButtonView, Context context, boolean fixedRoute) {
            if (footerButtonView == null || context == null) return;
            setEstimateTextForCrew(footerButtonView, context, fixedRoute);
        }

        /**
         * No crew type gives the default order label.
         */
        private static void setEstimateTextForCrew(FooterButtonView footerButtonView, Context context, boolean fixedRoute) {
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (crewType != null) {
                setEstimateTextForType(footerButtonView, context, fixedRoute, crewType);
            } else {
                setDefaultOrderText(footerButtonView);
            }
        }

        /**
         * A cost above 0 shows the minimum-cost text with it; 0, or no preliminary prices, shows
         * the default label.
         */
        private static void setEstimateTextForType(FooterButtonView footerButtonView, Context context, boolean fixedRoute, CrewType crewType) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo != null) {
                double displayedCostForRoute = calculateFooterCost(fixedRoute, crewType, orderPreliminaryInfo.getCostForCrewGroup(crewType));
                if (displayedCostForRoute > 0) {
                    setMinimumCostText(footerButtonView, context, displayedCostForRoute);
                } else {
                    setDefaultOrderText(footerButtonView);
                }
            } else {
                setDefaultOrderText(footerButtonView);
            }
        }
    }
}
