/*
 * Shows the user's saved favorite movies in a RecyclerView, either as list rows or as grid cards.
 * Every view holder reads from the shared mutable itemList, where each null entry is a loading
 * placeholder for paging. Callers append a page with addData, and addNullData and removeNull add
 * and remove a loading footer around each fetch. Tapping a row or card opens DetailsMovieActivity
 * for that item. List rows can also be deleted: after a confirmation dialog the row is removed
 * locally first, then the Firestore favorite is deleted and, on success, two favorite counters are
 * decremented.
 */
package org.syrovik.Adapters

import android.annotation.SuppressLint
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

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.MyList
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.details.DetailsMovieActivity

class MoviesMyListAdapter(
    private val context: Context,
    private val layoutManager: GridLayoutManager? = null,
    private val itemList: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type code for list rows; only this class can change it, and it must stay distinct from
     * DETAILS and LOADING because onCreateViewHolder tells the types apart by these values.
     */
    var ITEM = 0
        private set
    val DETAILS = 2
    val LOADING = 1
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Loaded once per adapter and reused on every list-row bind for the genres and type labels.
     */
    private val arabic_kufi = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")

    /**
     * The viewType comes from getItemViewType, so any value other than ITEM or DETAILS gets the
     * loading layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_downloads, parent, false)
            MyViewHolder(view)
        } else if (viewType == DETAILS) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layuout_item_card, parent, false)
            MyGridViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolderMyList(view)
        }
    }

    // A single-column layout shows list rows; anything else (or no layout manager) shows grid cards
    override fun getItemViewType(position: Int) = if (itemList[position] != null) {
        // For example, a span count of 3 or a null layout manager gives DETAILS, while a span
        // count of 1 gives ITEM.
        if (layoutManager?.spanCount == 1) {
            ITEM
        } else
            DETAILS
    } else
        LOADING


    override fun getItemCount() = itemList.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Null entries are loading placeholders and have nothing to bind.
        if (itemList[position] != null) {
            if (holder is MyGridViewHolder) {
                val result = itemList[position] as MyList
                // Fresco downsamples the poster to about 424x600 while decoding, which keeps the
                // bitmap small whatever the source size.
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
                    .setResizeOptions(ResizeOptions(424, 600))
                    .build()
                holder.draweeView.setImageRequest(imageRequest)
                // Maps the type code to a localized label; TV and any unrecognized code share the
                // same label.
                holder.type.text = when (result.type) {
                    "Movie" -> "فيلم"
                    "Special" -> "خاصة"
                    "OVA" -> "أوفا"
                    "ONA" -> "أونا"
                    "TV" -> "مسلسل"
                    else -> "مسلسل"
                }
                holder.name.text = result.name
                // The listener is replaced on every bind and captures this item, so a recycled
                // holder always opens the item it currently shows.
                holder.setClick(object : IItemClickListener {
                    override fun onItemClickListener(view: View, position: Int) {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        // The details screen receives the id as a string under the key "id".
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    }
                })
            } else {
                // Any non-null item that is not in a grid holder was created as ITEM, so this
                // holder must be a MyViewHolder.
                val result = itemList[position] as MyList
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.image_url))
                    .setResizeOptions(ResizeOptions(424, 600))
                    .build()
                (holder as MyViewHolder).draweeView.setImageRequest(imageRequest)
                holder.name.text = result.name
                (holder).type.text = when (result.type) {
                    "Movie" -> "فيلم"
                    "Special" -> "خاصة"
                    "OVA" -> "أوفا"
                    "ONA" -> "أونا"
                    "TV" -> "مسلسل"
                    else -> "مسلسل"
                }
                holder.genres.text = result.genres
                holder.genres.typeface = arabic_kufi
                holder.type.typeface = arabic_kufi
                holder.setClick(object : IItemClickListener {
                    override fun onItemClickListener(view: View, position: Int) {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    }
                })
                // Only list rows offer deletion; grid cards have no delete button.
                holder.btnDelete.setOnClickListener {
                    val dialog = AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage("تأكيد الحذف من قائمة أفلامي المفضلة")
                        .setPositiveButton(R.string.delete) { dialog, _ ->
                            val sPosition: Int = holder.bindingAdapterPosition
                            // The position is read when the user confirms, not at bind time, so
                            // rows removed since binding do not shift the target. If the row is
                            // already gone the value is -1, and the lookup in deleteFromMyList
                            // throws and is logged.
                            val progressBar: ProgressBar = holder.progressBar
                            deleteFromMyList(sPosition, progressBar)
                        }
                        .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss()}
                        .create()
                    dialog.show()
                }
            }
        }

    }

    /**
     * Removes the row at sPosition and deletes the matching Firestore favorite. The progressBar
     * belongs to the row's holder. If Common.getUid() is null, nothing changes.
     */
    private fun deleteFromMyList(sPosition: Int, progressBar: ProgressBar) {

        try {

            val item = itemList[sPosition] as MyList
            val id = item.id
            val uid = Common.getUid()
            if (uid != null) {
                progressBar.visibility = View.VISIBLE
                // The row leaves the list before the network call, so it disappears at once
                // whatever the result.
                itemList.removeAt(sPosition)
                notifyItemRemoved(sPosition)
                // The favorite is stored at MyList/{uid}/favoriteMovies/{id}.
                db.collection("MyList").document(uid).collection("favoriteMovies")
                    .document(id.toString())
                    .delete().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Only after the delete succeeds, the favorite counters on the anime
                            // document and the user document are each decremented atomically by
                            // one. These two updates are not awaited.
                            db.collection(Common.ANIME).document(id.toString())
                                .update("favorite", FieldValue.increment(-1))
                            db.collection("users").document(uid)
                                .update("favorite", FieldValue.increment(-1))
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
        } catch (ae: Exception) {
            // A bad position or a failed cast to MyList ends up here and is logged.
            Log.d("MyListAdapterError", "error : " + ae.message)
        }

    }

    /**
     * Appends a null placeholder so the last row shows the loading layout; with 20 items, it is
     * inserted at position 20.
     */
    fun addNullData() {
        try {
            itemList.add(null)
            notifyItemInserted(itemList.size - 1)
        } catch (e: Exception) {
        }
    }

    /**
     * Assumes the last entry is the placeholder from addNullData, so calls must be paired. On an
     * empty list, removeAt(-1) throws and the error is logged.
     */
    fun removeNull() {
        try {
            val position: Int = itemList.size - 1
            itemList.removeAt(itemList.size - 1)
            notifyItemRemoved(position)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends a whole page and rebinds every row, because notifyDataSetChanged gives no per-item
     * ranges.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            itemList.addAll(integersList)
            notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }

    /**
     * Grid card holder; the whole card is clickable and forwards its current adapter position to
     * the listener set by setClick.
     */
    inner class MyGridViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * setClick must run before any click or this access throws; onBindViewHolder always sets
         * it for non-null items.
         */
        lateinit var iItemClickListener: IItemClickListener
        var draweeView: SimpleDraweeView = view.findViewById(R.id.imageMovie)
        val name = view.findViewById<TextView>(R.id.tv_name_card)
        val type = view.findViewById<TextView>(R.id.tv_type)
        val cardType = view.findViewById<CardView>(R.id.card_type)


        init {
            view.setOnClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }
    }

    /**
     * List row holder; besides the name, type and poster it shows genres and a delete button, and
     * its progress bar stays visible while a delete is pending.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        lateinit var iItemClickListener: IItemClickListener
        var name = view.findViewById<TextView>(R.id.text_name)
        var type = view.findViewById<TextView>(R.id.text_type)
        val genres = view.findViewById<TextView>(R.id.text_genres)
        var draweeView: SimpleDraweeView = view.findViewById(R.id.image_EP_downloads)
        var btnDelete = view.findViewById<ImageView>(R.id.btn_delete)
        var progressBar = view.findViewById<ProgressBar>(R.id.progress_myList)

        init {
            view.setOnClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }
    }

    /**
     * Holds the loading footer shown for null entries; it is never bound.
     */
    class LoadingViewHolderMyList(viw: View) : RecyclerView.ViewHolder(viw)


}
