/*
 * Records the episodes the signed-in user watches: each one is a document of
 * watched_episodes/{uid}/all_watched_episodes named after the episode ("<anime id>+<episode id>").
 * Nothing is recorded when nobody is signed in.
 */
package org.syrovik.viewModel

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.syrovik.Models.WatchedEpisode
import org.syrovik.Utils.Common

class ViewModelEpisodeAdapterNew : ViewModel() {

    fun watchesInsert(watchedEpisode: WatchedEpisode) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseFirestore.getInstance().collection(Common.WATCHED_EPISODES_COLLECTION).document(uid)
            .collection(Common.ALL_WATCHED_EPISODES_COLLECTION).document(watchedEpisode.id)
            .set(mapOf("id" to watchedEpisode.id, "time" to FieldValue.serverTimestamp()))
        Common.watchedEpisodesList?.add(watchedEpisode.id)
    }
}
