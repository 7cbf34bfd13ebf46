/*
 * Builds one history row as a vertical stack of four text views created in code, and fills them
 * from a single item in setItem. The time and locale providers come from the application component
 * during construction; only the time provider is read, as the fallback time zone for items without
 * their own. A null item blanks every line, and a missing type, start or address blanks its own
 * line.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem
import com.zenrenix.taxophone.utils.DateUtils
import javax.inject.Inject
import locale.LocaleProvider
import time.TimeProvider

/**
 * One bundle of the bundles history: its work type, when it starts (in the departure time zone),
 * how long it lasts and where.
 */
class BundlesHistoryItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Filled by field injection in init; read only in setItem, after construction.
     */
    @Inject lateinit var timeProvider: TimeProvider
    @Inject lateinit var localeProvider: LocaleProvider

    private val typeView = TextView(context)
    private val timeView = TextView(context)
    private val durationView = TextView(context)
    private val addressView = TextView(context)

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesHistoryItemView(this)
        orientation = VERTICAL
        // Horizontal padding is the normal margin and vertical padding half of it. Example: a 16px
        // margin gives 16 left and right, 8 top and bottom.
        val padding = resources.getDimensionPixelSize(R.dimen.normal_margin)
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(typeView)
        addView(timeView)
        addView(durationView)
        addView(addressView)
    }

    fun setItem(item: BundlesHistoryItem?) {
        if (item == null) {
            // Every line is blanked so a reused view shows nothing of its previous item.
            for (view in listOf(typeView, timeView, durationView, addressView)) view.text = ""
            return
        }
        typeView.text = item.orderBundleType?.name ?: ""
        val start = item.startTime
        timeView.text = if (start == null) "" else {
            // The start is formatted in the departure's own zone when the item has one, else in
            // the provider's zone, so the time reads as local to where the bundle starts.
            val zone = item.departureTimezone ?: timeProvider.getTimeZone()
            DateUtils.formatDate(start.time, zone)
        }
        // The duration goes into the hours abbreviation as its plain toString, with no locale
        // number formatting.
        durationView.text = context.getString(R.string.special_transport_request_hours_abbr, item.duration.toString())
        addressView.text = item.address?.addressSubtitle ?: ""
    }
}
