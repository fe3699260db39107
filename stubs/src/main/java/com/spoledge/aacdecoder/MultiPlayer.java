/*
 * Stand-in for aacdecoder's MultiPlayer, which no registry serves here. It does the network
 * part for real: connects asking for ICY metadata, reports the start, reads the stream and
 * reports each metadata entry of its metadata blocks, an exception when the connection fails
 * or breaks, and the stop. Decoding and sound output are the device's part: the audio bytes
 * are read and dropped.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MultiPlayer {

    private final PlayerCallback callback;
    private volatile boolean stopped;
    private volatile InputStream stream;

    public MultiPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    public void stop() {
        stopped = true;
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void play(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            stream = in;
            String metaInt = connection.getHeaderField("icy-metaint");
            int audioBytes = metaInt == null ? 0 : Integer.parseInt(metaInt.trim());
            if (stopped) {
                // stop() came while connecting, before the stream was there to close.
                in.close();
                return;
            }
            callback.playerStarted();
            byte[] audio = new byte[audioBytes > 0 ? audioBytes : 4096];
            while (!stopped) {
                if (audioBytes == 0) {
                    if (in.read(audio) < 0) break;
                    continue;
                }
                in.readFully(audio);
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                readMetadata(new String(metadata, "UTF-8"));
            }
        } catch (EOFException e) {
            // The server ended the stream: a stop, not a failure.
        } catch (Exception e) {
            if (!stopped) callback.playerException(e);
        } finally {
            stopped = true;
            // Called with no argument here; the real player passes playerStopped a performance
            // percentage.
            callback.playerStopped();
        }
    }

    /** A block holds entries like StreamTitle='...'; padded with zero bytes. */
    private void readMetadata(String block) {
        int start = 0;
        while (!stopped) {
            int equals = block.indexOf("='", start);
            int end = block.indexOf("';", equals + 2);
            if (equals < 0 || end < 0) return;
            callback.playerMetadata(block.substring(start, equals).trim(), block.substring(equals + 2, end));
            start = end + 2;
        }
    }
}
