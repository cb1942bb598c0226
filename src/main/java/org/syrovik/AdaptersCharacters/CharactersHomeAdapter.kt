/*
 * Binds a list of Character items to rows in a RecyclerView that show a circular image and a name.
 * onCreateViewHolder inflates the row layout. onBindViewHolder sets the name, loads the picture
 * through Picasso with a fallback, tints the border from the item's color, and attaches fresh
 * click listeners to the holder. The holder registers itself as the row's click and long-click
 * handler and forwards each event to whichever listener the last bind stored, so a bind must come
 * before any tap.
 */
package org.syrovik.AdaptersCharacters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.Character
import org.syrovik.R
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class CharactersHomeAdapter(
    private val context : Context,
    private val itemList : List<Character>
) : RecyclerView.Adapter<CharactersHomeAdapter.MyCharactersHomeViewHolder>() {

    val TAG = "charactersHomeAdapter"

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyCharactersHomeViewHolder {

        // Passing attachToRoot false lets RecyclerView add the row itself while the parent's
        // layout params still apply.
        val view = LayoutInflater.from(context).inflate(R.layout.character_home_item , parent , false)

        return MyCharactersHomeViewHolder(view)
    }

    inner class MyCharactersHomeViewHolder(view : View) : RecyclerView.ViewHolder(view) , View.OnClickListener , View.OnLongClickListener{

        var image = view.findViewById<CircleImageView>(R.id.characterHomeImage)
        val name = view.findViewById<TextView>(R.id.tvCharacterHomeName)

        /**
         * Both listeners are reassigned on every bind, so a recycled holder always calls back for
         * the item it currently shows.
         */
        lateinit var iItemClickListener : IItemClickListener
        lateinit var iItemLongClickListener : IItemLongClickListener

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener){
            this.iItemClickListener =iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener){
            this.iItemLongClickListener =iItemLongClickListener
        }

        override fun onClick(view: View?) {
            // bindingAdapterPosition gives the holder's current position in this adapter, not the
            // position it had when it was bound.
            iItemClickListener.onItemClickListener(view!! , bindingAdapterPosition)
        }

        override fun onLongClick(view: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(view!! , bindingAdapterPosition)
            // Returning true consumes the long press, so no ordinary click follows it.
            return true
        }


    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyCharactersHomeViewHolder, position: Int) {
        val result = itemList[position]

        holder.name.text = result.name

        // Any URL containing .gif anywhere, such as one ending in .gif?x, gets the local user
        // drawable instead of the remote image.
        if (result.image_url.contains(".gif")){
            Picasso.get()
                .load(R.drawable.user)
                .error(R.drawable.user)
                .into(holder.image)
        }else{
            // An empty color string leaves the border as it is. A value that Color.parseColor
            // rejects, such as an unknown color name, is ignored without any message.
            if (result.color != ""){
                try {
                    holder.image.borderColor = Color.parseColor(result.color)
                }catch (_ : Exception){}
            }
            try {
                // Drops the query string, so a.jpg?s=1 becomes a.jpg. A URL without a ? is kept
                // whole.
                val image = result.image_url.split("?")[0]

                Picasso.get()
                    .load(image)
                    .error(R.drawable.user)
                    .into(holder.image)
            }catch (error : Exception){
                // The fallback loads the unmodified URL and still shows the user drawable if that
                // load fails.
                Log.d(TAG, "error:${error.message}")
                Picasso.get()
                    .load(result.image_url)
                    .error(R.drawable.user)
                    .into(holder.image)
            }
        }


        // The listener captures this position's item. The intent carries that item's mal_id as a
        // String and its name, with 21 under the fragment key for ActivityFragment.
        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                val intent = Intent(context , ActivityFragment::class.java)
                intent.putExtra("fragment" , 21)
                intent.putExtra("mal_id" , result.mal_id.toString())
                intent.putExtra("name" , result.name)
                context.startActivity(intent)
            }
        })

        holder.setLongClick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {
                // A long press only shows the character's name briefly and does not navigate.
                Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
            }
        })

    }
}
