/*
 * Shows voice actors from a list of Character items, with each row holding a Fresco drawee image,
 * the name and a language label. onBindViewHolder rebuilds the image URL from the part of the path
 * after voiceactors/, asks for it downscaled, and uses a bundled drawable when that part cannot be
 * found. language() turns the English language name into an Arabic one for the label.
 */
package org.syrovik.AdaptersCharacters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.syrovik.Models.Character
import org.syrovik.R

class VoiceActorsAdapter(
    private val context : Context,
    private val itemList : List<Character>
) : RecyclerView.Adapter<VoiceActorsAdapter.MyVoiceActorsViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyVoiceActorsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.voice_actors_item, parent, false)

        return MyVoiceActorsViewHolder(view)
    }


    /**
     * The holder is nested rather than inner because it only caches the three views that are
     * looked up once per inflated row.
     */
    class MyVoiceActorsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val image = view.findViewById<SimpleDraweeView>(R.id.imageVoiceActors)
        val name = view.findViewById<TextView>(R.id.tvNameVoiceActors)
        val language = view.findViewById<TextView>(R.id.tvLanguage)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyVoiceActorsViewHolder, position: Int) {
        val voiceActors =  itemList[position]

        try {
            // Keeps the text between voiceactors/ and .jpg, so …/voiceactors/3/123.jpg?s=x gives
            // 3/123, which is then rejoined with .jpg.
            val imageUrl = "https://cdn.myanimelist.net/images/voiceactors/${voiceActors.image_url.split("voiceactors/")[1].split(".jpg")[0]}.jpg"
            // Asks Fresco to decode at about 424 by 600 pixels instead of the full size.
            val options = ResizeOptions(424, 600)
            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setResizeOptions(options)
                .build()
            holder.image.setImageRequest(request)
        }catch (error : Exception){
            // This path runs when the URL has no voiceactors/ segment, because index 1 of that
            // split then does not exist.
            val request: ImageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.user).build()
            holder.image.setImageRequest(request)
        }
        holder.name.text = voiceActors.name
        holder.language.text = "اللغة: ${language(voiceActors.language)}"

    }

    /**
     * Tests substrings in a fixed order and returns the first match's Arabic name, so a value that
     * contains several names takes the earlier branch. Unknown values, including the empty string,
     * come back unchanged.
     */
    private fun language(language: String) : String {
        var newLanguage = language
        if (language.contains("Japanese")){
            newLanguage = "اليابانية"
        }
        else if (language.contains("English")){
            newLanguage = "الإنجليزية"
        }
        else if (language.contains("Italian")){
            newLanguage = "الإيطالية"
        }
        else if (language.contains("Portuguese")){
            newLanguage = "البرازيلية"
        }
        else if (language.contains("German")){
            newLanguage = "الألمانية"
        }
        else if (language.contains("Spanish")){
            newLanguage = "الأسبانية"
        }
        else if (language.contains("Korean")){
            newLanguage = "الكورية"
        } else if (language.contains("French") || language.contains("French")){
            newLanguage = "الفرنسية"
        }
        else if (language.contains("Hebrew")){
            newLanguage = "العبرية"
        }
        return newLanguage
    }
}
