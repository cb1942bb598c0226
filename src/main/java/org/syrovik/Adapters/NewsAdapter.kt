/*
 * Feeds a RecyclerView of news entries from a mutable list in which a null slot stands for the
 * loading row at the tail; getItemViewType and onCreateViewHolder both key on that null. While a
 * page is fetched, the caller appends a null with addNullData, removes it with removeNull, then
 * appends the page with addData, and that order keeps the placeholder last when it is removed.
 * Tapping a card opens ActivityFragment with extras chosen by whether the entry has a link.
 */
package org.syrovik.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.Calendar

import org.syrovik.Models.News
import org.syrovik.R
import org.syrovik.Utils.TimeAgo
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * listItems holds News objects or null; any other non-null type fails the cast in
 * onBindViewHolder.
 */
class NewsAdapter(val context: Context, var listItems:MutableList<Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val ITEM = 0
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM){
            val v = LayoutInflater.from(parent.context).inflate(R.layout.news_item,parent,false)
            NewsViewHolder(v)
        }else{
            val v = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout,parent,false)
            LoadingViewHolder(v)
        }

    }
    override fun getItemViewType(position: Int): Int {
        // Must agree with onBindViewHolder's null check, which casts the holder to NewsViewHolder
        // only for non-null entries.
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null){
            holder as NewsViewHolder
            val news = listItems[position] as News
            holder.title.text = news.title
            var time = ""
            if (news.added_at != null){
                val calendar = Calendar.getInstance()
                // The timestamp is copied into a Calendar and read back as the same epoch millis,
                // then handed to TimeAgo for display. When added_at is null, time stays empty and
                // the click later sends an empty added_at extra.
                calendar.timeInMillis = news.added_at!!.toDate().time
                time = TimeAgo().covertTimeToText(calendar.time.time)
                holder.time.text = time
            }
            val resizeOptions = ResizeOptions(424, 600)
            val request = ImageRequestBuilder.newBuilderWithSource(
                if (news.image_url1 == "null") Uri.parse(news.image_url) else Uri.parse(news.image_url1)
            )
                .setResizeOptions(resizeOptions).build()
            holder.image.setImageRequest(request)

            holder.itemView.setOnClickListener { view ->
                val intent = Intent(context, ActivityFragment::class.java)
                // A link of the literal text "null" sends fragment 26 with the full text, images
                // and videos; any other link sends fragment 32 with only the link and a single
                // image.
                if (news.link == "null"){
                    intent.putExtra("fragment",26)
                    intent.putExtra("id",news.id.toString())
                    intent.putExtra("title",news.title)
                    intent.putExtra("added_at",time)
                    intent.putExtra("text",news.text)
                    intent.putExtra("text2",news.text2)
                    intent.putExtra("commentsEnabled",news.commentsEnabled)
                    intent.putExtra("image_url",news.image_url)
                    intent.putExtra("image_url2",news.image_url2)
                    intent.putExtra("image_url3",news.image_url3)
                    intent.putExtra("image_url_centerCrop2",news.image_url_centerCrop2)
                    intent.putExtra("image_url_centerCrop3",news.image_url_centerCrop3)
                    intent.putExtra("youtube_url",news.youtube_url)
                    intent.putExtra("youtube_url2",news.youtube_url2)
                }else{
                    intent.putExtra("fragment", 32)
                    intent.putExtra("id", news.id.toString())
                    intent.putExtra("title", news.title)
                    intent.putExtra("link", news.link)
                    intent.putExtra("image", news.image_url)
                    intent.putExtra("commentsEnabled", news.commentsEnabled)
                }
                context.startActivity(intent)
            }
        }
    }
    // Add null to load indicator
    fun addNullData(){
        try {
            this.listItems.add(null)
            // The placeholder sits at the new last index, so size - 1 is the inserted position;
            // exceptions are swallowed.
            notifyItemInserted(listItems.size - 1)
        }catch (e:Exception){
        }
    }
    // Remove null to load indicator
    fun removeNull(){
        try {
            // Assumes the tail is the null placeholder; after removal the size equals the removed
            // index, e.g. 11 items become 10 and position 10 is reported. On an empty list
            // removeAt throws and the catch ignores it.
            this.listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        }catch (e:Exception){
        }
    }

    fun addData(integersList: ArrayList<Any>) {
        try {
            this.listItems.addAll(integersList)
            notifyDataSetChanged()
        }catch (e:Exception){
        }
    }
     inner class NewsViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<SimpleDraweeView>(R.id.imageNewsItem)
        val title = view.findViewById<TextView>(R.id.titleNewsItem)
        val time = view.findViewById<TextView>(R.id.timeNewsItem)

    }

     class LoadingViewHolder (viw: View) : RecyclerView.ViewHolder(viw)
}
