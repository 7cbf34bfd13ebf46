/*
 * Shows a profile form with an image, a rating, and name, phone, mail and birthday fields, inside
 * a TextInputView. Construction inflates the layout once and binds every child view. Callers fill
 * the form through the bind methods. Most of them hide a field when no handler is given, set its
 * top padding by whether the starting value is empty, install a focus listener that keeps that
 * padding in step, and then forward text edits to the caller's handler. Clicks on the image, the
 * birthday flap, the birthday clear icon and the action button go straight to caller lambdas.
 * Nearly every view access checks for null first.
 */
package app.auth.view2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.input.TextInputView
import callbacks.TextChangeHandler
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils

/**
 * Uses SimpleTextWatcher, setMaskedText and hideKeyboard from the TextInputView base.
 */
class ProfileAuthView(context: Context) : TextInputView(context) {
    private var profileImage: ImageView? = null
    private var userRating: TextView? = null
    private var userNameLayout: TextInputLayout? = null
    private var userNameEdit: TextInputEditText? = null
    /**
     * Only bindUserName changes this view's visibility, from its locked flag.
     */
    private var userNameFlap: View? = null

    private var phoneLayout: TextInputLayout? = null
    private var phoneEdit: TextInputEditText? = null
    /**
     * Only bindPhone changes this view's visibility, from its focusable flag.
     */
    private var phoneFlap: View? = null

    private var mailLayout: TextInputLayout? = null
    private var mailEdit: TextInputEditText? = null

    private var birthDayLayout: TextInputLayout? = null
    private var birthDayEdit: TextInputEditText? = null
    /**
     * When bindBirthDay gets a click handler, a click on this icon goes to the clear handler. It
     * is hidden when the click handler is null.
     */
    private var birthDayClear: ImageView? = null
    /**
     * The birthday click handler is attached here rather than to the edit text.
     */
    private var birthDayFlap: View? = null

    /**
     * Callers can read this button, but it is assigned only in bindViews; setSaveHandler attaches
     * its click listener.
     */
    var actionButton: Button? = null
        private set

    // Runs after the view fields above are initialized, so the bound views are kept
    init {
        initView()
    }

    /**
     * Does nothing when the layout has no user icon view; the bitmap overload below behaves the
     * same way.
     */
    fun setProfileImage(drawable: Drawable?) {
        if (this.profileImage != null) {
            this.profileImage!!.setImageDrawable(drawable)
        }
    }

    fun setProfileImage(bitmap: Bitmap?) {
        if (this.profileImage != null) {
            this.profileImage!!.setImageBitmap(bitmap)
        }
    }

    // The layout gets a top padding while the field is focused or filled; an empty focused field gets the prefix
    private fun onPhoneFocusChanged(editText: TextInputEditText, profileView: ProfileAuthView, str: String, view: View, hasFocus: Boolean) {
        // The field counts as occupied when it has focus or non-null, non-empty text. For example,
        // losing focus with text "a" keeps the small_margin top padding, while losing focus with
        // empty text resets it to 0.
        if (hasFocus || !(editText.text == null || editText.text!!.isEmpty())) {
            if (profileView.phoneLayout != null) {
                profileView.phoneLayout!!.setPadding(
                        profileView.phoneLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        profileView.phoneLayout!!.paddingRight,
                        profileView.phoneLayout!!.paddingBottom
                )
            }
        } else if (profileView.phoneLayout != null) {
            profileView.phoneLayout!!.setPadding(
                    profileView.phoneLayout!!.paddingLeft,
                    0,
                    profileView.phoneLayout!!.paddingRight,
                    profileView.phoneLayout!!.paddingBottom
            )
        }
        // The prefix is written after the padding update, and only into an empty field on gaining
        // focus. Because the text watcher from bindPhone is already attached, this setText also
        // reaches inputHandler with the prefix.
        if (editText.text != null && editText.text!!.isEmpty() && hasFocus) {
            editText.setText(str)
        }
    }

    /**
     * The clicked view is ignored; only the caller's lambda runs.
     */
    private fun onSaveClick(saveHandler: () -> kotlin.Unit, view: android.view.View) {
        saveHandler.invoke()
    }

