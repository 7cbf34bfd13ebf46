package com.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.di.BalanceDetailActivityComponent;
import app.di2.BalanceDetailModule;
import ui.bindings.FamilyChipsView;

/**
 * A client's accounts, the cashless and the bonus account, each with what is available on it; the
 * screen is built by BalanceDetailActivityComponent (its router and its account list view).
 */
public class BalanceDetailActivity extends BaseActivity {

    /** The balance type PushActivity passes for the cashless account; any other shows bonuses. */
    public static final int TYPE_CASHLESS = 1;

    private static final String EXTRA_TYPE = "balance_type";
    private static final String EXTRA_CLIENT_ID = "balance_client_id";

    /** Set by BalanceDetailActivityBinder when the component injects the screen. */
    public BalanceDetailRouter presenter;
    public FamilyChipsView familyChipsView;

    /**
     * @param type     {@link #TYPE_CASHLESS} for the cashless account, else the bonus account
     * @param clientId the client whose account is shown, or -1 for the current client
     */
    public static void start(Context context, int type, int clientId) {
        Intent intent = new Intent(context, BalanceDetailActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BalanceDetailActivityComponent.builder().setModule(new BalanceDetailModule(this)).build().injectMembers(this);

        int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_CASHLESS);
        int clientId = getIntent().getIntExtra(EXTRA_CLIENT_ID, -1);
        setContentView((View) familyChipsView);
        familyChipsView.setChipsVisible(false);
        familyChipsView.showItems(getAccounts(presenter.getClient(clientId), type), false);
    }

    /**
     * The client's accounts, the one of the given type first: the cashless account (business,
     * personal, or the family's for a family member) and the bonus account when the client has one.
     */
    private List<AccountModel> getAccounts(ClientInfo client, int type) {
        List<AccountModel> accounts = new ArrayList<>();
        if (client == null) {
            return accounts;
        }
        AccountModel.Type cashlessType = client.isEntityClientType() ? AccountModel.Type.BUSINESS
                : client.isFamilyAccountForSimpleUser() ? AccountModel.Type.FAMILY : AccountModel.Type.PERSONAL;
        accounts.add(new AccountModel(client.getId(), cashlessType, getString(client.isEntityClientType()
                ? R.string.activity_balance_item_client_type_entity : R.string.activity_balance_item_client_type_individual),
                client.useCashlessLeft() ? client.getCashlessLeft() : client.getCashlessValue(),
                client.isTaxophoneCanViewBalance(), client.getName(), TYPE_CASHLESS));
        if (client.useBonus()) {
            AccountModel bonus = new AccountModel(client.getId(), AccountModel.Type.BONUS,
                    getString(R.string.activity_balance_bonus_title),
                    client.useBonusLeft() ? client.getBonusLeft() : client.getBonusValue(), true, client.getName(), 2);
            accounts.add(type == TYPE_CASHLESS ? accounts.size() : 0, bonus);
        }
        return accounts;
    }
}
