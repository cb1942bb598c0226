/*
 * Shows a horizontal list of recently watched titles, each with a poster, an episode label and a
 * progress bar for how far playback got. onBindViewHolder fills a MyViewHolder from one LastViews
 * entry and attaches fresh click and long-click listeners that capture that entry. The holder
 * sends taps on the whole row to those listeners. The separate details label always opens a
 * details screen. A row tap on a series with a known episode jumps straight to FetchUrl instead.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.Serializable
import java.util.concurrent.TimeUnit

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.LastViews
import org.syrovik.R
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fetchUrl.FetchUrl

class ResumeWatchingAdapter(
    val context: Context,
    private val itemList: List<LastViews>
) : RecyclerView.Adapter<ResumeWatchingAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params, while
        // RecyclerView still decides when to attach it.
        val view =
            LayoutInflater.from(context).inflate(R.layout.last_view_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val item = itemList[position]
            val imageUri = Uri.parse(item.image_url)

            // A fixed decode size lets Fresco downsample large posters before caching them, so
            // memory per row stays bounded whatever the source resolution.
            val resizeOptions = ResizeOptions(424, 600);
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setResizeOptions(resizeOptions)
                .build()
            holder.draweeView.setImageRequest(imageRequest)

            // Movies have no episode, so a fixed label replaces the episode text; every other type
            // shows item.episode as given.
            if (item.type == "Movie") holder.name.text = "فيلم"
            else holder.name.text = item.episode
            // Both values must be positive for a real ratio; otherwise, a missing one included,
            // the else branch draws a fixed placeholder bar.
            if ((item.contentDuration ?: 0) > 0 && (item.playbackPosition ?: 0) > 0) {
                // Both are cut down to whole minutes. For example, a duration of 1,500,000 ms
                // gives max 25 and a position of 600,000 ms gives progress 10. Any position under
                // 60,000 ms shows as 0.
                val minutes =
                    TimeUnit.MILLISECONDS.toMinutes(item.contentDuration!!)
                val minutesOffset =
                    TimeUnit.MILLISECONDS.toMinutes(item.playbackPosition!!)
                holder.progressBar.max = minutes.toInt()
                holder.progressBar.progress = minutesOffset.toInt()
            } else {
                // The placeholder fills 10 of 100, so the bar still shows a small sliver.
                holder.progressBar.max = 100
                holder.progressBar.progress = 10
            }

            // This label always leads to the details page, even for a series with a saved episode;
            // only the row tap resumes playback.
            holder.tvDetailsLastView.setOnClickListener {
                if (item.type == "Movie") {
                    val intent = Intent(this.context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", item.id.toString())
                    this.context.startActivity(intent)
                } else {
                    val intent = Intent(this.context, DetailsTV::class.java)
                    intent.putExtra("id", item.id.toString())
                    this.context.startActivity(intent)
                }
            }
            // The listener is replaced on every bind, so a recycled holder acts on its current
            // item and not on one it showed before.
            holder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    if (item.type == "Movie") {
                        val intent = Intent(this@ResumeWatchingAdapter.context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", item.id.toString())
                        this@ResumeWatchingAdapter.context.startActivity(intent)
                    } else {
                        // A positive idEpisode means a specific episode can be resumed, so its
                        // name, type, ids, poster and episode count go to FetchUrl. Otherwise the
                        // user lands on the series details.
                        if ((item.idEpisode ?: 0) > 0) {
                            val intent = Intent(this@ResumeWatchingAdapter.context, FetchUrl::class.java)
                            intent.putExtra("name", item.name)
                            intent.putExtra("episode", item.episode)
                            intent.putExtra("type", item.type)
                            intent.putExtra("id", item.id.toString())
                            // The cast makes Kotlin pick the Serializable overload of putExtra for
                            // this nullable boxed value.
                            intent.putExtra("idEpisode", item.idEpisode as Serializable?)
                            intent.putExtra("image", item.image_url)
                            intent.putExtra("countEpisode", item.countEpisode)
                            this@ResumeWatchingAdapter.context.startActivity(intent)
                        } else {
                            val intent = Intent(this@ResumeWatchingAdapter.context, DetailsTV::class.java)
                            intent.putExtra("id", item.id.toString())
                            this@ResumeWatchingAdapter.context.startActivity(intent)
                        }
                    }
                }
            })
            holder.setLongClick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, i: Int) {
                    // A long press only shows the title as a short toast; it starts no screen.
                    Toast.makeText(
                        this@ResumeWatchingAdapter.context,
                        item.name,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * A holder for one row that sends taps on the root view to the listener interfaces the adapter
     * sets during binding.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        /**
         * These must be assigned through setClick and setLongClick before any tap.
         * onBindViewHolder does that each time it binds a row.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var draweeView: SimpleDraweeView
        val name: TextView
        val progressBar: ProgressBar
        val tvDetailsLastView : TextView

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            // The position is passed on, but the adapter's listeners use the item they captured
            // rather than this index.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            return true
        }

        init {
            draweeView = view.findViewById<View>(R.id.itemImage) as SimpleDraweeView
            name = view.findViewById(R.id.tv_episode_home)
            progressBar = view.findViewById(R.id.progress_bar_last_view)
            tvDetailsLastView = view.findViewById(R.id.tvDetailsLastView)
            // Listeners go on the root view, so a tap anywhere in the row except
            // tvDetailsLastView, which has its own listener, reaches onClick.
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }
}
