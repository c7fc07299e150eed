/*
 * Compares two Offer lists for DiffUtil. Rows with the same id count as the same item, and full
 * equality decides whether its contents changed, so an edited offer is reported as a change rather
 * than a removal plus an insertion.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil
import app.ui.Offer

class OfferItemDiffCallback(private val old: List<Offer>, private val new: List<Offer>) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition] == new[newItemPosition]
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition].id == new[newItemPosition].id
    }

    override fun getNewListSize(): Int {
        return new.size
    }

    override fun getOldListSize(): Int {
        return old.size
    }
}
