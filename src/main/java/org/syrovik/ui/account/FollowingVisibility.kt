/*
 * Shows tvUserIsFollowingYou when isFollowingMe is true, otherwise hides it without keeping its
 * space.
 */
package org.syrovik.ui.account

import android.view.View

fun ProfileFragment.applyFollowingVisibility(isFollowingMe: Boolean) {
    if (isFollowingMe){
        tvUserIsFollowingYou.visibility = View.VISIBLE
    } else {
        tvUserIsFollowingYou.visibility = View.GONE
    }
}
