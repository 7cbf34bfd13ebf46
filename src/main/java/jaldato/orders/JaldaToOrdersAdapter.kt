/*
 * Shows a list of JaldaToOrder2 records in a RecyclerView, one inflated row per order. Each row
 * gets a header with id and date, status text, departure address, tech work time, duration, crew
 * and crew type, and a cancel button plus a start or finish button. The injected fields are filled
 * from the application component when the adapter is built. The host must call setContext before
 * rows bind, and setListener and setDialog supply the button callbacks and the crew view's
 * disposable container.
 */
package jaldato.orders

import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView

import javax.inject.Inject

import locale.LocaleProvider
import app.dialogs.OrderStatusText
import app.settings.CrewTypeRepository
import app.melmeza.JaldaToOrderManager
import adapter.BaseRecyclerAdapter
import time.TimeProvider
import androidx.transition.Fade
import io.reactivex.rxjava3.disposables.CompositeDisposable

class JaldaToOrdersAdapter : BaseRecyclerAdapter<RecyclerView.ViewHolder>() {
    /**
     * getItemCount reports 0 when this is null. Rows read it by index at bind time, so each row
     * shows whatever list is held when it binds.
     */
    var orders: List<JaldaToOrder2>? = ArrayList()
    /**
     * Passed to every bound CrewInfoView, and it can only be replaced once it is disposed (see
     * setDialog).
     */
    private var dialog: CompositeDisposable? = null
    /**
     * The button lambdas call this with ?., so taps do nothing until a listener is set.
     */
    private var listener: OrderActionListener? = null
    /**
     * All string lookups go through this. formatHours uses context!!, so a nonzero duration bound
     * before setContext throws.
     */
    private var context: android.content.Context? = null
    /**
     * Used for both shown dates: hour and minute first, then day, month and year.
     */
    private val dateTimePattern = "HH:mm dd.MM.yyyy"

    /**
     * isBundleActive() decides whether a start or finish button can appear in bindActions.
     */
    @Inject
    lateinit var spProvider: JaldaToOrderManager

    /**
     * Converts each parsed date to local time before it is formatted for display.
     */
    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var localeProvider: LocaleProvider

    @Inject
    lateinit var crewTypesProvider: CrewTypeRepository

    /**
     * Each callback receives getId() of the order in the row whose button was tapped.
     */
    interface OrderActionListener {
        fun onStart(orderId: Long)
        fun onCancel(orderId: Long)
        fun onFinish(orderId: Long)
    }

    /**
     * Injecting in init fills the lateinit fields before any row binds. Reading them earlier would
     * throw UninitializedPropertyAccessException.
     */
    init {
        inject()
    }

    private fun inject() {
        TaxophoneApplication.getInstance().getAppComponent().injectJaldaToOrdersAdapter(this)
    }

    fun setDialog(dialog: CompositeDisposable?) {
        // A new dialog replaces the held one only when none is held or the held one's isDisposed() returns
        // true. Otherwise the argument is dropped.
        if (this.dialog == null || this.dialog!!.isDisposed()) {
            this.dialog = dialog
        }
    }

    /**
     * The first listener is kept and later calls are ignored, so the listener cannot be swapped.
     */
    fun setListener(listener: OrderActionListener) {
        if (this.listener == null) {
            this.listener = listener
        }
    }

    /**
     * As with the listener, only the first context is kept.
     */
    fun setContext(context: android.content.Context) {
        if (this.context == null) {
            this.context = context
        }
    }

