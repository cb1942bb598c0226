/*
 * Handles sign-up by email and password with a profile name. The sign-up button checks the
 * network, validates the form, then calls createAccount. That method creates the user with
 * FirebaseAuth. On success it requests the messaging token and builds a Firestore users document
 * that carries two device identifiers. When that write completes, the screen opens
 * ActivityFragment and closes itself; every failure path hides the progress bar and shows a toast.
 */
package org.syrovik

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.klinker.android.link_builder.Link
import com.klinker.android.link_builder.applyLinks
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.syrovik.Utils.Common
import org.syrovik.databinding.ActivitySignUpBinding
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class SignUpActivity : AppCompatActivity() {
    /**
     * Log tag, also used by retrieveAndStoreToken and getUniqueId.
     */
    private val TAG = "SignUpActivityTAG"
    /**
     * Shared Firestore handle, used both by createProfile's document write and by the token update
     * in retrieveAndStoreToken.
     */
    private val db = FirebaseFirestore.getInstance()
    private lateinit var face: Typeface
    /**
     * Assigned in onCreate; createProfile and retrieveAndStoreToken read currentUser from it after
     * sign-up has succeeded.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var binding: ActivitySignUpBinding
    /**
     * Opened in a browser when the highlighted phrase in tvPrivacyPolicy is tapped.
     */
    private val urlPrivacyPolicy = "https://privacy-policy.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignUpBinding.inflate(layoutInflater)
        setContentView(binding.root)
        auth = FirebaseAuth.getInstance()
        // Loaded here but never applied to a view; face2 is the font set on the toolbar title and
        // buttons.
        face = Typeface.createFromAsset(assets, "fonts/font1.ttf")
        val face2 = Typeface.createFromAsset(assets, "fonts/arabic_kufi.ttf")
        setSupportActionBar(binding.toolbarSignUp)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }
        binding.titleToolbarLogin.typeface = face2
        binding.btnSignUp.typeface = face2
        binding.tvHaveAccount.typeface = face2
        // The text and link below are still set up, so hiding only changes visibility.
        if (Common.DISPLAY_DATA26) {
            binding.tvPrivacyPolicy.visibility = View.GONE
        }
        binding.tvPrivacyPolicy.text =
            "من خلال المتابعة, فإنك توافق على\nسياسة الخصوصية الخاصة بنا"
        // applyLinks styles and hooks only the span whose text equals this phrase, so the phrase
        // must appear word for word in the text set above.
        val link1 = Link("سياسة الخصوصية").setTextColor(Color.parseColor("#ff8a14"))
            .setTextColorOfHighlightedLink(Color.parseColor("#ff8a14")).setUnderlined(false)
            .setOnClickListener {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacyPolicy))
                startActivity(i)
            }
        binding.tvPrivacyPolicy.applyLinks(link1)


        binding.btnSignUp.setOnClickListener {
            // With no connection, nothing is validated and only a toast is shown.
            if (Common.isInternetAvailable(this)) {

                // The name is not trimmed, so leading and trailing spaces count toward its length
                // check; email and passwords are trimmed.
                val name: String = binding.edNameSignUp.text.toString()
                val email: String = binding.edEmailSignUp.text.toString().trim()
                val pass: String = binding.edPassSignUp.text.toString().trim()
                val passConfirm: String = binding.edPassConfirmSignUp.text.toString().trim()

                // Checks stop at the first failure: the field gets an error, takes focus and the
                // click returns without calling createAccount.
                if (name.isEmpty() || name.isBlank()) {
                    binding.edNameSignUp.error = "هذا الحقل مطلوب !"
                    binding.edNameSignUp.requestFocus()
                    return@setOnClickListener
                }
                // Accepts 4 to 25 characters: "Ali" (3) is rejected, "Sami" (4) passes.
                if (name.length <= 3 || name.length > 25) {
                    binding.edNameSignUp.error = "الاسم غير صالح"
                    binding.edNameSignUp.requestFocus()
                    return@setOnClickListener
                }

                if (email.isEmpty() || name.isBlank()) {
                    binding.edEmailSignUp.error = "هذا الحقل مطلوب !"
                    binding.edEmailSignUp.requestFocus()
                    return@setOnClickListener
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    binding.edEmailSignUp.error = "البريد الإلكتروني غير صالح !"
                    binding.edEmailSignUp.requestFocus()
                    return@setOnClickListener
                }



                // The Firebase email provider's own minimum is 6 characters, so this check turns a
                // short password into a local field error instead of a server failure.
                if (pass.length <= 5) {
                    binding.edPassSignUp.error = "يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام"
                    binding.edPassSignUp.requestFocus()
                    return@setOnClickListener
                }

                if (passConfirm.length <= 5) {
                    binding.edPassConfirmSignUp.error =
                        "يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام"
                    binding.edPassConfirmSignUp.requestFocus()
                    return@setOnClickListener
                }

                // Runs only after both passwords have passed the length check. When they differ,
                // both fields get the error and the confirm field ends up with focus.
                if (pass != passConfirm) {
                    binding.edPassSignUp.error = "لايوجد تطابق"
                    binding.edPassSignUp.requestFocus()
                    binding.edPassConfirmSignUp.error = "لايوجد تطابق"
                    binding.edPassConfirmSignUp.requestFocus()
                    return@setOnClickListener
                }


                createAccount(email, pass, name)
            } else {
                Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Returns to the screen that launched sign-up.
        binding.tvHaveAccount.setOnClickListener { finish() }

    }

    /**
     * Member extension that shadows the standard IntRange.random for calls inside this class. For
     * 100000000..900000000 the span is 800000001; Math.random() lies in [0,1), so truncation
     * yields 100000000 to 900000000 inclusive.
     */
    fun IntRange.random(): Int = (Math.random() * ((endInclusive + 1) - start) + start).toInt()

    private fun createAccount(email: String, password: String, name: String) {

        // Stays visible through the profile write; only the failure branches below hide it, and on
        // success the activity finishes.
        binding.progressSignUp.visibility = View.VISIBLE

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A null user hides the progress bar and stops, so no token request or profile
                    // write follows.
                    val user = task.result.user
                    if (user == null) {
                        Toast.makeText(this, "حدث خطأ !", Toast.LENGTH_SHORT).show()
                        binding.progressSignUp.visibility = View.GONE
                        return@addOnCompleteListener
                    }
                    // Both calls are asynchronous and start together. The token is written with
                    // update, so it lands on users/uid independently of the set in createProfile.
                    retrieveAndStoreToken()
                    createProfile(name, email, user)

                    // Sets the auth display name in the background. Any exception is swallowed, so
                    // sign-up continues even if this fails.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        try {
                            val profileUpdates = UserProfileChangeRequest.Builder()
                                .setDisplayName(name)

                                .build()
                            user.updateProfile(profileUpdates)
                        } catch (e: Exception) {
                        }
                    }
                } else {
                    @Suppress("KotlinConstantConditions")
                    if (task.exception?.message!!.contains("The user account has been disabled")) {
                        binding.progressSignUp.visibility = View.GONE
                        Toast.makeText(this, "تم حظر هذا الحساب بسبب سوء الاستعمال", Toast.LENGTH_LONG)
                            .show()
                    } else {
                        binding.progressSignUp.visibility = View.GONE
                        val error = task.exception?.message.toString()
                        Log.d(TAG, error)
                        // The Firebase error message is compared in full against a string
                        // resource, so any other wording falls through to the generic failure
                        // toast.
                        if (error == resources.getString(R.string.email_is_already)) {
                            Toast.makeText(
                                this,
                                "يوجد مستخدم مسجل بهذا البريد الإلكتروني",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(this, "خطأ في التسجيل ! حاول مرة اخرى", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
    }

    /**
     * Returns ANDROID_ID followed directly, with no separator, by twelve Build fields joined with
     * "+". Example: "abc" + "board+brand+…".
     */
    private fun getUniqueId(): String {
        val m_szDevIDShort = Build.BOARD +
                "+" + Build.BRAND +
                "+" + Build.DEVICE +
                "+" + Build.DISPLAY +
                "+" + Build.HOST +
                "+" + Build.ID +
                "+" + Build.MANUFACTURER +
                "+" + Build.MODEL +
                "+" + Build.PRODUCT +
                "+" + Build.TAGS +
                "+" + Build.TYPE +
                "+" + Build.USER
        val androidId: String = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )


        android.util.Log.d(TAG, "device id: $androidId$m_szDevIDShort")
        return androidId + m_szDevIDShort

    }

    private fun getUniqueIdWithSerial(): String {
        // "35" followed by seven single digits, each a Build field's length mod 10. For example,
        // BRAND "google" (6) contributes "6" and a 12-character MODEL contributes "2".
        val m_szDevIDShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 +
                Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10
        try {
            // Reads Build.SERIAL by reflection. A readable serial becomes the UUID's low half via
            // its hashCode; "unknown" and any exception both use the joined Build fields, so those
            // two paths give the same result.
            val serial = Build::class.java.getField("SERIAL")[null].toString()
            android.util.Log.d(TAG, "S: $serial")
            if (serial == "unknown") {
                val m_szDevIDShort2 =
                    Build.BOARD + "+" + Build.BRAND + "+" + Build.DEVICE + "+" + Build.DISPLAY + "+" + Build.HOST + "+" + Build.ID + "+" + Build.MANUFACTURER + "+" + Build.MODEL + "+" + Build.PRODUCT + "+" + Build.TAGS + "+" + Build.TYPE + "+" + Build.USER
                // Each String hashCode is an Int widened to Long, so a negative hash fills the
                // upper 32 bits of its UUID half with ones.
                val uuid = UUID(
                    m_szDevIDShort.hashCode().toLong(),
                    m_szDevIDShort2.hashCode().toLong()
                )
                return uuid.toString()
            } else {
                val uuid = UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong())
                return uuid.toString()
            }
        } catch (exception: Exception) {
            // Fall back to the build fields when the serial cannot be read
            val m_szDevIDShort2 =
                Build.BOARD + "+" + Build.BRAND +
                        "+" + Build.DEVICE + "+" + Build.DISPLAY + "+" + Build.HOST +
                        "+" + Build.ID + "+" + Build.MANUFACTURER + "+" + Build.MODEL +
                        "+" + Build.PRODUCT + "+" + Build.TAGS + "+" + Build.TYPE +
                        "+" + Build.USER
            val uuid = UUID(
                m_szDevIDShort.hashCode().toLong(),
                m_szDevIDShort2.hashCode().toLong()
            )
            return uuid.toString()
        }
    }

    private fun createProfile(name: String, email: String, user: FirebaseUser) {
        // Field map for the users/uid document; set below replaces any existing document at that
        // path.
        val v: MutableMap<String, Any?> = HashMap()

        v["name"] = name
        v["email"] = email
        v["uid"] = user.uid
        v["is_updated_image"] = true
        v["profile_picture"] = "null"

        // Built from auth.currentUser rather than the user parameter; right after creation both
        // refer to the same signed-in account.
        v["image_path"] = "/users/${auth.currentUser?.uid}/myPictures/profile_picture"
        try {
            // The double !! can throw; the catch then leaves creationTimestamp out of the map, and
            // the same applies to username below.
            v["creationTimestamp"] = auth.currentUser!!.metadata!!.creationTimestamp
        } catch (e: Exception) {
        }
        try {
            // Uses the member random above, giving usernames such as "user_512345678".
            v["username"] = "user_${(100000000..900000000).random()}"
        } catch (e: Exception) {
        }
        Common.name = name
        Common.username = v["username"].toString()
        val uniqueID = getUniqueId()
        // Also stored in Common so other screens can read it. The map key comes from
        // Common.uniqueIdName.
        Common.uniqueId = uniqueID
        v[Common.uniqueIdName] = uniqueID

        // arrayUnion adds the id to uniqueId_list only if it is not already there.
        v["uniqueId_list"] = FieldValue.arrayUnion(uniqueID)

        val uniqueIdWithHashCode = getUniqueIdWithSerial()
        Common.uniqueIdWithHashCode = uniqueIdWithHashCode
        val infoDevice = (Build.BOARD + "+" + Build.BRAND + "+" + Build.DEVICE + "+" + Build.DISPLAY + "+" + Build.HOST + "+" + Build.ID
                + "+" + Build.MANUFACTURER + "+" + Build.MODEL + "+" + Build.PRODUCT + "+" + Build.TAGS + "+" + Build.TYPE + "+" + Build.USER)
        v["hash_code_unique_id"] = uniqueIdWithHashCode
        v["info_device"] = infoDevice




        // A failed write hides the progress bar and shows an error; only a stored profile gets the
        // success toast and navigation.
        db.collection("users").document(user.uid).set(v)
            .addOnCompleteListener {
                if (!it.isSuccessful) {
                    binding.progressSignUp.visibility = View.GONE
                    Toast.makeText(this, "حدث خطأ !", Toast.LENGTH_SHORT).show()
                    return@addOnCompleteListener
                }
                Toast.makeText(applicationContext, "تم انشاء الحساب بنجاح", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, ActivityFragment::class.java).apply {
                    // Extra "fragment" = 3 is read by ActivityFragment, which decides what to show
                    // from it.
                    putExtra("fragment", 3)
                })
                finish()
            }
    }

    /**
     * A failed token fetch is logged and stops there. On success the token goes into Common.token
     * and into the token field of users/uid.
     */
    private fun retrieveAndStoreToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    android.util.Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }
                // Get new FCM registration token
                val token = task.result

                android.util.Log.d(TAG, token)
                Common.token = token
                // Assumes a signed-in user; it is called only from createAccount's success path,
                // after the null-user check.
                db.collection("users").document(auth.currentUser!!.uid).update("token", token)


            })
    }

    /**
     * The up arrow enabled in onCreate closes the screen; any other item returns false so it is
     * handled elsewhere.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }
}
