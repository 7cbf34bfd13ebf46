/*
 * Shows one tappable row with a title and a trailing icon, and passes taps on to listener after a
 * short delay. The title, the icon and the click handler are all set only in refreshContent, so
 * taps are not handled until it has been called.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class OrdersHistoryTransporterLinkView(context: Context, attributeSet: AttributeSet?) : OverScrollBaseView(context, attributeSet) {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View

    /**
     * Read when the delayed callback runs, not at tap time, so it can be set or cleared at any
     * point; if it is null then, the tap does nothing.
     */
    var listener: ClickListener? = null



    init {
        inflateLayout()
    }


    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_transporter_view, this, true)
        bindViews()
    }


    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }


    private fun setClickHandler() {
        // setOnClickListener replaces any earlier handler, so calling refreshContent again does
        // not stack duplicate handlers.
        clickableView.setOnClickListener { handleClick(this@OrdersHistoryTransporterLinkView, it) }
    }


    private fun handleClick(linkView: OrdersHistoryTransporterLinkView, view: View) {
        // Posts to this view's message queue and runs 100 ms later.
        linkView.postDelayed({ linkView.listener?.onClick() }, 100L)
    }



    private fun setIcon() {
        val drawable = BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(drawable)

        // The icon is turned by 180 degrees only for right-to-left layouts.
        if(ThemeUtils.isRtl()) iconImageView.rotation = 180f
    }


    private fun setTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }


    override fun refreshContent() {
        setTitle()
        setIcon()
        setClickHandler()
    }


    interface ClickListener{
        fun onClick()
    }

}
