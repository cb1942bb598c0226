/*
 * The launcher: signs in by e-mail and password. Empty fields get a field error; a failed sign-in
 * shows a toast; after a sign-in the user's lists open (ActivityFragment code 3, as after sign-up)
 * and this screen closes, while the user's own name, username, picture and messaging token are read
 * into Common. The link below the button opens SignUpActivity. Every "log in" dialog in
 * the app opens this screen.
 */
package org.syrovik

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val edEmail = findViewById<EditText>(R.id.edEmailLogin)
        val edPass = findViewById<EditText>(R.id.edPassLogin)
        val progress = findViewById<ProgressBar>(R.id.progressLogin)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val email = edEmail.text.toString().trim()
            val pass = edPass.text.toString().trim()
            if (email.isEmpty()) {
                edEmail.error = "هذا الحقل مطلوب !"
                edEmail.requestFocus()
                return@setOnClickListener
            }
            if (pass.isEmpty()) {
                edPass.error = "هذا الحقل مطلوب !"
                edPass.requestFocus()
                return@setOnClickListener
            }
            progress.visibility = View.VISIBLE
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass)
                .addOnCompleteListener { task ->
                    progress.visibility = View.GONE
                    if (task.isSuccessful) {
                        loadUser(task.result.user!!.uid)
                        startActivity(Intent(this, ActivityFragment::class.java).putExtra("fragment", 3))
                        finish()
                    } else {
                        Toast.makeText(this, "فشل تسجيل الدخول ! تحقق من البريد الإلكتروني وكلمة المرور", Toast.LENGTH_SHORT).show()
                    }
                }
        }

        findViewById<TextView>(R.id.tvCreateAccount).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
    }

    /** Reads the signed-in user's own profile and messaging token into Common; the token is stored on users/{uid}. */
    private fun loadUser(uid: String) {
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        user.get().addOnSuccessListener { snapshot ->
            Common.name = snapshot.get("name").toString()
            Common.username = snapshot.get("username").toString()
            Common.pictureUrl = snapshot.get("profile_picture").toString()
            Common.image_path = snapshot.get("image_path").toString()
        }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Common.token = token
            user.update("token", token)
        }
    }
}
