package com.dalsabex.pelnedex.editor3d;

import app.editor.ClipboardStore;
import app.editor.ColorPaletteFragment;
import editor.PartItem;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import paint.SkinRenderer;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;

import java.util.ArrayList;

public class Editor3DActivity extends AppCompatActivity {
	private int canvasWidth;
	private int canvasHeight;
	private int gridSize;
	private boolean dirty;
	private int toolbarHeight;
	private float panX;
	private ArrayList undoHistory;
	private ClipboardStore capture;
	private float panY;
	private DeactivatableViewPager viewPager;
	private Dialog progressDialog;
	private boolean hasPendingResult;
	private SkinGLSurfaceView glView;
	private SkinRenderer renderer;
	private SkinView cubeView;
	private View bottomBar3;
	private Bitmap originalBitmap;
	private View bottomPanelView;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private TextView hintText;
	private EditSession editSession;
	private float density;
	private ImageButton cubeToggleButton;
	private TextView infoText;
	private View anchorView;
	private View dialogRoot;
	private boolean busy;
	private ImageView colorPreview;
	private Context context;
	private View sidePanel;
	private Handler handler;
	private String skinPath;
	private View containerView;
	private Bitmap selectionBitmap;
	private View faceView;
	private boolean touchTracking;
	private String partKey;
	private View dividerView;
	private ZoomableRelativeLayout zoomLayout;
	private String partName;
	private RelativeLayout checkerboardLayout;
	private String imageType;
	private DrawingView drawingView;
	private float touchStartY;
	private boolean hasOuterLayer;
	private ImageView previewImage;
	private String skinName;
	private boolean hasSelection;
	private Editor3DSelectionOverlayView selectionOverlay;
	private boolean modified;
	private Editor3DPasteOverlayView pasteOverlay;
	private ImageView maskImage;
	private ImageButton undoButton;
	private DropperOverlayView dropperOverlay;
	private ImageButton redoButton;
	private Bitmap skinBitmap;
	private boolean dropperActive;
	private View helpView;
	private boolean saved;
	private SkinCanvas skinCanvas;
	private boolean dropperPicking;
	private View emptyStateView;
	private boolean dropperMoved;
	private Editor3DPasteScrimView pasteScrim;
	private boolean dropperLocked;
	private TextView statusText;
	private float startScale;
	private float tapSlop;
	private View adjustPanel;
	private float lastTouchX;
	private boolean pickerShown;
	private Bitmap clipboardBitmap;
	private float lastTouchY;
	private Rect selectionRect;
	private int canvasLeft;
	private boolean selectionActive;
	private PanelDock.Anchor panelAnchor;
	private int canvasTop;
	private boolean pasteActive;
	private boolean touchDown;
	/**
	 * Held as one final instance, so Handler.removeCallbacks, which matches by identity, can
	 * cancel a pending post.
	 */
	private final Runnable navigationUpdater = new Runnable() {
		@Override
		public void run() {
			Editor3DActivity.updateNavigation(Editor3DActivity.this);
		}
	};
	/**
	 * Initial brush colour as ARGB: -16777216 is 0xFF000000. It is given to the drawing view as
	 * both its colour and its temp colour.
	 */
	private int colorRed = -16777216;
	private int mode2 = 0;
	private int currentTool = 0;
	private int tabIndex = 0;
	private boolean firstLaunch = true;
	/**
	 * Same single instance rule as navigationUpdater, so a pending dismiss can be removed.
	 */
	private final Runnable hintDismisser = new Runnable() {
		@Override
		public void run() {
			Editor3DActivity.dismissHint(Editor3DActivity.this);
		}
	};
	private SelectionMode selectionMode = SelectionMode.SELECTION;
	private int brushStyle;
	private float gridOpacity;
	private boolean orbiting;
	private final Animator.AnimatorListener panelAnimatorListener;

	private void onColorChosen(int color) {
		this.setBrushColor(color);
		int tool = this.currentTool;
		// Only tools 0 and 9 keep the chosen colour active. Any other tool switches back to tool
		// 0, and the status text follows: "Fill" for 9, "Brush" otherwise.
		if (tool != 0 && tool != 9) {
			tool = 0;
		}
		int index = this.indexOfTag(tool);
		this.selectToolButton(index);
		this.setToolState(index, tool, false, false);
		this.showStatus(tool == 9 ? "Fill" : "Brush");
	}

