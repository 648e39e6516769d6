/*
 * Plain mutable value object for one edit: its type, brush mode, color, the changed pixel cells
 * with their bounding box, a paste offset rectangle and two part indices that default to -1.
 */
package com.dalsabex.pelnedex.editor3d;

import java.util.Collections;
import java.util.List;

public final class EditRecord {
    public EditType type = EditType.STROKE;
    public BrushMode mode = BrushMode.PAINT;
    public int color;
    public List pixels = Collections.emptyList();
    public int minX;
    public int minY;
    /**
     * With min at 0 and max at -1 the box is empty, which is what PixelEditBuffer writes when no
     * pixel was touched.
     */
    public int maxX = -1;
    public int maxY = -1;
    public int offsetX;
    public int offsetY;
    public int offsetWidth;
    public int offsetHeight;
    public boolean applied;
    public boolean merged;
    public int fromPartIndex = -1;
    public int toPartIndex = -1;

    /**
     * Returns false for a null list as well as for an empty one.
     */
    public boolean hasPixels() {
        return this.pixels != null && !this.pixels.isEmpty();
    }

    public enum BrushMode {
        PAINT,
        ERASE,
        FILL,
        PASTE,
        BLUR,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL,
        LIGHTER,
        DARKER,
        HSL_ADJUST
    }

    public enum EditType {
        STROKE,
        PASTE,
        CHANGE_PART,
        CHANGE_LAYER
    }
}
