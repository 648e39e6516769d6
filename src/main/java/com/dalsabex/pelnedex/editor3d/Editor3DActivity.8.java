package com.dalsabex.pelnedex.editor3d;

import app.pelnedex.colorpicker.ArrowTooltip;

import app.editor.ClipboardStore;
import app.editor.ColorPaletteFragment;
import app.editor.RingView;

import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import render.SkinRenderer;

import app.util.BitmapUtils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import java.util.Arrays;

/**
 * Activity for the 3D skin editor. It holds the view, gesture and tool state, and exposes
 * package-level static accessors so code outside the class body can reach its private members.
 */
public class Editor3DActivity extends AppCompatActivity {
    private static final int[] GRAY_SHADES = {-15263977, -13750738, -12237499, -10724260, -9145228, -7631989,
            -6118750, -4605511, -3092272, -1513240, -1};
    // Views whose on-screen area takes touches away from the canvas gestures.
    private static final int[] OVERLAY_IDS = {ResourceIds.floating_control_1, ResourceIds.floating_control_2,
            ResourceIds.floating_control_3, ResourceIds.floating_control_4, ResourceIds.floating_control_5,
            ResourceIds.floating_control_6, ResourceIds.floating_control_7, ResourceIds.floating_control_8,
            ResourceIds.floating_control_9, ResourceIds.floating_control_10, ResourceIds.floating_control_11,
            ResourceIds.floating_control_12, ResourceIds.floating_control_13, ResourceIds.floating_control_14,
            ResourceIds.floating_control_15, ResourceIds.floating_control_16};
    private int hslHue;
    private FrameLayout bottomBar;
    private int hslSaturation;
    private int hslLightness;
    private float panX;
    private ClipboardStore clipboard;
    private float panY;
    private DeactivatableViewPager pager;
    private boolean hasPendingResult;
    private SkinGLSurfaceView glView;
    private float lastFocusX;
    private SkinRenderer renderer;
    private float lastFocusY;
    private GuideCubeView cubeView;
    private String pasteSource;
    private View cubeToggleView;
    private boolean gestureActive;
    private Dialog activeDialog;
    private EditSession editSession;
    private ImageButton cubeButton;
    private boolean awaitingSave;
    private TextView messageText;
    private boolean symmetryEnabled;
    private boolean dialogShown;
    private View floatingBar;
    private boolean faceViewActive;
    private TextView sizeLabel;
    private boolean dialogPending;
    private View sizePanel;
    private View secondaryToolbar;
    private Context context;
    private Handler handler;
    private SeekBar brushSlider;
    private boolean layoutReady;
    private int sampleCount;
    private float velocity;
    private TextView sizeLabelLandscape;
    private View containerView;
    private Bitmap cachedBitmap;
    private View toolOptionsView;
    private View faceView;
    private boolean colorPickMode;
    private View sizePanelLandscape;
    private ZoomableRelativeLayout zoomLayout;
    private boolean dropperMoved;
    private TextView sizeLabelPopup;
    private RelativeLayout canvasContainer;
    private float touchDownX;
    private DrawingView drawingView;
    private float touchDownY;
    private boolean outerLayerSelected;
    private ArrowTooltip activeTooltip;
    private boolean secondaryPanelShown;
    private Editor3DSelectionOverlayView selectionOverlay;
    private boolean isDirty;
    private boolean floatingBarExpanded;
    private Editor3DPasteOverlayView pasteOverlay;
    private ImageButton viewSettingsButton;
    private ImageButton menuButton;
    private RingView colorWheel;
    private Dialog optionsDialog;
    private TextureEditor editorController;
    private boolean isLoadingAsync;
    private PaintTool paintTool;
    private boolean gestureLocked;
    private boolean loaded;
    private float dragStartX;
    private Bitmap hslSourceBitmap;
    private float dragStartY;
    private Rect selectionRect;
    private Quaternion dragStartRotation;
    private int bottomBarHeight;
    private boolean hslWholeSkin;
    private boolean hslChanged;
    private boolean innerPreview = false;
    private int toolMode = 0;
    private int brushSize = 1;
    private boolean cubeEnabled = true;
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    /**
     * NaN until updateScrollAnchor has computed an anchor from a selection.
     */
    private float ringAnchorY = Float.NaN;
    /**
     * Touch sample history, always cleared together with sampleCount by resetTouchHistory.
     */
    private final float[] lastValues = new float[7];
    private int pasteRotation;
    private final Animator.AnimatorListener animatorListener;
    private final Animator.AnimatorListener fadeInListener;

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    /**
     * Limits the pan offset to half the size of the view being shown each way: the face view in
     * face view, otherwise the container. A width of 800 keeps panX within -400..400. If the view
     * is null or not measured yet (zero size), the pan is left as it is.
     */
    private void clampPan() {
        View bounds;
        if (faceViewActive) {
            bounds = faceView;
        } else {
            bounds = containerView;
        }
        if (bounds != null) {
            float width = bounds.getWidth();
            float height = bounds.getHeight();
            if (!(width <= 0.0F) && !(height <= 0.0F)) {
                float maxX = width * 0.5F;
                float maxY = height * 0.5F;
                float x = panX;
                if (x > maxX) {
                    panX = maxX;
                } else {
                    float minX = -maxX;
                    if (x < minX) {
                        panX = minX;
                    }
                }
                float y = panY;
                if (y > maxY) {
                    panY = maxY;
                    return;
                }
                float minY = -maxY;
                if (y < minY) {
                    panY = minY;
                }
            }
        }
    }

