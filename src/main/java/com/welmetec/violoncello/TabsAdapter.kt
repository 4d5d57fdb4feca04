/*
 * Binds a mutable list of TabItem to card views that show each title and URL, and reports taps and
 * long presses to the listener by adapter position. The adapter keeps the list it was given rather
 * than a copy, so getList, removeAt and addItem all act on the caller's list.
 */
package com.welmetec.violoncello

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TabsAdapter (list: MutableList<TabItem>, private val listener: OnItemClickListener): RecyclerView.Adapter<TabsAdapter.ViewHolder>(){
    private var list: MutableList<TabItem>

    init {
        this.list = list
    }

    /**
     * Each holder listens for taps and long presses on its whole card view.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener{

        val titleTextView: TextView = itemView.findViewById(R.id.titleView)
        val urlTextView: TextView = itemView.findViewById(R.id.infoView)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(p0: View?) {
            val pos = adapterPosition
            // NO_POSITION means the item was removed or the layout is pending, so there is no
            // valid index to report.
            if (pos != RecyclerView.NO_POSITION){
                listener.onItemClick(pos)
            }
        }

        override fun onLongClick(p0: View?): Boolean {
            val pos = adapterPosition
            if (pos != RecyclerView.NO_POSITION){
                listener.onItemLongClick(pos)
            }
            // Returning true consumes the long press, so no click follows it.
            return true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_layout, parent, false)
        return ViewHolder(view)
    }

    fun getList(): MutableList<TabItem>{
        return list
    }

    fun removeAt(position: Int) {
        //Remove item from the list of tabs
        list.removeAt(position)
        // Lets RecyclerView animate just this row instead of rebinding every row.
        notifyItemRemoved(position)
    }

    /**
     * Inserts at the front without notifying the view, then returns the same list object.
     */
    fun addItem(tabItem: TabItem): MutableList<TabItem>{
        list.add(0, tabItem)
        return list
    }

    override fun onBindViewHolder(holder: TabsAdapter.ViewHolder, position: Int) {
        val item = list[position]
        holder.titleTextView.text = item.itemTitle
        holder.urlTextView.text = item.itemURL
    }

    override fun getItemCount() = list.size

    /**
     * The constructor takes only this interface, so taps and long presses both go through it;
     * TabsActivity implements both interfaces.
     */
    interface OnItemClickListener{
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
        fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int
    }

    interface OnItemLongClickListener{
        fun onItemLongClick(position: Int)
        fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int
    }

}
