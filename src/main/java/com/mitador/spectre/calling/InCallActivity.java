/*
 * Runs the in-call screen for a relay call, showing the participant, a running call timer, and
 * hold, mute, audio-output and end buttons. Activity lifecycle ties the parts together: EventBus
 * registration from onStart to onStop feeds end, connect, hold and audio-device events, while
 * onResume reads the start time and participant from the first connection of CallManager's
 * connection service and starts a one-second display tick that onPause cancels. The shared state
 * is callStartTime, which holds DIALING, an epoch start in milliseconds, or CALL_ENDED, and the
 * status text is derived from it. Ending a call goes through handleEndCall, which may request a
 * hangup or show a reason dialog, then closes the screen after a delay and launches a stored
 * call-end URI.
 */
package com.mitador.spectre.calling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telecom.Connection;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.mitador.spectre.calling.RTCAudioManager.AudioDevice;
import com.mitador.spectre.calling.sdk.CallEndReason;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.events.AudioDevicesEvent;
import com.mitador.spectre.events.CallConnectedEvent;
import com.mitador.spectre.events.EndCallEvent;
import com.mitador.spectre.events.HoldEvent;
import com.mitador.spectre.events.RequestAudioDeviceChangeEvent;
import com.mitador.spectre.util.CallUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class InCallActivity extends AppCompatActivity
{
    private static final String TAG         = "InCallActivity";
    /**
     * Both markers are negative so they can never equal a real epoch start time; getTimeInCall
     * passes them through unchanged and getFormattedTimeInCall turns them into the dialing and
     * ended strings.
     */
    private static final int    DIALING     = -1;
    private static final int    CALL_ENDED  = -2;

    // Holds the call start time, or DIALING / CALL_ENDED before and after the call.
    private Timer     timer                             = new Timer();
    /**
     * Starting at DIALING makes the first status text read as dialing until a connection supplies
     * a start time.
     */
    private long      callStartTime                     = DIALING;
    /**
     * The one task currently scheduled on the shared timer, or null when none is.
     * scheduleCallTimer cancels the previous task before creating a new one, so only one task
     * ticks at a time.
     */
    private TimerTask timerTask;
    private TextView  callStatusTextView;
    private TextView  participantTextView;
    private ImageButton holdButton;
    private ImageButton speakerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Ensure the call works when the phone is locked.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.activity_in_call);

        // Portrait is locked only when both sides are below 720dp. A 400x640dp screen is locked,
        // but 411x891dp or 800x1280dp is not, because one side reaches 720.
        if (getResources().getConfiguration().screenWidthDp < 720 &&
                getResources().getConfiguration().screenHeightDp < 720) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        participantTextView = findViewById(R.id.participant_text_view);
        callStatusTextView = findViewById(R.id.call_status_text_view);
        final ImageButton endCallButton = findViewById(R.id.end_call_button);
        final ImageButton muteButton = findViewById(R.id.mute_button);
        holdButton = findViewById(R.id.hold_button);
        speakerButton = findViewById(R.id.speakerphone_button);
        final TextView muteTextView = findViewById(R.id.mute_text_view);

        holdButton.setOnClickListener(this::handleHoldClicked);
        muteButton.setOnClickListener(this::handleMuteClicked);
        speakerButton.setOnClickListener(view -> handleSpeakerClicked());

        endCallButton.setOnClickListener(view -> {
            Timber.tag(TAG).d("User pressed end call button.");

            // Passing true makes handleEndCall send the hangup intent. The EndCallEvent path
            // passes false and only updates and closes the screen.
            handleEndCall(true, CallEndReason.ENDED);
        });

        // Hold stays disabled until setCallStartTime finds a RelayConnection and enables it on the
        // main thread.
        holdButton.setEnabled(false);
        // Intent should always have a phone number.
        Intent intent = getIntent();
        if (intent != null) {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // Set participant view.
            participantTextView.setText(CallUtils.getDisplayName(phoneNumber));
        } else {
            Timber.tag(TAG).e("Unable to retrieve phone number.");
        }

        // Not all devices can be muted in-call.
        AudioManager audioManager =
            (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.isVolumeFixed()) {
                muteButton.setVisibility(View.GONE);
                if (muteTextView != null) {
                    muteTextView.setVisibility(View.GONE);
                }
            }
        }

        // Make UI adjustments if device is in Dark Theme mode
        int uiMode = getResources().getConfiguration().uiMode;
        // The night bits are masked out because uiMode also carries the UI mode type. Each view is
        // null-checked because findViewById returns null for an id that is not in the inflated
        // layout.
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ConstraintLayout constraintLayout = findViewById(R.id.constraint_layout);
            if (constraintLayout != null) {
                constraintLayout.setBackgroundColor(Color.BLACK);
            }
            ImageView imageView = findViewById(R.id.image_view);
            if (imageView != null) {
                imageView.setColorFilter(Color.WHITE);
            }
            if (participantTextView != null) {
                participantTextView.setTextColor(Color.WHITE);
            }
            if (callStatusTextView != null) {
                callStatusTextView.setTextColor(Color.WHITE);
            }
            TextView textView = findViewById(R.id.hold_text_view);
            if (textView != null) {
                textView.setTextColor(Color.WHITE);
            }
            if (muteTextView != null) {
                muteTextView.setTextColor(Color.WHITE);
            }
            textView = findViewById(R.id.speaker_text_view);
            if (textView != null) {
                textView.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The subscribers below all run on the main thread and only receive events between onStart
        // and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Update participant name during onResume, as events may have been missed
        // while the activity wasn't registered.
        setParticipantName();
        // Set connection state.
        setCallStartTime(false);
        // Update time-in-call now so we don't have to wait for the first 1-second timer tick.
        // Otherwise we might see "dialing" for 1 second after the call has connected, until we
        // set the right call state.
        updateTimeInCall();
        // The tick is scheduled after the immediate update, so the status text is refreshed now
        // and then once a second.
        scheduleCallTimer();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the task is cancelled here. The Timer object stays usable for the next onResume and
        // is cancelled once in onDestroy.
        cancelCallTimer();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The timer's thread ends with the screen.
        timer.cancel();
    }

    private void handleHoldClicked(View v)
    {
        final ImageButton button = (ImageButton) v;
        // The selection is toggled first, so the new state drives both the tint and the value sent
        // to CallManager.hold. onHoldEvent may later set the selection again from the event.
        button.setSelected(!button.isSelected());
        updateButtonAppearance(button);

        CallManager.getInstance().hold(button.isSelected());
    }

    private void handleMuteClicked(View v)
    {
        final ImageButton button = (ImageButton) v;
        button.setSelected(!button.isSelected());
        updateButtonAppearance(button);
        AudioManager audioManager =
            (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The mute state is held only by the button's selection and the system microphone mute
            // flag.
            audioManager.setMicrophoneMute(button.isSelected());
        }
    }

    private void handleSpeakerClicked()
    {
        // Get available and current audio devices.
        AudioDevicesEvent audioDevicesEvent =
            EventBus.getDefault().getStickyEvent(AudioDevicesEvent.class);

        // A sticky lookup returns the last AudioDevicesEvent posted as sticky, so the current
        // device list is read at once, without waiting for a new event.
        String selectedDeviceName = audioDevicesEvent.getSelectedDeviceName();
        Map<String, AudioDevice> availableAudioDeviceMap = audioDevicesEvent.getAvailableDevices();
        // The quick toggle applies only to exactly two devices, an earpiece and a speaker. For
        // example, a map holding EARPIECE and SPEAKER_PHONE toggles directly, while adding a
        // BLUETOOTH entry makes the size 3 and opens the picker dialog instead.
        if (availableAudioDeviceMap.size() == 2 &&
            availableAudioDeviceMap.containsValue(AudioDevice.EARPIECE) &&
            availableAudioDeviceMap.containsValue(AudioDevice.SPEAKER_PHONE)) {
            // Both phone and speaker are available. Switch to the other type programmatically.
            // Otherwise show a dialog with the options.
            AudioDevice selectedDevice = audioDevicesEvent.getSelectedDevice();
            String mappedName;
            // Any selected device other than EARPIECE, including null since equals is called on
            // the constant, switches to the earpiece.
            if (AudioDevice.EARPIECE.equals(selectedDevice)) {
                mappedName = getString(R.string.audio_device_speaker);
            } else {
                mappedName = getString(R.string.audio_device_earpiece);
            }

            // Send the request to switch to the new device type.
            EventBus.getDefault().post(new RequestAudioDeviceChangeEvent(mappedName));
        } else {
            // Keys and values are copied in two separate passes into parallel arrays. Index i
            // stays paired because keySet and values of the same unmodified map iterate in
            // matching order.
            String[] keyArray = new String[availableAudioDeviceMap.size()];
            String[] valueArray = new String[availableAudioDeviceMap.size()];

            int index = 0;
            for (String key : availableAudioDeviceMap.keySet()) {
                keyArray[index] = key;
                index++;
            }

            index = 0;
            for (AudioDevice value : availableAudioDeviceMap.values()) {
                // The enum is passed to the dialog by name, so the dialog receives only plain
                // strings.
                valueArray[index] = value.name();
                index++;
            }

            Timber.tag(TAG).d("Showing audio device list, with selected device: %s",
                selectedDeviceName);

            DialogFragment dialog =
                AudioOutputSelectorDialogFragment.newInstance(keyArray, valueArray,
                    selectedDeviceName);
            dialog.show(getSupportFragmentManager(), "audio_device_list_dialog");
        }
    }

    private void handleEndCall(boolean performAction, CallEndReason reason)
    {
        Timber.tag(TAG).d("handleEndCall");
        // The CALL_ENDED check lets a button press followed by an EndCallEvent, or the reverse,
        // run the ending steps only once. This gives one hangup request, one dialog and one
        // dismissal.
        if (callStartTime == CALL_ENDED) {
            // Ignore this call if the call has already ended.
            return;
        }
        // The tick is cancelled before switching to CALL_ENDED so no further periodic updates run.
        // The direct update right after shows the ended text at once.
        cancelCallTimer();
        callStartTime = CALL_ENDED;
        updateTimeInCall();

        // Tell the connection service to hang up.
        if (performAction) {
            // The connection service is started with the "hangup" action rather than called
            // directly.
            Intent hangupIntent = new Intent(this, RelayConnectionService.class);
            hangupIntent.setAction("hangup");
            startService(hangupIntent);
        }

        // ENDED is an ordinary hang-up and closes without a dialog. A reason that has no case in
        // the switches gets null from both helpers and takes the warning path, closing without a
        // dialog.
        if (reason != CallEndReason.ENDED) {
            String dlgTitle = getCallEndTitle(reason);
            String dlgMsg = getCallEndMsg(reason);
            if (!TextUtils.isEmpty(dlgTitle) && !TextUtils.isEmpty(dlgMsg)) {
                new AlertDialog.Builder(this)
                    .setTitle(dlgTitle)
                    .setMessage(dlgMsg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        // With a dialog, the delayed close starts only after the user presses OK.
                        dismissScreen();
                    })
                    .create().show();
            } else {
                Timber.tag(TAG).w("Unable to retrieve title & msg to inform user of call end reason." +
                    " Reason: %s", reason);
                dismissScreen();
            }
        } else {
            dismissScreen();
        }
    }

    /**
     * Reads a one-shot URI from default preferences and opens it with ACTION_VIEW. The key is
     * removed before launching, so it is used at most once even if startActivity throws, for
     * example ActivityNotFoundException when no app handles the URI.
     */
    private void maybePerformCallEndAction() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uri = preferences.getString("call_end_action", null);
        if (uri != null) {
            try {
                Timber.tag(TAG).d("maybePerformCallEndAction: starting activity for data: '%s'", uri);
                preferences.edit().remove("call_end_action").apply();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "maybePerformCallEndAction: caught exception for data: '%s'", uri);
            }
        } else {
            Timber.tag(TAG).d("maybePerformCallEndAction: data is null");
        }
    }

    /**
     * Returns a dialog title for each reason that needs one; DND and IGNORED share the
     * not-available title. getCallEndMsg must cover the same reasons, since handleEndCall shows
     * the dialog only when both are non-empty.
     */
    private String getCallEndTitle(CallEndReason reason) {
        String result;
        switch (reason) {
            case BUSY:
                result = getString(R.string.calling_device_busy);
                break;
            case DND:
            case IGNORED:
                result = getString(R.string.calling_not_available);
                break;
            case FAILED:
                result = getString(R.string.calling_failed);
                break;
            case NO_ANSWER:
                result = getString(R.string.calling_no_answer);
                break;
            case OFFLINE:
                result = getString(R.string.calling_offline);
                break;
            case NOT_SUPPORTED:
                result = getString(R.string.calling_not_supported);
                break;
            case EMERGENCY_SOS:
                result = getString(R.string.calling_sos_emergency);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    private String getCallEndMsg(CallEndReason reason) {
        // The name currently shown on screen is the format argument. The generic device string is
        // used only when the view or its text is null, while an empty text is passed through as
        // is.
        String dialedContact = participantTextView != null &&
                participantTextView.getText() != null ?
                participantTextView.getText().toString() : getString(R.string.calling_the_device);
        String result;
        switch (reason) {
            case BUSY:
                result = getString(R.string.calling_device_busy_msg, dialedContact);
                break;
            case DND:
            case IGNORED:
                result = getString(R.string.calling_not_available_msg, dialedContact);
                break;
            case FAILED:
                result = getString(R.string.calling_failed_msg, dialedContact);
                break;
            case NO_ANSWER:
                result = getString(R.string.calling_no_answer_msg, dialedContact);
                break;
            case OFFLINE:
                result = getString(R.string.calling_offline_msg, dialedContact);
                break;
            case NOT_SUPPORTED:
                result = getString(R.string.calling_not_supported_msg, dialedContact);
                break;
            case EMERGENCY_SOS:
                result = getString(R.string.calling_sos_emergency_msg, dialedContact);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    private void updateButtonAppearance(ImageButton button)
    {
        // Tints from the button's own selection. The two-argument form lets audio-device events
        // tint the speaker button without changing its selection.
        updateButtonAppearance(button, button.isSelected());
    }

    private void updateButtonAppearance(ImageButton button, boolean selected) {
        // Selected buttons get a SRC_ATOP colour filter over their background drawable and
        // unselected ones have it cleared. invalidate forces a redraw with the new filter.
        if (selected) {
            button.getBackground()
                .setColorFilter(0xE0A3A3A3, PorterDuff.Mode.SRC_ATOP);
        } else {
            button.getBackground().clearColorFilter();
        }
        button.invalidate();
    }

    private void dismissScreen() {
        // The 2000 ms delay keeps the ended text or dialog result visible before the screen
        // closes. new Handler() binds to the calling thread's looper, which is the main thread
        // here, because callers are click handlers, main-thread subscribers and dialog callbacks.
        new Handler().postDelayed(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the activity finishes after its exit transition; older
                // versions finish directly.
                finishAfterTransition();
            } else {
                finish();
            }
            // The stored call-end URI is launched right after finishing is requested, so its
            // activity opens as this screen closes.
            maybePerformCallEndAction();
        }, 2000);
    }

    private void scheduleCallTimer()
    {
        try {
            cancelCallTimer();
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    updateTimeInCall();
                }
            };
            // The first tick comes one second after scheduling and then every second after that,
            // on the Timer's own background thread.
            timer.scheduleAtFixedRate(timerTask, 1000, 1000);
        } catch (Exception e) {
            // Scheduling on a Timer that has already been cancelled throws IllegalStateException,
            // which is logged here instead of crashing.
            Timber.tag(TAG).e(e, "Unable to schedule timer task.");
        }
    }

    private void cancelCallTimer()
    {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void updateTimeInCall()
    {
        // Timer ticks arrive off the main thread, so the view update is posted to the UI thread.
        runOnUiThread(() -> callStatusTextView.setText(getFormattedTimeInCall()));
    }

    private long getTimeInCall()
    {
        long timeInCall = callStartTime;
        // Only non-negative values are start times, and they are turned into elapsed milliseconds.
        // For example, a start of 1,000,000 read at 1,065,000 gives 65,000 ms. The negative
        // markers are returned unchanged.
        if (callStartTime >= 0) {
            timeInCall = new Date().getTime() - callStartTime;
        }
        return timeInCall;
    }

    /**
     * With false, as from onResume, this only copies the start time from the connection. With
     * true, as from CallConnectedEvent, it also falls back to the current time when nothing was
     * copied or the copied value is still DIALING.
     */
    private void setCallStartTime(boolean updateAndSetFlag) {
        Timber.tag(TAG).d("setCallStartTime");
        boolean timeWasUpdated = false;

        CallManager callManager = CallManager.getInstance();
        RelayConnectionService service = callManager.getConnectionService();
        if (service != null) {
            Collection<Connection> connections = service.getAllConnections();
            // Only the first connection is considered.
            Iterator<Connection> iterator = connections.iterator();
            // Only the first connection the service reports is read; any others are ignored.
            if (iterator.hasNext()) {
                Connection connection = iterator.next();
                if (connection instanceof RelayConnection) {
                    RelayConnection relayConnection = (RelayConnection) connection;
                    callStartTime = relayConnection.getCallStartTime();
                    Timber.tag(TAG).d("Setting call start time to '%s'", callStartTime);
                    timeWasUpdated = true;
                    // Finding a RelayConnection is taken as the call being connected enough to
                    // allow hold.
                    RTCUtils.runOnMainThread(() -> holdButton.setEnabled(true));
                }
            }
        }

        if (!timeWasUpdated) {
            Timber.tag(TAG).w("Call start time wasn't updated!");
        }

        // The DIALING test also covers a connection that itself reports the DIALING value. In that
        // case the timer counts from the moment of the connect event.
        if (updateAndSetFlag && (callStartTime == DIALING || !timeWasUpdated)) {
            Timber.tag(TAG).w("Call start time wasn't updated! Setting call start time to now.");
            Date dateNow = new Date();
            callStartTime = dateNow.getTime();
        }
    }

    private void setParticipantName() {
        Timber.tag(TAG).d("setParticipantName");
        boolean participantWasUpdated = false;

        CallManager callManager = CallManager.getInstance();
        RelayConnectionService service = callManager.getConnectionService();
        if (service != null) {
            Collection<Connection> connections = service.getAllConnections();
            Iterator<Connection> iterator = connections.iterator();
            if (iterator.hasNext()) {
                Connection connection = iterator.next();
                if (connection instanceof RelayConnection) {
                    RelayConnection relayConnection = (RelayConnection) connection;
                    // The connection's address URI in string form is passed to
                    // CallUtils.getDisplayName, replacing the name set from the intent in
                    // onCreate.
                    Uri uri = relayConnection.getAddress();

                    // Ensure that the screen was updated as expected.
                    if (participantTextView != null) {
                        String participant = CallUtils.getDisplayName(uri.toString());
                        Timber.tag(TAG).d("Setting participant to '%s'", participant);
                        participantTextView.setText(participant);
                        participantWasUpdated = true;
                    }
                }
            }
        }

        if (!participantWasUpdated) {
            Timber.tag(TAG).w("Participant name wasn't updated!");
        }
    }

    private String getFormattedTimeInCall()
    {
        long timeInCall = getTimeInCall();
        String formattedTime = null;

        // Each TimeUnit.convert truncates, and the remainder is carried down. For example,
        // 3,725,000 ms gives 1 hour, then 125,000 ms left gives 2 minutes, then 5,000 ms left
        // gives 5 seconds, shown as "1:02:05". A value of 65,000 ms has no hours and shows as
        // "01:05".
        if (timeInCall > 0) {
            long hours =
                TimeUnit.HOURS.convert(timeInCall, TimeUnit.MILLISECONDS);
            timeInCall = timeInCall - TimeUnit.MILLISECONDS.convert(hours, TimeUnit.HOURS);
            long minutes =
                TimeUnit.MINUTES.convert(timeInCall, TimeUnit.MILLISECONDS);
            timeInCall = timeInCall - TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
            long seconds =
                TimeUnit.SECONDS.convert(timeInCall, TimeUnit.MILLISECONDS);
            if (hours > 0) {
                formattedTime =
                    String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            } else {
                formattedTime =
                    String.format(Locale.US,"%02d:%02d", minutes, seconds);
            }
        } else if (timeInCall == DIALING) {
            // A value of exactly 0, or a negative other than the two markers, matches no branch
            // and returns null, which setText shows as empty text.
            formattedTime = getString(R.string.call_dialing);
        } else if (timeInCall == CALL_ENDED) {
            formattedTime = getString(R.string.call_ended);
        }

        return formattedTime;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallStopEvent(EndCallEvent endCallEvent)
    {
        Timber.tag(TAG).d("handling onCallStopEvent");
        // Passing false means no hangup intent is sent from this path. The event's reason picks
        // which dialog, if any, is shown.
        handleEndCall(false, endCallEvent.getReason());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallConnectedEvent(CallConnectedEvent connectedEvent)
    {
        Timber.tag(TAG).d("handling onCallConnectedEvent");
        // Passing true ensures the timer has a real start time once the call connects, even if no
        // connection supplied one.
        setCallStartTime(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoldEvent(HoldEvent holdEvent)
    {
        Timber.tag(TAG).d("handling onHoldEvent");
        if (holdButton != null) {
            // The selection is set from the event, so the button shows the actual hold state even
            // when it changed without a button press.
            holdButton.setSelected(holdEvent.isEnabled());
            updateButtonAppearance(holdButton);
        } else {
            Timber.tag(TAG).d("ignoring hold event, hold button is null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioDeviceChangedEvent(AudioDevicesEvent audioDevicesEvent) {
        Timber.tag(TAG).d("handling onAudioDeviceChangedEvent");
        if (speakerButton != null) {
            // Bluetooth and speakerphone tint the button as active with matching icons. Any other
            // device shows the volume icon untinted. The button's selection state is left
            // untouched.
            switch (audioDevicesEvent.getSelectedDevice()) {
                case BLUETOOTH:
                    speakerButton.setImageResource(R.drawable.ic_bluetooth_audio_black_24dp);
                    updateButtonAppearance(speakerButton, true);
                    break;
                case SPEAKER_PHONE:
                    speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    updateButtonAppearance(speakerButton, true);
                    break;
                default:
                    speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    updateButtonAppearance(speakerButton, false);
                    break;
            }
        }
    }
}
