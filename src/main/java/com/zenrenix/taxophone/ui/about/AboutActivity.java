/*
 * Shows the about screen by pairing a presenter (AboutViewModel) with a view (AboutView). onCreate
 * builds AboutPresenter and the built-in AboutPage when nothing set the public fields. It then
 * attaches the view, sets up the top bar and starts the presenter, which fills the page. The
 * activity is its own back Callback, so a top bar click ends in onBackPressed. onDestroy detaches
 * the view so the presenter keeps no reference to it after the screen ends.
 */
package com.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.about.AboutView;
import app.backpress.Callback;
import app.favorite.model.ButtonStyle;
import kotlin.jvm.functions.Function0;

/**
 * The about screen: the app's name, version and links, filled by the about presenter.
 */
public class AboutActivity extends BaseActivity implements Callback {

    /** Set by AboutActivityInjector; built here when the screen is opened without it. */
    public AboutViewModel aboutViewModel;
    /**
     * Like aboutViewModel, this is null unless set before onCreate, and then the default AboutPage
     * is built; it joins the layout only if it is a View.
     */
    public AboutView aboutView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);

        // Order matters below: AboutPresenter passes setupTopBar and start to its attached view
        // and does nothing while none is attached, so attachView must come first.
        if (aboutViewModel == null) {
            aboutViewModel = new AboutPresenter(this);
        }
        if (aboutView == null) {
            aboutView = new AboutPage(this);
        }
        ViewGroup container = findViewById(R.id.content_container);
        // A supplied AboutView that is not a View is still attached to the presenter but never
        // shown.
        if (aboutView instanceof View) {
            container.addView((View) aboutView);
        }

        aboutViewModel.attachView(aboutView);
        TopBarView topBarView = findViewById(R.id.standard_top_bar);
        // Without a top bar in the layout, no title or back button is set up; the rest of the page
        // still fills.
        if (topBarView != null) {
            aboutViewModel.setupTopBar(topBarView, this);
        }
        aboutViewModel.start();
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy drops the presenter's reference to the page; a later
        // AboutPresenter.start then returns at once.
        aboutViewModel.detachView();
        super.onDestroy();
    }

    /** The screen's content when no other about view is supplied. */
    static class AboutPage extends LinearLayout implements AboutView {

        private final ImageView iconView;
        private final TextView nameView;
        private final TextView versionView;
        private final TextView limitedView;
        private final Button updateButton;
        private final LinearLayout linksView;

        AboutPage(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
            // The outer padding is twice small_margin on every side; each link gets one
            // small_margin above and below.
            setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

            iconView = new ImageView(context);
            nameView = new TextView(context);
            nameView.setTextSize(20);
            versionView = new TextView(context);
            limitedView = new TextView(context);
            // Hidden until setLimitedMode gets non-empty text.
            limitedView.setVisibility(GONE);
            updateButton = new Button(context);
            updateButton.setText(R.string.about_app_update);
            linksView = new LinearLayout(context);
            linksView.setOrientation(VERTICAL);

            addView(iconView);
            addView(nameView);
            addView(versionView);
            addView(limitedView);
            addView(updateButton);
            addView(linksView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void setTopBar(TopBarView topBarView, app.backpress.Callback backCallback) {
            topBarView.setShouldShowTitle(true);
            topBarView.setTitle(getContext().getString(R.string.about_app_title));
            topBarView.setBackgroundType(ButtonStyle.WHITE);
            topBarView.setBackBackgroundType(ButtonStyle.WHITE);
            topBarView.setBackButtonShown(true, false);
            // With a null callback the bar stays clickable but does nothing.
            topBarView.setClickListener(v -> {
                if (backCallback != null) {
                    backCallback.call();
                }
            });
            topBarView.updateView();
        }

        @Override
        public void setIcon(Bitmap icon) {
            iconView.setImageBitmap(icon);
        }

        @Override
        public void setAppName(String appName) {
            nameView.setText(appName);
        }

        @Override
        public void setTaxophoneVersion(String version) {
            versionView.setText(version);
        }

        @Override
        public void setUpdateHandler(Function0 onClick) {
            updateButton.setOnClickListener(v -> onClick.invoke());
        }

        @Override
        public void setLimitedMode(String text) {
            limitedView.setText(text);
            // Null and empty text both hide the note; AboutPresenter passes null while the
            // connection is active.
            limitedView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        }

        @Override
        public void setMenuItems(Function0 onLicenseAgreementClick, boolean isLicenseAgreementAvailable,
                                 Function0 onAboutClick, boolean isAboutAvailable,
                                 Function0 onDevelopersSiteClick, boolean isDevelopersSiteAvailable,
                                 Function0 onCompanySiteClick, boolean isCompanySiteAvaliable,
                                 Function0 onLookupConnectionListClick, boolean isLookupConnectionListAvailable,
                                 String lookupConnectionListLabel) {
            // Clearing first lets a second call rebuild the list instead of appending duplicates.
            // Links are made from three pairs in this order: license agreement, company site,
            // lookup connection list; onAboutClick, onDevelopersSiteClick and their flags are not
            // turned into links.
            linksView.removeAllViews();
            addLink(getContext().getString(R.string.about_app_license_agreement), onLicenseAgreementClick, isLicenseAgreementAvailable);
            addLink(getContext().getString(R.string.about_app_company_site), onCompanySiteClick, isCompanySiteAvaliable);
            addLink(lookupConnectionListLabel, onLookupConnectionListClick, isLookupConnectionListAvailable);
        }

        private void addLink(String label, Function0 onClick, boolean available) {
            // A link is skipped when it is unavailable or has no label or handler; AboutPresenter
            // passes a null lookup label, so that link never appears from it.
            if (!available || label == null || onClick == null) {
                return;
            }
            TextView link = new TextView(getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
            link.setPadding(0, padding, 0, padding);
            link.setText(label);
            link.setTextColor(ContextCompat.getColor(getContext(), R.color.hyperlink_color));
            link.setOnClickListener(v -> onClick.invoke());
            linksView.addView(link);
        }

        @Override
        public void showMessage(String title, String message, Function0 onClose) {
            // Only the OK button runs onClose; dismissing the dialog with back does not.
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_ok, (d, w) -> {
                        if (onClose != null) {
                            onClose.invoke();
                        }
                    })
                    .show();
        }
    }
}
