/*
 * Shows a fixed list of ItemData as cards in a RecyclerView, with no loading rows and no way to
 * change the list after construction. onCreateViewHolder inflates one card layout.
 * onBindViewHolder loads the image with Fresco, sets the name, shows a type badge for Special, ONA
 * and OVA, and installs tap and long-press callbacks. MyViewHolder receives the clicks and
 * forwards them with its current bindingAdapterPosition, which the callbacks use to index itemList
 * at click time.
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
import org.syrovik.ui.details.DetailsTV

class WeeksAdapter(
    private val context: Context,
    private val itemList: List<ItemData>
) : RecyclerView.Adapter<WeeksAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflated with the adapter's context rather than parent.context. attachToRoot is false
        // because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Requests a decode scaled toward 424 by 600 pixels, the same size TVShowAdapter uses, so
        // bitmaps stay small.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(itemList[position].image_url))
        request.setResizeOptions(ResizeOptions(424, 600))
        holder.draweeView.setImageRequest(request.build())

        holder.name.setText(itemList[position].name)
        // Only these three types show the badge. Every other value hides it and blanks the text,
        // which clears whatever a recycled holder showed before.
        when (itemList[position].type) {
            "Special" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "خاصة"
            }
            "ONA" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "أونا"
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

        // Unlike TVShowAdapter, this callback looks up the item by the position passed at click
        // time, so it follows the row's current adapter position rather than the one at bind time.
        holder.setClick(object : IItemClickListener {
            override fun onItemClickListener(view: View, position: Int) {
                val intent = Intent(context, DetailsTV::class.java)
                intent.putExtra("id", itemList[position].id.toString())
                context.startActivity(intent)
            }
        })

        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                // Shows the name for LENGTH_LONG, a longer toast than the short one TVShowAdapter
                // uses.
                Toast.makeText(context, itemList[position].name, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Registers itself as both listeners once, at creation; the callbacks it forwards to are
     * swapped on each bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var draweeView: SimpleDraweeView = view.findViewById(R.id.itemImage)
        val name: TextView = view.findViewById(R.id.tv_name_card_home)
        val type: TextView = view.findViewById(R.id.tv_type_home)
        val cardType: CardView = view.findViewById(R.id.card_type_home)

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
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
            // Returning true marks the long press as handled, so no click follows it.
            return true
        }
    }
}
