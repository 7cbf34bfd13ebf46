package com.zenrenix.taxophone.ui.add_card

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import app.addcard.web.AddCardWebView
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Adds a bank card through the payment gateway's page, or opens the authorisation page handed to
 * it. The caller hears the outcome through its own refresh of the cards when it resumes.
 */
class AddCardActivity : BaseActivity() {

    companion object {
        private const val EXTRA_MESSAGE = "add_card_message"

        /**
         * @param message an address to open (authorisation or return page), or a text to show
         * when the gateway has no card page; null opens the gateway's card form
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, message: String? = null) {
            val intent = Intent(context, AddCardActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message)
            context.startActivity(intent)
        }
    }

    private val presenter = AddCardPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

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

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
