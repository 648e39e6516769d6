package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen density and size of the device.
 */
public class DensityUtil {

    /**
     * Pixels per dp (1.0 at 160 dpi).
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Width and height of the screen in dp.
     */
    public static int[] getScreenSizeDp() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{(int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density)};
    }

    /**
     * Diagonal of the screen in inches.
     */
    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Density and screen size as text, for log lines.
     */
    public static String describe(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return " density " + metrics.density + " (" + metrics.densityDpi + " dpi), " + metrics.widthPixels + "x" + metrics.heightPixels + " px";
    }
}
