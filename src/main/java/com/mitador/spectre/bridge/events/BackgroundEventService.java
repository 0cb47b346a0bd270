/*
 * Each start command is handled on its own. The intent extras are read and at most one action is
 * taken. stopSelf(startId) then ends the service unless a later start is still pending, so
 * overlapping events each get handled before the service goes away.
 */
package com.mitador.spectre.bridge.events;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.mitador.spectre.ibot.BotService;
import com.mitador.spectre.virtual.MessagePlayer;

import timber.log.Timber;

/**
 * Started-only service that handles an event JS could not take because JS was not running.
 * JSEventManager starts it with the event name under "name" and the event body as a Bundle under
 * "event". A "conversation_changed_event" starts BotService and hands its conversation to
 * MessagePlayer.playAllUnread;
 * any other event is logged. The service stops itself after each start.
 */
public class BackgroundEventService extends Service {

    private static final String TAG = "BackgroundEventService";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only reached through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra leaves name null. That matches no event, because
        // equalsIgnoreCase(null) is false, so it falls through to the warning branch.
        String name = intent != null ? intent.getStringExtra("name") : null;
        Bundle event = intent != null ? intent.getBundleExtra("event") : null;
        Timber.tag(TAG).i("onStartCommand: name: '%s'", name);

        // The match ignores case, so "CONVERSATION_CHANGED_EVENT" takes this branch too.
        if ("conversation_changed_event".equalsIgnoreCase(name)) {
            String conversationId = event != null ? event.getString("conversation_id") : null;
            // Without an id there is nothing to play, so BotService is not started either.
            if (conversationId == null) {
                Timber.tag(TAG).e("conversation_changed_event without a conversation_id. Ignoring.");
            } else {
                // BotService keeps the app and the bot link up in the background. playAllUnread
                // posts its work to the message thread and returns at once; it keeps BotService
                // running while it plays and stops it when done.
                BotService.startForegroundService(getApplicationContext());
                MessagePlayer.playAllUnread(conversationId);
            }
        } else {
            Timber.tag(TAG).w("Unhandled background event: '%s', body: %s", name, event);
        }

        // The work has been handed on, so nothing keeps this service alive. START_NOT_STICKY
        // keeps the system from restarting it with a null intent after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
