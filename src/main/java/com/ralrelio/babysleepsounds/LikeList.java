/*
 * Loads and saves the liked sound positions as one comma-joined string in the app's private
 * preferences; saving rebuilds the string in list order, and loading splits it back into integers
 * in the same order.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The liked sound positions, stored as a comma-joined string (e.g. "0,4") in prefs
 * "SYBpreferences" under "likeList".
 */
public class LikeList {
    private static final String KEY = "likeList";

    public static ArrayList<Integer> loadLikeListFromSharedPreferences(Context context) {
        ArrayList<Integer> list = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, "");
        // An empty stored value splits into a single empty part, which is skipped, so the result
        // is an empty list.
        for (String s : stored.split(",")) {
            // A part that is not a number makes parseInt throw a NumberFormatException.
            if (!s.isEmpty()) list.add(Integer.parseInt(s));
        }
        return list;
    }

    public static void saveLikeListInSharedPreferences(Context context, ArrayList<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Object pos : list) {
            // A comma is added before every item except the first: [0, 4] becomes "0,4".
            if (sb.length() > 0) sb.append(',');
            sb.append(pos);
        }
        context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY, sb.toString()).apply();
    }
}
