/*
 * One title a user watched lately (MyList/{uid}/lastViews), with the episode and how far it was
 * played. Defaults allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

data class LastViews(
    var id: Long = 0,
    var name: String? = null,
    var type: String? = null,
    var episode: String? = null,
    var image_url: String = "",
    var idEpisode: Long? = null,
    var countEpisode: String? = null,
    var contentDuration: Long? = null,
    var playbackPosition: Long? = null,
)
