/*
 * Maps each regex match to its whole matched text, ignoring capture groups.
 */
package org.syrovik.ui.posts

import kotlin.text.MatchResult

internal object SavePostMentionValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
