/*
 * Shows a tips amount field bound to a Requirement and a radio list of payment options that is
 * rebuilt from stored flags and cards. Most setters only store state; setCardAddingAvailability
 * and showUpdatingCard redraw at once, so after the other setters, including setCards, the caller
 * must call updateView. Typed amounts go two ways: bindAmountInput's watcher writes each edit into
 * the requirement's value, and getAwardAmount parses the field on demand.
 */
package award.tips;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import java.util.ArrayList;
import java.util.List;

import app.payments.PaymentManager;

/**
 * Tips for the driver of a past order: the amount, and how to pay it (a stored card, Google Pay,
 * a new card, SberPay, SBP). What may be offered is handed over by the screen; the choice of a
 * way to pay is passed back through the TipsListener.
 */
public class AwardTipsView extends NestedScrollView {

    /**
     * One callback per kind of option; only the stored card carries an id, taken from the card.
     */
    public interface TipsListener {
        void onTipsCardSelected(String cardId);

        void onTipsGooglePaySelected();

        void onTipsAddCardSelected();

        void onTipsSberPaySelected();

        void onTipsSbpSelected();
    }

    private final AccelerationAttrNumber amountInput;
    private final RadioGroup optionsGroup;
    @Nullable
    private Requirement tips;
    @Nullable
    private PaymentManager paymentProvider;
    @Nullable
    private TipsListener listener;
    /**
     * Holds only CardForStorage entries and is replaced wholesale by setCards.
     */
    private final List<CardForStorage> cards = new ArrayList<>();
    private boolean canShowCards;
    private boolean canShowGooglePay;
    private boolean canShowAddCard;
    private boolean canShowSberPay;
    private boolean canShowSbp;
    private boolean canUseSimpleCards;
    /**
     * True by default, so the add-card row is not blocked until the caller says otherwise.
     */
    private boolean cardAddingAvailable = true;
    /**
     * Set by showUpdatingCard and cleared by setCards; while true updateView shows only a disabled
     * waiting row.
     */
    private boolean updatingCards;
    @Nullable
    private TextWatcher amountWatcher;

    public AwardTipsView(Context context) {
        this(context, null);
    }