	private void hideDropper() {
		if (this.dropperOverlay == null) {
			return;
		}
		this.dropperOverlay.setCaptureAllTouches(false);
		this.dropperOverlay.setVisibility(View.GONE);
		this.dropperActive = false;
		this.dropperPicking = false;
		this.dropperMoved = false;
		this.dropperLocked = false;
		this.setToolbarEnabled(true);
	}

	private void pasteFromClipboard(PartItem item, int index) {
		if (item == null) {
			return;
		}
		this.capture.select(index);
		Bitmap bitmap = this.capture.loadBitmap(item);
		if (bitmap == null) {
			// A clip that fails to load shows a toast and starts no paste.
			Toast.makeText(this.context, StringResources.clipboard_load_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		int width;
		if (this.skinBitmap != null) {
			width = this.skinBitmap.getWidth();
		} else if (this.skinCanvas.getBitmap() != null) {
			width = this.skinCanvas.getBitmap().getWidth();
		} else {
			width = 64;
		}
		// A clip saved at another texture width is scaled to fit. Width 0 or a matching width
		// pastes as it is. The target width comes from the skin bitmap, then the canvas bitmap,
		// then 64.
		if (item.width > 0 && item.width != width) {
			this.pasteScaled(item, bitmap, width);
			return;
		}
		this.startPaste(bitmap, null);
	}

	private void resetAdjustSliders() {
		if (this.adjustPanel != null) {
			ProgressBar hueBar = (SeekBar) this.adjustPanel.findViewById(ResourceIds.hue_seek_bar);
			ProgressBar saturationBar = (SeekBar) this.adjustPanel.findViewById(ResourceIds.saturation_seek_bar);
			ProgressBar brightnessBar = (SeekBar) this.adjustPanel.findViewById(ResourceIds.brightness_seek_bar);
			if (hueBar != null) {
				// Restores the hue bar to 180 and the saturation and brightness bars to 100.
				// Missing bars are skipped.
				hueBar.setProgress(180);
			}
			if (saturationBar != null) {
				saturationBar.setProgress(100);
			}
			if (brightnessBar != null) {
				brightnessBar.setProgress(100);
			}
		}
	}

	/**
	 * Static accessors like this one let the anonymous listeners read and write private fields.
	 * They return or set the named field with no checks.
	 */
	static float getPinchScale(Editor3DActivity activity) {
		return activity.gridOpacity;
	}

	static void setBrushStyle(Editor3DActivity activity, int value) {
		activity.brushStyle = value;
	}

	static void endGesture(Editor3DActivity activity) {
		activity.commitCanvas();
	}

	static void refreshToolbar(Editor3DActivity activity) {
		activity.updateToolbar();
	}

	private void initRenderers() {
        FrameLayout containerVg = (FrameLayout) findViewById(ResourceIds.gl_container);
        // Old children are removed first, so running this again replaces the GL surface instead of
        // stacking a second one.
        containerVg.removeAllViews();
        // Create GL Surface
        this.glView = new SkinGLSurfaceView(this.context);
        // Media-overlay Z order places this surface above other surface views but below the
        // window's normal views, so the overlays can draw over it.
        this.glView.setZOrderOnTop(false);
        this.glView.setZOrderMediaOverlay(true);
        // Create renderer
        this.renderer = new SkinRenderer(this.context);
        this.renderer.setHideBackfaces(true);
        // First check if it is a skin
        if (this.partKey != null && this.partKey.contentEquals("SKIN_FULL")) {
            Bitmap bitmap = this.skinBitmap;
            if (bitmap == null && this.skinPath != null) {
                bitmap = BitmapFactory.decodeFile(this.skinPath);
            }
            if (bitmap != null) {
                this.renderer.loadParts(this.imageType, this.skinPath, bitmap);
            } else {
                this.renderer.loadOverlayPart(this.partKey, this.imageType, this.skinPath);
            }
        } else {
            this.renderer.loadOverlayPart(this.partKey, this.imageType, this.skinPath);
        }
        this.renderer.setDebugOverlay(this.hasOuterLayer);
        this.renderer.activeIndex = -1;
        this.renderer.debugOverlay = false;
        this.renderer.setSkinIndex(this.brushStyle);
        // GLSurfaceView needs setRenderer before setRenderMode. The render mode and the visibility
        // flags below are set only after the renderer is attached.
        this.glView.setRenderer(this.renderer);
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.glView.setOuterVisible(this.hasOuterLayer);
        this.glView.setInnerVisible(this.isInnerVisible());
        this.glView.setAutoRotate(false);
        this.glView.setPaintMode(true);
        containerVg.addView(this.glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.renderer.setFixedView(true);
        this.applyRendererState();
        this.refreshAfterRender();
        // View setup runs last, after the renderer and GL view exist, because the listeners set up
        // there read them.
        this.initViews();
    }

    /**
     * Offsets build up across calls and are clamped before being applied, so the view never pans
     * past the clamp limits.
     */
    private void panView(float dx, float dy) {
        this.panX += dx;
        this.panY += dy;
        this.clampPan();
        this.applyTranslation();
    }

	/**
	 * Touch and multi-touch zoom are always turned off here. The argument only decides whether
	 * zoom is also reset and the scale display refreshed.
	 */
	private void setZoomEnabled(boolean resetView) {
        if (this.zoomLayout != null) {
            this.zoomLayout.touchEnabled = false;
            this.zoomLayout.multiTouchEnabled = false;
            if (resetView) {
                this.zoomLayout.resetZoom();
                this.updateZoomScale();
            }
        }
    }

    private void hideFloatingViews() {
        if (this.sidePanel != null) {
            this.sidePanel.setVisibility(View.GONE);
        }
        if (this.dividerView != null) {
            this.dividerView.setVisibility(View.GONE);
        }
    }

    private void switchTo2DPart() {
        this.setPartMenuVisible(false);
        if (!this.canSwitchTo2D(this.getCurrentPart(), this.partName)) {
            Toast.makeText(this.context, "Cannot switch 2D part", Toast.LENGTH_SHORT).show();
            return;
        }
        this.showStatus(this.getPartTitle(this.partKey, this.partName));
        // The canvas bitmap, which holds current edits, comes before the bitmap the editor was
        // loaded with.
        Bitmap bitmap = this.skinCanvas.getBitmap() != null ? this.skinCanvas.getBitmap() : this.skinBitmap;
        if (this.faceView != null) {
            // The bitmap is captured as final and the switch is posted to faceView, so it runs
            // after the current UI pass. Without faceView no 2D view opens.
            final Bitmap currentBitmap = bitmap;
            this.faceView.post(new Runnable() {
                @Override
                public void run() {
                    Editor3DActivity.open2DView(Editor3DActivity.this, currentBitmap, false);
                }
            });
        }
    }

    private void resetEditorState() {
        this.releaseLoader();
        this.releaseLoadingTask();
        // Removing these keys makes the editor tooltips show again. apply() writes them in the
        // background.
        SharedPreferences prefs = this.getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
        prefs.edit()
        	.remove("PREF_TOOLTIP_EDITOR_1")
        	.remove("PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN")
        	.apply();
        if (this.editSession != null) {
            this.editSession.restart();
        }
    }

	private void showSnapHelp() {
        SharedPreferences prefs = this.getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
        // The flag is written before the dialog shows, so the help appears only once even if the
        // app stops while it is open.
        boolean shown = prefs.getBoolean("PREF_EDITOR_3D_SNAP_HELP_SHOWN", false);
        if (shown) {
            return;
        }
        prefs.edit().putBoolean("PREF_EDITOR_3D_SNAP_HELP_SHOWN", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(StringResources.snap_help_title);
        builder.setMessage(StringResources.snap_help_message);
        builder.setPositiveButton(StringResources.ok, null);
        builder.show();
    }

	static View getBottomBar(Editor3DActivity activity) {
		return activity.bottomBar3;
	}

	static void setPinchScale(Editor3DActivity activity, float value) {
		activity.gridOpacity = value;
	}

	static void onPasteCommitted(Editor3DActivity activity, Bitmap bitmap, Rect rect) {
		activity.pasteBitmap(bitmap, rect);
	}

	static void refreshPasteState(Editor3DActivity activity) {
		activity.showTooltipIfNeeded();
	}

	private void initViews() {
        FrameLayout bodyModelVg = (FrameLayout) this.findViewById(ResourceIds.body_model_container);
        this.bottomBar3 = this.findViewById(ResourceIds.bottom_bar);
        this.cubeToggleButton = (ImageButton) this.findViewById(ResourceIds.cube_toggle_button);
        // The bottom bar and cube toggle are looked up before this check. Without the body model
        // container the rest of view setup is skipped, and later fields stay null.
        if (bodyModelVg == null) {
            return;
        }
        bodyModelVg.removeAllViews();
        this.cubeView = new SkinView(this.context);
        bodyModelVg.addView(this.cubeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.cubeView.setFaceTapListener(new SkinView.FaceTapListener() {
            @Override
            public void onFaceTap(CubeFaces.CubeFace tappedFace) {
                Editor3DActivity.applyTool(Editor3DActivity.this, tappedFace);
            }
        });
        this.cubeView.setOrbitDragListener(new SkinView.OrbitDragListener() {
            @Override
            public Quaternion beginDrag() {
                // The cube only orbits while rotation is unlocked and no other rotation runs.
                if (!Editor3DActivity.isShowingSkin(Editor3DActivity.this)
                        || Editor3DActivity.getBodyModel(Editor3DActivity.this) == null
                        || Editor3DActivity.isRotating(Editor3DActivity.this)) {
                    // Returning null refuses the drag. The orbit runs only while the skin is
                    // shown, a body model exists and no other rotation is running.
                    return null;
                }
                if (Editor3DActivity.isBusy(Editor3DActivity.this)) {
                    Editor3DActivity.resetOffsets(Editor3DActivity.this);
                }
                // Mode 2 disables the editor for the length of an orbit drag. endDrag re-enables
                // it under the same check, so the two checks must stay matched, or the editor
                // stays off.
                if (Editor3DActivity.getMode(Editor3DActivity.this) == 2) {
                    Editor3DActivity.setEditorEnabled(Editor3DActivity.this, false);
                }
                // Input on the body model is turned off here, and setOrbitDragging marks the drag
                // as running until endDrag.
                Editor3DActivity.getBodyModel(Editor3DActivity.this).setInputEnabled(false);
                Editor3DActivity.setOrbitDragging(Editor3DActivity.this, true);
                return Editor3DActivity.getBodyModel(Editor3DActivity.this).getCurrentRotation();
            }

            @Override
            public void endDrag() {
                if (Editor3DActivity.getMode(Editor3DActivity.this) == 2) {
                    Editor3DActivity.setEditorEnabled(Editor3DActivity.this, true);
                }
                Editor3DActivity.setOrbitDragging(Editor3DActivity.this, false);
                Editor3DActivity.refreshSkinView(Editor3DActivity.this);
            }

            @Override
            public void updateRotation(Quaternion rotation) {
                if (Editor3DActivity.getBodyModel(Editor3DActivity.this) == null) {
                    return;
                }
                // A null rotation is ignored, so the pose only changes for real quaternions.
                if (rotation == null) {
                    return;
                }
                Editor3DActivity.getBodyModel(Editor3DActivity.this).setPoseFrom(rotation);
                if (Editor3DActivity.getGlSurface(Editor3DActivity.this) != null) {
                    Editor3DActivity.getGlSurface(Editor3DActivity.this).requestRender();
                }
            }
        });
        if (this.cubeToggleButton != null) {
            this.cubeToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message reads the state after the toggle, so it describes the new lock
                    // state.
                    Editor3DActivity.setFaceVisible(Editor3DActivity.this, !Editor3DActivity.isShowingSkin(Editor3DActivity.this));
                    Editor3DActivity.showMessage(Editor3DActivity.this,
                            Editor3DActivity.isShowingSkin(Editor3DActivity.this) ? "Rotation Unlocked" : "Rotation Locked");
                }
            });

        }
        this.undoButton = (ImageButton) this.findViewById(ResourceIds.undo_button);
        this.redoButton = (ImageButton) this.findViewById(ResourceIds.redo_button);
        this.containerView = this.findViewById(ResourceIds.gl_container);
        this.faceView = this.findViewById(ResourceIds.face_view);
        this.zoomLayout = (ZoomableRelativeLayout) this.findViewById(ResourceIds.zoom_layout);
        this.checkerboardLayout = (RelativeLayout) this.findViewById(ResourceIds.checkerboard_layout);
        this.drawingView = (DrawingView) this.findViewById(ResourceIds.drawing_view);
        this.previewImage = (ImageView) this.findViewById(ResourceIds.preview_image);
        this.selectionOverlay = (Editor3DSelectionOverlayView) this.findViewById(ResourceIds.selection_overlay);
        this.pasteOverlay = (Editor3DPasteOverlayView) this.findViewById(ResourceIds.paste_overlay);
        this.maskImage = (ImageView) this.findViewById(ResourceIds.mask_image);
        this.helpView = this.findViewById(ResourceIds.help_view);
        this.emptyStateView = this.findViewById(ResourceIds.empty_state_view);
        this.pasteScrim = (Editor3DPasteScrimView) this.findViewById(ResourceIds.paste_scrim);
        this.statusText = (TextView) this.findViewById(ResourceIds.status_text);
        // The clipboard store is created and loaded before the paste listeners that use it are set
        // up.
        this.capture = new ClipboardStore(this);
        this.capture.load();
        this.setZoomEnabled(false);
        if (this.selectionOverlay != null) {
            this.selectionOverlay.setListener(new Editor3DSelectionOverlayView.SelectionListener() {
                @Override
                public void onSelectionChanged(Rect selectionRect) {
                    Editor3DActivity.updateSelectionRect(Editor3DActivity.this, selectionRect);
                }
            });
            this.selectionOverlay.setActive(false);
        }
        if (this.pasteOverlay != null) {
            this.pasteOverlay.setListener(new Editor3DPasteOverlayView.PasteListener() {
                @Override
                public void onCommit(Bitmap pasteBitmap, Rect pasteRect) {
                    Editor3DActivity.onPasteCommitted(Editor3DActivity.this, pasteBitmap, pasteRect);
                }

                @Override
                public void onRelease() {
                    Editor3DActivity.setTouchDown(Editor3DActivity.this, false);
                    // A release commits only while in paste mode with an active overlay. Otherwise
                    // it just clears the touch-down flag.
                    if (Editor3DActivity.getInteractionMode(Editor3DActivity.this) == SelectionMode.PASTE
                            && Editor3DActivity.getPasteOverlayView(Editor3DActivity.this) != null
                            && Editor3DActivity.getPasteOverlayView(Editor3DActivity.this).isActive()) {
                        Editor3DActivity.commitPasteLayer(Editor3DActivity.this);
                        Editor3DActivity.resetPaste(Editor3DActivity.this);
                        Editor3DActivity.refreshMenu(Editor3DActivity.this);
                    }
                }

                @Override
                public void onMove() {
                    Editor3DActivity.setTouchDown(Editor3DActivity.this, true);
                    if (Editor3DActivity.getToolPanel(Editor3DActivity.this) != null) {
                        Editor3DActivity.getToolPanel(Editor3DActivity.this).setVisibility(View.INVISIBLE);
                    }
                    if (Editor3DActivity.getOverlayView(Editor3DActivity.this) != null) {
                        Editor3DActivity.getOverlayView(Editor3DActivity.this).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onReset() {
                    Editor3DActivity.refreshMenu(Editor3DActivity.this);
                    Editor3DActivity.resetPaste(Editor3DActivity.this);
                }
            });
            // Both overlays start inactive, so no selection or paste handles show until a mode
            // turns them on.
            this.pasteOverlay.setActive(false);
        }
        this.setupColorPanel();
        this.setupSizePanel();
        this.hideHintView();
        this.setupOverlayView();
        this.initMirrorButtons();
        if (this.undoButton != null) {
            this.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editor3DActivity.undo(Editor3DActivity.this);
                }
            });

        }
        if (this.redoButton != null) {
            this.redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editor3DActivity.updateSideState(Editor3DActivity.this);
                    Editor3DActivity.refreshToolState(Editor3DActivity.this);
                    Editor3DActivity.refreshOverlays(Editor3DActivity.this);
                }
            });

        }
        this.bottomPanelView = this.findViewById(ResourceIds.bottom_panel);
        View tutorialButton = this.findViewById(ResourceIds.tutorial_button);
        if (tutorialButton != null) {
            tutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editor3DActivity.redrawSkin(Editor3DActivity.this);
                }
            });
        }
        View helpButton = this.findViewById(ResourceIds.help_button);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editor3DActivity.refreshPreview2(Editor3DActivity.this);
                }
            });
        }
        this.anchorView = this.findViewById(ResourceIds.anchor_view);
        if (this.anchorView != null) {
            this.anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editor3DActivity.updateSelectionState(Editor3DActivity.this, !Editor3DActivity.isEditing(Editor3DActivity.this));
                }
            });
        }
        this.pushSymmetryToSession();
        this.updateSelectedState();
        if (this.drawingView != null) {
            this.drawingView.setSupportAlpha(this.hasOuterLayer);
            this.drawingView.setImageType(this.imageType);
            this.drawingView.setIosStyleFullViewMask(true);
            this.drawingView.setColor(this.colorRed);
            this.drawingView.setTempColor(this.colorRed);
            this.drawingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    // Mode 9 sends every touch to the selection handler. Modes 2 and 6 return
                    // false so the event goes on to views below instead of drawing.
                    if (Editor3DActivity.getMode(Editor3DActivity.this) == 9) {
                        return Editor3DActivity.forwardSelectionTouch(Editor3DActivity.this, event);
                    }
                    if (Editor3DActivity.getMode(Editor3DActivity.this) == 2
                            || Editor3DActivity.getMode(Editor3DActivity.this) == 6) {
                        return false;
                    }
                    // A second pointer (action 5 is ACTION_POINTER_DOWN) cancels the single-finger
                    // state and consumes the event, so a pinch never draws.
                    if (event.getPointerCount() > 1 || action == 5) {
                        Editor3DActivity.clearSelectionState(Editor3DActivity.this);
                        return true;
                    }
                    if (action == 0) {
                        Editor3DActivity.setTouchTracking(Editor3DActivity.this, true);
                        Editor3DActivity.setTouchHeld(Editor3DActivity.this, false);
                        Editor3DActivity.setTouchStartX(Editor3DActivity.this, event.getX());
                        Editor3DActivity.setTouchStartY(Editor3DActivity.this, event.getY());
                        // Raw screen coordinates are stored in these two slots at ACTION_DOWN.
                        // ACTION_MOVE reads them back as the origin for the slop test, so both
                        // sides must keep using raw coordinates.
                        Editor3DActivity.setPinchScale2(Editor3DActivity.this, event.getRawX());
                        Editor3DActivity.setRotationDeg(Editor3DActivity.this, event.getRawY());
                        Editor3DActivity.refreshSelection(Editor3DActivity.this);
                        return true;
                    }
                    if (action == 2) {
                        if (Editor3DActivity.isInteracting(Editor3DActivity.this)) {
                            float moveX = event.getRawX() - Editor3DActivity.getPinchScale2(Editor3DActivity.this);
                            float moveY = event.getRawY() - Editor3DActivity.getRotationDeg(Editor3DActivity.this);
                            // The drag threshold falls back to 24 px when no positive tap slop is
                            // set. Squared distances are compared to avoid a square root: a move
                            // of 15 and 20 px gives 225 + 400 = 625, which is at least 24 * 24 =
                            // 576, so it counts as a stroke.
                            float slop = Editor3DActivity.getTapSlop(Editor3DActivity.this) > 0.0F ? Editor3DActivity.getTapSlop(Editor3DActivity.this) : 24.0F;
                            if (moveX * moveX + moveY * moveY >= slop * slop) {
                                // If handleTouch rejects the first move past the slop, tracking
                                // ends and the rest of the gesture is consumed without drawing.
                                if (!Editor3DActivity.handleTouch(Editor3DActivity.this, event)) {
                                    Editor3DActivity.setTouchTracking(Editor3DActivity.this, false);
                                    return true;
                                }
                                Editor3DActivity.getDrawingView(Editor3DActivity.this).onTouchEvent(event);
                            }
                            return true;
                        }
                        if (Editor3DActivity.isDropperEnabled(Editor3DActivity.this)) {
                            Editor3DActivity.getDrawingView(Editor3DActivity.this).onTouchEvent(event);
                        }
                        return true;
                    }
                    // Only ACTION_UP (1) commits a stroke through handleTouch and endGesture.
                    // ACTION_CANCEL (3) just refreshes the canvas views, so a cancelled gesture
                    // leaves nothing committed.
                    if (action == 1 || action == 3) {
                        if (Editor3DActivity.isInteracting(Editor3DActivity.this)) {
                            boolean endByUp = action == 1;
                            Editor3DActivity.setTouchTracking(Editor3DActivity.this, false);
                            if (endByUp) {
                                if (Editor3DActivity.handleTouch(Editor3DActivity.this, event)) {
                                    // A copy is sent so the view cannot alter or recycle the
                                    // framework's event. The copy is recycled right after, so
                                    // nothing may keep it.
                                    MotionEvent finishEvent = MotionEvent.obtain(event);
                                    Editor3DActivity.getDrawingView(Editor3DActivity.this).onTouchEvent(finishEvent);
                                    finishEvent.recycle();
                                    Editor3DActivity.endGesture(Editor3DActivity.this);
                                    Editor3DActivity.refreshAfterTouch(Editor3DActivity.this);
                                }
                            } else {
                                Editor3DActivity.refreshCanvasViews(Editor3DActivity.this);
                            }
                            Editor3DActivity.setTouchHeld(Editor3DActivity.this, false);
                            return true;
                        }
                        if (Editor3DActivity.isDropperEnabled(Editor3DActivity.this)) {
                            Editor3DActivity.setTouchHeld(Editor3DActivity.this, false);
                            // A cancel in dropper mode clears the selection state and skips
                            // endGesture, so no pick is committed.
                            if (action == 3) {
                                Editor3DActivity.clearSelectionState(Editor3DActivity.this);
                                return true;
                            }
                            Editor3DActivity.getDrawingView(Editor3DActivity.this).onTouchEvent(event);
                            Editor3DActivity.endGesture(Editor3DActivity.this);
                            Editor3DActivity.refreshAfterTouch(Editor3DActivity.this);
                        }
                        return true;
                    }
                    return true;
                }
            });
        }
        // The cube state is applied only after every view above is found, since it may touch any
        // of them.
        this.applyCubeState(true);
        this.refreshState();
        this.infoText = (TextView) this.findViewById(ResourceIds.info_text);
        this.startAnimationLoop();
        this.updateSkinInfo();
    }

    private void applyTranslation() {
        // In the busy state the checkerboard layout moves by the pan plus the Y offset, and the
        // paste overlays are placed again. The GL view itself stays untranslated because the
        // renderer applies the pan.
        if (this.busy) {
            if (this.checkerboardLayout != null) {
                this.checkerboardLayout.setTranslationX(this.panX);
                this.checkerboardLayout.setTranslationY(this.getYOffset() + this.panY);
            }
            if (this.selectionMode == Editor3DActivity.SelectionMode.PASTE) {
                this.updateSpotlight();
                this.positionPasteToolbar();
                this.positionPasteOverlay();
            }
            if (this.renderer != null) {
                this.renderer.setPan(this.panX, this.panY);
            }
            if (this.glView != null) {
                this.glView.setTranslationX(0.0F);
                this.glView.setTranslationY(0.0F);
            }
            return;
        }
        // Outside the busy state only the renderer pans, and a frame is requested so the change
        // shows at once.
        if (this.renderer != null) {
            this.renderer.setPan(this.panX, this.panY);
            if (this.glView != null) {
                this.glView.setTranslationX(0.0F);
                this.glView.setTranslationY(0.0F);
                this.glView.requestRender();
            }
        }
    }

    private void collapsePreviewPanel() {
        // Only tablets in mode2 0 or 1 collapse the panel, and a visible divider keeps it open.
        if (Application.isTablet(this.context)) {
            if (this.mode2 == 0) {
                // fall through
            } else if (this.mode2 != 1) {
                return;
            }
            if (this.dividerView != null && this.dividerView.getVisibility() == View.VISIBLE) {
                return;
            }
            this.hasSelection = false;
            this.showPreviewPanel(false);
        }
    }

    private void hideSecondaryPanel() {
        if (this.dialogRoot == null) {
            return;
        }
        this.dialogRoot.setVisibility(View.GONE);
        // The toolbar moves back once the secondary panel is hidden.
        this.moveToolbar(false);
    }

    /**
     * Decides whether canvas touches edit a selection or place a paste. PASTE also makes the pan
     * logic place the paste views again.
     */
    private enum SelectionMode {
        SELECTION,
        PASTE
    }

    private interface ResultListener {
        void onResult(ColorPaletteFragment fragment);
    }
}
