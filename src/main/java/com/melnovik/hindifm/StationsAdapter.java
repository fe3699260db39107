/*
 * Backs both station lists. Each row shows a station's logo, its name and a favorite checkbox, and
 * one chosen row is drawn with a gray background. The constructor reads each station's favorite
 * flag once into itemChecked, indexed by position. A checkbox click flips that flag, saves it
 * through FavoriteController and broadcasts FAVORITES_CHANGED so the fragments rebuild their
 * lists. Logos load through the shared ImageLoader, with a progress indicator shown until each
 * load completes.
 */
package com.melnovik.hindifm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends ArrayAdapter<FMData> {

	/**
	 * Parallel to the item list: entry i is the favorite flag for getItem(i). It is filled only in
	 * the constructor, so it matches positions only while the item list keeps its size.
	 */
	private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

	/**
	 * Position of the highlighted row. The starting value matches no row in a list shorter than
	 * 100001 items, so nothing is highlighted until setSelectedItem is called.
	 */
	private int selectedItem = 100000;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public StationsAdapter(Context ctx, int textViewResourceId,
			List<FMData> itemsList) {
		super(ctx, textViewResourceId, itemsList);


		for (int i = 0; i < getCount(); i++) {
			Boolean isFavorite = FavoriteController.isFavorite(getContext(),
					getItem(i).getId());

			itemChecked.add(i, isFavorite);
		}


		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				ctx).build();

		// ImageLoader is a process-wide singleton, so every adapter instance shares it and its
		// caches.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// Logos are cached in memory and on disk, so a rebuilt adapter can reuse logos already
		// fetched.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

	}

	private class ViewHolder {
		ImageView iconImg;
		TextView nameTxt;
		CheckBox favoriteBtn;
		TextView isPlaying;
		ProgressBar indicator;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.station_row, null);
			holder = new ViewHolder();
			holder.iconImg = (ImageView) convertView.findViewById(R.id.iconImg);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
			holder.indicator = (ProgressBar) convertView
					.findViewById(R.id.progress);
			holder.favoriteBtn = (CheckBox) convertView
					.findViewById(R.id.favcheck);
			holder.isPlaying = (TextView) convertView
					.findViewById(R.id.isPlaying);

			// A focusable child in a list row keeps the ListView from reporting row clicks. Making
			// the checkbox non-focusable lets the fragments' item click listeners fire.
			holder.favoriteBtn.setFocusable(false);
			holder.favoriteBtn.setFocusableInTouchMode(false);	
			
			convertView.setTag(holder);
			
				
			if (FavoriteController.isFavorite(getContext(), getItem(position)
					.getId()))
			{
				holder.favoriteBtn.setChecked(true);
			}

		} else {
			// A recycled row keeps its old state, so the steps below reset it for the new
			// position.
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == selectedItem) {
			convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}

		// The spinner shows and the logo hides until onLoadingComplete swaps them. A failed or
		// cancelled load leaves the spinner visible.
		holder.indicator.setVisibility(View.VISIBLE);
		holder.iconImg.setVisibility(View.INVISIBLE);

		ImageLoadingListener imageListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

				holder.indicator.setVisibility(View.INVISIBLE);
				holder.iconImg.setVisibility(View.VISIBLE);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		};

		imageLoader.displayImage(getItem(position).getImgUrl(), holder.iconImg,
				options, imageListener);

		holder.nameTxt.setText(getItem(position).getName());

		// The listener is replaced on every bind because a recycled checkbox would otherwise refer
		// to the position it was first bound to.
		holder.favoriteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cached flag, not the checkbox's checked state, decides whether this click
				// adds or removes the favorite.
				if (itemChecked.get(position)) {
					FavoriteController.removeFavoriteItem(getContext(),
							getItem(position).getId());
					itemChecked.set(position, false);
					
					EasyTracker easyTracker = EasyTracker.getInstance(getContext());
					easyTracker.send(MapBuilder.createEvent("UI Actions", "Remove Favorite", getItem(position).getName(), null).build());

				} else {
					FavoriteController.addFavoriteItem(getContext(),
							getItem(position).getId());
					itemChecked.set(position, true);
					
					EasyTracker easyTracker = EasyTracker.getInstance(getContext());
					easyTracker.send(MapBuilder.createEvent("UI Actions", "Add Favorite", getItem(position).getName(), null).build());

				}

				// Both fragments receive this broadcast: FragmentFavorites always rebuilds its
				// list, and FragmentMain rebuilds only when hidden.
				Intent favoriteChangedIntent = new Intent("com.melnovik.hindifm.FAVORITES_CHANGED");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(favoriteChangedIntent);
				
				
			}
		});

		// Set after the listener so the checkbox matches itemChecked for this position, overriding
		// whatever a recycled row showed.
		holder.favoriteBtn.setChecked(itemChecked.get(position));
		
		
		
		return convertView;
	}

	/**
	 * The new highlight appears on the next redraw; the fragments follow this call with
	 * notifyDataSetChanged.
	 */
	public void setSelectedItem(int position) {
		selectedItem = position;
		System.out.println("Set Selected Item : " + selectedItem);
	}

}
