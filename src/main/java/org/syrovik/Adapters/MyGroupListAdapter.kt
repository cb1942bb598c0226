/*
 * Builds the vertical list of a user's saved groups, with one row per Firestore query result. Each
 * row shows an Arabic heading chosen by its position and a horizontal inner list of that group's
 * documents. The row position is the only key: positions 0 to 7 map to fixed headings, to the
 * inner adapter type, and to the screen opened when the heading is tapped. Each bind converts the
 * row's QuerySnapshot into model objects, then builds a fresh layout manager and inner adapter. It
 * then installs a click listener, which the view holder calls when its heading bar is tapped.
 */
package org.syrovik.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.Character
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.account.MultiListUserAdapter
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import java.util.Locale

/**
 * dataList is read only by index: its size is the row count, and its order decides which heading,
 * inner adapter and tap target each snapshot gets, so callers must place the snapshots in that
 * fixed order.
 */
class MyGroupListAdapter(
    private val context: Context,
    private val dataList: ArrayList<QuerySnapshot>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once when the adapter is created, so the direction of the inner lists follows the
     * locale at construction, not a locale change made while the adapter lives.
     */
    val language: String = Locale.getDefault().language
    /**
     * Loaded from the app's assets once here and shared by every heading, instead of reading the
     * asset again on each bind.
     */
    val arabic_kufi: Typeface = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")
    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_group_my_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The whole bind runs inside one try block. Any exception, such as a snapshot that cannot be
     * converted to the model class, ends the bind with no error shown and hides the row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            // The cast holds because onCreateViewHolder only ever creates MyViewHolder.
            val myViewHolder = holder as MyViewHolder
            myViewHolder.itemTitle.typeface = arabic_kufi
            // A recycled holder may have been hidden for an empty group, so the row is shown again
            // first.
            myViewHolder.itemTitle.visibility = View.VISIBLE
            myViewHolder.relativeItemTitle.visibility = View.VISIBLE
            myViewHolder.recycler_view_list.visibility = View.VISIBLE
            // Each branch sets a fixed heading for its position. When that group's snapshot holds
            // no documents, the branch also hides the heading, its bar and the inner list so the
            // row takes no space. The branches differ only in the heading text, and positions
            // above 7 get no heading.
            when (position) {
                0 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "أنمياتي المفضلة"
                }
                1 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "أفلامي المفضلة"
                }
                2 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "اشاهدها حالياً"
                }
                3 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "أرغب بمشاهدتها"
                }
                4 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "تم مشاهدتها"
                }
                5 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "اكملها لاحقاً"
                }
                6 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "آخر المشاهدات"
                }
                7 -> {
                    if (dataList[position].isEmpty) {
                        myViewHolder.itemTitle.visibility = View.GONE
                        myViewHolder.relativeItemTitle.visibility = View.GONE
                        myViewHolder.recycler_view_list.visibility = View.GONE
                    }
                    myViewHolder.itemTitle.text = "شخصياتي المفضلة"
                }
            }
            // Converted for every row, including position 7, where the result goes unused because
            // that group is read as Character objects below.
            val itemData: List<ItemData> =
                dataList[position].toObjects(ItemData::class.java)
            // A new manager is built on every bind because one LayoutManager instance can be
            // attached to only one RecyclerView at a time.
            val layoutManager: LinearLayoutManager
            // Horizontal list, reversed for non-Arabic locales
            layoutManager = if (language == "ar") {
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            } else {
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
            }
            // Group 7 holds characters, group 1 holds movies, the rest hold series
            when (position) {
                7 -> {
                    val characterList: MutableList<Character> =
                        ArrayList()
                    // The same snapshot is read a second time as Character objects, because the
                    // documents of this group are shown by a different adapter than ItemData.
                    characterList.addAll(dataList[position].toObjects(Character::class.java))
                    val multiListUserAdapter = MultiListUserAdapter(context, characterList)
                    myViewHolder.recycler_view_list.layoutManager = layoutManager
                    myViewHolder.recycler_view_list.adapter = multiListUserAdapter
                    // The inner adapter is replaced on every bind, so a row scrolled away and back
                    // gets a new adapter built again from the same snapshot.
                    myViewHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
                }
                1 -> {
                    val adaptermovies: MyGroupListItemMoviesAdapter = MyGroupListItemMoviesAdapter(context, itemData)
                    myViewHolder.recycler_view_list.layoutManager = layoutManager
                    myViewHolder.recycler_view_list.adapter = adaptermovies
                    myViewHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
                }
                else -> {
                    // Also serves positions beyond 7, since only 1 and 7 are matched above.
                    val adapterDetails: MyGroupListItemAdapter = MyGroupListItemAdapter(context, itemData)
                    myViewHolder.recycler_view_list.layoutManager = layoutManager
                    myViewHolder.recycler_view_list.adapter = adapterDetails
                    myViewHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
                }
            }
            // The listener is replaced on every bind. Its position parameter shadows the bind's
            // position and is the holder's bindingAdapterPosition at click time, so a tap follows
            // the row's current index.
            myViewHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // Each heading opens ActivityFragment with a "fragment" extra chosen by row.
                    // Positions 2 to 5 share one fragment value and differ only by a "document"
                    // extra of 1 to 4. A click at any position outside 0 to 7 does nothing.
                    when (position) {
                        0 -> {
                            // The run blocks only group statements; the return inside the second
                            // block simply ends the handler.
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 2)
                                context.startActivity(intent)
                            }
                            run {
                                return
                            }
                        }

                        1 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 10)
                            context.startActivity(intent)
                            return
                        }

                        2 -> {
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 8)
                                intent.putExtra("document", 1)
                                context.startActivity(intent)
                            }
                            run { return }
                        }

                        3 -> {
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 8)
                                intent.putExtra("document", 2)
                                context.startActivity(intent)
                            }
                            run { return }
                        }

                        4 -> {
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 8)
                                intent.putExtra("document", 3)
                                context.startActivity(intent)
                            }
                            run { return }
                        }

                        5 -> {
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 8)
                                intent.putExtra("document", 4)
                                context.startActivity(intent)
                            }
                            run { return }
                        }

                        6 -> {
                            run {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 11)
                                context.startActivity(intent)
                            }
                            run { return }
                        }

                        7 -> {
                            run {
                                // The list opens only for a signed-in user and receives that
                                // user's uid; with nobody signed in, the tap is ignored.
                                if (FirebaseAuth.getInstance().currentUser != null) {
                                    val intent = Intent(context, ActivityFragment::class.java)
                                    intent.putExtra("fragment", 23)
                                    intent.putExtra("uid", FirebaseAuth.getInstance().currentUser!!.uid)
                                    // The heading text goes out as the "type" extra and is the
                                    // same string set as the title for position 7 above.
                                    intent.putExtra("type", "شخصياتي المفضلة")
                                    context.startActivity(intent)
                                }
                            }
                            run { return }
                        }
                    }
                    return
                }
            })
        } catch (ignored: Exception) {
            // A group whose documents can't be read as its model is hidden like an empty one, so
            // the row shows no stale list and its bar, without a listener, takes no tap.
            (holder as MyViewHolder).itemTitle.visibility = View.GONE
            holder.relativeItemTitle.visibility = View.GONE
            holder.recycler_view_list.visibility = View.GONE
        }
    }

    /**
     * Only the heading bar takes clicks here; taps on items in the inner list are handled by the
     * inner adapter's own holders.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        var itemTitle: TextView = view.findViewById(R.id.itemTitleMyList)
        var recycler_view_list: RecyclerView = view.findViewById(R.id.recycler_view_my_list)
        var relativeItemTitle: RelativeLayout = view.findViewById(R.id.relative_itemTitleMyList)
        /**
         * Assigned on every bind through setClick, which has to run before the bar's click can be
         * forwarded.
         */
        lateinit var iItemClickListener: IItemClickListener
        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is the row's index at click time, and the listener uses it to
            // choose the screen to open.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        init {
            // Registered once when the holder is created; later binds only swap the listener that
            // onClick forwards to.
            relativeItemTitle.setOnClickListener(this)
        }
    }
}
