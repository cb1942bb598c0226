/*
 * Stand-in for Firestore's DocumentReference (see FirebaseFirestore.kt): reads and writes one
 * document of the in-memory store.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = completeLater { snapshot() }

    internal fun snapshot() = DocumentSnapshot(this, firestore.documents[path]?.let { Values.copy(it) })

    fun set(data: Any): Task<Void> = write { Values.applyAll(LinkedHashMap(), Values.fieldsOf(data), nested = true) }

    fun update(data: Map<String, Any?>): Task<Void> = write {
        val current = firestore.documents[path]
            ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        Values.applyAll(Values.copy(current), data, nested = false)
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val data = linkedMapOf(field to value)
        // An odd count of extra arguments fails here with an index error inside this loop, where
        // Firestore's update rejects it at once with IllegalArgumentException for lacking a value.
        for (i in moreFieldsAndValues.indices step 2) data[moreFieldsAndValues[i] as String] = moreFieldsAndValues[i + 1]
        return update(data)
    }

    fun delete(): Task<Void> = write { null }

    private fun write(change: () -> MutableMap<String, Any?>?): Task<Void> = completeLater {
        val result = change()
        if (result == null) firestore.documents.remove(path) else firestore.documents[path] = result
        null
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}
