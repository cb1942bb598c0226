/*
 * Builds a requested ViewModel by reflection through its single-HomeRepository constructor,
 * supplying a fresh repository each time.
 */
package org.syrovik.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class HomeViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(HomeRepository::class.java).newInstance(HomeRepository())
    }
}
