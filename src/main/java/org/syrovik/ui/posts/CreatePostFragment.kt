/*
 * Writes a new post of the signed-in user (ActivityFragment code 30): a text, a text with photos or
 * a poll, picked with the three chips (handleCardClick shows the card of the photos or of the poll
 * options). Photos are picked through launchAddImageActivity and uploaded to Storage under
 * posts/{post id}/; the @mentions of the text are stored with the post. Posts of the admins and
 * supervisors are published at once, the others wait for review (Common.expectedReviewTime hours).
 */
package org.syrovik.ui.posts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.syrovik.R
import org.syrovik.Utils.Common

/**
 * Builds and saves one post from the form. handleCardClick sets type, which decides which inputs
 * publish checks and which mention mapper it uses. Picked image Uris collect in photos through the
 * launcher. publish checks the form, reads the user's profile, uploads the photos, then writes one
 * document. The chain uses a document id made before any upload, so the Storage paths and post_id
 * match. The screen closes only after that write succeeds.
 */
class CreatePostFragment : Fragment() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * One of text, photo or poll; it is stored as the post's type.
     */
    private var type = "text"
    /**
     * Picked images in pick order, at most four; each photo's Storage path is built from its
     * index.
     */
    private val photos = ArrayList<Uri>()
    private lateinit var photosSection: LinearLayout
    private lateinit var pollSection: LinearLayout
    private lateinit var tvPhotos: TextView

    /**
     * Created as a field initializer, while the fragment is being built, which is what
     * registerForActivityResult needs.
     */
    internal val launchAddImageActivity: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
            // A multiple pick arrives as clipData and a single one as data; new picks are added to
            // any already chosen.
            val clips = data.clipData
            if (clips != null) for (i in 0 until clips.itemCount) photos.add(clips.getItemAt(i).uri)
            else data.data?.let { photos.add(it) }
            // Trims to four by dropping the newest; for example, 3 chosen plus 3 picked gives 6,
            // and the last two picked are removed.
            while (photos.size > 4) photos.removeAt(photos.size - 1)
            tvPhotos.text = "عدد الصور: ${photos.size}"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_create_post, container, false)
        // A post needs a signed-in user, so without one the screen closes.
        if (auth.currentUser == null) {
            activity?.finish()
            return view
        }
        photosSection = view.findViewById(R.id.linearCreatePostPhotos)
        pollSection = view.findViewById(R.id.linearCreatePostPoll)
        tvPhotos = view.findViewById(R.id.tvCreatePostPhotos)
        val chips = listOf<Chip>(view.findViewById(R.id.chipPostText), view.findViewById(R.id.chipPostPhotos), view.findViewById(R.id.chipPostPoll))
        val card: MaterialCardView = view.findViewById(R.id.cardCreatePost)
        chips.forEach { it.setOnClickListener(CreatePostCardClickListener(this, chips[0], chips[1], chips[2], card)) }
        view.findViewById<Button>(R.id.btnAddPhotos).setOnClickListener {
            AddImageIntentHandler(this)(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        }
        view.findViewById<Button>(R.id.btnPublishPost).setOnClickListener { publish(view) }
        return view
    }

    /** Checks the clicked chip of the three and shows the card part of its kind of post. */
    internal fun handleCardClick(textChip: Chip, photosChip: Chip, pollChip: Chip, card: MaterialCardView, view: View) {
        listOf(textChip, photosChip, pollChip).forEach { it.isChecked = it == view }
        type = when (view) {
            photosChip -> "photo"
            pollChip -> "poll"
            else -> "text"
        }
        card.visibility = if (type == "text") View.GONE else View.VISIBLE
        photosSection.visibility = if (type == "photo") View.VISIBLE else View.GONE
        pollSection.visibility = if (type == "poll") View.VISIBLE else View.GONE
    }

    private fun publish(view: View) {
        val content = view.findViewById<EditText>(R.id.edPostContent).text.toString().trim()
        // Blank option fields are dropped and the rest keep field order; for example, fields 1, 3
        // and 5 filled give three options, indexed 0 to 2.
        val options = listOf(R.id.edPollOption1, R.id.edPollOption2, R.id.edPollOption3, R.id.edPollOption4, R.id.edPollOption5)
            .map { view.findViewById<EditText>(it).text.toString().trim() }.filter { it.isNotEmpty() }
        when {
            // The checks run in this order, and the first that fails shows its message and stops
            // the publish.
            !Common.isInternetAvailable(requireActivity()) ->
                return toast(resources.getString(R.string.no_internet))
            content.isEmpty() -> return toast("محتوى المشاركة فارغ!")
            // The limit counts UTF-16 chars of the trimmed text.
            content.length > 3000 -> return toast("لقد تجاوزت الحد المسموح للطول")
            type == "photo" && photos.isEmpty() -> return toast("أضف صورة واحدة على الأقل")
            type == "poll" && options.size < 2 -> return toast("أضف خيارين على الأقل")
        }
        // A mention is @ followed by ASCII letters, digits or underscores; in "hi @ab_1!" the
        // match is "@ab_1". Each match goes through the mapper picked by type.
        val mentionPattern = Regex("@[a-zA-Z0-9_]+")
        val mentions = mentionPattern.findAll(content).map(
            when (type) {
                "photo" -> SavePostWithPhotoMentionValue
                "poll" -> SavePostWithPollMentionValue
                else -> SavePostMentionValue
            }
        ).toList()
        val progress = view.findViewById<ProgressBar>(R.id.progressCreatePost)
        val button = view.findViewById<Button>(R.id.btnPublishPost)
        progress.visibility = View.VISIBLE
        button.isEnabled = false
        val uid = auth.currentUser!!.uid
        // The id is made locally, before any upload, so the photo paths and post_id can share it.
        val reference = db.collection(Common.POSTS_COLLECTION).document()
        // A null admin or supervisors list counts as not staff.
        val staff = Common.admin?.contains(uid) == true || Common.supervisors?.contains(uid) == true
        // One path per photo, by index: posts/{id}/photo_0, posts/{id}/photo_1, and so on.
        val paths = photos.indices.map { "posts/${reference.id}/photo_$it" }
        // Order: read the profile, upload the photos, then write the post; if any step fails, the
        // chain fails and only the error toast shows.
        db.collection(Common.USERS_COLLECTION).document(uid).get()
            .continueWithTask { user -> uploadPhotos(paths).continueWith { urls -> user.result to urls.result } }
            .continueWithTask { task ->
                val (user, urls) = task.result
                // Profile fields are copied as they are at posting time; missing picture fields
                // become empty strings, and a missing token falls back to Common.token.
                val post = hashMapOf(
                    "post_id" to reference.id,
                    "publisher_id" to uid,
                    "name" to user.getString("name"),
                    "user_picture_path" to (user.getString("image_path") ?: ""),
                    "user_picture_url" to (user.getString("profile_picture") ?: ""),
                    "user_token" to (user.getString("token") ?: Common.token),
                    "post_content" to content,
                    "mentions" to mentions,
                    "crated_at" to FieldValue.serverTimestamp(),
                    "status" to if (staff) Common.PUBLISHED else Common.REVIEWING,
                    "type" to type,
                    "spoiler" to view.findViewById<CheckBox>(R.id.checkboxCreatePostSpoiler).isChecked,
                    "comment_enabled" to true,
                    "photos_url" to urls,
                    "photos_path" to paths,
                    "number_of_photos" to urls.size,
                    "document_reference" to reference,
                )
                if (type == "poll") {
                    post["poll_options"] = options
                    // Each option starts at zero votes, keyed by its index as a string; three
                    // options give {"0": 0, "1": 0, "2": 0}.
                    post["poll_votes"] = options.indices.associate { "$it" to 0 }
                }
                reference.set(post)
            }
            .addOnCompleteListener { task ->
                progress.visibility = View.GONE
                // Turned back on whether the publish succeeded or failed.
                button.isEnabled = true
                if (!task.isSuccessful) return@addOnCompleteListener toast("حدث خطأ! يرجى المحاولة مرة أخرى.")
                toast(if (staff) "تم نشر المشاركة." else "تم إرسال المشاركة للمراجعة, الوقت المتوقع ${Common.expectedReviewTime} ساعات.")
                activity?.finish()
            }
    }

    /** Uploads the picked photos to [paths] and gives their download URLs, in order. */
    private fun uploadPhotos(paths: List<String>): Task<List<String>> {
        val storage = FirebaseStorage.getInstance().reference
        val uploads = photos.mapIndexed { index, uri ->
            val bytes = requireActivity().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val photo = storage.child(paths[index])
            // The download URL is asked for only after that photo's upload finishes.
            photo.putBytes(bytes).continueWithTask { photo.downloadUrl }.continueWith { it.result.toString() }
        }
        // whenAllSuccess keeps the order of uploads, so URL i belongs to path i; if any upload
        // fails the returned task fails, and with no photos it finishes at once with an empty
        // list.
        return Tasks.whenAllSuccess(uploads)
    }

    private fun toast(text: String) {
        Toast.makeText(requireActivity(), text, Toast.LENGTH_LONG).show()
    }
}
