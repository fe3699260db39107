/*
 * Gives callers one place to drive FMPlayService. The constructor starts the service if no
 * instance is running. Each command method sends a local broadcast with a fixed action and extras.
 * LocalBroadcastManager delivers these only inside this process. CloseApp stops the service,
 * announces the shutdown, then ends the process after a short delay.
 */
package com.melnovik.hindifm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ServiceController {

	private Context context;

	public ServiceController(Context ctx) {

		context = ctx;

		// Checked on every construction, so creating a controller just to send one command may
		// also start the service.
		if (!isMyServiceRunning(FMPlayService.class)) {
			Log.d("Service Controller", "Sending Start Service Intent");
			Intent intent = new Intent(context, FMPlayService.class);
			context.startService(intent);
		}
	}

	public void PlayPause() {
		Intent PlayPauseIntent = new Intent("com.melnovik.hindifm.PLAY_PAUSE");
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(PlayPauseIntent);
	}

	public void Next() {
		Intent NextIntent = new Intent("com.melnovik.hindifm.NEXT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(NextIntent);
	}

	public void Previous() {
		Intent PreviousIntent = new Intent("com.melnovik.hindifm.PREVIOUS");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				PreviousIntent);
	}

	public void GetPlaybackInfo() {
		Intent PlaybackInfoIntent = new Intent(
				"com.melnovik.hindifm.GET_PLAYBACK_SERVICE_INFO");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				PlaybackInfoIntent);
	}

	public void TogglePlayList(boolean playFavorite) {
		Intent TogglePlaylistIntent = new Intent(
				"com.melnovik.hindifm.TOGGLE_PLAYLIST");
		// FragmentFavorites and FragmentMain decide which list to highlight by the same extra name
		// in playback info.
		TogglePlaylistIntent.putExtra("playFavorite", playFavorite);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				TogglePlaylistIntent);
	}

	public void ToggleSleepTimer(boolean sleepTimer, int sleepTimerValue) {
		Intent ToggleSleepTimerIntent = new Intent(
				"com.melnovik.hindifm.TOGGLE_SLEEP_TIMER");
		ToggleSleepTimerIntent.putExtra("sleepTimer", sleepTimer);
		// Both extras are always sent, so the receiver gets a value even when the timer is turned
		// off.
		ToggleSleepTimerIntent.putExtra("sleepTimerValue", sleepTimerValue);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				ToggleSleepTimerIntent);
	}

	public void CloseApp() {

		if (isMyServiceRunning(FMPlayService.class)) {
			Intent intent = new Intent(context, FMPlayService.class);
			context.stopService(intent);
		}

		Intent sleepTimerTriggerIntent = new Intent(
				"com.melnovik.hindifm.SLEEP_TIMER_TRIGGER");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				sleepTimerTriggerIntent);

		// new Handler() binds to the calling thread's Looper, so CloseApp must run on a thread
		// that has one, such as the main thread.
		Handler handler = new Handler();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				Log.e("CloseApp", "Killing App");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		};

		// LocalBroadcastManager delivers asynchronously on the main looper. The 900 ms wait lets
		// the SLEEP_TIMER_TRIGGER broadcast reach its receivers before the process is killed.
		handler.postDelayed(r, 900);

	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on how many running services are listed. A match is by
		// class name only.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
