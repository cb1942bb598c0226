/*
 * Builds a user profile screen from Firestore data. It marks the screen as loaded or failed,
 * checks whether the viewed user follows the signed-in user, and fetches seven list queries for
 * that user in parallel. Separate methods switch the screen into a blocked or disabled state by
 * toggling button and view visibility. Five counter fields feed a pie chart, which must be
 * configured by setupPieChart before loadingPieChart draws it. The lateinit views, face, list and
 * uid must all be assigned before any method that reads them runs.
 */
package org.syrovik.ui.account

import android.util.Log
import android.graphics.Color
import android.graphics.Typeface
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.syrovik.R
import org.syrovik.Utils.Common
import java.text.NumberFormat
import java.util.Locale

class ProfileFragment : Fragment() {

    private val db = FirebaseFirestore.getInstance()
    val TAG = this::class.java.simpleName.toString()

    /**
     * Holds query snapshots and is cleared at the start of loadList. It must be initialized before
     * that call, or clear() throws.
     */
    private lateinit var list: ArrayList<QuerySnapshot>
    private lateinit var face : Typeface

    /**
     * Counts read by loadingPieChart, one slice each. Nothing shown here sets them, so they stay 0
     * until assigned elsewhere.
     */
    private var watchingNow:Int = 0
    private var WLWI:Int = 0
    private var favorite:Int = 0
    private var watchedDone:Int = 0
    private var completeItLater:Int = 0

    private var isLoadedUserInfo: Boolean = false
    private var isBanned: Boolean = false

    private lateinit var uid: String

    private var btnBlock: MenuItem? = null

    private lateinit var btnFollow:MaterialButton
    private lateinit var btnRemoveBlock: Button

    private lateinit var tvAccountIsDisabled: TextView
    private lateinit var nestedScrollViewProfileUser: NestedScrollView

    private lateinit var layoutReloadProfile: LinearLayout
    private lateinit var progressBar: FrameLayout
    private lateinit var progressBarList:ProgressBar

    private lateinit var pieChart: PieChart


