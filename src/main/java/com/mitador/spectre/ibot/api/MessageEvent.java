/*
 * Models one conversation message event decoded by Gson, with its params block. Identity rests on
 * id alone for equals and hashCode, while ordering rests on the timestamp string parsed as UTC, so
 * events with different ids can still compare as equal.
 */
package com.mitador.spectre.ibot.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mitador.spectre.util.RelayAppUtils;

import java.util.Date;

public class MessageEvent implements Comparable {

  @SerializedName("id")
  public String id;

  @SerializedName("sequence_number")
  public Integer sequenceNumber;

  @SerializedName("conversation_id")
  public String conversationId;

  @SerializedName("type")
  public String type;

  @SerializedName("source")
  public String source;

  @SerializedName("timestamp")
  public String timestamp;

  @SerializedName("params")
  public Params params;

  /**
   * The same message when the ids are, so MessagePlayer's queue holds each message once.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof MessageEvent && TextUtils.equals(id, ((MessageEvent) o).id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, which matches equals, since TextUtils.equals treats two null ids as
    // equal.
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public int compareTo(final Object o) {

    final int result;
    if (o instanceof MessageEvent) {
      final MessageEvent msg = (MessageEvent) o;
      if (!TextUtils.isEmpty(timestamp) && !TextUtils.isEmpty(msg.timestamp)) {
        final Date thisDate = RelayAppUtils.parseUTCTimestamp(timestamp);
        final Date compareDate = RelayAppUtils.parseUTCTimestamp(msg.timestamp);
        if (thisDate != null && compareDate != null) {
          result = thisDate.compareTo(compareDate);
        } else {
          result = 0;
        }
      } else {
        result = 0;
      }
    } else {
      result = 0;
    }
    return result;
  }
}
