/*
 * Writes values into SharedPreferences and reads them back. Nested HashMaps are flattened into
 * keys joined by ":", and ArrayLists of Strings are kept as one comma-joined string that later
 * calls merge into. Each edit in the write and remove methods is committed synchronously.
 * Membership and removal on these array strings use substring matching. getValueFromPreference
 * falls back to a stored key that ends with the requested name, so a flattened child can be read
 * by its last segment.
 */
package com.dalsabex.pelnedex.utils;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SPHelper {
    private final String keySeparator = ":";

    /**
     * The start and end markers are empty, so an array is stored as plain "a,b,c" with no
     * brackets.
     */
    private static String arraySeparator = ",";
    private static String arrayStart = "";
    private static String arrayEnd = "";

    @SuppressWarnings({"unchecked", "CommitPrefEdits"})
    public static void putValueToPreference(final SharedPreferences sp, String key, Object object) {
        if (object == null) {
            return;
        }
        if (key.startsWith("device_tokens")) {
            return;
        }

        Logger.W(Logger.getTag(), "KEY " + key + " : " + object + " : " + object.getClass());

        if (object instanceof String) {
            sp.edit().putString(key, object.toString()).commit();
        } else if (object instanceof Double) {
            sp.edit().putFloat(key, (float) ((Double) object).doubleValue()).commit();
            Logger.W(Logger.getTag(), "KEY " + key + " : " + object + " : " + object.getClass() + " :: " + (float) ((Double) object).doubleValue());
        } else if (object instanceof Long) {
            sp.edit().putLong(key, (Long) object).commit();
        } else if (object instanceof Float) {
            sp.edit().putFloat(key, (Float) object).commit();
        } else if (object instanceof Integer) {
            sp.edit().putInt(key, (Integer) object).commit();
        } else if (object instanceof Boolean) {
            sp.edit().putBoolean(key, (Boolean) object).commit();
        } else if (object instanceof HashMap) {
            HashMap<String, Object> memberkeys = (HashMap) object;
            for (String childKey : memberkeys.keySet()) {
                Object childObj = memberkeys.get(childKey);
                putValueToPreference(sp, key + ":" + childKey, childObj);
            }
        } else if (object instanceof ArrayList) {
            // A list is merged into any string already stored under key, and elements that are not
            // Strings are skipped. A new list starts with the empty marker, and each item is added
            // with a separator in front, so ["ab", "cd"] builds ",ab,cd".
            String value = sp.getString(key, null);
            StringBuilder stringBuilder;
            if (value == null) {
                stringBuilder = new StringBuilder(arrayStart);
                ArrayList arrayList = ((ArrayList) object);
                for (Object obj : arrayList) {
                    if (obj instanceof String) {
                        stringBuilder.append(arraySeparator).append(obj);
                    }
                }
            } else {
                stringBuilder = new StringBuilder(value.replace(arrayEnd, ""));
                ArrayList arrayList = ((ArrayList) object);
                for (Object obj : arrayList) {
                    if (obj instanceof String) {
                        // The duplicate check is a substring test on the whole stored text, so an
                        // item that already appears inside it, even as part of a longer item, is
                        // not appended.
                        if (!stringBuilder.toString().contains((String) obj)) {
                            stringBuilder.append(arraySeparator).append(obj);
                        }
                    }
                }
            }
            if (stringBuilder.toString().length() > 2) {
                // Removes the leading separator that a new list starts with, so ",ab,cd" is stored
                // as "ab,cd". A merged string has no leading comma and is stored unchanged.
                String set = stringBuilder.toString().replaceFirst("^" + Pattern.quote(arrayStart + arraySeparator), arrayStart) + arrayEnd;
                sp.edit().putString(key, set).commit();
            }
        }
    }

    /**
     * True only when parentKey holds a String that contains content as a substring, so "ab" is
     * found in "abc,d".
     */
    public static boolean getValueExistFromPreferenceArray(final SharedPreferences sp, final String parentKey, String content) {
        Map member = sp.getAll();
        // Checking the type through getAll first keeps getString from throwing ClassCastException
        // when the key holds a non-String value.
        if (member.containsKey(parentKey) && member.get(parentKey) instanceof String) {
            String stringAll = sp.getString(parentKey, null);
            if (stringAll != null) {
                return stringAll.contains(content);
            }
        }
        return false;
    }

    /**
     * Removing "item," first takes the separator with the item, so "b" removed from "a,b,c" leaves
     * "a,c". replace removes every occurrence, and the string is written back even when nothing
     * matched.
     */
    public static void removeValueFromPreferenceArray(final SharedPreferences sp, final String parentKey, String removeKey) {
        Map member = sp.getAll();
        if (member.containsKey(parentKey) && member.get(parentKey) instanceof String) {
            String stringAll = sp.getString(parentKey, null);
            if (stringAll == null) {
                return;
            }
            if (stringAll.contains(removeKey + arraySeparator)) {
                stringAll = stringAll.replace(removeKey + arraySeparator, "");

            } else if (stringAll.contains(removeKey)) {
                stringAll = stringAll.replace(removeKey, "");
            }
            sp.edit().putString(parentKey, stringAll).commit();
            Logger.W(Logger.getTag(), "REMOVED KEY " + parentKey + " : " + stringAll);
        }
    }

    /**
     * Tries the exact key first, then returns the value of a stored key ending with parentKey, so
     * "id" finds "p:user:id". If several keys match, the map's iteration order decides which value
     * is returned. Values come back as stored, so a saved Double is read as a Float.
     */
    public static Object getValueFromPreference(final SharedPreferences sp, final String parentKey) {
        Map member = sp.getAll();
        if (member.containsKey(parentKey)) {
            return member.get(parentKey);
        } else {
            for (Object key : member.keySet()) {
                if (key instanceof String) {
                    String keyStr = key.toString();
                    if (keyStr.endsWith(parentKey)) {
                        Logger.W(Logger.getTag(), "Return KEY " + parentKey + " : " + member.get(keyStr));
                        return member.get(keyStr);
                    }
                }
            }
        }
        return null;
    }

    /**
     * SharedPreferences keys are Strings, so this removes every entry, committing each removal on
     * its own.
     */
    public static void resetPreference(SharedPreferences sp) {
        List keys = new ArrayList(sp.getAll().keySet());
        for (Object key : keys) {
            if (key instanceof String) {
                sp.edit().remove(key.toString()).commit();
            }
        }
    }

    public static <T> T getPreferenceValue(SharedPreferences sp, String keyPath, Class<T> clazz) {
        Object value = null;
        try {
            return clazz.cast(value);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }
}
