package com.mitador.spectre.calling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitador.spectre.companion.R;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.NotificationUtils;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class InboundCallActivity extends AppCompatActivity
{
    private static final String TAG = "InboundCallActivity";

    private Timer     mTimer = new Timer();
    /**
     * Polled every second, this closes the screen once RelayConnectionService stops, for example
     * when the call ends before the user responds.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (!isCallServiceRunning()) {
                Timber.tag(TAG).i("CallService isn't running. Shutting down.");
                shutdown();
            }
        }
    };

    private TextView    mParticipantTextView;
    private ImageButton mAnswerCallButton;
    private ImageButton mEndCallButton;
    private String      mPhoneNumber;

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

        setContentView(R.layout.activity_inbound_call);

        if (getResources().getConfiguration().screenWidthDp < 720 &&
                getResources().getConfiguration().screenHeightDp < 720) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        // Views and listeners are set up only when an intent is present; the poll timer below
        // starts either way.
        if (intent != null) {
            mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            // Set up the views.
            mParticipantTextView = findViewById(R.id.participant_text_view);
            mAnswerCallButton = findViewById(R.id.answer_call_button);
            mEndCallButton = findViewById(R.id.end_call_button);

            setInitialUIState();
            addCircularOutlineMasks();
        } else {
            Timber.tag(TAG).e("Unable to retrieve phone number.");
        }

        // The first check runs one second after creation.
        mTimer.scheduleAtFixedRate(mTimerTask, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    /**
     * Sets the participants name and adds click listeners to the answer & decline buttons.
     */
    private void setInitialUIState() {
        Timber.tag(TAG).v("setInitialUIState; phoneNumber: '%s'", mPhoneNumber);
        mParticipantTextView.setText(CallUtils.getDisplayName(mPhoneNumber));

        mAnswerCallButton.setOnClickListener(view -> handleAnswerCallClicked());
        mEndCallButton.setOnClickListener(view -> handleEndCallClicked());
    }

    /**
     * Adds custom outline objects that give the buttons a circular appearance.
     */
    private void addCircularOutlineMasks() {
        ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Only the width is used, so the outline is a circle of that diameter whatever the
                // view's height.
                int diameter = view.getWidth();
                outline.setOval(0, 0, diameter, diameter);
            }
        };
        mAnswerCallButton.setOutlineProvider(outlineProvider);
        mAnswerCallButton.setClipToOutline(true);
        mEndCallButton.setOutlineProvider(outlineProvider);
        mEndCallButton.setClipToOutline(true);
    }

    /**
     * Cancels the notification, timer task & finishes after the exit transition.
     */
    private void shutdown() {
        // Dismiss the notification now that we have finished with the call
        NotificationUtils.dismissIncomingCallNotification(this);
        // Cancelling the task stops further polls, so the timer cannot call shutdown again after a
        // button press.
        mTimerTask.cancel();
        // Make sure to shutdown on UI thread.
        new Handler(Looper.getMainLooper()).post(() -> finishAfterTransition());
    }

    /**
     * Informs the `RelayConnectionService` that the user has answered the call & finishes the
     * activity.
     */
    private void handleAnswerCallClicked()
    {
        Timber.tag(TAG).d("User pressed answer call button.");

        // Inform `RelayConnectionService` that the user has answered the incoming call.
        Intent acceptIntent = new Intent(this, RelayConnectionService.class);
        acceptIntent.setAction("answer");
        // Pass the call direction and phone number on to RelayConnectionService.
        acceptIntent.putExtra("extra_call_direction", "inbound");
        acceptIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, mPhoneNumber);
        startService(acceptIntent);

        // Finish the activity (after the transition).
        shutdown();
    }

    /**
     * Informs the `RelayConnectionService` that the user has declined the call & finishes the
     * activity.
     */
    private void handleEndCallClicked() {
        Timber.tag(TAG).d("User pressed end call button.");

        // Inform `RelayConnectionService` that the user has declined the incoming call.
        Intent endCallIntent = new Intent(this, RelayConnectionService.class);
        endCallIntent.setAction("decline");
        startService(endCallIntent);

        // Finish the activity (after the transition).
        shutdown();
    }

    private boolean isCallServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The service is matched by its class name against each running service.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RelayConnectionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
