package advrecyclerview.common.utils;

import android.graphics.drawable.Drawable;

/** Drawable helpers for recycled item views. */
public class DrawableUtils {
    private static final int[] EMPTY_STATE = new int[0];

    /** Drops a recycled view's pressed or focused look: its drawable goes back to the empty state. */
    public static void clearState(Drawable drawable) {
        if (drawable != null)
            drawable.setState(EMPTY_STATE);
    }
}
