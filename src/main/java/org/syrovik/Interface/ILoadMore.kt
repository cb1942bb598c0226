/*
 * Single no-argument callback; implementers decide what onLoadMore does.
 */
package org.syrovik.Interface

interface ILoadMore {
    fun onLoadMore()
}
