/*
 * Counts down to an automatic app shutdown, broadcasting the remaining whole minutes on each tick
 * and calling CloseApp when time runs out. isRunning records whether startCountDown has been
 * called, so stopCountDown cancels only a running timer.
 */
package com.melnovik.hindifm;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SleepCountDownTimer extends CountDownTimer {

	private Context context;

	private ServiceController serviceController;

	private boolean isRunning = false;

	public SleepCountDownTimer(Context ctx, long startTime, long tick) {
		super(startTime, tick);
		context = ctx;
		serviceController = new ServiceController(ctx);
	}

	public void startCountDown() {

		isRunning = true;
		start();
	}

	public void stopCountDown() {

		if (isRunning) {
			cancel();
			Log.e("SleepCountDownTimer", "Cancelled");
		}
		isRunning = false;
	}

	@Override
	public void onFinish() {

		Log.e("SleepCountDownTimer", "Finished");
		isRunning = false;
		serviceController.CloseApp();

	}

	@Override
	public void onTick(long millisUntilFinished) {

		Log.e("SleepCountDownTimer", (millisUntilFinished / 1000)
				+ " Seconds Remaining");

		// Rounds up, and adds one at exact minutes: 90000 ms gives 1 + 1 = 2, 59999 ms gives 1,
		// and 120000 ms gives 3.
		int minutes = (int) ((millisUntilFinished / 60000) + 1);

		Intent sendInfoIntent = new Intent("com.melnovik.hindifm.SLEEP_TIMER_TICK");
		sendInfoIntent.putExtra("sleepCountDown",minutes);
		LocalBroadcastManager.getInstance(context).sendBroadcast(sendInfoIntent);

	}

}
