package com.dalsabex.pelnedex.editor3d;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import colorpicker.TooltipState;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.editor.RingView;
import tools.ToolItem;
import app.util.BitmapUtils;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;

/**
 * The 3D skin editor screen: a 3D (OpenGL) preview of the skin together with an
 * editing canvas ({@link DrawingView}) for the skin part being edited.
 */
public class Editor3DActivity extends AppCompatActivity {

    private int topInset;
    private FrameLayout bottomBar;
    private boolean dirty;
    private SkinGLSurfaceView glView;
    private SkinRenderer skinRenderer;
    private String pasteSource;
    private View altPanel;
    private View toolbar;
    private ImageButton saveButton;
    private int offsetX;
    private boolean isDirty;
    private int mode;
    /** Set while a texture upload is queued on the GL thread. */
    private boolean pendingRedraw;
    private boolean awaitingSave;
    private int pasteWidth;
    private View colorPanel;
    private int pasteHeight;
    private boolean busy;
    private Runnable pendingAction;
    private Context context;
    private Bitmap cachedBitmap;
    private boolean dragging;
    private String partKey;
    private String currentPart;
    private RelativeLayout checkerboardLayout;
    private float lastTouchX;
    private String imageType;
    private TooltipState activeTooltip;
    private DrawingView drawingView;
    private float lastTouchY;
    private boolean colorAlphaEnabled;
    private TooltipState pendingTooltip;
    private ImageView previewImage;
    private float touchDownX;
    private boolean hasSelection;
    private Editor3DSelectionOverlayView selectionOverlay;
    private float touchDownY;
    private ImageView maskImage;
    private boolean fullSkinMode;
    private boolean hdSkin;
    private RingView colorWheel;
    private Bitmap skinBitmap;
    private EditorController controller;
    private boolean colorPickMode;
    private boolean rotating;
    private boolean colorWheelVisible;
    private View bottomBarView;
    private boolean gestureLocked;
    private int panelWidth;
    private final Runnable refreshRunnable = () -> runRefresh(this);
    private boolean drawing = false;
    private int brushSize = 5;
    private int currentTool = 0;
    private final float[] lastValues = new float[7];
    private int brushStyle;

    /** Size of the editing canvas for a face; doubled for HD skins. */
    private Point computePartSize(String part, String style) {
        Point size = new Point();
        // Only the exact style "ALEX" counts as slim; a null style is treated as wide.
        boolean slim = (style != null) && style.contentEquals("ALEX");
        // Example: an ALEX TOP face is 14x8, and 28x16 for an HD skin. A null part falls back to
        // 16x32.
        if (part != null && (part.contentEquals("TOP") || part.contentEquals("BOTTOM"))) {
            size.x = slim ? 14 : 16;
            size.y = 8;
        } else if (part != null && (part.contentEquals("FRONT") || part.contentEquals("BACK"))) {
            size.x = slim ? 14 : 16;
            size.y = 32;
        } else if (part != null) {
            size.x = 8;
            size.y = 32;
        } else {
            size.x = 16;
            size.y = 32;
        }
        if (hdSkin) {
            size.x *= 2;
            size.y *= 2;
        }
        return size;
    }

    /**
     * Re-uploads the edited skin texture onto the GL thread, so the 3D model
     * reflects the canvas/controller edits. Pulls the latest bitmap from the
     * controller at call time.
     */
    private void uploadSkinBitmap() {
        // Nothing to upload until both the renderer and its GL view exist.
        if (skinRenderer == null || glView == null) return;
        // Don't queue another upload while one is still in flight.
        if (pendingRedraw || !isDirty) return;
        // Prefers the controller's working bitmap; falls back to the last known skin bitmap when
        // there is no controller.
        final Bitmap latest = (controller != null) ? controller.getBitmap() : skinBitmap;
        skinBitmap = latest;
        if (skinBitmap == null) {
            // The flag is cleared even with no bitmap, so a null bitmap is not retried on every
            // call.
            isDirty = false;
            return;
        }
        // Cleared before queueing, so edits made while the upload runs set it again and are caught
        // by the re-check on the main thread.
        isDirty = false;
        pendingRedraw = true;
        // The queued lambda uploads this exact bitmap, even if skinBitmap is reassigned before the
        // GL thread runs it.
        final Bitmap snapshot = skinBitmap;
        glView.queueEvent(() -> {
            getSkinRenderer(Editor3DActivity.this).setAllTextures(snapshot);
            // setAllTextures runs on the GL thread; the flag and any follow-up upload are handled
            // back on the main thread.
            getHandler(Editor3DActivity.this).post(() -> {
                setPendingRedraw(Editor3DActivity.this, false);
                // Edits made during the upload trigger one more upload instead of a render of
                // stale texture data.
                if (hasPendingUpload(Editor3DActivity.this)) {
                    callUploadSkinBitmap(Editor3DActivity.this);
                    return;
                }
                if (getGlView(Editor3DActivity.this) != null) {
                    getGlView(Editor3DActivity.this).requestRender();
                }
            });
        });
        // Renders right away with the current texture; the render requested after the upload shows
        // the new one.
        glView.requestRender();
    }

