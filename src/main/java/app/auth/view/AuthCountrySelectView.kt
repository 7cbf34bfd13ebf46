/*
 * Shows a scrollable list of countries and reports the tapped row's position to a handler. The
 * adapter is created with the view and attached at construction, and its item clicks are routed
 * through countrySelectHandler. Because of that routing, the handler can be set or replaced later
 * without rebinding the list. Items arrive either directly through setItems or from counties when
 * refresh runs.
 */
package app.auth.view

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.adapter.CountryAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.auth.models.CountryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class AuthCountrySelectView(context: Context) : OverScrollBaseView(context) {
    private var countryListView: RecyclerView? = null
    private val adapter = CountryAdapter()

    var list: List<CountryItem>? = null
    /**
     * This is the source refresh reads from; setItems does not update it.
     */
    var counties: List<CountryItem>? = null
    private var countrySelectHandler: ((Int) -> Unit)? = null

    init {
        setupLayout()
    }

    private fun setupLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_auth_country_select_view, this, true)
        bindViews()
        setupList()
    }

    private fun bindViews() {
        countryListView = findViewById(R.id.auth_country_select_list)
    }

    private fun setupList() {
        countryListView?.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // The handler is read at click time, so while it is null a click does nothing.
        adapter.setOnItemClickListener { countrySelectHandler?.invoke(it) }
    }

    fun setItems(items: List<CountryItem>?) = adapter.setItems(items)

    fun setCountrySelectHandler(clickHandler: ((position: Int) -> Unit)?) {
        this.countrySelectHandler = clickHandler
    }

    fun getCountrySelectHandler(): ((Int) -> Unit)? = countrySelectHandler

    /**
     * Replaces the adapter's items with counties, which may be null, then redraws every row.
     */
    override fun refresh() {
        adapter.setItems(counties)
        adapter.notifyDataSetChanged()
    }
}
