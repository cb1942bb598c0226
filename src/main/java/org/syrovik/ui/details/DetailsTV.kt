/*
 * The details screen of a title: loads anime/{id} (the "id" extra) and shows its name, poster and
 * type. DetailsMovieActivity shows a movie the same way.
 */
package org.syrovik.ui.details

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.firestore.FirebaseFirestore
import org.syrovik.Models.ItemData
import org.syrovik.R
import org.syrovik.Utils.Common

/**
 * Shows one title's details. onCreate reads the document named by the "id" extra from the
 * Common.ANIME collection, maps it to ItemData, and fills the name, type and poster views, also
 * using the name as the window title. A failed read shows the error toast, and so does a document
 * that maps to null; in both cases the views stay empty. The class is open so that
 * DetailsMovieActivity can reuse it.
 */
open class DetailsTV : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        val id = intent.getStringExtra("id") ?: ""
        FirebaseFirestore.getInstance().collection(Common.ANIME).document(id).get()
            .addOnSuccessListener { document ->
                val item = document.toObject(ItemData::class.java)
                // A document that does not exist maps to null and ends here.
                if (item == null) {
                    Toast.makeText(this, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                title = item.name
                findViewById<TextView>(R.id.nameDetails).text = item.name
                findViewById<TextView>(R.id.typeDetails).text = item.type
                findViewById<SimpleDraweeView>(R.id.imageDetails).setImageURI(Uri.parse(item.image_url), this)
            }
            .addOnFailureListener {
                Toast.makeText(this, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            }
    }
}
