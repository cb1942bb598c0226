/*
 * View binding of layout activity_sign_up, as the build tool would generate it: the views that
 * SignUpActivity reads.
 */
package org.syrovik.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.syrovik.R

/**
 * The constructor is private, so inflate is the only way to get a binding. Every field is looked
 * up once, in declaration order, while the constructor runs, so each id must exist in
 * activity_sign_up.
 */
class ActivitySignUpBinding private constructor(val root: View) {
    val toolbarSignUp: Toolbar = root.findViewById(R.id.toolbarSignUp)
    val titleToolbarLogin: TextView = root.findViewById(R.id.titleToolbarLogin)
    val btnSignUp: Button = root.findViewById(R.id.btnSignUp)
    val tvHaveAccount: TextView = root.findViewById(R.id.tvHaveAccount)
    val tvPrivacyPolicy: TextView = root.findViewById(R.id.tvPrivacyPolicy)
    val edNameSignUp: EditText = root.findViewById(R.id.edNameSignUp)
    val edEmailSignUp: EditText = root.findViewById(R.id.edEmailSignUp)
    val edPassSignUp: EditText = root.findViewById(R.id.edPassSignUp)
    val edPassConfirmSignUp: EditText = root.findViewById(R.id.edPassConfirmSignUp)
    val progressSignUp: ProgressBar = root.findViewById(R.id.progressSignUp)

    companion object {
        // Inflates with no parent, so the root is not attached and its layout params are not set
        // until the caller adds it to a window or a parent.
        fun inflate(inflater: LayoutInflater) = ActivitySignUpBinding(inflater.inflate(R.layout.activity_sign_up, null, false))
    }
}
