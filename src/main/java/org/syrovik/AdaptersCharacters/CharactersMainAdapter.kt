/*
 * Shows a list of Character entries in a RecyclerView, using one of three row layouts picked by
 * the more and isPopular flags, and treats null entries as loading rows at the end of a paged
 * list. getItemViewType maps each entry to ITEM or LOADING. onCreateViewHolder turns that type
 * plus the flags into a holder class. onBindViewHolder casts the holder back to the class the same
 * flags imply, loads the image, fills the text and attaches click handlers that show a toast or
 * open ActivityFragment. Callers page by calling addNullData while loading, removeNull when the
 * page arrives, then addData.
 */
package org.syrovik.AdaptersCharacters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.NumberFormat
import java.util.Locale

import org.syrovik.Interface.IItemClickListener
import org.syrovik.Interface.IItemLongClickListener
import org.syrovik.Models.Character
import org.syrovik.R
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * itemList is the caller's list and is changed in place by addData, addNullData and removeNull.
 * The more and isPopular flags must not change while holders exist, because onBindViewHolder casts
 * each holder to the class that the current flags select.
 */
class CharactersMainAdapter(
    private val context: Context,
    private val itemList: MutableList<Any?>,
    var more: Boolean,
    var isStaff: Boolean,
    var isPopular: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * ITEM and LOADING are the view-type ids returned by getItemViewType and tested in
     * onCreateViewHolder; TAG is only used for the debug log of the cleaned image URL.
     */
    val ITEM = 0
    val TAG = "charactersMainAdapter"
    val LOADING = 1

    /**
     * more takes priority over isPopular. For example, more=true and isPopular=true gives
     * character_more_item, and both false gives character_item; every type other than ITEM gets
     * the loading layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val view: View
            if (more) {
                view = LayoutInflater.from(context).inflate(R.layout.character_more_item, parent, false)
                viewHolder = MyCharactersMoreViewHolder(view)
            } else {
                if (isPopular) {
                    view = LayoutInflater.from(context).inflate(R.layout.popular_character_item, parent, false)
                    viewHolder = MyPopularCharacterViewHolder(view)
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.character_item, parent, false)
                    viewHolder = MyCharactersViewHolder(view)
                }
            }
        } else {
            // The loading row inflates through parent.context rather than the adapter's context,
            // and its holder has no views to bind.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolderCharacters(view)
        }
        return viewHolder
    }

    /**
     * A null entry is the marker for a loading row, so the list may mix Character objects and
     * nulls.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Null rows skip binding entirely. Every other row is cast to Character, so a non-null entry
     * of another type would throw here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (itemList[position] != null) {
            if (more) {
                holder as CharactersMainAdapter.MyCharactersMoreViewHolder
                val character = itemList[position] as Character
                // job is built during binding and captured by the click listener below, so the
                // toast shows the text as it was at bind time.
                var job: String = ""
                // Any URL containing ".gif" is replaced by the local user drawable through a
                // Fresco resource request instead of being fetched.
                if (character.image_url.contains(".gif")) {
                    val request: ImageRequest =
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.user).build()
                    holder.draweeView.setImageRequest(request)
                } else {
                    try {
                        // The query string is dropped, so "a.jpg?s=1" becomes "a.jpg". split
                        // always returns at least one element, so list[0] exists. The catch
                        // retries with the raw URL if building the request throws.
                        val list: List<String> = character.image_url.split("?")
                        val url: String = list[0]
                        Log.d(TAG, url)
                        // Fresco decodes the image downsampled toward 424 by 600 pixels rather
                        // than at full size.
                        val resizeOptions: ResizeOptions = ResizeOptions(424, 600)
                        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse(url)
                        ).setResizeOptions(resizeOptions).build()
                        holder.draweeView.setImageRequest(request)
                    } catch (ex: Exception) {
                        val resizeOptions: ResizeOptions = ResizeOptions(424, 600)
                        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse(character.image_url)
                        ).setResizeOptions(resizeOptions).build()
                        holder.draweeView.setImageRequest(request)
                    }
                }

                holder.name.text = character.name
                try {
                    // With more than one position, every entry, including the last, is followed by
                    // ", ". So ["Director", "Producer"] gives "Director, Producer, " and
                    // ["Director"] gives "Director". An empty or null list hides the line.
                    if (character.positions != null && !character.positions!!.isEmpty()) {
                        for (i in 0 until character.positions!!.size) {
                            job += if (character.positions!!.size > 1) character.positions!![i] + ", " else {
                                character.positions!![i]
                            }
                        }
                        holder.CharacterJob.text = job
                        holder.CharacterJob.visibility = View.VISIBLE
                    } else {
                        holder.CharacterJob.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    holder.CharacterJob.visibility = View.GONE
                }
                holder.setClick(object : IItemClickListener {
                    override fun onItemClickListener(v: View, pos: Int) {

                        // In staff mode a click only shows a toast. If positions is non-null but
                        // empty, job is "" and the toast reads the name followed by a blank line.
                        if (isStaff) {
                            if (character.positions != null) {
                                Toast.makeText(context, character.name + "\n" + job, Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                Toast.makeText(context, character.name, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // In non-staff mode the click opens ActivityFragment with fragment 21,
                            // the mal_id converted to a String, and the name, taken from the
                            // character captured at bind time rather than from pos.
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 21)
                            intent.putExtra("mal_id", character.mal_id.toString())
                            intent.putExtra("name", character.name)
                            context.startActivity(intent)
                        }

                    }
                })
                // A long press always toasts just the name, whatever isStaff is.
                holder.setLongClick(object : IItemLongClickListener {
                    override fun onItemLongClickListener(v: View, pos: Int) {
                        Toast.makeText(context, character.name, Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                // Popular rows use the same Fresco URL cleanup and sizing as the more layout, but
                // show a like count instead of positions.
                if (isPopular) {
                    holder as MyPopularCharacterViewHolder
                    val character = itemList[position] as Character
                    if (character.image_url.contains(".gif")) {
                        val request: ImageRequest =
                            ImageRequestBuilder.newBuilderWithResourceId(R.drawable.user).build()
                        holder.draweeView.setImageRequest(request)
                    } else {
                        try {
                            val list: List<String> = character.image_url.split("?")
                            val url: String = list[0]
                            val resizeOptions: ResizeOptions = ResizeOptions(424, 600)
                            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(url)
                            ).setResizeOptions(resizeOptions).build()
                            holder.draweeView.setImageRequest(request)
                        } catch (ex: Exception) {
                            val resizeOptions: ResizeOptions = ResizeOptions(424, 600)
                            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(character.image_url)
                            ).setResizeOptions(resizeOptions).build()
                            holder.draweeView.setImageRequest(request)
                        }
                    }

                    holder.name.text = character.name

                    // The like count is grouped with US separators, so 12345 shows as "12,345"
                    // whatever the device locale is.
                    holder.likes.text = NumberFormat.getNumberInstance(Locale.US)
                        .format(character.likes)

                    // Popular rows ignore isStaff and always open the detail screen.
                    holder.setClick(object : IItemClickListener {
                        override fun onItemClickListener(v: View, pos: Int) {
                            val intent = Intent(context, ActivityFragment::class.java)
                            intent.putExtra("fragment", 21)
                            intent.putExtra("mal_id", character.mal_id.toString())
                            intent.putExtra("name", character.name)
                            context.startActivity(intent)
                        }
                    })
                    holder.setLongClick(object : IItemLongClickListener {
                        override fun onItemLongClickListener(v: View, pos: Int) {
                            Toast.makeText(context, character.name, Toast.LENGTH_SHORT).show()
                        }
                    })
                } else {

                    holder as CharactersMainAdapter.MyCharactersViewHolder
                    val character = itemList[position] as Character
                    var job: String = ""
                    if (character.image_url.contains(".gif")) {
                        Picasso.get().load(R.drawable.user).error(R.drawable.user)
                            .into(holder.image)
                    } else {
                        try {
                            // Same query-stripping as the Fresco branches: "b.png?x=2" is loaded
                            // as "b.png". The catch falls back to the unmodified URL.
                            val list: List<String> = character.image_url.split("?")
                            val url: String = list[0]

                            Picasso.get().load(url).error(R.drawable.user)
                                .into((holder as CharactersMainAdapter.MyCharactersViewHolder).image)
                        } catch (ex: Exception) {
                            Picasso.get().load(character.image_url).error(R.drawable.user)
                                .into(holder.image)
                        }
                    }
                    holder.name.text = character.name
                    // Job text is built exactly as in the more layout, including the separator
                    // after every entry when there are several positions.
                    try {
                        if (character.positions != null && !character.positions!!.isEmpty()) {
                            for (i in 0 until character.positions!!.size) {
                                job += if (character.positions!!.size > 1) character.positions!![i] + ", " else {
                                    character.positions!![i]
                                }
                            }
                            (holder as CharactersMainAdapter.MyCharactersViewHolder).CharacterJob.text =
                                job
                            holder.CharacterJob.visibility = View.VISIBLE
                        } else {
                            holder.CharacterJob.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        holder.CharacterJob.visibility = View.GONE
                    }
                    // Click handling matches the more layout: a toast in staff mode, otherwise
                    // ActivityFragment with the captured character's id and name.
                    holder.setClick(object : IItemClickListener {
                        override fun onItemClickListener(v: View, pos: Int) {

                            if (isStaff) {
                                if (character.positions != null) {
                                    Toast.makeText(
                                        context,
                                        character.name + "\n" + job,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(context, character.name, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                val intent = Intent(context, ActivityFragment::class.java)
                                intent.putExtra("fragment", 21)
                                intent.putExtra("mal_id", character.mal_id.toString())
                                intent.putExtra("name", character.name)
                                context.startActivity(intent)
                            }

                        }
                    })
                    holder.setLongClick(object : IItemLongClickListener {
                        override fun onItemLongClickListener(v: View, pos: Int) {
                            Toast.makeText(context, character.name, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    /**
     * Appends a null so a loading row appears at the bottom. The list grows from 20 to 21 entries
     * and index 20 is reported as inserted. Exceptions are swallowed.
     */
    fun addNullData() {
        try {
            itemList.add(null)
            notifyItemInserted(itemList.size - 1)
        } catch (ex: Exception) {

        }
    }

    /**
     * Removes the last entry whether or not it is null, so it must only follow addNullData. After
     * removal, size equals the old last index, for example 21 to 20, with position 20 reported as
     * removed. On an empty list removeAt(-1) throws and the exception is swallowed.
     */
    fun removeNull() {
        try {
            itemList.removeAt(itemList.size - 1)
            notifyItemRemoved(itemList.size)
        } catch (ex: Exception) {

        }
    }

    /**
     * Appends the new page and redraws every row. Call removeNull first, or the loading null stays
     * between the old and new items.
     */
    fun addData(integersList: ArrayList<Any>) {
        try {
            itemList.addAll(integersList)
            notifyDataSetChanged()
        } catch (ex: Exception) {
        }
    }


    /**
     * Holder for the plain character_item layout. The listener fields are lateinit and set by
     * onBindViewHolder, so a click that reaches the row before it is bound would throw.
     */
    inner class MyCharactersViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {

        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        var image: CircleImageView
        val name: TextView
        val CharacterJob: TextView

        init {
            image = view.findViewById<View>(R.id.characterImage) as CircleImageView
            name = view.findViewById(R.id.tvCharacterName)
            CharacterJob = view.findViewById(R.id.tvCharacterJob)

            // The whole row view receives both click and long-click, not just the image or the
            // text.
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is forwarded, but the adapter's listeners ignore it and use
            // the character captured when the row was bound.
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            // Returning true consumes the long press, so an ordinary click does not also fire.
            return true
        }

    }

    /**
     * Holder for character_more_item, which uses a Fresco SimpleDraweeView, and whose job field
     * points at tvStaffMore. Click wiring and the bind-before-click rule match
     * MyCharactersViewHolder.
     */
    inner class MyCharactersMoreViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {

        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        var draweeView: SimpleDraweeView
        val name: TextView
        val CharacterJob: TextView

        init {
            draweeView = view.findViewById<View>(R.id.characterMoreImage) as SimpleDraweeView
            name = view.findViewById(R.id.tvCharacterMore)
            CharacterJob = view.findViewById(R.id.tvStaffMore)

            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            return true
        }

    }

    /**
     * Holder for popular_character_item, which has a SimpleDraweeView and a likes counter in place
     * of a job line. Listeners must be set by onBindViewHolder before any click.
     */
    inner class MyPopularCharacterViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {

        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        var draweeView: SimpleDraweeView
        val name: TextView
        val likes: TextView

        init {
            draweeView = view.findViewById<View>(R.id.characterPopularImage) as SimpleDraweeView
            name = view.findViewById(R.id.tvCharacterPopular)
            likes = view.findViewById(R.id.tvCountLikesPopularCharacter)

            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, bindingAdapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, bindingAdapterPosition)
            return true
        }

    }

    /**
     * The loading row needs no fields, since onBindViewHolder does nothing for null entries.
     */
    class LoadingViewHolderCharacters(viw: View) : RecyclerView.ViewHolder(viw) {

    }
}
