package views

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Body of the tariffs screen: the company's tariff page in a web view, or, when the company gives
 * plain text instead of a page, that text in a snackbar.
 */
class TariffsView(context: Context) : FrameLayout(context) {

    private val webView = WebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Titles the top bar; its back button runs the callback. */
    fun setup(topBarView: TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.menu_item_tariffs))
        topBarView.resetButtons()
        topBarView.setClickListener { callback?.call() }
        topBarView.setButtonsVisible(true, false)
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.refreshAppearance()
    }

    fun loadHtml(html: String, chromeClient: WebChromeClient, webViewClient: WebViewClient) {
        webView.webChromeClient = chromeClient
        webView.webViewClient = webViewClient
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Shows the text; the snackbar's button runs the action. */
    fun infoSnackbar(text: String, action: () -> Unit) {
        Snackbar.make(this, text, Snackbar.LENGTH_LONG)
            .setAction(R.string.app_error_dialog_btn) { action() }
            .show()
    }
}
