/*
 * Stand-in for Firestore's Query and CollectionReference (see FirebaseFirestore.kt): filters,
 * orders and pages the documents of one collection of the in-memory store.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.UUID

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE,
    private val after: DocumentSnapshot? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        max: Int = this.max,
        after: DocumentSnapshot? = this.after,
    ) = Query(firestore, collectionPath, filters, orders, max, after)

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = Values.normalize(value)
        // Equality here keeps Long and Double apart, so a filter on 1 does not match a stored 1.0,
        // while Firestore compares numbers by value.
        return copy(filters = filters + { data -> Values.read(data, field) == wanted })
    }

    fun orderBy(field: String): Query = orderBy(field, Direction.ASCENDING)

    fun orderBy(field: String, direction: Direction): Query =
        copy(filters = filters + { data -> Values.read(data, field) != null }, orders = orders + (field to direction))

    /**
     * A limit of zero gives an empty result here, and a negative one makes the task from get fail,
     * where Firestore's limit throws IllegalArgumentException for any limit that is not positive.
     */
    fun limit(limit: Long): Query = copy(max = limit.toInt())

    fun startAfter(snapshot: DocumentSnapshot): Query = copy(after = snapshot)

    fun get(): Task<QuerySnapshot> = completeLater {
        val prefix = "$collectionPath/"
        var matches = firestore.documents.entries
            .filter { (path, data) -> path.startsWith(prefix) && '/' !in path.substring(prefix.length) && filters.all { it(data) } }
            .map { (path, data) -> QueryDocumentSnapshot(DocumentReference(firestore, path), Values.copy(data)) }
            .sortedWith(comparator())
        // The cursor is found by document id. If that document has since been deleted or no longer
        // matches, nothing follows it here, while Firestore resumes after the snapshot's order
        // values.
        after?.let { last -> matches = matches.dropWhile { it.id != last.id }.drop(1) }
        QuerySnapshot(matches.take(max))
    }

    private fun comparator(): Comparator<DocumentSnapshot> {
        var result: Comparator<DocumentSnapshot> = Comparator { _, _ -> 0 }
        for ((field, direction) in orders) {
            val byField = Comparator<DocumentSnapshot> { a, b -> Values.compare(a.get(field), b.get(field)) }
            result = result.then(if (direction == Direction.DESCENDING) byField.reversed() else byField)
        }
        return result.thenBy { it.id }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    fun document(documentPath: String) = DocumentReference(firestore, "$collectionPath/${documentPath.trim('/')}")

    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))
}
