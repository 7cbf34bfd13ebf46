/*
 * Shows an order's work duration in hours using a generic two-line layout whose ids are named for
 * date and time. updateView hands historyItem to setupDurationBlock. That method sets a fixed
 * label, divides the details' durationMinutes by 60 and runs the result through formatHours to
 * build the value text.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryDurationView(context: Context, attrs: AttributeSet?) : OverScrollBaseView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    private var durationLabel: TextView? = null
    private var durationValue: TextView? = null

    init {
        inflateLayout()
    }

    // Keeps only the digits, drops leading zeros and formats the rest as hours
    private fun formatHours(hour: CharSequence?) = when {
        !TextUtils.isEmpty(hour) -> {
            val originalHours = hour.toString()
            val digitsOnly = originalHours.replace(Regex("\\D"), "")
            // Strips leading zeros, so "007" becomes "7" and "0" becomes empty.
            val hours = digitsOnly.replaceFirst(Regex("^0*"), "")
            // An all-zero or digit-free input therefore produces an empty value rather than
            // showing zero hours.
            if (!TextUtils.isEmpty(hours)) {
                val format = context.getString(R.string.special_transport_request_hours_abbr)
                String.format(format, hours)
            } else {
                ""
            }
        }
        else -> ""
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_two_strings_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        durationLabel = findViewById(IdResources.date_time_label)
        durationValue = findViewById(IdResources.date_time)
    }

    private fun setupDurationBlock(historyItem: OrdersHistoryItem) {
        durationLabel?.setText(R.string.special_transport_request_work_duration)

        // Missing details or minutes make the safe call yield null, whose toString is "null". That
        // text has no digits, so formatHours returns an empty string.
        durationValue?.text = formatHours(historyItem.historyItemDetails?.durationMinutes?.div(60).toString())
    }

    override fun updateView() {
        historyItem?.run { setupDurationBlock(this) }
    }
}
