/*
 * Shows a list of Character records as rows with an image and a name, where tapping a row opens
 * ActivityFragment and a long press shows the name in a toast. onCreateViewHolder inflates
 * character_more_item, and onBindViewHolder loads the image through a Fresco request and gives the
 * holder fresh click and long-click listeners. The holder passes its own view clicks to those
 * listeners along with its current adapter position. The listeners are kept per holder and
 * replaced on every bind, so a holder must be bound before its view can be clicked.
 */
package org.syrovik.AdaptersUser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.Character
import org.syrovik.R
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * itemList is only read by index, never changed, so getItemCount and every lookup follow whatever
 * list the caller passed in.
 */
class CharactersUserAdapter(
    private val context: Context,
    private val itemList: List<Character>
) : RecyclerView.Adapter<CharactersUserAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.character_more_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val imageUri = Uri.parse(itemList[position].image_url)
        // Fresco is asked to decode the image scaled down toward 424 by 600 pixels instead of at
        // full size.
        val resizeOptions = ResizeOptions(424, 600)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
            .setResizeOptions(resizeOptions)
            .build()
        holder.image.setImageRequest(imageRequest)
        holder.name.text = itemList[position].name
        // This layout also has a staff job line, and character rows always hide it.
        holder.CharacterJob.visibility = View.GONE

        holder.setClick(object : IItemClickListener {
            // This position comes from the holder's bindingAdapterPosition at click time and
            // shadows the bind-time position, so the row is looked up when it is tapped rather
            // than when it was bound.
            override fun onItemClickListener(view: View, position: Int) {
                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 21)
                // ActivityFragment receives the fixed selector 21 together with the character's
                // mal_id as a String and its name.
                intent.putExtra("mal_id", itemList[position].mal_id.toString())
                intent.putExtra("name", itemList[position].name)
                // start your next activity
                context.startActivity(intent)
            }
        })

        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                Toast.makeText(context, itemList[position].name, Toast.LENGTH_SHORT).show()
            }
        })
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener {
        var image: SimpleDraweeView = itemView.findViewById(R.id.characterMoreImage)
        val name: TextView = itemView.findViewById(R.id.tvCharacterMore)
        val CharacterJob: TextView = itemView.findViewById(R.id.tvStaffMore)

        /**
         * Both listeners are lateinit, so a click that reaches onClick or onLongClick before
         * setClick or setLongClick has run would throw UninitializedPropertyAccessException.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so no normal click is sent after it.
            return true
        }
    }

}
