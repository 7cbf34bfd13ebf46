/*
 * Shows a fixed row with an icon, the add feedback text and a trailing more icon. The layout is
 * inflated into this view during construction, then the four child views are looked up and given
 * their text and drawables once. `updateView` does nothing, so the row never changes after that.
 * Callers reach the public views, such as `ratingClickableView`, to attach their own click
 * handling.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryAddFeedbackView : OverScrollBaseView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    override fun updateView() {}
    lateinit var ratingIconImageView: ImageView
    lateinit var ratingTextView: TextView
    lateinit var ratingImageView: ImageView
    lateinit var ratingClickableView: View

    private fun initView() {
        // Inflating with `this` as parent and attach set to true puts the layout's views directly
        // inside this view, so `findViewById` can find them next.
        LayoutInflater.from(context).inflate(R.layout.orders_history_add_feedback_view, this, true)
        bindViews()
        bindResources()
    }

    private fun bindViews() {
        ratingIconImageView = findViewById(R.id.history_comment_icon)
        ratingTextView = findViewById(R.id.history_add_comment)
        ratingImageView = findViewById(R.id.history_comment_icon_more)
        ratingClickableView = findViewById(R.id.add_feedback_clickable)
    }

    private fun bindResources() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
    }

}
