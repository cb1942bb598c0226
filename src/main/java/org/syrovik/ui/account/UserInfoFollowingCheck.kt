/*
 * Starts isFollowingMe in a new main scope on IO, without waiting for it.
 */
package org.syrovik.ui.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

suspend fun ProfileFragment.checkFollowingMeForUserInfo() {
    MainScope().launch(Dispatchers.IO) { isFollowingMe() }
}
