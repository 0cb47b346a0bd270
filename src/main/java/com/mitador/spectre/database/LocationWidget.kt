package com.mitador.spectre.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A widget keeps its row while its device row is replaced or removed (devices are deleted and
 * re-inserted on every status update), so no foreign key ties the two; the device_id index keeps
 * lookups by device from scanning the table.
 */
@Entity(
    tableName = "widgets",
    indices = [
        Index(value = ["device_id"]),
    ]
)
data class LocationWidget(
    @PrimaryKey(autoGenerate = true) var rowId: Int = 0,
    @ColumnInfo(name = "widget_id") var widgetId: Int,
    @ColumnInfo(name = "device_id") var deviceId: String,
    @ColumnInfo(name = "type") var type: String
) {
    enum class Type {
        Map,
        Text;
    }
}
