/*
 * The slides of the home screen: one wide poster per title with its name; a tap opens the title's
 * details screen (DetailsMovieActivity for a movie, DetailsTV otherwise) with its id.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

/**
 * Keeps a reference to the caller's list rather than a copy, and reads it at every count and bind,
 * so a change to that list shows only once its owner calls a notify method.
 */
class MyImageGroupAdapter(private val context: Context, private val itemList: MutableList<ItemData>) :
    RecyclerView.Adapter<MyImageGroupAdapter.SlideViewHolder>() {

    /**
     * Looks up the poster and the name once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    class SlideViewHolder(val view: android.view.View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.itemImage)
        val name: TextView = view.findViewById(R.id.tv_name_card_home)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
        // Full width is forced here whatever layout_item declares, so each slide spans the
        // RecyclerView. Inflating with the parent gives the view layout params, so this line has
        // params to change.
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return SlideViewHolder(view)
    }

    override fun getItemCount() = itemList.size

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val item = itemList[position]
        holder.image.setImageURI(Uri.parse(item.image_url), context)
        holder.name.text = item.name
        holder.view.setOnClickListener {
            // Only a type of exactly "Movie" opens the movie screen; any other type, null
            // included, opens DetailsTV.
            val screen = if (item.type == "Movie") DetailsMovieActivity::class.java else DetailsTV::class.java
            // The Long id goes as a String extra; for example, id 42 is sent as "42".
            context.startActivity(Intent(context, screen).putExtra("id", item.id.toString()))
        }
    }
}
