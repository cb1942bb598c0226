/*
 * Feeds a RecyclerView with anime cards that open a details screen, plus loading rows used while
 * paging. The backing list mixes ItemData entries with nulls. getItemViewType maps each null to
 * LOADING and everything else to ITEM, and onCreateViewHolder inflates the matching layout.
 * Callers append a null placeholder with addNullData while a page is fetched, drop it with
 * removeNull, then append the new page with addData. Each bind hands the ItemViewHolder fresh
 * click listeners that capture that row's ItemData.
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
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

class AnimeStudioAdapter(val context: Context, var listItems: MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type codes: ITEM (0) marks real cards and LOADING (1) marks the null placeholder row.
     */
    var ITEM: Int = 0
        private set
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layuout_item_card, parent, false)
            viewHolder = ItemViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolder(v)
        }
        return viewHolder
    }


    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Null entries are loading rows and get no binding. A non-null entry is cast to ItemData,
        // so any other object type would throw here.
        if (listItems[position] != null) {

            val itemViewHolder = holder as ItemViewHolder

            val result = listItems[position] as ItemData
            itemViewHolder.setData(result)
            itemViewHolder.name.text = result.name
            // Only ONA, OVA and Special get a visible type badge with a fixed label. Every other
            // type hides the badge and clears its text, which is needed because a recycled holder
            // still carries the previous row's badge.
            when (result.type) {
                "ONA" -> {
                    itemViewHolder.cardType.visibility = View.VISIBLE
                    itemViewHolder.type.text = "أونا"
                }

                "OVA" -> {
                    itemViewHolder.cardType.visibility = View.VISIBLE
                    itemViewHolder.type.text = "أوفا"
                }

                "Special" -> {
                    itemViewHolder.cardType.visibility = View.VISIBLE
                    itemViewHolder.type.text = "خاصة"
                }

                else -> {
                    itemViewHolder.cardType.visibility = View.GONE
                    itemViewHolder.type.text = ""
                }
            }
            itemViewHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // Only an exact "Movie" type opens DetailsMovieActivity, and every other type
                    // opens DetailsTV. Both receive the id, converted to a string, in the "id"
                    // extra.
                    if (result.type == "Movie") {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    } else {
                        val intent = Intent(context, DetailsTV::class.java)
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    }

                }

            })
            // A long press just shows the item's name in a short toast.
            itemViewHolder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, i: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }

            })
        }
    }


    /**
     * Appends the placeholder as the last element and notifies that single insert. Any exception
     * is swallowed silently.
     */
    fun addNullData(){

        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        }catch (e:Exception){
        }
    }

    fun removeNull(){
        // Expects the placeholder to be the last element. After the removal, size equals the
        // removed index: for a list of 5, index 4 is removed and notifyItemRemoved(4) is sent. On
        // an empty list removeAt(-1) throws, and the exception is only logged.
        try {
            // Remove loading item
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        }catch 
	(e:Exception){
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends the whole page and then refreshes every row instead of notifying a ranged insert.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyDataSetChanged()
        }catch (e:Exception){
        }
    }


    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener
        , View.OnLongClickListener {
        var draweeView: SimpleDraweeView = view.findViewById<View>(R.id.imageMovie) as SimpleDraweeView
        val name = view.findViewById<TextView>(R.id.tv_name_card)
        val type = view.findViewById<TextView>(R.id.tv_type)
        val cardType = view.findViewById<CardView>(R.id.card_type)


        // These are replaced on every bind, so a click always acts on the item the holder
        // currently shows.
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setData(result: ItemData) {
            // Fresco decodes the poster down toward 424 by 600 pixels instead of full resolution,
            // which limits the memory each card uses.
            val resizeOptions = ResizeOptions(424, 600)
            val request = ImageRequestBuilder
                .newBuilderWithSource(
                    Uri.parse(
                        result.image_url
                    )
                ).setResizeOptions(resizeOptions)
                .build()
            draweeView.setImageRequest(request)
        }


        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(view: View?) {
            // bindingAdapterPosition is the holder's current position within this adapter.
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            // Returning true consumes the long press, so no ordinary click follows it.
            return true
        }

    }

    /**
     * Needs no binding and only displays the loading layout.
     */
    class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw) {}

}
