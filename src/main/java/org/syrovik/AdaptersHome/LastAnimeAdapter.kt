/*
 * Adapts a fixed list of ItemData into cards, each showing an image, a name and, for some types, a
 * small type badge. onBindViewHolder fills the views and installs click listeners on the holder. A
 * tap opens DetailsMovieActivity for "Movie" items and DetailsTV for all others, passing the item
 * id as a string. A long press toasts the item name.
 */
package org.syrovik.AdaptersHome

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
 * itemList is read but never changed here, so getItemCount only follows whatever list was passed
 * in.
 */
class LastAnimeAdapter(private val context: Context, private val itemList: List<ItemData>) :
    RecyclerView.Adapter<LastAnimeAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Image and name share one try block, so an exception while building the image request
        // also leaves the name text unset for that row.
        try {
            val imageUrl = itemList[position].image_url
            val uri = Uri.parse(imageUrl)
            // Decodes the image at 424 wide by 600 high.
            val resizeOptions = ResizeOptions(424, 600)
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build()
            holder.draweeView.setImageRequest(imageRequest)
            holder.name.text = itemList[position].name
        } catch (ignored: Exception) {
        }

        // Only "ONA", "Special" and "OVA" get a visible badge with a local label. The else branch
        // hides and clears the badge, so a recycled holder never keeps the badge text from an
        // earlier item.
        when (itemList[position].type) {
            "ONA" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "أونا"
            }

            "Special" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "خاصة"
            }

            "OVA" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "أوفا"
            }

            else -> {
                holder.cardType.visibility = View.GONE
                holder.type.text = ""
            }
        }

        holder.setClick(object : IItemClickListener {
            // The position here is the listener's parameter, which comes from
            // bindingAdapterPosition at tap time; it is not the position from onBindViewHolder.
            override fun onItemClickListener(view: View, position: Int) {
                // The match is exact and case-sensitive; any other type, including null, opens
                // DetailsTV.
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

        holder.setLongClick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {
                Toast.makeText(
                    context,
                    itemList[position].name,
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Each holder handles its own clicks and forwards them to listeners replaced on every bind.
     * The lateinit listener fields must be set before the first tap, or they throw.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        var draweeView: SimpleDraweeView = itemView.findViewById(R.id.itemImage)
        val name: TextView = itemView.findViewById(R.id.tv_name_card_home)
        val type: TextView = itemView.findViewById(R.id.tv_type_home)
        val cardType: CardView = itemView.findViewById(R.id.card_type_home)
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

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
            // Returning true consumes the long press, so a normal click is not also triggered.
            return true
        }
    }

}
