/*
 * Drives SignUpActivity under Robolectric: signUp fills its four fields, clicks sign-up and runs
 * the main looper so the auth and Firestore work is done before any assertion. Outcomes are read
 * from FirebaseAuth's current user, the users/{uid} document, Common, the field errors, the latest
 * toast and the next started activity. Each sign-up takes a new random e-mail, since FirebaseAuth
 * refuses one that already has an account.
 */
package org.syrovik

import android.provider.Settings
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {

    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    private fun signUp(name: String, email: String, pass: String, confirm: String = pass): SignUpActivity {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edNameSignUp).setText(name)
        activity.findViewById<EditText>(R.id.edEmailSignUp).setText(email)
        activity.findViewById<EditText>(R.id.edPassSignUp).setText(pass)
        activity.findViewById<EditText>(R.id.edPassConfirmSignUp).setText(confirm)
        activity.findViewById<android.view.View>(R.id.btnSignUp).performClick()
        idle()
        return activity
    }

    private fun newEmail() = "s${UUID.randomUUID().toString().take(8)}@mail.example"

    @Test
    fun signUpCreatesTheAccountAndItsProfileThenOpensTheLists() {
        val email = newEmail()
        val activity = signUp("Samira", email, "secret1")

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val profile = FirebaseFirestore.getInstance().collection("users").document(uid).get().done()
        assertEquals("Samira", profile.getString("name"))
        assertEquals(email, profile.getString("email"))
        assertEquals(uid, profile.getString("uid"))
        // The username must be user_ followed by exactly nine digits, as in user_123456789.
        assertTrue(profile.getString("username")!!.matches(Regex("user_\\d{9}")))
        assertEquals(listOf(profile.getString("uniqueId_1")), profile.get("uniqueId_list"))
        assertNotNull(profile.getString("token"))
        assertEquals(listOf("Samira", profile.getString("username")), listOf(Common.name, Common.username))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityFragment::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("fragment", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachFieldErrorStopsBeforeAnAccountIsMade() {
        // Each row is a name, an e-mail, a password, a confirmation and the field that must show
        // the error. The rows cover a blank name, the short name Ali, a bad e-mail, a
        // five-character password and a differing confirmation.
        val cases = listOf(
            arrayOf("   ", newEmail(), "secret1", "secret1", R.id.edNameSignUp),
            arrayOf("Ali", newEmail(), "secret1", "secret1", R.id.edNameSignUp),
            arrayOf("Samira", "not-an-email", "secret1", "secret1", R.id.edEmailSignUp),
            arrayOf("Samira", newEmail(), "short", "short", R.id.edPassSignUp),
            arrayOf("Samira", newEmail(), "secret1", "secret2", R.id.edPassConfirmSignUp),
        )
        // Kotlin arrays destructure into at most five components, exactly one row; the elements
        // are Any, hence the casts.
        for ((name, email, pass, confirm, field) in cases) {
            val activity = signUp(name as String, email as String, pass as String, confirm as String)
            // The message names the field, so a failure shows which row broke; a null current user
            // means no account was made.
            assertNotNull("error on ${activity.resources.getResourceEntryName(field as Int)}", activity.findViewById<EditText>(field).error)
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test
    fun aSecondSignUpWithTheSameEmailShowsTheDuplicateToast() {
        val email = newEmail()
        // Reading the first sign-up's started activity takes it off the queue Robolectric keeps
        // for the app, so the null check below sees only the second attempt.
        shadowOf(signUp("Samira", email, "secret1")).nextStartedActivity
        FirebaseAuth.getInstance().signOut()

        val again = signUp("Samira", email, "secret1")

        // The app's Arabic message for an e-mail that already has an account must be the latest
        // toast.
        assertEquals("يوجد مستخدم مسجل بهذا البريد الإلكتروني", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
