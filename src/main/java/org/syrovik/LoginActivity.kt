/*
 * The launcher: signs in by e-mail and password. Empty fields get a field error; a failed sign-in
 * shows a toast; after a sign-in the user's lists open (ActivityFragment code 3, as after sign-up)
 * and this screen closes. The link below the button opens SignUpActivity. Every "log in" dialog in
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
}
