/*
 * Shows a user's recently viewed titles in a RecyclerView, where each non-null entry is a
 * LastViews row and each null entry is a loading footer. getItemViewType picks the layout from
 * nullness, and onBindViewHolder fills each row. It also sends taps to a movie or TV details
 * screen and sends the delete button to a confirmation dialog. Confirming calls deleteFromMyList,
 * which drops the row locally and deletes the matching Firestore document in the user's lastViews
 * collection. addNullData, removeNull and addData edit the shared itemList from outside and must
 * be used in that order around a load, because removeNull removes whatever entry is last.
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
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.firestore.FirebaseFirestore

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Models.LastViews
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV

class LastViewsAdapter(val context: Context, private val itemList : MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for real rows is 0, and LOADING is 1, so getItemViewType and onCreateViewHolder
     * agree on which layout to inflate.
     */
    var ITEM = 0
        private set
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Loaded from the app's assets once per adapter and reused for every bound episode label.
     */
    private val arabic_kufi = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")
     val LOADING= 1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            // Here Inflating your recyclerview item layout
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_last_views, parent, false)
            viewHolder = MyViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolderMyList(itemView)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the loading footer added by addNullData, and any other value is treated
        // as LastViews in onBindViewHolder.
        return if (itemList[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders need no binding, so null positions fall through with nothing to do.
        if (itemList[position] != null) {
            val myHolder = holder as MyViewHolder

            val lastViews = itemList[position] as LastViews


            // Fresco downsamples the decoded poster to roughly 424 by 600 pixels, which keeps
            // memory per row bounded whatever the source size.
            val resizeOptions = ResizeOptions(424, 600)
            val request: ImageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(lastViews.image_url))
                .setResizeOptions(resizeOptions)
                .build()
            myHolder.draweeView.setImageRequest(request)

            myHolder.episode.typeface = arabic_kufi
            myHolder.name.text = lastViews.name

            // Entries typed "Movie" or "m" are movies and show a fixed Arabic label instead of an
            // episode. Every other type, including null, is treated as a TV show.
            if (lastViews.type == "Movie" || lastViews.type =="m"){
                myHolder.episode.text= "فيلم"

            }else {
                myHolder.episode.text = lastViews.episode
            }


            // The listener captures this bind's lastViews, so its position argument is ignored and
            // a recycled holder gets a fresh listener on each bind.
            myHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    if (lastViews.type == "Movie" || lastViews.type == "m"){
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", lastViews.id.toString())
                        context.startActivity(intent)

                    }else {
                        val intent = Intent(context, DetailsTV::class.java)
                        intent.putExtra("id", lastViews.id.toString())
                        context.startActivity(intent)
                    }


                }

            })


            myHolder.btnDelete.setOnClickListener {
                AlertDialog.Builder(context,R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage("تأكيد الحذف من قائمة آخر المشاهدات")
                    .setPositiveButton(R.string.delete){ _, _ ->
                        val position = myHolder.bindingAdapterPosition
                        val progress = myHolder.progressBar
                        deleteFromMyList(position, progress)

                    }
                    .setNegativeButton(R.string.close){ dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }

        }
    }


    /**
     * Removes the entry at position from the list and the screen first, then deletes the Firestore
     * document MyList/uid/lastViews/id and reports the outcome in a toast. When Common.getUid() is null
     * nothing changes. The row stays removed locally even when the remote delete fails, and only
     * the error toast appears.
     */
    private fun deleteFromMyList(position: Int, progressBar: ProgressBar) {

        try {
            val lastViews = itemList[position] as LastViews

            val uid = Common.getUid()

            if (uid != null) {
                progressBar.visibility = View.VISIBLE
                itemList.removeAt(position)
                notifyItemRemoved(position)

                db.collection("MyList")
                    .document(uid)
                    .collection("lastViews")
                    .document(lastViews.id.toString())
                    .delete()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()

                        } else {
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT)
                                .show()
                        }

                    }
            }

        } catch (e: Exception) {
            Log.d("MyListAdapterError", "error : " + e.message)
        }

    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set by setClick on every bind; because it is lateinit, a tap on a holder that was never
         * bound would throw.
         */
        lateinit var iItemClickListener: IItemClickListener
        var name: TextView = view.findViewById(R.id.text_name_last_views)
        var episode: TextView = view.findViewById(R.id.text_episode)
        var draweeView: SimpleDraweeView = view.findViewById<View>(R.id.image_last_views) as SimpleDraweeView
        var btnDelete: ImageView = view.findViewById(R.id.btn_delete_last_views)
        var progressBar: ProgressBar = view.findViewById(R.id.progress_last_views)

        init {
            view.setOnClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }


        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, this.bindingAdapterPosition)
        }

    }

    class LoadingViewHolderMyList(viw: View) : RecyclerView.ViewHolder(viw)



    /**
     * Appends the null footer, so 10 entries become 11 and index 10 is announced as inserted.
     */
    fun addNullData(){
        try {
            itemList.add(null)
            notifyItemInserted(itemList.size-1)

        }catch (_ : Exception){}

    }

    /**
     * Removes the last entry whether or not it is the footer, so it must only follow addNullData.
     * With 11 entries it removes index 10 and then notifies index 10, which is the new size. On an
     * empty list removeAt throws and the error is only logged.
     */
    fun removeNull(){
        try {
            itemList.removeAt(itemList.size-1)
            notifyItemRemoved(itemList.size)
        }catch (e : Exception){
            Log.d("TVShowAdapter","error remove null : $e")
        }
    }

    /**
     * Appends a loaded page and refreshes every row, since the new items are not announced as a
     * range.
     */
    fun addData(integersList: ArrayList<Any?>){

        try {
            itemList.addAll(integersList)
            notifyDataSetChanged()
        }catch (_ : Exception){}
    }

}
