/*
 * A custom view that inflates the account row layout into itself while it is being built. The
 * icon, title, subtitle and value fields are filled from that layout before any caller can reach
 * them.
 */
package com.zenrenix.taxophone.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class AccountItemView(
    context: Context, attrs: AttributeSet?
) : OverScrollBaseView(context, attrs) {

    var titleTextView: TextView? = null
    var subtitleTextView: TextView? = null
    var iconImageView: ImageView? = null
    var valueTextView: TextView? = null

    /**
     * Runs during construction, so the four view fields are already set when the constructor
     * returns.
     */
    init {
        inflateLayout()
    }

    override fun onViewReady() {
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls in bindViews search them.
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true)
        bindViews()
    }

    /**
     * Each field stays null if the layout lacks the matching id.
     */
    private fun bindViews() {
        iconImageView = findViewById(R.id.account_item_icon)
        titleTextView = findViewById(R.id.account_item_title)
        subtitleTextView = findViewById(R.id.account_item_subtitle)
        valueTextView = findViewById(R.id.account_item_value)
    }
}