    /**
     * Reads the bound fields, so it must run after bindViews. Otherwise every check would see null
     * and no hint, button text or clear icon would be set.
     */
    private fun setDefaultTexts() {
        if (this.userNameLayout != null) {
            this.userNameLayout!!.setHint(R.string.auth_view_name_hint)
        }
        if (this.phoneLayout != null) {
            this.phoneLayout!!.setHint(R.string.auth_view_phone_hint)
        }
        if (this.mailLayout != null) {
            this.mailLayout!!.setHint(R.string.auth_view_email_hint)
        }
        if (this.birthDayLayout != null) {
            this.birthDayLayout!!.setHint(R.string.auth_view_b_day_hint)
        }
        if (this.actionButton != null) {
            this.actionButton!!.setText(R.string.special_transport_set_new_time_btn)
        }
        if (this.birthDayClear != null) {
            this.birthDayClear!!.setImageResource(R.drawable.clear_phone)
        }
    }

    private fun initView() {
        // Inflates with attachToRoot false and then adds the result as this view's child, so the
        // layout root sits directly under this view.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_auth_profile_view, this, false))
        bindViews()
        setDefaultTexts()
    }

    /**
     * findViewById searches only this view's subtree, so this must follow the addView in initView.
     * Any id missing from the layout leaves its field null, and the null checks elsewhere then
     * skip that view.
     */
    private fun bindViews() {
        this.profileImage = findViewById<ImageView>(R.id.auth_view_user_icon)
        this.userRating = findViewById<TextView>(R.id.auth_view_user_rating)
        this.userNameLayout = findViewById<TextInputLayout>(R.id.user_name_layout)
        this.userNameEdit = findViewById<TextInputEditText>(R.id.user_name)
        this.userNameFlap = findViewById<View>(R.id.user_name_layout_flap)
        this.phoneLayout = findViewById<TextInputLayout>(R.id.user_phone_layout)
        this.phoneEdit = findViewById<TextInputEditText>(R.id.user_phone)
        this.phoneFlap = findViewById<View>(R.id.user_phone_layout_flap)
        this.mailLayout = findViewById<TextInputLayout>(R.id.user_mail_layout)
        this.mailEdit = findViewById<TextInputEditText>(R.id.user_mail)
        this.birthDayLayout = findViewById<TextInputLayout>(R.id.b_day_layout)
        this.birthDayEdit = findViewById<TextInputEditText>(R.id.b_day)
        this.birthDayClear = findViewById<ImageView>(R.id.b_day_clear)
        this.birthDayFlap = findViewById<View>(R.id.b_day_layout_flap)
        this.actionButton = findViewById<Button>(R.id.auth_view_start_auth)
    }

    /**
     * Uses the same occupied-or-focused rule as the phone field, but inserts no prefix. The early
     * returns only end the method once the padded branch is done.
     */
    private fun onBirthDayFocusChanged(editText: TextInputEditText, profileView: ProfileAuthView, view: View, hasFocus: Boolean) {
        if (hasFocus || !(editText.text == null || editText.text!!.isEmpty())) {
            if (profileView.birthDayLayout != null) {
                profileView.birthDayLayout!!.setPadding(
                        profileView.birthDayLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        profileView.birthDayLayout!!.paddingRight,
                        profileView.birthDayLayout!!.paddingBottom
                )
                return
            }
            return
        }
        if (profileView.birthDayLayout != null) {
            profileView.birthDayLayout!!.setPadding(
                    profileView.birthDayLayout!!.paddingLeft,
                    0,
                    profileView.birthDayLayout!!.paddingRight,
                    profileView.birthDayLayout!!.paddingBottom
            )
        }
    }

    /**
     * The non-null assertion depends on bindBirthDay returning before it installs this listener
     * whenever clickHandler is null.
     */
    private fun onBirthDayClick(clickHandler: (() -> kotlin.Unit)?, view: android.view.View) {
        clickHandler!!.invoke()
    }

    private fun onBirthDayClearClick(clearClickHandler: () -> kotlin.Unit, view: android.view.View) {
        clearClickHandler.invoke()
    }

    private fun onImageClick(imageClickHandler: () -> kotlin.Unit, view: android.view.View) {
        imageClickHandler.invoke()
    }

