/*
 * Routes links tapped inside a WebView to other apps by URL scheme or host. createWebViewClient
 * picks a handler by prefix. tel: dials and mailto sends mail. callto:, intent and market links go
 * through parseBrowsableIntent and a package-manager check. tg: and some https hosts prefer a
 * specific installed app and fall back to a plain ACTION_VIEW, while other http links open through
 * ACTION_VIEW. Each handler starts an activity only when the given context is an
 * AppCompatActivity; otherwise it does nothing. Exceptions caught by a handler are passed to
 * ErrorLogger rather than rethrown.
 */
package com.zenrenix.taxophone.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import logging.ErrorLogger
import java.net.URISyntaxException

object UrlOpener {
    @JvmStatic
    fun sendEmail(context: Context, url: String) {
        // MailTo.parse throws for a string that is not a mailto URL; the catch logs it and nothing
        // is started.
        try {
            val newMail = MailTo.parse(url)
            val intent = Intent(Intent.ACTION_SEND)
            val address = newMail.to
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            intent.putExtra(Intent.EXTRA_SUBJECT, newMail.subject)
            intent.type = "message/rfc822"
            (context as? AppCompatActivity)?.startActivity(intent)
        } catch (exception: Exception) {
            ErrorLogger.getInstance().logException(exception)
        }
    }

