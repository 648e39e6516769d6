/*
 * Edits one rectangular face of a skin texture as an enlarged pixel canvas and writes the result
 * back into the full skin. onCreate reads the region's size, posX/posY, face and part, and the
 * skin source, from the intent. initUi wires the tool tabs and tool pager, and the first
 * window-focus event builds the canvas through initCanvasView, layoutCanvas and restoreCanvasSize,
 * which cut the region out of editBitmap into the DrawingView. Tool tabs, the ToolPageHost
 * callbacks and the crop/paste overlay all go through selectTool, showExtensionPanel and
 * toggleCropPaste, and share currentTool, cropMode and canvasScale. Saving copies the canvas pixel
 * by pixel back to posX/posY of the skin and, for titled skins, replaces the wardrobe entry;
 * onPause, onSaveInstanceState and onResume carry the session across pauses and recreation.
 */
package com.dalsabex.pelnedex.editor;

import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;

import app.pelnedex.colorpicker.ColorPickerFragment;
import app.pelnedex.colorpicker.ColorPickerDialog;
import app.pelnedex.colorpicker.ToolPageFragment;
import app.pelnedex.colorpicker.ToolPageHost;
import app.util.ColorPalette;

import app.util.AdManager;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import skin.wardrobe.WardrobeDatabase;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.AnimResources;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.dalsabex.pelnedex.viewer.ViewerPartFragment;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EditorWithPartActivity extends AppCompatActivity implements ToolPageHost {
   /**
    * Undo position restored from the Bundle; applyDrawMemory hands it to the DrawingView together
    * with drawMemory.
    */
   private int memoryPoint;
   /**
    * Draw history restored from the Bundle after recreation. applyDrawMemory loads it into the
    * DrawingView once and then sets it to null, so a later layout pass does not load it again.
    */
   private ArrayList drawMemory;
   /**
    * Tablet-only canvas size map restored from the Bundle. restoreCanvasSize uses it once in place
    * of the DrawingView's own map and then clears it.
    */
   private Map savedCanvasState;
   /**
    * Copy of the canvas saved in onSaveInstanceState. When it and editBitmap both come back,
    * layoutCanvas draws from it instead of cutting the face out of editBitmap, which keeps strokes
    * that were never saved.
    */
   private Bitmap partBitmap;
   /**
    * The full skin. layoutCanvas loads it when it is null. It is replaced by a mutable copy when a
    * tablet saves or saveEditBitmap merges the canvas, and refreshSecondLayerView and the viewer
    * panel read it.
    */
   private Bitmap editBitmap;
   /**
    * Set from EDIT_PREVIOUS. The skin is then decoded from imagePath instead of the wardrobe, the
    * session starts as unsaved, and the restore snapshot path is taken from preferences.
    */
   private boolean editPrevious;
   /**
    * Kept so that a new save or restore toast cancels the previous one instead of queueing behind
    * it.
    */
   private Toast toast;
   /**
    * Set true when the colour extension panel finishes showing and false when it finishes hiding.
    * On tablets, hiding the extension panel while this is true slides the face-select panel back
    * in.
    */
   private boolean selectPanelShown;
   /**
    * Set by tryExit just before finish, so that the onPause that follows does not write the
    * session preferences again.
    */
   private boolean exiting;
   /**
    * Second-layer background rectangle from EDIT_2ND_BG_INFO, as left, top, width, height in skin
    * pixels. It is only read when secondLayerEdit is set.
    */
   private int[] secondLayerInfo;
   /**
    * A crop rect in canvas pixels, held until showCropView scales, applies and clears it.
    */
   private Rect pendingCropRect;
   /**
    * One-shot flag: when set, the next refreshViewer call does nothing and clears it.
    */
   private boolean skipViewerRefresh;
   /**
    * True while a pasted bitmap floats over the crop view waiting to be placed. toggleCropPaste
    * and cancelCrop flip it together with the visibility of the crop controls.
    */
   private boolean cropMode;
   private CropImageView cropView;
   private FrameLayout selectPanel;
   /**
    * Tool index passed to ColorPickerFragment.newInstance when the extension fragment is first
    * created.
    */
   private int extensionTool;
   private FrameLayout extensionFrame;
   private boolean extensionShown;
   /**
    * Pixel height of the extension frame. It stays 0 until computeExtensionHeight runs, which both
    * the first showExtensionPanel call and the show animation trigger when needed.
    */
   private int extensionHeight;
   private int selectedColor;
   private ZoomableRelativeLayout canvasLayout;
   private DrawingView drawingView;
   /**
    * Width used for the scale in restoreCanvasSize. On phones it is the canvas layout width,
    * captured the first time it is non-zero; on tablets it is a value kept in the intent per
    * orientation.
    */
   int cachedWidth;
   private RelativeLayout canvasFrame;
   /**
    * Height partner of cachedWidth, filled by the same rules.
    */
   int cachedHeight;
   /**
    * Screen pixels per canvas pixel. The DrawingView stays canvasWidth by canvasHeight and is
    * scaled by this factor as a view. The crop view and every crop-rect conversion multiply or
    * divide by it.
    */
   private int canvasScale;
   private int displayDensity;
   private ImageView secondLayerView;
   /**
    * Size of the edited face in skin pixels. It comes from CANVAS_WIDTH/CANVAS_HEIGHT and later
    * from the DrawingView's saved size map; onCreate finishes the activity when either value is 0.
    */
   private int canvasWidth;
   private int canvasHeight;
   private ImageView tutorialHint;
   /**
    * Top-left corner of the face inside the full skin. The merge loops write canvas pixel (sx, sy)
    * to skin pixel (posX + sx, posY + sy).
    */
   private int posX;
   private int posY;
   /**
    * Tablet tutorial tabs. The list is rebuilt each time the tutorial dialog opens, and the tab
    * listener deselects every entry before selecting one.
    */
   private ArrayList tutorialTabs;
   private String imagePath;
   /**
    * Index of the tutorial image shown on tablets: 0 brush, 1 eraser, 2 dropper, 3 brighten.
    */
   private int tutorialSelection;
   /**
    * From EDIT_2ND_LAYER. It turns on alpha support in the DrawingView, the second-layer toggle
    * button, and the layer flag passed to the colour picker and the 3D preview renderer.
    */
   private boolean secondLayerEdit;
   private String imageTitle;
   private String selectedPart;
   private String selectedFace;
   private String imageType;
   private Context context;
   private ArrayList toolTabs;
   private DeactivatableViewPager toolPager;
   /**
    * Path of the snapshot taken of the skin when it was first loaded. restoreTempImage writes it
    * back on discard, and tryExit hands it to resetFile on exit.
    */
   private String restorePath;
   /**
    * Tool number last passed to selectTool: 0 brush, 1 erase, 2 colour picker, 3 brighter, 6 crop,
    * 7 spray, 8 smudge.
    */
   private int currentTool;
   /**
    * Toggled by a long press on the brush tab. selectTool(0) passes it to DrawingView.setFill, and
    * every other tool turns fill off.
    */
   private boolean fillMode;
   private final String viewerTag = "VIEWER_SELECT_FACE";
   /**
    * When true, tryExit shows the save/discard dialog instead of finishing. onCreate sets it for
    * EDIT_PREVIOUS sessions, a failed save from the dialog sets it again, and a successful save or
    * a restore clears it.
    */
   private boolean hasUnsavedChanges = false;
   private boolean secondLayerShown = false;
   /**
    * Shared by all crop control buttons, so each press either starts a paste or commits one.
    */
   private View.OnClickListener cropToggleListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         EditorWithPartActivity.this.toggleCropPaste();
      }
   };
   /**
    * Runs when the face-select panel has finished sliding up out of view.
    */
   private Animator.AnimatorListener selectPanelHideListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animator) {
         // The translation is reset so the next show animation starts from a known offset.
         EditorWithPartActivity.this.selectPanel.setTranslationY(0.0F);
         // In landscape the panel stays on screen at its normal position; only the viewer is
         // updated with the skin and the current canvas.
         if (Application.isLandscape(EditorWithPartActivity.this.context)) {
            Fragment fragment = EditorWithPartActivity.this.getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_FACE");
            if (fragment instanceof ViewerPartFragment) {
               DebugLog.logWarning(DebugLog.callerTag(), "Call Refresh.. part anim off" + EditorWithPartActivity.this.selectedFace);
               ViewerPartFragment viewer = (ViewerPartFragment) fragment;
               viewer.updateCurrentImage(true, Bitmap.createBitmap(EditorWithPartActivity.this.editBitmap));
               viewer.refreshCurrent(EditorWithPartActivity.this.selectedFace, EditorWithPartActivity.this.getCurrentCanvasBitmap());
            }
            return;
         }
         // In portrait the panel and its parent are set to GONE once the slide ends.
         EditorWithPartActivity.this.selectPanel.setVisibility(View.GONE);
         ((RelativeLayout) EditorWithPartActivity.this.selectPanel.getParent()).setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }

      @Override
      public void onAnimationStart(Animator animator) {
      }
   };
   /**
    * Runs when the face-select panel slides in.
    */
   private Animator.AnimatorListener selectPanelShowListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animator) {
         FragmentManager fragmentManager = EditorWithPartActivity.this.getSupportFragmentManager();
         try {
            // The viewer fragment is created the first time the panel finishes showing, with an
            // enter/exit animation chosen by orientation. Later shows only refresh it.
            if (fragmentManager.findFragmentByTag("VIEWER_SELECT_FACE") == null) {
               if (Application.isLandscape(EditorWithPartActivity.this.context)) {
                  fragmentManager.beginTransaction().setCustomAnimations(AnimResources.panelEnterLand, AnimResources.panelExitLand).replace(ResourceIds.selectPanelFrame, ViewerPartFragment.newInstance(EditorWithPartActivity.this.selectedPart, EditorWithPartActivity.this.imageTitle, EditorWithPartActivity.this.selectedFace, false), "VIEWER_SELECT_FACE").commit();
                  return;
               }
               fragmentManager.beginTransaction().setCustomAnimations(AnimResources.panelEnterPort, AnimResources.panelExitPort).replace(ResourceIds.selectPanelFrame, ViewerPartFragment.newInstance(EditorWithPartActivity.this.selectedPart, EditorWithPartActivity.this.imageTitle, EditorWithPartActivity.this.selectedFace, false), "VIEWER_SELECT_FACE").commit();
               return;
            }
            // Only tablets refresh an existing viewer here. They pass false to updateCurrentImage,
            // where the hide path passes true.
            if (Application.isTablet(EditorWithPartActivity.this.context)) {
               Fragment fragment = fragmentManager.findFragmentByTag("VIEWER_SELECT_FACE");
               if (fragment instanceof ViewerPartFragment) {
                  DebugLog.logWarning(DebugLog.callerTag(), "Call Refresh.. part anim on" + EditorWithPartActivity.this.selectedFace);
                  ((ViewerPartFragment) fragment).updateCurrentImage(false, Bitmap.createBitmap(EditorWithPartActivity.this.editBitmap));
                  ((ViewerPartFragment) fragment).refreshCurrent(EditorWithPartActivity.this.selectedFace, EditorWithPartActivity.this.getCurrentCanvasBitmap());
               }
            }
         } catch (NullPointerException exception) {
            // A missing view, or a fragment commit made after the state has been saved, is logged
            // and ignored so the animation callback does not throw.
            exception.printStackTrace();
         } catch (IllegalStateException exception) {
            exception.printStackTrace();
         }
      }

      // The parent container is made visible before the slide starts, because the portrait hide
      // path sets it to GONE.
      @Override
      public void onAnimationStart(Animator animator) {
         ((ViewGroup) EditorWithPartActivity.this.selectPanel.getParent()).setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
   };
   /**
    * Runs when the colour extension frame has finished sliding down out of view.
    */
   private Animator.AnimatorListener extensionHideListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animator) {
         EditorWithPartActivity.this.extensionFrame.setTranslationY(0.0F);
         EditorWithPartActivity.this.extensionFrame.setVisibility(View.GONE);
         // fitCanvasToScreen(false) puts tall phone canvases back to factor 1, then
         // restoreCanvasSize recomputes the scale from the saved canvas size.
         EditorWithPartActivity.this.fitCanvasToScreen(false);
         EditorWithPartActivity.this.selectPanelShown = false;
         // getToolFragment returns null when no tool page fragment is found; the catch keeps the
         // animation callback from throwing.
         try {
            EditorWithPartActivity.this.getToolFragment().setToolbarHighlighted(false);
            EditorWithPartActivity.this.restoreCanvasSize();
         } catch (NullPointerException exception) {
            exception.printStackTrace();
         }
      }

      @Override
      public void onAnimationStart(Animator animator) {
         try {
            EditorWithPartActivity.this.getToolFragment().setColorPanelVisible(false);
         } catch (NullPointerException exception) {
            exception.printStackTrace();
         }
         // A ColorPickerFragment left deferred by the show path is reset as soon as the panel
         // starts hiding.
         Fragment fragment = EditorWithPartActivity.this.getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");
         if (fragment != null && fragment instanceof ColorPickerFragment) {
            ((ColorPickerFragment) fragment).setDeferred(false);
         }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
   };
   /**
    * Runs when the colour extension frame has finished sliding up into view.
    */
   private Animator.AnimatorListener extensionShowListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animator) {
         EditorWithPartActivity activity = EditorWithPartActivity.this;
         // fitCanvasToScreen(true) shrinks tall phone canvases whose scaled height exceeds the
         // canvas layout.
         activity.fitCanvasToScreen(true);
         activity.selectPanelShown = true;
         DebugLog.logWarning(DebugLog.callerTag(), "INFO " + activity.canvasLayout.getWidth() + ", " + activity.canvasLayout.getHeight() + ", Scale : " + activity.canvasScale + ", " + activity.canvasWidth + ", " + activity.canvasHeight);
         try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");
            // While extensionShown is false, the toolbar is highlighted unless the picker fragment
            // reports itself deferred; otherwise the picker is marked deferred. extensionShown is
            // then cleared, so the next show takes the first branch.
            if (!activity.extensionShown) {
               boolean highlighted = !(fragment instanceof ColorPickerFragment && ((ColorPickerFragment) fragment).isDeferred());
               activity.getToolFragment().setToolbarHighlighted(highlighted);
            } else if (fragment instanceof ColorPickerFragment) {
               ((ColorPickerFragment) fragment).setDeferred(true);
            }
            activity.extensionShown = false;
            activity.restoreCanvasSize();
         } catch (NullPointerException exception) {
            exception.printStackTrace();
         }
      }

      @Override
      public void onAnimationStart(Animator animator) {
         // The colour panel of the current tool page is shown before the frame moves.
         EditorWithPartActivity.this.getToolFragment().setColorPanelVisible(true);
         FragmentManager fragmentManager = EditorWithPartActivity.this.getSupportFragmentManager();
         // The picker fragment is created only once, sized by extensionHeight, which is computed
         // here if it is still 0.
         if (fragmentManager.findFragmentByTag("EXTENSION_TOOL") == null) {
            if (EditorWithPartActivity.this.extensionHeight == 0) {
               EditorWithPartActivity.this.computeExtensionHeight();
            }
            fragmentManager.beginTransaction().replace(ResourceIds.extensionFrameId, ColorPickerFragment.newInstance(EditorWithPartActivity.this.getCurrentColor(), EditorWithPartActivity.this.secondLayerEdit, EditorWithPartActivity.this.extensionTool, EditorWithPartActivity.this.extensionHeight), "EXTENSION_TOOL").commit();
            return;
         }
         // Later shows reuse the fragment and only pass it the DrawingView's current colour.
         Fragment fragment = fragmentManager.findFragmentByTag("EXTENSION_TOOL");
         if (fragment instanceof ColorPickerFragment) {
            ((ColorPickerFragment) fragment).onImageColorsChanged(EditorWithPartActivity.this.drawingView.getColor());
         }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
   };
   /**
    * Holds a colour, not a tool number. selectTool saves the drawing colour here when it leaves
    * the brush, tool 0 restores it, and 0 means nothing is saved.
    */
   int previousTool = 0;
   /**
    * Passes the clicked view's id to handleCanvasAction, so the ids of these views must match the
    * action ids checked there.
    */
   private View.OnClickListener toolClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         int id = view.getId();
         EditorWithPartActivity.this.handleCanvasAction(id);
      }
   };
   /**
    * A long press on the brush tab toggles fill mode.
    */
   private View.OnLongClickListener paintToggleListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
         // The fill toggle is only available to the test accounts below
         if (UserSession.getInstance().isLoggedIn() && (UserSession.getInstance().getCurrentUserId().contentEquals("00000000-0000-0000-0000-000000000001") || UserSession.getInstance().getCurrentUserId().contentEquals("00000000-0000-0000-0000-000000000002"))) {
            // Only the brush tab reacts. toolTabs.get(0) is that tab, because the brush is first
            // in createToolIds and initUi never skips it.
            if (view.getId() == ResourceIds.toolBrush) {
               EditorWithPartActivity activity = EditorWithPartActivity.this;
               activity.fillMode = !activity.fillMode;
               EditorWithPartActivity.this.drawingView.setFill(EditorWithPartActivity.this.fillMode);
               if (EditorWithPartActivity.this.fillMode) {
                  ((ImageView) ((RelativeLayout) EditorWithPartActivity.this.toolTabs.get(0)).getChildAt(0)).setImageResource(DrawableResources.iconPaintTool);
                  Toast.makeText(EditorWithPartActivity.this.context, "Paint tool enabled", Toast.LENGTH_SHORT).show();
               } else {
                  ((ImageView) ((RelativeLayout) EditorWithPartActivity.this.toolTabs.get(0)).getChildAt(0)).setImageResource(DrawableResources.iconBrushTool);
                  Toast.makeText(EditorWithPartActivity.this.context, "Brush tool enabled", Toast.LENGTH_SHORT).show();
               }
               // Returning true consumes the long press, so no click follows it.
               return true;
            }
            // Other tabs return false, so the long press is not consumed.
            return false;
         }
         // A logged-out session or any other user id only gets a log line, and the press is not
         // consumed.
         DebugLog.logWarning(DebugLog.callerTag(), "Test only for tester_one, tester_two : " + UserSession.getInstance().getCurrentUserId());
         return false;
      }
   };
   /**
    * Handles taps on the tool tabs.
    */
   private View.OnClickListener toolSelectListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // page becomes the tapped id's index in createToolIds. An id that is not in the list
         // leaves it at 9, the array length.
         int[] toolIds = EditorWithPartActivity.createToolIds();
         int page = 0;
         for (int toolId : toolIds) {
            if (view.getId() == toolId) {
               break;
            }
            page++;
         }
         // Every tab except undo and redo hides the extension panel and switches tool. The view's
         // tag holds the tool number, and a tag that is not a number falls back to tool 0.
         if (view.getId() != ResourceIds.toolUndo && view.getId() != ResourceIds.toolRedo) {
            EditorWithPartActivity.this.showExtensionPanel(true);
            DebugLog.logWarning(DebugLog.callerTag(), " Tool Page.... " + page + " :: " + view.getTag());
            int tool;
            try {
               tool = Integer.parseInt(String.valueOf(view.getTag()));
            } catch (ClassCastException exception) {
               exception.printStackTrace();
               tool = 0;
            } catch (NumberFormatException exception) {
               exception.printStackTrace();
               tool = 0;
            }
            // resetToBrush is false here, so the chosen tool is selected when the pager animation
            // ends.
            EditorWithPartActivity.this.animateToolSwitch(page, tool, false, false);
            EditorWithPartActivity.this.clearToolTabSelection();
            if (view instanceof RelativeLayout) {
               EditorWithPartActivity.this.markToolSelected((RelativeLayout) view);
            }
            return;
         }
         // Undo and redo change the canvas, so the size and scale are recomputed and the tablet
         // viewer is refreshed.
         if (view.getId() == ResourceIds.toolUndo) {
            EditorWithPartActivity.this.drawingView.undo();
         } else {
            EditorWithPartActivity.this.drawingView.redo();
         }
         EditorWithPartActivity.this.restoreCanvasSize();
         EditorWithPartActivity.this.refreshViewer();
      }
   };
   /**
    * Last colour taken by the dropper. It is recorded only while the current tool page is 2, and
    * selecting the dropper resets it to 0.
    */
   private int pickedColor = 0;
   /**
    * Receives dropper picks from the DrawingView while tool 2 is active.
    */
   private DrawingView.ColorPickListener colorPickListener = new DrawingView.ColorPickListener() {
      @Override
      public void onColorPicked(int color, int alpha) {
         DebugLog.logWarning(DebugLog.callerTag(), "Picked color " + color + ", alpha " + alpha);
         if (EditorWithPartActivity.this.getToolFragment().getPage() == 2) {
            EditorWithPartActivity.this.pickedColor = color;
         }
         // Every pick is passed to the tool page's dropper handler, whichever page is showing.
         EditorWithPartActivity.this.getToolFragment().onDropperColor(color);
      }
   };
   /**
    * Save button of the exit dialog.
    */
   private SweetAlertDialog.OnSweetClickListener confirmExitListener = new SweetAlertDialog.OnSweetClickListener() {
      @Override
      public void onClick(SweetAlertDialog dialog) {
         // The flag is cleared first so the tryExit below finishes instead of reopening this
         // dialog. A failed save sets it back, so the next exit asks again.
         EditorWithPartActivity.this.hasUnsavedChanges = false;
         boolean saved = EditorWithPartActivity.this.saveCanvasToSkin();
         dialog.dismissWithAnimation();
         if (saved) {
            EditorWithPartActivity.this.tryExit();
         } else {
            EditorWithPartActivity.this.hasUnsavedChanges = true;
         }
      }
   };
   /**
    * Discard button of the exit dialog. Only tablets write the load-time snapshot back over the
    * skin; phones go straight to exit.
    */
   private SweetAlertDialog.OnSweetClickListener restoreListener = new SweetAlertDialog.OnSweetClickListener() {
      @Override
      public void onClick(SweetAlertDialog dialog) {
         // Cleared first so that tryExit finishes without asking again.
         EditorWithPartActivity.this.hasUnsavedChanges = false;
         if (Application.isTablet(EditorWithPartActivity.this.context)) {
            boolean restored = EditorWithPartActivity.this.restoreTempImage();
            DebugLog.logWarning(DebugLog.callerTag(), "Restore succeed " + restored);
         }
         dialog.dismissWithAnimation();
         EditorWithPartActivity.this.tryExit();
      }
   };
   private int pageCounter = 0;
   /**
    * Opens the full-screen tutorial dialog.
    */
   private View.OnClickListener tutorialClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // The tap does nothing while extended tools are on and tool 4 or 5 is current.
         if (AppConfig.extendedToolsEnabled && (EditorWithPartActivity.this.currentTool == 4 || EditorWithPartActivity.this.currentTool == 5)) {
            return;
         }
         Dialog dialog = new Dialog(EditorWithPartActivity.this.context);
         dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         View dialogView = ((LayoutInflater) EditorWithPartActivity.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.dialogTutorial, null);
         dialog.setContentView(dialogView);
         SubsamplingScaleImageView tutorialImage = (SubsamplingScaleImageView) dialogView.findViewById(ResourceIds.tutorialImage);
         EditorWithPartActivity.this.getWindowManager().getDefaultDisplay().getSize(new Point());
         EditorWithPartActivity.getMaxTextureSize();
         // Tablets get one tab per basic tool inside the dialog; phones see only the image for
         // currentTool.
         if (Application.isTablet(EditorWithPartActivity.this.context)) {
            EditorWithPartActivity.this.tutorialTabs = new ArrayList<>();
            // Deselects every tab and selects the tapped one and its first child. It then swaps
            // the image when the tab's String tag names an index different from the current one.
            View.OnClickListener tabListener = new View.OnClickListener() {
               @Override
               public void onClick(View tab) {
                  DebugLog.logWarning(DebugLog.callerTag(), "Tutorial tab clicked " + tab.getTag());
                  if (EditorWithPartActivity.this.tutorialTabs != null) {
                     ArrayList list = EditorWithPartActivity.this.tutorialTabs;
                     int size = list.size();
                     int index = 0;
                     while (index < size) {
                        Object item = list.get(index);
                        index++;
                        if (item instanceof RelativeLayout) {
                           ((RelativeLayout) item).setSelected(false);
                        }
                     }
                     if (tab instanceof RelativeLayout) {
                        RelativeLayout layout = (RelativeLayout) tab;
                        layout.setSelected(true);
                        layout.getChildAt(0).setSelected(true);
                     }
                     int selection = Integer.parseInt((String) tab.getTag());
                     if (EditorWithPartActivity.this.tutorialSelection != selection) {
                        EditorWithPartActivity.this.tutorialSelection = selection;
                        // Index 0 shows the brush image, 1 the eraser, 2 the dropper and 3
                        // brighten; any other value shows the default image. Example: tag "2"
                        // shows the dropper tutorial.
                        int image = selection != 0
                              ? selection != 1 ? selection != 2 ? selection != 3 ? DrawableResources.tutorialDefault : DrawableResources.tutorialBrighten : DrawableResources.tutorialDropper
                              : DrawableResources.tutorialEraser : DrawableResources.tutorialBrush;
                        tutorialImage.setImage(ImageSource.resource(image));
                        return;
                     }
                  }
               }
            };
            // Extended-tool and undo/redo tabs are hidden in the dialog. The remaining tabs are
            // shown, wired and collected, with the brush preselected.
            for (int toolId : EditorWithPartActivity.createToolIds()) {
               if (toolId != ResourceIds.toolExtended && toolId != ResourceIds.toolExtendedAlt) {
                  if (toolId != ResourceIds.toolUndo && toolId != ResourceIds.toolRedo) {
                     // If the layout has no smudge tab, a fallback tab takes its place. Smudge is
                     // last in createToolIds, so the break only ends the loop after it.
                     if (toolId == ResourceIds.toolSmudge && dialogView.findViewById(toolId) == null) {
                        View tab = (RelativeLayout) dialogView.findViewById(ResourceIds.tutorialTabFallback);
                        tab.setVisibility(View.VISIBLE);
                        tab.setOnClickListener(tabListener);
                        EditorWithPartActivity.this.tutorialTabs.add(tab);
                        break;
                     }
                     View tab = (RelativeLayout) dialogView.findViewById(toolId);
                     tab.setVisibility(View.VISIBLE);
                     tab.setOnClickListener(tabListener);
                     EditorWithPartActivity.this.tutorialTabs.add(tab);
                     if (toolId == ResourceIds.toolBrush) {
                        tab.setSelected(true);
                     }
                  } else {
                     dialogView.findViewById(toolId).setVisibility(View.GONE);
                  }
               } else {
                  dialogView.findViewById(toolId).setVisibility(View.GONE);
               }
            }
            // The dialog always opens on the brush image, matching the preselected brush tab.
            tutorialImage.setImage(ImageSource.resource(DrawableResources.tutorialBrush));
            EditorWithPartActivity.this.tutorialSelection = 0;
         } else {
            // Uses the same index-to-image mapping as the tablet tabs, taken from currentTool, so
            // any tool above 3 shows the default image.
            int tool = EditorWithPartActivity.this.currentTool;
            tutorialImage.setImage(ImageSource.resource(tool != 0
                  ? tool != 1 ? tool != 2 ? tool != 3 ? DrawableResources.tutorialDefault : DrawableResources.tutorialBrighten : DrawableResources.tutorialDropper : DrawableResources.tutorialEraser : DrawableResources.tutorialBrush));
         }
         dialogView.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeView) {
               dialog.dismiss();
            }
         });
         // The footer is hidden, and a tap outside the dialog closes it.
         dialogView.findViewById(ResourceIds.tutorialFooter).setVisibility(View.GONE);
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
      }
   };
   /**
    * Opens a square dialog with a rotating 3D preview of the skin, with the current canvas merged
    * in.
    */
   private View.OnClickListener characterPreviewListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         Dialog previewDialog = new Dialog(EditorWithPartActivity.this.context);
         Display defaultDisplay = EditorWithPartActivity.this.getWindowManager().getDefaultDisplay();
         Point point = new Point();
         defaultDisplay.getSize(point);
         // The square's side is 80% of the shorter screen side; on a 1080 by 1920 display that is
         // 864 pixels.
         int size = (int) (Math.min(point.x, point.y) * 0.8F);
         previewDialog.getWindow().setLayout(size, size);
         previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         View dialogView = ((LayoutInflater) EditorWithPartActivity.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.dialogCharacterPreview, null);
         previewDialog.setContentView(dialogView);
         ViewGroup container = (RelativeLayout) dialogView.findViewById(ResourceIds.previewContainer);
         String part = EditorWithPartActivity.this.selectedPart;
         String characterType = EditorWithPartActivity.this.imageType;
         // A missing IMAGE_TYPE falls back to the STEVE model.
         if (characterType == null) {
            characterType = "STEVE";
         }
         String skinPath = EditorWithPartActivity.this.imagePath;
         try {
            Bitmap canvasBitmap = EditorWithPartActivity.this.drawingView.getCanvasBitmap();
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            // The canvas is copied as ARGB_8888. A face equal to BOTTOM is flipped vertically,
            // which undoes the vertical flip layoutCanvas applies when cutting the face out.
            Bitmap partImage = canvasBitmap.copy(config, false);
            if (EditorWithPartActivity.this.selectedFace.equals("BOTTOM")) {
               partImage = BitmapUtils.flipBitmap(partImage, BitmapUtils.FlipDirection.VERTICAL);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            Bitmap skin;
            // The base skin comes from the wardrobe entry's SKIN bytes when a title is set, and
            // otherwise from the file at imagePath.
            if (EditorWithPartActivity.this.imageTitle != null) {
               skin = BitmapUtils.decodeRawPixels((byte[]) WardrobeDatabase.getInstance().getWardrobeItem(EditorWithPartActivity.this.imageTitle).get("SKIN"));
            } else {
               skin = BitmapFactory.decodeFile(EditorWithPartActivity.this.imagePath, options).copy(config, true);
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Change Canvas : " + EditorWithPartActivity.this.imageTitle + ", " + EditorWithPartActivity.this.imagePath + ", " + skin.getWidth() + ", " + skin.getHeight() + ", " + partImage.getWidth() + ", " + partImage.getHeight());
            DebugLog.logWarning(DebugLog.callerTag(), "Change Canvas : " + EditorWithPartActivity.this.canvasWidth + ", " + EditorWithPartActivity.this.canvasHeight);
            // Canvas pixel (sx, sy) is written to skin pixel (posX + sx, posY + sy). With posX 8,
            // posY 0 and an 8 by 8 canvas, skin columns 8 to 15 and rows 0 to 7 are replaced.
            int x = EditorWithPartActivity.this.posX;
            int sourceX = 0;
            for (; x < EditorWithPartActivity.this.posX + EditorWithPartActivity.this.canvasWidth; x++) {
               int y = EditorWithPartActivity.this.posY;
               int sourceY = 0;
               for (; y < EditorWithPartActivity.this.posY + EditorWithPartActivity.this.canvasHeight; y++) {
                  skin.setPixel(x, y, partImage.getPixel(sourceX, sourceY));
                  sourceY++;
               }
               sourceX++;
            }
            // The merged skin goes through saveToPath with imagePath. loadSkinAvatar may then
            // return a different path, and the renderer uses that one instead.
            skinPath = BitmapUtils.saveToPath(skin, skinPath);
            if (skinPath != null) {
               String previewPath = BitmapUtils.loadSkinAvatar(skinPath, characterType);
               DebugLog.logWarning(DebugLog.callerTag(), "Make Prev character : " + previewPath + ", Old : " + skinPath);
               if (previewPath != null && !skinPath.equals(previewPath)) {
                  skinPath = previewPath;
               }
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Saved temp Current image " + skinPath);
         } catch (Exception exception) {
            // Any failure is only logged; the preview still opens with skinPath as it stood at
            // that point.
            exception.printStackTrace();
         }
         // The renderer receives the part, the model type and the merged skin path, and
         // secondLayerEdit for its layer overlay.
         SkinGLSurfaceView surfaceView = new SkinGLSurfaceView(EditorWithPartActivity.this.context);
         SkinRenderer renderer = new SkinRenderer(EditorWithPartActivity.this.context);
         renderer.loadOverlayPart(part, characterType, skinPath);
         renderer.setLayerDebugOverlay(EditorWithPartActivity.this.secondLayerEdit);
         surfaceView.setRenderer(renderer);
         surfaceView.setAutoRotate(true);
         surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
         container.addView(surfaceView);
         dialogView.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeView) {
               previewDialog.dismiss();
            }
         });
         previewDialog.setCanceledOnTouchOutside(true);
         previewDialog.show();
         DebugLog.logWarning(DebugLog.callerTag(), "Make Character : " + skinPath + ", " + previewDialog.getWindow().getDecorView().getWidth() + ", " + previewDialog.getWindow().getDecorView().getHeight());
      }
   };

   private void markToolSelected(RelativeLayout layout) {
      layout.setSelected(true);
   }

   /**
    * Shows the crop view over the canvas at canvas scale and sets its crop rect. The rect comes
    * from pendingCropRect when one is waiting, and otherwise covers the whole canvas.
    */
   private void showCropView() {
      if (this.cropView == null) {
         this.findCropView();
      }

      this.cropView.clearImage();
      this.cropView.resetCropRect();
      this.cropView.setVisibility(View.VISIBLE);
      Bitmap.Config config = Bitmap.Config.ARGB_8888;
      // A blank bitmap of the scaled canvas size serves as the crop image, so crop coordinates are
      // screen pixels; an 8 by 12 canvas at scale 40 gives 320 by 480.
      Bitmap bitmap = Bitmap.createBitmap(this.canvasWidth * this.canvasScale, this.canvasHeight * this.canvasScale, config);
      // A minimum result size and snap grid of one scale step keep the crop rect on whole canvas
      // pixels.
      this.cropView.setMinCropResultSize(this.canvasScale, this.canvasScale);
      this.cropView.setSnapGrid(this.canvasScale, 0);
      this.cropView.setImageBitmap(bitmap);
      this.cropView.getLayoutParams().width = this.canvasWidth * this.canvasScale;
      this.cropView.getLayoutParams().height = this.canvasHeight * this.canvasScale;
      this.cropView.requestLayout();
      ZoomableRelativeLayout layout = this.canvasLayout;
      if (layout != null) {
         layout.setBackgroundColor(ContextCompat.getColor(this.context, ColorResources.cropBackground));
      }

      // A pending rect is in canvas pixels and is multiplied up: (1, 2, 5, 6) at scale 40 becomes
      // (40, 80, 200, 240).
      Rect rect = this.pendingCropRect;
      if (rect != null) {
         this.cropView.setCropRect(new Rect(rect.left * this.canvasScale, rect.top * this.canvasScale, rect.right * this.canvasScale, rect.bottom * this.canvasScale));
      } else {
         int scale = this.canvasScale;
         this.cropView.setCropRect(new Rect(0, 0, this.canvasWidth * scale, scale * this.canvasHeight));
      }

      // Cleared so that a later call does not apply the same rect again.
      this.pendingCropRect = null;
      DebugLog.logWarning(DebugLog.callerTag(), "Crop View " + this.canvasWidth + ", " + this.canvasHeight + " :: " + this.canvasScale + " :: " + bitmap.getWidth() + ", " + bitmap.getHeight());
   }

   /**
    * Sets extensionHeight to 22% of the screen height on a portrait tablet and 30% otherwise,
    * never below 206 dp on tablets or 176 dp on phones. Example: a phone screen 2000 pixels high
    * gives 600, which is kept unless dpToPx(176) is larger.
    */
   private void computeExtensionHeight() {
      Display display = this.getWindowManager().getDefaultDisplay();
      Point point = new Point();
      display.getSize(point);
      int screenHeight = point.y;
      int height;
      if (Application.isTablet(this.context) && !Application.isLandscape(this.context)) {
         height = Math.round(screenHeight * 0.22F);
      } else {
         height = Math.round(screenHeight * 0.3F);
      }

      int minHeightDp;
      if (Application.isTablet(this.context)) {
         minHeightDp = 206;
      } else {
         minHeightDp = 176;
      }

      if (height < BitmapUtils.dpToPx(minHeightDp)) {
         height = BitmapUtils.dpToPx(minHeightDp);
      }

      DebugLog.logWarning(DebugLog.callerTag(), "Extension Tool Height.." + this.extensionHeight + ", " + minHeightDp + ", " + height);
      this.extensionHeight = height;
   }

   /**
    * Shows or hides the crop buttons and wires each to cropToggleListener, and disables exit and
    * save while they are shown. The tablet-only control is touched only on tablets, and only when
    * the layout contains it.
    */
   private void setCropControlsVisible(boolean visible) {
      View primary = this.findViewById(ResourceIds.cropControlPrimary);
      View secondary = this.findViewById(ResourceIds.cropControlSecondary);
      View tablet = this.findViewById(ResourceIds.cropControlTablet);
      View extra = this.findViewById(ResourceIds.cropControlExtra);
      primary.setVisibility(visible ? View.VISIBLE : View.GONE);
      secondary.setVisibility(visible ? View.VISIBLE : View.GONE);
      extra.setVisibility(visible ? View.VISIBLE : View.GONE);
      primary.setOnClickListener(this.cropToggleListener);
      secondary.setOnClickListener(this.cropToggleListener);
      extra.setOnClickListener(this.cropToggleListener);
      if (Application.isTablet(this.context) && tablet != null) {
         tablet.setVisibility(visible ? View.VISIBLE : View.GONE);
         tablet.setOnClickListener(this.cropToggleListener);
      }

      this.findViewById(ResourceIds.exitButton).setEnabled(!visible);
      this.findViewById(ResourceIds.saveButton).setEnabled(!visible);
   }

   /**
    * Tool tab ids in tab order. An id's index here is the page number toolSelectListener passes
    * on, and initUi adds one pager page for each id it keeps.
    */
   private static int[] createToolIds() {
      return new int[]{ResourceIds.toolBrush, ResourceIds.toolErase, ResourceIds.toolColorPicker, ResourceIds.toolBrighter, ResourceIds.toolExtended, ResourceIds.toolExtendedAlt, ResourceIds.toolUndo, ResourceIds.toolRedo, ResourceIds.toolSmudge};
   }

   /**
    * Immersive mode shows no banner; otherwise loading is posted to the UI thread.
    */
   private void showBannerAd() {
      if (AppConfig.immersiveMode) {
         return;
      }
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            String title = EditorWithPartActivity.this.getString(StringResources.bannerTitle);
            AdManager.getInstance().loadBanner(EditorWithPartActivity.this.context, (RelativeLayout) EditorWithPartActivity.this.findViewById(ResourceIds.adContainer), title, EditorWithPartActivity.this.getString(StringResources.bannerSubtitle));
         }
      });
   }

   /**
    * Builds the canvas once; later calls return as soon as canvasLayout is set. It runs from
    * onWindowFocusChanged, after layout, because on phones layoutCanvas reads canvasLayout's
    * measured size.
    */
   private void initCanvasView() {
      DebugLog.logWarning(DebugLog.callerTag(), "Init UI Canvas " + this.selectedFace);
      if (this.canvasLayout != null) {
         return;
      }
      this.canvasLayout = (ZoomableRelativeLayout) this.findViewById(ResourceIds.canvasLayoutId);
      this.drawingView = (DrawingView) this.findViewById(ResourceIds.drawingViewId);
      this.canvasFrame = (RelativeLayout) this.findViewById(ResourceIds.canvasFrameId);
      this.drawingView.setSupportAlpha(this.secondLayerEdit);
      // Multi-touch is off while the pager is reset to page 0 and the colour picker is
      // initialised, and is turned back on before layout.
      this.canvasLayout.multiTouch = false;
      this.drawingView.setBrightenStep(0);
      if (this.toolPager != null) {
         DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + this.toolPager.getCurrentItem());
         if (this.toolPager.getCurrentItem() != 0) {
            this.toolPager.setCurrentItem(0);
         }

         this.getToolFragment().initColorPicker();
      }

      this.canvasLayout.multiTouch = true;
      // layoutCanvas loads the skin and cuts out the face. restoreCanvasSize then recomputes the
      // scale from the DrawingView's saved size, and the tablet viewer is pointed at the current
      // face.
      this.layoutCanvas();
      this.restoreCanvasSize();
      this.syncViewerFace();
      this.findCropView();
   }

   /**
    * Looks up the crop view, turns its auto zoom off and hides it until showCropView needs it.
    */
   private void findCropView() {
      this.cropView = (CropImageView) this.findViewById(ResourceIds.cropViewId);
      this.cropView.setAutoZoomEnabled(false);
      this.cropView.setVisibility(View.GONE);
   }

   /**
    * Hides the hint image and its parent layout.
    */
   private void hideTutorialHint() {
      this.tutorialHint = (ImageView) this.findViewById(ResourceIds.tutorialHintView);
      this.tutorialHint.setVisibility(View.GONE);
      ((RelativeLayout) this.tutorialHint.getParent()).setVisibility(View.GONE);
   }

   /**
    * Exit goes through tryExit, and save exits only when saveCanvasToSkin succeeds. The
    * second-layer toggle is wired only when secondLayerEdit is set and is hidden otherwise.
    */
   private void bindButtons() {
      this.findViewById(ResourceIds.exitButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            EditorWithPartActivity.this.tryExit();
         }
      });
      this.findViewById(ResourceIds.saveButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (EditorWithPartActivity.this.saveCanvasToSkin()) {
               EditorWithPartActivity.this.hasUnsavedChanges = false;
               EditorWithPartActivity.this.tryExit();
            }
         }
      });
      if (this.secondLayerEdit) {
         this.findViewById(ResourceIds.selectToggleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The view is looked up lazily. Each press flips its visibility, the button's
               // selected state and secondLayerShown, then redraws the overlay.
               if (EditorWithPartActivity.this.secondLayerView == null) {
                  EditorWithPartActivity.this.secondLayerView = (ImageView) EditorWithPartActivity.this.findViewById(ResourceIds.secondLayerImage);
               }

               if (EditorWithPartActivity.this.secondLayerView.getVisibility() != View.VISIBLE) {
                  EditorWithPartActivity.this.secondLayerView.setVisibility(View.VISIBLE);
                  view.setSelected(true);
                  EditorWithPartActivity.this.secondLayerShown = true;
               } else {
                  EditorWithPartActivity.this.secondLayerView.setVisibility(View.INVISIBLE);
                  view.setSelected(false);
                  EditorWithPartActivity.this.secondLayerShown = false;
               }

               EditorWithPartActivity.this.refreshSecondLayerView();
            }
         });
         return;
      }
      this.findViewById(ResourceIds.selectToggleButton).setVisibility(View.GONE);
   }

   /**
    * Adds one ToolPageFragment page and one toolTabs entry per tool id, skipping the two extended
    * ids when extended tools are off, so toolTabs and the pager pages stay in the same order.
    */
   private void initUi() {
      this.bindButtons();
      DebugLog.logWarning(DebugLog.callerTag(), "Init UI......");
      this.showBannerAd();
      this.secondLayerView = (ImageView) this.findViewById(ResourceIds.secondLayerImage);
      FragmentPagerItems fragmentList = new FragmentPagerItems(this.context);
      this.toolTabs = new ArrayList<>();
      for (int toolId : createToolIds()) {
         if (!AppConfig.extendedToolsEnabled && (toolId == ResourceIds.toolExtended || toolId == ResourceIds.toolExtendedAlt)) {
            this.findViewById(toolId).setVisibility(View.GONE);
         } else {
            RelativeLayout layout = (RelativeLayout) this.findViewById(toolId);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(this.toolSelectListener);
            fragmentList.add(FragmentPagerItem.of(null, ToolPageFragment.class));
            this.toolTabs.add(layout);
            if (toolId == ResourceIds.toolBrush) {
               layout.setOnLongClickListener(this.paintToggleListener);
               this.markToolSelected(layout);
            }
         }
      }

      FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(this.getSupportFragmentManager(), fragmentList);
      this.toolPager = (DeactivatableViewPager) this.findViewById(ResourceIds.toolPagerId);
      this.toolPager.setAdapter(adapter);
      // All pages are kept alive and setEnabled(false) is called on the pager; pages are changed
      // in code through setCurrentItem.
      this.toolPager.setOffscreenPageLimit(createToolIds().length);
      this.toolPager.setEnabled(false);
      DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + this.toolPager.getCurrentItem());
      // The extension panel starts hidden and, on tablets, the face-select panel is slid in.
      this.showExtensionPanel(true);
      this.animateToolPanel(false);
      this.findViewById(ResourceIds.tutorialButton).setOnClickListener(this.tutorialClickListener);
      this.findViewById(ResourceIds.characterPreviewButton).setOnClickListener(this.characterPreviewListener);
   }

   /**
    * Tablet-only slide of the face-select panel. Hiding moves it up by its own height; showing
    * starts it one height above and slides it to 0. Both take 200 ms, and the listeners above
    * finish the work.
    */
   private void animateToolPanel(boolean hide) {
      if (!Application.isTablet(this.context)) {
         return;
      }
      this.selectPanel = (FrameLayout) this.findViewById(ResourceIds.selectPanelFrame);
      DebugLog.logWarning(DebugLog.callerTag(), "Select Part Anim " + hide + ", " + this.selectPanel.getVisibility());
      this.selectPanel.clearAnimation();
      if (hide) {
         this.selectPanel.animate().translationY(-this.selectPanel.getHeight()).setDuration(200L).setListener(this.selectPanelHideListener);
         return;
      }
      FrameLayout panel = this.selectPanel;
      panel.setTranslationY(-panel.getHeight());
      this.selectPanel.setVisibility(View.VISIBLE);
      this.selectPanel.animate().translationY(0.0F).setDuration(200L).setListener(this.selectPanelShowListener);
   }

   private void logTutorialStart() {
      DebugLog.logWarning(DebugLog.callerTag(), "TUTORIAL " + this.currentTool);
   }

   /**
    * Computes canvasScale, sizes the DrawingView and its frame, and loads the face bitmap into the
    * DrawingView.
    */
   private void layoutCanvas() {
      int width;
      int height;
      // Tablets take the display size: half the width in landscape, and the height minus the
      // status bar unless immersive. Phones take the canvas layout's measured size.
      if (Application.isTablet(this.context)) {
         Display display = this.getWindowManager().getDefaultDisplay();
         Point point = new Point();
         display.getSize(point);
         if (Application.isLandscape(this.context)) {
            width = point.x / 2;
         } else {
            width = point.x;
         }

         height = point.y - (AppConfig.immersiveMode ? 0 : (int) this.getResources().getDimension(DimenResources.statusBarHeight));
      } else {
         width = this.canvasLayout.getWidth();
         height = this.canvasLayout.getHeight();
      }

      // The scale is a fraction of the screen dimension along the canvas's longer side. Example on
      // a phone: layout height 1000 and a canvas 8 by 12, not immersive, give (int)(0.04 * 1000) =
      // 40, so the frame becomes 320 by 480.
      if (Application.isLandscape(this.context)) {
         this.canvasScale = (int) (height * 0.05F);
      } else if (Application.isTablet(this.context)) {
         if (this.canvasWidth <= this.canvasHeight) {
            this.canvasScale = (int) (height * 0.06F);
         } else {
            this.canvasScale = (int) (width * 0.07F);
         }
      } else {
         float extra;
         if (AppConfig.immersiveMode) {
            extra = 0.01F;
         } else {
            extra = 0.0F;
         }

         if (this.canvasWidth <= this.canvasHeight) {
            this.canvasScale = (int) ((extra + 0.04F) * height);
         } else {
            this.canvasScale = (int) ((extra + 0.04F) * width);
         }
      }

      // If the fraction truncates to 0, half the screen dimension is divided by the canvas size in
      // whole pixels instead.
      if (this.canvasScale == 0) {
         if (this.canvasWidth <= this.canvasHeight) {
            this.canvasScale = height / 2 / this.canvasHeight;
         } else {
            this.canvasScale = width / 2 / this.canvasWidth;
         }
      }

      DebugLog.logWarning(DebugLog.callerTag(), "INFO " + width + ", " + height + ", Scale : " + this.canvasScale + ", " + this.canvasWidth + ", " + this.canvasHeight + " :: " + this.displayDensity);
      // The DrawingView keeps its size in canvas pixels and is scaled as a view, while the frame
      // takes the scaled size so that layout reserves the matching space.
      this.drawingView.getLayoutParams().width = this.canvasWidth;
      this.drawingView.getLayoutParams().height = this.canvasHeight;
      this.drawingView.setScaleX(this.canvasScale);
      this.drawingView.setScaleY(this.canvasScale);
      this.drawingView.requestLayout();
      this.drawingView.invalidate();
      this.canvasFrame.getLayoutParams().width = this.canvasWidth * this.canvasScale;
      this.canvasFrame.getLayoutParams().height = this.canvasHeight * this.canvasScale;
      this.canvasFrame.requestLayout();
      DebugLog.logWarning(DebugLog.callerTag(), "Check.. reload. canvas " + this.editBitmap + ", " + this.partBitmap + " :: " + this.selectedFace);
      Bitmap canvasBitmap;
      // After recreation the saved canvas copy is used as it is. Otherwise the skin is loaded if
      // needed and the face is cut out of it.
      if (this.editBitmap != null && this.partBitmap != null) {
         canvasBitmap = Bitmap.createBitmap(this.partBitmap);
      } else {
         canvasBitmap = null;

         try {
            if (this.editBitmap == null) {
               BitmapFactory.Options options = new BitmapFactory.Options();
               options.inPreferredConfig = Bitmap.Config.ARGB_8888;
               options.inSampleSize = 1;
               options.inPurgeable = true;
               options.inDither = true;
               // Fresh sessions with a title decode the wardrobe entry's SKIN bytes; EDIT_PREVIOUS
               // sessions and untitled skins decode imagePath.
               if (!this.editPrevious && this.imageTitle != null) {
                  Map item = WardrobeDatabase.getInstance().getWardrobeItem(this.imageTitle);
                  if (item != null) {
                     this.editBitmap = BitmapUtils.decodeRawPixels((byte[]) item.get("SKIN"));
                  }
               } else {
                  this.editBitmap = BitmapFactory.decodeFile(this.imagePath, options);
               }

               // The skin as loaded is saved once as the restore snapshot. A restorePath already
               // set from the Bundle or preferences keeps the earlier snapshot.
               if (this.restorePath == null) {
                  this.restorePath = BitmapUtils.saveBitmap(this.editBitmap, "RESTORE", BitmapUtils.StorageFolder.Temp);
                  DebugLog.logWarning(DebugLog.callerTag(), "Restore bitmap image saved. " + this.restorePath);
               }
            }

            // The face region is cut out at posX, posY. Faces whose name contains BOTTOM are
            // flipped vertically, and the save paths flip them back.
            canvasBitmap = Bitmap.createBitmap(this.editBitmap, this.posX, this.posY, this.canvasWidth, this.canvasHeight);
            if (this.selectedFace.contains("BOTTOM")) {
               DebugLog.logWarning(DebugLog.callerTag(), "Flip..... ");
               canvasBitmap = BitmapUtils.flipBitmap(canvasBitmap, BitmapUtils.FlipDirection.VERTICAL);
            }
         } catch (Exception exception) {
            DebugLog.logWarning(DebugLog.callerTag(), "Not found..");
         }
      }

      // Nothing is loaded into the DrawingView when no bitmap was obtained, for example when the
      // wardrobe item is missing or the region lies outside the skin.
      if (canvasBitmap == null) {
         DebugLog.logError(DebugLog.callerTag(), "Bitmap not found...");
         return;
      }
      DebugLog.logWarning(DebugLog.callerTag(), "Editor refresh canvas : " + this.selectedFace + ", " + this.canvasWidth + ", " + this.canvasHeight + " :: " + this.posX + ", " + this.posY);
      // After loading, any restored draw history is applied and the second-layer overlay is
      // redrawn.
      this.drawingView.loadCanvasState(canvasBitmap, this.canvasWidth, this.canvasHeight, this.posX, this.posY, this.selectedFace, this.selectedPart, true, this.secondLayerEdit, false);
      this.applyDrawMemory();
      this.refreshSecondLayerView();
   }

   /**
    * Phone-only rescale for tall canvases whose scaled height exceeds the canvas layout. Example:
    * an 8 by 12 canvas at scale 40 is 480 high in a 400-pixel layout, so ratio is 0.833; shrink
    * gives factor 0.167, a view scale of round(6.67) = 7 and a frame of 53 by 80, while shrink
    * false uses factor 1.
    */
   private void fitCanvasToScreen(boolean shrink) {
      if (!Application.isTablet(this.context) && this.canvasWidth < this.canvasHeight) {
         try {
            DebugLog.logWarning(DebugLog.callerTag(), "Canvas Refresh " + this.canvasHeight * this.canvasScale + ", " + this.canvasLayout.getHeight());
            if (this.canvasHeight * this.canvasScale > this.canvasLayout.getHeight()) {
               float ratio = (float) this.canvasLayout.getHeight() / (this.canvasHeight * this.canvasScale);
               float factor = 1.0F;
               if (shrink) {
                  factor = 1.0F - ratio;
               }

               DebugLog.logWarning(DebugLog.callerTag(), "Canvas Refresh " + ratio + ", " + factor);
               this.drawingView.setScaleX(Math.round(this.canvasScale * factor));
               this.drawingView.setScaleY(Math.round(this.canvasScale * factor));
               this.drawingView.requestLayout();
               RelativeLayout frame = this.canvasFrame;
               frame.getLayoutParams().width = Math.round((float) this.canvasWidth * this.canvasScale * factor);
               frame.getLayoutParams().height = Math.round((float) this.canvasHeight * this.canvasScale * factor);
               frame.requestLayout();
            }
         } catch (NullPointerException exception) {
            exception.printStackTrace();
         }
      }
   }

   /**
    * Reads the saved size map back into canvasWidth, canvasHeight, posX, posY and selectedFace,
    * recomputes canvasScale and resizes the views. It does nothing when neither the DrawingView's
    * map nor the Bundle map is available.
    */
   private void restoreCanvasSize() {
      Map canvasSize = this.drawingView.getSavedCanvasSize();
      DebugLog.logWarning(DebugLog.callerTag(), "Check.. reload ..11 " + canvasSize + " :: " + this.savedCanvasState + " :: " + this.canvasLayout.getWidth() + ", " + this.canvasLayout.getHeight());
      // The Bundle map is used once: a copy is taken and the field set to null, so later calls go
      // back to the DrawingView's map.
      if (this.savedCanvasState != null) {
         HashMap copy = new HashMap<>();
         canvasSize = copy;
         copy.putAll(this.savedCanvasState);
         this.savedCanvasState = null;
      }

      DebugLog.logWarning(DebugLog.callerTag(), "Check.. reload ..22 " + canvasSize + " :: " + this.savedCanvasState + " :: " + this.canvasLayout.getWidth() + ", " + this.canvasLayout.getHeight());
      if (canvasSize != null) {
         // The map must hold all four integer keys and FACE, because the Integer casts unbox the
         // values.
         this.canvasWidth = (Integer) canvasSize.get("C_WIDTH");
         this.canvasHeight = (Integer) canvasSize.get("C_HEIGHT");
         this.posX = (Integer) canvasSize.get("POS_X");
         this.posY = (Integer) canvasSize.get("POS_Y");
         this.selectedFace = (String) canvasSize.get("FACE");
         int width;
         int height;
         // Phones cache the layout size the first time each side is non-zero.
         if (!Application.isTablet(this.context)) {
            if (this.cachedWidth == 0) {
               this.cachedWidth = this.canvasLayout.getWidth();
            }

            if (this.cachedHeight == 0) {
               this.cachedHeight = this.canvasLayout.getHeight();
            }

            width = this.cachedWidth;
            height = this.cachedHeight;
         } else {
            // Tablets keep the size in intent extras per orientation (the INIT_CANVAS_W and
            // INIT_CANVAS_H keys with a _LAND or _PORT suffix). A missing size is computed from
            // the display and written back into the intent, so later calls read it instead of
            // computing it again.
            boolean landscape = Application.isLandscape(this.context);
            Intent intent = this.getIntent();
            this.cachedWidth = intent.getIntExtra("INIT_CANVAS_W" + (landscape ? "_LAND" : "_PORT"), 0);
            this.cachedHeight = this.getIntent().getIntExtra("INIT_CANVAS_H" + (landscape ? "_LAND" : "_PORT"), 0);
            if (this.cachedWidth == 0 || this.cachedHeight == 0) {
               Display display = this.getWindowManager().getDefaultDisplay();
               Point point = new Point();
               display.getSize(point);
               if (this.cachedWidth == 0) {
                  this.cachedWidth = Application.isLandscape(this.context) ? point.x / 2 : point.x;
                  this.getIntent().putExtra("INIT_CANVAS_W" + (landscape ? "_LAND" : "_PORT"), this.cachedWidth);
               }

               if (this.cachedHeight == 0) {
                  this.cachedHeight = point.y - (!AppConfig.immersiveMode ? (int) this.getResources().getDimension(DimenResources.statusBarHeight) : 0);
                  this.getIntent().putExtra("INIT_CANVAS_H" + (landscape ? "_LAND" : "_PORT"), this.cachedHeight);
               }
            }

            width = this.cachedWidth;
            height = this.cachedHeight;
         }

         DebugLog.logWarning(DebugLog.callerTag(), "Check.. reload ..33 " + canvasSize + " :: " + width + ", " + height + " :: " + this.canvasLayout.getWidth() + ", " + this.canvasLayout.getHeight());
         // The tablet fractions here are half of those in layoutCanvas. Example: a portrait tablet
         // with cachedHeight 1800 and an 8 by 8 canvas gets (int)(0.03 * 1800) = 54, giving a 432
         // by 432 frame.
         if (Application.isLandscape(this.context)) {
            this.canvasScale = (int) (height * 0.05F);
         } else if (Application.isTablet(this.context)) {
            if (this.canvasWidth <= this.canvasHeight) {
               this.canvasScale = (int) (height * 0.03F);
            } else {
               this.canvasScale = (int) (width * 0.035F);
            }
         } else {
            float extra;
            if (AppConfig.immersiveMode) {
               extra = 0.01F;
            } else {
               extra = 0.0F;
            }

            if (this.canvasWidth <= this.canvasHeight) {
               this.canvasScale = (int) ((extra + 0.04F) * height);
            } else {
               this.canvasScale = (int) ((extra + 0.04F) * width);
            }
         }

         // A scale of 0 is raised to 1, so the views never get a zero size.
         if (this.canvasScale == 0) {
            this.canvasScale = 1;
         }

         this.drawingView.getLayoutParams().width = this.canvasWidth;
         this.drawingView.getLayoutParams().height = this.canvasHeight;
         this.drawingView.setScaleX(this.canvasScale);
         this.drawingView.setScaleY(this.canvasScale);
         this.drawingView.requestLayout();
         this.canvasFrame.getLayoutParams().width = this.canvasWidth * this.canvasScale;
         this.canvasFrame.getLayoutParams().height = this.canvasHeight * this.canvasScale;
         this.canvasFrame.requestLayout();
         // Tool 6 is the crop tool
         if (this.currentTool == 6 && (this.cropView == null || this.cropView.getVisibility() != View.VISIBLE)) {
            this.showCropView();
         }
      }
   }

   /**
    * Removes the six temporary session keys that saveSessionPrefs writes; onResume calls it after
    * reading the crop info.
    */
   private void clearTempPrefs() {
      this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_TEMP_SKIN_RESTORE_PATH").remove("PREF_TEMP_SKIN_PATH").remove("PREF_TEMP_SKIN_TYPE").remove("PREF_TEMP_SKIN_TITLE").remove("PREF_TEMP_SKIN_INFO").remove("PREF_TEMP_CROP_INFO").commit();
   }

   /**
    * Writes the load-time snapshot back to imagePath and to the wardrobe entry, with TIME
    * removed. It returns false when there is no snapshot path, decoding fails or the wardrobe item
    * is missing. An untitled skin returns true without storing anything.
    */
   private boolean restoreTempImage() {
      String path = this.restorePath;
      if (path != null && path.length() != 0) {
         try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 is requested, and the decoded snapshot is copied into a mutable bitmap
            // before it is stored.
            Bitmap.Config config = options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(this.restorePath, options).copy(config, true);
            boolean saved;
            if (this.imageTitle != null && this.imageTitle.length() > 0) {
               HashMap item = new HashMap<>();
               Map stored = WardrobeDatabase.getInstance().getWardrobeItem(this.imageTitle);
               if (stored == null) {
                  return false;
               }

               item.putAll(stored);
               // The snapshot pixels go through saveToPath with imagePath and become the entry's
               // SKIN, and TIME is removed before replaceWardrobeItem.
               item.put("PATH", BitmapUtils.saveToPath(bitmap, this.imagePath));
               item.put("SKIN", bitmap);
               DebugLog.logWarning(DebugLog.callerTag(), "@@@ Restored " + this.restorePath);
               item.remove("TIME");
               saved = WardrobeDatabase.getInstance().replaceWardrobeItem(item);
            } else {
               saved = false;
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Restored " + this.imageTitle);
            // hasUnsavedChanges and ViewerFlags.skinModified change even when nothing was stored;
            // the toast appears only when the wardrobe replace succeeded.
            this.hasUnsavedChanges = false;
            ViewerFlags.skinModified = true;
            if (saved) {
               Toast current = this.toast;
               if (current != null) {
                  current.cancel();
               }

               this.toast = Toast.makeText(this, this.getString(StringResources.restoredToast), Toast.LENGTH_SHORT);
               this.toast.show();
            }

            return true;
         } catch (Exception exception) {
            exception.printStackTrace();
            return false;
         }
      }
      return false;
   }

   /**
    * Writes the canvas back into the full skin and persists it through the wardrobe entry named by
    * imageTitle. Phones rebuild the skin from the wardrobe or from imagePath first. Tablets write
    * straight into a mutable copy of editBitmap, which then replaces editBitmap. An untitled skin
    * is merged but not stored, and the method still returns true.
    * It returns false only when the wardrobe item is missing or an exception is thrown.
    */
   private boolean saveCanvasToSkin() {
      try {
         Bitmap canvasBitmap = this.drawingView.getCanvasBitmap();
         Bitmap.Config config = Bitmap.Config.ARGB_8888;
         Bitmap partImage = canvasBitmap.copy(config, false);
         // Faces containing BOTTOM were flipped when they were cut out, so the copy is flipped
         // back before merging.
         if (this.selectedFace.contains("BOTTOM")) {
            partImage = BitmapUtils.flipBitmap(partImage, BitmapUtils.FlipDirection.VERTICAL);
         }

         Bitmap skin;
         if (!Application.isTablet(this.context)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            if (this.imageTitle != null) {
               skin = BitmapUtils.decodeRawPixels((byte[]) WardrobeDatabase.getInstance().getWardrobeItem(this.imageTitle).get("SKIN"));
            } else {
               skin = BitmapFactory.decodeFile(this.imagePath, options).copy(config, true);
            }
         } else {
            this.editBitmap = this.editBitmap.copy(config, true);
            skin = this.editBitmap;
         }

         DebugLog.logWarning(DebugLog.callerTag(), "Save on final : " + this.imageTitle + ", " + this.imagePath + ", " + skin.getWidth() + ", " + skin.getHeight() + ", " + partImage.getWidth() + ", " + partImage.getHeight() + " :: " + this.selectedFace);
         DebugLog.logWarning(DebugLog.callerTag(), "Save on final : " + this.canvasWidth + ", " + this.canvasHeight);

         // Canvas pixel (sx, sy) lands on skin pixel (posX + sx, posY + sy). The face must lie
         // wholly inside the skin, or setPixel throws and the method returns false.
         int x = this.posX;
         int sourceX = 0;
         for (; x < this.posX + this.canvasWidth; x++) {
            int y = this.posY;
            int sourceY = 0;
            for (; y < this.posY + this.canvasHeight; y++) {
               skin.setPixel(x, y, partImage.getPixel(sourceX, sourceY));
               sourceY++;
            }
            sourceX++;
         }

         boolean saved;
         if (this.imageTitle != null && this.imageTitle.length() > 0) {
            HashMap item = new HashMap<>();
            Map stored = WardrobeDatabase.getInstance().getWardrobeItem(this.imageTitle);
            if (stored == null) {
               return false;
            }

            item.putAll(stored);
            // PATH takes the value saveToPath returns for imagePath, and TIME is removed before
            // the entry is replaced.
            item.put("PATH", BitmapUtils.saveToPath(skin, this.imagePath));
            item.put("SKIN", skin);
            item.remove("TIME");
            saved = WardrobeDatabase.getInstance().replaceWardrobeItem(item);
         } else {
            saved = false;
         }

         DebugLog.logWarning(DebugLog.callerTag(), "Saved " + this.imageTitle);
         // On tablets the flag and the toast are left to the callers; the save button and the menu
         // item clear the flag themselves.
         if (!Application.isTablet(this.context)) {
            this.hasUnsavedChanges = false;
         }

         ViewerFlags.skinModified = true;
         if (saved && !Application.isTablet(this.context)) {
            Toast current = this.toast;
            if (current != null) {
               current.cancel();
            }

            this.toast = Toast.makeText(this, this.getString(StringResources.savedToast), Toast.LENGTH_SHORT);
            this.toast.show();
         }

         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   /**
    * Merges the canvas into a freshly loaded skin and only hands the result to saveToPath with
    * imagePath. It leaves the wardrobe and the unsaved flag alone, and saveSessionPrefs calls it
    * on pause.
    */
   private boolean saveCurrentImage() {
      try {
         Bitmap canvasBitmap = this.drawingView.getCanvasBitmap();
         Bitmap.Config config = Bitmap.Config.ARGB_8888;
         Bitmap partImage = canvasBitmap.copy(config, false);
         // Only a face named exactly BOTTOM is flipped back before merging.
         if (this.selectedFace.equals("BOTTOM")) {
            partImage = BitmapUtils.flipBitmap(partImage, BitmapUtils.FlipDirection.VERTICAL);
         }

         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inPreferredConfig = config;
         Bitmap skin;
         if (this.imageTitle != null) {
            skin = BitmapUtils.decodeRawPixels((byte[]) WardrobeDatabase.getInstance().getWardrobeItem(this.imageTitle).get("SKIN"));
         } else {
            skin = BitmapFactory.decodeFile(this.imagePath, options).copy(config, true);
         }

         DebugLog.logWarning(DebugLog.callerTag(), "Save current Image : " + this.imageTitle + ", " + this.imagePath + ", " + skin.getWidth() + ", " + skin.getHeight() + ", " + partImage.getWidth() + ", " + partImage.getHeight());
         DebugLog.logWarning(DebugLog.callerTag(), "Save current Image : " + this.canvasWidth + ", " + this.canvasHeight);

         int x = this.posX;
         int sourceX = 0;
         for (; x < this.posX + this.canvasWidth; x++) {
            int y = this.posY;
            int sourceY = 0;
            for (; y < this.posY + this.canvasHeight; y++) {
               skin.setPixel(x, y, partImage.getPixel(sourceX, sourceY));
               sourceY++;
            }
            sourceX++;
         }

         String savedPath = BitmapUtils.saveToPath(skin, this.imagePath);
         DebugLog.logWarning(DebugLog.callerTag(), "Saved Current image " + savedPath);
         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   /**
    * Merges the canvas into a mutable copy of editBitmap in memory only, for onSaveInstanceState
    * to put in the Bundle. It returns false when no skin is loaded or the merge throws.
    */
   private boolean saveEditBitmap() {
      if (this.editBitmap == null) {
         DebugLog.logWarning(DebugLog.callerTag(), "Save on editBitmap : image is null ");
         return false;
      }
      try {
         Bitmap canvasBitmap = this.drawingView.getCanvasBitmap();
         Bitmap.Config config = Bitmap.Config.ARGB_8888;
         Bitmap partImage = canvasBitmap.copy(config, false);
         if (this.selectedFace.contains("BOTTOM")) {
            partImage = BitmapUtils.flipBitmap(partImage, BitmapUtils.FlipDirection.VERTICAL);
         }

         new BitmapFactory.Options().inPreferredConfig = config;
         DebugLog.logWarning(DebugLog.callerTag(), "Save on editBitmap : " + this.imageTitle + ", " + this.imagePath + ", " + this.editBitmap.getWidth() + ", " + this.editBitmap.getHeight() + ", " + partImage.getWidth() + ", " + partImage.getHeight() + " :: " + this.selectedFace);
         DebugLog.logWarning(DebugLog.callerTag(), "Save on editBitmap : " + this.canvasWidth + ", " + this.canvasHeight + " :: " + this.posX + ", " + this.posY);
         this.editBitmap = this.editBitmap.copy(config, true);

         int x = this.posX;
         int sourceX = 0;
         for (; x < this.posX + this.canvasWidth; x++) {
            int y = this.posY;
            int sourceY = 0;
            for (; y < this.posY + this.canvasHeight; y++) {
               this.editBitmap.setPixel(x, y, partImage.getPixel(sourceX, sourceY));
               sourceY++;
            }
            sourceX++;
         }

         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   /**
    * Skipped after tryExit. Otherwise it records the skin source, type and title and the face
    * geometry, writes the merged skin through saveCurrentImage, and stores any visible crop rect
    * in canvas pixels before hiding the crop view.
    */
   private void saveSessionPrefs() {
      if (!this.exiting) {
         SharedPreferences preferences = this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
         if (this.restorePath != null) {
            preferences.edit().putString("PREF_TEMP_SKIN_RESTORE_PATH", this.restorePath).commit();
         }

         preferences.edit().putString("PREF_TEMP_SKIN_PATH", this.imagePath).commit();
         preferences.edit().putString("PREF_TEMP_SKIN_TYPE", this.imageType).commit();
         preferences.edit().putString("PREF_TEMP_SKIN_TITLE", this.imageTitle).commit();
         // A string set keeps no order, so each entry carries its own key; second-layer editing
         // adds four 2ND_ entries for the background rect.
         Set set = new HashSet<>();
         set.add("PART:" + this.selectedPart);
         set.add("FACE:" + this.selectedFace);
         set.add("POS_X:" + this.posX);
         set.add("POS_Y:" + this.posY);
         set.add("WIDTH:" + this.canvasWidth);
         set.add("HEIGHT:" + this.canvasHeight);
         if (this.secondLayerEdit && this.secondLayerInfo != null) {
            set.add("2ND_POS_X:" + this.secondLayerInfo[0]);
            set.add("2ND_POS_Y:" + this.secondLayerInfo[1]);
            set.add("2ND_WIDTH:" + this.secondLayerInfo[2]);
            set.add("2ND_HEIGHT:" + this.secondLayerInfo[3]);
         }

         DebugLog.logWarning(DebugLog.callerTag(), "ImagePath " + this.imagePath);
         preferences.edit().putStringSet("PREF_TEMP_SKIN_INFO", set).commit();
         this.saveCurrentImage();
         CropImageView crop = this.cropView;
         if (crop != null && crop.getVisibility() == View.VISIBLE) {
            Rect rect = new Rect();
            // The crop rect is converted back to canvas pixels: (40, 80, 200, 240) at scale 40 is
            // stored as "1,2,5,6".
            rect.left = Math.round((float) this.cropView.getCropRect().left / this.canvasScale);
            rect.right = Math.round((float) this.cropView.getCropRect().right / this.canvasScale);
            rect.top = Math.round((float) this.cropView.getCropRect().top / this.canvasScale);
            rect.bottom = Math.round((float) this.cropView.getCropRect().bottom / this.canvasScale);
            String cropInfo = rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
            DebugLog.logWarning(DebugLog.callerTag(), "Crop Info :: " + cropInfo);
            this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_TEMP_CROP_INFO", cropInfo).commit();
            this.hideCropView();
         }
      }
   }

   /**
    * Pads the root view by the system bars and the display cutout. The original padding is read
    * once, outside the listener, so each inset pass adds to the original values instead of to
    * earlier results.
    */
   private void applyInsets() {
      View root = this.findViewById(ResourceIds.insetRoot);
      if (root == null) {
         return;
      }
      int paddingLeft = root.getPaddingLeft();
      int paddingTop = root.getPaddingTop();
      int paddingRight = root.getPaddingRight();
      int paddingBottom = root.getPaddingBottom();
      ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
         Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
         view.setPadding(paddingLeft + bars.left, paddingTop + bars.top, paddingRight + bars.right, paddingBottom + bars.bottom);
         return insets;
      });
      ViewCompat.requestApplyInsets(root);
   }

   /**
    * Abandons a floating paste. It clears the selection and the overlay, re-enables canvas touch,
    * and flips cropMode back to false while hiding the crop controls. Nothing happens outside crop
    * mode.
    */
   private void cancelCrop() {
      if (!this.cropMode) {
         return;
      }
      this.drawingView.clearSelection();
      this.cropView.setOverlayImage(null);
      this.canvasLayout.touchEnabled = true;
      this.setCropControlsVisible(this.cropMode ^= true);
   }

   /**
    * On tablets with a face set, tells the viewer fragment which face is being edited.
    */
   private void syncViewerFace() {
      if (Application.isTablet(this.context) && this.selectedFace != null && this.selectedFace.length() > 0) {
         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_FACE");
         if (fragment != null && fragment instanceof ViewerPartFragment) {
            ((ViewerPartFragment) fragment).selectPart(this.selectedFace);
         }
      }
   }

   /**
    * While the crop view is shown and no paste is floating, converts its rect to canvas pixels and
    * makes it the DrawingView selection, so that canvas actions work on that area.
    */
   private void updateSelectionRect() {
      if (this.cropView != null && this.cropView.getVisibility() == View.VISIBLE && !this.cropMode) {
         Rect rect = new Rect();
         rect.left = Math.round((float) this.cropView.getCropRect().left / this.canvasScale);
         rect.right = Math.round((float) this.cropView.getCropRect().right / this.canvasScale);
         rect.top = Math.round((float) this.cropView.getCropRect().top / this.canvasScale);
         rect.bottom = Math.round((float) this.cropView.getCropRect().bottom / this.canvasScale);
         DebugLog.logWarning(DebugLog.callerTag(), "Crop View.. new rect" + rect);
         this.drawingView.setSelection(rect);
      }
   }

   /**
    * Deselects every tool tab; callers then select the current one.
    */
   private void clearToolTabSelection() {
      Iterator iterator = this.toolTabs.iterator();

      while (iterator.hasNext()) {
         Object tab = iterator.next();
         if (tab instanceof RelativeLayout) {
            ((RelativeLayout) tab).setSelected(false);
         }
      }
   }

   /**
    * With unsaved changes it opens the save/discard dialog and returns, and the dialog's buttons
    * clear the flag and call back here. Otherwise it resets the snapshot file, removes the
    * temporary session keys, returns RESULT_OK with the launch intent and finishes.
    */
   private void tryExit() {
      if (this.hasUnsavedChanges) {
         DebugLog.logWarning(DebugLog.callerTag(), "Saved changed....... please check dialog");
         Dialogs.showConfirmWithCancel(this, this.getString(StringResources.confirmExitTitle), this.getString(StringResources.confirmExitMessage), this.getString(StringResources.saveLabel), this.getString(StringResources.discardLabel), this.confirmExitListener, this.restoreListener);
         return;
      }
      String path = this.restorePath;
      if (path != null && path.length() > 0) {
         BitmapUtils.resetFile(this.restorePath);
      }

      this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_TEMP_SKIN_RESTORE_PATH").remove("PREF_TEMP_SKIN_PATH").remove("PREF_TEMP_SKIN_TYPE").remove("PREF_TEMP_SKIN_TITLE").remove("PREF_TEMP_SKIN_INFO").remove("PREF_TEMP_CROP_INFO").commit();
      this.setResult(RESULT_OK, this.getIntent());
      DebugLog.logWarning(DebugLog.callerTag(), "Restore Exit....");
      // exiting stops the following onPause from writing the session back.
      this.exiting = true;
      this.finish();
   }

   /**
    * Finds the current pager page by the "android:switcher:<pager id>:<position>" tag that
    * fragment-pager adapters give their pages. It returns null before the pager exists or when
    * that page has no fragment yet.
    */
   private ToolPageFragment getToolFragment() {
      if (this.toolPager != null) {
         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + ResourceIds.toolPagerId + ":" + this.toolPager.getCurrentItem());
         if (fragment instanceof ToolPageFragment) {
            return (ToolPageFragment) fragment;
         }
      }

      return null;
   }

   /**
    * Initialises the default EGL display, takes the largest EGL_MAX_PBUFFER_WIDTH over all its
    * configs, terminates the display and returns at least 2048. Example: configs reporting 4096
    * and 8192 give 8192, and configs that all report 0 give 2048.
    */
   public static int getMaxTextureSize() {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      egl.eglInitialize(display, new int[2]);
      int[] configCount = new int[1];
      // The first call only counts the configs; the second fills an array of that size.
      egl.eglGetConfigs(display, null, 0, configCount);
      int total = configCount[0];
      EGLConfig[] configs = new EGLConfig[total];
      egl.eglGetConfigs(display, configs, total, configCount);
      int[] value = new int[1];
      int maxSize = 0;
      for (int index = 0; index < configCount[0]; index++) {
         egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
         int size = value[0];
         if (maxSize < size) {
            maxSize = size;
         }
      }

      egl.eglTerminate(display);
      return Math.max(maxSize, 2048);
   }

   /**
    * Applies sticky immersive mode with the navigation bar hidden, and lays the content out as if
    * the bars were absent.
    */
   private void hideSystemUi(boolean hasFocus) {
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
         | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
         | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
   }

   /**
    * Starts a paste when cropMode is false and commits it when cropMode is true, then flips
    * cropMode and the crop controls together.
    */
   private void toggleCropPaste() {
      if (this.cropMode) {
         // Commit: the crop rect is divided by the scale and rounded to canvas pixels, set as the
         // selection, and the copied bitmap is pasted there. The overlay and the tap detector are
         // then removed and canvas touch is re-enabled.
         Rect rect = new Rect();
         rect.left = Math.round((float) this.cropView.getCropRect().left / this.canvasScale);
         rect.right = Math.round((float) this.cropView.getCropRect().right / this.canvasScale);
         rect.top = Math.round((float) this.cropView.getCropRect().top / this.canvasScale);
         rect.bottom = Math.round((float) this.cropView.getCropRect().bottom / this.canvasScale);
         DebugLog.logWarning(DebugLog.callerTag(), "Crop View.. Real paste to new rect" + rect);
         this.drawingView.setSelection(rect);
         this.drawingView.pasteCopiedBitmap();
         this.cropView.setOverlayImage(null);
         this.cropView.setGestureDetector(null);
         this.canvasLayout.touchEnabled = true;
      } else {
         // Start: the canvas zoom is reset and the copied bitmap is clipped to the canvas size.
         // Example on an 8 by 8 canvas at scale 40: a 10 by 3 copy is clipped to 8 by 3 and gets
         // offset x 0 (no spare columns) and offset y 1 (5 spare rows), giving crop rect (0, 40,
         // 320, 160).
         this.resetCanvasSelection();
         Bitmap copied = this.drawingView.getCopiedBitmap();
         int width = copied.getWidth();
         int height = copied.getHeight();
         int clippedWidth = this.canvasWidth;
         if (clippedWidth >= width) {
            clippedWidth = width;
         }

         int clippedHeight = this.canvasHeight;
         if (clippedHeight >= height) {
            clippedHeight = height;
         }

         if (clippedWidth != width || clippedHeight != height) {
            copied = Bitmap.createBitmap(copied, 0, 0, clippedWidth, clippedHeight);
            width = copied.getWidth();
            height = copied.getHeight();
         }

         // An offset of one canvas pixel is used only when at least two pixels are spare on that
         // axis.
         int offsetX;
         if (this.canvasWidth - width > 1) {
            offsetX = 1;
         } else {
            offsetX = 0;
         }

         int offsetY;
         if (this.canvasHeight - height > 1) {
            offsetY = 1;
         } else {
            offsetY = 0;
         }

         int scale = this.canvasScale;
         this.cropView.setCropRect(new Rect(offsetX * scale, offsetY * scale, (width + offsetX) * scale, scale * (height + offsetY)));
         this.cropView.setOverlayImage(copied);
         // A single tap on the crop view commits the paste through SingleTapListener, and canvas
         // touch stays off while the overlay floats.
         this.cropView.setGestureDetector(new SingleTapListener());
         this.canvasLayout.touchEnabled = false;
      }

      this.setCropControlsVisible(this.cropMode ^= true);
   }

   /**
    * Draws the second-layer background: the secondLayerInfo rect of editBitmap, scaled without
    * filtering to the canvas's screen size. It needs secondLayerEdit, the info, a loaded skin and
    * the overlay turned on. Example: info (32, 0, 8, 8) with an 8 by 8 canvas at scale 40 gives a
    * 320 by 320 image.
    */
   private void refreshSecondLayerView() {
      if (this.secondLayerEdit && this.secondLayerInfo != null && this.editBitmap != null && this.secondLayerShown) {
         DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit " + this.secondLayerInfo[0] + ", " + this.secondLayerInfo[1] + ", " + this.secondLayerInfo[2] + ", " + this.secondLayerInfo[3] + " : " + this.canvasWidth * this.canvasScale + ", " + this.canvasHeight * this.canvasScale);
         int left = this.secondLayerInfo[0];
         int top = this.secondLayerInfo[1];
         int width = this.secondLayerInfo[2];
         int height = this.secondLayerInfo[3];

         try {
            Bitmap layer = Bitmap.createBitmap(this.editBitmap, left, top, width, height);
            int scale = this.canvasScale;
            Bitmap scaled = Bitmap.createScaledBitmap(layer, this.canvasWidth * scale, this.canvasHeight * scale, false);
            this.secondLayerView.setVisibility(View.VISIBLE);
            this.secondLayerView.setImageBitmap(scaled);
            this.secondLayerView.requestLayout();
         } catch (IllegalArgumentException exception) {
            // A rect outside editBitmap makes createBitmap throw IllegalArgumentException, which
            // is logged and leaves the overlay as it was.
            exception.printStackTrace();
         }
         return;
      }
      DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit Refresh Failed " + this.secondLayerEdit + " , " + this.secondLayerInfo + " , " + this.editBitmap + ", " + this.secondLayerShown);
   }

   private void resetCanvasSelection() {
      this.canvasLayout.reset();
   }

   /**
    * Ends any floating paste through cancelCrop first, then clears and hides the crop view and
    * removes the crop background. It does nothing before the crop view has been looked up.
    */
   private void hideCropView() {
      if (this.cropView != null) {
         this.cancelCrop();
         this.cropView.clearImage();
         this.cropView.resetCropRect();
         this.cropView.setVisibility(View.GONE);
         ZoomableRelativeLayout layout = this.canvasLayout;
         if (layout != null) {
            layout.setBackgroundColor(Color.TRANSPARENT);
         }
      }
   }

   /**
    * Selects the tab at index page in toolTabs; callers clear the others first.
    */
   private void highlightToolTab(int page) {
      int index = 0;

      for (Iterator iterator = this.toolTabs.iterator(); iterator.hasNext(); ++index) {
         Object tab = iterator.next();
         if (page == index && tab instanceof RelativeLayout) {
            ((RelativeLayout) tab).setSelected(true);
         }
      }
   }

   /**
    * Sets the brush colour and the temporary colour and records the colour in selectedColor. The
    * tool page is told only while page 0 is showing, and calls made before the canvas exists are
    * only logged.
    */
   public void applyDrawColor(int color) {
      if (this.drawingView == null) {
         DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor not set " + color);
         return;
      }
      DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor Color " + color);
      this.drawingView.setColor(color);
      this.selectedColor = color;
      this.drawingView.setTempColor(color);
      if (this.toolPager.getCurrentItem() == 0) {
         this.getToolFragment().onCurrentColorChanged(color);
      }
   }

   /**
    * Switches the DrawingView to one tool. The crop view is hidden and every mode reset first, so
    * only the chosen mode is on afterwards.
    */
   public void selectTool(int tool) {
      // Tool numbers 9 and above are refused unless extended tools are enabled.
      if (this.drawingView == null || !AppConfig.extendedToolsEnabled && tool >= 9) {
         return;
      }
      this.hideCropView();
      this.drawingView.setNoEvent(false);
      this.drawingView.setErase(false);
      this.drawingView.setColorPicker(false, null);
      this.drawingView.setBrighter(false);
      this.drawingView.setSpray(false);
      this.drawingView.setSmudge(false);
      this.drawingView.setFill(false);
      DebugLog.logWarning(DebugLog.callerTag(), "Set tool " + tool + " :: " + this.getCurrentColor() + " :: " + this.pickedColor);
      // Leaving the brush saves the current colour in previousTool unless that colour is 0.
      // Example: with red drawn, choosing the eraser stores red and sets the colour to 0. That 0
      // then keeps a later switch to the dropper from overwriting red, and selecting the brush
      // restores red and resets previousTool to 0.
      if (tool != 0 && this.getCurrentColor() != 0) {
         this.previousTool = this.getCurrentColor();
      }

      if (tool != 0) {
         if (tool != 1) {
            if (tool != 2) {
               if (tool != 3) {
                  if (tool != 6) {
                     if (tool != 7) {
                        if (tool == 8) {
                           this.drawingView.setSmudge(true);
                        }
                     } else {
                        this.drawingView.setSpray(true);
                        this.getToolFragment().updateEditorColor(this.getCurrentColor());
                     }
                  } else {
                     // Tool 6 only shows the crop view; its rect then drives the selection used by
                     // canvas actions.
                     this.showCropView();
                  }
               } else {
                  this.drawingView.setBrighter(true);
               }
            } else {
               // The dropper starts with no colour picked and a reset dropper view.
               this.pickedColor = 0;
               this.getToolFragment().onDropperColor(0);
               this.getToolFragment().resetDropperView();
               this.drawingView.setColorPicker(true, this.colorPickListener);
            }
         } else {
            this.applyDrawColor(0);
            this.drawingView.setErase(true);
         }
      } else {
         // The brush restores fill mode and any colour saved when it was left.
         this.drawingView.setFill(this.fillMode);
         int color = this.previousTool;
         if (color != 0) {
            this.applyDrawColor(color);
            this.previousTool = 0;
         }
      }

      this.currentTool = tool;
   }

   /**
    * Selecting the current tool again skips the animation. Otherwise the pager slides down by its
    * height over 70 ms, switches page without its own animation, selects the tool, and slides back
    * up over 70 ms.
    */
   public void animateToolSwitch(int page, int tool, boolean resetToBrush, boolean colorFlag) {
      if (this.currentTool == tool) {
         this.selectTool(tool);
         return;
      }
      this.toolPager.clearAnimation();
      this.toolPager.animate().translationY(this.toolPager.getMeasuredHeight()).setDuration(70L).setListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationEnd(Animator animator) {
            EditorWithPartActivity.this.toolPager.setCurrentItem(page, false);
            // resetToBrush selects tool 0 whatever tool was passed, gives the page the colour with
            // colorFlag, hides its colour panel and highlights the tab at page.
            if (resetToBrush) {
               EditorWithPartActivity.this.getToolFragment().selectColor(colorFlag, EditorWithPartActivity.this.drawingView.getColor());
               EditorWithPartActivity.this.selectTool(0);
               EditorWithPartActivity.this.getToolFragment().setColorPanelVisible(false);
               EditorWithPartActivity.this.clearToolTabSelection();
               EditorWithPartActivity.this.highlightToolTab(page);
            } else {
               DebugLog.logWarning(DebugLog.callerTag(), "Set tool " + tool + " :: " + EditorWithPartActivity.this.currentTool);
               EditorWithPartActivity.this.selectTool(tool);
            }

            EditorWithPartActivity.this.toolPager.animate().translationY(0.0F).setDuration(70L).setListener(new Animator.AnimatorListener() {
               @Override
               public void onAnimationCancel(Animator animator) {
               }

               @Override
               public void onAnimationEnd(Animator animator) {
               }

               @Override
               public void onAnimationRepeat(Animator animator) {
               }

               @Override
               public void onAnimationStart(Animator animator) {
               }
            }).start();
         }

         @Override
         public void onAnimationCancel(Animator animator) {
         }

         @Override
         public void onAnimationRepeat(Animator animator) {
         }

         @Override
         public void onAnimationStart(Animator animator) {
         }
      }).start();
   }

   /**
    * Passing false shows the panel only when it is not visible; every other call, including false
    * on a panel that is already visible, slides it down. On tablets showing it hides the
    * face-select panel, and hiding it brings that panel back once the extension had finished
    * showing.
    */
   public void showExtensionPanel(boolean hide) {
      // The frame is looked up and sized to extensionHeight on first use.
      if (this.extensionFrame == null) {
         this.extensionFrame = (FrameLayout) this.findViewById(ResourceIds.extensionFrameId);
         if (this.extensionHeight == 0) {
            this.computeExtensionHeight();
         }

         this.extensionFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.extensionHeight));
      }

      this.extensionFrame.clearAnimation();
      if (!hide && this.extensionFrame.getVisibility() != View.VISIBLE) {
         FrameLayout frame = this.extensionFrame;
         frame.setTranslationY(frame.getHeight());
         this.extensionFrame.setVisibility(View.VISIBLE);
         this.extensionFrame.animate().translationY(0.0F).setDuration(200L).setListener(this.extensionShowListener);
         if (Application.isTablet(this.context)) {
            this.animateToolPanel(true);
         }
      } else {
         this.extensionFrame.animate().translationY(this.extensionFrame.getHeight()).setDuration(200L).setListener(this.extensionHideListener);
         if (Application.isTablet(this.context) && this.selectPanelShown) {
            this.animateToolPanel(false);
         }
      }
   }

   /**
    * After finishing, tablets play the closing transition for their orientation.
    */
   @Override
   public void finish() {
      super.finish();
      if (Application.isTablet(this.context)) {
         if (Application.isLandscape(this.context)) {
            this.overridePendingTransition(AnimResources.closeEnterLand, AnimResources.closeExitLand);
            return;
         }
         this.overridePendingTransition(AnimResources.closeEnterPort, AnimResources.closeExitPort);
      }
   }

   /**
    * Returns null until the canvas views have been looked up.
    */
   public Bitmap getCurrentCanvasBitmap() {
      DrawingView view = this.drawingView;
      if (view == null) {
         return null;
      }
      return view.getCanvasBitmap();
   }

   /**
    * Restores Bundle state, reads the launch extras and builds the UI; the canvas itself is built
    * later, on window focus.
    */
   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.context = this;
      if (Application.isTablet(this)) {
         if (Application.isLandscape(this.context)) {
            this.overridePendingTransition(AnimResources.openEnterLand, AnimResources.openExitLand);
         } else {
            this.overridePendingTransition(AnimResources.openEnterPort, AnimResources.openExitPort);
         }
      }

      this.setContentView(LayoutResources.activityEditorWithPart);
      this.applyInsets();
      // After recreation the canvas and skin bitmaps, the snapshot path and the draw history come
      // back from the Bundle, and tablets also restore the face and the canvas size map. Each key
      // is removed once it has been read.
      if (bundle != null) {
         this.partBitmap = (Bitmap) bundle.getParcelable("part");
         this.editBitmap = (Bitmap) bundle.getParcelable("edit");
         bundle.remove("part");
         bundle.remove("edit");
         this.restorePath = bundle.getString("restore_path");
         if (Application.isTablet(this.context)) {
            this.selectedFace = bundle.getString("face");
            bundle.remove("face");
            this.savedCanvasState = (Map) bundle.get("canvas");
            bundle.remove("canvas");
         }

         if (bundle.containsKey("memory")) {
            this.drawMemory = new ArrayList<>();
            this.drawMemory.addAll((List) bundle.getSerializable("memory"));
            bundle.remove("memory");
         }

         if (bundle.containsKey("memory_point")) {
            this.memoryPoint = bundle.getInt("memory_point");
            bundle.remove("memory_point");
         }
      }

      if (!Application.isTablet(this.context)) {
         // Phones are locked to portrait (1 is SCREEN_ORIENTATION_PORTRAIT).
         this.setRequestedOrientation(1);
      }

      // Back first cancels a floating paste; otherwise it goes through tryExit, like the exit
      // button.
      this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            DebugLog.logWarning(DebugLog.callerTag(), "Back pressed..");
            if (EditorWithPartActivity.this.cropMode) {
               EditorWithPartActivity.this.cancelCrop();
               return;
            }
            EditorWithPartActivity.this.tryExit();
         }
      });
      this.canvasWidth = this.getIntent().getIntExtra("CANVAS_WIDTH", 0);
      this.canvasHeight = this.getIntent().getIntExtra("CANVAS_HEIGHT", 0);
      this.posX = this.getIntent().getIntExtra("POS_X", 0);
      this.posY = this.getIntent().getIntExtra("POS_Y", 0);
      this.imagePath = this.getIntent().getStringExtra("IMAGE_PATH");
      this.secondLayerEdit = this.getIntent().getBooleanExtra("EDIT_2ND_LAYER", false);
      this.imageTitle = this.getIntent().getStringExtra("IMAGE_TITLE");
      this.selectedPart = this.getIntent().getStringExtra("SELECTED_PART");
      // A face restored from the Bundle on tablets takes precedence over SELECTED_FACE.
      if (this.selectedFace == null) {
         this.selectedFace = this.getIntent().getStringExtra("SELECTED_FACE");
      }

      this.imageType = this.getIntent().getStringExtra("IMAGE_TYPE");
      this.editPrevious = this.getIntent().getBooleanExtra("EDIT_PREVIOUS", false);
      // secondLayerInfo is read only in second-layer mode, and the overlay starts hidden.
      if (this.secondLayerEdit && (this.secondLayerInfo = this.getIntent().getIntArrayExtra("EDIT_2ND_BG_INFO")) != null) {
         DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit BG Info : " + this.secondLayerInfo[0] + ", " + this.secondLayerInfo[1] + ", " + this.secondLayerInfo[2] + ", " + this.secondLayerInfo[3]);
         this.secondLayerShown = false;
      }

      // Continuing a previous session starts as unsaved and reuses the snapshot path kept in
      // preferences.
      if (this.editPrevious) {
         this.hasUnsavedChanges = true;
         this.restorePath = this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
      }

      DebugLog.logWarning(DebugLog.callerTag(), "Edit path : " + this.imagePath + ", " + this.imageTitle + ", Part : " + this.selectedPart + ", Face : " + this.selectedFace);
      // The editor needs a non-zero canvas size and either a path or a wardrobe title; otherwise
      // it finishes at once.
      if (this.canvasWidth != 0 && this.canvasHeight != 0 && (this.imagePath != null || this.imageTitle != null)) {
         this.initUi();
         this.hideTutorialHint();
         return;
      }
      Log.e("Error", "Loading failed..");
      this.finish();
   }

   /**
    * Removes the banner that showBannerAd loaded into the ad container.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      AdManager.getInstance().removeBanner(this.context, (RelativeLayout) this.findViewById(ResourceIds.adContainer));
   }

   /**
    * Home exits, save exits only after a successful save, the tutorial item only logs, and the
    * overlay item toggles the second-layer view and its icon.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == android.R.id.home) {
         DebugLog.logWarning(DebugLog.callerTag(), "Home pressed..");
         this.tryExit();
         return true;
      }
      if (itemId == ResourceIds.menuSave) {
         if (this.saveCanvasToSkin()) {
            this.hasUnsavedChanges = false;
            this.tryExit();
         }
         return true;
      }
      if (itemId == ResourceIds.menuTutorial) {
         this.logTutorialStart();
         return true;
      }
      if (itemId == ResourceIds.menuToggleOverlay) {
         if (this.secondLayerView == null) {
            this.secondLayerView = (ImageView) this.findViewById(ResourceIds.secondLayerImage);
         }

         if (this.secondLayerView.getVisibility() != View.VISIBLE) {
            this.secondLayerView.setVisibility(View.VISIBLE);
            item.setIcon(DrawableResources.iconOverlayOn);
            this.secondLayerShown = true;
         } else {
            this.secondLayerView.setVisibility(View.INVISIBLE);
            item.setIcon(DrawableResources.iconOverlayOff);
            this.secondLayerShown = false;
         }

         this.refreshSecondLayerView();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Writes the session to preferences unless the activity is exiting.
    */
   @Override
   protected void onPause() {
      super.onPause();
      DebugLog.logDebug(DebugLog.callerTag(), "OnPause");
      this.saveSessionPrefs();
   }

   /**
    * Picks up a crop rect saved on pause, then removes all the temporary session keys, so those
    * keys exist only while the activity is paused.
    */
   @Override
   protected void onResume() {
      super.onResume();
      DebugLog.logDebug(DebugLog.callerTag(), "OnResume");
      SharedPreferences preferences = this.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
      String cropInfo = preferences.getString("PREF_TEMP_CROP_INFO", null);
      if (cropInfo != null) {
         preferences.edit().remove("PREF_TEMP_CROP_INFO").commit();
         String[] parts = cropInfo.split(",");
         // Once canvasScale is set, the crop view is shown and the rect, stored in canvas pixels,
         // is scaled up. While the scale is still 0, the rect is kept as pendingCropRect for
         // showCropView.
         if (this.canvasWidth != 0 && this.canvasHeight != 0 && this.canvasScale != 0) {
            this.showCropView();
            if (parts.length == 4) {
               int left = Integer.parseInt(parts[0]) * this.canvasScale;
               int top = Integer.parseInt(parts[1]) * this.canvasScale;
               int right = Integer.parseInt(parts[2]) * this.canvasScale;
               int bottom = Integer.parseInt(parts[3]) * this.canvasScale;
               this.cropView.setCropRect(new Rect(left, top, right, bottom));
            }
         } else {
            this.pendingCropRect = new Rect();
            this.pendingCropRect.left = Integer.parseInt(parts[0]);
            this.pendingCropRect.top = Integer.parseInt(parts[1]);
            this.pendingCropRect.right = Integer.parseInt(parts[2]);
            this.pendingCropRect.bottom = Integer.parseInt(parts[3]);
         }
      }

      this.clearTempPrefs();
      AdManager.getInstance().refreshBanner(this.context);
   }

   /**
    * Saves a canvas copy, the skin with the canvas merged in, the snapshot path, the draw history
    * and, on tablets, the face and the canvas size map. It also writes the current geometry into
    * the intent extras that onCreate reads.
    */
   @Override
   protected void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      bundle.putString("restore_path", this.restorePath);

      try {
         bundle.putParcelable("part", Bitmap.createBitmap(this.getCurrentCanvasBitmap()));
         if (this.saveEditBitmap()) {
            bundle.putParcelable("edit", this.editBitmap);
         }

         if (Application.isTablet(this.context) && this.drawingView != null) {
            bundle.putString("face", this.selectedFace);
            HashMap canvasSize = new HashMap<>();
            canvasSize.putAll(this.drawingView.getSavedCanvasSize());
            bundle.putSerializable("canvas", canvasSize);
         }

         ArrayList memory = new ArrayList<>();
         DrawingView view = this.drawingView;
         // Draw history is saved only when it has entries, and saveDrawMemory is called on the
         // view first.
         if (view != null && view.getDrawMemory() != null && this.drawingView.getDrawMemory().size() > 0) {
            this.drawingView.saveDrawMemory();
            memory.addAll(this.drawingView.getDrawMemory());
            bundle.putSerializable("memory", memory);
            bundle.putInt("memory_point", this.drawingView.getDrawMemoryPoint());
         }

         this.getIntent().putExtra("CANVAS_WIDTH", this.canvasWidth);
         this.getIntent().putExtra("CANVAS_HEIGHT", this.canvasHeight);
         this.getIntent().putExtra("POS_X", this.posX);
         this.getIntent().putExtra("POS_Y", this.posY);
         DebugLog.logDebug(DebugLog.callerTag(), "Init UI onSaveInstanceState()");
      } catch (NullPointerException exception) {
         // A NullPointerException, as when the canvas views do not exist yet, stops the remaining
         // puts and is logged.
         exception.printStackTrace();
      }
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   /**
    * Reapplies the immersive flags on every focus change; initCanvasView builds the canvas only on
    * the first call.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      this.hideSystemUi(hasFocus);
      this.initCanvasView();
   }

   public int getCurrentColor() {
      return this.drawingView.getColor();
   }

   /**
    * Each action first clears the selection and rebuilds it from a visible crop view, so actions
    * apply to the crop rect. Paste starts or commits a floating paste, and the brighten actions
    * pass steps of +5 and -5. An unknown id does nothing beyond that reset.
    */
   public void handleCanvasAction(int actionId) {
      this.drawingView.clearSelection();
      this.updateSelectionRect();
      if (actionId == ResourceIds.actionCopy) {
         this.drawingView.copySelection();
         return;
      }
      if (actionId == ResourceIds.actionPaste) {
         this.toggleCropPaste();
         return;
      }
      if (actionId == ResourceIds.actionFlipVertical) {
         this.drawingView.mirrorSelection(DrawingView.Orientation.VERTICAL);
         return;
      }
      if (actionId == ResourceIds.actionFlipHorizontal) {
         this.drawingView.mirrorSelection(DrawingView.Orientation.HORIZONTAL);
         return;
      }
      if (actionId == ResourceIds.actionNoise) {
         this.drawingView.addNoise();
         return;
      }
      if (actionId == ResourceIds.actionBrightenUp) {
         this.drawingView.brightenSelection(5);
         return;
      }
      if (actionId == ResourceIds.actionBrightenDown) {
         this.drawingView.brightenSelection(-5);
      }
   }

   /**
    * Tablet only: sends the current face and canvas to the viewer fragment, unless
    * skipViewerRefresh asks to skip this one call.
    */
   public void refreshViewer() {
      if (Application.isTablet(this.context)) {
         if (this.skipViewerRefresh) {
            this.skipViewerRefresh = false;
            return;
         }

         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_FACE");
         if (fragment instanceof ViewerPartFragment) {
            DebugLog.logWarning(DebugLog.callerTag(), "Call Refresh.. Refresh components." + this.selectedFace);
            ((ViewerPartFragment) fragment).refreshCurrent(this.selectedFace, this.getCurrentCanvasBitmap());
         }
      }
   }

   /**
    * Loads the restored draw history and its position into the DrawingView, once.
    */
   public void applyDrawMemory() {
      ArrayList memory = this.drawMemory;
      if (memory != null) {
         this.drawingView.loadDrawMemory(memory, this.memoryPoint);
         this.drawMemory = null;
      }
   }

   /**
    * Returns true without adding any items here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return true;
   }

   /**
    * A single tap on the crop view commits the floating paste.
    */
   private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onSingleTapUp(MotionEvent event) {
         EditorWithPartActivity.this.toggleCropPaste();
         return true;
      }
   }
   // ---------------------------------------------------------------------------------------------
   // The tool pages' calls, answered with this editor's own members

   @Override
   public void selectColor(int color) {
      // Tool pages pick colours through applyDrawColor, which also notifies page 0.
      this.applyDrawColor(color);
   }

   /**
    * Changes only the temporary colour and selectedColor, without notifying the tool page.
    */
   @Override
   public void setTempColor(int color) {
      if (this.drawingView == null) {
         return;
      }
      this.drawingView.setTempColor(color);
      this.selectedColor = color;
   }

   /**
    * fromImport and pasteColor are passed on as animateToolSwitch's resetToBrush and colorFlag.
    */
   @Override
   public void switchTool(int pageIndex, int toolIndex, boolean fromImport, boolean pasteColor) {
      this.animateToolSwitch(pageIndex, toolIndex, fromImport, pasteColor);
   }

   /**
    * Uses the same hide rules as showExtensionPanel, so false also hides a panel that is already
    * visible.
    */
   @Override
   public void toggleToolPanel(boolean hide) {
      this.showExtensionPanel(hide);
   }

   /**
    * True whenever the extension frame is visible, not only while it is moving.
    */
   @Override
   public boolean isTranslating() {
      return this.extensionFrame != null && this.extensionFrame.getVisibility() == View.VISIBLE;
   }

   /**
    * Opens the full colour dialog. A chosen swatch's Integer tag is added to the recent colours,
    * the result of that add and the colour go to the tool page, and then the brush colour is set.
    */
   @Override
   public void showColorPicker() {
      new ColorPickerDialog(this.context, this.secondLayerEdit, this.getCurrentColor(), new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            int newColor = (Integer) v.getTag();
            boolean added = ColorPalette.addRecentColor(EditorWithPartActivity.this.context, newColor);
            EditorWithPartActivity.this.getToolFragment().selectColor(added, newColor);
            EditorWithPartActivity.this.applyDrawColor(newColor);
         }
      }).show();
   }

   /**
    * The index is treated as an action id for handleCanvasAction.
    */
   @Override
   public void onMoreAction(int actionIndex) {
      this.handleCanvasAction(actionIndex);
   }

   /**
    * The value is shifted so 5 gives brighten step 0, as in the whole-skin editor.
    */
   @Override
   public void setBrushOpacity(int value) {
      if (this.drawingView != null) {
         // Example: a value of 8 sets step 3, and 0 sets step -5.
         this.drawingView.setBrightenStep(value - 5);
      }
   }

   /**
    * Returns null before the canvas views exist.
    */
   @Override
   public Bitmap getCanvasBitmap() {
      return this.getCurrentCanvasBitmap();
   }

   @Override
   public boolean isSecondLayerEdit() {
      return this.secondLayerEdit;
   }

   /**
    * This editor shows no floating colour while a palette colour is dragged.
    */
   @Override
   public void setColorOverlay(boolean visible, int color) {
   }

   /**
    * Does nothing, since setColorOverlay shows no overlay to move.
    */
   @Override
   public void updateColorOverlayPosition(int x, int y) {
   }
}
