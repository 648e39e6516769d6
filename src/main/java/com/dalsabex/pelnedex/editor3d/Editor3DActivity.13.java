package com.dalsabex.pelnedex.editor3d;

import app.pelnedex.colorpicker.ArrowTooltip;
import app.editor.ColorPaletteFragment;
import app.editor.RingView;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.util.AdManager;
import app.util.BitmapUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.ViewIds;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 3D skin editor screen. Touch input is routed by mode2, and the static helpers give other classes
 * in the package access to private state.
 */
public class Editor3DActivity extends AppCompatActivity {

    private static final String PREF_MIRROR_HELP = "PREF_EDITOR_3D_MIRROR_HELP_SHOWN";

    private ScaleGestureDetector scaleDetector;
    private Dialog optionsDialog;
    private View optionsDialogView;
    private Dialog secondaryDialog;
    private boolean hasPendingResult;
    private View topBarView;
    private SkinGLSurfaceView glView;
    private View hintView;
    private SkinRenderer renderer;
    private boolean hintShowing;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private float touchSlop;
    private boolean needsRefresh;
    private TextView statusText;
    private EditorHelper editorHelper;
    private float touchDownX;
    private View toolPanel;
    private float touchDownY;
    private View sidebarView;
    private boolean awaitingSave;
    private View colorPanel;
    private boolean busy;
    private View menuPanel;
    private Context context;
    private View overlayView;
    private Handler handler;
    private int lastViewSize;
    private View containerView;
    private View footerView;
    private boolean initialized;
    private String skinId;
    private View dividerView;
    private boolean overlayLayerEnabled;
    private String currentPart;
    private TextView infoText;
    private String modelType;
    private ArrowTooltip tooltip;
    private float scaleStart;
    private boolean colorAlphaEnabled;
    private float lastTouchX2;
    private float lastTouchY2;
    private boolean modified;
    private Editor3DPasteOverlayView pasteOverlay;
    private int revision;
    private boolean editingEnabled;
    private DropperOverlayView dropperOverlay;
    private ImageButton toolButton;
    private RingView colorWheel;
    private Dialog progressDialog;
    private Bitmap skinBitmap;
    private boolean drawEnabled;
    private View helpView;
    private boolean canRedo;
    private EditorController editorController;
    private boolean dropperEnabled;
    private boolean isLoadingAsync;
    private EditorViewModel editorState;
    private boolean dropperMoved;
    private boolean gestureLocked;
    private boolean dropperPicked;
    private float touchX;
    private float touchY;
    private float baseScale;
    private View bottomBarView;
    private float downX;
    private boolean layoutPending;
    private Bitmap originalBitmap;
    private float downY;
    private Rect selectionRect;
    private Quaternion rotation;
    private int selectedSlot;
    private boolean bottomBarShown;
    private ColorSampler.HitResult animListener;
    private boolean dragStarted;
    private int brushColor = Color.BLACK;
    private int mode2 = 0;
    private int toolIndex = 0;
    private boolean allowDrag = true;
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    /**
     * Both stay NaN until recordPartPixelSize stores a size.
     */
    private float previousPixelSize = Float.NaN;
    private float lastPixelSize = Float.NaN;
    private final float[] partPixelSizes = new float[7];
    private int brushStyle;
    private float animationProgress;
    private boolean scalePending;
    private final Animator.AnimatorListener animatorListener;

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    private interface PaletteAction {
        void apply(ColorPaletteFragment palette);
    }

    private void recordPartPixelSize(float pixelSize, int viewSize) {
        // Pixel sizes below 8 and non-positive view sizes are ignored, and nothing is recorded for
        // them.
        if (!(pixelSize < 8.0F) && viewSize > 0) {
            int previousSize = lastViewSize;
            // 表示サイズが大きく変わった場合は記録し直す
            if (previousSize > 0 && Math.abs(viewSize - previousSize) > Math.max(24.0F, lastViewSize * 0.08F)) {
                resetPartPixelSizes();
            }
            lastViewSize = viewSize;
            // The slot comes from the current brushStyle, so each of the seven entries holds the
            // last size seen for its own slot.
            partPixelSizes[partSlot(brushStyle)] = pixelSize;
            lastPixelSize = pixelSize;
        }
    }

