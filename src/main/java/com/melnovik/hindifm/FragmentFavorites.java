/*
 * Shows the user's favorite stations as a list built by matching saved favorite ids against all
 * stations parsed from stations.json. onCreateView parses the full list once into stationsAdapter
 * and then builds the favorites adapter from it. Later FAVORITES_CHANGED broadcasts rebuild only
 * the favorites adapter. A row click broadcasts its position in the favorites list.
 * PLAYBACK_SERVICE_INFO broadcasts that flag the favorite playlist highlight the playing row and
 * scroll to it. Both receivers use the views and adapters from onCreateView, which runs before
 * onStart registers them.
 */
package com.melnovik.hindifm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

public class FragmentFavorites extends Fragment {

	/**
	 * Rebuilt on every call to generateFavoriteList and holds copies of the matching stations in
	 * favorite order. Its positions are the ones broadcast on click and received in playback info.
	 */
	private StationsAdapter favoriteAdapter;
	/**
	 * Full station list, parsed once per view creation and used only as the lookup source for
	 * favorite ids.
	 */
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

		View rootView = inflater.inflate(R.layout.fragment_favorite, container,
				false);
		stationListView = (ListView) rootView
				.findViewById(R.id.favoriteStationList);

		stationsAdapter = new StationsAdapter(context, -1,
				JSONParser.ParseItems(context, "stations.json"));

		generateFavoriteList();

		return rootView;

	}

	private void generateFavoriteList() {

		// Scroll state is read before the adapter is swapped, so the rebuilt list reopens at the
		// same row and pixel offset. With no rows shown, getChildAt(0) is null and the offset
		// falls back to 0.
		int index = stationListView.getFirstVisiblePosition();
		View v = stationListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		List<FMData> listItem = new ArrayList<FMData>();

		List<String> favorites = FavoriteController.getFavoriteList(context);

		// The order of the favorites decides the row order: favorites [b, a] against stations [a,
		// b, c] gives rows b, a. An id with no matching station is skipped. An id that appears
		// twice in either list gives one row per match.
		for (String favorite : favorites) {
			for (int j = 0; j < stationsAdapter.getCount(); j++) {
				if (favorite.equals(stationsAdapter.getItem(j).getId())) {

					FMData tempFMData = new FMData();
					tempFMData.setId(stationsAdapter.getItem(j).getId());
					tempFMData.setImgUrl(stationsAdapter.getItem(j).getImgUrl());
					tempFMData.setName(stationsAdapter.getItem(j).getName());
					tempFMData.setLink(stationsAdapter.getItem(j).getLink());

					listItem.add(tempFMData);
				}
			}
		}

		favoriteAdapter = new StationsAdapter(context, -1, listItem);
		stationListView.setAdapter(favoriteAdapter);
		
		stationListView.setSelectionFromTop(index, top);

		// The listener reads the favoriteAdapter field at click time, so after a rebuild it names
		// the station from the new adapter.
		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				Intent playIntent = new Intent(
						"com.melnovik.hindifm.LIST_ITEM_CLICK");
				// pos indexes the favorites list, not the full station list.
				playIntent.putExtra("currentStationPosition", pos);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						playIntent);
				EasyTracker.getInstance(context).send(MapBuilder.createEvent("UI Actions", "List Item Click", favoriteAdapter.getItem(pos).getName(), null).build());

			}
		});
	}

	private final BroadcastReceiver favoritesChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			generateFavoriteList();
		}

	};

	int currentStationPosition;

	private final BroadcastReceiver ReceivePlaybackServiceInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			currentStationPosition = intent.getIntExtra("currentStationPosition",
					0);
			boolean isBuffering = intent.getBooleanExtra("isBuffering", false);
			boolean playFavorite = intent
					.getBooleanExtra("playFavorite", false);

			// Acts only while buffering and only when the favorite playlist is playing.
			// FragmentMain handles the other case, so only one list highlights the station.
			if (isBuffering) {
				if (playFavorite) {
					
					favoriteAdapter.setSelectedItem(currentStationPosition);
					stationListView
							.smoothScrollToPosition(currentStationPosition);
					// The redraw makes getView repaint each row's background for the new
					// selection.
					favoriteAdapter.notifyDataSetChanged();

				}
			}

		}

	};

	@Override
	public void onStart() {
		// The receivers stay registered from onStart until onDestroy, so they also fire while the
		// fragment is stopped. Each start drops the last start's registration first, so a
		// broadcast reaches each receiver once.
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
