/*
 * Builds and drives the favorite-addresses screen. It inflates one layout, binds its child views
 * and switches between three visible states: the saved-address list, the address edit form and the
 * map with its pin. Touches on the search panel are split between a draggable anchor and the
 * suggestions list. That split uses shared state: the copied down event, the last raw Y, the drag
 * direction, the list's scroll flags and an external drag flag. Callers wire behaviour in through
 * the set*Handler and set*Listener methods. The map exists only between showAddressOnMap and
 * clearSearchFields, and every mapView call is null-safe, so those calls do nothing while no map
 * is attached.
 */
package app.favorite.inject

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.view.view.PinView
import com.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import app.theme.FavoriteAddressMapMode
import gps.GpsSettings
import storage.ClientInfoStorage
import app.text.TextUtils2
import app.favorite.adapter.AddressListAdapter
import app.favorite.adapter.SuggestionAdapter
import kotlin.math.abs

class FavoriteView(context: Context) : OverScrollBaseView(context), FavoriteAddressView {
    /**
     * Vertical finger direction between two touch samples; UNKNOWN before a second sample arrives
     * or when Y did not change.
     */
    enum class Direction {
        UP, DOWN, UNKNOWN
    }

    companion object {}

    /**
     * All lateinit view fields below are assigned in bindViews, which runs from init, so they are
     * set before any interface method can be called.
     */
    lateinit var rootLayout: ConstraintLayout

    lateinit var topBarView: TopBarView

    lateinit var favoritesRecyclerView: RecyclerView

    lateinit var nameInputLayout: TextInputLayout

    lateinit var nameEditText: TextInputEditText

    lateinit var addressTextView: FavoriteAddressTextView

    lateinit var entranceInputLayout: TextInputLayout

    lateinit var entranceEditText: TextInputEditText

    lateinit var apartmentInputLayout: TextInputLayout

    lateinit var apartmentEditText: TextInputEditText

    lateinit var commentInputLayout: TextInputLayout

    lateinit var commentEditText: TextInputEditText

    lateinit var mapTouchableLayer: MapViewTouchableLayer

    lateinit var mapContainer: FrameLayout

    lateinit var pinView: PinView

    lateinit var emptyListTextView: TextView

    lateinit var actionButton: Button

    lateinit var loadProgressBar: ProgressBar

    lateinit var addressInputEditTextView: FavoriteAddressEditTextView

    lateinit var suggestedRecyclerView: RecyclerView

    lateinit var searchBackgroundLayout: View

    lateinit var suggestedLayout: InterceptableConstraintLayoutLayout

    lateinit var draggableAnchorView: View

    lateinit var suggestedContainer: ConstraintLayout

    private var snackbar: Snackbar? = null
    /**
     * Height of rootLayout from its first layout pass; stays -1 until observeRootLayout's listener
     * fires.
     */
    private var rootHeight = -1
    /**
     * Root height minus the visible window height, recomputed by mapLayoutListener while it is
     * registered.
     */
    private var keyboardOffset = -1
    private val favoritesAdapter = AddressListAdapter(context)
    private val suggestionsAdapter = SuggestionAdapter()
    /**
     * Raw Y of the previous touch sample as an Int; -1 means no sample yet, so the first event
     * only records its position.
     */
    private var lastRawY = -1
    /**
     * Read by isDragInAction to decide whether a move drags the panel or scrolls the suggestions.
     */
    private var dragDirection = Direction.UNKNOWN
    /**
     * Created in bindViews but registered only through setMapVisible(true).
     */
    private var mapLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var mapView: AbstractMapView? = null
    /**
     * Both flags are refreshed from suggestedRecyclerView before each routed touch and by
     * showSearchViews and dismiss.
     */
    private var canScrollDown = false
    private var canScrollUp = false
    /**
     * Set from outside through setDragInAction; when true, every move goes to the draggable
     * anchor.
     */
    private var dragInAction = false
    /**
     * Invoked on each move event that is routed to the suggestions list.
     */
    private var scrollEventHandler: (() -> Unit)? = null
    /**
     * Private copy of the latest ACTION_DOWN, held until the gesture turns out to be a drag or a
     * list scroll.
     */
    private var pendingEvent: MotionEvent? = null


