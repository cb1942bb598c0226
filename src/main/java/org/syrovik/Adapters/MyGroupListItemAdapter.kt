/*
 * Shows one saved group's titles as image cards, each with a poster, a name and an optional Arabic
 * type badge, and opens a details screen when a card is tapped. onBindViewHolder reads the
 * ItemData at the position, requests the poster through Fresco, and picks the badge from the type
 * field. It then installs click and long-click listeners on the holder. The holder registers
 * itself once as both listeners on the card and forwards each event with its current adapter
 * position, so the listeners index itemList at event time.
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

class MyGroupListItemAdapter(private val context: Context, private val itemList: List<ItemData>) :
    RecyclerView.Adapter<MyGroupListItemAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.layout_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // ResizeOptions makes Fresco decode the poster at about 424 by 600 pixels rather than at
        // full size, which keeps memory per card bounded.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(itemList[position].image_url)).setResizeOptions(ResizeOptions(424, 600)).build()
        holder.draweeView.setImageRequest(imageRequest)
        holder.name.text = itemList[position].name
        // Only the exact strings Movie, ONA, OVA and Special show the badge. Any other type,
        // including null, hides the badge and clears its text. Both branches set visibility, so a
        // recycled card never keeps the previous item's label.
        if (itemList[position].type == "Movie") {
            holder.cardType.visibility = View.VISIBLE
            holder.type.text = "فيلم"
        } else {
            when (itemList[position].type) {
                "ONA" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أونا"
                }

                "OVA" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أوفا"
                }

                "Special" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "خاصة"
                }

                else -> {
                    holder.cardType.visibility = View.GONE
                    holder.type.text = ""
                }
            }
        }
        holder.setClick(object : IItemClickListener {
            override fun onItemClickListener(view: View, position: Int) {
                // The position here is the holder's position at click time. Movies open
                // DetailsMovieActivity, and every other type opens DetailsTV; both screens receive
                // the item's id as a string under "id".
                if (itemList[position].type == "Movie") {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", itemList[position].id.toString())
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, DetailsTV::class.java)
                    intent.putExtra("id", itemList[position].id.toString())
                    context.startActivity(intent)
                }
            }
        })
        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                // A long press shows the item's full name in a short toast.
                Toast.makeText(context, itemList[position].name, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView = view.findViewById(R.id.itemImage)
        val name: TextView = view.findViewById(R.id.tv_name_card_home)
        val type: TextView = view.findViewById(R.id.tv_type_home)
        val cardType: CardView = view.findViewById(R.id.card_type_home)
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so onClick does not also fire for the same
            // touch.
            return true
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        /**
         * Both listeners are attached to the whole card once, when the holder is created; each
         * bind only replaces the handlers they forward to.
         */
        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }
}
