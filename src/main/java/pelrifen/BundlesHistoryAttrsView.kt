/*
 * Shows the requirements of a work type as a list and lets the user change their values through
 * dialogs. At construction the view inflates its layout, binds its views, injects its providers
 * and installs a first adapter. Each onBindData then builds a fresh adapter, reads the list from
 * jaldaToProvider according to the display mode taken from the hosting activity, sorts it, and
 * shows either the list or an empty message. Tapping a row opens an attribute list dialog for
 * NUM_LIST and ENUM values, or a date/time picker for DATE and DATE_TIME values. Their callbacks
 * write the chosen value into the matching Requirement and rebind that row.
 */
package pelrifen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.crew.RequirementsAdapter
import app.crew.RequirementsAdapter.DisplayMode
import app.dialogs2.AttributeListDialog
import app.dialogs2.AttributeListDialog.AttributeListListener
import app.dialogs2.DateTimePickerDialog
import app.dialogs2.DateTimePickerDialog.DateTimeMode
import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement.ValueType
import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import requirements.RequirementsManager
import java.util.Calendar
import java.util.Collections
import java.util.Date

class BundlesHistoryAttrsView(context: Context): OverScrollBaseView(context), AttributeListListener {
    /**
     * Stays null until setDisplayMode runs; it chooses which source requirementsList reads.
     */
    private var displayMode: DisplayMode? = null
    private var adapter: RequirementsAdapter? = null

    lateinit var jaldaToProvider: JaldaToOrderManager
    lateinit var requirementsProvider: RequirementsManager
    lateinit var recyclerView: RecyclerView
    lateinit var emptyMsgTextView: TextView
    lateinit var titleTextView: TextView

    /**
     * Recomputed from jaldaToProvider on every read and never cached, so two reads can return
     * different lists if the provider changes in between. When the mode is null, the result is
     * null.
     */
    private val requirementsList: List<Requirement>?
        get() {
            return when (displayMode) {
                DisplayMode.PARAMS -> jaldaToProvider.selectedWorkType?.requirements
                DisplayMode.STATUS -> jaldaToProvider.getWorkTypeForBundle(jaldaToProvider.orderBundle)?.requirements
                DisplayMode.HISTORY -> jaldaToProvider.bundlesHistoryItem?.requirements
                else -> null
            }
        }

    init {
        initView()
    }

    /**
     * The listener keeps the requirement and the row position it was opened for, and matches
     * adapter items by equality rather than by index.
     */
    private fun createDatePickerListener(requirement: Requirement?, position: Int): DateTimePickerDialog.DateTimePickerListener {
        val dateClickListener: DateTimePickerDialog.DateTimePickerListener = object : DateTimePickerDialog.DateTimePickerListener {
            override fun onDateTimeSelected(date: Date?) {
                // Only writes when the adapter holds at least one item and a date was picked.
                // Every equal item with a DATE or DATE_TIME value is updated, because the loop
                // does not break.
                if (adapter!!.getRequirements() != null
                        && adapter?.getRequirements()?.size ?: 0 > 0
                        && date != null) {

                    for (r in adapter?.getRequirements()!!) {
                        if (r != null && r == requirement) {
                            if (r.value != null && (r.value.valueType == ValueType.DATE || r.value.valueType == ValueType.DATE_TIME)) {
                                // truncateDate cannot return null here because both date and
                                // requirement.value are non-null.
                                r.value.currentValue = truncateDate(date, requirement)!!.time
                            }
                        }
                    }
                }

                // The row is rebound even when nothing matched, using the position captured when
                // the picker was opened.
                adapter!!.notifyItemChanged(position, false)
            }

            // Restores defaultValue on the first equal item only, then stops searching.
            override fun onReset() {
                if (adapter!!.getRequirements() != null
                        && adapter?.getRequirements()?.size ?: 0 > 0) {

                    for (r in adapter?.getRequirements()!!) {
                        if (r != null && r == requirement) {
                            if (r.value != null)
                                r.value.currentValue = r.value.defaultValue

                            break
                        }
                    }
                }

                adapter!!.notifyItemChanged(position, false)
            }

            override fun onCancel() {}
        }

        return dateClickListener
    }

