package com.dalsabex.pelnedex.editor3d;

import clipboard.ClipboardEntry;
import app.editor.ClipboardStore;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.pelnedex.colorpicker.ArrowTooltip;
import app.util.BitmapUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.StringIds;
import com.dalsabex.pelnedex.ViewIds;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;

import java.util.ArrayList;

public class Editor3DActivity
        extends AppCompatActivity {
    private static final int DEFAULT_BOTTOM_HEIGHT_DP = 252;
    private static final int BRUSH_SIZE_TOOLTIP_DELAY_MS = 400;
    private int state;
    private float downX;
    private Dialog dialog;
    private ArrayList getRotationAngle;
    private ClipboardStore capture;
    private float downY;
    private DeactivatableViewPager pager;
    private Dialog activeDialog2;
    private float lastFocusX;
    private SkinRenderer renderer;
    private View bottomBar3;
    private View bottomPanelView;
    private View overlayView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private float lastFocusY;
    private Dialog exitDialog;
    private EditorTutorial editSession;
    private boolean isBrushActive;
    private SkinGLSurfaceView dialogView3D;
    private SkinRenderer dialogRenderer;
    private boolean view3DActive;
    private boolean skinLoading;
    private ImageButton cubeToggleButton;
    private int offsetX;
    private int offsetY;
    private boolean pendingRedraw;
    private int pasteWidth;
    private boolean dismissing;
    private int pasteHeight;
    private View dialogRoot;
    private ImageView overlayImage;
    private TextView brightnessLabel;
    private boolean loaded;
    private View overlayFrame;
    private View fieldView;
    private View sliderClose;
    private Runnable pendingAction;
    private Context context;
    private View bottomBar5;
    private Runnable scheduledAction;
    private float gridOpacity;
    private Handler handler;
    private Bitmap cachedBitmap;
    private View faceView;
    private boolean dropperMoved;
    private String partKey;
    private ZoomableRelativeLayout zoomLayout;
    private String currentPart;
    private RelativeLayout checkerboardLayout;
    private String imageType;
    private ArrowTooltip bitmapLoader;
    private DrawingView drawingView;
    private float lastTouchY;
    private boolean colorAlphaEnabled;
    private ImageView previewImage;
    private String skinKey;
    private boolean hasSelection;
    private Editor3DSelectionOverlayView selectionOverlay;
    private boolean secondLayer;
    private Editor3DPasteOverlayView pasteOverlay;
    private ImageView maskImage;
    private boolean fullSkinMode;
    private ImageButton undoButton;
    private boolean hdSkin;
    private DropperOverlayView dropperOverlay;
    private ImageButton redoButton;
    private ImageButton saveButton;
    private Dialog secondaryDialog;
    private Bitmap skinBitmap;
    private View helpView;
    private TextureEditor editorController;
    private boolean paused;
    private boolean stopped;
    private float touchStartX;
    private View bottomBarView;
    private float touchStartY;
    private Bitmap originalBitmap;
    private int activeIndex;
    private int panelWidth;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateNavigation(Editor3DActivity.this);
        }
    };
    private boolean autoSave = false;
    private int toolColor = Color.BLACK;
    private int toolMode = 0;
    private int toolSize = 1;
    private int selectedTab = -1;
    private int brushSize = 1;
    private final GridDrawable history = new GridDrawable();
    private float viewScale = 1.0F;
    private float panY = Float.NaN;
    private float panX = Float.NaN;
    private final float[] lastValues = new float[7];
    private boolean isPanelPending;
    private float transparencyOpacity;
    private boolean checkerboardVisible;
    private int zoomLevel;
    private int frameCount;
    private final Animator.AnimatorListener animatorListener;


    private enum SelectionMode { SELECTION, PASTE }

    private interface ClipboardEntryListener {
        void onEntry(ClipboardEntry entry);
    }

    static boolean onCanvasTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.handleCanvasTouch(event);
    }

    static void requestPanelRefresh(Editor3DActivity activity) {
        activity.refreshPanels();
    }

    private void updateLayoutWhenReady() {
        if (checkerboardLayout == null || zoomLayout == null) {
            return;
        }
        // NaN panY means no pan has been stored yet, so the translation is applied at once without
        // waiting for layout.
        if (Float.isNaN(this.panY)) {
            applyTranslation();
            return;
        }
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                if (getOverlayLayout(Editor3DActivity.this) == null ||
                        getZoomLayout(Editor3DActivity.this) == null ||
                        !isBusy(Editor3DActivity.this)) {
                    return;
                }
                if (getZoomLayout(Editor3DActivity.this).getHeight() <= 0) {
                    // The runnable posts itself again until the zoom layout has a height. It stops
                    // when the layouts are gone or isBusy is false.
                    getZoomLayout(Editor3DActivity.this).post(this);
                    return;
                }
                finishEditing(Editor3DActivity.this);
            }
        };
        if (this.zoomLayout.getHeight() > 0) {
            apply.run();
        } else {
            this.zoomLayout.post(apply);
        }
    }

    private void copyCanvasBitmap() {
        if (drawingView == null) {
            recycleBackup();
            return;
        }
        Bitmap src = drawingView.getCanvasBitmap();
        if (src == null || src.isRecycled()) {
            recycleBackup();
            return;
        }
        Bitmap old = cachedBitmap;
        // Recycle the old copy only when it is not the live canvas bitmap, because recycling that
        // would break the canvas.
        if (old != null && old != src && !old.isRecycled()) {
            cachedBitmap.recycle();
        }
        // The cache is always a fresh immutable ARGB_8888 copy, so later drawing never changes it.
        cachedBitmap = src.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void cancelPendingHint() {
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        // The skin is saved even when there is no handler.
        saveSkinToFile();
    }

    private boolean isTouchOnDrawing(float rawX, float rawY) {
        if (checkerboardLayout == null || drawingView == null) {
            return false;
        }
        if (!isPointInView(checkerboardLayout, rawX, rawY)) {
            return false;
        }
        int[] px = new int[2];
        if (!mapTouchToPixel(rawX, rawY, px)) {
            return false;
        }
        // In full-skin mode, pixels outside the skin area do not count as drawing hits.
        if (fullSkinMode && drawingView.isOutsideSkin(px[0], px[1])) {
            return false;
        }
        return true;
    }

    private void positionPasteToolbar() {
        if (helpView == null || pasteOverlay == null || !pasteOverlay.isActive() || isBrushActive
                || isHelpPanelVisible() || isToolbarVisible()) {
            return;
        }
        final View toolbar = helpView;
        // INVISIBLE still takes part in layout, so the toolbar gets a width before it is placed
        // without showing at a stale position.
        if (toolbar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.INVISIBLE);
        }
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Mode and overlay state are checked again because they can change before the
                // posted run.
                if (getInteractionMode(Editor3DActivity.this) != SelectionMode.PASTE
                        || getPasteOverlayView(Editor3DActivity.this) == null
                        || !getPasteOverlayView(Editor3DActivity.this).isActive()
                        || !(toolbar.getParent() instanceof View)) {
                    return;
                }
                View parent = (View) toolbar.getParent();
                if (toolbar.getWidth() <= 0) {
                    return;
                }
                RectF bounds = new RectF();
                if (!hitsPaint(Editor3DActivity.this, bounds)) {
                    return;
                }
                int[] loc = new int[2];
                parent.getLocationOnScreen(loc);
                float margin = BitmapUtils.dpToPx(10);
                float edge = BitmapUtils.dpToPx(8);
                // Bounds are in screen coordinates, and subtracting the parent's location turns
                // them into translations within the parent.
                float x = bounds.centerX() - toolbar.getWidth() / 2f - loc[0];
                // Above the paste bounds, or below them when there is no room above.
                float y = bounds.top - margin - toolbar.getHeight() - loc[1];
                if (y < edge) {
                    y = bounds.bottom + margin - loc[1];
                }
                float minX = edge;
                float maxX = parent.getWidth() - toolbar.getWidth() - edge;
                float minY = edge;
                float maxY = parent.getHeight() - toolbar.getHeight() - edge;
                // When the parent is narrower than the toolbar, maxX is below minX and the outer
                // max pins the toolbar to the 8dp edge.
                x = Math.max(minX, Math.min(x, maxX));
                y = Math.max(minY, Math.min(y, maxY));
                toolbar.setTranslationX(x);
                toolbar.setTranslationY(y);
                toolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setLoupeHidden(boolean hidden) {
        if (dropperOverlay != null) {
            dropperOverlay.setLoupeHiddenForDrag(!hidden);
        }
    }

    private void releaseDropper() {
        if (dialogView3D != null) {
            // The touch listener is removed and the GL view paused before the reference is
            // dropped, so the surface gets no more input or frames.
            dialogView3D.setOnTouchListener(null);
            dialogView3D.onPause();
            dialogView3D = null;
        }
        dialogRenderer = null;
        view3DActive = false;
    }

    static ImageButton getCubeToggleButton(Editor3DActivity activity) {
        return activity.cubeToggleButton;
    }

    static View getOverlayView(Editor3DActivity activity) {
        return activity.overlayView;
    }

    static void setDownX(Editor3DActivity activity, float value) {
        activity.downX = value;
    }

    static boolean onViewTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.handleViewTouch(event);
    }

    static void requestPanelShown(Editor3DActivity activity, boolean shown) {
        activity.setPanelShown(shown);
    }

    private void applySelection() {
        if (!isReadyForCopy()) {
            return;
        }
        syncSelectionOverlay();
        Bitmap extracted = drawingView.getSelectedBitmap();
        if (extracted == null) {
            refreshState();
            return;
        }
        // Clipboard items default to a 64x64 skin size when neither the skin nor the controller
        // has a bitmap yet.
        int w = 64;
        int h = 64;
        if (skinBitmap != null) {
            w = skinBitmap.getWidth();
            h = skinBitmap.getHeight();
        } else if (editorController.getBitmap() != null) {
            w = editorController.getBitmap().getWidth();
            h = editorController.getBitmap().getHeight();
        }
        if (capture.addItem(extracted, w, h) != null) {
            showMessageResource(StringIds.selectionCopied);
        }
        // The extracted bitmap can be the canvas bitmap itself, and that one must not be recycled
        // after being added to the clipboard.
        if (!extracted.isRecycled() && extracted != drawingView.getCanvasBitmap()) {
            extracted.recycle();
        }
        refreshState();
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private boolean handleSelectionTouch(MotionEvent event) {
        if (selectionOverlay == null || !selectionOverlay.isActive()) {
            skinLoading = false;
            return false;
        }
        // A second finger cancels any forwarded resize gesture, so the overlay never keeps a
        // half-finished drag.
        if (event.getPointerCount() > 1) {
            if (skinLoading) {
                skinLoading = false;
                dispatchTouch(event, MotionEvent.ACTION_CANCEL);
            }
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches that start on the canvas, the bottom bars or an overlay are left to other
            // handlers.
            if (isEventInView(checkerboardLayout, event)
                    || isEventInView(bottomBarView, event)
                    || isEventInView(bottomPanelView, event)
                    || isTouchOnOverlay(event)) {
                skinLoading = false;
                return false;
            }
            float[] coord = new float[2];
            toOverlayCoords(event.getRawX(), event.getRawY(), coord);
            // Only a down event on a resize handle claims the gesture. skinLoading then means this
            // handler owns it until UP or CANCEL.
            if (selectionOverlay.isOverResizeHandle(coord[0], coord[1])) {
                skinLoading = true;
                dispatchTouch(event, action);
                return true;
            }
            skinLoading = false;
            return false;
        }
        if (skinLoading) {
            dispatchTouch(event, action);
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                skinLoading = false;
            }
            return true;
        }
        return false;
    }

    private boolean isOnDrawingHit(float rawX, float rawY) {
        if (!fullSkinMode || drawingView == null) {
            return false;
        }
        int[] px = new int[2];
        if (!mapTouchToPixel(rawX, rawY, px)) {
            return false;
        }
        return drawingView.isOutsideSkin(px[0], px[1]);
    }

    private void updateOverlaySizes(boolean brushActive) {
        if (selectionOverlay == null) {
            return;
        }
        // Grid sizes change only once both paste dimensions are positive. With brushActive, the
        // whole grid is also selected.
        if (pasteWidth > 0 && pasteHeight > 0) {
            selectionOverlay.setGridSize(pasteWidth, pasteHeight);
            if (brushActive) {
                selectionOverlay.selectAll();
            }
        }
        if (pasteOverlay != null && pasteWidth > 0 && pasteHeight > 0) {
            pasteOverlay.setGridSize(pasteWidth, pasteHeight);
        }
        updateOverlayVisibility2();
    }

    private void setSupportAlpha(boolean support) {
        // Does nothing when the requested state already holds.
        if (colorAlphaEnabled == support) {
            return;
        }
        setSecondLayer(support);
    }

    private void toggleOptions() {
        if (dialogRoot != null && dialogRoot.getVisibility() == View.VISIBLE) {
            hasSelection = false;
            hideSecondaryPanel();
        } else {
            hasSelection = true;
            setOptionsVisible(false);
        }
    }

    static ImageButton getRedoButton(Editor3DActivity activity) {
        return activity.redoButton;
    }

    static int getSelectedTab(Editor3DActivity activity) {
        return activity.selectedTab;
    }

    static void setDownY(Editor3DActivity activity, float value) {
        activity.downY = value;
    }

    static void requestHidePrimaryPanel(Editor3DActivity activity) {
        activity.hidePrimaryPanel();
    }

    static void requestShowPrimaryPanel(Editor3DActivity activity) {
        activity.showPrimaryPanel();
    }

    private void applyToolSettings() {
        if (drawingView == null) {
            return;
        }
        // Every tool flag is cleared first, so only the current mode's flag stays set.
        drawingView.setNoEvent(false);
        drawingView.setErase(false);
        drawingView.setColorPicker(false, null);
        drawingView.setBrighter(false);
        drawingView.setSpray(false);
        drawingView.setSmudge(false);
        drawingView.setFill(false);
        drawingView.setSupportAlpha(colorAlphaEnabled);
        drawingView.setColor(toolColor);
        drawingView.setTempColor(toolColor);
        int size = 1;
        // Only modes 0 and 1 use the chosen size. Every other mode draws with a 1-texel brush.
        if (toolMode == 0 || toolMode == 1) {
            size = toolSize;
        }
        drawingView.setBrushSizeTexels(size);
        switch (toolMode) {
            case 1:
                drawingView.setErase(true);
                break;
            case 2:
                // Modes 2, 6 and 9 stop the drawing view from handling touch events.
                drawingView.setNoEvent(true);
                break;
            case 3:
                drawingView.setBrighter(true);
                break;
            case 6:
                drawingView.setNoEvent(true);
                break;
            case 9:
                drawingView.setNoEvent(true);
                break;
            default:
                break;
        }
        updateOverlayVisibility2();
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static String[] getSkinPartsForSide(String side) {
        // Returns null for a null or unknown side, so callers must check for it. Matching is exact
        // and case-sensitive.
        if (side == null) {
            return null;
        }
        if (side.contentEquals("FRONT") || side.contentEquals("BACK")) {
            return new String[]{"SKIN_HEAD", "SKIN_BODY", "SKIN_ARM_L", "SKIN_ARM_R", "SKIN_LEG_L", "SKIN_LEG_R"};
        }
        if (side.contentEquals("LEFT")) {
            return new String[]{"SKIN_HEAD", "SKIN_ARM_L", "SKIN_LEG_L"};
        }
        if (side.contentEquals("RIGHT")) {
            return new String[]{"SKIN_HEAD", "SKIN_ARM_R", "SKIN_LEG_R"};
        }
        if (side.contentEquals("TOP")) {
            return new String[]{"SKIN_HEAD", "SKIN_ARM_R", "SKIN_ARM_L"};
        }
        if (side.contentEquals("BOTTOM")) {
            return new String[]{"SKIN_HEAD", "SKIN_ARM_R", "SKIN_ARM_L", "SKIN_LEG_R", "SKIN_LEG_L"};
        }
        return null;
    }

    private boolean isOutsideTouch(MotionEvent event) {
        if (!isEventInView(faceView, event)) {
            return false;
        }
        // A touch counts as outside only if it is inside faceView but not on a control, an overlay
        // or the drawing.
        if (isEventInView(bottomBar3, event)
                || isEventInView(undoButton, event)
                || isEventInView(redoButton, event)
                || isEventInView(bottomPanelView, event)
                || isEventInView(bottomBarView, event)
                || isTouchOnOverlay(event)) {
            return false;
        }
        float x = event.getRawX();
        float y = event.getRawY();
        if (isTouchOnDrawing(x, y)) {
            return false;
        }
        // In mode 6, a touch on the canvas outside the skin area is still not treated as outside.
        if (toolMode == 6 && isOnDrawingHit(x, y)) {
            return false;
        }
        return true;
    }

    private void showBrushSizeTooltip() {
        if (isFinishing()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
        // The tooltip is shown at most once, recorded in this preference, and only after
        // onboarding has been seen.
        if (prefs.getBoolean("PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN", false)) {
            return;
        }
        if (!EditorTutorial.hasSeenOnboarding(this)) {
            return;
        }
        updateOverlayVisibility();
        View target = getActiveToolPanel();
        if (target == null || !target.isAttachedToWindow()) {
            return;
        }
        releaseLoader();
        ArrowTooltip tooltip = ArrowTooltip.showBelow(target, StringIds.brushSizeTooltip, 5000L);
        // If the first tooltip fails to show, one retry runs after BRUSH_SIZE_TOOLTIP_DELAY_MS.
        if (tooltip.isShowing()) {
            bitmapLoader = tooltip;
            markBrushTooltipShown();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The preference is read again because it may have been set during the delay.
                if (isFinishing() || getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE)
                        .getBoolean("PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN", false)) {
                    return;
                }
                resetSelection(Editor3DActivity.this);
                View retryTarget = getToolPanel2(Editor3DActivity.this);
                if (retryTarget == null || !retryTarget.isAttachedToWindow()) {
                    return;
                }
                resetBrushState(Editor3DActivity.this);
                ArrowTooltip retryTooltip =
                        ArrowTooltip.showBelow(retryTarget, StringIds.brushSizeTooltip, 5000L);
                if (retryTooltip.isShowing()) {
                    assignTooltip(Editor3DActivity.this, retryTooltip);
                    clearSelection(Editor3DActivity.this);
                }
            }
        }, (long) BRUSH_SIZE_TOOLTIP_DELAY_MS);
    }

    private void computeSizes() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int rightWidth;
        // Tablets take both panel sizes from dimension resources. activeIndex holds the bottom
        // panel height.
        if (Application.isTablet(context)) {
            rightWidth = getResources().getDimensionPixelSize(DimenResources.tabletPanelWidth);
            activeIndex = getResources().getDimensionPixelSize(DimenResources.tabletPanelHeight);
            panelWidth = rightWidth;
            return;
        }
        // On phones the bottom panel is 30% of screen height but at least 252dp. Example: 1280px
        // tall at density 2 gives 384, which is raised to 504. 1920px tall gives 576.
        int bottomHeight = Math.round(size.y * 0.3f);
        int minHeight = BitmapUtils.dpToPx(DEFAULT_BOTTOM_HEIGHT_DP);
        if (bottomHeight < minHeight) {
            bottomHeight = minHeight;
        }
        activeIndex = bottomHeight;
        // Phones have no side panel.
        panelWidth = 0;
    }

    private final int[] getToolIds() {
        return new int[]{
                ViewIds.firstToolButton,
                ViewIds.secondToolButton,
                ViewIds.thirdToolButton,
                ViewIds.fourthToolButton,
                ViewIds.fifthToolButton,
                ViewIds.sixthToolButton,
                ViewIds.seventhToolButton,
                ViewIds.eighthToolButton
        };
    }

    static ImageButton getUndoButton(Editor3DActivity activity) {
        return activity.undoButton;
    }

    static DeactivatableViewPager getPager(Editor3DActivity activity) {
        return activity.pager;
    }

    static void setSecondaryDialog(Editor3DActivity activity, Dialog dialog) {
        activity.secondaryDialog = dialog;
    }

    static void requestHideToolPanel(Editor3DActivity activity) {
        activity.hideToolPanel();
    }

    static void requestShowToolPanel(Editor3DActivity activity) {
        activity.showToolPanel();
    }

    private boolean applySkin(String part, String skinName) {
        if (part == null || skinName == null) {
            return false;
        }
        // The "_2ND" marker is removed so both layers share one part name.
        String normalizedName = skinName.replace("_2ND", "");
        boolean fullMode = part.contentEquals("SKIN_FULL");
        partKey = part;
        currentPart = normalizedName;
        fullSkinMode = fullMode;
        loadUvMap();
        // Full-skin mode uses the whole part size with zero offset. It fails only when that size
        // is zero in either dimension.
        if (fullSkinMode) {
            Point partSize = computePartSize(currentPart, imageType);
            pasteWidth = partSize.x;
            pasteHeight = partSize.y;
            offsetX = 0;
            offsetY = 0;
            return pasteWidth > 0 && pasteHeight > 0;
        }
        return loadFlatUvBounds(partKey, currentPart, colorAlphaEnabled);
    }

    // Largest whole-pixel scale that fits the part into the available space, at least 1.
    private int computeScale(float availableHeight, int availableWidth, int availableHeightWidth) {
        // Math.max(1, ...) keeps the division defined before a part size is known. Height rounds
        // while both widths floor, so for availableHeight 500, width 300, part 8x8 the result is
        // min(round(62.5)=63, 37, ...) = 37.
        int heightScale = Math.max(1, Math.round(availableHeight / Math.max(1, pasteHeight)));
        int widthScale = availableWidth / Math.max(1, pasteWidth);
        int heightScaleWidth = availableHeightWidth / Math.max(1, pasteHeight);
        return Math.max(1, Math.min(heightScale, Math.min(widthScale, heightScaleWidth)));
    }

    private boolean isTouchOnFrame(MotionEvent event) {
        if (faceView == null || faceView.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        faceView.getLocationOnScreen(loc);
        int viewW = faceView.getWidth();
        int viewH = faceView.getHeight();
        for (int i = 0; i < event.getPointerCount(); i++) {
            // Maps pointer i to screen coordinates by adding the offset between pointer 0's local
            // and raw position. This holds only while the view is not scaled or rotated.
            float rawX = event.getX(i) - event.getX() + event.getRawX();
            float rawY = event.getY(i) - event.getY() + event.getRawY();
            // Bounds are half-open, so a touch exactly on the right or bottom edge counts as
            // outside.
            if (rawX >= loc[0] && rawX < loc[0] + viewW &&
                    rawY >= loc[1] && rawY < loc[1] + viewH) {
                return true;
            }
        }
        return false;
    }

    private void showDialogIfNeeded() {
        if (editSession == null) {
            return;
        }
        // While the exit dialog is showing, the tutorial is not started and only the dismissing
        // flag is set.
        if (exitDialog != null && exitDialog.isShowing()) {
            dismissing = true;
            return;
        }
        editSession.start();
        if (!editSession.isPopupShowing()) {
            maybeShowBrushTooltip();
        }
    }

    private int indexOfTag(int tag) {
        if (getRotationAngle == null) {
            return 0;
        }
        for (int i = 0; i < getRotationAngle.size(); i++) {
            View view = (View) getRotationAngle.get(i);
            try {
                // Non-numeric tags are skipped. A missing list, no match and a match at index 0
                // all return 0.
                if (Integer.parseInt(String.valueOf(view.getTag())) == tag) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return 0;
    }

    static Dialog getActiveDialog2(Editor3DActivity activity) {
        return activity.activeDialog2;
    }

    static ArrayList getRotationAngles(Editor3DActivity activity) {
        return activity.getRotationAngle;
    }

    static void setPendingRedraw(Editor3DActivity activity, boolean pending) {
        activity.pendingRedraw = pending;
    }

    static void requestHideSecondaryPanel(Editor3DActivity activity) {
        activity.hideSecondaryPanel();
    }

    static void requestShowSecondaryPanel(Editor3DActivity activity) {
        activity.showSecondaryPanel();
    }

    private void updateCanvas() {
        boolean showBrush = isPanelPending;
        // The export mask applies only with alpha enabled, autoSave off and the checkerboard
        // shown.
        boolean showExportMask = colorAlphaEnabled && !autoSave && checkerboardVisible;
        if (drawingView != null) {
            if (colorAlphaEnabled && !showExportMask) {
                if (fullSkinMode) {
                    drawingView.setTransparencyPattern(0, transparencyOpacity);
                } else {
                    drawingView.setTransparencyPattern(0, transparencyOpacity);
                }
            } else {
                if (fullSkinMode) {
                    // Pattern 1 is used only in full-skin mode when alpha is off or the export
                    // mask is shown. Every other case uses pattern 0.
                    drawingView.setTransparencyPattern(1, transparencyOpacity);
                } else {
                    drawingView.setTransparencyPattern(0, transparencyOpacity);
                }
            }
        }
        if (checkerboardLayout == null) {
            return;
        }
        if (showBrush) {
            int scale = Math.max(1, brushSize);
            int gridSize = hdSkin ? 2 : 1;
            boolean alexSlim = imageType != null && imageType.contentEquals("ALEX");
            // Without alpha the grid is drawn at a quarter of the opacity, so 0.8 becomes 0.2.
            float imageOpacity = colorAlphaEnabled && !showExportMask
                    ? transparencyOpacity
                    : transparencyOpacity * 0.25f;
            history.setGrid(scale, imageOpacity);
            history.setFace(fullSkinMode, currentPart, alexSlim ? 1 : 0, gridSize);
            if (previewImage != null) {
                previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
                previewImage.setClickable(false);
                previewImage.setFocusable(false);
                // A listener that returns false lets touches pass through the preview image to the
                // views below.
                previewImage.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        return false;
                    }
                });
                previewImage.setImageDrawable(history);
                previewImage.setVisibility(View.VISIBLE);
            }
            if (colorAlphaEnabled && !showExportMask) {
                checkerboardLayout.setBackgroundColor(0);
            } else if (fullSkinMode) {
                checkerboardLayout.setBackgroundColor(0);
            } else if (brushSize > 0) {
                drawCheckerboard(brushSize);
            } else {
                checkerboardLayout.setBackgroundColor(0);
            }
        } else {
            if (previewImage != null) {
                previewImage.setVisibility(View.GONE);
                previewImage.setImageDrawable(null);
            }
            // When brushSize is not positive and no other branch matches, the background is left
            // as it was.
            if (fullSkinMode) {
                checkerboardLayout.setBackgroundColor(0);
            } else if (colorAlphaEnabled && !showExportMask) {
                checkerboardLayout.setBackgroundColor(0);
            } else if (brushSize > 0) {
                drawCheckerboard(brushSize);
            }
        }
    }

}
