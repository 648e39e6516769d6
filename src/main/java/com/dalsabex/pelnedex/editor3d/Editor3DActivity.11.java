package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import panel.PanelController;
import panel.PanelItem;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import render.SkinRenderer;
import app.util.BitmapUtils;
import java.util.HashMap;

public class Editor3DActivity extends AppCompatActivity {
    private static final String KEY_SHOW_OVERLAY = "PREF_EDITOR_3D_SHOW_PIXEL_GRID";
    private static final String KEY_SHOW_CHECKER = "PREF_EDITOR_3D_CHECKERBOARD";

    private static final String KEY_GRID_OPACITY = "PREF_EDITOR_3D_GRID_OPACITY";

    private static final String KEY_FIRST_LAYER_DIM_ENABLED = "PREF_EDITOR_3D_FIRST_LAYER_DIM_ENABLED";

    private static final String KEY_FIRST_LAYER_DIM_OPACITY = "PREF_EDITOR_3D_FIRST_LAYER_DIM_OPACITY";

    private static final String KEY_FIRST_LAYER_DIM_SEMANTICS_V2 =
            "PREF_EDITOR_3D_FIRST_LAYER_DIM_SEMANTICS_V2";

    private static final float DEFAULT_GRID_OPACITY = 0.2f;

    private static final float DEFAULT_LAYER_DIM_OPACITY = 0.5f;

