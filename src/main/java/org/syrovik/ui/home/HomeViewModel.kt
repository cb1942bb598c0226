/*
 * Exposes the repository's initial-load and load-more flows to the UI unchanged, adding no state
 * or logic of its own.
 */
package org.syrovik.ui.home

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import org.syrovik.Utils.StateLoad

class HomeViewModel(private val repository: HomeRepository) : ViewModel() {


    fun getAllData(): Flow<StateLoad<List<Any>>> {
        return repository.getAllData()
    }

    fun loadMore(): Flow<StateLoad<List<Any>>> {
        return repository.loadMore()
    }
}
