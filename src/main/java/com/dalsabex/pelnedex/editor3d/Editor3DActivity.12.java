package com.dalsabex.pelnedex.editor3d;

import app.pelnedex.colorpicker.ArrowTooltip;

import app.editor.ColorPaletteFragment;
import editor.PartItem;
import editor.PartModel;
import app.editor.RingView;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.util.BitmapUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.StyleResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Editor3DActivity extends AppCompatActivity {

    public static final String PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN = "PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN";
    public static final String PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN = "PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN";
    public static final String PREF_PELNEDEX = "PREF_PELNEDEX";

    private static final long REFRESH_DELAY_MS = 400L;
    private static final long BOUNDS_TIMEOUT_MS = 400L;
    private static final int MODE_PAINT = 0;
    private static final int MODE_ERASE = 1;
    private static final int MODE_SHADE = 3;
    private static final int MODE_FILL = 9;

    private int pasteOffsetX;
    private int pasteOffsetY;
    private ScaleGestureDetector scaleDetector;
    private float opacity;
    private boolean dirty;
    private int pasteRotation;
    private float panX;
    private Dialog dialog;
    private PartModel capture;
    private float panY;
    private View cursorView;
    private DeactivatableViewPager pager;
    private Dialog secondaryDialog;
    private boolean panning;
    private SkinGLSurfaceView glView;
    private View hintView;
    private SkinRenderer renderer;
    private boolean gestureActive;
    private boolean isDraggingPointer;
    private View navigationPanel;
    private boolean isGestureActive;
    private float lastTouchX;
    private float lastTouchY;
    private float touchSlop;
    private boolean pasteMenuOn;
    private View bottomBar4;
    private boolean busy;
    private Context context;
    private View altPanel;
    private Handler handler;
    private int selectedIndex;
    private String skinPath;
    private View containerView;
    private Bitmap cachedBitmap;
    private View faceView;
    private boolean colorPickMode;
    private ZoomableRelativeLayout zoomLayout;
    private RelativeLayout checkerboardLayout;
    private float touchDownX2;
    private ArrowTooltip tooltip;
    private DrawingView drawingView;
    private float touchDownY2;
    private boolean checkerboardVisible;
    private String restorePath;
    private boolean initialized;
    private Editor3DPasteOverlayView pasteOverlay;
    private boolean closed;
    private ImageButton undoButton;
    private ImageButton saveButton;
    private RingView colorWheel;
    private View helpView;
    private EditorController editorController;
    private boolean drawing;
    private View emptyStateView;
    private boolean rotating;
    private boolean dropperMoved;
    private Editor3DPasteScrimView pasteScrim;
    private boolean scaling;
    private boolean dropperActive;
    private TextView statusText;
    private float touchX;
    private float lastX;
    private View optionsPanel;
    private float touchY;
    private float lastY;
    private float scaleFactor;
    private Bitmap pasteBitmap;
    private Rect pasteBounds;
    private boolean pastePlaced;
    private SkinRegionMap.SkinRegion lastRegion;
    private boolean pasteMoved;
    private boolean dragStarted;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.updateNavigation(Editor3DActivity.this);
        }
    };
    private boolean autoSave = false;
    private int brushColor = 0xFF000000;
    private int mode2 = 0;
    private int shadeLevel = 5;
    private FaceMode faceMode = FaceMode.FACE;
    private int brushSize = 1;
    private boolean allowDrag = true;
    private int zoomIndex;
    private boolean colorAlphaEnabled;
    private final Animator.AnimatorListener fadeInListener;
    private final Animator.AnimatorListener fadeOutListener;

    public enum FaceMode {
        FACE,
        CONNECTED,
        REPLACE
    }

    private interface ResultListener {
        void onResult(ColorPaletteFragment palette);
    }

    /**
     * The stroke is half a dp rounded, but never thinner than 1 px. For example, density 3 gives
     * 1.5, which rounds to 2 px; density 0.75 gives 0.375, which is raised to 1 px.
     */
    private static GradientDrawable createRoundedBackground(int fill, int radius, boolean withStroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radius);
        d.setColor(fill);
        if (withStroke) {
            int sw = Math.max(1, Math.round(0.5f * Resources.getSystem().getDisplayMetrics().density));
            d.setStroke(sw, Color.parseColor("#1A000000"));
        }
        return d;
    }

    /**
     * Once a DOWN is accepted, the rest of the sequence is consumed here. A DOWN inside hintView,
     * or any touch while the toolbar is hidden, is passed through instead.
     */
    private boolean handleGestureTouch(MotionEvent event) {
        if (!isToolbarVisible()) {
            gestureActive = false;
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isEventInView(hintView, event)) {
                gestureActive = false;
                return false;
            }
            gestureActive = true;
            return true;
        }
        if (!gestureActive) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            gestureActive = false;
            dismissHelpDialogs();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
        }
        return true;
    }

    /**
     * Builds one face of a part by cutting UV rectangles from the skin and placing them into a
     * bitmap sized for that part. Returns null when the input or key is null, or when the key has
     * no UV list.
     */
    private Bitmap composeFacePart(Bitmap original, String key, String side, boolean isLeftFlipped) {
        if (original == null || key == null) {
            return null;
        }
        // Second-layer keys share the size and UV tables of their base part.
        key = key.replace("_2ND", "");
        Point size = computePartSize(key, side);
        // Works on an ARGB_8888 copy so every cut piece has the same pixel format as the
        // destination.
        Bitmap temp = original.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap dst = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        String[] uvKeys = getSkinPartsForSide(key);
        if (uvKeys == null) {
            return null;
        }
        Canvas c = new Canvas(dst);
        Paint paint = new Paint();
        // The BOTTOM face is stored upside down relative to the others, so each of its pieces is
        // flipped vertically before drawing.
        boolean flipY = key.contentEquals("BOTTOM");
        for (String uvKey : uvKeys) {
            int[] uvs = getCachedUvs(uvKey, key, isLeftFlipped);
            if (uvs == null) {
                continue;
            }
            Bitmap piece;
            try {
                piece = Bitmap.createBitmap(temp, uvs[0], uvs[1], uvs[2], uvs[3]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (flipY) {
                piece = BitmapUtils.flipBitmap(piece, BitmapUtils.FlipDirection.VERTICAL);
            }
            int[] region = getSkinRegion(uvKey, key, side);
            if (region != null) {
                c.drawBitmap(piece, region[0], region[1], paint);
            }
        }
        return dst;
    }

    /**
     * Only phones hide the pager, and only while erasing. INVISIBLE keeps its layout space so the
     * views around it don't shift.
     */
    private void updatePagerVisibility() {
        if (pager != null && !Application.isTablet(context)) {
            if (mode2 == MODE_ERASE) {
                pager.setVisibility(View.INVISIBLE);
                return;
            }
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown at most once, and only after onboarding has been seen. The tooltip is posted so it
     * runs after the anchor has been laid out.
     */
    private void maybeShowBrushTooltip() {
        if (getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE).getBoolean(PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN, false)) {
            return;
        }
        if (!EditorTutorial.hasSeenOnboarding(this)) {
            return;
        }

        updateOverlayVisibility();
        final View anchor = getActiveToolPanel();
        if (anchor == null || (tooltip != null && tooltip.isShowing())) {
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                showBrushTooltipNow(Editor3DActivity.this);
            }
        });
    }

    /**
     * The selected state mirrors busy, while the button itself always stays enabled and white.
     */
    private void updateUndoButton() {
        if (undoButton == null) return;
        undoButton.setSelected(busy);
        undoButton.setEnabled(true);
        undoButton.setColorFilter(Color.WHITE);
        undoButton.setAlpha(1f);
    }

    static RelativeLayout getCheckerboardLayout(Editor3DActivity activity) {
        return activity.checkerboardLayout;
    }

    static void setCursorView(Editor3DActivity activity, View view) {
        activity.cursorView = view;
    }

    static void callApplyPinchZoom(Editor3DActivity activity, float scale) {
        activity.applyPinchZoom(scale);
    }

    static void callSetPaintVisible(Editor3DActivity activity, boolean visible) {
        activity.setPaintVisible(visible);
    }

    static void callUpdateZoomLabel(Editor3DActivity activity, TextView view) {
        activity.updateZoomLabel(view);
    }

    /**
     * Fill is not handled per region here. Shade, when not busy, goes through its own path. Every
     * mode other than paint and erase is forced to a 1-pixel brush.
     */
    private boolean paintRegion(SkinRegionMap.SkinRegion region) {
        int mode = mode2;
        if (mode == MODE_FILL) {
            return false;
        }
        if (mode == MODE_SHADE && !busy) {
            return tryApplyPaint(region);
        }
        int size = mode != MODE_PAINT && mode != MODE_ERASE ? 1 : brushSize;
        if (editorController.paint(region, getPaintColor(), size)) {
            dirty = true;
            // The mirrored stroke is applied only after the main paint reports a change, so a
            // no-op touch leaves the mirror side untouched.
            paintMirrored(region);
            return true;
        }
        return false;
    }

    private int getPaintColor() {
        // Erasing is painting with transparent pixels.
        return mode2 == MODE_ERASE ? Color.TRANSPARENT : brushColor;
    }

    /**
     * Single-finger sequences rotate the camera or drive the dropper. Once a second finger, a
     * pinch or a pan is involved, the stroke state is reset and only the remaining pointer is
     * tracked.
     */
    private boolean handleDrawTouch(MotionEvent event) {
        if (busy) {
            return false;
        }
        // The detector and the pan handler must see the event before the checks below, because the
        // scaling and panning flags they set decide which branch runs.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (!scaling && !panning && event.getPointerCount() <= 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (renderer != null) {
                    renderer.setInputEnabled(false);
                }
                touchX = x;
                touchY = y;
                setDownPosition(x, y);
                lastX = x;
                lastY = y;
                rotating = false;
                drawing = true;
                dropperMoved = false;
                dropperActive = false;
                renderPreviewAt(x, y);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                lastX = x;
                lastY = y;
                boolean moved = dropperMoved;
                if (moved) {
                    dragBy(x, y);
                    touchX = x;
                    touchY = y;
                } else if (allowDrag && (rotating || !this.dragStarted && !moved)) {
                    rotating = true;
                    setLoupeHidden(false);
                    rotateCamera(x, y);
                    touchX = x;
                    touchY = y;
                }
                return true;
            }
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            drawing = false;
            // The event counts as handled only on UP, not CANCEL, and only when the dropper moved
            // or was activated. This keeps the loupe visible after a pick.
            boolean handled = action == MotionEvent.ACTION_UP && (dropperMoved || dropperActive);
            if (dropperMoved) {
                // A cancelled gesture never picks a colour; only a real lift samples at the pivot
                // centre.
                if (action == MotionEvent.ACTION_UP) {
                    float[] center = getPivotCenter();
                    if (center != null) {
                        pickAt(center[0], center[1]);
                    }
                }
            } else if (this.dragStarted && action == MotionEvent.ACTION_UP) {
                dropperActive = true;
            }
            dropperMoved = false;
            rotating = false;
            if (!handled && mode2 == 2) {
                setLoupeHidden(true);
            }
            return true;
        }
        // Multi-touch or an ongoing pinch/pan cancels the single-finger stroke.
        drawing = false;
        dropperMoved = false;
        dropperActive = false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            rotating = false;
            this.dragStarted = false;
            setLoupeHidden(true);
        }
        // When one of two fingers lifts, tracking re-anchors on the finger still down. For
        // example, if pointer index 0 lifts, index 1 remains, so the next move doesn't jump.
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) {
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            if (remaining < event.getPointerCount()) {
                touchX = event.getX(remaining);
                touchY = event.getY(remaining);
                setDownPosition(touchX, touchY);
            }
        }
        return true;
    }

    private void markBrushTooltipShown() {
        getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN, true)
                .apply();
    }

    private void showEditDialog() {
        final Dialog dialog = new Dialog(context, StyleResources.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds2.partPickerDialog);
        dialog.setCancelable(true);
        secondaryDialog = dialog;
        bindSkinPartPicker(dialog.findViewById(ResourceIds.partPickerRoot), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = BitmapUtils.dpToPx(503);
            attributes.y = 0;
            attributes.dimAmount = 0.55f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attributes);
            window.setBackgroundDrawableResource(DrawableResources.bottomSheetBackground);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the stored dialog only if it still refers to this one, so a dialog opened
                // later isn't dropped by this one's dismissal.
                if (getDialog2(Editor3DActivity.this) == dialog) {
                    setDialog(Editor3DActivity.this, null);
                }
            }
        });
        dialog.show();
    }

    private void setUndoRedoEnabled(boolean canUndo, boolean canRedo) {
        View undo = findViewById(ResourceIds.undoButton);
        View redo = findViewById(ResourceIds.redoButton);
        if (undo != null) {
            undo.setEnabled(canUndo);
            undo.refreshDrawableState();
        }
        if (redo != null) {
            redo.setEnabled(canRedo);
            redo.refreshDrawableState();
        }
    }

    static View getFaceView(Editor3DActivity activity) {
        return activity.faceView;
    }

    static void setMainDialog(Editor3DActivity activity, Dialog dialog) {
        activity.dialog = dialog;
    }

    static void callApplyZoomScale(Editor3DActivity activity, float scale) {
        activity.applyZoomScale(scale);
    }

    static boolean callStartCapture(Editor3DActivity activity) {
        return activity.startCapture();
    }

    static void callUpdateSpotlight(Editor3DActivity activity) {
        activity.updateSpotlight();
    }

    /**
     * Line version of paintRegion with the same mode rules. The mirror is anchored at the end
     * region, or at the start when the end is null.
     */
    private boolean paintStroke(SkinRegionMap.SkinRegion from, SkinRegionMap.SkinRegion to) {
        int mode = mode2;
        if (mode == MODE_FILL) {
            return false;
        }
        if (mode == MODE_SHADE && !busy) {
            return applyStrokeLine(from, to);
        }
        int size = mode != MODE_PAINT && mode != MODE_ERASE ? 1 : brushSize;
        if (editorController.paintLine(from, to, getPaintColor(), size)) {
            dirty = true;
            paintMirrored(to != null ? to : from);
            return true;
        }
        return false;
    }

    private EditRecord.BrushMode getBrushMode() {
        if (mode2 == MODE_ERASE) {
            return EditRecord.BrushMode.ERASE;
        }
        if (mode2 == MODE_FILL) {
            return EditRecord.BrushMode.FILL;
        }
        if (mode2 == MODE_SHADE) {
            // A shade level of 5 is neutral and records as PAINT. Levels below 5 darken and levels
            // above 5 lighten.
            if (shadeLevel < 5) {
                return EditRecord.BrushMode.DARKER;
            }
            if (shadeLevel > 5) {
                return EditRecord.BrushMode.LIGHTER;
            }
        }
        return EditRecord.BrushMode.PAINT;
    }

    /**
     * The current stroke is finished before the detector sees a second pointer, so a half-drawn
     * line doesn't continue under a pinch.
     */
    private boolean handleMultiTouch(MotionEvent event) {
        if (scaleDetector == null) {
            return false;
        }
        if (event.getPointerCount() > 1 || scaling || panning || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            finishStroke();
        }
        scaleDetector.onTouchEvent(event);
        handleTwoFingerPan(event);
        int action = event.getActionMasked();
        if (scaling || panning) {
            return true;
        }
        // Multi-pointer events are consumed until the final UP or CANCEL, which is passed on.
        return event.getPointerCount() > 1 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    /**
     * State is marked dirty and persisted on every call, even after the activity is closed. Only
     * the navigation refresh is skipped then.
     */
    private void scheduleUpdate() {
        dirty = true;
        saveRestoreBitmap();
        saveEditorState();
        if (closed || handler == null) {
            return;
        }
        // Debounces refreshes: removing the pending runnable before reposting means a burst of
        // calls leads to a single refresh 400 ms after the last one.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
    }

    /**
     * The value is a fraction. For example, 0.456 is shown as 46%. Disabled rows fade to 20%
     * alpha.
     */
    private void updatePercentRow(View icon, TextView label, TextView valueText, boolean enabled, float value) {
        float alpha = enabled ? 1.0f : 0.2f;
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        if (label != null) {
            label.setAlpha(alpha);
        }
        if (valueText != null) {
            valueText.setAlpha(alpha);
            valueText.setText(getString(StringResources.percentFormat, Integer.valueOf(Math.round(value * 100.0f))));
        }
    }

    private void showPasteOverlay() {
        if (hintView == null) {
            return;
        }
        layoutBottomPanel();
        bindSkinPartPicker(hintView, new Runnable() {
            @Override
            public void run() {
                refreshViews2(Editor3DActivity.this);
            }
        });
        if (hasPasteMenu() && bottomBar4 != null) {
            bottomBar4.setVisibility(View.GONE);
        }
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.INVISIBLE);
        }
        if (emptyStateView != null) {
            emptyStateView.setVisibility(View.INVISIBLE);
        }
        hintView.setVisibility(View.VISIBLE);
        hintView.bringToFront();
    }

    private boolean canShowMenu() {
        return colorAlphaEnabled && checkerboardVisible && !autoSave;
    }

    static ZoomableRelativeLayout getZoomLayout(Editor3DActivity activity) {
        return activity.zoomLayout;
    }

    static void setOpacity(Editor3DActivity activity, float value) {
        activity.opacity = value;
    }

    static void callClearPaintState(Editor3DActivity activity) {
        activity.clearPaintState();
    }

    static void callShowSettingsDialog(Editor3DActivity activity) {
        activity.showSettingsDialog();
    }

    static void callSetUndoRedoEnabled(Editor3DActivity activity, boolean canUndo, boolean canRedo) {
        activity.setUndoRedoEnabled(canUndo, canRedo);
    }

    private void resetPanState() {
        panX = 0f;
        panY = 0f;
        panning = false;
        if (renderer != null) {
            renderer.setPan(0f, 0f);
            // Pan is cleared, but zoom returns to the level for the current zoomIndex rather than
            // to a fixed default.
            renderer.setZoom(SkinRenderer.scaleForIndex(zoomIndex));
        }
    }

    private void disableView(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(null);
        view.setClickable(false);
        view.setEnabled(false);
    }

    /**
     * Uses raw screen coordinates, so movement is measured independently of any view transform.
     * Touches on an active paste overlay, or on the colour wheel in mode 2, fall through to other
     * handlers.
     */
    private boolean handleFaceTouch(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            isDraggingPointer = false;
            return false;
        }
        if (isOutsideTouch(event)) {
            Editor3DPasteOverlayView overlay = pasteOverlay;
            if ((overlay == null || !overlay.isActive() || !isEventInView(pasteOverlay, event))
                    && (mode2 != 2 || !isEventInView(colorWheel, event))) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    isDraggingPointer = true;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    setDownPosition(event.getRawX(), event.getRawY());
                    return true;
                }
                if (!isDraggingPointer) {
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - lastTouchX;
                    float dy = event.getRawY() - lastTouchY;
                    float effectiveSlop = touchSlop;
                    // Written as a negated comparison so that a zero, negative or NaN slop all
                    // fall back to 24 px.
                    if (!(effectiveSlop > 0f)) {
                        effectiveSlop = 24f;
                    }
                    boolean dragging = isGestureActive;
                    // Squared distances avoid a square root. With a 24 px slop, a move counts as a
                    // drag once dx² + dy² reaches 576.
                    if (!dragging && dx * dx + dy * dy >= effectiveSlop * effectiveSlop) {
                        // If dragging isn't allowed, crossing the slop ends the tracking instead
                        // of moving the camera.
                        isGestureActive = allowDrag;
                        closeFaceEditor();
                        if (renderer != null) {
                            renderer.setInputEnabled(false);
                        }
                        setDownPosition(event.getRawX(), event.getRawY());
                        if (isGestureActive) {
                            if (mode2 == 2) {
                                setLoupeHidden(false);
                            }
                            handleCameraDrag(event.getRawX(), event.getRawY());
                        } else {
                            isDraggingPointer = false;
                        }
                    } else if (dragging) {
                        handleCameraDrag(event.getRawX(), event.getRawY());
                    }
                    return true;
                }
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                isDraggingPointer = false;
                isGestureActive = false;
                if (mode2 == 2) {
                    setLoupeHidden(true);
                }
                return true;
            }
        }
        isDraggingPointer = false;
        return false;
    }

    private void markViewSettingsTooltipShown() {
        getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN, true)
                .apply();
    }

    private void clearPasteState() {
        Bitmap bitmap = pasteBitmap;
        // Checks isRecycled first so a bitmap already released elsewhere isn't recycled twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            pasteBitmap.recycle();
        }
        pasteBitmap = null;
        pasteBounds = null;
        pastePlaced = false;
        pasteMoved = false;
        pasteRotation = 0;
        pasteOffsetY = 0;
        pasteOffsetX = 0;
    }

    /**
     * The model is loaded before the emptiness check. A single part is applied directly, without
     * showing a picker.
     */
    private void showTemplateOptions() {
        if (capture == null) {
            return;
        }
        capture.ensureLoaded();
        if (capture.isEmpty()) {
            Toast.makeText(context, StringResources.noPartsAvailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (capture.size() == 1) {
            applyBitmapToLayer((PartItem) capture.getItems().get(0), 0);
            return;
        }
        dismissHelpDialogs();
        // The inline overlay is preferred; the dialog is used only when there is no hint view to
        // host the picker.
        if (hintView != null) {
            showPasteOverlay();
            return;
        }
        showEditDialog();
    }

    private boolean hasPasteMenu() {
        return pasteMenuOn && bottomBar4 != null;
    }

    static DrawingView getDrawingView(Editor3DActivity activity) {
        return activity.drawingView;
    }

    static void setFaceMode(Editor3DActivity activity, FaceMode mode) {
        activity.faceMode = mode;
    }

    static void callApplyTranslation(Editor3DActivity activity) {
        activity.applyTranslation();
    }

    static void callShowSettings(Editor3DActivity activity, boolean visible) {
        activity.showSettings(visible);
    }

    static boolean callHasPasteMenu(Editor3DActivity activity) {
        return activity.hasPasteMenu();
    }

    private void applyDialogBackground(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Window animations are turned off for these dialogs.
            window.setWindowAnimations(0);
            // Use the blurred background only where cross-window blur is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getWindowManager().isCrossWindowBlurEnabled()) {
                window.setBackgroundDrawableResource(DrawableResources.blurredDialogBackground);
                window.setBackgroundBlurRadius(BitmapUtils.dpToPx(24));
                return;
            }
            window.setBackgroundDrawableResource(DrawableResources.dialogBackground);
        }
    }

    /**
     * Copies the restore file over the skin file when both paths are non-empty. A failed copy is
     * only logged; the editor is still marked clean and closed.
     */
    private void saveEditedBitmap() {
        if (restorePath != null && restorePath.length() > 0 && skinPath != null && skinPath.length() > 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(restorePath);
                if (bitmap != null) {
                    BitmapUtils.saveToPath(bitmap, skinPath);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dirty = false;
        closeEditor(false);
    }

    /**
     * A selection happens only when a single finger goes down and up without a second pointer or a
     * cancel in between.
     */
    private boolean handleRawTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            colorPickMode = false;
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            colorPickMode = true;
            touchDownX2 = event.getRawX();
            touchDownY2 = event.getRawY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && colorPickMode) {
            colorPickMode = false;
            selectAtTouch(event);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            colorPickMode = false;
        }
        return true;
    }

    /**
     * Asks the render thread for a part's screen bounds and blocks the caller until they arrive.
     * Returns null when the GL view is missing or its container isn't visible, or when no bounds
     * come back within BOUNDS_TIMEOUT_MS.
     */
    private float[] requestFaceCoordinates(String partKey, String side) {
        if (renderer == null || glView == null || containerView == null
                || containerView.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A one-element array so the anonymous listener can hand its result back to this method.
        final float[][] holder = new float[1][];
        CountDownLatch latch = renderer.queueBoundsRequest(partKey, side,
                new SkinRenderer.BoundsListener() {
                    @Override
                    public void onBounds(float[] bounds) {
                        holder[0] = bounds;
                    }
                });
        glView.requestRender();
        // Wait briefly for the render thread to deliver the bounds.
        try {
            latch.await(BOUNDS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption;
            // the method then returns whatever bounds arrived, possibly null.
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }
}
