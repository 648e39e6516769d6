package com.dalsabex.pelnedex.editor3d;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import support.EditorSupport;
import util.BitmapPatternDrawable;
import app.util.BitmapUtils;

/**
 * Full-screen 3D skin editor activity. It holds the painting, selection, clipboard and paste
 * state, and it wires up the toolbar, fill mode, colour and transform panels. The static helpers
 * below give other classes in this package access to its private state.
 */
public class Editor3DActivity extends AppCompatActivity {

    private int[] pixels;
    private float zoomLevel;
    private boolean dirty;
    private float panX;
    private Dialog progressDialog;
    private View hintView;
    private String pasteSource;
    private Bitmap clipboardBitmap;
    private Button faceButton;
    private Button confirmButton;
    private Button cancelButton;
    private float panY;
    private View brushPanel;
    private Dialog activeDialog;
    private boolean touchMoved;
    private SeekBar brushSizeSeekBar;
    private Dialog confirmDialog;
    private boolean multiTouch;
    private TextView brushSizeLabel;
    private EditorSession editorSession;
    private boolean panelsLocked;
    private View colorPanel;
    private View toolbarView;
    private boolean busy;
    private LinearLayout colorPalette;
    private int selectionX;
    private int selectionY;
    private boolean toolLocked;
    private int selectionWidth;
    private int selectionHeight;
    private boolean selectionActive;
    private ImageView previewImage;
    private View previewFrame;
    private Runnable closeTask;
    private String skinPath;
    private Bitmap cachedBitmap;
    private boolean touchPending;
    private String partKey;
    private boolean drawing;
    private String currentPart;
    private float lastTouchX;
    private String skinType;
    private DrawingView drawingView;
    private float lastTouchY;
    private boolean slimModel;
    private boolean overlayShown;
    private Editor3DPasteOverlayView pasteOverlay;
    private int currentTool;
    private boolean readOnly;
    private ViewGroup contentContainer;
    private boolean fullSkinMode;
    private ViewGroup overlayContainer;
    private DropperOverlayView dropperOverlay;
    private EditorSupport editorSupport;
    private Bitmap skinBitmap;
    private View transformPanel;
    private boolean pendingCommit;
    private TextureEditor editorController;
    private View pastePanel;
    private boolean selectionMoved;
    private EditorViewModel editorState;
    private boolean selectionDirty;
    private TextView hintText;
    private View currentToolbar;
    private View optionsPanel;
    private int colorIndex;
    private boolean previewShown;
    /**
     * The current colour is kept as separate ARGB channels, each in the range 0 to 255.
     */
    private int alpha = Color.alpha(-16777216);
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private int brushSize = 5;
    private FaceMode fillMode = FaceMode.FACE;
    private int selectedTool = 1;
    private int modeIndex = -1;
    /**
     * Posted runnable. It routes the hide timeout through the static helper, so the activity
     * itself can be the removeCallbacks token.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            onHideTimeout(Editor3DActivity.this);
        }
    };
    /**
     * Runs once per animation frame and re-posts itself on the selection view. The chain stops
     * when there is no selection view or the activity is finishing.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            refreshToolState(Editor3DActivity.this);
            View anchor = getSelectionView(Editor3DActivity.this);
            if (anchor != null && !isFinishing()) {
                anchor.postOnAnimation(this);
            }
        }
    };
    private int brushStyle;
    private boolean zooming;
    private float dragDistance;
    private boolean isBrushActive;
    private int savedColor;

    /**
     * Fill behaviour selected by the three fill buttons in bindFillModeButtons.
     */
    public enum FaceMode {
        FACE,
        CONNECTED,
        REPLACE
    }

    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    private void setupSizePanel() {
        View panel = findViewById(ResourceIds.colorAdjustPanel);
        // The field is assigned before the null check, so optionsPanel is null whenever the layout
        // has no colour adjust panel.
        optionsPanel = panel;
        if (panel == null) {
            return;
        }
        ProgressBar sizeSeekBar = (SeekBar) panel.findViewById(ResourceIds.hueSeekBar);
        if (sizeSeekBar != null) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{-65536, -786669, -9371897, -16194561, -11128321, -65285, -65536});
            gradient.setCornerRadius(BitmapUtils.dpToPx(14));
            sizeSeekBar.setProgressDrawable(gradient);
        }
        bindSeekBar(ResourceIds.hueSeekBar, ResourceIds.hueLabel, 180);
        bindSeekBar(ResourceIds.saturationSeekBar, ResourceIds.saturationLabel, 100);
        bindSeekBar(ResourceIds.lightnessSeekBar, ResourceIds.lightnessLabel, 100);
        View resetButton = optionsPanel.findViewById(ResourceIds.colorAdjustResetButton);
        if (resetButton != null) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetClipboard(Editor3DActivity.this);
                }
            });
        }
        View viewButton = optionsPanel.findViewById(ResourceIds.colorAdjustDoneButton);
        if (viewButton != null) {
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetView(Editor3DActivity.this);
                }
            });
        }
        // The panel starts hidden. Listeners are attached first so it works once shown.
        optionsPanel.setVisibility(View.GONE);
    }

    /**
     * Returns null when there is no dropper overlay. Otherwise it offsets the overlay-local point
     * by the overlay's position on screen. For example, overlay at (20, 300) and point (5, 7) give
     * (25, 307).
     */
    private float[] toScreenCoordinates(float x, float y) {
        View overlay = dropperOverlay;
        if (overlay == null) {
            return null;
        }
        int[] location = new int[2];
        overlay.getLocationOnScreen(location);
        return new float[]{location[0] + x, location[1] + y};
    }

    /**
     * Copies the cached base bitmap back onto the drawing canvas. This happens only when both
     * bitmaps exist, are not recycled and have identical dimensions. In every other case nothing
     * is drawn.
     */
    private void drawBaseOntoCanvas() {
        if (drawingView != null) {
            Bitmap base = cachedBitmap;
            if (base != null && !base.isRecycled()) {
                Bitmap canvasBitmap = drawingView.getCanvasBitmap();
                if (canvasBitmap != null && !canvasBitmap.isRecycled() && canvasBitmap.getWidth() == cachedBitmap.getWidth()
                        && canvasBitmap.getHeight() == cachedBitmap.getHeight()) {
                    new Canvas(canvasBitmap).drawBitmap(cachedBitmap, 0.0F, 0.0F, null);
                    drawingView.invalidate();
                }
            }
        }
    }

    /**
     * Mirrors activity fields into the view model. The dirty flag is only ever raised here, never
     * cleared.
     */
    private void refreshState() {
        if (editorState == null) return;
        editorState.enabled = dirty;
        editorState.saving = slimModel;
        editorState.ready = fullSkinMode;
        editorState.selectedIndex = brushStyle;
        editorState.title = partKey;
        editorState.subtitle = currentPart;
        editorState.loading = isBrushActive;
        editorState.visible = selectedTool;
        editorState.step = toolLocked;
        if (editorController != null && editorController.getBitmap() != null) {
            editorState.dirty = true;
        }
    }

    /**
     * Package-level accessors and forwarders that let listeners and collaborators read or drive
     * private activity state.
     */
    static int getCurrentTool(Editor3DActivity activity) {
        return activity.currentTool;
    }

    static void setCloseTask(Editor3DActivity activity, Runnable task) {
        activity.closeTask = task;
    }

    static void invokeDismissOverlays(Editor3DActivity activity) {
        activity.dismissOverlays();
    }

    static boolean checkDropperActive(Editor3DActivity activity) {
        return activity.isDropperActive();
    }

    private void bindFillModeButtons() {
        faceButton = (Button) findViewById(ResourceIds.fillFaceButton);
        confirmButton = (Button) findViewById(ResourceIds.fillConnectedButton);
        cancelButton = (Button) findViewById(ResourceIds.fillReplaceButton);
        brushPanel = findViewById(ResourceIds.fillTolerancePanel);
        brushSizeSeekBar = (SeekBar) findViewById(ResourceIds.fillToleranceSeekBar);
        brushSizeLabel = (TextView) findViewById(ResourceIds.fillToleranceLabel);
        // A single listener serves all three buttons and tells them apart by view identity. The
        // buttons are refreshed after every click, even one that matched no button.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == getFaceButton(Editor3DActivity.this)) {
                    setFillMode(Editor3DActivity.this, FaceMode.FACE);
                } else if (v == getConnectedButton(Editor3DActivity.this)) {
                    setFillMode(Editor3DActivity.this, FaceMode.CONNECTED);
                } else if (v == getReplaceButton(Editor3DActivity.this)) {
                    setFillMode(Editor3DActivity.this, FaceMode.REPLACE);
                }
                refreshFaceButtons(Editor3DActivity.this);
            }
        };
        if (faceButton != null) {
            faceButton.setOnClickListener(clickListener);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(clickListener);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(clickListener);
        }
        if (brushSizeSeekBar != null) {
            brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek bar progress is scaled to a fraction, so progress 50 becomes 0.5.
                    setZoomScale2(Editor3DActivity.this, progress / 100f);
                    updateTitleText(Editor3DActivity.this, getTitleView(Editor3DActivity.this));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Runs after binding, so button state reflects the current fill mode even if some views
        // are absent.
        updateControlButtons();
    }

    // Copies the selected rectangle out of the clipboard pixels, row-major with the selection width as stride.
    private int[] getSourcePixels(int imageWidth, int imageHeight) {
        if (pixels == null) {
            return null;
        }
        if (fullSkinMode) {
            return composeCanvasPixels(imageWidth, imageHeight);
        }
        // The selection size must not be negative, because the array below would then throw. A
        // zero-area selection yields an empty array.
        int regionWidth = selectionWidth;
        int regionHeight = selectionHeight;
        int area = regionWidth * regionHeight;
        int[] regionPixels = new int[area];
        int regionX = selectionX;
        int index = 0;
        // Columns form the outer loop and rows the inner one. index is the column offset and
        // yIndex the row offset inside the selection. The output is still row-major. Example: a
        // 4x3 selection at (10,5) on a 64-wide image copies pixel (11,7) from pixels[7*64+11 =
        // 459] into regionPixels[2*4+1 = 9].
        for (; regionX < selectionX + regionWidth; regionX++) {
            int regionY = selectionY;
            int yIndex = 0;
            for (; regionY < selectionY + regionHeight; regionY++) {
                if (index < regionWidth && yIndex < regionHeight) {
                    int pixelIndex = yIndex * regionWidth + index;
                    // Selection cells outside the image are skipped and stay 0 in the result.
                    if (pixelIndex >= 0 && pixelIndex < area && regionX >= 0 && regionY >= 0 && regionX < imageWidth && regionY < imageHeight) {
                        regionPixels[pixelIndex] = pixels[regionY * imageWidth + regionX];
                    }
                }
                yIndex++;
            }
            index++;
        }
        return regionPixels;
    }

    private void hideHintView() {
        hintView = findViewById(ResourceIds.editorHintView);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
            hintView.setClickable(true);
        }
    }

    /**
     * Returns null for null, blank or unparsable text. Double.parseDouble accepts "NaN" and
     * "Infinity", so those results are rejected explicitly as well.
     */
    private static Double parseDoubleOrNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            double parsed = Double.parseDouble(trimmed);
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) return null;
            return parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Starts a stroke on the drawing view by replaying a down event at the last touch position.
    private boolean startStrokeAt(MotionEvent event) {
        if (drawingView == null) {
            return false;
        }
        Bitmap base = cachedBitmap;
        // If the base snapshot is missing or recycled, it is taken now, before the first stroke
        // changes the canvas. Without a snapshot no stroke starts.
        if (base == null || base.isRecycled()) {
            copyCanvasBitmap();
        }
        if (cachedBitmap == null) {
            return false;
        }
        // Recording starts only once, so a stroke resumed after a pause joins the same recording.
        if (!editorController.isRecording()) {
            editorController.startRecording(getCurrentBodyPart(), getCurrentFaceIndex());
        }
        touchPending = false;
        drawing = true;
        // The synthetic down event uses the stored last touch position rather than this event's
        // coordinates. Its timing is taken from the event.
        MotionEvent downEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN,
                lastTouchX, lastTouchY, 0);
        drawingView.onTouchEvent(downEvent);
        // Events from MotionEvent.obtain come from a shared pool and must be recycled after use.
        downEvent.recycle();
        return true;
    }

    static TextureEditor getEditorController(Editor3DActivity activity) {
        return activity.editorController;
    }

    static void setPreviewShown(Editor3DActivity activity, boolean shown) {
        activity.previewShown = shown;
    }

    static void invokeCancelPaste(Editor3DActivity activity) {
        activity.cancelPaste();
    }

    static void invokeSelectColor(Editor3DActivity activity, int color, boolean fromUser) {
        activity.selectColor(color, fromUser);
    }

    private void clearTempSkinPrefs() {
        // All temporary skin keys are removed in one edit. commit writes them synchronously before
        // returning.
        getSharedPreferences("PREF_PELNEDEX", 0).edit().remove("PREF_TEMP_SKIN_RESTORE_PATH")
                .remove("PREF_TEMP_SKIN_PATH").remove("PREF_TEMP_SKIN_TYPE").remove("PREF_TEMP_SKIN_TITLE")
                .remove("PREF_TEMP_SKIN_EDITED").remove("PREF_TEMP_SKIN_INFO").remove("PREF_TEMP_CROP_INFO").commit();
    }

    private void setupColorPanel() {
        // colorPanel must already be assigned, because it is dereferenced here without a check.
        colorPalette = (LinearLayout) colorPanel.findViewById(ResourceIds.paletteLayout);
        View primaryButton = colorPanel.findViewById(ResourceIds.palettePrimaryButton);
        View secondaryButton = colorPanel.findViewById(ResourceIds.paletteSecondaryButton);
        setupPaletteButton(primaryButton);
        setupPaletteButton(secondaryButton);
        refreshPalette();
        updatePaletteSelection();
    }

    // Maps the clipboard pixels onto the UV regions of every part on the current side of the canvas bitmap.
    private int[] composeCanvasPixels(int imageWidth, int imageHeight) {
        DrawingView view = drawingView;
        if (view != null && pixels != null) {
            Bitmap canvasBitmap = view.getCanvasBitmap();
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                int area = canvasBitmap.getWidth() * canvasBitmap.getHeight();
                int[] canvasPixels = new int[area];
                String part = currentPart;
                // The "_2ND" suffix is removed so the second layer of a side uses the same part
                // list and regions as the first.
                String side = "";
                if (part != null) {
                    side = part.replace("_2ND", "");
                }
                String[] partKeys = getSkinPartsForSide(side);
                if (partKeys == null) {
                    return null;
                }
                // Bottom faces are read with rows reversed. Example: for a source region 8 high
                // starting at y=8, output row 0 reads source row 15.
                boolean flipVertical = side.contentEquals("BOTTOM");
                for (String partKey : partKeys) {
                    // Region arrays are read as {x, y, width, height}. The copy size comes from
                    // the source region, and only the destination's origin is used.
                    int[] srcUv = getCachedUvs(partKey, side, slimModel);
                    int[] dstUv = getSkinRegion(partKey, side, skinType);
                    if (dstUv != null && srcUv != null) {
                        for (int iy = 0; iy < srcUv[3]; iy++) {
                            for (int ix = 0; ix < srcUv[2]; ix++) {
                                int dx = dstUv[0] + ix;
                                int dy = dstUv[1] + iy;
                                int sx = srcUv[0] + ix;
                                int sy = srcUv[1] + (flipVertical ? srcUv[3] - 1 - iy : iy);
                                // Pixels that land outside the canvas, or that would read outside
                                // the source image, are skipped and stay transparent 0.
                                if (dx >= 0 && dy >= 0 && (dx < canvasBitmap.getWidth() && dy < canvasBitmap.getHeight()
                                        && sx >= 0 && sy >= 0 && sx < imageWidth && sy < imageHeight)) {
                                    int di = dx + dy * canvasBitmap.getWidth();
                                    if (di >= 0 && di < area) {
                                        canvasPixels[di] = pixels[sy * imageWidth + sx];
                                    }
                                }
                            }
                        }
                    }
                }
                // Returns null when there is no drawing view, no clipboard pixels, no usable
                // canvas bitmap or no part list for the side.
                return canvasPixels;
            }
        }
        return null;
    }

    private void setupTransformPanel() {
        if (transformPanel == null) {
            return;
        }
        View.OnClickListener flipHorizontalListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipClipboard(Editor3DActivity.this, BitmapUtils.FlipDirection.HORIZONTAL);
            }
        };
        View.OnClickListener flipVerticalListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipClipboard(Editor3DActivity.this, BitmapUtils.FlipDirection.VERTICAL);
            }
        };
        View flipHorizontalButton = transformPanel.findViewById(ResourceIds.flipHorizontalButton);
        View flipVerticalButton = transformPanel.findViewById(ResourceIds.flipVerticalButton);
        View rotateButton = transformPanel.findViewById(ResourceIds.rotateButton);
        View closeButton = transformPanel.findViewById(ResourceIds.transformCloseButton);
        if (flipHorizontalButton != null) {
            flipHorizontalButton.setOnClickListener(flipHorizontalListener);
        }
        if (flipVerticalButton != null) {
            flipVerticalButton.setOnClickListener(flipVerticalListener);
        }
        if (rotateButton != null) {
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rotateClipboard(Editor3DActivity.this);
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeTransformPanel(Editor3DActivity.this);
                }
            });
        }
        transformPanel.setVisibility(View.GONE);
    }

    /**
     * Style indices 0 to 5 must stay in step with getBrushStyleIcon. Any other value falls back to
     * a generic name.
     */
    private String getBrushStyleName() {
        switch (brushStyle) {
            case 0:
                return getString(StringResources.brushStyleNormal);
            case 1:
                return getString(StringResources.brushStyleLighten);
            case 2:
                return getString(StringResources.brushStyleDarken);
            case 3:
                return getString(StringResources.brushStyleNoise);
            case 4:
                return getString(StringResources.brushStyleGradient);
            case 5:
                return getString(StringResources.brushStyleBlend);
            default:
                return getString(StringResources.brushStyleFallback);
        }
    }

    /**
     * hsl must hold at least three entries. Hue is written in degrees in [0, 360), and saturation
     * and lightness in [0, 1].
     */
    private static void rgbToHsl(int red, int green, int blue, float[] hsl) {
        float rNorm = red / 255f;
        float gNorm = green / 255f;
        float bNorm = blue / 255f;
        float max = Math.max(rNorm, Math.max(gNorm, bNorm));
        float min = Math.min(rNorm, Math.min(gNorm, bNorm));
        float delta = max - min;
        float h;
        float s;
        float l = (max + min) / 2f;
        // Near-grey colours get hue and saturation 0. This also avoids dividing by a zero delta.
        if (delta > 1e-5f) {
            s = delta / (1f - Math.abs(2f * l - 1f));
            if (max == rNorm) {
                // Java's % keeps the sign, so this can be negative and is wrapped below. Example:
                // RGB (255, 0, 128) gives (0 - 0.502) % 6 = -0.502, so h is -30.1 and wraps to
                // 329.9, with s = 1 and l = 0.5.
                h = 60f * (((gNorm - bNorm) / delta) % 6f);
            } else if (max == gNorm) {
                h = 60f * (((bNorm - rNorm) / delta) + 2f);
            } else {
                h = 60f * (((rNorm - gNorm) / delta) + 4f);
            }
        } else {
            s = 0f;
            h = 0f;
        }
        if (h < 0f) {
            h += 360f;
        }
        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    private void startFrameLoop() {
        View view = getRenderView();
        if (view == null) {
            return;
        }
        // Removing the callback first keeps repeated calls from starting a second self-posting
        // chain.
        view.removeCallbacks(frameLoop);
        view.postOnAnimation(frameLoop);
    }

    static boolean isPanelsLocked(Editor3DActivity activity) {
        return activity.panelsLocked;
    }

    static void setActiveDialog(Editor3DActivity activity, Dialog dialog) {
        activity.activeDialog = dialog;
    }

    static void invokeColorIndex(Editor3DActivity activity, int index) {
        activity.onPaletteSelected(index);
    }

    static void invokeSetPreviewVisible(Editor3DActivity activity, boolean visible) {
        activity.setPreviewVisible(visible);
    }

    private void saveSkinIfNeeded() {
        if (!readOnly && skinPath != null) {
            // Pending selection or edit work is folded into the bitmap before it is read, so the
            // save includes it.
            if (selectionActive) {
                finishSelection(false);
            } else if (pendingCommit) {
                editorController.applyPending();
                skinBitmap = editorController.getBitmap();
                pendingCommit = false;
            } else {
                // Falls back to the last known bitmap when the controller has none.
                skinBitmap = editorController.getBitmap() != null ? editorController.getBitmap() : skinBitmap;
            }
            Bitmap bitmap = skinBitmap;
            if (bitmap != null) {
                try {
                    BitmapUtils.saveBitmap(bitmap, skinPath);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // When the write fails, onSkinSaved is not called.
                    return;
                }
                onSkinSaved();
            }
        }
    }

    private void setupToolbar() {
        currentToolbar = toolbarView;
        View.OnClickListener toolListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editor3DActivity.this.onToolbarAction(view.getId());
            }
        };
        int[] toolIds = {ResourceIds.toolText, ResourceIds.toolBrush, ResourceIds.toolFace, ResourceIds.toolPan,
                ResourceIds.toolBlur, ResourceIds.toolDropper};
        // The bound 6 must match the length of toolIds.
        for (int index = 0; index < 6; index++) {
            int toolId = toolIds[index];
            View button = toolbarView.findViewById(toolId);
            if (button != null) {
                button.setOnClickListener(toolListener);
            }
        }
        updateToolbarState();
    }

    private void setupColorPreview() {
        previewImage = (ImageView) findViewById(ResourceIds.colorPreviewImage);
        previewFrame = findViewById(ResourceIds.colorPreviewFrame);
        View background = (ImageView) findViewById(ResourceIds.colorPreviewBackground);
        if (background != null) {
            Bitmap tile = BitmapFactory.decodeResource(getResources(), DrawableResources.checkerboardTile);
            // The checkerboard shows behind the preview, which matters for semi-transparent
            // colours.
            background.setBackground(new BitmapPatternDrawable(tile, BitmapUtils.dpToPx(16)));
        }
        ImageView image = previewImage;
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        View frame = previewFrame;
        if (frame != null) {
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * Must stay in step with getBrushStyleName.
     */
    private int getBrushStyleIcon(int style) {
        switch (style) {
            case 0:
                return DrawableResources.brushStyleNormal;
            case 1:
                return DrawableResources.brushStyleLighten;
            case 2:
                return DrawableResources.brushStyleDarken;
            case 3:
                return DrawableResources.brushStyleNoise;
            case 4:
                return DrawableResources.brushStyleGradient;
            case 5:
                return DrawableResources.brushStyleBlend;
            default:
                return DrawableResources.brushStyleFallback;
        }
    }

    private void handleBack() {
        // Back closes an open panel first. The editor exits only when no panel was open.
        if (closeOpenPanel()) {
            return;
        }
        exitEditor();
    }

    // Outside a selection the bitmap becomes the clipboard; inside one it is pasted into the selection.
    private void setClipboardBitmap(Bitmap bitmap, String source) {
        // This method takes ownership of bitmap. A recycled or null bitmap is ignored. The caller
        // must not use bitmap afterwards, because it is recycled whenever a mutable copy replaces
        // it or it cannot be pasted.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (!selectionActive) {
                Bitmap previous = clipboardBitmap;
                // The identity check keeps the incoming bitmap from being recycled when it is
                // already the clipboard.
                if (previous != null && previous != bitmap && !previous.isRecycled()) {
                    clipboardBitmap.recycle();
                }
                Bitmap mutable;
                if (bitmap.isMutable()) {
                    mutable = bitmap;
                } else {
                    mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                clipboardBitmap = mutable;
                if (mutable != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                pasteSource = source;
                updateClipboardPreview();
                return;
            }
            // With a selection but no ready paste target, the bitmap is dropped.
            if (!isPasteTargetReady()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    return;
                }
            } else {
                pasteSource = source;
                Bitmap mutable;
                if (bitmap.isMutable()) {
                    mutable = bitmap;
                } else {
                    mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                if (mutable != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                Editor3DPasteOverlayView overlay = pasteOverlay;
                if (overlay != null) {
                    // The paste bitmap is shown at the selection's size, and then paste mode is
                    // entered.
                    overlay.setPasteBitmap(mutable, selectionWidth, selectionHeight);
                }
                setEditMode(SelectionMode.PASTE);
            }
        }
    }

    static View getPastePanel(Editor3DActivity activity) {
        return activity.pastePanel;
    }

    static void setBusy(Editor3DActivity activity, boolean busy) {
        activity.busy = busy;
    }

    static void invokeHideOptions(Editor3DActivity activity) {
        activity.hideOptions();
    }

    static void invokeSetPanelsVisible(Editor3DActivity activity, boolean visible) {
        activity.setPanelsVisible(visible);
    }
}
