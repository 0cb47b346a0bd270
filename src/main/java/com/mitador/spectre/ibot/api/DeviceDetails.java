/*
 * Gson holder that reads the "location" object nested inside "device_details".
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class DeviceDetails {

    @SerializedName("location")
    public Location location;
}