    /**
     * Modes 0 and 9 both count as neutral.
     */
    private boolean isNeutralMode(int mode) {
        return mode == 0 || mode == 9;
    }

    /**
     * Shows the view settings tooltip once, guarded by a preference flag. It only runs while the
     * outer layer is selected and the button is visible and attached.
     */
    private void maybeShowViewSettingsTooltip() {
        if (!isFinishing() && !getSharedPreferences("PREF_PELNEDEX", 0)
                .getBoolean("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN", false) && outerLayerSelected
                && EditSession.canShowTooltips(this)) {
            View button = viewSettingsButton;
            if (button != null && button.getVisibility() == 0 && viewSettingsButton.isAttachedToWindow()) {
                releaseLoadingTask();
                ArrowTooltip tooltip = ArrowTooltip.show(viewSettingsButton, StringResources.tooltip_view_settings,
                        5000L);
                // The flag is set only after the tooltip really shows, so a failed attempt can be
                // retried on a later call.
                if (tooltip.isShowing()) {
                    activeTooltip = tooltip;
                    markViewSettingsTooltipShown();
                    return;
                }
                // The anchor may not be laid out yet; try once more a moment later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed retry checks the finishing state and the flag again, because
                        // either may have changed during the 400 ms wait.
                        if (!Editor3DActivity.this.isFinishing()
                                && !Editor3DActivity.this.getSharedPreferences("PREF_PELNEDEX", 0)
                                .getBoolean("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN", false)
                                && Editor3DActivity.getOpacityButton(Editor3DActivity.this) != null
                                && Editor3DActivity.getOpacityButton(Editor3DActivity.this).getVisibility() == 0
                                && Editor3DActivity.getOpacityButton(Editor3DActivity.this).isAttachedToWindow()) {
                            Editor3DActivity.updateSideState(Editor3DActivity.this);
                            ArrowTooltip tooltip = ArrowTooltip.show(
                                    Editor3DActivity.getOpacityButton(Editor3DActivity.this),
                                    StringResources.tooltip_view_settings, 5000L);
                            if (tooltip.isShowing()) {
                                Editor3DActivity.setActiveTooltip(Editor3DActivity.this, tooltip);
                                Editor3DActivity.onTooltipShown(Editor3DActivity.this);
                            }
                        }
                    }
                }, 400L);
            }
        }
    }

    /**
     * The inner-layer visibility goes to the surface view if there is one, otherwise to the
     * renderer. A render is then requested so the next frame reflects the change.
     */
    private void setPreviewMode(boolean enabled) {
        innerPreview = enabled;
        updateButtons();
        SkinGLSurfaceView surfaceView = glView;
        if (surfaceView != null) {
            surfaceView.setInnerVisible(isInnerVisible());
        } else {
            SkinRenderer skinRenderer = renderer;
            if (skinRenderer != null) {
                skinRenderer.setAnimate(isInnerVisible());
            }
        }
        refreshCanvas();
        GLSurfaceView view = glView;
        if (view != null) {
            view.requestRender();
        }
        if (faceViewActive) {
            updateUnderlayPreview();
        }
    }

    private void maybeShowDialog() {
        // Capture starts only in mode 6, outside face view, and when neither a dialog is pending
        // nor an async load is running.
        if (toolMode == 6 && !faceViewActive && !dialogPending && !isLoadingAsync) {
            startCapture();
        }
    }

    /**
     * Accessors and call-throughs used by code outside this class body.
     */
    static ClipboardStore getClipboard(Editor3DActivity activity) {
        return activity.clipboard;
    }

    static TextView getMessageText(Editor3DActivity activity) {
        return activity.messageText;
    }

    static void setActiveTooltip(Editor3DActivity activity, ArrowTooltip tooltip) {
        activity.activeTooltip = tooltip;
    }

    static void callHideMessage(Editor3DActivity activity) {
        activity.hideMessage();
    }

    static void callShowStatus(Editor3DActivity activity, String message) {
        activity.showStatus(message);
    }

    /**
     * bounds[1] and bounds[3] are the vertical extent of the selection in GL view pixels. The
     * centre is rescaled to sizePx. For example, top 100, bottom 300, view height 1024 and sizePx
     * 512 give an anchor of 100.
     */
    private void updateScrollAnchor(float[] bounds, int sizePx) {
        float selectionHeight = bounds[3] - bounds[1];
        View view = glView;
        int height;
        if (view != null && view.getHeight() > 0) {
            height = glView.getHeight();
        } else {
            height = sizePx;
        }
        // When the view is unmeasured, the height falls back to sizePx (ratio 1). If sizePx is
        // also not positive, the anchor keeps its old value.
        if (height > 0) {
            ringAnchorY = (bounds[1] + bounds[3]) * 0.5F * ((float) sizePx / height);
        }
        applyRingSize(selectionHeight, sizePx);
    }

    private void resetTouchHistory() {
        Arrays.fill(lastValues, 0.0F);
        sampleCount = 0;
    }

    /**
     * Hit test in raw screen coordinates. Null or non-visible views never match. The right and
     * bottom edges are exclusive.
     */
    private static boolean isPointInView(View view, float rawX, float rawY) {
        if (view != null && view.getVisibility() == 0) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float scaleXAccum = 1.0F;
            View current = view;
            float scaleYAccum = 1.0F;
            // The on-screen size includes the scale of every ancestor.
            while (current != null) {
                scaleXAccum *= current.getScaleX();
                scaleYAccum *= current.getScaleY();
                ViewParent parent = current.getParent();
                if (parent instanceof View) {
                    current = (View) parent;
                    continue;
                }
                current = null;
            }
            int left = location[0];
            // A 100 px wide view whose ancestors multiply to a scale of 2 covers 200 screen pixels
            // from its left edge.
            if (rawX >= left && rawX < left + view.getWidth() * scaleXAccum) {
                int top = location[1];
                if (rawY >= top && rawY < top + view.getHeight() * scaleYAccum) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pans by the movement of the midpoint of the first two pointers. Any further pointers are
     * ignored.
     */
    private void handleTwoFingerPan(MotionEvent event) {
        if (event != null) {
            int action = event.getActionMasked();
            // Fewer than two pointers, UP, CANCEL or POINTER_UP end the gesture. The next
            // two-finger move then starts from a fresh focus instead of jumping.
            if (event.getPointerCount() < 2 || action == 1 || action == 3 || action == 6) {
                hasPendingResult = false;
                return;
            }
            // Offset between view and screen coordinates, taken from the first pointer
            float offsetX = event.getRawX() - event.getX(0);
            float offsetY = event.getRawY() - event.getY(0);
            float midX = offsetX + (event.getX(0) + event.getX(1)) * 0.5F;
            float midY = offsetY + (event.getY(0) + event.getY(1)) * 0.5F;
            // A new pointer going down, or the first event after a reset, only records the focus
            // point.
            if (action == 5 || !hasPendingResult) {
                hasPendingResult = true;
                lastFocusX = midX;
                lastFocusY = midY;
                return;
            }
            if (action == 2) {
                float deltaX = midX - lastFocusX;
                float deltaY = midY - lastFocusY;
                lastFocusX = midX;
                lastFocusY = midY;
                // Moves under 0.5 px on both axes are dropped. The focus has already advanced, so
                // such moves do not add up.
                if (!(Math.abs(deltaX) < 0.5F) || !(Math.abs(deltaY) < 0.5F)) {
                    if (gestureLocked) {
                        // While gestures are locked, panning is damped: a 10 px move pans 5.5 px.
                        deltaX *= 0.55F;
                        deltaY *= 0.55F;
                    }
                    panView(deltaX, deltaY);
                }
            }
        }
    }

    /**
     * The session gets the new symmetry value before the state is saved, so the saved state
     * matches it.
     */
    private void setSymmetryEnabled(boolean enabled) {
        symmetryEnabled = enabled;
        pushSymmetryToSession();
        updateSelectedState();
        saveEditorState();
        showStatus(getString(enabled ? StringResources.symmetry_on : StringResources.symmetry_off));
        if (enabled) {
            showMirrorHelp();
        }
    }

    /**
     * Each call recomputes from hslSourceBitmap rather than from the current canvas. In whole-skin
     * mode the working bitmap is replaced. Otherwise the result, limited to selectionRect, is
     * drawn over the canvas bitmap, and the temporary bitmap is recycled after drawing.
     */
    private void applyHslAdjustment() {
        Bitmap source = hslSourceBitmap;
        if (source != null && !source.isRecycled()) {
            if (hslWholeSkin) {
                replaceWorkingBitmap(adjustHueSaturation(hslSourceBitmap, null, hslHue, hslSaturation, hslLightness));
                return;
            }
            DrawingView view = drawingView;
            if (view != null) {
                Bitmap canvasBitmap = view.getCanvasBitmap();
                if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                    Bitmap bitmap = adjustHueSaturation(hslSourceBitmap, selectionRect, hslHue, hslSaturation,
                            hslLightness);
                    new Canvas(canvasBitmap).drawBitmap(bitmap, 0.0F, 0.0F, null);
                    bitmap.recycle();
                    drawingView.invalidate();
                }
            }
        }
    }

    static boolean isGestureActive(Editor3DActivity activity) {
        return activity.gestureActive;
    }

    static EditSession getEditSession(Editor3DActivity activity) {
        return activity.editSession;
    }

    static void callSaveSkinToFile(Editor3DActivity activity) {
        activity.saveSkinToFile();
    }

    static boolean callIsHelpPanelVisible(Editor3DActivity activity) {
        return activity.isHelpPanelVisible();
    }

    static void callShowColorDialog(Editor3DActivity activity) {
        activity.showColorDialog();
    }

    /**
     * The fraction is clamped to 0..1 and inverted into alpha, so 0.25 gives 0.75. Null views are
     * ignored.
     */
    private void setFadeAlpha(ImageView view, float fraction) {
        if (view == null) {
            return;
        }
        if (fraction < 0.0F) {
            fraction = 0.0F;
        } else if (fraction > 1.0F) {
            fraction = 1.0F;
        }
        view.clearColorFilter();
        view.setAlpha(1.0F - fraction);
    }

    /**
     * The field is nulled even when the bitmap was already recycled, so later checks see no cached
     * bitmap.
     */
    private void recycleCachedBitmap() {
        Bitmap bitmap = cachedBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
    }

    private ColorPaletteFragment getCurrentPage() {
        ViewPager viewPager = pager;
        if (viewPager == null) {
            return null;
        }
        return getPageFragment(viewPager.getCurrentItem());
    }

    private static boolean isEventInView(View view, MotionEvent event) {
        return isPointInView(view, event.getRawX(), event.getRawY());
    }

    /**
     * Converts raw screen coordinates to overlay-local ones, dividing by the container's X scale
     * on both axes. A zero or negative scale counts as 1. For example, raw 300, overlay left 100
     * and scale 2 give 100.
     */
    private void toOverlayCoords(float rawX, float rawY, float[] out) {
        int[] location = new int[2];
        selectionOverlay.getLocationOnScreen(location);
        View container = canvasContainer;
        float scale = 1.0F;
        float scaleX;
        if (container != null) {
            scaleX = container.getScaleX();
        } else {
            scaleX = 1.0F;
        }
        if (!(scaleX <= 0.0F)) {
            scale = scaleX;
        }
        out[0] = (rawX - location[0]) / scale;
        out[1] = (rawY - location[1]) / scale;
    }

    /**
     * Null means SELECTION. Leaving PASTE clears the pending paste and its source before the new
     * mode is stored.
     */
    private void setEditMode(SelectionMode mode) {
        if (mode == null) {
            mode = SelectionMode.SELECTION;
        }
        SelectionMode paste = SelectionMode.PASTE;
        if (mode != paste && selectionMode == paste) {
            Editor3DPasteOverlayView overlay = pasteOverlay;
            if (overlay != null) {
                overlay.clearPaste();
            }
            pasteSource = null;
        }
        selectionMode = mode;
        updateOverlayVisibility2();
        refreshState();
        updateModeViews();
    }

    /**
     * Only applies on phones while the floating bar is visible. Expanded, it fills the parent with
     * no gravity or margins. Collapsed, it sits at the bottom, toPx(52) high, with 10 dp side
     * margins.
     */
    private void updateFloatingBarLayout() {
        if (floatingBar != null && !Application.isTablet(context) && floatingBar.getVisibility() == 0) {
            ViewGroup.LayoutParams layoutParams = floatingBar.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                if (floatingBarExpanded) {
                    params.width = -1;
                    params.height = -1;
                    params.gravity = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.topMargin = 0;
                } else {
                    params.width = -1;
                    params.height = toPx(52);
                    params.gravity = 80;
                    int bottomGap = BitmapUtils.dpToPx(8);
                    int sideMargin = BitmapUtils.dpToPx(10);
                    View bar = bottomBar;
                    if (bar != null && bar.getVisibility() == 0) {
                        // A bottom bar height of 0 is treated as not measured yet, so computeSizes
                        // runs before the margin is taken from it.
                        if (bottomBarHeight == 0) {
                            computeSizes();
                        }
                        // Keeps an 8 dp gap above the visible bottom bar, or above the screen edge
                        // when the bar is hidden.
                        params.bottomMargin = bottomBarHeight + bottomGap;
                    } else {
                        params.bottomMargin = bottomGap;
                    }
                    params.leftMargin = sideMargin;
                    params.rightMargin = sideMargin;
                    params.topMargin = 0;
                }
                floatingBar.setLayoutParams(params);
            }
        }
    }

    static Context getEditorContext(Editor3DActivity activity) {
        return activity.context;
    }

    static boolean isDialogShown(Editor3DActivity activity) {
        return activity.dialogShown;
    }

    static void callUpdateTabletToolbar(Editor3DActivity activity) {
        activity.updateTabletToolbar();
    }

    static boolean callIsToolbarVisible(Editor3DActivity activity) {
        return activity.isToolbarVisible();
    }

    static void callOnGuideCubeFaceHit(Editor3DActivity activity, CubeFaces.CubeFace face) {
        activity.onGuideCubeFaceHit(face);
    }

    /**
     * Does nothing unless editing is allowed. The selection overlay is synced and the undo
     * snapshot is pushed before the effect changes the canvas. The canvas is committed afterwards.
     * The message is optional.
     */
    private void applyEffect(DrawingView.Effect effect, EditRecord.BrushMode mode, String message) {
        if (canEdit()) {
            syncSelectionOverlay();
            pushUndoSnapshot(mode);
            drawingView.applyEffect(effect);
            commitCanvas();
            scheduleUpdate();
            if (message != null) {
                showMessage(message);
            }
        }
    }

    private void dismissActiveDialog() {
        Dialog dialog = activeDialog;
        if (dialog != null && dialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    /**
     * Centre of the wheel in its parent's coordinates, with translation included through getX and
     * getY. Null when there is no wheel.
     */
    private float[] getRingCenter() {
        View wheel = colorWheel;
        if (wheel == null) {
            return null;
        }
        return new float[]{wheel.getX() + colorWheel.getWidth() * 0.5F,
                colorWheel.getY() + colorWheel.getHeight() * 0.5F};
    }

    private boolean isActiveDialogShowing() {
        Dialog dialog = activeDialog;
        return dialog != null && dialog.isShowing();
    }

    /**
     * The start rotation is null when there is no renderer.
     */
    private void captureDragStart(float dragStartX, float dragStartY) {
        this.dragStartX = dragStartX;
        this.dragStartY = dragStartY;
        SkinRenderer skinRenderer = renderer;
        dragStartRotation = skinRenderer != null ? skinRenderer.getQuaternion() : null;
    }

    /**
     * Keeps both cube toggles and the cube view in the same enabled state. Each may be absent.
     */
    private void setCubeEnabled(boolean enabled) {
        cubeEnabled = enabled;
        View button = cubeButton;
        if (button != null) {
            button.setSelected(enabled);
        }
        View toggle = cubeToggleView;
        if (toggle != null) {
            toggle.setSelected(enabled);
        }
        GuideCubeView cube = cubeView;
        if (cube != null) {
            cube.setCubeEnabled(enabled);
            cubeView.requestRender();
        }
    }

    /**
     * All three size labels get the same text. Any of them may be absent.
     */
    private void updateBrushSizeLabels() {
        String string = getString(StringResources.brush_size_format, Integer.valueOf(brushSize));
        TextView view = sizeLabel;
        if (view != null) {
            view.setText(string);
        }
        TextView landscapeLabel = sizeLabelLandscape;
        if (landscapeLabel != null) {
            landscapeLabel.setText(string);
        }
        TextView popupLabel = sizeLabelPopup;
        if (popupLabel != null) {
            popupLabel.setText(string);
        }
    }

    static boolean isLoaded(Editor3DActivity activity) {
        return activity.loaded;
    }

    static Dialog getOptionsDialog(Editor3DActivity activity) {
        return activity.optionsDialog;
    }

    static void callResetCameraAnimated(Editor3DActivity activity, Runnable runnable) {
        activity.resetCameraAnimated(runnable);
    }

    static boolean callIsSelectingAt(Editor3DActivity activity, float x, float y) {
        return activity.isSelectingAt(x, y);
    }

    static void callSaveEditorState(Editor3DActivity activity) {
        activity.saveEditorState();
    }

    /**
     * Builds a tile 2 cells wide in which diagonal cells share a colour, and repeats it as the
     * background. A cellSize of 8 gives a 16x16 tile. Values below 1 are raised to 1.
     */
    private void setCheckerboardBackground(int cellSize) {
        if (canvasContainer == null) {
            return;
        }
        int cell = Math.max(1, cellSize);
        int tileSize = cell * 2;
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(-1184275);
        float cellF = cell;
        canvas.drawRect(0.0F, 0.0F, cellF, cellF, paint);
        float tileF = tileSize;
        canvas.drawRect(cellF, cellF, tileF, tileF, paint);
        paint.setColor(-1);
        canvas.drawRect(cellF, 0.0F, tileF, cellF, paint);
        canvas.drawRect(0.0F, cellF, cellF, tileF, paint);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Anti-aliasing and filtering are off so cell edges stay sharp when the tile is scaled.
        drawable.setAntiAlias(false);
        drawable.setFilterBitmap(false);
        Shader.TileMode mode = Shader.TileMode.REPEAT;
        drawable.setTileModeXY(mode, mode);
        canvasContainer.setBackground(drawable);
    }

    /**
     * Returns null when there is no region map or the position falls outside every region.
     * Otherwise the region is mapped to the selected layer before its colour is read.
     */
    private Integer readColorAt(int x, int y, int width, int height) {
        SkinRegionMap map = editorController.getMap();
        if (map == null) {
            return null;
        }
        SkinRegionMap.SkinRegion region = map.fromPackedIndex(x, y, width, height);
        if (region == null) {
            return null;
        }
        SkinRegionMap.SkinRegion layerRegion = map.toLayer(region, outerLayerSelected);
        return editorController.getColor(layerRegion, outerLayerSelected);
    }

    /**
     * Half the wheel height once it has been measured, otherwise 70 dp.
     */
    private float getPivotRadius() {
        View wheel = colorWheel;
        if (wheel != null && wheel.getHeight() > 0) {
            return colorWheel.getHeight() * 0.5F;
        }
        return BitmapUtils.dpToPx(70);
    }

    /**
     * A touch inside any of the floating controls belongs to that control. Ids with no view never
     * match.
     */
    private boolean isTouchOnOverlay(MotionEvent event) {
        int[] ids = Editor3DActivity.OVERLAY_IDS;
        for (int id : ids) {
            if (isEventInView(findViewById(id), event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On tablets the floating bar is always hidden, and modes 0 and 1 keep a panel open. On phones
     * the secondary toolbar is always shown.
     */
    private void updateToolbarsForMode() {
        if (Application.isTablet(context)) {
            View view = floatingBar;
            if (view != null) {
                view.setVisibility(8);
            }
            int mode = toolMode;
            if (mode != 0 && mode != 1) {
                hideFloatingViews();
            } else if (secondaryPanelShown) {
                showBaseToolbar();
            } else {
                showPreviewPanel(false);
            }
            updatePagerVisibility();
            maybeShowBrushTooltip();
            return;
        }
        hideFloatingViews();
        View toolbar = secondaryToolbar;
        if (toolbar != null) {
            toolbar.setVisibility(0);
        }
        int mode = toolMode;
        // Mode 1 forces the secondary panel open and remembers it. Mode 0 restores whatever was
        // remembered, and any other mode clears it.
        if (mode == 1) {
            secondaryPanelShown = true;
            showSecondaryPanel(true);
            updatePagerVisibility();
            maybeShowBrushTooltip();
            return;
        }
        if (mode == 0) {
            if (secondaryPanelShown) {
                showSecondaryPanel(false);
            } else {
                hideSecondaryPanel();
            }
            updatePagerVisibility();
            maybeShowBrushTooltip();
            return;
        }
        secondaryPanelShown = false;
        hideSecondaryPanel();
        // In other modes on phones the brush tooltip is not offered.
        updatePagerVisibility();
    }

    /**
     * With no selection, the badge shows the clipboard size. With a selection, it shows the count,
     * or is hidden when the count is 0.
     */
    private void updateSelectionInfo(SelectionInfo info, TextView countView, TextView emptyLabel,
            TextView selectedLabel, View selectionControls, View actionButton, ImageView actionIcon,
            TextView actionText, int count) {
        int selected;
        if (info != null && info.hasSelection()) {
            selected = 1;
        } else {
            selected = 0;
        }
        if (emptyLabel != null) {
            emptyLabel.setVisibility(selected != 0 ? 8 : 0);
        }
        if (selectedLabel != null) {
            selectedLabel.setVisibility(selected != 0 ? 0 : 8);
        }
        if (selectionControls != null) {
            selectionControls.setVisibility(selected != 0 ? 0 : 8);
        }
        if (countView != null) {
            if (selected != 0 && count > 0) {
                countView.setVisibility(0);
                countView.setBackgroundResource(DrawableResources.bg_badge_selected);
                countView.setTextColor(-8798138);
                countView.setText(getString(StringResources.selection_count_format, Integer.valueOf(count)));
            } else if (selected != 0) {
                countView.setVisibility(8);
            } else {
                countView.setVisibility(0);
                countView.setBackgroundResource(DrawableResources.bg_badge_default);
                countView.setTextColor(-3092272);
                countView.setText(ClipboardStore.formatLabel(clipboard.getSize()));
            }
        }
        // The action views are only updated when a selection exists and all three views are
        // present. The button stays enabled even when the count is 0.
        if (selected != 0 && actionButton != null && actionText != null && actionIcon != null) {
            if (count > 0) {
                actionButton.setBackgroundResource(DrawableResources.bg_button_active);
                actionButton.setEnabled(true);
                actionIcon.setColorFilter(-1);
                actionText.setTextColor(-1);
                actionText.setText(count == 1 ? getString(StringResources.selection_action_single)
                        : getString(StringResources.selection_action_multiple, Integer.valueOf(count)));
                return;
            }
            actionButton.setBackgroundResource(DrawableResources.bg_button_inactive);
            actionButton.setEnabled(true);
            actionIcon.setColorFilter(-6645094);
            actionText.setTextColor(-6645094);
            actionText.setText(StringResources.selection_action_empty);
        }
    }

    static RingView getColorWheel(Editor3DActivity activity) {
        return activity.colorWheel;
    }

    static boolean isAwaitingSave(Editor3DActivity activity) {
        return activity.awaitingSave;
    }

    static void callSetColorChannel(Editor3DActivity activity, int channel, int value) {
        activity.setColorChannel(channel, value);
    }

    static boolean callIsNeutralMode(Editor3DActivity activity, int mode) {
        return activity.isNeutralMode(mode);
    }

    static boolean callForwardTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.forwardTouch(event);
    }

    /**
     * Same order as applyEffect: sync the overlay, push the undo snapshot, change the canvas, then
     * commit it.
     */
    private void applyBlur() {
        if (!canEdit()) {
            return;
        }
        syncSelectionOverlay();
        pushUndoSnapshot(EditRecord.BrushMode.BLUR);
        drawingView.blur();
        commitCanvas();
        scheduleUpdate();
    }

    /**
     * Only a selection-limited adjustment that actually changed something becomes an undo step.
     * Whole-skin or unchanged adjustments just close the overlay.
     */
    private void finishHslAdjustment() {
        Bitmap source = hslSourceBitmap;
        if (source == null) {
            hideToolOverlay();
            return;
        }
        if (!hslWholeSkin && hslChanged && drawingView != null) {
            // An immutable copy of the adjustment's source bitmap is kept in cachedBitmap before
            // the stroke is begun.
            cachedBitmap = source.copy(Bitmap.Config.ARGB_8888, false);
            editorController.beginStroke(EditRecord.EditType.STROKE, EditRecord.BrushMode.HSL_ADJUST,
                    getPaintColor());
            commitCanvas();
            scheduleUpdate();
        }
        hideToolOverlay();
    }
}
