package org.syrovik

import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.syrovik.ui.fragmentsActivity.ActivityFragment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun logIn(email: String, pass: String): LoginActivity {
        FirebaseAuth.getInstance().signOut()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edEmailLogin).setText(email)
        activity.findViewById<EditText>(R.id.edPassLogin).setText(pass)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        idle()
        return activity
    }

    private fun account(): String {
        signedInUser()
        return FirebaseAuth.getInstance().currentUser!!.email!!
    }

    @Test
    fun loginWithTheRightPasswordOpensTheLists() {
        val activity = logIn(account(), "secret1")

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityFragment::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("fragment", -1))
        assertNotNull(FirebaseAuth.getInstance().currentUser)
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
        val activity = logIn("", "secret1")

        assertNotNull(activity.findViewById<EditText>(R.id.edEmailLogin).error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
