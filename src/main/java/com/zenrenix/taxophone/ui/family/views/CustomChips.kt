/*
 * Renders a list of Chip entries as inflated item views inside a LinearLayout and reports taps to
 * an optional listener. The constructor inflates the container and binds rootView. After that,
 * onViewReady or updateView rebuild every child from list, so a caller replaces list and then
 * calls updateView to show the change. The checked flag only picks the background. The listener
 * receives the chip's own index field, not its position in the list.
 */
package com.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class CustomChips(context: Context, attrs: AttributeSet?) : OverScrollBaseView(context, attrs) {

    /**
     * index is the value reported on tap and stored as the view tag, so it need not match the
     * chip's position in list.
     */
    data class Chip(val name: String, val index: Int, val checked: Boolean)

    interface ChipListener {
        fun onChipSelected(index: Int)
    }

    companion object {}

    lateinit var rootView: LinearLayout

    var list: List<Chip>? = null

    private var listener: ChipListener? = null

    /**
     * The first checked chip wins if several are checked; a null or empty list, or one with
     * nothing checked, also yields 0.
     */
    val selectedChip: Int
        get() = list?.firstOrNull { it.checked }?.index ?: 0

    init {
        // rootView is lateinit and is only assigned on this path, so updateView depends on it
        // having run.
        inflateLayout()
    }

    fun setListener(listener: ChipListener) {
        this.listener = listener
    }

    private fun createChipView(): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null parent means layout_ attributes on the item's root are ignored,
        // and addView applies default layout params instead.
        return inflater.inflate(R.layout.custom_chips_item_view, null)
    }

    private fun inflateLayout() {
        // attachToRoot true puts the inflated hierarchy under this view, which is what lets
        // findViewById in bindRootLayout find root_view.
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)

        bindRootLayout()
    }

    private fun bindRootLayout() {
        rootView = findViewById(R.id.root_view)

    }

    /** The chips are redrawn from the list each time the view is ready or told so. */
    override fun onViewReady() {
        updateView()
    }

    override fun updateView() {
        // Clearing first makes repeated calls rebuild rather than append, so two updates never
        // duplicate chips.
        rootView.removeAllViews()

        // A null list leaves the container empty.
        list?.forEach { chip ->
            val chipView = createChipView()

            // If the item layout's root is not a TextView, the chip is skipped and nothing is
            // added for it.
            if (chipView is TextView) {
                chipView.text = chip.name
                chipView.tag = chip.index
                chipView.setBackgroundResource(
                    if (chip.checked) {
                        R.drawable.chip_selected_background
                    } else {
                        R.drawable.chip_unselected_background
                    }
                )

                chipView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent_button_text_color
                    )
                )

                // The listener is read at click time, so one set after updateView still receives
                // taps, and a null listener makes taps do nothing. A tap does not change checked
                // state; that only shows after list is replaced and updateView runs again.
                chipView.setOnClickListener {
                    listener?.let {
                        it.onChipSelected(chip.index)
                    }
                }

                rootView.addView(chipView)
            }
        }
    }
}