    /**
     * One color per swatch, indexed by the swatch's child position in colorPalette.
     */
    private static final int[] paletteColors = {-15263977, -13750738, -12237499, -10724260, -9145228, -7631989,
            -6118750, -4605511, -3092272, -1513240, -1};
    private int[] pixels;
    private int previewHue;
    private int previewSaturation;
    private ScaleGestureDetector scaleDetector;
    private int previewBrightness;
    private Dialog dialog;
    private SkinGLSurfaceView glView;
    private SkinRenderer renderer;
    private String pasteSource;
    private Bitmap editedBitmap;
    private boolean previewTouchActive;
    private TextView statusText;
    private EditorPanelState panelState;
    private View toolPanel;
    private LinearLayout colorPalette;
    private boolean awaitingSave;
    private View anchorView;
    private View secondaryView;
    private boolean flatMode;
    private boolean modelLoaded;
    private Context context;
    private Handler handler;
    private int stampSize;
    private float zoomLevel;
    private Bitmap stampBitmap;
    private boolean stampActive;
    private String skinPath;
    private float pinchStartX;
    private String skinName;
    private DrawingView drawingView;
    private float pinchStartY;
    private boolean colorAlphaEnabled;
    private boolean loaded;
    private Editor3DPasteOverlayView pasteOverlay;
    private boolean closed;
    private ImageButton undoButton;
    private DropperOverlayView dropperOverlay;
    private ImageButton redoButton;
    private HashMap bitmapCache;
    private ImageButton toolButton;
    private PanelController panelController;
    private Dialog popupDialog;
    private boolean touchMoved;
    private View selectionToolbar;
    private boolean saving;
    private EditorController editorController;
    private View pasteToolbar;
    private boolean saved;
    private boolean touchStarted;
    private Editor3DPasteScrimView pasteScrim;
    private boolean touchHandled;
    private TextView previewLabel;
    private View previewHeader;
    private View bottomBarView;
    private float dragStartX;
    private Bitmap previewBitmap;
    private float dragStartY;
    private Rect previewRect;
    private Quaternion baseRotation;
    private boolean previewFromPaste;
    private int brightness;
    private boolean previewChanged;
    private boolean rotating;
    private int brushColor = -16777216;
    private int colorAlpha = Color.alpha(-16777216);
    private int mode2 = 0;
    private int brushSize3 = 5;
    private int toolVariant = 0;
    private boolean rotateOnDrag = true;
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    /**
     * Reposts itself every animation frame while a frame view exists and the activity is not
     * finishing; either condition failing stops the loop.
     */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.onFrame(Editor3DActivity.this);
            View view = Editor3DActivity.getFrameView(Editor3DActivity.this);
            if (view != null && !Editor3DActivity.this.isFinishing()) {
                view.postOnAnimation(this);
            }
        }
    };
    private boolean showPixelGrid;
    private float gridOpacity;
    private float firstLayerDimOpacity;
    private boolean firstLayerDimEnabled;
    private boolean showCheckerboard;
    private final Animator.AnimatorListener showAnimatorListener;
    private final Animator.AnimatorListener hideAnimatorListener;

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    /**
     * Joins two successive stroke hits. A null start paints only the end, and a null end paints
     * nothing and returns false. A line is drawn only when both hits share face, layer and part;
     * otherwise just the end region is painted. Returns true if any texel changed.
     */
    private boolean applyPaintLine(SkinRegionMap.SkinRegion from, SkinRegionMap.SkinRegion to) {
        if (from == null) {
            return applyPaint(to);
        }
        boolean painted = false;
        if (to == null) {
            return false;
        }
        if (from.face == to.face && from.layer == to.layer && from.part == to.part) {
            // Bresenham line between the two texels on the same face
            int x = from.texX;
            int y = from.texY;
            int endX = to.texX;
            int endY = to.texY;
            int dx = Math.abs(endX - x);
            int dy = Math.abs(endY - y);
            int stepY = -1;
            int stepX = x < endX ? 1 : -1;
            if (y < endY) {
                stepY = 1;
            }
            // The error term trades x steps against y steps, and both endpoints are painted. From
            // (0,0) to (3,1): dx=3, dy=1, err=2, and the texels painted are (0,0), (1,0), (2,1),
            // (3,1).
            int err = dx - dy;
            while (true) {
                // Every interpolated texel reuses the end hit's screen point, part, face and
                // layer; only texX and texY change along the line.
                if (applyPaint(new SkinRegionMap.SkinRegion(to.hitX, to.hitY, to.part, x, y, to.face, to.layer))) {
                    painted = true;
                }
                // Each pass moves x, y or both one step toward the end, so the loop always reaches
                // the exact end texel and stops.
                if (x == endX && y == endY) {
                    return painted;
                }
                int err2 = err * 2;
                if (err2 > -dy) {
                    err -= dy;
                    x += stepX;
                }
                if (err2 < dx) {
                    err += dx;
                    y += stepY;
                }
            }
        }
        return applyPaint(to);
    }

    private void pickColor(float x, float y) {
        // In flat mode a position with no color does nothing and does not fall back to the 3D
        // pick.
        if (flatMode) {
            Integer color = pickColorAt(x, y);
            if (color != null) {
                selectPanel(color);
                return;
            }
        } else {
            float[] location = mapToViewLocation(x, y);
            if (location != null && renderer != null && editorController.getMap() != null) {
                renderer.pickAt(location[0], location[1], colorAlphaEnabled, new SkinRenderer.PickCallback() {
                    @Override
                    public void onPicked(int hitPart, int hitFace, int hitX, int hitY) {
                        // Resolving and applying the picked color is posted to the activity
                        // handler rather than run inside the renderer callback.
                        Editor3DActivity.getHandler(Editor3DActivity.this).post(new Runnable() {
                            @Override
                            public void run() {
                                Integer picked = Editor3DActivity.resolvePickedColor(Editor3DActivity.this, hitPart,
                                        hitFace, hitX, hitY);
                                if (picked != null) {
                                    Editor3DActivity.applyPickedColor(Editor3DActivity.this, picked);
                                }
                            }
                        });
                    }
                });
                // The picked color arrives later through the callback, not by the time this method
                // returns.
                GLSurfaceView view = glView;
                if (view != null) {
                    view.requestRender();
                }
            }
        }
    }

    /**
     * Uses the editor root if present, then the window's decor view, and null when there is no
     * window.
     */
    private View getContentRoot() {
        View view = findViewById(ResourceIds.editorRoot);
        if (view != null) {
            return view;
        }
        if (getWindow() != null) {
            return getWindow().getDecorView();
        }
        return null;
    }

    // Places the popup below-right aligned with the anchor, kept inside the visible frame.
    private void positionPopup(Dialog dialog, View anchor) {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            int popupWidth = getResources().getDimensionPixelSize(DimenResources.popupWidth);
            int margin = BitmapUtils.dpToPx(8);
            View content = dialog.findViewById(ResourceIds.popupContent);
            if (content != null) {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
                        BitmapUtils.dpToPx(16));
                content.setBackgroundResource(DrawableResources.popupBackground);
                content.setClipToOutline(true);
                // Measured at the exact popup width with unbounded height, so the wrapped height
                // is known before the window is sized.
                content.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, 1073741824),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
            }
            // -2 is WRAP_CONTENT; it stays in effect when there is no content view or it measures
            // zero.
            int popupHeight = -2;
            int measuredHeight;
            if (content != null) {
                measuredHeight = content.getMeasuredHeight();
            } else {
                measuredHeight = -2;
            }
            if (measuredHeight > 0) {
                popupHeight = measuredHeight;
            }
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Clears FLAG_DIM_BEHIND, and dimAmount 0 below keeps the screen behind the popup
            // undarkened.
            window.clearFlags(2);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.0F;
            attributes.width = popupWidth;
            attributes.height = popupHeight;
            // Top-start gravity makes x and y offsets from the top-left corner.
            attributes.gravity = 8388659;
            if (anchor != null && anchor.getVisibility() == 0) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // Aligns the popup's right edge with the anchor's right edge. An anchor at 900
                // with width 60 and a 300px popup gives rawX 660.
                int rawX = location[0] + anchor.getWidth() - popupWidth;
                int rawY = location[1];
                int[] windowPos = new int[2];
                toWindowCoords(rawX, rawY, windowPos);
                int x = windowPos[0];
                int y = windowPos[1];
                int frameWidth = frame.right - frame.left;
                int frameHeight = frame.bottom - frame.top;
                // The right edge is checked before the left, so a popup wider than the frame minus
                // both margins ends up at the left margin.
                if (x + popupWidth > frameWidth - margin) {
                    x = frameWidth - popupWidth - margin;
                }
                if (x < margin) {
                    x = margin;
                }
                // Moved up only when the height is known, and never above the top margin.
                if (popupHeight > 0 && y + popupHeight > frameHeight - margin) {
                    y = Math.max(margin, frameHeight - popupHeight - margin);
                }
                int clampedY = y >= margin ? y : margin;
                attributes.x = x;
                attributes.y = clampedY;
            } else {
                // Top-end gravity: with no visible anchor the popup sits one margin in from the
                // top-right corner.
                attributes.gravity = 8388661;
                attributes.x = margin;
                attributes.y = margin;
            }
            window.setAttributes(attributes);
        }
    }

    private void markRegionMirrored(SkinRegionMap.SkinRegion region) {
        markRegion(region);
        // When awaitingSave is set, the mirrored texel is marked as well.
        if (awaitingSave && region != null) {
            EditorController controller = editorController;
            if (controller != null) {
                SkinRegionMap map = controller.getMap();
                if (map != null) {
                    // The mirror texel is marked only when it lies on a different face, layer or
                    // part; a mirror on the same one is skipped.
                    SkinRegionMap.SkinRegion mirrored = map.mirrorOf(region.texX, region.texY);
                    if (mirrored != null && (mirrored.face != region.face || mirrored.layer != region.layer
                            || mirrored.part != region.part)) {
                        markRegion(mirrored);
                    }
                }
            }
        }
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(context)
                .setTitle(StringResources.alertTitle)
                .setMessage(StringResources.alertMessage)
                .setPositiveButton(StringResources.ok, null)
                .show();
    }

    private void updateSelectedState() {
        View view = anchorView;
        if (view != null) {
            view.setSelected(awaitingSave);
        }
    }

    static Dialog getDialog(Editor3DActivity activity) {
        return activity.dialog;
    }

    static void setTouchHandled(Editor3DActivity activity, boolean handled) {
        activity.touchHandled = handled;
    }

    static void callCommitStroke(Editor3DActivity activity) {
        activity.commitStroke();
    }

    static void callUpdateDropperPosition(Editor3DActivity activity, float x, float y) {
        activity.updateDropperPosition(x, y);
    }

    static void callBindActionButton(Editor3DActivity activity, EditorAction action, TextView view, TextView view1,
            TextView view2, View view3, View view4, ImageView view5, TextView view6, int index) {
        activity.bindActionButton(action, view, view1, view2, view3, view4, view5, view6, index);
    }

    private void pushSymmetryToSession() {
        EditorController controller = editorController;
        if (controller != null) {
            controller.setMirrored(awaitingSave);
        }
    }

    /**
     * Only in flat mode with mode2 6 is a live pending bitmap passed to loadEditedImage. The field
     * is cleared first so it is passed at most once. Otherwise a live bitmap stays pending, and a
     * null or recycled one is dropped.
     */
    private void flushPendingBitmap() {
        Bitmap bitmap = editedBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (flatMode && mode2 == 6) {
                Bitmap b = editedBitmap;
                editedBitmap = null;
                loadEditedImage(b, pasteSource);
            }
            return;
        }
        editedBitmap = null;
    }

    private static String describeView(CubeFaces.CubeFace v) {
        switch (v) {
            case FRONT:
                return "Front View";
            case BACK:
                return "Back View";
            case LEFT:
                return "Left View";
            case RIGHT:
                return "Right View";
            case TOP:
                return "Top View";
            case BOTTOM:
                return "Bottom View";
            // Any other face is described by its enum name followed by " View".
            default:
                return v.name() + " View";
        }
    }

    /**
     * Reads from pixels using the current bitmap width as the row stride. The index is checked
     * separately because pixels may not match that bitmap's size. Fully transparent texels give
     * null.
     */
    private Integer sampleColorAt(int mx, int my) {
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = editorController.getBitmap();
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        if (mx < 0 || my < 0 || mx >= width || my >= bitmap.getHeight()) {
            return null;
        }
        int index = (my * width) + mx;
        if (index < 0 || index >= pixels.length) {
            return null;
        }
        int color = pixels[index];
        int alpha = Color.alpha(color);
        if (alpha == 0) {
            return null;
        }
        // brightness is added to each channel and clamped to 0..255, with alpha kept. Red 250 with
        // +10 gives 255, and red 20 with -30 gives 0.
        return Color.argb(alpha, Math.min(255, Math.max(0, Color.red(color) + brightness)), Math.min(255, Math.max(0, Color.green(color) + brightness)), Math.min(255, Math.max(0, Color.blue(color) + brightness)));
    }

    private void applySwatchStyles() {
        ViewGroup palette = colorPalette;
        if (palette == null || palette.getChildCount() == 0) return;
        int radius = BitmapUtils.dpToPx(6);
        for (int i = 0; i < colorPalette.getChildCount(); i++) {
            View item = colorPalette.getChildAt(i);
            int color = paletteColors[i];
            boolean isLastSwatch = (i == 10);
            GradientDrawable gd = createRoundedBackground(color, radius, isLastSwatch);
            if (i == brushSize3) {
                // The selected swatch gets a 1.5dp outline of at least 1px. At density 2 that is
                // 3px; at density 0.25 it rounds to 0 and becomes 1.
                gd.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density * 1.5f)),
                        Color.parseColor("#1A1A1A"));
            }
            item.setBackground(gd);
        }
        setBrightness(brushSize3);
    }

    private void beginPreview() {
        if (bottomBarView != null) {
            recycleWorkBitmap();
            Editor3DPasteOverlayView overlay;
            boolean fromPaste;
            // A paste with a working bitmap takes priority over the canvas selection.
            if (selectionMode == SelectionMode.PASTE && (overlay = pasteOverlay) != null
                    && overlay.getWorkingBitmap() != null) {
                fromPaste = true;
            } else {
                fromPaste = false;
            }
            previewFromPaste = fromPaste;
            Bitmap workingBitmap;
            if (fromPaste) {
                workingBitmap = pasteOverlay.getWorkingBitmap();
                previewRect = null;
            } else {
                if (!hasSelection() || drawingView == null) {
                    return;
                }
                // The canvas is committed before its bitmap is read, so the preview copy is taken
                // after the commit.
                commitCanvas();
                workingBitmap = drawingView.getCanvasBitmap();
                // Without a selection the whole canvas is adjusted.
                if ((previewRect = drawingView.getSelection()) == null && workingBitmap != null) {
                    previewRect = new Rect(0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());
                }
            }
            if (workingBitmap != null && !workingBitmap.isRecycled()) {
                // Adjustments are previewed on a mutable copy; the source bitmap is not touched
                // here.
                previewBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                previewHue = 0;
                previewSaturation = 0;
                previewBrightness = 0;
                previewChanged = false;
                updatePreviewLabels();
                renderPreview();
                bottomBarView.setVisibility(0);
                bottomBarView.bringToFront();
                if (isCompactLayout()) {
                    View view = toolPanel;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                }
                View selectionBar = selectionToolbar;
                if (selectionBar != null && selectionBar.getVisibility() == 0) {
                    selectionToolbar.setVisibility(4);
                }
                View pasteBar = pasteToolbar;
                if (pasteBar != null) {
                    pasteBar.setVisibility(4);
                    return;
                }
            } else {
                recycleWorkBitmap();
            }
        }
    }

    private void updateSpotlight() {
        if (pasteScrim == null) return;
        RectF hole = new RectF();
        if (mapPasteRectToScreen(hole)) {
            // A negative inset grows the rect outward on every side.
            float pad = -(float) BitmapUtils.dpToPx(2);
            hole.inset(pad, pad);          // small margin around the pasted area
            pasteScrim.setHoleScreenRect(hole);
            return;
        }
        // No on-screen rect for the paste: plain dim without a hole.
        pasteScrim.clearHole();
    }

    static TextView getStatusText(Editor3DActivity activity) {
        return activity.statusText;
    }

    static void setTouchMoved(Editor3DActivity activity, boolean moved) {
        activity.touchMoved = moved;
    }

    static void callHandleBitmapResult(Editor3DActivity activity, BitmapUtils.LoadResult result) {
        activity.handleBitmapResult(result);
    }

    static void callSelectPanelItem(Editor3DActivity activity, PanelItem item, int index) {
        activity.selectPanelItem(item, index);
    }

    static void callUpdateSelection(Editor3DActivity activity, float x, float y) {
        activity.updateSelection(x, y);
    }

    private void rotateCamera(float x, float y) {
        if (renderer != null && baseRotation != null) {
            View view = glView;
            int height = 0;
            int width;
            if (view != null) {
                width = view.getWidth();
            } else {
                width = 0;
            }
            View view1 = glView;
            if (view1 != null) {
                height = view1.getHeight();
            }
            float diagonal = (float) Math.sqrt(width * width + height * height);
            SkinRenderer skinRenderer = renderer;
            // Any part highlight is cleared as soon as the camera is dragged.
            skinRenderer.highlightedPart = -1;
            // A zero-sized view gives a zero diagonal, so the rotation is left unchanged, but a
            // render is still requested.
            if (diagonal > 0.001F) {
                // Drag distance relative to the view diagonal sets the rotation amount.
                float scale = 4.7327F / diagonal;
                // Each move composes the rotation captured at drag start with the whole offset
                // from dragStart, so it replaces the previous move's result instead of stacking on
                // it. The product is normalized before use.
                skinRenderer.setRotation(baseRotation.multiply(
                        Quaternion.fromDrag((x - dragStartX) * scale, (y - dragStartY) * scale)).normalize());
            }
            GLSurfaceView view2 = glView;
            if (view2 != null) {
                view2.requestRender();
            }
            onCameraChanged();
        }
    }

    /**
     * Always returns a new mutable ARGB_8888 copy, even when all shifts are zero. Only pixels
     * inside rect are adjusted, a null rect means the whole bitmap, and fully transparent pixels
     * keep their value.
     */
    private static Bitmap adjustBitmap(Bitmap bitmap, Rect rect, int hueShift, int saturationShift,
            int brightnessShift) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (hueShift != 0 || saturationShift != 0 || brightnessShift != 0) {
            Rect area;
            if (rect == null) {
                area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            } else {
                area = new Rect(rect);
            }
            area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (!area.isEmpty()) {
                int width = area.width();
                int height = area.height();
                int count = width * height;
                int[] areaPixels = new int[count];
                bitmap.getPixels(areaPixels, 0, width, area.left, area.top, width, height);
                // A shift of -100 gives factor 0 and fully desaturates the pixel. A shift of 50
                // gives 1.5, with the result capped at 1.
                float saturationFactor = saturationShift / 100.0F + 1.0F;
                // Brightness is limited to -100..100 before hsvToColor sees it.
                int clampedBrightness = Math.max(-100, Math.min(100, brightnessShift));
                float[] hsv = new float[3];
                for (int i = 0; i < count; i++) {
                    int color = areaPixels[i];
                    int alpha = Color.alpha(color);
                    if (alpha != 0) {
                        colorToHsv(Color.red(color), Color.green(color), Color.blue(color), hsv);
                        // Hue wraps around the circle. 350 + 20 gives 10, and 10 - 30 gives -20,
                        // which the next step turns into 340.
                        float hue = (hsv[0] + hueShift) % 360.0F;
                        hsv[0] = hue;
                        float saturation = 0.0F;
                        if (hue < 0.0F) {
                            hsv[0] = hue + 360.0F;
                        }
                        if (!(saturationFactor <= 0.0F)) {
                            saturation = Math.min(1.0F, hsv[1] * saturationFactor);
                        }
                        hsv[1] = saturation;
                        areaPixels[i] = hsvToColor(alpha, hsv[0], saturation, hsv[2], clampedBrightness);
                    }
                }
                result.setPixels(areaPixels, 0, width, area.left, area.top, width, height);
                return result;
            }
        }
        return result;
    }

    /**
     * Swallows touches while the preview is shown. The down event decides for the whole gesture:
     * one that starts on the bottom bar passes through, any other is consumed until up or cancel.
     * Moves from a gesture begun before the preview appeared are not consumed.
     */
    private boolean consumeTouch(MotionEvent event) {
        if (!isPreviewVisible()) {
            previewTouchActive = false;
            return false;
        }
        int actionMasked = event.getActionMasked();
        if (actionMasked == 0) {
            if (isEventInView(bottomBarView, event)) {
                previewTouchActive = false;
                return false;
            }
            previewTouchActive = true;
            return true;
        }
        if (!previewTouchActive) {
            return false;
        }
        if (actionMasked == 1 || actionMasked == 3) {
            previewTouchActive = false;
        }
        return true;
    }

    /**
     * The fields always end at the defaults; stored values are not read. If any of the six keys
     * exists, all six are removed in one apply.
     */
    private void migrateGridPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("PREF_PELNEDEX", 0);
        showPixelGrid = true;
        gridOpacity = DEFAULT_GRID_OPACITY;
        showCheckerboard = true;
        firstLayerDimEnabled = true;
        firstLayerDimOpacity = DEFAULT_LAYER_DIM_OPACITY;
        if (gridOpacity < 0.0F) {
            gridOpacity = 0.0F;
        } else if (gridOpacity > 1.0F) {
            gridOpacity = 1.0F;
        }
        if (firstLayerDimOpacity < 0.0F) {
            firstLayerDimOpacity = 0.0F;
        } else if (firstLayerDimOpacity > 1.0F) {
            firstLayerDimOpacity = 1.0F;
        }
        if (!sharedPreferences.contains(KEY_SHOW_OVERLAY)
                && !sharedPreferences.contains(KEY_GRID_OPACITY)
                && !sharedPreferences.contains(KEY_SHOW_CHECKER)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_ENABLED)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_OPACITY)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_SEMANTICS_V2)) {
            return;
        }
        sharedPreferences.edit().remove(KEY_SHOW_OVERLAY).remove(KEY_GRID_OPACITY)
                .remove(KEY_SHOW_CHECKER).remove(KEY_FIRST_LAYER_DIM_ENABLED)
                .remove(KEY_FIRST_LAYER_DIM_OPACITY).remove(KEY_FIRST_LAYER_DIM_SEMANTICS_V2)
                .apply();
    }

    private void showValueInputDialog(SeekBar seekBar, TextView valueText, int range) {
        int seekBarId = seekBar.getId();
        int titleRes;
        int messageRes;
        if (seekBarId == ResourceIds.hueSeekBar) {
            titleRes = StringResources.hueTitle;
            messageRes = StringResources.hueMessage;
        } else if (seekBarId == ResourceIds.saturationSeekBar) {
            titleRes = StringResources.saturationTitle;
            messageRes = StringResources.saturationMessage;
        } else {
            titleRes = StringResources.brightnessTitle;
            messageRes = StringResources.brightnessMessage;
        }
        EditText input = new EditText(this.context);
        // Numeric keyboard that allows a sign and a decimal point.
        input.setInputType(12290);
        input.setGravity(17);
        input.setText(valueText.getText());
        input.selectAll();
        FrameLayout layout = new FrameLayout(this.context);
        int padding = BitmapUtils.dpToPx(20);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(input, new FrameLayout.LayoutParams(-1, -2));
        Dialog dialog = new AlertDialog.Builder(this.context).setTitle(titleRes).setMessage(messageRes).setView(layout)
                .setNegativeButton(StringResources.cancel, null)
                .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                Double value = Editor3DActivity.parseNumber(input.getText().toString());
                // Unparsable or out-of-range input shows the error and leaves the seek bar and
                // preview unchanged.
                if (value != null && !(value < -range) && !(value > range)) {
                    int rounded = (int) Math.round(value.doubleValue());
                    // The seek bar is offset by range, so -range..range maps to 0..2*range. With
                    // range 100, an input of -25 sets progress 75, and 12.6 rounds to 13.
                    seekBar.setProgress(range + rounded);
                    if (Editor3DActivity.getPreviewBitmap(Editor3DActivity.this) != null) {
                        Editor3DActivity.applyPreviewAdjustment(Editor3DActivity.this, seekBarId, rounded);
                    }
                    return;
                }
                Editor3DActivity.showInvalidValueError(Editor3DActivity.this);
            }
        }).create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog.
            window.setSoftInputMode(4);
        }
        dialog.show();
        input.requestFocus();
    }

    private void setBrushColor(int color) {
        brushColor = color;
        // Alpha follows the new color only while colorAlphaEnabled; otherwise the previous alpha
        // is kept.
        if (colorAlphaEnabled) {
            colorAlpha = Color.alpha(color);
        }
    }

    static boolean isFirstLayerDimEnabled(Editor3DActivity activity) {
        return activity.firstLayerDimEnabled;
    }

    static void setTouchStarted(Editor3DActivity activity, boolean started) {
        activity.touchStarted = started;
    }

    static void callFinishStroke(Editor3DActivity activity) {
        activity.finishStroke();
    }

    static void callUsePreviousTool(Editor3DActivity activity) {
        activity.usePreviousTool();
    }

    static void callUpdateToolbar(Editor3DActivity activity) {
        activity.updateToolbar();
    }

    /**
     * Rotates only when a renderer exists and rotateOnDrag is set; otherwise the drag moves the
     * flat view.
     */
    private void handleCameraDrag(float x, float y) {
        if (renderer != null && rotateOnDrag) {
            rotateCamera(x, y);
            return;
        }
        dragFlat(x, y);
    }
}
