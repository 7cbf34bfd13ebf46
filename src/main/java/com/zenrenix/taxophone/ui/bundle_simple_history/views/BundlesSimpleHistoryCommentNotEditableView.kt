/*
 * Shows an order's feedback comment as a fixed label plus read-only text. Init inflates the layout
 * and binds the views; updateView copies the comment from historyItem, which must be assigned
 * first.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryCommentNotEditableView(context: Context, attrs: AttributeSet?) : OverScrollBaseView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    private var commentLabel: TextView? = null
    private var commentValue: TextView? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.bundles_history_comment_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        commentLabel = findViewById(IdResources.order_history_comment_lable)
        commentValue = findViewById(IdResources.order_history_comment_value)
    }

    private fun setComment(historyItem: OrdersHistoryItem) {
        commentLabel?.text = context.getText(R.string.address_editable_entrance_comment)
        // A missing feedback or comment gives an empty string, so the value view is cleared rather
        // than keeping old text.
        val comment = historyItem.feedback?.comment?: ""
        commentValue?.text = comment
    }

    public override fun updateView() {
        // With no item nothing is touched, so both text views keep whatever they showed before.
        historyItem?.run { setComment(this) }
    }
}
