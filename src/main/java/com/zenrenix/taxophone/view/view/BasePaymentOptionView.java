/*
 * Base for the payment option list views. It lazily loads and caches option icons, and answers
 * payment-availability questions from the PaymentManager singleton and from the client returned by
 * the subclass's getSelectedClientInfo. It also chains the card agreement and bank confirmation
 * dialogs. Icons live in static fields: the first view to ask for one loads it with its own
 * context, and every later view reuses that object until resetDrawables (also reached through
 * reset and resetItems) nulls them all. The dialog helpers cast getContext() to an activity, and
 * the action helpers run listener callbacks around short alpha animations of this view.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import locale.LocaleProvider;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs2.CardAgreementDialog;
import app.dialogs2.SberConfirmationDialog;
import app.payments.PaymentManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import logging.ErrorLogger;

import app.checks.PaymentChecker;

import java.util.Locale;

import alerts.AlertDialogs;

/**
 * Subclasses supply getSelectedClientInfo; a null return means no client is selected, which
 * switches several checks below to fallbacks.
 */
public abstract class BasePaymentOptionView extends OverScrollBaseView {
    /**
     * Consulted by hasRequiredPermissions only in deeplink mode.
     */
    protected final PaymentChecker paymentChecker = new PaymentChecker();
    /**
     * Milliseconds per alpha step: runAnimatedAction uses two steps (about 300 ms in all) and
     * animateHide uses one.
     */
    private static final long ACTION_ANIMATION_DURATION = 150L;

    // Icons are cached statically and shared by all instances until resetDrawables() is called.
    private static Drawable individualEnabled;
    private static Drawable individualDisabled;
    private static Drawable cashEnabled;
    private static Drawable cashDisabled;
    private static Drawable bonus;

    /**
     * Each enabled/disabled pair uses the same resource: the enabled icon is loaded as is and the
     * disabled one is tinted with icon_disabled_color.
     */
    private static Drawable qrEnabled;
    private static Drawable qrDisabled;

    /**
     * For the brand icons, checked is the untinted drawable and unchecked is the same resource
     * tinted with icon_disabled_color; the radio icons instead use two different resources.
     */
    private static Drawable checkedIcon;
    private static Drawable uncheckedIcon;
    private static Drawable checkedVisa;
    private static Drawable uncheckedVisa;
    private static Drawable checkedMastercard;
    private static Drawable uncheckedMastercard;
    private static Drawable checkedSberPay;
    private static Drawable uncheckedSberPay;

    private static Drawable checkedBankCard;
    private static Drawable uncheckedBankCard;
    private static Drawable checkedSbp;
    private static Drawable uncheckedSbp;

    private static Drawable referral;
    private static Drawable attrsMore;

    private static Drawable addCardEnabled;
    private static Drawable addCardDisabled;
    /**
     * This pair is loaded as vector drawables, and its disabled tint is
     * footer_button_view_disabled_color rather than icon_disabled_color.
     */
    private static Drawable addBankCardEnabled;
    private static Drawable addBankCardDisabled;

    private static Drawable addFamilyEnabled;
    private static Drawable addFamilyDisabled;

    private static Drawable googlePayEnabled;
    private static Drawable googlePayDisabled;

    private static Drawable businessEnabled;
    private static Drawable businessDisabled;

    public BasePaymentOptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing when the view is not hosted by a PermissionsActivity, so the error is shown
     * only there.
     */
    protected void showPermissionError(int error) {
        if (getContext() instanceof PermissionsActivity) {
            PermissionsActivity activity = (PermissionsActivity) getContext();
            activity.showErrorById(error);
        }
    }

    /**
     * In deeplink mode the answer comes from PaymentChecker.isAvailable; otherwise it is just the
     * push-mode flag, so with neither mode set it returns false.
     */
    protected boolean hasRequiredPermissions() {
        if (PaymentManager.getInstance().isDeeplinkMode()) {
            return paymentChecker.isAvailable(getContext());
        } else {
            return PaymentManager.getInstance().isPushMode();
        }
    }