    /**
     * UIスレッドからレンダースレッドにレンダリングをリクエストし、
     * latch が countDown されるまで最大 timeoutMs 待機する。
     */
    private void waitForRender(long timeoutMs) {
        if (renderer == null || glView == null) return;
        CountDownLatch latch = renderer.createCaptureLatch();
        glView.requestRender();
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static float getTapSlop(Editor3DActivity activity) {
        return activity.touchSlop;
    }

    static void setDragAnchor(Editor3DActivity activity, float value) {
        activity.animationProgress = value;
    }

    static View getToolbarView(Editor3DActivity activity) {
        return activity.resolveToolbarView();
    }

    static void restoreSelection(Editor3DActivity activity) {
        activity.clearPixelGridPrefs();
    }

    static void applyRenderScaleFor(Editor3DActivity activity, float scale) {
        activity.applyRenderScale(scale);
    }

    private void applyFilter(BitmapUtils.FlipDirection direction) {
        if (pasteOverlay == null || pasteOverlay.getWorkingBitmap() == null) {
            return;
        }
        Bitmap flipped = BitmapUtils.flipBitmap(pasteOverlay.getWorkingBitmap(), direction);
        if (flipped != null) {
            pasteOverlay.setWorkingBitmap(flipped);
        }
    }

    private void hideBottomBar() {
        boolean wasShown = bottomBarShown;
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
        }
        refreshToolButtons();
        if (hasPasteMenu()) {
            updateModeViews();
        }
        // The paste toolbar and overlay are repositioned only if the bar was showing before, so
        // their layout changes.
        if (wasShown && selectionMode == SelectionMode.PASTE) {
            positionPasteToolbar();
            positionPasteOverlay();
        }
    }

    private void selectAtTouch(MotionEvent event) {
        int[] point = new int[2];
        if (mapTouchToPixel(event.getRawX(), event.getRawY(), point)) {
            ColorSampler.HitResult hit = findPixelTarget(point[0], point[1]);
            if (hit != null) {
                applyEdit(hit);
                copySelectionPixels();
                if (editorController.commitPending()) {
                    scheduleUpdate();
                }
            }
        }
    }

    private float[] renderAndReadPixels() {
        if (renderer == null || glView == null) return null;
        View container = containerView;
        if (container == null) return null;
        // A hidden container is made visible at alpha 0 and its GL view resumed, so a frame can be
        // rendered without showing it. The finally block undoes this even if the read throws.
        boolean wasHidden = container.getVisibility() != View.VISIBLE;
        float originalAlpha = container.getAlpha();
        try {
            if (wasHidden) {
                container.setAlpha(0f);
                container.setVisibility(View.VISIBLE);
                // 即時描画を再開（これで requestRender が効く）
                glView.onResume();
            }
            resetPanState();

            float scale = SkinRenderer.scaleForIndex(brushStyle);
            applyRenderScale(scale);

            return requestFaceCoordinates(getPartName(), currentPart);
        } finally {
            // 隠していた場合は元に戻す
            if (wasHidden) {
                GLSurfaceView view = glView;
                if (view != null) view.onPause();
                container.setVisibility(View.GONE);
                // An original alpha of 0 comes back as 1, so after this call the container is
                // never left at alpha 0.
                container.setAlpha(originalAlpha > 0f ? originalAlpha : 1f);
            }
        }
    }

