/*
 * Checks the station lists built from RadioServer's station list. It covers the All Stations rows
 * with their name, checkbox and loaded icon, the highlight of the playing row, and favorites added
 * and removed through the row checkboxes. It also checks how the selected tab picks the playlist
 * and is restored at the next start. SERVED is the order in which the server lists the stations,
 * so row numbers index into it.
 */
package com.melnovik.hindifm;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationsTest extends AppTest {

    private static final String[] SERVED = {"Bollywood Hits", "Retro Melodies", "Desi Beats", "Ghazal Nights", "Sufi Radio"};

    private String[] names(ListView list) {
        String[] names = new String[list.getCount()];
        // Reads the FMData behind each position from the adapter rather than the row views, so
        // rows that are not laid out still count.
        for (int i = 0; i < names.length; i++) names[i] = ((FMData) list.getItemAtPosition(i)).getName();
        return names;
    }

    private void tickFavorite(int row) {
        ((CheckBox) list(R.id.mainStationList).getChildAt(row).findViewById(R.id.favcheck)).performClick();
        host.run();
    }

    @Test
    public void allStationsShowsEachServedStationWithIconNameAndCheckbox() throws Exception {
        ListView list = list(R.id.mainStationList);
        assertEquals(String.join(",", SERVED), String.join(",", names(list)));
        View row = list.getChildAt(1);
        assertEquals("Retro Melodies", ((TextView) row.findViewById(R.id.nameTxt)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.favcheck)).isChecked());
        // Icons load in the background; once loaded, the row shows the image and hides the
        // progress indicator.
        host.waitFor(() -> row.findViewById(R.id.iconImg).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progress).getVisibility());

        // Next from the start plays position 1, Retro Melodies, so that row turns #EEEEEE and the
        // first row stays white.
        click(R.id.btnNext);
        host.run();
        assertEquals(Color.parseColor("#EEEEEE"), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void tickingFavoritesFillsTheFavoritesTabAndTheServicePlaylist() throws Exception {
        tickFavorite(2);
        tickFavorite(1);
        // Favorites are stored by station id through FavoriteController, so the check covers the
        // stored state as well as the list.
        assertTrue(FavoriteController.isFavorite(host.app, "2"));
        // The tab lists favorites in the order they were ticked, so Desi Beats comes before Retro
        // Melodies.
        assertEquals("Desi Beats,Retro Melodies", String.join(",", names(list(R.id.favoriteStationList))));

        // Clicking a ticked box again removes that station from favorites and from the tab.
        tickFavorite(2);
        assertFalse(FavoriteController.isFavorite(host.app, "3"));
        assertEquals("Retro Melodies", String.join(",", names(list(R.id.favoriteStationList))));

        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        host.run();
        // With the Favorites tab selected, play takes from the favorites playlist, which now holds
        // only Retro Melodies.
        click(R.id.btnPlay);
        assertEquals("Retro Melodies", notificationText());
    }

    @Test
    public void switchingTabsTogglesThePlaylistAndIsRestoredAtTheNextStart() throws Exception {
        tickFavorite(2);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        host.run();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Playing Favorite Stations", status());
        // The playlist notice shows only briefly; after 2.2 seconds of looper time the status is
        // back to Welcome!.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals("Welcome!", status());
        click(R.id.btnPlay);
        assertEquals("Desi Beats", notificationText());

        // Tab 0 switches the playlist back to all stations. Tab 1 is then selected again, so it is
        // the tab saved for the next start.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
        host.run();
        assertEquals("Playing All Stations", status());
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        host.run();

        // A new Host starts the app afresh; both the tab and the pager page must come back on
        // Favorites.
        host.close();
        host = new Host();
        activity = host.start();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}

