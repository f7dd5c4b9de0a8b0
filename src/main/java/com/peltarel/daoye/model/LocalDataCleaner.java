package com.peltarel.daoye.model;

import android.content.Context;

import com.peltarel.daoye.Utility.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the names of the five order flag colours; defaults stand until names are saved.
 */
public class LocalDataCleaner {

    private static final String flagNamesKey = "ORDER_FLAG_NAMES_KEY";

    public static final ArrayList<String> DEFAULT_FLAG_NAMES = new ArrayList<String>(
            Arrays.asList("粉色", "黄色", "青色", "绿色", "橙色"));

    public static ArrayList<String> getColorNames(Context context) {
        ArrayList<String> names = AppHelper.getStringList(context, flagNamesKey);
        // Fewer stored names than the five defaults gives a fresh copy of the defaults, so callers
        // cannot change DEFAULT_FLAG_NAMES. Five or more stored names are returned as they are.
        return names.size() < DEFAULT_FLAG_NAMES.size() ? new ArrayList<String>(DEFAULT_FLAG_NAMES) : names;
    }

    public static void saveFlagNames(Context context, ArrayList<String> names) {
        AppHelper.saveStringList(context, flagNamesKey, names);
    }
}
