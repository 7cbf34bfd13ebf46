/*
 * Shows partner or web content in a WebView under a top bar, and handles special links and back
 * navigation itself. Each updateView decides the content: a set crewType wins, showing partner
 * info as HTML or a framed partner site; otherwise workMode picks the become-driver or offer site.
 * Every updateView that shows content builds a new WebView through setupWebClient and
 * createWebView, destroying the previous one. The host should set crewType, workMode and the
 * listener before onShown, which calls updateView. Back presses either step back in page history
 * or ask the listener to close.
 */
package app.jaldato;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.favorite.model.ButtonStyle;
import app.settings.CrewTypeRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import rating.AppRatingManager;

import logging.ErrorLogger;

import java.net.URISyntaxException;

/**
 * WebMenuView.java
 * <p/>
 * Вьюшка отображения веб-вьюшки для партнерского меню.
 */
public class WebMenuView extends BaseCustomView {

    /**
     * Режимы работы вьюшки.
     */
    public enum CrewWorkMode {
        /**
         * Режим отображения партнерского меню
         */
        PARTNER_CREW_TYPE,
        /**
         * Режим отображения сайта заявки
         */
        BECOME_DRIVER,
        /**
         * Режим отображения сайта оферты
         */
        OFFER_SITE
    }

    /**
     * Корневой контейнер
     */
    private ConstraintLayout rootLayout;
    /**
     * Панель в верху экрана
     */
    private TopBarView topBar;
    /**
     * Прогресс загрузки страницы
     */
    private ProgressBar loadBar;
    /**
     * WebView
     */
    private WebView webView;
    /**
     * Тип экипажа
     */
    private CrewType crewType;
    /**
     * Коллбек на закрытие вьюшки
     */
    private WebMenuListener listener;
    /**
     * Режим работы
     */
    private CrewWorkMode workMode = CrewWorkMode.PARTNER_CREW_TYPE;

    /**
     * Implemented by the host; every closing path calls onCloseRequested first and only then
     * detaches the WebView.
     */
    public interface WebMenuListener {

        /**
         * Слушатель на запрос закрытия вьюхи
         */
        void onCloseRequested();
    }

    public WebMenuView(Context context) {
        super(context);
        // Inflation, top bar wiring and the default partner type pick all run here, before any
        // setter, so a type found now is already in crewType when the host later calls
        // setWorkMode.
        initViews();
    }

    private void removeWebView() {
        // Only detaches the WebView from the layout; the webView field still refers to it, and
        // createWebView destroys it when building the next one.
        rootLayout.removeView(webView);
    }

