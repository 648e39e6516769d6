/*
 * Manages colors for a picker: a recent-colors list kept in the "PREF_PELNEDEX" preferences under
 * "PREF_COLOR_LIST" as JSON {"COLORS":[int,...]}, and palettes read from asset files into static
 * caches. loadPalette fills the main-color list and the map from each main color to its sub-colors
 * the first time getMainColors, getSubColors or logMainColors needs them. When nothing is stored,
 * getRecentColors falls back to the main colors and saves them as the list. getPaletteColumns
 * caches a grid read from a second asset, and the brightness helpers choose an icon or overlay
 * that contrasts with a given color.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dalsabex.pelnedex.DrawableIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract so it is not instantiated; its caches are static and last for the life of the
 * process.
 */
public abstract class ColorPalette {

    /**
     * Maps each main color int, with alpha as parsed, to its list of sub-color ints; it is built
     * together with mainColors.
     */
    private static HashMap subColorMap ;
    private static ArrayList mainColors;
    /**
     * One list of color ints per column of the palette asset, in file order. Once built, it is
     * returned as is and never reloaded.
     */
    private static ArrayList paletteColumns;


    public static boolean addRecentColor(Context context, int color) {
        return addRecentColorLimited(context,color, 20);
    }

    /**
     * Adds color at the front, newest first, unless an identical int is already present; in that
     * case nothing is stored and false is returned. Entries are dropped from the tail until one
     * slot is free, so with maxSize 3, [a,b,c] plus d gives [d,a,b]. A maxSize below 1 means 20,
     * and commit writes synchronously.
     */
    public static boolean addRecentColorLimited(Context context, int color, int maxSize) {
        // forceIntColor true keeps stored values exactly as they are, alpha included, so contains
        // compares exact ints.
        ArrayList colors = getRecentColors(context, true);
        if (colors.contains(color)){
            return false;
        }
        if (maxSize < 1) {
            maxSize = 20;
        }
        while (colors.size() >= maxSize) {
            colors.remove(colors.size() -1);
        }
        colors.add(0, color);
        String colorString = toJson(colors);
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_COLOR_LIST", colorString).commit();
        return true;
    }

