package com.mitador.spectre.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Any change to either entity needs a higher version. The builder registers no migrations, so an
 * older database is rebuilt empty; devices come again with the next status sync.
 */
@Database(
    entities = [RelayDevice::class, LocationWidget::class],
    version = 2,
    exportSchema = true,
)
abstract class RelayDatabase : RoomDatabase() {

    abstract fun relayDeviceDao(): RelayDeviceDao

    abstract fun locationWidgetDao(): LocationWidgetDao

    companion object {
        /**
         * Volatile lets other threads see the built instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: RelayDatabase? = null

        fun getDatabase(context: Context): RelayDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context,
                    RelayDatabase::class.java,
                    "relay_database"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