    /** Sets the {@link RingView} color from the color at x/y, or forwards x/y when not in that mode. */
    private void updateRingColor(float x, float y) {
        if (colorWheel == null) return;
        // While busy, the ring shows the color under x/y, or transparent when no color is found
        // there.
        if (busy) {
            Integer picked = pickColorAt(x, y);
            if (picked != null) colorWheel.setRingColor(picked);
            else colorWheel.setRingColor(Color.TRANSPARENT);
        } else {
            moveColorPicker(x, y);
        }
    }

    /** Re-applies the underlay dimming to the mask image and the canvas. */
    private void updateDimming() {
        // Dimming is applied only while busy.
        if (!busy) return;
        updateCanvas();
        float a = getPendingOffset();
        // A hidden mask image keeps its alpha; only the visible one follows the offset.
        if (maskImage != null && maskImage.getVisibility() == View.VISIBLE) {
            setViewAlpha(maskImage, a);
        }
        if (drawingView != null) drawingView.setFullViewUnderlayDim(a);
    }

    /**
     * Bakes the strokes the user drew on the editing canvas into the working skin
     * {@link EditorController} bitmap, at the part's region, recording every
     * changed pixel. The {@link DrawingView} is 1&nbsp;canvas-pixel
     * &#8596; 1&nbsp;skin-pixel, so every canvas pixel maps straight back to a skin pixel.
     */
    private void commitCanvas() {
        // With no canvas or no skin bitmap, only the backup is released and nothing is recorded.
        if (drawingView == null || controller.getBitmap() == null) {
            recycleBackup();
            return;
        }
        Bitmap drawn = drawingView.getCanvasBitmap();
        if (drawn == null || drawn.isRecycled()
                || cachedBitmap == null || cachedBitmap.isRecycled()) {
            // The canvas or the reference copy is unusable, so any stroke already open is
            // committed without adding pixels.
            recycleBackup();
            if (controller.isStroking()) controller.commitPending();
            return;
        }
        // Opens an action only when no stroke is open, so pixels from an ongoing stroke join one
        // record.
        if (!controller.isStroking()) controller.beginAction(getBrushMode(), getPaintColor());

        boolean changed = false;
        if (fullSkinMode) {
            // The immutable copy holds the old pixels; the mutable copy receives the drawn part,
            // and the two are compared pixel by pixel.
            Bitmap before = controller.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            Bitmap after = before.copy(Bitmap.Config.ARGB_8888, true);
            int w = 0;
            int h = 0;
            // If copyPartPixels returns false, w and h stay 0 and the loop records nothing.
            if (copyPartPixels(after, drawn)) {
                w = after.getWidth();
                h = after.getHeight();
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int newColor = after.getPixel(x, y);
                    int oldColor = before.getPixel(x, y);
                    if (oldColor != newColor) {
                        controller.replacePixel(x, y, oldColor, newColor);
                        replacePixelColor(x, y, newColor);
                        changed = true;
                    }
                }
            }
            if (!before.isRecycled()) before.recycle();
            if (!after.isRecycled()) after.recycle();
        } else {
            // BOTTOM faces are shown flipped vertically, so canvas rows are mirrored back.
            // Example: h = 8, canvas row 0 maps to part row 7.
            boolean flipY = (currentPart != null) && currentPart.contains("BOTTOM");
            // Only the area covered by both the canvas and its reference copy is compared.
            int w = Math.min(drawn.getWidth(), cachedBitmap.getWidth());
            int h = Math.min(drawn.getHeight(), cachedBitmap.getHeight());
            Bitmap skin = controller.getBitmap();
            for (int cy = 0; cy < h; cy++) {
                for (int cx = 0; cx < w; cx++) {
                    int newColor = drawn.getPixel(cx, cy);
                    // A pixel equal to the reference copy was not drawn on and is left alone.
                    if (newColor == cachedBitmap.getPixel(cx, cy)) continue;
                    int sy = flipY ? (h - 1 - cy) : cy;
                    // offsetX and mode are the part's origin in the skin texture.
                    int tx = offsetX + cx;
                    int ty = mode + sy;
                    // Pixels that land outside the skin texture are dropped.
                    if (tx < 0 || ty < 0 || tx >= skin.getWidth() || ty >= skin.getHeight()) continue;
                    int oldColor = skin.getPixel(tx, ty);
                    controller.replacePixel(tx, ty, oldColor, newColor);
                    replacePixelColor(tx, ty, newColor);
                    changed = true;
                }
            }
        }
        // The reference copy is released before committing, on every path past the guards.
        recycleBackup();
        boolean recorded = controller.commitPending();
        // When nothing changed and nothing was recorded, the skin is not marked dirty.
        if (!changed && !recorded) return;
        skinBitmap = controller.getBitmap();
        dirty = true;
        // Selected pixels are copied only while both awaitingSave and busy are set.
        if (awaitingSave && busy) copySelectionPixels();
    }

    /**
     * Region of the skin texture behind one drawn part face.
     *
     * @param part  the {@code SKIN_*} part being edited.
     * @param face  the {@code FRONT/BACK/LEFT/RIGHT/TOP/BOTTOM} face being drawn.
     * @param style {@code "ALEX"} for slim arms.
     * @return {x, y, width, height} in skin-texture pixels (doubled for HD skins),
     *         or {@code null} if that face has no region on this part.
     */
    private int[] getSkinRegion(String part, String face, String style) {
        // Both part and face must be non-null; contentEquals is called on them directly.
        boolean slim = style != null && style.contentEquals("ALEX");
        // Slim arms are 3 pixels wide, so slim regions on the right side start one pixel further
        // left.
        int arm = slim ? 3 : 4; // limb front width

        int[] region = null;
        if (face.contentEquals("TOP") || face.contentEquals("BOTTOM")) {
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{arm, 0, 8, 8};
            else if (part.contentEquals("SKIN_ARM_R")) region = new int[]{0, 2, arm, 4};
            else if (part.contentEquals("SKIN_ARM_L")) region = new int[]{12 - (slim ? 1 : 0), 2, arm, 4};
            else if (face.contentEquals("BOTTOM") && part.contentEquals("SKIN_LEG_R")) region = new int[]{arm, 2, 4, 4};
            else if (face.contentEquals("BOTTOM") && part.contentEquals("SKIN_LEG_L")) region = new int[]{8 - (slim ? 1 : 0), 2, 4, 4};
            else return null;
        } else if (face.contentEquals("FRONT") || face.contentEquals("BACK")) {
            // FRONT/BACK on a part not listed here leaves region null.
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{arm, 0, 8, 8};
            else if (part.contentEquals("SKIN_BODY")) region = new int[]{arm, 8, 8, 12};
            else if (part.contentEquals("SKIN_ARM_L")) {
                region = face.contentEquals("BACK") ? new int[]{0, 8, arm, 12} : new int[]{12 - (slim ? 1 : 0), 8, arm, 12};
            } else if (part.contentEquals("SKIN_ARM_R")) {
                region = face.contentEquals("BACK") ? new int[]{12 - (slim ? 1 : 0), 8, arm, 12} : new int[]{0, 8, arm, 12};
            } else if (part.contentEquals("SKIN_LEG_L")) {
                region = face.contentEquals("BACK") ? new int[]{arm, 20, 4, 12} : new int[]{8 - (slim ? 1 : 0), 20, 4, 12};
            } else if (part.contentEquals("SKIN_LEG_R")) {
                region = face.contentEquals("BACK") ? new int[]{8 - (slim ? 1 : 0), 20, 4, 12} : new int[]{arm, 20, 4, 12};
            }
        } else if (face.contentEquals("LEFT") || face.contentEquals("RIGHT")) {
            // side faces this part doesn't own
            if ((face.contentEquals("LEFT") && (part.contentEquals("SKIN_BODY") || part.contentEquals("SKIN_ARM_R") || part.contentEquals("SKIN_LEG_R")))
                    || (face.contentEquals("RIGHT") && (part.contentEquals("SKIN_BODY") || part.contentEquals("SKIN_ARM_L") || part.contentEquals("SKIN_LEG_L")))) {
                return null;
            }
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{0, 0, 8, 8};
            else if (part.startsWith("SKIN_ARM")) region = new int[]{2, 8, 4, 12};
            else if (part.startsWith("SKIN_LEG")) region = new int[]{2, 20, 4, 12};
        } else {
            return null;
        }
        // All four values are doubled for HD. Example: {4, 8, 8, 12} becomes {8, 16, 16, 24}.
        if (region != null && hdSkin) {
            for (int i = 0; i < region.length; i++) {
                region[i] *= 2;
            }
        }
        return region;
    }

    private WindowInsetsCompat applyInsets(View toolbarView, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets
                .getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        topInset = insets.top;
        ViewGroup.LayoutParams params = toolbarView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // Layout params are updated only when they support margins.
            margins.topMargin = insets.top;
            toolbarView.setLayoutParams(margins);
        }
        if (Application.isTabletLandscape(context)) {
            applyTopInset(insets.top);
        }
        // The insets are returned unchanged, so child views still receive them.
        return windowInsets;
    }

    private void refreshBottomPanel() {
        layoutFooter(bottomBar != null && bottomBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Reflects the currently selected {@link #brushStyle} variant on screen — swaps
     * in that variant&rsquo;s icon, shows its label on tablets and applies it to the
     * 3D model.
     */
    private void updateSkinInfo() {
        android.widget.ImageView icon = (android.widget.ImageView) findViewById(ResourceIds.variant_icon);
        if (icon != null) {
            icon.setImageResource(getPartIcon(brushStyle));
        }

        // The label is shown on tablets only.
        TextView label = (TextView) findViewById(ResourceIds.variant_label);
        // The variant label is shown on tablets only and hidden elsewhere.
        if (label != null) {
            if (Application.isTablet(context)) {
                label.setVisibility(View.VISIBLE);
                label.setText(getPartTitle());
            } else {
                label.setVisibility(View.GONE);
            }
        }

        // The 3D model is redrawn only when a renderer exists.
        if (skinRenderer != null) {
            skinRenderer.setSkinIndex(brushStyle);
            GLSurfaceView view = glView;
            if (view != null) view.requestRender();
        }
    }

    /**
     * Pastes the bitmap onto the editing canvas at the given rect, commits it to the
     * skin and selects the pasted area.
     */
    private void pasteBitmap(Bitmap source, Rect dest) {
        // A null source is never recycled here; the paste state is reset on every failure path.
        if (source == null || dest == null || drawingView == null) {
            resetPaste();
            return;
        }
        if (!canPaste()) {
            if (!source.isRecycled()) source.recycle();
            resetPaste();
            return;
        }

        Bitmap canvasBitmap = drawingView.getCanvasBitmap();
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            if (!source.isRecycled()) source.recycle();
            resetPaste();
            return;
        }

        // The undo snapshot is taken before the canvas changes.
        pushUndoSnapshot(EditRecord.BrushMode.PASTE);
        boolean needAlphaNotice = false;
        boolean keepAlpha = colorAlphaEnabled;
        // The copy is clipped to the canvas. Example: a canvas 16 wide, dest.left 12 and a source
        // 8 wide give maxW 4. Math.max(0, ...) keeps the value at 0 when dest starts past the
        // edge.
        int maxW = Math.min(source.getWidth(), Math.max(0, canvasBitmap.getWidth() - dest.left));
        int maxH = Math.min(source.getHeight(), Math.max(0, canvasBitmap.getHeight() - dest.top));
        for (int y = 0; y < maxH; y++) {
            for (int x = 0; x < maxW; x++) {
                int color = source.getPixel(x, y);
                // Fully transparent source pixels are skipped, so a paste never clears canvas
                // pixels.
                if (Color.alpha(color) == 0) continue;
                // With alpha disabled, partly transparent pixels become opaque with the same RGB,
                // and the user is told about it afterwards.
                if (!keepAlpha && Color.alpha(color) < 255) {
                    color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                    needAlphaNotice = true;
                }
                int px = dest.left + x;
                int py = dest.top + y;
                // Still needed for a negative dest.left or dest.top, which the maxW/maxH clip does
                // not cover.
                if (px >= 0 && py >= 0 && px < canvasBitmap.getWidth() && py < canvasBitmap.getHeight()) {
                    canvasBitmap.setPixel(px, py, color);
                }
            }
        }
        drawingView.invalidate();
        // The pasted pixels go through the normal canvas commit, so they are recorded like drawn
        // strokes.
        commitCanvas();
        scheduleUpdate();

        if (!source.isRecycled()) source.recycle();
        // The selection is at least 1x1 even when nothing was copied.
        Rect selectRect = new Rect(dest.left, dest.top,
                dest.left + Math.max(1, maxW),
                dest.top + Math.max(1, maxH));
        // Read before resetPaste(). A source description takes priority over the alpha notice,
        // which takes priority over the generic message.
        String description = pasteSource;
        resetPaste();
        if (selectionOverlay != null) {
            selectionOverlay.setSelection(selectRect);
            setSelectionRect(selectRect);
        }
        updateOverlaySizes(false);
        if (description != null) {
            showMessage(description);
        } else if (needAlphaNotice) {
            Toast.makeText(context, StringResources.paste_alpha_removed, Toast.LENGTH_LONG).show();
        } else {
            showMessageResource(StringResources.pasted);
        }
    }

    /** Places the bottom bar as a floating, centered panel above the toolbar. */
    private void layoutBottomBar() {
        // Runs only when the bottom bar view exists and the paste menu is present.
        if (bottomBarView == null || !hasPasteMenu()) return;
        ViewGroup.LayoutParams lp = bottomBarView.getLayoutParams();
        // A width of 0 or less keeps the width already in the layout params.
        int desired = measurePanelWidth();
        int bottomMargin = getToolbarHeight();
        // Only FrameLayout and CoordinatorLayout parents are placed; other layout params are left
        // as they are, though the background, elevation and padding are still set.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
            if (desired > 0) frame.width = desired;
            frame.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The bottom margin equals the toolbar height, which keeps the panel above the
            // toolbar.
            frame.bottomMargin = bottomMargin;
            bottomBarView.setLayoutParams(frame);
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinator = (CoordinatorLayout.LayoutParams) lp;
            if (desired > 0) coordinator.width = desired;
            coordinator.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            coordinator.bottomMargin = bottomMargin;
            bottomBarView.setLayoutParams(coordinator);
        }
        bottomBarView.setBackgroundResource(DrawableResources.bottom_bar_background);
        bottomBarView.setElevation(BitmapUtils.dpToPx(14));
        bottomBarView.setPadding(bottomBarView.getPaddingLeft(), bottomBarView.getPaddingTop(),
                bottomBarView.getPaddingRight(), BitmapUtils.dpToPx(12));
    }

    private void updateUnderlayPreview() {
        if (drawingView == null) return;
        // The underlay is shown only when alpha is enabled and drawing is on; otherwise both
        // underlays are cleared.
        if (!colorAlphaEnabled || !drawing) {
            if (maskImage != null) {
                maskImage.setVisibility(View.GONE);
                maskImage.setImageBitmap(null);
            }
            drawingView.setFullViewUnderlay(null);
            return;
        }
        Bitmap skinBitmap = controller.getBitmap() != null ? controller.getBitmap() : this.skinBitmap;
        // pasteWidth must be positive to size the scaled mask.
        if (skinBitmap == null || pasteWidth <= 0) {
            if (maskImage != null) maskImage.setVisibility(View.GONE);
            drawingView.setFullViewUnderlay(null);
            return;
        }
        try {
            Bitmap source;
            if (fullSkinMode) {
                source = composeFacePart(skinBitmap, currentPart, imageType, false);
            } else {
                // In part mode the region comes from cached UVs; with no region, the underlay is
                // hidden.
                int[] region = getCachedUvs(partKey, currentPart, false);
                if (region == null) {
                    if (maskImage != null) maskImage.setVisibility(View.GONE);
                    drawingView.setFullViewUnderlay(null);
                    return;
                }
                source = Bitmap.createBitmap(skinBitmap, region[0], region[1], region[2], region[3]);
                // BOTTOM is flipped so the underlay lines up with the mirrored rows used in
                // commitCanvas.
                if (currentPart != null && currentPart.contains("BOTTOM")) {
                    source = BitmapUtils.flipBitmap(
                            source,
                            BitmapUtils.FlipDirection.VERTICAL
                    );
                }
            }
            if (source == null) {
                if (maskImage != null) maskImage.setVisibility(View.GONE);
                drawingView.setFullViewUnderlay(null);
                return;
            }
            // Full-skin mode draws the underlay inside the DrawingView and hides the separate mask
            // image.
            if (fullSkinMode) {
                if (maskImage != null) {
                    maskImage.setVisibility(View.GONE);
                    maskImage.setImageBitmap(null);
                }
                drawingView.setFullViewUnderlay(source);
                drawingView.setFullViewUnderlayDim(getPendingOffset());
                return;
            }
            drawingView.setFullViewUnderlay(null);
            drawingView.setFullViewUnderlayDim(0f);
            // Scale is truncated to a whole number and is at least 1. Example: scale 2.7 and
            // pasteWidth 16 give a mask 32 wide, with nearest-neighbour sampling.
            int scale = (int) drawingView.getScaleX();
            if (scale < 1) scale = 1;
            Bitmap scaled = Bitmap.createScaledBitmap(source, pasteWidth * scale, pasteHeight * scale, false);
            if (maskImage != null) {
                maskImage.setImageBitmap(scaled);
                maskImage.setVisibility(View.VISIBLE);
                setViewAlpha(maskImage, getPendingOffset());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (maskImage != null) maskImage.setVisibility(View.GONE);
            drawingView.setFullViewUnderlay(null);
        }
    }

    private static void setTopMargin(View v, int topMargin) {
        if (v == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Layout params are set only on a real change, avoiding a needless relayout.
        if (lp.topMargin != topMargin) {
            lp.topMargin = topMargin;
            v.setLayoutParams(lp);
        }
    }

    private void layoutFooter(boolean panelVisible) {
        // Applies to tablets in portrait only; phones and landscape tablets keep their layout.
        if (altPanel == null || !Application.isTablet(context) || Application.isTabletLandscape(context)) return;
        ViewGroup.LayoutParams lp = altPanel.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
        int margin = getResources().getDimensionPixelSize(DimenResources.panel_margin);
        if (panelVisible) {
            // panelWidth of 0 means sizes are not yet computed.
            if (panelWidth == 0) computeSizes();
            int side = getResources().getDimensionPixelSize(DimenResources.side_panel_width);
            frame.gravity = Gravity.START | Gravity.BOTTOM;
            // Starts the footer right after the side panel, the extra panel and one margin.
            frame.leftMargin = side + panelWidth + margin;
            frame.rightMargin = 0;
        } else {
            frame.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            frame.leftMargin = 0;
            frame.rightMargin = 0;
        }
        frame.bottomMargin = margin;
        altPanel.setLayoutParams(frame);
    }

    /**
     * Static accessors take the activity as a parameter and reach its private state, as the
     * lambdas in uploadSkinBitmap do.
     */
    static boolean getColorPickMode(Editor3DActivity activity) {
        return activity.colorPickMode;
    }

    static void setGestureLocked(Editor3DActivity activity, boolean gestureLocked) {
        activity.gestureLocked = gestureLocked;
    }

    static void callBindSeekDialog(Editor3DActivity activity, Dialog dialog, Button button, Button button1,
            Button button2, View view, SeekBar bar, TextView view1) {
        activity.bindSeekDialog(dialog, button, button1, button2, view, bar, view1);
    }

    static void callUploadSkinBitmap(Editor3DActivity activity) {
        activity.uploadSkinBitmap();
    }

    static void callHandleBitmapResult(Editor3DActivity activity, Bitmap bitmap, String name) {
        activity.handleBitmapResult(bitmap, name);
    }

    static FrameLayout getBottomBar(Editor3DActivity activity) {
        return activity.bottomBar;
    }

    static void setPendingAction(Editor3DActivity activity, Runnable action) {
        activity.pendingAction = action;
    }

    static void callApplyToolItem(Editor3DActivity activity, ToolItem item) {
        activity.applyToolItem(item);
    }

    static void callRefreshEditorState(Editor3DActivity activity) {
        activity.refreshEditorState();
    }

    static void callUpdateViews(Editor3DActivity activity) {
        activity.updateViews();
    }

    static int getCurrentTool(Editor3DActivity activity) {
        return activity.currentTool;
    }

    static void setBrushSize(Editor3DActivity activity, int brushSize) {
        activity.brushSize = brushSize;
    }

    static void callUpdateSkinInfo(Editor3DActivity activity) {
        activity.updateSkinInfo();
    }

    static void callRefreshLayout(Editor3DActivity activity) {
        activity.refreshLayout();
    }

    static void callSetSelectionRect(Editor3DActivity activity, Rect rect) {
        activity.setSelectionRect(rect);
    }
}
