/*
 * Shows the combined-order description for the current crew type as HTML in a WebView, with a
 * create-order or next button and a cancel button, and reports taps, back presses and scroll
 * position to a CombinedOrderListener. The constructor inflates the layout and wires everything,
 * and loadData fills the WebView. While the view is attached, a scroll-changed callback reports
 * whether the content can scroll, but only after the host has marked it active. Links tapped
 * inside the page go through an inner WebViewClient, which sends web, mail, phone, intent and tg
 * links to outside handlers instead of loading them in place.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import logging.ErrorLogger;

import java.net.URISyntaxException;

public class CombinedOrderInfoView extends OverScrollBaseView {

    /**
     * Callbacks through which the hosting panel handles the buttons, back presses and scroll
     * position of the page.
     */
    public interface CombinedOrderListener {
        void onCreateOrderRequested();
        void onCancelRequested();
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
        void onNextRequested();
    }

    private WebView webView;
    private Button createOrderButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    /**
     * Gates scroll reports to the listener; it is set from outside through setActive and cleared
     * on detach, so a hidden page stays silent.
     */
    private boolean active;

    private CombinedOrderListener listener;

    /**
     * Kept as one field so that the same reference can be both added and removed on a
     * ViewTreeObserver.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::notifyScrollState;

    public CombinedOrderInfoView(Context context) {
        super(context);
        initialize();
    }

    /**
     * bindViews must run first, because every later setup step reads the fields it fills and skips
     * its work while they are null.
     */
    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combined_order_info_view, this, true);

        bindViews();
        setupHeader();
        setupCreateOrderButton();
        setupCancelButton();
        setupWebView();
        configureOverScroll(webView);
    }

    private void setupCancelButton() {
        if (cancelButton != null) {
            cancelButton.setText(R.string.app_error_dialog_btn);
            cancelButton.setOnClickListener(this::onCancelClick);
        }
    }

    /**
     * Chooses the label from the order state: step-by-step ordering that cannot create yet shows
     * "next" when a next step exists, any other state shows the create text, and step-by-step with
     * no next step keeps the layout's text.
     */
    private void setupCreateOrderButton() {
        OrderFacade orderManager = OrderFacade.getInstance();
        if (!orderManager.canCreateOrder() && orderManager.isStepByStepOrder()) {
            if (orderManager.hasNextStep()) {
                if (createOrderButton != null) {
                    createOrderButton.setText(R.string.button_next);
                }
            }
        } else {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.create_order_btn_text);
            }
        }

        if (createOrderButton != null) {
            // The click handler receives the facade instance captured here and re-checks its state
            // at tap time.
            createOrderButton.setOnClickListener(v -> onCreateOrderClick(orderManager, v));
        }
    }

    private void setupWebView() {
        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new CombinedWebViewClient());
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void bindViews() {
        webView = findViewById(R.id.combined_content);
        createOrderButton = findViewById(R.id.combined_create_order);
        cancelButton = findViewById(R.id.combined_cancel);
        progressBar = findViewById(R.id.create_order_progress);
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    /**
     * Creation wins over stepping: when the order can be created the next step is ignored, and
     * when neither holds the tap does nothing.
     */
    private void onCreateOrderClick(OrderFacade orderManager, View v) {
        if (listener != null) {
            if (orderManager.canCreateOrder()) {
                listener.onCreateOrderRequested();
            } else if (orderManager.hasNextStep()) {
                listener.onNextRequested();
            }
        }
    }

    private void setupHeader() {
        ImageView iconView = findViewById(R.id.view_icon);
        iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_combined));

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.combined_trip_view_title);
    }

    /**
     * Does nothing when there is no current crew type or combined orders are off, so the WebView
     * keeps whatever it showed before.
     */
    private void loadCombinedDescription() {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        if (currentCrewType == null || !currentCrewType.isUseCombinedOrders()) {
            return;
        }

        String description = StringUtils.normalize(currentCrewType.getCombinedOrdersClientDescription());
        if (webView != null) {
            // With a null base URL the page is loaded from the string itself; its links are then
            // routed through CombinedWebViewClient.
            webView.loadDataWithBaseURL(null, StringUtils.normalize(description), "text/html", "utf-8", null);
        }
    }

    @Override
    public void loadData() {
        loadCombinedDescription();
    }

    private void registerScrollListener() {
        if (webView != null) {
            webView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    /**
     * Direction 1 asks about scrolling down and -1 about scrolling up. For example, a page already
     * scrolled to its end gives down false and up true, so (false, true) is reported.
     */
    public void notifyScrollState() {
        boolean canScrollDown = false;
        boolean canScrollUp = false;
        if (webView != null) {
            canScrollDown = webView.canScrollVertically(1);
        }
        if (webView != null) {
            canScrollUp = webView.canScrollVertically(-1);
        }
        if (listener != null && active) {
            // Content that cannot scroll at all is reported as scrollable down
            listener.onScrollChanged(canScrollDown || !canScrollUp, canScrollUp);
        }
    }

    /**
     * The listener is hooked onto the WebView's tree observer, and the button is re-enabled so
     * that a progress state left from before attachment is cleared.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerScrollListener();
        setOrderButtonStateEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so that no scroll report reaches the listener while the view is leaving
        // the window.
        active = false;
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        setOrderButtonStateEnabled(true);
        super.onDetachedFromWindow();
    }

    /**
     * Back is consumed and treated as cancel only while the view is displayed and has a listener;
     * otherwise false lets the caller handle it.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onCancelRequested();
            return true;
        }
        return false;
    }

    /**
     * Applies the same label rule as setupCreateOrderButton without touching the click handler;
     * call it after the order state changes.
     */
    public void updateOrderButtonText() {
        OrderFacade orderManager = OrderFacade.getInstance();
        if (!orderManager.canCreateOrder() && orderManager.isStepByStepOrder()) {
            if (orderManager.hasNextStep()) {
                if (createOrderButton != null) {
                    createOrderButton.setText(R.string.button_next);
                }
            }
        } else {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.create_order_btn_text);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(CombinedOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Disabling hides the button with INVISIBLE, so it keeps its place in the layout, and shows
     * the progress bar in its spot; enabling reverses both.
     */
    public void setOrderButtonStateEnabled(boolean enabled) {
        if (createOrderButton != null) {
            createOrderButton.setEnabled(enabled);
            createOrderButton.setClickable(enabled);
            createOrderButton.setFocusable(enabled);
            createOrderButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads, the String one for older platform levels, lead to
     * the same handleUrl.
     */
    private class CombinedWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * Returning true stops the WebView from loading the URL itself, even when nothing was
         * launched; only unmatched schemes return false. Prefix order matters: "http" also covers
         * https.
         */
        private boolean handleUrl(String url) {
            if (url.startsWith("http")) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // An outside activity is started only from an activity context; otherwise the link
                // is silently dropped.
                if (getContext() instanceof AppCompatActivity) {
                    try {
                        getContext().startActivity(myIntent);
                    } catch (Exception e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
                return true;
            } else if (url.startsWith("mailto")) {
                UrlOpener.sendEmail(getContext(), url);
                return true;
            } else if (url.startsWith("tel:")) {
                // Takes everything after "tel:" and trims it, so "tel: 123" dials "123"; an empty
                // number is ignored.
                String phonenum = url.substring(url.indexOf("tel:")+4).trim();
                if (getContext() instanceof AppCompatActivity && !phonenum.isEmpty()) {
                    PhoneUtils.call(getContext(), phonenum);
                }
                return true;
            } else if (url.startsWith("intent") || url.startsWith("market") ||
                    url.startsWith("callto:") || url.startsWith("sberpay:")) {
                try {
                    // Parses intent:, market:, callto: and sberpay: links as intent URIs; a
                    // malformed link ends in the URISyntaxException handler below.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent == null || getContext() == null || getContext().getApplicationContext() == null) {
                        // Without a usable intent, fall back to dialing a callto/tel number
                        String telPrefixed = url.replace("callto:", "tel:");
                        if (telPrefixed != null && telPrefixed.startsWith("tel:")) {
                            String phoneNum = telPrefixed.substring(url.indexOf("tel:")+5).trim();
                            if (getContext() instanceof AppCompatActivity && !phoneNum.isEmpty()) {
                                PhoneUtils.call(getContext(), phoneNum);
                            }
                        }
                        return true;
                    }

                    // Limits resolution to browsable activities and clears any explicit component
                    // and selector, so the target is chosen only through intent filters.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    // When no activity matches the intent, the link is consumed without action.
                    ResolveInfo info = getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info == null) {
                        return true;
                    }

                    if (!(getContext() instanceof AppCompatActivity)) {
                        return true;
                    }

                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        ErrorLogger.getInstance().log(e);
                    }
                } catch (URISyntaxException e) {
                    ErrorLogger.getInstance().log(e);
                }
                return true;
            } else if (url.startsWith("tg:")) {
                UrlOpener.openTelegram(getContext(), url, ErrorLogger.getInstance());
                return true;
            } else {
                return false;
            }
        }
    }

    /** Leaves the combined order info: it no longer takes part in the panel's scrolling. */
    public void reset() {
        setActive(false);
    }
}
