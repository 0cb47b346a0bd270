/*
 * Maps one device both to a devices row and, through Gson field names, to JSON, so a parsed status
 * payload can be stored as is. Only rowId comes from the constructor; other fields start null
 * until Gson or Room fills them.
 */
package com.mitador.spectre.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Locale

@Entity(tableName = "devices", indices = [Index("rowId", "device_id")])
data class RelayDevice(@PrimaryKey(autoGenerate = true) val rowId: Int) {
    @ColumnInfo(name = "device_id")
    @SerializedName("device_id")
    var deviceId: String? = null

    @ColumnInfo(name = "device_name")
    @SerializedName("device_name")
    var deviceName: String? = null

    @ColumnInfo(name = "mode")
    @SerializedName("mode")
    var mode: String? = null

    @ColumnInfo(name = "device_label")
    @SerializedName("device_label")
    var deviceLabel: String? = null

    @ColumnInfo(name = "color")
    @SerializedName("color")
    var color: String? = null

    override fun toString(): String {
        return "$deviceId:$deviceName ($deviceLabel)"
    }

    fun isVirtual(): Boolean {
        // A null deviceId gives false; "VIRT-7" lowers to "virt-7" and gives true, with Locale.US
        // keeping the lowering fixed.
        return deviceId?.lowercase(Locale.US)?.startsWith("virt") ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RelayDevice) return false
        // Two devices with the same rowId are equal even if every other field differs.
        return rowId == other.rowId
    }

    override fun hashCode(): Int = rowId
}
