/*
 * Keeps small counters and a timestamp in the app's private preferences file, named after the
 * app_name string. updateCount increments the repost count, and enableRate and enableAds derive
 * feature switches from it. saveCountDown records the current time, and isRated reports whether
 * that time is less than seven days old. Missing keys read as 0, so a fresh install starts with no
 * reposts and no saved date.
 */
package com.daltaria.repostgram;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class SharePreferenceUtils {

    private static final String REPOST_COUNT_KEY = "repost_count";

    public static final String COUNT_DOWN_RATE = "count_down_7";


    public static boolean enableRate(Context context) {
        // True only when the count is exactly 12. After the 12th updateCount call this is true,
        // and the 13th call makes it false again.
        return getInt(context, REPOST_COUNT_KEY) == 12;
    }

    public static void updateCount(Context context) {
        // Read and write are separate steps, and apply() updates the in-memory value at once while
        // writing to disk in the background.
        saveInt(context, REPOST_COUNT_KEY, getInt(context, REPOST_COUNT_KEY) + 1);
    }

    public static boolean enableAds(Context context) {
        // Stays true from the 5th counted repost onward.
        return getInt(context, REPOST_COUNT_KEY) >= 5;
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    public static void saveCountDown(Context context) {
        saveLong(context, COUNT_DOWN_RATE, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * A stored time of 0, meaning nothing was ever saved, returns false. Otherwise the result is
     * true while less than 604,800,000 ms (7 × 24 × 3600 × 1000, which fits in an int) have
     * passed. For example, a date saved 3 days ago gives true and one saved 8 days ago gives
     * false.
     */
    public static boolean isRated(Context context) {

        long firtDate = getLong(context, COUNT_DOWN_RATE);
        long currentDate = Calendar.getInstance().getTimeInMillis();

        if (firtDate <= 0) {
            return false;
        } else if ((currentDate - firtDate) < (7 * 24 * 3600 * 1000)) {
            // still within seven days of the saved date
            return true;
        } else {
            return false;
        }
    }

    private static void saveLong(Context context, String key, long timeInMillis) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, timeInMillis).apply();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }
}
