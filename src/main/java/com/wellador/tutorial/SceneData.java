/*
 * Builds one tutorial page description from a loosely typed map, copying recognised keys into
 * public fields. Keys match case-insensitively, but each value must already have the exact boxed
 * type: an Integer works for an int field, but a Long or Double does not. Fields whose keys are
 * absent keep their defaults. The two padding rectangles stay null unless their key appears.
 */
package com.wellador.tutorial;

import android.graphics.Color;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SceneData {

    public int page;
    public String backgroundUri;
    public int backgroundHue;
    /**
     * Values are in design units, read from a nested map by readRectPadding.
     */
    public Rect contentFramePadding; // Left, Top, Right, Bottom
    public String contentFrameUri;
    public boolean isVideo;
    public boolean isExpanding;
    public int videoStart;   // millis
    public String contentUri;
    public int contentWidth;
    public int contentHeight;
    public int contentCount;
    public String description;
    public int descriptionHeight;
    public Rect descriptionPadding;   // Left, Top, Right, Bottom
    /**
     * Used when the map has no description_font_color key.
     */
    public int descriptionFontColor = Color.BLACK;
    /**
     * Used when the map has no description_font_size key; the fragment applies it as sp.
     */
    public int descriptionFontSize = 16;

    public SceneData(Map map) {
        Set set = map.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Non-string keys are skipped rather than failing.
            if (!(entry.getKey() instanceof String)) continue;;
            try {
                // Each key is lowercased before comparing, so "Page" and "PAGE" both fill page. If
                // a map holds two spellings of one key, the one iterated last wins.
                if (((String) entry.getKey()).toLowerCase().contentEquals("page")) {
                    // The int cast unboxes an Integer; any other type raises ClassCastException,
                    // which the catch below turns into AssertionError. A null value throws
                    // NullPointerException instead, which that catch does not handle.
                    page = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("background")) {
                    backgroundUri = (String) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("background_hue")) {
                    backgroundHue = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_frame_padding")) {
                    // A fresh Rect each time, so sides missing from the nested map stay 0 instead
                    // of keeping older values.
                    contentFramePadding = new Rect();
                    readRectPadding(contentFramePadding, (Map) entry.getValue());
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_frame")) {
                    contentFrameUri = (String) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("is_video")) {
                    isVideo = (boolean) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("video_start")) {
                    videoStart = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content")) {
                    contentUri = (String) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_expanding")) {
                    isExpanding = (boolean) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_width")) {
                    contentWidth = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_height")) {
                    contentHeight = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("content_count")) {
                    contentCount = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("description")) {
                    description = (String) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("description_height")) {
                    descriptionHeight = (int) entry.getValue();
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("description_padding")) {
                    descriptionPadding = new Rect();
                    readRectPadding(descriptionPadding, (Map) entry.getValue());
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("description_font_color")) {
                    // Accepts either a color string, with or without a leading '#', or an int. For
                    // example, "FF0000" becomes "#FF0000" before Color.parseColor. A string that
                    // parseColor rejects throws IllegalArgumentException, which is not caught
                    // here.
                    if (entry.getValue() instanceof String) {
                        String strColor = (String) entry.getValue();
                        if (!strColor.startsWith("#")) {
                            strColor = "#" + strColor;
                        }
                        descriptionFontColor = Color.parseColor(strColor);
                    } else {
                        descriptionFontColor = (int) entry.getValue();
                    }
                } else if (((String) entry.getKey()).toLowerCase().contentEquals("description_font_size")) {
                    descriptionFontSize = (int) entry.getValue();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                throw new AssertionError("Object class casting exception");
            }
        }
    }


    /**
     * Nested keys are matched exactly in lower case, unlike the outer keys. Only Rect targets are
     * filled; any other object is left untouched.
     */
    private void readRectPadding(Object obj, Map map) {
        if (obj instanceof Rect) {
            if (map.containsKey("left"))    ((Rect) obj).left   = (int) map.get("left");
            if (map.containsKey("top"))     ((Rect) obj).top    = (int) map.get("top");
            if (map.containsKey("right"))   ((Rect) obj).right  = (int) map.get("right");
            if (map.containsKey("bottom"))  ((Rect) obj).bottom = (int) map.get("bottom");
        }
    }

}
