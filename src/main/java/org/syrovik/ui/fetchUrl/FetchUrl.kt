/*
 * Opens an episode's video: loads anime/{id}/episodes/{idEpisode} (the "id" and "idEpisode"
 * extras) and hands its stored link ("url") to the app that plays it, then closes. The episode's
 * title and number ("name", "episode") show while it loads.
 */
package org.syrovik.ui.fetchUrl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.syrovik.R
import org.syrovik.Utils.Common

class FetchUrl : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        findViewById<TextView>(R.id.nameDetails).text = intent.getStringExtra("name")
        findViewById<TextView>(R.id.typeDetails).text = intent.getStringExtra("episode")
        val id = intent.getStringExtra("id") ?: ""
        val idEpisode = intent.extras?.get("idEpisode")?.toString() ?: ""
        FirebaseFirestore.getInstance().collection(Common.ANIME).document(id).collection("episodes").document(idEpisode).get()
            .addOnCompleteListener { task ->
                val url = if (task.isSuccessful) task.result.getString("url") else null
                if (url == null) {
                    Toast.makeText(this, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                finish()
            }
    }
}
