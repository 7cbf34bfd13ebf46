/*
 * Row view built in code, with the texts on the left taking the free width and a remove button on
 * the right. The member and the remove handler are kept in fields and read only when the button is
 * tapped, so either can be set or changed after the view is laid out.
 */
package familyviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo

/**
 * One invited member in the family screen: name and phone, and a remove button that hands the
 * member to the screen's delete handler.
 */
class FamilyMemberItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val nameText = TextView(context)
    private val phoneText = TextView(context)
    private val removeButton = Button(context)
    private var employee: ClientInfo.Employee? = null
    private var removeListener: ((ClientInfo.Employee) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.normal_margin)
        setPadding(0, padding / 2, 0, padding / 2)
        isClickable = true

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(nameText)
        texts.addView(phoneText)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        removeButton.setText(R.string.family_member_remove)
        // A tap does nothing when no member or no handler is set.
        removeButton.setOnClickListener { employee?.let { member -> removeListener?.invoke(member) } }
        addView(removeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setEmployee(employee: ClientInfo.Employee?) {
        this.employee = employee
        val name = employee?.name
        nameText.text = name
        nameText.visibility = if (name.isNullOrEmpty()) GONE else VISIBLE
        // When the member or the phone is missing, the phone line stays visible with empty text,
        // while the name line hides when the name is missing or empty.
        phoneText.text = employee?.phone ?: ""
    }

    fun setRemoveEnabled(enabled: Boolean) {
        // With remove turned off, the button is neither shown nor able to take clicks.
        removeButton.visibility = if (enabled) VISIBLE else GONE
        removeButton.isEnabled = enabled
    }

    fun setOnRemoveEmployeeListener(listener: ((ClientInfo.Employee) -> Unit)?) {
        removeListener = listener
    }
}
