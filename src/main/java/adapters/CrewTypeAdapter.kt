/*
 * Shows crew types as rows with a radio icon and a title, checking the row whose crewTypeId
 * matches the id given to setSelectedPosition. Both the list and the selection are only stored by
 * their setters; the caller must notify the adapter to redraw. A tap calls the handler from
 * setOnItemClick with the row's position, unless the CompositeDisposable passed in has already
 * been disposed.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Radio-style list of the crew types a bundle can be ordered with. The row whose crewTypeId equals
 * the selected value is checked; a tap reports the row's position.
 */
class CrewTypeAdapter(private val context: Context) : BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeHolder>() {

    private var crewTypes: List<CrewType> = emptyList()
    /**
     * Holds a crew type id, not a list position.
     */
    private var selected: Int = -1
    private var disposables: CompositeDisposable? = null
    private var onItemClick: ((Int) -> Unit)? = null

    fun setDisposables(disposables: CompositeDisposable?) {
        this.disposables = disposables
    }

    fun setOnItemClick(handler: (Int) -> Unit) {
        onItemClick = handler
    }

    /** Kept by reference; callers notify the change themselves. */
    fun updateCrewTypes(types: List<CrewType>?) {
        crewTypes = types ?: emptyList()
    }

    /** Takes the selected crew type id; -1 checks no row. */
    fun setSelectedPosition(selected: Int) {
        this.selected = selected
    }

    override fun getItemCount(): Int = crewTypes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrewTypeHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_work_type, parent, false)
        return CrewTypeHolder(view)
    }

    override fun onBindViewHolder(holder: CrewTypeHolder, position: Int) {
        val crewType = crewTypes[position]
        // A type without an id is never checked, even when selected is -1. With selected 3 and ids
        // 1, 3 and null, only the second row is checked.
        val checked = crewType.crewTypeId != null && crewType.crewTypeId == selected
        holder.titleView.text = crewType.name
        holder.iconView.setImageResource(
            if (checked) R.drawable.icon_radio_button_active else R.drawable.icon_radio_button_inactive
        )
        holder.titleView.setTextColor(
            ContextCompat.getColor(
                context,
                if (checked) R.color.toolbar_title_text_color else R.color.order_history_text_color
            )
        )
        // Uses this adapter's own handler, not the base class listener; the position is captured
        // at bind time.
        holder.itemView.setOnClickListener {
            // A disposed container stops taps; with no container, isDisposed != true holds and
            // taps go through.
            if (disposables?.isDisposed != true) onItemClick?.invoke(position)
        }
    }

    class CrewTypeHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout lacking either id fail as soon as the holder is created.
         */
        val titleView: TextView = view.findViewById<TextView>(R.id.item_requirements_title)!!
        val iconView: ImageView = view.findViewById<ImageView>(R.id.item_requirements_icon)!!
    }
}
