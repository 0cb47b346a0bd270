/*
 * Paging metadata for a message page: a count and a cursor string.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class ResponseInfo {

  @SerializedName("count")
  public Integer count;

  @SerializedName("cursor")
  public String cursor;

}
