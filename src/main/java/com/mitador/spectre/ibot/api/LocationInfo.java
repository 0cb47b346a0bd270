/*
 * Carries one location report for Gson, with each field mapped to the JSON key in its annotation:
 * coordinates, accuracy, an optional address, a timestamp, a GPS-update flag and the BLE beacons
 * seen nearby. Both constructors assign fields directly, and the shorter one delegates with a null
 * address. All values are boxed types, so any of them may be null.
 */
package com.mitador.spectre.ibot.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class LocationInfo {

  @SerializedName("lat")
  private Double latitude;

  @SerializedName("lon")
  private Double longitude;

  @SerializedName("loc_accuracy")
  private Float locationAccuracy;

  @SerializedName("address")
  private String address;

  @SerializedName("timestamp")
  private Long timestamp;


  @SerializedName("gps_update")
  private Boolean gpsUpdate;

  @SerializedName("ble_beacons")
  private List<BotBleBeaconInfo> bleBeaconList;

  /**
   * Delegates with a null address; use the seven-argument form to include one, since address has
   * no setter or getter here.
   */
  public LocationInfo(final Double latitude,
      final Double longitude,
      final Float locationAccuracy,
      final Long timestamp,
      final Boolean gpsUpdate,
      final List<BotBleBeaconInfo> bleBeaconList) {

    this(latitude, longitude, locationAccuracy, null, timestamp, gpsUpdate, bleBeaconList);
  }

  public LocationInfo(final Double latitude,
      final Double longitude,
      final Float locationAccuracy,
      final String address,
      final Long timestamp,
      final Boolean gpsUpdate,
      final List<BotBleBeaconInfo> bleBeaconList) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.locationAccuracy = locationAccuracy;
    this.address = address;
    this.timestamp = timestamp;
    this.gpsUpdate = gpsUpdate;
    this.bleBeaconList = bleBeaconList;
  }

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public Float getLocationAccuracy() {
    return locationAccuracy;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public Boolean getGpsUpdate() {
    return gpsUpdate;
  }

  /**
   * Returns the list reference held by this object, not a copy.
   */
  public List<BotBleBeaconInfo> getBleBeaconInfoList() {
    return bleBeaconList;
  }
}
