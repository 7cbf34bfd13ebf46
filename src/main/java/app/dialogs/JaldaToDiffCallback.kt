/*
 * Computes, for RecyclerView's DiffUtil, how two order lists differ, where a null list counts as
 * empty. areItemsTheSame pairs old and new rows by id. areContentsTheSame then decides whether a
 * paired row must be redrawn, by comparing id, status, address, comment, price and the crew's
 * driver and car ids.
 */
package app.dialogs

import androidx.recyclerview.widget.DiffUtil
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2

class JaldaToDiffCallback(
    private val oldItems: List<JaldaToOrder2>?,
    private val newItems: List<JaldaToOrder2>?
) : DiffUtil.Callback() {

    /**
     * A null list reports size 0, so DiffUtil never asks for a position in it and the get calls
     * below are never reached for that side.
     */
    override fun getOldListSize(): Int {
        return oldItems?.size ?: 0
    }

    override fun getNewListSize(): Int {
        return newItems?.size ?: 0
    }

    /**
     * A null element on either side gives false, so that row is redrawn. Crew info counts as equal
     * when both sides are null, or when both are present with the same driver id and car id; any
     * other crew field is not compared.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems?.get(oldItemPosition)
        val newItem = newItems?.get(newItemPosition)

        return if (oldItem != null && newItem != null) {
            oldItem.getId() == newItem.getId() &&
                    oldItem.getStatus() == newItem.getStatus() &&
                    oldItem.getAddress() == newItem.getAddress() &&
                    oldItem.getComment() == newItem.getComment() &&
                    oldItem.getPrice() == newItem.getPrice() &&
                    (oldItem.getCrewInfo() == null && newItem.getCrewInfo() == null ||
                            (oldItem.getCrewInfo() != null && newItem.getCrewInfo() != null &&
                                    oldItem.getCrewInfo()!!.getDriverId() == newItem.getCrewInfo()!!.getDriverId() &&
                                    oldItem.getCrewInfo()!!.getCarId() == newItem.getCrewInfo()!!.getCarId()))
        } else {
            false
        }
    }

    /**
     * Items are matched by id only; a missing item on either side never matches.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems?.get(oldItemPosition)
        val newItem = newItems?.get(newItemPosition)

        return if (oldItem != null && newItem != null) {
            oldItem.getId() == newItem.getId()
        } else {
            false
        }
    }
}