    /**
     * Parses an intent-style URI and narrows what it can do. CATEGORY_BROWSABLE requires the
     * target to accept browser links. Clearing component and selector drops any explicit target,
     * so resolution uses only action, data and categories. The URI grant flags are masked off.
     * Example: flags NEW_TASK | GRANT_READ_URI_PERMISSION leave only NEW_TASK. A malformed URI
     * throws URISyntaxException.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        return intent
    }

    @JvmStatic
    fun openResolvableIntent(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val webViewResolvedIntent =
                parseBrowsableIntent(url)
            // Starts the intent only when some activity resolves it; a context that is not an
            // AppCompatActivity returns without starting anything.
            if (webViewResolvedIntent != null &&
                webViewResolvedIntent.resolveActivity(context.applicationContext.packageManager) !== null
            ) {
                val activity = context as? AppCompatActivity ?: return
                activity.startActivity(webViewResolvedIntent)
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openTelegram(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val packageName = "org.telegram.messenger"

            // getLaunchIntentForPackage returns null when the Telegram app is not installed.
            // Otherwise the launch intent keeps its app target and is switched to ACTION_VIEW on
            // the URL, so that app opens the link.
            val intent = context.applicationContext.packageManager.getLaunchIntentForPackage(packageName)

            if (intent != null) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                if (context is AppCompatActivity) {
                    context.startActivity(intent)
                }
            } else {
                // Without the app, a generic VIEW lets the system choose a handler for the URL.
                val intentV2 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is AppCompatActivity) {
                    context.startActivity(intentV2)
                }
            }
        } catch (e: Exception) {
            // On any exception, such as no activity for the chosen intent, a plain VIEW is tried
            // once more before the error is logged.
            val intentV3 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is AppCompatActivity) {
                context.startActivity(intentV3)
            }
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openYoutube(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // setPackage limits resolution to the YouTube app. If it is absent, startActivity
            // throws, and the exception is only logged, with no browser fallback.
            intent.setPackage("com.google.android.youtube")

            if (context is AppCompatActivity) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openInstagram(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // Same sequence as openTelegram: the installed app first, then a generic VIEW, then a
            // retry in the catch, here targeting the Instagram app.
            val packageName = "com.instagram.android"
            val appContext = context.applicationContext
            val intent = appContext.packageManager.getLaunchIntentForPackage(packageName)

            if (intent != null) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                if (context is AppCompatActivity) {
                    context.startActivity(intent)
                }
            } else {
                val intentV2 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is AppCompatActivity) {
                    context.startActivity(intentV2)
                }
            }
        } catch (e: Exception) {
            val intentV3 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is AppCompatActivity) {
                context.startActivity(intentV3)
            }
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openCallto(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val callToIntent = parseBrowsableIntent(url)
            if (callToIntent != null) {
                // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, which an
                // implicit startActivity needs.
                if (context.packageManager.resolveActivity(callToIntent, PackageManager.MATCH_DEFAULT_ONLY) !== null) {
                    val activity = context as? AppCompatActivity ?: return
                    activity.startActivity(callToIntent)
                } else {
                    // No app handles callto:, so dial the number directly
                    val phone = url.replace("callto:", "tel:")
                    if (phone.isNotEmpty() && phone.startsWith("tel:")) {
                        val phoneNumber =
                            (phone.substring(url.indexOf("tel:") + 5)).trim { it <= ' ' }
                        val activity = context as? AppCompatActivity ?: return
                        if (phoneNumber.isNotEmpty()) {
                            PhoneUtils.call(activity, phoneNumber)
                        }
                    }
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openHttpUrl(context: Context, url: String, loggingProvider: ErrorLogger) {
        if (url.startsWith("https://www.youtube.com") ||
            url.startsWith("https://youtu.be")
        ) {
            openYoutube(context, url, loggingProvider)
            return
        }

        if (url.startsWith("https://instagram.com")) {
            openInstagram(context, url, loggingProvider)
            return
        }

        if (url.startsWith("https://rutube.ru")) {
            openRutube(context, url, loggingProvider)
            return
        }

        // Generic path: any app claiming the URL handles it, and exceptions such as having no
        // handler are logged.
        try {
            val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is AppCompatActivity) {
                context.startActivity(httpIntent)
            }
        } catch (exception: Exception) {
            loggingProvider.logException(exception)
        }
    }

    @JvmStatic
    fun dialPhone(context: Context, url: String) {
        // Takes everything after the first tel: and trims characters up to and including space
        // from both ends, so "tel: 555 12 " becomes "555 12"; an empty result dials nothing.
        val phoneNumber = (url.substring(url.indexOf("tel:") + 4)).trim { it <= ' ' }
        val activity = context as? AppCompatActivity ?: return
        if (phoneNumber.isNotEmpty()) {
            PhoneUtils.call(activity, phoneNumber)
        }
    }

    @JvmStatic
    fun openRutube(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val packageName = "ru.rutube.app"

            val intent = context.applicationContext.packageManager.getLaunchIntentForPackage(packageName)

            if (intent != null) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                if (context is AppCompatActivity) {
                    context.startActivity(intent)
                }
            } else {
                val intentV2 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is AppCompatActivity) {
                    context.startActivity(intentV2)
                }
            }
        } catch (e: Exception) {
            val intentV3 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is AppCompatActivity) {
                context.startActivity(intentV3)
            }
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun openParsedIntent(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // Handles intent and market links. An intent that nothing resolves is dropped without
            // notice, and only URISyntaxException is caught.
            val intent = parseBrowsableIntent(url)
            if (intent != null) {
                if (context.packageManager.resolveActivity(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    ) !== null
                ) {
                    val activity = context as? AppCompatActivity ?: return
                    activity.startActivity(intent)
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logException(e)
        }
    }

    @JvmStatic
    fun createWebViewClient(progressBar: ProgressBar?, context: Context?): WebViewClient {
        // Both parameters may be null. A null context lets every URL load in the WebView, and a
        // null progressBar skips the progress toggling.
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                return when {
                    // Returning false lets the WebView load the URL itself, which happens only for
                    // an empty URL or a missing context.
                    url.isEmpty() || context == null -> false
                    else -> {
                        val logger = ErrorLogger.getInstance()
                        // Prefixes are checked top to bottom and the first match wins. mailto is
                        // matched without its colon, and intent and market without any separator.
                        when {
                            url.startsWith("tel:") -> dialPhone(context, url)
                            url.startsWith("mailto") -> sendEmail(context, url)
                            url.startsWith("callto:") -> openCallto(context, url, logger!!)
                            url.startsWith("intent") || url.startsWith("market") -> openParsedIntent(context, url, logger!!)
                            url.startsWith("tg:") -> openTelegram(context, url, logger!!)
                            url.startsWith("http") -> openHttpUrl(context, url, logger!!)
                        }
                        // True is returned even when no prefix matched, so a URL with an unmatched
                        // scheme is neither loaded nor handed off.
                        true
                    }
                }
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                // Hides the bar when loading ends; onPageStarted below shows it again for each new
                // page.
                progressBar?.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar?.visibility = View.VISIBLE
            }
        }
    }
}
