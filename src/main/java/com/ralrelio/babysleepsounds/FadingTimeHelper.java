/*
 * Keeps two lists of fade-out times in parallel, labels and seconds, so index 1 is both "1min" and
 * 60. The chosen index, not the number of seconds, is stored in the "SYBpreferences" file under
 * the key "FadingTime".
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public class FadingTimeHelper
{
    public static String[] fadingTimeStr = new String[]{"30s", "1min", "3min", "5min", "10min"};
    public static List<Integer> fadingTimeInt = Arrays.asList(30, 60, 180, 300, 600);
    public static final int DEFAULT_FADING_TIME = 60;

    public static int getFadingTimeIndex(int fadingTime)
    {
        // Returns -1 for any value that is not in the list, for example 45.
        return fadingTimeInt.indexOf(fadingTime);
    }

    public static int restoreFadingTimeIndex(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
        // With no stored value this returns the index of 60 seconds, which is 1.
        return pref.getInt("FadingTime", fadingTimeInt.indexOf(DEFAULT_FADING_TIME));
    }

    public static void storeFadingTimeIndex(Context context, int index)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE).edit();
        editor.putInt("FadingTime", index);
        // commit() writes to disk synchronously and blocks until the value is saved.
        editor.commit();
    }

}
