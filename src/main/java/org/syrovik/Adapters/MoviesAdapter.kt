/*
 * Lists movies as poster cards in a RecyclerView, with null entries standing for a loading footer
 * at the end. getItemViewType chooses the card or loading layout from nullness. onBindViewHolder
 * hands each ItemData to its ItemViewHolder, which loads the poster, sets the name, sends taps to
 * the movie details screen and shows a toast on long press. addNullData, removeNull and addData
 * change listItems from outside. removeNull drops whatever entry is last, so it belongs right
 * after addNullData.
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
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity

class MoviesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type is 0 for movie cards and is matched against LOADING, which is 1, when choosing a
     * layout.
     */
    var ITEM = 0
        private set
    val LOADING = 1

    /**
     * Holds the caller's own list object, so outside edits change what the adapter shows without
     * the RecyclerView being told unless the caller notifies it.
     */
    var listItems: MutableList<Any?>
    val context: Context

    constructor(context: Context, listItems: MutableList<Any?>) {
        this.context = context
        this.listItems = listItems
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            // Here Inflating your recyclerview item layout
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layuout_item_card, parent, false)
            viewHolder = ItemViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolder(itemView)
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
        // Null footer positions need no binding, because the loading layout is static.
        if (listItems[position] != null) {
            val itemViewHolder = holder as ItemViewHolder
            val result = listItems[position] as ItemData


            itemViewHolder.setData(result)
            // The type badge is hidden for every card, and the type text is never set here.
            itemViewHolder.cardType.visibility = View.GONE
            itemViewHolder.name.text = result.name

            // Listeners are replaced on every bind and capture this bind's result, so a recycled
            // holder opens the movie it currently shows. The position argument goes unused.
            itemViewHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {

                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", result.id.toString())
                    context.startActivity(intent)
                }
            })

            itemViewHolder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {

                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()

                }

            })


        }
    }


    /**
     * Appends the null footer, so 10 entries become 11 and index 10 is announced as inserted.
     */
    fun addNullData(){
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size-1)

        }catch (_ :Exception){}

    }

    /**
     * With 11 entries this removes index 10 and then notifies index 10, which is the new size. On
     * an empty list removeAt throws and the error is only logged.
     */
    fun removeNull(){
        try {
            listItems.removeAt(listItems.size-1)
            notifyItemRemoved(listItems.size)
        }catch (e : Exception){
            Log.d("TVShowAdapter","error remove null : $e")
        }
    }


    /**
     * Appends a whole page and redraws every row instead of announcing the inserted range.
     */
    fun addData(integersList: ArrayList<Any?>){

        try {
            listItems.addAll(integersList)
            notifyDataSetChanged()
        }catch (_ :Exception){}


    }



    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {

        var draweeView: SimpleDraweeView
        /**
         * Both lateinit listeners are set on every bind before the card can be tapped, and a tap
         * on a holder that was never bound would throw.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val name: TextView
        val type : TextView
        val cardType: CardView

        init {
            draweeView = view.findViewById<View>(R.id.imageMovie) as SimpleDraweeView
            name = view.findViewById(R.id.tv_name_card)
            type = view.findViewById(R.id.tv_type)
            cardType = view.findViewById<CardView>(R.id.card_type)
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setData(result: ItemData) {

            // Fresco decodes the poster downsampled to about 424 by 600 pixels, which bounds
            // memory per card.
            val resizeOptions = ResizeOptions(424, 600)
            val request: ImageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(result.image_url))
                .setResizeOptions(resizeOptions)
                .build()
            draweeView.setImageRequest(request)

        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(view: View) {
            iItemClickListener.onItemClickListener(view, this.bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, this.bindingAdapterPosition)

            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            return true
        }

    }


    inner class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw)


}
