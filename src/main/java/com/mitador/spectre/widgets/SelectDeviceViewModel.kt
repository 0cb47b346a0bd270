/*
 * Supplies the device list screen with two streams of relay devices from RelayDeviceDao, getAll
 * and getDevices. Each takes optional filter text and turns it into a pattern before the query.
 */
package com.mitador.spectre.widgets

import androidx.lifecycle.ViewModel
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.database.RelayDeviceDao
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

class SelectDeviceViewModel(private val relayDeviceDao: RelayDeviceDao): ViewModel() {

    companion object {
        private const val TAG = "SelectDeviceViewModel"
    }

    /**
     * The filter "kit" becomes "%kit%", and null gives "%" alone. getDevices below follows the
     * same rule.
     */
    fun getAll(filter: String? = null): Flow<List<RelayDevice>> {
        return if(filter != null) {
            relayDeviceDao.getAll("%$filter%")
        } else {
            relayDeviceDao.getAll("%")
        }
    }

    fun getDevices(filter: String? = null): Flow<List<RelayDevice>> {
        return if(filter != null) {
            relayDeviceDao.getDevices("%$filter%")
        } else {
            relayDeviceDao.getDevices("%")
        }
    }

    override fun onCleared() {
        super.onCleared()
        Timber.tag(TAG).d( "onCleared()")
    }
}
