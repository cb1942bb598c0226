/*
 * Passes three chips and a card, fixed when the listener is built, to the fragment's
 * handleCardClick on every click, together with the clicked view. The listener keeps no other
 * state. The fragment therefore always gets the references captured at construction, and never a
 * fresh lookup of the views.
 */
package org.syrovik.ui.posts

import android.view.View
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip

/**
 * Click listener for a card view in the create-post screen.
 * Delegates click handling to the parent fragment.
 *
 * @property fragment The parent CreatePostFragment.
 *
 * @property firstChip The first chip passed to the fragment.
 *
 * @property secondChip The second chip passed to the fragment.
 *
 * @property thirdChip The third chip passed to the fragment.
 *
 * @property card The card view passed to the fragment.
 */
internal class CreatePostCardClickListener(
    private val fragment: CreatePostFragment,
    private val firstChip: Chip,
    private val secondChip: Chip,
    private val thirdChip: Chip,
    private val card: MaterialCardView
) : View.OnClickListener {

    /**
     * Handles click events on the card view.
     * Delegates click handling to the fragment.
     *
     * @param view The view being clicked.
     */
    override fun onClick(view: View) {
        // The clicked view goes last, after the captured views, so the fragment can tell which
        // view fired.
        fragment.handleCardClick(firstChip, secondChip, thirdChip, card, view)
    }
}