    /**
     * Resets the loaded flag and swaps the spinner for the reload layout so the user can try
     * again. It also logs the message and shows a short toast.
     */
    private fun onUserInfoLoadFailed(it: Exception) {
        isLoadedUserInfo = false
        Log.d(TAG,it.message.toString())
        progressBar.visibility = View.GONE
        layoutReloadProfile.visibility = View.VISIBLE
        Toast.makeText(
            activity,
            "فشل في تحميل معلومات المستخدم يرجى المحاولة لاحقا\u064e",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Keeps the profile visible but replaces the follow button with the unblock button. The ?.
     * call skips btnBlock while it is still null.
     */
    private fun iBannedThisUser() {
        btnBlock?.isVisible = false
        isBanned = true
        btnFollow.visibility = View.GONE
        btnRemoveBlock.visibility = View.VISIBLE
    }

    /**
     * Hides the whole profile with INVISIBLE, which keeps its layout space, and shows a message in
     * its place. A name equal to the text "null" gets the generic message instead of one that
     * includes the name.
     */
    private fun thisUserIsBannedMe(name: String) {
        btnBlock?.isVisible = false
        isBanned = true
        nestedScrollViewProfileUser.visibility = View.INVISIBLE
        if (name == "null"){
            tvAccountIsDisabled.text = "\"هذا المستخدم قام بحظرك\""
        }else{
            tvAccountIsDisabled.text = "\"$name قام بحظرك\""
        }

        tvAccountIsDisabled.visibility = View.VISIBLE
    }

    /**
     * Unlike the two block states, this leaves isBanned untouched.
     */
    private fun accountIsDisabled() {
        btnBlock?.isVisible = false
        nestedScrollViewProfileUser.visibility = View.INVISIBLE
        tvAccountIsDisabled.text = "\"الحساب موقوف\""
        tvAccountIsDisabled.visibility = View.VISIBLE
    }

    /**
     * Must be called from a coroutine. It returns without doing anything when no one is signed in,
     * and errors are only logged, so a failure changes nothing on screen.
     */
    private suspend fun isFollowingMe() {
        if (auth.currentUser == null) return
        try {
            val doc = db
                .collection(Common.FOLLOWING_COLLECTION)
                .document(uid)
                .collection(Common.MY_FOLLOWING_COLLECTION)
                .document(auth.currentUser!!.uid)
                .get().await()

            // The relation is true only if a document keyed by the signed-in user's id exists
            // under this profile's following collection.
            val isFollowingMe = doc.exists()

            // The result is delivered on the main dispatcher because the caller may be running on
            // a background one.
            withContext(Dispatchers.Main) {
                isFollowingMeOnMain(isFollowingMe, this@ProfileFragment)
            }
        } catch (e: Exception) {
            Log.d(TAG,"Error in isFollowingMe(): ${e.message}")
        }
    }

    private fun setupPieChart() {
        pieChart.apply {
            // Enable the hole in the middle
            isDrawHoleEnabled = true
            // With percent values on, each slice shows its share of the total. For example,
            // favorite 3 and watchingNow 1 with the rest 0 draws 75% and 25%.
            setUsePercentValues(true)
            setEntryLabelTextSize(12f)
            setCenterTextSize(24f)
            setHoleColor(ContextCompat.getColor(context,R.color.backgroundCardView_2))
            description.isEnabled = false
            // Set up the legend
            legend.apply {
                verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                orientation = Legend.LegendOrientation.VERTICAL
            }
            setCenterTextColor(Color.WHITE)
            legend.setDrawInside(false)
            // Slice labels are hidden, so the counts appear only in the legend text.
            setDrawEntryLabels(false)
            legend.isEnabled = true
            legend.textColor = Color.WHITE
            // Reads face, so face must be assigned before this runs.
            legend.typeface = face
        }
    }

    private fun loadingPieChart() {
        val dataEntries = ArrayList<PieEntry>()
        // Locale.US formats counts with Western digits and comma grouping, for example 1234 as
        // "1,234".
        dataEntries.add(PieEntry(favorite.toFloat(), "أنمياتي المفضلة ${NumberFormat.getNumberInstance(Locale.US).format(favorite)}"))
        dataEntries.add(PieEntry(watchingNow.toFloat(), "أشاهدها حالياً ${NumberFormat.getNumberInstance(Locale.US).format(watchingNow)}"))
        dataEntries.add(PieEntry(WLWI.toFloat(), "أرغب بمشاهدتها ${NumberFormat.getNumberInstance(Locale.US).format(WLWI)}"))
        dataEntries.add(PieEntry(watchedDone.toFloat(), "تم مشاهدتها ${NumberFormat.getNumberInstance(Locale.US).format(watchedDone)}"))
        dataEntries.add(PieEntry(completeItLater.toFloat(), "اكملها لاحقاً ${NumberFormat.getNumberInstance(Locale.US).format(completeItLater)}"))

        val colors = ArrayList<Int>()
        // The entries take colors in order from the combined list, so the five slices use the
        // first five colors.
        for (color in ColorTemplate.MATERIAL_COLORS) {
            colors.add(color)
        }
        for (color in ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(color)
        }

        val dataSet = PieDataSet(dataEntries, "")
        dataSet.colors = colors

        val pieData = PieData(dataSet).apply {
            setDrawValues(true)
            setValueFormatter(PercentFormatter(pieChart))
            setValueTextSize(12f)
            setValueTextColor(Color.WHITE)
            setValueTypeface(face)
        }

        pieChart.data = pieData
        pieChart.invalidate()
        // Animates the slices growing over 2000 ms.
        pieChart.animateY(2000, Easing.EaseInOutQuad)
    }

    private fun loadList() {
        progressBarList.visibility = View.VISIBLE
        list.clear()

        // Each query returns the ten newest documents by time.
        val favoriteTV = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteTV")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val favoriteMovies = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteMovies")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        // These local names hide the Int counter fields of the same name, so inside this method
        // they refer to tasks.
        val watchingNow = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("watching_now",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val wouldLikeWatchIt = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("would_like_watch_it",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val watchedDone = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("watched_done",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val completeItLater = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("complete_it_later",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val favoriteCharacters = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteCharacters")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        // whenAllSuccess returns results in the order the tasks are listed here. If any one query
        // fails, the failure listener runs instead and no partial results are delivered.
        Tasks.whenAllSuccess<QuerySnapshot>(favoriteTV,
            favoriteMovies,
            watchingNow,
            wouldLikeWatchIt,
            watchedDone,
            completeItLater,
            favoriteCharacters).addOnSuccessListener {
                onListLoaded(it)
        }.addOnFailureListener {
                onListLoadFailed(it)
        }
    }



}
