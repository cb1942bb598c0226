/*
 * Binds a list of Episode records to episode cards that show a resized cover image, the title, an
 * episode label and a relative time text. The adapter needs a context that is an Activity and also
 * a FragmentActivity: it casts the context to read the window width and to get a
 * ViewModelEpisodeAdapterNew scoped to that activity. Each bind installs that item's handlers.
 * Tapping the card opens DetailsTV, a long press shows a toast, the comment button opens
 * ActivityFragment, and the watch button can record a WatchedEpisode before it launches FetchUrl.
 */
package org.syrovik.AdaptersHome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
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

class LastEpisodeAdapter(
    private val context: Context,
    private val itemList: List<Episode>
) : RecyclerView.Adapter<LastEpisodeAdapter.MyViewHolder>() {

    /**
     * Private preferences file "save". Its "switchEnableViews" flag, which defaults to true,
     * decides whether the watch button records the episode.
     */
    val sharedPreferences: SharedPreferences? = context.getSharedPreferences("save", Context.MODE_PRIVATE)
    /**
     * The ViewModel is scoped to the hosting activity, so every adapter in that activity shares
     * one instance. The cast throws ClassCastException if the context is not a FragmentActivity.
     */
    private val model: ViewModelEpisodeAdapterNew = ViewModelProvider(context as FragmentActivity)[ViewModelEpisodeAdapterNew::class.java]

    /**
     * The holder listens on the whole item view and passes clicks to listeners that
     * onBindViewHolder sets for each item.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        var draweeView: SimpleDraweeView
        var title: TextView
        var episode: TextView
        val time: TextView
        val fabCommentEpisode: FloatingActionButton
        val fabWatchEpisode: FloatingActionButton
        val card: CardView

        /**
         * Both listeners are assigned in onBindViewHolder. Reading a lateinit property before it
         * is assigned throws, so binding must happen before the view can be tapped.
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
            // bindingAdapterPosition can be NO_POSITION (-1) while an item is being removed. The
            // installed listeners ignore the position and act on the Episode captured at bind
            // time.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so onClick does not also fire.
            return true
        }

        init {
            draweeView = view.findViewById(R.id.itemImage_episode)
            title = view.findViewById(R.id.text_title_episode)
            episode = view.findViewById(R.id.text_number_episode)
            time = view.findViewById(R.id.text_episode_time)
            fabCommentEpisode = view.findViewById(R.id.fabCommentEpisode)
            fabWatchEpisode = view.findViewById(R.id.fabWatchEpisode)
            card = view.findViewById(R.id.cardViewEpisodeItem)

            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_item_episode, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Each bind recomputes the card width, loads the image, fills the texts and replaces every
     * click handler, so a recycled holder acts on the episode it now shows.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val result = itemList[position]
        val windowWidth: Int

        val displayMetrics = DisplayMetrics()
        // API 30 and newer read currentWindowMetrics. Older versions fall back to the default
        // display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowWidth = (context as Activity).windowManager.currentWindowMetrics.bounds.width()
        } else {
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            windowWidth = displayMetrics.widthPixels
        }

        // The card takes five sixths of the window width. For example, a 1080 px window gives w =
        // 180 and a card width of 900 px.
        if (windowWidth > 0) {
            val param = holder.card.layoutParams
            val w = windowWidth / 6
            Log.d("lastEpisodeAdapter", w.toString())
            param.width = windowWidth - w
            holder.card.layoutParams = param
        }

        // When Common.DISPLAY_DATA26 is false, both floating buttons are hidden.
        if (!Common.DISPLAY_DATA26){
            holder.fabCommentEpisode.visibility = View.GONE
            holder.fabWatchEpisode.visibility = View.GONE
        }

        // Fresco decodes the image downsampled toward 600x400, whatever the size of the source.
        val imageRequestWidth = 600
        val imageRequestHeight = 400
        val resizeOption = ResizeOptions(imageRequestWidth, imageRequestHeight)

        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_v2))
            .setResizeOptions(resizeOption)
            .build()

        holder.draweeView.setImageRequest(request)
        holder.title.text = result.title
        holder.episode.text = result.episode

        // If there is no timestamp, the time label is hidden. Otherwise TimeAgo turns the epoch
        // milliseconds of added_at into relative text.
        if (result.added_at == null) {
            holder.time.visibility = View.GONE
        } else {
            holder.time.visibility = View.VISIBLE
            val cal = Calendar.getInstance()
            // The Calendar is set and then read back, so the milliseconds passed to TimeAgo are
            // the same as added_at's own time.
            cal.timeInMillis = result.added_at!!.toDate().time

            val timeA = TimeAgo()
            val timeD = timeA.covertTimeToText(cal.time.time)
            holder.time.text = timeD
        }
        // Episodes with comments disabled get the "off" icon here, the others the comment icon. The
        // button still takes taps, and the listener below handles them.
        if (!result.commentsEnabled) {
            holder.fabCommentEpisode.setImageDrawable(context.resources.getDrawable(R.drawable.ic_comment_off, null))
        } else {
            holder.fabCommentEpisode.setImageDrawable(context.resources.getDrawable(R.drawable.ic_comment_16, null))
        }


        holder.fabCommentEpisode.setOnClickListener {
            // Comments open only when the global switch and the episode both allow them; otherwise
            // a short toast appears. The fragment selector is 17, and the comment key is
            // "<id>-<idEpisode>", so id 12 with idEpisode 3 gives "12-3".
            if (Common.COMMENTS_ENABLED && result.commentsEnabled) {
                val info = "" + result.episode + " - " + result.title
                val idComments: String = "" + result.id + "-" + result.idEpisode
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

        holder.fabWatchEpisode.setOnClickListener {
            // Recording the watch runs inside try. If the preferences or the ViewModel throw, the
            // catch block still launches FetchUrl with the same extras.
            try {
                if (sharedPreferences != null) {
                    if (sharedPreferences.getBoolean("switchEnableViews", true)) {
                        // The watch key joins the anime id and the episode id with "+", for
                        // example "12+3".
                        model.watchesInsert(WatchedEpisode(result.id.toString() + "+" + result.idEpisode.toString()))
                    }
                }
                val intent = Intent(context, FetchUrl::class.java)
                intent.putExtra("name", result.title)
                intent.putExtra("episode", result.episode)
                intent.putExtra("type", "TV")
                intent.putExtra("id", result.id.toString())
                intent.putExtra("idEpisode", result.idEpisode)
                intent.putExtra("image", result.image_v2)
                // countEpisode carries the same idEpisode value, converted to a string.
                intent.putExtra("countEpisode", result.idEpisode.toString())
                context.startActivity(intent)
            } catch (e: Exception) {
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

        // Tapping the card opens the details screen for the anime id, whichever episode of that
        // anime was tapped.
        holder.setClick(object : IItemClickListener {
            override fun onItemClickListener(view: View, position: Int) {
                val intent = Intent(context, DetailsTV::class.java)
                intent.putExtra("id", result.id.toString())
                context.startActivity(intent)
            }
        })
        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                // The toast text puts the episode label before the title.
                Toast.makeText(context, result.episode + " " + result.title, Toast.LENGTH_SHORT).show()
            }
        })

    }


}
