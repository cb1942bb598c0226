/* The state of a load that the screens follow: under way, done with its data, or failed. */
package org.syrovik.Utils

sealed class StateLoad<T> {
    class Loading<T> : StateLoad<T>()
    data class Success<T>(val data: T) : StateLoad<T>()
    data class Error<T>(val message: String) : StateLoad<T>()
}
