/*
 * Turns one page's description map into public fields that TutorialFragment reads. Keys are
 * matched case-insensitively against fixed snake_case names, and non-String and unknown keys are
 * ignored. Missing keys leave Java defaults, except the description color (black) and font size
 * (16). If two keys differ only in case, the one iterated later wins. Each value must already have
 * the boxed type its field expects; a mismatch becomes an AssertionError.
 */
package app.tutorial;

import android.graphics.Color;
import android.graphics.Rect;

import java.util.Map;

public class TutorialItem
{
    /**
     * Page 0 is the one whose media starts as soon as the fragment's activity is created.
     */
    public int page;

    public String background;
    public int backgroundHue;
    public Rect contentFramePadding;
    public String contentFrame;
    public boolean isVideo;
    /**
     * Position passed to seekTo in the fragment, so it is in milliseconds; 0 or less plays from
     * the start.
     */
    public int videoStart;

    // Content
    public String content;
    public boolean contentExpanding;
    public int contentWidth;
    public int contentHeight;
    public int contentCount;

    // Description
    public String description;
    public int descriptionHeight;
    public Rect descriptionPadding;
    public int descriptionFontColor = Color.BLACK;
    public int descriptionFontSize = 16;

    public TutorialItem(Map<Object, Object> data)
    {
        // Entries are taken as plain Objects and checked with instanceof before the key is tested.
        for (Object object : data.entrySet())
        {
            if (object instanceof Map.Entry)
            {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;

                if (entry.getKey() instanceof String)
                {
                    try
                    {
                        if (((String) entry.getKey()).toLowerCase().contentEquals("page"))
                        {
                            // Casting Object to int unboxes an Integer; a Long or Double value
                            // throws ClassCastException here.
                            page = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("background"))
                        {
                            background = (String) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("background_hue"))
                        {
                            backgroundHue = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_frame_padding"))
                        {
                            // A fresh Rect starts with every side at 0, so any side missing from
                            // the nested map stays 0.
                            contentFramePadding = new Rect();
                            readRectPadding(contentFramePadding, (Map<?, ?>) entry.getValue());
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_frame"))
                        {
                            contentFrame = (String) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("is_video"))
                        {
                            isVideo = (boolean) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("video_start"))
                        {
                            videoStart = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content"))
                        {
                            content = (String) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_expanding"))
                        {
                            contentExpanding = (boolean) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_width"))
                        {
                            contentWidth = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_height"))
                        {
                            contentHeight = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("content_count"))
                        {
                            contentCount = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("description"))
                        {
                            description = (String) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("description_height"))
                        {
                            descriptionHeight = (int) entry.getValue();
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("description_padding"))
                        {
                            descriptionPadding = new Rect();
                            readRectPadding(descriptionPadding, (Map<?, ?>) entry.getValue());
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("description_font_color"))
                        {
                            // A string color may omit the leading "#", so "FF0000" becomes
                            // "#FF0000". A bad string makes Color.parseColor throw
                            // IllegalArgumentException, which the catch below does not handle. A
                            // non-string value must be an Integer ARGB color.
                            if (entry.getValue() instanceof String)
                            {
                                String colorCode = (String) entry.getValue();
                                if (!colorCode.startsWith("#"))
                                {
                                    colorCode = "#" + colorCode;
                                }
                                descriptionFontColor = Color.parseColor(colorCode);
                            }
                            else
                            {
                                descriptionFontColor = (int) entry.getValue();
                            }
                        }
                        else if (((String) entry.getKey()).toLowerCase().contentEquals("description_font_size"))
                        {
                            descriptionFontSize = (int) entry.getValue();
                        }
                    }
                    catch (ClassCastException e)
                    {
                        e.printStackTrace();
                        // Any wrongly typed value aborts construction with an AssertionError, so
                        // no partly filled item is returned.
                        throw new AssertionError("Object class casting exception");
                    }
                }
            }
        }
    }

    /**
     * Each side is written only if its key is present, and its value must be an Integer. The Rect
     * check makes any other target object a no-op.
     */
    private void readRectPadding(Object object, Map<?, ?> data)
    {
        if (object instanceof Rect)
        {
            if (data.containsKey("left"))
            {
                ((Rect) object).left = (int) data.get("left");
            }
            if (data.containsKey("top"))
            {
                ((Rect) object).top = (int) data.get("top");
            }
            if (data.containsKey("right"))
            {
                ((Rect) object).right = (int) data.get("right");
            }
            if (data.containsKey("bottom"))
            {
                ((Rect) object).bottom = (int) data.get("bottom");
            }
        }
    }
}
