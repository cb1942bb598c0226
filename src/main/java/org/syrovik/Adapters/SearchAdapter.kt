/*
 * Binds a list of search results into cards in a RecyclerView. Each card shows a resized cover
 * image, the title and, for a few known type values, a small type badge. Row views are inflated
 * once per holder and reused. Every bind replaces the holder's click and long-click handlers so
 * they read the current list. A tap opens the movie or TV details screen with the item id as a
 * string extra, and a long press shows the title in a short toast.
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
import org.syrovik.Models.ItemDataSearch
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

/**
 * context is used both to inflate rows and to start activities, so it must be able to launch an
 * activity; getItemCount follows the size of items.
 */
class SearchAdapter(private val context: Context, private val items : List<ItemDataSearch>) : RecyclerView.Adapter<SearchAdapter.viewHolder>() {

    /**
     * The holder registers itself as the row's click and long-click listener in init, then
     * forwards each event with its bindingAdapterPosition to whichever handler onBindViewHolder
     * last stored.
     */
    inner class viewHolder( view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        var draweeView: SimpleDraweeView

        /**
         * Assigned through setClick on every bind; it must be set before the row can be tapped,
         * because reading an unassigned lateinit property throws.
         */
        lateinit var iItemClickListener : IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val name: TextView
        val type: TextView

        val cardType: CardView

        init {
             draweeView = view.findViewById(R.id.imageMovie)
            name = view.findViewById(R.id.tv_name_card)
            type = view.findViewById(R.id.tv_type)

            cardType = view.findViewById(R.id.card_type)

            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }
        fun setClick(iItemClickListener: IItemClickListener){
            this.iItemClickListener = iItemClickListener
        }
        fun setLongclick(iItemLongClickListener : IItemLongClickListener){
            this.iItemLongClickListener = iItemLongClickListener
        }
        /**
         * The position is read when the tap happens rather than captured at bind time, so it
         * follows later moves of the row.
         */
        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!,bindingAdapterPosition)
        }

        /**
         * Returning true marks the long press as consumed, so a normal click does not also fire
         * when the finger lifts.
         */
        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!,bindingAdapterPosition)
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout params in the XML are resolved.
        val view  = LayoutInflater.from(context).inflate(R.layout.layuout_item_card,parent,false)
        return viewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size;
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {


        // Any exception while building the image request or filling the texts is swallowed, so the
        // listener wiring below still runs for this row.
        try {
            // Asks the image pipeline to decode the cover at about 424x600 pixels instead of at
            // full resolution.
            val resizeOptions = ResizeOptions(424,600)

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(items[position].image_url))
                .setResizeOptions(resizeOptions)
                .build()

            holder.draweeView.setImageRequest(request)

            // Show a localized badge for the item type
            when (items[position].type) {
                "Movie" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "فيلم"
                }
                "Special" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "خاصة"
                }
                "OVA" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أوفا"
                }
                "ONA" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أونا"
                }
                else -> {
                    // Any other type value hides the badge and clears its text, so a recycled card
                    // does not keep the previous item's badge.
                    holder.cardType.visibility = View.GONE
                    holder.type.text = ""
                }
            }

            holder.name.text = items[position].name
        }catch(e:Exception){
            // binding errors are ignored
        }

        // A new handler is made on every bind; it captures the list, not the position, and uses
        // the position the holder passes at tap time.
        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                try {
                    Log.d("searchAdapter", "${items[position].id}")
                // Example: type "Movie" opens DetailsMovieActivity, while "Special", "OVA", "ONA"
                // or any other value opens DetailsTV; in every case the id travels as its string
                // form under the key "id".
                if (items[position].type == "Movie") {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id",items[position].id.toString())
                    context.startActivity(intent)
                }
                else if (items[position].type == "فيلم") {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id",items[position].id.toString())
                    context.startActivity(intent)
                }
                    else {
                    val intent = Intent(context, DetailsTV::class.java)
                    intent.putExtra("id",items[position].id.toString())
                    context.startActivity(intent)
                }
                }
                catch (e : Exception){
                    // Exceptions from looking up the item or starting the activity are only logged
                    // with their message.
                    Log.d("searchAdapter", "error : ${e.message}")

                }
            }
        } )
        holder.setLongclick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {
                // Shows the title for the short toast duration.
                Toast.makeText(context ,items[position].name,Toast.LENGTH_SHORT).show()
            }

        })
    }
}