    private WebView createWebView() {
        WebView webView = new WebView(getContext());

        // Zero width and height, combined with the four constraints added below, let the WebView
        // stretch between the top bar and the root's bottom, start and end edges.
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                0,
                0
        ));

        // Drops WebView children still found in the layout before the new one is added.
        for (int i = 0, n = rootLayout.getChildCount(); i < n; ++i) {
            View view = rootLayout.getChildAt(i);
            if (view instanceof WebView) {
                rootLayout.removeView(view);
            }
        }
        // The previous WebView is destroyed here, whether still attached or already detached,
        // because the caller overwrites the field with the returned view.
        if (this.webView != null) {
            this.webView.destroy();
        }
        // The id must be set and the view added before the ConstraintSet is cloned, since clone
        // copies constraints only for children already present and connect refers to
        // R.id.web_view.
        webView.setId(R.id.web_view);
        // Index 1 makes it the second child of the root in drawing order.
        rootLayout.addView(webView, 1);

        ConstraintSet layoutConstraintSet = new ConstraintSet();
        layoutConstraintSet.clone(rootLayout);

        layoutConstraintSet.connect(R.id.web_view, ConstraintSet.TOP, R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        layoutConstraintSet.connect(R.id.web_view, ConstraintSet.START, rootLayout.getId(), ConstraintSet.START, 0);
        layoutConstraintSet.connect(R.id.web_view, ConstraintSet.END, rootLayout.getId(), ConstraintSet.END, 0);
        layoutConstraintSet.connect(R.id.web_view, ConstraintSet.BOTTOM, rootLayout.getId(), ConstraintSet.BOTTOM, 0);

        // applyTo writes the cloned set back, so the other children keep their constraints and
        // only web_view gains new ones.
        layoutConstraintSet.applyTo(rootLayout);

        return webView;
    }

    private void initViews() {
        // Inflating with attachToRoot true puts the layout's views under this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_taxophone_web_view, this, true);

        setupTopBar();

        rootLayout = (ConstraintLayout) findViewById(R.id.root);
        loadBar = (ProgressBar) findViewById(R.id.page_load_bar);

        // Runs while workMode still has its default PARTNER_CREW_TYPE, so the repository's current
        // crew type is taken whenever it is a partner or framed partner type.
        selectPartnerCrewType();
    }

    private void selectPartnerCrewType() {
        // Leaves crewType untouched when one is already set or another mode is chosen; with no
        // current type, or one of another group, crewType stays null.
        if (crewType == null && workMode == CrewWorkMode.PARTNER_CREW_TYPE) {
            CrewType partnerCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (partnerCrewType == null) {
                return;
            }
            CrewType.CrewGroupProperties groupProperties = partnerCrewType.getCrewGroupProperties();
            if (groupProperties == CrewType.CrewGroupProperties.PARTNER || groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                this.crewType = partnerCrewType;
            }
        }
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        if (topBar != null) {
            // The top bar's back button goes through handleBackClick, whose checks differ from
            // those in handleBackPressed.
            topBar.setClickListener(this::handleBackClick);
            topBar.setButtonsVisibility(true, false);
            topBar.setShouldShowTitle(true);
            topBar.applyDefaultStyle();
            topBar.setBackgroundType(ButtonStyle.WHITE);
            topBar.setBackBackgroundType(ButtonStyle.WHITE);
            topBar.updateView();
        }
    }

    private void setupWebClient() {
        // Every call replaces the WebView and its clients, so the previous page history and
        // settings are gone.
        webView = createWebView();

        webView.getSettings().setSafeBrowsingEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar shows on every page start and hides on every page finish.
                loadBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadBar.setVisibility(View.GONE);
            }

            // Returning true stops the WebView from loading the URL because it was handled here or
            // dropped; returning false lets the WebView load it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // без типа экипажа ссылки обрабатываются как в простом партнерском меню
                CrewType.CrewGroupProperties crewTypeProperties = crewType != null
                        ? crewType.getCrewGroupProperties()
                        : CrewType.CrewGroupProperties.PARTNER;
                // Crew types of any other group, and null or empty URLs, fall through to return
                // false and load inside the WebView.
                if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER || crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (url != null && !url.isEmpty()) {
                        if (url.startsWith("tel:")) { // номер телефона?
                            // Example: tel: 12345 becomes 12345 after skipping the four-character
                            // prefix and trimming; an empty number is swallowed with no call.
                            String number = url.substring(url.indexOf("tel:") + 4).trim();
                            if (getContext() instanceof AppCompatActivity && !number.isEmpty()) {
                                PhoneUtils.callNumber((AppCompatActivity) getContext(), number);
                            }
                            return true;

                        } else if (url.startsWith("mailto")) { // почтовый ящик

                            // mailto links are reported as handled whatever UrlOpener.sendEmail
                            // manages to do.
                            UrlOpener.sendEmail(getContext(), url);
                            return true;

                        } else if (url.startsWith("intent") || url.startsWith("market")) { // intent-ссылка
                            // посмотрим, обрабатывается ли эта ссылка в приложении
                            try {
                                // Parsing with URI_INTENT_SCHEME turns an intent: URI into the
                                // Intent it encodes, and any other link into a view intent for
                                // that URI.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    limitToBrowsableTargets(intent);

                                    PackageManager packageManager = getContext().getApplicationContext().getPackageManager();
                                    // MATCH_DEFAULT_ONLY limits the lookup to activities accepting
                                    // the default category; when nothing matches, or the context
                                    // is not an AppCompatActivity, the link is dropped yet still
                                    // reported as handled.
                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    }
                                }
                            } catch (URISyntaxException ex) {
                                // A malformed URI is logged, and the true below still keeps the
                                // WebView from loading it.
                                ErrorLogger.getInstance().logError(ex);
                            }
                            return true;

                        } else if (url.startsWith("callto:")) { // ссылка callto: - попробуем позвонить
                            // посмотрим, обрабатывается ли эта ссылка в приложении
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    limitToBrowsableTargets(intent);
                                    PackageManager packageManager = getContext().getApplicationContext().getPackageManager();
                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    // если нет возможности обработать эту ссылку,
                                    // то меняем все на обычный вызов по телефону
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    } else {
                                        String telUrl = url.replace("callto:", "tel:");
                                        if (telUrl.startsWith("tel:")) {
                                            String number = telUrl.substring(url.indexOf("tel:") + 5).trim();
                                            if (getContext() instanceof AppCompatActivity && !number.isEmpty()) {
                                                PhoneUtils.callNumber((AppCompatActivity) getContext(), number);
                                            }
                                        }
                                    }
                                }
                            } catch (URISyntaxException ex) {
                                ErrorLogger.getInstance().logError(ex);
                            }
                            return true;

                        } else if (url.startsWith("tg:")) { // ссылка на Telegram

                            // Telegram links go to UrlOpener together with the shared ErrorLogger,
                            // and the WebView never loads them.
                            UrlOpener.openTelegram(getContext(), url, ErrorLogger.getInstance());
                            return true;
                        } else if (url.startsWith("http") && (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER && workMode != CrewWorkMode.OFFER_SITE)) {
                            // открываем ссылку в браузере
                            try {
                                // Only plain partner pages outside the offer site send http links,
                                // which includes https, to an external app; framed partners and
                                // the offer site keep browsing inside the WebView.
                                Uri linkUri = Uri.parse(url);
                                if (linkUri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                                    // When no app can view the link, the error is shown and the
                                    // method goes on to return false, so the WebView opens the
                                    // page itself.
                                    if (intent.resolveActivity(getContext().getApplicationContext().getPackageManager()) != null) {
                                        getContext().startActivity(intent);
                                        return true;
                                    }
                                    showNoBrowserError();
                                }
                            } catch (Exception ex) {
                                // Any failure here is logged, and the URL is then loaded in the
                                // WebView.
                                ErrorLogger.getInstance().logError(ex);
                            }
                        }
                    }
                }

                return false;
            }
        });
    }

    private void handleBackClick(View view) {
        // Checks run in a fixed order: a set crewType decides first, then the offer-site mode,
        // then any remaining case closes; without a listener nothing happens, and a crewType with
        // no group or another group also does nothing.
        if (listener != null && crewType != null) {
            CrewType.CrewGroupProperties crewTypeProperties = crewType.getCrewGroupProperties();
            if (crewTypeProperties != null) {
                if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER) { // простое партнерское меню
                    listener.onCloseRequested();
                    removeWebView();

                } else if (crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) { // фреймовое партнерское меню
                    // Framed partner pages step back through their own history and close only once
                    // the first page is reached.
                    if (webView.canGoBack()) {
                        webView.goBack();

                    } else {
                        listener.onCloseRequested();
                        removeWebView();
                    }
                }
            }

        } else if (listener != null && workMode == CrewWorkMode.OFFER_SITE) {
            if (webView.canGoBack()) {
                webView.goBack();

            } else {
                listener.onCloseRequested();
                removeWebView();
            }

        } else if (listener != null) {
            // Covers the become-driver and default modes with no crewType: the screen closes at
            // once.
            listener.onCloseRequested();
            removeWebView();
        }
    }

    /**
     * Отобразить сообщение о том, что в установленном устройстве нет браузера для открытия ссылки
     */
    private void showNoBrowserError() {
        // Formats the resource text with an empty string as its argument and trims the result.
        String message = String.format(getContext().getString(R.string.activity_taxi_company_no_browser), "").trim();

        // A PermissionsActivity host shows the text through its own error display; any other
        // context gets a short Toast.
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showErrorMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ограничить intent из ссылки активностями, доступными из браузера
     */
    private static void limitToBrowsableTargets(Intent intent) {
        // CATEGORY_BROWSABLE limits matching to activities that declare they can be opened from a
        // browser, and clearing the component and selector leaves only action, data and categories
        // to pick the target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Открыть ссылку во внешнем браузере
     */
    private void openUrlExternally(String url) {
        // Unlike the http branch of the link handler, this does not resolve the intent first; a
        // missing app surfaces as ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showNoBrowserError();
        }
    }

    @Override
    protected void updateView() {
        // A set crewType always wins over workMode; a crewType outside the partner and framed
        // partner groups gets a fresh WebView that loads nothing.
        if (crewType != null) {
            // пересоздаем WebView и его клиент
            setupWebClient();

            if (crewType.getName() != null) {
                // The title changes only for a named crew type; otherwise the top bar keeps its
                // earlier title.
                topBar.setTitle(crewType.getName());
            }

            if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                // Pinch zoom stays available while the on-screen zoom buttons are hidden.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                // An initial scale of 0 leaves the starting zoom to the WebView's default.
                webView.setInitialScale(0);
                if (crewType.getLinkToPartnerFrame() != null) {
                    webView.loadUrl(crewType.getLinkToPartnerFrame());
                }
            } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Alpha 1 out of 255 makes the background almost fully transparent, so what lies
                // behind the view shows through the HTML.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");

                if (crewType.getPartnerInfo() != null) {
                    // Partner info is converted to HTML and loaded as inline data with no base
                    // URL; without partner info the WebView stays empty.
                    webView.loadDataWithBaseURL(null, StringUtils.toHtml(crewType.getPartnerInfo()), "text/html", "utf-8", null);
                }
            }
        } else {
            // With no crewType only the become-driver and offer-site modes show anything; the
            // default mode leaves the current WebView, if any, as it is.
            if (workMode == CrewWorkMode.BECOME_DRIVER) {
                setupWebClient();
                topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);

                // The become-driver address comes from AppRatingManager, and an empty one leaves
                // the page blank.
                if (!(AppRatingManager.getInstance().getBecomeDriverUrl().isEmpty())) {
                    webView.loadUrl(AppRatingManager.getInstance().getBecomeDriverUrl());
                }
            } else if (workMode == CrewWorkMode.OFFER_SITE) {
                setupWebClient();
                topBar.setTitle(getContext().getString(R.string.offer_site_title));

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);

                CrewType linkedCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
                // The offer page loads only when the repository's current crew type uses a client
                // agreement and has a non-empty offer URL.
                if (linkedCrewType != null && linkedCrewType.isUseClientAgreement()) {
                    String url = linkedCrewType.getAgreementOfferUrl();
                    if (url != null && !url.isEmpty()) {
                        webView.loadUrl(url);
                    }
                }
            }
        }
    }

    @Override
    public void onShown() {
        // Each showing rebuilds the WebView and loads its page again from scratch.
        updateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (webView != null) {
            // Passing true also removes the disk cache files, not only the in-memory cache.
            webView.clearCache(true);
        }
        super.onDetachedFromWindow();
    }

    public boolean handleBackPressed() {
        // Returns true when the press was consumed; with no listener or while inactive it returns
        // false and the caller handles back.
        if (listener != null && isActive()) {
            // Unlike the top bar's back button, the become-driver page closes at once without
            // stepping back through its history.
            if (workMode == CrewWorkMode.BECOME_DRIVER && crewType == null) {
                listener.onCloseRequested();
                removeWebView();
                return true;

            } else if (workMode == CrewWorkMode.OFFER_SITE && crewType == null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }

                listener.onCloseRequested();
                removeWebView();
                return true;

            } else if (crewType != null) {
                // Any mode with a crewType set reaches this branch; with crewType null in the
                // default mode the method returns false, whereas handleBackClick would close.
                CrewType.CrewGroupProperties crewTypeProperties = crewType.getCrewGroupProperties();
                if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER) { // простое партнерское меню
                    listener.onCloseRequested();
                    removeWebView();

                    return true;
                } else if (crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) { // фреймовое партнерское меню

                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }

                    listener.onCloseRequested();
                    removeWebView();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Открыть текущий сайт во внешнем браузере.
     */
    public void openSiteInBrowser() {
        // Opens the trimmed partner site link for plain partners and the frame link for framed
        // partners; null or empty links and other groups do nothing.
        if (crewType != null) {
            CrewType.CrewGroupProperties crewTypeProperties = crewType.getCrewGroupProperties();
            if (crewTypeProperties != null) {
                if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER) {
                    if (crewType.getLinkToPartnerSite() != null && !crewType.getLinkToPartnerSite().isEmpty()) {
                        openUrlExternally(crewType.getLinkToPartnerSite().trim());
                    }
                } else if (crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (crewType.getLinkToPartnerFrame() != null && !crewType.getLinkToPartnerFrame().isEmpty()) {
                        openUrlExternally(crewType.getLinkToPartnerFrame().trim());
                    }
                }
            }
        }
    }

    /**
     * Установить заранее выбранный партнерский тип посадки
     *
     * @param crewType - тип посадки
     */
    public void setCrewType(CrewType crewType) {
        // Takes effect on the next updateView or onShown, and replaces any partner type picked in
        // the constructor.
        this.crewType = crewType;
    }

    public void setListener(WebMenuListener listener) {
        // Read at every back press; while it is null neither back path does anything.
        this.listener = listener;
    }

    /**
     * Установить режим работы
     *
     * @param workMode режим
     */
    public void setWorkMode(CrewWorkMode workMode) {
        // Read only by later calls; a crewType already set, including one picked in the
        // constructor, still takes precedence in updateView.
        this.workMode = workMode;
    }

    /** The page is loaded again. */
    public void reload() {
        // Does nothing until setupWebClient has created a WebView.
        if (webView != null) {
            webView.reload();
        }
    }
}
