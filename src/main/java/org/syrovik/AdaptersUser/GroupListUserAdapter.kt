/*
 * Builds a vertical list of sections for one user's saved lists, with one section for each
 * Firestore QuerySnapshot in dataList. Each section has a title row and a horizontal nested
 * RecyclerView of that snapshot's documents. The index of a section decides everything about it:
 * indexes 0 to 6 each get a fixed Arabic title, index 1 maps its documents to ItemData for
 * MyGroupListItemMoviesAdapter, index 6 maps them to Character for MultiListUserAdapter, and the
 * other indexes use MyGroupListItemAdapter. Tapping a title row opens ActivityFragment with the
 * uid and that section's title, so the snapshots in dataList must be in this fixed order.
 */
package org.syrovik.AdaptersUser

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

import com.google.firebase.firestore.QuerySnapshot

import java.util.Locale

import org.syrovik.Adapters.MyGroupListItemAdapter
import org.syrovik.Adapters.MyGroupListItemMoviesAdapter
import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.Character
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.ui.account.MultiListUserAdapter
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * dataList is read by index, so its order decides each section's title and adapter, and uid is
 * only passed on in the Intents started from title taps.
 */
class GroupListUserAdapter(
    private val context: Context,
    private val dataList: ArrayList<QuerySnapshot>,
    var uid: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The device language is read once, when the adapter is built, and is not checked again on
     * later binds.
     */
    val language = Locale.getDefault().language

    /**
     * The font is loaded from assets once per adapter, and every section title shares it.
     */
    val arabic_kufi = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")


    /**
     * Only the title row is made clickable, so taps on the nested list's items go to that list's
     * own adapter.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitleMyList)
        var recycler_view_list: RecyclerView = itemView.findViewById(R.id.recycler_view_my_list)
        var relativeItemTitle: RelativeLayout = itemView.findViewById(R.id.relative_itemTitleMyList)
        // onBindViewHolder sets this through setClick, and onClick uses it without checking.
        lateinit var iItemClickListener: IItemClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }


        init {
            relativeItemTitle.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The listener receives bindingAdapterPosition and treats it as the section index when
            // it picks the title sent with the Intent.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_group_my_list, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The whole bind is inside one try block, so an exception from the cast, the Firestore
        // mapping or the adapter setup ends this row's bind silently, setClick is skipped for that
        // row, and the row is hidden.
        try {
            // The cast holds because onCreateViewHolder only ever creates MyViewHolder.
            val myHolder = holder as MyViewHolder
            myHolder.itemTitle.typeface = arabic_kufi
            // A recycled holder may have been hidden for an empty section, so it is shown again
            // first.
            myHolder.itemTitle.visibility = View.VISIBLE
            myHolder.relativeItemTitle.visibility = View.VISIBLE
            myHolder.recycler_view_list.visibility = View.VISIBLE
            // A position greater than 6 gets no title text, but the code below still builds its
            // nested list and click listener.
            when (position) {
                0 -> {
                    // An empty snapshot hides the title, its container and the nested list
                    // together, and the title text is still set afterward.
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "أنمياتي المفضلة"
                }

                1 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "أفلامي المفضلة"
                }

                2 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "اشاهدها حالياً"
                }

                3 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "أرغب بمشاهدتها"
                }

                4 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "تم مشاهدتها"
                }

                5 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "اكملها لاحقاً"
                }

                6 -> {
                    if (dataList[position].isEmpty()) {
                        myHolder.itemTitle.visibility = View.GONE
                        myHolder.relativeItemTitle.visibility = View.GONE
                        myHolder.recycler_view_list.visibility = View.GONE
                    }
                    myHolder.itemTitle.text = "شخصياتي المفضلة"
                }


            }

            // Every snapshot is mapped to ItemData, even at position 6, where the Character
            // mapping below is used instead.
            val list = dataList[position].toObjects(ItemData::class.java)
            // Both branches make the same horizontal, non-reversed layout, so the language does
            // not change the scroll direction.
            val layoutManager: LinearLayoutManager = if (language == "ar") {
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            } else {
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            }

            // For example, the snapshot at index 1 goes to the movies adapter, the one at index 6
            // is mapped again as Character objects for MultiListUserAdapter, and the one at index
            // 3 goes to MyGroupListItemAdapter.
            if (position == 1) {
                val adapter = MyGroupListItemMoviesAdapter(context, list)
                myHolder.recycler_view_list.layoutManager = layoutManager
                myHolder.recycler_view_list.adapter = adapter
                // A new adapter and layout manager are created on every bind, so a recycled holder
                // never keeps the previous section's items.
                myHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
            } else if (position == 6) {
                val listCharacters = dataList[position].toObjects(Character::class.java)
                val adapter = MultiListUserAdapter(context, listCharacters)
                myHolder.recycler_view_list.layoutManager = layoutManager
                myHolder.recycler_view_list.adapter = adapter
                myHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
            } else {
                val adapter = MyGroupListItemAdapter(context, list)
                myHolder.recycler_view_list.layoutManager = layoutManager
                myHolder.recycler_view_list.adapter = adapter
                myHolder.recycler_view_list.adapter!!.notifyDataSetChanged()
            }

            // The listener is replaced on every bind. Its position parameter shadows the bind
            // position and holds the tapped holder's current index.
            myHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    when (position) {
                        0 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            // Every section uses the same selector 23, and the type extra repeats
                            // that section's header title word for word, so the opened screen
                            // tells sections apart only by that string.
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "أنمياتي المفضلة")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        1 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "أفلامي المفضلة")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        2 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "اشاهدها حالياً")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        3 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "أرغب بمشاهدتها")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        4 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "تم مشاهدتها")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        5 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "اكملها لاحقاً")
                            // start your next activity
                            context.startActivity(intent)
                        }
                        // Position 6 is the characters section, and its type string must match the
                        // title set for index 6 above.
                        6 -> {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 23)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", "شخصياتي المفضلة")
                            // start your next activity
                            context.startActivity(intent)
                        }
                    }
                }
            })

        } catch (e: Exception) {
            (holder as MyViewHolder).itemTitle.visibility = View.GONE
            holder.relativeItemTitle.visibility = View.GONE
            holder.recycler_view_list.visibility = View.GONE
        }
    }


}
