package com.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import formatting.MoneyFormatter;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import ui.bindings.FamilyChipsView;

/**
 * A client's account: the cashless account or the bonus account, with what is available on it
 * and the limits on its use.
 */
public class BalanceDetailActivity extends BaseActivity {

    /** The balance type PushActivity passes for the cashless account; any other shows bonuses. */
    public static final int TYPE_CASHLESS = 1;

    private static final String EXTRA_TYPE = "balance_type";
    private static final String EXTRA_CLIENT_ID = "balance_client_id";

    /** Set by BalanceDetailActivityBinder. */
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

        int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_CASHLESS);
        int clientId = getIntent().getIntExtra(EXTRA_CLIENT_ID, -1);
        if (presenter == null) {
            presenter = new BalanceDetailRouterImpl(this);
        }
        ClientInfo client = presenter.getClient(clientId);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin) * 2;
        content.setPadding(padding, padding, padding, padding);

        if (client != null) {
            addLine(content, getString(client.isEntityClientType()
                    ? R.string.activity_balance_item_client_type_entity
                    : R.string.activity_balance_item_client_type_individual), 20);
            if (type == TYPE_CASHLESS) {
                addLine(content, getString(R.string.activity_balance_cashless_available,
                        MoneyFormatter.format(client.useCashlessLeft() ? client.getCashlessLeft() : client.getCashlessValue())), 16);
                if (client.useCashlessMinLimit()) {
                    addLine(content, getString(R.string.activity_balance_cashless_min_limit,
                            MoneyFormatter.format(client.getCashlessMinLimit())), 14);
                }
                if (client.isUseMaxCashlessSum()) {
                    addLine(content, getString(R.string.activity_balance_cashless_max_used,
                            MoneyFormatter.format(client.getMaxCashlessSum())), 14);
                }
            } else {
                addLine(content, getString(R.string.activity_balance_bonus_title), 18);
                addLine(content, getString(R.string.activity_balance_cashless_available,
                        MoneyFormatter.format(client.useBonusLeft() ? client.getBonusLeft() : client.getBonusValue())), 16);
                if (client.useBonusMax()) {
                    addLine(content, getString(R.string.activity_balance_cashless_max_used,
                            MoneyFormatter.format(client.getBonusMax())), 14);
                }
            }
        }
        setContentView(content);
    }

    private void addLine(LinearLayout parent, String text, int textSize) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(textSize);
        parent.addView(view);
    }
}
