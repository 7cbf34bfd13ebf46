/*
 * Builds a row view that inflates its layout into itself on construction, binds an icon, a label
 * and a trailing arrow, and sets the arrow image once. Callers set text and image, then the
 * OverScrollBaseView hook updateContent copies them into the bound views.
 */
package com.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class LinkToProfilePart(
    context: Context,
    attrs: AttributeSet?
) : OverScrollBaseView(context, attrs) {

    /**
     * Plain properties with no setter logic, so changing them shows nothing until updateContent
     * runs. A null value clears the label or the icon.
     */
    var text: String? = null
    var image: Drawable? = null

    lateinit var iconImageView: ImageView
    lateinit var textView: TextView
    lateinit var arrowImageView: ImageView

    init {
        inflateViews()
    }

    private fun inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        bindViews()
        loadArrowIcon()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.link_icon)
        textView = findViewById(R.id.link_view)
        arrowImageView = findViewById(R.id.link_arrow)
    }

    private fun loadArrowIcon() {
        arrowImageView.setImageDrawable(
            BitmapUtils.loadDrawable(context, R.drawable.ic_arrow_back)
        )
    }

    override fun updateContent() {
        textView.text = text
        iconImageView.setImageDrawable(image)
    }
}
