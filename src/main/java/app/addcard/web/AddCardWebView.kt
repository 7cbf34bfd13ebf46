/*
 * Shows either a remote page or a local HTML fragment inside a WebView for adding a card, and
 * decides which links leave the WebView for other apps. Construction inflates the layout, asks
 * Play Services to update the security provider and finds the WebView. A caller then sets
 * urlString or dataString (and optionally listener) and calls loadContent, which installs
 * CertificateWebViewClient. That client routes clicked URLs by scheme, reports page finish and
 * load errors to the listener, and accepts an untrusted TLS certificate only if it chains to the
 * bundled RUSSIAN_TRUSTED_CA_PEM certificate.
 */
package app.addcard.web

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.util.Base64
import android.view.LayoutInflater
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

import app.payments.PaymentManager
import logging.ErrorLogger

import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Hosts one WebView from add_card_web_type_view. Nothing is loaded until loadContent is called, so
 * the public fields must be set first.
 */
class AddCardWebView(context: Context) : OverScrollBaseView(context) {
    /**
     * Both callbacks come from CertificateWebViewClient. onLoadError runs on every onReceivedError
     * callback, so one load can report it more than once.
     */
    interface PageListener {
        fun onPageFinished()
        fun onLoadError()
    }

    /**
     * Assigned in initWebView from init, so every method can use it once the constructor returns.
     */
    private lateinit var webView: WebView
    /**
     * Holds an HTML fragment. loadContent wraps it in a font tag and writes the result back, so a
     * second call wraps it again. A non-null value also selects the wider set of link rules in
     * handleUrl.
     */
    var dataString: String? = null
    /**
     * When non-null this takes precedence over dataString, and loadContent loads it as a remote
     * page.
     */
    var urlString: String? = null
    var listener: PageListener? = null

