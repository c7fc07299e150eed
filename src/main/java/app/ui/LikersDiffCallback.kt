package app.ui

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares two liker lists for the likers grid: rows with the same id are one liker, and any
 * changed field makes DiffUtil rebind that row.
 */
class LikersDiffCallback(private val old: List<Liker>, private val new: List<Liker>) : DiffUtil.Callback() {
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
