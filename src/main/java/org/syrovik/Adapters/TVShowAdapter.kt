/*
 * Shows a paged list of shows in a RecyclerView, where a null entry in listItems stands for a
 * loading row. While the next page loads, a caller appends a null with addNullData, drops it with
 * removeNull, then appends the page with addData. getItemViewType maps null entries to the loading
 * layout and non-null entries to a card. Each card binds an ItemData, loads its image through
 * Fresco and tags ONA, Special and OVA entries. A tap opens DetailsTV with the item id, and a long
 * press toasts the name.
 */
package org.syrovik.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.details.DetailsTV

class TVShowAdapter(
    val context: Context,
    var listItems: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for null entries; it differs from ITEM (0), so getItemViewType can tell the two
     * kinds of row apart.
     */
    val LOADING = 1
    var ITEM: Int = 0
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any other viewType, which here means LOADING, gets the loading layout.
        if (viewType == ITEM) {
            holder = ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layuout_item_card, parent, false)
            )
        } else {
            holder = LoadingViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            )
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return try {
            if (listItems[position] != null) {
                ITEM
            } else {
                LOADING
            }
        } catch (e: Exception) {
            LOADING
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Null rows have nothing to bind. The cast below requires every non-null entry to be an
        // ItemData.
        if (listItems[position] != null) {
            val holder1 = holder as ItemViewHolder
            val result = listItems[position] as ItemData
            holder1.setData(result)
            holder1.name.text = result.name
            // Only these three type strings show the badge. Any other value, including null, hides
            // cardType and blanks the label, so a recycled holder drops the previous item's badge.
            when (result.type) {
                "ONA" -> {
                    holder1.cardType.visibility = View.VISIBLE
                    holder1.type.text = "أونا"
                }
                "Special" -> {
                    holder1.cardType.visibility = View.VISIBLE
                    holder1.type.text = "خاصة"
                }
                "OVA" -> {
                    holder1.cardType.visibility = View.VISIBLE
                    holder1.type.text = "أوفا"
                }
                else -> {
                    holder1.cardType.visibility = View.GONE
                    holder1.type.text = ""
                }
            }

            // The listener is replaced on every bind because holders are recycled. It captures
            // this bind's result, so a tap opens the item bound now and the position argument is
            // not used.
            holder1.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    val intent = Intent(context, DetailsTV::class.java)
                    intent.putExtra("id", result.id.toString())
                    context.startActivity(intent)
                }
            })

            holder1.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * The placeholder lands at the new size minus one; for example, 5 items become 6 and row 5 is
     * reported inserted.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (e: Exception) {
        }
    }

    /**
     * Removes whatever entry is last, so it must follow addNullData to drop the placeholder rather
     * than data. After removal, size equals the old last index: 6 entries become 5 and row 5 is
     * reported removed. On an empty list, removeAt(-1) throws and is only logged.
     */
    fun removeNull() {
        try {
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    fun clear() {
        // Size is read before clearing because afterwards it is 0 and the reported range would be
        // empty.
        val size = listItems.size
        listItems.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Appends a whole page and redraws every row instead of notifying a range. Any exception is
     * swallowed.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * It is its own click and long-click listener and forwards both to the callbacks set during
     * bind, passing bindingAdapterPosition.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        /**
         * Assigned by setclick on every bind; onClick relies on a bind having happened first.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var draweeView: SimpleDraweeView = view.findViewById(R.id.imageMovie)
        val name: TextView = view.findViewById(R.id.tv_name_card)
        val type: TextView = view.findViewById(R.id.tv_type)
        val cardType: CardView = view.findViewById(R.id.card_type)

        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setData(result: ItemData) {
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
            // Fresco decodes the image scaled toward 424 by 600 pixels instead of at full size.
            request.setResizeOptions(ResizeOptions(424, 600))
            draweeView.setImageRequest(request.build())
        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(view: View) {
            iItemClickListener.onItemClickListener(view, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so no ordinary click follows it.
            return true
        }
    }

    /**
     * Holds the loading layout only; onBindViewHolder binds nothing to it.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
