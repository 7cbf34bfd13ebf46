package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import javax.inject.Inject
import time.TimeProvider

/**
 * The start of the work of a history order: when the work began (the client got in), or, before
 * that, when the order was made; shown in local time.
 */
class BundlesSimpleHistoryTimeStartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : OverScrollBaseView(context, attrs) {

    @Inject lateinit var timeProvider: TimeProvider

    /** Setting it does not redraw by itself; updateView does. */
    var historyItem: OrdersHistoryItem? = null

    private val labelView = TextView(context)
    private val timeView = TextView(context)

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesSimpleHistoryTimeStartView(this)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        labelView.setText(R.string.special_transport_request_time_label)
        content.addView(labelView)
        content.addView(timeView)
        addView(content)
    }

    public override fun updateView() {
        val item = historyItem ?: return
        val text = item.clientInsideTime?.takeIf { it.isNotEmpty() } ?: item.createTime
        val calendar = if (text.isNullOrEmpty()) null else DateUtils.parseIso8601(text)
        timeView.text = calendar?.let { DateUtils.formatDateTime(timeProvider.toLocal(it.time)) } ?: ""
    }
}