    public AwardTipsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        content.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(R.string.award_tips_title);
        content.addView(title);
        amountInput = new AccelerationAttrNumber(context);
        content.addView(amountInput);
        optionsGroup = new RadioGroup(context);
        content.addView(optionsGroup);
        addView(content);
    }

    public void setTips(@Nullable Requirement tips) {
        this.tips = tips;
    }

    public void setPaymentProvider(@Nullable PaymentManager paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public void setListener(@Nullable TipsListener listener) {
        this.listener = listener;
    }

    /** The stored cards; entries that are not cards are left out. */
    public void setCards(@Nullable List<?> cards) {
        this.cards.clear();
        if (cards != null) {
            for (Object card : cards) {
                if (card instanceof CardForStorage) {
                    this.cards.add((CardForStorage) card);
                }
            }
        }
        // Ends the waiting state but does not redraw, so the waiting row stays until updateView
        // runs.
        updatingCards = false;
    }

    public void setCanShowCards(boolean canShowCards) {
        this.canShowCards = canShowCards;
    }

    public void setCanShowGooglePay(boolean canShowGooglePay) {
        this.canShowGooglePay = canShowGooglePay;
    }

    public void setCanShowAddCard(boolean canShowAddCard) {
        this.canShowAddCard = canShowAddCard;
    }

    public void setCanShowAddSperPay(boolean canShowSberPay) {
        this.canShowSberPay = canShowSberPay;
    }

    public void setCanShowAddSBP(boolean canShowSbp) {
        this.canShowSbp = canShowSbp;
    }

    /** When false, only SBP and SberPay cards are offered among the stored cards. */
    public void setCanUseSimpleCards(boolean canUseSimpleCards) {
        this.canUseSimpleCards = canUseSimpleCards;
    }

    public void setCardAddingAvailability(boolean available) {
        // Unlike the other flag setters, this one rebuilds the list at once.
        this.cardAddingAvailable = available;
        updateView();
    }

    /** The cards are being loaded again: only a waiting line is offered until they come. */
    public void showUpdatingCard() {
        updatingCards = true;
        updateView();
    }

    /** Lists the ways to pay the tips that may be offered. */
    public void updateView() {
        // Each call starts from an empty group, so any checked option and earlier listeners are
        // dropped.
        optionsGroup.removeAllViews();
        if (updatingCards) {
            RadioButton waiting = addOption(getContext().getString(R.string.award_tips_updating_cards));
            // The waiting row cannot be chosen, and the early return hides every other option
            // meanwhile.
            waiting.setEnabled(false);
            return;
        }
        if (canShowCards) {
            for (CardForStorage card : cards) {
                // Simple cards are skipped unless allowed, e.g. with canUseSimpleCards false a
                // list of two ordinary and one simple card shows two rows.
                if (!canUseSimpleCards && card.isSimpleCard()) {
                    continue;
                }
                // Copied per iteration, so each row's lambda reports its own card.
                String cardId = card.getCardId();
                addOption(getContext().getString(R.string.award_tips_card, card.getTruncatedNumber()))
                        .setOnClickListener(v -> {
                            if (listener != null) listener.onTipsCardSelected(cardId);
                        });
            }
        }
        if (canShowGooglePay) {
            addOption(getContext().getString(R.string.award_tips_google_pay)).setOnClickListener(v -> {
                if (listener != null) listener.onTipsGooglePaySelected();
            });
        }
        // All three must hold: the caller allows it, adding is available, and the card limit is
        // not reached.
        if (canShowAddCard && cardAddingAvailable && !isCardLimitReached()) {
            addOption(getContext().getString(R.string.award_tips_add_card)).setOnClickListener(v -> {
                if (listener != null) listener.onTipsAddCardSelected();
            });
        }
        if (canShowSberPay) {
            addOption(getContext().getString(R.string.award_tips_sber_pay)).setOnClickListener(v -> {
                if (listener != null) listener.onTipsSberPaySelected();
            });
        }
        if (canShowSbp) {
            addOption(getContext().getString(R.string.award_tips_sbp)).setOnClickListener(v -> {
                if (listener != null) listener.onTipsSbpSelected();
            });
        }
    }

    /**
     * A limit of 0 or a missing provider means no limit; with limit 3 and 3 stored cards the
     * add-card row is hidden. The count includes simple cards even when they are not listed.
     */
    private boolean isCardLimitReached() {
        return paymentProvider != null && paymentProvider.getCardLimit() != 0
                && cards.size() >= paymentProvider.getCardLimit();
    }

    /**
     * Options added to the RadioGroup check one at a time; the listener still fires on every tap,
     * checked or not.
     */
    private RadioButton addOption(String text) {
        RadioButton option = new RadioButton(getContext());
        option.setText(text);
        optionsGroup.addView(option);
        return option;
    }

    /** Shows the tips requirement in the amount field and keeps it in step with what is typed. */
    public void bindAmountInput() {
        EditText editText = amountInput.getEditText();
        // Removes the previous watcher so repeated binds do not stack them; the new one is
        // attached only after setText, so filling the field does not write back into the
        // requirement.
        if (amountWatcher != null) {
            editText.removeTextChangedListener(amountWatcher);
        }
        amountInput.setAttrName(tips != null ? tips.getName() : null);
        amountInput.bindData();
        Requirement.Value value = tips != null ? tips.getValue() : null;
        // An absent requirement or value leaves the field empty.
        editText.setText(value != null ? String.valueOf(value.getNumberValue()) : "");
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads tips again on every edit, so after setTips the writes go to the new
                // requirement; with no value the edit is kept only in the field.
                Requirement.Value current = tips != null ? tips.getValue() : null;
                if (current != null) {
                    current.setCurrentValue(parseAmount(s.toString()));
                }
            }
        };
        editText.addTextChangedListener(amountWatcher);
    }

    /** The amount typed in; 0 when it is empty or not a number. */
    public double getAwardAmount() {
        return parseAmount(amountInput.getEditText().getText().toString());
    }

    /**
     * Commas count as decimal points, e.g. "12,5" gives 12.5, while "abc" or an empty field gives
     * 0.
     */
    private static double parseAmount(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Double.parseDouble(text.replace(',', '.').trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Back to the requirement's default amount, nothing chosen. */
    public void resetTips() {
        Requirement.Value value = tips != null ? tips.getValue() : null;
        // If the watcher is bound, this setText also writes the default into the requirement's
        // current value.
        amountInput.getEditText().setText(value != null ? String.valueOf(value.getNumberDefaultValue()) : "");
        optionsGroup.clearCheck();
    }

    /** Brings the ways to pay into view. */
    public void scrollToOptions() {
        // Posted so the group's top is read after layout; the top is measured within the content
        // layout, which starts at the top of the scroll content.
        post(() -> smoothScrollTo(0, optionsGroup.getTop()));
    }
}
