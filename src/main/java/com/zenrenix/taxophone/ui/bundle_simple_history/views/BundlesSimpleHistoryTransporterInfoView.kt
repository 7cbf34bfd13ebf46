package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterInfoView

/**
 * The transporter panel of a bundle in the bundles history: the driver and partner details of the
 * order history panel, shown for the bundle's transporter.
 */
class BundlesSimpleHistoryTransporterInfoView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    private val infoView = OrdersHistoryTransporterInfoView(context, null)

    var driverInfo: String?
        get() = infoView.driverInfo
        set(value) {
            infoView.driverInfo = value
        }

    var partnerInfo: String?
        get() = infoView.partnerInfo
        set(value) {
            infoView.partnerInfo = value
        }

    init {
        addView(infoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The spacer under the partner block; InfoPanelAnimator drops it when the panel is too tall. */
    fun setSpaceVisible(visible: Boolean) = infoView.setSpaceVisible(visible)

    /** Shows the driver and partner details set last. */
    fun refreshContent() = infoView.refreshContent()
}
