package com.dalsabex.pelnedex.editor3d;

import app.pelnedex.colorpicker.ArrowTooltip;
import app.pelnedex.colorpicker.ColorPickerDialog;

import app.editor.ColorPaletteFragment;
import palette.PaletteState;
import app.editor.RingView;
import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.DebugLog;
import app.util.Dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.StyleResources;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;

import java.util.ArrayList;
import java.util.List;

public class Editor3DActivity extends AppCompatActivity {
  private int[] pixels;
  private FrameLayout bottomBar;
  private boolean modified;
  private int pendingToolId;
  private ArrayList colorHistory;
  private PaletteState paletteState;
  private DeactivatableViewPager pager;
  private Dialog menuDialog;
  private SkinGLSurfaceView glView;
  private SkinRenderer renderer;
  private LayerManager layerManager;
  private boolean isDraggingPointer;
  private View markerView;
  private boolean isGestureActive;
  private float lastTouchX;
  private float lastTouchY;
  private Button doneButton;
  private SkinGLSurfaceView dialogView3D;
  private SkinRenderer dialogRenderer;
  private boolean mirrorEnabled;
  private View toolbarView;
  private View sizePanel;
  private ArrayList layerCache;
  private SeekBar sizeSeekBar;
  private boolean colorAlphaEnabled;
  private ImageView overlayImage;
  private TextView sizeLabel;
  private boolean loaded;
  private View overlayFrame;
  private View sliderClose;
  private View sizeButton;
  private Context context;
  private View floatingPanel;
  private float touchScale;
  private Handler handler;
  private SeekBar floatingSeekBar;
  private int lastAction;
  private String skinPath;
  private TextView floatingLabel;
  private View floatingCloseButton;
  private boolean colorPickMode;
  private View collapsedButton;
  private TextView collapsedLabel;
  private float scaleFactor;
  private DrawingView drawingView;
  private float pivotX;
  private boolean slimModel;
  private ArrowTooltip activeTooltip;
  private float pivotY;
  private Editor3DPasteOverlayView pasteOverlay;
  private ViewGroup toolbarContainer;
  private ViewGroup sizePanelParent;
  private RingView colorWheel;
  private Dialog popupDialog;
  private Bitmap skinBitmap;
  private TextureEditor editorController;
  private boolean restored;
  private boolean extensionToolShown;
  private int panelHeight;
  private int brightnessAmount;
  private int panelWidth;
  private boolean pendingSave;
  private boolean dragStarted;
  /**
   * -16777216 is 0xFF000000, opaque black.
   */
  private int brushColor = -16777216;
  private int mode = 0;
  private int previousMode = 0;
  private int currentPage = 0;
  private int brightness = 5;
  private PaintScope paintScope = PaintScope.FACE;
  private int panelIndex = 0;
  private SelectionMode selectionMode = SelectionMode.SELECTION;
  private float pendingZoom = Float.NaN;
  private int modelOption;
  private boolean suppressTouch;
  private int overlayOffsetX;
  private int overlayOffsetY;
  private final Animator.AnimatorListener hideListener;
  private final Animator.AnimatorListener showListener;

  private enum SelectionMode {
    SELECTION,
    PASTE
  }

  private interface ResultListener {
    void onResult(ColorPaletteFragment page);
  }

  // Paints the mirrored counterpart of a pixel; returns whether anything changed.
  private boolean mirrorPixel(int x, int y, int color) {
    if (mirrorEnabled) {
      TextureEditor editor = editorController;
      if (editor != null) {
        PixelMapper mapper = editor.getPixelMapper();
        Bitmap bitmap = editorController.getBitmap();
        if (mapper != null && bitmap != null) {
          PixelMapper.Target target = mapper.mirrorOf(x, y);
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
          editorController.setPixel(target.x, target.y, pixel, color);
          return true;
        }
      }
    }
    return false;
  }

  private void renderPreviewAt(float x, float y) {
    // The controller is dereferenced without a check, so it must already exist. The pick runs only
    // when the renderer, the pixel mapper and the GL view are all present.
    if (renderer != null && editorController.getPixelMapper() != null && glView != null) {
      dragStarted = true;
      renderer.pickFace(x, y, slimModel, new SelectionCallback(this, x, y));
      glView.requestRender();
    }
  }

  private void showBaseToolbar() {
    View panel = floatingPanel;
    if (panel != null) {
      // 0 is View.VISIBLE and 8 is View.GONE. The collapsed button and the full panel are never
      // shown together.
      panel.setVisibility(0);
      floatingPanel.setAlpha(1.0F);
    }
    View collapsed = collapsedButton;
    if (collapsed != null) {
      collapsed.setVisibility(8);
    }
    View close = floatingCloseButton;
    if (close != null) {
      close.setVisibility(0);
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
      buttonView.setVisibility(0);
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
      previewRenderer.setPreviewScale(damped);
      GLSurfaceView view = dialogView3D;
      if (view != null) {
        view.requestRender();
      }
    }
  }

  private void dismissTooltip() {
    ArrowTooltip tooltip = activeTooltip;
    if (tooltip != null) {
      tooltip.dismiss();
      activeTooltip = null;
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

  private int getDefaultPanelHeight() {
    return getResources().getDimensionPixelSize(DimenResources.default_panel_height);
  }

  private void confirmExit() {
    // With no unsaved modification the editor closes without asking.
    if (!modified) {
      closeEditor(false);
      return;
    }
    Dialogs.showConfirm(this, getString(StringResources.save_changes_title), getString(StringResources.save_changes_message),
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
        Toast.makeText(Editor3DActivity.getContext(Editor3DActivity.this), "Save failed", 0).show();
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
    applyDialogStyle(dialog);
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
                      .changeModelOption(Editor3DActivity.getModelOption(Editor3DActivity.this), option);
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
        flipPaste(BitmapUtils.FlipAxis.HORIZONTAL);
        return;
      }
      if (actionId == ResourceIds.action_flip_vertical) {
        flipPaste(BitmapUtils.FlipAxis.VERTICAL);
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
      flipSelection(DrawingView.FlipDirection.HORIZONTAL, EditHistory.ActionType.FLIP_HORIZONTAL,
              getString(StringResources.flip_horizontal));
      return;
    }
    if (actionId == ResourceIds.action_flip_vertical) {
      flipSelection(DrawingView.FlipDirection.VERTICAL, EditHistory.ActionType.FLIP_VERTICAL,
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
      handles.setVisibility(8);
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
        overlayImage.setVisibility(0);
        overlayFrame.setVisibility(0);
        // The tint covers the image's opaque pixels, and the color's own alpha becomes the image
        // alpha.
        overlayImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        overlayImage.setImageAlpha(Color.alpha(color));
        return;
      }
      view.setVisibility(8);
      overlayFrame.setVisibility(8);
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
        boolean added = ColorPalette.addRecentColor(Editor3DActivity.getContext(Editor3DActivity.this), color, 100);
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
    if (!forceHide && bottomBar.getVisibility() != 0) {
      if (tablet) {
        bottomBar.setVisibility(0);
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
      bottomBar.setVisibility(0);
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
    return view != null && view.getVisibility() == 0;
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
        view.setBrightness(step);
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
      if (actionMasked == 2) {
        // In mode 2 the loupe is shown while dragging and hidden again when the gesture ends.
        if (mode == 2) {
          setLoupeHidden(false);
        }
        handleCameraDrag(event.getRawX(), event.getRawY());
      }
      if (actionMasked == 1 || actionMasked == 3) {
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
        page.setBrushColor(color);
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
}