    override fun getItemCount(): Int = orders?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always builds an OrderViewHolder.
        bindHolder(holder as OrderViewHolder, position)
    }

    fun bindHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): OrderViewHolder {
        val layoutInflater = android.view.LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_simple_bundles, parent, false)
        return OrderViewHolder(view)
    }

    inner class OrderViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        private val ordersView: android.view.ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val orderIdView: android.widget.TextView = itemView.findViewById(R.id.order_item_id)
        private val statusView: android.widget.TextView = itemView.findViewById(R.id.order_status)
        private val departureIcon: android.widget.ImageView = itemView.findViewById(R.id.departure_icon)
        private val departureTitle: android.widget.TextView = itemView.findViewById(R.id.departure_title)
        private val departureSubtitle: android.widget.TextView = itemView.findViewById(R.id.departure_subtitle)
        private val dateTimeLabel: android.widget.TextView = itemView.findViewById(R.id.date_time_label)
        private val dateTime: android.widget.TextView = itemView.findViewById(R.id.date_time)
        private val durationLabel: android.widget.TextView = itemView.findViewById(R.id.duration_label)
        private val durationTime: android.widget.TextView = itemView.findViewById(R.id.duration_time)
        private val crewInfoView: CrewInfoView = itemView.findViewById(R.id.detail_crew_info_view)
        private val cancelButton: android.widget.TextView = itemView.findViewById(R.id.action_button_0)
        private val actionButton: android.widget.TextView = itemView.findViewById(R.id.action_button_1)
        private val clickableArea: android.view.View = itemView.findViewById(R.id.order_clickable)
        /**
         * These three are nullable, so a layout without the crew type views still binds. Every use
         * of them goes through ?.
         */
        private val crewTypeContainer: android.widget.LinearLayout? = itemView.findViewById(R.id.crew_type_container)
        private val crewTypeHint: android.widget.TextView? = itemView.findViewById(R.id.crew_type_hint)
        private val crewTypeView: android.widget.TextView? = itemView.findViewById(R.id.crew_type)

        // Keeps only the digits, drops leading zeros and formats the rest as hours
        private fun formatHours(hours: CharSequence?): String {
            if (!android.text.TextUtils.isEmpty(hours)) {
                var hoursVal = hours.toString()
                // Worked example: "05 h" becomes "05" after the non-digits are removed, then "5"
                // after the next line.
                hoursVal = "\\D".toRegex().replace(hoursVal, "")
                hoursVal = "^0*".toRegex().replace(hoursVal, "")
                // An all-zero input such as "0" is left empty here, so the method returns "" and
                // the duration shows blank.
                if (!android.text.TextUtils.isEmpty(hoursVal)) {
                    return String.format(context!!.getString(R.string.special_transport_request_hours_abbr), hoursVal)
                }
            }
            return ""
        }

        /**
         * Returns the name of the first crew type from getRawCrewTypes(true) whose id equals the
         * order's getCrewTypeId(). It returns null when the list is null, nothing matches, or the
         * lookup throws.
         */
        private fun findCrewTypeName(order: JaldaToOrder2?): String? {
            if (order != null && hasOrder(order)) {
                try {
                    val crewTypes = crewTypesProvider.getRawCrewTypes(true)
                    if (crewTypes != null) {
                        val type = crewTypes.firstOrNull { crewType ->
                            crewType.crewTypeId == order.getCrewTypeId()
                        }
                        return type?.name
                    }
                } catch (e: Exception) {
                    // Ignored
                }
            }
            return null
        }

        private fun hasOrder(order: JaldaToOrder2?): Boolean {
            return order != null
        }

        /**
         * Three cases. With a subtitle, the title comes from getAddressTitle, falling back to
         * getStrangeAddress when empty, and the subtitle is shown. Without one, the title falls
         * back to the address's own title and the subtitle is hidden. With no address, a fixed
         * string is shown. getAddressTitle must not return null here, or !! throws.
         */
        private fun bindDeparture(order: JaldaToOrder2) {
            val faAddressDep = order.getDepartureAddress()
            departureIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_departure))

            if (faAddressDep != null) {
                if (!android.text.TextUtils.isEmpty(faAddressDep.addressSubtitle)) {
                    val addressTitle = faAddressDep.getAddressTitle(AddressAfterCreating.AddressPart.DEPARTURE, ", ")
                    val addressSubtitle = faAddressDep.addressSubtitle

                    val finalAddressTitle: CharSequence = if (addressTitle!!.isEmpty())
                        AddressAfterCreating.getStrangeAddress(faAddressDep, AddressAfterCreating.AddressPart.DEPARTURE, ", ")
                    else addressTitle

                    departureTitle.text = finalAddressTitle
                    departureSubtitle.text = addressSubtitle
                    departureSubtitle.visibility = android.view.View.VISIBLE
                } else {
                    val addressTitle = faAddressDep.getAddressTitle(AddressAfterCreating.AddressPart.DEPARTURE, ", ")
                    val finalAddressTitle = if (addressTitle!!.isEmpty()) faAddressDep.title else addressTitle

                    departureTitle.text = finalAddressTitle
                    departureSubtitle.text = null
                    departureSubtitle.visibility = android.view.View.GONE
                }
            } else {
                departureTitle.text = context?.getText(R.string.arrival_address_lable)
                departureSubtitle.text = null
                departureSubtitle.visibility = android.view.View.GONE
            }
        }

        private fun bindActions(order: JaldaToOrder2) {
            // Fades the visibility changes of the buttons below within this row.
            TransitionManager.beginDelayedTransition(ordersView, Fade())

            val orderStatus = order.getStatus()
            val cancelStr = context?.resources?.getText(R.string.available_crews_status_cancel_order_dialog_title)

            // In every branch, cancel is shown only when canCancel() is true. Start appears for
            // CREW_AT_PLACE and finish for CLIENT_INSIDE, both only while isBundleActive() holds.
            // Any other status hides the action button.
            if (orderStatus == JaldaToOrderStatus.CREW_AT_PLACE && spProvider.isBundleActive()) {
                cancelButton.text = cancelStr
                cancelButton.visibility = if (order.canCancel()) android.view.View.VISIBLE else android.view.View.GONE
                // The lambda captures this order, so a tap reports the id bound now, not the one
                // at tap time.
                cancelButton.setOnClickListener { listener?.onCancel(order.getId()) }

                actionButton.setBackgroundResource(R.drawable.current_order_action_button_start)
                actionButton.text = context?.resources?.getText(R.string.state_change_button_start_text)
                actionButton.visibility = android.view.View.VISIBLE
                actionButton.setOnClickListener { listener?.onStart(order.getId()) }

            } else if (order.getStatus() == JaldaToOrderStatus.CLIENT_INSIDE && spProvider.isBundleActive()) {
                cancelButton.text = cancelStr
                cancelButton.visibility = if (order.canCancel()) android.view.View.VISIBLE else android.view.View.GONE
                cancelButton.setOnClickListener { listener?.onCancel(order.getId()) }

                actionButton.setBackgroundResource(R.drawable.current_order_action_button_end)
                actionButton.text = context?.resources?.getText(R.string.state_change_button_finish_text)
                actionButton.visibility = android.view.View.VISIBLE
                actionButton.setOnClickListener { listener?.onFinish(order.getId()) }

            } else {
                cancelButton.text = cancelStr
                cancelButton.visibility = if (order.canCancel()) android.view.View.VISIBLE else android.view.View.GONE
                cancelButton.setOnClickListener { listener?.onCancel(order.getId()) }

                actionButton.text = null
                actionButton.visibility = android.view.View.GONE
                // Clearing the click listener keeps a recycled row from firing the start or finish
                // callback of the order it showed before.
                actionButton.setOnClickListener(null)
            }
        }

        /**
         * getOrderDate() holds 14 digits (year, month, day, hour, minute, second) read in the US
         * locale. A null value becomes "", which makes parse throw ParseException.
         */
        private fun bindTitle(order: JaldaToOrder2) {
            val headerText = context?.getText(R.string.current_orders_list_sp_header).toString()
            val dateFormat = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
            val timeFormat = java.text.SimpleDateFormat(dateTimePattern, java.util.Locale.getDefault())

            val date = dateFormat.parse(order.getOrderDate() ?: "")
            val localDate = timeProvider.convertToLocal(date)
            val dateText = timeFormat.format(localDate)

            // The header string takes the order id first, then the formatted local date.
            val headerTextFormatted = java.lang.String.format(headerText, order.getId(), dateText)
            orderIdView.text = headerTextFormatted
        }

        /**
         * Despite its name, this fills the status line from OrderStatusText. It is skipped when no
         * context is set.
         */
        private fun bindAddress(order: JaldaToOrder2) {
            if (context != null) {
                statusView.text = OrderStatusText.getJaldaToStatusText(order, context!!, timeProvider, localeProvider)
            }
        }

        /**
         * The crew view is made non-clickable and given the shared dialog container before
         * refresh() redraws it. With no crew, it is hidden.
         */
        private fun bindCrewInfo(order: JaldaToOrder2) {
            if (order.getCrew() != null) {
                crewInfoView.setClickAcceptable(false)
                crewInfoView.setDialog(dialog)
                crewInfoView.setAvailableCrew(order.getCrew())
                crewInfoView.setVisibility(android.view.View.VISIBLE)
                crewInfoView.refresh()
                crewInfoView.setVisibility(android.view.View.VISIBLE)
            } else {
                crewInfoView.setVisibility(android.view.View.GONE)
            }
        }

        /**
         * bind only passes non-null orders, so from bind the visible branch always runs.
         * crewTypeView then shows null text when no crew type matches.
         */
        private fun bindCrewType(order: JaldaToOrder2?) {
            if (order != null && hasOrder(order)) {
                crewTypeHint?.text = context?.getText(R.string.sp_transport_detail_crew_type_hint)
                crewTypeView?.text = findCrewTypeName(order)
                crewTypeContainer?.visibility = android.view.View.VISIBLE
                crewTypeHint?.visibility = android.view.View.VISIBLE
                crewTypeHint?.visibility = android.view.View.VISIBLE
            } else {
                crewTypeContainer?.visibility = android.view.View.GONE
                crewTypeHint?.visibility = android.view.View.GONE
                crewTypeHint?.visibility = android.view.View.GONE
            }
        }

        private fun bindTechWorkTime(order: JaldaToOrder2) {
            // Removes the "%s" placeholder from the format string and trims it, so only the label
            // text sits beside the time.
            val headerText = context?.getText(R.string.special_transport_create_order_tech_work_time_msg)
                .toString()
                .replace("%s", "")
                .trim()

            dateTimeLabel.text = headerText

            val dateFormat = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
            val timeFormat = java.text.SimpleDateFormat(dateTimePattern, java.util.Locale.getDefault())

            // Same 14-digit format and local conversion as the header date. A null tech work date
            // fails parse in the same way.
            val date = dateFormat.parse(order.getTechWorkDate() ?: "")
            val localDate = timeProvider.convertToLocal(date)
            val dateText = timeFormat.format(localDate)

            dateTime.text = dateText
        }

        private fun bindDuration(order: JaldaToOrder2) {
            durationLabel.setText(R.string.special_transport_request_work_duration)
            // Integer division drops the remainder. For example, 150 minutes becomes 2, then "2"
            // with the hours abbreviation, while 45 minutes becomes "0" and shows blank.
            durationTime.text = formatHours((order.getDurationMinutes() / 60).toString())
        }

        /**
         * If orders is null, nothing is bound and the row keeps its old content. A position
         * outside the list makes get throw. setupItemView from the base adapter receives the
         * clickable area and the position after all fields are filled.
         */
        fun bind(position: Int) {
            val order = orders?.get(position)
            if (order != null) {
                bindTitle(order)
                bindAddress(order)
                bindActions(order)
                bindDeparture(order)
                bindTechWorkTime(order)
                bindDuration(order)
                bindCrewInfo(order)
                bindCrewType(order)
                setupItemView(clickableArea, position)
            }
        }
    }
}
