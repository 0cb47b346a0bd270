/*
 * One workflow entry decoded by Gson, where JSON workflow_id maps to id.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Workflow {

  @SerializedName("workflow_id")
  public String id;

  @SerializedName("name")
  public String name;

  @SerializedName("subscriber_id")
  public String subscriberId;
}
