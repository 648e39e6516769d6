package com.dalsabex.pelnedex.editor3d;

import app.editor.ColorPaletteFragment;
import skin.SkinBitmap;
import skin.SkinInfo;
import paint.RenderState;
import app.paint.SkinGLSurfaceView;
import paint.SkinRenderer;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import app.util.BitmapUtils;
import app.util.DebugLog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.StyleResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;

import java.util.ArrayList;

public class Editor3DActivity extends AppCompatActivity {
    private int[] basePixels;
    private int previousTool;
    private ScaleGestureDetector modelScaleDetector;
    private float lastScale;
    private int previousMode;
    private ArrayList tabViews;
    private SkinBitmap skinImage;
    private DeactivatableViewPager viewPager;
    private Dialog infoDialog;
    private SkinGLSurfaceView glView;
    private View toolbarView;
    private float gestureStartX;
    private SkinRenderer renderer;
    private boolean restorePending;
    private float gestureStartY;
    private boolean modified;
    private FaceSelector faceSelector;
    private String skinName;
    private boolean panning;
    private View paintPanel;
    private Bitmap previewBitmap;
    private View messageBar;
    private Button confirmButton;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private TextView messageText;
    private View toolPanel;
    private Dialog settingsDialog;
    private ToolPopup toolPopup;
    private boolean zoomLocked;
    private View colorPanel;
    private ScaleGestureDetector panelScaleDetector;
    private LinearLayout toolBar;
    private TextView statusText;
    private ViewPropertyAnimator statusAnimator;
    private boolean settingsChanged;
    private View sidePanel;
    private int partSize;
    private View toolsView;
    private boolean previewing;
    private boolean capturing;
    private View overlayView;
    private View bottomBar;
    private Context context;
    private Handler handler;
    private int selectedPart;
    private String skinPath;
    private View drawingContainer;
    private String skinId;
    private View topBar;
    private View drawingFrame;
    private ZoomableRelativeLayout zoomLayout;
    private String skinTitle;
    private RelativeLayout canvasLayout;
    private String modelType;
    private DrawingView drawingView;
    private float panelScale;
    private boolean menuEnabled;
    private String restorePath;
    private ViewGroup fullscreenContainer;
    private ViewGroup bottomContainer;
    private ImageButton secondaryButton;
    private Dialog menuDialog;
    private Bitmap skinBitmap;
    private boolean touchMoved;
    private SkinDocument document;
    private boolean rotating;
    private EditorState editorState;
    private boolean pinching;
    private float rotationAngle;
    private RenderState renderState;
    private ViewTransform.State viewState;
    private boolean initialized;
    private final Runnable hideOverlayTask = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.hideOverlay(Editor3DActivity.this);
        }
    };
    private boolean alternateMenu = false;
    /**
     * -16777216 is 0xFF000000, which is opaque black.
     */
    private int brushColor = -16777216;
    private int paintMode = 0;
    private int brushSize = 5;
    private int stepSize = 1;
    private final Runnable hideMessageTask = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.hideMessageBar(Editor3DActivity.this);
        }
    };
    private final PickState pickState = new PickState();
    private float lastPartHeight = Float.NaN;
    private float dragDistance;
    private boolean dragging;
    private final View.OnClickListener tabClickListener;

    private interface PageAction {
        void run(ColorPaletteFragment page);
    }

    private void resetCurrentPage(boolean reset) {
        ColorPaletteFragment page = getCurrentPage();
        if (page != null) {
            // A reset reinitialises the picker and leaves brushColor alone. Otherwise the page is
            // synced to brushColor and the color is pushed out again.
            if (reset) {
                page.initColorPicker();
            } else {
                page.setColor(brushColor);
            }
            if (!reset) {
                applyBrushColor();
            }
            if (isSelectionActive()) {
                updateSelection();
            }
        }
    }

    private void reloadPreview() {
        if (previewing && drawingView != null) {
            setPreviewLoading(false);
            Bitmap bitmap;
            // The document's bitmap takes priority; skinBitmap is only the fallback.
            if (document.getBitmap() != null) {
                bitmap = document.getBitmap();
            } else {
                bitmap = skinBitmap;
            }
            // With no bitmap at all, nothing is applied. The view is refreshed and reset, and the
            // activity is marked busy.
            if (bitmap == null) {
                refreshView();
                setBusy(true);
                resetView(true);
                return;
            }
            applyBitmap(bitmap, false);
        }
    }

    private void showMessageResource(int resId) {
        showMessage(getString(resId));
    }

    static Dialog getSettingsDialog(Editor3DActivity activity) {
        return activity.settingsDialog;
    }

    static void setSettingsDialog(Editor3DActivity activity, Dialog dialog) {
        activity.settingsDialog = dialog;
    }

    static boolean mapSelectionRect(Editor3DActivity activity, RectF rect) {
        return activity.mapPasteRectToScreen(rect);
    }

    static void refreshUndoButtons(Editor3DActivity activity) {
        activity.updateUndoButtons();
    }

    private void setupGestures() {
        modelScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Editor3DActivity.scaleModel(Editor3DActivity.this, detector.getScaleFactor());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch cancels the current stroke, so two fingers never paint.
                Editor3DActivity.setPinching(Editor3DActivity.this, true);
                Editor3DActivity.cancelStroke(Editor3DActivity.this);
                Editor3DActivity.beginModelScale(Editor3DActivity.this);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Editor3DActivity.setPinching(Editor3DActivity.this, false);
            }
        });
        glView.setPaintTouchListener(new SkinGLSurfaceView.PaintTouchListener() {
            @Override
            public boolean onPaintTouch(MotionEvent event) {
                return Editor3DActivity.handlePaintTouch(Editor3DActivity.this, event);
            }
        });
    }

    private void applyBottomInsets(View view) {
        if (view == null) {
            return;
        }
        int baseBottom = view.getPaddingBottom();
        // baseBottom is read once, outside the listener. Every later inset pass therefore sets the
        // padding from the original value instead of stacking the inset again.
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.e());
            target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(),
                    baseBottom + bars.bottom);
            return insets;
        });
        // Asks for a fresh inset pass so the padding applies now, not on the next layout change.
        ViewCompat.requestApplyInsets(view);
    }

    private void ensureOpaqueBackground() {
        // In any mode other than 1, a fully transparent brush is replaced by opaque black. Any
        // alpha above 0 is left as is.
        if (paintMode != 1 && Color.alpha(brushColor) == 0) {
            setSelectedColor(-16777216);
        }
    }

    private void hideMessage() {
        View view = messageBar;
        // 0 is VISIBLE, so a hidden or gone bar is left untouched.
        if (view != null && view.getVisibility() == 0) {
            handler.removeCallbacks(hideMessageTask);
            messageBar.animate().cancel();
            messageBar.animate().alpha(0.0F).setDuration(150L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The field is read again when the fade ends. Alpha goes back to 1 once the
                    // bar is GONE.
                    if (Editor3DActivity.getMessageBar(Editor3DActivity.this) != null) {
                        Editor3DActivity.getMessageBar(Editor3DActivity.this).setVisibility(8);
                        Editor3DActivity.getMessageBar(Editor3DActivity.this).setAlpha(1.0F);
                    }
                }
            }).start();
        }
    }

    private boolean startFaceCapture() {
        boolean busy = capturing;
        boolean started = false;
        // A capture already in flight blocks another one. In preview mode the view is refreshed
        // and no capture starts.
        if (busy) {
            return false;
        }
        if (previewing) {
            refreshView();
            return false;
        }
        // All four must exist. Otherwise nothing starts, false is returned and capturing is left
        // unchanged.
        if (renderer != null && skinBitmap != null && drawingView != null && drawingFrame != null) {
            FaceSelector selector = faceSelector;
            SkinModel.Face face;
            if (selector != null) {
                face = selector.getSelectedFace();
            } else {
                face = null;
            }
            // With no selector or no selected face, the front face is captured.
            if (face == null) {
                face = SkinModel.Face.FRONT;
            }
            started = true;
            // Set before renderFace, so any second call made in the meantime returns false at the
            // guard above.
            capturing = true;
            showStatus(getFaceName(face));
            renderer.renderFace(face.id, new FaceCaptureCallback(this, face));
            GLSurfaceView view = glView;
            if (view != null) {
                view.requestRender();
            }
        }
        return started;
    }

    // Keeps a copy of the document's pixels, or clears it when there is no usable bitmap.
    private void cacheBasePixels() {
        Bitmap bitmap = document.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Rows are packed with stride width, so pixel (x, y) sits at y * width + x. A 64×64
            // skin gives 4096 entries.
            bitmap.getPixels(basePixels = new int[width * height], 0, width, 0, 0, width, height);
            return;
        }
        basePixels = null;
    }

    private void showMessage(CharSequence text) {
        if (messageBar != null && messageText != null && text != null) {
            // Each call cancels the pending hide, so the latest message gets the full 1500 ms
            // after its 150 ms fade-in.
            dismissPopups();
            handler.removeCallbacks(hideMessageTask);
            messageText.setText(text);
            messageBar.setAlpha(0.0F);
            messageBar.setVisibility(0);
            messageBar.animate().cancel();
            messageBar.animate().alpha(1.0F).setDuration(150L).start();
            handler.postDelayed(hideMessageTask, 1500L);
        }
    }

    static boolean isPreviewing(Editor3DActivity activity) {
        return activity.previewing;
    }

    static void setTouchMoved(Editor3DActivity activity, boolean moved) {
        activity.touchMoved = moved;
    }

    static void pickAtPoint(Editor3DActivity activity, float x, float y) {
        activity.pickAt(x, y);
    }

    static void requestZoomReset(Editor3DActivity activity) {
        activity.resetZoom();
    }

    private void initTabs() {
        FragmentPagerItems items = new FragmentPagerItems(context);
        tabViews = new ArrayList<>();
        for (int tabId : getTabIds()) {
            View view = (RelativeLayout) findViewById(tabId);
            view.setVisibility(0);
            view.setOnClickListener(tabClickListener);
            items.add(FragmentPagerItem.of(null, ColorPaletteFragment.class));
            tabViews.add(view);
            if (tabId == ResourceIds.defaultTab) {
                view.setSelected(true);
            }
        }
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), items);
        (viewPager = (DeactivatableViewPager) findViewById(ResourceIds.viewPager)).setAdapter(adapter);
        // Keeps one live fragment per tab, so switching tabs never destroys a palette page.
        viewPager.setOffscreenPageLimit(getTabIds().length);
        // Swiping between pages is turned off; pages change only through the tab views.
        viewPager.setEnabled(false);
        viewPager.K(0, false);
        ensureOpaqueBackground();
        // Waits for the first page fragment to be created, retrying up to 40 times.
        handler.post(new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                ColorPaletteFragment page = Editor3DActivity.getPage(Editor3DActivity.this);
                if (page != null) {
                    page.initColorPicker();
                    Editor3DActivity.refreshPage(Editor3DActivity.this);
                    return;
                }
                // 40 retries, 50 ms apart, give the page about 2 seconds to appear. After that the
                // retries stop silently and the picker stays uninitialised.
                if (attempts++ < 40) {
                    Editor3DActivity.getHandler(Editor3DActivity.this).postDelayed(this, 50L);
                }
            }
        });
    }

    private void promptResize(SkinInfo info, Bitmap bitmap, int maxSize) {
        boolean shrink;
        // A size equal to maxSize does not count as shrinking, so it gets the enlarge path.
        if (info.size > maxSize) {
            shrink = true;
        } else {
            shrink = false;
        }
        String message = getString(shrink ? StringResources.shrinkMessage : StringResources.enlargeMessage);
        String action = getString(shrink ? StringResources.shrinkAction : StringResources.enlargeAction);
        float scale = shrink ? 0.5F : 2.0F;
        boolean shrinking = shrink;
        new AlertDialog.Builder(this.context).setTitle(StringResources.resizeTitle).setMessage(message)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bitmap scaled = SkinBitmap.scale(bitmap, scale);
                if (scaled != null) {
                    Bitmap original = bitmap;
                    // The source is recycled only when scaling produced a separate bitmap. If
                    // scaling failed, the original is imported unchanged.
                    if (scaled != original && !original.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                String notice = Editor3DActivity.this.getString(shrinking ? StringResources.shrunkNotice : StringResources.enlargedNotice);
                Editor3DActivity.importBitmap(Editor3DActivity.this, scaled == null ? bitmap : scaled, notice);
            }
        }).setNegativeButton(StringResources.keepSize, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editor3DActivity.importBitmap(Editor3DActivity.this, bitmap, null);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Only back or an outside tap triggers this. The two buttons dismiss without this
            // callback, so a bitmap handed to importBitmap is never recycled here.
            @Override
            public void onCancel(DialogInterface dialog) {
                Bitmap pending = bitmap;
                if (pending != null && !pending.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }).show();
    }

    private void setupPanelGestures() {
        // Built once; later calls keep the existing detector.
        if (panelScaleDetector != null) {
            return;
        }
        panelScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Editor3DActivity.scalePanel(Editor3DActivity.this, detector.getScaleFactor());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Editor3DActivity.setPanelScaling(Editor3DActivity.this, true);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Editor3DActivity.setPanelScaling(Editor3DActivity.this, false);
            }
        });
    }

    private void enterImmersiveMode() {
        Window window = getWindow();
        // Clears the translucent-status flag and lets the window draw the system bar backgrounds,
        // so the transparent status bar color takes effect.
        window.clearFlags(67108864);
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(0);
        // Hides the navigation bar in sticky immersive mode and lays content out behind both bars.
        // The status bar itself stays shown.
        window.getDecorView().setSystemUiVisibility(5890);
    }

    private void showSettings() {
        showSettings(false);
    }

    private void refreshView() {
        // Any pending capture and selection are dropped before redrawing.
        cancelCapture();
        clearSelection();
        // In preview, the preview is re-rendered and the GL view gets no render request.
        if (previewing) {
            renderPreview();
            return;
        }
        GLSurfaceView view = glView;
        if (view != null) {
            view.requestRender();
        }
    }

    private void showStatus(String text) {
        View view = statusText;
        if (view != null && text != null) {
            // The previous hide timer and fade are cancelled, so new text stays fully opaque for
            // 1000 ms.
            view.removeCallbacks(hideStatusTask);
            ViewPropertyAnimator animator = statusAnimator;
            if (animator != null) {
                animator.cancel();
                statusAnimator = null;
            }
            statusText.animate().cancel();
            statusText.setText(text);
            statusText.setVisibility(0);
            statusText.setAlpha(1.0F);
            statusText.postDelayed(hideStatusTask, 1000L);
        }
    }

    static boolean isTouchMoved(Editor3DActivity activity) {
        return activity.touchMoved;
    }

    static void setPinching(Editor3DActivity activity, boolean pinching) {
        activity.pinching = pinching;
    }

    static int currentBrushSize(Editor3DActivity activity) {
        return activity.getBrushSize();
    }

    static void refreshZoomLabels(Editor3DActivity activity, View view, TextView primary, TextView secondary, boolean permanent, float scale) {
        activity.updateZoomLabels(view, primary, secondary, permanent, scale);
    }

    private void setupButtons() {
        findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editor3DActivity.handleBack(Editor3DActivity.this);
            }
        });
        findViewById(ResourceIds.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Editor3DActivity.saveSkin(Editor3DActivity.this)) {
                    Editor3DActivity.exitEditor(Editor3DActivity.this, true);
                    return;
                }
                Toast.makeText(Editor3DActivity.getContext(Editor3DActivity.this), "Save failed", 0).show();
            }
        });
        findViewById(ResourceIds.optionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editor3DActivity.openOptions(Editor3DActivity.this);
            }
        });
        ImageButton toolsButton = (ImageButton) findViewById(ResourceIds.toolsToggle);
        toolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editor3DActivity activity = Editor3DActivity.this;
                Editor3DActivity.setToolsVisible(activity, !Editor3DActivity.isToolsVisible(activity));
            }
        });
        ImageButton secondary = (ImageButton) findViewById(ResourceIds.secondaryToggle);
        secondaryButton = secondary;
        if (secondary != null) {
            secondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!Editor3DActivity.isToolsVisible(Editor3DActivity.this)) {
                        return;
                    }
                    Editor3DActivity activity = Editor3DActivity.this;
                    Editor3DActivity.setSecondaryMode(activity, !Editor3DActivity.isSecondaryMode(activity));
                }
            });
        }
        bindToolButton(toolsButton);
        setupToolButtons();
    }

    private void moveToolsView(boolean fullscreen) {
        // On tablets the tools view stays where the layout put it.
        if (toolsView != null && !Application.isTablet(context)) {
            ViewGroup target;
            if (fullscreen) {
                target = fullscreenContainer;
            } else {
                target = bottomContainer;
            }
            if (target != null) {
                ViewParent parent = toolsView.getParent();
                // Re-parents only when the target changed. The old parent must drop the view
                // first, because a view can have only one parent.
                if (parent != target) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(toolsView);
                    }
                    FrameLayout.LayoutParams params;
                    if (fullscreen) {
                        params = new FrameLayout.LayoutParams(-1, -1);
                    } else {
                        params = new FrameLayout.LayoutParams(-1, -2);
                    }
                    if (!fullscreen) {
                        // 80 is Gravity.BOTTOM: in the bottom container the panel hugs the bottom
                        // at its own height.
                        params.gravity = 80;
                    }
                    target.addView(toolsView, params);
                }
                if (fullscreen) {
                    toolsView.bringToFront();
                }
            }
        }
    }

    private void saveRestoreBitmap() {
        // Saved only once. While restorePath is set, later calls do nothing, even if skinBitmap
        // has changed.
        if (restorePath == null) {
            Bitmap bitmap = skinBitmap;
            if (bitmap != null) {
                restorePath = BitmapUtils.saveBitmap(bitmap, "RESTORE", BitmapUtils.StorageFolder.Temp);
                DebugLog.logDebug(DebugLog.callerTag(), "3D restore bitmap saved. " + restorePath);
            }
        }
    }

    // HSL to ARGB; each channel gets the offset added and is clamped.
    private static int hslToColor(int alpha, float hue, float saturation, float lightness, int offset) {
        // Example: lightness 0.5 and saturation 1 give chroma 1. Hue 120 then gives sector 2, X of
        // 0 and match of 0, so the result is pure green (0, 255, 0) before the offset.
        float chroma = (1.0F - Math.abs(lightness * 2.0F - 1.0F)) * saturation;
        float sector = hue / 60.0F;
        // Starts as the intermediate component and is moved into place below.
        float red = (1.0F - Math.abs(sector % 2.0F - 1.0F)) * chroma;
        float green = 0.0F;
        float blue;
        // Picks the hue's 60-degree sector. With X as the intermediate value, sectors 0 to 5 give
        // (C,X,0), (X,C,0), (0,C,X), (0,X,C), (X,0,C) and (C,0,X). Any sector of 5 or more, hue
        // 360 included, lands in the last case, and because X is 0 there, hue 360 gives the same
        // red as hue 0.
        if (!(sector < 1.0F)) {
            if (sector < 2.0F) {
                blue = 0.0F;
                green = chroma;
            } else if (!(sector < 3.0F)) {
                if (sector < 4.0F) {
                    green = red;
                    red = 0.0F;
                    blue = chroma;
                } else if (!(sector < 5.0F)) {
                    blue = red;
                    red = chroma;
                } else {
                    blue = chroma;
                }
            } else {
                blue = red;
                red = 0.0F;
                green = chroma;
            }
        } else {
            blue = 0.0F;
            green = red;
            red = chroma;
        }
        // match lifts all three channels to reach the requested lightness. The 0..1 clamp runs
        // before scaling to 0..255, and the offset is added after rounding, so a channel can still
        // leave 0..255 until clampChannel.
        float match = lightness - chroma / 2.0F;
        return Color.argb(alpha, clampChannel(Math.round(clamp01(red + match) * 255.0F) + offset),
                clampChannel(Math.round(clamp01(green + match) * 255.0F) + offset),
                clampChannel(Math.round(clamp01(blue + match) * 255.0F) + offset));
    }

    private void showSettings(boolean expanded) {
        ToolPopup popup = toolPopup;
        // The tool popup is closed first. A second call while the dialog is showing just closes
        // it.
        if (popup != null && popup.isShowing()) {
            toolPopup.dismiss();
        }
        Dialog dialog = settingsDialog;
        if (dialog != null && dialog.isShowing()) {
            settingsDialog.dismiss();
            return;
        }
        // Cleared before showing, so only changes made in this dialog reopen the tool popup on
        // dismiss.
        settingsChanged = false;
        (settingsDialog = SettingsDialog.show(this, new SettingsDialog.Listener() {
            @Override
            public void onChanged() {
                Editor3DActivity.onSettingsChanged(Editor3DActivity.this);
            }
        }, expanded)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Clears the field only if it still holds this dialog, so a newer dialog is not
                // lost.
                if (Editor3DActivity.getSettingsDialog(Editor3DActivity.this) == di) {
                    Editor3DActivity.setSettingsDialog(Editor3DActivity.this, null);
                }
                if (Editor3DActivity.isSettingsChanged(Editor3DActivity.this)) {
                    Editor3DActivity.setSettingsChanged(Editor3DActivity.this, false);
                    if (Editor3DActivity.getToolPopup(Editor3DActivity.this) != null) {
                        Editor3DActivity.getToolPopup(Editor3DActivity.this).reopen();
                    }
                }
            }
        });
    }

    private int computePartSize(int width, int part) {
        float height = measurePartHeight(part);
        // Heights under 8 count as unusable. The part bounds are then tried as a fallback, but
        // only when partSize is positive.
        if (height < 8.0F) {
            float[] bounds = getPartBounds();
            if (bounds != null && partSize > 0) {
                height = bounds[3] - bounds[1];
                if (height >= 8.0F) {
                    cachePartBounds(bounds, part);
                    return sizeFromHeight(height, width, part);
                }
            }
        }
        // Only a measured height is remembered in lastPartHeight; the bounds path caches through
        // cachePartBounds instead. If partSize is not positive, the default size is used.
        if (height >= 8.0F && partSize > 0) {
            lastPartHeight = height;
            return sizeFromHeight(height, width, part);
        }
        return defaultSize(width, part);
    }

    private void toggleMenu() {
        Dialog current = menuDialog;
        if (current != null && current.isShowing()) {
            menuDialog.dismiss();
            return;
        }
        boolean enabled = menuEnabled;
        // At most one of the two sections is shown, and neither is shown when the menu is
        // disabled.
        boolean showAlternate = enabled && alternateMenu;
        boolean showDefault = enabled && !alternateMenu;
        boolean tablet = Application.isTablet(context);
        Dialog dialog = new Dialog(context, tablet ? StyleResources.tabletDialog : StyleResources.sheetDialog);
        // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        dialog.requestWindowFeature(1);
        if (tablet) {
            dialog.setContentView(LayoutResources.menuLayout);
        } else {
            // On phones the menu sits at the bottom of a full-screen frame that closes it when tapped.
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            View content = LayoutInflater.from(context).inflate(LayoutResources.menuLayout, layout, false);
            content.setBackgroundResource(DrawableResources.bottomSheetBackground);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.gravity = 80;
            layout.addView(content, params);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dialog.dismiss();
                }
            });
            // Keeps taps on the sheet from reaching the frame's dismiss listener.
            content.setClickable(true);
            dialog.setContentView(layout);
        }
        dialog.setCancelable(true);
        menuDialog = dialog;
        bindMenu(dialog.findViewById(ResourceIds.menuContent), showAlternate, showDefault, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            if (tablet) {
                anchorDialog(dialog, findViewById(ResourceIds.menuAnchor));
            } else {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setLayout(-1, -1);
                WindowManager.LayoutParams attributes = window.getAttributes();
                // 81 is bottom plus horizontal centre. The window fills the screen with no dim
                // (flag 2 is FLAG_DIM_BEHIND), so the outer frame catches outside taps.
                attributes.gravity = 81;
                attributes.width = -1;
                attributes.height = -1;
                attributes.y = 0;
                attributes.horizontalMargin = 0.0F;
                attributes.dimAmount = 0.0F;
                window.clearFlags(2);
                window.setAttributes(attributes);
            }
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                Editor3DActivity.onMenuClosed(Editor3DActivity.this);
                // Clears the field only when it still refers to this dialog.
                if (Editor3DActivity.getMenuDialog(Editor3DActivity.this) == dialog) {
                    Editor3DActivity.setMenuDialog(Editor3DActivity.this, null);
                }
            }
        });
        if (!tablet) {
            // Pads the sheet's bottom by the bottom inset, on phones only.
            applyBottomInsets(dialog.findViewById(ResourceIds.menuContent));
        }
        dialog.show();
    }

    static ViewTransform.State getViewState(Editor3DActivity activity) {
        return activity.viewState;
    }

    static void setRotating(Editor3DActivity activity, boolean rotating) {
        activity.rotating = rotating;
    }
}
