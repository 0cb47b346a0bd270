/*
 * Gson wrapper whose results array holds decoded Workflow entries.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class WorkflowWrapper {

  @SerializedName("results")
  public Workflow[] results;

}
