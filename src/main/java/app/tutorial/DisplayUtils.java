package app.tutorial;

import android.content.res.Resources;

/** Converts the tutorial's dp sizes to pixels. */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    static int dpToPx(int dp)
    {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
