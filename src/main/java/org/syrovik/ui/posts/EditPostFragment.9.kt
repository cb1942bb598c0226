/*
 * Shows and updates the reactions and poll results of one post, using Firestore for the post's
 * document and the signed-in user's profile. The four like and dislike handlers share one flow:
 * parse the on-screen counter, change it at once, send one update that adjusts the count and adds
 * or removes the user's uid, then on completion either copy that change into the local Post lists
 * or undo the counter and icon and show a toast. calculatePercent turns per-option vote counts
 * into whole percentages for up to five bars. All handlers read auth.currentUser with !!, so auth
 * must be assigned and a user signed in before any of them runs.
 */
package org.syrovik.ui.posts

import android.os.Build
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.text.NumberFormat
import java.util.Locale
import org.syrovik.Utils.Common

class EditPostFragment : Fragment() {
    /**
     * Being lateinit, reading this before assignment throws UninitializedPropertyAccessException
     * in every method below that uses it.
     */
    private lateinit var auth: FirebaseAuth
    private val db: FirebaseFirestore = Firebase.firestore



    /**
     * Fills bars and labels only when sizeOptions is above 1, reading poll_votes under the string
     * keys "0" to "4" and dividing each by the post's votes total; options past the fifth are
     * never shown.
     */
    private fun calculatePercent(sizeOptions : Int, result : Post){
        if (sizeOptions>1){
            // Worked example: 3 of 8 votes gives 37.5, which toInt truncates to 37, so the shown
            // percentages can add up to less than 100; a zero count over a zero total is NaN,
            // which toInt turns into 0.
            var avg1 = (result.poll_votes!!["0"].toString().toDouble()/result.votes)*100
            var avg2 = (result.poll_votes!!["1"].toString().toDouble()/result.votes)*100

            // The animated setProgress(int, boolean) overload exists only from API 24 (N), so
            // older devices get the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.seekBar1.setProgress((avg1).toInt(),true)
            } else {
                binding.seekBar1.setProgress((avg1).toInt())
            }
            // The percent sign is placed before the number, giving text such as "%37".
            binding.tvPercent1.text = "%${avg1.toInt()}"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.seekBar2.setProgress((avg2).toInt(),true)
            } else {
                binding.seekBar2.setProgress((avg2).toInt())
            }
            binding.tvPercent2.text = "%${avg2.toInt()}"


