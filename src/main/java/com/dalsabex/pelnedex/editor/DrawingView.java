/*
 * Edits a small texel image of one skin face, or the whole skin, by touch, with brush, flood fill,
 * spray, smudge, brighten, erase and colour-pick modes plus selection tools such as noise, mirror,
 * copy and paste. Touch points are floored, clamped and checked against the full-skin mask, then
 * sent by the mode flags to per-pixel writers that change `bitmap` directly or through `canvas`.
 * Undo history is two static parallel lists, bitmap copies and metadata maps, with undoIndex
 * marking the current entry; undo and redo move the index and restoreUndoState copies that entry
 * back into `bitmap`. Most tools need loadCanvasState (or a restored snapshot) to have set
 * `bitmap` first; without it they return early or catch the NullPointerException. saveDrawMemory
 * and loadDrawMemory persist the history bitmaps as Base64 PNG strings in shared preferences,
 * keyed by list position.
 */
package com.dalsabex.pelnedex.editor;

import app.util.DebugLog;
import app.util.BitmapUtils;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.StringResources;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DrawingView extends View {

    /**
     * Picks the flip axis for mirrorSelection; each value maps onto the BitmapUtils flip direction
     * of the same name.
     */
    public enum Orientation {
        VERTICAL,
        HORIZONTAL,
    }

    /**
     * The image being edited. loadCanvasState and restoreUndoState replace it with a fresh mutable
     * copy, so a reference taken earlier through getCanvasBitmap stops seeing later edits.
     */
    private Bitmap bitmap;
    /**
     * Wraps `bitmap` and is rebuilt whenever `bitmap` is replaced; drawing through a canvas made
     * for the old bitmap would change an image that is no longer shown.
     */
    private Canvas canvas;
    private Path path;
    /**
     * Selection in bitmap pixels that limits brighten, noise, copy, mirror and paste; null means
     * the whole image. setSelection keeps it inside the bitmap and at least one pixel wide and
     * tall.
     */
    private Rect selection;
    private Paint brushPaint;
    private Paint bitmapPaint;

    /**
     * Stroke width of brushPaint in pixels, converted from dp by setBrushSize; canvas.drawPoint in
     * paintBrush uses it as the size of each point.
     */
    private float brushSize;
    private float lastBrushSize;
    private int color = 0xFF000000;
    /**
     * Side length, in texels, of the square paintBrush covers per touch point; kept in 1..8.
     */
    private int brushSizeTexels = 1;

    private boolean erase = false;
    /**
     * When true, onTouchEvent returns false at once and the view draws nothing.
     */
    private boolean noEvent = false;
    private boolean brighter = false;
    /**
     * Multiplied by 20 in brightenOriginalPixel, so a step of 1 adds 20 to each colour channel.
     */
    private int brightenStep;

    private ColorPickListener colorPickListener;
    private boolean colorPicking = false;

    private Toast toast;

    /**
     * Row-major ARGB snapshot of `bitmap`, index y * width + x. pixelCache maps each face name to
     * such a snapshot so brightening works from the stored pixels instead of already brightened
     * ones.
     */
    private int[] currentPixels;
    private HashMap pixelCache;

    /**
     * Static, so every DrawingView shares one history, and each constructor replaces both lists
     * with empty ones. The two lists run in parallel: entry i of undoStates describes the bitmap
     * at entry i of undoBitmaps.
     */
    private static ArrayList undoBitmaps;
    private static ArrayList undoStates;
    /**
     * Position of the current snapshot in the history; -1 after clearDrawMemory, and set to the
     * last entry by every successful pushUndoState.
     */
    private int undoIndex = 0;

    /**
     * When false, pasteCopiedBitmap forces partly transparent pixels to full opacity.
     */
    private boolean supportAlpha;

    /**
     * Colour waiting to be applied; onTouchEvent copies it into `color` on the next ACTION_DOWN in
     * brush or fill mode.
     */
    int tempColor;
    private boolean spray;
    private boolean smudge;
    private boolean fill;

    /**
     * Canvas size, position, face, part and outerState are stored with each undo snapshot and
     * restored with it, so undoing can switch back to a different face.
     */
    private int canvasWidth, canvasHeight;

    private int posX, posY;
    private String face;
    private String part;
    private int outerState;
    /**
     * True when part is "SKIN_FULL"; turns on the isOutsideSkin mask for painting and the outline
     * or cut-out in onDraw.
     */
    private boolean fullSkin;

    /**
     * "ALEX" makes getModelVariant return 1, which narrows the arm columns in the mask and outline
     * by one texel per scale unit.
     */
    private String imageType;

    private boolean drawBackground;
    /**
     * When true, getTexelScale returns 2, doubling every mask and outline coordinate.
     */
    private boolean highRes = false;
    /**
     * Together with fullSkin, selects the onDraw path that composes a layer and cuts the face
     * outline out of it.
     */
    private boolean iosStyleFullViewMask = false;
    // 1 = checkered transparency pattern
    private int transparencyMode = 1;
    /**
     * Clamped to 0..1 by setTransparencyPattern and kept when setDrawTransparencyPattern flips the
     * mode.
     */
    private float transparencyAlpha = 0.2f;

    /**
     * Alpha is round(255 * (1 - fullViewUnderlayDim)), set in updateUnderlayPaint.
     */
    private final Paint underlayPaint = new Paint();
    private Bitmap fullViewUnderlay;
    private float fullViewUnderlayDim = 0f;
    /**
     * Built lazily on first use by drawTransparencyPattern and reused afterwards.
     */
    private Paint transparencyPaint;

    /**
     * initialize resets the static undo lists, so creating a second view drops the history built
     * by the first.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Rebuilds undoBitmaps from keys DRAW_MEMORY0 up to DRAW_MEMORY(n-1), where n is the size of
     * undoStates, so loadDrawMemory has to fill undoStates first. Missing keys and strings that
     * decode to null are skipped, which leaves the bitmap list shorter and shifts later bitmaps
     * down one position against their states.
     */
    private void restoreFromPreferences() {
        if (undoStates == null || undoStates.size() == 0) return;

        if (undoBitmaps == null) undoBitmaps = new ArrayList<Bitmap>();
        else undoBitmaps.clear();

        // Same preference file and key prefix as saveDrawMemory writes.
        SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        for (int i = 0; i < undoStates.size(); i++) {
            String image = null;
            String key = "DRAW_MEMORY" + i;

            if (pref.contains(key)) image = pref.getString(key, null);

            if (image != null) {
                Bitmap decoded = decodeBitmap(image);
                if (decoded != null) undoBitmaps.add(decoded);
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "SaveDrawMemory Restore :: 16843240, " + (undoBitmaps == null ? "null" : undoBitmaps.size()));
    }

    /**
     * Adds step to R, G and B, clamps each to 0..255 and keeps alpha; fully transparent pixels are
     * left alone. Example: 0xFF10F0A0 with step 20 gives red 16+20=36, green 240+20 clamped to
     * 255, blue 160+20=180.
     */
    private void brightenPixel(Bitmap bitmap, int x, int y, int step) {
        int pixel = bitmap.getPixel(x, y);
        int alpha = Color.alpha(pixel);
        if (alpha == 0) return;

        final int newRed = Math.min(255, Math.max(0, ((pixel >> 16) & 0xFF) + step));
        final int newGreen = Math.min(255, Math.max(0, ((pixel >> 8) & 0xFF) + step));
        final int newBlue = Math.min(255, Math.max(0, (pixel & 0xFF) + step));

        int newPixel = Color.argb(alpha, newRed, newGreen, newBlue);

        bitmap.setPixel(x, y, newPixel);
    }

    /**
     * Works from the cached snapshot of the current face instead of the live bitmap, so dragging
     * over a pixel several times gives the same result rather than compounding. A step of 0 writes
     * the cached pixel back unchanged, restoring it.
     */
    private void brightenOriginalPixel(Bitmap bitmap, int x, int y, int step) {
        int width = bitmap.getWidth();
        int[] xPixels = getBrighterOriginalPixels();
        if (xPixels == null) return;

        // The snapshot must have the same width and height as the bitmap, because the index is
        // computed with the live bitmap width.
        int pixel = xPixels[y * width + x];
        int alpha = Color.alpha(pixel);
        if (alpha == 0) return;

        if (step == 0) {
            bitmap.setPixel(x, y, pixel);
        } else {
            // Example: step 2 gives 40, so a cached red of 200 becomes 240 and a red of 230 clamps
            // to 255.
            int realStep = 20 * step;

            final int newRed = Math.min(255, Math.max(0, ((pixel >> 16) & 0xFF) + realStep));
            final int newGreen = Math.min(255, Math.max(0, ((pixel >> 8) & 0xFF) + realStep));
            final int newBlue = Math.min(255, Math.max(0, (pixel & 0xFF) + realStep));

            int newPixel = Color.argb(alpha, newRed, newGreen, newBlue);

            bitmap.setPixel(x, y, newPixel);
        }
    }

    private void initialize() {
        brushSize = 1;
        lastBrushSize = 1;
        path = new Path();
        initBrush();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        // Lets getDrawingCache return the rendered view, which onTouchEvent uses to clamp
        // coordinates and to pick colours.
        setDrawingCacheEnabled(true);

        undoBitmaps = new ArrayList<Bitmap>();
        undoStates = new ArrayList<Object>();
    }

    /**
     * Adds one random amount from nextInt(4) - 2, that is -2..1, to all three channels of the
     * pixel, clamped and keeping alpha. It does nothing when the extra tools are off, skips
     * transparent pixels, and ignores the IllegalArgumentException getPixel throws for coordinates
     * outside the bitmap.
     */
    private void smudgePixel(int x, int y, boolean save) {
        if (!AppConfig.extraToolsEnabled) {
            return;
        }

        try {
            final int pixel = bitmap.getPixel(x, y);
            final int alpha = Color.alpha(pixel);
            if (alpha == 0) return;

            final Random generator = new Random();
            int noise = generator.nextInt(4) - 2;

            final int newRed = Math.min(255, Math.max(0, ((pixel >> 16) & 0xFF) + noise));
            final int newGreen = Math.min(255, Math.max(0, ((pixel >> 8) & 0xFF) + noise));
            final int newBlue = Math.min(255, Math.max(0, (pixel & 0xFF) + noise));

            int newPixel = Color.argb(alpha, newRed, newGreen, newBlue);

            bitmap.setPixel(x, y, newPixel);
            invalidate();

            // onTouchEvent passes save false, so a stroke produces one snapshot on ACTION_UP
            // instead of one per pixel.
            if (save) {
                pushUndoState();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    /**
     * Writes a variation of the brush colour, not of the pixel underneath. Random noise from
     * nextInt(10) - 5 lies in -5..4 and is scaled per channel by how far that channel sits from
     * the other two.
     */
    private void sprayPixel(int x, int y, boolean save) {
        if (!AppConfig.extraToolsEnabled) {
            return;
        }

        try {
            int cPixel = color;
            final int alpha = Color.alpha(cPixel);
            if (alpha == 0) return;

            final int cr = (cPixel >> 16) & 0xFF;
            final int cg = (cPixel >> 8) & 0xFF;
            final int cb = (cPixel & 0xFF);

            final Random generator = new Random();
            int noise = generator.nextInt(10) - 5;

            // Each channel's distance is its largest gap to the other two channels; a grey colour
            // such as (128,128,128) gives 0 for all three.
            final int dr = Math.max(Math.abs(cr - cg), Math.abs(cr - cb));
            final int dg = Math.max(Math.abs(cg - cr), Math.abs(cg - cb));
            final int db = Math.max(Math.abs(cb - cr), Math.abs(cb - cg));

            // Example: colour (200,100,50) gives distances 150, 100, 150, so multipliers
            // round(4.12)=4, round(2.75)=3 and 4; with noise 3 the result is (212,109,62).
            final int nr = Math.round(0.02745098f * dr);
            final int ng = Math.round(0.02745098f * dg);
            final int nb = Math.round(0.02745098f * db);

            // A zero multiplier falls back to the raw noise, so grey colours still vary and,
            // because all three channels move equally, stay grey.
            final int rnoise = nr == 0 ? noise : nr * noise;
            final int gnoise = ng == 0 ? noise : ng * noise;
            final int bnoise = nb == 0 ? noise : nb * noise;

            final int newRed = Math.min(255, Math.max(0, ((cPixel >> 16) & 0xFF) + rnoise));
            final int newGreen = Math.min(255, Math.max(0, ((cPixel >> 8) & 0xFF) + gnoise));
            final int newBlue = Math.min(255, Math.max(0, (cPixel & 0xFF) + bnoise));

            int newPixel = Color.argb(alpha, newRed, newGreen, newBlue);

            bitmap.setPixel(x, y, newPixel);
            invalidate();

            if (save) {
                pushUndoState();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    // Scanline flood fill: fills each row left and right, queueing matching pixels above and below
    private void floodFill(Bitmap p_Image , Point p_Point , int p_ReplaceColor , int p_NewColor) {

        // Filling with the colour already there would never finish
        if (p_ReplaceColor == p_NewColor) return;

        // Seed points waiting to be scanned. The same point can be queued more than once, so each
        // one is checked again when it is taken out.
        LinkedList<Point> queue = new LinkedList<Point>();
        queue.add(p_Point);

        while(queue.size() > 0) {
            Point point = queue.poll();

            // Skips points that an earlier row scan already filled.
            if(p_Image.getPixel(point.x, point.y) != p_ReplaceColor) continue;

            // Starts one pixel right of the seed, because the left scan below fills the seed pixel
            // itself.
            Point rightPx = new Point(point.x + 1 , point.y);

            // Fills leftwards while the colour matches exactly (ARGB equality), queueing matching
            // pixels directly above and below. Example: five matching pixels in a row with the
            // seed at x=2 are filled as 2, 1, 0 here and then 3, 4 by the right scan.
            while (point.x >= 0 && p_Image.getPixel(point.x, point.y) == p_ReplaceColor) {
                p_Image.setPixel(point.x, point.y, p_NewColor);
                if (point.y > 0 && p_Image.getPixel(point.x, point.y - 1) == p_ReplaceColor)
                    queue.add(new Point(point.x, point.y - 1));
                if (point.y < p_Image.getHeight() - 1 && p_Image.getPixel(point.x, point.y + 1) == p_ReplaceColor)
                    queue.add(new Point(point.x, point.y + 1));
                point.x--;
            }

            // Mirror of the left scan, going right until the image edge or a pixel that does not
            // match.
            while (rightPx.x < p_Image.getWidth() && p_Image.getPixel(rightPx.x, rightPx.y) == p_ReplaceColor) {
                p_Image.setPixel(rightPx.x, rightPx.y, p_NewColor);
                if (rightPx.y > 0 && p_Image.getPixel(rightPx.x, rightPx.y - 1) == p_ReplaceColor)
                    queue.add(new Point(rightPx.x, rightPx.y - 1));
                if (rightPx.y < p_Image.getHeight() - 1 && p_Image.getPixel(rightPx.x, rightPx.y + 1) == p_ReplaceColor)
                    queue.add(new Point(rightPx.x, rightPx.y + 1));
                rightPx.x++;
            }

        }
    }

    /**
     * Appends an immutable copy of `bitmap` with a metadata map to the history. It returns early
     * when the copy equals the current entry pixel for pixel, keeps at most about 100 entries, and
     * discards redo entries above undoIndex before appending.
     */
    private void pushUndoState() {
        if (bitmap != null && !bitmap.isRecycled()) {
            HashMap state = new HashMap();
            state.put("C_WIDTH", canvasWidth);
            state.put("C_HEIGHT", canvasHeight);
            state.put("POS_X", posX);
            state.put("POS_Y", posY);
            state.put("FACE", face);
            state.put("PART", part);
            state.put("OUTER_STATE", outerState);

            // A copy is stored, so later drawing on `bitmap` does not change the snapshot.
            Bitmap state2 = bitmap.copy(bitmap.getConfig(), false);

            if (undoBitmaps.size() > 0 && undoIndex < undoBitmaps.size() && undoIndex >= 0) {
                Bitmap testBitmap = (Bitmap) undoBitmaps.get(undoIndex);
                // sameAs compares size, config and pixels, so a tap that changed nothing or a
                // repeated push adds no duplicate entry.
                if (testBitmap.sameAs(state2)) {
                    DebugLog.logWarning("UndoRedo", "Same as last memorized..");
                    return;
                }
            }

            // Once there are more than 100 entries the oldest is dropped, and undoIndex is lowered
            // by one so it still points at the same snapshot.
            if (undoBitmaps.size() > 100) {
                undoBitmaps.remove(0);
                undoStates.remove(0);
                undoIndex--;
                DebugLog.logWarning("UndoRedo", "Remove old memory " + undoBitmaps.size());
            }

            // YOU HAVE UNDONE CASE
            if (undoIndex < undoBitmaps.size() - 1) {
                // Example: with 5 entries and undoIndex 2, entries 4 and 3 are removed, then the
                // new snapshot is appended, giving 4 entries with undoIndex 3.
                for (int i = undoBitmaps.size() - 1; i > undoIndex; i--) {
                    undoBitmaps.remove(i);
                    undoStates.remove(i);
                    DebugLog.logWarning("UndoRedo", "Removed idx " + i + " Size " + undoBitmaps.size());
                }
                DebugLog.logWarning("UndoRedo", "Remove tail memory " + undoBitmaps.size());
            }

            try {
                undoBitmaps.add(state2);
                undoStates.add(state);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                for (int i = 0; i < 10; i++) {
                    undoBitmaps.remove(0);
                    undoStates.remove(0);
                }

                undoBitmaps.add(state2);
                undoStates.add(state);
            }

            DebugLog.logWarning("UndoRedo", "Memorized " + undoBitmaps.size() + state);

            // The new snapshot becomes current, so a following redo finds nothing above it.
            undoIndex = undoBitmaps.size() - 1;

        }
    }

    /**
     * Example: a dim of 0.25 gives alpha round(191.25) = 191; a dim of 1 makes the underlay
     * invisible.
     */
    private void updateUnderlayPaint() {
        underlayPaint.setColorFilter(null);
        underlayPaint.setAlpha(Math.round(255f * (1f - fullViewUnderlayDim)));
    }

    /**
     * A face name ending in _2ND is treated like the name without it, so both get the same outline
     * and mask shapes. A null face gives "", which matches no shape, so nothing is masked or
     * outlined.
     */
    private String getFaceName() {
        if (face == null) return "";
        return face.replace("_2ND", "");
    }

    /**
     * Looks up the full face name, including any _2ND suffix, so each such face keeps its own
     * snapshot; returns null before any snapshot was stored.
     */
    private int[] getPixelColor() {
        if (pixelCache == null) return null;
        return (int[]) pixelCache.get(face);
    }

    /**
     * Inverse of encodeBitmap. BitmapFactory returns null when the bytes are not a decodable
     * image, and restoreFromPreferences skips such entries.
     */
    private Bitmap decodeBitmap(String base64) {
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Fills the corner blocks outside the skin with dark grey on top of the bitmap in the plain
     * full-skin view.
     */
    private void drawOutline(Canvas canvas) {
        Paint outlinePaint = new Paint();
        outlinePaint.setAntiAlias(false);
        outlinePaint.setColor(Color.parseColor("#303030"));
        drawFaceOutline(canvas, outlinePaint, getModelVariant(), getTexelScale(), getFaceName());
    }

    /**
     * Only mode 1 draws the checkered pattern; any other mode draws nothing.
     */
    private void drawTransparencyIfEnabled(Canvas canvas, int width, int height) {
        if (transparencyMode != 1) return;
        drawTransparencyPattern(canvas, width, height);
    }

    /**
     * Tiles a 2x2 bitmap of two light greys with REPEAT, so the checker squares are one canvas
     * unit wide; filtering and dithering are off to keep their edges sharp.
     */
    private void drawTransparencyPattern(Canvas canvas, int width, int height) {
        if (transparencyPaint == null) {
            Bitmap testBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            testBitmap.setPixel(0, 0, 0xFFE6E6E6);
            testBitmap.setPixel(1, 1, 0xFFE6E6E6);
            testBitmap.setPixel(0, 1, 0xFFFFFFFF);
            testBitmap.setPixel(1, 0, 0xFFFFFFFF);

            transparencyPaint = new Paint();
            transparencyPaint.setAntiAlias(false);
            transparencyPaint.setFilterBitmap(false);
            transparencyPaint.setDither(false);
            transparencyPaint.setShader(new BitmapShader(testBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        canvas.drawRect(0f, 0f, width, height, transparencyPaint);
    }

    /**
     * PNG is lossless, so decodeBitmap returns the same pixels; the quality argument has no effect
     * for PNG.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();

        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        Log.d("Image Log:", encodedImage);

        return encodedImage;
    }

    /**
     * Draws the corner blocks of a face that lie outside the skin for the current model variant
     * and scale; faces other than the six handled names draw nothing.
     */
    private static void drawFaceOutline(Canvas canvas, Paint paint, int modelVariant, int texelScale, String faceName) {
        if (faceName.contentEquals("FRONT") || faceName.contentEquals("BACK")) {
            // FRONT/BACK example with variant 0 and scale 1: armWidth 4 gives blocks x 0..4 and
            // 12..16, each covering rows 0..8 and 20..32; with variant 1 the x ranges are 0..3 and
            // 11..14.
            int armWidth = (4 - modelVariant) * texelScale;
            int bodyTopY = 8 * texelScale;
            int legTopY = 20 * texelScale;
            int legHeight = 12 * texelScale;
            canvas.drawRect(0, 0, armWidth, bodyTopY, paint);
            canvas.drawRect(armWidth + bodyTopY, 0, armWidth + bodyTopY + armWidth, bodyTopY, paint);
            canvas.drawRect(0, legTopY, armWidth, legTopY + legHeight, paint);
            canvas.drawRect(armWidth + bodyTopY, legTopY, armWidth + bodyTopY + armWidth, legTopY + legHeight, paint);
        } else if (faceName.contentEquals("LEFT") || faceName.contentEquals("RIGHT")) {
            // LEFT/RIGHT example at scale 1: columns 0..2 and 6..8 from row 8 down to row 32.
            int legWidth = 2 * texelScale;
            int legHeight = 24 * texelScale;
            int legTopY = 8 * texelScale;
            int legSpacing = 6 * texelScale;
            canvas.drawRect(0, legTopY, legWidth, legTopY + legHeight, paint);
            canvas.drawRect(legSpacing, legTopY, legWidth + legSpacing, legTopY + legHeight, paint);
        } else if (faceName.contentEquals("TOP") || faceName.contentEquals("BOTTOM")) {
            // TOP/BOTTOM example with variant 0 and scale 1: blocks x 0..4 and 12..16, covering
            // rows 0..2 and rows 6..8.
            int armWidth = (4 - modelVariant) * texelScale;
            int shoulderWidth = 8 * texelScale;
            int bodyLeftX = armWidth + shoulderWidth;
            int underlayHeight = 2 * texelScale;
            int bodyTopY = 6 * texelScale;
            canvas.drawRect(0, 0, armWidth, underlayHeight, paint);
            canvas.drawRect(bodyLeftX, 0, bodyLeftX + armWidth, underlayHeight, paint);
            canvas.drawRect(0, bodyTopY, armWidth, bodyTopY + underlayHeight, paint);
            canvas.drawRect(bodyLeftX, bodyTopY, bodyLeftX + armWidth, bodyTopY + underlayHeight, paint);
        }
    }

    /**
     * Returns 1 only for the image type "ALEX", and 0 for anything else including null.
     */
    private int getModelVariant() {
        if (imageType != null && imageType.contentEquals("ALEX")) {
            return 1;
        }
        return 0;
    }

    private int getTexelScale() {
        if (highRes) return 2;
        return 1;
    }

    /**
     * FILL style with anti-aliasing and filtering off, so drawPoint covers whole pixels without
     * blending soft edges.
     */
    private void initBrush() {
        brushPaint = new Paint();
        brushPaint.setColor(color);
        brushPaint.setAntiAlias(false);
        brushPaint.setFilterBitmap(false);
        brushPaint.setStrokeWidth(brushSize);
        brushPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Copies every pixel of `bitmap` into a new snapshot and stores it under the current face.
     * With no bitmap it takes the drawing cache and keeps it as `bitmap`.
     */
    private void updateColorCache() {
        if (bitmap == null) bitmap = getDrawingCache();
        if (bitmap == null) return;

        currentPixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                try {
                    currentPixels[y * w + x] = bitmap.getPixel(x, y);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        if (pixelCache == null) pixelCache = new HashMap<String, int[]>();
        pixelCache.put(face, currentPixels);
    }

    /**
     * Does nothing when undoIndex is outside the history. Otherwise it makes a mutable copy of the
     * snapshot, so drawing after an undo cannot change the stored entry, and restores the metadata
     * stored with it.
     */
    private void restoreUndoState() {
        if (undoBitmaps != null) {
            if (!(undoIndex >= 0) || !(undoIndex < undoBitmaps.size())) {
                return;
            }

            Bitmap temp = (Bitmap) undoBitmaps.get(undoIndex);
            if (temp != null && !temp.isRecycled()) {
                bitmap = temp.copy(temp.getConfig(), true);

                canvas = new Canvas(bitmap);

                // When the view is hardware accelerated but the new canvas is not, the view is
                // switched to a software layer.
                if (isHardwareAccelerated() && !(canvas.isHardwareAccelerated())) {
                    DebugLog.logWarning(DebugLog.callerTag(), "HARDWARE ACCELERATED");
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                try {
                    canvasWidth = (int) ((HashMap) undoStates.get(undoIndex)).get("C_WIDTH");
                    canvasHeight = (int) ((HashMap) undoStates.get(undoIndex)).get("C_HEIGHT");
                    posX = (int) ((HashMap) undoStates.get(undoIndex)).get("POS_X");
                    posY = (int) ((HashMap) undoStates.get(undoIndex)).get("POS_Y");
                    face = (String) ((HashMap) undoStates.get(undoIndex)).get("FACE");
                    part = (String) ((HashMap) undoStates.get(undoIndex)).get("PART");
                    outerState = (int) ((HashMap) undoStates.get(undoIndex)).get("OUTER_STATE");

                    // A snapshot stored with a null part throws here; the exception is caught
                    // after the earlier fields were already assigned.
                    fullSkin = part.contentEquals("SKIN_FULL");

                    DebugLog.logWarning("UndoRedo", "Invalidate canvas " + canvasWidth + ", " + canvasHeight + ", " + posX + ", " + posY + ", " + face + " :: " + fullSkin);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                invalidate();

                // Refreshes the drawing cache that colour picking and touch clamping read from.
                buildDrawingCache();
            }
        }
    }

    /**
     * Paints a square of brushSizeTexels texels around (x, y), skipping texels outside the bitmap
     * or masked in the full-skin view.
     */
    private void paintBrush(int x, int y) {
        if (bitmap != null && !bitmap.isRecycled()) {

            // For even sizes the extra texel falls right and down. Example: size 4 gives offsets
            // -1..2, size 3 gives -1..1, and size 1 gives only 0.
            int previousStep = brushSizeTexels >= 1 ? Math.min(8, brushSizeTexels) : 1;
            int startPx = -1 * ((previousStep - 1) / 2);
            int endPx = previousStep / 2;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            for (int ny = startPx; ny <= endPx; ny++) {
                for (int nx = startPx; nx <= endPx; nx++) {
                    final int px = x + nx;
                    final int py = y + ny;
                    if (px < 0 || py < 0) continue;
                    if (px >= w || py >= h) continue;
                    if (fullSkin && isOutsideSkin(px, py)) continue;

                    // Erase takes priority over colour: it draws with the CLEAR mode set by
                    // setErase, or writes 0 directly when there is no canvas.
                    if (erase) {
                        if (canvas != null) {
                            canvas.drawPoint(px, py, brushPaint);
                        } else {
                            bitmap.setPixel(px, py, 0);
                        }
                    } else if (Color.alpha(color) != 255) {
                        // NOT FULL ALPHA
                        bitmap.setPixel(px, py, color);
                    } else if (canvas != null) {
                        canvas.drawPoint(px, py, brushPaint);
                    } else {
                        bitmap.setPixel(px, py, color);
                    }
                }
            }
        }
    }

    /**
     * Drawn inside the layer onDraw opens, so CLEAR makes only the layer transparent in the corner
     * blocks, and whatever lies behind the view shows through there.
     */
    private void eraseFaceOutline(Canvas canvas) {
        Paint erasePaint = new Paint();
        erasePaint.setAntiAlias(false);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawFaceOutline(canvas, erasePaint, getModelVariant(), getTexelScale(), getFaceName());
        erasePaint.setXfermode(null);
    }

    /**
     * Moves forward only when a later snapshot exists; returns false at the newest entry or with
     * no history.
     */
    public boolean redo() {
        if (undoBitmaps == null) return false;

        if (undoIndex + 1 < undoBitmaps.size()) {
            undoIndex++;
            DebugLog.logWarning("UndoRedo", "Redo " + undoBitmaps.size() + ", " + undoIndex + ", " + undoStates.get(undoIndex));
            restoreUndoState();
            return true;
        }

        return false;
    }

    public void clearSelection() {
        selection = null;
    }

    /**
     * The order is fixed: states are replaced, the index is set, bitmaps are rebuilt from
     * preferences to match the states, and then the entry at idx is restored. The entries of list
     * should be maps with the keys pushUndoState writes, and idx should be a valid position, since
     * the log line reads that entry.
     */
    public void loadDrawMemory(List list, int idx) {
        if (undoStates == null) {
            undoStates = new ArrayList<Object>();
        } else {
            undoStates.clear();
        }
        undoStates.addAll(list);
        undoIndex = idx;

        restoreFromPreferences();

        DebugLog.logWarning(DebugLog.callerTag(), "MEMORY DBG restore " + (undoStates == null ? "null" : undoStates.size()) + " :: " + undoIndex);
        DebugLog.logWarning(DebugLog.callerTag(), "MEMORY DBG restored " + (undoStates == null ? "null" : undoStates.get(undoIndex)));

        restoreUndoState();
    }

    /**
     * Writes each history bitmap under DRAW_MEMORY0, DRAW_MEMORY1 and so on, committing each one
     * synchronously. Only the bitmaps are stored here; the caller saves the metadata list from
     * getDrawMemory and the index from getDrawMemoryPoint.
     */
    public void saveDrawMemory() {
        if (undoBitmaps == null || undoBitmaps.size() == 0) return;

        Context ctx = getContext();
        SharedPreferences pref = ctx.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        int i = 0;
        for (Object obj : undoBitmaps) {
            Bitmap bitmap = (Bitmap) obj;
            String image = encodeBitmap(bitmap);

            String key = "DRAW_MEMORY" + i;
            pref.edit().putString(key, image).commit();
            i++;
            DebugLog.logWarning(DebugLog.callerTag(), "SaveDrawMemory Save :: " + key + ", " + image);
        }
    }

    /**
     * Copies the given bitmap into a mutable ARGB_8888 image, so the caller's bitmap is never
     * modified, and records where it sits on the skin. part must not be null, since it is compared
     * right away. The method then optionally records an undo entry, caches the pixels for
     * brightening and returns true.
     */
    public boolean loadCanvasState(Bitmap bitmap, int cWidth, int cHeight, int posX, int posY, String face, String part, boolean pushUndo,
                                   boolean outerState, boolean highRes) {
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.canvas = new Canvas(this.bitmap);
        DebugLog.logWarning(DebugLog.callerTag(), "HARDWARE ACCELERATED :: " + canvas.isHardwareAccelerated() + " : " + isHardwareAccelerated());

        if (isHardwareAccelerated() && !(canvas.isHardwareAccelerated())) {
            DebugLog.logWarning(DebugLog.callerTag(), "HARDWARE ACCELERATED");
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.canvasWidth = cWidth;
        this.canvasHeight = cHeight;
        this.posX = posX;
        this.posY = posY;
        this.face = face;
        this.part = part;
        // Stored as 1 or 0 so it fits in the integer metadata of the undo snapshots.
        this.outerState = outerState ? 1 : 0;

        DebugLog.logWarning(DebugLog.callerTag(), "@@@@@@@@@@@@@@@@@@@@@@@@@ @@@@ save.." + this.outerState + " :: " + highRes);

        this.fullSkin = this.part.contentEquals("SKIN_FULL");
        this.highRes = highRes;
        // With the full-view mask the view draws in software; without a full skin the underlay is
        // dropped, because only the full-skin mask path in onDraw draws it.
        if (this.fullSkin && this.iosStyleFullViewMask) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if (!this.fullSkin) {
            this.fullViewUnderlay = null;
        }

        if (pushUndo) pushUndoState();
        updateColorCache();
        return true;
    }

    /**
     * Builds the drawing cache first, so the first pick reads the current rendering.
     */
    public void setColorPicker(boolean picking, ColorPickListener listener) {
        buildDrawingCache();
        colorPicking = picking;
        colorPickListener = listener;
    }

    public void setTransparencyPattern(int mode, float alpha) {
        // Clamps alpha to 0..1 and skips the redraw when nothing changed by more than 0.0001.
        final float safeAlpha = alpha < 0f ? 0f : (alpha > 1f ? 1f : alpha);
        if (transparencyMode == mode && Math.abs(transparencyAlpha - safeAlpha) < 0.0001f) return;
        transparencyMode = mode;
        transparencyAlpha = safeAlpha;
        invalidate();
    }

    /**
     * Stops at index 0, so the first snapshot can never be undone past.
     */
    public boolean undo() {
        if (undoBitmaps != null && undoIndex - 1 >= 0) {
            undoIndex--;
            DebugLog.logWarning("UndoRedo", "Undo " + undoBitmaps.size() + ", " + undoIndex + ", " + undoStates.get(undoIndex));
            restoreUndoState();
            return true;
        }

        return false;
    }

    /**
     * Brightens the live pixels of the selection, or of the whole image, so repeated calls
     * compound, unlike the touch brighten mode; it records one undo entry per call.
     */
    public void brightenSelection(int step) {
        try {
            Bitmap bmp = bitmap;

            int x1 = 0;
            int y1 = 0;
            int x2 = bmp.getWidth();
            int y2 = bmp.getHeight();
            if (this.selection != null) {
                x1 = this.selection.left;
                y1 = this.selection.top;
                x2 = this.selection.right;
                y2 = this.selection.bottom;
            }
            for (int x = x1; x < x2; x++) {
                for (int y = y1; y < y2; y++) {
                    if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) brightenPixel(bmp, x, y, step);
                }
            }

            invalidate();

            pushUndoState();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setBrightenStep(int step) {
        brightenStep = step;
    }

    /**
     * Setting the index to -1 makes the next pushUndoState start a new history at index 0.
     */
    public void clearDrawMemory() {
        if (undoBitmaps != null) undoBitmaps.clear();
        if (undoStates != null) undoStates.clear();
        undoIndex = -1;
    }

    public int[] getBrighterOriginalPixels() {
        return getPixelColor();
    }

    public int getBrushSizeTexels() {
        return brushSizeTexels;
    }

    public Bitmap getCanvasBitmap() {
        return this.bitmap;
    }

    /**
     * Returns a new bitmap of the same size; a freshly created ARGB_8888 bitmap has every pixel
     * fully transparent.
     */
    public Bitmap getCanvasTransparentBitmap() {
        return Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public int getColor() {
        return brushPaint.getColor();
    }

    /**
     * Reads back the file that copySelection writes to the temporary cache folder.
     */
    public Bitmap getCopiedBitmap() {
        return BitmapUtils.loadFromCache(getContext(), "Copied.png", BitmapUtils.StorageFolder.Temp);
    }

    /**
     * Returns the live static list, not a copy, so later snapshots also change what the caller
     * holds.
     */
    public List getDrawMemory() {
        DebugLog.logWarning(DebugLog.callerTag(), "MEMORY DBG save " + (undoStates == null ? "null" : undoStates.size()));
        return undoStates;
    }

    public int getDrawMemoryPoint() {
        DebugLog.logWarning(DebugLog.callerTag(), "MEMORY DBG save point " + undoIndex);
        return undoIndex;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    /**
     * Returns the metadata map of the current snapshot, or null when there is no history.
     */
    public Map getSavedCanvasSize() {
        if (undoStates.size() == 0) return null;
        return (Map) undoStates.get(undoIndex);
    }

    /**
     * Returns null when the selection is empty or reaches outside the bitmap, so callers need no
     * bounds checks of their own.
     */
    public Bitmap getSelectedBitmap() {
        if (selection == null || bitmap == null || bitmap.isRecycled()) return null;

        int x = selection.left;
        int y = selection.top;
        int width = selection.width();
        int height = selection.height();
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > bitmap.getWidth() || y + height > bitmap.getHeight()) {
            return null;
        }

        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * Returns a copy, so callers cannot change the stored selection.
     */
    public Rect getSelection() {
        if (selection == null) return null;
        return new Rect(selection);
    }

    /**
     * Saves the selection, or the whole image without one, as Copied.png in the temporary cache,
     * where pasteCopiedBitmap finds it. A toast still showing from an earlier copy is cancelled
     * first.
     */
    public void copySelection() {
        Bitmap bitmap = this.bitmap;
        if (selection != null) {
            bitmap = getSelectedBitmap();
            if (bitmap == null) return;
        }

        if (bitmap == null || bitmap.isRecycled()) return;
        BitmapUtils.saveToContextCache(getContext(), bitmap, "Copied.png", BitmapUtils.StorageFolder.Temp);

        if (toast != null) toast.cancel();
        toast = Toast.makeText(getContext(), getContext().getString(StringResources.copy_done_message), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Flips the selected pixels, or the whole image, in place and records one undo entry.
     */
    public void mirrorSelection(Orientation orientation) {
        try {
            Bitmap src = bitmap;
            int dstStartX = 0;
            int dstStartY = 0;
            if (selection != null) {
                src = getSelectedBitmap();
                if (src == null) return;

                dstStartX = selection.left;
                dstStartY = selection.top;
            }

            Bitmap mirrored;
            if (orientation == Orientation.VERTICAL) {
                mirrored = BitmapUtils.flipBitmap(src, BitmapUtils.FlipDirection.VERTICAL);
            } else {
                mirrored = BitmapUtils.flipBitmap(src, BitmapUtils.FlipDirection.HORIZONTAL);
            }

            // Clips the copy to the bitmap. Example: a 6-pixel selection at left 10 on a
            // 16-pixel-wide bitmap copies min(6, 16-10) = 6 columns.
            int copyW = Math.min(mirrored.getWidth(), bitmap.getWidth() - dstStartX);
            int copyH = Math.min(mirrored.getHeight(), bitmap.getHeight() - dstStartY);

            for (int i = 0; i < copyW; i++) {
                for (int j = 0; j < copyH; j++) {
                    int color = mirrored.getPixel(i, j);
                    bitmap.setPixel(dstStartX + i, dstStartY + j, color);
                }
            }

            // A new canvas is made so later brush drawing goes through a canvas bound to the
            // edited bitmap.
            canvas = new Canvas(bitmap);
            if (isHardwareAccelerated() && !(canvas.isHardwareAccelerated())) {
                DebugLog.logWarning(DebugLog.callerTag(), "HARDWARE ACCELERATED");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            invalidate();

            pushUndoState();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled()) return;

        // Full-skin mask path: checker pattern, underlay, bitmap and path are drawn into an
        // offscreen layer, then the outline blocks are cleared out of that layer before it is
        // composited.
        if (fullSkin && iosStyleFullViewMask) {
            int viewW = getWidth() > 0 ? getWidth() : bitmap.getWidth();
            int viewH = getHeight() > 0 ? getHeight() : bitmap.getHeight();

            int saveCount = canvas.saveLayer(0f, 0f, viewW, viewH, null);
            drawTransparencyIfEnabled(canvas, viewW, viewH);
            if (fullViewUnderlay != null && !fullViewUnderlay.isRecycled()) {
                canvas.drawBitmap(fullViewUnderlay, 0f, 0f, underlayPaint);
            }
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
            canvas.drawPath(path, brushPaint);
            eraseFaceOutline(canvas);
            canvas.restoreToCount(saveCount);
            return;
        }

        int viewW = getWidth() > 0 ? getWidth() : bitmap.getWidth();
        int viewH = getHeight() > 0 ? getHeight() : bitmap.getHeight();
        // Plain path: the bitmap is drawn without scaling, so one bitmap pixel is one view pixel,
        // which is why touch coordinates are used directly as bitmap coordinates.
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        canvas.drawPath(path, brushPaint);

        if (fullSkin) {
            // The dark outline is drawn over the bitmap here, while the mask path cuts it out
            // instead.
            drawOutline(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Handles one finger only; a second pointer records an undo entry and declines the event.
     * Coordinates are floored and clamped to the drawing cache size, then dispatched by mode in
     * this priority: colour pick, brighten, spray, smudge, and then brush or fill.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pcount = event.getPointerCount();

        DebugLog.logWarning(DebugLog.callerTag(), "Drawing View " + pcount + ", " + noEvent);
        if (noEvent || pcount > 1) {
            if (pcount > 1) {
                pushUndoState();
            }
            return false;
        }

        float x = (float) Math.floor(event.getX());
        float y = (float) Math.floor(event.getY());

        try {
            // With no drawing cache, getDrawingCache() returns null; the NullPointerException is
            // caught and the event declined.
            if (x >= getDrawingCache().getWidth()) x = getDrawingCache().getWidth() - 1;
            if (y >= getDrawingCache().getHeight()) y = getDrawingCache().getHeight() - 1;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        // Touches on masked texels draw nothing, but ACTION_UP still records an undo entry, so a
        // stroke that ends outside the skin is saved.
        if (fullSkin && isOutsideSkin(x, y)) {
            if (!this.colorPicking && event.getAction() == MotionEvent.ACTION_UP) {
                pushUndoState();
            }
            return false;
        }

        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (getContext() != null && getContext() instanceof EditorActivity) {
                        ((EditorActivity) getContext()).markUnsaved();
                    }

                    if (this.colorPicking) {
                        if (colorPickListener != null) {
                            // Reads the rendered view rather than the bitmap, so the picked value
                            // is what is on screen, including any pattern or outline drawn there.
                            int pixel = getDrawingCache().getPixel((int) x, (int) y);
                            int alpha = Color.alpha(pixel);
                            colorPickListener.onColorPicked(pixel, alpha);
                        }
                    } else if (brighter) {
                        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
                            brightenOriginalPixel(bitmap, (int) x, (int) y, brightenStep);
                        }
                    } else if (spray) {
                        sprayPixel((int) x, (int) y, false);
                    } else if (smudge) {
                        smudgePixel((int) x, (int) y, false);
                    } else {
                        // Applies a pending colour chosen elsewhere before painting.
                        if (tempColor != color) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Color temp...." + tempColor + ", " + color);
                            setColor(tempColor);
                        }
                        if (this.fill) {
                            if (x < this.bitmap.getWidth() && y < this.bitmap.getHeight()) {
                                // The colour to replace is the exact ARGB of the touched pixel;
                                // floodFill returns at once if it already equals the brush colour.
                                floodFill(this.bitmap, new Point((int) x, (int) y), this.bitmap.getPixel((int) x, (int) y), this.color);
                            }
                        } else {
                            paintBrush((int) x, (int) y);
                        }

                        if (getContext() instanceof EditorActivity) {
                            ((EditorActivity) getContext()).applySelectedColor();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.colorPicking) {
                        if (colorPickListener != null) {
                            int pixel = getDrawingCache().getPixel((int) x, (int) y);
                            int alpha = Color.alpha(pixel);
                            colorPickListener.onColorPicked(pixel, alpha);
                        }
                    } else if (brighter) {
                        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
                            brightenOriginalPixel(bitmap, (int) x, (int) y, brightenStep);
                        }
                    } else if (spray) {
                        sprayPixel((int) x, (int) y, false);
                    } else if (smudge) {
                        smudgePixel((int) x, (int) y, false);
                    } else {
                        paintBrush((int) x, (int) y);
                    }
                    break;
                // One undo entry per stroke; spray and smudge passed save=false during the stroke.
                // Colour picking records nothing.
                case MotionEvent.ACTION_UP:
                    if (!this.colorPicking) {
                        pushUndoState();
                    }
                    break;
                // Other actions, such as cancel, return false without redrawing.
                default:
                    return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

            if (canvas == null) {
                if (bitmap != null) {
                    canvas = new Canvas(bitmap);
                    if (isHardwareAccelerated() && !(canvas.isHardwareAccelerated())) {
                        DebugLog.logWarning(DebugLog.callerTag(), "HARDWARE ACCELERATED");
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
            if (brushPaint == null) initBrush();
        }

        invalidate();
        return true;
    }

    /**
     * Refreshes the snapshot of the current face each time the mode is toggled, so brighten steps
     * are measured from the image as it was at that moment.
     */
    public void setBrighter(boolean checked) {
        brighter = checked;

        DebugLog.logWarning(DebugLog.callerTag(), "Set brighter " + brighter);

        updateColorCache();
    }

    /**
     * Lets a caller supply the snapshot directly; it is ignored when the array or the current face
     * is null.
     */
    public void setBrighterOriginalPixels(int[] xPixels) {
        if (xPixels == null || face == null) return;
        this.currentPixels = xPixels;
        if (pixelCache == null) pixelCache = new HashMap<String, int[]>();
        pixelCache.put(face, this.currentPixels);
    }

    public void setBrushSize(float pixels) {
        // Converts dp to pixels; at a density of 2.0, a value of 3 gives a width of 6 pixels.
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, getResources().getDisplayMetrics());
        brushPaint.setStrokeWidth(brushSize);
    }

    /**
     * Clamps to 1..8: 0 or a negative value becomes 1, and 12 becomes 8.
     */
    public void setBrushSizeTexels(int brushSize) {
        if (brushSize >= 1) {
            brushSize = Math.min(8, brushSize);
        } else {
            brushSize = 1;
        }

        this.brushSizeTexels = brushSize;
    }

    public void setColor(String newColor) {
        invalidate();
        DebugLog.logWarning(DebugLog.callerTag(), "Set tool set... :::::: " + color + " :: " + newColor);
        // Color.parseColor throws IllegalArgumentException for strings it does not recognise,
        // which leaves the colour unchanged.
        this.color = Color.parseColor(newColor);
        brushPaint.setColor(this.color);
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /**
     * Maps true to mode 1 (checkered) and false to mode 0, keeping the stored alpha.
     */
    public void setDrawTransparencyPattern(boolean enabled) {
        setTransparencyPattern(enabled ? 1 : 0, transparencyAlpha);
    }

    public void setErase(boolean isErase) {
        erase = isErase;

        if (erase) {
            // CLEAR makes canvas.drawPoint set texels to fully transparent instead of painting the
            // colour.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            brushPaint.setXfermode(null);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Set tool real(erase) :: "
                + erase + " :: " + brushPaint.getXfermode() + " :: " + brushPaint.getColor() + " :: " + color
                + " :: " + Color.alpha(color));
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    /**
     * Only drawn in the full-skin mask path of onDraw; null removes it.
     */
    public void setFullViewUnderlay(Bitmap bitmap) {
        fullViewUnderlay = bitmap;
        underlayPaint.setAntiAlias(false);
        underlayPaint.setFilterBitmap(false);
        updateUnderlayPaint();
        invalidate();
    }

    public void setFullViewUnderlayDim(float dim) {
        // Clamps to 0..1 and skips the repaint when the change is below 0.0001.
        final float safeDim = dim < 0f ? 0f : (dim > 1f ? 1f : dim);
        if (Math.abs(fullViewUnderlayDim - safeDim) < 0.0001f) return;
        fullViewUnderlayDim = safeDim;
        updateUnderlayPaint();
        invalidate();
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setIosStyleFullViewMask(boolean enabled) {
        iosStyleFullViewMask = enabled;
        invalidate();
    }

    public void setLastBrushSize(float bsize) {
        lastBrushSize = bsize;
    }

    public void setNoEvent(boolean noEvent) {
        this.noEvent = noEvent;
    }

    /**
     * Normalises swapped corners, clamps the rectangle into the bitmap and keeps it at least one
     * pixel wide and tall. Example on a 16x16 bitmap: Rect(20, 5, 10, -3) becomes (10, 0, 16, 5).
     * Without a bitmap the limits are Integer.MAX_VALUE, so only negative values are clamped.
     */
    public void setSelection(Rect selection) {
        if (selection == null) {
            this.selection = null;
            return;
        }

        int maxW = bitmap != null ? bitmap.getWidth() : Integer.MAX_VALUE;
        int maxH = bitmap != null ? bitmap.getHeight() : Integer.MAX_VALUE;
        if (maxW <= 0 || maxH <= 0) {
            this.selection = null;
            return;
        }

        int left = Math.max(0, Math.min(selection.left, selection.right));
        int top = Math.max(0, Math.min(selection.top, selection.bottom));
        left = Math.min(left, Math.max(0, maxW - 1));
        top = Math.min(top, Math.max(0, maxH - 1));

        int right = Math.max(selection.left, selection.right);
        int bottom = Math.max(selection.top, selection.bottom);
        right = Math.max(left + 1, Math.min(right, maxW));
        bottom = Math.max(top + 1, Math.min(bottom, maxH));

        this.selection = new Rect(left, top, right, bottom);
    }

    public void setSmudge(boolean smudge) {
        // With extra tools off the call is ignored, so the flag keeps its previous value.
        if (!AppConfig.extraToolsEnabled) {
            return;
        }
        this.smudge = smudge;
    }

    public void setSpray(boolean spray) {
        if (!AppConfig.extraToolsEnabled) {
            return;
        }
        this.spray = spray;
    }

    public void setSupportAlpha(boolean supportAlpha) {
        this.supportAlpha = supportAlpha;
    }

    public void setTempColor(int temp) {
        tempColor = temp;
    }

    public boolean isBrighter() {
        return brighter;
    }

    /**
     * Reports whether a texel lies in a masked corner of the current face; coordinates are
     * truncated to ints, and unknown face names are never masked.
     */
    public boolean isOutsideSkin(float x, float y) {
        final int variant = getModelVariant();
        final int scale = getTexelScale();
        final String faceIn = getFaceName();
        final int px = (int) x;
        final int py = (int) y;

        // FRONT/BACK example with variant 0 and scale 1: (2,3) is outside because it is above row
        // 8 left of column 4, (6,3) is inside, and (2,10) is inside because rows 8..19 are the
        // full width.
        if (faceIn.contentEquals("FRONT") || faceIn.contentEquals("BACK")) {
            int armwidth = (4 - variant) * scale;
            int bodyW = 8 * scale;
            int y1 = 8 * scale;
            int y2 = 20 * scale;
            if (py < y1 && (px < armwidth || px >= armwidth + bodyW)) {
                return true;
            }
            if (py >= y2 && (px < armwidth || px >= armwidth + bodyW)) {
                return true;
            }
            return false;
        } else if (faceIn.contentEquals("LEFT") || faceIn.contentEquals("RIGHT")) {
            // LEFT/RIGHT: rows above 8 * scale are never masked; below them only columns 2*scale
            // up to 6*scale are inside.
            int topY = 8 * scale;
            if (py < topY) return false;

            int legW = 2 * scale;
            int rightX = 6 * scale;
            return px < legW || px >= rightX;
        } else if (faceIn.contentEquals("TOP") || faceIn.contentEquals("BOTTOM")) {
            int side = (4 - variant) * scale;
            int center = 8 * scale;
            int top = 2 * scale;
            int rightX = side + center;
            // TOP/BOTTOM: rows 2*scale up to 6*scale are inside at every column; other rows are
            // inside only between side and side + 8*scale.
            if (py >= top && py < 6 * scale) return false;
            return px < side || px >= rightX;
        }

        return false;
    }

    /**
     * Adds one random amount in -3..3 (nextInt(7) - 3) to all three channels of each
     * non-transparent pixel in the selection or the whole image, clamped to 0..255, then records
     * one undo entry. Unlike spray and smudge it does not check AppConfig.extraToolsEnabled.
     */
    public void addNoise() {
        try {
            int startX = 0;
            int startY = 0;
            int endX = bitmap.getWidth();
            int endY = bitmap.getHeight();
            if (this.selection != null) {
                startX = this.selection.left;
                startY = this.selection.top;
                endX = this.selection.right;
                endY = this.selection.bottom;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Noise... " + startX + ", " + startY + " :: " + endX + ", " + endY + " :: " + (this.selection == null));

            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                        final int pixel = bitmap.getPixel(x, y);
                        final int alpha = Color.alpha(pixel);
                        if (alpha == 0) continue;

                        final Random generator = new Random();
                        int noise = generator.nextInt(7) - 3;

                        final int newRed = Math.min(255, Math.max(0, ((pixel >> 16) & 0xFF) + noise));
                        final int newGreen = Math.min(255, Math.max(0, ((pixel >> 8) & 0xFF) + noise));
                        final int newBlue = Math.min(255, Math.max(0, (pixel & 0xFF) + noise));

                        DebugLog.logWarning("Noise", "After RGB " + newRed + ", " + newGreen + ", " + newBlue + " :: " + x + ", " + y + " ::: " + noise);

                        int newPixel = Color.argb(alpha, newRed, newGreen, newBlue);

                        bitmap.setPixel(x, y, newPixel);
                    }
                }
            }

            invalidate();

            pushUndoState();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the copied image at the selection's top-left corner, limited by the copied image, the
     * bitmap and the selection size, and records one undo entry.
     */
    public void pasteCopiedBitmap() {
        try {
            Bitmap copied = getCopiedBitmap();
            if (copied == null || copied.getWidth() == 0 || copied.getHeight() == 0) return;

            Bitmap dst = bitmap;
            int startX = 0;
            int startY = 0;
            int pasteW = 0;
            int pasteH = 0;
            if (this.selection != null) {
                startX = this.selection.left;
                startY = this.selection.top;
                pasteW = this.selection.right - this.selection.left;
                pasteH = this.selection.bottom - this.selection.top;
            }

            int copyWidth = Math.min(copied.getWidth(), Math.min(dst.getWidth(), pasteW));
            int copyHeight = Math.min(copied.getHeight(), Math.min(dst.getHeight(), pasteH));

            for (int x = 0; x < copyWidth; x++) {
                for (int y = 0; y < copyHeight; y++) {
                    int newPixel = copied.getPixel(x, y);
                    // Fully transparent copied pixels are skipped, so the paste overlays the
                    // existing texels instead of clearing them.
                    if (Color.alpha(newPixel) == 0) continue;

                    // Example: with supportAlpha false, 0x80FF0000 is written as 0xFFFF0000.
                    if (!supportAlpha && Color.alpha(newPixel) < 255) {
                        newPixel = Color.argb(255, (newPixel >> 16) & 0xFF, (newPixel >> 8) & 0xFF, newPixel & 0xFF);
                    }

                    bitmap.setPixel(startX + x, startY + y, newPixel);
                }
            }

            invalidate();

            pushUndoState();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the String overload without parsing; tempColor is not changed, so a differing
     * tempColor replaces this colour on the next brush or fill ACTION_DOWN.
     */
    public void setColor(int newColor) {
        invalidate();
        DebugLog.logWarning(DebugLog.callerTag(), "Set tool set...!!!  :::::: " + color + " :: " + newColor);
        this.color = newColor;
        brushPaint.setColor(this.color);
    }

    /**
     * Called on touch down and move in picking mode with the full ARGB pixel and its alpha taken
     * out separately.
     */
    public static interface ColorPickListener {
        void onColorPicked(int color, int alpha);
    }
}
