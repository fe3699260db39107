/*
 * Downloads the station list on a worker thread and then opens the main screen on the UI thread.
 * The main screen opens whether or not the download succeeded. If stations.json cannot be opened
 * for writing, the failure is only logged. When the server is down, the app still opens with an
 * empty list, as serverDownStillOpensWithAnEmptyList expects.
 */
package com.melnovik.hindifm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;

/**
 * The launcher: fetches the station list into stations.json, then opens FMMainActivity.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android forbids network on the main thread, so the download runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Downloader.DownloadFromUrl(getString(R.string.station_list_url),
                            openFileOutput("stations.json", MODE_PRIVATE));
                } catch (FileNotFoundException e) {
                    Log.d("SplashActivity", "Cannot write stations.json: " + e);
                }
                // Runs only after the download call has returned or failed, so the main screen
                // never starts before the write is done. finish() drops the splash from the back
                // stack, so pressing back does not return to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, FMMainActivity.class));
                        finish();
                    }
                });
            }
        }).start();
    }
}
