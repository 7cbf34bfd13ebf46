/*
 * A date bar with a left arrow, a date label and a right arrow, each of whose clicks is forwarded
 * to an optional listener. Initialization inflates the layout into this view, binds the three
 * children, gives each arrow its own state-list drawable and wires the click handlers. Callers set
 * dateTextString and type, then call refresh(). refresh() shows the text and enables or dims each
 * arrow by comparing the parsed date with the current time. Changing either field alone does not
 * update the view.
 */
package com.zenrenix.taxophone.ui.current_orders.views

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import dates.CalendarUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import logging.ErrorLogger

class DateControlsView : OverScrollBaseView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    companion object

    interface DateControlsListener {
        fun onLeftClick()
        fun onDateClick()
        fun onRightClick()
    }

    enum class DateControlsType {
        NONE,
        CURRENT,
        HISTORY
    }

    /**
     * While null, arrow and date clicks do nothing.
     */
    var listener: DateControlsListener? = null

    /**
     * Chooses the enable rules in updateButtonStates; NONE disables both arrows.
     */
    var type: DateControlsType = DateControlsType.NONE

    private var leftButton: ImageView? = null
    private var dateText: TextView? = null
    private var rightButton: ImageView? = null

    /**
     * Shown verbatim by refresh() and parsed as dd.MM.yyyy; null, empty or unparseable text is
     * treated as today.
     */
    var dateTextString: String? = null

    /**
     * With no primary constructor, this runs inside the secondary constructor after super, so
     * context is already usable.
     */
    init {
        initialize()
    }

    private fun initialize() {
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById on it finds them.
        LayoutInflater.from(context).inflate(R.layout.date_controls_view, this, true)
        bindViews()

        applyButtonDrawables()

        setClickListeners()
    }

    private fun bindViews() {
        leftButton = findViewById(R.id.date_controls_left)
        rightButton = findViewById(R.id.date_controls_right)
        dateText = findViewById(R.id.date_controls_date)
    }

    private fun applyButtonDrawables() {
        // The right arrow gets a second instance built from the same arguments rather than this
        // one.
        val buttonsDrawable: StateListDrawable = BitmapUtils.createStateListDrawable(
            context,
            R.drawable.ic_attrs_more,
            R.color.date_controls_date_default,
            R.color.date_controls_date_pressed
        )

        leftButton?.setImageDrawable(buttonsDrawable)
        rightButton?.setImageDrawable(
            BitmapUtils.createStateListDrawable(
                context,
                R.drawable.ic_attrs_more,
                R.color.date_controls_date_default,
                R.color.date_controls_date_pressed
            )
        )
    }

    /**
     * A disabled button also stops being clickable and focusable; callers pass 0.5 alpha to dim it
     * and 1.0 to show it fully.
     */
    private fun setButtonState(button: ImageView?, isEnabled: Boolean, alpha: Float) {
        button?.apply {
            this.isEnabled = isEnabled
            this.isClickable = isEnabled
            this.isFocusable = isEnabled
            this.alpha = alpha
        }
    }

    private fun setClickListeners() {
        leftButton?.setOnClickListener { listener?.onLeftClick() }
        dateText?.setOnClickListener { listener?.onDateClick() }
        rightButton?.setOnClickListener { listener?.onRightClick() }
    }

    // The shown date text is expected in dd.MM.yyyy format
    private fun parseDateString(): Date? {
        // Null and empty text return null without logging; only a ParseException is logged.
        val dateStr = dateTextString ?: return null
        if (dateStr.isEmpty()) return null
        val dateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return try {
            dateFormat.parse(dateStr)
        } catch (e: ParseException) {
            ErrorLogger.getInstance().logException(e)
            null
        }
    }

    // Enables or disables the arrows depending on the shown date compared to today and on the type
    private fun updateButtonStates() {
        // Falling back to the current time makes missing or bad text give the same arrow states as
        // today.
        val date = parseDateString() ?: Date()

        val calendar = Calendar.getInstance()
        calendar.time = date

        // now carries the time of day while a parsed date is at midnight, so today's parsed date
        // is before now; that is why isSameDay is tested first in both rule sets.
        val now = Calendar.getInstance()

        when (type) {
            DateControlsType.CURRENT -> updateStatesForCurrent(calendar, now)
            DateControlsType.HISTORY -> updateStatesForHistory(calendar, now)
            DateControlsType.NONE -> {
                setButtonState(leftButton, isEnabled = false, alpha = 0.5f)
                setButtonState(rightButton, isEnabled = false, alpha = 0.5f)
            }
        }
    }

    /**
     * CURRENT: today enables only the right arrow, a future date enables both, a past date
     * disables both.
     */
    private fun updateStatesForCurrent(calendar: Calendar, now: Calendar) {
        if (CalendarUtils.isSameDay(calendar, now)) {
            setButtonState(leftButton, isEnabled = false, alpha = 0.5f)
            setButtonState(rightButton, isEnabled = true, alpha = 1.0f)
        } else if (calendar.time.after(now.time)) {
            setButtonState(leftButton, isEnabled = true, alpha = 1.0f)
            setButtonState(rightButton, isEnabled = true, alpha = 1.0f)
        } else if (calendar.time.before(now.time)) {
            setButtonState(leftButton, isEnabled = false, alpha = 0.5f)
            setButtonState(rightButton, isEnabled = false, alpha = 0.5f)
        }
    }

    /**
     * HISTORY mirrors CURRENT: today enables only the left arrow, a future date disables both, a
     * past date enables both.
     */
    private fun updateStatesForHistory(calendar: Calendar, now: Calendar) {
        if (CalendarUtils.isSameDay(calendar, now)) {
            setButtonState(leftButton, isEnabled = true, alpha = 1.0f)
            setButtonState(rightButton, isEnabled = false, alpha = 0.5f)
        } else if (calendar.time.after(now.time)) {
            setButtonState(leftButton, isEnabled = false, alpha = 0.5f)
            setButtonState(rightButton, isEnabled = false, alpha = 0.5f)
        } else if (calendar.time.before(now.time)) {
            setButtonState(leftButton, isEnabled = true, alpha = 1.0f)
            setButtonState(rightButton, isEnabled = true, alpha = 1.0f)
        }
    }

    override fun refresh() {
        // Text is set first, then the arrow states are derived from the same dateTextString.
        dateText?.text = dateTextString
        updateButtonStates()
    }
}