    /**
     * Uses the same padding rule as the birthday field, applied to the mail layout.
     */
    private fun onMailFocusChanged(editText: TextInputEditText, profileView: ProfileAuthView, view: View, hasFocus: Boolean) {
        if (hasFocus || !(editText.text == null || editText.text!!.isEmpty())) {
            if (profileView.mailLayout != null) {
                profileView.mailLayout!!.setPadding(
                        profileView.mailLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        profileView.mailLayout!!.paddingRight,
                        profileView.mailLayout!!.paddingBottom
                )
                return
            }
            return
        }
        if (profileView.mailLayout != null) {
            profileView.mailLayout!!.setPadding(
                    profileView.mailLayout!!.paddingLeft,
                    0,
                    profileView.mailLayout!!.paddingRight,
                    profileView.mailLayout!!.paddingBottom
            )
        }
    }

    /**
     * Uses the same padding rule as the birthday field, applied to the user name layout.
     */
    private fun onUserNameFocusChanged(editText: TextInputEditText, profileView: ProfileAuthView, view: View, hasFocus: Boolean) {
        if (hasFocus || !(editText.text == null || editText.text!!.isEmpty())) {
            if (profileView.userNameLayout != null) {
                profileView.userNameLayout!!.setPadding(
                        profileView.userNameLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        profileView.userNameLayout!!.paddingRight,
                        profileView.userNameLayout!!.paddingBottom
                )
                return
            }
            return
        }
        if (profileView.userNameLayout != null) {
            profileView.userNameLayout!!.setPadding(
                    profileView.userNameLayout!!.paddingLeft,
                    0,
                    profileView.userNameLayout!!.paddingRight,
                    profileView.userNameLayout!!.paddingBottom
            )
        }
    }

    override fun onReset() {

    }

    /**
     * Each of the four edit texts is passed to hideKeyboard before the base class detaches. A
     * field that was never bound is passed as null.
     */
    override fun onDetachedFromWindow() {
        hideKeyboard(this.userNameEdit)
        hideKeyboard(this.phoneEdit)
        hideKeyboard(this.mailEdit)
        hideKeyboard(this.birthDayEdit)
        super.onDetachedFromWindow()
    }

    /**
     * The starting padding comes from value, because the focus listener only reacts to later focus
     * changes. Example: value null gives top padding 0 until the field gains focus.
     */
    fun bindPhone(value: String?, prefix: String, inputHandler: (String) -> kotlin.Unit, mask: String, focusable: Boolean) {
        // 0 equals View.VISIBLE, so the flap stays visible unless focusable replaces this with
        // GONE.
        var i = 0
        if (value != null && !value.isEmpty()) {
            if (this.phoneLayout != null) {
                this.phoneLayout!!.setPadding(
                        this.phoneLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        this.phoneLayout!!.paddingRight,
                        this.phoneLayout!!.paddingBottom
                )
            }
        } else if (this.phoneLayout != null) {
            this.phoneLayout!!.setPadding(
                    this.phoneLayout!!.paddingLeft,
                    0,
                    this.phoneLayout!!.paddingRight,
                    this.phoneLayout!!.paddingBottom
            )
        }
        if (this.phoneFlap != null) {
            val view = this.phoneFlap
            // Worked case: focusable true hides the flap and lets the edit take focus; false
            // leaves the flap visible and makes the edit unfocusable.
            if (focusable) {
                i = View.GONE
            }
            view!!.visibility = i
        }
        if (this.phoneEdit != null) {
            val editText: TextInputEditText? = this.phoneEdit
            editText!!.isFocusable = focusable
            // The listener captures prefix, so each later focus on an empty field refills it with
            // that prefix.
            editText.onFocusChangeListener = OnFocusChangeListener { view2, hasFocus -> onPhoneFocusChanged(editText, this@ProfileAuthView, prefix, view2, hasFocus) }
            // The mask is applied before the starting value is written and before the watcher
            // exists.
            setMaskedText(editText, mask)
            editText.setText(value)
            // The watcher is attached after setText(value), so writing the starting value does not
            // call inputHandler. Only sequence is used, turned into a String for the handler.
            editText.addTextChangedListener( TextInputView.SimpleTextWatcher(
                    null, null, TextChangeHandler { sequence, start, count, after ->
                        inputHandler.invoke(sequence.toString())
                    })
            )
        }
    }

