/*
 * Stand-in for aacdecoder's player callback: what MultiPlayer reports, on its own thread.
 */
package com.spoledge.aacdecoder;

/**
 * Lacks the real callback's playerPCMFeedBuffer, which reports audio buffer fill during playback.
 */
public interface PlayerCallback {

    void playerStarted();

    void playerMetadata(String key, String value);

    void playerException(Throwable t);

    void playerStopped();
}
