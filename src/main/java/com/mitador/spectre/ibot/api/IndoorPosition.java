/*
 * Gson model for the indoor_position object inside Location. Each field takes the JSON key named
 * in its SerializedName annotation, and because every field is a reference type, keys missing from
 * the payload leave it null.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class IndoorPosition {
    @SerializedName("confidence")
    public String confidence;

    @SerializedName("other_macs")
    public String[] otherMacs;

    @SerializedName("best")
    public Double best;

    @SerializedName("best_match")
    public String[] bestMatch;

    @SerializedName("best_match_id")
    public String bestMatchId;

    @SerializedName("best_match_mac")
    public String bestMatchMac;

    @SerializedName("alt")
    public Double alt;

    @SerializedName("alt_match")
    public String[] altMatch;

    @SerializedName("alt_match_id")
    public String altMatchId;

    @SerializedName("alt_match_mac")
    public String altMatchMac;

    @SerializedName("metric")
    public String metric;
}
