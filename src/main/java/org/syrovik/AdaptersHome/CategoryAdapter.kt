/*
 * Shows a paged grid of titles in a RecyclerView, where a null entry in listItems stands for a
 * loading row at the end of the list. getItemViewType turns null into LOADING and anything else
 * into ITEM, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills in a card
 * from an ItemData, shows a type badge and sets click handlers for that entry. The owning screen
 * is expected to call addNullData before a fetch, removeNull when it finishes, then addData with
 * the new batch.
 */
package org.syrovik.AdaptersHome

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
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

class CategoryAdapter(
    val context: Context,
    var listItems: MutableList<Any?>,
    var isTopAnimeQuery: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type codes: a card row is 0 and the loading placeholder is 1.
     */
    var ITEM = 0
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.layuout_item_card, parent, false
                )
            )
        } else {
            LoadingViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.loading_layout, parent, false
                )
            )
        }
    }

    /**
     * Every non-null entry must be an ItemData, because onBindViewHolder casts it without
     * checking.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) {
            ITEM
        } else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Null positions are loading rows and need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null) {
            val itemHolder = holder as ItemViewHolder
            val result = listItems[position] as ItemData
            itemHolder.setData(result)
            itemHolder.name.text = result.name
            // The badge is set or hidden on every bind, because a recycled holder still shows the
            // previous entry's badge.
            when (result.type) {
                "Special" -> {
                    itemHolder.cardType.visibility = View.VISIBLE
                    itemHolder.type.text = "خاصة"
                }

                "ONA" -> {
                    itemHolder.cardType.visibility = View.VISIBLE
                    itemHolder.type.text = "أونا"
                }

                "OVA" -> {
                    itemHolder.cardType.visibility = View.VISIBLE
                    itemHolder.type.text = "أوفا"
                }

                else -> {
                    // A "Movie" entry gets a badge only in the top-anime listing, and any other
                    // type hides the badge and clears its text.
                    if (isTopAnimeQuery && result.type == "Movie") {
                        itemHolder.cardType.visibility = View.VISIBLE
                        itemHolder.type.text = "فيلم"
                    } else {
                        itemHolder.cardType.visibility = View.GONE
                        itemHolder.type.text = ""
                    }
                }
            }
            // The listeners are replaced on each bind, so a recycled holder always opens the entry
            // it currently shows.
            itemHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // Movies open DetailsMovieActivity and every other type opens DetailsTV, in
                    // both cases with the id passed as a string extra under "id".
                    if (result.type == "Movie") {
                        val intent =
                            Intent(
                                context, DetailsMovieActivity::class.java
                            )
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    } else {
                        val intents =
                            Intent(context, DetailsTV::class.java)
                        intents.putExtra("id", result.id.toString())
                        context.startActivity(intents)
                    }
                }
            })
            itemHolder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Adds the loading placeholder at the end, so with 10 entries the null goes to index 9 and
     * that position is announced.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (ex: Exception) {
        }
    }

    /**
     * Drops the last entry without checking that it is null. After the removal, listItems.size
     * equals the old last index, for example 9 when there were 10 entries. An empty list throws,
     * and the exception is only logged.
     */
    fun removeNull() {
        try {
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (ex: Exception) {
            Log.d("TVShowAdapter", "error remove null : $ex")
        }
    }

    /**
     * Adds the batch after the existing entries and notifies its range. Any exception is ignored.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyItemRangeInserted(listItems.size - integersList.size, integersList.size)
        } catch (ex: Exception) {
        }
    }

    /**
     * Handles both click and long click on the whole card. The callbacks are handed over by
     * onBindViewHolder through setclick and setLongclick.
     */
    internal inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView = view.findViewById<View>(R.id.imageMovie) as SimpleDraweeView
        val name: TextView = view.findViewById<View>(R.id.tv_name_card) as TextView
        val type: TextView = view.findViewById<View>(R.id.tv_type) as TextView
        val cardType: CardView = view.findViewById(R.id.card_type)
        /**
         * These are lateinit, so a tap before the first bind would throw. onBindViewHolder sets
         * both before the card can be tapped.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener


        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setData(result: ItemData) {
            // Fresco decodes the poster at no more than 424 by 600, which keeps bitmap memory low
            // for each card.
            val resizeOptions = ResizeOptions(424, 600)
            val imageRequest: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
                    .setResizeOptions(resizeOptions).build()
            draweeView.setImageRequest(imageRequest)
        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(view: View?) {
            // bindingAdapterPosition gives the holder's current adapter position, not the one it
            // had when bound.
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            // Returning true consumes the long press, so a normal click does not also fire.
            return true
        }

    }

    /**
     * Has no fields and no binding. It only holds the loading layout.
     */
    internal class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw) {}
}
