/*
 * Tests the user profile screen, fragment 22, opened by uid or by username. It covers the shown
 * counters, follow and unfollow, block and unblock, reports, the list tab, share links and the
 * signed-out path. profileAndViewer stores the profiled user with fixed fields and then signs in a
 * second user, so every action comes from someone who isn't the owner. Actions go through buttons,
 * menu items and dialogs, and idle() lets pending work run. Results are read back from Firestore
 * documents, the shared Common lists, views, started intents and a push receiver.
 */
package org.syrovik

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.syrovik.Utils.Common
import org.syrovik.stubs.FcmReceiver
import org.syrovik.ui.fragmentsActivity.ActivityFragment

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val db = FirebaseFirestore.getInstance()

    /** The user whose profile is shown, then a signed-in viewer; returns the profile's uid. */
    private fun profileAndViewer(vararg fields: Pair<String, Any?>): String {
        // Extra fields follow the defaults, as the hidden-list test does with show_list false. The
        // stored token lets the follow test match the push by its recipient.
        val uid = signedInUser(
            "name" to "Samira", "username" to "samira_1", "followers" to 1234, "following" to 5, "posts" to 7,
            "comments" to 3, "token" to "token-of-samira", "show_list" to true, *fields,
        )
        // Only switches the current user. The profile's uid comes from the first call.
        signedInUser()
        return uid
    }

    private fun open(vararg extras: Pair<String, String>) = openScreen(22, *extras)

    private fun text(activity: ActivityFragment, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aProfileByUidShowsTheStoredNameUsernameAndCounters() {
        val uid = profileAndViewer()
        val activity = open("uid" to uid)

        assertEquals("Samira", text(activity, R.id.tv_name_user_profile))
        assertEquals("@samira_1", text(activity, R.id.tv_username_user_profile))
        // 1234 followers is shown grouped as 1,234, while small counts appear unchanged.
        assertEquals("1,234", text(activity, R.id.tvCountFollowers))
        assertEquals("7", text(activity, R.id.tvCountPosts))
        assertEquals("3", text(activity, R.id.tv_count_comments_user))
    }

    @Test
    fun aProfileByUsernameFindsTheSameUser() {
        profileAndViewer()
        // The lookup by stored username must reach the same user and counters as the lookup by
        // uid.
        val activity = open("username" to "samira_1")

        assertEquals("Samira", text(activity, R.id.tv_name_user_profile))
        assertEquals("1,234", text(activity, R.id.tvCountFollowers))
    }

    @Test
    fun followThenUnfollowWritesAndDeletesTheFollowAndNotifiesOnce() {
        val receiver = FcmReceiver.on(18765)
        val before = receiver.received.size
        val uid = profileAndViewer()
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        val activity = open("uid" to uid)
        val follow = activity.findViewById<TextView>(R.id.btnFollow)

        // Following writes following/{viewer}/myFollowing/{uid} and switches the button to its
        // unfollow text. Unfollowing asks for confirmation, deletes that document and switches the
        // text back.
        follow.performClick()
        idle()
        assertTrue(db.document("following/$me/myFollowing/$uid").get().done().exists())
        assertEquals("إلغاء المتابعة", follow.text.toString())

        follow.performClick()
        idle()
        confirmDialog()
        assertFalse(db.document("following/$me/myFollowing/$uid").get().done().exists())
        assertEquals("متابعة", follow.text.toString())

        // Polls up to five seconds for a push, then waits 200 ms more so a late second message
        // would be counted. Exactly one message addressed to the stored token is required, so
        // unfollowing must not notify.
        val deadline = System.currentTimeMillis() + 5000
        while (receiver.received.size == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(200)
        assertEquals(1, receiver.received.size - before)
        assertTrue(receiver.received.last().contains("\"to\":\"token-of-samira\""))
    }

    @Test
    fun blockSetsBothListsAndUnblockClearsThem() {
        val uid = profileAndViewer()
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        // Common.bannedThem is shared between tests, so it is emptied first and the check after
        // blocking can see only this uid.
        Common.bannedThem = arrayListOf()
        val activity = open("uid" to uid)

        shadowOf(activity).clickMenuItem(R.id.banned_account)
        idle()
        // Blocking writes both sides: the viewer's banned_them and the profile's banned_me. It
        // also updates Common.bannedThem and shows the unblock button. Unblocking empties all
        // three.
        assertEquals(listOf(uid), db.document("users/$me").get().done().get("banned_them"))
        assertEquals(listOf(me), db.document("users/$uid").get().done().get("banned_me"))
        assertEquals(listOf(uid), Common.bannedThem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnRemoveBlock).visibility)

        activity.findViewById<View>(R.id.btnRemoveBlock).performClick()
        idle()
        confirmDialog()
        assertEquals(emptyList<String>(), db.document("users/$me").get().done().get("banned_them"))
        assertEquals(emptyList<String>(), db.document("users/$uid").get().done().get("banned_me"))
        assertEquals(emptyList<String>(), Common.bannedThem)
    }

    @Test
    fun aSecondReportBySameUserIsRefused() {
        val uid = profileAndViewer()
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        val activity = open("uid" to uid)

        // The second report must be refused. The report keeps one report by this viewer, and the
        // last toast is the already-reported message.
        repeat(2) {
            shadowOf(activity).clickMenuItem(R.id.report_account)
            idle()
            confirmDialog()
        }

        val report = db.document("data/account_reports/account_reports/$uid").get().done()
        assertEquals(1L, report.getLong("reports"))
        assertEquals(listOf(me), report.get("reports_by"))
        assertEquals("لقد قمت بإبلاغ عن هذا الحساب من قبل!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theListTabOfAUserWhoHidesTheListShowsTheNote() {
        val uid = profileAndViewer("show_list" to false)
        val activity = open("uid" to uid)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)

        // Tab 1 is the list tab. A user with show_list false gets the note in place of the list.
        tabs.getTabAt(1)!!.select()

        assertEquals("لا يسمح هذا العضو بعرض القائمة", text(activity, R.id.textNoteProfile))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerViewListUserProfile).visibility)
    }

    @Test
    fun theListTabShowsTheUsersListsAndTheirTitlesOpenTheWholeList() {
        val uid = profileAndViewer()
        db.document("MyList/$uid/favoriteTV/9").set(mapOf("id" to 9, "name" to "Mushishi", "type" to "TV", "time" to 1)).done()
        val activity = open("uid" to uid)

        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewListUserProfile)
        assertTrue(texts(list).containsAll(listOf("أنمياتي المفضلة", "Mushishi")))

        // Tapping a section title starts fragment 23. show() opens that intent to check that the
        // whole list contains the entry.
        list.getChildAt(0).findViewById<View>(R.id.relative_itemTitleMyList).performClick()
        val whole = shadowOf(activity).nextStartedActivity
        assertEquals(23, whole.getIntExtra("fragment", -1))
        val screen = show(whole)
        assertTrue(texts(screen.findViewById(R.id.my_list_recycler_view)).contains("Mushishi"))
    }

    @Test
    fun theShareItemCopiesTheShortLinkThatOpensThisProfile() {
        val uid = profileAndViewer()
        val activity = open("uid" to uid)

        // The share item shows the short link in a dialog, and the copy button puts it on the
        // clipboard.
        shadowOf(activity).clickMenuItem(R.id.create_dynamic_link_user_profile)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnCopyLink).performClick()
        val link = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link.startsWith("https://app-links.example/"))

        // Feeding the copied link back through ReceiveDynamicLinks must start the profile screen
        // with the same uid, so the link leads back to this profile.
        org.syrovik.Utils.ReceiveDynamicLinks().receiveDynamicLinks(activity, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), link)
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(22, opened.getIntExtra("fragment", -1))
        assertEquals(uid, opened.getStringExtra("uid"))
    }

    @Test
    fun signedOutFollowShowsTheLoginDialogThatOpensLogin() {
        val uid = profileAndViewer()
        FirebaseAuth.getInstance().signOut()
        val activity = open("uid" to uid)

        // Signed out, following opens the login dialog instead of writing, and its button starts
        // LoginActivity.
        activity.findViewById<View>(R.id.btnFollow).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_login_dialog).performClick()

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
