/*
 * Lazily builds and caches menu icon drawables for a scrolling view, and answers yes/no questions
 * about the current client, crew type, orders and payment options by reading repository and
 * manager singletons. Each icon getter builds its drawable through BitmapUtils only while its
 * field is null, then returns the same instance until clearIconCache nulls every cached field,
 * after which the next call builds it again. Most icons come in pairs: a plain vector and a copy
 * tinted with secondary_accent_color. Subclasses fill the protected top, bottom, side and extra
 * slots themselves, for example with bitmaps from createIconBitmap. The static checks read only
 * singletons, so they work without an instance.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.AnimatorFactory;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.client.ClientInfoRepository;

import java.util.List;

import app.settings.CrewTypeRepository;

import app.order.OrderFacade;

import app.payments.PaymentManager;

public abstract class MenuIconCache extends OverScrollBaseView {

    /**
     * The context goes to the superclass; every getter below that loads a vector reads it back
     * through getContext.
     */
    public MenuIconCache(Context context) {
        super(context);
    }

    /**
     * True only when both a current client and a current crew type exist and each allows auction
     * orders; a null from either repository gives false instead of a dereference. It matches
     * isAuctionOrderAllowed except that the crew type comes from the repository, not from the
     * caller.
     */
    protected static boolean isAuctionOrderAvailable() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        return clientInfo != null &&
                clientInfo.canUseAuctionOrders() &&
                crewType != null &&
                crewType.canUseAuctionOrders();
    }

    /**
     * Returns a string resource id, not text. The client agreement check comes first and wins. For
     * example, with the agreement used and combined mode on, the result is
     * offer_dialog_negative_line_break. With combined orders enabled but combined mode off, the
     * result is create_order_btn_text, the same as when combined orders are disabled.
     */
    protected static int getOrderButtonText() {
        if (CrewTypeRepository.getInstance().isClientAgreementUsed()) {
            return R.string.offer_dialog_negative_line_break;
        }

        if (CrewTypeRepository.getInstance().isCombinedOrdersEnabled()) {
            return OrderFacade.getInstance().isCombinedOrderMode() ?
                    R.string.combined_footer_button_text :
                    R.string.create_order_btn_text;
        }
        return R.string.create_order_btn_text;
    }

    /**
     * Uses the same flag as the first branch of getOrderButtonText. The long double-line layout
     * therefore goes with the agreement text, and double-word goes with the other two texts.
     */
    protected static FooterButtonView.TextLayoutType getOrderButtonType() {
        return isOfferMode() ?
                FooterButtonView.TextLayoutType.LONG_DOUBLE_LINE :
                FooterButtonView.TextLayoutType.DOUBLE_WORD;
    }

    /**
     * Reads only PaymentManager, not the client. It is true only when auction is enabled and the
     * auction cost is strictly positive. A cost of 0 gives false even when auction is enabled.
     */
    protected static boolean hasBonusBalance() {
        return PaymentManager.getInstance().isAuctionEnabled() &&
                PaymentManager.getInstance().getAuctionCost() > 0;
    }

    /**
     * The same CrewTypeRepository flag that getOrderButtonText checks first, so both methods
     * switch together.
     */
    protected static boolean isOfferMode() {
        return CrewTypeRepository.getInstance().isClientAgreementUsed();
    }

    /**
     * The crew type comes from the caller. A null argument or a null current client gives false.
     */
    protected boolean isAuctionOrderAllowed(CrewType currentCrewType) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        return clientInfo != null &&
                clientInfo.canUseAuctionOrders() &&
                currentCrewType != null &&
                currentCrewType.canUseAuctionOrders();
    }

    /**
     * Cached drawables for this view. A null field means the icon has not been built yet or was
     * dropped by clearIconCache. The private fields are reached only through their getters.
     */
    private Drawable visaBack;
    private Drawable mastercardBack;

    private Drawable sbpBack;
    private Drawable googlePayBack;
    private Drawable qr;
    private Drawable qrBack;
    private Drawable qrBonus;
    private Drawable qrBonusBack;
    private Drawable requirementsFull;
    private Drawable requirementsFullBack;
    private Drawable preOrderFull;
    private Drawable preOrderFullBack;
    private Drawable businessBonusFull;
    private Drawable businessBonusFullBack;
    private Drawable individualBonusFull;
    private Drawable individualBonusFullBack;
    private Drawable accBusinessLargeFull;
    private Drawable accBusinessLargeFullBack;
    private Drawable accIndividualFull;
    private Drawable accIndividualFullBack;

    /**
     * Protected slots that subclasses assign directly. No getter here fills them; only
     * clearIconCache touches them, and it sets them back to null.
     */
    protected Drawable topIcon;
    protected Drawable topIconBack;
    protected Bitmap topBitmap;

    protected Drawable bottomIcon;
    protected Drawable bottomIconBack;
    protected Bitmap bottomBitmap;

    protected Drawable sideIcon;
    protected Drawable sideIconBack;
    protected Bitmap sideBitmap;

    protected Drawable extraIcon;
    protected Drawable extraIconBack;
    /**
     * rootBitmap sits with the extra slot group and, like the others, is only ever nulled here.
     */
    protected Bitmap rootBitmap;

    /**
     * Further private caches. Each is paired with a lazy getter below and is cleared in
     * clearIconCache.
     */
    private Drawable sberPayBack;
    private Drawable noPaymentsBack;
    private Drawable noPayments;
    private Drawable cashIcon;
    private Drawable cashIconBack;
    private Drawable requirementsPreIcon;
    private Drawable requirementsIcon;
    private Drawable requirementsPreIconBack;
    private Drawable requirementsIconBack;
    private Drawable cashBonusBack;
    private Drawable cashBonus;
    private Drawable backCard;
    private Drawable bankCardBack;
    private Drawable bankCardBonus;
    private Drawable bankCardBonusBack;

    /**
     * Builds the untinted business vector on the first call. Later calls return that same object
     * until clearIconCache runs.
     */
    protected Drawable getAccBusinessLargeFullFull() {
        if (accBusinessLargeFull == null) {
            accBusinessLargeFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_acc_business_large);
        }

        return accBusinessLargeFull;
    }

    /**
     * Loads the same resource as the untinted business icon, tinted with secondary_accent_color.
     * It has its own field, so the plain and tinted versions are built and cached separately.
     */
    protected Drawable getAccBusinessLargeFullFullBack() {
        if (accBusinessLargeFullBack == null) {
            accBusinessLargeFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_acc_business_large, R.color.secondary_accent_color);
        }

        return accBusinessLargeFullBack;
    }

    /**
     * Untinted individual-account icon, built once and then reused.
     */
    protected Drawable getAccIndividualFull() {
        if (accIndividualFull == null) {
            accIndividualFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_individual);
        }

        return accIndividualFull;
    }

    /**
     * Tinted counterpart of getAccIndividualFull, drawn from the same ic_individual resource.
     */
    protected Drawable getAccIndividualFullBack() {
        if (accIndividualFullBack == null) {
            accIndividualFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_individual, R.color.secondary_accent_color);
        }

        return accIndividualFullBack;
    }

    /**
     * Despite the field name backCard, this returns the untinted bank card vector; the tinted one
     * comes from getBankCardBack.
     */
    protected Drawable getBackCard() {
        if (backCard == null) {
            backCard = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_bank_card);
        }

        return backCard;
    }

    protected Drawable getBankCardBack() {
        if (bankCardBack == null) {
            bankCardBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_bank_card, R.color.secondary_accent_color);
        }

        return bankCardBack;
    }

    /**
     * Bonus variant of the bank card icon, loaded from its own resource rather than by adding
     * anything to ic_bank_card.
     */
    protected Drawable getBankCardBonus() {
        if (bankCardBonus == null) {
            bankCardBonus = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_bank_card_bonus);
        }

        return bankCardBonus;
    }

    protected Drawable getBankCardBonusBack() {
        if (bankCardBonusBack == null) {
            bankCardBonusBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color);
        }

        return bankCardBonusBack;
    }

    /**
     * Untinted business bonus icon. Its tinted twin follows, built from the same
     * ic_acc_business_bonus resource.
     */
    protected Drawable getBusinessBonusFullFull() {
        if (businessBonusFull == null) {
            businessBonusFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_acc_business_bonus);
        }

        return businessBonusFull;
    }

    protected Drawable getBusinessBonusFullFullBack() {
        if (businessBonusFullBack == null) {
            businessBonusFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color);
        }

        return businessBonusFullBack;
    }

    /**
     * Cash icon with a bonus mark, kept apart from the plain cash icon below.
     */
    protected Drawable getCashBonus() {
        if (cashBonus == null) {
            cashBonus = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_cash_bonus);
        }

        return cashBonus;
    }

    protected Drawable getCashBonusBack() {
        if (cashBonusBack == null) {
            cashBonusBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_cash_bonus, R.color.secondary_accent_color);
        }

        return cashBonusBack;
    }

    protected Drawable getCashIcon() {
        if (cashIcon == null) {
            cashIcon = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_cash);
        }

        return cashIcon;
    }

    protected Drawable getCashIconBack() {
        if (cashIconBack == null) {
            cashIconBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_cash, R.color.secondary_accent_color);
        }

        return cashIconBack;
    }

    /**
     * Unlike the other getters, this uses getTintedDrawableWithBackground, which takes no context,
     * and adds a white background colour. Color.parseColor runs only on the first call, because
     * the result is cached afterwards.
     */
    protected Drawable getGooglePayBack() {
        if (googlePayBack == null) {
            googlePayBack = BitmapUtils.getTintedDrawableWithBackground(R.drawable.ic_google_pay_mark_800_gray,
                    R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
        }

        return googlePayBack;
    }

    /**
     * Untinted individual bonus icon, with a tinted copy below from the same resource.
     */
    protected Drawable getIndividualBonusFull() {
        if (individualBonusFull == null) {
            individualBonusFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_individual_bonus);
        }

        return individualBonusFull;
    }

    protected Drawable getIndividualBonusFullBack() {
        if (individualBonusFullBack == null) {
            individualBonusFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_individual_bonus, R.color.secondary_accent_color);
        }

        return individualBonusFullBack;
    }

    /**
     * Mastercard, Visa, SBP and SberPay have only tinted getters in this class; no untinted
     * variant is cached for them.
     */
    protected Drawable getMastercardBack() {
        if (mastercardBack == null) {
            mastercardBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_mastercard, R.color.secondary_accent_color);
        }

        return mastercardBack;
    }

    /**
     * Icon for the no-payments case, with a tinted twin below.
     */
    protected Drawable getNoPayments() {
        if (noPayments == null) {
            noPayments = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_no_payments);
        }

        return noPayments;
    }

    protected Drawable getNoPaymentsBack() {
        if (noPaymentsBack == null) {
            noPaymentsBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_no_payments, R.color.secondary_accent_color);
        }

        return noPaymentsBack;
    }

    /**
     * Untinted pre-order icon; getRequirementsPreIcon below uses a different resource for
     * requirements on a pre-order.
     */
    protected Drawable getPreOrderFull() {
        if (preOrderFull == null) {
            preOrderFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_pre_order);
        }

        return preOrderFull;
    }

    protected Drawable getPreOrderFullBack() {
        if (preOrderFullBack == null) {
            preOrderFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_pre_order, R.color.secondary_accent_color);
        }

        return preOrderFullBack;
    }

    /**
     * Untinted QR icon; the bonus and tinted QR variants are cached in separate fields.
     */
    protected Drawable getQr() {
        if (qr == null) {
            qr = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_qr);
        }

        return qr;
    }

    protected Drawable getQrBack() {
        if (qrBack == null) {
            qrBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_qr, R.color.secondary_accent_color);
        }

        return qrBack;
    }

    protected Drawable getQrBonus() {
        if (qrBonus == null) {
            qrBonus = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_qr_bonus);
        }

        return qrBonus;
    }

    protected Drawable getQrBonusBack() {
        if (qrBonusBack == null) {
            qrBonusBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_qr_bonus, R.color.secondary_accent_color);
        }

        return qrBonusBack;
    }

    /**
     * Requirements icon from ic_requirements, separate from the fast and pre-order requirement
     * icons further down.
     */
    protected Drawable getRequirementsFull() {
        if (requirementsFull == null) {
            requirementsFull = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_requirements);
        }

        return requirementsFull;
    }

    protected Drawable getRequirementsFullBack() {
        if (requirementsFullBack == null) {
            requirementsFullBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_requirements, R.color.secondary_accent_color);
        }

        return requirementsFullBack;
    }

    /**
     * Loads ic_requirement_fast, although the getter name does not mention it.
     */
    protected Drawable getRequirementsIcon() {
        if (requirementsIcon == null) {
            requirementsIcon = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_requirement_fast);
        }

        return requirementsIcon;
    }

    protected Drawable getRequirementsIconBack() {
        if (requirementsIconBack == null) {
            requirementsIconBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_requirement_fast, R.color.secondary_accent_color);
        }

        return requirementsIconBack;
    }

    /**
     * Pre-order requirements icon, paired with the tinted version that follows.
     */
    protected Drawable getRequirementsPreIcon() {
        if (requirementsPreIcon == null) {
            requirementsPreIcon = BitmapUtils.getVectorDrawable(getContext(), R.drawable.ic_requirements_pre_order);
        }

        return requirementsPreIcon;
    }

    protected Drawable getRequirementsPreIconBack() {
        if (requirementsPreIconBack == null) {
            requirementsPreIconBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color);
        }

        return requirementsPreIconBack;
    }

    /**
     * Tinted SberPay logo, built once and reused like the other tinted icons.
     */
    protected Drawable getSberPayBack() {
        if (sberPayBack == null) {
            sberPayBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color);
        }

        return sberPayBack;
    }

    /**
     * Tinted SBP icon, built once and reused.
     */
    protected Drawable getSbpBack() {
        if (sbpBack == null) {
            sbpBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_sbp, R.color.secondary_accent_color);
        }

        return sbpBack;
    }

    protected Drawable getVisaBack() {
        if (visaBack == null) {
            visaBack = BitmapUtils.getTintedVectorDrawable(getContext(),
                    R.drawable.ic_visa, R.color.secondary_accent_color);
        }

        return visaBack;
    }

    /**
     * Sets every cached drawable and bitmap field to null, protected slots included, so the next
     * getter call loads its resource again. It only drops references and does not recycle any
     * bitmap itself.
     */
    protected void clearIconCache() {
        noPaymentsBack = null;
        noPayments = null;
        cashIcon = null;
        cashIconBack = null;
        requirementsPreIcon = null;
        requirementsIcon = null;
        requirementsPreIconBack = null;
        requirementsIconBack = null;
        cashBonusBack = null;
        cashBonus = null;
        backCard = null;
        bankCardBack = null;
        bankCardBonus = null;
        bankCardBonusBack = null;

        // Subclasses that read these slots after a clear see null until they assign them again.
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

        visaBack = null;
        sberPayBack = null;
        mastercardBack = null;
        sbpBack = null;
        googlePayBack = null;
        qr = null;
        qrBack = null;
        qrBonus = null;
        qrBonusBack = null;
        requirementsFull = null;
        requirementsFullBack = null;
        preOrderFull = null;
        preOrderFullBack = null;
        businessBonusFull = null;
        businessBonusFullBack = null;
        individualBonusFull = null;
        individualBonusFullBack = null;
        accBusinessLargeFull = null;
        accBusinessLargeFullBack = null;
        accIndividualFull = null;
        accIndividualFullBack = null;
    }

    /**
     * Creates a new AnimatorFactory view on every call; nothing here caches the result. The icon
     * is set first, then the bonus mark is added only when hasBonus is true, and only then is the
     * view rendered. This way the bitmap shows both, for example a slot bitmap with a bonus badge.
     */
    protected Bitmap createIconBitmap(int iconResId, final boolean hasBonus) {
        AnimatorFactory iconAnimator = new AnimatorFactory(getContext());
        iconAnimator.setIcon(iconResId);
        if (hasBonus) iconAnimator.showBonus();
        return BitmapUtils.viewToBitmap(iconAnimator);
    }

    /**
     * No order or a single one gives false. Only two or more active orders count.
     */
    protected boolean hasMultipleOrders() {
        return OrderFacade.getInstance().getActiveOrdersCount() > 1;
    }

    /**
     * Null options give false. Otherwise either signal is enough: useBonus false with a bonus sum
     * of 50 still gives true, and useBonus true with a sum of 0 also gives true.
     */
    protected boolean hasBonusPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null &&
                (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0);
    }

    /**
     * Each client-type check reads the current client afresh and returns false when there is none.
     */
    protected boolean isEntityClient() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        return clientInfo != null && clientInfo.isEntityClientType();
    }

    /**
     * The simple-user and super-user family flags are separate ClientInfo methods; this one checks
     * only the simple-user flag.
     */
    protected boolean isFamilyAccountSimple() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        return clientInfo != null && clientInfo.isFamilyAccountForSimpleUser();
    }

    protected boolean isFamilyAccountSuper() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        return clientInfo != null && clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * The cards come from getCardsForOwner using the client's payment gate owner id. With no
     * client, null is passed as the owner id.
     */
    protected boolean hasSbpCard() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        String ownerId = clientInfo != null ? clientInfo.getPaymentGateOwnerId() : null;
        List<CardForStorage> paymentCards = PaymentManager.getInstance().getCardsForOwner(ownerId);

        if (paymentCards != null && !paymentCards.isEmpty()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            // Only the card whose id equals the selected card id counts. If there are no options
            // or no selected card, useCardId is null, the equals call never matches, and the
            // result is false.
            String useCardId = paymentOptions != null ? paymentOptions.getUseCard() : null;

            for (CardForStorage card : paymentCards) {
                // A card must match the selected id and also be an SBP card. A selected non-SBP
                // card, or an SBP card that is stored but not selected, gives false.
                if (card != null && card.getCardId().equals(useCardId) && card.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isIndividualClient() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && clientInfo.isIndividualClientType();
    }

    /**
     * Unlike hasSbpCard, this searches every stored card instead of the cards filtered by owner,
     * and it tests isSberPayCard.
     */
    protected boolean hasSberPayCard() {
        List<CardForStorage> paymentCards = PaymentManager.getInstance().getStoredCards();

        if (paymentCards != null && !paymentCards.isEmpty()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            String useCardId = paymentOptions != null ? paymentOptions.getUseCard() : null;

            for (CardForStorage card : paymentCards) {
                if (card != null && card.getCardId().equals(useCardId) && card.isSberPayCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasSbpCard, but run over getStoredCards instead of the cards for the current
     * owner, so the two can differ when the stored list holds cards of other owners.
     */
    protected boolean hasStoredSbpCard() {
        List<CardForStorage> paymentCards = PaymentManager.getInstance().getStoredCards();

        if (paymentCards != null && !paymentCards.isEmpty()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            String useCardId = paymentOptions != null ? paymentOptions.getUseCard() : null;

            for (CardForStorage card : paymentCards) {
                if (card != null && card.getCardId().equals(useCardId) && card.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a super-user family account with employees. isFamilyAccountSuper reads the current
     * client again from the repository, so the client is fetched twice per call.
     */
    protected boolean hasFamilyEmployees() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && isFamilyAccountSuper() && clientInfo.hasEmployees();
    }
}
