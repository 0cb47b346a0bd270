package com.mitador.spectre.audio;

/**
 * Interface for buffering up raw audio frames and playing the data back. Different implementations (standard, low-latency) of AudioTrack are
 * stuffed behind a generic interface.
 */
public interface RepublicAudioTrack {
    /**
     * Ends the stream once audio queued before this call has played.
     */
    void close();
    void play(short[] audio);
    void flush();
    void stop();
    void setOpusEncoding();
}
