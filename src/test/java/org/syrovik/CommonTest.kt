/*
 * Checks that Common's banned lists are saved per signed-in account. Lists saved for the first
 * user load as empty for a second user, then load back unchanged once the first user signs in
 * again with password "secret1".
 */
package org.syrovik

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.syrovik.Utils.Common

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    @Test
    fun bannedListsSavedForOneUserLoadBackForThatUserOnly() {
        val context = RuntimeEnvironment.getApplication()
        signedInUser()
        val first = FirebaseAuth.getInstance().currentUser!!.email!!
        Common.bannedMe = arrayListOf("a")
        Common.bannedThem = arrayListOf("b", "c")
        Common.saveBannedList(context)

        signedInUser()
        Common.loadBannedList(context)
        assertEquals(emptyList<String>(), Common.bannedMe)
        assertEquals(emptyList<String>(), Common.bannedThem)

        FirebaseAuth.getInstance().signInWithEmailAndPassword(first, "secret1").done()
        Common.loadBannedList(context)
        assertEquals(listOf("a"), Common.bannedMe)
        assertEquals(listOf("b", "c"), Common.bannedThem)
    }
}
