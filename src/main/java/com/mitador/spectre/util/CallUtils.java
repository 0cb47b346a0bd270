/*
 * Static helpers around Android's telecom framework for one self-managed phone account. The
 * account is built once, cached, and registered with TelecomManager. Its handle is then attached
 * to outbound calls sent through placeCall and to inbound calls reported through
 * addNewIncomingCall. Both call paths return early when RECORD_AUDIO is not granted, and they log
 * a SecurityException instead of throwing it. Other helpers build the intent that opens
 * InCallActivity, pull a decoded callee name out of an address URI, turn Connection state ints
 * into names for logging, and decide from the SDK level and a downloaded manufacturer/model list
 * whether calling is disabled on this device.
 */
package com.mitador.spectre.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitador.spectre.calling.InCallActivity;
import com.mitador.spectre.calling.RelayConnectionService;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.s3.BlacklistedDevice;
import com.mitador.spectre.s3.S3Api;
import com.mitador.spectre.virtual.VirtualRelayController;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Has only static members and a private constructor, so it is never instantiated.
 */
public class CallUtils {
    /**
     * A self-managed account means the app supplies its own call UI, and its calls do not appear
     * in the system dialer; the value goes to setCapabilities when the account is built.
     */
    private static final int PHONE_CAPABILITIES = PhoneAccount.CAPABILITY_SELF_MANAGED;
    /**
     * Telecom resolves the handle to RelayConnectionService inside the package named here, so this
     * string has to equal the installed app's package.
     */
    private static final ComponentName PHONE_ACCOUNT_COMPONENT = new ComponentName("com.mitador.spectre.companion",
            RelayConnectionService.class.getName());

    private static final String TAG = "CallUtils";

    // Intent Extra Keys
    public static final String EXTRA_CALL_STARTED = "extra_call_started";
    public static final String EXTRA_CALL_DIRECTION = "extra_call_direction";

    // Call Direction Values
    public static final String DIRECTION_INBOUND = "inbound";

    /**
     * Left null until getPhoneAccount fills it, then reused, so every caller gets the same handle
     * id and label for the life of the process.
     */
    private static PhoneAccount PHONE_ACCOUNT;

    private CallUtils() {}