    /**
     * Nulls all 31 static icon fields, so calling it on one view clears the icons for every view;
     * each getter then reloads on its next call with the calling view's context.
     */
    public void resetDrawables() {
        checkedIcon = null;
        uncheckedIcon = null;
        checkedVisa = null;
        uncheckedVisa = null;
        checkedMastercard = null;
        uncheckedMastercard = null;
        checkedSberPay = null;
        uncheckedSberPay = null;
        checkedBankCard = null;
        uncheckedBankCard = null;
        checkedSbp = null;
        uncheckedSbp = null;
        referral = null;
        attrsMore = null;
        bonus = null;
        addCardEnabled = null;
        addCardDisabled = null;
        addBankCardEnabled = null;
        addBankCardDisabled = null;
        addFamilyEnabled = null;
        addFamilyDisabled = null;
        googlePayEnabled = null;
        googlePayDisabled = null;
        businessEnabled = null;
        businessDisabled = null;
        individualEnabled = null;
        individualDisabled = null;
        cashEnabled = null;
        cashDisabled = null;
        qrEnabled = null;
        qrDisabled = null;
    }

    protected Drawable getAttrsMore() {
        // Every getter follows this pattern: load only while the field is null, then hand back the
        // same Drawable object to each caller. A change one caller makes to it (bounds, alpha) is
        // therefore seen by all rows, and a loader that returns null is simply retried on the next
        // call.
        if (attrsMore == null) {
            attrsMore = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent);
        }
        return attrsMore;
    }

    protected Drawable getBonus() {
        if (bonus == null) {
            bonus = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent);
        }
        return bonus;
    }

    /**
     * Untinted here, while getUncheckedBankCard tints the same resource.
     */
    protected Drawable getCheckedBankCard() {
        if (checkedBankCard == null) {
            checkedBankCard = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_bank_card);
        }
        return checkedBankCard;
    }

    /**
     * Loaded as a vector drawable, unlike the unchecked radio icon, which comes from
     * ContextCompat.
     */
    protected Drawable getCheckedIcon() {
        if (checkedIcon == null) {
            checkedIcon = BitmapUtils.loadVectorDrawable(getContext(), R.drawable.icon_radio_button_active);
        }
        return checkedIcon;
    }

    protected Drawable getCheckedMastercard() {
        if (checkedMastercard == null) {
            checkedMastercard = ContextCompat.getDrawable(getContext(), R.drawable.ic_mastercard);
        }
        return checkedMastercard;
    }

    protected Drawable getCheckedSBP() {
        if (checkedSbp == null) {
            checkedSbp = ContextCompat.getDrawable(getContext(), R.drawable.ic_sbp);
        }
        return checkedSbp;
    }

    protected Drawable getCheckedSberPay() {
        if (checkedSberPay == null) {
            checkedSberPay = ContextCompat.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
        }
        return checkedSberPay;
    }

    protected Drawable getCheckedVisa() {
        if (checkedVisa == null) {
            checkedVisa = ContextCompat.getDrawable(getContext(), R.drawable.ic_visa);
        }
        return checkedVisa;
    }

    protected Drawable getReferral() {
        if (referral == null) {
            referral = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.icon_referral_code, R.color.accent);
        }
        return referral;
    }

    /**
     * A null result makes isFamilySimpleUser and isUpdatingCards return their defaultValue, and
     * makes isCashlessAllowedForAccount skip its account-type test.
     */
    protected abstract ClientInfo getSelectedClientInfo();

    protected Drawable getUncheckedBankCard() {
        if (uncheckedBankCard == null) {
            uncheckedBankCard = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color);
        }
        return uncheckedBankCard;
    }

    protected Drawable getUncheckedIcon() {
        if (uncheckedIcon == null) {
            uncheckedIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }
        return uncheckedIcon;
    }

    protected Drawable getUncheckedMastercard() {
        if (uncheckedMastercard == null) {
            uncheckedMastercard = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color);
        }
        return uncheckedMastercard;
    }

    protected Drawable getUncheckedSBP() {
        if (uncheckedSbp == null) {
            uncheckedSbp = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color);
        }
        return uncheckedSbp;
    }

    protected Drawable getUncheckedSberPay() {
        if (uncheckedSberPay == null) {
            uncheckedSberPay = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);
        }
        return uncheckedSberPay;
    }

    protected Drawable getUncheckedVisa() {
        if (uncheckedVisa == null) {
            uncheckedVisa = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color);
        }
        return uncheckedVisa;
    }

    protected Drawable getBusinessIcon(boolean isEnabled) {
        // The boolean picks between two separately cached variants of one resource, so both can be
        // held at once.
        if (isEnabled) {
            if (businessEnabled == null) {
                businessEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_acc_business_large);
            }
            return businessEnabled;
        } else {
            if (businessDisabled == null) {
                businessDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.icon_disabled_color);
            }
            return businessDisabled;
        }
    }

    protected Drawable getCashIcon(boolean isEnabled) {
        if (isEnabled) {
            if (cashEnabled == null) {
                cashEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_cash);
            }
            return cashEnabled;
        } else {
            if (cashDisabled == null) {
                cashDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_cash, R.color.icon_disabled_color);
            }
            return cashDisabled;
        }
    }

    protected Drawable getIndividualIcon(boolean isEnabled) {
        if (isEnabled) {
            if (individualEnabled == null) {
                individualEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_individual);
            }
            return individualEnabled;
        } else {
            if (individualDisabled == null) {
                individualDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_individual, R.color.icon_disabled_color);
            }
            return individualDisabled;
        }
    }

    protected Drawable getAddCardIcon(boolean isEnabled) {
        if (isEnabled) {
            if (addCardEnabled == null) {
                addCardEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_add_card);
            }
            return addCardEnabled;
        } else {
            if (addCardDisabled == null) {
                addCardDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color);
            }
            return addCardDisabled;
        }
    }

    protected Drawable getAddBankCardIcon(boolean isEnabled) {
        if (isEnabled) {
            if (addBankCardEnabled == null) {
                addBankCardEnabled = BitmapUtils.loadVectorDrawable(getContext(), R.drawable.ic_add_bank_card);
            }
            return addBankCardEnabled;
        } else {
            if (addBankCardDisabled == null) {
                addBankCardDisabled = BitmapUtils.loadTintedVectorDrawable(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
            }
            return addBankCardDisabled;
        }
    }

    protected Drawable getAddFamilyIcon(boolean isEnabled){
        if (isEnabled) {
            if(addFamilyEnabled == null){
                addFamilyEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_add_family_item);
            }
            return addFamilyEnabled;
        } else {
            if(addFamilyDisabled == null){
                addFamilyDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_add_family_item, R.color.icon_disabled_color);
            }
            return addFamilyDisabled;
        }
    }

    /**
     * The disabled variant is built without this view's context and drawn on a white background,
     * whereas the other disabled icons are only tinted.
     */
    protected Drawable getGooglePayIcon(boolean isEnabled) {
        if (isEnabled) {
            if (googlePayEnabled == null) {
                googlePayEnabled = ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
            }
            return googlePayEnabled;
        } else {
            if (googlePayDisabled == null) {
                googlePayDisabled = BitmapUtils.loadTintedDrawableOnBackground(R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
            }
            return googlePayDisabled;
        }
    }

    protected Drawable getQrIcon(boolean isEnabled) {
        if (isEnabled) {
            if (qrEnabled == null) {
                qrEnabled = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_qr);
            }
            return qrEnabled;
        } else {
            if (qrDisabled == null) {
                qrDisabled = BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_qr, R.color.icon_disabled_color);
            }
            return qrDisabled;
        }
    }

    protected boolean isFamilySimpleUser(boolean defaultValue) {
        ClientInfo clientInfo = getSelectedClientInfo();
        // defaultValue decides only when no client is selected; otherwise the client's own flag is
        // returned.
        return clientInfo == null ? defaultValue : clientInfo.isFamilyAccountForSimpleUser();
    }

    /**
     * Cashless needs the client to be cashless and cash not to be denied. With a client selected,
     * it must also be a super-user family, personal or entity account. Example: with both manager
     * flags allowing cashless, a family simple user that is neither personal nor entity gets
     * false, while with no client selected the same flags give true.
     */
    protected boolean isCashlessAllowedForAccount() {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo == null) {
            return paymentManager.isClientCashless() && !paymentManager.isCashDeniedForClient();
        }

        return paymentManager.isClientCashless() && !paymentManager.isCashDeniedForClient() &&
                (clientInfo.isFamilyAccountForSuperUser() || clientInfo.isPersonalAccount() || clientInfo.isEntityClientType());
    }

    protected void openUrl(String url) {
        // A null or empty URL is ignored and leaves the loaded flag untouched; otherwise the flag
        // is set after the URL is handed to UrlOpener.
        if (url != null && !url.isEmpty()) {
            UrlOpener.openResolvableIntent(getContext(), url, ErrorLogger.getInstance());
            PaymentManager.getInstance().setLoaded(true);
        }
    }

    /**
     * Chains two dialogs: onAgreed opens the confirmation dialog, and only that dialog's
     * onConfirmed fires accepted. A dismissal at either step fires dismissed.
     */
    protected void showCardAgreement(@Nullable final PropertyAnimator.EndListener accepted,
                                     @Nullable final PropertyAnimator.EndListener dismissed) {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementCode(null);
        dialog.setCancelable(false);
        dialog.setListener(new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onAccepted() {
            }

            @Override
            public void onAgreed(String agreementCode) {
                showSberConfirmation(accepted, dismissed);
            }

            @Override
            public void onError(int error) {
                // As in showPermissionError, errors surface only inside a PermissionsActivity.
                if (getContext() instanceof PermissionsActivity) {
                    PermissionsActivity activity = (PermissionsActivity) getContext();
                    activity.showErrorById(error);
                }
            }

            @Override
            public void onDismiss() {
                if (dismissed != null) {
                    dismissed.onFinished();
                }
            }
        });
        // The cast has no check, so the hosting context must be a FragmentActivity or a
        // ClassCastException is thrown.
        dialog.showDialog(((FragmentActivity) getContext()).getSupportFragmentManager(),"CARD_AGREEMENT_DIALOG_TAG");
    }

    protected void showSberConfirmation(@Nullable final PropertyAnimator.EndListener accepted,
                                        @Nullable final PropertyAnimator.EndListener dismissed) {
        // The cast has no check: the host must be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getContext();

        DialogFragment dialog = new SberConfirmationDialog(new SberConfirmationDialog.SberConfirmationListener() {
            @Override
            public void onConfirmed() {
                if (accepted != null) {
                    accepted.onFinished();
                }
            }

            @Override
            public void onDismiss() {
                if (dismissed != null) {
                    dismissed.onFinished();
                }
            }
        });
        // Not cancelable, so back or an outside touch cannot close it; leaving goes through the
        // dialog's own controls and its listener.
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "SBER_CONFIRMATION_DIALOG");
    }

    public void showPaymentWaitDialog(@Nullable PropertyAnimator.EndListener dismissed) {
        // Outside an AppCompatActivity neither the dialog nor dismissed happens.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            Locale locale = LocaleProvider.getInstance().getLocale();
            new AlertDialogs.AlertDialogBuilder(activity)
                    .setTitle(R.string.spber_pay_phone_confirmation_dialog_wait_title)
                    .setMessage(R.string.spber_pay_phone_confirmation_dialog_wait_msg)
                    .setPositiveButton(getContext().getString(R.string.spber_pay_phone_confirmation_dialog_wait_btn)
                            .toUpperCase(locale), null)
                    .setCancelable(true)
                    .show(null);

            // dismissed fires right after show returns, not when the user closes the dialog.
            if (dismissed != null) {
                dismissed.onFinished();
            }
        }
    }

    // The names the option lists use for the icons above.

    protected Drawable getAddCardCheckIcon(boolean isEnabled) {
        // Each alias forwards to an icon getter above and shares its static cache.
        return getAddBankCardIcon(isEnabled);
    }

    protected Drawable getAddCheckIcon(boolean isChecked) {
        return isChecked ? getCheckedIcon() : getUncheckedIcon();
    }

    protected Drawable getEntityBalanceIcon(boolean isEnabled) {
        return getBusinessIcon(isEnabled);
    }

    protected Drawable getIndividualBalanceIcon(boolean isEnabled) {
        return getIndividualIcon(isEnabled);
    }

    protected Drawable getFamilyIcon(boolean isEnabled) {
        return getAddFamilyIcon(isEnabled);
    }

    protected boolean isCardsEnabled() {
        return PaymentManager.getInstance().isCardsEnabled();
    }

    /** Another card may be bound while the client's cards are under the limit (0: no limit). */
    protected boolean isCardAddAllowed() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The limit is read from getPaymentModeCode. Example: a limit of 3 with 2 cards gives
        // true, and with 3 cards gives false.
        int limit = paymentManager.getPaymentModeCode();
        return limit == 0 || paymentManager.getCardCount() < limit;
    }

    protected boolean canAddPaymentOption() {
        return isCardAddAllowed();
    }

    protected boolean isSberPaySupported() {
        return PaymentManager.getInstance().isSberPayAvailable();
    }

    /**
     * The cards are being loaded again, so no add option is offered yet. defaultValue is returned
     * only when no client is selected.
     */
    protected boolean isUpdatingCards(boolean defaultValue) {
        if (getSelectedClientInfo() == null) {
            return defaultValue;
        }
        return PaymentManager.getInstance().isLoadingCards();
    }

    /**
     * Routed through showPermissionError, so the message is shown only in a PermissionsActivity
     * and ignored elsewhere.
     */
    protected void showMessage(int messageId) {
        showPermissionError(messageId);
    }

    protected void showToast(int messageId) {
        android.widget.Toast.makeText(getContext(), messageId, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Opens the bank's page; the cards are reloaded when the client comes back. */
    protected void openSberPage(String url) {
        if (url != null && !url.isEmpty()) {
            // The flag is set before the page opens and only for a non-empty URL; openUrl then
            // also marks the manager loaded.
            PaymentManager.getInstance().setSbolOpened(true);
            openUrl(url);
        }
    }

    /** Runs start, then end, with no animation between. */
    protected void runAction(@Nullable PropertyAnimator.EndListener start, @Nullable PropertyAnimator.EndListener end) {
        if (start != null) {
            start.onFinished();
        }
        if (end != null) {
            end.onFinished();
        }
    }

    /** Runs start, dims the list and brings it back, then runs end. */
    protected void runAnimatedAction(@Nullable PropertyAnimator.EndListener start, @Nullable PropertyAnimator.EndListener end) {
        if (start != null) {
            start.onFinished();
        }
        // Dims to alpha 0.3 over 150 ms, then restores 1.0 over another 150 ms, chained through
        // withEndAction. end runs only after the second step, about 300 ms after start ran, and is
        // skipped if either animation is cancelled.
        animate().alpha(0.3F).setDuration(ACTION_ANIMATION_DURATION)
                .withEndAction(() -> animate().alpha(1.0F).setDuration(ACTION_ANIMATION_DURATION)
                        .withEndAction(() -> {
                            if (end != null) {
                                end.onFinished();
                            }
                        }).start())
                .start();
    }

    protected void animateExpand(@Nullable PropertyAnimator.EndListener start, @Nullable PropertyAnimator.EndListener end) {
        // Expand and collapse share the same dim-and-restore effect.
        runAnimatedAction(start, end);
    }

    protected void animateCollapse(@Nullable PropertyAnimator.EndListener start, @Nullable PropertyAnimator.EndListener end) {
        runAnimatedAction(start, end);
    }

    /** Fades the list out before the client leaves for the bank; it is shown again for end. */
    protected void animateHide(@Nullable PropertyAnimator.EndListener end) {
        // Alpha is set back to 1.0 before end runs, so the view reappears at once rather than
        // fading in.
        animate().alpha(0.0F).setDuration(ACTION_ANIMATION_DURATION)
                .withEndAction(() -> {
                    setAlpha(1.0F);
                    if (end != null) {
                        end.onFinished();
                    }
                }).start();
    }

    /** The option rows are built anew by each list. */
    public void rebuildViews() {
    }

    /** Drops the cached icons; the rows load them again on the next rebuild. */
    public void resetItems() {
        resetDrawables();
    }

    /**
     * Same effect as resetItems: clears the static icon cache for all views.
     */
    public void reset() {
        resetDrawables();
    }

    /** Re-reads the payment state into the rows. */
    public void update() {
        // Reaches the subclass's rebuildViews; the base version does nothing.
        rebuildViews();
    }

    /** The rows changed size: the parents lay the list out again. */
    protected void onViewsRebuilt(BasePaymentOptionView view) {
        // Requests layout on the view passed in, which need not be this one.
        view.requestLayout();
    }
}
