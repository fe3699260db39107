/*
 * Runs radio playback as a started, unbound service driven by local broadcasts. onCreate registers
 * one receiver per control action, hooks media buttons, builds the all-stations list from
 * stations.json and the favorites list from saved IDs, and then restores the last position and
 * playlist choice. The Next, Previous and list-click receivers move currentStationPosition within
 * currentPlaylistAdapter and call StartPlaying. StartPlaying takes audio focus, shows the
 * foreground notification and hands the station link to a fresh StreamPlayer. Stream callbacks,
 * focus changes and user commands all update the shared flags and text, which
 * SendFMPlaybackServiceInfo broadcasts back as PLAYBACK_SERVICE_INFO. onDestroy stores position
 * and playlist, releases the player, focus and timer, and unregisters everything.
 */
package com.melnovik.hindifm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

public class FMPlayService extends Service {
    /**
     * Same file name as FavoriteController.PREFS_NAME, so LastStation and PlayFavorite are stored
     * beside the favorites string.
     */
    static private final String PREFS_NAME = "HindiFMPrefs";
    SharedPreferences prefs;
    Context context;
    StreamPlayer streamPlayer;
    /**
     * Status text sent as playbackState; it stays as this greeting until the first start, stop or
     * error replaces it.
     */
    private String playbackState = "Welcome!";
    private String songTitle = "";
    /**
     * Set true by StartPlaying as soon as audio focus is granted, before the stream answers;
     * together with isBuffering being true, this pair means the stream is still connecting.
     */
    private boolean isStreaming = false;
    private boolean isBuffering = false;
    private String currentStationLink;
    private String currentStationName;
    private EasyTracker easyTracker;
    /**
     * Only mirrors the last ToggleSleepTimer request so it can be reported back; the countdown
     * itself lives in SleepTimer.
     */
    private boolean sleepTimer = false;
    /**
     * Minutes; the default 30 is used until a request carries another value.
     */
    private int sleepTimerValue = 30;
    private SleepCountDownTimer SleepTimer = null;
    private boolean playFavorite;
    /**
     * Index into currentPlaylistAdapter of the station that StartPlaying will play.
     */
    private int currentStationPosition;
    /**
     * Position kept for the playlist not in use; TogglePlayList swaps it with
     * currentStationPosition so each list remembers its own place.
     */
    private int SavedPosition = 0;
    /**
     * Always one of the two adapters below, chosen in onCreate, TogglePlayList or
     * favoritesChanged.
     */
    private StationsAdapter currentPlaylistAdapter;
    private StationsAdapter AllStationsAdapter;
    private StationsAdapter FavoriteStationsAdapter;
    /**
     * Volume saved before ducking; 0 means no ducked volume is waiting to be restored.
     */
    int volumeLevel = 0;
    private AudioManager myAudioManager;
    ComponentName headsetButtonControlReceiver;

    /**
     * Set when focus is lost for a short time during streaming, so the next AUDIOFOCUS_GAIN
     * restarts playback.
     */
    boolean AFisTransient = false;

