/*
 * Holds a message event's params under their JSON keys; every value, even duration and rate, stays
 * a string.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Params {

  @SerializedName("ptime")
  public String ptime;

  @SerializedName("encoding")
  public String encoding;

  @SerializedName("duration")
  public String duration;

  @SerializedName("rate")
  public String rate;

  @SerializedName("language")
  public String language;
}