    /**
     * Reads the whole asset into one string using the platform default charset.
     */
    private static String readAsset(String asset, Context context) throws IOException {
        InputStream is = context.getAssets().open(asset);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer);
    }

    /**
     * When nothing is stored, the main colors are returned and also saved as the list. A stored
     * list that parses empty returns the main colors without saving them. forceIntColor false
     * makes every color opaque and drops duplicates, as parseColorList does.
     */
    public static ArrayList getRecentColors(Context context, boolean forceIntColor) {
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String colors = pref.getString("PREF_COLOR_LIST", null);

        ArrayList intColors;


        if (colors != null) {
            intColors = parseColorList(colors, forceIntColor);

            if (intColors == null || intColors.size() == 0) {
                intColors = getMainColors(context);
            }
        } else {
            intColors = getMainColors(context);
            String colorString = toJson(intColors);
            pref.edit().putString("PREF_COLOR_LIST", colorString).commit();
        }

        return intColors;
    }


    /**
     * Returns a new list on each call, so callers can change it without touching the cache.
     */
    public static ArrayList getMainColors(Context context) {
        if (mainColors == null) {
            loadPalette(context);
        }

        ArrayList colors = new ArrayList();
        if (mainColors != null) {
            colors.addAll(mainColors);
        }

        return colors;
    }

    /**
     * Logs each main color and returns the cached list itself, not a copy.
     */
    public static ArrayList logMainColors(Context context) {
        if (mainColors == null) {
            loadPalette(context);

        }
        for (Object c :mainColors) {
            DebugLog.logWarning(DebugLog.callerTag(),"Main Colors : " + c );
        }
        return mainColors;
    }

    /**
     * mainColor must equal a map key exactly, alpha included; the result is a copy of that color's
     * sub-colors.
     */
    public static ArrayList getSubColors(Context context, int mainColor) {
        if (subColorMap == null) {
            loadPalette(context);
        }
        ArrayList colors = new ArrayList();
        DebugLog.logWarning(DebugLog.callerTag(),"Selected main color " + mainColor);

        colors.addAll((ArrayList)subColorMap.get(mainColor));

        return  colors;
    }


    /**
     * Resets both caches, then fills them from "colors/colors.json", an array of objects each
     * holding a "color" and a "subcolors" array of color strings. After an IO or JSON error the
     * caches keep whatever was added so far and stay non-null, so the load is not retried.
     */
    private static HashMap loadPalette(Context context) {
        subColorMap =  new HashMap();
        mainColors =  new ArrayList();

        DebugLog.logWarning(DebugLog.callerTag(),"INIT Palette ");

        try {
            String json = readAsset("colors/colors.json", context);
            JSONArray json_array = new JSONArray(json);
            int len = json_array.length();

            for (int i = 0; i < len; i++)
            {
                String mColor = json_array.getJSONObject(i).optString("color");
                JSONArray subColorArray = json_array.getJSONObject(i).optJSONArray("subcolors");
                int subColorLen = subColorArray.length();
                ArrayList subColors =  new ArrayList();

                for (int x=0; x<subColorLen; x++) {
                    subColors.add(Color.parseColor(subColorArray.optString(x)));
                }
                subColorMap.put(Color.parseColor(mColor), subColors );
                mainColors.add(Color.parseColor(mColor));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subColorMap;
    }


    /**
     * Reads the "COLORS" array. With forceIntColor false, each color is given alpha 255
     * (0x80FF0000 becomes 0xFFFF0000) and any color equal to one already added is skipped. With
     * forceIntColor true, values are added as stored. A JSON error returns whatever was parsed so
     * far.
     */
    private static ArrayList parseColorList(String colorList, boolean forceIntColor) {
        ArrayList colors = new ArrayList();
        try {
            JSONObject json = new JSONObject(colorList);
            JSONArray colorArray = json.optJSONArray("COLORS");
            int len = colorArray.length();
            for (int i=0; i<len; i++) {
                if (!forceIntColor) {

                    int color = Integer.parseInt( colorArray.get(i).toString());
                    int alpha255 = (Color.alpha(color) != 255)?Color.argb(255, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)):color;
                    if (!colors.contains(alpha255)) {
                        colors.add(alpha255);
                    }
                } else {
                    colors.add(Integer.parseInt( colorArray.get(i).toString()));
                }

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return colors;
    }

    /**
     * Overwrites the stored list with colors exactly as given, and always returns true.
     */
    public static boolean saveRecentColors(Context context, ArrayList colors) {
        String colorString = toJson(colors);
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        pref.edit().putString("PREF_COLOR_LIST", colorString).commit();
        return true;
    }

    /**
     * A column with no "colors" array still adds an empty list, and empty strings are skipped, so
     * column positions match the asset. The result is cached even when reading fails, so an error
     * leaves an empty or partial list for the rest of the process.
     */
    public static ArrayList getPaletteColumns(Context context){
        if (paletteColumns != null) {
            return paletteColumns;
        }
        paletteColumns = new ArrayList();
        try {
            String json = readAsset("palette-colors.json", context);
            JSONObject colorSets = new JSONObject(json);
            JSONArray columns = colorSets.optJSONArray("columns");
            if (columns == null){
                return paletteColumns;
            }
            for (int col = 0; col < columns.length(); col++){
                JSONObject columnObj = columns.getJSONObject(col);
                JSONArray colorArray = columnObj.optJSONArray("colors");
                ArrayList columnColors = new ArrayList();
                if (colorArray != null){
                    for (int i = 0; i < colorArray.length(); i++){
                        String hex = colorArray.optString(i);
                        if (hex != null && hex.length() > 0){
                            columnColors.add(Color.parseColor(hex));
                        }
                    }
                }
                paletteColumns.add(columnColors);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paletteColumns;
    }

    /**
     * Produces {"COLORS":[...]} in list order, or returns null if building the JSON fails.
     */
    private static String toJson(ArrayList colors) {
        try {
            JSONObject json = new JSONObject();
            json.put("COLORS", new JSONArray(colors));
            return  json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears any color filter so the chosen icon shows in its own colors, then makes the view
     * visible; a null view is ignored.
     */
    public static void applyColorIcon(ImageView iv, int color){
        if (iv == null){
            return;
        }
        iv.setImageResource(iconForColor(color));
        iv.clearColorFilter();
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Compares red, green and blue only, so colors that differ only in alpha count as the same.
     */
    public static boolean isSameColor(int c1, int c2){
        return ( Color.red(c1) == Color.red(c2) &&
                Color.green(c1) == Color.green(c2)&&
                Color.blue(c1) ==  Color.blue(c2));
    }

    /**
     * A color counts as light if it is mostly transparent (alpha under 130), if its weighted
     * luminance is over 0.78, or if it is bright and pale in HSV (value over 0.85 and saturation
     * under 0.3). Example: (230,170,220) has luminance of about 0.76, but its value is about 0.90
     * and its saturation about 0.26, so it counts as light.
     */
    public static boolean isLightColor(int color) {
        int alpha = Color.alpha(color);
        if (alpha < 130) {
            return true;
        }
        float luminance = (0.299f * Color.red(color)
                + 0.587f * Color.green(color)
                + 0.114f * Color.blue(color)) / 255f;
        if (luminance > 0.78f) {
            return true;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2] > 0.85f && hsv[1] < 0.3f;
    }

    public static int iconForColor(int color){
        // Light colors get the dark icon, and dark colors get the light one.
        return isLightColor(color) ? DrawableIds.iconDark : DrawableIds.iconLight;
    }

    /**
     * Colors with an HSV value under 0.6 get white at alpha 230 (about 90%); all others get black
     * at alpha 179 (about 70%).
     */
    public static int getContrastOverlay(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] < 0.6f){
            return Color.argb(230, 255, 255, 255);
        }
        return Color.argb(179, 0, 0, 0);
    }
}
