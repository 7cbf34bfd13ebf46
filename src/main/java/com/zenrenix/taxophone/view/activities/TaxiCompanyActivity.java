package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.radius.TaxiCompanyRepository;
import location.LocationProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;

/**
 * The page of the chosen taxi company: its name and the ways to reach it (office phone, e-mail,
 * web site), each opening the matching app when tapped. Ways the company has not given are left
 * out.
 */
public class TaxiCompanyActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VtmInfo vtmInfo = LocationProvider.getInstance().getVtmInfo();
        TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();
        show(vtmInfo);
        // A company picked just now may have no record yet: the page fills once it is loaded.
        if (vtmInfo != null && TaxiCompanyRepository.isOutdated(repository.getTimestampedCompany(vtmInfo), vtmInfo)) {
            disposables.add(repository.loadTaxiCompany(vtmInfo.getKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> show(vtmInfo), ErrorLogger.getInstance()::log));
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void show(VtmInfo vtmInfo) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.smallest_margin);
        content.setPadding(padding, padding, padding, padding);

        TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();

        TextView titleView = addLine(content, vtmInfo != null ? vtmInfo.getTitle() : null, null);
        if (titleView != null) {
            titleView.setTextSize(20);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        String phone = repository.getPhoneForDisplay(vtmInfo);
        addLine(content, phone, v -> PhoneUtils.dial(this, phone));

        String email = repository.getCompanyEmail(vtmInfo);
        addLine(content, email, v -> UrlOpener.sendEmail(this, "mailto:" + email));

        TaxiCompanyTimestamped timestamped = repository.getTimestampedCompany(vtmInfo);
        TaxiCompany company = timestamped != null ? timestamped.getTaxiCompany() : null;
        String site = company != null ? company.getUrl() : null;
        addLine(content, site, v -> UrlOpener.openHttpUrl(this, site, ErrorLogger.getInstance()));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /** Adds a line of text, tappable when an action is given; nothing for an empty text. */
    private TextView addLine(LinearLayout parent, String text, View.OnClickListener action) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        int padding = getResources().getDimensionPixelSize(R.dimen.smallest_margin);
        view.setPadding(0, padding, 0, padding);
        if (action != null) {
            view.setTextColor(getResources().getColor(R.color.hyperlink_color, getTheme()));
            view.setOnClickListener(action);
        }
        parent.addView(view);
        return view;
    }
}
