/*
 * Shows three choices for the dark-mode setting (day, night and system), each inflated from
 * list_item_city into root_view. selectedMode holds the current choice. Tapping an item's title
 * updates it, notifies the listener, then redraws all three check icons. selectedMode should be
 * set before populateOptions so that the initial icons reflect it.
 */
package com.zenrenix.taxophone.ui.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class LightModeSelectView(context: Context, attrs: AttributeSet?) :
    OverScrollBaseView(context, attrs) {

    /**
     * When null, taps still update selectedMode and the icons.
     */
    var listener: OnModeSelectedListener? = null
    /**
     * Assigning this directly does not redraw the icons; only populateOptions or a tap does.
     */
    var selectedMode: DarkMode = DarkMode.SYSTEM

    init {
        // Inflating at construction makes root_view exist before populateOptions looks it up.
        inflateLayout()
    }

    fun populateOptions() {
        // Clearing first means repeated calls replace the three items instead of appending
        // duplicates, and the icon fields are reassigned to the new views.
        clearOptions()
        // The call order sets the display order: day, night, system.
        addWhiteOption()
        addDarkOption()
        addSystemOption()
    }

    private lateinit var systemIcon: ImageView

    private fun addSystemOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val item = inflater.inflate(R.layout.list_item_city, null)
        val title = item.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_system)
        // Kept in a field so refreshIcons can redraw it after any later tap.
        systemIcon = item.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.SYSTEM, systemIcon)
        // Only the title is clickable; the handler sets the state, notifies the listener, then
        // redraws the icons.
        title.setOnClickListener {
            selectedMode = DarkMode.SYSTEM
            listener?.onModeSelected(DarkMode.SYSTEM)
            refreshIcons()
        }

        rootView.addView(item)
    }

    private lateinit var darkIcon: ImageView

    private fun addDarkOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val item = inflater.inflate(R.layout.list_item_city, null)
        val title = item.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_night)
        darkIcon = item.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.DARK, darkIcon)
        title.setOnClickListener {
            selectedMode = DarkMode.DARK
            listener?.onModeSelected(DarkMode.DARK)
            refreshIcons()
        }
        rootView.addView(item)
    }

    private lateinit var whiteIcon: ImageView

    private fun addWhiteOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val item = inflater.inflate(R.layout.list_item_city, null)
        val title = item.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_day)
        whiteIcon = item.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.WHITE, whiteIcon)
        title.setOnClickListener {
            selectedMode = DarkMode.WHITE
            listener?.onModeSelected(DarkMode.WHITE)
            refreshIcons()
        }
        rootView.addView(item)
    }

    private fun clearOptions() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        rootView.removeAllViews()
    }

    private fun inflateLayout() {
        // With attachToRoot true, the layout's content is added directly under this view.
        LayoutInflater.from(context).inflate(R.layout.light_mode_select_view, this, true)
    }

    interface OnModeSelectedListener {
        fun onModeSelected(mode: DarkMode)
    }

    private fun updateIcon(mode: DarkMode, view: ImageView) {
        // Example: with selectedMode DARK, darkIcon gets the active checkbox and the white and
        // system icons get the inactive one.
        if (mode == selectedMode)
            view.setImageDrawable(BitmapUtils.loadDrawable(context, R.drawable.icon_checkbox_active))
        else
            view.setImageResource(R.drawable.icon_chek_inactive)
    }

    /**
     * Reached only from click handlers, which exist only after populateOptions has assigned all
     * three lateinit icons.
     */
    private fun refreshIcons() {
        updateIcon(DarkMode.WHITE, whiteIcon)
        updateIcon(DarkMode.DARK, darkIcon)
        updateIcon(DarkMode.SYSTEM, systemIcon)
    }
}
