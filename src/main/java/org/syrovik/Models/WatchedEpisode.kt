/* An episode the user has watched: "<anime id>+<episode id>". */
package org.syrovik.Models

data class WatchedEpisode(
    var id: String = "",
)
