/*
 * Stand-in for Firestore's snapshots (see FirebaseFirestore.kt): copies of stored documents, read by
 * field or mapped onto the app's model classes.
 */
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    val data: Map<String, Any?>? get() = fields

    fun exists() = fields != null

    operator fun get(field: String): Any? = fields?.let { Values.read(it, field) }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Values.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields)
