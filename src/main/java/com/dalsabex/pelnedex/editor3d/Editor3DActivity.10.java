package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import java.util.HashMap;

import app.paint.SkinRenderer;
import paint.SkinSurfaceView;
import state.PendingAction;
import tools.ToolFragment;
import app.util.BitmapUtils;
import app.util.DebugLog;

public class Editor3DActivity extends AppCompatActivity {
    private int[] fillPixels;
    private FrameLayout bottomBar;
    private float opacity;
    private boolean dirty;
    private float panX;
    private float panY;
    private DeactivatableViewPager pager;
    private Dialog secondaryDialog;
    private View floatingPanel;
    private SkinSurfaceView glView;
    private View floatingToolbar;
    private SkinRenderer renderer;
    private boolean useAltPanel;
    private PreviewSurfaceView previewSurface;
    private View previewContainer;
    private Button faceButton;
    private View sideBar;
    private Button confirmButton;
    private Button cancelButton;
    private View brushPanel;
    private SeekBar brushSizeSeekBar;
    private TextView brushSizeLabel;
    private boolean toolPanelsReady;
    private View brushOptionsPanel;
    private View fillOptionsPanel;
    private View selectionOptionsPanel;
    private ImageButton secondaryButton;
    private int uvX;
    private int uvY;
    private int uvWidth;
    private int uvHeight;
    private boolean faceEditorOpen;
    private Context context;
    private Handler handler;
    private View zoomOverlay;
    private String skinName;
    private View editorArea;
    private boolean layoutPending;
    private String skinModel;
    private String faceName;
    private RelativeLayout canvasContainer;
    private float touchStartX;
    private String bodyPart;
    private PendingAction pendingAction;
    private DrawingView drawingView;
    private float touchStartY;
    private boolean secondLayer;
    private boolean changesPending;
    private Editor3DSelectionOverlayView selectionOverlay;
    private boolean overlayShown;
    private Editor3DPasteOverlayView pasteOverlay;
    private int savedIndex;
    private ViewGroup topContainer;
    private ImageView previewImage;
    private boolean fullViewMode;
    private ViewGroup bottomContainer;
    private ImageButton layerButton;
    private boolean compactMode;
    private DropperOverlayView dropperOverlay;
    private HashMap uvRegions;
    private Bitmap skinBitmap;
    private View pasteToolbar;
    private TextureEditor textureEditor;
    private View pasteActions;
    private Editor3DPasteScrimView pasteScrim;
    private boolean restoring;
    private TextView pasteLabel;
    private View activePanel;
    private float lastScale;
    private int bottomBarHeight;
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.runPendingUpdate(Editor3DActivity.this);
        }
    };
    private int toolMode = 0;
    private FaceMode fillScope = FaceMode.FACE;
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    private int canvasScale = 1;
    private float modelZoom = 1.0F;
    private float fitScale = Float.NaN;
    private int zoomPreset;
    private final Animator.AnimatorListener panelAnimatorListener;

    public enum FaceMode {
        FACE,
        CONNECTED,
        REPLACE
    }

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    private interface FragmentAction {
        void run(ToolFragment fragment);
    }

    private void refreshBrushControls() {
        updateBrushControls(faceButton, confirmButton, cancelButton, brushPanel, brushSizeSeekBar, brushSizeLabel);
    }

    /**
     * Returns the integer pixel scale for one texel of the face canvas. In full view the target is
     * 65% of the height in portrait or 90% in landscape, divided by the face height. For example,
     * height 1000 in portrait with face height 8 gives 650/8, which rounds to 81. Compact mode
     * makes that round(81*0.8)=65, and the result is then capped at width/uvWidth (600/8=75). It
     * is never below 1.
     */
    private int computeFaceCanvasScale(int width, int height) {
        if (fullViewMode) {
            float base;
            float factor;
            if (width < height) {
                base = height;
                factor = 0.65F;
            } else {
                base = height;
                factor = 0.9F;
            }
            int target = Math.round(base * factor);
            int faceHeight = uvHeight;
            String face = faceName;
            // Top and bottom faces are sized by the front face's height
            int scale = Math.max(1,
                    Math.round((float) target / Math.max(1,
                    face != null && (face.contentEquals("TOP") || faceName.contentEquals("BOTTOM")) ? getFaceSize("FRONT", bodyPart).y : faceHeight)));
            return Math.min(compactMode ? Math.max(1, (int) Math.round(scale * 0.8)) : scale, Math.max(1, width / Math.max(1, uvWidth)));
        }
        // In flat view the base is 4% of the height when the face is at least as tall as wide,
        // else 4% of the width, and never below 8. For example, height 2000 gives 80, halved to 40
        // in compact mode, then capped so the face fits both axes. The outer floor of 4 beats that
        // cap, so a very small area can still overflow.
        int scale;
        if (uvWidth <= uvHeight) {
            scale = Math.max(8, (int) (height * 0.04F));
        } else {
            scale = Math.max(8, (int) (width * 0.04F));
        }
        return Math.max(4,
                Math.min(compactMode ? Math.max(4, (int) Math.round(scale * 0.5)) : scale,
                Math.min(width / Math.max(1, uvWidth), height / Math.max(1, uvHeight))));
    }

    /**
     * Builds keys as PART_FACE or PART_FACE_2ND. Any "_2ND" already in the face is stripped first
     * so it is never doubled, and a null face means FRONT. Returns null if the UV map is not
     * loaded or has no such key.
     */
    private int[] getUvRegion(String part, String face, boolean second) {
        loadUvMap();
        if (uvRegions == null) {
            return null;
        }
        String baseFace = face != null ? face.replace("_2ND", "") : "FRONT";
        String key = new StringBuilder().append(part).append("_").append(baseFace).append(second ? "_2ND" : "").toString();
        return (int[]) uvRegions.get(key);
    }

    private void layoutFloatingToolbar() {
        View toolbar = floatingToolbar;
        if (toolbar == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        int bottomMargin = getToolbarBottomMargin();
        int width;
        // Width falls back to the dimension resource when no panel is measured or the measured
        // width is not positive.
        if (hasMeasuredPanel()) {
            width = measurePanelWidth();
        } else {
            width = getResources().getDimensionPixelSize(DimenResources.floatingToolbarWidth);
        }
        if (width <= 0) {
            width = getResources().getDimensionPixelSize(DimenResources.floatingToolbarWidth);
        }
        int height = getResources().getDimensionPixelSize(DimenResources.floatingToolbarHeight);
        // Only FrameLayout and CoordinatorLayout parents get the new size and gravity. Any other
        // parent keeps its params but still receives the background, elevation and clipping below.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            params.width = width;
            params.height = height;
            // 81 is Gravity.BOTTOM | CENTER_HORIZONTAL, and bottomMargin lifts the toolbar off the
            // bottom edge.
            params.gravity = 81;
            params.bottomMargin = bottomMargin;
            floatingToolbar.setLayoutParams(params);
        } else if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layoutParams;
            params.width = width;
            params.height = height;
            params.gravity = 81;
            params.bottomMargin = bottomMargin;
            floatingToolbar.setLayoutParams(params);
        }
        floatingToolbar.setBackgroundResource(DrawableResources.floatingToolbarBackground);
        floatingToolbar.setElevation(BitmapUtils.dpToPx(14));
        floatingToolbar.setClipToOutline(true);
    }

    /**
     * Does nothing until the tool panels are ready. Tool modes 2, 3 and 6 show the brush, fill and
     * selection options, and the tool pager is hidden whenever one of those modes is active.
     */
    private void updateToolPanels() {
        if (toolPanelsReady) {
            int mode = toolMode;
            boolean showSelectionPanel = true;
            boolean brushMode = mode == 2;
            boolean fillMode = mode == 3;
            boolean selectMode = mode == 6;
            View brushOptions = brushOptionsPanel;
            if (brushOptions != null) {
                brushOptions.setVisibility(brushMode ? View.VISIBLE : View.GONE);
            }
            View fillOptions = fillOptionsPanel;
            if (fillOptions != null) {
                fillOptions.setVisibility(fillMode ? View.VISIBLE : View.GONE);
                if (fillMode) {
                    updateFillOptions();
                }
            }
            if (selectionOptionsPanel != null) {
                // The selection panel also stays hidden while pasting or while the help panel or
                // toolbar is showing. Only a shown panel becomes the active panel.
                if (!selectMode || selectionMode == SelectionMode.PASTE || isHelpPanelVisible() || isToolbarVisible()) {
                    showSelectionPanel = false;
                }
                selectionOptionsPanel.setVisibility(showSelectionPanel ? View.VISIBLE : View.GONE);
                if (showSelectionPanel) {
                    activePanel = selectionOptionsPanel;
                    refreshState();
                }
            }
            View pagerView = pager;
            if (pagerView != null) {
                pagerView.setVisibility(brushMode || fillMode || selectMode ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void showFace(Bitmap bitmap) {
        showFaceBitmap(bitmap, false);
    }

    /**
     * Every path, including the early returns, ends with updateFloatingControls.
     */
    private void layoutFloatingPanel() {
        if (useAltPanel) {
            layoutSidePanel();
            updateFloatingControls();
            return;
        }
        View panel = floatingPanel;
        if (panel == null) {
            updateFloatingControls();
            return;
        }
        ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
        if (!(layoutParams instanceof FrameLayout.LayoutParams)) {
            updateFloatingControls();
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        int bottomGap = BitmapUtils.dpToPx(8);
        int sideGap = BitmapUtils.dpToPx(12);
        View bar = bottomBar;
        if (bar != null && bar.getVisibility() == View.VISIBLE) {
            // A zero height means the bar has not been measured yet, so it is measured before
            // being used as the margin.
            if (bottomBarHeight == 0) {
                measureBottomBar();
            }
            params.leftMargin = sideGap;
            params.bottomMargin = bottomBarHeight + bottomGap;
        } else {
            params.leftMargin = sideGap;
            params.bottomMargin = bottomGap;
        }
        // 8388691 is Gravity.BOTTOM | START, pinning the panel to the bottom-start corner.
        params.gravity = 8388691;
        floatingPanel.setLayoutParams(params);
        updateFloatingControls();
    }

    /**
     * Static accessors give code outside this class's private scope access to private members.
     */
    static Button getConfirmButton(Editor3DActivity activity) {
        return activity.confirmButton;
    }

    static void setChangesPending(Editor3DActivity activity, boolean pending) {
        activity.changesPending = pending;
    }

    static void accessRefreshBrushControls(Editor3DActivity activity) {
        activity.refreshBrushControls();
    }

    static void accessHideToolPanels(Editor3DActivity activity) {
        activity.hideToolPanels();
    }

    static void accessRefreshToolbar(Editor3DActivity activity) {
        activity.refreshToolbar();
    }

    private void updateToggleButton(ImageButton button) {
        if (button == null) {
            return;
        }
        button.setSelected(secondLayer);
        button.setImageResource(secondLayer ? DrawableResources.secondLayerOn : DrawableResources.secondLayerOff);
    }

    private boolean supportsFaceEditing() {
        return true;
    }

    /**
     * Looks up the fragment by the "android:switcher:<pager id>:<index>" tag that
     * FragmentPagerAdapter assigns. Returns null if there is no pager, the page has not been
     * created yet, or it is not a ToolFragment.
     */
    private ToolFragment getPageFragment(int index) {
        if (pager == null) {
            return null;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + ResourceIds.toolPager + ":" + index);
        if (fragment instanceof ToolFragment) {
            return (ToolFragment) fragment;
        }
        return null;
    }

    private void positionDialog(Dialog dialog, View anchor) {
        if (dialog != null && dialog.getWindow() != null && anchor != null) {
            int dialogWidth = getResources().getDimensionPixelSize(DimenResources.toolDialogWidth);
            View content = dialog.findViewById(ResourceIds.toolDialogContent);
            int defaultHeightDp = 60;
            int dialogHeight;
            if (content != null) {
                // 1073741824 and 0 are MeasureSpec.EXACTLY and UNSPECIFIED, so the width is fixed
                // and the height is left free.
                content.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, 1073741824),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
                dialogHeight = content.getMeasuredHeight();
            } else {
                // Without content or a positive measured height, the dialog is 100dp tall for
                // non-FACE fill scopes and 60dp otherwise.
                dialogHeight = BitmapUtils.dpToPx(fillScope != FaceMode.FACE ? 100 : 60);
            }
            if (dialogHeight <= 0) {
                dialogHeight = BitmapUtils.dpToPx(fillScope != FaceMode.FACE ? 100 : defaultHeightDp);
            }
            int height = anchor.getHeight();
            int anchorHeight = height <= 0 ? getResources().getDimensionPixelSize(DimenResources.toolButtonHeight) : height;
            int[] anchorLocation = new int[2];
            anchor.getLocationOnScreen(anchorLocation);
            Rect visibleFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            int margin = BitmapUtils.dpToPx(8);
            int[] windowPosition = new int[2];
            // Align the dialog's bottom edge with the anchor's bottom edge
            toWindowCoords(anchorLocation[0], anchorLocation[1] + anchorHeight - dialogHeight, windowPosition);
            int x = windowPosition[0];
            int y = windowPosition[1];
            int frameWidth = visibleFrame.right - visibleFrame.left;
            // Right overflow is pulled back first and the left margin is applied last, so a dialog
            // wider than the frame ends up pinned at the left margin. Only the top is clamped;
            // nothing keeps the bottom on screen.
            if (x + dialogWidth > frameWidth - margin) {
                x = frameWidth - dialogWidth - margin;
            }
            int clampedX = x < margin ? margin : x;
            int clampedY = y >= margin ? y : margin;
            Window window = dialog.getWindow();
            // Zero decor padding makes the window exactly the measured content size.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // 8388659 is Gravity.TOP | START, so x and y are offsets from the top-left.
            attributes.gravity = 8388659;
            attributes.x = clampedX;
            attributes.y = clampedY;
            attributes.width = dialogWidth;
            attributes.height = dialogHeight;
            window.setAttributes(attributes);
        }
    }

    /**
     * skinBitmap is updated even when there is no renderer. The texture update runs on the GL
     * thread through queueEvent, and requestRender asks for a frame so the change shows.
     */
    private void uploadSkinTexture() {
        Bitmap bitmap = textureEditor.getBitmap();
        skinBitmap = bitmap;
        if (renderer != null && bitmap != null) {
            GLSurfaceView view = glView;
            if (view != null) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Editor3DActivity.getRenderer(Editor3DActivity.this).updateTexture(bitmap);
                    }
                });
                glView.requestRender();
            }
        }
    }

    /**
     * Does nothing unless the drawing view, container and bitmap exist and the current face is
     * editable. Any failure after that logs and returns without touching the canvas.
     */
    private void showFaceBitmap(Bitmap bitmap, boolean keepZoom) {
        if (drawingView != null && canvasContainer != null && bitmap != null && isFaceEditable(skinModel, faceName)) {
            Bitmap faceBitmap;
            if (this.fullViewMode) {
                faceBitmap = composeFacePart(bitmap, faceName, bodyPart, secondLayer);
                if (faceBitmap == null) {
                    DebugLog.logError(DebugLog.callerTag(), "Full-view face bitmap failed");
                    return;
                }
            } else {
                // The crop must lie inside the skin bitmap, or createBitmap would throw.
                if (uvX + uvWidth > bitmap.getWidth() || uvY + uvHeight > bitmap.getHeight()) {
                    DebugLog.logError(DebugLog.callerTag(), "Flat UV out of bounds");
                    return;
                }
                faceBitmap = Bitmap.createBitmap(bitmap, uvX, uvY, uvWidth, uvHeight);
                String face = faceName;
                if (face != null && face.contains("BOTTOM")) {
                    faceBitmap = BitmapUtils.flip(faceBitmap, BitmapUtils.FlipDirection.VERTICAL);
                }
            }
            int width = editorArea.getWidth();
            int height = editorArea.getHeight();
            if (width <= 0 || height <= 0) {
                // Before the editor area is laid out, sizes come from the full screen width and
                // half its height.
                width = getResources().getDisplayMetrics().widthPixels;
                height = getResources().getDisplayMetrics().heightPixels / 2;
            }
            View overlay = zoomOverlay;
            boolean zoomOverlayShown = overlay != null && overlay.getVisibility() == View.VISIBLE;
            // The previous scale is kept only when asked, when the editor is already open and when
            // the zoom overlay is hidden. The zoom overlay path always recomputes.
            boolean reuseScale = keepZoom && faceEditorOpen && canvasScale > 0 && !zoomOverlayShown;
            int scale;
            if (reuseScale) {
                scale = canvasScale;
            } else if (!zoomOverlayShown && faceEditorOpen) {
                // fitScale is cleared so the fit is worked out afresh. If it is still NaN after
                // loading, the canvas is simply centred below.
                fitScale = Float.NaN;
                scale = computeFitScale(width, height);
            } else {
                scale = computeZoomedScale(width, height);
            }
            canvasScale = scale;
            if (!reuseScale) {
                panX = 0.0F;
                panY = 0.0F;
                // A new scale resets the pan and sets the model zoom to the preset. While the zoom
                // overlay is shown the renderer keeps its own zoom, and modelZoom follows it
                // instead.
                float zoom = modelZoom = SkinRenderer.zoomForPreset(zoomPreset);
                SkinRenderer currentRenderer = renderer;
                if (currentRenderer != null && !zoomOverlayShown) {
                    currentRenderer.setZoom(zoom);
                } else if (currentRenderer != null) {
                    modelZoom = currentRenderer.getZoom();
                }
                canvasContainer.setScaleX(1.0F);
                canvasContainer.setScaleY(1.0F);
                canvasContainer.setTranslationX(0.0F);
                canvasContainer.setTranslationY(0.0F);
            }
            ViewGroup.LayoutParams layoutParams = drawingView.getLayoutParams();
            // The drawing view stays at one pixel per texel and is enlarged by view scale, while
            // the container is laid out at the scaled size. For example, an 8x8 face at scale 40
            // gives a 320x320 container.
            layoutParams.width = uvWidth;
            layoutParams.height = uvHeight;
            drawingView.setLayoutParams(layoutParams);
            float scaleFactor = scale;
            drawingView.setScaleX(scaleFactor);
            drawingView.setScaleY(scaleFactor);
            ViewGroup.LayoutParams containerParams = canvasContainer.getLayoutParams();
            containerParams.width = uvWidth * scale;
            containerParams.height = uvHeight * scale;
            canvasContainer.setLayoutParams(containerParams);
            String currentFace = faceName;
            String baseFace = currentFace != null ? currentFace.replace("_2ND", "") : "FRONT";
            drawingView.reset();
            DrawingView canvas = drawingView;
            int faceWidth = uvWidth;
            int faceHeight = uvHeight;
            boolean fullView = this.fullViewMode;
            // Full-view bitmaps are already composed from the origin, so only flat mode passes the
            // UV offset.
            canvas.loadFace(faceBitmap, faceWidth, faceHeight, fullView ? 0 : uvX, !fullView ? uvY : 0, baseFace, skinModel, false, secondLayer, compactMode);
            applyToolSettings();
            applyDrawingOptions();
            // Saved fill pixels are reapplied only while the fill tool is active.
            if (toolMode == 3 && fillPixels != null) {
                restoreFillPixels();
            }
            updateUnderlayPreview();
            drawingView.requestLayout();
            canvasContainer.requestLayout();
            drawingView.invalidate();
            // A reused scale recentres the canvas, the zoom overlay restores its saved transform,
            // and a computed fit applies the transform.
            if (reuseScale) {
                centerCanvas();
            } else if (zoomOverlayShown) {
                restoreCanvasTransform();
                applyCanvasTransform();
            } else if (!Float.isNaN(fitScale)) {
                applyCanvasTransform();
            } else {
                centerCanvas();
            }
            updateOverlaySizes(true);
            return;
        }
    }

    private void updateOpacityLabel(TextView view) {
        if (view == null) {
            return;
        }
        // opacity is a fraction, so 0.456 shows as 46%.
        int percent = Math.round(opacity * 100.0F);
        view.setText(getString(StringResources.opacityPercent, Integer.valueOf(percent)));
    }

    static Button getFaceButton(Editor3DActivity activity) {
        return activity.faceButton;
    }

    static void setPendingAction(Editor3DActivity activity, PendingAction action) {
        activity.pendingAction = action;
    }

    static boolean accessPaintRegion(Editor3DActivity activity, SkinRegionMap.SkinRegion region) {
        return activity.paintRegion(region);
    }

    static void accessShowToolPanels(Editor3DActivity activity) {
        activity.showToolPanels();
    }

    static void accessRefreshOverlays(Editor3DActivity activity) {
        activity.refreshOverlays();
    }

    /**
     * Returns false without marking the skin dirty when the region is null, its pixel is locked,
     * or no colour can be sampled there. Mirroring runs only after a successful fill.
     */
    private boolean fillRegion(SkinRegionMap.SkinRegion region) {
        boolean filled = false;
        if (region == null) {
            return false;
        }
        if (textureEditor.isLocked(region.x, region.y)) {
            return false;
        }
        Integer color = sampleColorAt(region.x, region.y);
        if (color == null) {
            return false;
        }
        if (textureEditor.applyColor(region, color)) {
            filled = true;
            dirty = true;
            paintMirrored(region);
        }
        return filled;
    }

    /**
     * Maps the paste overlay's bounds to screen pixels, using the container's X scale for both
     * axes. A non-positive scale is treated as 1. For example, overlay at x 100 with left 2 and
     * scale 3 gives 106. Returns false and leaves bounds untouched when no paste is active.
     */
    private boolean getPasteBoundsOnScreen(RectF bounds) {
        Editor3DPasteOverlayView overlay = pasteOverlay;
        if (overlay != null && overlay.isActive()) {
            pasteOverlay.getBounds(bounds);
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
            int[] location = new int[2];
            pasteOverlay.getLocationOnScreen(location);
            int left = location[0];
            float screenLeft = left + bounds.left * scale;
            int top = location[1];
            bounds.set(screenLeft, top + bounds.top * scale, left + bounds.right * scale, top + bounds.bottom * scale);
            return true;
        }
        return false;
    }

    /**
     * Converts a point local to the GL view into the dropper overlay's coordinates through their
     * screen positions. For example, GL view at y 300, overlay at y 100 and point y 20 give 220.
     * Returns null when either view is missing.
     */
    private float[] toDropperCoords(float x, float y) {
        if (dropperOverlay != null) {
            View view = glView;
            if (view != null) {
                int[] viewLocation = new int[2];
                int[] overlayLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                dropperOverlay.getLocationOnScreen(overlayLocation);
                return new float[]{viewLocation[0] + x - overlayLocation[0], viewLocation[1] + y - overlayLocation[1]};
            }
        }
        return null;
    }

    /**
     * Applies on tablets only. The width is the parent width minus the margins, capped at the
     * maximum dimension. It is skipped before the parent is laid out, and params are set only when
     * the width changes, to avoid needless relayouts.
     */
    private void updateSideBarWidth() {
        if (sideBar != null && Application.isTablet(context) && sideBar.getParent() instanceof View
                && sideBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int width = ((View) sideBar.getParent()).getWidth();
            if (width > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sideBar.getLayoutParams();
                int maxWidth = getResources().getDimensionPixelSize(DimenResources.sideBarMaxWidth);
                int newWidth = Math.min(width - layoutParams.leftMargin - layoutParams.rightMargin, maxWidth);
                if (newWidth > 0 && layoutParams.width != newWidth) {
                    layoutParams.width = newWidth;
                    sideBar.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * A null region falls back to a full texture upload.
     */
    private void uploadSkinRegion(SkinRegionMap.SkinRegion region) {
        Bitmap bitmap = textureEditor.getBitmap();
        skinBitmap = bitmap;
        if (renderer != null && bitmap != null) {
            GLSurfaceView view = glView;
            if (view != null) {
                if (region == null) {
                    uploadSkinTexture();
                    return;
                }
                // Region fields are read here on the UI thread, not later on the GL thread.
                int textureX = region.textureX;
                int textureY = region.textureY;
                boolean regionSecondLayer = region.secondLayer;
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Editor3DActivity.getRenderer(Editor3DActivity.this).updateTextureRegion(bitmap, textureX, textureY, regionSecondLayer);
                    }
                });
                glView.requestRender();
            }
        }
    }

    /**
     * Returns a new array on each call, so callers may change it.
     */
    private static int[] fillScopeIndices() {
        return new int[]{0, 1, 2};
    }

    private void updateOverlayVisibility() {
        boolean editorOpen = faceEditorOpen;
        boolean selectionActive;
        // Selection needs the open editor, tool 6 in SELECTION mode, an overlay and a non-empty
        // face. Paste needs the same in PASTE mode plus a working bitmap.
        if (editorOpen && toolMode == 6 && selectionMode == SelectionMode.SELECTION && selectionOverlay != null && uvWidth > 0 && uvHeight > 0) {
            selectionActive = true;
        } else {
            selectionActive = false;
        }
        Editor3DSelectionOverlayView selection = selectionOverlay;
        if (selection != null) {
            selection.setActive(selectionActive);
        }
        Editor3DPasteOverlayView overlay;
        boolean pasteActive;
        if (faceEditorOpen && toolMode == 6 && selectionMode == SelectionMode.PASTE && (overlay = pasteOverlay) != null && overlay.getWorkingBitmap() != null) {
            pasteActive = true;
        } else {
            pasteActive = false;
        }
        Editor3DPasteOverlayView paste = pasteOverlay;
        // The paste overlay is deactivated only outside PASTE mode. In PASTE mode without a
        // working bitmap it keeps its current state.
        if (paste != null && !pasteActive && selectionMode != SelectionMode.PASTE) {
            paste.setActive(false);
        } else if (paste != null && pasteActive) {
            paste.setActive(true);
            pasteOverlay.setCanvasSize(uvWidth, uvHeight);
        }
        View scrim = pasteScrim;
        if (scrim != null) {
            scrim.setVisibility(pasteActive ? View.VISIBLE : View.GONE);
            if (pasteActive) {
                updateScrimHole();
            } else {
                pasteScrim.clear();
            }
        }
        View preview = previewContainer;
        if (preview != null) {
            boolean wasHidden = preview.getVisibility() != View.VISIBLE;
            // INVISIBLE rather than GONE keeps the preview's layout space during paste. Once it
            // reappears, the preview surface is asked to redraw.
            previewContainer.setVisibility(pasteActive ? View.INVISIBLE : View.VISIBLE);
            if (!pasteActive && wasHidden) {
                GLSurfaceView surface = previewSurface;
                if (surface != null) {
                    surface.requestRender();
                }
            }
        }
        View label = pasteLabel;
        if (label != null) {
            if (pasteActive) {
                positionPasteLabel();
            } else {
                label.setVisibility(View.GONE);
            }
        }
        View toolbar = pasteToolbar;
        if (toolbar != null) {
            if (pasteActive) {
                positionPasteToolbar();
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        View actions = pasteActions;
        if (actions != null) {
            if (pasteActive) {
                positionPasteActions();
            } else {
                actions.setVisibility(View.GONE);
            }
        }
        // Selection state is cleared only when neither overlay is active, and the drawing view's
        // selection only outside tool 6.
        if (!selectionActive && !pasteActive) {
            clearSelectionState();
        }
        if (selectionActive) {
            setSelectionRect(selectionOverlay.getSelection());
            return;
        }
        DrawingView canvas = drawingView;
        if (canvas != null && toolMode != 6) {
            canvas.clearSelection();
        }
    }

    static Button getCancelButton(Editor3DActivity activity) {
        return activity.cancelButton;
    }

    static void setSecondaryDialog(Editor3DActivity activity, Dialog dialog) {
        activity.secondaryDialog = dialog;
    }

    static boolean accessPaintStroke(Editor3DActivity activity, SkinRegionMap.SkinRegion from, SkinRegionMap.SkinRegion to) {
        return activity.paintStroke(from, to);
    }

    static int accessPanelHeight(Editor3DActivity activity) {
        return activity.getPanelHeight();
    }

    static void accessRefreshLayerButtons(Editor3DActivity activity) {
        activity.refreshLayerButtons();
    }
}
