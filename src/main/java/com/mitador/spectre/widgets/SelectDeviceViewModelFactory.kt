/*
 * Supplies ViewModelProvider with a SelectDeviceViewModel built around the given RelayDeviceDao.
 * The provider calls create with the class it wants.
 */
package com.mitador.spectre.widgets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mitador.spectre.database.RelayDeviceDao

/**
 * Builds the SelectDeviceViewModel with the device DAO it reads from.
 */
class SelectDeviceViewModelFactory(private val relayDeviceDao: RelayDeviceDao) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself, so the
        // cast below holds for every class that passes.
        if (modelClass.isAssignableFrom(SelectDeviceViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SelectDeviceViewModel(relayDeviceDao) as T
        }
        // Any other class fails here rather than yielding a wrongly typed model.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
