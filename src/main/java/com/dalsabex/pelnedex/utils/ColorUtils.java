/*
 * Manages a color palette read from the asset colors/colors.json and a list of recent colors
 * stored as JSON under PREF_COLOR_LIST. On first use by any palette getter, the palette is parsed
 * into two static fields: the main colors in file order, and a map from each main color to its sub
 * colors. The recent list is saved as {"COLORS":[...]} of ARGB ints. GetColorRecent seeds it from
 * the main colors when nothing is stored, and AddColorRecent adds new colors at the front with a
 * limit of 20.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorUtils {

    /**
     * Keys are parsed main-color ints (boxed Integer), and values are ArrayLists of their
     * sub-color ints.
     */
    private static HashMap mPaletteMap;
    private static ArrayList mPaletteColors;

    public static boolean ReOrderColorRecent(Context context, ArrayList colors) {
        String json = getJsonString(colors);
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // commit() writes synchronously and its result is ignored, so this always returns true.
        pref.edit().putString("PREF_COLOR_LIST", json).commit();
        return true;
    }


    public static ArrayList GetColorRecent(Context context, boolean keepAlpha) {
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String json = pref.getString("PREF_COLOR_LIST", null);

        if (json != null) {
            //parse json
            ArrayList result = getColorsFromJsonString(json, keepAlpha);
            // An empty stored list, or one that fails to parse, falls back to the defaults without
            // saving them.
            return (result == null || result.size() == 0) ? GetDefaultColorRecent(context) : result;
        } else {
            //first, get default colors -> and save
            ArrayList colors = GetDefaultColorRecent(context);
            json = getJsonString(colors);
            pref.edit().putString("PREF_COLOR_LIST", json).commit();
            return colors;
        }
    }


    private static String AssetJSONFile(String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        // Reads the asset with one read into a buffer sized by available(), then decodes it with
        // the platform default charset.
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();

        return new String(formArray);
    }

    private static HashMap getColorList(Context context) {

        // Both fields are replaced before parsing. After an IO or JSON error they stay non-null
        // and keep any entries parsed so far, so the getters do not parse again.
        mPaletteMap = new HashMap<>();
        mPaletteColors = new ArrayList<>();
        Logger.W(Logger.getTag(), "INIT Palette ");
        try {
            String str = AssetJSONFile("colors/colors.json", context);
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                String mainColor = jsonArray.getJSONObject(i).optString("color");
                JSONArray subColor = jsonArray.getJSONObject(i).optJSONArray("subcolors");
                ArrayList colors = new ArrayList();

                for (int j = 0; j < subColor.length(); j++) {
                    // Color.parseColor takes strings such as "#RRGGBB" and returns the ARGB int
                    // used as the key and list value.
                    colors.add(Color.parseColor(subColor.optString(j)));
                }
                mPaletteMap.put(Color.parseColor(mainColor), colors);
                mPaletteColors.add(Color.parseColor(mainColor));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mPaletteMap;
    }

    public static ArrayList GetDefaultColorRecent(Context context) {
        if (mPaletteColors == null)
            getColorList(context);
        // Returns a new list, so callers can change it without touching the palette.
        ArrayList recent = new ArrayList();
        if (mPaletteColors != null)
            recent.addAll(mPaletteColors);
        return recent;
    }


    public static ArrayList GetPaletteColorMain(Context context) {
        if (mPaletteColors == null) getColorList(context);
        for (Object color : mPaletteColors) {
            Logger.W(Logger.getTag(), "Main Colors : " + color);
        }

        // Returns the shared static list itself, so a caller's changes alter the palette for later
        // callers.
        return mPaletteColors;
    }


    public static ArrayList GetPaletteColorSub(Context context, int mainColor) {
        if (mPaletteMap == null) getColorList(context);
        ArrayList colors = new ArrayList();
        Logger.W(Logger.getTag(), "Selected main color " + mainColor);
        // The int is boxed to Integer for the map lookup. mainColor must be one of the palette's
        // main colors, otherwise get returns null and addAll throws.
        colors.addAll((ArrayList) mPaletteMap.get(mainColor));
        return colors;
    }

    public static boolean AddColorRecent(Context context, int color) {
        ArrayList colors = GetColorRecent(context, true);
        // A color already in the list returns false and is not moved; contains compares boxed
        // Integer values.
        if (colors.contains(color)) return false;

        //append new color
        if (colors.size() >= 20)
            colors.remove(19);
        colors.add(0, color);

        String json = getJsonString(colors);
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_COLOR_LIST", json).commit();
        return true;
    }

    private static String getJsonString(ArrayList<Integer> colors) {
        JSONObject jsonObject = null;
        String jsonString = null;
        try {
            jsonObject = new JSONObject();
            // Wraps the ints in a JSONArray under "COLORS"; on a JSONException null is returned.
            jsonObject.put("COLORS", new JSONArray(colors));
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    private static ArrayList<Integer> getColorsFromJsonString(String json, boolean keepAlpha) {
        ArrayList<Integer> colors = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("COLORS");
            for (int i = 0; i < jsonArray.length(); i++) {
                // keepAlpha keeps the stored values and duplicates as they are. Without it,
                // 0x80FF0000 becomes 0xFFFF0000 and is skipped if already present.
                if (!keepAlpha) {
                    int color = Integer.parseInt(jsonArray.get(i).toString());
                    // force full opacity and drop duplicates
                    if (android.graphics.Color.alpha(color) != 255)
                        color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                    if (!colors.contains(color)) colors.add(color);
                } else {
                    colors.add(Integer.parseInt(jsonArray.get(i).toString()));
                }
            }
        } catch (JSONException e) {
            // On a JSON error the colors parsed so far are returned; GetColorRecent uses the
            // defaults if that list is empty.
            e.printStackTrace();
        }

        return colors;
    }
}