    @Override
    public void onCreate() {
        // The application context is kept for building the adapters and the notification.
        context = getApplicationContext();
        // register to get info from Activity
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(GetPlaybackServiceInfo,
                        new IntentFilter("com.melnovik.hindifm.GET_PLAYBACK_SERVICE_INFO"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(PlayPause,
                        new IntentFilter("com.melnovik.hindifm.PLAY_PAUSE"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(Next,
                        new IntentFilter("com.melnovik.hindifm.NEXT"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(Previous,
                        new IntentFilter("com.melnovik.hindifm.PREVIOUS"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(ListItemClick,
                        new IntentFilter("com.melnovik.hindifm.LIST_ITEM_CLICK"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(ToggleSleepTimer,
                        new IntentFilter("com.melnovik.hindifm.TOGGLE_SLEEP_TIMER"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(PlayListToggle,
                        new IntentFilter("com.melnovik.hindifm.TOGGLE_PLAYLIST"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(favoritesChanged,
                        new IntentFilter("com.melnovik.hindifm.FAVORITES_CHANGED"));

        // The same AudioManager serves media buttons, focus requests and volume ducking.
        myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        headsetButtonControlReceiver = new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName());
        // Start listening for button presses
        myAudioManager.registerMediaButtonEventReceiver(headsetButtonControlReceiver);

        // List of stations
        AllStationsAdapter = new StationsAdapter(context, -1, JSONParser.ParseItems(this, "stations.json"));
        // Must come after AllStationsAdapter is set, because ParseFavoriteList looks up favorite
        // IDs in it.
        FavoriteStationsAdapter = new StationsAdapter(context, -1, ParseFavoriteList(context));
        currentPlaylistAdapter = AllStationsAdapter;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // TogglePlayList then swaps SavedPosition into currentStationPosition, which is still 0.
        // Example: LastStation 4 with a list of 6 gives position 4 and SavedPosition 0; with a
        // list of 3 the position falls back to 0 and SavedPosition stays 4.
        SavedPosition = prefs.getInt("LastStation", 0);
        playFavorite = prefs.getBoolean("PlayFavorite", false);
        TogglePlayList(playFavorite);
        // easy tracker for analytics reporting
        easyTracker = EasyTracker.getInstance(context);

        Log.d("FMPlayService", "OnCreate Called");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients talk to the service only through the local broadcasts
        // registered in onCreate.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URL handler factory can be installed only once per process, so a later start throws
        // and the catch keeps the first factory in place.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d("AACPLAYER", "Asking for stream handler for protocol: '" + protocol + "'");
                    // Only icy URLs get the ICY handler; returning null lets Java use its built-in
                    // handler for every other protocol.
                    if ("icy".equals(protocol))
                        return new IcyURLStreamHandler();
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w("AACPLAYER", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Any running player is stopped before a new one is made, so two streams never play at once.
     * The listener is attached before StartStreaming so no callback is missed. If audio focus is
     * refused, the old player is already stopped, no new stream starts and the state says so.
     */
    private void StartPlaying() {
        if (streamPlayer != null) {
            streamPlayer.StopStreaming();
        }
        streamPlayer = new StreamPlayer();
        streamPlayer.setStreamEventsListener(new StreamPlayer.StreamEventsListener() {
            @Override
            public void StreamStarted() {
                // The connection succeeded: buffering ends and the status shows the station name.
                isStreaming = true;
                isBuffering = false;
                playbackState = currentStationName;
                SendFMPlaybackServiceInfo();
                easyTracker.send(MapBuilder.createEvent("Listening FM",
                        "Playing",
                        currentStationName,
                        null)
                        .build());
            }

            @Override
            public void StreamStopped() {

            }

            @Override
            public void StreamError() {
                // An error clears both flags, so the next PlayPause calls StartPlaying again
                // instead of stopping.
                isStreaming = false;
                isBuffering = false;
                ForegroundNotification(currentStationName + " is Offline");
                playbackState = currentStationName + " is Offline";
                PlayOffline();
                SendFMPlaybackServiceInfo();
                easyTracker.send(MapBuilder.createEvent("Playback Errors",
                        "Playback",
                        currentStationName,
                        null)
                        .build());
            }

            @Override
            public void MetaDataReceived(String metaData) {
                // Stream metadata replaces the song title and is pushed to listeners at once.
                songTitle = metaData;
                SendFMPlaybackServiceInfo();
            }
        });

        // Focus is requested on every start, always with the same listener instance.
        int afResult = myAudioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (afResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The station is read only after focus is granted, so a refused request leaves
            // currentStationLink and currentStationName as they were.
            currentStationLink = currentPlaylistAdapter.getItem(currentStationPosition).getLink();
            currentStationName = currentPlaylistAdapter.getItem(currentStationPosition).getName();
            ForegroundNotification(currentStationName);
            playbackState = "" + currentStationName;
            songTitle = "";
            // Both flags stay true until StreamStarted clears isBuffering; a transient focus loss
            // in this window does not stop the stream.
            isBuffering = true;
            isStreaming = true;
            SendFMPlaybackServiceInfo();
            Log.e("Streamer", "StartPlaying " + currentStationName);
            streamPlayer.StartStreaming(currentStationLink, currentStationName);
        } else if (isStreaming) {
            // Focus was refused while the old stream was still marked as playing, so the flags and
            // status are reset to Stopped.
            StopStreaming();
            ForegroundNotification("Radio Stopped");
        }
    }

    private void StopStreaming() {
        // streamPlayer is used without a null check; every caller runs only while isStreaming is
        // true, which is set only after StartPlaying has created a player.
        streamPlayer.StopStreaming();
        playbackState = "Stopped";
        songTitle = "";
        isStreaming = false;
        isBuffering = false;
        SendFMPlaybackServiceInfo();
    }

    private BroadcastReceiver GetPlaybackServiceInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SendFMPlaybackServiceInfo();
        }
    };

    private BroadcastReceiver PlayPause = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toggles playback: it stops a stream marked as playing or connecting, and otherwise
            // starts the current station.
            if (isStreaming) {
                StopStreaming();
                ForegroundNotification("Radio Stopped");
            } else {
                StartPlaying();
            }
        }
    };

    private BroadcastReceiver Next = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wraps around: with 5 stations, Next from position 4 goes to 0.
            if (currentStationPosition == currentPlaylistAdapter.getCount() - 1) {
                currentStationPosition = 0;
            } else {
                currentStationPosition++;
            }
            StartPlaying();
        }
    };

    private BroadcastReceiver Previous = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wraps the other way: with 5 stations, Previous from 0 goes to 4.
            if (currentStationPosition == 0) {
                currentStationPosition = currentPlaylistAdapter.getCount() - 1;
            } else {
                currentStationPosition--;
            }
            StartPlaying();
        }
    };

    private BroadcastReceiver ListItemClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mCountItems = currentPlaylistAdapter.getCount();
            // An index at or past the end keeps the current position but still starts playing; for
            // example, with 5 stations an extra of 7 replays the current one. A missing extra
            // means 0.
            if (mCountItems > intent.getIntExtra("currentStationPosition", 0)) {
                currentStationPosition = intent.getIntExtra("currentStationPosition", 0);
            }
            StartPlaying();
        }
    };

    private BroadcastReceiver PlayListToggle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra selects the all-stations list. The new list is only selected here;
            // nothing restarts.
            playFavorite = intent.getBooleanExtra("playFavorite", false);
            TogglePlayList(playFavorite);
        }
    };

    private BroadcastReceiver favoritesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilt from preferences on each change, using the context passed with the
            // broadcast.
            FavoriteStationsAdapter = new StationsAdapter(context, -1, ParseFavoriteList(context));
            // Same choice as TogglePlayList, including the fallback to all stations when favorites
            // is empty, but positions are not swapped.
            if (playFavorite && FavoriteStationsAdapter.getCount() != 0) {
                currentPlaylistAdapter = FavoriteStationsAdapter;
            } else {
                currentPlaylistAdapter = AllStationsAdapter;
            }
            SendFMPlaybackServiceInfo();
            // A position past the end of the list goes back to 0, and so does the saved position
            // for the other list. With 3 stations, position 3 resets and position 2 stays.
            if (currentPlaylistAdapter.getCount() - 1 < currentStationPosition) {
                currentStationPosition = 0;
                SavedPosition = 0;
            }
        }
    };

    private void TogglePlayList(boolean playFavorite) {
        // Favorites are used only when the list is non-empty; asking for an empty favorites list
        // gives all stations.
        if (playFavorite && FavoriteStationsAdapter.getCount() != 0) {
            currentPlaylistAdapter = FavoriteStationsAdapter;
        } else {
            currentPlaylistAdapter = AllStationsAdapter;
        }
        // Swaps positions so each list keeps its own place. Example: all stations at 7 with
        // SavedPosition 2, switching to 4 favorites makes the position 2 and SavedPosition 7, so
        // switching back restores 7. If SavedPosition is past the new list's end, the position
        // resets to 0 and SavedPosition keeps its old value.
        if (currentPlaylistAdapter.getCount() - 1 >= SavedPosition) {
            int temp = SavedPosition;
            SavedPosition = currentStationPosition;
            currentStationPosition = temp;
        } else {
            currentStationPosition = 0;
        }
    }

    private BroadcastReceiver ToggleSleepTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras mean the timer is off and set to 30 minutes.
            sleepTimer = intent.getBooleanExtra("sleepTimer", false);
            sleepTimerValue = intent.getIntExtra("sleepTimerValue", 30);
            if (sleepTimer) {
                // Any running countdown is stopped first, so sending the request again restarts
                // the timer rather than adding a second one.
                if (SleepTimer != null) {
                    SleepTimer.stopCountDown();
                    SleepTimer = null;
                }
                // Minutes become milliseconds (30 gives 1,800,000), and 30,000 ms is passed as the
                // second interval.
                SleepTimer = new SleepCountDownTimer(context,
                        sleepTimerValue * 60 * 1000, 1000L * 30);
                SleepTimer.startCountDown();

                // Send an event to Google Analytics for reporting
                // Could be [X] amount of mins
                easyTracker.send(MapBuilder.createEvent("Sleep Timer",
                        "Set Sleep Timer",
                        "Timer Value (Mins)",
                        (long) sleepTimerValue)
                        .build());
            } else {
                if (SleepTimer != null) {
                    SleepTimer.stopCountDown();
                    SleepTimer = null;
                }
            }
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // On a short loss, the loss is remembered only if a stream was marked as playing, and
            // only a stream that has finished connecting is stopped.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                System.out.println("Audio Focus Transient");
                if (isStreaming) {
                    AFisTransient = true;
                }
                if (!isBuffering && isStreaming) {
                    StopStreaming();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                System.out.println("Audio Focus Can Duck");
                // duck down volume
                volumeLevel = myAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        volumeLevel / 2, 0);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                System.out.println("Audio Focus Gain " + volumeLevel);
                // regain
                if (AFisTransient && !isStreaming) {
                    StartPlaying();
                }
                AFisTransient = false;
                // A saved level means ducking happened; the level is restored and nothing is left
                // pending.
                if (volumeLevel != 0) {
                    myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            volumeLevel, 0);
                    volumeLevel = 0;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                System.out.println("Audio Focus Loss");
                // On a permanent loss, focus is released and any stream stops.
                myAudioManager.abandonAudioFocus(audioFocusChangeListener);
                if (isStreaming) {
                    StopStreaming();
                }
            }
        }
    };

    private List<FMData> ParseFavoriteList(Context context) {
        // Copies each station whose ID appears in the saved favorites, in the favorites order; IDs
        // with no matching station are skipped, and an ID listed twice yields two entries.
        List<FMData> listItem = new ArrayList<FMData>();
        List<String> favorites = FavoriteController.getFavoriteList(context);
        for (String id : favorites) {
            // Check every station in the list for a matching ID
            for (int i = 0; i < AllStationsAdapter.getCount(); i++) {
                if (id.equals(AllStationsAdapter.getItem(i).getId())) {
                    FMData tempFmData = new FMData();
                    tempFmData.setId(AllStationsAdapter.getItem(i).getId());
                    tempFmData.setImgUrl(AllStationsAdapter.getItem(i).getImgUrl());
                    tempFmData.setName(AllStationsAdapter.getItem(i).getName());
                    tempFmData.setLink(AllStationsAdapter.getItem(i).getLink());
                    listItem.add(tempFmData);
                }
            }
        }
        return listItem;
    }

    private void PlayOffline() {
        final SoundPool soundPool = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
        // The sound can play only after loading finishes, so play is called from the load-complete
        // callback; loop 0 plays it once at normal rate.
        final int soundId = soundPool.load(this, R.raw.offline, 1);
        soundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        soundPool.play(soundId, 1, 5, 5, 0, 1.0f);
                    }
                });
    }

    private void SendFMPlaybackServiceInfo() {
        // Sends a full snapshot of the playback state so any receiver can redraw from one message;
        // stationName is null until a start has been granted focus.
        Log.d("Service Broadcast", "Sending playback info to activity:" + playbackState);
        Intent sendInfoIntent = new Intent("com.melnovik.hindifm.PLAYBACK_SERVICE_INFO");
        sendInfoIntent.putExtra("isStreaming", isStreaming);
        sendInfoIntent.putExtra("isBuffering", isBuffering);
        sendInfoIntent.putExtra("playbackState", playbackState);
        sendInfoIntent.putExtra("stationName", currentStationName);
        sendInfoIntent.putExtra("songTitle", songTitle);
        sendInfoIntent.putExtra("sleepTimer", sleepTimer);
        sendInfoIntent.putExtra("sleepTimerValue", sleepTimerValue);
        sendInfoIntent.putExtra("playFavorite", playFavorite);
        sendInfoIntent.putExtra("currentStationPosition", currentStationPosition);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(sendInfoIntent);
    }

    private void ForegroundNotification(String Text) {
        // Add the foreground notification on top of the activity

        // Bring the app back to front when notification is tapped
        Intent intent = new Intent(this, FMMainActivity.class);
        // Reuses the existing activity if it is on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses notification id 579, so each call replaces the text of the one ongoing
        // notification instead of adding another, and keeps the service in the foreground.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

        // Builder for foreground notification
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("Hindi FM Player")
                .setContentText(Text)
                        // Small icon for the notification area
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(Text)
                .setOngoing(true)
                        // Bring the app back to front when notification is tapped
                .setContentIntent(pi)
                .setColor(context.getResources().getColor(R.color.primarycolor))
                .setShowWhen(false)
                .build();
        // start service in the foreground
        startForeground(579, notification);
    }

    @Override
    public void onDestroy() {
        Log.e("Service", "Destroying");
        // Remove foreground notification and stop service
        stopForeground(true);
        // streamPlayer is null if nothing was ever played.
        if (streamPlayer != null) {
            streamPlayer.StopStreaming();
        }
        myAudioManager.abandonAudioFocus(audioFocusChangeListener);
        if (SleepTimer != null) {
            SleepTimer.stopCountDown();
        }
        // Saved so the next onCreate restores the station and the playlist choice.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastStation", currentStationPosition);
        editor.putBoolean("PlayFavorite", playFavorite);
        editor.apply();
        // Each receiver registered in onCreate is removed here, so a destroyed service gets no
        // more commands.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(GetPlaybackServiceInfo);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(PlayPause);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(Next);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(Previous);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(ListItemClick);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(ToggleSleepTimer);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(PlayListToggle);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(favoritesChanged);
        myAudioManager.unregisterMediaButtonEventReceiver(headsetButtonControlReceiver);
        super.onDestroy();
    }
}
