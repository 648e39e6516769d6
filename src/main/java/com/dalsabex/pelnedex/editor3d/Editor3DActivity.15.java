package com.dalsabex.pelnedex.editor3d;

import app.editor.ClipboardStore;
import app.editor.ColorPaletteFragment;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.DebugLog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StyleResources;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;

public class Editor3DActivity extends AppCompatActivity {

    private static final String EXTRA_OPEN_ADS_AFTER_EDITOR = "EXTRA_OPEN_ADS_WHEN_LOADED";

    private static final int MODE_HAND = 0;
    private static final int MODE_BRUSH = 1;
    private static final int MODE_PICKER = 2;
    private static final int MODE_FLOOD_FILL = 3;
    private static final int MODE_PASTE = 6;

    private final Runnable refreshRunnable = new Runnable() { public void run() { updateNavigation(Editor3DActivity.this); } };
    private Context context;
    private SkinRegionMap.SkinRegion animListener;
    private boolean pasteMenuOn;
    private boolean colorPickMode;
    private boolean hdSkin;
    private int pointerCount = 0;
    private boolean fullSkinMode;
    private boolean isDirty;
    private int offsetX2 = 0;
    private float touchSlop;
    private float lastTouchX2;
    private View emptyStateView;
    private Editor3DPasteScrimView pasteScrim;
    private View optionsPanel;
    private DeactivatableViewPager pager;
    private TextView infoText;
    private Dialog dialog;
    private View altPanel;
    private boolean gestureLocked;
    private Dialog secondaryDialog;
    private boolean hasSelection;
    private TextureEditor editorController;
    private EditorViewModel editorState;
    private String skinPath;
    private DropperOverlayView dropperOverlay;
    private SkinView cubeView;
    private SkinGLSurfaceView glView;
    private View bottomBar4;
    private View bottomBar2;
    private boolean useAltPanel;
    private String restorePath;
    private boolean restoreDisabled;
    private boolean awaitingSave;
    private boolean autoSave = false;
    private boolean dirty;
    private boolean loaded;
    private View cursorView;
    private boolean closed;
    private Handler handler;
    private boolean busy;
    private int brushColor = Color.BLACK;
    private int mode2 = MODE_HAND;
    private int modeIndex = MODE_HAND;
    private EditorTutorial editSession;
    private SkinGLSurfaceView dialogView3D;
    private View placeholderView;
    private boolean colorAlphaEnabled;
    private View overlayFrame;
    private int brushSize3 = 5;
    private int brushSize = 1;
    private int brushStyle;
    private String partKey;
    private Bitmap skinBitmap;
    private TextView statusText;
    private String currentPart;
    private String imageType;
    private String imageTitle;
    private ClipboardStore capture;
    private float anchorX;
    private float zoomScale;
    private float zoomLevel;
    private boolean animating;
    private int frameCount;
    private boolean hintShown;
    private int[] pixels;
    private Bitmap cachedBitmap;
    private boolean dragStarted;
    private boolean dropperEnabled;
    private boolean savedState;
    private Quaternion brushState;
    private Runnable pendingAction;
    private Dialog activeDialog2;
    private Button primaryButton;
    private Button secondaryButton;
    private ViewPropertyAnimator viewAnimator;
    private SelectionMode selectionMode = SelectionMode.SELECTION;

