/*
 * Room access to the devices table: both listing queries return a Flow that emits again after each
 * change to the table, while the other calls block.
 */
package com.mitador.spectre.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RelayDeviceDao {
    /**
     * A null filter returns every row; otherwise filter is a LIKE pattern, so "virt%" keeps ids
     * starting with virt.
     */
    @Query("SELECT * FROM devices WHERE (:filter is NULL OR device_id like :filter) order by device_id asc")
    fun getAll(filter: String?): Flow<List<RelayDevice>>

    @Query("SELECT * FROM devices WHERE (:filter is NULL OR device_id like :filter) order by device_id asc")
    fun getDevices(filter: String?): Flow<List<RelayDevice>>

    /**
     * device_id is not unique, so Room returns the first matching row, or null.
     */
    @Query("select * from devices where device_id = :deviceId")
    fun getDevice(deviceId: String): RelayDevice?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: RelayDevice)

    @Query("DELETE FROM devices where rowId = :rowId")
    fun delete(rowId: Int)

    @Query("DELETE FROM devices where device_id = :deviceId")
    fun delete(deviceId: String)

    @Query("DELETE FROM devices")
    fun deleteAll()
}
