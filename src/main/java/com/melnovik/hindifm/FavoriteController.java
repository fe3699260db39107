/*
 * Stores favorite station IDs as one comma-joined string under the key favorites in the
 * HindiFMPrefs preferences, the same file FMPlayService uses. Every method reads the whole list
 * through getFavoriteList; add and remove then change it in memory and write the whole list back
 * through saveFavoriteList.
 */
package com.melnovik.hindifm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteController {
    public static final String PREFS_NAME = "HindiFMPrefs";

    public static void addFavoriteItem(Context context, String ID) {

        // There is no duplicate check, so adding an ID that is already saved stores it twice.
        List<String> favorites = getFavoriteList(context);
        favorites.add(ID);
        saveFavoriteList(context, favorites);
    }

    public static void removeFavoriteItem(Context context, String ID) {

        List<String> favorites = getFavoriteList(context);

        // List.remove(Object) drops only the first matching ID; an absent ID leaves the list
        // unchanged, but it is still rewritten.
        favorites.remove(ID);
        saveFavoriteList(context, favorites);
    }

    public static boolean isFavorite(Context context, String ID) {
        List<String> favorites = getFavoriteList(context);
        for (String i : favorites) {
            if (i.equals(ID)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getFavoriteList(Context context) {

        SharedPreferences settings;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String favoriteStrings = settings.getString("favorites", null);

        final List<String> favorites = new ArrayList<String>();

        if (favoriteStrings != null) {
            // split drops trailing empty strings, so the saved "3,7," reads back as 3 and 7.
            String[] favoriteStringArray = favoriteStrings.split(",");
            Collections.addAll(favorites, favoriteStringArray);
        } else {
            // With nothing saved yet, the list holds the single ID "0".
            favorites.add("0");
        }
        return favorites;
    }


    private static void saveFavoriteList(Context context, List<String> favorites) {

        StringBuilder favoriteStrings = new StringBuilder();
        for (String n : favorites) {
            // Each ID gets a trailing comma, which split ignores on reading.
            favoriteStrings = favoriteStrings.append(n).append(",");
        }
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putString("favorites", favoriteStrings.toString());
        editor.apply();
        Log.d("Favorites", favoriteStrings.toString());
    }


}
