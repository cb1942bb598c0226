/*
 * Displays a list of ItemData as poster cards, each showing a resized image and a name, and opens
 * a details screen when a card is tapped. Each view holder listens for clicks on its own root view
 * and passes them to listener objects that onBindViewHolder installs on every bind. Those
 * listeners read itemList at the adapter position of the click. Movies open DetailsMovieActivity,
 * every other type opens DetailsTV, and a long press shows the item's name.
 */
package org.syrovik.Adapters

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

/**
 * Every position the adapter receives, whether from binding or from a click, indexes directly into
 * itemList.
 */
class MyGroupListItemMoviesAdapter (private val context: Context, private val itemList: List<ItemData>, ) : RecyclerView.Adapter<MyGroupListItemMoviesAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView
        val name : TextView
        val type: TextView
        val cardType: CardView
        /**
         * These must be assigned before the first tap, or accessing them throws; onBindViewHolder
         * sets both on every bind.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(view: View) {
            // bindingAdapterPosition is read at click time, so the callback gets the holder's
            // current position rather than the position it had when bound.
            iItemClickListener.onItemClickListener(view,bindingAdapterPosition)
        }

        override fun onLongClick(view: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(view,bindingAdapterPosition)
            // Returning true consumes the long press, so onClick does not also run for the same
            // gesture.
            return true
        }

        init {
            draweeView = view.findViewById(R.id.itemImage)
            name = view.findViewById((R.id.tv_name_card_home))
            type = view.findViewById((R.id.tv_type_home))
            cardType = view.findViewById(R.id.card_type_home)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val imageUrl = itemList[position].image_url
        val imageUri: Uri? = Uri.parse(imageUrl)
        // The image is decoded at a size near 424x600 rather than at full resolution, which limits
        // memory use per card.
        val resizeOptions = ResizeOptions(424, 600)
        val request = ImageRequestBuilder.newBuilderWithSource(imageUri)
            .setResizeOptions(resizeOptions)

            .build()

// Set the resized ImageRequest on the SimpleDraweeView
        holder.draweeView.setImageRequest(request)

        holder.name.text = itemList[position].name
        // The type badge is hidden on every card.
        holder.cardType.visibility = View.GONE

        // A new listener replaces the old one on each bind, so a recycled holder acts on its new
        // item.
        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
               // Only the exact string "Movie" opens the movie screen; any other value opens
               // DetailsTV.
               if(itemList[position].type == "Movie") {
                   val intent = Intent(context, DetailsMovieActivity::class.java)
                   // The id is passed as a String under the key "id".
                   intent.putExtra("id", itemList[position].id.toString())
                   context.startActivity(intent)


               }else {
                   val intent = Intent(context, DetailsTV::class.java)
                   intent.putExtra("id", itemList[position].id.toString())
                   context.startActivity(intent)

               }
            }

        })



        holder.setLongClick(object: IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {

               Toast.makeText(context,itemList[position].name,Toast.LENGTH_SHORT).show()

            }

        })


    }







}
