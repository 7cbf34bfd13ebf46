/*
 * Shows a download agreement entry with a title and an icon that both start a download when
 * tapped. `updateView` sets the text, the icon drawable and the click handlers and makes both
 * visible. A tap sets `locked`, swaps the icon for a progress bar and tells the `listener`.
 * Further taps do nothing until the owner calls `setDownloadInProgress(false)`, which brings the
 * icon back and clears the lock.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryAgreementView : OverScrollBaseView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    public override fun updateView() {
        setupDownloadOffer()
    }

    var listener: Listener? = null
    var locked = false

    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_agreement_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    private fun setupDownloadOffer() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
        // Builds the icon from one drawable with two color resources through
        // `BitmapUtils.getSelectorDrawable`.
        downloadOfferImageView.setImageDrawable(
                BitmapUtils.getSelectorDrawable(
                        context,
                        R.drawable.ic_transporter_partner_info_offer,
                        R.color.auth_view_toolbar_action_color,
                        R.color.secondary_text_color
                )
        )
        // Tapping either the icon or the title starts the same download.
        downloadOfferImageView.setOnClickListener { startDownload() }
        downloadOfferTextView.setOnClickListener { startDownload() }

        downloadOfferTextView.visibility = View.VISIBLE
        downloadOfferImageView.visibility = View.VISIBLE
    }


    private fun startDownload() {
        // `locked` turns away repeated taps while a download is running, so the listener is
        // notified once per download.
        if (!locked) {
            locked = true
            setDownloadInProgress(true)
            listener?.onDownloadRequested()
        }
    }

    /**
     * Public so the owner can end the progress state when the download finishes or fails; it also
     * sets or clears `locked`.
     */
    fun setDownloadInProgress(inProgress: Boolean) {
        if (inProgress) {
            locked = true
            // INVISIBLE keeps the icon's space, so the row does not shift while the progress bar
            // shows.
            downloadOfferImageView.visibility = View.INVISIBLE
            downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            downloadOfferImageView.visibility = View.VISIBLE
            downloadOfferProgressBar.visibility = View.GONE
            // Only this call unlocks the view; if the owner never calls it with false, taps stay
            // ignored.
            locked = false
        }
    }

    /**
     * Implemented by the owner to do the actual download after a tap.
     */
    interface Listener {
        fun onDownloadRequested()
    }
}