    init {
        inflateLayout()
    }

    private fun updateDragDirection(event: MotionEvent) {
        if (lastRawY > -1) {
            // Example: lastRawY 400 and rawY 380.0 gives UP; rawY 400.0 gives UNKNOWN; the new
            // value is then stored truncated to Int.
            dragDirection = if (event.rawY > lastRawY) Direction.DOWN
            else if (event.rawY < lastRawY) Direction.UP else Direction.UNKNOWN
        }

        lastRawY = event.rawY.toInt()
    }


    private fun updateScrollState() {
        // Direction 1 asks whether the list can move further down, -1 whether it is scrolled away
        // from its top; isDragInAction uses the second.
        canScrollDown = suggestedRecyclerView.canScrollVertically(1)
        canScrollUp = suggestedRecyclerView.canScrollVertically(-1)
    }

    private fun forwardToSuggested(event: MotionEvent) {
        suggestedContainer.dispatchTouchEvent(event)
    }

    private fun forwardToDraggable(event: MotionEvent) {
        draggableAnchorView.dispatchTouchEvent(event)
    }

    // Routes touches on the search fields either to the draggable anchor or to the suggestions list
    private fun handleSuggestedTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The framework may reuse the event after dispatch, so a copy is kept; any older
                // copy is recycled first so it is not leaked.
                pendingEvent?.recycle()
                pendingEvent = MotionEvent.obtain(event)
                // The down always goes to the anchor first, because at this point the gesture
                // could still become a drag.
                forwardToDraggable(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // Direction and scroll flags were updated just before this call, so the decision
                // uses the current sample.
                if (isDragInAction()) {
                    if (checkDragDistance(event)) {
                        pendingEvent?.recycle()
                        pendingEvent = null
                    }
                    forwardToDraggable(event)
                } else {
                    // The first move routed to the list replays the held down event, so the list
                    // sees a complete gesture that starts with ACTION_DOWN.
                    pendingEvent?.let {
                        forwardToSuggested(it)
                        it.recycle()
                        pendingEvent = null
                    }
                    scrollEventHandler?.invoke()
                    forwardToSuggested(event)
                }
            }
        }

        // Only DOWN, MOVE and UP are handled; any other action, such as a cancel, is not forwarded
        // to either target.
        if (event.action == MotionEvent.ACTION_UP) {
            // For a tap with no move, the held down event is replayed here, so the suggestions
            // list receives a full down/up pair and can register the click.
            pendingEvent?.let {
                forwardToSuggested(it)
                it.recycle()
                pendingEvent = null
            }
            forwardToSuggested(event)
            // The up goes to both targets so that each one can end whatever gesture it started.
            forwardToDraggable(event)
        }
    }


    private fun inflateLayout() {
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_favorite2_view, this, true)

        bindViews()
    }

    private fun setupEditorAction() {
        // Returning false leaves the editor action to the default handling after focus is cleared
        // on Done.
        commentEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) commentEditText.clearFocus()

            false
        }
    }

    private fun setHints() {
        // Each hint is a string resource passed through TextUtils2.formatHint before being set.
        entranceInputLayout.hint =
            TextUtils2.formatHint(context.getText(R.string.address_editable_entrance).toString())
        apartmentInputLayout.hint =
            TextUtils2.formatHint(context.getText(R.string.apartment_label).toString())
        commentInputLayout.hint =
            TextUtils2.formatHint(context.getText(R.string.address_editable_entrance_comment).toString())
        nameInputLayout.hint = TextUtils2.formatHint(context.getText(R.string.favorite_addr_activity_new_addr_title).toString())
        addressTextView.setHint(TextUtils2.formatHint(context.getText(R.string.favorite_addr_activity_new_addr_hint).toString()))
    }

    private fun setupEmptyList() {
        emptyListTextView.text = context.getText(R.string.favorite_addr_activity_empty_list_msg)
        // Starts hidden; only hideBackground shows it.
        emptyListTextView.visibility = View.GONE
    }

    private fun setupRecyclers() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(context)
        favoritesRecyclerView.adapter = favoritesAdapter
        // Overscroll is always on above API R (API 31 and up) and never on R or below; the
        // suggestions list never overscrolls.
        favoritesRecyclerView.overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                View.OVER_SCROLL_ALWAYS
            else
                View.OVER_SCROLL_NEVER

        suggestedRecyclerView.layoutManager = LinearLayoutManager(context)
        suggestedRecyclerView.adapter = suggestionsAdapter
        suggestedRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER

    }

    private fun setupSuggestedMargin() {
        // The cast requires the layout's params to support margins, otherwise it throws
        // ClassCastException.
        val params = suggestedLayout.layoutParams as ViewGroup.MarginLayoutParams
        // Offsets the search panel by whatever ScreenUtils.getTopInset returns.
        params.topMargin = ScreenUtils.getTopInset()
        suggestedLayout.layoutParams = params
        suggestedLayout.requestLayout()
    }

    private fun enableSuggestedInterception() {
        suggestedLayout.interceptable = true
    }

    /**
     * The setup calls below must come after every assignment because they read the lateinit
     * fields; reading one earlier throws UninitializedPropertyAccessException.
     */
    private fun bindViews() {
        rootLayout = findViewById(R.id.favorite_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        favoritesRecyclerView = findViewById(R.id.favorite_recycler)
        nameInputLayout = findViewById(R.id.favorite_input_name_layout)
        nameEditText = findViewById(R.id.favorite_input_name)
        addressTextView = findViewById(R.id.favorite_input_address_layout)
        entranceInputLayout = findViewById(R.id.favorite_input_entrance_layout)
        entranceEditText = findViewById(R.id.favorite_input_entrance)
        apartmentInputLayout = findViewById(R.id.favorite_input_apartment_layout)
        apartmentEditText = findViewById(R.id.favorite_input_apartment)
        commentInputLayout = findViewById(R.id.favorite_input_comment_layout)
        commentEditText = findViewById(R.id.favorite_input_comment)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        pinView = findViewById(R.id.favorite_position_pin)
        emptyListTextView = findViewById(R.id.favorite_empty)
        actionButton = findViewById(R.id.favorite_action_button)
        loadProgressBar = findViewById(R.id.favorite_load_progress)
        addressInputEditTextView = findViewById(R.id.favorite_input)
        suggestedRecyclerView = findViewById(R.id.suggested_recycler)
        searchBackgroundLayout = findViewById(R.id.favorite_search_back)
        suggestedLayout = findViewById(R.id.favorite_search_fields)
        draggableAnchorView = findViewById(R.id.favorite_draggable_element)
        suggestedContainer = findViewById(R.id.favorite_search_fields_container)

        setHints()
        setupSuggestedMargin()
        observeRootLayout()
        mapLayoutListener = getMapOpenLayoutListener()
        setupRecyclers()
        setupEmptyList()
        // Same effect as showProgress: the search panel is made interceptable.
        enableSuggestedInterception()
        setFocusChangeHandler(nameEditText)
        setFocusChangeHandler(entranceEditText)
        setFocusChangeHandler(apartmentEditText)
        setFocusChangeHandler(commentEditText)
        setupEditorAction()
    }

    private fun checkDragDistance(event: MotionEvent): Boolean {
        pendingEvent?.let {
            abs(event.y - it.y)
        }

        return false
    }

    private fun isDragInAction(): Boolean =
        dragInAction
                || (dragDirection == Direction.DOWN && !canScrollUp)

    private fun getMapOpenLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        return ViewTreeObserver.OnGlobalLayoutListener {
            updateKeyboardOffset()
        }
    }

    /**
     * Skips the update while this view or one of its ancestors is not visible.
     */
    private fun updateKeyboardOffset() {
        if (isShown) {
            val rect = Rect()
            (context as AppCompatActivity).window.decorView.getWindowVisibleDisplayFrame(rect)
            // Example: rootHeight 2000 and a visible frame of 1200 give an offset of 800. Before
            // rootHeight is measured it is -1, so the result is negative.
            keyboardOffset = rootHeight - (rect.bottom - rect.top)
        }
    }

    private fun setFocusChangeHandler(text: TextInputEditText) {
        text.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Deferred to the message queue so it runs after the focus change has been
                // processed; it then puts the caret at the end of the existing text.
                text.post {
                    text.text?.let {
                        text.setSelection(it.length)
                    }
                }

            }
        }
    }

    private fun setMargin(margin: Int) {
        val lp = pinView.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = margin
        pinView.setLayoutParams(lp)
    }

    private fun observeRootLayout() {
        this.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Unregisters itself, so only the first layout's height is recorded; later size
                // changes never update rootHeight.
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rootHeight = this@FavoriteView.rootLayout.height
            }
        })
    }

    private fun addTextWatcher(text: TextInputEditText, changeHandler: ((String) -> Unit)) {
        // Each call adds another watcher, so calling setFieldListeners more than once makes every
        // change reach each registered handler.
        text.addTextChangedListener(EditTextWatcher(text, this, changeHandler))
    }

    override fun showProgress() {
        // Only marks the search panel interceptable; nothing is shown.
        suggestedLayout.interceptable = true
    }

    override fun showMessage(address: String?, subtitle: String?) {
        addressInputEditTextView.setAddressText(address)
        addressInputEditTextView.setSubtitle(subtitle)
    }

    override fun hideKeyboard() {
        mapView?.markUserInteraction()
    }

    override fun clearSearchFields() {
        // Releases the map: it is paused, its listener is detached and it is removed from the
        // container. After this, every mapView call is a no-op until showAddressOnMap runs again.
        mapView?.onPause()
        mapView?.setListener(null)
        mapView?.let { mapContainer.removeView(it) }
        mapView = null
    }

    override fun setSearchEnabled(enabled: Boolean) {
        // Despite its name, the flag controls only whether the load progress bar is visible.
        loadProgressBar.visibility = if(enabled) View.VISIBLE else View.GONE
    }

    override fun hideMap() {
        mapView?.refreshIfReady()
    }

    override fun setSuggestedAddresses(addresses: List<AddressBeforeCreating>?) {
        // A null list is treated as empty. The adapter is fully rebound, and the empty-list
        // message stays hidden even when the list is empty.
        favoritesAdapter.setItems(addresses ?: listOf())
        favoritesRecyclerView.visibility = View.VISIBLE
        favoritesAdapter.notifyDataSetChanged()

        emptyListTextView.visibility = View.GONE

        // List state: everything except the favorites list is hidden, including the form, map, pin
        // and search panel.
        loadProgressBar.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE

        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE

        suggestedLayout.visibility = View.GONE

        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    /**
     * Watches one field: it passes the full text to the handler on every change and recolours the
     * field once the edit is applied.
     */
    private class EditTextWatcher(
        private val textView: TextInputEditText,
        private val favorite: FavoriteView,
        private val changeHandler: ((String) -> Unit)
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Also fires for programmatic setText, such as in fillAddressFields, so handlers
            // receive the values that are filled in.
            changeHandler(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {
            // Non-empty text uses the active colour; cleared text falls back to the inactive
            // colour.
            if (s.toString().isNotEmpty()) {
                textView.setTextColor(
                    ContextCompat.getColor(favorite.context, R.color.toolbar_title_text_color)
                )
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(favorite.context, R.color.favorite_inactive_text_color)
                )
            }
        }
    }

    override fun getSearchEditView(): View {
        return addressInputEditTextView.searchEditText
    }

    override fun setFieldListeners(
        nameChangeHandler: ((String) -> Unit),
        entranceChangeListener: ((String) -> Unit)?,
        aptChangeListener: ((String) -> Unit)?,
        commentChangeListener: ((String) -> Unit)?
    ) {
        // The name handler is required; the other three are attached only when they are non-null.
        addTextWatcher(nameEditText, nameChangeHandler)

        entranceChangeListener?.let {
            addTextWatcher(entranceEditText, it)
        }
        aptChangeListener?.let {
            addTextWatcher(apartmentEditText, it)
        }
        commentChangeListener?.let {
            addTextWatcher(commentEditText, it)
        }
    }

    override fun setBackClickHandler(hideSearchFields: () -> Unit) {
        // Makes the pin visible; if the pin is hidden, the callback waits until the show animation
        // finishes, otherwise it runs at once.
        if(pinView.visibility != View.VISIBLE) pinView.visibility = View.VISIBLE
        if (pinView.isHidden) {
            pinView.showPinAnimated {
                hideSearchFields()
            }
        } else {
            hideSearchFields()
        }
    }

    override fun setMapVisible(shouldListen: Boolean) {
        if (shouldListen) {
            // While registered, every global layout pass of this view recomputes keyboardOffset.
            viewTreeObserver.addOnGlobalLayoutListener(mapLayoutListener)
        } else {
            viewTreeObserver.removeOnGlobalLayoutListener(mapLayoutListener)
        }
    }

    override fun setAddressSelectedHandler(handler: (MotionEvent) -> Unit) {
        // Anchor touches are always consumed and passed to the handler unchanged.
        draggableAnchorView.setOnTouchListener { _, event ->
            handler(event)
            true
        }

        // Touches are processed only while the panel and its ancestors are shown, but they are
        // consumed in every case, so they never reach the views behind it.
        suggestedLayout.setOnTouchListener { _, event ->
            if (suggestedLayout.isShown) {
                event?.let { motionEvent ->

                    updateDragDirection(motionEvent)
                    updateScrollState()

                    handleSuggestedTouch(motionEvent)
                }
            }
            true
        }
    }

    override fun showAddressOnMap(listener: AbstractMapView.MapListener, favoriteListener: AddressCreatedCallback) {
        // Any previous map is torn down first, so the container holds at most one map.
        mapView?.let {
            it.onPause()
            it.setListener(null)
            mapContainer.removeView(it)
        }
        mapView = FavoriteAddressMapMode().createConfiguredMap(context, listener)
        mapView?.let {
            mapContainer.addView(it)
            // Starts at the last GPS position, with false as the second argument, which moveMapTo
            // passes as withPin.
            it.moveCameraTo(GpsSettings.getInstance().getLastPosition(), false)
            it.setFavoriteEditListener(favoriteListener)
        }
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        addressInputEditTextView.setLoading(isVisible)
    }

    override fun clearMap() {
        nameEditText.requestFocus()
    }

    override fun fillAddressFields(
        address: String?,
        subtitle: String?,
        name: String?,
        enter: String?,
        apt: String?,
        comment: String?,
        showEntrance: Boolean,
        showApt: Boolean,
        showComment: Boolean
    ) {
        // Edit state: the list, map, pin, empty message and progress bar are hidden, and the name
        // field, address row and search panel are shown.
        favoritesRecyclerView.visibility = View.GONE

        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE

        emptyListTextView.visibility = View.GONE

        loadProgressBar.visibility = View.GONE


        nameInputLayout.visibility = View.VISIBLE
        addressTextView.visibility = View.VISIBLE
        entranceInputLayout.visibility = if (showEntrance) View.VISIBLE else View.GONE
        apartmentInputLayout.visibility = if (showApt) View.VISIBLE else View.GONE
        commentInputLayout.visibility = if (showComment) View.VISIBLE else View.GONE

        // A hidden optional field gets null text, so no value from an earlier address remains. Its
        // watcher, if any, then receives an empty string. Example: showApt false with apt "12"
        // leaves the apartment field empty and hidden.
        entranceEditText.setText(if (showEntrance) enter else null)
        apartmentEditText.setText(if (showApt) apt else null)
        commentEditText.setText(if (showComment) comment else null)
        suggestedLayout.visibility = View.VISIBLE
        suggestedContainer.visibility = View.VISIBLE
        suggestedRecyclerView.visibility = View.VISIBLE

        searchBackgroundLayout.visibility = View.GONE

        // Set after the other fields, so the name watcher fires last.
        nameEditText.setText(name)
        addressTextView.setTitle(address)
        addressTextView.setSubtitle(subtitle)
        addressTextView.refresh()
    }

    override fun setNameEditable(isDone: Boolean) {
        if (isDone) {
            // true shows the pin's request progress; false schedules the pencil instead.
            pinView.showRequestProgress()
        } else {
            pinView.scheduleShowPencil()
        }
    }

    override fun dispatchMapTouch(event: MotionEvent?) {
        mapContainer.dispatchTouchEvent(event)
    }

    override fun setMapMoveHandlers(setRequest: (position: Int) -> Unit, deleteRequest: (position: Int) -> Unit
    ) {
        // Both callbacks receive the adapter position of the tapped or deleted row.
        favoritesAdapter.setOnItemClickListener { position ->
            setRequest(position)
        }

        favoritesAdapter.setDeleteListener(object : AddressListAdapter.DeleteListener {
            override fun onDelete(position: Int) {
                deleteRequest(position)
            }
        })
    }

    override fun showSearchViews() {
        updateScrollState()
    }

    override fun hideSearchViews() {
        mapView?.cancelAddressSubscription()
    }

    override fun clearAddressText() {
        // The pin is hidden and reset while GONE; the layout request applies any size change
        // before hidePin is called.
        pinView.visibility = View.GONE
        pinView.setPoint(3)

        pinView.requestLayout()

        pinView.hidePin(false)
    }

    override fun requestNameFocus() {
        mapView?.subscribeAddressUpdates()
    }

    override fun showConfirmDialog(message: String, confirmText: String?, confirmAction: (() -> Unit)?) {
        // One Snackbar is reused across calls; a visible one is dismissed before being shown again
        // with the new text.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }

        if(snackbar == null) {
            // Created on first use with LENGTH_SHORT; later calls change only its text and action.
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(message)
        // A null label falls back to a string resource.
        val textAction = confirmText ?: context.getString(R.string.app_error_dialog_btn)
        snackbar!!.setAction(textAction) {
            // The snackbar is dismissed before the confirm action runs.
            snackbar!!.dismiss()
            confirmAction?.invoke()
        }


        snackbar!!.show()
    }

    override fun showSuggestions(addresses: List<AddressBeforeCreating>?) {
        // A null list is treated as empty; the list is rebound and scrolled to its first item, so
        // new results start at the top.
        suggestionsAdapter.setItems(addresses ?: listOf())
        suggestedRecyclerView.visibility = View.VISIBLE
        suggestionsAdapter.notifyDataSetChanged()
        suggestedRecyclerView.scrollToPosition(0)
    }

    override fun getAddressChangeObservable(): ClientInfoStorage<String> {
        // Exposes the search field's own change source rather than a copy.
        return addressInputEditTextView.contentChangeObservable
    }

    override fun getAddressText(): String {
        return addressInputEditTextView.addressText
    }

    override fun getBackgroundView(): View {
        return searchBackgroundLayout
    }

    override fun getNameEditView(): View {
        return nameEditText
    }

    override fun getSearchFields(): View {
        return suggestedLayout
    }

    override fun getTopBar(): TopBarView {
        return topBarView
    }

    override fun hideSuggestions() {
        suggestedRecyclerView.visibility = View.GONE
    }

    /** The map created by showAddressOnMap, or its container while none is shown. */
    override fun getMapView2(): View {
        return mapView ?: mapContainer
    }

    override fun hideConfirmDialog() {
        // Dismisses only when a snackbar exists and is showing; the instance is kept for reuse.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }

    override fun hideBackground() {
        // Empty state: only the empty-list message is visible; the list, form, map and search
        // views are hidden.
        emptyListTextView.visibility = View.VISIBLE
        loadProgressBar.visibility = View.GONE
        favoritesRecyclerView.visibility = View.GONE
        nameInputLayout.visibility = View.GONE

        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE

        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE

        suggestedLayout.visibility = View.GONE

        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    override fun hideMapMarker() {
        // Map state: the form, list and search panel are hidden, and the map, its touch layer and
        // the action button are shown before the map refreshes.
        suggestedLayout.visibility = View.GONE
        suggestedContainer.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE

        nameInputLayout.visibility = View.GONE

        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE

        favoritesRecyclerView.visibility = View.GONE

        mapContainer.visibility = View.VISIBLE
        mapTouchableLayer.visibility = View.VISIBLE

        actionButton.visibility = View.VISIBLE

        mapView?.refreshIfReady()
    }

    override fun updateTopBar() {
        // Clears focus from all four text fields; the top bar itself is not touched.
        nameEditText.clearFocus()
        entranceEditText.clearFocus()
        apartmentEditText.clearFocus()
        commentEditText.clearFocus()
    }

    override fun onViewReady() {
        // NO OP
    }

    override fun setDoneClickHandler(handler: (() -> Unit)?) {
        // The pin is first made visible with an animation if it is not already visible.
        if(pinView.visibility != View.VISIBLE) {
            PinViewAnimations.setVisibleAnimated(pinView, true, null)
        }

        // When the pin is showing, the handler runs only after the hide animation ends; a null
        // handler just leaves the animation to run.
        if (pinView.isPinVisible) {
            pinView.hidePinAnimated(true) {
                handler?.invoke()
            }
        } else {
            handler?.invoke()
        }
    }

    override fun dismiss() {
        updateScrollState()
    }

    override fun setActionButtonClickHandler(callback: () -> Unit) {
        actionButton.setOnClickListener { callback() }
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the button frees its space in the layout.
        actionButton.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    override fun setAddressChangeListener(listener: FavoriteAddressEditTextView.AddressRemoveListener) {
        addressInputEditTextView.setAddressRemoveListener(listener)
    }

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocode)
    }

    override fun setDragInAction(isInAction: Boolean) {
        // While true, isDragInAction routes every move to the draggable anchor, whatever the
        // direction or scroll position.
        dragInAction = isInAction
    }

    override fun setHideSearchClickHandler(handler: () -> Unit) {
        searchBackgroundLayout.setOnClickListener { handler() }
    }

    override fun setMapTouchListener(listener: MapViewTouchableLayer.MapTouchListener) {
        mapTouchableLayer.listener = listener
        // The listener is set before interaction is enabled, so touches are not let through while
        // no listener is set.
        mapTouchableLayer.isMapUserInteractionEnabled = true
    }

    override fun setOpenSearchClickHandler(handler: () -> Unit) {

        addressTextView.clickableView.setOnClickListener { handler() }
    }

    override fun setRecentItemListener(callback: (position: Int) -> Unit) {
        suggestionsAdapter.setOnItemClickListener { position ->
            callback(position)
        }
    }

    override fun setScrollEventHandler(scrollEventHandler: (() -> Unit)?) {
        // Passing null stops the per-move callback.
        this.scrollEventHandler = scrollEventHandler
    }

    override fun setSearchViewsVisible(isVisible: Boolean) {
        // The search input and the suggestions list are always shown or hidden together.
        if(isVisible) {
            addressInputEditTextView.visibility = View.VISIBLE
            suggestedRecyclerView.visibility = View.VISIBLE
        } else {
            addressInputEditTextView.visibility = View.GONE
            suggestedRecyclerView.visibility = View.GONE
        }
    }

    override fun setShowMapClickHandler(handler: () -> Unit) {
        addressInputEditTextView.searchOnMapImageView.setOnClickListener { handler() }
    }

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        // The title is set first and then refresh is called so the top bar redraws with it.
        topBarView.refresh()
    }

    override fun showAddressType(handler: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_favorite_addresses))
        topBarView.resetState()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // With a null handler, the back button keeps a listener that does nothing.
        topBarView.backButton.setOnClickListener {
            handler?.call()
        }

        topBarView.updateButtons(true, false)
        topBarView.refresh()
    }

    override fun focusAddressField() {
        pinView.refreshFromOrder()
    }

    override fun moveMapTo(position: MapGeoPosition, withPin: Boolean) {
        // Does nothing while no map is attached.
        mapView?.moveCameraTo(position, withPin)
    }


}
