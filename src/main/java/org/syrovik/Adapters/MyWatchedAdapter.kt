/*
 * Shows the user's watched-list entries as `Watched` objects, either as a one-column list row with
 * a delete button or as a grid card, depending on the layout manager's span count. Null entries in
 * `listItems` are loading placeholders at the end of the list: a pager adds one with
 * `addNullData`, then calls `removeNull` and `addData` for each new page. Tapping an entry opens a
 * movie or TV details screen by its type. Deleting confirms in a dialog and removes the row at
 * once. It then clears the current list's flag in Firestore and, on success, lowers the matching
 * counters. `Common.getUid()` and `Common.watchedMyListType` are read at delete time, so they must be
 * set before the user deletes.
 */
package org.syrovik.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import java.util.ArrayList

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.Watched
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

/**
 * `listItems` is shared with the caller and changed in place by the delete and paging methods, so
 * the caller should not change it without telling the adapter. The `layoutManager` is read on
 * every `getItemViewType` call, so a span-count change only shows once rows are rebound.
 */
class MyWatchedAdapter(
    val context: Context,
    private  val layoutManager: GridLayoutManager? = null,
    var listItems: MutableList<Any?>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * `onCreateViewHolder` treats any view type other than `ITEM` or `DETAILS` as `LOADING`.
     */
    val ITEM = 0
    val LOADING = 1
    val DETAILS = 2
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Loaded once per adapter instance and applied only to the type and genres labels of list
     * rows.
     */
    private val arabic_kufi = Typeface.createFromAsset(
        context.assets,
        "fonts/arabic_kufi.ttf"
    )
    /**
     * Loading rows use `MoviesMyListAdapter`'s holder class, which only needs to wrap the inflated
     * spinner view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_downloads,
                parent, false
            )
            viewHolder = ItemViewHolder(view)
        }  else if (viewType == DETAILS) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.layuout_item_card, parent, false
            )
            viewHolder = MyGridWachedViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.loading_layout,
                parent, false
            )
            viewHolder = MoviesMyListAdapter.LoadingViewHolderMyList(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is always a loading row, whatever the span count.
        val viewHolder: Int = if (listItems[position] == null) {
            LOADING
        } else {
            // A null `layoutManager` makes this comparison false, so every entry then shows as a
            // grid card.
            if (layoutManager?.spanCount == 1) {
                ITEM
            }else{
                DETAILS
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows need no binding, so null entries are skipped.
        if (listItems[position] != null) {
            // The holder class, not the item, decides which layout is bound, which keeps binding
            // consistent with the type chosen in `getItemViewType`.
            if (holder is MyGridWachedViewHolder){
                holder as MyGridWachedViewHolder
                // Every non-null entry must be a `Watched`; any other object makes this cast
                // throw.
                val watched: Watched = listItems[position] as Watched
                // Decoding is capped at 424x600 pixels so large posters don't fill memory in the
                // grid.
                val resResize = ResizeOptions(424, 600)
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(watched.image_url))
                    .setResizeOptions(resResize)
                    .build()
                holder.draweeView.setImageRequest(request)
                // Unknown or missing types fall back to the series label, the same as "TV".
                holder.type.text = when (watched.type) {
                    "Movie" -> "فيلم"
                    "OVA" -> "أوفا"
                    "Special" -> "خاصة"
                    "ONA" -> "أونا"
                    "TV" -> "مسلسل"
                    else -> "مسلسل"
                }
                holder.name.text = watched.name
                // The listener captures the item bound now, so the click opens that item and
                // ignores the position it is given.
                holder.setClick(object : IItemClickListener{
                    override fun onItemClickListener(view: View, position: Int) {
                        // Only the exact type "Movie" opens the movie screen; OVA, Special, ONA
                        // and any other type go to the TV screen. Both get the id as a string
                        // extra named "id".
                        if (watched.type == "Movie"){
                            val intent = Intent(context, DetailsMovieActivity::class.java)
                            intent.putExtra("id", watched.id.toString())
                            context.startActivity(intent)
                        }else{
                            val intent = Intent(context, DetailsTV::class.java)
                            intent.putExtra("id", watched.id.toString())
                            context.startActivity(intent)
                        }
                    }

                })
            }
            else {
                holder as ItemViewHolder
                val watched: Watched = listItems[position] as Watched

                holder.setData(watched)
                holder.setclick(object : IItemClickListener{
                    override fun onItemClickListener(view: View, position: Int) {
                        if (watched.type == "Movie"){
                            val intent = Intent(context, DetailsMovieActivity::class.java)
                            intent.putExtra("id", watched.id.toString())
                            context.startActivity(intent)
                        }else{
                            val intent = Intent(context, DetailsTV::class.java)
                            intent.putExtra("id", watched.id.toString())
                            context.startActivity(intent)
                        }
                    }

                })
                holder.setLongclick(object : IItemLongClickListener{
                    override fun onItemLongClickListener(view: View, position: Int) {
                        // The long press shows the full name, which may be cut off in the row.
                        Toast.makeText(context, watched.name, Toast.LENGTH_SHORT).show()
                    }


                })
                holder.btnDelete.setOnClickListener{
                    // The list type is read when the button is tapped, not when the row was bound.
                    // An unknown type leaves the list name out of the message.
                    val str = when (Common.watchedMyListType) {
                        "watching_now" -> {
                            "اشاهدها حالياً"
                        }
                        "watched_done" -> {
                            "تم مشاهدتها"
                        }
                        "complete_it_later" -> {
                            "اكملها لاحقاً"
                        }
                        "would_like_watch_it" -> {
                            "أرغب بمشاهدتها"
                        }
                        else -> {
                            ""
                        }
                    }
                    // The position is read only when the user confirms, so rows that moved while
                    // the dialog was open are still removed at their current index.
                    val builder = AlertDialog.Builder(
                        context,
                        R.style.MyDialogTheme
                    )
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage("تأكيد الحذف من قائمة $str")
                        .setPositiveButton(
                            R.string.delete
                        ) { _, _ ->
                            deleteFromMyList(
                                watched.id.toString(),
                                holder.bindingAdapterPosition,
                                holder.progressBar
                            )
                        }.setNegativeButton(
                            R.string.close
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }
                    val myDialog = builder.create()
                    myDialog.show()
                }

            }
        }
    }
    /**
     * Works optimistically: the row is removed from `listItems` and the view before Firestore
     * answers. On failure only a toast is shown, and the row stays gone until the list is loaded
     * again.
     */
    private fun deleteFromMyList(id: String, position: Int, progressBar: ProgressBar) {
        try {
            val uid = Common.getUid()
            // With no signed-in uid, nothing is removed or written and no message appears.
            if (uid != null){
                val isChecked = false
                progressBar.visibility = View.VISIBLE

                val itemUpdate: String = Common.watchedMyListType ?: ""
                // Removing before notifying keeps `getItemCount` consistent with the removal the
                // `RecyclerView` is told about.
                listItems.removeAt(position)
                notifyItemRemoved(position)
                var reference = db.collection("MyList")
                    .document(uid)
                    .collection("myList")
                    .document(id)
                // Only the current list's boolean field is set to false. The document stays, so
                // flags for the other lists on the same anime are not touched.
                reference.update(itemUpdate, isChecked)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            //update Count to database
                            updateCount(itemUpdate, id, uid)
                            progressBar.visibility = View.GONE
                            Toast.makeText(
                                context,
                                "تم الحذف بنجاح",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            progressBar.visibility = View.GONE
                            Toast.makeText(
                                context,
                                "لم يتم الحذف حاول مرة اخرى!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
        } catch (e: Exception) {
            // Catches failures such as an index out of range in `removeAt`; they are only logged.
            Log.d("MyListAdapterError", "error : " + e.message)
        }
    }

    // Decrements the list counter on both the anime document and the user document
    private fun updateCount(itemUpdate: String, idAnime: String, uid: String) {
        // Each list key maps to a counter field name. For example, "would_like_watch_it" lowers
        // "WLWI" on both the anime document and the user document. An unknown key changes nothing.
        // `FieldValue.increment(-1)` is applied on the server, so concurrent changes are not lost.
        // These updates have no listeners, so their failures go unnoticed.
        when (itemUpdate) {
            "watching_now" -> {

                db.collection(Common.ANIME).document(idAnime)
                    .update("watchingNow", FieldValue.increment(-1))
                db.collection("users").document(uid)
                    .update("watchingNow", FieldValue.increment(-1))
            }
            "watched_done" -> {
                db.collection(Common.ANIME).document(idAnime)
                    .update("watchedDone", FieldValue.increment(-1))
                db.collection("users").document(uid)
                    .update("watchedDone", FieldValue.increment(-1))
            }
            "complete_it_later" -> {
                db.collection(Common.ANIME).document(idAnime)
                    .update("complete_it_later", FieldValue.increment(-1))
                db.collection("users").document(uid)
                    .update("complete_it_later", FieldValue.increment(-1))
            }
            "would_like_watch_it" -> {
                db.collection(Common.ANIME).document(idAnime)
                    .update("WLWI", FieldValue.increment(-1))
                db.collection("users").document(uid)
                    .update("WLWI", FieldValue.increment(-1))
            }
        }
    }
    fun addNullData() {
        try {
            // Appends the loading placeholder at the end: with 20 items it goes to index 20, which
            // is `size - 1` after adding.
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (e: Exception) {
        }
    }

    fun removeNull() {
        try {
            // Assumes the last entry is the placeholder added by `addNullData`. After removing,
            // `size` equals the removed index: 21 entries become 20, and index 20 is notified. On
            // an empty list `removeAt` throws and the error is logged.
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")

        }
    }
    fun addData(integersList: ArrayList<Any?>) {
        try {
            // Appends the next page after the placeholder has been removed, then rebinds every row
            // rather than only the new range.
            listItems.addAll(integersList)
            notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * The row layout for span count 1. It adds a long press and a delete button with its own
     * progress bar.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {
        var draweeView: SimpleDraweeView = view.findViewById(R.id.image_EP_downloads)
        val name: TextView = view.findViewById(R.id.text_name)
        var type = view.findViewById<TextView>(R.id.text_type)
        val genres: TextView = view.findViewById(R.id.text_genres)
        val btnDelete: ImageView = view.findViewById(R.id.btn_delete)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_myList)
        /**
         * Both listeners are `lateinit`, so a tap before `setclick` or `setLongclick` runs would
         * throw. `onBindViewHolder` sets both on every bind.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        /**
         * Binds the poster with the same 424x600 cap as grid cards, and the same type labels, plus
         * genres in the Kufi font.
         */
        fun setData(result: Watched) {
            val resResize = ResizeOptions(424, 600)
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
                .setResizeOptions(resResize)
                .build()
            draweeView.setImageRequest(request)
            name.text = result.name
            type.typeface = arabic_kufi
            genres.typeface = arabic_kufi
            genres.text = result.genres
            type.text = when (result.type) {
                "Movie" -> "فيلم"
                "OVA" -> "أوفا"
                "Special" -> "خاصة"
                "ONA" -> "أونا"
                "TV" -> "مسلسل"
                else -> "مسلسل"
            }
        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        /**
         * The root view sends clicks and long presses to this holder, which forwards them to the
         * listeners set at bind time.
         */
        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!, bindingAdapterPosition)
        }

        /**
         * Returning true consumes the long press, so a normal click does not also fire.
         */
        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, bindingAdapterPosition)
            return true
        }
    }

    class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(
        viw
    )
    /**
     * The grid card holder handles plain clicks only: it has no long press, delete button or
     * progress bar. `cardType` is looked up but not bound here.
     */
    inner class MyGridWachedViewHolder(view: View): RecyclerView.ViewHolder(view),
        View.OnClickListener {
        var draweeView: SimpleDraweeView
        val name: TextView
        val type: TextView
        val cardType: CardView
        /**
         * Must be set through `setClick` before the first tap; `onBindViewHolder` sets it on every
         * bind.
         */
        lateinit var iItemClickListener: IItemClickListener
        fun setClick( iItemClickListener: IItemClickListener){
            this.iItemClickListener = iItemClickListener
        }
        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v,bindingAdapterPosition)
        }

        init {
            draweeView = view.findViewById(R.id.imageMovie)
            name = view.findViewById(R.id.tv_name_card)
            type = view.findViewById(R.id.tv_type)
            cardType = view.findViewById(R.id.card_type)
            view.setOnClickListener(this)
        }
    }
}
