/*
 * Shows a RecyclerView of ItemData cards in which null list entries become loading rows of a
 * second view type. onBindViewHolder fills each card's image and name. It also attaches a tap
 * handler that opens a details screen chosen from the item's fields, and a long-press handler that
 * shows the name in a toast. Paging callers append a null with addNullData before fetching, then
 * call removeNull to drop it and addData to append the results. The null must therefore be the
 * last entry when removeNull runs.
 */
package org.syrovik.AdaptersUser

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

import java.util.ArrayList

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class ListUserAdapter(val context: Context, var listItems: MutableList<Any?>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; any type
     * other than ITEM inflates the loading layout.
     */
    var ITEM = 0
        private set
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == ITEM){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layuout_item_card, parent , false)
            ItemViewHolder(view)
        } else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(view)
        }
    }

    // A null entry stands for the loading row
    override fun getItemViewType(position: Int) = if (listItems[position] != null) ITEM else LOADING


    override fun getItemCount(): Int = listItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows need no binding, and a non-null entry is cast to ItemData with its holder
        // cast to ItemViewHolder, so every other entry must be ItemData.
        if (listItems[position] != null) {
            (holder as ItemViewHolder).apply {
                val result = listItems[position] as ItemData
                setData(result)
                cardType.visibility = View.GONE
                name.text = result.name
                // The listener captures this bind's result, so a recycled holder always opens the
                // item it currently shows; the position argument is not used.
                setclick(object : IItemClickListener{
                    override fun onItemClickListener(view: View, position: Int) {
                        // A positive mal_id takes precedence over type; otherwise only the exact
                        // string "Movie" selects the movie screen, and any other type, including
                        // an empty one, goes to DetailsTV.
                        if (result.mal_id > 0){
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 21)
                            intent.putExtra("mal_id", result.mal_id.toString())
                            intent.putExtra("name", result.name)

                            context.startActivity(intent)
                        }else{
                            if (result.type == "Movie"){
                                val intent = Intent(context, DetailsMovieActivity::class.java)
                                intent.putExtra("id", result.id.toString())
                                context.startActivity(intent)
                            }else{
                                val intent = Intent(context, DetailsTV::class.java)
                                intent.putExtra("id", result.id.toString())
                                context.startActivity(intent)
                            }
                        }
                    }

                })

                setLongclick(object : IItemLongClickListener{
                    override fun onItemLongClickListener(view: View, position: Int) {
                        Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                    }
                })

            }
        }
    }

    /**
     * Appends the loading placeholder and notifies only that row; with 10 items the null lands at
     * index 10. Any exception is swallowed silently.
     */
    fun addNullData(){
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size -1)
        }catch (e: Exception){

        }
    }

    /**
     * Removes the last entry whatever it holds, so it must follow addNullData. After removal the
     * size equals the old last index: 11 entries become 10, and row 10 is reported removed. On an
     * empty list removeAt(-1) throws and is only logged.
     */
    fun removeNull(){
        try {
            listItems.removeAt(listItems.size -1)
            notifyItemRemoved(listItems.size)
        }catch (e: Exception){
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends all entries, which may include nulls that render as loading rows, and redraws the
     * whole list instead of notifying a range.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            this.listItems.addAll(integersList)
            notifyDataSetChanged()
        }catch (e: Exception){

        }

    }

    inner class LoadingViewHolder(viw: View): RecyclerView.ViewHolder(viw)
    
    inner class ItemViewHolder(view: View) :RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener{
        var draweeView: SimpleDraweeView = view.findViewById(R.id.imageMovie)
        val name: TextView = view.findViewById(R.id.tv_name_card)
        val type: TextView = view.findViewById(R.id.tv_type)
        val cardType: CardView = view.findViewById(R.id.card_type)

        /**
         * Both are assigned in onBindViewHolder before the row is shown, and onClick and
         * onLongClick call them without checking whether they were set.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)

        }

        fun setData(result: ItemData){
            // Fresco decodes the image scaled toward 424 by 600 pixels instead of at full size.
            val options = ResizeOptions(424, 600)
            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(result.image_url))
                .setResizeOptions(options)
                .build()
            draweeView.setImageRequest(request)
        }

        fun setclick(iItemClickListener: IItemClickListener){
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener){
            this.iItemLongClickListener = iItemLongClickListener
        }
        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        /**
         * Returning true consumes the long press, so no ordinary click follows it.
         */
        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            return true
        }
    }
}
