/*
 * Shows the payment agreement screen. On create it sets up the layout, root view and top bar, then
 * loads the agreement text from PaymentManager's createAuthSingle. On success the text is stored
 * as the selected value and a WebFragment is added. On failure the error is logged and a message
 * is shown. The fragment reports back through onPageLoaded and onPageError, which either hide the
 * progress view or show that same message. The subscription field ties the load to the activity's
 * life.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.Analytics;
import app.favorite.model.ButtonStyle;
import app.payments.PaymentManager;
import app.theme.ThemeHelper;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import logging.ErrorLogger;

import screens.ScreenKeys;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AgreementActivity extends ConnectivityActivity implements WebFragment.WebListener {

    private Disposable subscription;

    /**
     * The title comes from PaymentManager's getTotalCardNumber. Only the back button shows and the
     * settings button is hidden. refreshStyle is called after the two white style setters.
     */
    private void setupTopBar() {
        TopBarView topBarView = (TopBarView) findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBack);
        topBarView.setBackButtonVisible(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(PaymentManager.getInstance().getTotalCardNumber());
        topBarView.hideSettingsButton();
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.refreshStyle();
    }

    /**
     * Called when the page loads and also on any error, so the spinner goes away however the load
     * ends.
     */
    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void loadAgreement() {
        // Loads on a background scheduler and delivers the result on the main thread.
        subscription = PaymentManager.getInstance().createAuthSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onAgreementLoaded,
                        this::onAgreementLoadFailed
                );
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    /**
     * The fragment is given only the listener and no arguments. The value stored here just before
     * it is added is the only content handed on.
     */
    private void onAgreementLoaded(String agreement) {
        PaymentManager.getInstance().setSelectedValue(agreement);
        showAgreementFragment();
    }

    /**
     * A failed load gets the same message as a page error reported by the fragment.
     */
    private void onAgreementLoadFailed(Throwable error) {
        ErrorLogger.getInstance().logException(error);
        showLoadError();
    }

    private void logScreenView(){
        Analytics.getInstance().setCurrentScreen(this, ScreenKeys.AGREEMENT, getClass(), new Bundle());
    }

    private void showAgreementFragment() {
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.agreement_container, fragment, false);
    }

    private void showLoadError() {
        hideProgress();
        showErrorById(R.string.activity_agreement_error);
    }

    /**
     * The intent has no extras, because the screen takes everything it needs from PaymentManager.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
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
        setContentView(R.layout.activity_agreement);

        // rootLayout is inherited from the base class. It can only be found after setContentView
        // has inflated the layout.
        rootLayout = (ConstraintLayout) findViewById(R.id.screen_root);

        setupTopBar();
        // The top bar is set up before the load starts, so it is in place whichever callback
        // arrives first.
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a load that is still running, so its callbacks never reach a destroyed
        // activity.
        subscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so coming back to the screen is logged again.
        logScreenView();
    }
}
