/*
 * Edits an Android bitmap in place inside a rectangle clipped to the bitmap, in one of three ways:
 * a 4-connected flood fill from a seed, a replacement of every pixel near a match color, or a
 * plain fill. Every pixel write goes through paintPixel, which records the pixel's old and new
 * color in a PixelEditBuffer and skips pixels that already hold the new color, so the buffer holds
 * only real changes. Color nearness is tested per channel against a ColorTolerance, which
 * makeTolerance can build from a single value.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;

/** Utility functions for in-place bitmap edits with per-pixel recording. */
public abstract class BitmapFill {

  /** Per-channel tolerance used when matching pixels of similar colors. */
  public static final class ColorTolerance {
    /**
     * Largest allowed absolute difference per channel, compared inclusively; makeTolerance fills
     * these in the range 0..255 for inputs 0..1.
     */
    public int red;
    public int green;
    public int blue;
    public int alpha;
  }

  /** Color channels use value^2, alpha uses value^1.2, both scaled to 0..255. */
  public static ColorTolerance makeTolerance(float value) {
    ColorTolerance tol = new ColorTolerance();
    // Example: value 0.5 gives 0.25 * 255 = 63.75, rounded to 64 for red, green and blue, while
    // alpha gets 0.5^1.2 ≈ 0.435 * 255 ≈ 111, so alpha is looser at the same setting.
    tol.red = tol.green = tol.blue = Math.round((float) Math.pow(value, 2) * 255f);
    tol.alpha = Math.round((float) Math.pow(value, 1.2) * 255f);
    return tol;
  }

  private static boolean withinTolerance(int color, int target, ColorTolerance tol) {
    // All four channels must be within tolerance; a single channel outside fails the match.
    return Math.abs(Color.red(color) - Color.red(target)) <= tol.red
        && Math.abs(Color.green(color) - Color.green(target)) <= tol.green
        && Math.abs(Color.blue(color) - Color.blue(target)) <= tol.blue
        && Math.abs(Color.alpha(color) - Color.alpha(target)) <= tol.alpha;
  }

  /**
   * Bounds are inclusive, and callers pass the width or height as hi because right and bottom are
   * exclusive edges.
   */
  private static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }

  private static void paintPixel(
      Bitmap bitmap, PixelEditBuffer buffer, int x, int y, int newColor) {
    // The prior color goes into the buffer before the overwrite, so each recorded entry pairs the
    // true old value with the new one.
    int before = bitmap.getPixel(x, y);
    if (before == newColor) {
      return;
    }
    buffer.setPixel(x, y, before, newColor);
    bitmap.setPixel(x, y, newColor);
  }

  /**
   * Paint-bucket: 4-connected flood from the seed pixel, replacing every pixel inside {@code rect}
   * whose color is within {@code tolerance} of the seed color. {@code rect} is [x, y, w, h] in
   * bitmap space; clipped to the bitmap bounds.
   */
  public static void floodFill(
      Bitmap bitmap,
      int[] rect,
      int seedX,
      int seedY,
      int seedColor,
      int replaceColor,
      ColorTolerance tolerance,
      PixelEditBuffer buffer) {
    if (bitmap == null || rect == null || buffer == null) {
      return;
    }
    // Example: rect [-2, 3, 10, 4] on an 8x8 bitmap gives right 8 and bottom 7, then clips left to
    // 0, leaving columns 0..7 and rows 3..6.
    int left = rect[0];
    int top = rect[1];
    int right = rect[0] + rect[2];
    int bottom = rect[1] + rect[3];
    int bw = bitmap.getWidth();
    int bh = bitmap.getHeight();
    left = clamp(left, 0, bw);
    top = clamp(top, 0, bh);
    right = clamp(right, 0, bw);
    bottom = clamp(bottom, 0, bh);
    // The rectangle is empty after clipping.
    if (right <= left || bottom <= top) {
      return;
    }

    if (seedX < left || seedX >= right || seedY < top || seedY >= bottom) {
      return;
    }
    // seedColor comes from the caller, so the seed pixel itself must match it or nothing is
    // filled.
    if (!withinTolerance(bitmap.getPixel(seedX, seedY), seedColor, tolerance)) {
      return;
    }

    int w = right - left;
    int h = bottom - top;
    // Row-major flags relative to the clipped rect; marking a pixel when it is queued lets each
    // pixel enter the queue at most once, so the loop ends even when replaceColor lies within
    // tolerance of seedColor.
    boolean[] visited = new boolean[w * h];
    ArrayDeque<int[]> queue = new ArrayDeque<>();
    queue.add(new int[] {seedX, seedY});
    visited[(seedY - top) * w + (seedX - left)] = true;

    int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    while (!queue.isEmpty()) {
      int[] p = queue.poll();
      int x = p[0];
      int y = p[1];
      if (!withinTolerance(bitmap.getPixel(x, y), seedColor, tolerance)) {
        continue;
      }
      paintPixel(bitmap, buffer, x, y, replaceColor);
      for (int[] d : dirs) {
        int nx = x + d[0];
        int ny = y + d[1];
        if (nx < left || nx >= right || ny < top || ny >= bottom) {
          continue;
        }
        int idx = (ny - top) * w + (nx - left);
        if (visited[idx]) {
          continue;
        }
        visited[idx] = true;
        if (withinTolerance(bitmap.getPixel(nx, ny), seedColor, tolerance)) {
          queue.add(new int[] {nx, ny});
        }
      }
    }
  }

  /** Replace every pixel whose color is within tolerance of matchColor with fillColor. */
  public static void replaceColor(
      Bitmap bitmap,
      int[] rect,
      int matchColor,
      int fillColor,
      ColorTolerance tolerance,
      PixelEditBuffer buffer) {
    if (bitmap == null || rect == null || buffer == null) {
      return;
    }
    int left = rect[0];
    int top = rect[1];
    int right = rect[0] + rect[2];
    int bottom = rect[1] + rect[3];
    int bw = bitmap.getWidth();
    int bh = bitmap.getHeight();
    left = clamp(left, 0, bw);
    top = clamp(top, 0, bh);
    right = clamp(right, 0, bw);
    bottom = clamp(bottom, 0, bh);
    if (right <= left || bottom <= top) {
      return;
    }
    // Unlike floodFill, this scans the whole clipped rect, so matching pixels change whether or
    // not they touch each other.
    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) {
        if (withinTolerance(bitmap.getPixel(x, y), matchColor, tolerance)) {
          paintPixel(bitmap, buffer, x, y, fillColor);
        }
      }
    }
  }

  /** Fill an exact rectangle, clipped to the bitmap bounds. */
  public static void fillRect(Bitmap bitmap, int[] rect, int color, PixelEditBuffer buffer) {
    if (bitmap == null || rect == null || buffer == null) {
      return;
    }
    int left = rect[0];
    int top = rect[1];
    int right = rect[0] + rect[2];
    int bottom = rect[1] + rect[3];
    int bw = bitmap.getWidth();
    int bh = bitmap.getHeight();
    left = clamp(left, 0, bw);
    top = clamp(top, 0, bh);
    right = clamp(right, 0, bw);
    bottom = clamp(bottom, 0, bh);
    if (right <= left || bottom <= top) {
      return;
    }
    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) {
        // No tolerance test here; pixels that already have the color leave no buffer entry.
        paintPixel(bitmap, buffer, x, y, color);
      }
    }
  }
}
