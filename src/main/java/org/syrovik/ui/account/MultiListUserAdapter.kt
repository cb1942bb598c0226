/*
 * Shows a list of Character items as image cards in a RecyclerView. onCreateViewHolder inflates
 * one card per holder, and onBindViewHolder loads the character's image through Fresco, sets the
 * name and hides the type card. Each bind also installs new click and long-click listeners on the
 * holder, and the holder's own View listeners forward to them with its current adapter position. A
 * tap opens ActivityFragment for characters with a positive mal_id, and a long press shows the
 * name in a toast.
 */
package org.syrovik.ui.account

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
import org.syrovik.Models.Character
import org.syrovik.R
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class MultiListUserAdapter (private val context: Context, private val itemList: List<Character>): RecyclerView.Adapter<MultiListUserAdapter.MyViewHolder>(){
    /**
     * Holds one card's views; the whole item view is the click and long-click target, and it
     * delegates to the listeners set during binding.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val name: TextView = itemView.findViewById(R.id.tv_name_card_home)
        val type: TextView = itemView.findViewById(R.id.tv_type_home)
        var draweeView: SimpleDraweeView = itemView.findViewById<View>(R.id.itemImage) as SimpleDraweeView
        val cardType: CardView = itemView.findViewById(R.id.card_type_home)
        /**
         * Both are assigned on every bind, before the card is shown.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)

        }

        fun setClick(iItemClickListener: IItemClickListener){
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener){
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is read at tap time, so it is the item's position when the
            // user taps, not when the holder was bound.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so a plain click is not also delivered.
            return true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
            return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(myHolder: MyViewHolder, position: Int) {
        val uri = Uri.parse(itemList[position].image_url)
        // Fresco decodes the image downsized to about 424 by 600 pixels instead of at full size,
        // which limits memory per card.
        val resizeOptions = ResizeOptions(424, 600)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
            .setResizeOptions(resizeOptions)
            .build()
        myHolder.draweeView.setImageRequest(imageRequest)
        myHolder.name.text = itemList[position].name
        myHolder.cardType.visibility = View.GONE

        val character = itemList[position]
        myHolder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                // Characters without a positive mal_id do nothing when tapped.
                if (itemList[position].mal_id > 0){
                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 21)
                    intent.putExtra("mal_id", character.mal_id.toString())
                    intent.putExtra("name", character.name)
                    context.startActivity(intent)
                }
            }
        })

        myHolder.setLongClick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {
                Toast.makeText(context, itemList[position].name, Toast.LENGTH_SHORT).show()
            }
        })
    }

}
