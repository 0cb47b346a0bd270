/*
 * Holds one boolean, passed to the constructor as playback and returned by isAudioPlaying.
 */
package com.mitador.spectre.events;

public class PlaybackEvent {
    private boolean audioPlaying;

    public PlaybackEvent(boolean playback) {
        audioPlaying = playback;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }
}
