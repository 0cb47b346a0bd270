/*
 * Retrofit endpoint declarations for the iBot service, of which Ibot.getLocation uses the device
 * call. Paths start with a slash, so they resolve from the host root rather than from the base
 * URL's path.
 */
package com.mitador.spectre.ibot.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IbotApi {
    @GET("/ibot/session")
    Call<ResponseBody> getSessionId(@Query("subscriber_id") String subscriberId);

    @GET("/ibot/device/{device_id}")
    Call<Device> getLocation(@Path("device_id") String deviceId,
                             @Query("subscriber_id") String subscriberId);
}
