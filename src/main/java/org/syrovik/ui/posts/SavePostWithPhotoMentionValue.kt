/*
 * Maps a regex match to its full matched text; capture groups are ignored.
 */
package org.syrovik.ui.posts

import kotlin.text.MatchResult

internal object SavePostWithPhotoMentionValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
