/*
 * Static client for the iBot REST service. init stores a weak context and the default shared
 * preferences, and every later call reads the host, subscriber ID and device ID from them, so init
 * must run first. Most calls build a URL through IbotUrl (https, the stored ibot_host_all host, an
 * ibot root segment, then path and query parts). They wrap it in createIbotRequest for the author
 * and cluster-hint headers and send it synchronously through AuthenticatedFetch. getSessionId
 * builds its own request and getLocation its own Retrofit client. Failures are logged and become
 * null or false, except in getTranscription, which throws.
 */
package com.mitador.spectre.ibot.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mitador.spectre.analytics.AnalyticsUtils;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.auth.AuthenticatedFetch;
import com.mitador.spectre.auth.HTTPException;
import com.mitador.spectre.util.HttpUtils;
import com.mitador.spectre.util.RelayAppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class Ibot {
    private static final String TAG = Ibot.class.getName();

    /**
     * Held weakly so this static field never keeps a context alive. getLocation checks for a
     * cleared reference; the other helpers pass whatever get() returns straight to RelayAppUtils.
     */
    private static WeakReference<Context> mWeakContext;
    /**
     * Default shared preferences: the source of the iBot host, the cookie and the cluster hint,
     * and where the session ID is stored. It is null until init runs.
     */
    private static SharedPreferences mPrefs;

    /**
     * Content type for the JSON bodies sent by markMessageAsRead, broadcast and triggerPanic.
     */
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final Gson gson = new Gson();

    /**
     * Must be called before any other method here, because the URL builder and helpers read mPrefs
     * and the context reference without checks.
     */
    public static void init(Context context) {
        mWeakContext = new WeakReference<>(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSessionId() {
        // An empty stored cookie means none is sent; any other value goes along as the cookie
        // query parameter.
        String cookieId = mPrefs.getString("cookie", "");

        Timber.tag(TAG).v("Getting new session ID...");

        IbotUrl url = new IbotUrl()
                .addPathSegment("session")
                .addSubscriberId()
                .addSelfUserId()
                .addQueryParameter("device_type", "spectre")
                .addQueryParameter("media_cache", "false");
        if (!"".equals(cookieId)) {
            url.addQueryParameter("cookie", cookieId);
        }
        HttpUrl requestUrl = url.build();

        // Built directly rather than through createIbotRequest, so this POST carries no author or
        // cluster-hint headers. Its body is empty because every input is in the query string.
        AuthenticatedFetch.Builder fetchBuilder = new AuthenticatedFetch.Builder();
        Request request = fetchBuilder.accept("application/json")
                .url(requestUrl)
                .post(RequestBody.create(null, new byte[0]))
                .build();
        Response response = null;
        String sessionId = "";
        try {
            response = AuthenticatedFetch.fetch(request);
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Error fetching session ID.");
        }
        // Accepts either a JSON object with a session_id field or a plain-text body holding the ID
        // itself.
        if (response != null) {
            if (HttpUtils.isJSONResponse(response)) {
                WritableMap data = HttpUtils.parseJSONResponse(response);
                if (data != null) {
                    // get session id
                    sessionId = data.getString("session_id");
                }
            } else {
                try {
                    // get session id
                    ResponseBody body = response.body();
                    if (body != null) {
                        sessionId = body.string();
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Failed to parse session ID from response body");
                }
            }
            // The response is closed only after the body has been read in whichever branch ran.
            response.close();

            // A parse or read failure leaves sessionId as the empty string, which passes this
            // check and is stored and returned. The method returns null only when no response came
            // back at all.
            if (sessionId != null) {
                mPrefs.edit().putString("session_id", sessionId).apply();
                return sessionId;
            }
        }
        return null;
    }

    /**
     * Each precondition (live context, device ID, subscriber ID, host) fails fast with a warning
     * and a null result before any network work starts.
     */
    public static Location getLocation(String deviceId) {
        final String METHOD_NAME = "getLocation: ";
        Location location = null;

        Timber.tag(TAG).d("Getting location for device (%s) ...", deviceId);

        Context context = mWeakContext.get();
        if (context == null) {
            Timber.tag(TAG).w(METHOD_NAME + "Context cannot be null!");
            return location;
        }

        if (TextUtils.isEmpty(deviceId)) {
            Timber.tag(TAG).w(METHOD_NAME + "Device ID cannot be empty!");
            return location;
        }

        String subscriberId = getSubscriberId();
        if (TextUtils.isEmpty(subscriberId)) {
            Timber.tag(TAG).w(METHOD_NAME + "Subscriber ID cannot be empty!");
            return location;
        }

        String ibotUrl = getIbotUrl();
        if (TextUtils.isEmpty(ibotUrl)) {
            Timber.tag(TAG).w(METHOD_NAME + "iBot base URL cannot be empty!");
            return location;
        }

        try {
            // Lenient parsing lets the Gson converter accept slightly malformed JSON from the
            // device endpoint.
            Gson gson = new GsonBuilder().setLenient().create();

            // A new client is built on every call. ApiAuthenticator and AuthTokenInterceptor
            // handle auth, and reads get 30 seconds against 10 for connect and write.
            OkHttpClient.Builder ohBuilder = new OkHttpClient.Builder()
                    .authenticator(new ApiAuthenticator())
                    .addInterceptor(new AuthTokenInterceptor(context))
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ibotUrl)
                    .client(ohBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            IbotApi api = retrofit.create(IbotApi.class);
            Call<Device> call = api.getLocation(deviceId, subscriberId);

            // execute blocks the calling thread. Any exception, including network and conversion
            // errors, is caught below and leaves the result null.
            retrofit2.Response<Device> response = call.execute();
            Device device = response.body();
            // The location sits two levels down, in device.deviceDetails.location, and any missing
            // level leaves the result null.
            if (response.isSuccessful() && device != null) {
                DeviceDetails details = device.deviceDetails;
                if (details != null) {
                    location = details.location;
                    if (location != null) {
                        Timber.tag(TAG).d("Location retrieved: %s", location);
                    }
                }
            } else {
                Timber.tag(TAG).w("Unable to fetch location for device (%s).", deviceId);
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Caught exception: Unable to fetch location for device (%s).", deviceId);
        }

        return location;
    }

    public static byte[] getMedia(String mediaCacheId) {
        // The ID is added as an already-encoded segment, so callers must pass it percent-encoded.
        // The URL ends /ibot/media/{id}?subscriber_id=...
        IbotUrl url = new IbotUrl()
                .addPathSegment("media")
                .addEncodedPathSegment(mediaCacheId)
                .addSubscriberId();

        Request request = createIbotRequest("GET", url.build(), null).build();

        byte[] media = null;
        Response response = AuthenticatedFetch.safeFetch(request);
        if (response != null) {
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    // The whole body is buffered into memory. A read failure is logged and yields
                    // null, and the finally block closes the response either way.
                    media = body.bytes();
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "getMedia: Error getting bytes from response");
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        return media;
    }

    private static String getSubscriberId() {
        // Both ID helpers pass null as the fallback, so callers test the result for null or
        // emptiness.
        return RelayAppUtils.getServiceLineId(mWeakContext.get(), null);
    }

    private static String getDeviceId() {
        return RelayAppUtils.getDeviceId(mWeakContext.get(), null);
    }

    private static String getIbotUrl() {
        String host = mPrefs.getString("ibot_host_all", "");
        if (!TextUtils.isEmpty(host)) {
            return "https://" + host + "/ibot/";
        }
        return null;
    }

    private static String getClusterHint() {
        return mPrefs.getString("cluster_hint", null);
    }

    private static Headers getSelfAuthorHeaders() {
        // Falls back to an empty device ID rather than null.
        String deviceId = RelayAppUtils.getDeviceId(mWeakContext.get(), "");
        return new Headers.Builder()
            .add("X-Relay-Author", deviceId)
            .build();
    }

    /**
     * A missing or empty hint yields an empty header set instead of a header with no value.
     */
    private static Headers getClusterHintHeaders() {
        String clusterHint = getClusterHint();
        if (TextUtils.isEmpty(clusterHint)) {
            return Headers.of(); // return for empty headers
        }
        return Headers.of("X-Relay-Clustering-Hint", clusterHint);
    }

    /**
     * Shared request shape for iBot calls: the self-author and cluster-hint header sets are passed
     * to an AuthenticatedFetch builder before the URL and method. Callers pass a null body for
     * GET.
     */
    private static Request.Builder createIbotRequest(String method, HttpUrl url, RequestBody body) {
        return new AuthenticatedFetch.Builder()
                .headers(getSelfAuthorHeaders())
                .headers(getClusterHintHeaders())
                .url(url)
                .method(method, body);
    }

    // Escapes a value for embedding inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the text
        // in double quotes, which the substring then strips. For example, a"b is quoted as "a\"b"
        // and returned as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    // Wrapper class to build iBot REST API URLs
    private static class IbotUrl {
        /**
         * Wrapped OkHttp builder that already holds the scheme, host and ibot root segment. Each
         * add method changes it in place and returns this for chaining.
         */
        private final HttpUrl.Builder mBuilder;

        IbotUrl() {
            // The host is read from preferences on each construction, so a changed ibot_host_all
            // applies to the next URL built.
            mBuilder = new HttpUrl.Builder()
                    .scheme("https")
                    .host(mPrefs.getString("ibot_host_all", ""))
                    .addPathSegment("ibot");
        }

        public HttpUrl.Builder builder() {
            return mBuilder;
        }

        IbotUrl addSelfUserId() {
            String deviceId = RelayAppUtils.getDeviceId(mWeakContext.get(), null);
            mBuilder.addQueryParameter("user_id", deviceId);
            return this;
        }

        IbotUrl addSubscriberId() {
            String subscriberId = RelayAppUtils.getServiceLineId(mWeakContext.get(), null);
            mBuilder.addQueryParameter("subscriber_id", subscriberId);
            return this;
        }

        /**
         * OkHttp encodes query names and values itself, so raw values can be passed here.
         */
        IbotUrl addQueryParameter(String name, String value) {
            mBuilder.addQueryParameter(name, value);
            return this;
        }

        IbotUrl addPathSegment(String pathSegment) {
            mBuilder.addPathSegment(pathSegment);
            return this;
        }

        /**
         * Splits its argument on slashes and encodes each piece as its own segment, unlike
         * addEncodedPathSegment, which takes one already-encoded segment.
         */
        IbotUrl addPathSegments(String pathSegments) {
            mBuilder.addPathSegments(pathSegments);
            return this;
        }

        IbotUrl addEncodedPathSegment(String encodedPathSegment) {
            mBuilder.addEncodedPathSegment(encodedPathSegment);
            return this;
        }

        public HttpUrl build() {
            return mBuilder.build();
        }
    }

    /**
     * Namespace for conversation endpoints; each static method builds, sends and closes its own
     * request.
     */
    public interface Conversations {
        // Get all conversations
        public static JSONArray getAll() {
            IbotUrl url = new IbotUrl()
                    .addPathSegment("conversations")
                    .addSubscriberId()
                    .addSelfUserId();

            Request request = createIbotRequest("GET", url.build(), null).build();

            JSONArray array = null;
            Response response = AuthenticatedFetch.safeFetch(request);
            if (response != null) {
                // A non-JSON response or an empty body leaves the result null. Otherwise the body
                // is parsed as a top-level JSON array, and a parse failure is logged.
                if (HttpUtils.isJSONResponse(response)) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String jsonStr = body.string();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                array = new JSONArray(jsonStr);
                            }
                        }
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Unable to parse conversations payload.");
                    }
                }
                response.close();
            }

            return array;
        }

        // Get all messages with a conversation
        public static Messages getMessages(String conversationId, Integer limit) {
            IbotUrl url = new IbotUrl()
                    .addPathSegment("conversations")
                    .addEncodedPathSegment(conversationId)
                    .addPathSegment("messages")
                    .addSubscriberId()
                    .addSelfUserId();
            // A zero or negative limit omits the parameter, so no limit is sent.
            if (limit > 0) {
                url.addQueryParameter("limit", limit.toString());
            }
            HttpUrl requestUrl = url.build();

            Request request = createIbotRequest("GET", requestUrl, null).build();

            Messages messages = null;
            Response response = AuthenticatedFetch.safeFetch(request);
            if (response != null) {
                if (HttpUtils.isJSONResponse(response)) {
                    // Parsed into Messages with a plain Gson; only read errors (IOException) are
                    // caught here.
                    Gson gson = new Gson();
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String jsonStr = body.string();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                messages = gson.fromJson(jsonStr, Messages.class);
                            }
                        }
                    } catch (IOException e) {
                        Timber.tag(TAG).e(e, "Unable to parse Messages payload.");
                    }
                }
                response.close();
            }

            return messages;
        }

        // Get a specific message
        public static byte[] getMessage(String conversationId, String messageId) {
            // Overload without a channel, so any failure event hashes a null channel ID.
            return getMessage(conversationId, messageId, null);
        }
        public static byte[] getMessage(String conversationId, String messageId, @Nullable String channelId) {
            // Null IDs are rejected before the URL builder would receive them as path segments.
            if (conversationId == null || messageId == null) {
                Timber.tag(TAG).w("Cannot fetch message with null conversation or message id");
                return null;
            }

            IbotUrl url = new IbotUrl()
                    .addPathSegment("conversations")
                    .addEncodedPathSegment(conversationId)
                    .addPathSegment("messages")
                    .addEncodedPathSegment(messageId)
                    .addSubscriberId()
                    .addSelfUserId();

            Request request = createIbotRequest("GET", url.build(), null).build();

            byte[] message = null;
            Response response = null;
            try {
                // fetch is called directly here. On any failure the method sends an analytics
                // event with hashed message, conversation and channel IDs, plus the message and
                // status code of an HTTPException. It then returns null.
                response = AuthenticatedFetch.fetch(request);
            } catch (Exception e) {
                Timber.tag(TAG).e(e);
                AnalyticsEvent analyticsEvent =
                        new AnalyticsEvent("msg_history_playback_error")
                        .addAttribute("message_id", AnalyticsUtils.hash(messageId))
                        .addAttribute("conversation_id", AnalyticsUtils.hash(conversationId))
                        .addAttribute("channel_id", AnalyticsUtils.hash(channelId))
                        .addAttribute("reason", "Failed to fetch message");
                if (e instanceof HTTPException) {
                    HTTPException httpException = (HTTPException)e;
                    analyticsEvent.addAttribute("extra", "HTTP Error: " + httpException.getMessage());
                    analyticsEvent.addAttribute("code", httpException.getCode() + "");
                } else {
                    analyticsEvent.addAttribute("extra", e.getMessage());
                }
                analyticsEvent.send();
            }
            if (response != null) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        message = body.bytes();
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Error getting bytes from response");
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }

            return message;
        }

        /**
         * Unlike the other getters, this one passes failures to the caller. Null IDs throw
         * IllegalArgumentException, fetch errors propagate, and body read errors are logged, then
         * rethrown.
         */
        public static String getTranscription(String conversationId, String messageId) throws Exception {
            if (conversationId == null || messageId == null) {
                Timber.tag(TAG).w("Cannot fetch message transcription with null conversation or message id");
                throw new IllegalArgumentException("Conversation ID and message ID are required.");
            }

            IbotUrl url = new IbotUrl()
                    .addPathSegment("conversations")
                    .addEncodedPathSegment(conversationId)
                    .addPathSegment("messages")
                    .addEncodedPathSegment(messageId)
                    .addPathSegment("transcription")
                    .addSelfUserId()
                    .addSubscriberId();

            Request request = createIbotRequest("GET", url.build(), null).build();

            String transcription = null;
            Response response = AuthenticatedFetch.fetch(request);
            try {
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // The transcription is the raw body text, not parsed.
                        transcription = body.string();
                    }
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Error getting transcription from response");
                throw e;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return transcription;
        }

        // Mark a message as have been read
        public static boolean markMessageAsRead(String conversationId, String lastReadMessageId) {
            IbotUrl url = new IbotUrl()
                    .addPathSegment("conversations")
                    .addEncodedPathSegment(conversationId)
                    .addSubscriberId()
                    .addSelfUserId();

            // For a last-read ID of m1 the body is { "last_read_message_id": "m1" }.
            String messageReadPayload = String.format("{ \"last_read_message_id\": \"%s\" }", lastReadMessageId);
            RequestBody body = RequestBody.create(JSON, messageReadPayload);
            Request request = createIbotRequest("PUT", url.build(), body).build();

            boolean wasSuccessful = false;
            Response response = AuthenticatedFetch.safeFetch(request);
            if (response != null) {
                // True only for a 2xx status; no response at all also gives false.
                wasSuccessful = response.isSuccessful();
                response.close();
            }

            return wasSuccessful;
        }
    }

    /**
     * Namespace for workflow and group endpoints; broadcast and triggerPanic run workflows on
     * behalf of this device.
     */
    public interface Workflows {
        public static Workflow[] getAll() {
            IbotUrl url = new IbotUrl()
                    .addPathSegment("workflow")
                    .addSubscriberId();

            Request request = createIbotRequest("GET", url.build(), null).build();

            Workflow[] workflows = null;
            WorkflowWrapper wrapper = null;
            Response response = AuthenticatedFetch.safeFetch(request);
            if (response != null) {
                // The list sits in the results field of a wrapper object and is taken out after
                // parsing. A non-JSON response leaves it null.
                if (HttpUtils.isJSONResponse(response)) {
                    Gson gson = new Gson();
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String jsonStr = body.string();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                wrapper = gson.fromJson(jsonStr, WorkflowWrapper.class);
                                if (wrapper != null) {
                                    workflows = wrapper.results;
                                }
                            }
                        }
                    } catch (IOException e) {
                        Timber.tag(TAG).e(e, "Unable to parse get all workflows payload.");
                    }
                }

                response.close();
            }

            if (workflows != null) {
                for (Workflow workflow: workflows) {
                    Timber.tag(TAG).v("Workflow: %s (%s)", workflow.name, workflow.id);
                }
            } else {
                Timber.tag(TAG).w("Workflows is null");
            }

            return workflows;
        }

        public static Group[] getGroups() {
            IbotUrl url = new IbotUrl()
                .addPathSegment("groups")
                .addSubscriberId()
                .addSelfUserId();

            Request request = createIbotRequest("GET", url.build(), null).build();

            Group[] groups = null;
            Response response = AuthenticatedFetch.safeFetch(request);
            if (response != null) {
                // Unlike getAll, this does not check the content type. It parses the body as a
                // top-level array and catches malformed JSON as well as read errors.
                Gson gson = new Gson();
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String jsonStr = body.string();
                        if (!TextUtils.isEmpty(jsonStr)) {
                            groups = gson.fromJson(jsonStr, Group[].class);
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    Timber.tag(TAG).e(e, "Unable to parse get groups payload.");
                }
                response.close();
            }

            if (groups != null) {
                for (Group group: groups) {
                    Timber.tag(TAG).v("Group: %s (%s)", group.name, group.id);
                }
            } else {
                Timber.tag(TAG).w("Groups is null");
            }

            return groups;
        }

        public static void broadcast(String group, String msg) {
            final String METHOD_NAME = "broadcast: ";

            // The device ID is required because the workflow is installed on this device; without
            // it nothing is sent.
            String deviceId = getDeviceId();
            if (deviceId == null) {
                Timber.tag(TAG).e("Unable to broadcast. Device ID was null.");
                return;
            }

            IbotUrl url = new IbotUrl()
                    .addPathSegment("workflow")
                    .addSubscriberId();
            String data = String.format(
                    "{\"name\": \"hello world workflow\"," +
                            "\"install\": [\"%s\"]," +
                            "\"options\": { \"hidden\": true, \"transient\": true }, " +
                            "\"config\": { " +
                            "\"trigger\": {" +
                            "\"on_timer\": {" +
                            "\"start_time\": \"immediately\"" +
                            "}," +
                            "\"start\": { " +
                            "\"workflow\": {" +
                            "\"uri\": \"relay-local://broadcast\", " +
                            "\"args\": { " +
                            "\"targets\": \"%s\"," +
                            "\"text\": \"%s\"," +
                            "\"confirmation_required\": false" +
                            "}}}}}}",

                    deviceId,
                    escapeJson(group),
                    escapeJson(msg));
            RequestBody body = RequestBody.create(JSON, data);
            Request request = createIbotRequest("POST", url.build(), body).build();

            // The outcome is only logged and the caller gets no result. The response is closed in
            // finally.
            Response response = AuthenticatedFetch.safeFetch(request);
            try {
                if (response != null) {
                    Timber.tag(TAG).d(METHOD_NAME + "response code: %s", response.code());
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, METHOD_NAME + "Unable to broadcast.");
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        public static void triggerPanic(String workflowId) {
            final String METHOD_NAME = "triggerPanic: ";

            String deviceId = getDeviceId();
            if (deviceId == null) {
                Timber.tag(TAG).e("Unable to trigger panic. Device ID was null.");
                return;
            }

            // The workflow ID goes through addPathSegment, so OkHttp encodes it as a single
            // segment.
            IbotUrl url = new IbotUrl()
                    .addPathSegment("workflow")
                    .addPathSegment(workflowId)
                    .addSubscriberId()
                    .addSelfUserId();

            // Asks the server to invoke the given workflow with this device as the only target.
            String payload = String.format("{\"action\":\"invoke\",\"target_device_ids\": [\"%s\"]}", deviceId);
            RequestBody body = RequestBody.create(JSON, payload);
            Request request = createIbotRequest("POST", url.build(), body).build();

            Response response = AuthenticatedFetch.safeFetch(request);
            try {
                if (response != null) {
                    Timber.tag(TAG).d(METHOD_NAME + "response code: %s", response.code());
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, METHOD_NAME + "Unable to trigger panic.");
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * Namespace for feed endpoints, each returning a URL string or null.
     */
    public interface DailyFeed {
        public static String getFeedURL(String feedId) {
            String url = null;
            if (feedId == null) {
                return url;
            }

            // addPathSegments splits on slashes, so feed ID f gives /ibot/feed/f, and an ID
            // containing a slash becomes extra segments.
            IbotUrl ibotUrl = new IbotUrl()
                    .addPathSegments(String.format("feed/%s", feedId))
                    .addSubscriberId()
                    .addSelfUserId();

            Request request = createIbotRequest("GET", ibotUrl.build(), null).build();

            // safeFetchJSON returns the parsed object, and a null result from it gives a null URL.
            WritableMap data = AuthenticatedFetch.safeFetchJSON(request);
            if (data != null) {
                url = data.getString("feed_url");
            }

            return url;
        }

        public static String signFeedURL(String feedId, String feedFileURL) {
            String url = null;
            if (feedId == null || feedFileURL == null) {
                return url;
            }

            // The file URL is appended as further path segments. For example, feed f and file
            // a/b.mp3 give /ibot/feed/f/a/b.mp3.
            IbotUrl ibotUrl = new IbotUrl()
                    .addPathSegments(String.format("feed/%s/%s", feedId, feedFileURL))
                    .addSelfUserId()
                    .addSubscriberId();

            Request request = createIbotRequest("GET", ibotUrl.build(), null).build();

            WritableMap data = AuthenticatedFetch.safeFetchJSON(request);
            if (data != null) {
                url = data.getString("signed_url");
            }

            return url;
        }
    }
}
