package com.mitador.spectre.virtual;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.mitador.spectre.analytics.AnalyticsUtils;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioPlayer;
import com.mitador.spectre.bridge.events.JSEventManager;
import com.mitador.spectre.ibot.BotService;
import com.mitador.spectre.ibot.api.Ibot;
import com.mitador.spectre.ibot.api.MessageEvent;
import com.mitador.spectre.ibot.api.Messages;
import com.mitador.spectre.util.RelayAppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MessagePlayer {
  private static final String TAG = "MessagePlayer";
  private static final String NATIVE_PLAY_ALL_TAG = "native_play_all";

  // Use LRU cache instead with caching dir monitor?
  private static final Hashtable<String, File> sMessageCache = new Hashtable<>();

  private static Handler sMessageHandler;
  private static String sCurrentMessageKey;
  private static WeakReference<Context> sWeakContext;
  private static final Object lock = new Object();
  private static final ArrayList<MessageEvent> sMsgQueue = new ArrayList<>();
  private static HandlerThread sMessageHandlerThread = new HandlerThread("MessageHistory");
  private static HandlerThread sTranscriptionHandlerThread = new HandlerThread("Transcriptions");
  private static Handler sTranscriptionHandler;

  private static boolean sHasInit = false;

  private static String sCurrentTag;
  private static String sCurrentMessageId;
  private static String sCurrentConversationId;

  private static final LifecycleObserver sAppWatcher = new LifecycleObserver() {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onPause() {
      pause();
    }
  };

  public static void init(Context context) {
    sWeakContext = new WeakReference<>(context.getApplicationContext());

    if (!sHasInit) {
      sMessageHandlerThread.start();
      sMessageHandler = new Handler(sMessageHandlerThread.getLooper());

      sTranscriptionHandlerThread.start();
      sTranscriptionHandler = new Handler(sTranscriptionHandlerThread.getLooper());


      Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
      lifecycle.addObserver(sAppWatcher);

      sHasInit = true;
    }
  }

  public static void playAllUnread(final String conversationId) {
    Timber.tag(TAG).w("playAllUnread called for conversation: %s", conversationId);
    if (TextUtils.isEmpty(conversationId)) {
      Timber.tag(TAG).e("Unable to playAllUnread. Conversation ID was empty.");
      return;
    }

    Context context = sWeakContext.get();
    if (context == null) {
      Timber.tag(TAG).e("Unable to playAllUnread. Context was null.");
      return;
    }

    String deviceId = RelayAppUtils.getDeviceId(context, null);
    if (TextUtils.isEmpty(deviceId)) {
      Timber.tag(TAG).e("Unable to playAllUnread. Device ID was empty.");
      return;
    }

    sMessageHandler.post(() -> {
      boolean stopService = true;
      try {
        JSONArray conversations = Ibot.Conversations.getAll();
        if (conversations != null) {
          for (int i = 0; i < conversations.length(); i++){
            JSONObject conversation = conversations.getJSONObject(i);
            if (conversation != null) {
              String conversationIdFromResponse = conversation.getString("conversation_id");
              int unreadCount = conversation.getInt("unread_count");

              if (conversationId.equals(conversationIdFromResponse)) {
                Timber.tag(TAG).d("Found conversation matching id: '%s", conversationId);
                if (unreadCount < 1) {
                  Timber.tag(TAG).d("Conversation messages have all been read.");
                  break;
                }

                JSONObject lastReadMsgsUuidObject = conversation.getJSONObject("last_read_msgs");
                if (lastReadMsgsUuidObject != null) {
                  Timber.tag(TAG).d("Found last read msgs obj");
                  // A device that has read nothing here yet has no entry, and all unread play.
                  JSONObject lastReadMsg = lastReadMsgsUuidObject.has(deviceId) ? lastReadMsgsUuidObject.getJSONObject(deviceId) : new JSONObject();
                  if (lastReadMsg != null) {
                    String lastReadMsgId = lastReadMsg.optString("latest_msg_id", null);
                    Messages messagesFromResponse = Ibot.Conversations.getMessages(conversationId, unreadCount);
                    if (messagesFromResponse != null) {
                      MessageEvent[] messageEvents = messagesFromResponse.messageEvents;
                      if (messageEvents != null) {
                        ArrayList<MessageEvent> unreadMsgs = new ArrayList<>();

                        // 0 is newest; n is oldest;
                        for (MessageEvent messageEvent : messageEvents) {
                          if (messageEvent.id != null && !messageEvent.id.equals(lastReadMsgId) && !messageEvent.id.equals(sCurrentMessageId)) {
                            unreadMsgs.add(messageEvent);
                          } else {
                            break;
                          }
                        }

                        if (unreadMsgs.size() > 0) {
                          Timber.tag(TAG).i("Loading %s unread messages to play.", unreadMsgs.size());

                          // Playback of the queued messages takes over; keep the bot service running.
                          stopService = false;
                          appendMsgsToPlay(unreadMsgs);
                          playQueuedMessages(true);
                        }
                      }
                    }
                  }
                }

                break;
              }
            }
          }
        }
      } catch (Exception exception) {
        Timber.tag(TAG).w(exception, "Unable to get conversations to check if there are unread messages.");
      } finally {
        if (stopService) {
          Timber.tag(TAG).i("Trying to stop the bot service.");
          BotService.stopForegroundService(context);
        }
      }
    });
  }

  private static void appendMsgsToPlay(List<MessageEvent> messages) {
    synchronized (lock) {
      Timber.tag(TAG).d("appendMsgsToPlay: '%s' to append.", messages.size());
      if (sMsgQueue.size() > 0 && messages.size() > 0) {
        String currentConversationId = sMsgQueue.get(0).conversationId;
        String newConversationId = messages.get(0).conversationId;
        if (!TextUtils.isEmpty(currentConversationId) && !TextUtils.isEmpty(newConversationId) && !currentConversationId.equals(newConversationId)) {
          Timber.tag(TAG).i("Clearing msg queue, found new conversation ID.");
          sMsgQueue.clear();
        }
      }

      Date date = sMsgQueue.size() > 0 && !TextUtils.isEmpty(sMsgQueue.get(0).timestamp)
        ?RelayAppUtils.parseUTCTimestamp(sMsgQueue.get(0).timestamp)
        : null;

      for (MessageEvent event : messages) {
        if (!sMsgQueue.contains(event)) {
          if (date != null && event.compareTo(sMsgQueue.get(0)) < 0) {
            Timber.tag(TAG).i("Excluding message with id: '%s'; timestamp is older than messages in queue.", !TextUtils.isEmpty(event.id) ? event.id : "Unknown ID");
          } else {
            sMsgQueue.add(event);
          }
        }
      }

      Collections.sort(sMsgQueue, (o1, o2) -> {
        if (o1 != null) {
          return o1.compareTo(o2);
        } else {
          return 0;
        }
      });

      Timber.tag(TAG).i("Queue contains %s unread messages", sMsgQueue.size());
    }
  }

  private static void playQueuedMessages(boolean playedUnreadMsgs) {
    if (isPlaying()) {
      Timber.tag(TAG).d("playQueuedMessages called, but ignored. Already playing messages.");
      return;
    }

    String lastPlayedTag = sCurrentTag;
    if (!playedUnreadMsgs && lastPlayedTag != null && !lastPlayedTag.equals(NATIVE_PLAY_ALL_TAG)) {
      Timber.tag(TAG).i("playQueuedMessages called, but ignored. Last message didn't originate from native layer.");
      return;
    }

    String lastPlayedConversationId = sCurrentConversationId;
    String lastPlayedMessageId = sCurrentMessageId;
    if (lastPlayedConversationId != null && lastPlayedMessageId != null) {
      sMessageHandler.post(() -> {
        if (Ibot.Conversations.markMessageAsRead(lastPlayedConversationId, lastPlayedMessageId)) {
          Timber.tag(TAG).i("Marked message as read. Message ID: '%s'", lastPlayedMessageId);
        }
      });
    }

    synchronized (lock) {
      if (sMsgQueue.size() > 0) {
        MessageEvent unreadMessage = sMsgQueue.remove(0);

        if (!TextUtils.isEmpty(unreadMessage.conversationId) && !TextUtils.isEmpty(unreadMessage.id)) {
          Timber.tag(TAG).i("Loading message: '%s' to play. Conversation: '%s'", unreadMessage.id, unreadMessage.conversationId);
          play(unreadMessage.conversationId, unreadMessage.id, NATIVE_PLAY_ALL_TAG);
        } else {
          Timber.tag(TAG).e("Unable to play message. Missing conversation ID or message ID.");
          handleErrorForQueuedMessages();
        }
      } else if (lastPlayedConversationId != null) {
        Timber.tag(TAG).i("Starting playAllUnread again to check for new messages.");
        playAllUnread(lastPlayedConversationId);
      }
    }
  }

  private static void handleErrorForQueuedMessages() {
    synchronized (lock) {
      if (sMsgQueue.size() > 0) {
        Timber.tag(TAG).e("Clearing the queue of messages. Error encountered during playback.");
        sMsgQueue.clear();
      }
    }
  }

  public static void play(String conversationId, String messageId, String tag) {
    if (conversationId == null || messageId == null) {
      Timber.tag(TAG).w("Null params provided");
      reportMessageError("null conversation or message id");
      return;
    }

    final Context context = sWeakContext.get();
    if (context == null) {
      Timber.tag(TAG).e("Unable to play message. Context is null.");
      return;
    }

    sCurrentTag = tag;
    sCurrentMessageId = messageId;
    sCurrentConversationId = conversationId;

    Timber.tag(TAG).d("#play: tag: %s, message_id: %s, conversation_id: %s", tag, messageId, conversationId);

    final String key = getMessageKey(conversationId, messageId);
    if (key.equals(sCurrentMessageKey)) {
      replay();
      new AnalyticsEvent("msg_history_playback_start")
        .addAttribute("message_id", AnalyticsUtils.hash(messageId))
        .addAttribute("conversation_id", AnalyticsUtils.hash(conversationId))
        .send();
      return;
    }

    try {
      sMessageHandler.post(() -> {
        try {
          File messageFile = sMessageCache.get(key);
          if (messageFile == null) {
            byte[] buffer = Ibot.Conversations.getMessage(conversationId, messageId);
            if (buffer == null) {
              Timber.tag(TAG).e("Error fetching message!");
              reportMessageError("Error fetching message!");
              return;
            }

            boolean supportPlayingOgg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            String fileExtension = supportPlayingOgg ? ".oga" : ".wav";

            messageFile = File.createTempFile(URLEncoder.encode(key, "UTF-8"), fileExtension, context.getCacheDir());
            messageFile.deleteOnExit();

            OutputStream outputStream = new FileOutputStream(messageFile);
            Timber.tag(TAG).d("Writing file: %s", messageFile.getName());

            if (supportPlayingOgg) {
              outputStream.write(buffer);
            } else {
              buffer = AudioCommon.oggOpusToWavPCM(buffer);
              if (buffer != null) {
                outputStream.write(buffer);
              } else {
                Timber.tag(TAG).e("Failed to decode message!");
                outputStream.close();
                reportMessageError("Failed to decode message!");
                return;
              }
            }

            outputStream.flush();
            outputStream.close();
          }

          AudioPlayer.FilePlayer.load(messageFile, sPlaybackListener);
          sMessageCache.put(key, messageFile);
          sCurrentMessageKey = key;
          AudioPlayer.FilePlayer.play();

          new AnalyticsEvent("msg_history_playback_start")
            .addAttribute("message_id", AnalyticsUtils.hash(messageId))
            .addAttribute("conversation_id", AnalyticsUtils.hash(conversationId))
            .send();
        } catch (IOException e) {
          Timber.tag(TAG).e(e, "Failed to cache message!");
          reportMessageError("Failed to cache message!");
        }
      });
    } catch (Exception e) {
      Timber.tag(TAG).w(e, "Failed to play message!");
      reportMessageError("Failed to play message!");
    }
  }

  public static void createTranscription(final String conversationId, final String messageId, final Promise promise) {
    if (conversationId == null || messageId == null) {
      Timber.tag(TAG).w("Missing required parameters");
      throw new IllegalArgumentException("Conversation ID and message ID are required arguments.");
    }

    final Context context = sWeakContext.get();
    if (context == null) {
      Timber.tag(TAG).e("Unable to createTranscription. Context is null.");
      return;
    }

    sTranscriptionHandler.post(() -> {
      File transcriptionsDirectory = getTranscriptionsDirectory(context);
      final File transcriptionFile = new File(transcriptionsDirectory, getMessageKey(conversationId, messageId) + ".txt");

      if (transcriptionFile.exists()) {
        try {
          final String text = readTranscriptionFromFile(transcriptionFile.getAbsolutePath());
          WritableArray params = Arguments.createArray();
          params.pushString(text);
          Timber.tag(TAG).d("Returning cached transcription; %s", params.toString());
          promise.resolve(params);
          return;
        } catch (Exception readException) {
          Timber.tag(TAG).w(readException, "Unable to retrieve existing transcription for '%s'", transcriptionFile.getAbsolutePath());
        }
      }

      try {
        final String transcriptionPayload = Ibot.Conversations.getTranscription(conversationId, messageId);
        Timber.tag(TAG).d("Transcription Payload: %s", transcriptionPayload);
        JSONObject transcriptionJson;
        String transcriptionText = null;

        try {
          transcriptionJson = new JSONObject(transcriptionPayload);
          transcriptionText = transcriptionJson.getString("transcription");
        } catch (JSONException e) {
          Timber.tag(TAG).e(e, "Transcription was not found in JSON payload");
          promise.reject("transcription_missing", "Transcription was not found in JSON payload");
          return;
        }

        try {
          writeTranscriptionToFile(conversationId, messageId, transcriptionText, transcriptionFile.getAbsolutePath());
        } catch (Exception writeException) {
          Timber.tag(TAG).e(writeException, "Unable to write transcription to disk.");
          promise.reject("write_to_disk_failed", "Unable to write transcription to disk.");
          return;
        }

        WritableArray params = Arguments.createArray();
        params.pushString(transcriptionText);

        promise.resolve(params);
      } catch (Exception e) {
        Timber.tag(TAG).e(e, "Failed to cache transcription");
        promise.reject("failed_to_retreive", "Failed to retrieve the transcription from ibot");
      }
    });
  }

  public static File getTranscriptionsDirectory(final Context context) {
    File transcriptionsDir = null;

    if (context != null) {
      transcriptionsDir = context.getDir("transcriptions", Context.MODE_PRIVATE);
    }

    return transcriptionsDir;
  }

  public static void pause() {
    AudioPlayer.FilePlayer.pause();
  }

  public static void resume() {
    AudioPlayer.FilePlayer.play();
  }

  public static void replay() {
    AudioPlayer.FilePlayer.replay();
  }

  private static boolean isPlaying() {
    return AudioPlayer.FilePlayer.isPlaying();
  }

  private static String getMessageKey(String conversationId, String messageId) {
    return conversationId + "-" + messageId;
  }

  private static void reportMessageError(String reason) {
    final WritableMap params = new WritableNativeMap();
    params.putString("reason", reason);
    params.putString("tag", sCurrentTag);
    params.putString("message_id", sCurrentMessageId);
    params.putString("conversation_id", sCurrentConversationId);
    JSEventManager.sendEvent("message-error-event", params);
  }

  private static void reportPlaybackState(String state, double position) {
    final WritableMap params = new WritableNativeMap();
    params.putString("playback_state", state);
    params.putDouble("seek_position", position);
    params.putString("tag", sCurrentTag);
    params.putString("message_id", sCurrentMessageId);
    params.putString("conversation_id", sCurrentConversationId);
    JSEventManager.sendEvent("message-playback-event", params);
  }

  private static final AudioPlayer.FilePlaybackListener sPlaybackListener = new AudioPlayer.FilePlaybackListener() {
    @Override
    public void onPlay() {
      reportPlaybackState("playing", AudioPlayer.FilePlayer.getPosition());
    }

    @Override
    public void onPause() {
      reportPlaybackState("paused", AudioPlayer.FilePlayer.getPosition());
    }

    @Override
    public void onError(Throwable e) {
      reportMessageError(e.getMessage());

      new AnalyticsEvent("msg_history_playback_error")
        .addAttribute("message_id", AnalyticsUtils.hash(sCurrentMessageId))
        .addAttribute("conversation_id", AnalyticsUtils.hash(sCurrentConversationId))
        .addAttribute("reason", "Error playing message")
        .addAttribute("extra", e.getMessage())
        .send();

      handleErrorForQueuedMessages();
    }

    @Override
    public void onFinish() {
      reportPlaybackState("finished", 1.0);

      new AnalyticsEvent("msg_history_playback_finish")
        .addAttribute("message_id", AnalyticsUtils.hash(sCurrentMessageId))
        .addAttribute("conversation_id", AnalyticsUtils.hash(sCurrentConversationId))
        .send();

      playQueuedMessages(false);
    }

    @Override
    public void onPlaybackUpdate(double position) {
      reportPlaybackState("playing", position);
    }
  };

  private static void writeTranscriptionToFile(String conversationId, String messageId, final String transcription, String filePath) throws Exception {
    Timber.tag(TAG).d("Trying to save transcription to file. Path: %s", filePath);
    Timber.tag(TAG).v("Saving transcription '%s' to file", transcription);

    try (PrintWriter out = new PrintWriter(filePath)) {
      out.println(transcription);
    } catch (IOException | SecurityException e) {
      Timber.tag(TAG).e(e, "Unable to save transcription. Conversation ID: %s, Message ID: %s", conversationId, messageId);
      throw e;
    }
  }

  private static String readTranscriptionFromFile(String filePath) throws Exception {
    StringBuilder stringBuilder = new StringBuilder();

    try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
      String line = reader.readLine();
      while (line != null) {
        stringBuilder.append(line);
        line = reader.readLine();
      }
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Unable to read transcription. Path: %s", filePath);
      throw e;
    }

    return stringBuilder.toString();
  }
}
