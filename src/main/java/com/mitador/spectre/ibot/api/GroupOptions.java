/*
 * Group flags read by Gson. Each is a boxed Boolean, so a missing key leaves null rather than
 * false; callers must check for null before unboxing.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class GroupOptions {
  @SerializedName("force_switch_on_page")
  public Boolean forceSwitchOnPage;

  @SerializedName("low_latency_audio")
  public Boolean lowLatencyAudio;

  @SerializedName("persistence")
  public Boolean persistence;

  @SerializedName("transcriptions")
  public Boolean transcriptions;
}
