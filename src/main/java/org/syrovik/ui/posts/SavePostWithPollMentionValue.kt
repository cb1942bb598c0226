/*
 * Maps a regex match to the entire matched substring, not a group.
 */
package org.syrovik.ui.posts

import kotlin.text.MatchResult

internal object SavePostWithPollMentionValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
