/*
 * One episode of a title (anime/{id}/episodes/{idEpisode}), as the episode cards show it. Defaults
 * allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

import com.google.firebase.Timestamp

data class Episode(
    var id: Long = 0,
    var idEpisode: Long = 0,
    var title: String? = null,
    var episode: String? = null,
    var image_v2: String = "",
    var added_at: Timestamp? = null,
    var commentsEnabled: Boolean = true,
)
