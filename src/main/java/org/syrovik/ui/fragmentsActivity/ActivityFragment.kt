/*
 * Hosts one screen of the app as a fragment: the int extra "fragment" picks which, and all the
 * intent's extras go to that fragment as its arguments. The up arrow closes the screen.
 */
package org.syrovik.ui.fragmentsActivity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.account.ProfileFragment
import org.syrovik.ui.comments.CommentsFragment
import org.syrovik.ui.comments.ReplyCommentFragment
import org.syrovik.ui.account.ProfilePictureFragment
import org.syrovik.ui.myList.FullListFragment
import org.syrovik.ui.posts.CreatePostFragment
import org.syrovik.ui.posts.EditPostFragment
import org.syrovik.ui.myList.MyGroupListFragment

class ActivityFragment : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarActivityFragment))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Common.loadBannedList(this)
        if (savedInstanceState != null) return
        val fragment = fragmentFor(intent.getIntExtra("fragment", -1)) ?: return
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    private fun fragmentFor(code: Int): Fragment? = when (code) {
        3 -> MyGroupListFragment()
        2, 8, 10, 11, 23, 34 -> FullListFragment()
        22 -> ProfileFragment()
        36 -> ProfilePictureFragment()
        31 -> EditPostFragment()
        30 -> CreatePostFragment()
        17 -> CommentsFragment()
        18 -> ReplyCommentFragment()
        else -> null
    }

    /** A fragment that brings its own toolbar takes over the action bar; this screen's bar then hides. */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        val own = findViewById<Toolbar>(R.id.toolbarActivityFragment)
        own.visibility = if (toolbar == own) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