    /**
     * Registering a handle that is already registered replaces the earlier entry, so calling this
     * on each start does no harm. A missing TelecomManager is skipped silently, and a
     * SecurityException is only logged, so the caller cannot tell whether registration succeeded.
     */
    public static void registerPhoneAccount(final Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                telecomManager.registerPhoneAccount(getPhoneAccount(context));
                Timber.tag(TAG).i("Registered phone account.");
            }
        } catch (SecurityException e) {
            Timber.tag(TAG).e(e, "Unable to register phone account");
        }
    }

    public static void placeOutboundCall(final Context context, Uri targetUri) {
        // The handle is read before the permission check, so this line also builds the cached
        // account on first use.
        final PhoneAccountHandle phoneAccountHandle = getPhoneAccount(context).getAccountHandle();
        final TelecomManager telecomManager =
                (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        Bundle extras = new Bundle();
        // Putting the handle in the extras makes Telecom route the call to this app's
        // ConnectionService rather than to a default SIM account.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);

        // checkCallingOrSelfPermission also passes when an IPC caller holds the permission, unlike
        // hasRecordPermission, which checks only the app itself.
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).e("Could not place outgoing call - missing RECORD_AUDIO permission");
            return;
        }

        try {
            if (phoneAccountHandle != null && telecomManager != null) {
                // placeCall returns nothing; the call's progress comes back asynchronously through
                // the ConnectionService.
                telecomManager.placeCall(targetUri, extras);
            } else {
                Timber.tag(TAG).e("Could not place outgoing call - missing phone account handle");
            }
        } catch (SecurityException e) {
            Timber.tag(TAG).e(e, "Could not place outgoing call - no permission");
        }
    }

    public static void injectInboundCall(final Context context, Uri fromUri) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        Bundle extras = new Bundle();
        // Telecom passes these extras on to the ConnectionService, where the caller address can be
        // read back under EXTRA_INCOMING_CALL_ADDRESS.
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, fromUri);

        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).e("Could not inject incoming call - missing RECORD_AUDIO permission");
            return;
        }

        try {
            PhoneAccountHandle phoneAccountHandle = getPhoneAccount(context).getAccountHandle();
            if (phoneAccountHandle != null && telecomManager != null) {
                Timber.tag(TAG).i("Injecting inbound call from: %s", fromUri.toString());
                telecomManager.addNewIncomingCall(phoneAccountHandle, extras);

                // stop audio functionality
                VirtualRelayController.stopAudioFunctionality();
            } else {
                Timber.tag(TAG).e("Could not inject incoming call - missing phone account handle");
            }
        } catch (SecurityException e) {
            Timber.tag(TAG).e(e, "Could not inject incoming call - no permission");
        }
    }

    /**
     * The first call builds the account from the given context's string resources. Later calls
     * ignore the context and return the cached instance.
     */
    private static PhoneAccount getPhoneAccount(final Context context) {
        if (PHONE_ACCOUNT == null) {
            Timber.tag(TAG).d("Initializing phone account");
            PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(PHONE_ACCOUNT_COMPONENT,
                    "989101146");
            PHONE_ACCOUNT = new PhoneAccount.Builder(phoneAccountHandle,
                    context.getString(R.string.app_name))
                    .addSupportedUriScheme("relay")
                    .setCapabilities(PHONE_CAPABILITIES)
                    .setShortDescription(context.getString(R.string.phone_account_msg))
                    .setSubscriptionAddress(null)
                    .build();
        }

        return PHONE_ACCOUNT;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-activity context. When
     * callStarted is null the extra is left out, so the receiver must treat a missing
     * EXTRA_CALL_STARTED as having no start time.
     */
    public static Intent getInCallActivityIntent(final Context context, final String phoneNumber, final Long callStarted) {
        Intent inCallIntent = new Intent(context, InCallActivity.class);
        inCallIntent.setAction(Intent.ACTION_MAIN);
        inCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        inCallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);

        if (callStarted != null) {
            inCallIntent.putExtra(EXTRA_CALL_STARTED, callStarted);
        }

        return inCallIntent;
    }

    public static boolean hasRecordPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * convert phone device address to the name of the callee, taken from the decoded
     * path of the address without its leading slash.
     * @param phoneDeviceAddress address of the phone device
     * @return display name, or the empty string if the address is null or can't be parsed
     */
    public static String getDisplayName(final String phoneDeviceAddress) {
        // Example: "relay:/Front%20Desk" has the path "/Front Desk", and removing the first slash
        // gives "Front Desk". Only the first slash goes, so "/a/b" becomes "a/b". An opaque
        // address such as "relay:desk" has a null path and yields "".
        if (phoneDeviceAddress != null) {
            try {
                Uri uri = Uri.parse(phoneDeviceAddress);
                String path = uri.getPath();
                String calleeDisplayName = path != null ? path.replaceFirst("/", "") : "";
                return Uri.decode(calleeDisplayName);
            } catch (Exception e) {
                Timber.tag(TAG).e("Unable to parse address to get display name.");
            }
        }
        return "";
    }

    public static boolean isDeviceBlacklisted() {
        // Starts false and can only change to true. A network error, a failed status or a null
        // body each leave it false, so calling stays allowed when the list cannot be fetched.
        boolean blacklistedDevice = false;

        // initial SDK version check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Timber.tag(TAG).v("Blacklisted device. Device SDK version is less than Oreo.");
            blacklistedDevice = true;
        }

        if (!blacklistedDevice) {
            // Fetch calling blacklist from AWS
            try {
                // Build retrofit
                Gson gson = new GsonBuilder().setLenient().create();
                // An S3_URL value from RelayConfig overrides the default endpoint. Retrofit's
                // build() throws if the base URL does not end in a slash, and the catch below
                // turns that into a warning.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(RelayConfig.env("S3_URL") != null ? RelayConfig.env("S3_URL") : S3Api.ENDPOINT)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build();
                S3Api s3Api = retrofit.create(S3Api.class);

                // Execute the network request
                Response<BlacklistedDevice[]> blacklistResponse = s3Api.getCallingBlacklist().execute();
                BlacklistedDevice[] deviceList = blacklistResponse.body();

                // Check if the blacklist was received
                if (blacklistResponse.isSuccessful() && deviceList != null) {
                    Timber.tag(TAG).v("Blacklisted devices:");
                    for (BlacklistedDevice device : deviceList) {
                        // Skip null entries in the response
                        if (device == null) continue;

                        Timber.tag(TAG).v("Manufacturer: %s, Model: %s", device.manufacturer, device.model);
                        // Check if the device is blacklisted from receiving calls
                        if (Build.MANUFACTURER.equalsIgnoreCase(device.manufacturer) &&
                                Build.MODEL.equalsIgnoreCase(device.model)) {
                            Timber.tag(TAG).v("Blacklisted device. Device is on the black list.");
                            blacklistedDevice = true;
                            // One match settles the answer, so the rest of the list is skipped.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Unable to fetch calling blacklist.");
            }
        }

        Timber.tag(TAG).i("This device is blacklisted: %s", blacklistedDevice);
        return blacklistedDevice;
    }

    @NonNull
    public static String getConnectionStateDesc(final int connectionState) {
        switch (connectionState) {
            case Connection.STATE_INITIALIZING: return  "STATE_INITIALIZING";
            case Connection.STATE_NEW: return  "STATE_NEW";
            case Connection.STATE_RINGING: return  "STATE_RINGING";
            case Connection.STATE_DIALING: return  "STATE_DIALING";
            case Connection.STATE_ACTIVE: return  "STATE_ACTIVE";
            case Connection.STATE_HOLDING: return  "STATE_HOLDING";
            case Connection.STATE_DISCONNECTED: return  "STATE_DISCONNECTED";
            case Connection.STATE_PULLING_CALL: return  "STATE_PULLING_CALL";
            default:
                return "STATE_UNKNOWN";
        }
    }
}
