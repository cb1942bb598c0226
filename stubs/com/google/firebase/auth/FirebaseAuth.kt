/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that can't be
 * had here: accounts by e-mail and password kept in memory for the process. Each call returns a
 * real Task that completes later on the main looper.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.completeLater
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = completeLater {
        when {
            !EMAIL.matches(email) -> throw FirebaseAuthException("The email address is badly formatted.")
            password.length < 6 -> throw FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]")
            // Every failure here is a bare FirebaseAuthException holding only a message. Firebase
            // throws typed subclasses with an error code, such as
            // FirebaseAuthUserCollisionException for an e-mail in use.
            accounts.containsKey(email.lowercase()) -> throw FirebaseAuthException(EMAIL_IN_USE)
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email, FirebaseUserMetadata(System.currentTimeMillis()))
        accounts[email.lowercase()] = Account(password, user)
        currentUser = user
        AuthResult(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = completeLater {
        val account = accounts[email.lowercase()]
            ?: throw FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) throw FirebaseAuthException("The password is invalid or the user does not have a password.")
        currentUser = account.user
        AuthResult(account.user)
    }

    /**
     * Only clears the user; Firebase also notifies auth-state listeners, which this stub has none
     * of.
     */
    fun signOut() {
        currentUser = null
    }

    companion object {
        /** The message of a sign-up with an e-mail that has an account; the app's R.string.email_is_already. */
        const val EMAIL_IN_USE = "The email address is already in use by another account."
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val singleton by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = singleton
    }
}

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)

class FirebaseUser internal constructor(val uid: String, val email: String?, val metadata: FirebaseUserMetadata?) {

    var displayName: String? = null
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = completeLater {
        request.displayName?.let { displayName = it }
        null
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
