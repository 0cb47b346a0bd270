/*
 * Gson model of a group: the id comes from "group_id", followed by name, owner, member users as an
 * array, and per-group options.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

public class Group {
  @SerializedName("group_id")
  public String id;

  @SerializedName("name")
  public String name;

  @SerializedName("owner")
  public String owner;

  @SerializedName("users")
  public String[] users;

  @SerializedName("options")
  public GroupOptions options;
}
