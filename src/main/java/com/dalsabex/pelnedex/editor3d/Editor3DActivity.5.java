package com.dalsabex.pelnedex.editor3d;

import app.editor.EditorSatisfactionFlow;
import editor.EditorSelection;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.DebugLog;

import skin.wardrobe.WardrobeDatabase;

import com.dalsabex.pelnedex.viewer.ViewerFlags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Editor for a skin bitmap shown on a 3D model. saveSkin writes changes back to skinPath and
 * updates the wardrobe entry named by imageTitle.
 */
public class Editor3DActivity extends AppCompatActivity {
    private int selectionIndex;
    private boolean dirty;
    private float panX;
    private ArrayList pendingItems;
    private float panY;
    private Dialog secondaryDialog;
    private SkinGLSurfaceView glView;
    private SkinRenderer renderer;
    private View bannerView;
    private TextView bannerText;
    private EditorTutorial editSession;
    private float touchDownX;
    private float touchDownY;
    private ImageButton colorPickerButton;
    private int pasteWidth;
    private boolean gestureLocked;
    private int pasteHeight;
    private boolean pasteMode;
    private boolean colorPickMode;
    private ValueAnimator cameraAnimator;
    private Runnable pendingAction;
    private Context context;
    private Runnable rotateLockTask;
    private Handler handler;
    private float lastScale;
    private String skinPath;
    private Bitmap cachedBitmap;
    private String imageTitle;
    private boolean loaded;
    private float pinchScale;
    private float zoomScale;
    private boolean busy;
    private ImageView previewImage;
    private String restorePath;
    private boolean drawEnabled;
    private boolean paused;
    private boolean hasSelection;
    private Editor3DPasteOverlayView pasteOverlay;
    private boolean closed;
    private HashMap fileMeta;
    private Bitmap skinBitmap;
    private boolean alphaEnabled;
    private View panelView;
    private EditorController editorController;
    private boolean dropperActive;
    private boolean dragStarted;
    private boolean dropperMoved;
    private float touchX;
    private float touchY;
    private View bottomBarView;
    private Bitmap originalBitmap;
    private boolean colorPicked;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() { updateNavigation(Editor3DActivity.this); }
    };
    private int toolIndex = 0;
    private boolean allowDrag = true;
    private final Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() { hideBanner(Editor3DActivity.this); }
    };
    private SelectionMode selectionMode = SelectionMode.SELECTION;
    private float zoom = 1.0f;
    private float lastDragX = Float.NaN;
    private float lastDragY = Float.NaN;
    private int zoomPresetIndex;
    private boolean gridEnabled;
    private float gridOpacity;
    private float rotateAmount;
    private boolean rotateEnabled;
    private boolean checkerboardVisible;
    private boolean animating;
    private final Animator.AnimatorListener showListener;
    private final Animator.AnimatorListener hideListener;

    private interface SelectionCallback {
        void onSelected(EditorSelection selection);
    }

    // Shows the tablet toolbar gaps only when the toolbar is tall enough for them.
    private void updateTabletToolbar() {
        if (!Application.isTabletLandscape(context)) return;

        ScrollView toolScroll = (ScrollView) findViewById(ResourceIds.editor3d_toolbar_scroll);
        LinearLayout toolStack = (LinearLayout) findViewById(ResourceIds.editor3d_toolbar_stack);
        if (toolScroll == null || toolStack == null) return;

        int visibleHeight = toolScroll.getHeight() - toolScroll.getPaddingTop() - toolScroll.getPaddingBottom();
        // Before the first layout pass the height is zero, so nothing is changed until a real size
        // is known.
        if (visibleHeight <= 0) return;

        int tabletToolRowHeight = this.getResources().getDimensionPixelSize(DimenResources.editor3d_tablet_tool_size);
        int tabletToolGap = getResources().getDimensionPixelSize(DimenResources.editor3d_tablet_tool_gap);
        int tabletFooterGap = getResources().getDimensionPixelSize(DimenResources.editor3d_tablet_footer_gap);
        // Rounded density, clamped so that low-density screens still reserve at least one pixel.
        int singlePixel = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        // Nine tool rows plus one pixel must fit before any gap is allowed. For example, a height
        // of 1000 with 96 px rows and density 2.625 leaves 1000 - 864 - 3 = 133, which covers six
        // 16 px gaps plus a 24 px footer gap (120), so the gaps are shown.
        int extraSpace = visibleHeight - tabletToolRowHeight * 9 - singlePixel;
        int requiredExtra = tabletToolGap * 6 + tabletFooterGap;
        boolean extraDim = extraSpace >= requiredExtra;

        // All or nothing: when the extra space is too small, the tool gaps, the footer gap and the
        // separator are all dropped together rather than shrunk.
        if (!extraDim) {
            tabletToolGap = 0;
        }
        if (!extraDim) {
            tabletFooterGap = 0;
        }

        View tabletToolsSeparator = findViewById(ResourceIds.editor3d_toolbar_separator);
        if (tabletToolsSeparator != null) {
            int sepVisibility = extraDim ? View.VISIBLE : View.GONE;
            if (tabletToolsSeparator.getVisibility() != sepVisibility) {
                tabletToolsSeparator.setVisibility(sepVisibility);
            }
        }

        int tagged = 0;
        for (int toolCount = 0; toolCount < toolStack.getChildCount(); toolCount++) {
            View toolChild = toolStack.getChildAt(toolCount);
            Object tag = toolChild.getTag();
            if ("editor3d_toolbar_tool_gap".equals(tag)) {
                ViewGroup.LayoutParams params = toolChild.getLayoutParams();
                if (params != null) {
                    int gapHeight = tabletToolGap > 0 ? View.VISIBLE : View.GONE;
                    boolean updated = false;
                    if (params.height != tabletToolGap) {
                        params.height = tabletToolGap;
                        updated = true;
                    }
                    if (toolChild.getVisibility() != gapHeight) {
                        toolChild.setVisibility(gapHeight);
                        updated = true;
                    }
                    // setLayoutParams triggers a relayout, so it is called only when the height or
                    // visibility actually changed.
                    if (updated) {
                        toolChild.setLayoutParams(params);
                    }
                    if (tabletToolGap > 0) {
                        tagged++;
                    }
                }
            }
        }
        // Only counts gaps that got a nonzero height, so the warning fires only when the layout
        // holds a number of tagged gap views other than six.
        if (extraDim && tagged != 6) {
            DebugLog.logWarning(DebugLog.callerTag(), "tablet toolbar gap count=" + tagged + " expected=6");
        }

        View toolCopy = findViewById(ResourceIds.editor3d_toolbar_footer);
        ViewGroup.LayoutParams copyLp = toolCopy != null ? toolCopy.getLayoutParams() : null;
        if (copyLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) copyLp;
            if (copyParams.topMargin != tabletFooterGap) {
                copyParams.topMargin = tabletFooterGap;
                toolCopy.setLayoutParams(copyParams);
            }
        }
    }

    /**
     * Shows the edit and rotate sections according to the flags and wires each control to the
     * matching editor setting. The close button runs refresh.
     */
    private void bindToolPanel(View panel, boolean canEdit, boolean canRotate, Runnable refresh) {
        if (panel == null) return;
        View toggleRow = panel.findViewById(ResourceIds.panel_toggle_row);
        View separatorA = panel.findViewById(ResourceIds.panel_toggle_divider);
        if (toggleRow != null) toggleRow.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        if (separatorA != null) separatorA.setVisibility(canEdit ? View.VISIBLE : View.GONE);

        View sliderRow = panel.findViewById(ResourceIds.panel_slider_section);
        if (sliderRow != null) sliderRow.setVisibility(canRotate ? View.VISIBLE : View.GONE);

        ImageButton closeBtn = (ImageButton) panel.findViewById(ResourceIds.panel_close_button);
        if (closeBtn != null) closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { refresh.run(); }
        });

        SwitchCompat pasteSwitch = (SwitchCompat) panel.findViewById(ResourceIds.grid_switch);
        SeekBar scaleSeek = (SeekBar) panel.findViewById(ResourceIds.grid_seek);
        View gridRow = panel.findViewById(ResourceIds.grid_row);
        TextView gridValueLabel = (TextView) panel.findViewById(ResourceIds.grid_value_label);
        TextView gridPrefixLabel = (TextView) panel.findViewById(ResourceIds.grid_prefix_label);

        SwitchCompat rotateAutoSwitch = (SwitchCompat) panel.findViewById(ResourceIds.rotate_switch);
        SeekBar rotateSeek = (SeekBar) panel.findViewById(ResourceIds.rotate_seek);
        View rotateRow = panel.findViewById(ResourceIds.rotate_row);
        TextView rotateValueLabel = (TextView) panel.findViewById(ResourceIds.rotate_value_label);
        TextView rotatePrefixLabel = (TextView) panel.findViewById(ResourceIds.rotate_prefix_label);

        SwitchCompat animatingSwitch = (SwitchCompat) panel.findViewById(ResourceIds.animation_switch);
        SwitchCompat checkerboardSwitch = (SwitchCompat) panel.findViewById(ResourceIds.checkerboard_switch);

        // Widget state is set before this call's listeners are attached, so restoring it does not
        // run the handlers below.
        if (pasteSwitch != null) pasteSwitch.setChecked(gridEnabled);
        if (scaleSeek != null) {
            // Grid opacity from 0 to 1 maps to progress 0 to 100, so 0.35 shows as 35.
            scaleSeek.setProgress(Math.round(gridOpacity * 100));
            scaleSeek.setEnabled(gridEnabled);
        }
        if (rotateAutoSwitch != null) rotateAutoSwitch.setChecked(rotateEnabled);
        if (rotateSeek != null) {
            rotateSeek.setProgress(Math.round(getInverseProgress() * 100));
            rotateSeek.setEnabled(rotateEnabled);
        }
        if (animatingSwitch != null) animatingSwitch.setChecked(animating);
        if (checkerboardSwitch != null) checkerboardSwitch.setChecked(checkerboardVisible);
        updateZoomLabels(gridRow, gridPrefixLabel, gridValueLabel, gridEnabled, gridOpacity);
        updateZoomLabels(rotateRow, rotatePrefixLabel, rotateValueLabel, rotateEnabled, getInverseProgress());

        if (pasteSwitch != null) pasteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setGridEnabled(Editor3DActivity.this, isChecked);
                if (scaleSeek != null) scaleSeek.setEnabled(isChecked);
                boolean visible = isGridEnabled(Editor3DActivity.this);
                float opacity = getGridOpacity(Editor3DActivity.this);
                updateZoomLabelsFor(Editor3DActivity.this, gridRow, gridPrefixLabel, gridValueLabel, visible, opacity);
                resetDrawing(Editor3DActivity.this);
                restoreSelection(Editor3DActivity.this);
            }
        });

        if (scaleSeek != null) scaleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setGridOpacity(Editor3DActivity.this, (float) progress / 100.0f);
                boolean visible = isGridEnabled(Editor3DActivity.this);
                float opacity = getGridOpacity(Editor3DActivity.this);
                updateZoomLabelsFor(Editor3DActivity.this, gridRow, gridPrefixLabel, gridValueLabel, visible, opacity);
                // Programmatic progress changes still update the value and labels, but only a user
                // drag resets drawing. The selection is restored once, when the drag ends.
                if (fromUser) resetDrawing(Editor3DActivity.this);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { restoreSelection(Editor3DActivity.this); }
        });

        if (rotateAutoSwitch != null) rotateAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setRotateEnabled(Editor3DActivity.this, isChecked);
                if (rotateSeek != null) rotateSeek.setEnabled(isChecked);
                boolean showValue = isRotateEnabled(Editor3DActivity.this);
                float angle = getInverseProgress(Editor3DActivity.this);
                updateZoomLabelsFor(Editor3DActivity.this, rotateRow, rotatePrefixLabel, rotateValueLabel, showValue, angle);
                resetDrawing(Editor3DActivity.this);
                restoreSelection(Editor3DActivity.this);
            }
        });

        if (rotateSeek != null) rotateSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The rotate slider is inverted: progress 30 stores a rotate amount of 0.7.
                setRotateAmount(Editor3DActivity.this, 1.0f - (float) progress / 100.0f);
                boolean showValue = isRotateEnabled(Editor3DActivity.this);
                float angle = getInverseProgress(Editor3DActivity.this);
                updateZoomLabelsFor(Editor3DActivity.this, rotateRow, rotatePrefixLabel, rotateValueLabel, showValue, angle);
                if (fromUser) resetDrawing(Editor3DActivity.this);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { restoreSelection(Editor3DActivity.this); }
        });

        if (animatingSwitch != null) animatingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setAnimating(Editor3DActivity.this, isChecked);
                refreshPanels(Editor3DActivity.this);
                resetDrawing(Editor3DActivity.this);
            }
        });

        if (checkerboardSwitch != null) checkerboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setCheckerboardVisible(Editor3DActivity.this, isChecked);
                resetDrawing(Editor3DActivity.this);
                restoreSelection(Editor3DActivity.this);
            }
        });
    }

    private void closeEditor(boolean saved) {
        // A close without saving is logged as an abandoned 3D edit.
        if (!saved) {
            AnalyticsTracker.getInstance().logEvent("editor_close_3d", null);
        }
        closed = true;
        EditorTutorial session = editSession;
        if (session != null) {
            session.dismiss();
            editSession = null;
        }
        // Removes the queued refresh so it cannot run after finish.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.removeCallbacks(refreshRunnable);
        }
        releaseResources();
        // The restore file is deleted and forgotten, so a later close does not try to delete it
        // again.
        String path = restorePath;
        if (path != null && path.length() > 0) {
            BitmapUtils.resetFile(restorePath);
            restorePath = null;
        }
        EditorSatisfactionFlow.onEditorClosed(this);
        // The result must be set before finish() for the caller to receive it. The original intent
        // is passed back with the result.
        setResult(saved ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
    }

    private void setupBanner() {
        View view = findViewById(ResourceIds.editor3d_banner);
        bannerView = view;
        if (view != null) {
            bannerText = (TextView) view.findViewById(ResourceIds.editor3d_banner_text);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideBanner(Editor3DActivity.this);
                }
            });
            // Keeps the banner below the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(bannerView, (insetsView, insets) -> {
                Insets systemInsets = insets.f(WindowInsetsCompat.Type.f() | WindowInsetsCompat.Type.a());
                // The top margin is rewritten only when it differs, since setLayoutParams would
                // otherwise relayout on every insets pass.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) insetsView.getLayoutParams();
                if (layoutParams != null) {
                    int topMargin = layoutParams.topMargin;
                    int insetTop = systemInsets.b;
                    if (topMargin != insetTop) {
                        layoutParams.topMargin = insetTop;
                        insetsView.setLayoutParams(layoutParams);
                    }
                }
                return insets;
            });
            ViewCompat.k0(bannerView);
            // The banner starts hidden.
            bannerView.setVisibility(View.GONE);
            if (Application.isTablet(context)) {
                // On tablets the banner is repositioned after every layout change and once after
                // the first layout pass.
                bannerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        layoutBanner(Editor3DActivity.this);
                    }
                });
                bannerView.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutBanner(Editor3DActivity.this);
                    }
                });
            }
        }
    }

    // Maps a skin part name to its part index, or -1 if unknown.
    private static int partIndexForName(String partName) {
        if (partName == null) {
            return -1;
        }
        // Exact, case-sensitive matches; the indices run from 0 (head) to 5 (right leg).
        if (partName.contentEquals("SKIN_HEAD")) {
            return 0;
        }
        if (partName.contentEquals("SKIN_BODY")) {
            return 1;
        }
        if (partName.contentEquals("SKIN_ARM_L")) {
            return 2;
        }
        if (partName.contentEquals("SKIN_ARM_R")) {
            return 3;
        }
        if (partName.contentEquals("SKIN_LEG_L")) {
            return 4;
        }
        if (partName.contentEquals("SKIN_LEG_R")) {
            return 5;
        }
        return -1;
    }

    private boolean saveSkin() {
        // A paste in progress is committed first; otherwise pending edits are flushed so the saved
        // bitmap includes the last stroke.
        if (pasteMode) {
            commitPaste(false);
        } else {
            editorController.applyPendingEdits();
            skinBitmap = editorController.getBitmap();
        }
        Bitmap bitmap = skinBitmap;
        if (bitmap != null) {
            String path = skinPath;
            if (path != null) {
                try {
                    BitmapUtils.saveBitmap(bitmap, path);
                    String title = imageTitle;
                    Map map;
                    boolean updated;
                    if (title != null && title.length() > 0
                            && (map = WardrobeDatabase.getInstance().getSkin(imageTitle)) != null) {
                        // Updates a copy of the wardrobe entry with the new path and bitmap,
                        // leaving the map returned by getSkin unmodified. TIME is dropped from the
                        // update.
                        HashMap entry = new HashMap<>();
                        entry.putAll(map);
                        entry.put("PATH", skinPath);
                        entry.put("SKIN", skinBitmap);
                        entry.remove("TIME");
                        updated = WardrobeDatabase.getInstance().updateSkin(entry);
                    } else {
                        updated = false;
                    }
                    // Once the file write succeeds, the skin counts as saved even if there is no
                    // title or the database update fails; the toast is shown only when the
                    // database row was updated.
                    dirty = false;
                    ViewerFlags.skinsChanged = true;
                    if (updated) {
                        Toast.makeText(this, getString(StringResources.skin_saved), Toast.LENGTH_SHORT).show();
                    }
                    AnalyticsTracker.getInstance().logEvent("skin_saved_3d", null);
                    DebugLog.logWarning(DebugLog.callerTag(),
                            "3D editor saved " + imageTitle + " path=" + skinPath + " db=" + updated);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        // Returns false when there is no bitmap or no target path.
        return false;
    }

    // Turns the model 40 degrees about the vertical axis; returns whether the turn was started.
    private boolean playRotateIn() {
        // Any earlier rotate-back that is still pending is cancelled, so two turns never stack.
        cancelPendingRotate();
        // Not available in paste or colour-pick mode.
        if (!pasteMode && !colorPickMode) {
            SkinRenderer currentRenderer = renderer;
            if (currentRenderer != null && glView != null) {
                Quaternion current = currentRenderer.getRotation();
                // The 40 degree yaw is multiplied on the left, so it turns about the vertical axis
                // on top of the current orientation. Normalizing keeps the quaternion at unit
                // length as turns accumulate.
                Quaternion target = Quaternion.fromAxisAngle(0.0F, 1.0F, 0.0F, (float) Math.toRadians(40.0))
                        .multiply(current).normalize();
                setInteractionLocked(true);
                renderer.setAutoRotate(false);
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        rotateBack(Editor3DActivity.this);
                    }
                };
                renderer.setTargetRotation(target);
                applyPendingRotation();
                glView.requestRender();
                // Without a handler there is no way to schedule the turn back, so the lock and the
                // pending action are undone and false is returned.
                if (handler == null) {
                    pendingAction = null;
                    endRotateIn();
                    return false;
                }
                // After 500 ms the rotation is locked. If no finger is down, it unlocks and turns
                // back at once; otherwise the rotate-back stays in pendingAction.
                Runnable lockTask = rotateLockTask = new Runnable() {
                    @Override
                    public void run() {
                        setRotateLockTask(Editor3DActivity.this, null);
                        setRotateLocked(Editor3DActivity.this, true);
                        if (!hasActiveTouch(Editor3DActivity.this)) {
                            setRotateLocked(Editor3DActivity.this, false);
                            setPendingAction(Editor3DActivity.this, null);
                            rotateBack(Editor3DActivity.this);
                        }
                    }
                };
                handler.postDelayed(lockTask, 500L);
                return true;
            }
        }
        return false;
    }

    static View getPanelView(Editor3DActivity activity) {
        return activity.panelView;
    }

    static void setAnimating(Editor3DActivity activity, boolean animating) {
        activity.animating = animating;
    }

    static void refreshEditorUi(Editor3DActivity activity) {
        activity.refreshEditorUi();
    }

    static void refreshSelection(Editor3DActivity activity) {
        activity.refreshSelection();
    }

    private void resetCameraAnimated(final Runnable onComplete) {
        cancelRotateAnimator();
        // Without a renderer, only the pan state is reset, and the callback runs synchronously.
        if (renderer == null) {
            resetPanState();
            if (onComplete != null) onComplete.run();
            return;
        }
        final float targetScale = SkinRenderer.scaleForIndex(zoomPresetIndex);
        final float startScale = renderer.getZoomValue();

        final float startZoomX = panX;
        final float startZoomY = panY;
        final float startPanXAmount = renderer.getPanXAmount();
        final float startPanYAmount = renderer.getPanYAmount();

        // Within 0.02 of the target scale and under one unit of pan in every axis, the camera is
        // snapped into place without animating.
        boolean alreadyNormalized = Math.abs(startScale - targetScale) < 0.02f
                && Math.abs(startZoomX) < 1.0f
                && Math.abs(startZoomY) < 1.0f
                && Math.abs(startPanXAmount) < 1.0f
                && Math.abs(startPanYAmount) < 1.0f;
        if (alreadyNormalized) {
            resetPanState();
            applyRenderScale(targetScale);
            if (onComplete != null) onComplete.run();
            return;
        }

        cameraAnimator = ValueAnimator.ofFloat(0f, 1f);
        ValueAnimator a = cameraAnimator;
        a.setDuration(280L);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                // The renderer can be released while the animation is still running, so it is
                // checked on every frame.
                if (getRenderer(Editor3DActivity.this) == null) return;
                float p = (Float) va.getAnimatedValue();
                // Zoom moves linearly toward the target while every pan term decays to zero. For
                // example, at p = 0.5 a zoom from 1.5 to 1.0 gives 1.25, and a pan of 40 gives 20.
                float currentZoom = startScale + (targetScale - startScale) * p;
                setPanX(Editor3DActivity.this, startZoomX * (1.0f - p));
                setPanY(Editor3DActivity.this, startZoomY * (1.0f - p));
                getRenderer(Editor3DActivity.this).setZoom(currentZoom);
                getRenderer(Editor3DActivity.this).setPan(startPanXAmount * (1.0f - p), startPanYAmount * (1.0f - p));
                finishEditing(Editor3DActivity.this);
                if (getGlView(Editor3DActivity.this) != null) getGlView(Editor3DActivity.this).requestRender();
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            private boolean ended;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationCancel and then onAnimationEnd for a cancelled
                // animator; the flag lets only the first of them act.
                if (ended) return;
                ended = true;
                setCameraAnimator(Editor3DActivity.this, (ValueAnimator) null);
                refreshView(Editor3DActivity.this);
                scaleRender(Editor3DActivity.this, targetScale);
                // The callback is skipped once the activity is finishing.
                if (onComplete != null && !isFinishing()) onComplete.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (ended) return;
                ended = true;
                setCameraAnimator(Editor3DActivity.this, (ValueAnimator) null);
                refreshView(Editor3DActivity.this);
                // After a cancel, the target scale and the callback are applied only while
                // isRotating reports true; otherwise the camera stays where it stopped.
                if (onComplete != null && !isFinishing() && isRotating(Editor3DActivity.this)) {
                    scaleRender(Editor3DActivity.this, targetScale);
                    onComplete.run();
                }
            }
        });
        a.start();
    }
}
