/*
 * Shows a list of Locations in a RecyclerView through ListAdapter, which compares each newly
 * submitted list with the old one using DIFF_CALLBACK and updates only the rows that changed. Each
 * row shows a title and an address, with placeholder text when the address is missing. A click on
 * a row sends its current position to the listener, stores it in index and asks both the previous
 * and the new row to rebind. The owner reads items back with getItemByIndex and clears index with
 * resetActiveRecord.
 */
package com.evnelio.ai.views.locations

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evnelio.ai.R
import com.evnelio.ai.model.httpResponse.Locations

/**
 * The listener may be null, in which case a click only updates index and rebinds the rows.
 */
class LocationsAdapter (var onItemClickListener: OnLocationsClickListener? = null) : ListAdapter<Locations, LocationsAdapter.MyCheckViewHolder>(DIFF_CALLBACK) {
    // Position of the last clicked item, -1 when none
    var index = -1

    interface OnLocationsClickListener {
        fun onItemCheckClick(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyCheckViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_location, parent, false)
        return MyCheckViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyCheckViewHolder, pos: Int) {
        holder.title.text = getItem(pos)?.title
        // The safe call with == true is false for both a null and a blank address, so both cases
        // show the placeholder.
        holder.address.text = if (getItem(pos)?.address?.isNotBlank() == true)
            getItem(pos)?.address
        else
            "Адрес не указан"
    }

    /**
     * Declared inner so the click handler can reach the adapter's listener, its index and
     * notifyItemChanged.
     */
    inner class MyCheckViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These casts throw when item_location lacks one of these ids or gives it a different view
         * type.
         */
        private val myCheckItemView = itemView.findViewById(R.id.itemTable) as LinearLayout
        val title = itemView.findViewById(R.id.title) as TextView
        val address = itemView.findViewById(R.id.address) as TextView

        init {
            myCheckItemView.setOnClickListener {
                // adapterPosition is read at click time, not captured at bind, so it follows rows
                // moved by list diffs; a row whose update awaits layout has none yet.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClickListener?.onItemCheckClick(adapterPosition)
                // Refresh both the previously and the newly selected rows
                notifyItemChanged(index)
                index = adapterPosition
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Delegates to ListAdapter.getItem on the current list, so a position outside that list throws
     * rather than returning null.
     */
    fun getItemByIndex(position: Int): Locations? {
        return getItem(position)
    }

    fun resetActiveRecord() {
        // Only the field changes and no row is notified, so nothing rebinds until the next change.
        index = -1
    }

    companion object {
        /**
         * Identity comes from locationId and content from equals, so a location with the same id
         * and a new title rebinds in place instead of being removed and inserted.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Locations>() {

            override fun areItemsTheSame(item1: Locations, item2: Locations): Boolean {
                Log.e("qwerty9", "position.toString()")
                return item1.locationId == item2.locationId
            }

            override fun areContentsTheSame(item1: Locations, item2: Locations): Boolean {
                Log.e("qwerty9", "position.toString()")
                return item1 == item2
            }
        }
    }
}
