/*
 * Converts wardrobe item maps to and from one key string of the form "PATH, TITLE[, TYPE][, TIME],
 * SEQ", and gates a backup step on a migration flag in shared preferences. genWardrobeItemFromKey
 * reverses genWardrobeItemKey by splitting on ", " and filling defaults for missing trailing
 * fields.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;

import java.util.HashMap;

public class BackupUtils {
    public static final String backupWardrobeSeperator = "\n";

    public static String genWardrobeItemKey(HashMap<String, Object> item) {
        // Null or empty TYPE and TIME are left out, and a missing SEQ is written as "-1". PATH
        // a.png, TITLE Hat, TYPE ALEX, TIME 12 and no SEQ give "a.png, Hat, ALEX, 12, -1".
        String key =
                item.get("PATH") + ", " +
                        item.get("TITLE") +
                        ((item.get("TYPE") != null && item.get("TYPE").toString().length() != 0) ? ", " + item.get("TYPE") : "") +
                        ((item.get("TIME") != null && item.get("TIME").toString().length() != 0) ? ", " + item.get("TIME") : "") +
                        ((item.get("SEQ") != null && item.get("SEQ").toString().length() != 0) ? ", " + item.get("SEQ") : ", -1");

        return key;
    }

    public static HashMap genWardrobeItemFromKey(String key) {
        HashMap item = new HashMap();

        String[] arr = key.split(", ");

        String path = arr[0];
        String title = arr[1];
        // Defaults for absent parts: TYPE "STEVE", TIME "" and SEQ "0". The key needs at least two
        // parts, otherwise arr[1] throws.
        String type = arr.length < 3 ? "STEVE" : arr[2];
        String time = arr.length < 4 ? "" : arr[3];
        String seq = arr.length < 5 ? "0" : arr[4];
        // Maps the "-1" written for a missing SEQ back to "0".
        if (seq.equals("-1")) seq = "0";

        item.put("PATH", path);
        item.put("TITLE", title);
        item.put("TYPE", type);
        item.put("TIME", time);
        item.put("SEQ", seq);

        return item;
    }

    public static boolean restoreWardrobe(Context context) {
        // Returns false for a null context or once PREF_MIGRATE_TO_DATABASE is true. Otherwise it
        // runs backupWardrobeToFile and returns true.
        if (context == null) return false;
        if (context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getBoolean("PREF_MIGRATE_TO_DATABASE", false))
            return false;
        backupWardrobeToFile(context);
        return true;
    }


    public static void backupWardrobeToFile(Context context) {
    }

    private static String restoreWardrobeFromFile() {
        return "";
    }
}
