/*
 * Shows a list of related titles either as grid cards or as list rows. isGrid chooses the kind
 * when holders are created and again when they are bound. The two holder classes behave the same
 * and differ only in the view ids they look up: the grid one uses the same card layout as the
 * search results, and the list one uses a separate item layout. Binding loads a resized cover,
 * sets a type badge and the title, and installs fresh tap and long-press handlers. A tap opens
 * movie or TV details with the id as a string extra, and a long press toasts the title.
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
 * The adapter is typed on the base ViewHolder so it can return either holder class. isGrid is a
 * public var read by both onCreateViewHolder and onBindViewHolder, so the cast in binding assumes
 * it still has the value it had when the holder was created.
 */
class SimilarAdapter(private val context: Context, private val itemList: List<ItemData>, var isGrid: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * List-row holder: looks up views in layout_item by their *_home ids and forwards clicks and
     * long clicks, with the position at event time, to the handlers set during bind.
     */
    inner class MySimilarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView
         val name: TextView
         val type: TextView
        /**
         * Assigned by setClick on every bind; it must be set before the row is tapped, since an
         * unassigned lateinit throws when read.
         */
        lateinit var iItemClickListener: IItemClickListener
         val cardType: CardView
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            draweeView = itemView.findViewById(R.id.itemImage)

            name = itemView.findViewById(R.id.tv_name_card_home)
            type = itemView.findViewById(R.id.tv_type_home)


            cardType = itemView.findViewById(R.id.card_type_home)

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        fun setClick(iItemClickListener: IItemClickListener)
        {
            this.iItemClickListener = iItemClickListener
        }


        fun setLongClick(iItemLongClickListener: IItemLongClickListener)
        {
            this.iItemLongClickListener = iItemLongClickListener;
        }
        /**
         * Passes the position current at tap time, not the position from the last bind.
         */
        override fun onClick(v: View) {
            this.iItemClickListener.onItemClickListener(v,bindingAdapterPosition)
        }

        /**
         * Returning true marks the long press as handled, so no click follows it.
         */
        override fun onLongClick(v: View): Boolean {
            this.iItemLongClickListener.onItemLongClickListener(v,bindingAdapterPosition)
            return true
        }
    }
    /**
     * Grid-card holder: the same behavior as MySimilarViewHolder, but it reads the ids of
     * layuout_item_card, the layout SearchAdapter also inflates.
     */
    inner class MySimilarGridViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView
        val name: TextView
        val type: TextView
        lateinit var iItemClickListener: IItemClickListener
        val cardType: CardView
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            draweeView = itemView.findViewById(R.id.imageMovie)
            name = itemView.findViewById(R.id.tv_name_card)
            type = itemView.findViewById(R.id.tv_type)
            cardType = itemView.findViewById(R.id.card_type)

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        fun setClick(iItemClickListener: IItemClickListener)
        {
            this.iItemClickListener = iItemClickListener
        }


        fun setLongClick(iItemLongClickListener: IItemLongClickListener)
        {
            this.iItemLongClickListener = iItemLongClickListener;
        }
        override fun onClick(v: View) {
            this.iItemClickListener.onItemClickListener(v,bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            this.iItemLongClickListener.onItemLongClickListener(v,bindingAdapterPosition)
            return true
        }
    }

    /**
     * viewType is ignored; the holder class depends only on isGrid at creation time, so every
     * holder is the same kind while isGrid stays unchanged.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(isGrid){
            return MySimilarGridViewHolder(LayoutInflater.from(context).inflate(R.layout.layuout_item_card,parent,false))
        }
        return MySimilarViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item,parent,false))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Nothing here is wrapped in a try, so an exception while reading the item or building the
     * request leaves the bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(isGrid){
            // This cast succeeds only if isGrid had the same value when this holder was created.
            val mHolder = holder as MySimilarGridViewHolder
            // The cover is decoded at about 424x600 pixels, the same target the search cards use.
            val resizeOptions = ResizeOptions(424,600)

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(itemList[position].image_url))
                .setResizeOptions(resizeOptions)
                .build()

            mHolder.draweeView.setImageRequest(request)
            // "Movie" is checked before the when, and the other three known types get their own
            // labels. Example: a type of "TV" reaches else, so the badge is hidden and its text is
            // empty.
            if (itemList[position].type == "Movie") {
                mHolder.cardType.visibility = View.VISIBLE
                mHolder.type.text = "فيلم"
            } else {
                when (itemList[position].type) {
                    "Special" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "خاصة"
                    }
                    "OVA" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "أوفا"
                    }
                    "ONA" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "أونا"
                    }
                    else -> {
                        // Hiding and clearing the badge for unknown types stops a recycled holder
                        // from showing the previous item's badge.
                        mHolder.cardType.visibility = View.GONE
                        mHolder.type.text = ""
                    }
                }
            }


            mHolder.name.text = itemList[position].name


            // The handler is replaced on every bind and reads the position handed over at tap
            // time.
            mHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {

                    // Only the exact string "Movie" opens DetailsMovieActivity; every other type,
                    // including "Special", "OVA" and "ONA", opens DetailsTV. The id is sent as a
                    // string under "id".
                    if (itemList[position].type == "Movie") {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id",itemList[position].id.toString())
                        context.startActivity(intent)
                    } else {
                        val intent = Intent(context, DetailsTV::class.java)
                        intent.putExtra("id",itemList[position].id.toString())
                        context.startActivity(intent)
                    }
                }
            })

            mHolder.setLongClick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    // Shows the title for the long toast duration.
                    Toast.makeText(context, itemList[position].name, Toast.LENGTH_LONG).show()
                }
            })
        }else {
            // The list branch repeats the grid branch step for step on the list holder's views, so
            // a change to badges or navigation has to be made in both branches.
            val mHolder = holder as MySimilarViewHolder
            val resizeOptions = ResizeOptions(424,600)

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(itemList[position].image_url))
                .setResizeOptions(resizeOptions)
                .build()

            mHolder.draweeView.setImageRequest(request)
            // The same badge rules as the grid branch apply.
            if (itemList[position].type == "Movie") {
                mHolder.cardType.visibility = View.VISIBLE
                mHolder.type.text = "فيلم"
            } else {
                when (itemList[position].type) {
                    "Special" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "خاصة"
                    }
                    "OVA" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "أوفا"
                    }
                    "ONA" -> {
                        mHolder.cardType.visibility = View.VISIBLE
                        mHolder.type.text = "أونا"
                    }
                    else -> {
                        mHolder.cardType.visibility = View.GONE
                        mHolder.type.text = ""
                    }
                }
            }


            mHolder.name.text = itemList[position].name


            // The list rows use the same "Movie"-or-TV routing and the same "id" extra as the grid
            // cards.
            mHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {

                    if (itemList[position].type == "Movie") {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id",itemList[position].id.toString())
                        context.startActivity(intent)
                    } else {
                        val intent = Intent(context, DetailsTV::class.java)
                        intent.putExtra("id",itemList[position].id.toString())
                        context.startActivity(intent)
                    }
                }
            })

            // A long press shows the title for the long toast duration, as in the grid branch.
            mHolder.setLongClick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, itemList[position].name, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