    /**
     * A null clickHandler hides the birthday layout, edit and clear icon and returns before any
     * listener is installed. That early return is what onBirthDayClick's non-null assertion
     * depends on.
     */
    fun bindBirthDay(value: String?, clickHandler: (() -> kotlin.Unit)?, birthDayClearClickHandler: () -> kotlin.Unit) {
        if (clickHandler == null) {
            if (this.birthDayLayout != null) {
                this.birthDayLayout!!.visibility = View.GONE
            }
            if (this.birthDayEdit != null) {
                this.birthDayEdit!!.visibility = View.GONE
            }
            if (this.birthDayClear != null) {
                this.birthDayClear!!.visibility = View.GONE
            }
            return
        }
        if (this.birthDayLayout != null) {
            this.birthDayLayout!!.visibility = VISIBLE
        }
        if (this.birthDayEdit != null) {
            this.birthDayEdit!!.visibility = VISIBLE
        }
        // Sets the starting padding from value; for example "" or null gives top padding 0.
        if (value != null && !value.isEmpty()) {
            if (this.birthDayLayout != null) {
                this.birthDayLayout!!.setPadding(
                        this.birthDayLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        this.birthDayLayout!!.paddingRight,
                        this.birthDayLayout!!.paddingBottom
                )
            }
        } else if (this.birthDayLayout != null) {
            this.birthDayLayout!!.setPadding(
                    this.birthDayLayout!!.paddingLeft,
                    0,
                    this.birthDayLayout!!.paddingRight,
                    this.birthDayLayout!!.paddingBottom
            )
        }
        if (this.birthDayEdit != null) {
            val editText: TextInputEditText? = this.birthDayEdit
            // setText here does not call this listener, which is why the padding was set
            // explicitly above.
            editText!!.onFocusChangeListener = OnFocusChangeListener { view, hasFocus -> onBirthDayFocusChanged(editText, this@ProfileAuthView, view, hasFocus) }
            editText.setText(value)
        }
        if (this.birthDayFlap != null) {
            // Clicks on the flap, not on the edit text, reach the caller's birthday handler.
            birthDayFlap!!.setOnClickListener{ view -> onBirthDayClick(clickHandler, view) }
        }
        if (this.birthDayClear != null) {
            birthDayClear!!.setOnClickListener { view -> onBirthDayClearClick(birthDayClearClickHandler, view) }
        }
    }

    /**
     * Writes the text and then matches the padding to it directly, because setting text fires no
     * focus change. Example: null clears the field and sets top padding 0; a non-empty date sets
     * small_margin.
     */
    fun setBirthDay(value: String?) {
        if (this.birthDayEdit != null) {
            this.birthDayEdit!!.setText(value)
        }
        if (this.birthDayLayout != null) {
            if (value != null && !value.isEmpty()) {
                this.birthDayLayout!!.setPadding(
                        this.birthDayLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        this.birthDayLayout!!.paddingRight,
                        this.birthDayLayout!!.paddingBottom
                )
                return
            }
            this.birthDayLayout!!.setPadding(
                    this.birthDayLayout!!.paddingLeft,
                    0,
                    this.birthDayLayout!!.paddingRight,
                    this.birthDayLayout!!.paddingBottom
            )
        }
    }

    /**
     * Clears any current image before installing the click listener. This happens only when the
     * icon view exists.
     */
    fun setDrawableHandler(imageClickHandler: () -> kotlin.Unit) {
        if (this.profileImage != null) {
            this.profileImage!!.setImageDrawable(null)
            this.profileImage!!.setOnClickListener { view -> onImageClick(imageClickHandler, view) }
        }
    }

    /**
     * Chooses one of two IME option values for the phone edit, depending on nextAction. A missing
     * phone edit leaves nothing to change.
     */
    fun setPhoneImeOptions(nextAction: Boolean) {
        var editText: TextInputEditText?
        if (nextAction) {
            editText = this.phoneEdit
            if (editText != null) {
                editText.imeOptions = 5
            }
        } else {
            editText = this.phoneEdit
            if (editText != null) {
                editText.imeOptions = 6
            }
        }
    }

