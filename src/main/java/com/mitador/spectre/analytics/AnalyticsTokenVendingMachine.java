package com.mitador.spectre.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mitador.spectre.api.OkHttpClientFactory;
import com.mitador.spectre.auth.AuthenticatedFetch;
import com.mitador.spectre.auth.TokenResponse;
import com.mitador.spectre.util.ObjectMetadata;
import com.mitador.spectre.util.RelayConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import timber.log.Timber;

/**
 * Fetches an upload token from the API, then PUTs the data to the signed location it returns.
 */
public class AnalyticsTokenVendingMachine {
    private static final int CONNECT_TIMEOUT = 10;
    private static final int WRITE_TIMEOUT = 180;
    private final Context mContext;
    private final IdType mIdType;

    public enum IdType {
        ANONYMOUS("anon"),
        SERVICE_LINE("service_line");

        private String mPathEntry;

        IdType(String pathEntry) {
            mPathEntry = pathEntry;
        }

        @Override
        public String toString() {
            // Used as a path segment of the token request.
            return mPathEntry;
        }
    }

    private final String mId;
    private final String mDataName;
    private final String mPrefix;

    /**
     * Creates a Token Vending Machine to manage uploading analytics data.
     *
     * Instantiate with the ID and desired upload name - do NOT add file extensions to the
     * upload name, that can be handled when generating the ContentDisposition.
     *
     * The content type of the object is taken from the ObjectMetadata passed to upload.
     *
     * @param context Application context
     * @param idType  The resource ID type that will be used to namespace the upload
     * @param id      The ID the upload belongs to
     * @param dataName  The uploaded object's name
     */
    public AnalyticsTokenVendingMachine(Context context, IdType idType, String id, String dataName) {
        // An empty prefix is still sent as a "prefix" query parameter.
        this(context, idType, id, dataName, "");
    }

    /**
     * Creates a Token Vending Machine to manage uploading analytics data.
     *
     * Instantiate with the ID and desired upload name - do NOT add file extensions to the
     * upload name, that can be handled when generating the ContentDisposition.
     *
     * The content type of the object is taken from the ObjectMetadata passed to upload.
     *
     * @param context Application context
     * @param idType  The resource ID type that will be used to namespace the upload
     * @param id      The ID the upload belongs to
     * @param dataName  The uploaded object's name
     * @param prefix  A prefix to add to the log name
     */
    public AnalyticsTokenVendingMachine(Context context, IdType idType, String id, String dataName, String prefix) {
        mContext = context;
        mIdType = idType;
        mId = id;
        mDataName = dataName;
        mPrefix = prefix;
    }

    private Response getToken(final String mime) throws IOException {
        // The path is RW_API_URL plus iupload/device_analytics/{idType}/{id}/{dataName}. For
        // ANONYMOUS, "abc" and "log" that is .../iupload/device_analytics/anon/abc/log.
        // HttpUrl.parse returns null when RW_API_URL is not an http(s) URL.
        final Request req = new AuthenticatedFetch.Builder().url(
                HttpUrl.parse(RelayConfig.env("RW_API_URL"))
                        .newBuilder()
                        .addPathSegments("iupload/device_analytics")
                        .addPathSegment(mIdType.toString())
                        .addPathSegment(mId)
                        .addPathSegment(mDataName)
                        .addQueryParameter("content-type", mime)
                        .addQueryParameter("prefix", mPrefix)
                        .build()
        ).get().build();
        return AuthenticatedFetch.fetch(req);
    }

    /**
     * Upload an object to S3 using an upload token from the API, using metadata to determine content type.
     *
     * @param stream The data to upload
     * @param meta   Metadata about the data to be uploaded, including content type
     * @return ID of the uploaded object
     * @throws Exception
     */
    public String upload(final InputStream stream, final ObjectMetadata meta) throws Exception {
        // The content type is checked before any network call because both the token query and the
        // PUT body use it.
        if (TextUtils.isEmpty(meta.getContentType())) {
            throw new IllegalArgumentException("missing metadata content type");
        }

        try {
            final Response res = getToken(meta.getContentType());
            // A non-2xx token response is reported with its HTTP code and message.
            if (!res.isSuccessful()) {
                res.close();
                throw new Exception(String.format(
                        Locale.US,
                        "unable to get s3 upload token: HTTP %d %s",
                        res.code(),
                        res.message()));
            }

            final TokenResponse tokenResponse = new Gson().fromJson(
                    res.body().string(),
                    TokenResponse.class);
            // Upload failures propagate unchanged. The outer catch only wraps IOExceptions from
            // the token fetch and from reading its body.
            try {
                return uploadFileToS3(mContext,
                        tokenResponse,
                        stream,
                        meta);
            } catch (Exception ex) {
                throw ex;
            }

        } catch (IOException ex) {
            throw new Exception(String.format(
                    Locale.US,
                    "unable to get s3 upload token: %s",
                    ex.toString()));
        }
    }

