/*
 * Fills the departure address row of an order history entry. The constructor injects dependencies
 * and then inflates and looks up the icon, title and subtitle views. Setting `historyItem` alone
 * changes nothing on screen; `updateView` reads it and calls `setAddress`, which picks the title
 * text, shows or hides the subtitle, or shows a placeholder when the item has no departure
 * address.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.AddressPart
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import javax.inject.Inject
import time.TimeProvider

class BundlesSimpleHistoryAddressesView : OverScrollBaseView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Injection comes before inflation so `timeProvider` is set before any other setup runs.
        injectDependencies()
        initView()
    }

    public override fun updateView() {
        // A null `historyItem` leaves the views as they are.
        historyItem?.let { item ->
            setAddress(item = item)
        }
    }

    /**
     * Only read by `updateView`.
     */
    var historyItem: OrdersHistoryItem? = null
    private val timeFormat = "HH:mm MM.dd.yyyy"
    @Inject lateinit var timeProvider: TimeProvider

    private var departureIconView: ImageView? = null
    private var departureTitleView: TextView? = null
    private var departureSubtitleView: TextView? = null

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_addresses_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        departureIconView = findViewById(R.id.departure_icon)
        departureTitleView = findViewById(R.id.departure_title)
        departureSubtitleView = findViewById(R.id.departure_subtitle)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesSimpleHistoryAddressesView(this)
    }

    private fun setAddress(item: OrdersHistoryItem) {
        val departureAddress = item.departureAddress
        // The departure icon is set on each update, whatever the address holds.
        departureIconView?.setImageDrawable(BitmapUtils.getDrawable(context,
        R.drawable.ic_departure))
        departureAddress?.let { address ->
            with(address) {
                if (!TextUtils.isEmpty(addressSubtitle)) {
                    // Inside `with(address)`, calls without a receiver such as `getAddressTitle`
                    // go to the departure address.
                    var title = getAddressTitle(AddressPart.DEPARTURE, ", ")
                    val subtitle = addressSubtitle
                    // An empty built title falls back to `getStrangeAddress` on the same address
                    // with the same separator.
                    if (title!!.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(departureAddress, AddressPart.DEPARTURE, ", ")
                    }
                    departureTitleView?.text = title
                    departureSubtitleView?.text = subtitle
                    // The subtitle is made visible again here because a previous update may have
                    // hidden it.
                    departureSubtitleView?.visibility = View.VISIBLE
                } else {
                    var title = getAddressTitle(AddressPart.DEPARTURE, ", ")
                    // Without a subtitle, an empty built title falls back to the address's own
                    // `title`.
                    if (title!!.isEmpty())
                        title = address.title
                    departureTitleView?.text = title
                    departureSubtitleView?.text = null
                    // GONE, not INVISIBLE, so the hidden subtitle takes no space and the title row
                    // stays compact.
                    departureSubtitleView?.visibility = View.GONE
                }

            }
        } ?: run {
            // With no departure address a placeholder string resource is shown as the title.
            departureTitleView?.text = context?.getText(R.string.arrival_address_lable)
            departureSubtitleView?.text = null
            departureSubtitleView?.visibility = View.GONE
        }
    }
}