    /**
     * Null and empty values are treated the same way.
     */
    fun setRating(value: String?) {
        if (this.userRating != null) {
            if (value == null || value.isEmpty()) {
                // INVISIBLE keeps the rating's space in the layout, unlike GONE. The text and
                // start icon are cleared too, so nothing stale remains.
                this.userRating!!.visibility = View.INVISIBLE
                this.userRating!!.text = null
                this.userRating!!.setCompoundDrawablesWithIntrinsicBounds(null as Drawable?, null, null, null)
                return
            }
            this.userRating!!.visibility = View.VISIBLE
            this.userRating!!.text = value
            // The rating icon goes in the left compound drawable slot, next to the text.
            this.userRating!!.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(context, R.drawable.icon_rating_empty), null, null, null)
        }
    }

    /**
     * Replaces any earlier click listener on the action button; the clicked view is not passed on.
     */
    fun setSaveHandler(saveHandler: () -> kotlin.Unit) {
        if (this.actionButton != null) {
            this.actionButton!!.setOnClickListener { view -> onSaveClick(saveHandler, view) }
        }
    }

    /**
     * A null function hides the mail layout and edit and returns. Otherwise both are shown, the
     * padding is set from value, and the focus listener and watcher are installed.
     */
    fun bindMail(value: String?, function: ((String) -> kotlin.Unit)?) {
        if (function == null) {
            if (this.mailLayout != null) {
                this.mailLayout!!.visibility = View.GONE
            }
            if (this.mailEdit != null) {
                this.mailEdit!!.visibility = View.GONE
            }
            return
        }
        if (this.mailLayout != null) {
            this.mailLayout!!.visibility = View.VISIBLE
        }
        if (this.mailEdit != null) {
            this.mailEdit!!.visibility = View.VISIBLE
        }
        if (value != null && !value.isEmpty()) {
            if (this.mailLayout != null) {
                this.mailLayout!!.setPadding(
                        this.mailLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        this.mailLayout!!.paddingRight,
                        this.mailLayout!!.paddingBottom
                )
            }
        } else if (this.mailLayout != null) {
            this.mailLayout!!.setPadding(
                    this.mailLayout!!.paddingLeft,
                    0,
                    this.mailLayout!!.paddingRight,
                    this.mailLayout!!.paddingBottom
            )
        }
        if (this.mailEdit != null) {
            val editText: TextInputEditText? = this.mailEdit
            editText!!.onFocusChangeListener = OnFocusChangeListener { view, hasFocus -> onMailFocusChanged(editText, this@ProfileAuthView, view, hasFocus) }
            editText.setText(value)
            // Added after setText(value), so only the user's later edits reach function, as a
            // String.
            editText.addTextChangedListener(SimpleTextWatcher(null, null, TextChangeHandler { sequence, start, count, after -> function(sequence.toString()) }))
        }
    }

    /**
     * A null function hides the name layout and edit and returns without touching the flap. locked
     * only controls the flap's visibility.
     */
    fun bindUserName(value: String?, function: ((String) -> kotlin.Unit)?, locked: Boolean) {
        var i = 0
        if (function == null) {
            if (this.userNameLayout != null) {
                this.userNameLayout!!.visibility = View.GONE
            }
            if (this.userNameEdit != null) {
                this.userNameEdit!!.visibility = View.GONE
            }
            return
        }
        if (this.userNameLayout != null) {
            this.userNameLayout!!.visibility = View.VISIBLE
        }
        if (this.userNameEdit != null) {
            this.userNameEdit!!.visibility = View.VISIBLE
        }
        if (value != null && !value.isEmpty()) {
            if (this.userNameLayout != null) {
                this.userNameLayout!!.setPadding(
                        this.userNameLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        this.userNameLayout!!.paddingRight,
                        this.userNameLayout!!.paddingBottom
                )
            }
        } else if (this.userNameLayout != null) {
            this.userNameLayout!!.setPadding(
                    this.userNameLayout!!.paddingLeft,
                    0,
                    this.userNameLayout!!.paddingRight,
                    this.userNameLayout!!.paddingBottom
            )
        }
        if (this.userNameFlap != null) {
            val view = this.userNameFlap
            // Worked case: locked true sets the flap to GONE; false leaves i at 0, which is
            // View.VISIBLE.
            if (locked) {
                i = View.GONE
            }
            view!!.visibility = i
        }
        if (this.userNameEdit != null) {
            val editText: TextInputEditText? = this.userNameEdit
            editText!!.onFocusChangeListener = OnFocusChangeListener { view, hasFocus -> onUserNameFocusChanged(editText, this@ProfileAuthView, view, hasFocus) }
            editText.setText(value)
            // The starting value was written before this watcher existed, so function does not
            // receive it; each later edit passes the whole text as a String.
            editText.addTextChangedListener( SimpleTextWatcher(null, null, TextChangeHandler { sequence, start, count, after -> function(sequence.toString()) }) )
        }
    }
}
