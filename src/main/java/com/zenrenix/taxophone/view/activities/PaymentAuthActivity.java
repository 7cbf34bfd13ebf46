/*
 * Shows a payment confirmation web page in a WebFragment and returns RESULT_OK however the user
 * leaves. On create it sets up a top bar without a title, an OK footer button and the fragment.
 * The page content is PaymentManager's comment, copied into the selected value first. The footer
 * button, the back arrow and the system back all go through onBackPressed, so every exit sets the
 * same result. Callers start the screen for a result under one of two request codes, which tells
 * an order payment apart from a tip payment.
 */
package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.Analytics;
import app.favorite.model.ButtonStyle;
import app.payments.PaymentManager;
import app.theme.ThemeHelper;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import screens.ScreenKeys;

public class PaymentAuthActivity extends ConnectivityActivity implements WebFragment.WebListener {

    /**
     * The footer button reads OK and leaves the screen through onBackPressed, just like the back
     * arrow.
     */
    private void setupFooterButton() {
        FooterButtonView footerButton = (FooterButtonView) findViewById(R.id.payment_auth_button);
        footerButton.setText(R.string.app_ok);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    private void setupTopBar() {
        TopBarView topBarView = (TopBarView) findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBack);
        topBarView.setBackButtonVisible(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.hideSettingsButton();
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.refreshStyle();
    }

    /**
     * Called when the page loads and also on any error, so the spinner goes away either way.
     */
    private void hideProgress() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onFooterButtonClick(View view) {
        onBackPressed();
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    private void logScreenView() {
        Analytics.getInstance().setCurrentScreen(this, ScreenKeys.PAYMENT_AUTH, getClass(), new Bundle());
    }

    private void showPaymentAuthFragment() {
        // The callers hand the confirmation page over through setComment; WebFragment shows the selected value.
        PaymentManager.getInstance().setSelectedValue(PaymentManager.getInstance().getComment());
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.payment_auth_container, fragment, false);
    }

    private void showLoadError() {
        hideProgress();
        // The message is attached to screen_root, found by id here, because this class never sets
        // rootLayout.
        showMessageResource(findViewById(R.id.screen_root), R.string.activity_payment_auth_error, false);
    }

    /**
     * Both starters build the same intent with no extras; only the request code differs. That code
     * is the only thing the caller has to tell the two flows apart.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 525);
    }

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 351);
    }

    /** The order's card payment is confirmed on the bank's page (request code 525). */
    public static void startForPayment(Activity activity) {
        start(activity);
    }

    /** The tip's payment is confirmed on the bank's page (request code 351). */
    public static void startForTips(Activity activity) {
        startForResult(activity);
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showLoadError();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else {
            if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
                if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.getInstance().setSplashShown(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
                if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                    ApplicationProvider.getInstance().setSplashShown(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        }
        ThemeHelper.apply();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);
        setupTopBar();
        setupFooterButton();
        // The fragment is added after setContentView, so the progress view its callbacks hide
        // already exists.
        showPaymentAuthFragment();
    }

    @Override
    protected void onResume() {
        // Logs the screen view on every resume, before the base class's onResume runs.
        logScreenView();
        super.onResume();
    }
}
