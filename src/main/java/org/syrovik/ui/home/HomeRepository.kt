/*
 * Reads the home screen's groups from Firestore, a page at a time, as MultiListItem. The groups are
 * the documents of data/home/groups in "position" order; each names its type and title, the
 * collection of its items ("path", where {uid} stands for the signed-in user), and optionally the
 * field its items are ordered by, newest first ("order_by"), and how many it shows ("limit").
 * A group of the signed-in user is left out when nobody is signed in.
 */
package org.syrovik.ui.home

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import org.syrovik.Models.MultiListItem
import org.syrovik.Utils.Common
import org.syrovik.Utils.StateLoad

class HomeRepository {
    private val db = FirebaseFirestore.getInstance()
    private val groupsPerPage = 5L
    private var lastGroup: DocumentSnapshot? = null

    fun getAllData(): Flow<StateLoad<List<Any>>> {
        lastGroup = null
        return loadMore()
    }

    fun loadMore(): Flow<StateLoad<List<Any>>> = flow {
        emit(StateLoad.Loading())
        var groups = db.collection(Common.DATA_HOME).document("home").collection("groups")
            .orderBy("position").limit(groupsPerPage)
        lastGroup?.let { groups = groups.startAfter(it) }
        val page = groups.get().await()
        lastGroup = page.documents.lastOrNull() ?: lastGroup
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        val items = page.documents.mapNotNull { group ->
            val path = group.getString("path")!!
            if (path.contains("{uid}") && uid == null) return@mapNotNull null
            var query: Query = db.collection(path.replace("{uid}", uid ?: ""))
            group.getString("order_by")?.let { query = query.orderBy(it, Query.Direction.DESCENDING) }
            query = query.limit(group.getLong("limit") ?: 15L)
            MultiListItem(group.getString("type"), group.getString("title"), query.get().await(), query)
        }
        emit(StateLoad.Success<List<Any>>(items))
    }.catch { emit(StateLoad.Error(it.message ?: "")) }
}
