/*
 * Main player screen for the radio service. Two tabs backed by a ViewPager choose between all
 * stations and favorites, and the play, next, previous and sleep-timer controls forward commands
 * through ServiceController. The service's state comes back as three local broadcasts, which
 * update the two text switchers, the play button icon and the options menu. Receivers are
 * registered in onCreate and removed in onDestroy. The favorites choice is read from shared
 * preferences in onCreate and written back in onDestroy.
 */
package com.melnovik.hindifm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FMMainActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * Holds the application context, not the activity. It is used for the service controller,
     * analytics, toasts and intents.
     */
    Context context;

    private ServiceController serviceController;
    private ImageButton btnPlay, btnNext, btnPrevious;
    private TextSwitcher playbackInfoView;
    private TextSwitcher songTitleView;

    private EasyTracker easyTracker;

    SharedPreferences prefs;
    private static final String PREFS_NAME = "HindiFMPrefs";

    private ActionBar actionBar;
    private ViewPager mainViewPager;
    /**
     * Mirrors the selected tab: false for page 0, true for page 1. onDestroy persists it as
     * "PlayFavorite".
     */
    private boolean playFavorite;

    /**
     * Last text put into playbackInfoView. The receiver compares against it, and the delayed
     * runnable restores it after a temporary tab message.
     */
    private String playbackState = "Welcome!";
    /**
     * Latest song title from the service, also read by the search menu item.
     */
    private String songTitleStr;

    /**
     * Sleep timer state: whether it is on, its length in minutes (5 to 150 from the dialog), and
     * the minutes left shown in the menu title.
     */
    private boolean sleepTimer = false;
    private int sleepTimerValue = 30;
    private int sleepCountDown = 30;

    /**
     * Updated only by the playback broadcast. It decides the play button icon and whether pressing
     * back also closes the service.
     */
    private boolean isStreaming = false;
    private boolean isBuffering = false;

    /**
     * Every playback broadcast overwrites all these fields from its extras. A missing boolean
     * reads as false and a missing timer value reads as 0.
     */
    private final BroadcastReceiver ReceivePlaybackServiceInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String newPlaybackState = intent.getStringExtra("playbackState");
            songTitleStr = intent.getStringExtra("songTitle");
            isStreaming = intent.getBooleanExtra("isStreaming", false);
            isBuffering = intent.getBooleanExtra("isBuffering", false);
            sleepTimer = intent.getBooleanExtra("sleepTimer", false);
            sleepTimerValue = intent.getIntExtra("sleepTimerValue", 0);

            // Text is swapped only when it changes, because each TextSwitcher.setText moves to the
            // other view and replays the fade-in even for identical text.
            if(!playbackState.equals(newPlaybackState))
            {
                playbackState = newPlaybackState;
                playbackInfoView.setText(playbackState);
                playbackInfoView.setSelected(true);
            }

            // The song title is shown only while streaming and is cleared otherwise. The button
            // icon flips to show stop while playing and play while idle.
            if(isStreaming)
            {
                songTitleView.setText(songTitleStr);
                songTitleView.setSelected(true);
                btnPlay.setImageResource(R.drawable.btn_stop);
            }
            else
            {
                btnPlay.setImageResource(R.drawable.btn_play);
                songTitleView.setText("");
            }

            // This is checked after the streaming branch so that "Buffering" replaces any title
            // just set.
            if(isBuffering)
            {
                songTitleView.setText("Buffering");
            }
		}
    };

    /**
     * Fired when the sleep timer runs out. It only finishes this activity.
     */
    private BroadcastReceiver SleepTimerTrigger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMMainActivity.this.finish();
        }
    };

    /**
     * Each tick stores the minutes left and rebuilds the menu, so onCreateOptionsMenu redraws the
     * timer item as "OFF in N mins".
     */
    private BroadcastReceiver SleepTimerCountDown = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sleepCountDown = intent.getIntExtra("sleepCountDown", 0);
            Log.e("CountDown", String.valueOf(sleepCountDown));
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context=getApplicationContext();
        serviceController = new ServiceController(context);

        easyTracker = EasyTracker.getInstance(context);

        mainViewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getSupportActionBar();

        TabsPagerAdapter fragmentAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        mainViewPager.setAdapter(fragmentAdapter);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Restore whether the favorites tab was last selected
        prefs = getSharedPreferences(PREFS_NAME, 0);
        playFavorite = prefs.getBoolean("PlayFavorite", false);

        actionBar.addTab(actionBar.newTab().setText("All Stations").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Favorites").setTabListener(this), playFavorite);

        /** on swiping the viewpager make respective tab selected */
        mainViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Puts the real playback state back after the temporary "Playing ..." message of a tab
            // switch.
            Runnable changeInfoBack = new Runnable() {
                @Override
                public void run() {
                    playbackInfoView.setText(playbackState);
                }
            };

            // Created on the UI thread in onCreate, so posted runnables run on the main thread and
            // may touch views.
            Handler handler = new Handler();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe selects the matching tab, and a tab click (onTabSelected) moves the
                // pager, which keeps the two in sync.
                actionBar.setSelectedNavigationItem(position);
                if(position == 0)
                {
                    serviceController.TogglePlayList(false);
                    playFavorite = false;
                    // Removing the pending restore before posting a new one restarts the 2.2 s
                    // window. For example, switches at 0 s and 1 s restore the text at 3.2 s, not
                    // at 2.2 s.
                    handler.removeCallbacks(changeInfoBack);
                    playbackInfoView.setText("Playing All Stations");
                    handler.postDelayed(changeInfoBack, 2200);
                    easyTracker.send(MapBuilder.createEvent("UI Actions", "Tabs Switch", "All Stations", null).build());
                }
                else if(position == 1)
                {
                    serviceController.TogglePlayList(true);
                    playFavorite = true;
                    handler.removeCallbacks(changeInfoBack);
                    playbackInfoView.setText("Playing Favorite Stations");
                    handler.postDelayed(changeInfoBack, 2200);
                    easyTracker.send(MapBuilder.createEvent("UI Actions", "Tabs Switch", "Favorites", null).build());
                }
            }
        });

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        playbackInfoView = (TextSwitcher) findViewById(R.id.playbackInfoViewSwitcher);
        songTitleView = (TextSwitcher) findViewById(R.id.songTitleViewSwitcher);
        playbackInfoView.setInAnimation(context, R.anim.abc_fade_in);
        // The factory builds the two TextViews that a TextSwitcher alternates between. Marquee
        // with repeat -1 scrolls long text forever, but only on a single line and only while the
        // view is selected, which is why the receiver calls setSelected(true).
        playbackInfoView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(FMMainActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.parseColor("#e6e6e6"));
                textView.setTextSize(15);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setHorizontallyScrolling(true);
                return textView;
            }
        });
        songTitleView.setInAnimation(context, R.anim.abc_fade_in);
        // Same setup for the song title, with slightly smaller text and a different grey.
        songTitleView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(FMMainActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.parseColor("#e4e4e4"));
                textView.setTextSize(13);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setHorizontallyScrolling(true);
                return textView;
            }
        });
        // Receive codes from serviceController
        LocalBroadcastManager.getInstance(this).registerReceiver(ReceivePlaybackServiceInfo, new IntentFilter("com.melnovik.hindifm.PLAYBACK_SERVICE_INFO"));
        // Trigger this when sleep timer is activated and complete
        LocalBroadcastManager.getInstance(this).registerReceiver(SleepTimerTrigger, new IntentFilter("com.melnovik.hindifm.SLEEP_TIMER_TRIGGER"));
        // All receivers are registered before the playback info is requested, so a reply broadcast
        // finds them in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(SleepTimerCountDown, new IntentFilter("com.melnovik.hindifm.SLEEP_TIMER_TICK"));

        // Shows the initial "Welcome!" until the service reports a state.
        playbackInfoView.setText(playbackState);
        // Look up the service status
        serviceController.GetPlaybackInfo();
        // States of Play button
        if (isStreaming)
        { btnPlay.setImageResource(R.drawable.btn_stop); }
        else { btnPlay.setImageResource(R.drawable.btn_play); }

        // Listening to button event
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the command. The icon and texts change later, when the service
                // answers with a playback broadcast.
                serviceController.PlayPause();
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Button Click", "Play Pause Button", null).build());
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceController.Previous();
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Button Click", "Previous Button", null).build());
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceController.Next();
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Button Click", "Next Button", null).build());
            }
        });
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        // Tab selection drives the pager, and the pager's onPageSelected does the playlist switch
        // and analytics.
        mainViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop so that analytics sees the screen session.
        easyTracker.activityStart(this);
    }

    /** Called when Timer button is clicked */
    private void ShowTimerPopup() {
        // The themed wrapper styles only the inflated popup layout. The dialog itself is built on
        // the activity.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.Dialog);
        LayoutInflater inflater = LayoutInflater.from(wrapper);
        final View timerPopupView = inflater.inflate(R.layout.popup_timer, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(timerPopupView);

        final CheckBox sleepTimerCheckbox = (CheckBox) timerPopupView.findViewById(R.id.timerCheckBox);
        final TextView timerValueText = (TextView) timerPopupView.findViewById(R.id.timerSeekProg);
        final SeekBar timerSeekbar = (SeekBar) timerPopupView.findViewById(R.id.timerSeekBar);

        // The checkbox reflects the current timer state, and the length controls are visible only
        // while it is checked.
        if(sleepTimer) {
            sleepTimerCheckbox.setChecked(true);
            timerValueText.setVisibility(View.VISIBLE);
            timerSeekbar.setVisibility(View.VISIBLE);
        } else {
            sleepTimerCheckbox.setChecked(false);
            timerValueText.setVisibility(View.GONE);
            timerSeekbar.setVisibility(View.GONE);
        }

        // The seek bar runs 0 to 145 and is offset by 5, giving 5 to 150 minutes. For example, a
        // 30-minute timer sets progress 25.
        timerSeekbar.setMax(145);
        timerSeekbar.setProgress(sleepTimerValue - 5);
        timerValueText.setText(sleepTimerValue + " Minutes");

        // Only toggles visibility. Nothing is applied until OK is pressed.
        sleepTimerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    timerValueText.setVisibility(View.VISIBLE);
                    timerSeekbar.setVisibility(View.VISIBLE);
                } else {
                    timerValueText.setVisibility(View.GONE);
                    timerSeekbar.setVisibility(View.GONE);
                }
            }
        });

        timerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the same +5 offset live, so progress 0 reads "5 Minutes".
                timerValueText.setText((progress + 5) + " Minutes");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Apply the chosen sleep timer settings and pass them to the service
                        sleepTimerValue = timerSeekbar.getProgress() + 5;
                        // The countdown is reset to the full length so the menu shows "OFF in 30
                        // mins" at once, before the first tick arrives. The service is told even
                        // when the box is unchecked, which is how the timer is turned off.
                        sleepTimer = sleepTimerCheckbox.isChecked();
                        sleepCountDown = sleepTimerValue;
                        Log.e("SleepTimer", "Set To " + sleepTimerValue + " Minutes");
                        serviceController.ToggleSleepTimer(sleepTimer, sleepTimerValue);
                        // Rebuilds the menu so the timer item's title and check state match the
                        // new setting.
                        supportInvalidateOptionsMenu();
                    }
                })
                .setNegativeButton("Close",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // Close discards the dialog's changes, because the fields are written only
                        // by the OK handler.
                        dialog.cancel();
                    }
                });

        // setCancelable(false) above means only the two buttons can dismiss the dialog.
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Show the current status of sleep timer
        if (sleepTimer) {
            String minsString = " mins";
            // Singular only at one minute or less. For example, 1 gives "OFF in 1 min" and 2 gives
            // "OFF in 2 mins".
            if (sleepCountDown <= 1) { minsString = " min"; }
            menu.findItem(R.id.timer).setTitle("OFF in " + sleepCountDown + minsString);
            // The item is made checkable each time so its check mark can show whether the timer is
            // running.
            menu.findItem(R.id.timer).setCheckable(true).setChecked(true);
        } else {
            menu.findItem(R.id.timer).setTitle("Set Sleep Timer");
            menu.findItem(R.id.timer).setCheckable(true).setChecked(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean returnValue;

        switch(item.getItemId()) {

            case R.id.timer:
                ShowTimerPopup();
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "Sleep Timer", null).build());
                returnValue = true;
                break;

            // A null title, or one of two characters or fewer, is treated as having no usable song
            // name.
            case R.id.searchMusic:
                if(songTitleStr == null || songTitleStr.length() <= 2)
                {
                    Toast.makeText(context, "Can't find song name, try another time.", Toast.LENGTH_LONG).show();
                    returnValue = true;
                    break;
                }
                // "(Radio Edit)" is removed before the title is URL-encoded into a web search
                // query. For example, "Tum Hi Ho (Radio Edit)" becomes "Tum Hi Ho " and then
                // "Tum%20Hi%20Ho%20".
                String searchQuery = songTitleStr.replace("(Radio Edit)", "");
                Uri SearchUri = Uri.parse("https://www.google.com/search?q=" + Uri.encode(searchQuery));
                Intent GoogleSearchIntent = new Intent(Intent.ACTION_VIEW, SearchUri);
                startActivity(GoogleSearchIntent);
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "Find This Song", null).build());
                returnValue = true;
                break;

            case R.id.share:
                // Plain-text share intent sent through a chooser, so the user picks the target
                // app.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hindi FM Player");
                String shareText = "Best Android App to Listen 70+ Hindi FM Radios anywhere in the World! :) #HindiFMPlayer\n" +
                        "Download from Play Store : http://download.example/player";
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, "Choose Sharing option"));
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "Share Hindi FM Player", null).build());
                returnValue = true;
                break;

            case R.id.rateapp:
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intentApp = new Intent(Intent.ACTION_VIEW, uri);
                // Starts the intent only if some installed app can handle the market URI, which
                // avoids ActivityNotFoundException on devices without a store. Otherwise it falls
                // back to a toast.
                if (getPackageManager().queryIntentActivities(intentApp, 0).size() > 0) {
                    startActivity(intentApp);
                    Toast.makeText(context, "If you Like this App, Please Rate 5 stars. It greatly helps us :)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Please Rate Hindi FM Player at the store you downloaded!", Toast.LENGTH_LONG).show();
                }
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "Rate Hindi FM Player", null).build());
                returnValue = true;
                break;

            case R.id.about:
                // Opens the About screen inside this app.
                Intent aboutIntent = new Intent(context, About.class);
                startActivity(aboutIntent);
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "About Hindi FM Player", null).build());
                returnValue = true;
                break;

            case R.id.exit:
                AlertDialog.Builder ExitDialog = new AlertDialog.Builder(this);
                ExitDialog.setMessage("Are you sure want to close Hindi FM Player?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The service is closed before the activity finishes, so playback stops as
                        // well.
                        serviceController.CloseApp();
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // If this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });

                ExitDialog.show();
                easyTracker.send(MapBuilder.createEvent("UI Actions", "Menu Item Click", "Exit", null).build());
                returnValue = true;
                break;

            default:
                // Items not handled here are passed to the default handling.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    protected void onStop() {
        super.onStop();
        easyTracker.activityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back always leaves the activity. The service is closed too only when nothing is
        // streaming, so audio that is playing keeps going in the background.
        super.onBackPressed();
        // If audio is not streaming, user want to exit
        if(!isStreaming) {
            serviceController.CloseApp();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("FMMainActivity", "Destroying");
        // Each receiver registered in onCreate is removed here so that broadcasts no longer reach
        // this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ReceivePlaybackServiceInfo);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SleepTimerTrigger);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SleepTimerCountDown);
        // And Save the preference
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PlayFavorite", playFavorite);
        editor.apply();
    }
}
