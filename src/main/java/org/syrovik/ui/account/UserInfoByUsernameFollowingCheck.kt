/*
 * Runs isFollowingMe in a background IO coroutine and returns without awaiting it.
 */
package org.syrovik.ui.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

suspend fun ProfileFragment.checkFollowingMeForUsername() {
    MainScope().launch(Dispatchers.IO) { isFollowingMe() }
}
