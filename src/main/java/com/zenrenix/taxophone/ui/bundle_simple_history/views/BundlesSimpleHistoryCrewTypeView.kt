/*
 * Shows the crew type of an order history entry as a hint line plus the matching crew type name.
 * Init injects the crew type repository through the application component before inflating the
 * layout, so crewTypesProvider is ready before any lookup. updateView passes historyItem to
 * setupCrewType, which either fills and shows the block or collapses it. To fill it, setupCrewType
 * asks getCrewTypeName to resolve the item's crew group against the repository's raw list.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.settings.CrewTypeRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class BundlesSimpleHistoryCrewTypeView(context: Context, attributeSet: AttributeSet?) :
    OverScrollBaseView(context, attributeSet) {

    var historyItem: OrdersHistoryItem? = null

    lateinit var crewTypesProvider: CrewTypeRepository

    private var container: LinearLayout? = null
    private var hintView: TextView? = null
    private var crewTypeView: TextView? = null


    init {
        injectDependencies()
        inflateLayout()
    }

    /**
     * Returns null when there is no item or any exception is thrown. Returns an empty string when
     * the repository gives no list or the matching entry has no name. first throws when no entry's
     * crewTypeId equals crewGroup, so an unknown group ends in the catch and yields null.
     */
    private fun getCrewTypeName(historyItem: OrdersHistoryItem?): String? {
        return if (historyItem != null && hasItem(historyItem)) {
            try {
                crewTypesProvider.getRawCrewTypes(true)?.first { crewType -> crewType.crewTypeId == historyItem.crewGroup }?.name
                    ?: ""
            } catch (exception: Exception) {
                null
            }
        } else {
            null
        }
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.bundles_history_crew_type_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        container = findViewById(IdResources.crew_type_container)
        hintView = findViewById(IdResources.crew_type_hint)
        crewTypeView = findViewById(IdResources.crew_type)
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectBundlesSimpleHistoryCrewTypeView(this)
    }

    /**
     * Only a null check, so the combined conditions in getCrewTypeName and setupCrewType reduce to
     * historyItem != null.
     */
    private fun hasItem(historyItem: OrdersHistoryItem?): Boolean {
        return historyItem != null
    }

    private fun setupCrewType(historyItem: OrdersHistoryItem?) {
        if (historyItem != null && hasItem(historyItem)) {
            hintView?.text = context?.getText(R.string.sp_transport_detail_crew_type_hint)
            // A null name from a failed lookup leaves the value view empty while the block stays
            // visible.
            crewTypeView?.text = getCrewTypeName(historyItem)
            container?.visibility = View.VISIBLE
            hintView?.visibility = View.VISIBLE
            hintView?.visibility = View.VISIBLE
        } else {
            container?.visibility = View.GONE
            hintView?.visibility = View.GONE
            hintView?.visibility = View.GONE
        }
    }

    public override fun updateView() {
        setupCrewType(historyItem)
    }

}
