package com.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import app.addcard.web.AddCardWebView
import app.favorite.model.ButtonStyle
import app.payments.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Adds a bank card through the payment gateway's page, or opens the authorisation page handed to
 * it. An activity that starts it hears RESULT_OK under request code 421 when it closes.
 */
class AddCardActivity : BaseActivity() {

    companion object {
        private const val EXTRA_MESSAGE = "add_card_message"
        const val REQUEST_CODE = 421

        /**
         * @param message an address to open (authorisation or return page), or a text to show
         * when the gateway has no card page; null opens the gateway's card form
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, message: String? = null) {
            val intent = Intent(context, AddCardActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message)
            if (context is Activity) context.startActivityForResult(intent, REQUEST_CODE) else context.startActivity(intent)
        }
    }

    private val presenter = AddCardPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        setResult(RESULT_OK)

        findViewById<TopBarView>(R.id.standard_top_bar)?.apply {
            setShouldShowTitle(false)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setBackButtonShown(true, false)
            setClickListener { onBackPressed() }
            updateView()
        }

        val webView = AddCardWebView(this)
        webView.listener = object : AddCardWebView.PageListener {
            override fun onPageFinished() = Unit

            override fun onLoadError() {
                presenter.onLoadError(webView.urlString)
                Toast.makeText(this@AddCardActivity, R.string.activity_add_card_error, Toast.LENGTH_SHORT).show()
            }
        }
        requireViewById<ViewGroup>(R.id.content_container).addView(webView)

        presenter.attachView(webView)
        presenter.load(intent.getStringExtra(EXTRA_MESSAGE))
    }

    /** Every way out (back key, top bar) passes here: the gate's page may have stored a card, so the cards are loaded again. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        PaymentManager.getInstance().refreshCards()
        PaymentManager.getInstance().setCardsChanged(true)
        super.onBackPressed()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
