/*
 * Collects the cells changed during one edit in a sparse map keyed by y * width + x, and tracks
 * the bounding box of the touched cells and the paste offsets. An edit runs begin, then setPixel
 * for each cell, then one of three exits. finish or snapshot packages the cells into an
 * EditRecord, and applyToBitmap writes them straight onto a bitmap. Each exit calls reset, so the
 * buffer is empty for the next edit. setSize also resets, because the stored keys depend on the
 * width.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Bitmap;
import android.util.SparseArray;

import app.editor.IntTriple;

import java.util.ArrayList;
import java.util.List;

public final class PixelEditBuffer {
    private EditRecord.EditType type = EditRecord.EditType.STROKE;
    private EditRecord.BrushMode mode = EditRecord.BrushMode.PAINT;
    private int color;
    /**
     * Each value is an IntTriple of (cell index, the value given as preview on the first visit,
     * the latest locked value); applyToBitmap paints the second member.
     */
    private final SparseArray pixels = new SparseArray();
    private boolean dirty;
    private int width;
    private int height;
    /**
     * These sentinels make the first setPixel overwrite all four bounds; dirty tells whether the
     * bounds hold real values.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    public int pasteX;
    public int pasteY;
    public int pasteWidth;
    public int pasteHeight;

    public PixelEditBuffer(int width, int height) {
        this.setSize(width, height);
    }

    private EditRecord buildRecord(boolean clearAfter) {
        // finish passes true, so an empty buffer gives null; snapshot passes false and still gets
        // a record, with empty bounds.
        if (clearAfter && this.pixels.size() == 0) {
            this.reset();
            return null;
        } else {
            EditRecord record = new EditRecord();
            record.type = this.type;
            record.mode = this.mode;
            record.color = this.color;
            // Without any touched pixel the bounds stay empty (max below min).
            record.minX = this.dirty ? this.minX : 0;
            record.minY = this.dirty ? this.minY : 0;
            record.maxX = this.dirty ? this.maxX : -1;
            record.maxY = this.dirty ? this.maxY : -1;
            record.offsetX = this.pasteX;
            record.offsetY = this.pasteY;
            record.offsetWidth = this.pasteWidth;
            record.offsetHeight = this.pasteHeight;
            ArrayList cells = new ArrayList(this.pixels.size());

            // SparseArray.valueAt walks keys in ascending order, so the cells come out row by row
            // from the top left.
            for(int i = 0; i < this.pixels.size(); ++i) {
                cells.add((IntTriple)this.pixels.valueAt(i));
            }

            record.pixels = cells;
            this.reset();
            return record;
        }
    }

    public void begin(EditRecord.EditType type, EditRecord.BrushMode mode, int color) {
        this.type = type;
        this.mode = mode;
        this.color = color;
        this.pixels.clear();
        this.dirty = false;
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        // Starting a new edit drops any cells left over from an edit that was never finished.
        this.pasteX = this.pasteY = this.pasteWidth = this.pasteHeight = 0;
    }

    public void reset() {
        this.pixels.clear();
        // Type and mode survive a reset; only begin changes them.
        this.color = 0;
        this.dirty = false;
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.pasteX = this.pasteY = this.pasteWidth = this.pasteHeight = 0;
    }

    public EditRecord finish() {
        // Returns null for an empty buffer and otherwise the record; the buffer is reset in both
        // cases.
        return this.pixels.size() == 0 ? this.buildRecord(true) : this.buildRecord(true);
    }

    public EditRecord snapshot() {
        return this.buildRecord(false);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean hasPixel(int x, int y) {
        if (x >= 0 && y >= 0) {
            // The x < width test matters because an x past the width would alias a cell in the
            // next row: with width 16, (17, 0) gives index 17, the same as (1, 1).
            int idx = y * this.width + x;
            return x < this.width && y < this.height && this.pixels.get(idx) != null;
        } else {
            return false;
        }
    }

    public void setPixel(int x, int y, int preview, int locked) {
        if (x < 0 || y < 0) {
            return;
        }
        // Same row-major key as in hasPixel; out-of-range coordinates are dropped before the map
        // or the bounds change.
        int idx = this.width * y + x;
        if (x >= this.width || y >= this.height) {
            return;
        }
        IntTriple existing = (IntTriple)this.pixels.get(idx);
        // A repeat visit keeps the preview value from the first visit and updates only the third
        // member, so each cell keeps its earliest preview for the whole edit.
        if (existing == null) {
            this.pixels.put(idx, new IntTriple(idx, preview, locked));
        } else {
            existing.third = locked;
        }

        this.dirty = true;
        if (x < this.minX) {
            this.minX = x;
        }

        if (y < this.minY) {
            this.minY = y;
        }

        if (x > this.maxX) {
            this.maxX = x;
        }

        if (y > this.maxY) {
            this.maxY = y;
        }
    }

    public int getPixelCount() {
        return this.pixels.size();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.reset();
    }

    public boolean applyToBitmap(Bitmap bitmap) {
        // A null bitmap or an empty buffer still resets the buffer and reports false.
        if (bitmap != null && this.pixels.size() != 0) {
            int bmpW = bitmap.getWidth();
            int bmpH = bitmap.getHeight();
            boolean applied = false;

            for(int i = 0; i < this.pixels.size(); ++i) {
                IntTriple cell = (IntTriple)this.pixels.valueAt(i);
                if (cell != null) {
                    // The cell index is mapped onto the bitmap's own width.
                    int gridIdx = cell.first;
                    // With a bitmap width of 64, index 130 gives x 2 and y 2.
                    int x = gridIdx % bmpW;
                    int y = gridIdx / bmpW;
                    // Indices past the bitmap's last row are skipped; the result is true only if
                    // at least one cell was written.
                    if (x >= 0 && y >= 0 && x < bmpW && y < bmpH) {
                        bitmap.setPixel(x, y, cell.second);
                        applied = true;
                    }
                }
            }

            this.reset();
            return applied;
        } else {
            this.reset();
            return false;
        }
    }
}
