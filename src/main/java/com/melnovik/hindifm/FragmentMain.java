/*
 * Shows every station parsed from stations.json and sends the tapped row's position as a
 * LIST_ITEM_CLICK broadcast. It listens for two local broadcasts from onStart until onDestroy.
 * FAVORITES_CHANGED rebuilds the list so each row's favorite checkbox reloads.
 * PLAYBACK_SERVICE_INFO highlights and scrolls to the buffering station when the full list, not
 * the favorites, is playing. The visibility flag set by the pager hint decides whether a favorites
 * change rebuilds the list.
 */
package com.melnovik.hindifm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class FragmentMain extends Fragment {

	private StationsAdapter stationsAdapter;
	private ListView stationListView;
	private Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		stationListView = (ListView) rootView.findViewById(R.id.mainStationList);

		generateMainList();

		return rootView;

	}

	private void generateMainList() {

		// Reparses the file and builds a fresh adapter, whose constructor reads the current
		// favorite flag for every station. This is what refreshes the checkboxes after a favorite
		// changes elsewhere.
		stationsAdapter = new StationsAdapter(context, -1,
				JSONParser.ParseItems(context, "stations.json"));
		stationListView.setAdapter(stationsAdapter);


		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				Intent playIntent = new Intent(
						"com.melnovik.hindifm.LIST_ITEM_CLICK");
				// pos is an index into the full station list in stations.json order.
				playIntent.putExtra("currentStationPosition", pos);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						playIntent);

				EasyTracker.getInstance(context).send(MapBuilder.createEvent("UI Actions", "List Item Click", stationsAdapter.getItem(pos).getName(), null).build());

			}
		});
	}

	/**
	 * Static, so one value is shared by every FragmentMain instance; it holds the last hint given
	 * to any of them.
	 */
	private static boolean isVisible = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A visible list keeps its current adapter; a hidden one is rebuilt on the next favorites
		// change.
		isVisible = isVisibleToUser;
	}

	private final BroadcastReceiver favoritesChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// generate this list only when the fragment is not visible
			if (!isVisible) {
				generateMainList();
			}
		}

	};
	
	SharedPreferences prefs;
	private static final String PREFS_NAME = "HindiFMPrefs";

	private final BroadcastReceiver ReceivePlaybackServiceInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Position defaults to 0 when the extra is missing.
			int currentStationPosition = intent.getIntExtra("currentStationPosition",
					0);
			boolean isBuffering = intent.getBooleanExtra("isBuffering", false);
			boolean playFavorite = intent
					.getBooleanExtra("playFavorite", false);

			if (isBuffering) {
				// Acts only for the full playlist. FragmentFavorites handles playFavorite true,
				// and its positions index a different list.
				if (!playFavorite) {
					
					stationsAdapter.setSelectedItem(currentStationPosition);
					stationListView
							.smoothScrollToPosition(currentStationPosition);
					// The redraw moves the highlighted background to the new row.
					stationsAdapter.notifyDataSetChanged();
				}
			}
		}

	};

	@Override
	public void onStart() {
		// Each start drops the last start's registration first, so a broadcast reaches each
		// receiver once.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				favoritesChanged);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				ReceivePlaybackServiceInfo);
		LocalBroadcastManager.getInstance(context).registerReceiver(
				favoritesChanged,
				new IntentFilter("com.melnovik.hindifm.FAVORITES_CHANGED"));
		LocalBroadcastManager.getInstance(context).registerReceiver(
				ReceivePlaybackServiceInfo,
				new IntentFilter("com.melnovik.hindifm.PLAYBACK_SERVICE_INFO"));
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registrations made in onStart.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				favoritesChanged);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				ReceivePlaybackServiceInfo);
		super.onDestroy();
	}
}