            // These checks sit inside the sizeOptions>1 branch and each needs one more option, so
            // four options fill bars one to four and leave the fifth untouched.
            if (sizeOptions>2){
                var avg3 = (result.poll_votes!!["2"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar3.setProgress((avg3).toInt(),true)
                } else {
                    binding.seekBar3.setProgress((avg3).toInt())
                }

                binding.tvPercent3.text = "%${avg3.toInt()}"
            }
            if (sizeOptions>3){
                var avg4 = (result.poll_votes!!["3"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar4.setProgress((avg4).toInt(),true)
                } else {
                    binding.seekBar4.setProgress((avg4).toInt())
                }
                binding.tvPercent4.text = "%${avg4.toInt()}"
            }
            if (sizeOptions>4){
                var avg5 = (result.poll_votes!!["4"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar5.setProgress((avg5).toInt(),true)
                } else {
                    binding.seekBar5.setProgress((avg5).toInt())
                }
                binding.tvPercent5.text = "%${avg5.toInt()}"
            }
        }
    }

    /** Load the current user's profile info into Common */
    private fun getUserInfo() {
        val reference = db.collection("users")
        // Only a success listener is attached, so a failed read leaves Common unchanged; a field
        // missing from the snapshot comes back null and toString stores the literal text "null".
        reference.document(auth.currentUser!!.uid).get()
            .addOnSuccessListener { snapshot ->
                Common.name = snapshot.get("name").toString()
                Common.username = snapshot.get("username").toString()
                Common.pictureUrl = snapshot.get("profile_picture").toString()
            }
    }

    /** Counter is updated right away and reverted if the Firestore update fails */
    private fun addLike(resultItems: Post) {
        // A post with no document reference is ignored, with no UI change.
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountLikesForum.text.toString()
            // Stripping every non-digit undoes the grouping commas and any minus sign, so "1,234"
            // parses to 1234 and becomes 1235, shown as "1,235"; empty text makes toInt throw, the
            // outer catch swallows it, and no Firestore write is sent.
            val count = Regex("[^0-9]").replace(sequence, "").toInt() + 1
            if (count > 0) {
                binding.tvCountLikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountLikesForum.text = "0"
            }
            // Both fields change in one update, and increment and arrayUnion are applied by the
            // server, so likes sent at the same moment by other users are not overwritten.
            documentReference.update(
                "likes", FieldValue.increment(1L),
                "users_likes", FieldValue.arrayUnion(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                // This runs after the write finishes and re-reads whatever the counter shows at
                // that moment instead of reusing count.
                if (it.isSuccessful) {
                    try {
                        // The local list is changed only after the server confirms, and any error
                        // while changing it is swallowed.
                        resultItems.users_likes?.add(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                    // Common.lastReplyComment keeps the id of the last post that triggered
                    // sendAndSaveNotification, so liking the same post several times in a row
                    // sends it just once.
                    if (Common.lastReplyComment != resultItems.document_reference!!.id) {
                        Common.lastReplyComment = resultItems.document_reference!!.id
                        sendAndSaveNotification(resultItems, FieldValue.serverTimestamp())
                    }
                } else {
                    val text = binding.tvCountLikesForum.text.toString()
                    // Rollback example: "1,235" strips to 1235 and drops to 1234, shown as
                    // "1,234".
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() - 1
                    if (reverted >= 0) {
                        binding.tvCountLikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountLikesForum.text = "0"
                    }
                    // The icon is unchecked so it matches the rolled-back count.
                    binding.icLikeForum.setLiked(false)
                    // Shows a fixed short message telling the user that the like failed.
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of addLike: counts down, removes the uid with arrayRemove and sends no notification;
     * on failure it adds one back and checks the icon again.
     */
    private fun removeLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountLikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() - 1
            // The count is clamped at zero, so "0" minus one gives -1 and the text stays "0".
            if (count >= 0) {
                binding.tvCountLikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountLikesForum.text = "0"
            }
            documentReference.update(
                "likes", FieldValue.increment(-1L),
                "users_likes", FieldValue.arrayRemove(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_likes?.remove(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountLikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() + 1
                    // The parsed value is never negative, so adding one always lands in this
                    // branch.
                    if (reverted > 0) {
                        binding.tvCountLikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountLikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The icon is checked again because the removal did not reach the server.
                    binding.icLikeForum.setLiked(true)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same flow as addLike for the dislike count and users_dislikes, with no notification call on
     * success.
     */
    private fun addDisLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountDislikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() + 1
            if (count > 0) {
                binding.tvCountDislikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountDislikesForum.text = "0"
            }
            documentReference.update(
                "dislikes", FieldValue.increment(1L),
                "users_dislikes", FieldValue.arrayUnion(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_dislikes?.add(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountDislikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() - 1
                    if (reverted >= 0) {
                        binding.tvCountDislikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountDislikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The dislike icon is cleared to match the rolled-back count.
                    binding.icDislikeForum.setLiked(false)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of removeLike for dislikes: counts down with a floor of zero, removes the uid, and on
     * failure restores the count and the icon.
     */
    private fun removeDisLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountDislikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() - 1
            if (count >= 0) {
                binding.tvCountDislikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountDislikesForum.text = "0"
            }
            documentReference.update(
                "dislikes", FieldValue.increment(-1L),
                "users_dislikes", FieldValue.arrayRemove(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_dislikes?.remove(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountDislikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() + 1
                    if (reverted > 0) {
                        binding.tvCountDislikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountDislikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The dislike icon is checked again because the removal failed.
                    binding.icDislikeForum.setLiked(true)
                }
            }
        } catch (e: Exception) {
        }
    }

}
