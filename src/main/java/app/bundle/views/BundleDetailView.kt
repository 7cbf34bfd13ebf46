/*
 * Renders the details of one order, taken from OrderBaseView's order property, as a scrollable
 * form. The form holds status text, crew type, a create-order row, a crew card, a partner row,
 * date and time, work duration, requirement attributes, a comment and the departure address.
 * updateViews calls one update method per section, and each method fills, shows and wires its
 * views or hides them, based on the order's current state and on isEditable. Taps are not acted on
 * here: they go to the single Listener, which also receives reports on scroll bounds. Construction
 * inflates, injects and binds in a fixed order so the injected providers exist before any update
 * runs, and one CompositeDisposable is shared with the crew card and cleared on detach.
 */
package app.bundle.views

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import app.injection.OrderBaseView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.AddressPart
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.utils.DecimalFormatter
import com.zenrenix.taxophone.utils.NumberFormats
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView
import app.settings.CrewTypeRepository
import extensions.setMargins
import app.dialogs.AccelerationHelper
import app.dialogs.OrderStatusText
import java.text.DecimalFormat
import java.util.Date
import javax.inject.Inject
import locale.LocaleProvider
import requirements.RequirementsManager
import app.order.OrderFacade
import app.melmeza.JaldaToOrderManager
import time.TimeProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Every view field below stays null until bindViews looks it up in the inflated layout, which is
 * why each access uses a safe call.
 */
class BundleDetailView(context: Context) : OrderBaseView(context) {

    private var rootLayout: ConstraintLayout? = null
    private var scrollView: NestedScrollView? = null

    private var statusMessage: TextView? = null
    private var crewInfoView: CrewInfoView? = null

    private var partnerInfoTitle: TextView? = null
    private var partnerInfoArrow: ImageView? = null
    private var partnerInfoDivider: View? = null
    private var partnerClickArea: View? = null

    private var dateTimeLabel: TextView? = null
    private var dateTime: TextView? = null
    private var dateTimeClickArea: View? = null
    private var dateTimeIcon: ImageView? = null

    private var durationLabel: TextView? = null
    private var durationInput: EditText? = null

    private var durationDivider: View? = null
    private var durationClickArea: View? = null
    private var durationIcon: ImageView? = null

    private var departureArrow: ImageView? = null
    private var commentClickArea: View? = null
    private var commentsContainer: ConstraintLayout? = null
    private var commentHint: TextView? = null
    private var comment: TextView? = null
    private var attrsClickArea: View? = null
    private var attrsContainer: ConstraintLayout? = null
    private var attrsHint: TextView? = null
    private var attrs: TextView? = null
    private var departureIcon: ImageView? = null
    private var departureTitle: TextView? = null
    private var departureSubtitle: TextView? = null
    private var departureClickArea: View? = null
    private var departureContainer: View? = null
    private var crewTypeContainer: LinearLayout? = null
    private var crewTypeHint: TextView? = null
    private var crewTypeText: TextView? = null
    private var crewTypeIcon: ImageView? = null
    private var crewContainer: LinearLayout? = null

    private var crewTypeDivider: View? = null
    private var crewInfo: TextView? = null
    private var crewInfoIcon: ImageView? = null
    private var crewInfoDivider: View? = null

    /**
     * Filled by injectDependencies during construction; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var spProvider: JaldaToOrderManager
    @Inject lateinit var timeProvider: TimeProvider
    @Inject lateinit var localeProvider: LocaleProvider
    @Inject lateinit var orderProvider: OrderFacade
    @Inject lateinit var crewTypesProvider: CrewTypeRepository

    private var listener: Listener? = null
    /**
     * Created once in inflateLayout and handed to the crew card in updateCrewInfo. It is cleared
     * on detach and set to null on release, after which updateCrewInfo passes null to the card.
     */
    private var disposable: CompositeDisposable? = null

    /**
     * False while setDurationHours writes text into durationInput and true afterwards; it starts
     * as false until the first write.
     */
    private var updatingDuration = false
    /**
     * These formats are kept across calls. buildRequirementLines sets fractionFormat's minimum
     * fraction digits in place, so that setting carries over to later values formatted with it.
     */
    private val integerFormat: DecimalFormat = NumberFormats.createIntegerFormat()
    private val fractionFormat: DecimalFormat = NumberFormats.createFractionFormat()

    /**
     * Both alpha values are 1.0, so updateAlpha leaves the root fully opaque whether or not a crew
     * is assigned.
     */
    private val activeAlpha = 1.0f
    private val inactiveAlpha = 1.0f

    private val isAccelerationAvailable: Boolean
        get() = AccelerationHelper.isAvailable(order)

    /**
     * True only when the order has no crew yet and spProvider reports that order creation is
     * enabled; a null order gives false through the == true comparison.
     */
    private val isCrewSearchNeeded: Boolean
        get() = order?.let {
            it.crewInfo == null && spProvider.isOrderCreationEnabled()
        } == true

