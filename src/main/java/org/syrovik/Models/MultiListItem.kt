/*
 * One group of the home screen: its kind (one of Common's group types), its title, the items it
 * shows and the query they came from, which the group's heading opens in full.
 */
package org.syrovik.Models

import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

data class MultiListItem(
    var type: String? = null,
    var title: String? = null,
    var query: QuerySnapshot? = null,
    var reference: Query? = null,
)
