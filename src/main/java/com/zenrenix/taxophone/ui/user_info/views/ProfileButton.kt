/*
 * Builds a button row that inflates its layout into itself when constructed and binds a title, an
 * icon and a value view. The title, value and image properties are copied into those views only
 * when the OverScrollBaseView hook updateContent runs, so they must be set before it.
 */
package com.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class ProfileButton(
    context: Context,
    attrs: AttributeSet?
) : OverScrollBaseView(context, attrs) {

    var title: String? = null
    var value: String? = null
    var image: Drawable? = null

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var valueTextView: TextView

    init {
        inflateViews()
    }

    private fun inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.profile_button_title)
        iconImageView = findViewById(R.id.profile_button_icon)
        valueTextView = findViewById(R.id.profile_button_content)
    }

    /**
     * A null title or value empties that text, and a null image clears the icon.
     */
    override fun updateContent() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }
}
