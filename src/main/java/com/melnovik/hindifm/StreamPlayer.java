/*
 * Keeps one MultiPlayer at a time. StartStreaming builds a new player and wires its callbacks to
 * the main-looper handler, and StopStreaming sets the stopped flag before stopping the player.
 * Started, metadata and error events go through post, which drops them once stopped is set. The
 * stopped event goes straight to the handler, so the listener always hears it. The listener must
 * be set before StartStreaming, because every delivered event calls it without a null check.
 */
package com.melnovik.hindifm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Plays one station's stream with the aacdecoder player. The player calls back on its own
 * thread; each callback is handed on to the listener on the main thread.
 */
public class StreamPlayer {

    public interface StreamEventsListener {
        void StreamStarted();

        void StreamStopped();

        void StreamError();

        void MetaDataReceived(String metaData);
    }

    private StreamEventsListener streamEventsListener;
    private MultiPlayer multiPlayer;
    /**
     * Bound to the main looper, so listener methods run on the UI thread whichever thread the
     * player calls back from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Set on the main thread by StopStreaming, so callbacks still queued from the stopped
    // stream are dropped, all but StreamStopped.
    private boolean stopped = false;

    public void setStreamEventsListener(StreamEventsListener listener) {
        streamEventsListener = listener;
    }

    public void StartStreaming(String link, String name) {
        Log.d("StreamPlayer", "Streaming " + name + " from " + link);
        // Cleared so that, after an earlier StopStreaming, events from this new player reach the
        // listener again.
        stopped = false;
        multiPlayer = new MultiPlayer(new PlayerCallback() {
            @Override
            public void playerStarted() {
                post(new Runnable() {
                    public void run() { streamEventsListener.StreamStarted(); }
                });
            }

            @Override
            public void playerMetadata(String key, final String value) {
                // Only StreamTitle entries are forwarded; any other metadata key is ignored.
                if ("StreamTitle".equals(key)) {
                    post(new Runnable() {
                        public void run() { streamEventsListener.MetaDataReceived(value); }
                    });
                }
            }

            @Override
            public void playerException(Throwable t) {
                Log.d("StreamPlayer", "Stream error: " + t);
                post(new Runnable() {
                    public void run() { streamEventsListener.StreamError(); }
                });
            }

            @Override
            public void playerStopped() {
                // Bypasses post, so the stop still reaches the listener after StopStreaming has
                // set stopped.
                handler.post(new Runnable() {
                    public void run() { streamEventsListener.StreamStopped(); }
                });
            }
        });
        // Returns at once; the player connects and reports from its own thread.
        multiPlayer.playAsync(link);
    }

    public void StopStreaming() {
        stopped = true;
        // Null before the first StartStreaming; a stop then only sets the flag.
        if (multiPlayer != null) {
            multiPlayer.stop();
        }
    }

    /**
     * The stopped check runs when the handler dequeues the event, not when it is posted. Events
     * queued before StopStreaming are therefore dropped too.
     */
    private void post(final Runnable event) {
        handler.post(new Runnable() {
            public void run() {
                if (!stopped) event.run();
            }
        });
    }
}