    /**
     * Runs once per display frame: it refreshes tool state, then re-posts itself through
     * postOnAnimation. The loop stops once the selection view is null or the activity is
     * finishing, so nothing is re-posted after finish().
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            refreshToolState(Editor3DActivity.this);
            View decorView = getSelectionView(Editor3DActivity.this);
            if (decorView != null && !isFinishing()) {
                decorView.postOnAnimation(this);
            }
        }
    };

    private final Animator.AnimatorListener animatorListener;

    public void setTool(int modeId) {
        int previousMode = this.mode2;
        // Only MODE_HAND and mode 9 are stored in modeIndex, so modeIndex keeps whichever of those
        // two was chosen last.
        if (modeId == MODE_HAND || modeId == 9) {
            this.modeIndex = modeId;
        }
        // On entering brush mode from MODE_HAND or mode 9, that earlier mode (0 or 9) is saved in
        // pointerCount. Entering brush from any other mode leaves pointerCount unchanged.
        if (modeId == MODE_BRUSH && previousMode != MODE_BRUSH && (previousMode == MODE_HAND || previousMode == 9)) {
            this.pointerCount = previousMode;
        }
        this.mode2 = modeId;
        DebugLog.logWarning(DebugLog.callerTag(), "Editor3D setTool " + modeId);
        // On phones, switching into hand mode from another mode clears the selection. Tablets keep
        // it.
        if (modeId == MODE_HAND && previousMode != MODE_HAND && !Application.isTablet(this.context)) {
            this.hasSelection = false;
        }
        // Leaving paste mode always resets the paste. Moving from paste to paste does not.
        if (previousMode == MODE_PASTE && modeId != MODE_PASTE) {
            this.resetPaste();
        }
        // Entering flood fill resets brushSize3 to 5 and loads the pixel buffer. Leaving flood
        // fill drops the buffer, so pixels is non-null only while flood fill is active.
        if (modeId == MODE_FLOOD_FILL && previousMode != MODE_FLOOD_FILL) {
            this.brushSize3 = 5;
            this.loadPixels();
        } else if (previousMode == MODE_FLOOD_FILL && modeId != MODE_FLOOD_FILL) {
            this.pixels = null;
        }
        // Tool settings are applied here only while busy. brightenOriginal also needs the pixel
        // buffer, and loadPixels may have left it null.
        if (this.busy) {
            this.applyToolSettings();
            if (modeId == MODE_FLOOD_FILL && this.pixels != null) {
                this.brightenOriginal();
            }
        }
        if (modeId == MODE_PICKER) {
            this.showDropper();
            this.showStatus("Dropper");
        } else {
            this.hideDropperOverlay();
        }
        // The main dialog stays open only when switching to mode 9. Every other mode closes it.
        if (modeId != 9) {
            this.dismissMainDialog();
        }
        this.updateInfoPanel();
        this.updateModeViews();
        this.updateLayoutForMode();
        // Paste mode always starts in SELECTION. A fresh entry restores the bitmap, while
        // re-selecting paste only resizes the overlays. Both of these happen only while busy.
        if (modeId == MODE_PASTE) {
            this.selectionMode = SelectionMode.SELECTION;
            this.maybeShowDialog();
            if (this.busy && previousMode != MODE_PASTE) {
                this.restoreBitmap();
            } else if (this.busy) {
                this.updateOverlaySizes(true);
            }
            this.refreshState();
        } else {
            this.updateOverlayVisibility2();
        }
    }

    public void updateInfoPanel() {
        boolean panelShouldVisible;
        // The info panel is shown only in mode 9.
        panelShouldVisible = this.mode2 == 9;
        // In alt-panel mode with no altPanel view, nothing happens: neither the alt panel nor
        // bottomBar2 is touched.
        if (this.useAltPanel) {
            if (this.altPanel != null) {
                this.altPanel.setVisibility(panelShouldVisible ? View.VISIBLE : View.GONE);
                if (panelShouldVisible) {
                    this.updateControlButtons();
                    this.refreshBottomPanel();
                }
                return;
            }
        } else {
            View panelContainer = this.bottomBar2;
            if (panelContainer != null) {
                panelContainer.setVisibility(panelShouldVisible ? View.VISIBLE : View.GONE);
                if (panelShouldVisible && this.infoText != null) {
                    this.infoText.setText(this.getModeTitle());
                    this.bottomBar2.requestLayout();
                }
                // The floating panel is laid out again even when the bar was just hidden, so its
                // position follows the new visibility.
                this.layoutFloatingPanel();
                return;
            }
        }
    }

    public void switchPageAndTool(final int page, final int tool, final boolean notify, final boolean visible) {
        if (this.pager == null) {
            return;
        }
        // Posted to the main looper, so it runs after the current message finishes. An
        // out-of-range page is ignored, but the tool is still set.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (page >= 0 && page < getPager(Editor3DActivity.this).getAdapter().getCount()) {
                    getPager(Editor3DActivity.this).setCurrentItem(page, false);
                }
                Editor3DActivity.this.setTool(tool);
                if (notify) {
                    ColorPaletteFragment fragment = getCurrentScene(Editor3DActivity.this);
                    if (fragment != null) {
                        fragment.updateColorList(visible, brushColorOf(Editor3DActivity.this));
                    }
                }
            }
        });
    }

    public int getBrushColor() {
        return this.brushColor;
    }

    // Re-apply the screen layout after a configuration change
    @Override
    public void onConfigurationChanged(Configuration  newConfig) {
        super.onConfigurationChanged(newConfig);

        this.applyScreenLayout();
    }

    @Override
    protected void onCreate(Bundle savedServiceState) {
        super.onCreate(savedServiceState);

        AnalyticsTracker.getInstance().trackSimpleEvent("SKIN_EDITOR_3D");

        // Order matters here. The handler and touch slop exist before any view code runs, and
        // setContentView comes before applyScreenLayout and initViews, which look up views.
        this.context = this;
        this.handler = new Handler(Looper.getMainLooper());
        this.touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();


        migrateGridPreferences();

        this.setContentView(ResourceIds2.EDITOR_3D_LAYOUT);
        this.applyScreenLayout();

        this.initViews();

        // Screen rotation
       if (Application.isTablet(this.context) == false){  // Для планшетов авто вращение
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       }

        // Back presses are always consumed here and only hide the secondary panel. They never
        // finish the activity directly.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                hideSecondaryPanel(Editor3DActivity.this);
            }
        });


        this.skinPath = this.getIntent().getStringExtra("IMAGE_PATH");
        this.colorAlphaEnabled = this.getIntent().getBooleanExtra("EDIT_2ND_LAYER", false);
        this.imageTitle = this.getIntent().getStringExtra("IMAGE_TITLE");
        this.partKey = this.getIntent().getStringExtra("SELECTED_PART");
        this.currentPart = this.getIntent().getStringExtra("SELECTED_FACE");
        this.imageType = this.getIntent().getStringExtra("IMAGE_TYPE");

        // Missing intent extras fall back to a STEVE image, the full skin and the FRONT face.
        if (this.imageType == null) {
            this.imageType = "STEVE";
        }

        if (this.partKey == null) {
            this.partKey = "SKIN_FULL";
        }

        if (this.currentPart == null) {
            this.currentPart = "FRONT";
        }

        // Reopening a previous edit reads the restore path from preferences. It counts as dirty
        // when the PREF_TEMP_SKIN_EDITED key is absent or true, and it always reopens on the full
        // skin, front face, without the second layer.
        this.loaded = this.getIntent().getBooleanExtra("EDIT_PREVIOUS", false);
        if (this.loaded) {
            SharedPreferences prefs = this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            this.restorePath = prefs.getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
            this.dirty = !prefs.contains("PREF_TEMP_SKIN_EDITED") || prefs.getBoolean("PREF_TEMP_SKIN_EDITED", false);
            this.partKey = "SKIN_FULL";
            this.currentPart = "FRONT";
            this.colorAlphaEnabled = false;
        }
      // Этот код (EditorVoewModel, TextureEditor) отвечает за
      // хранение ограниченого объема данных в оперативной памяти с сохранением при
      // повороте устройства

        this.editorState = new ViewModelProvider(this).get(EditorViewModel.class);
        this.editorController = this.editorState.state;
        // If the ViewModel already holds a live bitmap (for example after rotation), that bitmap
        // and its saved UI state are reused instead of decoding the file again.
        if (this.editorState.dirty && this.editorController.getBitmap() != null && !this.editorController.getBitmap().isRecycled()) {
            this.skinBitmap = this.editorController.getBitmap();
            this.dirty = this.editorState.loading;
            this.colorAlphaEnabled = this.editorState.saving;
            this.fullSkinMode = this.editorState.ready;
            this.brushStyle = this.editorState.selectedIndex;
            this.animating = this.editorState.visible;
            int step = this.editorState.step;
            // Clamped to 1..8. A saved step of 0 gives 1, and 12 gives 8.
            this.brushSize = step < 1 ? 1 : Math.min(8, step);
            this.awaitingSave = this.editorState.enabled;
            String restoredTitle = this.editorState.title;
            if (restoredTitle != null) {
                this.partKey = restoredTitle;
            }

            String restoredSubtitle = this.editorState.subtitle;
            if (restoredSubtitle != null) {
                this.currentPart = restoredSubtitle;
            }

            // Counts as HD only when both sides are at least 128. 64x64 is false, 128x128 is true,
            // and 128x64 is false.
            this.hdSkin = this.skinBitmap.getWidth() >= 128 && this.skinBitmap.getHeight() >= 128;
            this.saveRestoreBitmap();
        } else {
            if (this.skinPath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(this.skinPath);
                if (bitmap != null) {
                    // The decoded bitmap is copied to a mutable ARGB_8888 one so it can be painted
                    // on. The decoded original is then recycled.
                    this.skinBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            // If the path is null or decoding fails, skinBitmap stays null and the controller is
            // not loaded.
            if (this.skinBitmap != null) {
                this.editorController.loadBitmap(this.skinBitmap, this.imageType);
                this.skinBitmap = this.editorController.getBitmap();
                this.hdSkin = this.skinBitmap.getWidth() >= 128 && this.skinBitmap.getHeight() >= 128;
                this.saveRestoreBitmap();
                // Marks the ViewModel as populated, so the next recreation takes the restore
                // branch above.
                this.editorState.dirty = true;
            }

            // fullSkinMode and brushStyle are derived from partKey only on a fresh load. The
            // restore branch takes them from the ViewModel instead.
            this.fullSkinMode = this.partKey != null && this.partKey.contentEquals("SKIN_FULL");
            this.brushStyle = skinPartIndex(this.partKey);
        }




        this.editorController.setListener(new TextureEditor.StateListener() {

            @Override
            public void onChanged(boolean canRedo, boolean canUndo) {
                        Editor3DActivity.setButtonsEnabled(Editor3DActivity.this, canRedo, canUndo);
            }
        });

        this.loadUvMap();
        this.initButtons();
        this.initToolbars();
        this.initPanels();
        this.bindToolbarViews();
        this.initRenderers();
        this.initViewPager();
        this.initScaleGestures();
        this.initListeners();
        this.updateSkinInfo();
        // Seeds the undo/redo buttons from the controller's current state, as the listener above
        // is only passed values through onChanged.
        this.setUndoRedoEnabled(this.editorController.canRedo(), this.editorController.canUndo());
        this.showDropperTip();
        this.watchLayoutHeight();
        this.updateModeViews();
        this.saveEditorState();
    }

    @Override
    protected void onDestroy() {
        this.cancelPendingTask();
        this.cancelRotateAnimator();
        this.releaseLoader();
        this.releaseLoadingTask();
        this.removeLayoutListener();
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (this.activeDialog2 != null && this.activeDialog2.isShowing()) {
            this.activeDialog2.dismiss();
        }

        this.activeDialog2 = null;
        this.restoreDisabled = false;
        this.isDirty = false;
        if (AppConfig.ADS_DISABLED == false) {
            AdManager.getInstance().removeBanner(this.context, (RelativeLayout) this.findViewById(ResourceIds.BANNER_CONTAINER));
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.cancelPendingTask();
        this.dismissMainDialog();
        // The edit session is detached only when the activity is finishing, not on an ordinary
        // pause such as a rotation.
        if (this.isFinishing() && this.editSession != null) {
            this.editSession.detach();
            this.editSession = null;
        }

        // The frame loop is cancelled and each GL view paused here. These calls pair with the
        // resumes in onResume.
        this.cancelFrameCallbacks();
        if (this.cubeView != null) {
            this.cubeView.onPause();
        }

        if (this.glView != null) {
            this.glView.onPause();
        }

        if (this.dialogView3D != null) {
            this.dialogView3D.onPause();
        }

        // State is saved on every pause, so it survives the process being killed while in the
        // background.
        this.saveEditorState();
        this.cancelPendingHint();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored state always brings the pager back to page 0. Mode views are refreshed only
        // when the page actually changed.
        if (this.pager != null && this.pager.getCurrentItem() != 0) {
            this.pager.setCurrentItem(0, false);
            this.updateModeViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.applyScreenLayout();
        this.clearTempSkinPrefs();
        this.saveRestoreBitmap();
        this.saveRecoveryState();
        // The main GL view is not resumed while busy. The dialog's 3D view is resumed only while
        // its dialog is showing.
        if (this.glView != null && !this.busy) {
            this.glView.onResume();
        }

        if (this.dialogView3D != null && this.isDialogShowing()) {
            this.dialogView3D.onResume();
        }

        if (this.cubeView != null) {
            // Restarting the cube view also restarts the frame loop that onPause cancelled.
            this.cubeView.onResume();
            this.startAnimationLoop();
        }

        if (AppConfig.ADS_DISABLED == false)
        {
            AdManager.getInstance().refreshBanner(this.context);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.saveEditorState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.applyScreenLayout();
            if (AppConfig.ADS_DISABLED == false
                    && this.getIntent().getBooleanExtra(EXTRA_OPEN_ADS_AFTER_EDITOR, false)) {
                // The extra is removed before the ad is shown, so later focus gains within the
                // same intent do not show it again.
                this.getIntent().removeExtra(EXTRA_OPEN_ADS_AFTER_EDITOR);
                AdManager.getInstance().showAdmobInterstitial(this.context, null);
            }
        }
    }

    public void refreshState() {
        this.refreshPasteUiState(null);
    }

    public void positionPasteBubble(int rawX, int rawY) {
        if (this.overlayFrame == null) {
            this.initPreviewViews();
        }

        // The preview views may still be missing after the lazy init, so the method gives up here.
        if (this.overlayFrame == null) {
            return;
        }

        // If the frame has no parent, loc stays {0, 0} and the raw screen coordinates are used
        // unchanged.
        int[] loc = new int[2];
        View parent = (View) this.overlayFrame.getParent();
        if (parent != null) {
            parent.getLocationOnScreen(loc);
        }

        int localX = rawX - loc[0];
        int localY = rawY - loc[1];
        boolean tabletLandscape = Application.isTabletLandscape(this.context);
        if (tabletLandscape) {
            // In tablet landscape, X is fixed by the first call and Y follows the touch. Elsewhere
            // Y is fixed and X follows. Zero means "not set yet", so a computed value of exactly 0
            // is recalculated on the next call.
            if (this.frameCount == 0) {
                this.frameCount = localX + BitmapUtils.dpToPx(48);
            }

            this.overlayFrame.setTranslationX(frameCount);
            this.overlayFrame.setTranslationY(localY - BitmapUtils.dpToPx(8));
        } else {
            if (this.offsetX2 == 0) {
                this.offsetX2 = localY - BitmapUtils.dpToPx(56);
            }

            this.overlayFrame.setTranslationX(localX - BitmapUtils.dpToPx(8));
            this.overlayFrame.setTranslationY(offsetX2);
        }

        // Before layout the size is 0, so a half-size of 16dp is assumed. An 80px-wide frame gives
        // a 40px offset. The resulting centre is the anchor used by showPasteBubble.
        float offsetCenterX = overlayFrame.getWidth() <= 0 ? (float) BitmapUtils.dpToPx(16) : (float) overlayFrame.getWidth() / 2.0F;
        float offsetCenterY = overlayFrame.getHeight() <= 0 ? (float) BitmapUtils.dpToPx(16) : (float) overlayFrame.getHeight() / 2.0F;
        this.anchorX = overlayFrame.getTranslationX() + offsetCenterX;
        this.zoomScale = overlayFrame.getTranslationY() + offsetCenterY;
    }

    public void refreshPasteUiState(View currentPanel) {
        if (this.capture == null) {
            return;
        }

        // A passed-in panel becomes the options panel unless the paste menu is on and bottomBar4
        // exists. In that case the stored panel is kept.
        if (currentPanel != null && (!this.pasteMenuOn || this.bottomBar4 == null)) {
            this.optionsPanel = currentPanel;
        }

        View activePanel = this.optionsPanel;

        View pasteButton = null;

        // Views are looked up in the options panel if there is one, otherwise in the whole
        // activity.
        if (activePanel != null) {
            pasteButton = activePanel.findViewById(ResourceIds.PASTE_ACTION);
        } else {
            pasteButton = this.findViewById(ResourceIds.PASTE_ACTION);
        }

        TextView pastePanelCount = null;

        if (activePanel != null) {
            pastePanelCount = activePanel.findViewById(ResourceIds.PASTE_COUNT);
        } else {
            pastePanelCount = (TextView) findViewById(ResourceIds.PASTE_COUNT);
        }

        int count = this.capture.getItemCount();
        // An empty clipboard disables the paste button and dims it to 35% opacity.
        boolean enabled = count > 0;

        if (pasteButton != null) {
            pasteButton.setEnabled(enabled); // Кнопка Paste
            pasteButton.setAlpha(enabled ? 1.0F : 0.35F);
        }

        if (pastePanelCount != null) {
            // The count badge appears only for two or more items. With one or none it is hidden.
            if (count > 1) {
                pastePanelCount.setVisibility(View.VISIBLE);
                pastePanelCount.setText(ClipboardStore.formatNumber(count));
            } else {
                pastePanelCount.setVisibility(View.GONE);
            }
        }
    }

    public void showFillOptionsPopover(View anchor) {
        // There is no fill popover in alt-panel mode or without an anchor.
        if (this.useAltPanel || anchor == null) {
            return;
        }

        // Any open main dialog is closed first, so only one popover is tracked in this.dialog at a
        // time.
        dismissMainDialog();


       final Dialog fillDialog = new Dialog(this.context, StyleResources.DIALOG_THEME);


        fillDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fillDialog.setContentView(ResourceIds2.FILL_OPTIONS_LAYOUT);
        fillDialog.setCancelable(true);
        this.dialog = fillDialog;
        this.cursorView = anchor;


        Button faceButton = fillDialog.findViewById(ResourceIds.FILL_FACE);
        Button connectedButton = fillDialog.findViewById(ResourceIds.FILL_CONNECTED);
        Button replaceButton = fillDialog.findViewById(ResourceIds.FILL_REPLACE);
        View sliderRow = fillDialog.findViewById(ResourceIds.FILL_SLIDER);
        SeekBar seekBar = (SeekBar) fillDialog.findViewById(ResourceIds.FILL_SEEK_BAR);
        TextView valueText = (TextView) fillDialog.findViewById(ResourceIds.FILL_VALUE);
        View.OnClickListener modeListener = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (clicked == faceButton) {
                    setFillMode(Editor3DActivity.this, Editor3DActivity.FaceMode.FACE);
                } else if (clicked == connectedButton) {
                    setFillMode(Editor3DActivity.this, Editor3DActivity.FaceMode.CONNECTED);
                } else if (clicked == replaceButton) {
                    setFillMode(Editor3DActivity.this, Editor3DActivity.FaceMode.REPLACE);
                }

                setupDialog(Editor3DActivity.this, fillDialog, faceButton, connectedButton, replaceButton, sliderRow, seekBar, valueText);
                Editor3DActivity.this.updateInfoPanel();
            }
        };
        faceButton.setOnClickListener(modeListener);
        connectedButton.setOnClickListener(modeListener);
        replaceButton.setOnClickListener(modeListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled to 0..1. A progress of 50 gives 0.5.
                setZoomScale2(Editor3DActivity.this, (float) progress / 100.0F);
                updateTitleText(Editor3DActivity.this, valueText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateDialogControls(fillDialog, faceButton, connectedButton, replaceButton, sliderRow, seekBar, valueText);
        fillDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The references are cleared only if this popover is still the current one. A
                // newer popover may already have replaced it.
                if (getDialog3(Editor3DActivity.this) == fillDialog) {
                    setActiveDialog(Editor3DActivity.this, null);
                    setCursorView(Editor3DActivity.this, null);
                }

            }
        });
        // A transparent background with no window animations lets the layout draw its own popover
        // shape and lets it appear in place.
        Window popupWindow = fillDialog.getWindow();
        if (popupWindow != null) {
            popupWindow.setBackgroundDrawableResource(android.R.color.transparent);
            popupWindow.setWindowAnimations(0);
        }

        // Positioned against the anchor before show().
        this.positionDialog2(fillDialog, anchor);
        fillDialog.show();
    }

    public void showPasteBubble(int row, int stopId) {
        // A negative row shows nothing.
        if (row >= 0) {
            final View bubble = this.findViewById(ResourceIds.PASTE_BUBBLE);
            final ImageButton bubbleButton = (ImageButton) this.findViewById(ResourceIds.PASTE_BUBBLE_BUTTON);
            if (bubble != null && bubbleButton != null) {
                boolean tabletLandscape = Application.isTabletLandscape(this.context);
                bubbleButton.setImageResource(tabletLandscape ? DrawableResources.TABLET_BUBBLE_ICON : DrawableResources.PHONE_BUBBLE_ICON);
                // The tag carries {row, stopId}, which the delayed click handler reads back. A tag
                // with only one element gives index 0.
                bubbleButton.setTag(new int[]{row, stopId});
                bubbleButton.setElevation((float) BitmapUtils.dpToPx(8));
                final float targetX = this.anchorX + (float) (tabletLandscape ? BitmapUtils.dpToPx(5) : 0);
                final float targetY = this.zoomScale + (float) (tabletLandscape ? 0 : BitmapUtils.dpToPx(20));
                // Listeners are removed and clicks disabled at once. Both are attached only 200 ms
                // later, and only if the bubble is still visible.
                bubble.setOnClickListener(null);
                bubbleButton.setOnClickListener(null);
                bubble.setVisibility(View.VISIBLE);
                bubble.setClickable(false);
                bubble.setEnabled(false);
                bubbleButton.setClickable(false);
                bubbleButton.setEnabled(false);
                // Placed after layout so the measured size is used. Before measurement it falls
                // back to 90x50dp, centred on the target point.
                bubbleButton.post(new Runnable() {
                    public void run() {
                        float width = (float) (bubbleButton.getWidth() > 0 ? bubbleButton.getWidth() : BitmapUtils.dpToPx(90));
                        float height = (float) (bubbleButton.getHeight() > 0 ? bubbleButton.getHeight() : BitmapUtils.dpToPx(50));
                        bubbleButton.setX(targetX - width / 2.0F);
                        bubbleButton.setY(targetY - height / 2.0F);
                    }
                });
                bubble.postDelayed(new Runnable() {
                    public void run() {
                        if (bubble.getVisibility() == View.VISIBLE) {
                            bubble.setClickable(true);
                            bubble.setEnabled(true);
                            bubbleButton.setClickable(true);
                            bubbleButton.setEnabled(true);
                            // Tapping outside the button only clears the selection handles.
                            bubble.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Editor3DActivity.this.clearSelectionHandles();
                                }
                            });
                            bubbleButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Object tag = view.getTag();
                                    if (!(tag instanceof int[])) {
                                        Editor3DActivity.this.clearSelectionHandles();
                                    } else {
                                        final int[] target = (int[]) tag;
                                        final int value = target[0];
                                        final int index = target.length > 1 ? target[1] : 0;
                                        Editor3DActivity.this.clearSelectionHandles();
                                        // The color removal runs after the handles are cleared and
                                        // uses the row and index from the tag.
                                        runWithResult(Editor3DActivity.this, new Editor3DActivity.ResultListener() {
                                            public void onResult(ColorPaletteFragment fragment) {
                                                fragment.removeColor(value, index);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }, 200L);
                bubble.performHapticFeedback(6);
            }
        }
    }

    private static enum SelectionMode {
        SELECTION,
        PASTE
    }

    public static enum FaceMode {
        FACE,
        CONNECTED,
        REPLACE
    }

    private interface ResultListener {
        void onResult(ColorPaletteFragment fragment);
    }
}
