/*
 * Android notification helpers for calling and chat. They open the system notification-policy and
 * notification settings screens, cancel chat and alert notifications by tag prefix, register the
 * calling channel group and its two channels on API 26+, and post or cancel call notifications.
 * The incoming-call notification and its cancel use the same tag and id, so the dismiss call
 * removes exactly what the show call posted. On API 26+ initCallingNotificationCategories should
 * run before showIncomingCallNotification so that the "incoming-call-channel-id" channel it names
 * exists.
 */
package com.mitador.spectre.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.mitador.spectre.calling.InboundCallActivity;
import com.mitador.spectre.calling.RelayConnectionService;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;

import timber.log.Timber;

public class NotificationUtils {

	private NotificationUtils() { // suppress default constructor for noninstantiability
	}

  /**
   * Returns false for a null context, a missing manager or API below 23; the SDK check comes first
   * because isNotificationPolicyAccessGranted exists only from API 23.
   */
  public static boolean hasAccessNotificationPolicyPermission(Context ctx) {
    if (ctx != null) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      return nm != null
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && nm.isNotificationPolicyAccessGranted();
    }

    return false;
  }

  /**
   * Does nothing for a null context or below API 23. NEW_TASK lets a non-Activity context start
   * the screen, and resolveActivity avoids launching when no activity handles the action.
   */
  public static void showAccessNotificationPolicySettings(Context ctx) {
    if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (intent.resolveActivity(ctx.getPackageManager()) != null) {
        ctx.startActivity(intent);
      } else {
        Timber.w("No intent available to show notification policy acces settings.");
      }
    }
  }

  /**
   * Intent the user directly to the NotificationSettings for this app
   *
   * @param channelId optional channel id to scope the settings to
   * @return true if the attempt to show this screen was succesful
   */
  public static boolean showNotificationSettings(Context context, String channelId) {
    // Both settings actions exist from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent();
      if (channelId != null) {
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
      } else {
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      }
      // The package extra goes on both the channel and the app action so settings know which app
      // to show.
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      // Needed because the context may be an application or service context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } else {
      Timber.w("Unable to show notification settings. API version < Oreo");
      return false;
    }
  }

  public static void dismissNotifications(Context context) {
    dismissNotifications(context, null);
  }

  /**
   * Cancels active notifications whose tag starts with the chat prefix, "feature-alert" or
   * "activity-alert". A null id gives the prefix "direct-chat", which matches every direct-chat
   * tag. Id "42" gives "direct-chat-42", and by prefix that also matches a tag starting
   * "direct-chat-420". Alert tags are cancelled whatever the id. Null-tag notifications are
   * skipped.
   */
  public static void dismissNotifications(Context context, String chatEntityId) {
    if (context != null) {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      String tagPrefix = (chatEntityId != null)
          ? "direct-chat-" + chatEntityId
          : "direct-chat";

      if (nm != null) {
        for (StatusBarNotification notification : nm.getActiveNotifications()) {
          String tag = notification.getTag();
          if (!TextUtils.isEmpty(tag)
              && (tag.startsWith(tagPrefix)
              || tag.startsWith("feature-alert")
              || tag.startsWith("activity-alert"))) {
            // Posted notifications are keyed by tag and id together, so both are passed.
            nm.cancel(tag, notification.getId());
          }
        }
      }
    }
  }


  /**
   * Does nothing below API 26. Otherwise it creates the group and then both channels in it;
   * calling again with the same ids does not add duplicates.
   */
  public static void initCallingNotificationCategories(Context applicationContext) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          applicationContext.getSystemService(NotificationManager.class);

      String groupId = "calling-group-channel-id";
      String groupName = applicationContext.getString(R.string.calling_channel_group_name);
      NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupName);

      if (notificationManager != null) {
        notificationManager.createNotificationChannelGroup(group);
        notificationManager.createNotificationChannel(
          getIncomingCallNotificationChannel(applicationContext, groupId)
        );
        notificationManager.createNotificationChannel(
            getForegroundCallNotificationChannel(applicationContext, groupId)
        );
      }
    }
  }

  /**
   * High importance lets the call alert interrupt the user, and the channel plays the default
   * ringtone with ringtone usage. From API 26 the channel's sound overrides the builder's, which
   * is why showIncomingCallNotification sets a sound only below that level.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static NotificationChannel getIncomingCallNotificationChannel(Context context, String groupId) {
    String channelName = context.getString(R.string.incoming_calls_channel_name);
    String channelDescription = context.getString(R.string.incoming_calls_channel_description);

    NotificationChannel notificationChannel =
        new NotificationChannel("incoming-call-channel-id", channelName,
            NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setDescription(channelDescription);
    notificationChannel.setGroup(groupId);

    AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build();
    notificationChannel.setSound(Settings.System.DEFAULT_RINGTONE_URI, attributes);
    return notificationChannel;
  }

  /**
   * Default importance and no custom sound, so ongoing-call notifications stay quieter than
   * incoming ones.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static NotificationChannel getForegroundCallNotificationChannel(Context context, String groupId) {
    String channelName = context.getString(R.string.ongoing_calls_channel_name);
    String channelDescription = context.getString(R.string.ongoing_calls_channel_description);

    NotificationChannel notificationChannel =
        new NotificationChannel("ongoing-call-channel-id", channelName,
            NotificationManager.IMPORTANCE_DEFAULT);
    notificationChannel.setDescription(channelDescription);
    notificationChannel.setGroup(groupId);
    return notificationChannel;
  }


  /**
   * Tapping opens MainActivity. The PendingIntent uses request code 1 with UPDATE_CURRENT, and the
   * outgoing-failure notification builds an identical intent, so both resolve to one shared
   * PendingIntent.
   */
  public static void showCreateIncomingConnectionFailedNotification(Context ctx) {

    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    intent.setClass(ctx, MainActivity.class);

    PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
        1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(ctx);
    builder.setOngoing(false);
    // Priority only affects devices below API 26; from there the channel's importance applies.
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setContentIntent(pendingIntent);
    builder.setSmallIcon(R.drawable.ic_error_black_24dp);
    builder.setContentTitle("Incoming call failed");
    builder.setContentText("Relay was unable create an incoming connection.");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId("virtual-persist");
    }

    NotificationManager notificationManager =
        ctx.getSystemService(NotificationManager.class);

    if (notificationManager != null) {
      // A fixed id means repeated failures replace one notification instead of stacking.
      notificationManager.notify(
          Constants.NOTIFICATION.INCOMING_CREATE_ERROR_NOTIFICATION_ID,
          builder.build()
      );
    }
  }

  /**
   * Same as the incoming-failure notification except the title, text and its own fixed id, so one
   * failure of each kind can show at once.
   */
  public static void showCreateOutgoingConnectionFailedNotification(Context ctx) {

    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    intent.setClass(ctx, MainActivity.class);

    PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
        1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(ctx);
    builder.setOngoing(false);
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setContentIntent(pendingIntent);
    builder.setSmallIcon(R.drawable.ic_error_black_24dp);
    builder.setContentTitle("Outgoing call failed");
    builder.setContentText("Relay was unable create an outgoing connection.");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId("virtual-persist");
    }

    NotificationManager notificationManager =
        ctx.getSystemService(NotificationManager.class);

    if (notificationManager != null) {
      notificationManager.notify(
          Constants.NOTIFICATION.OUTGOING_CREATE_ERROR_NOTIFICATION_ID,
          builder.build()
      );
    }
  }


  /**
   * Posts an ongoing, insistent call alert whose tap and full-screen intent open
   * InboundCallActivity, with Decline and Answer actions sent to RelayConnectionService.
   */
  public static void showIncomingCallNotification(Context ctx, String number) {

    Intent inboundCallIntent = new Intent(Intent.ACTION_MAIN, null);
    inboundCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    inboundCallIntent.setClass(ctx, InboundCallActivity.class);

    // InboundCallActivity reads the caller's number from this extra.
    inboundCallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    Timber.d("Putting EXTRA_PHONE_NUMBER in full screen intent: '%s'", number);

    // UPDATE_CURRENT swaps in the latest number's extras if an earlier PendingIntent with code 1
    // and this intent still exists.
    PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
        1,
        inboundCallIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(ctx);
    builder.setOngoing(true);
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setContentIntent(pendingIntent);
    // The same PendingIntent serves tap and full screen; passing true marks it high priority so it
    // can launch over the lock screen.
    builder.setFullScreenIntent(pendingIntent, true);
    builder.setSmallIcon(R.drawable.ic_call_black_24dp);
    builder.setContentTitle("Incoming call");
    builder.setContentText(CallUtils.getDisplayName(number) + " is trying to reach you!");

    // From API 26 sound comes from the channel, so the builder sound is set only on older
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Timber.d("Setting channel ID to: %s", "incoming-call-channel-id");
      builder.setChannelId("incoming-call-channel-id");
    } else {
      Timber.d("Setting sound to default ringer. SDK_INT < Oreo (%s < %s)",
          Build.VERSION.SDK_INT, Build.VERSION_CODES.O);
      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .build();
      builder.setSound(Settings.System.DEFAULT_RINGTONE_URI, attributes);
    }

    Intent declineCallIntent = new Intent(ctx, RelayConnectionService.class);
    declineCallIntent.setAction("decline");
    // Decline and Answer both use request code 1, but their actions differ, so they remain two
    // separate PendingIntents.
    PendingIntent declineCallServiceIntent = PendingIntent.getService(
        ctx,
        1,
        declineCallIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    builder.addAction(
        new Notification.Action.Builder(
            Icon.createWithResource("", R.drawable.ic_call_black_24dp),
            ctx.getString(R.string.decline),
            declineCallServiceIntent
        ).build()
    );

    Intent answerCallIntent = new Intent(ctx, RelayConnectionService.class);
    answerCallIntent.setAction("answer");
    // Answer carries the call direction and number for the service; Decline sends only its action.
    answerCallIntent.putExtra("extra_call_direction", "inbound");
    answerCallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    PendingIntent answerCallServiceIntent = PendingIntent.getService(
        ctx,
        1,
        answerCallIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.addAction(
        new Notification.Action.Builder(
            Icon.createWithResource("", R.drawable.ic_call_black_24dp),
            ctx.getString(R.string.answer),
            answerCallServiceIntent
        ).build()
    );

    NotificationManager notificationManager =
        ctx.getSystemService(NotificationManager.class);

    if (notificationManager != null) {
      Notification notification = builder.build();
      // The flag is set on the built notification and repeats the sound until the notification is
      // cancelled or the shade is opened.
      notification.flags |= Notification.FLAG_INSISTENT;

      // This tag and id pair must match dismissIncomingCallNotification, or the ringing
      // notification would stay up.
      notificationManager.notify(
          "incoming-call-tag",
          Constants.NOTIFICATION.INCOMING_CALL_NOTIFICATION_ID,
          notification
      );
    }
  }


  /**
   * Cancels only the incoming-call tag and id pair; failure notifications stay.
   */
  public static void dismissIncomingCallNotification(Context ctx) {
    Timber.d("dismissIncomingCallNotification");
    NotificationManager nm =
        ctx.getSystemService(NotificationManager.class);

    if (nm != null) {
      nm.cancel("incoming-call-tag", Constants.NOTIFICATION.INCOMING_CALL_NOTIFICATION_ID);
    }
  }
}
