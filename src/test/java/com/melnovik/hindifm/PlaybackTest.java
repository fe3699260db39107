/*
 * Exercises playback against RadioServer: play and stop, ICY song titles, the find-song search,
 * row taps, next and previous with wrap-around, the headset button, an offline station, audio
 * focus changes, and resuming in a new service. Status and song title are read from the
 * TextSwitchers, and the playing station from the service's foreground notification. The
 * LoadedSoundPool shadow captures the SoundPool the app loads into. The offline test uses it to
 * complete that load and check the sound was played.
 */
package com.melnovik.hindifm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the shadow for every test in this class in place of Robolectric's default SoundPool
 * shadow.
 */
@Config(shadows = PlaybackTest.LoadedSoundPool.class)
public class PlaybackTest extends AppTest {

    /** Keeps the last SoundPool that the app loads a sound into. */
    @Implements(SoundPool.class)
    public static class LoadedSoundPool extends ShadowSoundPool {
        /**
         * Static so tests can reach the pool the app created; each load call overwrites it.
         */
        static SoundPool last;
        @RealObject
        SoundPool soundPool;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            last = soundPool;
            return super.load(context, resId, priority);
        }
    }

    private void waitForSong(String title) throws InterruptedException {
        host.waitFor(() -> title.equals(songTitle()));
    }

    /**
     * Delivers the headset hook key the way the system does, as a media-button broadcast, then
     * lets the app handle it.
     */
    private void mediaButton(int action) {
        KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        host.run();
    }

    @Test
    public void playShowsBufferingThenTheStationAndPlayAgainStops() throws Exception {
        // Clicks without host.run, so the main looper can be stepped one task at a time below.
        activity.findViewById(R.id.btnPlay).performClick();
        // The state and "Buffering" come in one broadcast, before the stream can answer.
        while (!"Bollywood Hits".equals(status())) shadowOf(activity.getMainLooper()).runOneTask();
        assertEquals("Buffering", songTitle());
        assertEquals("Bollywood Hits", notificationText());
        host.waitFor(() -> !"Buffering".equals(songTitle()));
        assertEquals("Bollywood Hits", status());

        click(R.id.btnPlay);
        assertEquals("Stopped", status());
        assertEquals("Radio Stopped", notificationText());
    }

    @Test
    public void theSongTitleOfTheStreamShowsAndFollowsTheNextOne() throws Exception {
        click(R.id.btnPlay);
        // Waiting for the second title proves that metadata keeps reaching the screen after the
        // first block.
        waitForSong("Lata Sings - Evening Rain");
        waitForSong("Kishore Sings - Open Road");
        assertEquals("Bollywood Hits", status());
    }

    @Test
    public void findThisSongSearchesTheTitleWithoutRadioEditElseToasts() throws Exception {
        // Before anything plays there is no title to search, so only a toast appears and no
        // activity starts.
        menu(R.id.searchMusic);
        assertEquals("Can't find song name, try another time.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.btnPlay);
        waitForSong("Asha Sings - City Lights (Radio Edit)");
        menu(R.id.searchMusic);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The query drops the (Radio Edit) suffix but keeps the space before it. "Asha Sings -
        // City Lights (Radio Edit)" becomes "Asha Sings - City Lights " with a trailing space.
        assertEquals("Asha Sings - City Lights ", search.getData().getQueryParameter("q"));
    }

    @Test
    public void tappingARowPlaysThatStation() {
        ListView list = list(R.id.mainStationList);
        // Position 2 of the served list is Desi Beats; the row view, position and id all point at
        // it.
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.run();
        assertEquals("Desi Beats", notificationText());
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsAndStopWhenFocusIsRefused() {
        // The current station starts at index 0, so previous wraps to the last one, index 4, Sufi
        // Radio. startsWith allows the offline suffix this station gets.
        click(R.id.btnPrevious);
        assertTrue(notificationText().startsWith("Sufi Radio"));
        // Next from the last index wraps to 0, Bollywood Hits, and then moves on to 1, Retro
        // Melodies.
        click(R.id.btnNext);
        assertEquals("Bollywood Hits", notificationText());
        click(R.id.btnNext);
        assertEquals("Retro Melodies", notificationText());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // With focus refused, the next station must not play; the player stops instead.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click(R.id.btnNext);
        assertEquals("Stopped", status());
        assertEquals("Radio Stopped", notificationText());
    }

    @Test
    public void aHeadsetHookReleasePlaysTheNextStation() {
        // Only the key release acts. The press leaves the Welcome! status, and the release moves
        // from index 0 to index 1, Retro Melodies.
        mediaButton(KeyEvent.ACTION_DOWN);
        assertEquals("Welcome!", status());
        mediaButton(KeyEvent.ACTION_UP);
        assertEquals("Retro Melodies", notificationText());
    }

    @Test
    public void anOfflineStationSaysSoAndPlaysTheOfflineSound() throws Exception {
        click(R.id.btnPrevious);
        waitForStatus("Sufi Radio is Offline");
        assertEquals("Sufi Radio is Offline", notificationText());
        // The shadow never completes loads by itself, so the test marks the offline sound loaded;
        // the app plays it at that point.
        shadowOf(LoadedSoundPool.last).notifyResourceLoaded(R.raw.offline, true);
        assertTrue(shadowOf(LoadedSoundPool.last).wasResourcePlayed(R.raw.offline));
    }

    @Test
    public void audioFocusLossesStopGainRestartsDuckLowersTheVolume() throws Exception {
        click(R.id.btnPlay);
        host.waitFor(() -> !"Buffering".equals(songTitle()));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last focus request; calling it directly plays the
        // system's part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss stops playback, and the gain that follows restarts the same station.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run();
        assertEquals("Stopped", status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals("Bollywood Hits", status());

        int volume = 7;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Duck and gain act inside the listener call, with no host.run. From volume 7, ducking
        // must give something from 1 to 6, and gain must give 7 again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        int ducked = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(0 < ducked && ducked < volume);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A permanent loss stops playback and abandons focus with that same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        assertEquals("Stopped", status());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aNewServiceResumesTheLastStationAndPlaylist() throws Exception {
        // Ticks rows 1 and 2, Retro Melodies and then Desi Beats. The favorites list keeps them in
        // the order they were ticked, so its position 1 is Desi Beats.
        for (int row = 1; row <= 2; row++) {
            ((CheckBox) list(R.id.mainStationList).getChildAt(row).findViewById(R.id.favcheck)).performClick();
        }
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        host.run();
        list(R.id.favoriteStationList).performItemClick(null, 1, 1);
        host.run();
        assertEquals("Desi Beats", notificationText());

        // A new Host starts a new service. Play must resume Desi Beats from the saved station and
        // favorites playlist, not the default first station.
        host.close();
        host = new Host();
        activity = host.start();
        click(R.id.btnPlay);
        assertEquals("Desi Beats", notificationText());
    }
}
