/*
 * Gson model of one manufacturer and model entry in the calling blacklist.
 */
package com.mitador.spectre.s3;

import com.google.gson.annotations.SerializedName;

public class BlacklistedDevice {
    @SerializedName("manufacturer")
    public String manufacturer;

    @SerializedName("model")
    public String model;
}
