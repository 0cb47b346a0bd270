/*
 * Builds a device-info response message: the constructor fixes the event name to
 * DEVICEINFO_RESPONSE_EVENT, and the class adds a location field to the BotMessage fields. The
 * Builder fills the status, identity and audio fields with placeholder values. Because Gson drops
 * null fields by default, these placeholders make the fields appear in the JSON. Only location and
 * device id can then be changed through the Builder.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

/**
 * This is a DeviceInfo event class which is the response to a device info request
 */
public class DeviceInfo extends BotMessage {

  @SerializedName("location")
  protected LocationInfo location;

  /**
   * The no-argument constructor also runs when Gson creates an instance, so the event name starts
   * preset and is replaced only when the JSON carries a "name" key.
   */
  public DeviceInfo() {
    eventName = EventName.DEVICEINFO_RESPONSE_EVENT;
  }

  public static class Builder {
    private final DeviceInfo event;

    public Builder() {
      event = new DeviceInfo();

      //set some default Values
      event.batteryLevel = 100;
      event.batteryStatus = "not_charging";
      event.appVersion = "";
      event.networkStatus = "";
      event.speakerStatus = "";
      event.bluetoothStatus = "";
      event.nfcStatus = "";
      event.ringerStatus = "";
      event.callScreeningStatus = "";

      event.imei = "";
      event.iccId = "";
      event.fccId = "";
      event.icId = "";
      event.productName = "";
      event.buildId = "";
      event.model = "";
      event.wifiMac = "";
      event.bluetoothInfo = "";
      // An empty string, not null, so hasAudio returns true and getAudio decodes it to an empty
      // array.
      event.audio = "";
      event.romVersion = "";

      event.rate = 0;
      event.volumeLevel = 100;
    }

    public Builder setLocation(LocationInfo locationInfo) {
      event.location = locationInfo;
      return this;
    }

    public Builder setDeviceId(String deviceId) {
      event.deviceId = deviceId;
      return this;
    }

    public DeviceInfo build() {
      return event;
    }
  }
}