    private void removeLayoutListener() {
        if (layoutListener == null) {
            return;
        }
        View target = findViewById(ViewIds.editor_3d_root);
        if (target != null) {
            ViewTreeObserver observer = target.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        // The listener reference is dropped even when the root view or its observer is gone.
        layoutListener = null;
    }

    private void showDropperUI() {
        View overlay = dropperOverlay;
        if (overlay != null && colorWheel != null) {
            overlay.setVisibility(View.VISIBLE);
            dropperOverlay.setCaptureAllTouches(false);
            dropperEnabled = false;
            dropperMoved = false;
            dropperPicked = false;
            colorWheel.setCurrentColor(brushColor);
            // Alpha 217 makes the ring about 85% opaque.
            colorWheel.setRingColor(Color.argb(217, 64, 64, 64));
            setDropperActive(true);
            colorWheel.setVisibility(View.INVISIBLE);
            // Positioning is posted so it runs after the overlay has been laid out.
            dropperOverlay.post(() -> positionDropper(Editor3DActivity.this));
        }
    }

    private void applyRenderScale(float scale) {
        if (renderer == null || glView == null) return;

        renderer.setZoom(scale);

        // Requests two separate frames, each with its own latch, so one call can block for up to
        // 520 ms in total.
        waitForRender(120);
        waitForRender(400);
    }

    static float getRotationDeg(Editor3DActivity activity) {
        return activity.lastTouchX2;
    }

    static void setScalePending(Editor3DActivity activity, boolean value) {
        activity.scalePending = value;
    }

    static void clearSelectionState(Editor3DActivity activity) {
        activity.finishStroke();
    }

    static boolean isDragPending(Editor3DActivity activity) {
        return activity.checkDragPending();
    }

    static void forCurrentPaletteOf(Editor3DActivity activity, PaletteAction action) {
        activity.forCurrentPalette(action);
    }

    private void addNoise() {
        if (pasteOverlay == null || pasteOverlay.getWorkingBitmap() == null) {
            return;
        }
        // The work is done on a mutable ARGB_8888 copy, because setPixel needs a mutable bitmap.
        Bitmap bitmap = pasteOverlay.getWorkingBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Random rng = new Random();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                int alpha = Color.alpha(color);
                if (alpha == 0) {
                    continue;
                }
                // One offset in [-3, 3] is applied to R, G and B alike, so each pixel's brightness
                // shifts without changing its hue much. Channels are clamped, so 254 + 3 gives
                // 255. Fully transparent pixels stay untouched.
                int offset = rng.nextInt(7) - 3;
                int r = Math.min(255, Math.max(0, Color.red(color) + offset));
                int g = Math.min(255, Math.max(0, Color.green(color) + offset));
                int b = Math.min(255, Math.max(0, Color.blue(color) + offset));
                bitmap.setPixel(x, y, Color.argb(alpha, r, g, b));
            }
        }
        pasteOverlay.setWorkingBitmap(bitmap);
    }

    private void dismissTooltip() {
        ArrowTooltip current = tooltip;
        if (current != null) {
            current.dismiss();
            tooltip = null;
        }
    }

    private boolean handleSimpleTouch(MotionEvent event) {
        // The scale detector and two-finger pan see every event, before the lock checks below can
        // return early.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (gestureLocked || hasPendingResult || event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isLoadingAsync = false;
                maybeShowDialog();
            }
            // When the second of two fingers lifts, the anchor moves to the finger that stays down
            // so the next move does not jump. The lifted pointer is still counted here, so index 0
            // lifting leaves index 1 remaining.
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

        if (action == MotionEvent.ACTION_DOWN) {
            if (renderer != null) {
                renderer.setInputEnabled(false);
            }
            touchX = x;
            touchY = y;
            setDownPosition(x, y);
            isLoadingAsync = false;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (allowDrag) {
                isLoadingAsync = true;
                rotateCamera(x, y);
                touchX = x;
                touchY = y;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isLoadingAsync = false;
            maybeShowDialog();
            return true;
        }
        // Every event is consumed, including ones no branch handles.
        return true;
    }

    private int measurePanelWidth() {
        if (sidebarView == null) {
            return 0;
        }
        int width = sidebarView.getWidth();
        if (width > 0) {
            return width;
        }
        int height = 0;
        if (sidebarView.getLayoutParams() != null) {
            height = sidebarView.getLayoutParams().height;
        }
        if (height <= 0) {
            height = getResources().getDimensionPixelSize(DimenResources.panel_height);
        }
        // A sidebar that is not laid out yet is measured with a free width and an exact height.
        // The height comes from its layout params, or from the panel dimension when those are
        // unset or non-positive.
        sidebarView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return sidebarView.getMeasuredWidth();
    }

    private void replaceWorkingBitmap(Bitmap bitmap) {
        if (bitmap != null && pasteOverlay != null) {
            Bitmap previous = pasteOverlay.getWorkingBitmap();
            pasteOverlay.setWorkingBitmap(bitmap);
            // The previous bitmap is recycled unless it is originalBitmap, the new bitmap itself,
            // or already recycled. Recycling either of the first two would break a bitmap that is
            // still in use.
            if (previous != null && previous != originalBitmap && previous != bitmap && !previous.isRecycled()) {
                previous.recycle();
            }
        }
    }

    private void showMirrorHelp() {
        SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_MIRROR_HELP, false)) {
            return;
        }
        // The flag is saved before the dialog opens, so the help shows at most once even if it is
        // dismissed or the activity is left.
        prefs.edit().putBoolean(PREF_MIRROR_HELP, true).apply();
        new AlertDialog.Builder(context)
                .setTitle(StringResources.editor3d_cursor_mirror_toggle)
                .setMessage(StringResources.editor3d_mirror_title)
                .setNegativeButton(StringResources.app_cancel, null)
                .setPositiveButton(StringResources.update_check_btn,
                        (dialog, which) -> setPreviewVisible(Editor3DActivity.this, true))
                .show();
    }

    private void forEachPalette(PaletteAction action) {
        if (action != null) {
            int[] slots = paletteSlots();
            for (int slot : slots) {
                ColorPaletteFragment palette = paletteAt(slot);
                // Palettes that are missing or not ready are skipped without error.
                if (palette != null && palette.isReady()) {
                    action.apply(palette);
                }
            }
        }
    }

    static float getPinchScale2(Editor3DActivity activity) {
        return activity.lastTouchY2;
    }

    static void setRotationDeg(Editor3DActivity activity, float value) {
        activity.lastTouchX2 = value;
    }

    static void restoreTempSkinFor(Editor3DActivity activity) {
        activity.restoreTempSkin();
    }

    static boolean hasPendingPaste(Editor3DActivity activity) {
        return activity.checkPendingPaste();
    }

    static Double parseNumber(String text) {
        return parseDoubleOrNull(text);
    }

    private void applyEditorChange(EditRecord path, boolean flag) {
        if (path == null) {
            return;
        }
        if (path.type == EditRecord.EditType.CHANGE_PART) {
            // flag selects which of the record's two stored values is applied, both for the part
            // index and for the layer.
            brushStyle = flag ? path.hasNoMinX : path.hasNoMinY;
            updateSkinInfo();
            if (busy && applySkin(getPartName(), currentPart)) {
                applyBitmapToView(editorController.getBitmap(), false);
            }
        } else if (path.type == EditRecord.EditType.CHANGE_LAYER) {
            setSecondLayer(flag ? path.applied : path.merged);
        } else if (busy && path.hasPixels()) {
            copySelectionPixels();
        }
    }

    private void dismissHelpDialogs() {
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
        secondaryDialog = null;
        if (hintView != null && hintView.getVisibility() != View.GONE) {
            hintView.setVisibility(View.GONE);
        }
        hintShowing = false;

        if (hasPasteMenu()) {
            updateModeViews();
        }

        if (selectionMode == SelectionMode.PASTE) {
            positionPasteToolbar();
            positionPasteOverlay();
        }
    }

    private boolean handleTouchEvent(MotionEvent event) {
        // Mode 2 goes to drawing, and mode 6 goes to the rotate-only handler, but only while busy
        // is false.
        int mode = mode2;
        if (mode == 2) {
            return handleDrawTouch(event);
        }
        if (mode == 6 && !busy) {
            return handleSimpleTouch(event);
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Any lock, pending result, or second finger ends the stroke. restoreTempSkin discards
        // what the stroke drew before this event.
        if (gestureLocked || hasPendingResult || event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            restoreTempSkin();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isLoadingAsync = false;
                animListener = null;
                dragStarted = false;
            }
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

        if (action == MotionEvent.ACTION_DOWN) {
            renderer.setInputEnabled(false);
            touchX = x;
            touchY = y;
            setDownPosition(x, y);
            canRedo = false;
            isLoadingAsync = false;
            animListener = null;
            // revision is bumped at both the start and the end of a gesture, so work tagged with
            // an older value can tell that a gesture has passed.
            revision++;
            paintAt(x, y, true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (canRedo) {
                paintAt(x, y, false);
                return true;
            }
            // The camera rotates if a rotation is already in progress or no drag has started. Once
            // painting is active, moves paint instead.
            if (allowDrag && (isLoadingAsync || (!dragStarted && !canRedo))) {
                isLoadingAsync = true;
                rotateCamera(x, y);
                touchX = x;
                touchY = y;
            }
            return true;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        revision++;
        if (action == MotionEvent.ACTION_CANCEL) {
            restoreTempSkin();
            isLoadingAsync = false;
            animListener = null;
            dragStarted = false;
            return true;
        }
        // Without active painting there is nothing to commit, so only the gesture flags are reset.
        if (!canRedo) {
            isLoadingAsync = false;
            animListener = null;
            dragStarted = false;
            return true;
        }
        if (editorController.commitPending()) {
            scheduleUpdate();
        }
        skinBitmap = editorController.getBitmap();
        // The renderer gets the new bitmap only while awaitingSave is set; skinBitmap is updated
        // either way.
        if (awaitingSave) {
            pushBitmapToRenderer();
        }
        canRedo = false;
        isLoadingAsync = false;
        animListener = null;
        dragStarted = false;
        return true;
    }

    private boolean copyFacePixels(Bitmap target, Bitmap source) {
        String part = currentPart;
        String basePart = "";
        if (part != null) {
            // The second-layer suffix is stripped so both layers use the same face table. A null
            // part becomes "".
            basePart = part.replace("_2ND", "");
        }
        String[] faces = facesForPart(basePart);
        if (faces == null) {
            return false;
        }
        // BOTTOM 面は上下を反転してコピーする
        boolean flipVertical = basePart.contentEquals("BOTTOM");
        for (String face : faces) {
            int[] dst = targetFaceRect(face, basePart, colorAlphaEnabled);
            int[] src = sourceFaceRect(face, basePart, modelType);
            if (src != null && dst != null) {
                // Rects are read as [x, y, width, height]. The size of the target rect drives the
                // copy for both sides, and pixels outside either bitmap are skipped silently.
                for (int row = 0; row < dst[3]; row++) {
                    for (int col = 0; col < dst[2]; col++) {
                        int srcX = src[0] + col;
                        int srcY = src[1] + row;
                        int dstX = dst[0] + col;
                        // With vertical flipping, source row 0 goes to the last target row (dst[3]
                        // - 1).
                        int dstY = dst[1] + (flipVertical ? dst[3] - 1 - row : row);
                        if (srcX >= 0 && srcY >= 0 && srcX < source.getWidth() && srcY < source.getHeight()
                                && dstX >= 0 && dstY >= 0 && dstX < target.getWidth() && dstY < target.getHeight()) {
                            target.setPixel(dstX, dstY, source.getPixel(srcX, srcY));
                        }
                    }
                }
            }
        }
        // Returns false only when the part has no face table. Skipped or out-of-range pixels still
        // return true.
        return true;
    }

    private void pickColorAt2(float x, float y) {
        // drawEnabled is set before the asynchronous drag starts, which blocks a second pick until
        // it is cleared elsewhere.
        if (drawEnabled || renderer == null || editorController.getMap() == null) {
            return;
        }
        float[] coords = mapToViewLocation(x, y);
        if (coords == null) return;
        drawEnabled = true;
        renderer.startDragDefault(coords[0], coords[1], colorAlphaEnabled, new SkinRenderer.ViewportListener() {
            @Override
            public void onViewport(int left, int top, int width, int height) {
                // The viewport callback is posted back to the UI thread. Its result is dropped if
                // the mode has left 2 or the pivot view is gone, and a null color clears the ring
                // to 0.
                getHandler(Editor3DActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        setRenderReady(Editor3DActivity.this, false);
                        if (getMode(Editor3DActivity.this) != 2 || getPivotView(Editor3DActivity.this) == null) {
                            return;
                        }
                        Integer color = colorForViewport(Editor3DActivity.this, left, top, width, height);
                        if (color != null) {
                            getPivotView(Editor3DActivity.this).setRingColor(color);
                        } else {
                            getPivotView(Editor3DActivity.this).setRingColor(0);
                        }
                    }
                });
            }
        });
        GLSurfaceView view = glView;
        if (view != null) {
            view.requestRender();
        }
    }

    private void showPreviewPanel(boolean show) {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
            dividerView.setAlpha(1f);
        }
        updateZoomLabels();
    }

    private void forCurrentPalette(PaletteAction action) {
        if (action != null) {
            ColorPaletteFragment palette = currentPalette();
            if (palette != null && palette.isReady()) {
                action.apply(palette);
            }
        }
    }

    static boolean isOverlayLayerEnabled(Editor3DActivity activity) {
        return activity.overlayLayerEnabled;
    }

    static void setPinchScale2(Editor3DActivity activity, float value) {
        activity.lastTouchY2 = value;
    }

    static void refreshSelection(Editor3DActivity activity) {
        activity.copyCanvasBitmap();
    }

    static void clearTouchDrag(Editor3DActivity activity) {
        activity.reloadSkin();
    }

    private void showDropperTip() {
        // Premium builds show no banner, and the load is run on the UI thread.
        if (AppConfig.premium) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(StringResources.restore_dropper_add);
                AdManager.getInstance().loadBanner(getContext(Editor3DActivity.this),
                        (RelativeLayout) findViewById(ViewIds.bottombar_2),
                        title, getString(StringResources.youtube_playlist));
            }
        });
    }

    private void applyPinchZoom(float scale) {
        // Non-positive scales are dropped before they can reach zoomBy.
        if (renderer == null || scale <= 0f) return;
        // 拡縮の変化量を抑え、1 回あたり 0.85～1.15 倍に制限する
        float factor = 1f + (scale - 1f) * 0.8f;
        if (factor < 0.85f) {
            factor = 0.85f;
        } else if (factor > 1.15f) {
            factor = 1.15f;
        }

        renderer.zoomBy(factor);

        if (busy) {
            updateZoomScale();
        } else {
            GLSurfaceView view = glView;
            if (view != null) {
                view.requestRender();
            }
        }
        // Pan is clamped and applied only after the zoom changes, so the clamp runs against the
        // new zoom.
        clampPan();
        applyTranslation();
    }

    private void dismissOptionsDialog() {
        Dialog dialog = optionsDialog;
        if (dialog != null && dialog.isShowing()) {
            optionsDialog.dismiss();
        }
        optionsDialog = null;
        optionsDialogView = null;
    }

    private boolean handlePasteTouch(MotionEvent event) {
        // Used only while a paste is active. Multi-touch, or a down on the drawing, help, bottom
        // bar, hint or overlay, is passed through without tracking.
        if (selectionMode == SelectionMode.PASTE && pasteOverlay != null && pasteOverlay.isPasteActive()) {
            if (event.getPointerCount() > 1) {
                needsRefresh = false;
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (isTouchOnDrawing(event.getRawX(), event.getRawY()) ||
                        isEventInView(helpView, event) ||
                        isEventInView(bottomBarView, event) ||
                        isEventInView(hintView, event) ||
                        isTouchOnOverlay(event)) {
                    needsRefresh = false;
                    return false;
                }
                needsRefresh = true;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                return true;
            }
            // Once tracking is dropped, the rest of the sequence is not consumed.
            if (!needsRefresh) {
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                needsRefresh = false;
                float dx = event.getRawX() - touchDownX;
                float dy = event.getRawY() - touchDownY;
                // 24 px is used when touchSlop is not set. The test compares squared distances:
                // with a slop of 24, a move of 15 by 18 gives 549 < 576, so it counts as a tap.
                float slop = touchSlop > 0f ? touchSlop : 24f;
                // 移動量がわずかならタップとして扱う
                if (dx * dx + dy * dy < slop * slop) {
                    pasteOverlay.handleOutsideTap();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                needsRefresh = false;
            }
            return true;
        }
        needsRefresh = false;
        return false;
    }
}
