package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import app.paint.SkinGLSurfaceView;
import render.SkinRenderer;
import selection.SavedSelection;
import selection.SelectionStore;
import tooltip.Tooltip;
import util.Logger;
import util.Utils;

public class Editor3DActivity extends AppCompatActivity {
    private int activeToolIndex;
    private Dialog activeDialog;
    private SelectionStore savedSelections;
    private SkinGLSurfaceView mainViewGL;
    private View toolbarView;
    private TextView titleText;
    private SkinRenderer skinRenderer;
    private boolean faceZoomed;
    private boolean faceFitted;
    private View layerPanel;
    private float previewRotationX;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private TextView layerLabel;
    private float previewRotationY;
    private Dialog previewDialog;
    private boolean mirrorEnabled;
    private boolean selectionDragging;
    private SkinGLSurfaceView previewGlView;
    private SkinRenderer previewRenderer;
    private View rootView;
    private ScaleGestureDetector previewScaleDetector;
    private boolean previewScaling;
    private int flatUvLeft;
    private int flatUvTop;
    private boolean modified;
    private int flatUvWidth;
    private int flatUvHeight;
    private View adjustButton;
    private boolean faceEditorOpen;
    private boolean faceEditorOpening;
    private Context context;
    private Handler handler;
    private SeekBar brushSizeBar;
    private int selectedColor;
    private String skinFilePath;
    private TextView brushSizeLabel;
    private View editor3DContainer;
    private Bitmap canvasSnapshot;
    private String skinName;
    private View faceEditorContainer;
    private boolean pasteActive;
    private ZoomableRelativeLayout zoomLayout;
    private boolean pasteMoved;
    private String currentFaceName;
    private RelativeLayout checkerboardLayout;
    private float touchStartX;
    private String modelName;
    private DrawingView drawingView;
    private float touchStartY;
    private boolean overlayVisible;
    private Tooltip tooltip;
    private Editor3DSelectionOverlayView selectionOverlay;
    private boolean isNewSkin;
    private boolean saveOnExit;
    private ImageView maskImage;
    private boolean dropperActive;
    private boolean hdSkin;
    private DropperOverlayView dropperOverlay;
    private ImageButton viewSettingsButton;
    private HashMap partUvMap;
    private ImageButton undoButton;
    private Bitmap skinBitmap;
    private View colorPanel;
    private boolean skinNeedsSync;
    private EditHistory history;
    private boolean gridVisible;
    private boolean symmetryEnabled;
    private float lastTouchX;
    private float lastTouchY;
    private View adjustPanel;
    private EditorParts.Target currentTarget;
    private boolean colorPickerOpen;
    private boolean autoRotate;
    private final Runnable deferredUpdate = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.accessRunDeferredUpdate(Editor3DActivity.this);
        }
    };
    private boolean initialized = false;
    private int viewMode = 0;
    private int toolMode = 0;
    private int brushSize = 5;
    private FillScope fillScope = FillScope.FACE;
    private final Runnable hideHintTask = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.accessHideHint(Editor3DActivity.this);
        }
    };
    private OverlayMode overlayMode = OverlayMode.SELECTION;
    /**
     * NaN marks that no drag position is stored.
     */
    private float lastDragX = Float.NaN;
    private float lastDragY = Float.NaN;
    /**
     * Runs once per animation frame and reposts itself until the frame view is null or the
     * activity is finishing.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.accessUpdateFrame(Editor3DActivity.this);
            View view = Editor3DActivity.accessGetFrameView(Editor3DActivity.this);
            if (view != null && !Editor3DActivity.this.isFinishing()) {
                view.postOnAnimation(this);
            }
        }
    };
    private final float touchSlop;
    private int modelIndex;
    private final Animator.AnimatorListener fadeListener;

    private enum OverlayMode {
        SELECTION,
        PASTE
    }

    static EditRecord.Source accessCurrentSource(Editor3DActivity activity) {
        return activity.currentSource();
    }

    static void accessRefreshSelectionOverlay(Editor3DActivity activity) {
        activity.refreshSelectionOverlay();
    }

    /**
     * Keeps an immutable ARGB_8888 copy of the canvas as the new snapshot and records the edit in
     * history. A PASTE source is recorded as a PASTE edit and every other source as a STROKE. A
     * missing or recycled canvas bitmap only clears the snapshot and records nothing.
     */
    private void commitCanvas(EditRecord.Source source) {
        DrawingView view = drawingView;
        if (view == null) {
            return;
        }
        Bitmap canvasBitmap = view.getCanvasBitmap();
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            Bitmap previous = this.canvasSnapshot;
            // The old snapshot is recycled only when it is not the live canvas bitmap, so the
            // canvas that is still drawing never gets recycled.
            if (previous != null && previous != canvasBitmap && !previous.isRecycled()) {
                this.canvasSnapshot.recycle();
            }
            this.canvasSnapshot = canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
            EditRecord.Kind kind = source == EditRecord.Source.PASTE
                    ? EditRecord.Kind.PASTE
                    : EditRecord.Kind.STROKE;
            history.record(kind, source, currentLayerIndex());
            return;
        }
        clearCanvasSnapshot();
    }

    /**
     * Builds the map only once. If loading returns null it stays empty but non-null, so the load
     * is not retried. Entries with null values are skipped.
     */
    private void ensurePartUvMap() {
        if (this.partUvMap == null) {
            HashMap map = Utils.loadPartUvMap(modelName);
            this.partUvMap = new HashMap<>();
            if (map != null) {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    int[] value = (int[]) entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    // HD skins use twice the base resolution.
                    int[] scaled = new int[value.length];
                    // For example, a rect 8,0,8,8 becomes 16,0,16,16 on an HD skin.
                    for (int index = 0; index < value.length; index++) {
                        scaled[index] = hdSkin ? value[index] * 2 : value[index];
                    }
                    this.partUvMap.put((String) entry.getKey(), scaled);
                }
            }
        }
    }

    /**
     * Second-layer names map to their base part by removing "_2ND". Null or unknown names give -1.
     */
    private static int basePartIndex(String partName) {
        if (partName == null) {
            return -1;
        }
        String basePart = partName.replace("_2ND", "");
        int index = 0;
        while (true) {
            String[] partNames = EditorParts.PART_NAMES;
            if (index >= partNames.length) {
                return -1;
            }
            if (basePart.contentEquals(partNames[index])) {
                return index;
            }
            index++;
        }
    }

    /**
     * Does nothing while busy, or when there is no bitmap or no skin path. The bitmap is written
     * to the skin path first because the single-part renderer loads from that path, not from the
     * bitmap.
     */
    private void showPreviewDialog() {
        if (!isBusy()) {
            if (history.hasPendingChanges()) {
                skinBitmap = history.getBitmap();
            }
            Bitmap bitmap;
            if (history.getBitmap() != null) {
                bitmap = history.getBitmap();
            } else {
                bitmap = skinBitmap;
            }
            if (bitmap != null) {
                String path = skinFilePath;
                if (path != null) {
                    Utils.saveBitmap(bitmap, path);
                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getSize(point);
                    // Dialog takes 96% of the width and 92% of the height, e.g. 1080x2400 gives
                    // 1036x2208.
                    int dialogWidth = (int) (point.x * 0.96F);
                    int dialogHeight = (int) (point.y * 0.92F);
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                    // Inset size from the root window insets, 0 when none are available. Line 261
                    // shifts the dialog up by half of it, e.g. 96 px gives y = -48.
                    int insetOffset = insets != null ? insets.f(WindowInsetsCompat.Type.f() | WindowInsetsCompat.Type.a()).b : 0;
                    Dialog dialog = new Dialog(context);
                    // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before
                    // setContentView.
                    dialog.requestWindowFeature(1);
                    View view = getLayoutInflater().inflate(R.layout.dialog_skin_preview, null);
                    dialog.setContentView(view);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        attributes.width = dialogWidth;
                        attributes.height = dialogHeight;
                        // 17 is Gravity.CENTER and flag 2 is FLAG_DIM_BEHIND.
                        attributes.gravity = 17;
                        attributes.y = -(insetOffset / 2);
                        attributes.dimAmount = 0.88F;
                        window.addFlags(2);
                        // Blur behind (flag 4) is added only on API 31+ when the window manager
                        // reports cross-window blur enabled; otherwise the dialog only dims.
                        if (Build.VERSION.SDK_INT >= 31 && getWindowManager().isCrossWindowBlurEnabled()) {
                            window.addFlags(4);
                            attributes.setBlurBehindRadius(Utils.dpToPx(32));
                        }
                        window.setAttributes(attributes);
                    }
                    ViewGroup container = (FrameLayout) view.findViewById(R.id.preview_container);
                    String model = modelName;
                    if (model == null) {
                        model = "STEVE";
                    }
                    String partName = getEditingPartName();
                    boolean isFullSkin = partName.contentEquals("SKIN_FULL");
                    int previewModelIndex;
                    // The whole skin uses model index -1, which also selects its default zoom.
                    if (isFullSkin) {
                        previewModelIndex = -1;
                    } else {
                        previewModelIndex = modelIndex;
                    }
                    SkinGLSurfaceView glView = new SkinGLSurfaceView(context);
                    glView.setZOrderOnTop(false);
                    // Media-overlay ordering stacks this surface above the editor's own GL surface
                    // while leaving it under the dialog's views, such as the close button.
                    glView.setZOrderMediaOverlay(true);
                    glView.setRotationSpeedFactor(1.0F);
                    SkinRenderer renderer = new SkinRenderer(context);
                    if (isFullSkin) {
                        renderer.loadFullSkin(model, skinFilePath, bitmap);
                    } else {
                        renderer.loadPart(partName, model, skinFilePath);
                    }
                    renderer.setOverlayLayerVisible(overlayVisible);
                    renderer.setOverlayLayerEditable(overlayVisible);
                    renderer.setPreviewMode(true);
                    renderer.setModelIndex(previewModelIndex);
                    // A single part is shown smaller than the whole skin.
                    float zoomFactor = isFullSkin ? 0.88F : 0.45F;
                    renderer.setZoom(SkinRenderer.defaultZoomFor(previewModelIndex) * zoomFactor);
                    renderer.setVerticalOffset(0.48F);
                    glView.setRenderer(renderer);
                    glView.setAutoRotate(false);
                    setupPreviewGestures();
                    // Every event feeds the scale detector. Up (1) and cancel (3) end scaling. The
                    // event is consumed only while scaling or with several pointers, so
                    // single-finger drags still reach the GL view.
                    glView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (Editor3DActivity.accessGetPreviewScaleDetector(Editor3DActivity.this) != null) {
                                Editor3DActivity.accessGetPreviewScaleDetector(Editor3DActivity.this).onTouchEvent(event);
                            }
                            int actionMasked = event.getActionMasked();
                            if (actionMasked == 1 || actionMasked == 3) {
                                Editor3DActivity.accessSetPreviewScaling(Editor3DActivity.this, false);
                            }
                            return Editor3DActivity.accessIsPreviewScaling(Editor3DActivity.this) || event.getPointerCount() > 1;
                        }
                    });
                    container.addView(glView, new FrameLayout.LayoutParams(-1, -1));
                    previewGlView = glView;
                    previewRenderer = renderer;
                    view.findViewById(R.id.preview_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Editor3DActivity.accessDismissPreview(Editor3DActivity.this);
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Editor3DActivity.accessOnPreviewDismissed(Editor3DActivity.this);
                            // The field is cleared only if it still holds this dialog, so a newer
                            // preview opened in the meantime is not lost.
                            if (Editor3DActivity.accessGetPreviewDialog(Editor3DActivity.this) == dialogInterface) {
                                Editor3DActivity.accessSetPreviewDialog(Editor3DActivity.this, null);
                            }
                        }
                    });
                    dialog.setCanceledOnTouchOutside(true);
                    previewDialog = dialog;
                    dialog.show();
                }
            }
        }
    }

    /**
     * Returns the fit for the current face, treating faceRect[1] and faceRect[3] as its top and
     * bottom edges.
     */
    private int computeFaceFit(int width, int height) {
        float[] faceRect = faceScreenRect(getEditingPartName(), currentFaceName);
        // Zoom out first when the face would not fit the available height.
        if (faceRect != null && height > 0 && faceRect[3] - faceRect[1] > height * 0.98F && skinRenderer != null) {
            setFaceZoom(SkinRenderer.defaultZoomFor(modelIndex));
            float[] refitRect = faceScreenRect(getEditingPartName(), currentFaceName);
            if (refitRect != null) {
                faceRect = refitRect;
            }
        }
        if (faceRect != null && flatUvHeight > 0) {
            float faceHeight = faceRect[3] - faceRect[1];
            // Faces under 8 px tall, or a zero flat UV height, fall back to the default fit and
            // clear the stored drag X.
            if (faceHeight >= 8.0F) {
                storeFaceBounds(faceRect, height);
                return fitFaceHeight(faceHeight, width, height);
            }
        }
        lastDragX = Float.NaN;
        return defaultFit(width, height);
    }

    /**
     * Shows the tooltip only while the preference flag is unset, the overlay is visible and
     * tooltips are enabled. It also needs the button to be VISIBLE (0) and no other tooltip to be
     * showing.
     */
    private void maybeShowViewSettingsTooltip() {
        if (!getSharedPreferences("PREF_PELNEDEX", 0).getBoolean("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN", false)
                && overlayVisible && EditorPrefs.shouldShowTooltips(this)) {
            if (viewSettingsButton == null) {
                viewSettingsButton = (ImageButton) findViewById(R.id.view_settings_button);
            }
            View button = viewSettingsButton;
            if (button != null && button.getVisibility() == 0) {
                Tooltip currentTooltip = tooltip;
                if (currentTooltip == null || !currentTooltip.isShowing()) {
                    // Posted so the tooltip is placed after the button has been laid out.
                    viewSettingsButton.post(new Runnable() {
                        @Override
                        public void run() {
                            Editor3DActivity.accessShowViewSettingsTooltip(Editor3DActivity.this);
                        }
                    });
                }
            }
        }
    }

    static boolean accessIsModified(Editor3DActivity activity) {
        return activity.modified;
    }

    static void accessSetCurrentTarget(Editor3DActivity activity, EditorParts.Target target) {
        activity.currentTarget = target;
    }

    static void accessShowColorPicker(Editor3DActivity activity) {
        activity.showColorPicker();
    }

    static void accessUpdateLayerPanel(Editor3DActivity activity) {
        activity.updateLayerPanel();
    }

    /**
     * The offset turns progress into a signed value: with offset 100, progress 0..200 shows
     * -100..100.
     */
    private void bindAdjustSlider(int seekBarId, int labelId, int offset) {
        View panel = adjustPanel;
        if (panel != null) {
            SeekBar bar = (SeekBar) panel.findViewById(seekBarId);
            TextView label = (TextView) adjustPanel.findViewById(labelId);
            if (bar != null && label != null) {
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        label.setText(String.valueOf(progress - offset));
                        // Only user drags apply the adjustment, and only when an adjust bitmap
                        // exists. Changes made in code just update the label.
                        if (fromUser && Editor3DActivity.accessGetAdjustBitmap(Editor3DActivity.this) != null) {
                            Editor3DActivity.accessApplyAdjustment(Editor3DActivity.this, seekBar.getId(), progress - offset);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Editor3DActivity.accessEditSliderValue(Editor3DActivity.this, bar, label, offset);
                    }
                });
            }
        }
    }

    /**
     * Any pending history is committed and the skin bitmap re-read from history before the face is
     * prepared, so the 2D editor starts from the latest pixels.
     */
    private void openFaceEditor(GuideCube.Face face) {
        if (skinBitmap != null && drawingView != null && faceEditorContainer != null) {
            if (skinNeedsSync) {
                if (history.hasPendingChanges()) {
                    commitHistory();
                }
                skinBitmap = history.getBitmap();
                skinNeedsSync = false;
            }
            // A null face opens the front face.
            String viewerFace = face != null ? face.viewerFace : "FRONT";
            if (!prepareFace(getEditingPartName(), viewerFace)) {
                Toast.makeText(context, "Cannot open 2D face", 0).show();
                // Clearing the opening flag on every failure path lets a later guide-cube hit open
                // the editor again.
                faceEditorOpening = false;
                return;
            }
            faceEditorOpen = true;
            updateTitle();
            setFaceLabel(faceLabel(face));
            Bitmap bitmap = history.getBitmap() != null ? history.getBitmap() : skinBitmap;
            faceEditorContainer.animate().cancel();
            // The container is made visible at alpha 0, and the show task is posted so it runs
            // after layout with the chosen bitmap.
            faceEditorContainer.setAlpha(0.0F);
            faceEditorContainer.setVisibility(0);
            faceEditorContainer.post(new ShowFaceEditorTask(this, bitmap));
            return;
        }
        faceEditorOpening = false;
    }

    /**
     * Linear search over the section names; null or unknown names give -1.
     */
    private static int sectionIndex(String sectionName) {
        if (sectionName == null) {
            return -1;
        }
        int index = 0;
        while (true) {
            String[] sectionNames = EditorParts.SECTION_NAMES;
            if (index >= sectionNames.length) {
                return -1;
            }
            if (sectionName.contentEquals(sectionNames[index])) {
                return index;
            }
            index++;
        }
    }

    /**
     * Returns the point relative to the main GL view, e.g. screen (500,800) with the view at
     * (0,200) gives (500,600). Returns null without the dropper overlay or GL view, or when
     * projection fails.
     */
    private float[] screenToGlView(float x, float y) {
        if (dropperOverlay != null && mainViewGL != null) {
            float[] screenPoint = projectToScreen(x, y);
            if (screenPoint == null) {
                return null;
            }
            int[] location = new int[2];
            mainViewGL.getLocationOnScreen(location);
            return new float[]{screenPoint[0] - location[0], screenPoint[1] - location[1]};
        }
        return null;
    }

    /**
     * The rect is left, top, width, height and needs at least four entries. On failure the stored
     * flat UV fields keep their previous values.
     */
    private boolean loadFlatUv(String partName, String faceName, boolean secondLayer) {
        int[] rect = lookupFlatUv(partName, faceName, secondLayer);
        if (rect != null && rect.length >= 4) {
            flatUvLeft = rect[0];
            flatUvTop = rect[1];
            flatUvWidth = rect[2];
            flatUvHeight = rect[3];
            return true;
        }
        Logger.warn(Logger.defaultTag(),
                new StringBuilder().append("Flat UV missing ").append(partName).append("_").append(faceName)
                .append(secondLayer ? "_2ND" : "").toString());
        return false;
    }

    /**
     * Hits are ignored while the face editor is opening. If it is already open, it is closed and
     * faceFitted cleared so the next open fits again.
     */
    private void onGuideCubeFaceHit(GuideCube.Face face) {
        if (skinRenderer != null && face != null && !faceEditorOpening) {
            Logger.debug(Logger.defaultTag(), "GuideCube hit face=" + face.name() + " \u2192 snap viewerFace=" + face.viewerFace);
            setFaceLabel(faceLabel(face));
            skinRenderer.setViewerFace(face.viewerFace);
            GLSurfaceView view = mainViewGL;
            if (view != null) {
                view.requestRender();
            }
            updateFaceButtons();
            if (faceEditorOpen) {
                faceFitted = false;
                closeFaceEditor();
            }
        }
    }

    static OverlayMode accessGetOverlayMode(Editor3DActivity activity) {
        return activity.overlayMode;
    }

    static void accessSetSelectionDragging(Editor3DActivity activity, boolean dragging) {
        activity.selectionDragging = dragging;
    }

    static void accessHideColorPicker(Editor3DActivity activity) {
        activity.hideColorPicker();
    }

    static void accessApplyPaste(Editor3DActivity activity) {
        activity.applyPaste();
    }

    /**
     * Wires the saved-selection grid panel; onClose is supplied by the caller to hide whatever
     * hosts the panel.
     */
    private void bindSavedSelectionsPanel(View view, Runnable onClose) {
        if (view == null) {
            return;
        }
        TextView countText = (TextView) view.findViewById(R.id.selection_count);
        TextView selectButton = (TextView) view.findViewById(R.id.selection_select);
        TextView cancelButton = (TextView) view.findViewById(R.id.selection_cancel);
        View closeButton = (ImageButton) view.findViewById(R.id.selection_close);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.selection_list);
        View actionBar = view.findViewById(R.id.selection_action_bar);
        View deleteButton = view.findViewById(R.id.selection_delete);
        ImageView deleteIcon = (ImageView) view.findViewById(R.id.selection_delete_icon);
        TextView deleteLabel = (TextView) view.findViewById(R.id.selection_delete_label);
        SavedSelectionAdapter adapter = new SavedSelectionAdapter(savedSelections);
        adapter.reload();
        if (countText != null) {
            countText.setText(SelectionStore.formatCount(savedSelections.size()));
        }
        SavedSelectionAdapter.Listener listener = new SavedSelectionAdapter.Listener() {
            @Override
            public void onItemClick(SavedSelection selection, int position) {
                // The panel closes before the selection is applied.
                onClose.run();
                Editor3DActivity.accessApplySavedSelection(Editor3DActivity.this, selection, position);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                Editor3DActivity.accessUpdateSelectionHeader(Editor3DActivity.this, adapter, countText, selectButton,
                        cancelButton, actionBar, deleteButton, deleteIcon, deleteLabel, count);
            }
        };
        adapter.setListener(listener);
        if (list != null) {
            list.setLayoutManager(new GridLayoutManager(this.context, 3));
            list.setAdapter(adapter);
        }
        if (selectButton != null) {
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    adapter.setSelectMode(true);
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    adapter.setSelectMode(false);
                }
            });
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Deletion works only in select mode with at least one item chosen. The panel
                    // closes once the store becomes empty.
                    if (adapter.isSelectMode()) {
                        Set selected = adapter.getSelectedItems();
                        if (!selected.isEmpty()) {
                            Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).removeAll(selected);
                            adapter.reload();
                            adapter.setSelectMode(false);
                            Editor3DActivity.this.refreshSavedSelections();
                            if (Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).isEmpty()) {
                                onClose.run();
                                return;
                            }
                            TextView label = countText;
                            if (label != null) {
                                label.setText(SelectionStore.formatCount(Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).size()));
                            }
                        }
                    }
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    onClose.run();
                }
            });
        }
        // Starts with the header in its zero-selected state.
        updateSelectionHeader(adapter, countText, selectButton, cancelButton, actionBar, deleteButton, deleteIcon, deleteLabel, 0);
    }

    /**
     * Does nothing unless the face editor is open.
     */
    private void closeFaceEditor() {
        if (faceEditorOpen) {
            clearPastePreview();
            clearSelectionPreview();
            View container = faceEditorContainer;
            if (container != null) {
                // Cancelling the fade-in and restoring alpha 1 keeps an interrupted open from
                // leaving the container transparent next time.
                container.animate().cancel();
                faceEditorContainer.setAlpha(1.0F);
            }
            faceEditorOpening = false;
            setFaceToolsVisible(false);
            faceEditorOpen = false;
            faceZoomed = false;
            pasteActive = false;
            pasteMoved = false;
            clearCanvasSnapshot();
            lastDragX = Float.NaN;
            lastDragY = Float.NaN;
            overlayMode = OverlayMode.SELECTION;
            resetSelection();
            updateModeButtons();
            DrawingView view = drawingView;
            if (view != null) {
                view.resetView();
            }
            View layout = checkerboardLayout;
            if (layout != null) {
                layout.setTranslationX(0.0F);
                checkerboardLayout.setTranslationY(0.0F);
            }
            View editorContainer = faceEditorContainer;
            if (editorContainer != null) {
                // Visibility 8 is GONE. The mask bitmap is also released from the image view.
                editorContainer.setVisibility(8);
            }
            ImageView image = maskImage;
            if (image != null) {
                image.setVisibility(8);
                maskImage.setImageBitmap(null);
            }
            View container3D = editor3DContainer;
            if (container3D != null) {
                container3D.setVisibility(0);
                editor3DContainer.setAlpha(1.0F);
            }
            restoreToolbar();
            updateTitle();
            refreshCanvas();
            GLSurfaceView glView = mainViewGL;
            if (glView != null) {
                // Resumes the main GL view's render thread before asking for a frame.
                glView.onResume();
                mainViewGL.requestRender();
            }
            if (viewMode == 2) {
                // Posted, so view mode is checked again when it runs. An expanded panel is
                // collapsed; otherwise the panel is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Editor3DActivity.accessGetViewMode(Editor3DActivity.this) != 2) {
                            return;
                        }
                        if (Editor3DActivity.accessIsPanelExpanded(Editor3DActivity.this)) {
                            Editor3DActivity.accessSetPanelExpanded(Editor3DActivity.this, false);
                            return;
                        }
                        Editor3DActivity.accessShowPanel(Editor3DActivity.this);
                    }
                });
            }
        }
    }
}
