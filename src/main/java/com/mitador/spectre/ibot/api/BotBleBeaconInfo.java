/*
 * Holds one Bluetooth LE beacon sighting as Gson maps it from JSON, with distance and type kept
 * out of serialization by transient. Two sightings are equal when their ids lists match, whatever
 * their other readings, so sets and maps keep one entry per beacon.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BotBleBeaconInfo implements Cloneable {
    @SerializedName("battery")
    public Long battery;

    @SerializedName("class")
    public Integer deviceClass;

    @SerializedName("name")
    public String deviceName;

    @SerializedName("rssi")
    public int rssi = -1;

    @SerializedName("mac")
    public String mac;

    @SerializedName("ids")
    public List<String> ids;

    @SerializedName("manufacturer")
    public Integer manufacturer;

    @SerializedName("type_code")
    public Integer typeCode;

    @SerializedName("interval_age")
    public long intervalAge;

    @SerializedName("samples")
    public Integer samples;

    @SerializedName("tx_power")
    public Integer txPower;

    public transient double distance;
    public transient String type;

    /**
     * A copy with the same readings, which can be changed without changing this sighting.
     */
    public BotBleBeaconInfo copy() {
        try {
            // Object.clone is shallow, so the copy shares the ids list and changes to that list
            // show in both.
            return (BotBleBeaconInfo) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BotBleBeaconInfo)) return false;
        BotBleBeaconInfo o = (BotBleBeaconInfo) other;
        return (this.ids == null) ? (o.ids == null) : this.ids.equals(o.ids);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null ids list hashes to 0 and equals only another sighting whose
        // ids list is null.
        return (ids == null) ? 0 : ids.hashCode();
    }
}
