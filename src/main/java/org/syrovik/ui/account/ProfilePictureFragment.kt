/*
 * Displays a profile picture in its own fragment. The image URL comes from the "profilePicture"
 * argument, and Glide loads it into ivProfilePicture when the view is created.
 */
package org.syrovik.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import org.syrovik.R
import org.syrovik.glide.GlideApp

class ProfilePictureFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_profile_picture, container, false)
        val args = arguments

        // If the arguments or the key are missing, toString on the nullable result turns it into
        // the text "null", which is then used as the URL.
        val url = args?.getString("profilePicture").toString()
        val imageView = view.findViewById(R.id.ivProfilePicture) as ImageView
        GlideApp.with(requireActivity()).load(url).into(imageView)
        return view
    }

}
