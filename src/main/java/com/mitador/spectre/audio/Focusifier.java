/*
 * Tracks whether the app holds Android audio focus, using one static AudioManager and one shared
 * listener. init must run before requestFocus or releaseFocus, since both reach mAudioManager
 * through the helper methods. requestFocus asks the system only when focus is not already held,
 * and sets mHasAudioFocus on a granted result. releaseFocus abandons focus only when it is held,
 * and clears the flag on success. Both run under mFocusLock, so the flag and the system request
 * change together.
 */
package com.mitador.spectre.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import timber.log.Timber;

/**
 * Manages audio focus, taking appropriate action based on the Android version.
 */

public class Focusifier {

    private static final String TAG = Focusifier.class.getSimpleName();

    // audio focus
    private static AudioManager mAudioManager;
    /**
     * Set only by a granted request and cleared only by a granted abandon; focus changes reported
     * to the listener do not touch it.
     */
    private static boolean mHasAudioFocus;
    private static final Object mFocusLock = new Object();
    /**
     * The same listener instance is passed to request and abandon, since abandonAudioFocus matches
     * the earlier request by its listener.
     */
    private static RNASFocusChangeListener mFocusListener = new RNASFocusChangeListener();

    static boolean hasFocus(){
        return mHasAudioFocus;
    }

    static void init(Context c){
        mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    static void requestFocus(boolean transientDuck) {
        synchronized (mFocusLock) {
            if (!mHasAudioFocus) {
                int result;

                int durationHint;
                // Ducking lets other audio keep playing at lower volume; otherwise a plain
                // transient gain is requested.
                if (transientDuck) {
                    durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                } else {
                    durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                }

                // Below Lollipop focus is requested on the music stream; from Lollipop up it is
                // requested on the system stream.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    result = requestFocusPreLollipop(durationHint);
                } else {
                    result = requestFocusPreOreo(durationHint);
                }

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Timber.tag(TAG).d("Audio Focus granted");
                    mHasAudioFocus = true;

                } else {
                    Timber.tag(TAG).d("Failed to get audio focus.");
                }
            }

        }
    }

    static void releaseFocus() {
        Timber.tag(TAG).d("Attempting to release audio focus...");
        synchronized (mFocusLock) {
            if (mHasAudioFocus) {

                int result = abandonFocusPreOreo();

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Timber.tag(TAG).d("Released audio focus.");
                    mHasAudioFocus = false;
                } else {
                    Timber.tag(TAG).d("Failed to release audio focus!");
                }
            } else {
                Timber.tag(TAG).d("Focus already released.");
            }
        }
    }

    private static int requestFocusPreLollipop(int durationHint) {
        return mAudioManager.requestAudioFocus(mFocusListener,
                AudioManager.STREAM_MUSIC,
                durationHint);
    }

    private static int requestFocusPreOreo(int durationHint) {
        return mAudioManager.requestAudioFocus(mFocusListener,
                // Use the system stream.
                AudioManager.STREAM_SYSTEM,

                durationHint);
    }

    private static int abandonFocusPreOreo() {
        return mAudioManager.abandonAudioFocus(mFocusListener);
    }

    protected static class RNASFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged.
            Timber.tag(TAG).d("Audio focus changed!");
        }
    }
}
