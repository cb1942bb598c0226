/*
 * Shows studio names in a RecyclerView, each row drawn with one font loaded from assets. Taps are
 * reported by list position to a single listener set through onItemClickListener. Until that
 * listener is set, taps do nothing.
 */
package org.syrovik.Adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import org.syrovik.R

class DialogStudiosAdapter(
    private val context: Context,
    private val studiosList: ArrayList<String>
) : RecyclerView.Adapter<DialogStudiosAdapter.MyViewHolder>() {

    var mListener: OnItemClickListener? = null

    /**
     * Created once when the adapter is built and reused for every row rather than loaded on each
     * bind.
     */
    val face = Typeface.createFromAsset(context.assets, "fonts/font_studios_2.otf")

    interface OnItemClickListener {
        fun onItemClick(index: Int)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textStudio: TextView = view.findViewById(R.id.tv_studio_dialog)

        init {
            textStudio.setOnClickListener {
                try {
                    // bindingAdapterPosition is NO_POSITION while a row is being removed or not
                    // yet laid out, so such taps are dropped.
                    val index = bindingAdapterPosition
                    if (mListener != null && index != RecyclerView.NO_POSITION) {
                        mListener?.onItemClick(index)
                    }
                } catch (e: Exception) {
                    // A failed click is ignored
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_studios, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int = studiosList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.textStudio.typeface = face
        holder.textStudio.text = studiosList[position]
    }

    fun onItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }
}
