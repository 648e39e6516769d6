package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import app.editor.ColorPaletteFragment;
import app.paint.SkinGLSurfaceView;
import render.SkinRenderer;
import app.util.BitmapUtils;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Editor3DActivity extends AppCompatActivity {
    private static final int[] paletteColors = {-15263977, -13750738, -12237499, -10724260, -9145228, -7631989,
            -6118750, -4605511, -3092272, -1513240, -1};
    private int colorRed;
    private int colorGreen;
    private boolean isDirty;
    private int pasteRotation;
    private Dialog dialog;
    private DeactivatableViewPager pager;
    private Dialog secondaryDialog;
    private SkinGLSurfaceView glView;
    private SkinRenderer renderer;
    private CubeView cubeView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Dialog activeDialog;
    private EditorTutorial editSession;
    private float dragDistance;
    private ScaleGestureDetector scaleDetector;
    private boolean dragging;
    private boolean animating;
    private LinearLayout colorPalette;
    private int offsetX;
    private boolean metricsDirty;
    private int mode;
    private int pasteWidth;
    private View helpView;
    private int pasteHeight;
    private SeekBar brightnessSeek;
    private boolean busy;
    private TextView lockLabel;
    private boolean busy2;
    private View bottomBar5;
    private Runnable pendingAction;
    private Context context;
    private View overlayView;
    private Handler handler;
    private SeekBar brushSlider;
    private boolean getHintView;
    private int activeLayer;
    private String skinPath;
    private View containerView;
    private String imageTitle;
    private View faceView;
    private boolean skinLoading;
    private String partKey;
    private View dividerView;
    private String currentPart;
    private TextView fillLabel;
    private RelativeLayout checkerboardLayout;
    private float touchDownX;
    private String imageType;
    private DrawingView drawingView;
    private float lastTouchX;
    private boolean colorAlphaEnabled;
    private ImageView previewImage;
    private String restorePath;
    private Editor3DSelectionOverlayView selectionOverlay;
    private float touchDownY;
    private boolean closed;
    private ImageView maskImage;
    private boolean fullSkinMode;
    private ViewGroup container;
    private Bitmap skinBitmap;
    private View anchorView;
    private TextureEditor editorController;
    private boolean isPanelPending;
    private View bottomBarView;
    private boolean faceVisible;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.refreshNavigation(Editor3DActivity.this);
        }
    };
    private int brushColor = -16777216;
    /**
     * Starts as the alpha of the initial brush color.
     */
    private int colorAlpha = Color.alpha(-16777216);
    private int mode2 = 0;
    private int pointerCount = 0;
    private int brushSize = 1;
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    private float zoom = 1.0F;
    private final float[] lastValues = new float[7];
    /**
     * Reposts itself on every animation frame until getAnimationView returns null or the activity
     * is finishing.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.stepFrame(Editor3DActivity.this);
            View view = Editor3DActivity.getAnimationView(Editor3DActivity.this);
            if (view != null && !Editor3DActivity.this.isFinishing()) {
                view.postOnAnimation(this);
            }
        }
    };
    private int brushStyle;
    private boolean hasPendingPaste;
    private float animationProgress;
    private boolean colorPickMode;
    private boolean selectionChanged;
    private boolean pasteActive;
    private final Animator.AnimatorListener animatorListener;

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    private interface ResultListener {
        void onResult(ColorPaletteFragment palette);
    }

    /**
     * On tablets the divider panel is checked before the overlay, so it wins when both are
     * visible; phones only check bottomBar5. Visibility 0 is View.VISIBLE, and null means no panel
     * is showing.
     */
    private View getActiveToolPanel() {
        if (Application.isTablet(context)) {
            View divider = dividerView;
            if (divider != null && divider.getVisibility() == 0) {
                return dividerView;
            }
            View overlay = overlayView;
            if (overlay != null && overlay.getVisibility() == 0) {
                return overlayView;
            }
            return null;
        }
        View bottomBar = bottomBar5;
        if (bottomBar != null && bottomBar.getVisibility() == 0) {
            return bottomBar5;
        }
        return null;
    }

    private void pauseEditorView() {
        View face = faceView;
        if (face != null) {
            // Detaching the listener keeps callbacks from an in-flight fade away from this
            // activity once alpha is forced back to 1.
            face.animate().setListener(null);
            faceView.setAlpha(1.0F);
        }
        GLSurfaceView view = glView;
        if (view != null) {
            // GLSurfaceView.onPause stops the render thread. Visibility 8 below is View.GONE.
            view.onPause();
        }
        View containerRef = containerView;
        if (containerRef != null) {
            containerRef.setVisibility(8);
        }
        busy2 = false;
        updateUndoButton();
        flushPendingBitmap();
        // getHintView suppresses the snap help exactly once and is cleared as it is used.
        if (getHintView) {
            getHintView = false;
        } else {
            showSnapHelp();
        }
        // The action is cleared before posting so it runs at most once. It is dropped if faceView
        // is null.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            View target = faceView;
            if (target != null) {
                target.post(action);
            }
        }
        if (mode2 == 2) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Mode is checked again when the post runs, since it can change between
                    // posting and running.
                    if (Editor3DActivity.getMode(Editor3DActivity.this) == 2) {
                        Editor3DActivity.resumePendingMode(Editor3DActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Only active in tablet landscape. The listener ignores layout passes where the anchor height
     * is unchanged, and the extra post runs refreshSide once after the first layout even if the
     * height never changes.
     */
    private void watchLayoutHeight() {
        if (Application.isTabletLandscape(context)) {
            View anchor = findViewById(ResourceIds.heightAnchor);
            if (anchor != null) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = anchor.getHeight();
                        if (height == Editor3DActivity.getPreviousTool(Editor3DActivity.this)) {
                            return;
                        }
                        Editor3DActivity.setLastIndex(Editor3DActivity.this, height);
                        Editor3DActivity.refreshSide(Editor3DActivity.this);
                    }
                };
                anchor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        Editor3DActivity.refreshSide(Editor3DActivity.this);
                    }
                });
                return;
            }
        }
    }

    /**
     * Returns false with no side effects when there is nothing to undo. Otherwise the renderer
     * gets the controller's bitmap as it is after the undo.
     */
    private boolean restoreTempSkin() {
        if (!editorController.undo()) {
            return false;
        }
        applyEditorChange(editorController.getLastChange(), false);
        skinBitmap = editorController.getBitmap();
        pushBitmapToRenderer();
        afterHistoryChange();
        return true;
    }

    private void refreshAfterRender() {
        SkinRenderer skinRenderer = renderer;
        if (skinRenderer == null) {
            return;
        }
        skinRenderer.setVisibilityListener(new SkinRenderer.VisibilityListener() {
            @Override
            public void onChanged(boolean visible) {
                // The work is posted rather than done inside the callback. The finishing and
                // session checks run when the post executes, since either may change in between.
                Editor3DActivity.getHandler(Editor3DActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!Editor3DActivity.this.isFinishing() && Editor3DActivity.getEditSession(Editor3DActivity.this) != null) {
                            Editor3DActivity.finishDrag(Editor3DActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * frameLoop may be queued on the render target or on the cube view, so it is removed from
     * both.
     */
    private void cancelFrameCallbacks() {
        View view = getRenderTargetView();
        if (view != null) {
            view.removeCallbacks(frameLoop);
        }
        View cube = cubeView;
        if (cube != null) {
            cube.removeCallbacks(frameLoop);
        }
    }

    static Dialog getActiveDialog(Editor3DActivity activity) {
        return activity.activeDialog;
    }

    static void setSelectionChanged(Editor3DActivity activity, boolean changed) {
        activity.selectionChanged = changed;
    }

    static void doSelectToolMode(Editor3DActivity activity, EditorTool.Mode toolMode) {
        activity.onToolModeSelected(toolMode);
    }

    static void doSetOverlayVisible(Editor3DActivity activity, boolean visible) {
        activity.setOverlayVisible(visible);
    }

    /**
     * Ids y, z and x set colorRed, colorGreen and pasteRotation. Any other id changes no value but
     * still recomputes faceVisible and calls onChannelsChanged. faceVisible is true whenever any
     * of the three is non-zero.
     */
    private void setColorChannel(int id, int value) {
        if (id == ResourceIds.y) {
            colorRed = value;
        } else if (id == ResourceIds.z) {
            colorGreen = value;
        } else if (id == ResourceIds.x) {
            pasteRotation = value;
        }
        faceVisible = colorRed != 0 || colorGreen != 0 || pasteRotation != 0;
        onChannelsChanged();
    }

    private void buildColorPalette() {
        ViewGroup group = colorPalette;
        // Builds only once: a palette that already has children is left alone, so repeated calls
        // add no duplicates.
        if (group != null && group.getChildCount() <= 0) {
            int size = BitmapUtils.dpToPx(6);
            int margin = BitmapUtils.dpToPx(3);
            LayoutInflater inflater = LayoutInflater.from(context);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set while building holds the palette index as an Integer.
                    Editor3DActivity.selectPaletteIndex(Editor3DActivity.this, (Integer) view.getTag());
                    Editor3DActivity.applyPaletteSelection(Editor3DActivity.this);
                }
            };
            int index = 0;
            while (true) {
                int[] colors = Editor3DActivity.paletteColors;
                if (index >= colors.length) {
                    return;
                }
                View view = inflater.inflate(LayoutIds.brushSizeItem, colorPalette, false);
                view.setTag(Integer.valueOf(index));
                // Index 10 is the last of the eleven entries and the only one built with the flag
                // set.
                view.setBackground(createRoundedBackground(colors[index], size, index == 10));
                view.setOnClickListener(listener);
                // The cast holds because inflating with colorPalette as root, without attaching,
                // gives the item LinearLayout params.
                ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Only items after the first get a start margin, giving 3 dp gaps between swatches
                // and none before the first.
                if (index > 0) {
                    layoutParams.setMarginStart(margin);
                }
                colorPalette.addView(view, layoutParams);
                index++;
            }
        }
    }

    private float getInverseProgress() {
        return 1.0F - animationProgress;
    }

    private void showTutorialOverlay() {
        (editSession = new EditorTutorial(this, new EditorTutorial.StepViews() {
            @Override
            public View snapView() {
                return Editor3DActivity.getEraseButton(Editor3DActivity.this);
            }

            @Override
            public View viewCubeView() {
                View view = Editor3DActivity.this.findViewById(ResourceIds.viewCube);
                if (view != null) {
                    return view;
                }
                return Editor3DActivity.getBottomBar(Editor3DActivity.this);
            }

            @Override
            public View rotateView() {
                return Editor3DActivity.getBottomBar(Editor3DActivity.this);
            }

            @Override
            public View lockView() {
                return Editor3DActivity.getSelectButton(Editor3DActivity.this);
            }

            @Override
            public View welcomeView() {
                return null;
            }
        })).setOnFinished(new Runnable() {
            @Override
            public void run() {
                if (!Editor3DActivity.this.isFinishing()) {
                    Editor3DActivity.updateSelectionUi(Editor3DActivity.this);
                }
            }
        });
    }

    /**
     * Redo counterpart of restoreTempSkin, in the same order but passing true to
     * applyEditorChange.
     */
    private boolean restoreTempSkinBackup() {
        if (!editorController.redo()) {
            return false;
        }
        applyEditorChange(editorController.getLastChange(), true);
        skinBitmap = editorController.getBitmap();
        pushBitmapToRenderer();
        afterHistoryChange();
        return true;
    }

    private void scheduleUpdate() {
        metricsDirty = true;
        uploadSkinBitmap();
    }

    private void syncBrushSliders() {
        // SeekBar progress starts at 0, brush size starts at 1
        int progress = brushSize - 1;
        ProgressBar bar = brightnessSeek;
        if (bar != null && bar.getProgress() != progress) {
            brightnessSeek.setProgress(progress);
        }
        ProgressBar slider = brushSlider;
        if (slider != null && slider.getProgress() != progress) {
            brushSlider.setProgress(progress);
        }
    }

    static boolean isDragging(Editor3DActivity activity) {
        return activity.dragging;
    }

    static void setHasPendingPaste(Editor3DActivity activity, boolean pending) {
        activity.hasPendingPaste = pending;
    }

    static void doRefreshToolState(Editor3DActivity activity) {
        activity.refreshToolState();
    }

    static void doSetToolbarVisible(Editor3DActivity activity, boolean visible) {
        activity.setToolbarVisible(visible);
    }

    /**
     * A selection on the overlay takes priority. Otherwise the whole paste area from (0, 0) is
     * selected. Nothing happens without a drawing view or when the area has zero size.
     */
    private void commitSelection() {
        Editor3DSelectionOverlayView overlay = selectionOverlay;
        if (overlay != null && overlay.hasSelection()) {
            setSelectionRect(selectionOverlay.getSelection());
            return;
        }
        DrawingView view = drawingView;
        if (view != null && pasteWidth > 0 && pasteHeight > 0) {
            view.setSelection(new Rect(0, 0, pasteWidth, pasteHeight));
        }
    }

    // Collects the distinct non-transparent colors; forces them opaque unless keepAlpha is set.
    private static ArrayList collectColors(Bitmap bitmap, boolean keepAlpha) {
        // The scan goes column by column, so colors are listed in order of first appearance down
        // each column. contains is linear, so cost grows with pixels times distinct colors. With
        // keepAlpha, the same RGB at different alphas counts as separate entries.
        ArrayList list = new ArrayList<>();
        if (bitmap != null) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (Color.alpha(pixel) != 0) {
                        if (!keepAlpha) {
                            pixel |= 0xff000000;
                        }
                        if (!list.contains(pixel)) {
                            list.add(Integer.valueOf(pixel));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns null when there is no drawing view or part, when the point hits no region, or when
     * the mapped pixel falls outside the editor bitmap. Dropping "_2ND" lets both layers share
     * face names.
     */
    private ColorSampler.HitResult findPixelTarget(int x, int y) {
        DrawingView view = drawingView;
        if (view != null && currentPart != null) {
            if (fullSkinMode && view.isOutsideSkin(x, y)) {
                return null;
            }
            String faceName = currentPart.replace("_2ND", "");
            int srcY;
            String partName;
            int srcX;
            if (fullSkinMode) {
                String[] keys = getSkinPartsForSide(faceName);
                boolean isBottom = faceName.contentEquals("BOTTOM");
                if (keys == null) {
                    return null;
                }
                int length = keys.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        srcX = -1;
                        srcY = -1;
                        partName = null;
                        break;
                    }
                    partName = keys[index];
                    // region is read as left, top, width, height. The first part whose region
                    // contains the point wins.
                    int[] region = getSkinRegion(partName, faceName, imageType);
                    int[] uvs = getCachedUvs(partName, faceName, colorAlphaEnabled);
                    if (region != null && uvs != null) {
                        int left = region[0];
                        if (x >= left && x < region[2] + left) {
                            int top = region[1];
                            if (y >= top && y < region[3] + top) {
                                int localY = y - top;
                                srcX = uvs[0] + (x - left);
                                // BOTTOM faces are read flipped vertically. With uvs[3] = 8, local
                                // row 0 maps to uvs[1] + 7.
                                srcY = uvs[1] + (isBottom ? uvs[3] - 1 - localY : localY);
                                break;
                            }
                        }
                    }
                    index++;
                }
                if (partName == null) {
                    return null;
                }
            } else {
                partName = partKey;
                // BOTTOM faces get the same vertical flip against pasteHeight: with a height of 8,
                // y = 0 becomes row 7. Here mode is the part's Y offset, matching POS_Y in the
                // saved state.
                int localY = faceName.contentEquals("BOTTOM") ? pasteHeight - 1 - y : y;
                srcX = offsetX + x;
                srcY = mode + localY;
            }
            int partIndex = findFaceIndex(partName);
            int faceIndex = findPartIndex(faceName);
            if (partIndex >= 0 && faceIndex >= 0) {
                Bitmap bitmap = editorController.getBitmap();
                // This final bounds check against the editor bitmap turns any hit outside it into
                // null.
                if (bitmap != null && srcX >= 0 && srcY >= 0 && srcX < bitmap.getWidth() && srcY < bitmap.getHeight()) {
                    return new ColorSampler.HitResult(partName, faceName, colorAlphaEnabled, srcX, srcY, partIndex, faceIndex);
                }
            }
        }
        return null;
    }

    /**
     * Saves only while not closed and with a skin path. commit writes synchronously, unlike apply,
     * so the state is on disk when this returns.
     */
    private void saveRecoveryState() {
        if (!closed && skinPath != null) {
            SharedPreferences.Editor editor = getSharedPreferences("PREF_PELNEDEX", 0).edit();
            String restore = restorePath;
            if (restore != null) {
                editor.putString("PREF_TEMP_SKIN_RESTORE_PATH", restore);
            }
            editor.putString("PREF_TEMP_SKIN_PATH", skinPath);
            String type = imageType;
            // A missing type is stored as "STEVE". A missing face is stored as "FRONT", and "_2ND"
            // is added once when the second layer is active.
            editor.putString("PREF_TEMP_SKIN_TYPE", type == null ? "STEVE" : type);
            editor.putString("PREF_TEMP_SKIN_TITLE", imageTitle);
            editor.putBoolean("PREF_TEMP_SKIN_EDITED", isDirty);
            Set set = new HashSet<>();
            String partName = getPartName();
            String face = currentPart;
            if (face == null) {
                face = "FRONT";
            }
            if (colorAlphaEnabled && !face.contains("_2ND")) {
                face = face + "_2ND";
            }
            // A string set has no order, so each value carries a "KEY:" prefix. Width and height
            // are stored as at least 1.
            set.add("PART:" + partName);
            set.add("FACE:" + face);
            set.add("POS_X:" + offsetX);
            set.add("POS_Y:" + mode);
            set.add("WIDTH:" + Math.max(1, pasteWidth));
            set.add("HEIGHT:" + Math.max(1, pasteHeight));
            editor.putStringSet("PREF_TEMP_SKIN_INFO", set);
            editor.commit();
            DebugLog.d(DebugLog.tag(), "3D recovery state saved. path=" + skinPath + " part=" + partName + " face=" + face);
        }
    }

    /**
     * Converts screen coordinates to offsets from the visible frame's top-left corner; with a top
     * of 63, absY 100 gives 37.
     */
    private void toWindowCoords(int absX, int absY, int[] result) {
        Rect visibleRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        result[0] = absX - visibleRect.left;
        result[1] = absY - visibleRect.top;
    }

    private void updateZoomScale() {
        if (checkerboardLayout != null) {
            SkinRenderer skinRenderer = renderer;
            if (skinRenderer != null) {
                float scale;
                // A near-zero zoom gives scale 1 instead of being divided by. The result is
                // clamped to 0.25..4: a renderer zoom of 2 over a zoom of 0.4 gives 5, which is
                // stored as 4.
                if (zoom > 0.001F) {
                    scale = skinRenderer.getZoomValue() / zoom;
                } else {
                    scale = 1.0F;
                }
                float limit = 0.25F;
                if (!(scale < 0.25F)) {
                    limit = 4.0F;
                    if (scale > 4.0F) {
                        scale = limit;
                    }
                } else {
                    scale = limit;
                }
                checkerboardLayout.setScaleX(scale);
                checkerboardLayout.setScaleY(scale);
                // In paste mode the spotlight, toolbar and overlay are repositioned after every
                // scale change.
                if (selectionMode == SelectionMode.PASTE) {
                    updateSpotlight();
                    positionPasteToolbar();
                    positionPasteOverlay();
                }
            }
        }
    }

    static ScaleGestureDetector getScaleDetector(Editor3DActivity activity) {
        return activity.scaleDetector;
    }

    static void setSkinBitmap(Editor3DActivity activity, Bitmap bitmap) {
        activity.skinBitmap = bitmap;
    }

    static void doSetControlsEnabled(Editor3DActivity activity, boolean enabled) {
        activity.setControlsEnabled(enabled);
    }

    static void doSetPaletteVisible(Editor3DActivity activity, boolean visible) {
        activity.setPaletteVisible(visible);
    }

    private void toggleInnerLayer(boolean secondLayer) {
        // Runs applyPasteLayer(false) only when the layer actually changes.
        if (busy && drawingView != null && colorAlphaEnabled != secondLayer) {
            applyPasteLayer(false);
        }
        // Leaving the second layer stores the current brush alpha, so coming back restores it. The
        // first layer always paints at alpha 255.
        if (colorAlphaEnabled) {
            colorAlpha = Color.alpha(brushColor);
        }
        colorAlphaEnabled = secondLayer;
        setPaintColor(Color.argb(secondLayer ? colorAlpha : 255, Color.red(brushColor), Color.green(brushColor), Color.blue(brushColor)));
        updateToggleButton((ImageButton) findViewById(ResourceIds.layerToggle));
        updateButtons();
        SkinGLSurfaceView surface = glView;
        if (surface != null) {
            surface.setOuterVisible(colorAlphaEnabled);
            glView.setInnerVisible(isInnerVisible());
        }
        SkinRenderer skinRenderer = renderer;
        if (skinRenderer != null) {
            skinRenderer.setDebugOverlay(colorAlphaEnabled);
            syncRenderer();
            GLSurfaceView view = glView;
            if (view != null) {
                view.requestRender();
            }
        }
        if (busy && drawingView != null) {
            // The bitmap is captured now and shown on the next faceView post.
            Bitmap bitmap = editorController.getBitmap();
            faceView.post(new Runnable() {
                @Override
                public void run() {
                    Editor3DActivity.doShowBitmap(Editor3DActivity.this, bitmap, true);
                }
            });
        }
        // Copied to a local so the listener sees the color as it was at the switch.
        int color = brushColor;
        withColorPalette(new ResultListener() {
            @Override
            public void onResult(ColorPaletteFragment palette) {
                palette.applyExternalColor(color);
            }
        });
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");
        if (fragment instanceof ColorPickerFragment) {
            ((ColorPickerFragment) fragment).configure(colorAlphaEnabled, brushColor);
        }
        // The first layer forces an opaque background; only the second layer may show the view
        // settings tooltip.
        if (!colorAlphaEnabled) {
            ensureOpaqueBackground();
            return;
        }
        maybeShowViewSettingsTooltip();
    }

    // Drops the stored value when the size jumped too far from the active one.
    private float computeDragDelta(int value) {
        int active = this.activeLayer;
        // The threshold is max(24, 8% of active). With active at 400 it is 32, so 430 keeps the
        // stored value, while 440 resets the history and returns 0. There is never a reset while
        // active is 0 or below.
        if (active > 0 && Math.abs(value - active) > Math.max(24.0F, this.activeLayer * 0.08F)) {
            resetTouchHistory();
            return 0.0F;
        }
        return lastValues[clampTool(brushStyle)];
    }

    private String getPartName() {
        // Styles 0 to 5 map to head, body, left arm, right arm, left leg and right leg. Any other
        // value means the full skin.
        int part = brushStyle;
        if (part != 0) {
            if (part != 1) {
                if (part != 2) {
                    if (part != 3) {
                        if (part != 4) {
                            if (part != 5) {
                                return "SKIN_FULL";
                            }
                            return "SKIN_LEG_R";
                        }
                        return "SKIN_LEG_L";
                    }
                    return "SKIN_ARM_R";
                }
                return "SKIN_ARM_L";
            }
            return "SKIN_BODY";
        }
        return "SKIN_HEAD";
    }

    private boolean isHelpPanelVisible() {
        View panel = bottomBarView;
        return panel != null && panel.getVisibility() == 0;
    }

    private void clearViewPrefs() {
        // apply writes to disk asynchronously, but later reads in this process see the removals at
        // once.
        getSharedPreferences("PREF_PELNEDEX", 0).edit().remove("PREF_EDITOR_3D_SHOW_PIXEL_GRID")
                .remove("PREF_EDITOR_3D_GRID_OPACITY").remove("PREF_EDITOR_3D_CHECKERBOARD")
                .remove("PREF_EDITOR_3D_FIRST_LAYER_DIM_ENABLED").remove("PREF_EDITOR_3D_FIRST_LAYER_DIM_OPACITY")
                .remove("PREF_EDITOR_3D_FIRST_LAYER_DIM_SEMANTICS_V2").apply();
    }

    // Maps a screen position to a pixel of the canvas bitmap, taking both view scales into account.
    private boolean mapScreenToCanvas(float screenX, float screenY, int[] result) {
        // Returns false and leaves result untouched when there is no drawing view or live canvas
        // bitmap, the scale is near zero, or the point falls outside the bitmap.
        DrawingView view = drawingView;
        if (view == null) {
            return false;
        }
        Bitmap canvasBitmap = view.getCanvasBitmap();
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            int[] location = new int[2];
            drawingView.getLocationOnScreen(location);
            float scaleX = drawingView.getScaleX();
            float scaleY = drawingView.getScaleY();
            View checkerboard = checkerboardLayout;
            if (checkerboard != null) {
                // The total scale is the drawing view's own scale times the checkerboard's scale.
                scaleX *= checkerboard.getScaleX();
                scaleY *= checkerboardLayout.getScaleY();
            }
            if (!(Math.abs(scaleX) < 0.001F) && !(Math.abs(scaleY) < 0.001F)) {
                float localX = (screenX - location[0]) / scaleX;
                float localY = (screenY - location[1]) / scaleY;
                // Uses floor rather than a cast, so -0.5 becomes -1 and is rejected; a cast would
                // give 0 and wrongly hit the first pixel.
                int pixelX = (int) Math.floor(localX);
                int pixelY = (int) Math.floor(localY);
                if (pixelX >= 0 && pixelY >= 0 && pixelX < canvasBitmap.getWidth() && pixelY < canvasBitmap.getHeight()) {
                    result[0] = pixelX;
                    result[1] = pixelY;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without a drawing view, an editor bitmap and a live canvas bitmap.
     */
    private void copySelectionPixels() {
        if (drawingView != null) {
            Bitmap bitmap = editorController.getBitmap();
            Bitmap canvasBitmap = drawingView.getCanvasBitmap();
            if (bitmap != null && canvasBitmap != null && !canvasBitmap.isRecycled()) {
                if (fullSkinMode) {
                    Bitmap composite = composeFacePart(bitmap, currentPart, imageType, colorAlphaEnabled);
                    if (composite == null) {
                        return;
                    }
                    // Copies only the area where canvas and composite overlap. The composite is
                    // recycled right after, so composeFacePart must return a bitmap no one else
                    // holds.
                    int width = Math.min(canvasBitmap.getWidth(), composite.getWidth());
                    int height = Math.min(canvasBitmap.getHeight(), composite.getHeight());
                    int[] pixels = new int[width * height];
                    composite.getPixels(pixels, 0, width, 0, 0, width, height);
                    canvasBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    if (!composite.isRecycled()) {
                        composite.recycle();
                    }
                } else {
                    String face = currentPart;
                    boolean isBottom = (face != null ? face.replace("_2ND", "") : "").contentEquals("BOTTOM");
                    int srcX = offsetX;
                    int dstX = 0;
                    // Copies pasteWidth by pasteHeight pixels starting at (offsetX, mode),
                    // skipping any that fall outside either bitmap.
                    for (; srcX < offsetX + pasteWidth; srcX++) {
                        int srcY = mode;
                        int dstY = 0;
                        for (; srcY < mode + pasteHeight; srcY++) {
                            if (dstX < canvasBitmap.getWidth() && dstY < canvasBitmap.getHeight() && srcX < bitmap.getWidth()
                                    && srcY < bitmap.getHeight()) {
                                int pixel = bitmap.getPixel(srcX, srcY);
                                // BOTTOM rows are flipped against the canvas height: with a height
                                // of 8, dstY 0 is written to row 7.
                                canvasBitmap.setPixel(dstX, isBottom ? canvasBitmap.getHeight() - 1 - dstY : dstY, pixel);
                            }
                            dstY++;
                        }
                        dstX++;
                    }
                }
                drawingView.invalidate();
            }
        }
    }

    static boolean isSecondLayer(Editor3DActivity activity) {
        return activity.colorAlphaEnabled;
    }
}
