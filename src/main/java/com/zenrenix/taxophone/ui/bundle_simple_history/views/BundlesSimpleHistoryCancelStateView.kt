/*
 * Shows the cancellation state of one order history entry inside an over-scroll base view. Init
 * inflates the layout and binds the three text views, so the lateinit fields are set before any
 * caller can reach updateView. The caller assigns historyItem and then calls updateView, which
 * picks one of three display states from the item's abort flag.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryCancelStateView(context: Context, attrs: AttributeSet?) : OverScrollBaseView(context, attrs) {

    /**
     * Read only in updateView, so changing it shows nothing until updateView runs again.
     */
    var historyItem: OrdersHistoryItem? = null

    lateinit var orderCancelTitleTextView: TextView
    lateinit var orderCancelSimpleTitleTextView: TextView
    lateinit var orderCancelReasonTextView: TextView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.bundles_history_cancel_state_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        orderCancelSimpleTitleTextView = findViewById(IdResources.order_history_cancel_simple_title)
        orderCancelTitleTextView = findViewById(IdResources.order_history_cancel_title)
        orderCancelReasonTextView = findViewById(IdResources.order_history_cancel_reason)
    }

    public override fun updateView() {
        visibility = View.VISIBLE
        when (historyItem?.isAborted) {
            true -> {
                orderCancelSimpleTitleTextView.setText(R.string.finish_order_cancelled_warning_title)
                orderCancelSimpleTitleTextView.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the space of the title and reason views, so the
                // block keeps the height it would have with them shown.
                orderCancelTitleTextView.visibility = View.INVISIBLE
                orderCancelReasonTextView.visibility = View.INVISIBLE
            }
            false -> {
                // A non-aborted order keeps this view itself VISIBLE but collapses all three
                // children.
                orderCancelSimpleTitleTextView.visibility = View.GONE
                orderCancelTitleTextView.visibility = View.GONE
                orderCancelReasonTextView.visibility = View.GONE
            }
            // Reached when the safe call yields null, as it does when no item is set; the whole
            // view then collapses.
            null -> visibility = View.GONE
        }
    }
}
