/*
 * Gson wrapper for one page of message events and its paging info.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Messages {

  @SerializedName("message_events")
  public MessageEvent[] messageEvents;

  @SerializedName("response_info")
  public ResponseInfo responseInfo;
}
