/*
 * Turns a headset button press into a skip to the next station and logs an analytics event. Only
 * the hook key counts, and only on release, so one press and release makes one skip.
 */
package com.melnovik.hindifm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

			KeyEvent event = intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Log.e("Headset Click", "Next Station!");
					// Constructing the controller starts FMPlayService if it is not running,
					// before the NEXT broadcast is sent.
					ServiceController serviceController = new ServiceController(context);
					serviceController.Next();
					
					EasyTracker easyTracker = EasyTracker.getInstance(context);
					easyTracker.send(MapBuilder.createEvent("UI Actions", "Button Click", "Headset Button Click", null).build());
				}
			}

		}

	}

}
