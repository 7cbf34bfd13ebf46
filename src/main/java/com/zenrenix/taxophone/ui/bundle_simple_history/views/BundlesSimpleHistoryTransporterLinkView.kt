/*
 * Inflates a row layout into this view during construction and binds it when the base class calls
 * onBindData. Binding sets the title, sets the arrow icon (rotated for right-to-left layouts) and
 * sets the click handler. Taps reach the external listener after a 100 ms delay.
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
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryTransporterLinkView(context: Context, attributeSet: AttributeSet?) :
  OverScrollBaseView(context, attributeSet) {

  /**
   * Read only when the delayed callback runs, so a listener changed in the meantime takes effect;
   * null drops the tap.
   */
  var listener: ClickListener? = null

  // Views
  lateinit var titleTextView: TextView
  lateinit var iconImageView: ImageView
  lateinit var clickableView: View

  init {
    inflateLayout()
  }

  private fun inflateLayout() {
    LayoutInflater.from(context)
      .inflate(R.layout.bundles_history_transporter_view, this, true)
    findViews()
  }

  private fun findViews() {
    titleTextView = findViewById(R.id.transporter_title)
    iconImageView = findViewById(R.id.transporter_icon)
    clickableView = findViewById(R.id.transporter_clickable)
  }

  private fun setClickListener() {
    clickableView.setOnClickListener {
      postDelayed({ listener?.onClick() }, 100)
    }
  }

  private fun loadIcon() {
    val icon = BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
    iconImageView.setImageDrawable(icon)
    // In right-to-left layouts the arrow is mirrored by a 180-degree rotation.
    if (ThemeUtils.isRtl()) {
      iconImageView.rotation = 180f
    }
  }

  private fun setTitle() {
    titleTextView.setText(R.string.transporter_view_header)
  }

  override fun onBindData() = bindContent()

  /**
   * Each call replaces the click handler rather than adding another, so binding again is harmless.
   */
  fun bindContent() {
    setTitle()
    loadIcon()
    setClickListener()
  }

  interface ClickListener {

    fun onClick()
  }
}