    /**
     * Each of these three properties is just order != null, so the section checks that use them
     * reduce to a null test.
     */
    private val canShowCrewType: Boolean
        get() = order != null

    private val canShowDateTime: Boolean
        get() = order != null

    private val canShowDuration: Boolean
        get() = order != null

    /**
     * Requires a crew plus at least one non-empty partner or driver info; e.g. a crew with empty
     * partnerInfo but with driverInfo set still gives true.
     */
    private val hasPartnerInfo: Boolean
        get() = order?.let {
            it.crewInfo != null && (it.crewInfo?.partnerInfo?.isNotEmpty() == true || it.crewInfo?.driverInfo?.isNotEmpty() == true)
        } == true

    /**
     * Null when there is no order or the order has no departure address, which makes
     * updateDepartureAddress show the fixed label instead.
     */
    private val departureAddressInfo: AddressAfterCreating?
        get() = order?.takeIf { hasOrder() }?.departureAddress

    /**
     * Receives every tap from the form plus scroll-bound reports; the view holds only one
     * listener, and a null listener simply gets no calls.
     */
    interface Listener {
        fun onDepartureClicked()
        fun onAttrsHintClicked()
        fun onCommentClicked()
        fun onCreateOrderClicked()
        fun onCrewTypeClicked()
        fun onDateTimeClicked()
        fun onDurationClicked()
        fun onPartnerClicked()
        fun onScrollBoundsChanged(canScrollDown: Boolean, canScrollUp: Boolean)
    }

