/*
 * Retrofit interface fetching the calling blacklist JSON as an array of BlacklistedDevice entries
 * from a fixed path.
 */
package com.mitador.spectre.s3;

import retrofit2.Call;
import retrofit2.http.GET;

public interface S3Api {

    String ENDPOINT = "https://s3.amazonaws.com/";

    @GET("/files.appvendor.example/public/apps/com.mitador.companion/none/calling_blacklist.json")
    Call<BlacklistedDevice[]> getCallingBlacklist();
}
