/*
 * Shows related titles as image cards from a list whose null entries become loading rows, with the
 * same null check deciding the view type and whether to bind. Each bound card gets a type badge, a
 * name, a resized image and two listener objects that capture that item: a tap opens the movie or
 * series details screen with the item's id, and a long press toasts its name. ItemViewHolder
 * registers itself for both gestures when it is constructed and forwards them to whichever
 * listeners onBindViewHolder stored last, so a recycled card always acts on its current item.
 */
package org.syrovik.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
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

class RelatedAdapter(val context: Context, var listItems: MutableList<Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val ITEM = 0
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM){
            val v = LayoutInflater.from(parent.context).inflate(R.layout.layuout_item_card,parent,false)
            ItemViewHolder(v)
        }else{
            val v = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout,parent,false)
            LoadingViewHolder(v)
        }

    }
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null){
            holder as ItemViewHolder
            val result = listItems[position] as ItemData
            // Only Movie, Special, ONA and OVA show the badge with a fixed label; any other type,
            // including null, hides the card and clears the text so a recycled holder drops its
            // old badge.
            if (result.type == "Movie") {
                holder.cardType.visibility  = View.VISIBLE
                holder.type.text = "فيلم"
            } else if (result.type == "Special") {
                holder.cardType.visibility  = View.VISIBLE
                holder.type.text = "خاصة"
            } else if (result.type == "ONA") {
                holder.cardType.visibility  = View.VISIBLE
                holder.type.text = "أونا"
            } else if (result.type == "OVA") {
                holder.cardType.visibility  = View.VISIBLE
                holder.type.text = "أوفا"
            } else {
                holder.cardType.visibility  = View.GONE
                holder.type.text = ""
            }
            holder.name.text = result.name
            holder.setData(result)
            holder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // Only the exact type "Movie" goes to DetailsMovieActivity; Special, ONA, OVA
                    // and every other type go to DetailsTV. The position argument is unused
                    // because result is captured at bind time.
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
            holder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, i: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
    inner class ItemViewHolder (view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView = view.findViewById<SimpleDraweeView>(R.id.imageMovie)
        val name: TextView = view.findViewById<TextView>(R.id.tv_name_card)
        val type: TextView = view.findViewById<TextView>(R.id.tv_type)
        /**
         * These lateinit fields must be set by setclick and setLongclick before any gesture, or
         * reading them throws UninitializedPropertyAccessException; onBindViewHolder sets both for
         * every non-null row.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val cardType: CardView = view.findViewById<CardView>(R.id.card_type)

        fun setData(result: ItemData) {
            val resizeOptions = ResizeOptions(424, 600)
            // Loads image_url, resized to 424x600 before decoding.
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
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

        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            // Returning true consumes the long press, so the click listener does not also fire on
            // release.
            return true
        }

        /**
         * Runs once per holder, so gestures are wired before the first bind and stay wired across
         * recycling; only the listener fields change on each bind.
         */
        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

    }

    class LoadingViewHolder (viw: View) : RecyclerView.ViewHolder(viw)
}
