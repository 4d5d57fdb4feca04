/*
 * Shows a mutable list of bookmarks in a RecyclerView, one card per item with its title and URL.
 * Each card's view holder reports taps and long presses to the supplied listener as adapter
 * positions. The caller can then look up the item with getItem or drop it with removeAt. The
 * adapter and its caller share the same list object, so changes made through addItem or directly
 * on list are what later binds read.
 */
package com.welmetec.violoncello

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class BookmarksAdapter(
    var list: MutableList<BookmarkItem>,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<BookmarksAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_layout, parent, false)
        return ViewHolder(view)
    }
    /**
     * Tells the RecyclerView that only this row went away, so the other rows stay as they are; the
     * position must be within 0 until list.size or the list throws.
     */
    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Puts the new bookmark first and returns the same list instance, not a copy.
     */
    fun addItem(item: BookmarkItem): MutableList<BookmarkItem> {
        list.add(0, item)
        return list
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.titleTextView.text = item.itemTitle
        holder.urlTextView.text = item.itemURL
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun getItem(position: Int): BookmarkItem {
        return list[position]
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val titleTextView: TextView = itemView.findViewById(R.id.titleView)
        val urlTextView: TextView = itemView.findViewById(R.id.infoView)

        init {
            itemView.setOnClickListener (this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the row is being removed or not yet laid out,
            // so such clicks are dropped.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position)
            }
        }
        override fun onLongClick(p0: View?):Boolean {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemLongClick(position)
            }
            // Returning true marks the long press as handled, so no ordinary click follows it.
            return true
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)

        fun getMovementFlags(historyView: RecyclerView, viewHolder: RecyclerView.ViewHolder):Int
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(position: Int)

        fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder):Int
    }

}
