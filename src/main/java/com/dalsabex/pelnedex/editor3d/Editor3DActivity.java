package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.editor.ClipboardItem;
import app.editor.ClipboardStore;
import app.editor.ColorPaletteFragment;
import app.editor.EditorSatisfactionFlow;
import app.editor.RingView;
import app.paint.Quaternion;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.pelnedex.colorpicker.ArrowTooltip;
import app.pelnedex.colorpicker.ColorPickerDialog;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.DebugLog;
import app.util.Dialogs;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.StyleResources;
import com.dalsabex.pelnedex.ViewIds;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.ZoomableRelativeLayout;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import skin.wardrobe.WardrobeDatabase;

/**
 * Full-screen 3D skin editor activity. It holds the painting, selection, clipboard and paste
 * state, and it wires up the toolbar, fill mode, colour and transform panels. The static helpers
 * below give other classes in this package access to its private state.
 *
 * Editor for a skin bitmap shown on a 3D model. saveSkin writes changes back to skinPath and
 * updates the wardrobe entry named by imageTitle.
 *
 * Activity for the 3D skin editor. It holds the view, gesture and tool state, and exposes
 * package-level static accessors so code outside the class body can reach its private members.
 *
 * The 3D skin editor screen: a 3D (OpenGL) preview of the skin together with an
 * editing canvas ({@link DrawingView}) for the skin part being edited.
 *
 * 3D skin editor screen. Touch input is routed by mode2, and the static helpers give other classes
 * in the package access to private state.
 */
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
    private CubeView cubeView;
	private View bottomBar3;
	private Bitmap originalBitmap;
	private View bottomPanelView;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private TextView hintText;
    private EditorTutorial editSession;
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
	private TextureEditor skinCanvas;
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
	private int colorRed = Color.BLACK;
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
	private Animator.AnimatorListener panelAnimatorListener;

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

	private void pasteFromClipboard(ClipboardItem item, int index) {
		if (item == null) {
			return;
		}
		this.capture.setSelectedIndex(index);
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
		if (item.sourceSkinSizeWidth > 0 && item.sourceSkinSizeWidth != width) {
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
        this.mainViewGL = this.glView;
        // Media-overlay Z order places this surface above other surface views but below the
        // window's normal views, so the overlays can draw over it.
        this.glView.setZOrderOnTop(false);
        this.glView.setZOrderMediaOverlay(true);
        // Create renderer
        this.renderer = new SkinRenderer(this.context);
        this.skinRenderer = this.renderer;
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
        this.renderer.setLayerDebugOverlay(this.hasOuterLayer);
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
            this.zoomLayout.multiTouch = false;
            if (resetView) {
                this.zoomLayout.reset();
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
        this.faceSelector = this.cubeView = new CubeView(this.context);
        bodyModelVg.addView(this.cubeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.cubeView.setFaceTapListener(new CubeView.FaceTapListener() {
            @Override
            public void onFaceTap(CubeFaces.CubeFace tappedFace) {
                Editor3DActivity.applyTool(Editor3DActivity.this, tappedFace);
            }
        });
        this.cubeView.setOrbitDragListener(new CubeView.OrbitDragListener() {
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
        this.drawingFrame = this.faceEditorContainer = this.faceView = this.findViewById(ResourceIds.face_view);
        this.zoomLayout = (ZoomableRelativeLayout) this.findViewById(ResourceIds.zoom_layout);
        this.canvasContainer = this.checkerboardLayout = (RelativeLayout) this.findViewById(ResourceIds.checkerboard_layout);
        this.editorArea = this.findViewById(ViewIds.editor_3d_root);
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
        this.clipboard = this.savedSelections = this.capture;
        this.capture.ensureLoaded();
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
            this.pasteOverlay.setListener(new Editor3DPasteOverlayView.PasteOverlayListener() {
                @Override
                public void onCommit(Bitmap pasteBitmap, Rect pasteRect) {
                    Editor3DActivity.onPasteCommitted(Editor3DActivity.this, pasteBitmap, pasteRect);
                }

                @Override
                public void onRelease() {
                    Editor3DActivity.setTouchDown(Editor3DActivity.this, false);
                    // A release commits only while in paste mode with an active overlay. Otherwise
                    // it just clears the touch-down flag.
                    if (Editor3DActivity.getSelectionMode(Editor3DActivity.this) == SelectionMode.PASTE
                            && Editor3DActivity.getPasteOverlayView(Editor3DActivity.this) != null
                            && Editor3DActivity.getPasteOverlayView(Editor3DActivity.this).isActive()) {
                        Editor3DActivity.commitPasteLayer(Editor3DActivity.this);
                        Editor3DActivity.resetPaste(Editor3DActivity.this);
                        Editor3DActivity.refreshMenu(Editor3DActivity.this);
                    }
                }

                @Override
                public void onPress() {
                    Editor3DActivity.setTouchDown(Editor3DActivity.this, true);
                    if (Editor3DActivity.getToolPanel(Editor3DActivity.this) != null) {
                        Editor3DActivity.getToolPanel(Editor3DActivity.this).setVisibility(View.INVISIBLE);
                    }
                    if (Editor3DActivity.getOverlayView(Editor3DActivity.this) != null) {
                        Editor3DActivity.getOverlayView(Editor3DActivity.this).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onChanged() {
                    Editor3DActivity.refreshMenu(Editor3DActivity.this);
                    Editor3DActivity.resetPaste(Editor3DActivity.this);
                }
            });
            // Both overlays start inactive, so no selection or paste handles show until a mode
            // turns them on.
            this.pasteOverlay.setActive(false);
        }
        this.dialogRoot = this.colorPanel = this.findViewById(ResourceIds.bottom_panel);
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
                    Editor3DActivity.this.redoEdit();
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
                    if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
                        Editor3DActivity.clearSelectionState(Editor3DActivity.this);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        Editor3DActivity.setTouchTracking(Editor3DActivity.this, true);
                        Editor3DActivity.setTouchHeld(Editor3DActivity.this, false);
                        Editor3DActivity.setTouchStartX(Editor3DActivity.this, event.getX());
                        Editor3DActivity.setTouchStartY(Editor3DActivity.this, event.getY());
                        // Raw screen coordinates are stored in these two slots at ACTION_DOWN.
                        // ACTION_MOVE reads them back as the origin for the slop test, so both
                        // sides must keep using raw coordinates.
                        Editor3DActivity.setDownRawX(Editor3DActivity.this, event.getRawX());
                        Editor3DActivity.setDownRawY(Editor3DActivity.this, event.getRawY());
                        Editor3DActivity.refreshSelection(Editor3DActivity.this);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        if (Editor3DActivity.isTouchTracking(Editor3DActivity.this)) {
                            float moveX = event.getRawX() - Editor3DActivity.getDownRawX(Editor3DActivity.this);
                            float moveY = event.getRawY() - Editor3DActivity.getDownRawY(Editor3DActivity.this);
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
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (Editor3DActivity.isTouchTracking(Editor3DActivity.this)) {
                            boolean endByUp = action == MotionEvent.ACTION_UP;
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
                            if (action == MotionEvent.ACTION_CANCEL) {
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
    private int[] basePixels;
    private int previousTool;
    private ScaleGestureDetector modelScaleDetector;
    private float lastScale;
    private int previousMode;
    private ArrayList tabViews;
    private Bitmap skinImage;
    private Dialog infoDialog;
    private View toolbarView;
    private float gestureStartX;
    private boolean restorePending;
    private float gestureStartY;
    private CubeView faceSelector;
    private boolean panning;
    private View paintPanel;
    private Bitmap previewBitmap;
    private View messageBar;
    private Button connectedButton;
    private TextView messageText;
    private View toolPanel;
    private Dialog settingsDialog;
    private TooltipPopup toolPopup;
    private boolean zoomLocked;
    private View colorPanel;
    private ScaleGestureDetector panelScaleDetector;
    private LinearLayout toolBar;
    private ViewPropertyAnimator statusAnimator;
    private boolean settingsChanged;
    private int partSize;
    private View toolsView;
    private boolean previewing;
    private boolean capturing;
    private View overlayView;
    private FrameLayout bottomBar;
    private int selectedPart;
    private View drawingContainer;
    private String skinId;
    private View topBar;
    private View drawingFrame;
    private String skinTitle;
    private RelativeLayout canvasLayout;
    private String modelType;
    private float panelScale;
    private boolean menuEnabled;
    private String restorePath;
    private ViewGroup fullscreenContainer;
    private ViewGroup bottomContainer;
    private ImageButton secondaryButton;
    private Dialog menuDialog;
    private boolean touchMoved;
    private TextureEditor document;
    private boolean rotating;
    private EditorViewModel editorState;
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
    private int brushColor = Color.BLACK;
    private int paintMode = 0;
    private int brushSize = 1;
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
    /**
     * A tool tab selects its palette page (the tabs are in the order initTabs added them) and the
     * tool its tag names, as onColorChosen and resetToolState switch them; a tab without a tool
     * number only shows its page.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View tab) {
            for (Object view : tabViews) {
                ((View) view).setSelected(view == tab);
            }
            int index = tabViews.indexOf(tab);
            selectPage(index);
            try {
                switchPageAndTool(index, Integer.parseInt(String.valueOf(tab.getTag())), false, false);
            } catch (NumberFormatException e) {
                // no tool number
            }
        }
    };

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
                page.applyExternalColor(brushColor);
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
        return activity.getPasteBoundsOnScreen(rect);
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
        scaleDetector = modelScaleDetector;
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
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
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
            setSelectedColor(Color.BLACK);
        }
    }

    private void hideMessage() {
        View view = messageBar;
        // 0 is VISIBLE, so a hidden or gone bar is left untouched.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideMessageTask);
            messageBar.animate().cancel();
            messageBar.animate().alpha(0.0F).setDuration(150L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The field is read again when the fade ends. Alpha goes back to 1 once the
                    // bar is GONE.
                    if (Editor3DActivity.getMessageBar(Editor3DActivity.this) != null) {
                        Editor3DActivity.getMessageBar(Editor3DActivity.this).setVisibility(View.GONE);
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
            CubeView selector = faceSelector;
            CubeFaces.CubeFace face;
            if (selector != null) {
                face = selector.getSelectedFace();
            } else {
                face = null;
            }
            // With no selector or no selected face, the front face is captured.
            if (face == null) {
                face = CubeFaces.CubeFace.FRONT;
            }
            started = true;
            // Set before renderFace, so any second call made in the meantime returns false at the
            // guard above.
            capturing = rotating = true;
            showStatus(describeView(face));
            renderer.selectFaceAndNotify(face.viewerFace, new ResultCallback(this, face));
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
            messageBar.setVisibility(View.VISIBLE);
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
        toolTabs = tabViews = new ArrayList<>();
        for (int tabId : getTabIds()) {
            View view = (RelativeLayout) findViewById(tabId);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(tabClickListener);
            items.add(FragmentPagerItem.of(null, ColorPaletteFragment.class));
            tabViews.add(view);
            if (tabId == ResourceIds.defaultTab) {
                view.setSelected(true);
            }
        }
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), items);
        (viewPager = (DeactivatableViewPager) findViewById(ResourceIds.viewPager)).setAdapter(adapter);
        pager = viewPager;
        // Keeps one live fragment per tab, so switching tabs never destroys a palette page.
        viewPager.setOffscreenPageLimit(getTabIds().length);
        // Swiping between pages is turned off; pages change only through the tab views.
        viewPager.setEnabled(false);
        viewPager.setCurrentItem(0, false);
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
                Bitmap scaled = ClipboardStore.scaleBitmap(bitmap, scale);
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
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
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

    private final Runnable hideStatusTask = new Runnable() {
        @Override
        public void run() {
            if (statusText != null) {
                statusAnimator = statusText.animate().alpha(0.0F).setDuration(200L);
            }
        }
    };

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
            statusText.setVisibility(View.VISIBLE);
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
                Toast.makeText(Editor3DActivity.getContext(Editor3DActivity.this), "Save failed", Toast.LENGTH_SHORT).show();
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
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    } else {
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    }
                    if (!fullscreen) {
                        // 80 is Gravity.BOTTOM: in the bottom container the panel hugs the bottom
                        // at its own height.
                        params.gravity = Gravity.BOTTOM;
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
        TooltipPopup popup = toolPopup;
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
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View content = LayoutInflater.from(context).inflate(LayoutResources.menuLayout, layout, false);
            content.setBackgroundResource(DrawableResources.bottomSheetBackground);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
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
                positionDialog(dialog, findViewById(ResourceIds.menuAnchor));
            } else {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setLayout(-1, -1);
                WindowManager.LayoutParams attributes = window.getAttributes();
                // 81 is bottom plus horizontal centre. The window fills the screen with no dim
                // (flag 2 is FLAG_DIM_BEHIND), so the outer frame catches outside taps.
                attributes.gravity = 81;
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.y = 0;
                attributes.horizontalMargin = 0.0F;
                attributes.dimAmount = 0.0F;
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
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
    private int activeToolIndex;
    private Dialog activeDialog;
    private ClipboardStore savedSelections;
    private SkinGLSurfaceView mainViewGL;
    private TextView titleText;
    private SkinRenderer skinRenderer;
    private boolean faceZoomed;
    private boolean faceFitted;
    private View layerPanel;
    private float previewRotationX;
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
    private int flatUvWidth;
    private int flatUvHeight;
    private View adjustButton;
    private boolean faceEditorOpen;
    private boolean faceEditorOpening;
    private SeekBar brushSizeBar;
    private int selectedColor;
    private String skinFilePath;
    private TextView fillToleranceLabel;
    private View editor3DContainer;
    private Bitmap canvasSnapshot;
    private View faceEditorContainer;
    private boolean pasteMoved;
    private String currentFaceName;
    private float touchStartX;
    private String modelName;
    private boolean overlayVisible;
    private ArrowTooltip tooltip;
    private boolean isNewSkin;
    private boolean saveOnExit;
    private boolean hdSkin;
    private ImageButton viewSettingsButton;
    private HashMap partUvMap;
    private boolean skinNeedsSync;
    private final GridDrawable gridDrawable = new GridDrawable();
    private boolean gridVisible;
    private boolean symmetryEnabled;
    private SkinRegionMap.SkinRegion currentTarget;
    private boolean colorPickerOpen;
    private boolean autoRotate;
    private final Runnable deferredUpdate = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.accessRunDeferredUpdate(Editor3DActivity.this);
        }
    };
    private int viewMode = 0;
    private int toolMode = 0;
    private FaceMode fillScope = FaceMode.FACE;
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
    private float touchSlop;
    private int modelIndex;
    private Animator.AnimatorListener fadeListener;

    private enum OverlayMode {
        SELECTION,
        PASTE
    }

    static EditRecord.BrushMode accessCurrentSource(Editor3DActivity activity) {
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
    private void commitCanvas(EditRecord.BrushMode source) {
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
            this.cachedBitmap = this.canvasSnapshot = canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
            EditRecord.EditType kind = source == EditRecord.BrushMode.PASTE
                    ? EditRecord.EditType.PASTE
                    : EditRecord.EditType.STROKE;
            editorController.commitPending();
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
            HashMap map = BitmapUtils.getPartRects(modelName);
            this.uvRegions = this.partUvMap = new HashMap<>();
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
            String[] partNames = SkinRegionMap.PART_NAMES;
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
            if (editorController.isStroking()) {
                skinBitmap = editorController.getBitmap();
            }
            Bitmap bitmap;
            if (editorController.getBitmap() != null) {
                bitmap = editorController.getBitmap();
            } else {
                bitmap = skinBitmap;
            }
            if (bitmap != null) {
                String path = skinFilePath;
                if (path != null) {
                    BitmapUtils.saveToPath(bitmap, path);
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
                    int insetOffset = insets != null ? insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top : 0;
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
                        attributes.gravity = Gravity.CENTER;
                        attributes.y = -(insetOffset / 2);
                        attributes.dimAmount = 0.88F;
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Blur behind (flag 4) is added only on API 31+ when the window manager
                        // reports cross-window blur enabled; otherwise the dialog only dims.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getWindowManager().isCrossWindowBlurEnabled()) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            attributes.setBlurBehindRadius(BitmapUtils.dpToPx(32));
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
                        renderer.loadParts(model, skinFilePath, bitmap);
                    } else {
                        renderer.loadOverlayPart(partName, model, skinFilePath);
                    }
                    renderer.setPartVisibility(overlayVisible, true);
                    renderer.setInputEnabled(overlayVisible);
                    renderer.setFixedView(true);
                    renderer.setSkinIndex(previewModelIndex);
                    // A single part is shown smaller than the whole skin.
                    float zoomFactor = isFullSkin ? 0.88F : 0.45F;
                    renderer.setZoom(SkinRenderer.scaleForIndex(previewModelIndex) * zoomFactor);
                    renderer.setYOffset(0.48F);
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
                            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                                Editor3DActivity.accessSetPreviewScaling(Editor3DActivity.this, false);
                            }
                            return Editor3DActivity.accessIsPreviewScaling(Editor3DActivity.this) || event.getPointerCount() > 1;
                        }
                    });
                    container.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
        float[] faceRect = requestFaceCoordinates(getEditingPartName(), currentFaceName);
        // Zoom out first when the face would not fit the available height.
        if (faceRect != null && height > 0 && faceRect[3] - faceRect[1] > height * 0.98F && skinRenderer != null) {
            setFaceZoom(SkinRenderer.scaleForIndex(modelIndex));
            float[] refitRect = requestFaceCoordinates(getEditingPartName(), currentFaceName);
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
     * Shows the view settings tooltip once, guarded by a preference flag. It only runs while the
     * outer layer is selected and the button is visible and attached.
     */
    private void maybeShowViewSettingsTooltip() {
        if (!isFinishing() && !getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE)
                .getBoolean("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN", false) && outerLayerSelected
                && EditorTutorial.hasSeenOnboarding(this)) {
            View button = viewSettingsButton;
            if (button != null && button.getVisibility() == View.VISIBLE && viewSettingsButton.isAttachedToWindow()) {
                releaseLoadingTask();
                ArrowTooltip tooltip = ArrowTooltip.showBelow(viewSettingsButton, StringResources.tooltip_view_settings,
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
                                && !Editor3DActivity.this.getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE)
                                .getBoolean("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN", false)
                                && Editor3DActivity.getViewSettingsButton(Editor3DActivity.this) != null
                                && Editor3DActivity.getViewSettingsButton(Editor3DActivity.this).getVisibility() == View.VISIBLE
                                && Editor3DActivity.getViewSettingsButton(Editor3DActivity.this).isAttachedToWindow()) {
                            Editor3DActivity.updateSideState(Editor3DActivity.this);
                            ArrowTooltip tooltip = ArrowTooltip.showBelow(
                                    Editor3DActivity.getViewSettingsButton(Editor3DActivity.this),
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

    static boolean accessIsModified(Editor3DActivity activity) {
        return activity.modified;
    }

    static void accessSetCurrentTarget(Editor3DActivity activity, SkinRegionMap.SkinRegion target) {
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
    private void openFaceEditor(CubeFaces.CubeFace face) {
        if (skinBitmap != null && drawingView != null && faceEditorContainer != null) {
            if (skinNeedsSync) {
                if (editorController.isStroking()) {
                    commitHistory();
                }
                skinBitmap = editorController.getBitmap();
                skinNeedsSync = false;
            }
            // A null face opens the front face.
            String viewerFace = face != null ? face.viewerFace : "FRONT";
            if (!applySkin(getEditingPartName(), viewerFace)) {
                Toast.makeText(context, "Cannot open 2D face", Toast.LENGTH_SHORT).show();
                // Clearing the opening flag on every failure path lets a later guide-cube hit open
                // the editor again.
                faceEditorOpening = false;
                return;
            }
            faceEditorOpen = true;
            faceEditorOpening = false;
            updateTitle();
            setFaceLabel(describeView(face));
            Bitmap bitmap = editorController.getBitmap() != null ? editorController.getBitmap() : skinBitmap;
            faceEditorContainer.animate().cancel();
            // The container is made visible at alpha 0, and the show task is posted so it runs
            // after layout with the chosen bitmap.
            faceEditorContainer.setAlpha(0.0F);
            faceEditorContainer.setVisibility(View.VISIBLE);
            faceEditorContainer.post(new BitmapLoadRunnable(this, bitmap));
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
            String[] sectionNames = SkinRegionMap.FACE_NAMES;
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
        int[] rect = getUvRegion(partName, faceName, secondLayer);
        if (rect != null && rect.length >= 4) {
            flatUvLeft = uvX = offsetX = rect[0];
            flatUvTop = uvY = offsetY = rect[1];
            flatUvWidth = uvWidth = pasteWidth = rect[2];
            flatUvHeight = uvHeight = pasteHeight = rect[3];
            return true;
        }
        DebugLog.logWarning(DebugLog.callerTag(),
                new StringBuilder().append("Flat UV missing ").append(partName).append("_").append(faceName)
                .append(secondLayer ? "_2ND" : "").toString());
        return false;
    }

    /**
     * Hits are ignored while the face editor is opening. If it is already open, it is closed and
     * faceFitted cleared so the next open fits again.
     */
    private void onGuideCubeFaceHit(CubeFaces.CubeFace face) {
        if (skinRenderer != null && face != null && !faceEditorOpening) {
            DebugLog.logDebug(DebugLog.callerTag(), "GuideCube hit face=" + face.name() + " \u2192 snap viewerFace=" + face.viewerFace);
            setFaceLabel(describeView(face));
            skinRenderer.setFace(face.viewerFace);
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
        ThumbnailAdapter adapter = new ThumbnailAdapter(capture);
        adapter.refresh();
        if (countText != null) {
            countText.setText(ClipboardStore.formatCountOfLimit(capture.size()));
        }
        ThumbnailAdapter.ThumbnailListener listener = new ThumbnailAdapter.ThumbnailListener() {
            @Override
            public void onItemClicked(ClipboardItem selection, int position) {
                // The panel closes before the selection is applied.
                onClose.run();
                Editor3DActivity.callSelectPanelItem(Editor3DActivity.this, selection, position);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                Editor3DActivity.callBindActionButton(Editor3DActivity.this, adapter, countText, selectButton,
                        cancelButton, actionBar, deleteButton, deleteIcon, deleteLabel, count);
            }
        };
        adapter.setThumbnailListener(listener);
        if (list != null) {
            list.setLayoutManager(new GridLayoutManager(this.context, 3));
            list.setAdapter(adapter);
        }
        if (selectButton != null) {
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    adapter.setSelectionMode(true);
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    adapter.setSelectionMode(false);
                }
            });
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Deletion works only in select mode with at least one item chosen. The panel
                    // closes once the store becomes empty.
                    if (adapter.isSelectionMode()) {
                        Set selected = adapter.getSelectedKeys();
                        if (!selected.isEmpty()) {
                            Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).removeItems(selected);
                            adapter.refresh();
                            adapter.setSelectionMode(false);
                            Editor3DActivity.this.refreshSavedSelections();
                            if (Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).isEmpty()) {
                                onClose.run();
                                return;
                            }
                            TextView label = countText;
                            if (label != null) {
                                label.setText(ClipboardStore.formatCountOfLimit(Editor3DActivity.accessGetSavedSelections(Editor3DActivity.this).size()));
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
        updateSelectionInfo(adapter, countText, selectButton, cancelButton, actionBar, deleteButton, deleteIcon, deleteLabel, 0);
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
                view.invalidate();
            }
            View layout = checkerboardLayout;
            if (layout != null) {
                layout.setTranslationX(0.0F);
                checkerboardLayout.setTranslationY(0.0F);
            }
            View editorContainer = faceEditorContainer;
            if (editorContainer != null) {
                // Visibility 8 is GONE. The mask bitmap is also released from the image view.
                editorContainer.setVisibility(View.GONE);
            }
            ImageView image = maskImage;
            if (image != null) {
                image.setVisibility(View.GONE);
                maskImage.setImageBitmap(null);
            }
            View container3D = editor3DContainer;
            if (container3D != null) {
                container3D.setVisibility(View.VISIBLE);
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

    private int[] pixels;
    private float zoomLevel;
    private View hintView;
    private String pasteSource;
    private Button faceButton;
    private Button replaceButton;
    private View fillTolerancePanel;
    private SeekBar fillToleranceSeekBar;
    private Dialog confirmDialog;
    private boolean multiTouch;
    private EditorSession editorSession;
    private boolean panelsLocked;
    private LinearLayout colorPalette;
    private int selectionX;
    private int selectionY;
    private boolean toolLocked;
    private int selectionWidth;
    private int selectionHeight;
    private View previewFrame;
    private Runnable closeTask;
    private Bitmap cachedBitmap;
    private boolean touchPending;
    private boolean drawing;
    private String currentPart;
    private String skinType;
    private boolean slimModel;
    private boolean overlayShown;
    private boolean readOnly;
    private ViewGroup contentContainer;
    private boolean fullSkinMode;
    private ViewGroup overlayContainer;
    private EditorSupport editorSupport;
    private View transformPanel;
    private boolean pendingCommit;
    private TextureEditor editorController;
    private View pastePanel;
    private boolean selectionMoved;
    private boolean selectionDirty;
    private View currentToolbar;
    private View optionsPanel;
    private int colorIndex;
    private boolean previewShown;
    /**
     * The current colour is kept as separate ARGB channels, each in the range 0 to 255.
     */
    private int alpha = Color.alpha(Color.BLACK);
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private FaceMode fillMode = FaceMode.FACE;
    private int selectedTool = 1;
    private int modeIndex = MODE_HAND;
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
    private boolean zooming;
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

    private void setupSizePanel() {
        View panel = findViewById(ResourceIds.colorAdjustPanel);
        // The fields are assigned before the null check, so optionsPanel and adjustPanel are null
        // whenever the layout has no colour adjust panel.
        optionsPanel = adjustPanel = panel;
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
        bindAdjustSlider(ResourceIds.hueSeekBar, ResourceIds.hueLabel, 180);
        bindAdjustSlider(ResourceIds.saturationSeekBar, ResourceIds.saturationLabel, 100);
        bindAdjustSlider(ResourceIds.lightnessSeekBar, ResourceIds.lightnessLabel, 100);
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

    public void refreshState() {
        this.refreshPasteUiState(null);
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
        connectedButton = (Button) findViewById(ResourceIds.fillConnectedButton);
        replaceButton = (Button) findViewById(ResourceIds.fillReplaceButton);
        fillTolerancePanel = findViewById(ResourceIds.fillTolerancePanel);
        fillToleranceSeekBar = (SeekBar) findViewById(ResourceIds.fillToleranceSeekBar);
        fillToleranceLabel = (TextView) findViewById(ResourceIds.fillToleranceLabel);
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
        if (connectedButton != null) {
            connectedButton.setOnClickListener(clickListener);
        }
        if (replaceButton != null) {
            replaceButton.setOnClickListener(clickListener);
        }
        if (fillToleranceSeekBar != null) {
            fillToleranceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek bar progress is scaled to a fraction, so progress 50 becomes 0.5.
                    setFillTolerance(Editor3DActivity.this, progress / 100f);
                    updateToleranceText(Editor3DActivity.this, getFillToleranceLabel(Editor3DActivity.this));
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
        if (!editorController.isStroking()) {
            editorController.beginAction(getBrushMode(), getPaintColor());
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
        getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE).edit().remove("PREF_TEMP_SKIN_RESTORE_PATH")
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
                    int[] srcUv = getUvRegion(partKey, side, slimModel);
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
                editorController.commitPending();
                skinBitmap = editorController.getBitmap();
                pendingCommit = false;
            } else {
                // Falls back to the last known bitmap when the controller has none.
                skinBitmap = editorController.getBitmap() != null ? editorController.getBitmap() : skinBitmap;
            }
            Bitmap bitmap = skinBitmap;
            if (bitmap != null) {
                try {
                    BitmapUtils.saveToPath(bitmap, skinPath);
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

  /**
   * Back closes one layer at a time, in this order: color panel, tool menu, popup, menus, pending
   * paste. Only then does it offer to leave.
   */
  private void handleBack() {
    if (isColorPanelOpen()) {
      closeColorPanel();
      return;
    }
    if (isToolMenuOpen()) {
      closeToolMenu();
      return;
    }
    Dialog popup = popupDialog;
    if (popup != null && popup.isShowing()) {
      popupDialog.dismiss();
      return;
    }
    // While a submenu or the menu dialog is open, back dismisses the menus. Otherwise it cancels a
    // paste or confirms exit.
    if (!isSubmenuOpen()) {
      Dialog dialog = menuDialog;
      if (dialog == null || !dialog.isShowing()) {
        if (selectionMode == SelectionMode.PASTE) {
          cancelPaste();
          return;
        }
        confirmExit();
        return;
      }
    }
    dismissMenus();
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
                    overlay.loadBitmap(mutable, selectionWidth, selectionHeight);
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
    private int selectionIndex;
    private ArrayList pendingItems;
    private Dialog secondaryDialog;
    private View bannerView;
    private TextView bannerText;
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
    private Runnable rotateLockTask;
    private String imageTitle;
    private boolean loaded;
    private float pinchScale;
    private float zoomScale;
    private float canvasZoom = 1.0F;
    private boolean drawEnabled;
    private boolean paused;
    private boolean closed;
    private HashMap fileMeta;
    private boolean alphaEnabled;
    private View panelView;
    private boolean dragStarted;
    private float touchX;
    private float touchY;
    private View bottomBarView;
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
    private float zoom = 1.0F;
    private int zoomPresetIndex;
    private boolean gridEnabled;
    private float rotateAmount;
    private boolean rotateEnabled;
    private boolean checkerboardVisible;
    private boolean animating;
    /**
     * Starts the bottom panel's show: the colour picker goes into the panel once, under
     * "EXTENSION_TOOL", with the brush colour, the layer's alpha, its last page and the panel
     * height; a later show hands it the brush colour. Ends it: the floating controls are laid out
     * against the shown panel.
     */
    private final Animator.AnimatorListener showListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            extensionToolShown = true;
            if (getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL") == null) {
                getSupportFragmentManager().beginTransaction().replace(ResourceIds.bottom_bar,
                        ColorPickerFragment.newInstance(brushColor, colorAlphaEnabled, panelIndex, panelHeight), "EXTENSION_TOOL").commit();
            }
            notifyExtensionTool();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            updateFloatingBarLayout();
        }
    };
    /** Ends the bottom panel's hide: the panel, and the colour picker in it, leave the layout. */
    private final Animator.AnimatorListener hideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            extensionToolShown = false;
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    };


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
        boolean roomForGaps = extraSpace >= requiredExtra;

        // All or nothing: when the extra space is too small, the tool gaps, the footer gap and the
        // separator are all dropped together rather than shrunk.
        if (!roomForGaps) {
            tabletToolGap = 0;
        }
        if (!roomForGaps) {
            tabletFooterGap = 0;
        }

        View tabletToolsSeparator = findViewById(ResourceIds.editor3d_toolbar_separator);
        if (tabletToolsSeparator != null) {
            int sepVisibility = roomForGaps ? View.VISIBLE : View.GONE;
            if (tabletToolsSeparator.getVisibility() != sepVisibility) {
                tabletToolsSeparator.setVisibility(sepVisibility);
            }
        }

        int tagged = 0;
        for (int index = 0; index < toolStack.getChildCount(); index++) {
            View toolChild = toolStack.getChildAt(index);
            Object tag = toolChild.getTag();
            if ("editor3d_toolbar_tool_gap".equals(tag)) {
                ViewGroup.LayoutParams params = toolChild.getLayoutParams();
                if (params != null) {
                    int gapVisibility = tabletToolGap > 0 ? View.VISIBLE : View.GONE;
                    boolean updated = false;
                    if (params.height != tabletToolGap) {
                        params.height = tabletToolGap;
                        updated = true;
                    }
                    if (toolChild.getVisibility() != gapVisibility) {
                        toolChild.setVisibility(gapVisibility);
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
        if (roomForGaps && tagged != 6) {
            DebugLog.logWarning(DebugLog.callerTag(), "tablet toolbar gap count=" + tagged + " expected=6");
        }

        View footer = findViewById(ResourceIds.editor3d_toolbar_footer);
        ViewGroup.LayoutParams footerLp = footer != null ? footer.getLayoutParams() : null;
        if (footerLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLp;
            if (footerParams.topMargin != tabletFooterGap) {
                footerParams.topMargin = tabletFooterGap;
                footer.setLayoutParams(footerParams);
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
            AnalyticsTracker.getInstance().trackEvent("editor_close_3d", null);
        }
        closed = true;
        EditorTutorial session = editSession;
        if (session != null) {
            session.dismissPopup();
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
        EditorSatisfactionFlow.recordEditorExit(this);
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
            // The banner is the message bar that showMessage fills and hideMessage fades out.
            messageBar = bannerView;
            messageText = bannerText;
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideBanner(Editor3DActivity.this);
                }
            });
            // Keeps the banner below the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(bannerView, (insetsView, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                // The top margin is rewritten only when it differs, since setLayoutParams would
                // otherwise relayout on every insets pass.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) insetsView.getLayoutParams();
                if (layoutParams != null) {
                    int topMargin = layoutParams.topMargin;
                    int insetTop = systemInsets.top;
                    if (topMargin != insetTop) {
                        layoutParams.topMargin = insetTop;
                        insetsView.setLayoutParams(layoutParams);
                    }
                }
                return insets;
            });
            ViewCompat.requestApplyInsets(bannerView);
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
            editorController.commitPending();
            skinBitmap = editorController.getBitmap();
        }
        Bitmap bitmap = skinBitmap;
        if (bitmap != null) {
            String path = skinPath;
            if (path != null) {
                try {
                    BitmapUtils.saveToPath(bitmap, path);
                    String title = imageTitle;
                    Map map;
                    boolean updated;
                    if (title != null && title.length() > 0
                            && (map = WardrobeDatabase.getInstance().getWardrobeItem(imageTitle)) != null) {
                        // Updates a copy of the wardrobe entry with the new path and bitmap,
                        // leaving the map returned by getSkin unmodified. TIME is dropped from the
                        // update.
                        HashMap entry = new HashMap<>();
                        entry.putAll(map);
                        entry.put("PATH", skinPath);
                        entry.put("SKIN", skinBitmap);
                        entry.remove("TIME");
                        updated = WardrobeDatabase.getInstance().replaceWardrobeItem(entry);
                    } else {
                        updated = false;
                    }
                    // Once the file write succeeds, the skin counts as saved even if there is no
                    // title or the database update fails; the toast is shown only when the
                    // database row was updated.
                    dirty = false;
                    ViewerFlags.skinUpdated = true;
                    if (updated) {
                        Toast.makeText(this, getString(StringResources.skin_saved), Toast.LENGTH_SHORT).show();
                    }
                    AnalyticsTracker.getInstance().trackEvent("skin_saved_3d", null);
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
                Quaternion current = currentRenderer.getCurrentRotation();
                // The 40 degree yaw is multiplied on the left, so it turns about the vertical axis
                // on top of the current orientation. Normalizing keeps the quaternion at unit
                // length as turns accumulate.
                Quaternion target = Quaternion.fromAxisAngle(0.0F, 1.0F, 0.0F, (float) Math.toRadians(40.0))
                        .multiply(current).normalize();
                setInteractionLocked(true);
                renderer.setAnimate(false);
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        rotateBack(Editor3DActivity.this);
                    }
                };
                renderer.applyRotation(target);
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
        activity.copyCanvasBitmap();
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
        ValueAnimator animator = cameraAnimator;
        animator.setDuration(280L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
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
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean ended;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationCancel and then onAnimationEnd for a cancelled
                // animator; the flag lets only the first of them act.
                if (ended) return;
                ended = true;
                setCameraAnimator(Editor3DActivity.this, null);
                refreshView(Editor3DActivity.this);
                scaleRender(Editor3DActivity.this, targetScale);
                // The callback is skipped once the activity is finishing.
                if (onComplete != null && !isFinishing()) onComplete.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (ended) return;
                ended = true;
                setCameraAnimator(Editor3DActivity.this, null);
                refreshView(Editor3DActivity.this);
                // After a cancel, the target scale and the callback are applied only while
                // isRotating reports true; otherwise the camera stays where it stopped.
                if (onComplete != null && !isFinishing() && isRotating(Editor3DActivity.this)) {
                    scaleRender(Editor3DActivity.this, targetScale);
                    onComplete.run();
                }
            }
        });
        animator.start();
    }
    private static final int[] paletteColors = {-15263977, -13750738, -12237499, -10724260, -9145228, -7631989,
            -6118750, -4605511, -3092272, -1513240, -1};
    private int colorGreen;
    private boolean isDirty;
    private int pasteRotation;
    private Dialog dialog;
    private DeactivatableViewPager pager;
    private ScaleGestureDetector scaleDetector;
    private int offsetX;
    private int mode;
    private SeekBar brightnessSeek;
    private TextView lockLabel;
    private boolean busy2;
    private View bottomBar5;
    private SeekBar brushSlider;
    private boolean getHintView;
    private int activeLayer;
    private boolean skinLoading;
    private TextView fillLabel;
    private boolean colorAlphaEnabled;
    private ViewGroup container;
    private boolean isPanelPending;
    private boolean faceVisible;
    /**
     * Starts as the alpha of the initial brush color.
     */
    private int colorAlpha = Color.alpha(Color.BLACK);
    private int pointerCount = 0;
    private final float[] lastValues = new float[7];
    private boolean hasPendingPaste;
    private float animationProgress;
    private boolean selectionChanged;
    private Animator.AnimatorListener animatorListener;

    /**
     * On tablets the divider panel is checked before the overlay, so it wins when both are
     * visible; phones only check bottomBar5. Visibility 0 is View.VISIBLE, and null means no panel
     * is showing.
     */
    private View getActiveToolPanel() {
        if (Application.isTablet(context)) {
            View divider = dividerView;
            if (divider != null && divider.getVisibility() == View.VISIBLE) {
                return dividerView;
            }
            View overlay = overlayView;
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                return overlayView;
            }
            return null;
        }
        View bottomBar = bottomBar5;
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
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
            containerRef.setVisibility(View.GONE);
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
    private boolean undoEdit() {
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
     * Redo counterpart of undoEdit, in the same order but passing true to
     * applyEditorChange.
     */
    private boolean redoEdit() {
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
        isDirty = true;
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
        if (overlay != null && overlay.getSelection() != null) {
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
    private SkinRegionMap.SkinRegion findPixelTarget(int x, int y) {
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
                    int[] uvs = getUvRegion(partName, faceName, colorAlphaEnabled);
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
                // y = 0 becomes row 7. offsetY is the part's Y offset, matching POS_Y in the
                // saved state.
                int localY = faceName.contentEquals("BOTTOM") ? pasteHeight - 1 - y : y;
                srcX = offsetX + x;
                srcY = offsetY + localY;
            }
            int partIndex = findFaceIndex(partName);
            int faceIndex = findPartIndex(faceName);
            if (partIndex >= 0 && faceIndex >= 0) {
                Bitmap bitmap = editorController.getBitmap();
                // This final bounds check against the editor bitmap turns any hit outside it into
                // null.
                if (bitmap != null && srcX >= 0 && srcY >= 0 && srcX < bitmap.getWidth() && srcY < bitmap.getHeight()) {
                    return new SkinRegionMap.SkinRegion(partName, faceName, colorAlphaEnabled, srcX, srcY, partIndex, faceIndex);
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
            SharedPreferences.Editor editor = getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE).edit();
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
            set.add("POS_Y:" + offsetY);
            set.add("WIDTH:" + Math.max(1, pasteWidth));
            set.add("HEIGHT:" + Math.max(1, pasteHeight));
            editor.putStringSet("PREF_TEMP_SKIN_INFO", set);
            editor.commit();
            DebugLog.logDebug(DebugLog.getTag(), "3D recovery state saved. path=" + skinPath + " part=" + partName + " face=" + face);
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
        outerLayerSelected = slimModel = colorAlphaEnabled = secondLayer;
        this.secondLayer = secondLayer;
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
            skinRenderer.setLayerDebugOverlay(colorAlphaEnabled);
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
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    private void clearViewPrefs() {
        // apply writes to disk asynchronously, but later reads in this process see the removals at
        // once.
        getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE).edit().remove("PREF_EDITOR_3D_SHOW_PIXEL_GRID")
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
                        int srcY = offsetY;
                        int dstY = 0;
                        for (; srcY < offsetY + pasteHeight; srcY++) {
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
    private static final int DEFAULT_BOTTOM_HEIGHT_DP = 252;
    private static final int BRUSH_SIZE_TOOLTIP_DELAY_MS = 400;
    private int state;
    private float downX;
    private ArrayList toolTabs;
    private float downY;
    private Dialog activeDialog2;
    private float lastFocusX;
    private float lastFocusY;
    private Dialog exitDialog;
    private SkinGLSurfaceView dialogView3D;
    private SkinRenderer dialogRenderer;
    private boolean view3DActive;
    private int offsetY;
    private boolean pendingRedraw;
    private boolean dismissing;
    private ImageView overlayImage;
    private TextView brightnessLabel;
    private View overlayFrame;
    private View fieldView;
    private View sliderClose;
    private Runnable scheduledAction;
    private ArrowTooltip brushSizeTooltip;
    private String skinKey;
    private boolean secondLayer;
    private ImageButton saveButton;
    private boolean stopped;
    private int activeIndex;
    private int panelWidth;
    private boolean autoSave = false;
    private int toolColor = Color.BLACK;
    private int toolSize = 1;
    private int selectedTab = -1;
    private float viewScale = 1.0F;
    private float transparencyOpacity;
    private int frameCount;

    private interface ClipboardEntryListener {
        void onEntry(ClipboardItem entry);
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
                if (getOverlayContainer(Editor3DActivity.this) == null ||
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
        if (!mapScreenToCanvas(rawX, rawY, px)) {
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
                if (getSelectionMode(Editor3DActivity.this) != SelectionMode.PASTE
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
        if (!mapScreenToCanvas(rawX, rawY, px)) {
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
            pasteOverlay.setContainerSize(pasteWidth, pasteHeight);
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
            brushSizeTooltip = tooltip;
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
        currentPart = faceName = normalizedName;
        fullSkinMode = fullViewMode = fullMode;
        loadUvMap();
        // Full-skin mode uses the whole part size with zero offset. It fails only when that size
        // is zero in either dimension.
        if (fullSkinMode) {
            Point partSize = computePartSize(currentPart, imageType);
            uvWidth = pasteWidth = partSize.x;
            uvHeight = pasteHeight = partSize.y;
            offsetX = 0;
            offsetY = 0;
            return pasteWidth > 0 && pasteHeight > 0;
        }
        return loadFlatUv(partKey, currentPart, colorAlphaEnabled);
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
        if (toolTabs == null) {
            return 0;
        }
        for (int i = 0; i < toolTabs.size(); i++) {
            View view = (View) toolTabs.get(i);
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

    static ArrayList getToolTabs(Editor3DActivity activity) {
        return activity.toolTabs;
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
            gridDrawable.setGrid(scale, imageOpacity);
            gridDrawable.setFace(fullSkinMode, currentPart, alexSlim ? 1 : 0, gridSize);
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
                previewImage.setImageDrawable(gridDrawable);
                previewImage.setVisibility(View.VISIBLE);
            }
            if (colorAlphaEnabled && !showExportMask) {
                checkerboardLayout.setBackgroundColor(Color.TRANSPARENT);
            } else if (fullSkinMode) {
                checkerboardLayout.setBackgroundColor(Color.TRANSPARENT);
            } else if (brushSize > 0) {
                drawCheckerboard(brushSize);
            } else {
                checkerboardLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            if (previewImage != null) {
                previewImage.setVisibility(View.GONE);
                previewImage.setImageDrawable(null);
            }
            // When brushSize is not positive and no other branch matches, the background is left
            // as it was.
            if (fullSkinMode) {
                checkerboardLayout.setBackgroundColor(Color.TRANSPARENT);
            } else if (colorAlphaEnabled && !showExportMask) {
                checkerboardLayout.setBackgroundColor(Color.TRANSPARENT);
            } else if (brushSize > 0) {
                drawCheckerboard(brushSize);
            }
        }
    }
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
    private int hslSaturation;
    private int hslLightness;
    private ClipboardStore clipboard;
    private View cubeToggleView;
    private boolean gestureActive;
    private ImageButton cubeButton;
    private boolean awaitingSave;
    private boolean dialogShown;
    private View floatingBar;
    private boolean faceViewActive;
    private TextView sizeLabel;
    private boolean dialogPending;
    private View sizePanel;
    private View secondaryToolbar;
    private boolean layoutReady;
    private int sampleCount;
    private float velocity;
    private TextView sizeLabelLandscape;
    private View toolOptionsView;
    private View sizePanelLandscape;
    private TextView sizeLabelPopup;
    private RelativeLayout canvasContainer;
    private boolean outerLayerSelected;
    private ArrowTooltip activeTooltip;
    private boolean secondaryPanelShown;
    private boolean floatingBarExpanded;
    private ImageButton menuButton;
    private RingView colorWheel;
    private Dialog optionsDialog;
    private boolean isLoadingAsync;
    private PaintTool paintTool;
    private float dragStartX;
    private Bitmap hslSourceBitmap;
    private float dragStartY;
    private Quaternion dragStartRotation;
    private int bottomBarHeight;
    private boolean hslWholeSkin;
    private boolean hslChanged;
    private boolean innerPreview = false;
    private boolean cubeEnabled = true;
    /**
     * NaN until updateScrollAnchor has computed an anchor from a selection.
     */
    private float ringAnchorY = Float.NaN;
    private Animator.AnimatorListener fadeInListener;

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
            if (startCapture()) {
                faceEditorOpening = true;
            }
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
        if (view != null && view.getVisibility() == View.VISIBLE) {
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
            if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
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
            if (action == MotionEvent.ACTION_POINTER_DOWN || !hasPendingResult) {
                hasPendingResult = true;
                lastFocusX = midX;
                lastFocusY = midY;
                return;
            }
            if (action == MotionEvent.ACTION_MOVE) {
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
        symmetryEnabled = awaitingSave = enabled;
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
                replaceWorkingBitmap(adjustBitmap(hslSourceBitmap, null, hslHue, hslSaturation, hslLightness));
                return;
            }
            DrawingView view = drawingView;
            if (view != null) {
                Bitmap canvasBitmap = view.getCanvasBitmap();
                if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                    Bitmap bitmap = adjustBitmap(hslSourceBitmap, selectionRect, hslHue, hslSaturation,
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

    static EditorTutorial getEditSession(Editor3DActivity activity) {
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
                overlay.clearBitmap();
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
        if (floatingBar != null && !Application.isTablet(context) && floatingBar.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams layoutParams = floatingBar.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                if (floatingBarExpanded) {
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.NO_GRAVITY;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    params.topMargin = 0;
                } else {
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = toPx(52);
                    params.gravity = Gravity.BOTTOM;
                    int bottomGap = BitmapUtils.dpToPx(8);
                    int sideMargin = BitmapUtils.dpToPx(10);
                    View bar = bottomBar;
                    if (bar != null && bar.getVisibility() == View.VISIBLE) {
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
        baseRotation = dragStartRotation = skinRenderer != null ? skinRenderer.getCurrentRotation() : null;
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
        CubeView cube = cubeView;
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
        paint.setColor(Color.WHITE);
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
        return editorController.getMapColor(layerRegion, outerLayerSelected);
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
                view.setVisibility(View.GONE);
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
            toolbar.setVisibility(View.VISIBLE);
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
    private void updateSelectionInfo(ThumbnailAdapter info, TextView countView, TextView emptyLabel,
            TextView selectedLabel, View selectionControls, View actionButton, ImageView actionIcon,
            TextView actionText, int count) {
        int selected;
        if (info != null && info.isSelectionMode()) {
            selected = 1;
        } else {
            selected = 0;
        }
        if (emptyLabel != null) {
            emptyLabel.setVisibility(selected != 0 ? View.GONE : View.VISIBLE);
        }
        if (selectedLabel != null) {
            selectedLabel.setVisibility(selected != 0 ? View.VISIBLE : View.GONE);
        }
        if (selectionControls != null) {
            selectionControls.setVisibility(selected != 0 ? View.VISIBLE : View.GONE);
        }
        if (countView != null) {
            if (selected != 0 && count > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setBackgroundResource(DrawableResources.bg_badge_selected);
                countView.setTextColor(-8798138);
                countView.setText(getString(StringResources.selection_count_format, Integer.valueOf(count)));
            } else if (selected != 0) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                countView.setBackgroundResource(DrawableResources.bg_badge_default);
                countView.setTextColor(-3092272);
                countView.setText(ClipboardStore.formatCountOfLimit(capture.size()));
            }
        }
        // The action views are only updated when a selection exists and all three views are
        // present. The button stays enabled even when the count is 0.
        if (selected != 0 && actionButton != null && actionText != null && actionIcon != null) {
            if (count > 0) {
                actionButton.setBackgroundResource(DrawableResources.bg_button_active);
                actionButton.setEnabled(true);
                actionIcon.setColorFilter(Color.WHITE);
                actionText.setTextColor(Color.WHITE);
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
        commitCanvas(EditRecord.BrushMode.BLUR);
        blurCanvas();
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

    private int topInset;
    private View altPanel;
    private View toolbar;
    private ArrowTooltip pendingTooltip;
    private TextureEditor controller;
    private boolean colorWheelVisible;

    /** Size of the editing canvas for a face; doubled for HD skins. */
    private Point computePartSize(String part, String style) {
        Point size = new Point();
        // Only the exact style "ALEX" counts as slim; a null style is treated as wide.
        boolean slim = (style != null) && style.contentEquals("ALEX");
        // Example: an ALEX TOP face is 14x8, and 28x16 for an HD skin. A null part falls back to
        // 16x32.
        if (part != null && (part.contentEquals("TOP") || part.contentEquals("BOTTOM"))) {
            size.x = slim ? 14 : 16;
            size.y = 8;
        } else if (part != null && (part.contentEquals("FRONT") || part.contentEquals("BACK"))) {
            size.x = slim ? 14 : 16;
            size.y = 32;
        } else if (part != null) {
            size.x = 8;
            size.y = 32;
        } else {
            size.x = 16;
            size.y = 32;
        }
        if (hdSkin) {
            size.x *= 2;
            size.y *= 2;
        }
        return size;
    }

    /**
     * Re-uploads the edited skin texture onto the GL thread, so the 3D model
     * reflects the canvas/controller edits. Pulls the latest bitmap from the
     * controller at call time.
     */
    private void uploadSkinBitmap() {
        // Nothing to upload until both the renderer and its GL view exist.
        if (skinRenderer == null || glView == null) return;
        // Don't queue another upload while one is still in flight.
        if (pendingRedraw || !isDirty) return;
        // Prefers the controller's working bitmap; falls back to the last known skin bitmap when
        // there is no controller.
        final Bitmap latest = (controller != null) ? controller.getBitmap() : skinBitmap;
        skinBitmap = latest;
        if (skinBitmap == null) {
            // The flag is cleared even with no bitmap, so a null bitmap is not retried on every
            // call.
            isDirty = false;
            return;
        }
        // Cleared before queueing, so edits made while the upload runs set it again and are caught
        // by the re-check on the main thread.
        isDirty = false;
        pendingRedraw = true;
        // The queued lambda uploads this exact bitmap, even if skinBitmap is reassigned before the
        // GL thread runs it.
        final Bitmap snapshot = skinBitmap;
        glView.queueEvent(() -> {
            getSkinRenderer(Editor3DActivity.this).setAllTextures(snapshot);
            // setAllTextures runs on the GL thread; the flag and any follow-up upload are handled
            // back on the main thread.
            getHandler(Editor3DActivity.this).post(() -> {
                setPendingRedraw(Editor3DActivity.this, false);
                // Edits made during the upload trigger one more upload instead of a render of
                // stale texture data.
                if (isDirty) {
                    callUploadSkinBitmap(Editor3DActivity.this);
                    return;
                }
                if (getGlView(Editor3DActivity.this) != null) {
                    getGlView(Editor3DActivity.this).requestRender();
                }
            });
        });
        // Renders right away with the current texture; the render requested after the upload shows
        // the new one.
        glView.requestRender();
    }

    /** Sets the {@link RingView} color from the color at x/y, or forwards x/y when not in that mode. */
    private void updateRingColor(float x, float y) {
        if (colorWheel == null) return;
        // While busy, the ring shows the color under x/y, or transparent when no color is found
        // there.
        if (busy) {
            Integer picked = pickColorAt(x, y);
            if (picked != null) colorWheel.setRingColor(picked);
            else colorWheel.setRingColor(Color.TRANSPARENT);
        } else {
            moveColorPicker(x, y);
        }
    }

    /** Re-applies the underlay dimming to the mask image and the canvas. */
    private void updateDimming() {
        // Dimming is applied only while busy.
        if (!busy) return;
        updateCanvas();
        float a = getPendingOffset();
        // A hidden mask image keeps its alpha; only the visible one follows the offset.
        if (maskImage != null && maskImage.getVisibility() == View.VISIBLE) {
            setFadeAlpha(maskImage, a);
        }
        if (drawingView != null) drawingView.setFullViewUnderlayDim(a);
    }

    /**
     * Bakes the strokes the user drew on the editing canvas into the working skin
     * {@link TextureEditor} bitmap, at the part's region, recording every
     * changed pixel. The {@link DrawingView} is 1&nbsp;canvas-pixel
     * &#8596; 1&nbsp;skin-pixel, so every canvas pixel maps straight back to a skin pixel.
     */
    private void commitCanvas() {
        // With no canvas or no skin bitmap, only the backup is released and nothing is recorded.
        if (drawingView == null || controller.getBitmap() == null) {
            recycleBackup();
            return;
        }
        Bitmap drawn = drawingView.getCanvasBitmap();
        if (drawn == null || drawn.isRecycled()
                || cachedBitmap == null || cachedBitmap.isRecycled()) {
            // The canvas or the reference copy is unusable, so any stroke already open is
            // committed without adding pixels.
            recycleBackup();
            if (controller.isStroking()) controller.commitPending();
            return;
        }
        // Opens an action only when no stroke is open, so pixels from an ongoing stroke join one
        // record.
        if (!controller.isStroking()) controller.beginAction(getBrushMode(), getPaintColor());

        boolean changed = false;
        if (fullSkinMode) {
            // The immutable copy holds the old pixels; the mutable copy receives the drawn part,
            // and the two are compared pixel by pixel.
            Bitmap before = controller.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            Bitmap after = before.copy(Bitmap.Config.ARGB_8888, true);
            int w = 0;
            int h = 0;
            // If copyPartPixels returns false, w and h stay 0 and the loop records nothing.
            if (copyFacePixels(after, drawn)) {
                w = after.getWidth();
                h = after.getHeight();
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int newColor = after.getPixel(x, y);
                    int oldColor = before.getPixel(x, y);
                    if (oldColor != newColor) {
                        controller.replacePixel(x, y, oldColor, newColor);
                        replacePixelColor(x, y, newColor);
                        changed = true;
                    }
                }
            }
            if (!before.isRecycled()) before.recycle();
            if (!after.isRecycled()) after.recycle();
        } else {
            // BOTTOM faces are shown flipped vertically, so canvas rows are mirrored back.
            // Example: h = 8, canvas row 0 maps to part row 7.
            boolean flipY = (currentPart != null) && currentPart.contains("BOTTOM");
            // Only the area covered by both the canvas and its reference copy is compared.
            int w = Math.min(drawn.getWidth(), cachedBitmap.getWidth());
            int h = Math.min(drawn.getHeight(), cachedBitmap.getHeight());
            Bitmap skin = controller.getBitmap();
            for (int cy = 0; cy < h; cy++) {
                for (int cx = 0; cx < w; cx++) {
                    int newColor = drawn.getPixel(cx, cy);
                    // A pixel equal to the reference copy was not drawn on and is left alone.
                    if (newColor == cachedBitmap.getPixel(cx, cy)) continue;
                    int sy = flipY ? (h - 1 - cy) : cy;
                    // offsetX and offsetY are the part's origin in the skin texture.
                    int tx = offsetX + cx;
                    int ty = offsetY + sy;
                    // Pixels that land outside the skin texture are dropped.
                    if (tx < 0 || ty < 0 || tx >= skin.getWidth() || ty >= skin.getHeight()) continue;
                    int oldColor = skin.getPixel(tx, ty);
                    controller.replacePixel(tx, ty, oldColor, newColor);
                    replacePixelColor(tx, ty, newColor);
                    changed = true;
                }
            }
        }
        // The reference copy is released before committing, on every path past the guards.
        recycleBackup();
        boolean recorded = controller.commitPending();
        // When nothing changed and nothing was recorded, the skin is not marked dirty.
        if (!changed && !recorded) return;
        skinBitmap = controller.getBitmap();
        dirty = true;
        // Selected pixels are copied only while both awaitingSave and busy are set.
        if (awaitingSave && busy) copySelectionPixels();
    }

    /**
     * Region of the skin texture behind one drawn part face.
     *
     * @param part  the {@code SKIN_*} part being edited.
     * @param face  the {@code FRONT/BACK/LEFT/RIGHT/TOP/BOTTOM} face being drawn.
     * @param style {@code "ALEX"} for slim arms.
     * @return {x, y, width, height} in skin-texture pixels (doubled for HD skins),
     *         or {@code null} if that face has no region on this part.
     */
    private int[] getSkinRegion(String part, String face, String style) {
        // Both part and face must be non-null; contentEquals is called on them directly.
        boolean slim = style != null && style.contentEquals("ALEX");
        // Slim arms are 3 pixels wide, so slim regions on the right side start one pixel further
        // left.
        int arm = slim ? 3 : 4; // limb front width

        int[] region = null;
        if (face.contentEquals("TOP") || face.contentEquals("BOTTOM")) {
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{arm, 0, 8, 8};
            else if (part.contentEquals("SKIN_ARM_R")) region = new int[]{0, 2, arm, 4};
            else if (part.contentEquals("SKIN_ARM_L")) region = new int[]{12 - (slim ? 1 : 0), 2, arm, 4};
            else if (face.contentEquals("BOTTOM") && part.contentEquals("SKIN_LEG_R")) region = new int[]{arm, 2, 4, 4};
            else if (face.contentEquals("BOTTOM") && part.contentEquals("SKIN_LEG_L")) region = new int[]{8 - (slim ? 1 : 0), 2, 4, 4};
            else return null;
        } else if (face.contentEquals("FRONT") || face.contentEquals("BACK")) {
            // FRONT/BACK on a part not listed here leaves region null.
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{arm, 0, 8, 8};
            else if (part.contentEquals("SKIN_BODY")) region = new int[]{arm, 8, 8, 12};
            else if (part.contentEquals("SKIN_ARM_L")) {
                region = face.contentEquals("BACK") ? new int[]{0, 8, arm, 12} : new int[]{12 - (slim ? 1 : 0), 8, arm, 12};
            } else if (part.contentEquals("SKIN_ARM_R")) {
                region = face.contentEquals("BACK") ? new int[]{12 - (slim ? 1 : 0), 8, arm, 12} : new int[]{0, 8, arm, 12};
            } else if (part.contentEquals("SKIN_LEG_L")) {
                region = face.contentEquals("BACK") ? new int[]{arm, 20, 4, 12} : new int[]{8 - (slim ? 1 : 0), 20, 4, 12};
            } else if (part.contentEquals("SKIN_LEG_R")) {
                region = face.contentEquals("BACK") ? new int[]{8 - (slim ? 1 : 0), 20, 4, 12} : new int[]{arm, 20, 4, 12};
            }
        } else if (face.contentEquals("LEFT") || face.contentEquals("RIGHT")) {
            // side faces this part doesn't own
            if ((face.contentEquals("LEFT") && (part.contentEquals("SKIN_BODY") || part.contentEquals("SKIN_ARM_R") || part.contentEquals("SKIN_LEG_R")))
                    || (face.contentEquals("RIGHT") && (part.contentEquals("SKIN_BODY") || part.contentEquals("SKIN_ARM_L") || part.contentEquals("SKIN_LEG_L")))) {
                return null;
            }
            if (part.contentEquals("SKIN_HEAD")) region = new int[]{0, 0, 8, 8};
            else if (part.startsWith("SKIN_ARM")) region = new int[]{2, 8, 4, 12};
            else if (part.startsWith("SKIN_LEG")) region = new int[]{2, 20, 4, 12};
        } else {
            return null;
        }
        // All four values are doubled for HD. Example: {4, 8, 8, 12} becomes {8, 16, 16, 24}.
        if (region != null && hdSkin) {
            for (int i = 0; i < region.length; i++) {
                region[i] *= 2;
            }
        }
        return region;
    }

    private WindowInsetsCompat applyInsets(View toolbarView, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets
                .getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        topInset = insets.top;
        ViewGroup.LayoutParams params = toolbarView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // Layout params are updated only when they support margins.
            margins.topMargin = insets.top;
            toolbarView.setLayoutParams(margins);
        }
        if (Application.isTabletLandscape(context)) {
            applyTopInset(insets.top);
        }
        // The insets are returned unchanged, so child views still receive them.
        return windowInsets;
    }

    private void refreshBottomPanel() {
        layoutFooter(bottomBar != null && bottomBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Reflects the currently selected {@link #brushStyle} variant on screen — swaps
     * in that variant&rsquo;s icon, shows its label on tablets and applies it to the
     * 3D model.
     */
    private void updateSkinInfo() {
        android.widget.ImageView icon = (android.widget.ImageView) findViewById(ResourceIds.variant_icon);
        if (icon != null) {
            icon.setImageResource(getPartIcon(brushStyle));
        }

        // The label is shown on tablets only.
        TextView label = (TextView) findViewById(ResourceIds.variant_label);
        // The variant label is shown on tablets only and hidden elsewhere.
        if (label != null) {
            if (Application.isTablet(context)) {
                label.setVisibility(View.VISIBLE);
                label.setText(getPartTitle());
            } else {
                label.setVisibility(View.GONE);
            }
        }

        // The 3D model is redrawn only when a renderer exists.
        if (skinRenderer != null) {
            skinRenderer.setSkinIndex(brushStyle);
            GLSurfaceView view = glView;
            if (view != null) view.requestRender();
        }
    }

    /**
     * Pastes the bitmap onto the editing canvas at the given rect, commits it to the
     * skin and selects the pasted area.
     */
    private void pasteBitmap(Bitmap source, Rect dest) {
        // A null source is never recycled here; the paste state is reset on every failure path.
        if (source == null || dest == null || drawingView == null) {
            resetPaste();
            return;
        }
        if (!canPaste()) {
            if (!source.isRecycled()) source.recycle();
            resetPaste();
            return;
        }

        Bitmap canvasBitmap = drawingView.getCanvasBitmap();
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            if (!source.isRecycled()) source.recycle();
            resetPaste();
            return;
        }

        // The undo snapshot is taken before the canvas changes.
        commitCanvas(EditRecord.BrushMode.PASTE);
        boolean needAlphaNotice = false;
        boolean keepAlpha = colorAlphaEnabled;
        // The copy is clipped to the canvas. Example: a canvas 16 wide, dest.left 12 and a source
        // 8 wide give maxW 4. Math.max(0, ...) keeps the value at 0 when dest starts past the
        // edge.
        int maxW = Math.min(source.getWidth(), Math.max(0, canvasBitmap.getWidth() - dest.left));
        int maxH = Math.min(source.getHeight(), Math.max(0, canvasBitmap.getHeight() - dest.top));
        for (int y = 0; y < maxH; y++) {
            for (int x = 0; x < maxW; x++) {
                int color = source.getPixel(x, y);
                // Fully transparent source pixels are skipped, so a paste never clears canvas
                // pixels.
                if (Color.alpha(color) == 0) continue;
                // With alpha disabled, partly transparent pixels become opaque with the same RGB,
                // and the user is told about it afterwards.
                if (!keepAlpha && Color.alpha(color) < 255) {
                    color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                    needAlphaNotice = true;
                }
                int px = dest.left + x;
                int py = dest.top + y;
                // Still needed for a negative dest.left or dest.top, which the maxW/maxH clip does
                // not cover.
                if (px >= 0 && py >= 0 && px < canvasBitmap.getWidth() && py < canvasBitmap.getHeight()) {
                    canvasBitmap.setPixel(px, py, color);
                }
            }
        }
        drawingView.invalidate();
        // The pasted pixels go through the normal canvas commit, so they are recorded like drawn
        // strokes.
        commitCanvas();
        scheduleUpdate();

        if (!source.isRecycled()) source.recycle();
        // The selection is at least 1x1 even when nothing was copied.
        Rect selectRect = new Rect(dest.left, dest.top,
                dest.left + Math.max(1, maxW),
                dest.top + Math.max(1, maxH));
        // Read before resetPaste(). A source description takes priority over the alpha notice,
        // which takes priority over the generic message.
        String description = pasteSource;
        resetPaste();
        if (selectionOverlay != null) {
            selectionOverlay.setSelection(selectRect);
            setSelectionRect(selectRect);
        }
        updateOverlaySizes(false);
        if (description != null) {
            showMessage(description);
        } else if (needAlphaNotice) {
            Toast.makeText(context, StringResources.paste_alpha_removed, Toast.LENGTH_LONG).show();
        } else {
            showMessageResource(StringResources.pasted);
        }
    }

    /** Places the bottom bar as a floating, centered panel above the toolbar. */
    private void layoutBottomBar() {
        // Runs only when the bottom bar view exists and the paste menu is present.
        if (bottomBarView == null || !hasPasteMenu()) return;
        ViewGroup.LayoutParams lp = bottomBarView.getLayoutParams();
        // A width of 0 or less keeps the width already in the layout params.
        int desired = measurePanelWidth();
        int bottomMargin = getToolbarHeight();
        // Only FrameLayout and CoordinatorLayout parents are placed; other layout params are left
        // as they are, though the background, elevation and padding are still set.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
            if (desired > 0) frame.width = desired;
            frame.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The bottom margin equals the toolbar height, which keeps the panel above the
            // toolbar.
            frame.bottomMargin = bottomMargin;
            bottomBarView.setLayoutParams(frame);
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinator = (CoordinatorLayout.LayoutParams) lp;
            if (desired > 0) coordinator.width = desired;
            coordinator.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            coordinator.bottomMargin = bottomMargin;
            bottomBarView.setLayoutParams(coordinator);
        }
        bottomBarView.setBackgroundResource(DrawableResources.bottom_bar_background);
        bottomBarView.setElevation(BitmapUtils.dpToPx(14));
        bottomBarView.setPadding(bottomBarView.getPaddingLeft(), bottomBarView.getPaddingTop(),
                bottomBarView.getPaddingRight(), BitmapUtils.dpToPx(12));
    }

    private void updateUnderlayPreview() {
        if (drawingView == null) return;
        // The underlay is shown only when alpha is enabled and drawing is on; otherwise both
        // underlays are cleared.
        if (!colorAlphaEnabled || !drawing) {
            if (maskImage != null) {
                maskImage.setVisibility(View.GONE);
                maskImage.setImageBitmap(null);
            }
            drawingView.setFullViewUnderlay(null);
            return;
        }
        Bitmap skinBitmap = controller.getBitmap() != null ? controller.getBitmap() : this.skinBitmap;
        // pasteWidth must be positive to size the scaled mask.
        if (skinBitmap == null || pasteWidth <= 0) {
            if (maskImage != null) maskImage.setVisibility(View.GONE);
            drawingView.setFullViewUnderlay(null);
            return;
        }
        try {
            Bitmap source;
            if (fullSkinMode) {
                source = composeFacePart(skinBitmap, currentPart, imageType, false);
            } else {
                // In part mode the region comes from cached UVs; with no region, the underlay is
                // hidden.
                int[] region = getUvRegion(partKey, currentPart, false);
                if (region == null) {
                    if (maskImage != null) maskImage.setVisibility(View.GONE);
                    drawingView.setFullViewUnderlay(null);
                    return;
                }
                source = Bitmap.createBitmap(skinBitmap, region[0], region[1], region[2], region[3]);
                // BOTTOM is flipped so the underlay lines up with the mirrored rows used in
                // commitCanvas.
                if (currentPart != null && currentPart.contains("BOTTOM")) {
                    source = BitmapUtils.flipBitmap(
                            source,
                            BitmapUtils.FlipDirection.VERTICAL
                    );
                }
            }
            if (source == null) {
                if (maskImage != null) maskImage.setVisibility(View.GONE);
                drawingView.setFullViewUnderlay(null);
                return;
            }
            // Full-skin mode draws the underlay inside the DrawingView and hides the separate mask
            // image.
            if (fullSkinMode) {
                if (maskImage != null) {
                    maskImage.setVisibility(View.GONE);
                    maskImage.setImageBitmap(null);
                }
                drawingView.setFullViewUnderlay(source);
                drawingView.setFullViewUnderlayDim(getPendingOffset());
                return;
            }
            drawingView.setFullViewUnderlay(null);
            drawingView.setFullViewUnderlayDim(0f);
            // Scale is truncated to a whole number and is at least 1. Example: scale 2.7 and
            // pasteWidth 16 give a mask 32 wide, with nearest-neighbour sampling.
            int scale = (int) drawingView.getScaleX();
            if (scale < 1) scale = 1;
            Bitmap scaled = Bitmap.createScaledBitmap(source, pasteWidth * scale, pasteHeight * scale, false);
            if (maskImage != null) {
                maskImage.setImageBitmap(scaled);
                maskImage.setVisibility(View.VISIBLE);
                setFadeAlpha(maskImage, getPendingOffset());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (maskImage != null) maskImage.setVisibility(View.GONE);
            drawingView.setFullViewUnderlay(null);
        }
    }

    private static void setTopMargin(View v, int topMargin) {
        if (v == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Layout params are set only on a real change, avoiding a needless relayout.
        if (lp.topMargin != topMargin) {
            lp.topMargin = topMargin;
            v.setLayoutParams(lp);
        }
    }

    private void layoutFooter(boolean panelVisible) {
        // Applies to tablets in portrait only; phones and landscape tablets keep their layout.
        if (altPanel == null || !Application.isTablet(context) || Application.isTabletLandscape(context)) return;
        ViewGroup.LayoutParams lp = altPanel.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
        int margin = getResources().getDimensionPixelSize(DimenResources.panel_margin);
        if (panelVisible) {
            // panelWidth of 0 means sizes are not yet computed.
            if (panelWidth == 0) computeSizes();
            int side = getResources().getDimensionPixelSize(DimenResources.side_panel_width);
            frame.gravity = Gravity.START | Gravity.BOTTOM;
            // Starts the footer right after the side panel, the extra panel and one margin.
            frame.leftMargin = side + panelWidth + margin;
            frame.rightMargin = 0;
        } else {
            frame.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            frame.leftMargin = 0;
            frame.rightMargin = 0;
        }
        frame.bottomMargin = margin;
        altPanel.setLayoutParams(frame);
    }

    /**
     * Static accessors take the activity as a parameter and reach its private state, as the
     * lambdas in uploadSkinBitmap do.
     */
    static boolean getColorPickMode(Editor3DActivity activity) {
        return activity.colorPickMode;
    }

    static void setGestureLocked(Editor3DActivity activity, boolean gestureLocked) {
        activity.gestureLocked = gestureLocked;
    }

    static void callBindSeekDialog(Editor3DActivity activity, Dialog dialog, Button faceButton, Button connectedButton,
            Button replaceButton, View sliderRow, SeekBar seekBar, TextView valueText) {
        activity.bindSeekDialog(dialog, faceButton, connectedButton, replaceButton, sliderRow, seekBar, valueText);
    }

    static void callUploadSkinBitmap(Editor3DActivity activity) {
        activity.uploadSkinBitmap();
    }

    static void callHandleBitmapResult(Editor3DActivity activity, Bitmap bitmap, String name) {
        activity.handleBitmapResult(bitmap, name);
    }

    static void setPendingAction(Editor3DActivity activity, Runnable action) {
        activity.pendingAction = action;
    }


    static void callRefreshEditorState(Editor3DActivity activity) {
        activity.refreshEditorState();
    }

    static void callUpdateViews(Editor3DActivity activity) {
        activity.updateViews();
    }

    static void setBrushSize(Editor3DActivity activity, int brushSize) {
        activity.brushSize = brushSize;
    }

    static void callUpdateSkinInfo(Editor3DActivity activity) {
        activity.updateSkinInfo();
    }

    static void callRefreshLayout(Editor3DActivity activity) {
        activity.refreshLayout();
    }

    static void callSetSelectionRect(Editor3DActivity activity, Rect rect) {
        activity.setSelectionRect(rect);
    }
    private int[] fillPixels;
    private float opacity;
    private View floatingPanel;
    private View floatingToolbar;
    private boolean useAltPanel;
    private SkinGLSurfaceView previewSurface;
    private View previewContainer;
    private View sideBar;
    private boolean toolPanelsReady;
    private View brushOptionsPanel;
    private View fillOptionsPanel;
    private View selectionOptionsPanel;
    private int uvX;
    private int uvY;
    private int uvWidth;
    private int uvHeight;
    private View zoomOverlay;
    private View editorArea;
    private boolean layoutPending;
    private String skinModel;
    private String faceName;
    private String bodyPart;
    private boolean changesPending;
    private int savedIndex;
    private ViewGroup topContainer;
    private boolean fullViewMode;
    private ImageButton layerButton;
    private boolean compactMode;
    private HashMap uvRegions;
    private View pasteToolbar;
    private TextureEditor textureEditor;
    private View pasteActions;
    private boolean restoring;
    private TextView pasteLabel;
    private View activePanel;
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.runPendingUpdate(Editor3DActivity.this);
        }
    };
    private int canvasScale = 1;
    private float modelZoom = 1.0F;
    private float fitScale = Float.NaN;
    private float fillTolerance;
    private int zoomPreset;

    private interface FragmentAction {
        void run(ColorPaletteFragment fragment);
    }

    private void refreshBrushControls() {
        updateBrushControls(faceButton, connectedButton, replaceButton, fillTolerancePanel, fillToleranceSeekBar, fillToleranceLabel);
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
        return activity.connectedButton;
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
     * created yet, or it is not a ColorPaletteFragment.
     */
    private ColorPaletteFragment getPageFragment(int index) {
        if (pager == null) {
            return null;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + ResourceIds.toolPager + ":" + index);
        if (fragment instanceof ColorPaletteFragment) {
            return (ColorPaletteFragment) fragment;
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
        Bitmap bitmap = editorController.getBitmap();
        skinBitmap = bitmap;
        if (renderer != null && bitmap != null) {
            GLSurfaceView view = glView;
            if (view != null) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Editor3DActivity.getRenderer(Editor3DActivity.this).setAllTextures(bitmap);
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
                    faceBitmap = BitmapUtils.flipBitmap(faceBitmap, BitmapUtils.FlipDirection.VERTICAL);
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
                float zoom = modelZoom = SkinRenderer.scaleForIndex(zoomPreset);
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
            drawingView.clearDrawMemory();
            DrawingView canvas = drawingView;
            int faceWidth = uvWidth;
            int faceHeight = uvHeight;
            boolean fullView = this.fullViewMode;
            // Full-view bitmaps are already composed from the origin, so only flat mode passes the
            // UV offset.
            canvas.loadCanvasState(faceBitmap, faceWidth, faceHeight, fullView ? 0 : uvX, !fullView ? uvY : 0, baseFace, skinModel, false, secondLayer, compactMode);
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
        if (editorController.isMasked(region.x, region.y)) {
            return false;
        }
        Integer color = sampleColorAt(region.x, region.y);
        if (color == null) {
            return false;
        }
        if (editorController.paintPoint(region, color)) {
            filled = true;
            dirty = true;
            markRegionMirrored(region);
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
            pasteOverlay.fillDestinationRect(bounds);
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
        Bitmap bitmap = editorController.getBitmap();
        skinBitmap = bitmap;
        if (renderer != null && bitmap != null) {
            GLSurfaceView view = glView;
            if (view != null) {
                if (region == null) {
                    uploadSkinTexture();
                    return;
                }
                // Region fields are read here on the UI thread, not later on the GL thread.
                int textureX = region.x;
                int textureY = region.y;
                boolean regionSecondLayer = region.secondLayer;
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Editor3DActivity.getRenderer(Editor3DActivity.this).setAllTextures(bitmap);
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
        // The selection tab shows the face canvas, which takes the editor area, and its selection
        // overlay while it is chosen, as the open face editor does.
        if (faceView != null && !editorOpen) {
            faceView.setVisibility(toolMode == 6 ? View.VISIBLE : View.GONE);
        }
        Editor3DSelectionOverlayView selection = selectionOverlay;
        if (selection != null) {
            selection.setActive(selectionActive || toolMode == 6 && selectionMode == SelectionMode.SELECTION);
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
            pasteOverlay.setContainerSize(uvWidth, uvHeight);
        }
        View scrim = pasteScrim;
        if (scrim != null) {
            scrim.setVisibility(pasteActive ? View.VISIBLE : View.GONE);
            if (pasteActive) {
                updateScrimHole();
            } else {
                pasteScrim.clearHole();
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
        return activity.replaceButton;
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
    private static final String KEY_SHOW_OVERLAY = "PREF_EDITOR_3D_SHOW_PIXEL_GRID";
    private static final String KEY_SHOW_CHECKER = "PREF_EDITOR_3D_CHECKERBOARD";

    private static final String KEY_GRID_OPACITY = "PREF_EDITOR_3D_GRID_OPACITY";

    private static final String KEY_FIRST_LAYER_DIM_ENABLED = "PREF_EDITOR_3D_FIRST_LAYER_DIM_ENABLED";

    private static final String KEY_FIRST_LAYER_DIM_OPACITY = "PREF_EDITOR_3D_FIRST_LAYER_DIM_OPACITY";

    private static final String KEY_FIRST_LAYER_DIM_SEMANTICS_V2 =
            "PREF_EDITOR_3D_FIRST_LAYER_DIM_SEMANTICS_V2";

    private static final float DEFAULT_GRID_OPACITY = 0.2f;

    private static final float DEFAULT_LAYER_DIM_OPACITY = 0.5f;
    private int previewHue;
    private int previewSaturation;
    private int previewBrightness;
    private Bitmap editedBitmap;
    private boolean previewTouchActive;
    private EditorPanelState panelState;
    private View secondaryView;
    private boolean flatMode;
    private boolean modelLoaded;
    private int stampSize;
    private Bitmap stampBitmap;
    private boolean stampActive;
    private float pinchStartX;
    private float pinchStartY;
    private HashMap bitmapCache;
    private ImageButton toolButton;
    private PanelController panelController;
    private Dialog popupDialog;
    private View selectionToolbar;
    private boolean saving;
    private boolean touchStarted;
    private boolean touchHandled;
    private TextView previewLabel;
    private View previewHeader;
    private Rect previewRect;
    private Quaternion baseRotation;
    private boolean previewFromPaste;
  private int brightness = 5;
    private boolean previewChanged;
    private int selectedShade = 5;
    private int toolVariant = 0;
    private boolean rotateOnDrag = true;
    /**
     * Reposts itself every animation frame while a frame view exists and the activity is not
     * finishing; either condition failing stops the loop.
     */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            Editor3DActivity.onFrame(Editor3DActivity.this);
            View view = Editor3DActivity.getFrameView(Editor3DActivity.this);
            if (view != null && !Editor3DActivity.this.isFinishing()) {
                view.postOnAnimation(this);
            }
        }
    };
    private boolean showPixelGrid;
    private float firstLayerDimOpacity;
    private boolean firstLayerDimEnabled;
    private boolean showCheckerboard;
    private Animator.AnimatorListener showAnimatorListener;
    private Animator.AnimatorListener hideAnimatorListener;

    /**
     * Joins two successive stroke hits. A null start paints only the end, and a null end paints
     * nothing and returns false. A line is drawn only when both hits share face, layer and part;
     * otherwise just the end region is painted. Returns true if any texel changed.
     */
    private boolean applyPaintLine(SkinRegionMap.SkinRegion from, SkinRegionMap.SkinRegion to) {
        if (from == null) {
            return paintRegion(to);
        }
        boolean painted = false;
        if (to == null) {
            return false;
        }
        if (from.faceIndex == to.faceIndex && from.secondLayer == to.secondLayer && from.partIndex == to.partIndex) {
            // Bresenham line between the two texels on the same face
            int x = from.x;
            int y = from.y;
            int endX = to.x;
            int endY = to.y;
            int dx = Math.abs(endX - x);
            int dy = Math.abs(endY - y);
            int stepY = -1;
            int stepX = x < endX ? 1 : -1;
            if (y < endY) {
                stepY = 1;
            }
            // The error term trades x steps against y steps, and both endpoints are painted. From
            // (0,0) to (3,1): dx=3, dy=1, err=2, and the texels painted are (0,0), (1,0), (2,1),
            // (3,1).
            int err = dx - dy;
            while (true) {
                // Every interpolated texel reuses the end hit's screen point, part, face and
                // layer; only texX and texY change along the line.
                if (paintRegion(new SkinRegionMap.SkinRegion(to.partName, to.faceName, to.secondLayer, x, y, to.partIndex, to.faceIndex))) {
                    painted = true;
                }
                // Each pass moves x, y or both one step toward the end, so the loop always reaches
                // the exact end texel and stops.
                if (x == endX && y == endY) {
                    return painted;
                }
                int err2 = err * 2;
                if (err2 > -dy) {
                    err -= dy;
                    x += stepX;
                }
                if (err2 < dx) {
                    err += dx;
                    y += stepY;
                }
            }
        }
        return paintRegion(to);
    }

    private void pickColor(float x, float y) {
        // In flat mode a position with no color does nothing and does not fall back to the 3D
        // pick.
        if (flatMode) {
            Integer color = pickColorAt(x, y);
            if (color != null) {
                selectPanel(color);
                return;
            }
        } else {
            float[] location = mapToViewLocation(x, y);
            if (location != null && renderer != null && editorController.getMap() != null) {
                renderer.startDragDefault(location[0], location[1], colorAlphaEnabled, new SkinRenderer.ViewportListener() {
                    @Override
                    public void onViewport(int hitPart, int hitFace, int hitX, int hitY) {
                        // Resolving and applying the picked color is posted to the activity
                        // handler rather than run inside the renderer callback.
                        Editor3DActivity.getHandler(Editor3DActivity.this).post(new Runnable() {
                            @Override
                            public void run() {
                                Integer picked = Editor3DActivity.resolvePickedColor(Editor3DActivity.this, hitPart,
                                        hitFace, hitX, hitY);
                                if (picked != null) {
                                    Editor3DActivity.applyPickedColor(Editor3DActivity.this, picked);
                                }
                            }
                        });
                    }
                });
                // The picked color arrives later through the callback, not by the time this method
                // returns.
                GLSurfaceView view = glView;
                if (view != null) {
                    view.requestRender();
                }
            }
        }
    }

    /**
     * Uses the editor root if present, then the window's decor view, and null when there is no
     * window.
     */
    private View getContentRoot() {
        View view = findViewById(ResourceIds.editorRoot);
        if (view != null) {
            return view;
        }
        if (getWindow() != null) {
            return getWindow().getDecorView();
        }
        return null;
    }

    // Places the popup below-right aligned with the anchor, kept inside the visible frame.
    private void positionPopup(Dialog dialog, View anchor) {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            int popupWidth = getResources().getDimensionPixelSize(DimenResources.popupWidth);
            int margin = BitmapUtils.dpToPx(8);
            View content = dialog.findViewById(ResourceIds.popupContent);
            if (content != null) {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
                        BitmapUtils.dpToPx(16));
                content.setBackgroundResource(DrawableResources.popupBackground);
                content.setClipToOutline(true);
                // Measured at the exact popup width with unbounded height, so the wrapped height
                // is known before the window is sized.
                content.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, 1073741824),
                        View.MeasureSpec.makeMeasureSpec(0, 0));
            }
            // -2 is WRAP_CONTENT; it stays in effect when there is no content view or it measures
            // zero.
            int popupHeight = -2;
            int measuredHeight;
            if (content != null) {
                measuredHeight = content.getMeasuredHeight();
            } else {
                measuredHeight = -2;
            }
            if (measuredHeight > 0) {
                popupHeight = measuredHeight;
            }
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Clears FLAG_DIM_BEHIND, and dimAmount 0 below keeps the screen behind the popup
            // undarkened.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.0F;
            attributes.width = popupWidth;
            attributes.height = popupHeight;
            // Top-start gravity makes x and y offsets from the top-left corner.
            attributes.gravity = 8388659;
            if (anchor != null && anchor.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // Aligns the popup's right edge with the anchor's right edge. An anchor at 900
                // with width 60 and a 300px popup gives rawX 660.
                int rawX = location[0] + anchor.getWidth() - popupWidth;
                int rawY = location[1];
                int[] windowPos = new int[2];
                toWindowCoords(rawX, rawY, windowPos);
                int x = windowPos[0];
                int y = windowPos[1];
                int frameWidth = frame.right - frame.left;
                int frameHeight = frame.bottom - frame.top;
                // The right edge is checked before the left, so a popup wider than the frame minus
                // both margins ends up at the left margin.
                if (x + popupWidth > frameWidth - margin) {
                    x = frameWidth - popupWidth - margin;
                }
                if (x < margin) {
                    x = margin;
                }
                // Moved up only when the height is known, and never above the top margin.
                if (popupHeight > 0 && y + popupHeight > frameHeight - margin) {
                    y = Math.max(margin, frameHeight - popupHeight - margin);
                }
                int clampedY = y >= margin ? y : margin;
                attributes.x = x;
                attributes.y = clampedY;
            } else {
                // Top-end gravity: with no visible anchor the popup sits one margin in from the
                // top-right corner.
                attributes.gravity = 8388661;
                attributes.x = margin;
                attributes.y = margin;
            }
            window.setAttributes(attributes);
        }
    }

    private void markRegionMirrored(SkinRegionMap.SkinRegion region) {
        uploadSkinRegion(region);
        // When awaitingSave is set, the mirrored texel is marked as well.
        if (awaitingSave && region != null) {
            TextureEditor controller = editorController;
            if (controller != null) {
                SkinRegionMap map = controller.getMap();
                if (map != null) {
                    // The mirror texel is marked only when it lies on a different face, layer or
                    // part; a mirror on the same one is skipped.
                    SkinRegionMap.SkinRegion mirrored = map.mirrorHit(region.x, region.y);
                    if (mirrored != null && (mirrored.faceIndex != region.faceIndex || mirrored.secondLayer != region.secondLayer
                            || mirrored.partIndex != region.partIndex)) {
                        uploadSkinRegion(mirrored);
                    }
                }
            }
        }
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(context)
                .setTitle(StringResources.alertTitle)
                .setMessage(StringResources.alertMessage)
                .setPositiveButton(StringResources.ok, null)
                .show();
    }

    private void updateSelectedState() {
        View view = anchorView;
        if (view != null) {
            view.setSelected(awaitingSave);
        }
    }

    static Dialog getDialog(Editor3DActivity activity) {
        return activity.dialog;
    }

    static void setTouchHandled(Editor3DActivity activity, boolean handled) {
        activity.touchHandled = handled;
    }

    static void callCommitStroke(Editor3DActivity activity) {
        activity.commitStroke();
    }

    static void callUpdateDropperPosition(Editor3DActivity activity, float x, float y) {
        activity.updateDropperPosition(x, y);
    }


    private void pushSymmetryToSession() {
        TextureEditor controller = editorController;
        if (controller != null) {
            controller.setMirrored(awaitingSave);
        }
    }

    /**
     * Only in flat mode with mode2 6 is a live pending bitmap passed to loadEditedImage. The field
     * is cleared first so it is passed at most once. Otherwise a live bitmap stays pending, and a
     * null or recycled one is dropped.
     */
    private void flushPendingBitmap() {
        Bitmap bitmap = editedBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (flatMode && mode2 == 6) {
                Bitmap b = editedBitmap;
                editedBitmap = null;
                loadEditedImage(b, pasteSource);
            }
            return;
        }
        editedBitmap = null;
    }

    private static String describeView(CubeFaces.CubeFace v) {
        switch (v) {
            case FRONT:
                return "Front View";
            case BACK:
                return "Back View";
            case LEFT:
                return "Left View";
            case RIGHT:
                return "Right View";
            case TOP:
                return "Top View";
            case BOTTOM:
                return "Bottom View";
            // Any other face is described by its enum name followed by " View".
            default:
                return v.name() + " View";
        }
    }

    /**
     * Reads from pixels using the current bitmap width as the row stride. The index is checked
     * separately because pixels may not match that bitmap's size. Fully transparent texels give
     * null.
     */
    private Integer sampleColorAt(int mx, int my) {
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = editorController.getBitmap();
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        if (mx < 0 || my < 0 || mx >= width || my >= bitmap.getHeight()) {
            return null;
        }
        int index = (my * width) + mx;
        if (index < 0 || index >= pixels.length) {
            return null;
        }
        int color = pixels[index];
        int alpha = Color.alpha(color);
        if (alpha == 0) {
            return null;
        }
        // brightness is added to each channel and clamped to 0..255, with alpha kept. Red 250 with
        // +10 gives 255, and red 20 with -30 gives 0.
        return Color.argb(alpha, Math.min(255, Math.max(0, Color.red(color) + brightness)), Math.min(255, Math.max(0, Color.green(color) + brightness)), Math.min(255, Math.max(0, Color.blue(color) + brightness)));
    }

    private void applySwatchStyles() {
        ViewGroup palette = colorPalette;
        if (palette == null || palette.getChildCount() == 0) return;
        int radius = BitmapUtils.dpToPx(6);
        for (int i = 0; i < colorPalette.getChildCount(); i++) {
            View item = colorPalette.getChildAt(i);
            int color = paletteColors[i];
            boolean isLastSwatch = (i == 10);
            GradientDrawable gd = createRoundedBackground(color, radius, isLastSwatch);
            if (i == selectedShade) {
                // The selected swatch gets a 1.5dp outline of at least 1px. At density 2 that is
                // 3px; at density 0.25 it rounds to 0 and becomes 1.
                gd.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density * 1.5f)),
                        Color.parseColor("#1A1A1A"));
            }
            item.setBackground(gd);
        }
        setBrightness(selectedShade);
    }

    private void beginPreview() {
        if (bottomBarView != null) {
            recycleWorkBitmap();
            Editor3DPasteOverlayView overlay;
            boolean fromPaste;
            // A paste with a working bitmap takes priority over the canvas selection.
            if (selectionMode == SelectionMode.PASTE && (overlay = pasteOverlay) != null
                    && overlay.getWorkingBitmap() != null) {
                fromPaste = true;
            } else {
                fromPaste = false;
            }
            previewFromPaste = fromPaste;
            Bitmap workingBitmap;
            if (fromPaste) {
                workingBitmap = pasteOverlay.getWorkingBitmap();
                previewRect = null;
            } else {
                if (!hasSelection() || drawingView == null) {
                    return;
                }
                // The canvas is committed before its bitmap is read, so the preview copy is taken
                // after the commit.
                commitCanvas();
                workingBitmap = drawingView.getCanvasBitmap();
                // Without a selection the whole canvas is adjusted.
                if ((previewRect = drawingView.getSelection()) == null && workingBitmap != null) {
                    previewRect = new Rect(0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());
                }
            }
            if (workingBitmap != null && !workingBitmap.isRecycled()) {
                // Adjustments are previewed on a mutable copy; the source bitmap is not touched
                // here.
                previewBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                previewHue = 0;
                previewSaturation = 0;
                previewBrightness = 0;
                previewChanged = false;
                updatePreviewLabels();
                renderPreview();
                bottomBarView.setVisibility(View.VISIBLE);
                bottomBarView.bringToFront();
                if (isCompactLayout()) {
                    View view = toolPanel;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View selectionBar = selectionToolbar;
                if (selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
                    selectionToolbar.setVisibility(View.INVISIBLE);
                }
                View pasteBar = pasteToolbar;
                if (pasteBar != null) {
                    pasteBar.setVisibility(View.INVISIBLE);
                    return;
                }
            } else {
                recycleWorkBitmap();
            }
        }
    }

    private void updateSpotlight() {
        if (pasteScrim == null) return;
        RectF hole = new RectF();
        if (getPasteBoundsOnScreen(hole)) {
            // A negative inset grows the rect outward on every side.
            float pad = -(float) BitmapUtils.dpToPx(2);
            hole.inset(pad, pad);          // small margin around the pasted area
            pasteScrim.setHoleScreenRect(hole);
            return;
        }
        // No on-screen rect for the paste: plain dim without a hole.
        pasteScrim.clearHole();
    }

    static TextView getStatusText(Editor3DActivity activity) {
        return activity.statusText;
    }



    static void callUpdateSelection(Editor3DActivity activity, float x, float y) {
        activity.updateSelection(x, y);
    }

    private void rotateCamera(float x, float y) {
        if (renderer != null && baseRotation != null) {
            View view = glView;
            int height = 0;
            int width;
            if (view != null) {
                width = view.getWidth();
            } else {
                width = 0;
            }
            if (glView != null) {
                height = glView.getHeight();
            }
            float diagonal = (float) Math.sqrt(width * width + height * height);
            SkinRenderer skinRenderer = renderer;
            // Any part highlight is cleared as soon as the camera is dragged.
            skinRenderer.activeIndex = -1;
            // A zero-sized view gives a zero diagonal, so the rotation is left unchanged, but a
            // render is still requested.
            if (diagonal > 0.001F) {
                // Drag distance relative to the view diagonal sets the rotation amount.
                float scale = 4.7327F / diagonal;
                // Each move composes the rotation captured at drag start with the whole offset
                // from dragStart, so it replaces the previous move's result instead of stacking on
                // it. The product is normalized before use.
                skinRenderer.setPoseFrom(baseRotation.multiply(
                        Quaternion.fromYawPitch((x - dragStartX) * scale, (y - dragStartY) * scale)).normalize());
            }
            if (glView != null) {
                glView.requestRender();
            }
            onCameraChanged();
        }
    }

    /**
     * Always returns a new mutable ARGB_8888 copy, even when all shifts are zero. Only pixels
     * inside rect are adjusted, a null rect means the whole bitmap, and fully transparent pixels
     * keep their value.
     */
    private static Bitmap adjustBitmap(Bitmap bitmap, Rect rect, int hueShift, int saturationShift,
            int brightnessShift) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (hueShift != 0 || saturationShift != 0 || brightnessShift != 0) {
            Rect area;
            if (rect == null) {
                area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            } else {
                area = new Rect(rect);
            }
            area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (!area.isEmpty()) {
                int width = area.width();
                int height = area.height();
                int count = width * height;
                int[] areaPixels = new int[count];
                bitmap.getPixels(areaPixels, 0, width, area.left, area.top, width, height);
                // A shift of -100 gives factor 0 and fully desaturates the pixel. A shift of 50
                // gives 1.5, with the result capped at 1.
                float saturationFactor = saturationShift / 100.0F + 1.0F;
                // Brightness is limited to -100..100 before hsvToColor sees it.
                int clampedBrightness = Math.max(-100, Math.min(100, brightnessShift));
                float[] hsv = new float[3];
                for (int i = 0; i < count; i++) {
                    int color = areaPixels[i];
                    int alpha = Color.alpha(color);
                    if (alpha != 0) {
                        rgbToHsl(Color.red(color), Color.green(color), Color.blue(color), hsv);
                        // Hue wraps around the circle. 350 + 20 gives 10, and 10 - 30 gives -20,
                        // which the next step turns into 340.
                        float hue = (hsv[0] + hueShift) % 360.0F;
                        hsv[0] = hue;
                        float saturation = 0.0F;
                        if (hue < 0.0F) {
                            hsv[0] = hue + 360.0F;
                        }
                        if (!(saturationFactor <= 0.0F)) {
                            saturation = Math.min(1.0F, hsv[1] * saturationFactor);
                        }
                        hsv[1] = saturation;
                        areaPixels[i] = hslToColor(alpha, hsv[0], saturation, hsv[2], clampedBrightness);
                    }
                }
                result.setPixels(areaPixels, 0, width, area.left, area.top, width, height);
                return result;
            }
        }
        return result;
    }

    /**
     * Swallows touches while the preview is shown. The down event decides for the whole gesture:
     * one that starts on the bottom bar passes through, any other is consumed until up or cancel.
     * Moves from a gesture begun before the preview appeared are not consumed.
     */
    private boolean consumeTouch(MotionEvent event) {
        if (!isPreviewVisible()) {
            previewTouchActive = false;
            return false;
        }
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            if (isEventInView(bottomBarView, event)) {
                previewTouchActive = false;
                return false;
            }
            previewTouchActive = true;
            return true;
        }
        if (!previewTouchActive) {
            return false;
        }
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            previewTouchActive = false;
        }
        return true;
    }

    /**
     * The fields always end at the defaults; stored values are not read. If any of the six keys
     * exists, all six are removed in one apply.
     */
    private void migrateGridPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
        showPixelGrid = true;
        gridOpacity = DEFAULT_GRID_OPACITY;
        showCheckerboard = true;
        firstLayerDimEnabled = true;
        firstLayerDimOpacity = DEFAULT_LAYER_DIM_OPACITY;
        if (gridOpacity < 0.0F) {
            gridOpacity = 0.0F;
        } else if (gridOpacity > 1.0F) {
            gridOpacity = 1.0F;
        }
        if (firstLayerDimOpacity < 0.0F) {
            firstLayerDimOpacity = 0.0F;
        } else if (firstLayerDimOpacity > 1.0F) {
            firstLayerDimOpacity = 1.0F;
        }
        if (!sharedPreferences.contains(KEY_SHOW_OVERLAY)
                && !sharedPreferences.contains(KEY_GRID_OPACITY)
                && !sharedPreferences.contains(KEY_SHOW_CHECKER)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_ENABLED)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_OPACITY)
                && !sharedPreferences.contains(KEY_FIRST_LAYER_DIM_SEMANTICS_V2)) {
            return;
        }
        sharedPreferences.edit().remove(KEY_SHOW_OVERLAY).remove(KEY_GRID_OPACITY)
                .remove(KEY_SHOW_CHECKER).remove(KEY_FIRST_LAYER_DIM_ENABLED)
                .remove(KEY_FIRST_LAYER_DIM_OPACITY).remove(KEY_FIRST_LAYER_DIM_SEMANTICS_V2)
                .apply();
    }

    private void showValueInputDialog(SeekBar seekBar, TextView valueText, int range) {
        int seekBarId = seekBar.getId();
        int titleRes;
        int messageRes;
        if (seekBarId == ResourceIds.hueSeekBar) {
            titleRes = StringResources.hueTitle;
            messageRes = StringResources.hueMessage;
        } else if (seekBarId == ResourceIds.saturationSeekBar) {
            titleRes = StringResources.saturationTitle;
            messageRes = StringResources.saturationMessage;
        } else {
            titleRes = StringResources.brightnessTitle;
            messageRes = StringResources.brightnessMessage;
        }
        EditText input = new EditText(this.context);
        // Numeric keyboard that allows a sign and a decimal point.
        input.setInputType(12290);
        input.setGravity(17);
        input.setText(valueText.getText());
        input.selectAll();
        FrameLayout layout = new FrameLayout(this.context);
        int padding = BitmapUtils.dpToPx(20);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Dialog dialog = new AlertDialog.Builder(this.context).setTitle(titleRes).setMessage(messageRes).setView(layout)
                .setNegativeButton(StringResources.cancel, null)
                .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                Double value = Editor3DActivity.parseNumber(input.getText().toString());
                // Unparsable or out-of-range input shows the error and leaves the seek bar and
                // preview unchanged.
                if (value != null && !(value < -range) && !(value > range)) {
                    int rounded = (int) Math.round(value.doubleValue());
                    // The seek bar is offset by range, so -range..range maps to 0..2*range. With
                    // range 100, an input of -25 sets progress 75, and 12.6 rounds to 13.
                    seekBar.setProgress(range + rounded);
                    if (Editor3DActivity.getPreviewBitmap(Editor3DActivity.this) != null) {
                        Editor3DActivity.applyPreviewAdjustment(Editor3DActivity.this, seekBarId, rounded);
                    }
                    return;
                }
                Editor3DActivity.showInvalidValueError(Editor3DActivity.this);
            }
        }).create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        input.requestFocus();
    }

    private void setBrushColor(int color) {
        brushColor = color;
        // Alpha follows the new color only while colorAlphaEnabled; otherwise the previous alpha
        // is kept.
        if (colorAlphaEnabled) {
            colorAlpha = Color.alpha(color);
        }
    }

    static boolean isFirstLayerDimEnabled(Editor3DActivity activity) {
        return activity.firstLayerDimEnabled;
    }

    static void setTouchStarted(Editor3DActivity activity, boolean started) {
        activity.touchStarted = started;
    }

    static void callFinishStroke(Editor3DActivity activity) {
        activity.finishStroke();
    }

    static void callUsePreviousTool(Editor3DActivity activity) {
        activity.usePreviousTool();
    }

    static void callUpdateToolbar(Editor3DActivity activity) {
        activity.updateToolbar();
    }

    /**
     * Rotates only when a renderer exists and rotateOnDrag is set; otherwise the drag moves the
     * flat view.
     */
    private void handleCameraDrag(float x, float y) {
        if (renderer != null && rotateOnDrag) {
            rotateCamera(x, y);
            return;
        }
        dragFlat(x, y);
    }

    public static final String PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN = "PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN";
    public static final String PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN = "PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN";
    public static final String PREF_PELNEDEX = "PREF_PELNEDEX";

    private static final long REFRESH_DELAY_MS = 400L;
    private static final long BOUNDS_TIMEOUT_MS = 400L;
    private static final int MODE_PAINT = 0;
    private static final int MODE_ERASE = 1;
    private static final int MODE_SHADE = 3;
    private static final int MODE_FILL = 9;

    private int pasteOffsetX;
    private int pasteOffsetY;
    private View cursorView;
    private boolean isDraggingPointer;
    private View navigationPanel;
    private boolean isGestureActive;
    private boolean pasteMenuOn;
    private View bottomBar4;
    private int selectedIndex;
    private float touchDownX2;
    private float touchDownY2;
    private boolean scaling;
    private float lastX;
    private float lastY;
    private float scaleFactor;
    private Bitmap pasteBitmap;
    private Rect pasteBounds;
    private boolean pastePlaced;
    private SkinRegionMap.SkinRegion lastRegion;
    private int shadeLevel = 5;
    private FaceMode faceMode = FaceMode.FACE;
    private int zoomIndex;
    private Animator.AnimatorListener fadeOutListener;

    /**
     * The stroke is half a dp rounded, but never thinner than 1 px. For example, density 3 gives
     * 1.5, which rounds to 2 px; density 0.75 gives 0.375, which is raised to 1 px.
     */
    private static GradientDrawable createRoundedBackground(int fill, int radius, boolean withStroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radius);
        d.setColor(fill);
        if (withStroke) {
            int sw = Math.max(1, Math.round(0.5f * Resources.getSystem().getDisplayMetrics().density));
            d.setStroke(sw, Color.parseColor("#1A000000"));
        }
        return d;
    }

    /**
     * Once a DOWN is accepted, the rest of the sequence is consumed here. A DOWN inside hintView,
     * or any touch while the toolbar is hidden, is passed through instead.
     */
    private boolean handleGestureTouch(MotionEvent event) {
        if (!isToolbarVisible()) {
            gestureActive = false;
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isEventInView(hintView, event)) {
                gestureActive = false;
                return false;
            }
            gestureActive = true;
            return true;
        }
        if (!gestureActive) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            gestureActive = false;
            dismissHelpDialogs();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
        }
        return true;
    }

    /**
     * Builds one face of a part by cutting UV rectangles from the skin and placing them into a
     * bitmap sized for that part. Returns null when the input or key is null, or when the key has
     * no UV list.
     */
    private Bitmap composeFacePart(Bitmap original, String key, String side, boolean isLeftFlipped) {
        if (original == null || key == null) {
            return null;
        }
        // Second-layer keys share the size and UV tables of their base part.
        key = key.replace("_2ND", "");
        Point size = computePartSize(key, side);
        // Works on an ARGB_8888 copy so every cut piece has the same pixel format as the
        // destination.
        Bitmap temp = original.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap dst = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        String[] uvKeys = getSkinPartsForSide(key);
        if (uvKeys == null) {
            return null;
        }
        Canvas c = new Canvas(dst);
        Paint paint = new Paint();
        // The BOTTOM face is stored upside down relative to the others, so each of its pieces is
        // flipped vertically before drawing.
        boolean flipY = key.contentEquals("BOTTOM");
        for (String uvKey : uvKeys) {
            int[] uvs = getUvRegion(uvKey, key, isLeftFlipped);
            if (uvs == null) {
                continue;
            }
            Bitmap piece;
            try {
                piece = Bitmap.createBitmap(temp, uvs[0], uvs[1], uvs[2], uvs[3]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (flipY) {
                piece = BitmapUtils.flipBitmap(piece, BitmapUtils.FlipDirection.VERTICAL);
            }
            int[] region = getSkinRegion(uvKey, key, side);
            if (region != null) {
                c.drawBitmap(piece, region[0], region[1], paint);
            }
        }
        return dst;
    }

    /**
     * Only phones hide the pager, and only while erasing. INVISIBLE keeps its layout space so the
     * views around it don't shift.
     */
    private void updatePagerVisibility() {
        if (pager != null && !Application.isTablet(context)) {
            if (mode2 == MODE_ERASE) {
                pager.setVisibility(View.INVISIBLE);
                return;
            }
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown at most once, and only after onboarding has been seen. The tooltip is posted so it
     * runs after the anchor has been laid out.
     */
    private void maybeShowBrushTooltip() {
        if (getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE).getBoolean(PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN, false)) {
            return;
        }
        if (!EditorTutorial.hasSeenOnboarding(this)) {
            return;
        }

        updateOverlayVisibility();
        final View anchor = getActiveToolPanel();
        if (anchor == null || (tooltip != null && tooltip.isShowing())) {
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                showBrushTooltipNow(Editor3DActivity.this);
            }
        });
    }

    /**
     * The selected state mirrors busy, while the button itself always stays enabled and white.
     */
    private void updateUndoButton() {
        if (undoButton == null) return;
        undoButton.setSelected(busy);
        undoButton.setEnabled(true);
        undoButton.setColorFilter(Color.WHITE);
        undoButton.setAlpha(1f);
    }

    static RelativeLayout getCheckerboardLayout(Editor3DActivity activity) {
        return activity.checkerboardLayout;
    }

    static void setCursorView(Editor3DActivity activity, View view) {
        activity.cursorView = view;
    }

    static void callApplyPinchZoom(Editor3DActivity activity, float scale) {
        activity.applyPinchZoom(scale);
    }

    static void callSetPaintVisible(Editor3DActivity activity, boolean visible) {
        activity.setPaintVisible(visible);
    }

    static void callUpdateZoomLabel(Editor3DActivity activity, TextView view) {
        activity.updateZoomLabel(view);
    }

    /**
     * Fill is not handled per region here. Shade, when not busy, goes through its own path. Every
     * mode other than paint and erase is forced to a 1-pixel brush.
     */
    private boolean paintRegion(SkinRegionMap.SkinRegion region) {
        int mode = mode2;
        if (mode == MODE_FILL) {
            return false;
        }
        if (mode == MODE_SHADE && !busy) {
            return tryApplyPaint(region);
        }
        int size = mode != MODE_PAINT && mode != MODE_ERASE ? 1 : brushSize;
        if (editorController.paintBrush(region, getPaintColor(), size)) {
            dirty = true;
            // The mirrored stroke is applied only after the main paint reports a change, so a
            // no-op touch leaves the mirror side untouched.
            markRegionMirrored(region);
            return true;
        }
        return false;
    }

    private int getPaintColor() {
        // Erasing is painting with transparent pixels.
        return mode2 == MODE_ERASE ? Color.TRANSPARENT : brushColor;
    }

    /**
     * Single-finger sequences rotate the camera or drive the dropper. Once a second finger, a
     * pinch or a pan is involved, the stroke state is reset and only the remaining pointer is
     * tracked.
     */
    private boolean handleDrawTouch(MotionEvent event) {
        if (busy) {
            return false;
        }
        // The detector and the pan handler must see the event before the checks below, because the
        // scaling and panning flags they set decide which branch runs.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (!scaling && !panning && event.getPointerCount() <= 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (renderer != null) {
                    renderer.setInputEnabled(false);
                }
                touchX = x;
                touchY = y;
                setDownPosition(x, y);
                lastX = x;
                lastY = y;
                rotating = false;
                drawing = true;
                dropperMoved = false;
                dropperActive = false;
                renderPreviewAt(x, y);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                lastX = x;
                lastY = y;
                boolean moved = dropperMoved;
                if (moved) {
                    dragBy(x, y);
                    touchX = x;
                    touchY = y;
                } else if (allowDrag && (rotating || !this.dragStarted && !moved)) {
                    rotating = true;
                    setLoupeHidden(false);
                    rotateCamera(x, y);
                    touchX = x;
                    touchY = y;
                } else if (editorController.isStroking() && renderer != null) {
                    // A stroke that started on a hit goes on with a pick at each move.
                    renderer.startDragDefault(x, y, slimModel, new PickCallback(this, selectedIndex, false, x, y));
                }
                return true;
            }
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            drawing = false;
            // The event counts as handled only on UP, not CANCEL, and only when the dropper moved
            // or was activated. This keeps the loupe visible after a pick.
            boolean handled = action == MotionEvent.ACTION_UP && (dropperMoved || dropperActive);
            if (dropperMoved) {
                // A cancelled gesture never picks a colour; only a real lift samples at the pivot
                // centre.
                if (action == MotionEvent.ACTION_UP) {
                    float[] center = getPivotCenter();
                    if (center != null) {
                        pickAt(center[0], center[1]);
                    }
                }
            } else if (this.dragStarted && action == MotionEvent.ACTION_UP) {
                dropperActive = true;
            }
            dropperMoved = false;
            rotating = false;
            if (!handled && mode2 == 2) {
                setLoupeHidden(true);
            }
            if (editorController.isStroking()) {
                finishStroke();
            }
            return true;
        }
        // Multi-touch or an ongoing pinch/pan cancels the single-finger stroke.
        drawing = false;
        dropperMoved = false;
        dropperActive = false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            rotating = false;
            this.dragStarted = false;
            setLoupeHidden(true);
        }
        // When one of two fingers lifts, tracking re-anchors on the finger still down. For
        // example, if pointer index 0 lifts, index 1 remains, so the next move doesn't jump.
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) {
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            if (remaining < event.getPointerCount()) {
                touchX = event.getX(remaining);
                touchY = event.getY(remaining);
                setDownPosition(touchX, touchY);
            }
        }
        return true;
    }

    private void markBrushTooltipShown() {
        getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN, true)
                .apply();
    }

    private void showEditDialog() {
        final Dialog dialog = new Dialog(context, StyleResources.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds2.partPickerDialog);
        dialog.setCancelable(true);
        secondaryDialog = dialog;
        bindSkinPartPicker(dialog.findViewById(ResourceIds.partPickerRoot), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = BitmapUtils.dpToPx(503);
            attributes.y = 0;
            attributes.dimAmount = 0.55f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attributes);
            window.setBackgroundDrawableResource(DrawableResources.bottomSheetBackground);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the stored dialog only if it still refers to this one, so a dialog opened
                // later isn't dropped by this one's dismissal.
                if (getDialog2(Editor3DActivity.this) == dialog) {
                    setDialog(Editor3DActivity.this, null);
                }
            }
        });
        dialog.show();
    }

    private void setUndoRedoEnabled(boolean canUndo, boolean canRedo) {
        View undo = findViewById(ResourceIds.undoButton);
        View redo = findViewById(ResourceIds.redoButton);
        if (undo != null) {
            undo.setEnabled(canUndo);
            undo.refreshDrawableState();
        }
        if (redo != null) {
            redo.setEnabled(canRedo);
            redo.refreshDrawableState();
        }
    }

    static View getFaceView(Editor3DActivity activity) {
        return activity.faceView;
    }

    static void setMainDialog(Editor3DActivity activity, Dialog dialog) {
        activity.dialog = dialog;
    }

    static void callApplyZoomScale(Editor3DActivity activity, float scale) {
        activity.applyZoomScale(scale);
    }

    static boolean callStartCapture(Editor3DActivity activity) {
        return activity.startCapture();
    }

    static void callUpdateSpotlight(Editor3DActivity activity) {
        activity.updateSpotlight();
    }

    /**
     * Line version of paintRegion with the same mode rules. The mirror is anchored at the end
     * region, or at the start when the end is null.
     */
    private boolean paintStroke(SkinRegionMap.SkinRegion from, SkinRegionMap.SkinRegion to) {
        int mode = mode2;
        if (mode == MODE_FILL) {
            return false;
        }
        if (mode == MODE_SHADE && !busy) {
            return applyPaintLine(from, to);
        }
        int size = mode != MODE_PAINT && mode != MODE_ERASE ? 1 : brushSize;
        if (editorController.paintLine(from, to, getPaintColor(), size)) {
            dirty = true;
            markRegionMirrored(to != null ? to : from);
            return true;
        }
        return false;
    }

    private EditRecord.BrushMode getBrushMode() {
        if (mode2 == MODE_ERASE) {
            return EditRecord.BrushMode.ERASE;
        }
        if (mode2 == MODE_FILL) {
            return EditRecord.BrushMode.FILL;
        }
        if (mode2 == MODE_SHADE) {
            // A shade level of 5 is neutral and records as PAINT. Levels below 5 darken and levels
            // above 5 lighten.
            if (shadeLevel < 5) {
                return EditRecord.BrushMode.DARKER;
            }
            if (shadeLevel > 5) {
                return EditRecord.BrushMode.LIGHTER;
            }
        }
        return EditRecord.BrushMode.PAINT;
    }

    /**
     * The current stroke is finished before the detector sees a second pointer, so a half-drawn
     * line doesn't continue under a pinch.
     */
    private boolean handleMultiTouch(MotionEvent event) {
        if (scaleDetector == null) {
            return false;
        }
        if (event.getPointerCount() > 1 || scaling || panning || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            finishStroke();
        }
        scaleDetector.onTouchEvent(event);
        handleTwoFingerPan(event);
        int action = event.getActionMasked();
        if (scaling || panning) {
            return true;
        }
        // Multi-pointer events are consumed until the final UP or CANCEL, which is passed on.
        return event.getPointerCount() > 1 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    /**
     * The value is a fraction. For example, 0.456 is shown as 46%. Disabled rows fade to 20%
     * alpha.
     */
    private void updatePercentRow(View icon, TextView label, TextView valueText, boolean enabled, float value) {
        float alpha = enabled ? 1.0f : 0.2f;
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        if (label != null) {
            label.setAlpha(alpha);
        }
        if (valueText != null) {
            valueText.setAlpha(alpha);
            valueText.setText(getString(StringResources.percentFormat, Integer.valueOf(Math.round(value * 100.0f))));
        }
    }

    private void showPasteOverlay() {
        if (hintView == null) {
            return;
        }
        layoutBottomPanel();
        bindSkinPartPicker(hintView, new Runnable() {
            @Override
            public void run() {
                refreshViews2(Editor3DActivity.this);
            }
        });
        if (hasPasteMenu() && bottomBar4 != null) {
            bottomBar4.setVisibility(View.GONE);
        }
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.INVISIBLE);
        }
        if (emptyStateView != null) {
            emptyStateView.setVisibility(View.INVISIBLE);
        }
        hintView.setVisibility(View.VISIBLE);
        hintView.bringToFront();
    }

    private boolean canShowMenu() {
        return colorAlphaEnabled && checkerboardVisible && !autoSave;
    }

    static ZoomableRelativeLayout getZoomLayout(Editor3DActivity activity) {
        return activity.zoomLayout;
    }

    static void setOpacity(Editor3DActivity activity, float value) {
        activity.opacity = value;
    }

    static void callClearPaintState(Editor3DActivity activity) {
        activity.clearPaintState();
    }

    static void callShowSettingsDialog(Editor3DActivity activity) {
        activity.showSettingsDialog();
    }

    static void callSetUndoRedoEnabled(Editor3DActivity activity, boolean canUndo, boolean canRedo) {
        activity.setUndoRedoEnabled(canUndo, canRedo);
    }

    private void resetPanState() {
        panX = 0f;
        panY = 0f;
        panning = false;
        if (renderer != null) {
            renderer.setPan(0f, 0f);
            // Pan is cleared, but zoom returns to the level for the current zoomIndex rather than
            // to a fixed default.
            renderer.setZoom(SkinRenderer.scaleForIndex(zoomIndex));
        }
    }

    private void disableView(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(null);
        view.setClickable(false);
        view.setEnabled(false);
    }

    /**
     * Uses raw screen coordinates, so movement is measured independently of any view transform.
     * Touches on an active paste overlay, or on the colour wheel in mode 2, fall through to other
     * handlers.
     */
    private boolean handleFaceTouch(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            isDraggingPointer = false;
            return false;
        }
        if (isOutsideTouch(event)) {
            Editor3DPasteOverlayView overlay = pasteOverlay;
            if ((overlay == null || !overlay.isActive() || !isEventInView(pasteOverlay, event))
                    && (mode2 != 2 || !isEventInView(colorWheel, event))) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    isDraggingPointer = true;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    setDownPosition(event.getRawX(), event.getRawY());
                    return true;
                }
                if (!isDraggingPointer) {
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - lastTouchX;
                    float dy = event.getRawY() - lastTouchY;
                    float effectiveSlop = touchSlop;
                    // Written as a negated comparison so that a zero, negative or NaN slop all
                    // fall back to 24 px.
                    if (!(effectiveSlop > 0f)) {
                        effectiveSlop = 24f;
                    }
                    boolean dragging = isGestureActive;
                    // Squared distances avoid a square root. With a 24 px slop, a move counts as a
                    // drag once dx² + dy² reaches 576.
                    if (!dragging && dx * dx + dy * dy >= effectiveSlop * effectiveSlop) {
                        // If dragging isn't allowed, crossing the slop ends the tracking instead
                        // of moving the camera.
                        isGestureActive = allowDrag;
                        closeFaceEditor();
                        if (renderer != null) {
                            renderer.setInputEnabled(false);
                        }
                        setDownPosition(event.getRawX(), event.getRawY());
                        if (isGestureActive) {
                            if (mode2 == 2) {
                                setLoupeHidden(false);
                            }
                            handleCameraDrag(event.getRawX(), event.getRawY());
                        } else {
                            isDraggingPointer = false;
                        }
                    } else if (dragging) {
                        handleCameraDrag(event.getRawX(), event.getRawY());
                    }
                    return true;
                }
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                isDraggingPointer = false;
                isGestureActive = false;
                if (mode2 == 2) {
                    setLoupeHidden(true);
                }
                return true;
            }
        }
        isDraggingPointer = false;
        return false;
    }

    private void markViewSettingsTooltipShown() {
        getSharedPreferences(PREF_PELNEDEX, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN, true)
                .apply();
    }

    private void clearPasteState() {
        Bitmap bitmap = pasteBitmap;
        // Checks isRecycled first so a bitmap already released elsewhere isn't recycled twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            pasteBitmap.recycle();
        }
        pasteBitmap = null;
        pasteBounds = null;
        pastePlaced = false;
        pasteMoved = false;
        pasteRotation = 0;
        pasteOffsetY = 0;
        pasteOffsetX = 0;
    }

    /**
     * The model is loaded before the emptiness check. A single part is applied directly, without
     * showing a picker.
     */
    private void showTemplateOptions() {
        if (capture == null) {
            return;
        }
        capture.ensureLoaded();
        if (capture.isEmpty()) {
            Toast.makeText(context, StringResources.noPartsAvailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (capture.size() == 1) {
            pasteFromClipboard((ClipboardItem) capture.getItems().get(0), 0);
            return;
        }
        dismissHelpDialogs();
        // The inline overlay is preferred; the dialog is used only when there is no hint view to
        // host the picker.
        if (hintView != null) {
            showPasteOverlay();
            return;
        }
        showEditDialog();
    }

    private boolean hasPasteMenu() {
        return pasteMenuOn && bottomBar4 != null;
    }

    static DrawingView getDrawingView(Editor3DActivity activity) {
        return activity.drawingView;
    }

    static void setFaceMode(Editor3DActivity activity, FaceMode mode) {
        activity.faceMode = mode;
    }

    static void callApplyTranslation(Editor3DActivity activity) {
        activity.applyTranslation();
    }

    static void callShowSettings(Editor3DActivity activity, boolean visible) {
        activity.showSettings(visible);
    }

    static boolean callHasPasteMenu(Editor3DActivity activity) {
        return activity.hasPasteMenu();
    }

    private void applyDialogBackground(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Window animations are turned off for these dialogs.
            window.setWindowAnimations(0);
            // Use the blurred background only where cross-window blur is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getWindowManager().isCrossWindowBlurEnabled()) {
                window.setBackgroundDrawableResource(DrawableResources.blurredDialogBackground);
                window.setBackgroundBlurRadius(BitmapUtils.dpToPx(24));
                return;
            }
            window.setBackgroundDrawableResource(DrawableResources.dialogBackground);
        }
    }

    /**
     * Copies the restore file over the skin file when both paths are non-empty, and over the
     * wardrobe row when a pause's save (saveSkinToFile) left other pixels there. A failed copy is
     * only logged; the editor is still marked clean and closed.
     */
    private void saveEditedBitmap() {
        if (restorePath != null && restorePath.length() > 0 && skinPath != null && skinPath.length() > 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(restorePath);
                if (bitmap != null) {
                    BitmapUtils.saveToPath(bitmap, skinPath);
                    Map row = imageTitle != null ? WardrobeDatabase.getInstance().getWardrobeItem(imageTitle) : null;
                    if (row != null && !Arrays.equals((byte[]) row.get("SKIN"), BitmapUtils.bitmapToBytes(bitmap))) {
                        // TIME is dropped as saveSkin drops it.
                        row.put("SKIN", bitmap);
                        row.remove("TIME");
                        WardrobeDatabase.getInstance().replaceWardrobeItem(row);
                    }
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dirty = false;
        closeEditor(false);
    }

    /**
     * A selection happens only when a single finger goes down and up without a second pointer or a
     * cancel in between.
     */
    private boolean handleRawTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            colorPickMode = false;
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            colorPickMode = true;
            touchDownX2 = event.getRawX();
            touchDownY2 = event.getRawY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && colorPickMode) {
            colorPickMode = false;
            selectAtTouch(event);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            colorPickMode = false;
        }
        return true;
    }

    /**
     * Asks the render thread for a part's screen bounds and blocks the caller until they arrive.
     * Returns null when the GL view is missing or its container isn't visible, or when no bounds
     * come back within BOUNDS_TIMEOUT_MS.
     */
    private float[] requestFaceCoordinates(String partKey, String side) {
        if (renderer == null || glView == null || containerView == null
                || containerView.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A one-element array so the anonymous listener can hand its result back to this method.
        final float[][] holder = new float[1][];
        CountDownLatch latch = renderer.queueBoundsRequest(partKey, side,
                new SkinRenderer.BoundsListener() {
                    @Override
                    public void onBounds(float[] bounds) {
                        holder[0] = bounds;
                    }
                });
        glView.requestRender();
        // Wait briefly for the render thread to deliver the bounds.
        try {
            latch.await(BOUNDS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption;
            // the method then returns whatever bounds arrived, possibly null.
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }

    private static final String PREF_MIRROR_HELP = "PREF_EDITOR_3D_MIRROR_HELP_SHOWN";
    private View optionsDialogView;
    private View topBarView;
    private boolean hintShowing;
    private boolean needsRefresh;
    private EditorHelper editorHelper;
    private View sidebarView;
    private View menuPanel;
    private int lastViewSize;
    private View footerView;
    private boolean overlayLayerEnabled;
    private float scaleStart;
    private float downRawY;
    private float downRawX;
    private int revision;
    private boolean editingEnabled;
    private boolean strokeActive;
    private boolean dropperEnabled;
    private boolean dropperPicked;
    private float baseScale;
    private Quaternion rotation;
    private int selectedSlot;
    private boolean bottomBarShown;
    private SkinRegionMap.SkinRegion animListener;
    /**
     * Both stay NaN until recordPartPixelSize stores a size.
     */
    private float previousPixelSize = Float.NaN;
    private float lastPixelSize = Float.NaN;
    private final float[] partPixelSizes = new float[7];
    private boolean scalePending;

    private interface PaletteAction {
        void apply(ColorPaletteFragment palette);
    }

    private void recordPartPixelSize(float pixelSize, int viewSize) {
        // Pixel sizes below 8 and non-positive view sizes are ignored, and nothing is recorded for
        // them.
        if (!(pixelSize < 8.0F) && viewSize > 0) {
            int previousSize = lastViewSize;
            // 表示サイズが大きく変わった場合は記録し直す
            if (previousSize > 0 && Math.abs(viewSize - previousSize) > Math.max(24.0F, lastViewSize * 0.08F)) {
                resetPartPixelSizes();
            }
            lastViewSize = viewSize;
            // The slot comes from the current brushStyle, so each of the seven entries holds the
            // last size seen for its own slot.
            partPixelSizes[partSlot(brushStyle)] = pixelSize;
            lastPixelSize = pixelSize;
        }
    }

    /**
     * UIスレッドからレンダースレッドにレンダリングをリクエストし、
     * latch が countDown されるまで最大 timeoutMs 待機する。
     */
    private void waitForRender(long timeoutMs) {
        if (renderer == null || glView == null) return;
        CountDownLatch latch = renderer.newCaptureLatch();
        glView.requestRender();
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static float getTapSlop(Editor3DActivity activity) {
        return activity.touchSlop;
    }

    static void setDragAnchor(Editor3DActivity activity, float value) {
        activity.animationProgress = value;
    }

    static View getToolbarView(Editor3DActivity activity) {
        return activity.resolveToolbarView();
    }

    static void restoreSelection(Editor3DActivity activity) {
        activity.clearPixelGridPrefs();
    }

    static void applyRenderScaleFor(Editor3DActivity activity, float scale) {
        activity.applyRenderScale(scale);
    }

    private void applyFilter(BitmapUtils.FlipDirection direction) {
        if (pasteOverlay == null || pasteOverlay.getWorkingBitmap() == null) {
            return;
        }
        Bitmap flipped = BitmapUtils.flipBitmap(pasteOverlay.getWorkingBitmap(), direction);
        if (flipped != null) {
            pasteOverlay.setWorkingBitmap(flipped);
        }
    }

    private void hideBottomBar() {
        boolean wasShown = bottomBarShown;
        if (bottomBarView != null) {
            bottomBarView.setVisibility(View.GONE);
        }
        refreshToolButtons();
        if (hasPasteMenu()) {
            updateModeViews();
        }
        // The paste toolbar and overlay are repositioned only if the bar was showing before, so
        // their layout changes.
        if (wasShown && selectionMode == SelectionMode.PASTE) {
            positionPasteToolbar();
            positionPasteOverlay();
        }
    }

    private void selectAtTouch(MotionEvent event) {
        int[] point = new int[2];
        if (mapScreenToCanvas(event.getRawX(), event.getRawY(), point)) {
            SkinRegionMap.SkinRegion hit = findPixelTarget(point[0], point[1]);
            if (hit != null) {
                applyEdit(hit);
                copySelectionPixels();
                if (editorController.commitPending()) {
                    scheduleUpdate();
                }
            }
        }
    }

    private float[] renderAndReadPixels() {
        if (renderer == null || glView == null) return null;
        View container = containerView;
        if (container == null) return null;
        // A hidden container is made visible at alpha 0 and its GL view resumed, so a frame can be
        // rendered without showing it. The finally block undoes this even if the read throws.
        boolean wasHidden = container.getVisibility() != View.VISIBLE;
        float originalAlpha = container.getAlpha();
        try {
            if (wasHidden) {
                container.setAlpha(0f);
                container.setVisibility(View.VISIBLE);
                // 即時描画を再開（これで requestRender が効く）
                glView.onResume();
            }
            resetPanState();

            float scale = SkinRenderer.scaleForIndex(brushStyle);
            applyRenderScale(scale);

            return requestFaceCoordinates(getPartName(), currentPart);
        } finally {
            // 隠していた場合は元に戻す
            if (wasHidden) {
                GLSurfaceView view = glView;
                if (view != null) view.onPause();
                container.setVisibility(View.GONE);
                // An original alpha of 0 comes back as 1, so after this call the container is
                // never left at alpha 0.
                container.setAlpha(originalAlpha > 0f ? originalAlpha : 1f);
            }
        }
    }

    private void removeLayoutListener() {
        if (layoutListener == null) {
            return;
        }
        View target = findViewById(ViewIds.editor_3d_root);
        if (target != null) {
            ViewTreeObserver observer = target.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        // The listener reference is dropped even when the root view or its observer is gone.
        layoutListener = null;
    }

    private void showDropperUI() {
        View overlay = dropperOverlay;
        if (overlay != null && colorWheel != null) {
            overlay.setVisibility(View.VISIBLE);
            dropperOverlay.setCaptureAllTouches(false);
            dropperEnabled = false;
            dropperMoved = false;
            dropperPicked = false;
            colorWheel.setCurrentColor(brushColor);
            // Alpha 217 makes the ring about 85% opaque.
            colorWheel.setRingColor(Color.argb(217, 64, 64, 64));
            setDropperActive(true);
            colorWheel.setVisibility(View.INVISIBLE);
            // Positioning is posted so it runs after the overlay has been laid out.
            dropperOverlay.post(() -> positionDropper(Editor3DActivity.this));
        }
    }

    private void applyRenderScale(float scale) {
        if (renderer == null || glView == null) return;

        renderer.setZoom(scale);

        // Requests two separate frames, each with its own latch, so one call can block for up to
        // 520 ms in total.
        waitForRender(120);
        waitForRender(400);
    }

    static float getDownRawY(Editor3DActivity activity) {
        return activity.downRawY;
    }

    static void setScalePending(Editor3DActivity activity, boolean value) {
        activity.scalePending = value;
    }

    static void clearSelectionState(Editor3DActivity activity) {
        activity.finishStroke();
    }

    static boolean isDragPending(Editor3DActivity activity) {
        return activity.checkDragPending();
    }

    static void forCurrentPaletteOf(Editor3DActivity activity, PaletteAction action) {
        activity.forCurrentPalette(action);
    }

    private void addNoise() {
        if (pasteOverlay == null || pasteOverlay.getWorkingBitmap() == null) {
            return;
        }
        // The work is done on a mutable ARGB_8888 copy, because setPixel needs a mutable bitmap.
        Bitmap bitmap = pasteOverlay.getWorkingBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Random rng = new Random();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                int alpha = Color.alpha(color);
                if (alpha == 0) {
                    continue;
                }
                // One offset in [-3, 3] is applied to R, G and B alike, so each pixel's brightness
                // shifts without changing its hue much. Channels are clamped, so 254 + 3 gives
                // 255. Fully transparent pixels stay untouched.
                int offset = rng.nextInt(7) - 3;
                int r = Math.min(255, Math.max(0, Color.red(color) + offset));
                int g = Math.min(255, Math.max(0, Color.green(color) + offset));
                int b = Math.min(255, Math.max(0, Color.blue(color) + offset));
                bitmap.setPixel(x, y, Color.argb(alpha, r, g, b));
            }
        }
        pasteOverlay.setWorkingBitmap(bitmap);
    }

  private void dismissTooltip() {
    ArrowTooltip tooltip = activeTooltip;
    if (tooltip != null) {
      tooltip.dismiss();
      activeTooltip = null;
    }
  }

    private boolean handleSimpleTouch(MotionEvent event) {
        // The scale detector and two-finger pan see every event, before the lock checks below can
        // return early.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (gestureLocked || hasPendingResult || event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isLoadingAsync = false;
                maybeShowDialog();
            }
            // When the second of two fingers lifts, the anchor moves to the finger that stays down
            // so the next move does not jump. The lifted pointer is still counted here, so index 0
            // lifting leaves index 1 remaining.
            if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) {
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                if (remaining < event.getPointerCount()) {
                    touchX = event.getX(remaining);
                    touchY = event.getY(remaining);
                    setDownPosition(touchX, touchY);
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            if (renderer != null) {
                renderer.setInputEnabled(false);
            }
            touchX = x;
            touchY = y;
            setDownPosition(x, y);
            isLoadingAsync = false;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (allowDrag) {
                isLoadingAsync = true;
                rotateCamera(x, y);
                touchX = x;
                touchY = y;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isLoadingAsync = false;
            maybeShowDialog();
            return true;
        }
        // Every event is consumed, including ones no branch handles.
        return true;
    }

    private int measurePanelWidth() {
        if (sidebarView == null) {
            return 0;
        }
        int width = sidebarView.getWidth();
        if (width > 0) {
            return width;
        }
        int height = 0;
        if (sidebarView.getLayoutParams() != null) {
            height = sidebarView.getLayoutParams().height;
        }
        if (height <= 0) {
            height = getResources().getDimensionPixelSize(DimenResources.panel_height);
        }
        // A sidebar that is not laid out yet is measured with a free width and an exact height.
        // The height comes from its layout params, or from the panel dimension when those are
        // unset or non-positive.
        sidebarView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return sidebarView.getMeasuredWidth();
    }

    private void replaceWorkingBitmap(Bitmap bitmap) {
        if (bitmap != null && pasteOverlay != null) {
            Bitmap previous = pasteOverlay.getWorkingBitmap();
            pasteOverlay.setWorkingBitmap(bitmap);
            // The previous bitmap is recycled unless it is originalBitmap, the new bitmap itself,
            // or already recycled. Recycling either of the first two would break a bitmap that is
            // still in use.
            if (previous != null && previous != originalBitmap && previous != bitmap && !previous.isRecycled()) {
                previous.recycle();
            }
        }
    }

    private void showMirrorHelp() {
        SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_MIRROR_HELP, false)) {
            return;
        }
        // The flag is saved before the dialog opens, so the help shows at most once even if it is
        // dismissed or the activity is left.
        prefs.edit().putBoolean(PREF_MIRROR_HELP, true).apply();
        new AlertDialog.Builder(context)
                .setTitle(StringResources.editor3d_cursor_mirror_toggle)
                .setMessage(StringResources.editor3d_mirror_title)
                .setNegativeButton(StringResources.app_cancel, null)
                .setPositiveButton(StringResources.update_check_btn,
                        (dialog, which) -> setPreviewVisible(Editor3DActivity.this, true))
                .show();
    }

    private void forEachPalette(PaletteAction action) {
        if (action != null) {
            int[] slots = paletteSlots();
            for (int slot : slots) {
                ColorPaletteFragment palette = paletteAt(slot);
                // Palettes that are missing or not ready are skipped without error.
                if (palette != null && palette.isAdded()) {
                    action.apply(palette);
                }
            }
        }
    }

    static float getDownRawX(Editor3DActivity activity) {
        return activity.downRawX;
    }

    static void setDownRawY(Editor3DActivity activity, float value) {
        activity.downRawY = value;
    }

    static void undoEditFor(Editor3DActivity activity) {
        activity.undoEdit();
    }

    static boolean hasPendingPaste(Editor3DActivity activity) {
        return activity.checkPendingPaste();
    }

    static Double parseNumber(String text) {
        return parseDoubleOrNull(text);
    }

    private void applyEditorChange(EditRecord path, boolean flag) {
        if (path == null) {
            return;
        }
        if (path.type == EditRecord.EditType.CHANGE_PART) {
            // flag selects which of the record's two stored values is applied, both for the part
            // index and for the layer: a redo takes the part chosen (changePart's toPartIndex), an
            // undo the one before it (fromPartIndex). The part options follow.
            modelOption = brushStyle = flag ? path.toPartIndex : path.fromPartIndex;
            updateSkinInfo();
            if (busy && applySkin(getPartName(), currentPart)) {
                applyBitmapToView(editorController.getBitmap(), false);
            }
        } else if (path.type == EditRecord.EditType.CHANGE_LAYER) {
            setSecondLayer(flag ? path.applied : path.merged);
        } else if (busy && path.hasPixels()) {
            copySelectionPixels();
        }
    }

    private void dismissHelpDialogs() {
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
        secondaryDialog = null;
        if (hintView != null && hintView.getVisibility() != View.GONE) {
            hintView.setVisibility(View.GONE);
        }
        hintShowing = false;

        if (hasPasteMenu()) {
            updateModeViews();
        }

        if (selectionMode == SelectionMode.PASTE) {
            positionPasteToolbar();
            positionPasteOverlay();
        }
    }

    private boolean handleTouchEvent(MotionEvent event) {
        // Mode 2 goes to drawing, and mode 6 goes to the rotate-only handler, but only while busy
        // is false.
        int mode = mode2;
        if (mode == 2) {
            return handleDrawTouch(event);
        }
        if (mode == 6 && !busy) {
            return handleSimpleTouch(event);
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        handleTwoFingerPan(event);

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Any lock, pending result, or second finger ends the stroke. undoEdit discards
        // what the stroke drew before this event.
        if (gestureLocked || hasPendingResult || event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            undoEdit();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isLoadingAsync = false;
                animListener = null;
                dragStarted = false;
            }
            if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) {
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                if (remaining < event.getPointerCount()) {
                    touchX = event.getX(remaining);
                    touchY = event.getY(remaining);
                    setDownPosition(touchX, touchY);
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            renderer.setInputEnabled(false);
            touchX = x;
            touchY = y;
            setDownPosition(x, y);
            strokeActive = false;
            isLoadingAsync = false;
            animListener = null;
            // revision is bumped at both the start and the end of a gesture, so work tagged with
            // an older value can tell that a gesture has passed.
            revision++;
            paintAt(x, y, true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (strokeActive) {
                paintAt(x, y, false);
                return true;
            }
            // The camera rotates if a rotation is already in progress or no drag has started. Once
            // painting is active, moves paint instead.
            if (allowDrag && (isLoadingAsync || (!dragStarted && !strokeActive))) {
                isLoadingAsync = true;
                rotateCamera(x, y);
                touchX = x;
                touchY = y;
            }
            return true;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        revision++;
        if (action == MotionEvent.ACTION_CANCEL) {
            undoEdit();
            isLoadingAsync = false;
            animListener = null;
            dragStarted = false;
            return true;
        }
        // Without active painting there is nothing to commit, so only the gesture flags are reset.
        if (!strokeActive) {
            isLoadingAsync = false;
            animListener = null;
            dragStarted = false;
            return true;
        }
        if (editorController.commitPending()) {
            scheduleUpdate();
        }
        skinBitmap = editorController.getBitmap();
        // The renderer gets the new bitmap only while awaitingSave is set; skinBitmap is updated
        // either way.
        if (awaitingSave) {
            pushBitmapToRenderer();
        }
        strokeActive = false;
        isLoadingAsync = false;
        animListener = null;
        dragStarted = false;
        return true;
    }

    private boolean copyFacePixels(Bitmap target, Bitmap source) {
        String part = currentPart;
        String basePart = "";
        if (part != null) {
            // The second-layer suffix is stripped so both layers use the same face table. A null
            // part becomes "".
            basePart = part.replace("_2ND", "");
        }
        String[] faces = facesForPart(basePart);
        if (faces == null) {
            return false;
        }
        // BOTTOM 面は上下を反転してコピーする
        boolean flipVertical = basePart.contentEquals("BOTTOM");
        for (String face : faces) {
            int[] dst = getUvRegion(face, basePart, colorAlphaEnabled);
            int[] src = getSkinRegion(face, basePart, modelType);
            if (src != null && dst != null) {
                // Rects are read as [x, y, width, height]. The size of the target rect drives the
                // copy for both sides, and pixels outside either bitmap are skipped silently.
                for (int row = 0; row < dst[3]; row++) {
                    for (int col = 0; col < dst[2]; col++) {
                        int srcX = src[0] + col;
                        int srcY = src[1] + row;
                        int dstX = dst[0] + col;
                        // With vertical flipping, source row 0 goes to the last target row (dst[3]
                        // - 1).
                        int dstY = dst[1] + (flipVertical ? dst[3] - 1 - row : row);
                        if (srcX >= 0 && srcY >= 0 && srcX < source.getWidth() && srcY < source.getHeight()
                                && dstX >= 0 && dstY >= 0 && dstX < target.getWidth() && dstY < target.getHeight()) {
                            target.setPixel(dstX, dstY, source.getPixel(srcX, srcY));
                        }
                    }
                }
            }
        }
        // Returns false only when the part has no face table. Skipped or out-of-range pixels still
        // return true.
        return true;
    }

    private void pickColorAt2(float x, float y) {
        // drawEnabled is set before the asynchronous drag starts, which blocks a second pick until
        // it is cleared elsewhere.
        if (drawEnabled || renderer == null || editorController.getMap() == null) {
            return;
        }
        float[] coords = mapToViewLocation(x, y);
        if (coords == null) return;
        drawEnabled = true;
        renderer.startDragDefault(coords[0], coords[1], colorAlphaEnabled, new SkinRenderer.ViewportListener() {
            @Override
            public void onViewport(int left, int top, int width, int height) {
                // The viewport callback is posted back to the UI thread. Its result is dropped if
                // the mode has left 2 or the pivot view is gone, and a null color clears the ring
                // to 0.
                getHandler(Editor3DActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        setRenderReady(Editor3DActivity.this, false);
                        if (getMode(Editor3DActivity.this) != 2 || getPivotView(Editor3DActivity.this) == null) {
                            return;
                        }
                        Integer color = colorForViewport(Editor3DActivity.this, left, top, width, height);
                        if (color != null) {
                            getPivotView(Editor3DActivity.this).setRingColor(color);
                        } else {
                            getPivotView(Editor3DActivity.this).setRingColor(0);
                        }
                    }
                });
            }
        });
        GLSurfaceView view = glView;
        if (view != null) {
            view.requestRender();
        }
    }

    private void showPreviewPanel(boolean show) {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
            dividerView.setAlpha(1f);
        }
        updateZoomLabels();
    }

    private void forCurrentPalette(PaletteAction action) {
        if (action != null) {
            ColorPaletteFragment palette = currentPalette();
            if (palette != null && palette.isAdded()) {
                action.apply(palette);
            }
        }
    }

    static boolean isOverlayLayerEnabled(Editor3DActivity activity) {
        return activity.overlayLayerEnabled;
    }

    static void setDownRawX(Editor3DActivity activity, float value) {
        activity.downRawX = value;
    }

    static void clearTouchDrag(Editor3DActivity activity) {
        activity.reloadSkin();
    }

    private void showDropperTip() {
        // Premium builds show no banner, and the load is run on the UI thread.
        if (AppConfig.premium) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(StringResources.restore_dropper_add);
                AdManager.getInstance().loadBanner(getContext(Editor3DActivity.this),
                        (RelativeLayout) findViewById(ViewIds.bottombar_2),
                        title, getString(StringResources.youtube_playlist));
            }
        });
    }

    private void applyPinchZoom(float scale) {
        // Non-positive scales are dropped before they can reach zoomBy.
        if (renderer == null || scale <= 0f) return;
        // 拡縮の変化量を抑え、1 回あたり 0.85～1.15 倍に制限する
        float factor = 1f + (scale - 1f) * 0.8f;
        if (factor < 0.85f) {
            factor = 0.85f;
        } else if (factor > 1.15f) {
            factor = 1.15f;
        }

        renderer.zoomBy(factor);

        if (busy) {
            updateZoomScale();
        } else {
            GLSurfaceView view = glView;
            if (view != null) {
                view.requestRender();
            }
        }
        // Pan is clamped and applied only after the zoom changes, so the clamp runs against the
        // new zoom.
        clampPan();
        applyTranslation();
    }

    private void dismissOptionsDialog() {
        Dialog dialog = optionsDialog;
        if (dialog != null && dialog.isShowing()) {
            optionsDialog.dismiss();
        }
        optionsDialog = null;
        optionsDialogView = null;
    }

    private boolean handlePasteTouch(MotionEvent event) {
        // Used only while a paste is active. Multi-touch, or a down on the drawing, help, bottom
        // bar, hint or overlay, is passed through without tracking.
        if (selectionMode == SelectionMode.PASTE && pasteOverlay != null && pasteOverlay.isActive()) {
            if (event.getPointerCount() > 1) {
                needsRefresh = false;
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (isTouchOnDrawing(event.getRawX(), event.getRawY()) ||
                        isEventInView(helpView, event) ||
                        isEventInView(bottomBarView, event) ||
                        isEventInView(hintView, event) ||
                        isTouchOnOverlay(event)) {
                    needsRefresh = false;
                    return false;
                }
                needsRefresh = true;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                return true;
            }
            // Once tracking is dropped, the rest of the sequence is not consumed.
            if (!needsRefresh) {
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                needsRefresh = false;
                float dx = event.getRawX() - touchDownX;
                float dy = event.getRawY() - touchDownY;
                // 24 px is used when touchSlop is not set. The test compares squared distances:
                // with a slop of 24, a move of 15 by 18 gives 549 < 576, so it counts as a tap.
                float slop = touchSlop > 0f ? touchSlop : 24f;
                // 移動量がわずかならタップとして扱う
                if (dx * dx + dy * dy < slop * slop) {
                    pasteOverlay.commitPaste();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                needsRefresh = false;
            }
            return true;
        }
        needsRefresh = false;
        return false;
    }
  private int pendingToolId;
  private ArrayList colorHistory;
  private PaletteState paletteState;
  private LayerManager layerManager;
  private View markerView;
  private Button doneButton;
  private ArrayList layerCache;
  private SeekBar sizeSeekBar;
  private View sizeButton;
  private float touchScale;
  private SeekBar floatingSeekBar;
  private int lastAction;
  private TextView floatingLabel;
  private View floatingCloseButton;
  private View collapsedButton;
  private TextView collapsedLabel;
  private float pivotX;
  private float pivotY;
  private ViewGroup toolbarContainer;
  private ViewGroup sizePanelParent;
  private boolean restored;
  private boolean extensionToolShown;
  private int panelHeight;
  private int brightnessAmount;
  private boolean pendingSave;
  private int currentPage = 0;
  private FaceMode paintScope = FaceMode.FACE;
  private int panelIndex = 0;
  private float pendingZoom = Float.NaN;
  private int modelOption;
  private boolean suppressTouch;
  private int overlayOffsetX;
  private int overlayOffsetY;

  // Paints the mirrored counterpart of a pixel; returns whether anything changed.
  private boolean mirrorPixel(int x, int y, int color) {
    if (mirrorEnabled) {
      TextureEditor editor = editorController;
      if (editor != null) {
        SkinRegionMap mapper = editor.getMap();
        Bitmap bitmap = editorController.getBitmap();
        if (mapper != null && bitmap != null) {
          SkinRegionMap.SkinRegion target = mapper.mirrorHit(x, y);
          // The mirror mapping may have no counterpart for this pixel, and then nothing is
          // painted.
          if (target == null) {
            return false;
          }
          int targetX = target.x;
          // A pixel that mirrors onto itself, such as one on the seam, was already painted by the
          // caller, so it is not painted twice.
          if (targetX == x && target.y == y) {
            return false;
          }
          int pixel = bitmap.getPixel(targetX, target.y);
          // Skipping an unchanged pixel keeps setPixel from recording an edit that changes
          // nothing. The return value then stays false.
          if (pixel == color) {
            return false;
          }
          // Both the pixel's old value and the new color are passed.
          editorController.replacePixel(target.x, target.y, pixel, color);
          return true;
        }
      }
    }
    return false;
  }

  private void renderPreviewAt(float x, float y) {
    // The controller is dereferenced without a check, so it must already exist. The pick runs only
    // when the renderer, the pixel mapper and the GL view are all present.
    if (renderer != null && editorController.getMap() != null && glView != null) {
      dragStarted = true;
      renderer.startDragDefault(x, y, slimModel, new PickCallback(this, selectedIndex, true, x, y));
      glView.requestRender();
    }
  }

  private void showBaseToolbar() {
    View panel = floatingPanel;
    if (panel != null) {
      // 0 is View.VISIBLE and 8 is View.GONE. The collapsed button and the full panel are never
      // shown together.
      panel.setVisibility(View.VISIBLE);
      floatingPanel.setAlpha(1.0F);
    }
    View collapsed = collapsedButton;
    if (collapsed != null) {
      collapsed.setVisibility(View.GONE);
    }
    View close = floatingCloseButton;
    if (close != null) {
      close.setVisibility(View.VISIBLE);
    }
    updateSizeLabels();
  }

  static boolean isColorPickMode(Editor3DActivity activity) {
    return activity.colorPickMode;
  }

  static void setScaleFactor(Editor3DActivity activity, float scaleFactor) {
    activity.scaleFactor = scaleFactor;
  }

  static void refreshCanvasViews(Editor3DActivity activity) {
    activity.recycleBackup();
  }

  static void hideCurrentPanel(Editor3DActivity activity) {
    activity.closeOverlayPanel();
  }

  private void bindToolbarViews() {
    toolbarContainer = (ViewGroup) findViewById(ResourceIds.toolbar_container);
    View view = findViewById(ResourceIds.size_panel);
    sizePanel = view;
    if (view != null) {
      ViewParent parent = view.getParent();
      if (parent instanceof ViewGroup) {
        sizePanelParent = (ViewGroup) parent;
      }
      sizeSeekBar = (SeekBar) sizePanel.findViewById(ResourceIds.size_seekbar);
      sizeLabel = (TextView) sizePanel.findViewById(ResourceIds.size_label);
      View closeView = sizePanel.findViewById(ResourceIds.size_close);
      sliderClose = closeView;
      if (closeView != null) {
        closeView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Editor3DActivity.setCanvasLocked(Editor3DActivity.this, false);
            Editor3DActivity.hideTool(Editor3DActivity.this);
          }
        });
      }
      SeekBar bar = sizeSeekBar;
      if (bar != null) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Seek bar progress starts at 0 and brush size starts at 1, so progress 0 gives size
            // 1.
            Editor3DActivity.onBrushSizeChanged(Editor3DActivity.this, progress + 1, fromUser);
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
      }
    }
    View buttonView = findViewById(ResourceIds.size_button);
    sizeButton = buttonView;
    if (buttonView != null) {
      buttonView.setVisibility(View.VISIBLE);
      sizeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          Editor3DActivity.resetBrushState(Editor3DActivity.this);
          Editor3DActivity.clearSelection(Editor3DActivity.this);
          // In mode 0 the button only cancels the selection. In other modes it switches to the
          // brush tool first.
          if (Editor3DActivity.getMode(Editor3DActivity.this) == 0) {
            Editor3DActivity.cancelSelection(Editor3DActivity.this);
            return;
          }
          View brushTool = Editor3DActivity.this.findViewById(ResourceIds.brush_tool);
          if (brushTool != null) {
            brushTool.performClick();
          }
          // Posted, so the canvas is locked only after the brush tool's own click handling has
          // run.
          Editor3DActivity.getHandler(Editor3DActivity.this).post(new Runnable() {
            @Override
            public void run() {
              Editor3DActivity.setCanvasLocked(Editor3DActivity.this, true);
              Editor3DActivity.refreshViews(Editor3DActivity.this);
            }
          });
        }
      });
    }
    View panelView = findViewById(ResourceIds.floating_size_panel);
    floatingPanel = panelView;
    if (panelView != null) {
      floatingSeekBar = (SeekBar) panelView.findViewById(ResourceIds.floating_size_seekbar);
      floatingLabel = (TextView) floatingPanel.findViewById(ResourceIds.floating_size_label);
      View closeView = floatingPanel.findViewById(ResourceIds.floating_size_close);
      floatingCloseButton = closeView;
      if (closeView != null) {
        closeView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Editor3DActivity.setCanvasLocked(Editor3DActivity.this, false);
            Editor3DActivity.setPanelVisible(Editor3DActivity.this, true);
          }
        });
      }
      SeekBar seekBar = floatingSeekBar;
      if (seekBar != null) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Uses the same +1 offset as the docked size seek bar, so both sliders report the same
            // size.
            Editor3DActivity.onBrushSizeChanged(Editor3DActivity.this, progress + 1, fromUser);
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
      }
    }
    View collapsedView = findViewById(ResourceIds.collapsed_size_button);
    collapsedButton = collapsedView;
    if (collapsedView != null) {
      collapsedLabel = (TextView) collapsedView.findViewById(ResourceIds.collapsed_size_label);
      collapsedButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Editor3DActivity.resetBrushState(Editor3DActivity.this);
          Editor3DActivity.clearSelection(Editor3DActivity.this);
          Editor3DActivity.setCanvasLocked(Editor3DActivity.this, true);
          Editor3DActivity.refreshPaint(Editor3DActivity.this);
        }
      });
    }
    initPreviewViews();
    updateLayoutForMode();
    maybeShowBrushTooltip();
  }

  // Scales the preview, damped and clamped to [0.85, 1.15].
  private void scalePreview(float scale) {
    SkinRenderer previewRenderer = dialogRenderer;
    if (previewRenderer != null && !(scale <= 0.0F)) {
      // Worked example: a scale of 1.5 damps to 1.4 and is then clamped to 1.15, and 0.9 damps to
      // 0.92 and passes unchanged. Scales of zero or below are ignored.
      float damped = (scale - 1.0F) * 0.8F + 1.0F;
      float limit = 0.85F;
      if (!(damped < 0.85F)) {
        limit = 1.15F;
        if (damped > 1.15F) {
          damped = limit;
        }
      } else {
        damped = limit;
      }
      previewRenderer.setZoom(damped);
      GLSurfaceView view = dialogView3D;
      if (view != null) {
        view.requestRender();
      }
    }
  }

  private int getDefaultPanelHeight() {
    return getResources().getDimensionPixelSize(DimenResources.default_panel_height);
  }

  private void confirmExit() {
    // With no unsaved modification the editor closes without asking. An edit sets dirty, a save
    // or a discard clears it.
    if (!dirty) {
      closeEditor(false);
      return;
    }
    Dialogs.showConfirmWithCancel(this, getString(StringResources.save_changes_title), getString(StringResources.save_changes_message),
            getString(StringResources.save), getString(StringResources.discard),
            new SweetAlertDialog.OnSweetClickListener() {
      @Override
      public void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        // The editor finishes only if the save succeeded. On failure a short toast appears and the
        // editor stays open.
        if (Editor3DActivity.saveSkin(Editor3DActivity.this)) {
          Editor3DActivity.finishEditing(Editor3DActivity.this, true);
          return;
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(Editor3DActivity.getContext(Editor3DActivity.this), "Save failed", Toast.LENGTH_SHORT).show();
      }
    }, new SweetAlertDialog.OnSweetClickListener() {
      @Override
      public void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        Editor3DActivity.discardChanges(Editor3DActivity.this);
      }
    });
  }

  private void showModelOptionsDialog() {
    View anchor = findViewById(ResourceIds.model_button);
    Dialog dialog = new Dialog(context, StyleResources.dialog_theme);
    // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
    dialog.requestWindowFeature(1);
    dialog.setContentView(ResourceIds2.dialog_model_options);
    dialog.setCancelable(true);
    applyDialogBackground(dialog);
    int[] optionIds = {ResourceIds.model_option_0, ResourceIds.model_option_1, ResourceIds.model_option_2,
            ResourceIds.model_option_3, ResourceIds.model_option_4, ResourceIds.model_option_5,
            ResourceIds.model_option_none};
    // These values run parallel to optionIds, with the "none" option mapped to -1. The loop bound
    // of 7 must match both arrays.
    int[] optionValues = {0, 1, 2, 3, 4, 5, -1};
    for (int i = 0; i < 7; i++) {
      int option = optionValues[i];
      View optionView = dialog.findViewById(optionIds[i]);
      if (optionView != null) {
        optionView.setSelected(option == modelOption);
        optionView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View clicked) {
            // Tapping the option already in use only dismisses the dialog.
            if (Editor3DActivity.getModelOption(Editor3DActivity.this) != option) {
              Editor3DActivity.getEditorController(Editor3DActivity.this)
                      .changePart(Editor3DActivity.getModelOption(Editor3DActivity.this), option);
              Editor3DActivity.setModelOption(Editor3DActivity.this, option);
              Editor3DActivity.onModelOptionChanged(Editor3DActivity.this);
              if (Editor3DActivity.isPreviewShown(Editor3DActivity.this)) {
                Editor3DActivity.refreshPreview(Editor3DActivity.this);
              }
            }
            dialog.dismiss();
          }
        });
      }
    }
    View closeView = dialog.findViewById(ResourceIds.model_options_close);
    if (closeView != null) {
      closeView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          dialog.dismiss();
        }
      });
    }
    positionDialog(dialog, anchor);
    dialog.show();
  }

  public void onSelectionAction(int actionId) {
    // In paste mode, copy and delete first cancel the paste and then act on the selection. Flip
    // and rotate act on the pasted content. Fill falls through to the normal handling below.
    if (selectionMode == SelectionMode.PASTE) {
      if (actionId == ResourceIds.action_delete || actionId == ResourceIds.action_copy) {
        cancelPaste();
        if (actionId == ResourceIds.action_delete) {
          deleteSelection();
          return;
        }
        copySelection();
        return;
      }
      if (actionId == ResourceIds.action_flip_horizontal) {
        applyFilter(BitmapUtils.FlipDirection.HORIZONTAL);
        return;
      }
      if (actionId == ResourceIds.action_flip_vertical) {
        applyFilter(BitmapUtils.FlipDirection.VERTICAL);
        return;
      }
      if (actionId == ResourceIds.action_rotate) {
        rotatePaste();
        return;
      }
    }
    if (actionId == ResourceIds.action_copy) {
      copySelection();
      return;
    }
    if (actionId == ResourceIds.action_delete) {
      deleteSelection();
      return;
    }
    if (actionId == ResourceIds.action_flip_horizontal) {
      flipSelection(DrawingView.Orientation.HORIZONTAL, EditRecord.BrushMode.FLIP_HORIZONTAL,
              getString(StringResources.flip_horizontal));
      return;
    }
    if (actionId == ResourceIds.action_flip_vertical) {
      flipSelection(DrawingView.Orientation.VERTICAL, EditRecord.BrushMode.FLIP_VERTICAL,
              getString(StringResources.flip_vertical));
      return;
    }
    if (actionId == ResourceIds.action_rotate) {
      rotateSelection();
      return;
    }
    if (actionId == ResourceIds.action_fill) {
      fillSelection();
    }
  }

  public void clearSelectionHandles() {
    // The handles are hidden and also made unclickable and disabled, so a stale listener cannot
    // fire.
    View handles = findViewById(ResourceIds.selection_handles);
    if (handles != null) {
      handles.setVisibility(View.GONE);
      handles.setOnClickListener(null);
      handles.setClickable(false);
      handles.setEnabled(false);
    }
    View handleButton = (ImageButton) findViewById(ResourceIds.selection_handle_button);
    if (handleButton != null) {
      handleButton.setOnClickListener(null);
      handleButton.setTag(null);
      handleButton.setClickable(false);
      handleButton.setEnabled(false);
    }
    notifyColorListeners(new ResultListener() {
      @Override
      public void onResult(ColorPaletteFragment page) {
        // Palette pages are told to ignore clicks while the handles are cleared.
        page.suppressClicks();
      }
    });
  }

  public void setOverlayTint(boolean visible, int color) {
    // Overlay views are created on first use.
    if (overlayImage == null || overlayFrame == null) {
      initOverlayViews();
    }
    ImageView view = overlayImage;
    if (view != null && overlayFrame != null) {
      if (visible) {
        clearSelectionHandles();
        overlayImage.setVisibility(View.VISIBLE);
        overlayFrame.setVisibility(View.VISIBLE);
        // The tint covers the image's opaque pixels, and the color's own alpha becomes the image
        // alpha.
        overlayImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        overlayImage.setImageAlpha(Color.alpha(color));
        return;
      }
      view.setVisibility(View.GONE);
      overlayFrame.setVisibility(View.GONE);
      // Hiding resets the drag offset, so the next show starts at the original position.
      overlayFrame.setTranslationX(0.0F);
      overlayFrame.setTranslationY(0.0F);
      overlayOffsetX = 0;
      overlayOffsetY = 0;
    }
  }

  public boolean isExtensionToolShown() {
    return extensionToolShown;
  }

  public void showColorSwatchPicker() {
    new ColorPickerDialog(context, slimModel, brushColor, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Each swatch view carries its color as an Integer tag.
        int color = (Integer) view.getTag();
        boolean added = ColorPalette.addRecentColor(Editor3DActivity.getContext(Editor3DActivity.this), color);
        Editor3DActivity.this.applyPaletteChoice(added, color);
        Editor3DActivity.this.setSelectedColor(color);
      }
    }).show();
  }

  public void toggleBottomPanel(boolean forceHide) {
    if (bottomBar == null) {
      bottomBar = (FrameLayout) findViewById(ResourceIds.bottom_bar);
    }
    // A panel height of 0 means the sizes have not been computed yet.
    if (panelHeight == 0) {
      computeSizes();
    }
    layoutToolPanel();
    bottomBar.clearAnimation();
    boolean tablet = Application.isTablet(context);
    // On tablets the panel changes without animation. The listeners are called directly with a
    // null animator, so they must not use their argument.
    if (tablet) {
      bottomBar.setLayoutTransition(null);
    }
    // The bar is shown only when it is currently not visible and forceHide is false. Every other
    // call hides it.
    if (!forceHide && bottomBar.getVisibility() != View.VISIBLE) {
      if (tablet) {
        bottomBar.setVisibility(View.VISIBLE);
        layoutFloatingPanel();
        showListener.onAnimationStart(null);
        showListener.onAnimationEnd(null);
        return;
      }
      ViewPropertyAnimator animator = bottomBar.animate();
      if (Application.isTabletLandscape(context)) {
        int width = panelWidth;
        // A width of 0 or less falls back to the bar's measured width.
        int offset = width <= 0 ? bottomBar.getWidth() : width;
        bottomBar.setTranslationX(-offset);
        animator.translationX(0.0F);
      } else {
        View view = bottomBar;
        // Starts one bar-height below its resting place and slides up over 200 ms.
        view.setTranslationY(view.getHeight());
        animator.translationY(0.0F);
      }
      bottomBar.setVisibility(View.VISIBLE);
      layoutFloatingPanel();
      animator.setDuration(200L).setListener(showListener);
      return;
    }
    if (tablet) {
      layoutFooter(false);
      hideListener.onAnimationEnd(null);
      return;
    }
    ViewPropertyAnimator animator = bottomBar.animate();
    if (Application.isTabletLandscape(context)) {
      int width = panelWidth;
      animator.translationX(-(width <= 0 ? bottomBar.getWidth() : width));
    } else {
      animator.translationY(bottomBar.getHeight());
    }
    layoutFooter(false);
    animator.setDuration(200L).setListener(hideListener);
  }

  public void applyPaletteChoice(boolean added, int color) {
    notifyColorListeners(new ResultListener() {
      @Override
      public void onResult(ColorPaletteFragment page) {
        page.updateColorList(added, color);
      }
    });
  }

  public void resetToolState() {
    // Only mode 1 has tool state to reset.
    if (mode != 1) {
      return;
    }
    int page = currentPage;
    // Only pages 0 and 9 are kept. Any other page falls back to 0.
    if (page != 0 && page != 9) {
      page = 0;
    }
    int index = indexOfTag(page);
    selectPage(index);
    switchPageAndTool(index, page, false, false);
    int targetPage = page;
    // Posted so the visibility is applied after the page switch has been processed.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Editor3DActivity.setPageToolsVisible(Editor3DActivity.this, targetPage == 0);
      }
    });
  }

  public String getScopeTitle() {
    int ordinal = paintScope.ordinal();
    // Ordinal 1 and ordinal 2 have their own titles. Ordinal 0 and any other value use the default
    // title.
    if (ordinal != 1) {
      if (ordinal != 2) {
        return getString(StringResources.scope_default);
      }
      return getString(StringResources.scope_second);
    }
    return getString(StringResources.scope_first);
  }

  public void clearLayerCache() {
    layerCache = null;
  }

  public boolean hasSelectionHandles() {
    View view = findViewById(ResourceIds.selection_handles);
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  public void setBrightValue(int value) {
    brightness = value;
    // The value is centered on 5. Worked example: value 7 gives step 2 and amount 40, and value 3
    // gives step -2 and amount -40.
    int step = value - 5;
    brightnessAmount = step * 20;
    DebugLog.logWarning(DebugLog.callerTag(), "Editor3D setBrightValue " + value + " amount " + brightnessAmount);
    // The drawing view receives the step, not the scaled amount.
    if (colorAlphaEnabled) {
      DrawingView view = drawingView;
      if (view != null) {
        view.setBrightenStep(step);
      }
    }
  }

  public boolean isSlimModel() {
    return slimModel;
  }

  public boolean isPasteMode() {
    return mode == 1;
  }

  public void setActiveColor(int color) {
    setPaintColor(color);
    DrawingView view = drawingView;
    if (view != null) {
      view.setTempColor(color);
    }
    // The brush preview is redrawn only with colorAlphaEnabled, but the drawing view's temporary
    // color is set either way.
    if (colorAlphaEnabled) {
      updateBrushPreview();
    }
    ColorPaletteFragment page = getCurrentPage();
    if (page != null) {
      page.setPreviewColor(color);
    }
  }

  public void updateLayers(ArrayList list, int index, boolean selected) {
    int[] pages = defaultIndices();
    for (int pageIndex : pages) {
      ColorPaletteFragment page = getPageFragment(pageIndex);
      // Only pages in swatch mode receive the list. Other pages keep their own colors.
      if (page != null && page.isSwatchMode()) {
        page.setColors(list, index, selected);
      }
    }
  }

  public Bitmap getCurrentBitmap() {
    // Source order is the live canvas bitmap (if present and not recycled), then the controller's
    // bitmap, then the loaded skin bitmap.
    if (colorAlphaEnabled) {
      DrawingView view = drawingView;
      if (view != null) {
        Bitmap canvasBitmap = view.getCanvasBitmap();
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
          return canvasBitmap;
        }
      }
    }
    if (editorController.getBitmap() != null) {
      return editorController.getBitmap();
    }
    return skinBitmap;
  }

  public void setPanelIndex(int index) {
    panelIndex = index;
  }

  public int getBaseColor() {
    return brushColor;
  }

  public List getLayerList() {
    // The list is built from the current bitmap on the first call and reused until clearLayerCache
    // sets it back to null.
    ArrayList list = layerCache;
    if (list != null) {
      return list;
    }
    return layerCache = collectColors(getCurrentBitmap(), slimModel);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Once a gesture is active, it takes every event until UP (1) or CANCEL (3), and the handlers
    // below never see them. MOVE (2) drives the camera drag.
    if (isGestureActive) {
      int actionMasked = event.getActionMasked();
      if (actionMasked == MotionEvent.ACTION_MOVE) {
        // In mode 2 the loupe is shown while dragging and hidden again when the gesture ends.
        if (mode == 2) {
          setLoupeHidden(false);
        }
        handleCameraDrag(event.getRawX(), event.getRawY());
      }
      if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
        isGestureActive = false;
        isDraggingPointer = false;
        if (mode == 2) {
          setLoupeHidden(true);
        }
        onDragEnded();
      }
      return true;
    }
    // The handlers run in priority order and the first one that consumes the event wins.
    // Reordering them changes which tool reacts to a touch.
    if (consumeTouch(event)) {
      return true;
    }
    if (handleGestureTouch(event)) {
      return true;
    }
    // Multi-touch is handled here only when it starts on the frame. Pointer dragging is cleared
    // first so a second finger does not keep a stroke going.
    if (colorAlphaEnabled && event.getPointerCount() > 1 && isTouchOnFrame(event)) {
      isDraggingPointer = false;
      if (handleMultiTouch(event)) {
        return true;
      }
    }
    if (colorAlphaEnabled && handlePasteTouch(event)) {
      return true;
    }
    if (colorAlphaEnabled && handleSelectionTouch(event)) {
      return true;
    }
    if (colorAlphaEnabled && handleFaceTouch(event)) {
      return true;
    }
    // Events no handler consumed go to the normal view hierarchy.
    return super.dispatchTouchEvent(event);
  }

  public void setSelectedColor(int color) {
    setPaintColor(color);
    DebugLog.logWarning(DebugLog.callerTag(), "Editor3D setSelectedColor " + Integer.toHexString(color));
    // With colorAlphaEnabled only the brush preview is refreshed. Otherwise the drawing view's
    // color and temporary color are both set.
    if (colorAlphaEnabled) {
      updateBrushPreview();
    } else {
      DrawingView view = drawingView;
      if (view != null) {
        view.setColor(color);
        drawingView.setTempColor(color);
      }
    }
    notifyPaletteListeners(new ResultListener() {
      @Override
      public void onResult(ColorPaletteFragment page) {
        // Each page marks the brush colour; applyExternalColor would hand it back here again.
        page.selectColor(color);
      }
    });
    RingView wheel = colorWheel;
    // The color wheel follows the color only in mode 2.
    if (wheel != null && mode == 2) {
      wheel.setCurrentColor(color);
    }
  }

  public void notifyExtensionTool() {
    if (isExtensionToolShown()) {
      // The fragment is looked up by tag and updated only if it is a ColorPickerFragment.
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");
      if (fragment instanceof ColorPickerFragment) {
        ((ColorPickerFragment) fragment).setColor(brushColor);
      }
    }
  }

    private static final String EXTRA_OPEN_ADS_AFTER_EDITOR = "EXTRA_OPEN_ADS_WHEN_LOADED";

    private static final int MODE_HAND = 0;
    private static final int MODE_BRUSH = 1;
    private static final int MODE_PICKER = 2;
    private static final int MODE_FLOOD_FILL = 3;
    private static final int MODE_PASTE = 6;
    private int frameOffsetY = 0;
    private View bottomBar2;
    private boolean restoreDisabled;
    private View placeholderView;
    private float anchorX;
    private boolean hintShown;
    private boolean savedState;
    private Quaternion brushState;
    private Button primaryButton;
    private ViewPropertyAnimator viewAnimator;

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
        this.mode = this.mode2 = this.toolMode = this.currentTool = modeId;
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
        // Entering flood fill resets selectedShade to 5 and loads the pixel buffer. Leaving flood
        // fill drops the buffer, so pixels is non-null only while flood fill is active.
        if (modeId == MODE_FLOOD_FILL && previousMode != MODE_FLOOD_FILL) {
            this.selectedShade = 5;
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
        // The model type is read under these names too.
        this.bodyPart = this.modelName = this.modelType = this.skinModel = this.skinType = this.imageType;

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
        this.skinCanvas = this.document = this.controller = this.editorController;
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




        // The second layer is read as outerLayerSelected (setSecondLayer sets both) and slimModel too.
        this.outerLayerSelected = this.slimModel = this.colorAlphaEnabled;
        this.editorController.setListener(new TextureEditor.StateListener() {

            @Override
            public void onChanged(boolean canUndo, boolean canRedo) {
                        Editor3DActivity.setButtonsEnabled(Editor3DActivity.this, canUndo, canRedo);
            }
        });

        this.loadUvMap();
        this.initButtons();
        this.initToolbars();
        this.initPanels();
        this.bindToolbarViews();
        this.setupBanner();
        this.initRenderers();
        this.initViewPager();
        this.initScaleGestures();
        this.initListeners();
        // The part options dialog marks the part being shown, the whole skin (-1) by default.
        this.modelOption = this.brushStyle;
        this.updateSkinInfo();
        // Seeds the undo/redo buttons from the controller's current state, as the listener above
        // is only passed values through onChanged.
        this.setUndoRedoEnabled(this.editorController.canUndo(), this.editorController.canRedo());
        this.showDropperTip();
        this.watchLayoutHeight();
        this.updateModeViews();
        this.saveEditorState();
        // The tutorial, until it has been seen once (then the brush size tooltip).
        this.showTutorialOverlay();
        this.showDialogIfNeeded();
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
            if (this.frameOffsetY == 0) {
                this.frameOffsetY = localY - BitmapUtils.dpToPx(56);
            }

            this.overlayFrame.setTranslationX(localX - BitmapUtils.dpToPx(8));
            this.overlayFrame.setTranslationY(frameOffsetY);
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

        int count = this.capture.size();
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
                setFillTolerance(Editor3DActivity.this, (float) progress / 100.0F);
                updateToleranceText(Editor3DActivity.this, valueText);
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
        this.positionDialog(fillDialog, anchor);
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

    // Accessors and members that the pieces call and none of them declared.

    static Dialog accessGetPreviewDialog(Editor3DActivity activity) {
        return activity.previewDialog;
    }

    static ScaleGestureDetector accessGetPreviewScaleDetector(Editor3DActivity activity) {
        return activity.previewScaleDetector;
    }

    static ClipboardStore accessGetSavedSelections(Editor3DActivity activity) {
        return activity.savedSelections;
    }

    static int accessGetViewMode(Editor3DActivity activity) {
        return activity.viewMode;
    }

    static boolean accessIsPreviewScaling(Editor3DActivity activity) {
        return activity.previewScaling;
    }

    static void accessSetPreviewDialog(Editor3DActivity activity, Dialog value) {
        activity.previewDialog = value;
    }

    static void accessSetPreviewScaling(Editor3DActivity activity, boolean value) {
        activity.previewScaling = value;
    }

    static ClipboardStore getCapture(Editor3DActivity activity) {
        return activity.capture;
    }

    static Context getContext(Editor3DActivity activity) {
        return activity.context;
    }

    static SkinGLSurfaceView getGlView(Editor3DActivity activity) {
        return activity.glView;
    }

    static float getGridOpacity(Editor3DActivity activity) {
        return activity.gridOpacity;
    }

    static Handler getHandler(Editor3DActivity activity) {
        return activity.handler;
    }

    static Dialog getMenuDialog(Editor3DActivity activity) {
        return activity.menuDialog;
    }

    static View getMessageBar(Editor3DActivity activity) {
        return activity.messageBar;
    }

    static int getMode(Editor3DActivity activity) {
        return activity.mode;
    }

    static int getModelOption(Editor3DActivity activity) {
        return activity.modelOption;
    }

    static Bitmap getPreviewBitmap(Editor3DActivity activity) {
        return activity.previewBitmap;
    }

    static boolean getPreviewing(Editor3DActivity activity) {
        return activity.previewing;
    }

    static int getPreviousTool(Editor3DActivity activity) {
        return activity.previousTool;
    }

    static SkinRenderer getRenderer(Editor3DActivity activity) {
        return activity.renderer;
    }

    static int getSelectedIndex(Editor3DActivity activity) {
        return activity.selectedIndex;
    }

    static SkinRenderer getSkinRenderer(Editor3DActivity activity) {
        return activity.skinRenderer;
    }

    static View getToolPanel(Editor3DActivity activity) {
        return activity.toolPanel;
    }

    static TooltipPopup getToolPopup(Editor3DActivity activity) {
        return activity.toolPopup;
    }

    static boolean isBusy(Editor3DActivity activity) {
        return activity.busy;
    }

    static boolean isDropperEnabled(Editor3DActivity activity) {
        return activity.dropperEnabled;
    }

    static boolean isGridEnabled(Editor3DActivity activity) {
        return activity.gridEnabled;
    }

    static boolean isPreviewShown(Editor3DActivity activity) {
        return activity.previewShown;
    }

    static boolean isRotateEnabled(Editor3DActivity activity) {
        return activity.rotateEnabled;
    }

    static boolean isRotating(Editor3DActivity activity) {
        return activity.rotating;
    }

    static boolean isSettingsChanged(Editor3DActivity activity) {
        return activity.settingsChanged;
    }

    static void setCameraAnimator(Editor3DActivity activity, ValueAnimator value) {
        activity.cameraAnimator = value;
    }

    static void setCheckerboardVisible(Editor3DActivity activity, boolean value) {
        activity.checkerboardVisible = value;
    }

    static void setDialog(Editor3DActivity activity, Dialog value) {
        activity.dialog = value;
    }

    static void setFillMode(Editor3DActivity activity, FaceMode value) {
        activity.fillMode = value;
    }

    static void setGestureActive(Editor3DActivity activity, boolean value) {
        activity.gestureActive = value;
    }

    static void setGridEnabled(Editor3DActivity activity, boolean value) {
        activity.gridEnabled = value;
    }

    static void setGridOpacity(Editor3DActivity activity, float value) {
        activity.gridOpacity = value;
    }

    static void setMenuDialog(Editor3DActivity activity, Dialog value) {
        activity.menuDialog = value;
    }

    static void setModelOption(Editor3DActivity activity, int value) {
        activity.modelOption = value;
    }

    static void setPanX(Editor3DActivity activity, float value) {
        activity.panX = value;
    }

    static void setPanY(Editor3DActivity activity, float value) {
        activity.panY = value;
    }

    static void setRotateAmount(Editor3DActivity activity, float value) {
        activity.rotateAmount = value;
    }

    static void setRotateEnabled(Editor3DActivity activity, boolean value) {
        activity.rotateEnabled = value;
    }

    static void setRotateLockTask(Editor3DActivity activity, Runnable value) {
        activity.rotateLockTask = value;
    }

    static void setSettingsChanged(Editor3DActivity activity, boolean value) {
        activity.settingsChanged = value;
    }

    static void setTouchDown(Editor3DActivity activity, boolean value) {
        activity.touchDown = value;
    }

    static void setTouchStartX(Editor3DActivity activity, float value) {
        activity.touchStartX = value;
    }

    static void setTouchStartY(Editor3DActivity activity, float value) {
        activity.touchStartY = value;
    }

    static void setTouchTracking(Editor3DActivity activity, boolean value) {
        activity.touchTracking = value;
    }

    static void accessApplyAdjustment(Editor3DActivity activity, int seekBarId, int value) {
        if (seekBarId == ResourceIds.hue_seek_bar) {
            activity.hslHue = value;
        } else if (seekBarId == ResourceIds.saturation_seek_bar) {
            activity.hslSaturation = value;
        } else if (seekBarId == ResourceIds.brightness_seek_bar) {
            activity.hslLightness = value;
        }
        activity.hslChanged = true;
        activity.applyHslAdjustment();
    }

    static void callBindActionButton(Editor3DActivity activity, ThumbnailAdapter info, TextView countView, TextView emptyLabel,
            TextView selectedLabel, View selectionControls, View actionButton, ImageView actionIcon, TextView actionText, int count) {
        activity.updateSelectionInfo(info, countView, emptyLabel, selectedLabel, selectionControls, actionButton, actionIcon, actionText, count);
    }

    static void callSelectPanelItem(Editor3DActivity activity, ClipboardItem item, int index) {
        activity.pasteFromClipboard(item, index);
    }

    static void doSelectToolMode(Editor3DActivity activity, SelectionMode toolMode) {
        activity.setEditMode(toolMode);
    }

    static void accessDismissPreview(Editor3DActivity activity) {
        if (activity.previewDialog != null && activity.previewDialog.isShowing()) {
            activity.previewDialog.dismiss();
        }
    }

    static void accessEditSliderValue(Editor3DActivity activity, SeekBar bar, TextView label, int offset) {
        activity.showValueInputDialog(bar, label, offset);
    }

    static Bitmap accessGetAdjustBitmap(Editor3DActivity activity) {
        return activity.hslSourceBitmap;
    }

    static void accessHideHint(Editor3DActivity activity) {
        activity.hideHintView();
    }

    static boolean accessIsPanelExpanded(Editor3DActivity activity) {
        return activity.floatingBarExpanded;
    }

    static void accessOnPreviewDismissed(Editor3DActivity activity) {
        if (activity.previewGlView != null) {
            activity.previewGlView.onPause();
        }
        activity.previewing = false;
    }

    static void accessRunDeferredUpdate(Editor3DActivity activity) {
        activity.scheduleUpdate();
    }

    static void accessSetPanelExpanded(Editor3DActivity activity, boolean expanded) {
        activity.floatingBarExpanded = expanded;
        activity.updateFloatingBarLayout();
    }

    static void accessShowPanel(Editor3DActivity activity) {
        activity.showPreviewPanel(true);
    }

    static void applyFaceSelection(Editor3DActivity activity, CubeFaces.CubeFace face) {
        activity.cancelCapture();
        activity.onGuideCubeFaceHit(face);
        activity.openFaceEditor(face);
    }

    static void applyPaletteSelection(Editor3DActivity activity) {
        activity.setBrushColor(activity.brushColor);
    }

    static void applyPickedColor(Editor3DActivity activity, Integer color) {
        activity.onColorChosen(color);
    }

    static void applyPreviewAdjustment(Editor3DActivity activity, int seekBarId, int value) {
        accessApplyAdjustment(activity, seekBarId, value);
    }

    static void applyRegionAt(Editor3DActivity activity, ClipboardStore clipboard, SkinRegionMap.SkinRegion region) {
        if (clipboard == null || region == null) {
            return;
        }
        clipboard.ensureLoaded();
        if (!clipboard.isEmpty()) {
            activity.currentTarget = region;
            activity.pasteFromClipboard((ClipboardItem) clipboard.getItems().get(0), 0);
        }
    }

    static void applyTool(Editor3DActivity activity, CubeFaces.CubeFace face) {
        activity.onGuideCubeFaceHit(face);
    }

    static void assignTooltip(Editor3DActivity activity, ArrowTooltip tooltip) {
        activity.tooltip = tooltip;
    }

    static void beginModelScale(Editor3DActivity activity) {
        activity.scaleStart = activity.canvasZoom;
        activity.scalePending = true;
    }

    static int brushColorOf(Editor3DActivity activity) {
        return activity.getBrushColor();
    }

    static void cancelSelection(Editor3DActivity activity) {
        activity.clearSelection();
    }

    static void cancelStroke(Editor3DActivity activity) {
        // Only a stroke that is open and has pixels is recorded and undone; an edit already
        // committed stays.
        if (activity.editorController.commitPending()) {
            activity.undoEdit();
        }
    }

    static void closeTransformPanel(Editor3DActivity activity) {
        if (activity.transformPanel != null) {
            activity.transformPanel.setVisibility(View.GONE);
        }
    }

    static Integer colorForViewport(Editor3DActivity activity, int left, int top, int width, int height) {
        return activity.sampleColorAt(left + width / 2, top + height / 2);
    }

    static void commitPasteLayer(Editor3DActivity activity) {
        activity.commitPaste(true);
    }

    static void discardChanges(Editor3DActivity activity) {
        activity.dirty = false;
        activity.clearTempSkinPrefs();
        activity.saveEditedBitmap();
    }

    static void dismissHint(Editor3DActivity activity) {
        activity.hideHintView();
    }

    /**
     * A pick on the model: the fill tool fills from the picked texel, the dropper takes its colour,
     * any other tool paints the stroke on from the last texel to it.
     */
    static void dispatchAction(Editor3DActivity activity, SkinRegionMap.SkinRegion region) {
        if (activity.mode2 == MODE_FILL) {
            if (activity.editorController.fill(activity.fillScope, region, activity.getPaintColor(), activity.fillTolerance)
                    && activity.editorController.commitPending()) {
                activity.dirty = true;
                activity.scheduleUpdate();
            }
        } else if (activity.mode2 == MODE_PICKER) {
            // The dropper's pick ends the stroke begun on the hit at once, empty.
            activity.commitStroke();
            Integer picked = activity.editorController.getMapColor(region, activity.outerLayerSelected);
            if (picked != null) {
                activity.onColorChosen(picked);
            }
        } else {
            activity.paintStroke(activity.lastRegion, region);
        }
        activity.lastRegion = region;
    }

    static void dispatchDrag(Editor3DActivity activity, float x, float y) {
        activity.lastDragX = x;
        activity.lastDragY = y;
        activity.dragging = true;
    }

    static void doShowBitmap(Editor3DActivity activity, Bitmap bitmap, boolean animate) {
        activity.showFaceBitmap(bitmap, animate);
    }

    static void exitEditor(Editor3DActivity activity, boolean saved) {
        activity.closeEditor(saved);
    }

    static void finishDrag(Editor3DActivity activity) {
        activity.dragging = false;
        activity.orbiting = false;
    }

    static void finishEditing(Editor3DActivity activity) {
        activity.scheduleUpdate();
    }

    static void flipClipboard(Editor3DActivity activity, BitmapUtils.FlipDirection direction) {
        activity.applyFilter(direction);
    }

    static boolean forwardSelectionTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.handleSelectionTouch(event);
    }

    static SkinRenderer getBodyModel(Editor3DActivity activity) {
        return activity.renderer;
    }

    static float[] getLastFocus(Editor3DActivity activity) {
        return new float[] {activity.lastFocusX, activity.lastFocusY};
    }

    static Button getConnectedButton(Editor3DActivity activity) {
        return activity.connectedButton;
    }

    static int getCurrentColor(Editor3DActivity activity) {
        return activity.getPaintColor();
    }

    static ColorPaletteFragment getCurrentScene(Editor3DActivity activity) {
        return activity.getPageFragment(activity.currentPage);
    }

    static Dialog getDialog2(Editor3DActivity activity) {
        return activity.dialog;
    }

    static Dialog getDialog3(Editor3DActivity activity) {
        return activity.activeDialog;
    }

    static View getEraseButton(Editor3DActivity activity) {
        return activity.layerButton;
    }

    static View getFrameView(Editor3DActivity activity) {
        return activity.glView;
    }

    static SkinGLSurfaceView getGlSurface(Editor3DActivity activity) {
        return activity.glView;
    }

    static SelectionMode getSelectionMode(Editor3DActivity activity) {
        return activity.selectionMode;
    }

    static View getViewSettingsButton(Editor3DActivity activity) {
        return activity.viewSettingsButton;
    }

    static View getOverlayContainer(Editor3DActivity activity) {
        return activity.overlayContainer;
    }

    static ColorPaletteFragment getPage(Editor3DActivity activity) {
        return activity.getPageFragment(activity.currentPage);
    }

    static Editor3DPasteOverlayView getPasteOverlayView(Editor3DActivity activity) {
        return activity.pasteOverlay;
    }

    static RingView getPivotView(Editor3DActivity activity) {
        return activity.colorWheel;
    }

    static Button getReplaceButton(Editor3DActivity activity) {
        return activity.replaceButton;
    }

    static View getSelectButton(Editor3DActivity activity) {
        return activity.cubeButton;
    }

    /** The selection overlay while a selection is being edited; null otherwise. */
    static View getSelectionView(Editor3DActivity activity) {
        Editor3DSelectionOverlayView overlay = activity.selectionOverlay;
        return overlay != null && overlay.isActive() ? overlay : null;
    }

    static TextView getFillToleranceLabel(Editor3DActivity activity) {
        return activity.fillToleranceLabel;
    }

    static View getToolPanel2(Editor3DActivity activity) {
        return activity.toolPanel;
    }

    static boolean handlePaintTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.handleDrawTouch(event);
    }

    static boolean handleTouch(Editor3DActivity activity, MotionEvent event) {
        return activity.handleTouchEvent(event);
    }

    static boolean hasActiveTouch(Editor3DActivity activity) {
        return activity.touchDown;
    }

    static boolean hasPendingUpload(Editor3DActivity activity) {
        return activity.pendingRedraw;
    }

    static void hideBanner(Editor3DActivity activity) {
        if (activity.bannerView != null) {
            activity.bannerView.setVisibility(View.GONE);
        }
    }

    static void hideMessageBar(Editor3DActivity activity) {
        activity.hideMessage();
    }

    static void hideOverlay(Editor3DActivity activity) {
        if (activity.overlayView != null) {
            activity.overlayView.setVisibility(View.GONE);
        }
        activity.overlayShown = false;
    }

    static void hideTool(Editor3DActivity activity) {
        if (activity.toolPanel != null) {
            activity.toolPanel.setVisibility(View.GONE);
        }
    }

    static boolean hitsPaint(Editor3DActivity activity, RectF bounds) {
        return activity.getPasteBoundsOnScreen(bounds);
    }

    static void importBitmap(Editor3DActivity activity, Bitmap bitmap, String notice) {
        activity.startPaste(bitmap, null);
        if (notice != null) {
            activity.showMessage(notice);
        }
    }

    static boolean isPasting(Editor3DActivity activity) {
        return activity.pasteMode;
    }

    static boolean isEditing(Editor3DActivity activity) {
        return activity.selectionActive;
    }

    static boolean isTouchTracking(Editor3DActivity activity) {
        return activity.touchTracking;
    }

    static boolean isLoading(Editor3DActivity activity) {
        return activity.isLoadingAsync;
    }

    static boolean isSecondaryMode(Editor3DActivity activity) {
        return activity.colorAlphaEnabled;
    }

    /** The Lock button's state: while set, neither the guide cube nor a drag on the model turns it. */
    private boolean rotationLocked;

    static boolean isShowingSkin(Editor3DActivity activity) {
        return activity.skinBitmap != null && !activity.busy && !activity.rotationLocked;
    }

    static boolean isToolsVisible(Editor3DActivity activity) {
        return activity.toolsView != null && activity.toolsView.getVisibility() == View.VISIBLE;
    }

    static void layoutBanner(Editor3DActivity activity) {
        activity.layoutBottomBar();
    }

    static void onBrushSizeChanged(Editor3DActivity activity, int size, boolean fromUser) {
        activity.brushSize = size < 1 ? 1 : Math.min(8, size);
        activity.updateBrushSizeLabels();
    }

    static void onFrame(Editor3DActivity activity) {
        activity.frameCount++;
        activity.refreshAfterRender();
    }

    static void onHideTimeout(Editor3DActivity activity) {
        activity.hideFloatingViews();
    }

    static void onMenuClosed(Editor3DActivity activity) {
        activity.menuDialog = null;
    }

    static void onModelOptionChanged(Editor3DActivity activity) {
        activity.brushStyle = activity.modelOption;
        activity.updateSkinInfo();
    }

    static void onSettingsChanged(Editor3DActivity activity) {
        activity.settingsChanged = true;
    }

    static void onTooltipShown(Editor3DActivity activity) {
        activity.markViewSettingsTooltipShown();
    }

    static void open2DView(Editor3DActivity activity, Bitmap bitmap, boolean animate) {
        activity.showFaceBitmap(bitmap, animate);
    }

    static void openOptions(Editor3DActivity activity) {
        activity.toggleOptions();
    }

    static void positionDropper(Editor3DActivity activity) {
        activity.releaseDropper();
    }

    static void postOnUi(Editor3DActivity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    static void redrawSkin(Editor3DActivity activity) {
        activity.uploadSkinBitmap();
    }

    static void refreshAfterTouch(Editor3DActivity activity) {
        activity.refreshAfterRender();
    }

    static void refreshFaceButtons(Editor3DActivity activity) {
        if (activity.faceButton != null) {
            activity.faceButton.setSelected(activity.fillScope == FaceMode.FACE);
        }
        if (activity.connectedButton != null) {
            activity.connectedButton.setSelected(activity.fillScope == FaceMode.CONNECTED);
        }
        if (activity.replaceButton != null) {
            activity.replaceButton.setSelected(activity.fillScope == FaceMode.REPLACE);
        }
    }

    static void refreshMenu(Editor3DActivity activity) {
        activity.refreshPasteUiState(null);
    }

    static void refreshOverlays(Editor3DActivity activity) {
        activity.updateOverlayVisibility();
    }

    static void refreshPage(Editor3DActivity activity) {
        activity.updatePagerVisibility();
    }

    static void refreshPaint(Editor3DActivity activity) {
        activity.uploadSkinBitmap();
    }

    static void refreshPanels(Editor3DActivity activity) {
        activity.updateToolPanels();
    }

    static void refreshPreview(Editor3DActivity activity) {
        activity.reloadPreview();
    }

    static void refreshPreview2(Editor3DActivity activity) {
        activity.reloadPreview();
    }

    static void refreshSide(Editor3DActivity activity) {
        activity.updateSideBarWidth();
    }

    static void refreshSkinView(Editor3DActivity activity) {
        if (activity.glView != null) {
            activity.glView.requestRender();
        }
    }

    static void refreshToolState(Editor3DActivity activity) {
        activity.updateToolPanels();
    }

    static void refreshViews(Editor3DActivity activity) {
        refreshCanvasViews(activity);
    }

    static void refreshViews2(Editor3DActivity activity) {
        refreshCanvasViews(activity);
    }

    static void resetBrushState(Editor3DActivity activity) {
        activity.resetToolState();
    }

    static void resetClipboard(Editor3DActivity activity) {
        activity.clearPasteState();
    }

    static void resetDrawing(Editor3DActivity activity) {
        if (activity.drawingView != null) {
            activity.drawingView.invalidate();
        }
    }

    static void resetOffsets(Editor3DActivity activity) {
        activity.resetPanState();
    }

    static void resetPaste(Editor3DActivity activity) {
        activity.clearPasteState();
    }

    static Integer resolvePickedColor(Editor3DActivity activity, int part, int face, int x, int y) {
        return activity.readColorAt(part, face, x, y);
    }

    static void resumePendingMode(Editor3DActivity activity) {
        Runnable action = activity.pendingAction;
        activity.pendingAction = null;
        if (action != null) {
            action.run();
        }
    }

    static void rotateBack(Editor3DActivity activity) {
        activity.resetCameraAnimated(null);
    }

    static void rotateClipboard(Editor3DActivity activity) {
        activity.pasteRotation = (activity.pasteRotation + 90) % 360;
        Bitmap pasted = activity.pasteOverlay != null ? activity.pasteOverlay.getWorkingBitmap() : null;
        if (pasted != null) {
            activity.pasteOverlay.setWorkingBitmap(quarterTurned(pasted));
        }
    }

    static void runPendingUpdate(Editor3DActivity activity) {
        activity.flushPendingBitmap();
    }

    static void runWithResult(Editor3DActivity activity, ResultListener listener) {
        ColorPaletteFragment fragment = activity.getPageFragment(activity.currentPage);
        if (fragment != null) {
            listener.onResult(fragment);
        }
    }

    static void scaleModel(Editor3DActivity activity, float factor) {
        activity.applyPinchZoom(factor);
    }

    static void scalePanel(Editor3DActivity activity, float factor) {
        activity.panelScale *= factor;
        activity.scalePreview(activity.panelScale);
    }

    static void scaleRender(Editor3DActivity activity, float scale) {
        activity.applyRenderScale(scale);
    }

    static void selectPaletteIndex(Editor3DActivity activity, Integer index) {
        if (index != null && index >= 0 && index < paletteColors.length) {
            activity.brushColor = paletteColors[index];
        }
    }

    static void setButtonsEnabled(Editor3DActivity activity, boolean canUndo, boolean canRedo) {
        activity.setUndoRedoEnabled(canUndo, canRedo);
    }

    static void setCanvasLocked(Editor3DActivity activity, boolean locked) {
        activity.gestureLocked = locked;
    }

    static void setCurrentRegion(Editor3DActivity activity, SkinRegionMap.SkinRegion region) {
        activity.lastRegion = region;
    }

    static void setEditorEnabled(Editor3DActivity activity, boolean enabled) {
        activity.drawEnabled = enabled;
    }

    static void setLastFocus(Editor3DActivity activity, float x, float y) {
        activity.lastFocusX = x;
        activity.lastFocusY = y;
    }

    static void setLastIndex(Editor3DActivity activity, int index) {
        activity.lastViewSize = index;
    }

    static void setOrbitDragging(Editor3DActivity activity, boolean dragging) {
        activity.orbiting = dragging;
    }

    static void setOrbitEnabled(Editor3DActivity activity, boolean enabled) {
        activity.rotateEnabled = enabled;
    }

    static void setPageToolsVisible(Editor3DActivity activity, boolean visible) {
        if (activity.toolsView != null) {
            activity.toolsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static void setPanelScaling(Editor3DActivity activity, boolean scaling) {
        activity.scalePending = scaling;
    }

    static void setPanelVisible(Editor3DActivity activity, boolean visible) {
        if (activity.toolPanel != null) {
            activity.toolPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static void setRenderReady(Editor3DActivity activity, boolean ready) {
        activity.pendingRedraw = ready;
    }

    static void setRotateLocked(Editor3DActivity activity, boolean locked) {
        activity.zoomLocked = locked;
    }

    static void setRotateMode(Editor3DActivity activity, boolean rotate) {
        activity.rotating = rotate;
    }

    static void setSelectedFace(Editor3DActivity activity, SkinRegionMap.SkinRegion region) {
        activity.currentTarget = region;
    }

    static void setTouchHeld(Editor3DActivity activity, boolean held) {
        activity.touchPending = held;
    }

    static void setTransformActive(Editor3DActivity activity, boolean active) {
        activity.dragging = active;
    }

    static void setFillTolerance(Editor3DActivity activity, float tolerance) {
        activity.fillTolerance = tolerance;
    }

    static void setupDialog(Editor3DActivity activity, Dialog dialog, Button faceButton, Button connectedButton,
            Button replaceButton, View sliderRow, SeekBar seekBar, TextView valueText) {
        activity.faceButton = faceButton;
        activity.connectedButton = connectedButton;
        activity.replaceButton = replaceButton;
        activity.fillTolerancePanel = sliderRow;
        activity.fillToleranceSeekBar = seekBar;
        activity.fillToleranceLabel = valueText;
        refreshFaceButtons(activity);
    }

    static void showBrushTooltipNow(Editor3DActivity activity) {
        activity.showBrushSizeTooltip();
    }

    static void showInvalidValueError(Editor3DActivity activity) {
        Toast.makeText(activity, R.string.invalidDataMessage, Toast.LENGTH_SHORT).show();
    }

    static void syncOverlay(Editor3DActivity activity) {
        // The face has faded in, which ends the capture's turn to it; the cube can be dragged again.
        activity.rotating = false;
        activity.updateOverlaySizes(false);
    }

    static void undo(Editor3DActivity activity) {
        activity.undoEdit();
    }

    static void updateNavigation(Editor3DActivity activity) {
        activity.updateUndoButton();
    }

    static void updateSelectionRect(Editor3DActivity activity, Rect rect) {
        activity.setSelectionRect(rect);
    }

    static void updateSelectionUi(Editor3DActivity activity) {
        activity.refreshPasteUiState(null);
    }

    static void updateSideState(Editor3DActivity activity) {
        activity.updateSelectedState();
    }

    static void updateToleranceText(Editor3DActivity activity, TextView view) {
        if (view != null) {
            view.setText(String.valueOf(Math.round(activity.fillTolerance * 100)));
        }
    }

    static void updateZoomLabelsFor(Editor3DActivity activity, View row, TextView prefix, TextView value, boolean visible,
            float opacity) {
        activity.updatePercentRow(row, prefix, value, visible, opacity);
    }

    private void afterHistoryChange() {
        dirty = true;
        saveRestoreBitmap();
        updateUndoButton();
    }

    private void applyBitmap(Bitmap bitmap, boolean keepZoom) {
        showFaceBitmap(bitmap, keepZoom);
    }

    private void applyBitmapToView(Bitmap bitmap, boolean keepZoom) {
        showFaceBitmap(bitmap, keepZoom);
    }

    private void applyBrushColor() {
        if (drawingView != null) {
            drawingView.setColor(getPaintColor());
        }
    }

    private void applyCanvasTransform() {
        if (zoomLayout != null) {
            zoomLayout.setScaleX(canvasZoom);
            zoomLayout.setScaleY(canvasZoom);
            zoomLayout.setTranslationX(panX);
            zoomLayout.setTranslationY(panY);
        }
    }

    private void applyCubeState(boolean enabled) {
        setCubeEnabled(enabled);
    }

    private void applyDrawingOptions() {
        if (drawingView != null) {
            drawingView.setDrawTransparencyPattern(showCheckerboard);
            drawingView.setSupportAlpha(colorAlphaEnabled);
        }
    }

    private void applyEdit(SkinRegionMap.SkinRegion region) {
        paintRegion(region);
    }

    private void applyPaste() {
        commitPaste(true);
    }

    private void applyPasteLayer(boolean secondLayer) {
        colorAlphaEnabled = secondLayer;
        refreshPasteUiState(null);
    }

    private void applyPendingRotation() {
        if (renderer != null && pendingAction == null) {
            renderer.setAnimate(true);
        }
    }

    private void applyRendererState() {
        if (renderer != null) {
            renderer.setHideBackfaces(false);
            renderer.setZoom(canvasZoom > 0 ? canvasZoom : 1.0f);
        }
    }

    private void applyRingSize(float height, int sizePx) {
        if (colorWheel != null && height > 0) {
            ViewGroup.LayoutParams params = colorWheel.getLayoutParams();
            if (params != null) {
                params.width = sizePx;
                params.height = sizePx;
                colorWheel.setLayoutParams(params);
            }
        }
    }

    private void applyScreenLayout() {
        enterImmersiveMode();
    }

    private void applyTopInset(int top) {
        View root = getContentRoot();
        if (root != null) {
            root.setPadding(root.getPaddingLeft(), top, root.getPaddingRight(), root.getPaddingBottom());
        }
    }

    private void applyZoomScale(float scale) {
        canvasZoom = scale;
        applyCanvasTransform();
    }

    private void bindSeekDialog(Dialog dialog, Button faceButton, Button connectedButton, Button replaceButton,
            View sliderRow, SeekBar seekBar, TextView valueText) {
        setupDialog(this, dialog, faceButton, connectedButton, replaceButton, sliderRow, seekBar, valueText);
    }

    private void bindSkinPartPicker(View view, Runnable onPicked) {
        if (view != null) {
            view.setOnClickListener(v -> onPicked.run());
        }
    }

    private void bindToolButton(ImageButton button) {
        if (button != null) {
            button.setOnClickListener(v -> toggleMenu());
        }
    }

    private void brightenOriginal() {
        if (drawingView != null) {
            drawingView.setBrighterOriginalPixels(pixels);
        }
    }

    private void cachePartBounds(float[] bounds, int part) {
        updateScrollAnchor(bounds, part);
    }

    private boolean canEdit() {
        return !busy && drawingView != null && editorController.getBitmap() != null;
    }

    private boolean canPaste() {
        return capture != null && !capture.isEmpty();
    }

    private void cancelCapture() {
        capturing = false;
    }

    private void cancelPaste() {
        pasteMode = false;
        clearPasteState();
        selectionMode = SelectionMode.SELECTION;
        updateOverlayVisibility();
        refreshPasteUiState(null);
    }

    private void cancelPendingRotate() {
        if (handler != null && rotateLockTask != null) {
            handler.removeCallbacks(rotateLockTask);
            rotateLockTask = null;
        }
    }

    private void cancelPendingTask() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelRotateAnimator() {
        if (cameraAnimator != null) {
            cameraAnimator.cancel();
            cameraAnimator = null;
        }
    }

    private void centerCanvas() {
        panX = 0;
        panY = 0;
        applyCanvasTransform();
    }

    private boolean checkDragPending() {
        return touchPending;
    }

    private boolean checkPendingPaste() {
        return hasPendingPaste;
    }

    private static int clampChannel(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    private int clampTool(int index) {
        return index < 0 ? 0 : Math.min(lastValues.length - 1, index);
    }

    private void clearCanvasSnapshot() {
        if (canvasSnapshot != null && !canvasSnapshot.isRecycled()) {
            canvasSnapshot.recycle();
        }
        canvasSnapshot = null;
    }

    private void clearPaintState() {
        isLoadingAsync = false;
        animListener = null;
        dragStarted = false;
    }

    private void clearPastePreview() {
        if (pasteOverlay != null) {
            pasteOverlay.clearBitmap();
        }
    }

    private void clearPixelGridPrefs() {
        getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE).edit().remove(KEY_GRID_OPACITY).apply();
    }

    private void clearSelection() {
        selectionRect = null;
        selectionActive = false;
        hasSelection = false;
        if (drawingView != null) {
            drawingView.clearSelection();
        }
    }

    private void clearSelectionPreview() {
        if (selectionOverlay != null) {
            selectionOverlay.setActive(false);
        }
    }

    private boolean isColorPanelOpen() {
        return colorPanel != null && colorPanel.getVisibility() == View.VISIBLE;
    }

    private void closeColorPanel() {
        if (colorPanel != null) {
            colorPanel.setVisibility(View.GONE);
        }
    }

    private void closeOverlayPanel() {
        hideSecondaryPanel();
    }

    private boolean isToolMenuOpen() {
        return menuPanel != null && menuPanel.getVisibility() == View.VISIBLE;
    }

    private void closeToolMenu() {
        if (menuPanel != null) {
            menuPanel.setVisibility(View.GONE);
        }
    }

    private boolean isSubmenuOpen() {
        return popupDialog != null && popupDialog.isShowing();
    }

    private void dismissMenus() {
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        menuDialog = null;
    }

    private void commitHistory() {
        editorController.commitPending();
    }

    private void commitPaste(boolean keep) {
        if (pasteOverlay != null && pasteOverlay.isActive()) {
            pasteOverlay.commitPaste();
        }
        pasteMode = keep;
    }

    private void commitStroke() {
        if (editorController.commitPending()) {
            scheduleUpdate();
        }
    }

    private int computeFitScale(int width, int height) {
        return computeFaceFit(width, height);
    }

    private int computeZoomedScale(int width, int height) {
        return Math.round(computeFaceFit(width, height) * (canvasZoom > 0 ? canvasZoom : 1.0f));
    }

    private void copySelection() {
        applySelection();
    }

    private ColorPaletteFragment currentPalette() {
        return getPageFragment(currentPage);
    }

    private EditRecord.BrushMode currentSource() {
        return pasteMode ? EditRecord.BrushMode.PASTE : getBrushMode();
    }

    private int defaultFit(int width, int height) {
        return computeFaceCanvasScale(width, height);
    }

    private int[] defaultIndices() {
        int count = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        int[] pages = new int[count];
        for (int i = 0; i < count; i++) {
            pages[i] = i;
        }
        return pages;
    }

    private int defaultSize(int width, int part) {
        return Math.max(1, width / 8);
    }

    private void deleteSelection() {
        Bitmap bitmap = drawingView != null ? drawingView.getCanvasBitmap() : null;
        Rect rect = selectionRect;
        if (bitmap != null && rect != null) {
            copyCanvasBitmap();
            new Canvas(bitmap).clipRect(rect);
            for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
                for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                    bitmap.setPixel(x, y, 0);
                }
            }
            drawingView.invalidate();
            commitCanvas();
        }
    }

    private void dismissMainDialog() {
        if (activeDialog2 != null && activeDialog2.isShowing()) {
            activeDialog2.dismiss();
        }
    }

    private void dismissOverlays() {
        hideFloatingViews();
        dismissTooltip();
    }

    private void dismissPopups() {
        if (toolPopup != null && toolPopup.isShowing()) {
            toolPopup.dismiss();
        }
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    private void dispatchTouch(MotionEvent event, int action) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        float[] coord = new float[2];
        toOverlayCoords(event.getRawX(), event.getRawY(), coord);
        copy.setLocation(coord[0], coord[1]);
        selectionOverlay.dispatchTouchEvent(copy);
        copy.recycle();
    }

    private void dragBy(float x, float y) {
        panView(x - lastX, y - lastY);
    }

    private void dragFlat(float x, float y) {
        panX += x - lastX;
        panY += y - lastY;
        clampPan();
        applyCanvasTransform();
    }

    private void drawCheckerboard(int cellSize) {
        if (checkerboardLayout != null) {
            Bitmap tile = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            tile.setPixel(0, 0, Color.LTGRAY);
            tile.setPixel(1, 1, Color.LTGRAY);
            tile.setPixel(1, 0, Color.WHITE);
            tile.setPixel(0, 1, Color.WHITE);
            checkerboardLayout.setBackground(new BitmapPatternDrawable(tile, cellSize * 2));
        }
    }

    private void endRotateIn() {
        rotating = false;
        if (renderer != null) {
            renderer.setAnimate(false);
        }
    }

    private String[] facesForPart(String part) {
        return getSkinPartsForSide(part);
    }

    private void fillSelection() {
        Bitmap bitmap = drawingView != null ? drawingView.getCanvasBitmap() : null;
        Rect rect = selectionRect;
        if (bitmap != null && rect != null) {
            copyCanvasBitmap();
            for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
                for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                    bitmap.setPixel(x, y, getPaintColor());
                }
            }
            drawingView.invalidate();
            commitCanvas();
        }
    }

    private static int findFaceIndex(String partName) {
        return basePartIndex(partName);
    }

    private static int findPartIndex(String faceName) {
        return sectionIndex(faceName);
    }

    private void finishSelection(boolean keep) {
        commitSelection();
        if (!keep) {
            clearSelection();
        }
    }

    private void finishStroke() {
        commitStroke();
        clearPaintState();
    }

    private int fitFaceHeight(float faceHeight, int width, int height) {
        return computeScale(faceHeight, width, height);
    }

    private boolean forwardTouch(MotionEvent event) {
        return handleTouchEvent(event);
    }

    private int getBrushSize() {
        return brushSize;
    }

    private String getCurrentPart() {
        return partKey;
    }

    private boolean canSwitchTo2D(String part, String name) {
        return part != null && supportsFaceEditing();
    }

    private String getEditingPartName() {
        return partKey != null ? partKey : "SKIN_FULL";
    }

    private Point getFaceSize(String face, String part) {
        return computePartSize(part, face);
    }

    private String getModeTitle() {
        return getScopeTitle();
    }

    private int getPanelHeight() {
        View panel = getActiveToolPanel();
        return panel != null ? panel.getHeight() : getDefaultPanelHeight();
    }

    private float[] getPartBounds() {
        return requestFaceCoordinates(getEditingPartName(), currentPart);
    }

    private int getPartIcon(int partIndex) {
        return getBrushStyleIcon(partIndex);
    }

    private String getPartTitle(String part, String face) {
        return (part != null ? part : "") + (face != null ? " " + face : "");
    }

    private float getPendingOffset() {
        return Float.isNaN(panY) ? 0.0F : panY;
    }

    private float[] getPivotCenter() {
        return getRingCenter();
    }

    private View getRenderTargetView() {
        return glView;
    }

    private View getRenderView() {
        return glView;
    }

    private int[] getTabIds() {
        return getToolIds();
    }

    private int getToolbarBottomMargin() {
        return toolbarHeight;
    }

    private int getToolbarHeight() {
        return toolbarHeight;
    }

    private float getYOffset() {
        return toolbarHeight;
    }

    private void handleBitmapResult(Bitmap bitmap, String name) {
        setClipboardBitmap(bitmap, name);
    }

    private boolean handleCanvasTouch(MotionEvent event) {
        return handleDrawTouch(event);
    }

    private boolean handleViewTouch(MotionEvent event) {
        return handleTouchEvent(event);
    }

    private boolean hasMeasuredPanel() {
        View panel = getActiveToolPanel();
        return panel != null && panel.getWidth() > 0;
    }

    private boolean hasSelection() {
        return hasSelection && selectionRect != null;
    }

    private void hideColorPicker() {
        colorPickerOpen = false;
        closeColorPanel();
    }

    private void hideDropperOverlay() {
        hideDropper();
    }

    private void hideOptions() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    private void hidePrimaryPanel() {
        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
        }
    }

    private void hideToolOverlay() {
        hideFloatingViews();
    }

    private void hideToolPanel() {
        hidePrimaryPanel();
    }

    private void hideToolPanels() {
        hidePrimaryPanel();
        hideSecondaryPanel();
    }

    private void initButtons() {
        setupButtons();
        bindFillModeButtons();
        // The layer toggle switches painting between the skin and its overlay (second) layer.
        View layerToggle = findViewById(ResourceIds.layerToggle);
        if (layerToggle != null) {
            layerToggle.setOnClickListener(v -> toggleInnerLayer(!colorAlphaEnabled));
        }
        View modelButton = findViewById(ResourceIds.model_button);
        if (modelButton != null) {
            modelButton.setOnClickListener(v -> showModelOptionsDialog());
        }
    }

    private void initListeners() {
        setupPanelGestures();
    }

    private void initMirrorButtons() {
        View mirror = findViewById(ResourceIds.mirrorButton);
        if (mirror != null) {
            mirror.setOnClickListener(v -> setSymmetryEnabled(!symmetryEnabled));
        }
    }

    private void initOverlayViews() {
        overlayFrame = findViewById(ResourceIds.PASTE_BUBBLE);
        overlayImage = (ImageView) findViewById(ResourceIds.PASTE_BUBBLE_BUTTON);
    }

    private void initPanels() {
        setupTransformPanel();
        setupColorPreview();
        buildColorPalette();
    }

    private void initPreviewViews() {
        initOverlayViews();
    }

    private void initScaleGestures() {
        setupGestures();
    }

    private void initToolbars() {
        toolbarView = findViewById(ResourceIds.toolbar_container);
        setupToolbar();
    }

    private void initViewPager() {
        initTabs();
    }

    private boolean isCompactLayout() {
        return !Application.isTablet(context);
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private boolean isDropperActive() {
        return dropperActive;
    }

    private boolean isFaceEditable(String model, String face) {
        return face != null && (fullViewMode ? getSkinPartsForSide(face) != null : getUvRegion(getEditingPartName(), face, false) != null);
    }

    private boolean isInnerVisible() {
        return !colorAlphaEnabled || overlayLayerEnabled;
    }

    /** True while a paint stroke is open on the texture editor. */
    public boolean isPainting() {
        return editorController != null && editorController.isStroking();
    }

    private boolean isPasteTargetReady() {
        return drawingView != null && drawingView.getCanvasBitmap() != null;
    }

    private boolean isPreviewVisible() {
        return previewDialog != null && previewDialog.isShowing();
    }

    private boolean isReadyForCopy() {
        return drawingView != null && hasSelection();
    }

    private boolean isSelectingAt(float x, float y) {
        return selectionOverlay != null && selectionOverlay.isActive() && selectionOverlay.isOverResizeHandle(x, y);
    }

    private boolean isSelectionActive() {
        return selectionActive;
    }

    /** True while the selection overlay is shown over the canvas. */
    public boolean isSelectionOverlayVisible() {
        return selectionOverlay != null && selectionOverlay.isActive();
    }

    private boolean isToolbarVisible() {
        return toolbarView != null && toolbarView.getVisibility() == View.VISIBLE;
    }

    private void layoutBottomPanel() {
        layoutBottomBar();
    }

    private void layoutSidePanel() {
        layoutFloatingPanel();
    }

    private void layoutToolPanel() {
        layoutFloatingToolbar();
    }

    private void loadEditedImage(Bitmap bitmap, String source) {
        setClipboardBitmap(bitmap, source);
    }

    private void loadPixels() {
        Bitmap bitmap = editorController.getBitmap();
        if (bitmap != null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private void loadUvMap() {
        ensurePartUvMap();
    }

    private float[] mapToViewLocation(float x, float y) {
        View view = glView;
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[] {x - location[0], y - location[1]};
    }

    private void measureBottomBar() {
        layoutBottomBar();
    }

    private float measurePartHeight(int part) {
        return lastPartHeight;
    }

    private void moveColorPicker(float x, float y) {
        if (colorWheel != null) {
            colorWheel.setX(x - colorWheel.getWidth() / 2f);
            colorWheel.setY(y - colorWheel.getHeight() / 2f);
        }
    }

    private void moveToolbar(boolean up) {
        moveToolsView(up);
    }

    private void notifyColorListeners(ResultListener listener) {
        forEachPalette(listener::onResult);
    }

    private void notifyPaletteListeners(ResultListener listener) {
        forEachPalette(listener::onResult);
    }

    private void onCameraChanged() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    private void onChannelsChanged() {
        setPaintColor(getPaintColor());
    }

    private void onDragEnded() {
        dragging = false;
        scheduleUpdate();
    }

    private void onPaletteSelected(int index) {
        selectPaletteIndex(this, index);
        setBrushColor(brushColor);
    }

    private void onSkinSaved() {
        saved = true;
        dirty = false;
        Toast.makeText(this, StringResources.saved, Toast.LENGTH_SHORT).show();
    }

    public void onToolbarAction(int id) {
        // The palette's six action buttons are the selection actions, in onSelectionAction's order.
        int[] buttons = {ResourceIds.tool_action_first, ResourceIds.tool_action_second, ResourceIds.tool_action_third,
                ResourceIds.tool_action_fourth, ResourceIds.tool_action_fifth, ResourceIds.tool_action_sixth};
        int[] actions = {ResourceIds.action_copy, ResourceIds.action_delete, ResourceIds.action_flip_horizontal,
                ResourceIds.action_flip_vertical, ResourceIds.action_rotate, ResourceIds.action_fill};
        for (int i = 0; i < buttons.length; i++) {
            if (id == buttons[i]) {
                id = actions[i];
            }
        }
        onSelectionAction(id);
    }

    private void paintAt(float x, float y, boolean down) {
        int[] point = new int[2];
        if (mapScreenToCanvas(x, y, point)) {
            SkinRegionMap.SkinRegion hit = findPixelTarget(point[0], point[1]);
            if (hit != null) {
                paintRegion(hit);
            }
        }
    }

    private ColorPaletteFragment paletteAt(int slot) {
        return getPageFragment(slot);
    }

    private int[] paletteSlots() {
        return defaultIndices();
    }

    private int partSlot(int partIndex) {
        return partIndex < 0 ? 0 : Math.min(partPixelSizes.length - 1, partIndex);
    }

    private void pasteScaled(ClipboardItem item, Bitmap bitmap, int width) {
        float scale = width / (float) item.sourceSkinSizeWidth;
        Bitmap scaled = ClipboardStore.scaleBitmap(bitmap, scale);
        startPaste(scaled != null ? scaled : bitmap, null);
    }

    /** The dropper's pick at the loupe's centre: the colour of the texel under (x, y). */
    private void pickAt(float x, float y) {
        pickColor(x, y);
    }

    private Integer pickColorAt(float x, float y) {
        int[] point = new int[2];
        return mapScreenToCanvas(x, y, point) ? sampleColorAt(point[0], point[1]) : null;
    }

    private void positionPasteActions() {
        positionPasteToolbar();
    }

    private void positionPasteLabel() {
        if (pasteLabel != null && pasteToolbar != null) {
            pasteLabel.setY(pasteToolbar.getY() - pasteLabel.getHeight());
        }
    }

    private void positionPasteOverlay() {
        updateOverlaySizes(false);
    }

    private float[] projectToScreen(float x, float y) {
        return toScreenCoordinates(x, y);
    }

    private void pushBitmapToRenderer() {
        isDirty = true;
        uploadSkinBitmap();
    }

    private void recycleBackup() {
        recycleCachedBitmap();
    }

    private void recycleWorkBitmap() {
        if (hslSourceBitmap != null && !hslSourceBitmap.isRecycled()) {
            hslSourceBitmap.recycle();
        }
        hslSourceBitmap = null;
    }

    private void refreshCanvas() {
        updateCanvas();
    }

    private void refreshEditorState() {
        refreshState();
    }

    private void refreshLayerButtons() {
        updateToggleButton((ImageButton) findViewById(ResourceIds.layerToggle));
    }

    private void refreshLayout() {
        updateLayoutWhenReady();
    }

    private void refreshPalette() {
        applySwatchStyles();
    }

    private void refreshSavedSelections() {
        capture.ensureLoaded();
    }

    private void refreshSelectionOverlay() {
        if (selectionOverlay != null) {
            selectionOverlay.invalidate();
        }
    }

    private void refreshToolButtons() {
        updateSelectedState();
    }

    private void releaseLoader() {
        recycleCachedBitmap();
    }

    private void releaseLoadingTask() {
        isLoadingAsync = false;
    }

    private void releaseResources() {
        recycleWorkBitmap();
        clearCanvasSnapshot();
    }

    private void reloadSkin() {
        Bitmap bitmap = editorController.getBitmap();
        if (bitmap != null) {
            skinBitmap = bitmap;
            uploadSkinBitmap();
        }
    }

    private void renderPreview() {
        reloadPreview();
    }

    private void replacePixelColor(int x, int y, int color) {
        // x and y are skin-texture coordinates, so the skin bitmap takes the pixel, never the face canvas.
        if (skinBitmap != null && skinBitmap.isMutable()) {
            Bitmap skin = skinBitmap;
            if (x >= 0 && y >= 0 && x < skin.getWidth() && y < skin.getHeight()) {
                skin.setPixel(x, y, color);
            }
        }
    }

    private void resetPartPixelSizes() {
        java.util.Arrays.fill(partPixelSizes, 0.0F);
    }

    private void resetSelection() {
        clearSelection();
        clearSelectionHandles();
    }

    private void resetView(boolean animate) {
        if (animate) {
            resetCameraAnimated(null);
        } else if (renderer != null) {
            renderer.resetView();
        }
    }

    private void resetZoom() {
        canvasZoom = 1.0F;
        applyCanvasTransform();
    }

    // FadeInRunnable's view: the face editor that openFaceEditor shows at alpha 0.
    private View resolveToolbarView() {
        return faceEditorContainer;
    }

    private void restoreBitmap() {
        Bitmap bitmap = editorController.getBitmap();
        if (bitmap != null) {
            showFaceBitmap(bitmap, true);
        }
    }

    private void restoreCanvasTransform() {
        canvasZoom = Float.isNaN(fitScale) ? 1.0F : fitScale;
    }

    private void restoreFillPixels() {
        if (drawingView != null && fillPixels != null) {
            drawingView.setBrighterOriginalPixels(fillPixels);
        }
    }

    private void restoreToolbar() {
        showBaseToolbar();
    }

    private void rotatePaste() {
        rotateClipboard(this);
    }

    private void rotateSelection() {
        Bitmap selected = drawingView != null ? drawingView.getSelectedBitmap() : null;
        if (selected != null) {
            startPaste(quarterTurned(selected), null);
        }
    }

    /** A copy of the bitmap turned a quarter clockwise, as rotate turns a selection or a paste. */
    private static Bitmap quarterTurned(Bitmap bitmap) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Keeps the screen state in the view model, so a rotation restores it. */
    private void saveEditorState() {
        if (editorState == null) {
            return;
        }
        editorState.loading = dirty;
        editorState.saving = colorAlphaEnabled;
        editorState.ready = fullSkinMode;
        editorState.selectedIndex = brushStyle;
        editorState.visible = animating;
        editorState.step = brushSize;
        editorState.enabled = awaitingSave;
        editorState.title = partKey;
        editorState.subtitle = currentPart;
    }

    private void saveSkinToFile() {
        // The pause saves the edits not yet saved; after a save or a discard there are none.
        if (dirty) {
            saveSkin();
        }
    }

    private void selectColor(int color, boolean fromUser) {
        setBrushColor(color);
    }

    private void selectPage(int index) {
        if (pager != null && index >= 0) {
            pager.setCurrentItem(index, false);
        }
        currentPage = index;
    }

    private void selectPanel(Integer color) {
        setActiveColor(color);
    }

    private void selectToolButton(int index) {
        activeToolIndex = index;
        updateSelectedState();
    }

    public void setBrightness(int step) {
        brightness = step;
        shadeLevel = step;
        if (drawingView != null) {
            drawingView.setBrightenStep(step);
        }
    }

    private void setControlsEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /**
     * A finger down, or the finger a camera drag goes on with: the point and the pose that the
     * drag turns the model from (captureDragStart).
     */
    private void setDownPosition(float x, float y) {
        captureDragStart(x, y);
    }

    private void setDropperActive(boolean active) {
        dropperActive = active;
    }

    private void setFaceLabel(String label) {
        if (statusText != null) {
            statusText.setText(label);
        }
    }

    private void setFaceToolsVisible(boolean visible) {
        if (faceView != null) {
            faceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setInteractionLocked(boolean locked) {
        gestureLocked = locked;
    }

    private void setOptionsVisible(boolean visible) {
        if (!visible) {
            hideOptions();
        }
    }

    private void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        updateOverlayVisibility();
    }

    private void setPaintColor(int color) {
        brushColor = color;
        applyBrushColor();
    }

    private void setPaintVisible(boolean visible) {
        if (drawingView != null) {
            drawingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setPaletteVisible(boolean visible) {
        if (colorPalette != null) {
            colorPalette.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setPanelShown(boolean shown) {
        setPanelVisible(this, shown);
    }

    private void setPanelsVisible(boolean visible) {
        setPanelVisible(this, visible);
        setPaletteVisible(visible);
    }

    private void setPartMenuVisible(boolean visible) {
        if (menuPanel != null) {
            menuPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setPreviewLoading(boolean loading) {
        isLoadingAsync = loading;
    }

    private void setPreviewVisible(boolean visible) {
        showPreviewPanel(visible);
    }

    private void setSecondLayer(boolean secondLayer) {
        outerLayerSelected = secondLayer;
        colorAlphaEnabled = secondLayer;
        refreshLayerButtons();
    }

    private void setSelectionRect(Rect rect) {
        selectionRect = rect;
        hasSelection = rect != null;
        if (drawingView != null) {
            drawingView.setSelection(rect);
        }
    }

    private void setToolState(int index, int tool, boolean animate, boolean notify) {
        switchPageAndTool(index, tool, animate, notify);
    }

    private void setToolbarEnabled(boolean enabled) {
        if (toolbarView != null) {
            toolbarView.setEnabled(enabled);
        }
    }

    private void setToolbarVisible(boolean visible) {
        if (toolbarView != null) {
            toolbarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setupOverlayView() {
        overlayView = findViewById(ResourceIds.overlay_layout);
    }

    private void setupPaletteButton(View button) {
        if (button != null) {
            button.setOnClickListener(v -> showColorSwatchPicker());
        }
    }

    private void setupPreviewGestures() {
        if (previewScaleDetector == null) {
            setupGestures();
        }
    }

    private void setupToolButtons() {
        refreshToolButtons();
    }

    private void showColorDialog() {
        showColorSwatchPicker();
    }

    private void showColorPicker() {
        colorPickerOpen = true;
        if (colorPanel != null) {
            colorPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showDropper() {
        showDropperUI();
    }

    private void showPrimaryPanel() {
        if (toolPanel != null) {
            toolPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showSecondaryPanel() {
        if (colorPanel != null) {
            colorPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showSettingsDialog() {
        showSettings(false);
    }

    private void showToolPanel() {
        showPrimaryPanel();
    }

    private void showToolPanels() {
        showPrimaryPanel();
        showSecondaryPanel();
    }

    private void showTooltipIfNeeded() {
        maybeShowBrushTooltip();
    }

    private int sizeFromHeight(float height, int width, int part) {
        return computeScale(height, width, part);
    }

    private int skinPartIndex(String partKey) {
        return basePartIndex(partKey);
    }

    private void startAnimationLoop() {
        startFrameLoop();
    }

    private boolean startCapture() {
        return startFaceCapture();
    }

    private void startPaste(Bitmap bitmap, Rect dest) {
        if (bitmap == null) {
            return;
        }
        pasteMode = true;
        selectionMode = SelectionMode.PASTE;
        if (pasteOverlay != null) {
            pasteOverlay.setWorkingBitmap(bitmap);
            pasteOverlay.setActive(true);
        }
        refreshPasteUiState(null);
    }

    private void storeFaceBounds(float[] bounds, int height) {
        updateScrollAnchor(bounds, height);
    }

    private void syncRenderer() {
        if (skinRenderer != null && skinBitmap != null) {
            skinRenderer.setAllTextures(skinBitmap);
        }
    }

    private void syncSelectionOverlay() {
        if (selectionOverlay != null && !selectionOverlay.getSelection().isEmpty()) {
            setSelectionRect(selectionOverlay.getSelection());
        }
    }

    private int toPx(int dp) {
        return BitmapUtils.dpToPx(dp);
    }

    /** Shade (lighter or darker) of the texel under the region. */
    private boolean tryApplyPaint(SkinRegionMap.SkinRegion region) {
        Integer color = editorController.getMapColor(region, true);
        if (color == null) {
            return false;
        }
        float[] hsl = new float[3];
        rgbToHsl(Color.red(color), Color.green(color), Color.blue(color), hsl);
        int shaded = hslToColor(Color.alpha(color), hsl[0], hsl[1], hsl[2], (shadeLevel - 5) * 20);
        if (editorController.paintPoint(region, shaded)) {
            dirty = true;
            return true;
        }
        return false;
    }

    private void updateBrushControls(Button faceButton, Button connectedButton, Button replaceButton, View panel,
            SeekBar seekBar, TextView label) {
        refreshFaceButtons(this);
        if (label != null) {
            label.setText(String.valueOf(brushSize));
        }
    }

    private void updateBrushPreview() {
        if (previewImage != null) {
            previewImage.setColorFilter(getPaintColor());
        }
    }

    private void updateButtons() {
        updateUndoButton();
    }

    private void updateClipboardPreview() {
        refreshPasteUiState(null);
    }

    private void updateControlButtons() {
        updateSelectedState();
    }

    private void updateDialogControls(Dialog dialog, Button faceButton, Button connectedButton, Button replaceButton,
            View sliderRow, SeekBar seekBar, TextView valueText) {
        setupDialog(this, dialog, faceButton, connectedButton, replaceButton, sliderRow, seekBar, valueText);
    }

    private void updateDropperPosition(float x, float y) {
        if (dropperOverlay != null) {
            dropperOverlay.setCrosshairPosition(x, y);
        }
    }

    private void updateFaceButtons() {
        refreshFaceButtons(this);
    }

    private void updateFillOptions() {
        refreshFaceButtons(this);
    }

    private void updateFloatingControls() {
        updateFloatingBarLayout();
    }

    private void updateLayerPanel() {
        refreshLayerButtons();
    }

    private void updateLayoutForMode() {
        updateToolbarsForMode();
    }

    private void updateModeButtons() {
        updateSelectedState();
    }

    private void updateModeViews() {
        updateToolbarsForMode();
        updateOverlayVisibility();
    }

    private void updateOverlayVisibility2() {
        updateOverlayVisibility();
    }

    private void updatePaletteSelection() {
        applySwatchStyles();
    }

    private void updatePreviewLabels() {
        updateInfoPanel();
    }

    private void updateScrimHole() {
        RectF rect = new RectF();
        if (pasteScrim != null && getPasteBoundsOnScreen(rect)) {
            pasteScrim.setHoleScreenRect(rect);
        }
    }

    private void updateSelection() {
        syncSelectionOverlay();
    }

    static void updateSelectionState(Editor3DActivity activity, boolean editing) {
        activity.selectionActive = editing;
        if (activity.selectionOverlay != null) {
            activity.selectionOverlay.setActive(editing);
        }
    }

    private void updateSizeLabels() {
        updateBrushSizeLabels();
    }

    private void updateTitle() {
        showStatus(getPartTitle(partKey, currentPart));
    }

    private void updateToolbar() {
        updateToolbarsForMode();
    }

    private void updateToolbarState() {
        updateToolbarsForMode();
    }

    private void updateUndoButtons() {
        setUndoRedoEnabled(editorController.canUndo(), editorController.canRedo());
    }

    private void updateViews() {
        refreshCanvasViews(this);
    }

    private void updateZoomLabel(TextView view) {
        updateToleranceText(this, view);
    }

    private void updateZoomLabels(View row, TextView primary, TextView secondary, boolean visible, float scale) {
        updatePercentRow(row, primary, secondary, visible, scale);
    }

    private void usePreviousTool() {
        setTool(previousTool);
    }

    private void withColorPalette(ResultListener listener) {
        forCurrentPalette(listener::onResult);
    }

    static void setFaceVisible(Editor3DActivity activity, boolean visible) {
        activity.rotationLocked = !visible;
    }

    static void setSecondaryMode(Editor3DActivity activity, boolean secondLayer) {
        activity.setSecondLayer(secondLayer);
    }

    static void setToolsVisible(Editor3DActivity activity, boolean visible) {
        setPageToolsVisible(activity, visible);
    }

    static void clearSelection(Editor3DActivity activity) {
        activity.clearSelection();
    }

    private void clearSelectionState() {
        clearSelectionState(this);
    }

    static void finishEditing(Editor3DActivity activity, boolean saved) {
        activity.closeEditor(saved);
    }

    static float getInverseProgress(Editor3DActivity activity) {
        return activity.getInverseProgress();
    }

    private String getPartTitle() {
        return getPartTitle(partKey, currentPart);
    }

    static void handleBack(Editor3DActivity activity) {
        activity.handleBack();
    }

    static void hideSecondaryPanel(Editor3DActivity activity) {
        activity.hideSecondaryPanel();
    }

    private boolean isBusy() {
        return busy;
    }

    private void refreshEditorUi() {
        refreshEditorUi(this);
    }

    private void refreshOverlays() {
        refreshOverlays(this);
    }

    private void refreshPanels() {
        refreshPanels(this);
    }

    private void refreshToolState() {
        refreshToolState(this);
    }

    private void refreshToolbar() {
        refreshToolbar(this);
    }

    static void refreshView(Editor3DActivity activity) {
        activity.refreshView();
    }

    private void resetPaste() {
        resetPaste(this);
    }

    static void resetSelection(Editor3DActivity activity) {
        activity.resetSelection();
    }

    static boolean saveSkin(Editor3DActivity activity) {
        return activity.saveSkin();
    }

    private void setBusy(boolean busy) {
        setBusy(this, busy);
    }

    static void setPreviewVisible(Editor3DActivity activity, boolean visible) {
        activity.setPreviewVisible(visible);
    }

    static void showMessage(Editor3DActivity activity, CharSequence text) {
        activity.showMessage(text);
    }

    private void showSecondaryPanel(boolean show) {
        if (show) {
            showSecondaryPanel();
        } else {
            hideSecondaryPanel();
        }
    }

    private void updateSelection(float x, float y) {
        lastX = x;
        lastY = y;
        updateSelection();
    }

    private void updateZoomLabels() {
        updateToleranceText(this, getFillToleranceLabel(this));
    }

    /** Box-blurs the selection (or the whole canvas) of the drawing view, each pixel with its 3x3 neighbours. */
    private void blurCanvas() {
        Bitmap bitmap = drawingView != null ? drawingView.getCanvasBitmap() : null;
        if (bitmap == null) {
            return;
        }
        Rect area = selectionRect != null ? new Rect(selectionRect) : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return;
        }
        Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int sx = x + dx;
                        int sy = y + dy;
                        if (sx < area.left || sy < area.top || sx >= area.right || sy >= area.bottom) {
                            continue;
                        }
                        int c = source.getPixel(sx, sy);
                        a += Color.alpha(c);
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                bitmap.setPixel(x, y, Color.argb(a / n, r / n, g / n, b / n));
            }
        }
        source.recycle();
        drawingView.invalidate();
    }

    private void flipSelection(DrawingView.Orientation orientation, EditRecord.BrushMode mode, String message) {
        applyEffect(orientation, mode, message);
    }

    /**
     * Does nothing unless editing is allowed. The selection overlay is synced and the undo
     * snapshot is pushed before the effect changes the canvas. The canvas is committed afterwards.
     * The message is optional.
     */
    private void applyEffect(DrawingView.Orientation effect, EditRecord.BrushMode mode, String message) {
        if (canEdit()) {
            syncSelectionOverlay();
            commitCanvas(mode);
            drawingView.mirrorSelection(effect);
            commitCanvas();
            scheduleUpdate();
            if (message != null) {
                showMessage(message);
            }
        }
    }

    private void setFaceZoom(float zoom) {
        if (skinRenderer != null) {
            skinRenderer.setZoom(zoom);
        }
    }

    static void resetView(Editor3DActivity activity) {
        activity.resetView(false);
    }

    /** Each clickable item of the menu runs its toolbar action, then the menu closes. */
    private void bindMenu(View content, boolean showAlternate, boolean showDefault, Runnable dismiss) {
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            View item = group.getChildAt(i);
            if (item.getId() != View.NO_ID) {
                item.setOnClickListener(v -> {
                    onToolbarAction(v.getId());
                    dismiss.run();
                });
            }
        }
    }

    static void applyBitmap(Editor3DActivity activity, Bitmap bitmap) {
        activity.applyBitmap(bitmap, false);
    }

    static void setPreviewBitmap(Editor3DActivity activity, Bitmap bitmap) {
        activity.previewBitmap = bitmap;
    }
}
