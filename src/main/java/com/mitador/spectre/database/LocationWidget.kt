package com.mitador.spectre.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a device row also deletes its widgets through the cascade, and the device_id index
 * keeps that child lookup from scanning the table.
 */
@Entity(
    tableName = "widgets",
    foreignKeys = [
        ForeignKey(
            entity = RelayDevice::class,
            parentColumns = ["device_id"],
            childColumns = ["device_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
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
