/*
 * Checks the main screen and its menu. The first start must write stations.json and open with two
 * tabs and the Welcome! status. The tests also cover a start with the server down, the sleep
 * timer, the share, rate and about items, and how exit and back treat the service and the stream.
 * Each test begins with AppTest's running app; a test that needs another start closes the Host and
 * builds a new one. Time moves through the main looper's idleFor, followed by host.run so the work
 * it triggers lands before the checks.
 */
package com.melnovik.hindifm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Host;
import standin.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void startFetchesTheListAndOpensTheMainScreen() {
        assertTrue(new File(host.app.getFilesDir(), "stations.json").length() > 0);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("All Stations", actionBar.getTabAt(0).getText());
        assertEquals("Favorites", actionBar.getTabAt(1).getText());
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertEquals("Welcome!", status());
        assertNotNull(activity.findViewById(R.id.btnPlay));
        assertNotNull(activity.findViewById(R.id.btnNext));
        assertNotNull(activity.findViewById(R.id.btnPrevious));
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(host.service);
    }

    @Test
    public void serverDownStillOpensWithAnEmptyList() throws Exception {
        // RadioServer is stopped before the new Host starts, so the splash download fails and the
        // main screen opens with no stations.
        host.close();
        RadioServer.stop();
        host = new Host();
        activity = host.start();
        assertEquals(0, list(R.id.mainStationList).getCount());
        assertEquals("Welcome!", status());
    }

    private AlertDialog setSleepTimer(boolean on) {
        // Opens the timer dialog, sets the checkbox, moves the seek bar to progress 0 (its lowest
        // value, labelled 5 Minutes) and confirms.
        menu(R.id.timer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.timerCheckBox)).setChecked(on);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.timerSeekBar);
        seekBar.setProgress(0);
        assertEquals("5 Minutes", ((TextView) dialog.findViewById(R.id.timerSeekProg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        return dialog;
    }

    private void secondsPass(long seconds) {
        // idleFor runs main-looper tasks that fall due within the span, so delayed timer ticks
        // fire; host.run then handles what those ticks queued.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    @Test
    public void sleepTimerCountsDownThenStopsTheServiceAndClosesTheApp() {
        assertEquals("Set Sleep Timer", menuTitle(R.id.timer));
        setSleepTimer(true);
        // With 5 minutes (300 seconds) set, 100 seconds in leaves 200 seconds, which the menu
        // title shows as 4 mins.
        secondsPass(100);
        assertEquals("OFF in 4 mins", menuTitle(R.id.timer));
        assertFalse(activity.isFinishing());
        // 320 seconds in all passes the 300-second timer, so the activity finishes, the service
        // ends and the process is killed.
        secondsPass(220);
        assertTrue(activity.isFinishing());
        assertNull(host.service);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void uncheckingTheSleepTimerCancelsIt() {
        setSleepTimer(true);
        // Confirming with the box unchecked cancels the running timer. The next 600 seconds, twice
        // the timer length, then pass without anything closing.
        setSleepTimer(false);
        assertEquals("Set Sleep Timer", menuTitle(R.id.timer));
        secondsPass(600);
        assertFalse(activity.isFinishing());
        assertNotNull(host.service);
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#HindiFMPlayer"));
    }

    @Test
    public void rateOpensTheMarketWhenSomethingHandlesItElseToasts() {
        menu(R.id.rateapp);
        // Robolectric's package manager resolves no market: intent by default, so the app shows a
        // toast instead of starting an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please Rate Hindi FM Player at the store you downloaded!", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnovik.hindifm"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Registering a resolver for exactly this intent makes the same menu item start it.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(market, store);
        menu(R.id.rateapp);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        menu(R.id.about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the recorded intent is built into a real About
        // activity to see what it shows.
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        // The first child of android.R.id.content is the root of activity_about, which this test
        // expects to be the text view itself.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }

    @Test
    public void exitAsksFirstThenStopsTheServiceAndTheStreamAndCloses() throws Exception {
        click(R.id.btnPlay);
        // Waits until a song title replaces Buffering, so a live stream is running when exit is
        // chosen.
        host.waitFor(() -> !"Buffering".equals(songTitle()));
        menu(R.id.exit);
        // The negative button must cancel the exit and leave both the activity and the service
        // running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertFalse(activity.isFinishing());
        assertNotNull(host.service);

        menu(R.id.exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertTrue(activity.isFinishing());
        assertNull(host.service);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Exiting must give up audio focus; the shadow records the last listener abandoned.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // The MultiPlayer thread ends only after its read loop stops, so its absence shows the
        // stream was really stopped.
        host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MultiPlayer")));
    }

    @Test
    public void backClosesTheServiceWhenNothingStreams() {
        // With nothing streaming, back finishes the activity and stops the service too.
        activity.onBackPressed();
        host.run();
        assertTrue(activity.isFinishing());
        assertNull(host.service);
    }

    @Test
    public void backKeepsTheServiceWhileStreaming() throws Exception {
        // Play alone, without waiting for the stream to answer, is enough for back to keep the
        // service alive.
        click(R.id.btnPlay);
        activity.onBackPressed();
        host.run();
        assertTrue(activity.isFinishing());
        assertNotNull(host.service);
    }
}