    /**
     * Runs after the property initialisers above, so the formats and the flag exist before
     * inflation; nothing is filled in until updateViews is called.
     */
    init {
        inflateLayout()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getListener(): Listener? = listener

    /**
     * Disposes the bag so no subscription handed to the crew card survives; the bag is then null
     * for good.
     */
    override fun release() {
        super.release()
        disposable?.dispose()
        disposable = null
    }

    /**
     * The order of calls matters. updateAttrsSection sets the attribute text to null and hides it
     * before updateAttrsText fills it in, so swapping the two would leave the attributes blank.
     * Scroll bounds are reported before the departure row is refreshed.
     */
    override fun updateViews() {
        // Without an order each update method hides its section.

        updateAlpha()
        updateStatusMessage()
        updateCrewTypeSection()
        updateCreateOrderSection()
        updateCrewInfo()
        updatePartnerSection()
        updateDateTimeSection()
        updateDurationSection()
        updateAttrsSection()
        updateAttrsText()
        updateCommentSection()
        notifyScrollState()
        updateDepartureSection()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        releaseFocus(this)
    }

    /**
     * The bag's subscriptions are cleared here and the bag stays usable; release() disposes and
     * drops it.
     */
    override fun onDetachedFromWindow() {
        disposable?.clear()
        super.onDetachedFromWindow()
    }

    /**
     * The steps run in a fixed order. Injection comes before the bag and the bindings so the
     * providers exist. addView comes before bindViews because findViewById only searches views
     * already under this layout. The scroll listener comes last because scrollView is null until
     * it is bound.
     */
    private fun inflateLayout() {
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_bundle_detail_view, this, false)
        injectDependencies()
        disposable = CompositeDisposable()
        addView(contentView)
        bindViews()
        applyScrollView()
        setupScrollListener()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root)
        scrollView = findViewById(R.id.scroll)
        statusMessage = findViewById(R.id.detail_status_message)
        crewInfoView = findViewById(R.id.detail_crew_info_view)
        partnerInfoTitle = findViewById(R.id.partner_info_title)
        partnerInfoArrow = findViewById(R.id.partner_info_title_arrow)
        partnerInfoDivider = findViewById(R.id.partner_info_divider)
        partnerClickArea = findViewById(R.id.partner_clickable)
        dateTimeLabel = findViewById(R.id.date_time_label)
        dateTime = findViewById(R.id.date_time)
        dateTimeClickArea = findViewById(R.id.date_time_clickable_area)
        dateTimeIcon = findViewById(R.id.date_time_hint_select_icon)
        durationLabel = findViewById(R.id.duration_label)
        durationInput = findViewById(R.id.duration)
        durationDivider = findViewById(R.id.divider_2)
        departureArrow = findViewById(R.id.departure_arrow)
        durationIcon = findViewById(R.id.duration_icon)
        durationClickArea = findViewById(R.id.duration_clickable)
        commentClickArea = findViewById(R.id.comment_hint_clickable)
        attrsClickArea = findViewById(R.id.work_attrs_hint_clickable)
        commentsContainer = findViewById(R.id.comments_container)
        attrsContainer = findViewById(R.id.attrs_container)
        attrsHint = findViewById(R.id.attrs_hint)
        commentHint = findViewById(R.id.comment_hint)
        attrs = findViewById(R.id.attrs)
        comment = findViewById(R.id.comment)
        departureIcon = findViewById(R.id.departure_icon)
        departureTitle = findViewById(R.id.departure_title)
        departureSubtitle = findViewById(R.id.departure_subtitle)
        departureClickArea = findViewById(R.id.departure_clickable_area)
        departureContainer = findViewById(R.id.departure_container)
        crewTypeContainer = findViewById(R.id.crew_type_container)
        crewTypeHint = findViewById(R.id.crew_type_hint)
        crewTypeText = findViewById(R.id.crew_type)
        crewTypeIcon = findViewById(R.id.crew_type_icon)
        crewContainer = findViewById(R.id.crew_container)
        crewTypeDivider = findViewById(R.id.crew_type_divider)
        crewInfo = findViewById(R.id.crew_info)
        crewInfoIcon = findViewById(R.id.crew_info_icon)
        crewInfoDivider = findViewById(R.id.crew_info_divider)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundleDetailView(this)
    }

    /**
     * Every change of scroll offset reports the bounds again, so the listener follows the position
     * as the user scrolls.
     */
    private fun setupScrollListener() {
        scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            notifyScrollState()
        })
    }

    /**
     * Hands the scroll view, which may be null, to the base configureOverScroll.
     */
    private fun applyScrollView() {
        configureOverScroll(scrollView)
    }

    /**
     * Counts the types returned for the true argument, and a null list counts as zero. With one
     * type or none this gives false, which keeps the crew type row from becoming tappable.
     */
    private fun hasMultipleCrewTypes(): Boolean {
        return (crewTypesProvider.getCrewTypes(true)?.size ?: 0) >= 2
    }

    private fun hasOrder(): Boolean {
        return order != null
    }

    /**
     * Returns true as soon as the order has at least one filled requirement line. Otherwise it
     * returns true only when the order is editable and its crew type has requirements; e.g. a
     * read-only order with no filled lines gives false. A missing crewTypeId becomes 0, and an
     * unknown type becomes FakeCrewType, before its requirements are looked up.
     */
    private fun hasAttrs(): Boolean {
        val requirementsCategoryId = order?.crewTypeId ?: 0
        val crewType = crewTypesProvider.getCrewType(requirementsCategoryId) ?: FakeCrewType()
        val requirements = RequirementsManager.getInstance().getCrewTypeRequirements(crewType)
        if (order != null) {
            buildRequirementLines(order!!.requirementStates)?.let { lines ->
                if (lines.isNotEmpty()) return true
            }
        }
        return order != null && isEditable
                && !requirements.isNullOrEmpty()
    }

    /**
     * A non-empty comment always shows the section. An empty or null comment shows it only when
     * the order is editable, so a comment can still be added.
     */
    private fun hasComment(): Boolean {
        if (order?.comment?.isNotEmpty() == true) return true
        return isEditable
    }

    private fun updateAlpha() {
        rootLayout?.let { layout ->
            val alphaValue = if (order == null || order?.crewInfo == null) inactiveAlpha else activeAlpha
            layout.alpha = alphaValue
        }
    }

    /**
     * Direction 1 checks scrolling down and -1 checks scrolling up. When neither is possible the
     * listener still gets canScrollDown = true, so content that fits reports (true, false).
     * Nothing is reported while the view is detached or has no listener.
     */
    private fun notifyScrollState() {
        val canScrollDown = scrollView?.canScrollVertically(1) == true
        val canScrollUp = scrollView?.canScrollVertically(-1) == true
        listener?.let {
            if (isAttachedToWindow) {
                if (canScrollDown || canScrollUp) {
                    it.onScrollBoundsChanged(canScrollDown, canScrollUp)
                } else {
                    it.onScrollBoundsChanged(true, canScrollUp)
                }
            }
        }
    }

    /**
     * Always returns null, so updateAttrsSection leaves the attribute text empty and hidden until
     * updateAttrsText sets it.
     */
    private fun getAttrsString(): String? {
        return null
    }

    /**
     * The text comes from OrderStatusText, using the time and locale providers; with no order, the
     * previous text stays in place.
     */
    private fun updateStatusMessage() {
        if (order != null && statusMessage != null) {
            statusMessage!!.text = OrderStatusText.getJaldaToStatusText(
                order,
                context,
                timeProvider,
                localeProvider
            )
        }
    }

    /**
     * The crew card is shown only when AccelerationHelper allows it for this order. It is then
     * made non-clickable, given the shared bag and the order's crew, made visible and refreshed.
     * Otherwise its crew is cleared and the card is hidden.
     */
    private fun updateCrewInfo() {
        if (order != null && isAccelerationAvailable) {
            crewInfoView?.let {
                it.setClickAcceptable(false)
                it.setDisposables(disposable)
                it.setAvailableCrew(order?.crewInfo)
                it.visibility = View.VISIBLE
                it.refresh()
            }
        } else {
            crewInfoView?.let {
                it.setAvailableCrew(null)
                it.visibility = View.GONE
            }
        }
    }

    /**
     * With an order, the row always shows the crew type name. It becomes a tappable ripple with an
     * arrow and divider only when no crew is assigned, at least two crew types exist and the order
     * is editable. In every other case the click listener, background, arrow and divider are
     * removed.
     */
    private fun updateCrewTypeSection() {
        if (order != null && canShowCrewType) {
            crewTypeHint?.setText(R.string.sp_transport_detail_crew_type_hint)
            crewTypeText?.text = crewTypeName
            crewTypeContainer?.visibility = View.VISIBLE
            crewTypeHint?.visibility = View.VISIBLE
            crewTypeHint?.visibility = View.VISIBLE
            if (order!!.crewInfo == null && hasMultipleCrewTypes() && isEditable) {
                crewTypeContainer?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
                crewTypeContainer?.isClickable = true
                crewTypeContainer?.isFocusable = true
                crewTypeContainer?.isEnabled = true
                crewTypeContainer?.setOnClickListener {
                    listener?.onCrewTypeClicked()
                }
                setArrowIcon(crewTypeIcon, false)
                crewTypeIcon?.visibility = View.VISIBLE
                crewTypeDivider?.visibility = View.VISIBLE
            } else {
                crewTypeContainer?.background = null
                crewTypeContainer?.let {
                    it.isClickable = false
                    it.isFocusable = false
                    it.isEnabled = false
                }
                crewTypeContainer?.setOnClickListener(null)
                crewTypeIcon?.visibility = View.GONE
                crewTypeDivider?.visibility = View.GONE
            }
        } else {
            crewTypeContainer?.visibility = View.GONE
            crewTypeHint?.visibility = View.GONE
            crewTypeHint?.visibility = View.GONE
        }
    }

    /**
     * Shown as a tappable header only while isCrewSearchNeeded holds. Once a crew is assigned, or
     * creation is disabled, the container is disabled and hidden together with its text, arrow and
     * divider.
     */
    private fun updateCreateOrderSection() {
        if (order != null && isCrewSearchNeeded) {
            crewInfo?.text = context.getText(R.string.special_transport_create_order_header_title)
            setArrowIcon(crewInfoIcon, false)
            crewContainer?.visibility = View.VISIBLE
            crewInfo?.visibility = View.VISIBLE
            crewInfoIcon?.visibility = View.VISIBLE
            crewInfoDivider?.visibility = View.VISIBLE
            crewContainer?.isClickable = true
            crewContainer?.isFocusable = true
            crewContainer?.isEnabled = true
            crewContainer?.setOnClickListener {
                listener?.onCreateOrderClicked()
            }
        } else {
            crewContainer?.let {
                it.isClickable = false
                it.isFocusable = false
                it.isEnabled = false
            }
            crewContainer?.visibility = View.GONE
            crewInfo?.visibility = View.GONE
            crewInfoIcon?.visibility = View.GONE
            crewInfoDivider?.visibility = View.GONE
        }
    }

    /**
     * When editable, the row gets a click listener, a ripple and a visible arrow, and the date's
     * margin argument is 0. When read-only, the arrow is INVISIBLE rather than GONE so it still
     * takes space, and the date gets the negative_date_time_margin dimension instead.
     */
    private fun updateDateTimeSection() {
        if (order != null && canShowDateTime) {
            dateTimeLabel?.setText(R.string.sp_transpoort_date_time_title)
            dateTime?.text = DateUtils.formatDateTime(bundleTime)
            if (isEditable) {
                // durationInput is passed to releaseFocus before the listener is called; the
                // duration, partner, attribute and comment rows do the same.
                dateTimeClickArea?.setOnClickListener {
                    releaseFocus(durationInput)
                    listener?.onDateTimeClicked()
                }
                dateTimeClickArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
                dateTimeIcon?.visibility = View.VISIBLE
                setArrowIcon(dateTimeIcon, false)
                dateTime?.let { setMargins(it, null, null, 0, null) }
            } else {
                dateTimeClickArea?.setOnClickListener(null)
                dateTimeClickArea?.background = null
                dateTimeIcon?.visibility = View.INVISIBLE
                dateTime?.let {
                    setMargins(
                        it,
                        null,
                        null,
                        context.resources.getDimension(R.dimen.negative_date_time_margin).toInt(),
                        null
                    )
                }
            }
            dateTimeLabel?.visibility = View.VISIBLE
            dateTime?.visibility = View.VISIBLE
            dateTimeClickArea?.visibility = View.VISIBLE
        } else {
            dateTimeLabel?.visibility = View.GONE
            dateTime?.visibility = View.GONE
            dateTimeClickArea?.visibility = View.GONE
            dateTimeIcon?.visibility = View.INVISIBLE
            dateTime?.let {
                setMargins(
                    it,
                    null,
                    null,
                    context.resources.getDimension(R.dimen.negative_date_time_margin).toInt(),
                    null
                )
            }
        }
    }

    private fun updateDurationSection() {
        if (order != null && canShowDuration) {
            durationLabel?.setText(R.string.special_transport_request_work_duration)
            // The duration is stored in minutes and shown in whole hours by integer division; e.g.
            // workDuration 150 gives 2, and 45 gives 0, which formatHours turns into empty text.
            setDurationHours(order!!.workDuration / 60)
            durationLabel?.visibility = View.VISIBLE
            durationInput?.visibility = View.VISIBLE
            durationDivider?.visibility = View.VISIBLE
            durationClickArea?.visibility = View.VISIBLE
            if (isEditable) {
                durationClickArea?.setOnClickListener {
                    releaseFocus(durationInput)
                    listener?.onDurationClicked()
                }
                durationClickArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
                setArrowIcon(durationIcon, false)
                durationIcon?.visibility = View.VISIBLE
            } else {
                durationClickArea?.setOnClickListener(null)
                durationClickArea?.background = null
                durationIcon?.visibility = View.GONE
            }
        } else {
            durationLabel?.visibility = View.GONE
            durationInput?.visibility = View.GONE
            durationDivider?.visibility = View.GONE
            durationClickArea?.visibility = View.GONE
            durationIcon?.visibility = View.GONE
        }
    }

    /**
     * Unlike the other rows, this one is clickable whenever partner info exists, whether or not
     * the order is editable.
     */
    private fun updatePartnerSection() {
        if (order != null && hasPartnerInfo) {
            partnerInfoTitle?.setText(R.string.sp_transpoort_partner_title)
            setArrowIcon(partnerInfoArrow, false)
            partnerClickArea?.setOnClickListener {
                releaseFocus(durationInput)
                listener?.onPartnerClicked()
            }
            partnerInfoTitle?.visibility = View.VISIBLE
            partnerInfoArrow?.visibility = View.VISIBLE
            partnerInfoDivider?.visibility = View.VISIBLE
            partnerClickArea?.visibility = View.VISIBLE
        } else {
            partnerInfoTitle?.visibility = View.GONE
            partnerInfoArrow?.visibility = View.GONE
            partnerInfoDivider?.visibility = View.GONE
            partnerClickArea?.visibility = View.GONE
        }
    }

    /**
     * Combines the order's separate date and time fields through timeProvider's calendar. It is
     * null when there is no order, and that null is what DateUtils receives.
     */
    private val bundleTime: Date?
        get() = order?.let { bundle ->
            val bundleDate = timeProvider.getCalendar(bundle.date, bundle.time).time
            bundleDate
        }

    /**
     * Each requirement line is followed by the platform line separator, so two lines give "A - x",
     * a separator, "B - y" and another separator. When there are no lines nothing is appended, the
     * text stays empty and attrs is hidden.
     */
    private fun updateAttrsText() {
        if (order == null || !hasAttrs()) return
        val builder = StringBuilder()
        orderProvider.isEditingEnabled()
        val lines = buildRequirementLines(order!!.requirementStates)
        if (lines != null && lines.isNotEmpty()) {
            for (line in lines) {
                if (context != null) {
                    builder.append(line).append(System.lineSeparator())
                }
            }
        } else {
            val requirementsCategoryId = order!!.crewTypeId
            if (requirementsCategoryId >= 0) {
                val crewType: CrewType = crewTypesProvider.getCrewType(requirementsCategoryId)
                    ?: FakeCrewType()
                val requirements = RequirementsManager.getInstance().getCrewTypeRequirements(crewType)
                requirements?.isEmpty()
            }
        }
        val text = builder.toString()
        if (!text.isEmpty()) {
            attrs?.text = text
            attrs?.visibility = VISIBLE
        } else {
            attrs?.visibility = GONE
        }
    }

    /**
     * Shown when hasAttrs holds. When editable, the row opens the attribute editor and shows the
     * arrow drawable. When read-only, setArrowIcon gets true, which clears the icon image, and the
     * ripple is dropped. The select icon is looked up by ID on every call rather than kept in a
     * field.
     */
    private fun updateAttrsSection() {
        if (order == null || !hasAttrs()) {
            attrs?.text = null
            attrsContainer?.visibility = GONE
            attrs?.visibility = GONE
            attrsHint?.visibility = GONE
            attrsClickArea?.visibility = GONE
            return
        }
        attrsHint?.setText(R.string.special_transport_request_attrs_hint)
        val attrsText = getAttrsString()
        attrs?.text = attrsText
        attrs?.visibility = if (attrsText == null || attrsText.isEmpty()) GONE else VISIBLE
        if (isEditable) {
            attrsClickArea?.setOnClickListener {
                releaseFocus(durationInput)
                listener?.onAttrsHintClicked()
            }
            setArrowIcon(findViewById(R.id.work_attrs_hint_select_icon), false)
            attrsClickArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
        } else {
            attrsClickArea?.setOnClickListener(null)
            setArrowIcon(findViewById(R.id.work_attrs_hint_select_icon), true)
            attrsClickArea?.background = null
        }
        attrsContainer?.visibility = VISIBLE
        attrsHint?.visibility = VISIBLE
        attrsClickArea?.visibility = VISIBLE
    }

    /**
     * Works like the attribute section. The comment text is shown only when it is non-empty, while
     * the hint and click area stay visible whenever hasComment holds; e.g. an editable order with
     * no comment shows just the hint.
     */
    private fun updateCommentSection() {
        if (order == null || !hasComment()) {
            commentsContainer?.visibility = GONE
            commentHint?.visibility = GONE
            comment?.visibility = GONE
            commentClickArea?.visibility = GONE
            return
        }
        commentHint?.setText(R.string.address_editable_entrance_comment)
        val orderComment = order?.comment
        comment?.text = orderComment
        comment?.visibility =
            if (orderComment == null || orderComment.isEmpty()) GONE else VISIBLE
        if (isEditable) {
            commentClickArea?.setOnClickListener {
                releaseFocus(durationInput)
                listener?.onCommentClicked()
            }
            setArrowIcon(findViewById(R.id.comment_hint_icon), false)
            commentClickArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
        } else {
            commentClickArea?.setOnClickListener(null)
            setArrowIcon(findViewById(R.id.comment_hint_icon), true)
            commentClickArea?.background = null
        }
        commentsContainer?.visibility = VISIBLE
        commentHint?.visibility = VISIBLE
        commentClickArea?.visibility = VISIBLE
    }

    /**
     * Editing must first be enabled in orderProvider. After that a draft is always editable, and
     * any other order only until a crew is assigned. With no order and editing enabled this gives
     * true, because order?.crewInfo is then null.
     */
    private val isEditable: Boolean
        private get() {
            if (!orderProvider.isEditingEnabled()) return false
            if (order?.isDraft == true) return true
            return order?.crewInfo == null
        }

    /**
     * empty = true clears the image and false loads ic_attrs_more; visibility is left to the
     * callers.
     */
    private fun setArrowIcon(icon: ImageView?, empty: Boolean) {
        if (empty) {
            icon?.setImageDrawable(null)
        } else {
            icon?.setImageDrawable(
                BitmapUtils.getDrawable(
                context,
                R.drawable.ic_attrs_more
            ))
        }
    }


    /**
     * Editable orders get a tappable departure row with an arrow. Read-only orders hide the arrow
     * and lose the click listener and ripple. The icon and the address are set again on every
     * call.
     */
    private fun updateDepartureSection() {
        if (order != null && hasOrder()) {
            departureContainer?.visibility = View.VISIBLE
            departureIcon?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_departure))
            updateDepartureAddress()
            if (isEditable) {
                departureClickArea?.setOnClickListener {
                    listener?.onDepartureClicked()
                }
                departureClickArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
                setArrowIcon(departureArrow, false)
                departureArrow?.visibility = View.VISIBLE
            } else {
                departureClickArea?.setOnClickListener(null)
                departureClickArea?.background = null
                departureArrow?.visibility = View.GONE
            }
        } else {
            departureContainer?.visibility = View.GONE
            departureArrow?.visibility = View.GONE
        }
    }

    /**
     * With a subtitle, the title is the departure address part joined with ", ", falling back to
     * getStrangeAddress when that is empty. Without a subtitle, the joined part falls back to
     * title and the subtitle line is hidden. With no departure address at all, a fixed label
     * string is shown.
     */
    private fun updateDepartureAddress() {
        if (order != null && hasOrder()) {
            departureAddressInfo?.run {
                if (!TextUtils.isEmpty(addressSubtitle)) {
                    var title: CharSequence? = getAddressTitle(AddressPart.DEPARTURE, ", ")
                    val subTitle = addressSubtitle
                    if (title!!.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(this,
                            AddressPart.DEPARTURE,
                            ", ")
                    }
                    departureTitle?.text = title
                    departureSubtitle?.text = subTitle
                    departureSubtitle?.visibility = View.VISIBLE
                } else {
                    var fullAddress: CharSequence? = getAddressTitle(AddressPart.DEPARTURE, ", ")
                    if (fullAddress!!.isEmpty()) {
                        fullAddress = title
                    }
                    departureTitle?.text = fullAddress
                    departureSubtitle?.text = null
                    departureSubtitle?.visibility = View.GONE
                }
            } ?: run {
                departureTitle?.text = context.getText(R.string.departure_address_lable_for_sp_trans)
                departureSubtitle?.text = null
                departureSubtitle?.visibility = View.GONE
            }
        }
    }

    /**
     * Finds the name among the types returned for the true argument by matching crewTypeId. No
     * match makes first throw NoSuchElementException, and the empty catch turns that, or any other
     * exception, into null, so the row then shows no name.
     */
    private val crewTypeName: String?
        private get() {
            var crewTypeName: String? = null
            try {
                if (order != null && canShowCrewType) {
                    crewTypeName = crewTypesProvider.getCrewTypes(true)
                        .first { it!!.crewTypeId == order!!.crewTypeId }!!
                        .name
                }
            } catch (e: Exception) {
            }
            return crewTypeName
        }

    /**
     * updatingDuration is false only during setText; e.g. hours = 2 writes the result of
     * formatHours("2").
     */
    private fun setDurationHours(hours: Int) {
        durationInput?.run {
            updatingDuration = false
            setText(formatHours(hours.toString()))
            updatingDuration = true
        }
    }

    /**
     * Removes every non-digit and then any leading zeros, and formats what remains into the hours
     * abbreviation string; e.g. "0120" becomes "120" before formatting. An empty, null or all-zero
     * input returns empty text, so zero hours shows a blank field.
     */
    private fun formatHours(input: CharSequence?): String {
        if (!TextUtils.isEmpty(input)) {
            val hours = input.toString()
                .replace("\\D".toRegex(), "")
                .replaceFirst("^0*".toRegex(), "")
            if (!TextUtils.isEmpty(hours)) {
                return context.getString(R.string.special_transport_request_hours_abbr)
                    .format(hours)
            }
        }
        return ""
    }

    /**
     * Walks the global requirement list rather than the order's states, so lines come out in the
     * global order. A requirement is skipped if it is an acceleration one, has no value type or
     * has no matching state in the order. A null or empty state, or a missing list, returns null
     * instead of an empty list. Each line has the form "name - value".
     */
    private fun buildRequirementLines(state: List<RequirementState?>?): List<String>? {
        if (state == null || state.isEmpty()) return null
        val lines: MutableList<String> = ArrayList()
        val requirements = RequirementsManager
            .getInstance().getListRequirements()
        if (requirements == null) return null
        val requirementList = requirements.requirements
        if (requirementList == null) return null
        for (req in requirementList!!) {
            if (req.isAcceleration) continue
            val value = req.value
            val valueType = value.valueType
            if (valueType == null) continue
            val sameState = OrdersHistoryItem.getTheSameRequirementForState(state, req)
            if (sameState == null) continue
            when (valueType) {
                // A boolean adds a line only when true, using the localized yes string; false and
                // null add nothing.
                Requirement.ValueType.BOOL -> if (sameState!!.booleanValue != null) {
                    if (sameState!!.booleanValue!!) {
                        lines.add(
                            "%1\$s - %2\$s".format(req.name,
                            context.getString(R.string.app_yes)))
                    }
                }
                // A null or empty string adds nothing.
                Requirement.ValueType.STR -> {
                    var text = sameState!!.stringValue
                    if (text == null) {
                        text = ""
                    }
                    if (text.length > 0) {
                        lines.add(
                            "%1\$s - %2\$s".format(req.name, text))
                    }
                }
                // A null state number counts as 0.0. Whole numbers are compared with the
                // requirement's decimalValue and listed only when they differ; e.g. 3.0 against
                // 1.0 gives "name - 3". Fractional numbers compare only their whole parts, so 2.5
                // against 2.0 is skipped, while 3.5 against 2.0 is formatted through
                // DecimalFormatter.
                Requirement.ValueType.NUM_LIST -> {
                    val numberListValue = sameState!!.numberValue ?: 0.0
                    val numDouble = numberListValue
                    if (numDouble - numDouble.toInt() == 0.0) {
                        if (value.decimalValue != numDouble) {
                            lines.add(
                                "%1\$s - %2\$s".format(
                                    req.name,
                                    integerFormat!!.format(numDouble.toLong())))
                        }
                    } else {
                        if (value.decimalValue.toLong() != numDouble.toLong()) {
                            val numStr = numDouble.toString()
                            if (!TextUtils.isEmpty(numStr)) {
                                val decimalDigits = NumberUtils.getDecimalDigits(
                                    numDouble.toFloat())
                                lines.add("%1\$s - %2\$s".format(req!!.name,
                                    DecimalFormatter(fractionFormat,
                                        decimalDigits).format(numStr,
                                        numDouble)))
                            }
                        }
                    }
                }
                // Non-decimal values are truncated to Long and listed only when that whole part
                // differs from decimalValue; e.g. 4.0 against a decimalValue of 0.0 gives "name -
                // 4" through integerFormat.
                Requirement.ValueType.NUM -> {
                    val numDouble = sameState!!.numberValue ?: 0.0
                    val numLValue = numDouble.toLong()
                    if (!value.isDecimalValue) {
                        if (value.decimalValue.toLong() != numLValue) {
                            lines.add("%1\$s - %2\$s".format(
                                    req.name,
                                    integerFormat!!.format(numLValue)))
                        }
                    } else {
                        // Decimal values are listed without any comparison with decimalValue. The
                        // digit count comes from NumberUtils.getDecimalDigits on the float value,
                        // and a count of 0 falls back to integer formatting.
                        val numStr = numDouble.toString()
                        if (!TextUtils.isEmpty(numStr)) {
                            var decimalDigits = NumberUtils.getDecimalDigits(numDouble
                                .toFloat())
                            if (decimalDigits > 0) {
                                decimalDigits = NumberUtils.getDecimalDigits(numDouble
                                    .toFloat())
                                // This changes the shared fractionFormat, so the new minimum
                                // carries over into later NUM_LIST and NUM values.
                                fractionFormat!!.minimumFractionDigits = decimalDigits
                                val decFormatter =
                                    DecimalFormatter(fractionFormat, decimalDigits)
                                val res = decFormatter.format(numStr, numDouble)
                                // Looks for fractionFormat's decimal separator; if it is missing,
                                // indexOf gives -1 and substring(0) takes the whole result as the
                                // fraction.
                                val delimIndex = res.indexOf(
                                    fractionFormat.decimalFormatSymbols.decimalSeparator,
                                    0,
                                    false)
                                val fraction = res.substring(delimIndex + 1)
                                val signCount = fraction.length
                                val decDelim = NumberUtils.getDecimalSeparator()
                                // Pads with zeros up to the digit count. If the result has no
                                // NumberUtils separator, the separator and decimalDigits zeros are
                                // appended; e.g. "5" with 2 digits becomes "5", the separator and
                                // "00". A shorter fraction gets the missing zeros, and otherwise
                                // the formatter output is used as it is.
                                if (!res.contains(decDelim)) {
                                    lines.add("%1\$s - %2\$s".format(
                                            req.name,
                                            res + decDelim + StringUtils.repeat("0",
                                                decimalDigits)))
                                } else if (signCount < decimalDigits) {
                                    lines.add("%1\$s - %2\$s".format(
                                            req.name,
                                            res + StringUtils.repeat("0",
                                                decimalDigits - signCount)))
                                } else {
                                    lines.add(
                                        "%1\$s - %2\$s".format(req!!.name,
                                            decFormatter.format(numStr, numDouble)))
                                }
                            } else {
                                lines.add(
                                    "%1\$s - %2\$s".format(req!!.name,
                                        integerFormat!!.format(numDouble.toLong())))
                            }
                        }
                    }
                }
                // The state's number is an index into typeStrListValues; e.g. 2.0 with three
                // entries picks the third. An empty entry is shown as an em dash, a null entry
                // adds nothing, and an index not below the list size is skipped.
                Requirement.ValueType.ENUM -> {
                    var value1 = sameState!!.numberValue ?: 0.0
                    val valuesList = value.typeStrListValues
                    if (valuesList != null && valuesList.size > value1) {
                        var reqValue = valuesList[value1.toInt()]
                        if (reqValue != null) {
                            if (TextUtils.isEmpty(reqValue)) reqValue = "\u2014"
                            lines.add(
                                "%1\$s - %2\$s".format(req.name, reqValue))
                        }
                    }
                }
                // The state's number holds seconds. The server time offset is subtracted before
                // converting to milliseconds; e.g. 1000 with an offset of 10 gives 990000 ms. DATE
                // uses a day pattern and DATE_TIME adds hours and minutes, plus seconds when the
                // requirement asks for them. Zero, negative and null values add nothing.
                Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                    val numDate = sameState!!.numberValue
                    val dateLong = numDate?.toLong() ?: 0L
                    if (dateLong > 0) {
                        val timeInMillis = (dateLong - TimeProvider.getInstance()
                            .getServerTimeOffset()) * 1000
                        val d = Date(timeInMillis)
                        val dateString: String
                        dateString = if (valueType == Requirement.ValueType.DATE) {
                            TimeProvider.getInstance().formatDate(d, "dd.MM.yyyy")
                        } else {
                            TimeProvider.getInstance().formatDate(
                                d,
                                if (req.value.isUseSecondsForDateTime) "dd.MM.yyyy HH:mm:ss" else "dd.MM.yyyy HH:mm"
                            )
                        }
                        if (dateString.isNotEmpty()) {
                            lines.add(
                                "%1\$s - %2\$s".format(
                                    req.name,
                                    dateString))
                        }
                    }
                }
                else -> {
                }
            }
        }
        // The list is empty when every requirement was skipped, and both callers treat that the
        // same as null.
        return lines
    }
}
