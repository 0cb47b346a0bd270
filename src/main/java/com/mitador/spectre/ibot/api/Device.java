/*
 * Gson holder that maps the "device_details" object onto a DeviceDetails instance.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("device_details")
    public DeviceDetails deviceDetails;

}
