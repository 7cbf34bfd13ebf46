/*
 * Shows a transporter block: a header and optional driver and partner sections, each with a title
 * and body text. The layout is inflated and its views bound in init, so callers set driverInfo and
 * partnerInfo and then call refreshContent to apply them. Each section is shown only when its
 * string is non-empty and is set to GONE otherwise.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class OrdersHistoryTransporterInfoView(context: Context, attributeSet: AttributeSet?) : OverScrollBaseView(context, attributeSet) {

    /**
     * This runs before the property initializers below, but it only assigns the lateinit views, so
     * the later null initializers of driverInfo and partnerInfo do not undo it.
     */
    init {
        inflateLayout()
    }


    lateinit var header: TextView

    lateinit var driverInfoTitle: TextView
    lateinit var driverTopDivider: View
    lateinit var driverInfoDivider: View
    lateinit var driverInfoContent: TextView
    /**
     * Read only by refreshContent, so a new value shows up only after the next refreshContent
     * call.
     */
    var driverInfo: String? = null


    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    var partnerInfo: String? = null

    lateinit var spaceView: View


    private fun inflateLayout() {
        // With attachToRoot set to true the inflated views become children of this view, which
        // lets findViewById on this view find them in bindViews.
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_transporter_info_view, this, true)
        bindViews()
    }


    private fun bindViews() {
        header = findViewById(R.id.transporter_header)

        driverTopDivider = findViewById(R.id.transporter_header_divider)

        driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
        driverInfoContent = findViewById(R.id.transporter_driver_info_content)
        driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)

        partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
        partnerInfoContent = findViewById(R.id.transporter_partner_info_content)

        spaceView = findViewById(R.id.transporter_partner_info_space)
    }

    private fun bindDriverInfo() {
        // Both null and "" hide the section, but a string of spaces such as " " counts as present
        // and is shown.
        if (!driverInfo.isNullOrEmpty()) {
            driverTopDivider.visibility = View.VISIBLE
            driverInfoTitle.visibility = View.VISIBLE
            driverInfoContent.visibility = View.VISIBLE

            driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
            driverInfoContent.text = driverInfo
        } else {
            driverTopDivider.visibility = View.GONE
            driverInfoTitle.visibility = View.GONE
            driverInfoContent.visibility = View.GONE
        }
    }

    private fun bindPartnerInfo() {
        if (!partnerInfo.isNullOrEmpty()) {
            partnerInfoTitle.visibility = View.VISIBLE
            partnerInfoContent.visibility = View.VISIBLE

            // driverInfoDivider follows the partner data, not the driver data, so with driver text
            // but no partner text no divider appears under the driver section.
            driverInfoDivider.visibility = View.VISIBLE

            partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
            partnerInfoContent.text = partnerInfo
        } else {
            partnerInfoTitle.visibility = View.GONE
            partnerInfoContent.visibility = View.GONE

            driverInfoDivider.visibility = View.GONE
        }
    }


    /**
     * refreshContent never touches spaceView, so this setting stays until it is called again.
     */
    fun setSpaceVisible(visible: Boolean) {
        spaceView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Reloads the header text from resources, then rebinds both sections from the current fields.
     */
    override fun refreshContent() {
        header.text = context.getText(R.string.transporter_view_header)
        bindDriverInfo()
        bindPartnerInfo()
    }


}
