/*
 * Adapts a mutable list of episodes for a RecyclerView, where any null entry shows as a loading
 * row instead of an episode card. Episode rows show title, episode label, a relative added time
 * and an image, and offer two buttons. One button opens the comments screen and the other records
 * a watched entry and then opens FetchUrl. Tapping the card opens DetailsTV, and a long press
 * shows a toast. A paging caller appends a null with addNullData, removes it with removeNull once
 * a page arrives, and then appends the page with addData.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Calendar

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.Episode
import org.syrovik.Models.WatchedEpisode
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.TimeAgo
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fetchUrl.FetchUrl
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import org.syrovik.viewModel.ViewModelEpisodeAdapterNew

/**
 * The context must be a FragmentActivity, because the view model is taken from its
 * ViewModelProvider during construction; any other Context throws ClassCastException here.
 */
class EpisodeCategoryAdapter(val context: Context, var listItems: MutableList<Any?>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for episode rows; it must differ from LOADING, since onCreateViewHolder picks the
     * layout by comparing against it.
     */
    var ITEM = 0
        private set
    val LOADING = 1
    /**
     * Activity-scoped view model, so every adapter built on the same activity shares one instance
     * for watched-episode inserts.
     */
    private val model: ViewModelEpisodeAdapterNew =
        ViewModelProvider(context as FragmentActivity)[ViewModelEpisodeAdapterNew::class.java]
    /**
     * Preferences file "save" opened in mode 0 (private); the watch button reads its
     * "switchEnableViews" flag on each tap.
     */
    val sharedPreferences: SharedPreferences? = context.getSharedPreferences("save", 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ITEM) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode_tow, parent, false)
            ItemViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(view)
        }

    // A null entry stands for the loading row
    override fun getItemViewType(position: Int): Int =
        if (listItems[position] != null) ITEM else LOADING

    override fun getItemCount(): Int = listItems.size

    /**
     * Null positions are skipped here; their LoadingViewHolder needs no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null) {
            val vh = holder as ItemViewHolder
            // The Episode is captured by the listeners below, so each click acts on the item bound
            // at this moment rather than looking it up again by position.
            val result = listItems[position] as Episode
            vh.setData(result)

            // When the Common.DISPLAY_DATA26 flag is false, both action buttons are hidden for
            // this row.
            if (!Common.DISPLAY_DATA26) {
                vh.fabCommentEpisode.visibility = View.GONE
                vh.fabWatchEpisode.visibility = View.GONE
            }

            vh.fabCommentEpisode.setOnClickListener {
                // Comments need both the global switch and the episode's own flag; otherwise only
                // a short toast is shown.
                if (Common.COMMENTS_ENABLED && result.commentsEnabled) {
                    val info = result.episode + " - " + result.title
                    // Comment thread key joins anime id and episode id with a dash, e.g. id 12 and
                    // idEpisode 3 give "12-3".
                    val idComments = result.id.toString() + "-" + result.idEpisode
                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 17)
                    intent.putExtra("idComments", idComments)
                    intent.putExtra("idAnime", result.id.toString())
                    intent.putExtra("type", "TV")
                    intent.putExtra("info", info)
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, "التعليقات مغلقة مؤقتاً", Toast.LENGTH_SHORT).show()
                }
            }

            vh.fabWatchEpisode.setOnClickListener {
                try {
                    // Views are recorded by default; they are skipped only when the preference is
                    // explicitly false or the preferences object is null.
                    val viewsEnabled = sharedPreferences != null && sharedPreferences.getBoolean("switchEnableViews", true)
                    if (viewsEnabled) {
                        // Watched key uses "+" rather than the dash used for comments, e.g.
                        // "12+3".
                        val models = WatchedEpisode(
                            result.id.toString() + "+" + result.idEpisode
                        )
                        model.watchesInsert(models)
                    }

                    val intent = Intent(context, FetchUrl::class.java)
                    intent.putExtra("name", result.title)
                    intent.putExtra("episode", result.episode)
                    intent.putExtra("type", "TV")
                    intent.putExtra("id", result.id.toString())
                    intent.putExtra("idEpisode", result.idEpisode)
                    intent.putExtra("image", result.image_v2)
                    intent.putExtra("countEpisode", result.idEpisode.toString())
                    context.startActivity(intent)

                } catch (e: Exception) {
                    // If anything in the try throws, such as the watched insert, the same FetchUrl
                    // launch is repeated here, so the episode still opens.
                    val intent = Intent(context, FetchUrl::class.java)
                    intent.putExtra("name", result.title)
                    intent.putExtra("episode", result.episode)
                    intent.putExtra("type", "TV")
                    intent.putExtra("id", result.id.toString())
                    intent.putExtra("idEpisode", result.idEpisode)
                    intent.putExtra("image", result.image_v2)
                    intent.putExtra("countEpisode", result.idEpisode.toString())
                    context.startActivity(intent)
                }

            }

            vh.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    val intent = Intent(context, DetailsTV::class.java)
                    intent.putExtra("id", result.id.toString())
                    context.startActivity(intent)

                }

            })

            vh.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, result.episode + " " + result.title, Toast.LENGTH_SHORT)
                        .show()
                }
            })
        }
    }

    /**
     * Appends the loading placeholder as the last row; with 5 items the null lands at index 5 and
     * that index is reported as inserted.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems!!.size - 1)
        } catch (e: Exception) {
        }
    }

    /**
     * Expects the loading null to be the last entry; after removal the size equals its old index,
     * e.g. 6 becomes 5 and index 5 is reported as removed.
     */
    fun removeNull() {
        try {
            listItems!!.removeAt(listItems!!.size - 1)
            notifyItemRemoved(listItems!!.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends a whole page and redraws every row; any exception is swallowed and leaves the list
     * as it was at that point.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems!!.addAll(integersList)
            notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * The holder registers itself as the row's click and long-click handler; setclick and
     * setLongclick must run before any tap, or the lateinit fields throw.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        var draweeView: SimpleDraweeView =
            itemView.findViewById<View>(R.id.itemImage_episode_tow) as SimpleDraweeView
        val title: TextView = itemView.findViewById(R.id.text_title_tow)
        val episode: TextView = itemView.findViewById(R.id.text_episode_tow)
        val time: TextView = itemView.findViewById(R.id.text_episode_time_tow)
        val fabCommentEpisode: FloatingActionButton =
            itemView.findViewById(R.id.fabCommentEpisodeTow)
        val fabWatchEpisode: FloatingActionButton =
            itemView.findViewById(R.id.fabWatchEpisodeTow)

        fun setData(result: Episode) {
            title.text = result.title
            episode.text = result.episode
            // Rows without an added time hide the time label rather than showing empty text.
            if (result.added_at == null) {
                time.visibility = View.GONE
            } else {
                time.visibility = View.VISIBLE
                val time1 = Calendar.getInstance()
                time1.timeInMillis = result.added_at!!.toDate().time
                // The Calendar round trip leaves the millisecond value unchanged, and TimeAgo
                // turns it into relative text.
                val timeago = TimeAgo().covertTimeToText(time1.time.time)
                time.text = timeago
            }
            // Images are decoded at about 600 by 400 pixels instead of full size.
            val resizeOptions = ResizeOptions(600, 400)
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(result.image_v2))
                .setResizeOptions(resizeOptions)
                .build()
            draweeView.setImageRequest(imageRequest)
        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        /**
         * bindingAdapterPosition is passed on, but the listeners set in onBindViewHolder ignore it
         * and use their captured Episode.
         */
        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            return true
        }

        init {
            itemView.setOnLongClickListener(this)
            itemView.setOnClickListener(this)
        }
    }

    class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw)
}
