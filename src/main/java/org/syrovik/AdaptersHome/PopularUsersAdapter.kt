/*
 * Binds User records to profile cards, each with a circular picture and a cropped background
 * image. Tapping a card opens a user screen, and a long press shows the name in a toast. Glide
 * loads both images at 150x150. The background uses the profile cover when one is set and falls
 * back to the profile picture otherwise. Each bind sets the click handlers through the holder's
 * listener fields, so a recycled holder acts on the user it currently shows.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.User
import org.syrovik.R
import org.syrovik.glide.GlideApp
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class PopularUsersAdapter(private val context: Context, private val itemList: List<User>) :
    RecyclerView.Adapter<PopularUsersAdapter.PopularUsersViewHolder>() {

    val TAG = "popularUsersAdapter"

    /**
     * The holder passes taps and long presses on the whole item view to listeners assigned in
     * onBindViewHolder.
     */
    inner class PopularUsersViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        var image: CircleImageView
        val name: TextView
        val backgrounImage: ImageView

        /**
         * These lateinit listeners are always set during bind, before the item can receive a
         * touch.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }


        override fun onClick(v: View) {
            // The position may be NO_POSITION during removal. The bound listener ignores it and
            // uses the captured User instead.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so no click is also delivered.
            return true
        }

        init {
            image = view.findViewById(R.id.PopularUserImage)
            name = view.findViewById(R.id.PopularUserImageName)
            backgrounImage = view.findViewById(R.id.userBackgroundImage)

            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopularUsersViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.popular_user_item, parent, false)
        return PopularUsersViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: PopularUsersViewHolder, position: Int) {
        val result = itemList[position]

        holder.name.text = result.name

        // The profile picture is decoded at 150x150 and center-cropped. If the load fails, the
        // user drawable is shown.
        GlideApp
            .with(context)
            .load(result.profile_picture)
            .override(150, 150)
            .centerCrop()
            .error(R.drawable.user)
            .into(holder.image)

        // Without a cover image, the profile picture is used as the background
        if (result.profile_cover == "") {
            // The fallback background reuses the same picture URL at the same 150x150 size.
            GlideApp.with(context)
                .load(result.profile_picture)
                .override(150, 150)
                .centerCrop()
                .into(holder.backgrounImage)

        } else {
            // With a cover set, the background is the cover, decoded at the same small size and
            // center-cropped.
            GlideApp.with(context)
                .load(result.profile_cover)
                .override(150, 150)
                .centerCrop()
                .into(holder.backgrounImage)
        }

        // The tap opens ActivityFragment with fragment selector 22 and passes the user's uid and
        // name.
        holder.setClick(object : IItemClickListener {
            override fun onItemClickListener(view: View, position: Int) {
                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 22)
                intent.putExtra("uid", result.uid)
                intent.putExtra("name", result.name)
                context.startActivity(intent)
            }
        })
        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                // The long press toast shows only the user's name.
                Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
            }
        })
    }

}