    /**
     * Does nothing unless the view sits in an AppCompatActivity, since the dialog needs its
     * supportFragmentManager.
     */
    private fun showDateTimePicker(requirement: Requirement?, position: Int) {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity

            // Only an exact DATE type gives a date-only picker; DATE_TIME, a null requirement and
            // any other type all use DATE_TIME.
            val dateTimeType = when {
                requirement != null && requirement.value != null && requirement.value.valueType == ValueType.DATE -> DateTimeMode.DATE
                requirement != null && requirement.value != null && requirement.value.valueType == ValueType.DATE_TIME -> DateTimeMode.DATE_TIME
                else -> DateTimeMode.DATE_TIME
            }

            val calendar = Calendar.getInstance()
            // numberValue is read as epoch milliseconds. A value of zero or below counts as unset,
            // so the picker opens at the current time.
            if (requirement != null && requirement.value != null && requirement.value.numberValue > 0)
            {
                val date = Date()
                date.time = requirement.value.numberValue
                calendar.time = date
            }
            else
                calendar.time = Date()

            val dateClickListener = createDatePickerListener(requirement, position)
            val datePickerDialog = DateTimePickerDialog()
            datePickerDialog.setMode(dateTimeType)
            datePickerDialog.setShowResetButton(true)
            datePickerDialog.setMinDateLimited(false)
            datePickerDialog.setMaxDateLimited(false)
            datePickerDialog.setInitialCalendar(calendar)
            // Passes whether this view is currently shown on screen, so the dialog knows the
            // host's visibility.
            datePickerDialog.setHostVisible(isShown)
            datePickerDialog.setListener(dateClickListener)
            datePickerDialog.show(activity.supportFragmentManager, DIALOG_DATE_TIME_PICKER_TAG)
        }
    }


    /**
     * Drops precision to match the value type. For example, 14:35:27.500 becomes 00:00:00.000 for
     * DATE, and 14:35:00.000 for DATE_TIME without seconds. Other types and null inputs return the
     * date unchanged.
     */
    private fun truncateDate(date: Date?, r: Requirement?): Date? {
        var result = date
        if (r != null && date != null && r.value != null) {
            val valueType = r.value.valueType
            val calendar = Calendar.getInstance()
            calendar.time = date

            if (valueType == ValueType.DATE) {
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                result = calendar.time
            } else if (valueType == ValueType.DATE_TIME) {
                // With seconds enabled, only milliseconds are cleared, so 14:35:27.500 becomes
                // 14:35:27.000.
                if (r.value.isUseSecondsForDateTime)  calendar[Calendar.MILLISECOND] = 0
                else {
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                }
                result = calendar.time
            }
        }
        return result
    }

    /**
     * The dialog reports the user's choice back through onAttributeSelected, because this view
     * registers itself as the dialog's listener.
     */
    private fun showAttributeDialog(r: Requirement?) {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            val dialog = AttributeListDialog()
            dialog.setRequirement(r)
            dialog.setListener(this)
            dialog.show(activity.supportFragmentManager, DIALOG_ATTRIBUTE_LIST_TAG)
        }
    }

    /**
     * Here position indexes the selected requirement's value list, not the RecyclerView. The row
     * index i is found by an equality search, and only the first match is changed. An empty value
     * list leaves the value as it was, but the row is still rebound.
     */
    override fun onAttributeSelected(selected: Requirement, position: Int) {
        if (requirementsList != null && requirementsList!!.isNotEmpty()) {
            // Takes one snapshot so the getter is not re-evaluated for each access inside the
            // loop.
            val currentRequirements = requirementsList

            for (i in currentRequirements!!.indices) {
                val requirement = currentRequirements[i]
                if (requirement == selected) {
                    if (requirement.value != null) {
                        val currentValue = requirement.value

                        if (currentValue != null) {
                            if (currentValue.valueType == ValueType.NUM_LIST) {
                                val numListItems = currentValue.typeNumListValues

                                numListItems?.run {
                                    if (size > 0) {
                                        currentValue.currentValue = numListItems[position]
                                    }
                                }
                            }
                            else if (currentValue.valueType == ValueType.ENUM) {
                                val items = currentValue.typeStrListValues

                                items?.run {
                                    if (size > 0) {
                                        currentValue.currentValue = items[position]
                                    }
                                }
                            }
                        }

                        adapter!!.notifyItemChanged(i)
                        break
                    }
                }
            }
        }
    }

    fun setListener(listener: AttrsListener?) {

    }

    /**
     * Rebinding always replaces the adapter and reloads the list through refreshList.
     */
    public override fun onBindData() {
        refreshList();
    }

    interface AttrsListener {

    }

    /**
     * The hosting activity's type picks the list source; any other context falls back to PARAMS.
     */
    private fun resolveDisplayMode(): DisplayMode? {
        val context = this.context
        return when (context) {
            is BundlesStatusActivity -> DisplayMode.STATUS
            is BundlesHistoryActivity -> DisplayMode.HISTORY
            else -> DisplayMode.PARAMS
        }
    }

    /**
     * The order matters. Views must be bound before the over-scroll setup and adapter setup use
     * recyclerView, and injection must come before any click reads requirementsList.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_attrs_view, this, true)

        bindViews()
        configureOverScroll(recyclerView)
        injectDependencies()
        bindTitle()

        setupAdapterWithDivider()
    }

    private fun bindTitle() {
        titleTextView.setText(R.string.special_transport_request_attrs_hint)
    }

    private fun bindViews() {
        emptyMsgTextView = findViewById(R.id.list_empty)
        recyclerView = findViewById(R.id.recycler)
        titleTextView = findViewById(R.id.attrs_view_title)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesHistoryAttrsView(this)
    }

    /**
     * This first adapter opens the attribute dialog for every tapped row, whatever its value type,
     * until onBindData replaces it. Only this path adds the divider, so the decoration is attached
     * once.
     */
    private fun setupAdapterWithDivider() {
        adapter = RequirementsAdapter(context)

        val mode = resolveDisplayMode()
        setDisplayMode(mode)
        addDivider()

        adapter!!.setOnItemClickListener { position: Int ->
            val list = requirementsList

            if (list != null && list.size > position)
            {
                val requirement = list[position]
                showAttributeDialog(requirement)
            }
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Replaces the current adapter on every refresh. Taps are sent to a dialog by value type; rows
     * of any other type ignore taps.
     */
    private fun setupAdapter() {
        adapter = RequirementsAdapter(context)

        val mode = resolveDisplayMode()
        setDisplayMode(mode)

        adapter!!.setOnItemClickListener { position: Int ->
            val list = requirementsList

            if (list != null && list.size > position)
            {
                val requirement = list[position]
                if (requirement.value != null) {
                    if (requirement.value.valueType == ValueType.NUM_LIST || requirement.value.valueType == ValueType.ENUM) {
                        showAttributeDialog(requirement)
                    }
                    else if (requirement.value.valueType == ValueType.DATE || requirement.value.valueType == ValueType.DATE_TIME) {
                        showDateTimePicker(requirement, position);
                    }
                }
            }
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun addDivider() {
        val decorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        // If the drawable cannot be loaded, no divider decoration is added at all.
        val divider = ContextCompat.getDrawable(context, R.drawable.attrs_divider)
        if (null != divider) {
            decorator.setDrawable(divider)
            recyclerView.addItemDecoration(decorator)
        }
    }

    /**
     * The adapter is rebuilt before the list is read, so the display mode is resolved again on
     * each refresh.
     */
    private fun refreshList() {
        setupAdapter()

        val list = requirementsList

        if (list == null || list.isEmpty()) {
            recyclerView!!.visibility = View.GONE
            showEmptyMessage()
        } else {
            hideEmptyMessage()

            // Sorts the returned list in place. The click listeners index requirementsList by row
            // position, so they rely on the provider handing back this same sorted order.
            Collections.sort(list, requirementsProvider.getComparator())
            adapter!!.setRequirements(list)

            if (recyclerView!!.visibility != View.VISIBLE) recyclerView!!.visibility = View.VISIBLE

            adapter!!.notifyDataSetChanged()
        }
    }

    private fun hideEmptyMessage() {
        emptyMsgTextView!!.visibility = View.GONE
    }

    private fun showEmptyMessage() {
        emptyMsgTextView!!.setText(R.string.special_transport_request_attrs_not_attrs)
        emptyMsgTextView!!.visibility = View.VISIBLE
    }

    /**
     * Over-scroll is released before super, while recyclerView is still attached.
     */
    override fun onDetachedFromWindow() {
        releaseOverScroll(recyclerView)

        super.onDetachedFromWindow()
    }

    /**
     * Can only be called after an adapter exists, because the mode is forwarded straight to it.
     */
    fun setDisplayMode(displayMode: DisplayMode?) {
        this.displayMode = displayMode
        adapter!!.setMode(displayMode)
    }

    /**
     * These tags identify the two dialogs inside the activity's fragment manager.
     */
    companion object {
        private const val DIALOG_DATE_TIME_PICKER_TAG: String = "DATE_TIME_PICKER_DIALOG_TAG"

        private const val DIALOG_ATTRIBUTE_LIST_TAG: String = "ATTRIBUTE_LIST_DIALOG_TAG"
    }
}