    companion object {
        /**
         * PEM text parsed by buildRussianTrustManagerFactory into a one-entry key store. It is the
         * only anchor onReceivedSslError checks against.
         */
        private const val RUSSIAN_TRUSTED_CA_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
                "MIIHQjCCBSqgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx\n" +
                "PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu\n" +
                "ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg\n" +
                "Q0EwHhcNMjIwMzAyMTEyNTE5WhcNMjcwMzA2MTEyNTE5WjBvMQswCQYDVQQGEwJS\n" +
                "VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg\n" +
                "YW5kIENvbW11bmljYXRpb25zMR8wHQYDVQQDDBZSdXNzaWFuIFRydXN0ZWQgU3Vi\n" +
                "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA9YPqBKOk19NFymrE\n" +
                "wehzrhBEgT2atLezpduB24mQ7CiOa/HVpFCDRZzdxqlh8drku408/tTmWzlNH/br\n" +
                "HuQhZ/miWKOf35lpKzjyBd6TPM23uAfJvEOQ2/dnKGGJbsUo1/udKSvxQwVHpVv3\n" +
                "S80OlluKfhWPDEXQpgyFqIzPoxIQTLZ0deirZwMVHarZ5u8HqHetRuAtmO2ZDGQn\n" +
                "vVOJYAjls+Hiueq7Lj7Oce7CQsTwVZeP+XQx28PAaEZ3y6sQEt6rL06ddpSdoTMp\n" +
                "BnCqTbxW+eWMyjkIn6t9GBtUV45yB1EkHNnj2Ex4GwCiN9T84QQjKSr+8f0psGrZ\n" +
                "vPbCbQAwNFJjisLixnjlGPLKa5vOmNwIh/LAyUW5DjpkCx004LPDuqPpFsKXNKpa\n" +
                "L2Dm6uc0x4Jo5m+gUTVORB6hOSzWnWDj2GWfomLzzyjG81DRGFBpco/O93zecsIN\n" +
                "3SL2Ysjpq1zdoS01CMYxie//9zWvYwzI25/OZigtnpCIrcd2j1Y6dMUFQAzAtHE+\n" +
                "qsXflSL8HIS+IJEFIQobLlYhHkoE3avgNx5jlu+OLYe0dF0Ykx1PGNjbwqvTX37R\n" +
                "Cn32NMjlotW2QcGEZhDKj+3urZizp5xdTPZitA+aEjZM/Ni71VOdiOP0igbw6asZ\n" +
                "2fxdozZ1TnSSYNYvNATwthNmZysCAwEAAaOCAeUwggHhMBIGA1UdEwEB/wQIMAYB\n" +
                "Af8CAQAwDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBTR4XENCy2BTm6KSo9MI7NM\n" +
                "XqtpCzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzCBxwYIKwYBBQUH\n" +
                "AQEEgbowgbcwOwYIKwYBBQUHMAKGL2h0dHA6Ly9yb3N0ZWxlY29tLnJ1L2NkcC9y\n" +
                "b290Y2Ffc3NsX3JzYTIwMjIuY3J0MDsGCCsGAQUFBzAChi9odHRwOi8vY29tcGFu\n" +
                "eS5ydC5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNydDA7BggrBgEFBQcwAoYv\n" +
                "aHR0cDovL3JlZXN0ci1wa2kucnUvY2RwL3Jvb3RjYV9zc2xfcnNhMjAyMi5jcnQw\n" +
                "gbAGA1UdHwSBqDCBpTA1oDOgMYYvaHR0cDovL3Jvc3RlbGVjb20ucnUvY2RwL3Jv\n" +
                "b3RjYV9zc2xfcnNhMjAyMi5jcmwwNaAzoDGGL2h0dHA6Ly9jb21wYW55LnJ0LnJ1\n" +
                "L2NkcC9yb290Y2Ffc3NsX3JzYTIwMjIuY3JsMDWgM6Axhi9odHRwOi8vcmVlc3Ry\n" +
                "LXBraS5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNybDANBgkqhkiG9w0BAQsF\n" +
                "AAOCAgEARBVzZls79AdiSCpar15dA5Hr/rrT4WbrOfzlpI+xrLeRPrUG6eUWIW4v\n" +
                "Sui1yx3iqGLCjPcKb+HOTwoRMbI6ytP/ndp3TlYua2advYBEhSvjs+4vDZNwXr/D\n" +
                "anbwIWdurZmViQRBDFebpkvnIvru/RpWud/5r624Wp8voZMRtj/cm6aI9LtvBfT9\n" +
                "cfzhOaexI/99c14dyiuk1+6QhdwKaCRTc1mdfNQmnfWNRbfWhWBlK3h4GGE9JK33\n" +
                "Gk8ZS8DMrkdAh0xby4xAQ/mSWAfWrBmfzlOqGyoB1U47WTOeqNbWkkoAP2ys94+s\n" +
                "Jg4NTkiDVtXRF6nr6fYi0bSOvOFg0IQrMXO2Y8gyg9ARdPJwKtvWX8VPADCYMiWH\n" +
                "h4n8bZokIrImVKLDQKHY4jCsND2HHdJfnrdL2YJw1qFskNO4cSNmZydw0Wkgjv9k\n" +
                "F+KxqrDKlB8MZu2Hclph6v/CZ0fQ9YuE8/lsHZ0Qc2HyiSMnvjgK5fDc3TD4fa8F\n" +
                "E8gMNurM+kV8PT8LNIM+4Zs+LKEV8nqRWBaxkIVJGekkVKO8xDBOG/aN62AZKHOe\n" +
                "GcyIdu7yNMMRihGVZCYr8rYiJoKiOzDqOkPkLOPdhtVlgnhowzHDxMHND/E2WA5p\n" +
                "ZHuNM/m0TXt2wTTPL7JH2YC0gPz/BvvSzjksgzU5rLbRyUKQkgU=\n" +
                "-----END CERTIFICATE-----"
    }

    /**
     * Runs at construction, so webView exists before any setter or loadContent call.
     */
    init {
        initWebView()
    }

    /**
     * Failures are logged and swallowed so the view still builds. The call runs synchronously on
     * the constructing thread.
     */
    private fun installProviderIfNeeded() {
        try {
            context?.let { ctx ->
                ProviderInstaller.installIfNeeded(ctx)
            }
        } catch (e: GooglePlayServicesRepairableException) {
            // A repairable Play Services state is only logged here. No repair dialog is shown.
            ErrorLogger.instance().log(e)
        } catch (e: GooglePlayServicesNotAvailableException) {
            ErrorLogger.instance().log(e)
        }
    }

