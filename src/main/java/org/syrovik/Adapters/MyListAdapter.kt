/*
 * Binds a user's saved favorites list to a RecyclerView, showing each entry either as a list row
 * with genres and a delete button or as a grid card, depending on the span count of the grid
 * layout manager. Null entries in the backing list stand for a loading footer, added and removed
 * through addNullData and removeNull during paging. Row clicks open the details screen with the
 * entry's id. Deleting removes the row at once, then deletes the Firestore favorite document and,
 * only if that succeeds, decrements the favorite counters on the anime and user documents.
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

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.MyList
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.details.DetailsTV

/**
 * The list is shared with the caller and changed in place, so every add or remove here is followed
 * by the matching notify call to keep the RecyclerView in step.
 */
class MyListAdapter(
    val context: Context,
    private val layoutManager: GridLayoutManager? = null,
    private val itemList: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val db = FirebaseFirestore.getInstance()

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    val ITEM = 0
    val LOADING = 1
    val DETAILS = 2

    /**
     * Loaded once when the adapter is built and reused for every list row's genre and type text.
     */
    private val arabic_kufi: Typeface = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder
        // Any code other than ITEM or DETAILS falls through to the loading layout, so LOADING
        // needs no branch of its own.
        if (viewType == ITEM) {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.item_downloads, parent, false)
            viewHolder = MyViewHolder(view)
        } else if (viewType == DETAILS) {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.layuout_item_card,
                parent, false
            )
            viewHolder = MyGridListViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.loading_layout,
                parent, false
            )
            viewHolder = MoviesMyListAdapter.LoadingViewHolderMyList(v)
        }
        return viewHolder
    }

    /**
     * A null entry is always LOADING. A non-null entry is ITEM only when a layout manager was
     * passed and has one span. With a null layout manager or any span count above one, it is
     * DETAILS.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = LOADING
        if (itemList[position] != null) {
            viewType = if (layoutManager != null && layoutManager.spanCount == 1) {
                ITEM
            } else {
                DETAILS
            }
        }
        return viewType
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Loading rows get nothing bound, since their holder has no fields.
        if (itemList[position] != null) {

            if (holder is MyGridListViewHolder) {

                val item = itemList[position] as MyList

                // Asks Fresco to decode the poster at about 424 by 600 pixels instead of its full
                // size, which keeps grid memory down.
                val options = ResizeOptions(424, 600)
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.image_url)).setResizeOptions(options).build()

                holder.draweeView.setImageRequest(request)

                // Maps the type code to a display label. Unknown or null types get the same label
                // as "TV".
                holder.type.text = when (item.type) {
                    "Movie" -> "فيلم"
                    "TV" -> "مسلسل"
                    "OVA" -> "أوفا"
                    "ONA" -> "أونا"
                    "Special" -> "خاصة"
                    else -> "مسلسل"
                }



                holder.name.text = item.name

                // The listener closes over this item, so the position argument it receives is not
                // used to look the item up.
                holder.setClick(object : IItemClickListener {
                    override fun onItemClickListener(v: View, position: Int) {
                        val intent = Intent(context, DetailsTV::class.java)
                        intent.putExtra("id", "${item.id}")
                        context.startActivity(intent)
                    }
                })

            } else {

                val holders = holder as MyViewHolder
                val items = itemList[position] as MyList

                val options = ResizeOptions(424, 600)
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(items.image_url)).setResizeOptions(options).build()

                holders.draweeView.setImageRequest(request)

                holders.name.text = items.name

                holders.genres.text = items.genres
                holders.genres.typeface = arabic_kufi
                holders.type.typeface = arabic_kufi

                // Uses the same label mapping as the grid card.
                holders.type.text = when (items.type) {
                    "Movie" -> "فيلم"
                    "TV" -> "مسلسل"
                    "OVA" -> "أوفا"
                    "ONA" -> "أونا"
                    "Special" -> "خاصة"
                    else -> "مسلسل"
                }


                holders.setClick(object : IItemClickListener {
                    override fun onItemClickListener(v: View, position: Int) {
                        if (items.type == "Movie"){
                            val intent = Intent(context, DetailsTV::class.java)
                            intent.putExtra("id", items.id.toString())
                            context.startActivity(intent)
                        }else{
                            val intent = Intent(context, DetailsTV::class.java)
                            intent.putExtra("id", items.id.toString())
                            context.startActivity(intent)
                        }
                    }
                })

                // Delete Button
                holders.btnDelete.setOnClickListener {
                    // The delete runs only after the user confirms. The position is read from the
                    // holder when the button is tapped, not when the row was bound, so earlier
                    // removals do not shift it onto the wrong item.
                    val materialAlertDialogBuilder = AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage("تأكيد الحذف من قائمة أنمياتي المفضلة")
                        .setPositiveButton(R.string.delete) { dialog, which ->
                            deleteFromMyList(holder.bindingAdapterPosition, holder.progressBar)
                        }.setNegativeButton(R.string.close) { dialog, which ->
                            dialog.dismiss()
                        }
                    materialAlertDialogBuilder.create().show()
                }

            }
        }
    }

    /**
     * Registers itself as the click listener of the whole row view in init, then forwards clicks
     * to whatever listener onBindViewHolder set last.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        lateinit var iItemClickListener: IItemClickListener

        var name: TextView = view.findViewById(R.id.text_name)
        var type: TextView = view.findViewById(R.id.text_type)
        val genres: TextView = view.findViewById(R.id.text_genres)
        var draweeView: SimpleDraweeView = view.findViewById(R.id.image_EP_downloads)
        var btnDelete : ImageView = view.findViewById(R.id.btn_delete)
        var progressBar: ProgressBar = view.findViewById(R.id.progress_myList)

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        init {
            view.setOnClickListener(this)
        }
    }

    /**
     * Wires its clicks the same way as MyViewHolder. The card type view is looked up here but not
     * set during binding.
     */
    inner class MyGridListViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        lateinit var iItemClickListener: IItemClickListener

        var draweeView: SimpleDraweeView = view.findViewById(R.id.imageMovie)

        val name: TextView = view.findViewById(R.id.tv_name_card)

        val type : TextView = view.findViewById(R.id.tv_type)

        val cardType : CardView = view.findViewById(R.id.card_type)

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        init {
            view.setOnClickListener(this)
        }

    }

    /**
     * The row is removed locally before the Firestore delete finishes, and it is not put back if
     * the delete fails; only the toast differs. If no user id is set, nothing happens. An
     * out-of-range position, such as -1 from an unbound holder, throws in removeAt and is only
     * logged.
     */
    private fun deleteFromMyList(position: Int, progressBar : ProgressBar) {
        try {
            val item = itemList[position] as MyList
            val docId = item.id
            val user = Common.getUid()
            if (user != null) {
                progressBar.visibility = View.VISIBLE
                itemList.removeAt(position)
                notifyItemRemoved(position)
                db.collection("MyList").document(user).collection("favoriteTV").document(docId.toString()).delete()
                    .addOnCompleteListener {task->
                        if (task.isSuccessful){
                            // The anime and user counters use server-side atomic increments of -1,
                            // so concurrent changes are not lost. Their outcomes are not checked.
                            db.collection(Common.ANIME).document(docId.toString()).update("favorite", FieldValue.increment(-1L))
                            db.collection("users").document(user).update("favorite", FieldValue.increment(-1L))
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()
                        }else{
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT).show()
                        }
                    }
            }
        } catch (e: Exception) {
            Log.d("MyListAdapterError", "error : ${e.message}")
        }
    }

    /**
     * Appends a null sentinel, which getItemViewType turns into a loading row at the end of the
     * list.
     */
    fun addNullData() {
        try {
            itemList.add(null)
            notifyItemInserted(itemList.size - 1)
        } catch (e: Exception) {

        }
    }

    /**
     * Assumes the loading sentinel is the last entry. For example, with 11 entries and the null at
     * index 10, removeAt(10) leaves 10 entries and notifyItemRemoved(10) reports the correct slot.
     * On an empty list, removeAt(-1) throws and the error is logged.
     */
    fun removeNull(){
        try {
            itemList.removeAt(itemList.size - 1)
            notifyItemRemoved(itemList.size)
        }catch (e : Exception){
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    class LoadingViewHolderMyList(viw: View) : RecyclerView.ViewHolder(viw)

    /**
     * Appends the page and redraws the whole list rather than only the inserted range. Null
     * entries in the page become loading rows.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            itemList.addAll(integersList)
            notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }

}
