/*
 * Stand-in for Firestore's FieldValue (see FirebaseFirestore.kt): write-time transforms applied by
 * the in-memory store when a set or update carries them.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {

    /** The field's new value given its current one; [Values.DELETE] removes the field. */
    internal abstract fun apply(current: Any?): Any?

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = transform { current ->
            val list = ArrayList((current as? List<*>) ?: emptyList<Any?>())
            elements.map(Values::normalize).forEach { if (it !in list) list.add(it) }
            list
        }

        @JvmStatic
        fun arrayRemove(vararg elements: Any?): FieldValue = transform { current ->
            val removed = elements.map(Values::normalize)
            ArrayList(((current as? List<*>) ?: emptyList<Any?>()).filter { it !in removed })
        }

        @JvmStatic
        fun serverTimestamp(): FieldValue = transform { Timestamp.now() }

        @JvmStatic
        fun delete(): FieldValue = transform { Values.DELETE }

        private fun transform(change: (Any?) -> Any?) = object : FieldValue() {
            override fun apply(current: Any?) = change(current)
        }
    }

    private class Increment(val by: Long) : FieldValue() {
        override fun apply(current: Any?): Any = when (current) {
            is Long -> current + by
            is Double -> current + by
            else -> by
        }
    }
}
