/*
 * Builds the rows of a vertically stacked home list from a mutable list of MultiListItem entries,
 * where a null entry stands for a loading footer. getItemViewType picks one of three layouts and
 * onCreateViewHolder inflates it. onBindViewHolder converts each item's query result into model
 * objects, hands them to a nested horizontal adapter chosen by the item's type, and wires the
 * header tap to start ActivityFragment with a fragment number. Slide image rows also start a
 * repeating main-thread scroll loop held in autoHandler and runnable, which pauseHandler and
 * resumeHandler stop and restart. Callers grow and shrink the list through addNullData, removeNull
 * and addData.
 */
package org.syrovik.AdaptersHome

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import me.relex.circleindicator.CircleIndicator2
import org.syrovik.AdaptersCharacters.CharactersHomeAdapter
import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.Character
import org.syrovik.Models.Episode
import org.syrovik.Models.ItemData
import org.syrovik.Models.LastViews
import org.syrovik.Models.MultiListItem
import org.syrovik.Models.Studio
import org.syrovik.Models.User
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import java.io.Serializable
import java.util.Locale

/**
 * dataList is kept as given, so the caller and this adapter act on the same entries. Each entry
 * must be a MultiListItem or null.
 */
class MyGroupAdapter(private val context: Context, private val dataList: MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = "myGroupAdapter"
    /**
     * View type ids: getItemViewType returns one of these three, and onCreateViewHolder maps each
     * to its layout.
     */
    private val ITEM = 4
    private val IMAGE = 0
    private val LOADING = 5
    /**
     * Read once when the adapter is built, so a later locale change is not seen by this instance.
     * The value "ar" selects a non-reversed horizontal layout for the nested lists; every other
     * language gets a reversed one.
     */
    private val language: String = Locale.getDefault().language

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only the three ids returned by getItemViewType reach here. Any other id yields null, and
        // the trailing !! throws.
        return when (viewType) {
            ITEM -> {
                val view = inflater.inflate(R.layout.layout_group, parent, false)
                MyViewHolder(view)
            }

            IMAGE -> {
                val view = inflater.inflate(R.layout.layout_image_group, parent, false)
                MyImageGroupViewHolder(view)
            }

            LOADING -> {
                val view = inflater.inflate(R.layout.loading_layout, parent, false)
                LoadingHomeViewHolder(view)
            }

            else -> null
        }!!
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the loading footer added by addNullData. Any non-null entry is cast to
        // MultiListItem. Only SLIDE_IMAGE items get the image layout; every other type gets the
        // group layout, including types that onBindViewHolder does not handle.
        return if (dataList[position] != null) {
            if ((dataList[position] as MultiListItem).type == Common.SLIDE_IMAGE) {
                IMAGE
            } else {
                ITEM
            }
        } else {
            LOADING
        }
    }

    inner class LoadingHomeViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Dispatches on the item type: ITEMS, CONTINUE_WATCHING, SLIDE_IMAGE, CHARACTERS,
     * POPULAR_USERS, EPISODES and STUDIOS each convert the query result to their own model and
     * build a nested adapter. Any other type binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The whole bind runs inside one try. A failed cast, conversion or missing value only logs
        // the message and leaves that row's views, beyond the shown and enabled header set first,
        // as the recycled holder had them.
        try {
            if (dataList[position] != null) {
                val itemData = dataList[position] as MultiListItem
                // Items without a query are left unbound, as are null footer entries.
                if (itemData.query != null) {
                    val type = itemData.type
                    // A recycled holder may come from an empty continue-watching row, hidden, or
                    // from a popular-users row, whose header takes no taps.
                    (holder as? MyViewHolder)?.mainLinearLayout?.visibility = View.VISIBLE
                    (holder as? MyViewHolder)?.relativeItemTitle?.isEnabled = true
                    if (type == Common.ITEMS) {
                        val itemViewHolder = holder as MyViewHolder
                        val items: List<ItemData> =
                            itemData.query!!.toObjects(ItemData::class.java)
                        itemViewHolder.itemTitle.text = itemData.title
                        val adapter = LastAnimeAdapter(context, items)
                        // Keeps up to ten off-screen nested items built, so scrolling back does
                        // not rebind them.
                        itemViewHolder.recycler_view_list.setItemViewCacheSize(10)
                        // "ar" keeps the default start-to-end order. Other languages pass
                        // reverseLayout = true, which places the first item at the opposite end.
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }

                        itemViewHolder.recycler_view_list.adapter = adapter
                        (itemViewHolder.recycler_view_list.adapter as LastAnimeAdapter).notifyDataSetChanged()
                        // The listener is stored on the holder and run by MyViewHolder.onClick
                        // when the header container is tapped. It captures this itemData, so every
                        // rebind replaces it.
                        itemViewHolder.setClick(object : IItemClickListener {
                            override fun onItemClickListener(view: View, position: Int) {
                                // The item's reference is written to the shared Common.query
                                // before startActivity, so it is already set when the new screen
                                // starts.
                                Common.query = itemData.reference
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 5)
                                // Passes on the header title set above as the new screen's title.
                                intent.putExtra("title", itemViewHolder.itemTitle.text.toString())
                                context.startActivity(intent)
                            }
                        })
                    } else if (type == Common.CONTINUE_WATCHING) {
                        val itemViewHolder = holder as MyViewHolder
                        val items: MutableList<LastViews> =
                            itemData.query!!.toObjects(
                                LastViews::class.java
                            )
                        // Visibility is set in both branches because holders are recycled: a
                        // holder hidden for an empty list must be shown again when it is later
                        // bound to a non-empty one.
                        if (items.isNotEmpty()) {
                            itemViewHolder.mainLinearLayout.visibility = (View.VISIBLE)
                            itemViewHolder.itemTitle.text = (itemData.title)
                        } else {
                            itemViewHolder.mainLinearLayout.visibility = (View.GONE)
                            // Returns before a nested adapter or click listener is created for an
                            // empty list.
                            return
                        }
                        val adapter = ResumeWatchingAdapter(context, items)
                        itemViewHolder.recycler_view_list.setItemViewCacheSize(10)
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }
                        itemViewHolder.recycler_view_list.adapter = adapter
                        (itemViewHolder.recycler_view_list.adapter as ResumeWatchingAdapter).notifyDataSetChanged()
                        itemViewHolder.setClick(object : IItemClickListener {
                            override fun onItemClickListener(view: View, position: Int) {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 11)
                                context.startActivity(intent)
                            }
                        })
                    } else if (type == Common.SLIDE_IMAGE) {
                        // This cast holds because getItemViewType gives SLIDE_IMAGE entries the
                        // IMAGE layout.
                        val itemViewHolder = holder as MyImageGroupViewHolder
                        val items: MutableList<ItemData> =
                            itemData.query!!.toObjects(ItemData::class.java)
                        val myImageGroupAdapter = MyImageGroupAdapter(context, items)
                        itemViewHolder.recycler_view_image.adapter = myImageGroupAdapter
                        // Only one off-screen slide is cached.
                        itemViewHolder.recycler_view_image.setItemViewCacheSize(1)
                        if (language == "ar") {
                            itemViewHolder.recycler_view_image.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_image.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }


                        // Snap helper para centralizar um item por vez no RecyclerView
                        val pagerSnapHelperImages = PagerSnapHelper()
                        // The snap helper makes each fling settle on one whole slide. The
                        // indicator is attached with the same helper, so its highlighted dot
                        // follows the snapped slide.
                        pagerSnapHelperImages.attachToRecyclerView(itemViewHolder.recycler_view_image)
                        itemViewHolder.indicator.attachToRecyclerView(
                            itemViewHolder.recycler_view_image,
                            pagerSnapHelperImages
                        )
                        // The dots are laid out right to left whatever the language.
                        itemViewHolder.indicator.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
                        // Registering the indicator's observer lets it recount its dots when the
                        // slide adapter's data changes; the notify on the next line triggers that
                        // once.
                        myImageGroupAdapter.registerAdapterDataObserver(itemViewHolder.indicator.adapterDataObserver)
                        (itemViewHolder.recycler_view_image.adapter as MyImageGroupAdapter).notifyDataSetChanged()
                        // Every bind of a slide row stops the running loop and starts a new one
                        // in autoHandler and runnable, which pauseHandler and resumeHandler act
                        // on.
                        autoScroll(items.size, itemViewHolder.recycler_view_image)
                    } else if (type == Common.CHARACTERS) {
                        val itemViewHolder = holder as MyViewHolder
                        // Character rows set no view cache size, so the RecyclerView default
                        // applies.
                        itemViewHolder.itemTitle.text = (itemData.title)
                        val items: MutableList<Character> =
                            itemData.query!!.toObjects(Character::class.java)
                        val adapter = CharactersHomeAdapter(context, items)
                        itemViewHolder.recycler_view_list.adapter = adapter
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }
                        (itemViewHolder.recycler_view_list.adapter as CharactersHomeAdapter).notifyDataSetChanged()
                        itemViewHolder.setClick(object : IItemClickListener {
                            override fun onItemClickListener(view: View, position: Int) {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 24)
                                context.startActivity(intent)
                            }
                        })
                    } else if (type == Common.POPULAR_USERS) {
                        val itemViewHolder = holder as MyViewHolder
                        itemViewHolder.itemTitle.text = (itemData.title)
                        val users: MutableList<User> =
                            itemData.query!!.toObjects(User::class.java)
                        val adapter = PopularUsersAdapter(context, users)
                        itemViewHolder.recycler_view_list.adapter = adapter
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }
                        (itemViewHolder.recycler_view_list.adapter as PopularUsersAdapter).notifyDataSetChanged()
                        // Clears the header's compound drawables and disables the header
                        // container. This row sets no listener, so its header has no tap action.
                        itemViewHolder.itemTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        itemViewHolder.relativeItemTitle.isEnabled = false
                    } else if (type == Common.EPISODES) {
                        val itemViewHolder = holder as MyViewHolder
                        // Episode rows follow the same pattern as ITEMS, but their header tap
                        // launches a different fragment number and stores nothing in Common.
                        itemViewHolder.itemTitle.text = (itemData.title)
                        val episodes: MutableList<Episode> =
                            itemData.query!!.toObjects(Episode::class.java)
                        val adapter = LastEpisodeAdapter(context, episodes)
                        itemViewHolder.recycler_view_list.adapter = adapter
                        itemViewHolder.recycler_view_list.setItemViewCacheSize(10)
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }
                        (itemViewHolder.recycler_view_list.adapter as LastEpisodeAdapter).notifyDataSetChanged()
                        itemViewHolder.setClick(object : IItemClickListener {
                            override fun onItemClickListener(view: View, position: Int) {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 6)
                                context.startActivity(intent)
                            }
                        })
                    } else if (type == Common.STUDIOS) {
                        val itemViewHolder = holder as MyViewHolder
                        itemViewHolder.itemTitle.text = (itemData.title)

                        // The adapter uses the studios list of the first converted Studio. If
                        // there is no first element, the list is null, or the conversion fails,
                        // the message is logged and the fixed list from getStudios is used
                        // instead.
                        val adapter: StudiosAdapter = try {
                            val studios = itemData.query!!.toObjects(Studio::class.java)[0].studios
                            // Stored in the shared Common.studios only when read from the query;
                            // the fallback path leaves that value unchanged.
                            Common.studios = studios
                            StudiosAdapter(context, studios!!)
                        } catch (e: Exception) {
                            Log.d("studios", "" + e.message)
                            StudiosAdapter(context, getStudios())
                        }
                        itemViewHolder.recycler_view_list.adapter = adapter
                        itemViewHolder.recycler_view_list.setItemViewCacheSize(10)
                        if (language == "ar") {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        } else {
                            itemViewHolder.recycler_view_list.layoutManager =
                                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
                        }
                        (itemViewHolder.recycler_view_list.adapter as StudiosAdapter).notifyDataSetChanged()
                        itemViewHolder.setClick(object : IItemClickListener {
                            override fun onItemClickListener(view: View, position: Int) {
                                // The list is read again at tap time, with the same fallback, and
                                // passed as a Serializable extra named "studios".
                                try {
                                    val studios =
                                        itemData.query!!.toObjects(Studio::class.java)[0].studios
                                    val intent = Intent(context, ActivityFragment::class.java)
                                    intent.putExtra("fragment", 13)
                                    intent.putExtra("studios", studios as Serializable?)
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    val intent = Intent(context, ActivityFragment::class.java)
                                    intent.putExtra("fragment", 13)
                                    intent.putExtra("studios", getStudios() as Serializable)
                                    context.startActivity(intent)
                                }
                            }
                        })
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "" + e.message)
        }
    }

    /**
     * Holder for a slide row: the horizontal slide list and its dot indicator, both looked up once
     * from the image group layout.
     */
    inner class MyImageGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var recycler_view_image: RecyclerView
        var indicator: CircleIndicator2

        init {
            recycler_view_image = itemView.findViewById(R.id.recycler_view_image)
            indicator = itemView.findViewById(R.id.indicator)
        }
    }

    //slide automatic
    var INTERVAL_DURATION: Long = 6000
    /**
     * Delays in milliseconds: the first automatic slide change comes 8000 ms after autoScroll,
     * then one every 6000 ms. INTERVAL_DURATION is public and read at each step, so a new value
     * applies from the next scheduled step.
     */
    private var INTERVAL_DURATION_STARTED: Long = 8000
    internal var autoHandler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * The runnable reposts itself on the main looper after every step, so the loop runs until
     * pauseHandler removes it. It reads the first visible position and scrolls one slide forward
     * while that position is below listSize - 1, otherwise back to 0. With 3 slides the positions
     * go 0, 1, 2, 0, 1, and so on.
     */
    private fun autoScroll(listSize: Int, recyclerView: RecyclerView) {
        pauseHandler()
        autoHandler = Handler(Looper.getMainLooper())
        runnable = object : Runnable {
            override fun run() {
                // Reads, at each step, the layout manager that onBindViewHolder set on this slide
                // list.
                val manager = recyclerView.layoutManager as LinearLayoutManager?
                val currentItem = manager!!.findFirstVisibleItemPosition()
                if (currentItem < listSize - 1) {
                    recyclerView.smoothScrollToPosition(currentItem + 1)
                    autoHandler!!.postDelayed(this, INTERVAL_DURATION)
                } else {
                    recyclerView.smoothScrollToPosition(0)
                    autoHandler!!.postDelayed(this, INTERVAL_DURATION)
                }
            }
        }
        autoHandler!!.postDelayed(runnable!!, INTERVAL_DURATION_STARTED)
    }

    /**
     * Removes every pending post of the current runnable. Does nothing if autoScroll has never
     * run.
     */
    fun pauseHandler() {
        if (autoHandler != null && runnable != null) {
            autoHandler!!.removeCallbacks(runnable!!)
        }
    }

    /**
     * Posts the runnable once more after 6000 ms without removing pending posts. Call it after
     * pauseHandler; otherwise a second copy of the loop runs and the slides advance twice as
     * often.
     */
    fun resumeHandler() {
        if (autoHandler != null && runnable != null) {
            autoHandler!!.postDelayed(runnable!!, INTERVAL_DURATION)
        }
    }

    //end slide automatic
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * Set in init from the group layout, except iItemClickListener, which stays unset until
         * setClick is called during binding.
         */
        lateinit var itemTitle: TextView
        lateinit var iItemClickListener: IItemClickListener
        lateinit var relativeItemTitle: RelativeLayout
        lateinit var recycler_view_list: RecyclerView
        lateinit var mainLinearLayout: LinearLayout

        init {
            itemTitle = itemView.findViewById(R.id.itemTitle)
            recycler_view_list = itemView.findViewById(R.id.recycler_view_list)
            relativeItemTitle = itemView.findViewById(R.id.relative_itemTitle)
            // Only the header container reacts to taps, with this holder as its click listener.
            relativeItemTitle.setOnClickListener(this)
            mainLinearLayout = itemView.findViewById(R.id.linearLayout_itemTitle_home)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        /**
         * Passes the tapped view and this holder's bindingAdapterPosition to the listener stored
         * by setClick. If setClick was never called on this holder, reading the lateinit listener
         * throws, and the exception is logged.
         */
        override fun onClick(v: View) {
            try {
                iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
            } catch (e: Exception) {
                Log.d(TAG, "" + e.message)
            }
        }
    }

    /**
     * Returns a new list with a fixed set of studio names on every call. It is used when the query
     * yields no studio list, and callers may change it freely.
     */
    internal fun getStudios(): ArrayList<String> {
        val studios: ArrayList<String> = ArrayList()
        studios.add("8bit")
        studios.add("A-1 Pictures")
        studios.add("Bones")
        studios.add("Bandai Namco Pictures")
        studios.add("Brain's Base")
        studios.add("CloverWorks")
        studios.add("David Production")
        studios.add("Diomedea")
        studios.add("Doga Kobo")
        studios.add("feel.")
        studios.add("Gonzo")
        studios.add("J.C.Staff")
        studios.add("Kinema Citrus")
        studios.add("Kyoto Animation")
        studios.add("Lerche")
        studios.add("LIDENFILMS")
        studios.add("MAPPA")
        studios.add("Madhouse")
        studios.add("Manglobe")
        studios.add("OLM")
        studios.add("P.A. Works")
        studios.add("Polygon Pictures")
        studios.add("Production I.G")
        studios.add("Satelight")
        studios.add("Shaft")
        studios.add("Silver Link.")
        studios.add("Studio Deen")
        studios.add("Studio Ghibli")
        studios.add("Studio Pierrot")
        studios.add("Sunrise")
        studios.add("Tatsunoko Production")
        studios.add("Telecom Animation Film")
        studios.add("TMS Entertainment")
        studios.add("Toei Animation")
        studios.add("Tokyo Movie Shinsha")
        studios.add("ufotable")
        studios.add("White Fox")
        studios.add("Wit Studio")
        studios.add("Zexcs")
        return studios
    }

    /**
     * Appends a null entry, which getItemViewType shows as the loading footer, and notifies its
     * insertion at the new last index. Any failure is swallowed.
     */
    fun addNullData() {
        try {
            dataList.add(null)
            notifyItemInserted(dataList.size - 1)
        } catch (ignored: Exception) {
        }
    }

    //remover null view
    fun removeNull() {
        // Removes the last entry on the assumption that it is the footer from addNullData, so call
        // it only after that. With 11 entries it removes index 10, the size becomes 10, and
        // notifyItemRemoved(10) names the old last index. On an empty list removeAt(-1) throws,
        // and the error is logged.
        try {
            dataList.removeAt(dataList.size - 1)
            notifyItemRemoved(dataList.size)
        } catch (e: Exception) {
            Log.d("MyGroupAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends every entry in order, nulls included, then notifies their range. For example, 10
     * entries plus 5 new ones gives notifyItemRangeInserted(10, 5).
     */
    fun addData(integersList: List<Any?>) {
        try {
            dataList.addAll(integersList)
            notifyItemRangeInserted(dataList.size - integersList.size, integersList.size)
        } catch (ignored: Exception) {
        }
    }
}
