/* Helpers the Robolectric tests share: running the main looper and making signed-in users. */
package org.syrovik

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/** Runs what the main looper holds, the stand-ins' completed tasks and the next frames included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/** The texts of the visible TextViews under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Starts ActivityFragment with [intent] and runs it until idle. */
fun show(intent: Intent): ActivityFragment = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get().also { idle() }

/** Opens ActivityFragment on the screen [code] with [extras]. */
fun openScreen(code: Int, vararg extras: Pair<String, Any?>) =
    show(Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", code).putExtras(bundleOf(*extras)))

/** Binds one holder of this adapter to each of [positions] in turn, as a list does when it recycles a row; returns it. */
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.recycledThrough(context: Context, vararg positions: Int): VH {
    val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    return createViewHolder(parent, getItemViewType(positions[0])).also { holder -> positions.forEach { bindViewHolder(holder, it) } }
}

/** Presses the positive button of the dialog shown last. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** Waits for a stand-in task and returns its result. */
fun <T> Task<T>.done(): T {
    idle()
    return result
}

/** Creates a user with a fresh e-mail, signs it in and stores users/{uid} with [fields]; returns the uid. */
fun signedInUser(vararg fields: Pair<String, Any?>): String {
    val email = "u${UUID.randomUUID().toString().take(8)}@mail.example"
    val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").done().user!!.uid
    FirebaseFirestore.getInstance().collection("users").document(uid)
        .set(mapOf("uid" to uid, "name" to "User $uid", "username" to "user_$uid", "email" to email) + fields).done()
    return uid
}

/** Signs in again as the user [uid] made by signedInUser. */
fun signIn(uid: String) {
    val email = FirebaseFirestore.getInstance().collection("users").document(uid).get().done().getString("email")!!
    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").done()
}
