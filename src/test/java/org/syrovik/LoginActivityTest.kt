/*
 * Drives the login screen under Robolectric against the Firebase SDK instances and checks where a
 * right password, a wrong password or an empty field leads. Each test gets an account through
 * signedInUser, then logIn signs out, builds the screen, types the credentials and clicks, so
 * every attempt starts signed out. Results are read from the next started intent, the latest
 * toast, field errors and the current FirebaseAuth user, and in one test from a push receiver and
 * a Firestore document.
 */
package org.syrovik

import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.syrovik.Utils.Common
import org.syrovik.stubs.FcmReceiver
import org.syrovik.ui.fragmentsActivity.ActivityFragment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Signing out first matters because account() leaves a user signed in, and a wrong password
     * would otherwise still find currentUser set. idle() after the click lets the sign-in callback
     * run before the caller inspects the activity.
     */
    private fun logIn(email: String, pass: String): LoginActivity {
        FirebaseAuth.getInstance().signOut()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edEmailLogin).setText(email)
        activity.findViewById<EditText>(R.id.edPassLogin).setText(pass)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        idle()
        return activity
    }

    /**
     * Signs a user in only to learn its email. logIn then signs that user out again, and callers
     * pass "secret1" as the right password.
     */
    private fun account(): String {
        signedInUser()
        return FirebaseAuth.getInstance().currentUser!!.email!!
    }

    @Test
    fun loginWithTheRightPasswordOpensTheLists() {
        val activity = logIn(account(), "secret1")

        // On success the lists screen is ActivityFragment with fragment extra 3. The default of -1
        // makes a missing extra fail the check.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityFragment::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("fragment", -1))
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun afterALoginFollowingNamesTheFollowerAndSubscribingStoresThisInstallationsToken() {
        // The message count is taken before any action, so the later wait reacts only to a message
        // sent by this test.
        val receiver = FcmReceiver.on(18765)
        val before = receiver.received.size
        // The first user, with a stored token, is the profile to follow. The second, named Karim,
        // is the one who logs in and follows.
        val uid = signedInUser("token" to "token-of-samira")
        signedInUser("name" to "Karim")
        // The shared Common profile fields are reset to the text "null", so the follower name in
        // the notification has to be loaded by this login.
        Common.name = "null"; Common.username = "null"; Common.pictureUrl = "null"; Common.image_path = "null"; Common.token = "null"
        logIn(FirebaseAuth.getInstance().currentUser!!.email!!, "secret1")

        val profile = openScreen(22, "uid" to uid)
        profile.findViewById<View>(R.id.btnFollow).performClick()
        idle()
        // Push delivery is asynchronous, so the loop polls for up to five seconds in 50 ms steps
        // until a new message arrives.
        val deadline = System.currentTimeMillis() + 5000
        while (receiver.received.size == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(receiver.received.last().contains("تم متابعتك بواسطة Karim"))

        // Subscribing from the profile menu must store a tokens list holding exactly this
        // installation's FCM token.
        shadowOf(profile).clickMenuItem(R.id.user_notifications)
        idle()
        val tokens = FirebaseFirestore.getInstance().document("users/$uid/subscribeNotifications/subscribeNotifications").get().done().get("tokens")
        assertEquals(listOf(FirebaseMessaging.getInstance().token.done()), tokens)
    }

    @Test
    fun loginWithAWrongPasswordShowsTheFailureToast() {
        val activity = logIn(account(), "wrong-one")

        assertEquals("فشل تسجيل الدخول ! تحقق من البريد الإلكتروني وكلمة المرور", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun anEmptyFieldGetsAnErrorAndNoSignIn() {
        // An empty email stops the flow before sign-in: the field gets an error and no screen
        // starts.
        val activity = logIn("", "secret1")

        assertNotNull(activity.findViewById<EditText>(R.id.edEmailLogin).error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
