/*
 * Edits a free-text order comment and keeps its latest trimmed value in comment, with null
 * standing for blank text. On attach the saved value is written into the field and the cursor
 * moved to its end, and only then is the watcher added; detach removes it again. The Done button
 * runs the host activity's back handling, and onBackPressed clears both the field and the stored
 * value. Typed input also passes through BasicCharsInputFilter.
 */
package app.orderhistory.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity
import com.zenrenix.taxophone.view.view.base.BasicCharsInputFilter
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

@SuppressLint("ViewConstructor")
class OrdersHistoryCommentView(context: Context) : OverScrollBaseView(context) {
    var historyItem: OrdersHistoryItem? = null
    /**
     * Trimmed text, or null when blank: "  hi " becomes "hi", and "   " becomes null.
     */
    var comment: String? = null

    /**
     * A single instance is created once, so the remove call on detach matches the one added on
     * attach.
     */
    private val watcher: TextWatcher = this.getWatcher()

    lateinit var orderComment: EditText
    lateinit var orderCommentDone: Button

    init {
        inflateAndSetup()
    }

    private fun getWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The predicate drops characters up to and including the space, so tabs and
                // newlines at either end are trimmed too.
                comment = s.toString().trim { it <= ' ' }

                // comment was assigned a non-null string on the line above, so !! cannot throw
                // here.
                if (comment!!.isEmpty()) {
                    comment = null
                }
            }
        }
    }

    private fun inflateAndSetup() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)

        bindViews()
        addCommentFilter()
        setupDoneButton()
    }

    private fun bindViews() {
        orderComment = findViewById(R.id.order_comment) as EditText
        orderCommentDone = findViewById(R.id.order_comment_done) as Button
    }

    private fun addCommentFilter() {
        // Filters already set on the field are kept, and the new filter is appended after them.
        val filtersList: MutableList<InputFilter> = orderComment.filters.toMutableList()
        filtersList.add(BasicCharsInputFilter())

        val filters = filtersList.toTypedArray()
        orderComment.filters = filters
    }

    private fun setupDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)

        orderCommentDone.setOnClickListener { onDoneClicked() }
    }

    /**
     * The host context must be a BundlesSimpleHistoryActivity, otherwise the cast throws
     * ClassCastException.
     */
    private fun onDoneClicked() {
        (context as BundlesSimpleHistoryActivity).onBackPressed()
    }

    fun onBackPressed() {
        // Clears the stored value first; the field is emptied too, so the next attach starts
        // blank.
        comment = null
        orderComment.setText(null)
    }

    override fun refresh() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The text is restored before the watcher is added, so this restore does not pass through
        // onTextChanged.
        orderComment.setText(comment)

        if (! TextUtils.isEmpty(comment)) {
            // TextUtils.isEmpty covers null, so !! only runs on a non-empty value; for "hello" the
            // cursor goes to 5.
            orderComment.setSelection(comment!!.length)
        }

        orderComment.addTextChangedListener(watcher)
        orderComment.requestFocus()
    }

    override fun onDetachedFromWindow() {
        orderComment.removeTextChangedListener(watcher)

        super.onDetachedFromWindow()
    }
}