    /**
     * Expects only the base64 body with the headers already removed. Malformed input makes
     * Base64.decode throw IllegalArgumentException, which reaches whoever built the client, that
     * is loadContent.
     */
    private fun createTrustManagerFactoryFromBase64(base64Pem: String): TrustManagerFactory {
        val der = Base64.decode(base64Pem, Base64.NO_WRAP)
        return createTrustManagerFactory(der.inputStream())
    }

    /**
     * Parses exactly one X.509 certificate and closes the stream via use. It stores the
     * certificate under alias "ca" in an empty key store; load(null, null) creates that store
     * empty. The returned factory's trust managers therefore trust that single certificate and
     * none of the system CAs.
     */
    private fun createTrustManagerFactory(inputStream: InputStream): TrustManagerFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificate = inputStream.use { certificateFactory.generateCertificate(it) }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setCertificateEntry("ca", certificate)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        return tmf
    }

    /**
     * Pipeline: PEM text, then stripPemHeaders, then base64 decode to DER, then a trust factory.
     */
    private fun createTrustManagerFactoryFromPem(pem: String): TrustManagerFactory {
        return createTrustManagerFactoryFromBase64(stripPemHeaders(pem))
    }

    private fun initWebView() {
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // findViewById below relies on.
        LayoutInflater.from(context).inflate(R.layout.add_card_web_type_view, this, true)
        installProviderIfNeeded()
        webView = findViewById(R.id.add_card_web_view)
        configureOverScroll(webView)
    }

    /**
     * Each call replaces both clients, so a new CertificateWebViewClient and a new trust factory
     * are built every time. Call it after urlString or dataString is set.
     */
    fun loadContent() {
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = CertificateWebViewClient()
        // Applies to both the URL mode and the HTML mode below.
        webView.settings.safeBrowsingEnabled = false
        if (hasUrlString()) {
            // JavaScript, DOM storage and zoom are enabled only for remote pages. The HTML
            // fragment keeps the defaults.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.useWideViewPort = true
            // Every request goes to the network and nothing is read from the WebView cache.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // A scale of 0 leaves the initial zoom to WebView's default, which, together with the
            // wide viewport, lets the page set its own layout width.
            webView.setInitialScale(0)

            webView.loadUrl(urlString!!)
        } else {
            // The text color follows the theme. A light theme gives #3e4446 and a dark theme gives
            // #e0e0e0.
            val colorTxtRich = if (!ThemeUtils.isDarkTheme()) "#3e4446" else "#e0e0e0"
            dataString = "<font color='$colorTxtRich'>$dataString</font>"

            // Alpha 1 of 255 makes the background almost fully transparent, so the parent's
            // background shows through the text.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
            webView.settings.setDefaultFontSize(12)
            webView.settings.standardFontFamily = "Roboto-Regular"
            // With a null base URL and null history URL, relative links in the fragment have
            // nothing to resolve against.
            webView.loadDataWithBaseURL(null, dataString!!, "text/html", "utf-8", null)
        }
    }

    override fun onDetachedFromWindow() {
        // Passing true also deletes disk cache files, on every detach.
        webView.clearCache(true)
        super.onDetachedFromWindow()
    }

    private fun hasDataString(): Boolean {
        return dataString != null
    }

    private fun hasUrlString(): Boolean {
        return urlString != null
    }

    // Plain string replacements, not regular expressions
    private fun stripPemHeaders(value: String): String {
        // Removes newlines and the certificate and public-key header and footer strings, leaving
        // the base64 body. For example, "-----BEGIN CERTIFICATE-----\nAB\nCD\n-----END
        // CERTIFICATE-----" becomes "ABCD".
        return value
            .replace("\\s+", "")
            .replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
    }

    private fun buildRussianTrustManagerFactory(): TrustManagerFactory {
        return createTrustManagerFactoryFromPem(RUSSIAN_TRUSTED_CA_PEM)
    }

    /**
     * Shows the error only when the host context is a PermissionsActivity. Otherwise nothing is
     * shown.
     */
    private fun showUnableToCancelOrder() {
        (context as? PermissionsActivity)?.showErrorById(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private inner class CertificateWebViewClient : WebViewClient() {
        /**
         * Built eagerly when the client is constructed, that is inside loadContent, so certificate
         * parsing errors surface there.
         */
        private val trustManagerFactory: TrustManagerFactory = buildRussianTrustManagerFactory()

        /**
         * Both overloads funnel into handleUrl. Returning true stops the WebView from loading the
         * URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(url)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = handleUrl(request.url.toString())

        /**
         * In HTML mode (dataString set), web, mail, phone, intent, bank and Telegram links are all
         * sent outside the WebView. In URL mode only sberpay:, bank and tg: are intercepted, so
         * ordinary pages keep loading inside the WebView.
         */
        private fun handleUrl(url: String): Boolean {
            val context = context
            // The !! throws if the view has no context. The package manager is used to check that
            // an activity exists before launching one.
            val pm = context!!.applicationContext.packageManager
            if (hasDataString()) {
                // The "http" prefix also matches https, so links in the fragment open in an
                // external app rather than replacing the fragment.
                if (url.startsWith("http")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                    return true
                } else if (url.startsWith("mailto")) {
                    UrlOpener.sendEmail(context, url)
                    return true
                } else if (url.startsWith("tel:")) {
                    // Keeps the text after "tel:", then the loop trims characters at or below a
                    // space from both ends.
                    var phoneNumber = url.substring(url.indexOf("tel:") + 4)
                    var start = 0
                    var end = phoneNumber.length - 1
                    var match = false
                    // Trim example: " 123 " starts with start=0 and end=4. The leading space moves
                    // start to 1, and the trailing space moves end to 3. subSequence(1, 4) then
                    // gives "123".
                    while (start <= end) {
                        val ch = if (!match) phoneNumber[start] else phoneNumber[end]
                        val isW = ch <= ' '
                        if (!match) {
                            if (!isW) {
                                match = true
                            } else {
                                start++
                            }
                        } else {
                            if (!isW) break
                            end--
                        }
                    }
                    phoneNumber = phoneNumber.subSequence(start, end + 1).toString()
                    // Dials only from an AppCompatActivity and only with a non-empty number. True
                    // is returned either way, so tel: never loads in the WebView.
                    if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
                        PhoneUtils.callPhone(context, phoneNumber)
                    }
                    return true
                } else if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith("sberpay:")) {
                    try {
                        // These schemes are parsed as intent URIs. A URISyntaxException is logged
                        // below.
                        val intent = parseBrowsableIntent(url)
                        val packageInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (packageInfo != null) {
                            if (context is AppCompatActivity) {
                                context.startActivity(intent)
                            }
                        } else {
                            // When no activity resolves, a callto: link is rewritten to tel:,
                            // trimmed like the tel: branch and dialed.
                            var catchUrl = url.replace("callto:", "tel:")
                            if (catchUrl.isNotEmpty() && catchUrl.startsWith("tel:")) {
                                catchUrl = catchUrl.substring(url.indexOf("tel:") + 5)
                                var start = 0
                                var end = catchUrl.length - 1
                                var match = false
                                while (start <= end) {
                                    val ch = if (!match) catchUrl[start] else catchUrl[end]
                                    val isW = ch <= ' '
                                    if (!match) {
                                        if (!isW) {
                                            match = true
                                        } else {
                                            start++
                                        }
                                    } else {
                                        if (!isW) break
                                        end--
                                    }
                                }
                                catchUrl = catchUrl.subSequence(start, end + 1).toString()
                                if (context is AppCompatActivity && catchUrl.isNotEmpty()) {
                                    PhoneUtils.callPhone(context, catchUrl)
                                }
                                return true
                            }
                        }
                    } catch (e: URISyntaxException) {
                        ErrorLogger.instance().log(e)
                    }
                    // Returns true even when nothing was launched or parsing failed, so these
                    // schemes never load inside the WebView.
                    return true
                } else if (url.startsWith("bank")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        if (context is AppCompatActivity) {
                            // Marks a redirect in PaymentManager before the bank app is started.
                            PaymentManager.getInstance().setRedirect(true)
                            context.startActivity(intent)
                        }
                        return true
                    } catch (e: Exception) {
                        showUnableToCancelOrder()
                        ErrorLogger.instance().log(e)
                        return false
                    }
                } else if (url.startsWith("tg:")) {
                    UrlOpener.openTelegram(context, url, ErrorLogger.instance())
                    return true
                }

                // Catch-all for other schemes in HTML mode: the URL is launched only if some
                // activity resolves it. Otherwise control falls through to return false.
                try {
                    val intent = parseBrowsableIntent(url)
                    val packageInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (packageInfo != null && context is AppCompatActivity) {
                        context.startActivity(intent)
                        return true
                    }
                } catch (e: URISyntaxException) {
                    ErrorLogger.instance().log(e)
                }
            } else if (url.startsWith("sberpay:")) {
                val intent = parseBrowsableIntent(url)
                if (intent != null) {
                    val packageInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (packageInfo != null && context is AppCompatActivity) {
                        context.startActivity(intent)
                    }
                    // Returns true whether or not an app was found, so a sberpay: link never loads
                    // in the WebView.
                    return true
                }
            } else if (url.startsWith("bank")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (context is AppCompatActivity) {
                        PaymentManager.getInstance().setRedirect(true)
                        context.startActivity(intent)
                    }
                    return true
                } catch (e: Exception) {
                    showUnableToCancelOrder()
                    ErrorLogger.instance().log(e)
                    return false
                }
            } else if (url.startsWith("tg:")) {
                UrlOpener.openTelegram(context, url, ErrorLogger.instance())
                return true
            }

            // Any URL not handled above loads normally inside the WebView.
            return false
        }

        private fun parseBrowsableIntent(url: String): Intent {
            // URI_INTENT_SCHEME lets "intent:" URLs carry an action, extras and a package.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector, and adding BROWSABLE, makes the intent resolve
            // only through its action, data and categories, and only to activities that declare
            // BROWSABLE.
            intent.component = null
            intent.selector = null
            return intent
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs after every page finish, including redirects that finish a page.
            listener?.onPageFinished()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            listener?.onLoadError()
        }

        // Untrusted certificates are accepted only when they validate against the bundled CA
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Anything other than an untrusted-issuer error, or any hostname mismatch, is
            // cancelled at once. For example, an expired certificate reports SSL_EXPIRED as its
            // primary error and is rejected.
            if (error.primaryError != SslError.SSL_UNTRUSTED || error.hasError(SslError.SSL_IDMISMATCH)) {
                handler.cancel()
                return
            }
            // Only the leaf certificate is passed to the check. No intermediates from the server
            // are included.
            val certificates = arrayOfNulls<X509Certificate>(1)
            val certificate = error.certificate
            try {
                // SslCertificate does not expose the X509Certificate on all API levels
                val clazz = certificate.javaClass
                // If this field does not exist, the NoSuchFieldException is caught below and the
                // connection is cancelled.
                val field = clazz.getDeclaredField("mX509Certificate")
                field.isAccessible = true
                val x509Certificate = field.get(certificate)
                certificates[0] = x509Certificate as X509Certificate
                // These managers know only the bundled CA, so the device's system trust store
                // plays no part in this check.
                val trustManagers = trustManagerFactory.trustManagers
                // The result is true as soon as one X509TrustManager accepts the chain. Any
                // exception from the check counts as a rejection.
                val trusted = trustManagers.any { trustManager ->
                    if (trustManager is X509TrustManager) {
                        try {
                            trustManager.checkServerTrusted(certificates, "generic")
                            true
                        } catch (_: Exception) {
                            false
                        }
                    } else {
                        false
                    }
                }
                if (trusted) {
                    // Proceeding continues this load with the server's certificate.
                    handler.proceed()
                    return
                }
            } catch (e: Exception) {
                // Reflection or cast failures are logged, and control falls through to the cancel
                // below.
                ErrorLogger.instance().log(e)
            }
            // This is the default outcome whenever no trust manager accepted the certificate.
            handler.cancel()
        }
    }
}
