/*
 * Binds a list of account models to rows of AccountItemView in a RecyclerView. setItems swaps the
 * backing list, and onCreateViewHolder builds each row view in code at full width.
 * onBindViewHolder fills the title, subtitle, icon and balance for the row's position, then passes
 * the view to the base adapter's setup and animation. The collaborators are public fields that the
 * app component fills in the constructor, so balance formatting needs that injection to have run.
 */
package com.zenrenix.taxophone.ui.balance_detail.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import com.zenrenix.taxophone.ui.balance_detail.views.AccountItemView;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import app.payments.PaymentManager;
import locale.LocaleProvider;
import logging.ErrorLogger;

/**
 * The client's accounts on the balance detail screen, one row each: an icon for the account's
 * type, its name, the account name under it and, where the account shows it, the balance in the
 * payment currency. A tap reports the row's position.
 */
public class BalanceDetailAdapter extends BaseRecyclerAdapter<BalanceDetailAdapter.AccountHolder> {

    public LocaleProvider localeProvider;
    public ErrorLogger errorLogger;
    public PaymentManager paymentManager;
    public Context context;

    private List<AccountModel> items = new ArrayList<>();

    public BalanceDetailAdapter() {
        TaxophoneApplication.getInstance().getAppComponent().injectBalanceDetailAdapter(this);
    }

    /** A null list empties the adapter; callers notify the change themselves. */
    public void setItems(List<AccountModel> items) {
        // The given list is kept by reference rather than copied, so later changes the caller
        // makes to it appear on the next bind.
        this.items = items != null ? items : new ArrayList<>();
        resetItemAnimation();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AccountItemView view = new AccountItemView(parent.getContext(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AccountHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        AccountModel account = items.get(position);
        AccountItemView view = holder.view;
        view.getTitleTextView().setText(account.getName());

        String accountName = account.getAccountName();
        view.getSubtitleTextView().setText(accountName);
        // setText runs before the visibility check so a recycled row never keeps an earlier row's
        // subtitle. An absent or empty account name hides the subtitle, leaving the title as the
        // only text line.
        view.getSubtitleTextView().setVisibility(accountName == null || accountName.isEmpty() ? View.GONE : View.VISIBLE);

        view.getIconImageView().setImageResource(iconFor(account.getType()));

        // Rows are recycled and may arrive with the value visible from an earlier bind, so both
        // branches set the visibility explicitly.
        if (account.getShowBalance()) {
            view.getValueTextView().setText(formatBalance(account.getValue()));
            view.getValueTextView().setVisibility(View.VISIBLE);
        } else {
            view.getValueTextView().setVisibility(View.GONE);
        }

        // Both calls come from BaseRecyclerAdapter and get this bind's position.
        setupItemView(view, position);
        setItemAnimation(view, position);
    }

    /**
     * Any RuntimeException from the payment manager is logged, and the amount falls back to two
     * decimals in the provider's locale. For example, 1234.5 becomes "1234.50", or "1234,50" in a
     * locale that uses a decimal comma.
     */
    private String formatBalance(double value) {
        try {
            return paymentManager.formatCurrency(value);
        } catch (RuntimeException e) {
            // A broken currency format from the server still shows the plain amount.
            errorLogger.logException(e);
            return String.format(localeProvider.getLocale(), "%.2f", value);
        }
    }

    /**
     * Any type without a case of its own gets the business icon; a null type makes the switch
     * throw a NullPointerException.
     */
    private static int iconFor(AccountModel.Type type) {
        switch (type) {
            case BONUS:
                return R.drawable.ic_bonus;
            case FAMILY:
                return R.drawable.ic_add_family_item;
            case PERSONAL:
                return R.drawable.ic_cash_bonus;
            default:
                return R.drawable.ic_acc_business;
        }
    }

    /**
     * Keeps the row view already typed, so binding needs no cast or view lookup.
     */
    static class AccountHolder extends RecyclerView.ViewHolder {
        final AccountItemView view;

        AccountHolder(AccountItemView view) {
            super(view);
            this.view = view;
        }
    }
}
