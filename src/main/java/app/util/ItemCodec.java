/*
 * Converts a saved item between a string whose fields are joined by ", " and a HashMap keyed PATH,
 * TITLE, TYPE, TIME and SEQ. needsMigration checks a preference flag and calls migrateDatabase
 * whenever that flag is not set.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public abstract class ItemCodec {
    public static void migrateDatabase(Context context) {
        // Nothing to migrate.
    }

    public static HashMap parseItem(String tagString) {
        HashMap item = new HashMap();

        // "a.png, Cool, ALEX" gives PATH a.png, TITLE Cool, TYPE ALEX, an empty TIME and SEQ 0.
        // Fewer than two tokens throws ArrayIndexOutOfBoundsException.
        String[] tokens = tagString.split(", ");

        String uri = tokens[0];
        String tag = tokens[1];
        String skinType = tokens.length < 3 ? "STEVE" : tokens[2];
        String addTime = tokens.length < 4 ? "" : tokens[3];
        String seqText = tokens.length < 5 ? "0" : tokens[4];

        // formatItem writes -1 for a missing SEQ, so reading it back maps it to 0.
        if(seqText != null && seqText.equals("-1")) {
            seqText = "0";
        }

        item.put("PATH", uri);
        item.put("TITLE", tag);
        item.put("TYPE", skinType);
        item.put("TIME", addTime);
        item.put("SEQ", seqText);

        return item;
    }

    /**
     * PATH and TITLE are always written, even when null. TYPE and TIME are written only when
     * non-empty, and SEQ falls back to -1.
     */
    public static String formatItem(HashMap item) {
        return item.get("PATH") +
                ", " +
                item.get("TITLE") +
                ((item.get("TYPE") != null && item.get("TYPE").toString().length() != 0) ? ", " + item.get("TYPE") : "") +
                ((item.get("TIME") != null && item.get("TIME").toString().length() != 0) ? ", " + item.get("TIME") : "") +
                ((item.get("SEQ") != null && item.get("SEQ").toString().length() != 0) ? ", " + item.get("SEQ") : ", -1");
    }

    /**
     * Returns true only when PREF_MIGRATE_TO_DATABASE is unset or false.
     */
    public static boolean needsMigration(Context context) {
        if(context == null) {
            return false;
        }

        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        if(pref.getBoolean("PREF_MIGRATE_TO_DATABASE", false)) {
            return false;
        } else {
            migrateDatabase(context);
            return true;
        }
    }
}
