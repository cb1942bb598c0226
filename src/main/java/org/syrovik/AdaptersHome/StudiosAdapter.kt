/*
 * Shows studio names as tappable cards in one of two layouts. A trailing empty string in the list
 * acts as a marker that selects the second layout for every row and hides that marker from the
 * count. onCreateViewHolder, getItemViewType, getItemCount and onBindViewHolder all repeat the
 * same last-element test, so they agree on layout and size. A tap opens ActivityFragment with a
 * fragment code and the studio name, and a long press shows the name as a toast.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.R
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class StudiosAdapter(

    private val context: Context,
    private val itemList: ArrayList<String>

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids; getItemViewType returns one of them and onCreateViewHolder compares against
     * ITEM_1 to pick a layout.
     */
    var ITEM_1 = 0
        private set
    val ITEM_2 = 1 // View type values

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any type other than ITEM_1 gets the second layout and MyViewHolderTow.
        viewHolder = if (viewType == ITEM_1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_studio, parent, false)
            MyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_studios_tow, parent, false)
            MyViewHolderTow(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on the list's last element, not on position, so every row in one
        // list shares a single layout.
        return if (itemList[itemList.size - 1] == "") {
            ITEM_2
        } else {
            ITEM_1
        }
    }

    override fun getItemCount(): Int {
        // With ["Studio A", "B", ""] the count is 2, so the empty marker is never bound; without a
        // trailing empty string every entry is shown, and an empty list shows none.
        return if (itemList.lastOrNull() == "") {
            itemList.size - 1
        } else {
            itemList.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The font is read from app assets on every bind.
        val typeface: Typeface =
            Typeface.createFromAsset(context.assets, "fonts/font_studios_2.otf")

        // This test must stay in step with getItemViewType, because the cast below relies on the
        // holder type that test chose.
        if (itemList[itemList.size - 1] != "") {
            val holder = holder as MyViewHolder

            val studio = itemList[position]

            // Each space becomes a line break, so "Studio Name" shows on two lines.
            holder.name.text = studio.replace(" ", "\n")
            holder.name.typeface = typeface

            holder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, i: Int) {
                    // Code 14 tells ActivityFragment which screen to show, and the studio name is
                    // passed along for it to use.
                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 14)
                    intent.putExtra("studio", studio)
                    context.startActivity(intent)
                }
            })

            holder.setLongClick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, i: Int) {
                    Toast.makeText(context, studio, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            val holder = holder as MyViewHolderTow

            val studio = itemList[position]

            // An empty name inside the counted range hides its card; nothing sets the visibility
            // back, so a recycled card stays hidden.
            if (studio == "") {
                holder.card.visibility = View.GONE
            }

            holder.name.text = studio.replace(" ", "\n")
            holder.name.typeface = typeface

            holder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, i: Int) {
                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 14)
                    intent.putExtra("studio", studio)
                    context.startActivity(intent)
                }
            })

            holder.setLongClick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, i: Int) {
                    Toast.makeText(context, studio, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    inner class MyViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

        /**
         * Assigned through setClick and setLongClick in onBindViewHolder; a tap before the first
         * bind would hit an uninitialised property.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var name: TextView = view.findViewById<View>(R.id.tv_studio) as TextView
        var card: FrameLayout = view.findViewById<View>(R.id.card_studio) as FrameLayout

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            return true
        }

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    /**
     * Same wiring as MyViewHolder, but bound to the second layout's view ids.
     */
    inner class MyViewHolderTow(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var name: TextView = view.findViewById<View>(R.id.tv_studio_tow) as TextView
        var card: FrameLayout = view.findViewById<View>(R.id.card_studio_tow) as FrameLayout

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            // Returning true consumes the long press, so no ordinary click fires after it.
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            return true
        }

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }
}
