/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), a file server that can't be had here:
 * the bucket is a temporary folder of this process. Objects are written with putBytes, read through
 * their downloadUrl (a file: URI that Glide and Fresco can load) and deleted; each call returns a
 * real Task that completes later on the main looper.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.completeLater
import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor() {

    internal val bucket: File = Files.createTempDirectory("storage-bucket").toFile().apply { deleteOnExit() }

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val singleton by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = singleton
    }
}

class StorageException(message: String) : Exception(message)

class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {

    private val file get() = File(storage.bucket, path)

    fun child(pathString: String) = StorageReference(storage, (path + "/" + pathString).trim('/').replace(Regex("/+"), "/"))

    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = completeLater {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        UploadTask.TaskSnapshot()
    }

    val downloadUrl: Task<Uri> get() = completeLater { Uri.fromFile(existing()) }

    fun delete(): Task<Void> = completeLater {
        existing().delete()
        null
    }

    private fun existing(): File = file.takeIf { it.isFile } ?: throw StorageException("Object does not exist at location.")
}
