/*
 * Gson model for the location that Ibot.getLocation reads from device details. The JSON key long
 * maps to lon because long is a Java keyword, and absent keys leave fields null.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Location {
    @SerializedName("lat")
    public Double lat;

    @SerializedName("long")
    public Double lon;

    @SerializedName("address")
    public String address;

    @SerializedName("timestamp")
    public String timestamp;

    @SerializedName("accuracy")
    public Float accuracy;

    @SerializedName("geofence_state")
    public String geofenceState;

    @SerializedName("geofence_id")
    public String geofenceId;

    @SerializedName("geofence_label")
    public String geofenceLabel;

    @SerializedName("indoor_position")
    public IndoorPosition indoorPosition;

    @Override
    public String toString() {
        // Builds a one-line summary for logging, such as lat:1.5,long:2.0,address:null,... with
        // null fields printed as null. indoorPosition is not included.
        StringBuilder sb = new StringBuilder("lat:").append(lat)
                .append(",long:").append(lon)
                .append(",address:").append(address)
                .append(",timestamp:").append(timestamp)
                .append(",accuracy:").append(accuracy)
                .append(",geofence_state:").append(geofenceState)
                .append(",geofence_id:").append(geofenceId)
                .append(",geofence_label:").append(geofenceLabel);
        return sb.toString();
    }
}