    public class InvalidTokenResponseException extends Exception {
        public InvalidTokenResponseException(String message) {
            super(message);
        }
    }

    public class S3UploadException extends Exception {
        public S3UploadException(String message) {
            super(message);
        }
    }

    /**
     * Upload file to S3 using signed URL
     * <p>
     * Writes input stream to a request body in order to prevent it from being copied around (:
     * <p>
     *
     * @param ctx      Context used to build the HTTP client
     * @param response response from endpoint containing signed location URL
     * @param is       The InputStream with I/O to upload
     * @param metadata Metadata about the data to be uploaded
     * @return ID on success
     */
    protected String uploadFileToS3(
            final Context ctx,
            final TokenResponse response,
            final InputStream is,
            final ObjectMetadata metadata)
            throws InvalidTokenResponseException, S3UploadException {
        // A token is rejected only when it is invalid and also carries a reason. An invalid token
        // without a reason still goes on to the upload.
        if (!response.isValid() && response.getInvalidReason() != null) {
            throw new InvalidTokenResponseException(response.getInvalidReason());
        }

        try {

            OkHttpClient.Builder builder = OkHttpClientFactory.get(ctx, 1);
            final MediaType type = MediaType.parse(metadata.getContentType());
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return type;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Consumes the whole stream. Only a ByteArrayInputStream is rewound, to its
                    // mark (the start unless marked), so that a repeated write sends the same
                    // bytes.
                    sink.writeAll(Okio.source(is));
                    if (is instanceof ByteArrayInputStream) {
                        // if this stream is a byte array, reset it back to the start in case
                        // the client tries to re-use the stream.
                        is.reset();
                    }
                }

                @Override
                public long contentLength() {
                    // Must equal the number of bytes the stream yields. OkHttp sends it as
                    // Content-Length.
                    return metadata.getContentLength();
                }
            };

            // the signed URL grants upload access, so it is not logged
            Timber.i("Attempting file upload to S3.");
            Request.Builder reqBuilder = new Request.Builder()
                    .put(body)
                    .url(response.getLocation());
            // The null check matters because this protected method can be called without the check
            // made in upload().
            if (metadata.getContentType() != null) {
                reqBuilder.addHeader("Content-Type", metadata.getContentType());
            }
            if (metadata.getContentDisposition() != null) {
                reqBuilder.addHeader("Content-Disposition", metadata.getContentDisposition());
            }
            if (metadata.getContentEncoding() != null) {
                reqBuilder.addHeader("Content-Encoding", metadata.getContentEncoding());
            }

            // The connection gets 10 s to open, and writing and reading each get 180 s, which
            // allows for large bodies.
            builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
            builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
            builder.readTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            Response res = client.newCall(reqBuilder.build()).execute();
            // Only the status is needed. Closing the body releases the connection.
            if (res.body() != null) {
                res.body().close();
            }

            if (!res.isSuccessful()) {
                throw new S3UploadException(String.format(Locale.US,
                        "unsuccessful response from s3: HTTP %d %s",
                        res.code(),
                        res.message()));
            }

            // The ID comes from the token response, not from the S3 reply.
            return response.getId();

        } catch (Throwable ex) {
            if (ex instanceof IOException) {
                Timber.w(ex, "unable to upload to s3. network issue?");
            } else {
                Timber.e(ex, "unable to upload to s3");
            }
            throw new S3UploadException(String.format(Locale.US,
                    "unable to upload to s3: %s",
                    ex.toString()));
        }
    }
}
