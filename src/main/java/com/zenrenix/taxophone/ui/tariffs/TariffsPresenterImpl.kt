/*
 * Supplies the content of the tariffs screen. loadData fetches a string from the company
 * repository using the location provider's vtmInfo. HTML is wrapped with styles and handed to the
 * TariffsView with a WebViewClient that routes link schemes to UrlOpener; other text goes to a
 * snackbar. Dependencies come from the application component during construction, and setView plus
 * attachView must be called before loadData.
 */
package com.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import views.TariffsView
import app.analytics.Analytics
import app.radius.TaxiCompanyRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.UrlOpener
import logging.ErrorLogger
import location.LocationProvider
import javax.inject.Inject

class TariffsPresenterImpl (private val context: Context) : TariffsPresenter {
    lateinit var vtmGroupProvider: LocationProvider
        @Inject set
    lateinit var taxiCompanyProvider: TaxiCompanyRepository
        @Inject set
    lateinit var analyticsProvider: Analytics
        @Inject set
    lateinit var loggingProvider: ErrorLogger
        @Inject set

    var callback: TariffsPresenter.View? = null
        private set
    private lateinit var view: TariffsView

    /**
     * Initializers run in declaration order, so injection happens before htmlTemplate is read
     * below.
     */
    init {
        injectDependencies()
    }

    private val htmlTemplate = readHtmlTemplate()
    private val bodyTag = "<body>"

    private fun readHtmlTemplate(): String {
        return StringUtils.createHtmlWrapper().trimIndent()
    }

    private fun wrapHtml(html: String): String {
        var parsedResult: String
        if (html.contains(bodyTag)) {
            // Content that already has a body tag is not templated. Only a style is prepended,
            // with colors chosen by theme: dark gives background #333333 and text #ffffff, light
            // the reverse.
            parsedResult = "<style>img{display: inline;height: auto;max-width: 100%;background-color:"+(if(ThemeUtils.isDarkTheme()){"#333333"}else{"#ffffff"})+";color: "+(if(ThemeUtils.isDarkTheme()){"#ffffff"}else{"#333333"})+";}</style>$html"

        } else {
            // A fragment is inserted into the template as the format argument, so percent signs in
            // the HTML itself are not treated as format specifiers. Only the image sizing rule is
            // added, without theme colors.
            parsedResult = String.format(htmlTemplate, html)
            parsedResult =  "<style>img{display: inline;height: auto;max-width: 100%;}</style>$parsedResult"
        }
        return parsedResult
    }

    private fun getCompanyInfo(): String? {
        return taxiCompanyProvider.getCompanyPhone(vtmGroupProvider.vtmInfo)
    }

    private fun createChromeClient(): WebChromeClient {
        return WebChromeClient()
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!url.isNullOrEmpty()) {
                    when {
                        url.startsWith("tel:") -> UrlOpener.dialPhone(context, url)
                        url.startsWith("mailto") -> UrlOpener.sendEmail(context, url)
                        url.startsWith("callto:") -> UrlOpener.openCallto(context, url, loggingProvider)
                        url.startsWith("intent") || url.startsWith("market") -> UrlOpener.openParsedIntent(
                            context,
                            url,
                            loggingProvider
                        )
                        url.startsWith("http") -> UrlOpener.openHttpUrl(context, url, loggingProvider)
                        url.startsWith("tg:") -> UrlOpener.openTelegram(context, url, loggingProvider)
                    }
                    return true
                }
                return false
            }
        }
    }

    private fun showNoBrowserError() {
        // If attachView has not been called, callback is null and nothing is shown.
        callback?.showMessage(R.string.activity_taxi_company_no_browser)
    }

    override fun loadData() {
        val url = getCompanyInfo()
        // A missing or empty result leaves the view untouched.
        if (url.isNullOrEmpty()) return

        if (StringUtils.isHtml(url)) {
            view.loadHtml(wrapHtml(url), createChromeClient(), createWebViewClient())
        } else {
            // Non-HTML text is shown in a snackbar, and its lambda reports the no-browser message
            // through the callback.
            view.infoSnackbar(url) { showNoBrowserError() }
        }
    }

    override fun start() {}

    override fun onDestroy() {}

    override fun setView(view: TariffsView) {
        this.view = view
    }

    override fun getAnalytics(): Analytics = analyticsProvider

    override fun attachView(view: TariffsPresenter.View?) {
        this.callback = view
    }

    fun injectDependencies() {
        // Fills the four @Inject setters; it is called from init.
        TaxophoneApplication.getInstance().getAppComponent().injectTariffsBinder(this)
    }
}
