/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry serves: an
 * in-memory database of documents by path, with the calls the app makes. Writes change the store at
 * once and later reads see them; every call returns a real Task that completes later on the main
 * looper, as the real client's tasks do.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseFirestore private constructor() {

    /** Document path -> its fields. */
    internal val documents = LinkedHashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, checked(collectionPath, 1))

    fun document(documentPath: String) = DocumentReference(this, checked(documentPath, 0))

    /** A collection path has an odd number of segments, a document path an even one. */
    private fun checked(path: String, parity: Int): String {
        val trimmed = path.trim('/')
        require(trimmed.isNotEmpty() && trimmed.split('/').size % 2 == parity) {
            "Invalid ${if (parity == 1) "collection" else "document"} reference: $path"
        }
        return trimmed
    }

    companion object {
        private val singleton by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = singleton
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Runs [work] now and hands its result (or its failure) to a task that completes on the main looper. */
internal fun <T> completeLater(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    val outcome = runCatching(work)
    Handler(Looper.getMainLooper()).post {
        outcome.fold({ source.setResult(it) }, { source.setException(it as? Exception ?: Exception(it)) })
    }
    return source.task
}
