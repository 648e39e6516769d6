package com.dalsabex.pelnedex.editor;

import app.tutorial.Tutorial;

import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;

import app.pelnedex.colorpicker.ColorPickerDialog;
import app.pelnedex.colorpicker.ColorPickerFragment;
import app.pelnedex.colorpicker.ToolPageFragment;
import app.pelnedex.colorpicker.ToolPageHost;

import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.DebugLog;
import app.util.Dialogs;

import skin.wardrobe.WardrobeDatabase;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EditorActivity extends AppCompatActivity implements ToolPageHost
{
    /**
     * Which skin layer is being edited. Only the ordinal is tested, with ordinal > 0 meaning the
     * second layer, so SECOND and SECOND_BG behave the same in every check here.
     * restoreCanvasState rebuilds the value from a stored OUTER_STATE integer through values()[n],
     * so reordering the constants changes how stored undo entries are read back.
     */
    private enum EditLayer {
        DEFAULT,
        SECOND,
        SECOND_BG
    }

    /**
     * Tool number last applied by selectTool: 0 paint, 1 erase, 2 dropper, 3 lighter, 6 crop
     * selection, 7 spray, 8 smudge. It comes from the tapped button's tag, not from the button's
     * position in getToolButtonIds, so the two can differ.
     */
    private int toolIndex;
    /**
     * Developer-only fill switch, flipped by a long press on the paint button. selectTool applies
     * it to the DrawingView each time paint (0) is chosen, and clears fill for every other tool.
     */
    private boolean fillMode;
    /**
     * Undo position read from the saved instance state. It is handed to DrawingView.loadDrawMemory
     * together with drawMemory.
     */
    private int memoryPoint;
    /**
     * Tab views of the tablet help dialog. The tab listener deselects all of them before it
     * selects the tapped one.
     */
    private ArrayList tutorialViews;
    /**
     * Undo history read from the saved instance state. It stays non-null only until
     * restoreDrawMemory hands it to the DrawingView and sets it to null, so it is applied to the
     * canvas once.
     */
    private ArrayList drawMemory;
    private int tutorialIndex;
    private Map savedCanvasState;
    /**
     * Decoded skin image. In part mode the canvas is a crop of it at (posX, posY), and saveCanvas
     * writes the edits back into a mutable copy before saving it to imagePath. Setting it to null
     * makes the next refreshCanvas decode imagePath again.
     */
    private Bitmap editBitmap;
    /**
     * From the EDIT_PREVIOUS extra. When true the editor starts marked unsaved and takes the
     * restore-copy path from preferences instead of writing a new copy.
     */
    private boolean editPrevious;
    private boolean tutorialShown;
    /**
     * Last "skin saved" toast. It is cancelled before a new one is shown, so repeated saves do not
     * queue toasts.
     */
    private Toast saveToast;
    /**
     * Set true when the extension panel finishes sliding in and false when it finishes hiding.
     * updateTitleLabel moves the title aside in landscape while it is true.
     */
    private boolean translating;
    /**
     * Set by exitEditor just before finish(). saveTempState, which runs from onPause, then skips
     * writing the preferences that exitEditor has just cleared.
     */
    private boolean finishing;
    /**
     * First-layer bounds {x, y, w, h} of the current part and face, always looked up with
     * secondLayer false. refreshSecondLayer draws these pixels under a second-layer canvas, and
     * saveTempState stores them under the "2ND_" keys.
     */
    private int[] secondLayerRegion;
    private Handler handler;
    /**
     * True when the part is "SKIN_FULL". The canvas is then composed from several parts by
     * composeFullView instead of cropped, and saving goes through saveFullView.
     */
    private boolean fullSkinMode;
    /**
     * True when the skin file is 128×128. Region tables, part sizes and draw offsets are doubled
     * for it, so a region {4, 0, 8, 8} becomes {8, 0, 16, 16}. It must be set before the region
     * table is first loaded, because the doubling happens only at load time.
     */
    private boolean smallSkinMode;
    /**
     * Crop rectangle in canvas pixels, read in onResume before the canvas has a scale.
     * setupCropView multiplies it by canvasScale once and then sets it to null.
     */
    private Rect cropRect;
    /**
     * True while a copied bitmap is shown on the crop view for placement. pasteCopied flips it on
     * every call: the first call starts the placement and the second call pastes.
     */
    private boolean cropping;
    private CropImageView cropView;
    private TextView titleView;
    private RelativeLayout partPanel;
    private LinearLayout partButtonRow;
    private View leftPartButton;
    private View rightPartButton;
    private View collapsedPanel;
    private View closePanelButton;
    private ImageView partIconView;
    /**
     * Besides holding the zoomable container, it marks the canvas views as set up: initCanvasViews
     * returns at once when it is already non-null.
     */
    private ZoomableRelativeLayout zoomLayout;
    /**
     * Width of the part button row: the screen width minus 32dp, capped at 500dp. It is computed
     * once in initToolPanelLayout and then reused.
     */
    private int panelWidth;
    private DrawingView drawingView;
    private RelativeLayout canvasFrame;
    private RelativeLayout canvasBackground;
    private View detailView;
    /**
     * Screen pixels per canvas pixel, recomputed by computeCanvasScale on every refreshCanvas.
     * Crop view rectangles are canvas rectangles multiplied by it, and they are divided by it
     * again when read back.
     */
    private int canvasScale;
    private int defaultScale;
    private ImageView secondLayerView;
    /**
     * Tool index passed to the ColorPickerFragment when showPanelListener first creates it.
     */
    private int pendingTool;
    private ImageButton secondLayerToggle;
    private FrameLayout toolPanel;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Top-left corner of the edited region inside the skin image. In full mode both coordinates
     * are 0.
     */
    private int posX;
    private int posY;
    private boolean toolAnimating;
    private int toolHeight;
    private int toolWidth;
    /**
     * Last color set through selectColor or setTempColor. applySelectedColor sends it to the tool
     * page again.
     */
    private int selectedColor;
    private String imagePath;
    private boolean secondLayerEdit;
    private String imageTitle;
    private String part;
    private String face;
    private String imageType;
    private Context appContext;
    private ArrayList toolLayouts;
    private DeactivatableViewPager toolPager;
    /**
     * Path of a saved copy of the original skin. It comes from preferences when resuming a
     * previous edit, or from loadEditBitmap the first time the skin is decoded.
     */
    private String tempRestorePath;
    /**
     * Color preview image. setColorOverlay shows or hides it, and updateColorOverlayPosition moves
     * its parent near the touch point.
     */
    private ImageView colorOverlay;
    private final String selectFaceKey = "VIEWER_SELECT_FACE";
    /**
     * When true, exitEditor shows a save-or-discard dialog instead of leaving. markUnsaved and
     * resuming a previous edit set it, and saving or choosing to discard clears it.
     */
    private boolean unsaved = false;
    /**
     * Whether the first-layer picture beneath a second-layer canvas is switched on.
     * refreshSecondLayer draws that picture only while this is true.
     */
    private boolean secondLayerShown = false;
    /**
     * Region table keyed "<part>_<face>" with "_2ND" for the second layer. loadPartRegions fills
     * it lazily from imageType.
     */
    private HashMap<String, int[]> partRegions;
    /**
     * The layer control button and the second-layer toggle read the layer from here.
     * secondLayerEdit follows it through updateOuterState.
     */
    private EditLayer outerState = EditLayer.DEFAULT;
    private String[] partNames;
    /**
     * One PartHolder per part button, added by initToolPanelLayout in partNames order.
     */
    private List partButtons;
    /**
     * Paint color kept while a tool that changes or clears the color is active. Choosing paint, or
     * spray while the color is transparent, restores it once and resets it to transparent (0).
     */
    int previousColor = 0;
    /**
     * Holds 0, or the last color picked by the dropper while the tool page reports page 2.
     * selectTool sets it to 0 when the dropper is chosen.
     */
    private int lastTool = 0;
    /**
     * Offsets that fix one axis of the color overlay at its first position after it is shown. Zero
     * means not yet fixed, and hiding the overlay resets both to zero.
     */
    private int overlayOffsetY = 0;
    private int overlayOffsetX = 0;

    /**
     * The partNames order sets the left-to-right order of the part buttons, and the first and last
     * names are the ones that take the side margins in initToolPanelLayout.
     */
    public EditorActivity()
    {
        partRegions = null;
        partNames = new String[] {"SKIN_FULL", "SKIN_HEAD", "SKIN_ARM_R",
                "SKIN_BODY", "SKIN_ARM_L", "SKIN_LEG_R", "SKIN_LEG_L"};
        partButtons = new ArrayList<PartHolder>();
    }

    /**
     * Shared by the copy, paste and overlay views that setCropMode shows, so a tap on any of them
     * runs the next phase of pasteCopied.
     */
    private View.OnClickListener pasteListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            pasteCopied();
        }
    };

    private View.OnClickListener closePanelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            resetPanels();
        }
    };

    /**
     * Hands the tapped view's id to onMoreAction, which compares it with the layout_more_* ids.
     */
    private View.OnClickListener moreActionListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            onMoreAction(id);
        }
    };

    /**
     * Closes the part panel. The FALSE tag tells toolAnimationListener, when the slide ends, to
     * collapse the panel and drop detailView instead of opening the detail.
     */
    private void resetPanels()
    {
        // close all menus
        partPanel.setTag(Boolean.FALSE);
        animatePartButtons(false);
        setFaceButtonsVisible(false);
    }

    /**
     * Only RelativeLayout entries are cleared. toolLayouts holds the visible tool buttons added in
     * initUi.
     */
    private void deselectToolButtons()
    {
        for (Object v : toolLayouts) {
            if (v instanceof RelativeLayout) {
                ((RelativeLayout) v).setSelected(false);
            }
        }
    }

    /**
     * Slides the two halves of the part panel outward (show) or back to the middle. Their selected
     * state is the inverse of show. At density 3 with panelWidth 1000, each half moves 500 − 72 =
     * 428 px.
     */
    private void animatePartButtons(boolean show)
    {
        DebugLog.logWarning(DebugLog.callerTag(), "PartButtonsWidth :: " + panelWidth);

        // cross animation
        leftPartButton.setSelected(!show);
        rightPartButton.setSelected(!show);

        if (show) {
            setFaceButtonsVisible(true);
        }

        int distance = (panelWidth / 2) - BitmapUtils.dpToPx(24);

        // toolAnimationListener is attached to both halves, so its end handler runs once for each
        // half. After the first run detailView is set, and that keeps the second run from building
        // the detail again.
        leftPartButton.animate().translationX(show ? -distance : 0)
            .setDuration(200)
            .setListener(toolAnimationListener);
        rightPartButton.animate().translationX(!show ? 0 : distance)
            .setDuration(200)
            .setListener(toolAnimationListener);

        if (!show) {
            // remove detail view
            removeDetailView();
        }
    }

    /**
     * detailView's tag holds the inflated detail layout that showPartDetail attached to the decor
     * view. Here its GL preview children are removed and the layout is hidden, but it stays
     * attached so it can be reused.
     */
    private void removeDetailView()
    {
        if (detailView != null) {
            View detail = (View) detailView.getTag();
            if (detail != null) {
                ((RelativeLayout) detail.findViewById(ResourceIds.cvd_3d_preview_view)).removeAllViewsInLayout();
                detail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pos ends as the button's index in getToolButtonIds and is used as the pager page. If the id
     * is not in the array, pos ends at 9. The tool number is read separately from the tag.
     */
    private View.OnClickListener toolButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int[] ids = getToolButtonIds();

            int pos = 0;

            for (int id : ids) {
                if (v.getId() == id) {
                    break;
                }

                pos++;
            }

            // handle undo redo
            if (v.getId() == ResourceIds.iv_editor_tool_undo || v.getId() == ResourceIds.iv_editor_tool_redo) {
                // Undo and redo change neither the tool nor the panel. When DrawingView reports
                // that its history moved, restoreCanvasState reads the entry's part, face, size
                // and layer, because an entry may belong to another region.
                boolean handled;
                if (v.getId() == ResourceIds.iv_editor_tool_undo) {
                    handled = drawingView.undo();
                    DebugLog.logWarning(DebugLog.callerTag(), "DBG] UNDO " + handled);
                } else {
                    handled = drawingView.redo();
                    DebugLog.logWarning(DebugLog.callerTag(), "DBG] REDO " + handled);
                }

                if (handled) {
                    restoreCanvasState();
                }

                HashMap eventParams = new HashMap<>();
                eventParams.put("action", v.getId() == ResourceIds.iv_editor_tool_undo ? "undo" : "redo");
                AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);

                DebugLog.logWarning(DebugLog.callerTag(), "@@@@@@@@@@@@@@@@@@@@@@@@@ @@@@" +
                    drawingView.getLayoutParams().width + ", " + drawingView.getScaleX() + ", " +
                    zoomLayout.getWidth() + ", " + zoomLayout.getHeight());

                return;
            }

            // Any other tool button first hides the extension panel. It stays closed until
            // something calls toggleToolPanel(false).
            toggleToolPanel(true);

            DebugLog.logWarning(DebugLog.callerTag(), " Tool Page.... " + pos + " :: " + v.getTag());

            // A missing or non-numeric tag leaves selectedPos at 0, which is paint, because
            // String.valueOf(null) yields "null" and the parse throws NumberFormatException.
            int selectedPos = 0;
            try {
                selectedPos = Integer.parseInt(String.valueOf(v.getTag()));
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException ex2) {
                ex2.printStackTrace();
            }

            switchTool(pos, selectedPos, false, false);
            deselectToolButtons();
            if (v instanceof RelativeLayout) {
                setLayoutSelected((RelativeLayout) v);
            }
        }
    };

    private void setLayoutSelected(RelativeLayout layout) {
        layout.setSelected(true);
    }

    /**
     * Builds one empty ToolPageFragment page for each visible tool button, in getToolButtonIds
     * order. Select and smudge are hidden and get no page unless AppConfig.advancedTools is set,
     * so with it off there are 7 pages for 9 ids. The pager is disabled and keeps every page
     * alive, so findToolFragment can always find the current page by its tag.
     */
    private void initUi()
    {
        // Main-looper handler, handed to other classes in this package through getHandler.
        handler = new Handler(Looper.getMainLooper());

        initButtons();

        DebugLog.logWarning(DebugLog.callerTag(), "Init UI......");

        loadBanner();

        secondLayerView = (ImageView) findViewById(ResourceIds.iv_editor_2nd_layer_edit);

        secondLayerToggle = (ImageButton) findViewById(ResourceIds.btn_skin_2nd_layer);
        // This toggle only switches the first-layer picture under the canvas, so it does nothing
        // while the first layer is edited.
        secondLayerToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // second layer preview only applies to second layer editing
                if (outerState == EditLayer.DEFAULT) {
                    return;
                }

                secondLayerToggle.setSelected(!secondLayerToggle.isSelected());

                setSecondLayerVisible(secondLayerToggle.isSelected());
            }
        });

        // create tool page adapter
        FragmentPagerItems pagerItems = new FragmentPagerItems(appContext);

        toolLayouts = new ArrayList<RelativeLayout>();

        int[] ids = getToolButtonIds();

        for (int id : ids) {
            // Hidden buttons get no listener, no page and no entry in toolLayouts, so toolLayouts
            // indices match the pager pages.
            if (!AppConfig.advancedTools && (id == ResourceIds.iv_editor_tool_select ||
                id == ResourceIds.iv_editor_tool_smudge)) {
                findViewById(id).setVisibility(View.GONE);
            } else {
                RelativeLayout layout = (RelativeLayout) findViewById(id);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(toolButtonListener);

                pagerItems.add(FragmentPagerItem.of(null, ToolPageFragment.class));

                toolLayouts.add(layout);

                // Paint starts selected, and it is the only button with a long-press handler,
                // which switches fill mode.
                if (id == ResourceIds.iv_editor_tool_paint) {
                    layout.setOnLongClickListener(paintToolLongClick);
                    setLayoutSelected(layout);
                }
            }
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),
            pagerItems);
        toolPager = (DeactivatableViewPager) findViewById(ResourceIds.vp_editor_tool_pager);
        toolPager.setAdapter(adapter);

        // The limit is 9, at least the page count, so no tool page is destroyed while the user
        // switches tools.
        toolPager.setOffscreenPageLimit(getToolButtonIds().length);

        // The pager does not swipe; pages change only through setCurrentItem in switchTool and
        // initCanvasViews.
        toolPager.setEnabled(false);

        DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + toolPager.getCurrentItem());

        // On first call this sizes and places the extension panel; hide = true then slides it out.
        toggleToolPanel(true);
        findViewById(ResourceIds.iv_editor_help).setOnClickListener(helpClickListener);
        findViewById(ResourceIds.iv_editor_make_character).setOnClickListener(makeCharacterListener);
    }

    /**
     * Shows a full-screen dialog with a zoomable help image. Tablets get tabs to switch between
     * tool images, while phones show the image for the current toolIndex.
     */
    private View.OnClickListener helpClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With advanced tools on, toolIndex 4 or 5 opens no help.
            if (AppConfig.advancedTools && (toolIndex == 4 || toolIndex == 5)) {
                return;
            }

            final Dialog dialog = new Dialog(appContext);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(LayoutResources.editor_help, null);
            dialog.setContentView(view);

            final SubsamplingScaleImageView helpView = (SubsamplingScaleImageView) view.findViewById(
                ResourceIds.iv_editor_help_view);

            getWindowManager().getDefaultDisplay().getSize(new Point());

            getMaxTextureSize();

            boolean tablet = Application.isTablet(appContext);
            String defaultName = "tool_tutorials/help_painter.png";
            if (tablet) {
                tutorialViews = new ArrayList();
                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        DebugLog.logWarning(DebugLog.callerTag(),
                            "Tutorial tab clicked " + v.getTag());

                        if (tutorialViews == null) {
                            return;
                        }

                        for (Object v2 : tutorialViews) {
                            if (v2 instanceof RelativeLayout) {
                                ((RelativeLayout) v2).setSelected(false);
                            }
                        }

                        if (v instanceof RelativeLayout) {
                            ((RelativeLayout) v).setSelected(true);
                            ((RelativeLayout) v).getChildAt(0).setSelected(true);
                        }

                        // Tab tags must be numeric strings. Tapping the tab already shown returns
                        // early, so the image is not loaded again.
                        int newIndex = Integer.parseInt((String) v.getTag());

                        if (tutorialIndex == newIndex) {
                            return;
                        }

                        tutorialIndex = newIndex;

                        String name;
                        // Tabs 0–3 map to painter, eraser, dropper and brightness images, and any
                        // higher index shows the select image.
                        switch (newIndex) {
                            case 0:
                                name = "tool_tutorials/help_painter.png";
                                break;
                            case 1:
                                name = "tool_tutorials/help_eraser.png";
                                break;
                            case 2:
                                name = "tool_tutorials/help_dropper.png";
                                break;
                            case 3:
                                name = "tool_tutorials/help_brightness.png";
                                break;
                            default:
                                name = "tool_tutorials/help_select.png";
                                break;
                        }

                        helpView.setImage(ImageSource.asset(name));
                    }
                };

                // The help layout reuses the tool button ids for its tabs. Undo and redo tabs are
                // hidden, select and smudge tabs are hidden, and every other tab found in the
                // layout is shown and wired to the listener.
                int[] ids = getToolButtonIds();

                for (int id : ids) {
                    if (view.findViewById(id) == null) {
                        continue;
                    }

                    if (id != ResourceIds.iv_editor_tool_select &&
                        id != ResourceIds.iv_editor_tool_smudge) {
                        if (id == ResourceIds.iv_editor_tool_undo || id == ResourceIds.iv_editor_tool_redo) {
                            view.findViewById(id).setVisibility(View.GONE);
                            continue;
                        }

                        if (id == ResourceIds.iv_editor_tool_spray && view.findViewById(id) == null) {
                            View helpButton = (RelativeLayout) view.findViewById(ResourceIds.part_help_three_d);
                            helpButton.setVisibility(View.VISIBLE);
                            helpButton.setOnClickListener(listener);

                            tutorialViews.add(helpButton);
                            break;
                        }

                        View button = (RelativeLayout) view.findViewById(id);
                        if (button != null) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(listener);
                            tutorialViews.add(button);

                            if (id == ResourceIds.iv_editor_tool_paint) {
                                button.setSelected(true);
                            }
                        }
                    } else {
                        view.findViewById(id).setVisibility(View.GONE);
                    }
                }

                // show default tutorial
                helpView.setImage(ImageSource.asset("tool_tutorials/help_painter.png"));

                // Matches the painter image just set, so tapping the painter tab does not reload
                // it.
                tutorialIndex = 0;
            } else {
                String name;
                // Phones pick the image from the active tool: 0–3 have their own images, and any
                // other tool, such as spray (7), shows the select image.
                switch (toolIndex) {
                    case 0:
                        name = defaultName;
                        break;
                    case 1:
                        name = "tool_tutorials/help_eraser.png";
                        break;
                    case 2:
                        name = "tool_tutorials/help_dropper.png";
                        break;
                    case 3:
                        name = "tool_tutorials/help_brightness.png";
                        break;
                    default:
                        name = "tool_tutorials/help_select.png";
                        break;
                }

                helpView.setImage(ImageSource.asset(name));
            }

            view.findViewById(ResourceIds.iv_editor_help_close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            view.findViewById(ResourceIds.bitmap_full).setVisibility(View.GONE);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Opens a square 3D preview dialog at 80% of the shorter screen side; a 1080×2160 screen gives
     * 864 px. Full mode loads the whole skin into the renderer, other modes load only the current
     * part. When editing the second layer, the renderer's layer overlay and locked view are
     * switched on.
     */
    private View.OnClickListener makeCharacterListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Dialog dialog = new Dialog(appContext);

            Display d = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            d.getSize(screenSize);

            int minScreenSize = (int) (Math.min(screenSize.x, screenSize.y) * 0.8f);

            dialog.getWindow().setLayout(minScreenSize, minScreenSize);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(LayoutResources.editor_make_character, null);
            dialog.setContentView(view);

            ViewGroup contentArea = (RelativeLayout) view.findViewById(ResourceIds.cvd_3d_preview_view);

            String partName = part;
            String skinType = imageType;
            if (skinType == null) {
                skinType = "STEVE";
            }

            // The canvas is written to imagePath first, because the renderer reads the skin from
            // that file.
            saveCanvas();

            String cfgPath = imagePath;

            SkinGLSurfaceView glView = new SkinGLSurfaceView(appContext);
            SkinRenderer renderer = new SkinRenderer(appContext);
            if (fullSkinMode) {
                renderer.loadParts(skinType, cfgPath, BitmapFactory.decodeFile(cfgPath));
            } else {
                renderer.loadOverlayPart(partName, skinType, cfgPath);
            }

            renderer.setLayerDebugOverlay(secondLayerEdit);
            renderer.setLockedView(secondLayerEdit);
            glView.setRenderer(renderer);
            glView.setAutoRotate(true);

            glView.setLayoutParams(new RelativeLayout.LayoutParams(minScreenSize, minScreenSize));
            contentArea.addView(glView);

            view.findViewById(ResourceIds.iv_editor_help_close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            DebugLog.logWarning(DebugLog.callerTag(), "Make Character : " + cfgPath + ", " + dialog.getWindow().getDecorView().getWidth() + ", " + dialog.getWindow().getDecorView().getHeight());
        }
    };

    /**
     * The index of a button in this array is its pager page in toolButtonListener and sets the
     * order of the loop in initUi. The tool number is the button's tag.
     */
    private static int[] getToolButtonIds()
    {
        return new int[]{ResourceIds.iv_editor_tool_paint, ResourceIds.iv_editor_tool_erase,
            ResourceIds.iv_editor_tool_color_picker, ResourceIds.iv_editor_tool_light, ResourceIds.iv_editor_tool_select,
            ResourceIds.iv_editor_tool_smudge, ResourceIds.iv_editor_tool_undo, ResourceIds.iv_editor_tool_redo,
            ResourceIds.iv_editor_tool_spray
        };
    }

    /**
     * Looks up {x, y, width, height} in the skin by the key "<part>_<face>", with "_2ND" appended
     * for the second layer, e.g. "SKIN_HEAD_FRONT_2ND". Returns null when no region has that key.
     * A face opened on the second layer ("FRONT_2ND") counts as its face ("FRONT").
     */
    private int[] getPartBounds(String part, String face, boolean secondLayer)
    {
        // Loaded on first use, so this works even before onCreate reaches loadPartRegions.
        if (partRegions == null) {
            loadPartRegions();
        }

        String key = part + "_" + face.replace("_2ND", "");
        if (secondLayer) {
            key += "_2ND";
        }

        // The array returned is the table's own entry, not a copy, so writing into it changes
        // every later lookup.
        return partRegions.get(key);
    }

    /**
     * Reads the table once per activity for imageType. The 128×128 doubling is applied in place to
     * each array, so it must happen only at this single load.
     */
    private void loadPartRegions()
    {
        if (partRegions == null) {
            partRegions = BitmapUtils.getPartRects(imageType);
            // Example: a region {4, 0, 8, 8} is stored as {8, 0, 16, 16}.
            if (smallSkinMode) {
                // 128x128 skins use doubled coordinates
                for (Map.Entry<String, int[]> entry : partRegions.entrySet()) {
                    String key = entry.getKey();
                    int[] data = entry.getValue();
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = data[i] * 2;
                    }

                    partRegions.put(key, data);
                }
            }
        }
    }

    /**
     * Leaves paste placement without pasting: it clears the selection, removes the overlay, gives
     * touch back to the zoom layout, then flips cropping to false and hides the commit buttons. It
     * does nothing when no placement is active.
     */
    private void cancelCrop()
    {
        if (!cropping) {
            return;
        }

        drawingView.clearSelection();
        cropView.setOverlayImage(null);
        zoomLayout.touchEnabled = true;
        setCropMode(cropping = !cropping);
    }

    private void resetZoom()
    {
        zoomLayout.reset();
    }

    /**
     * Runs in two phases chosen by cropping. When not placing, it shows the copied bitmap as an
     * overlay on the crop view so the user can move it. When placing, it turns the crop rectangle
     * back into canvas pixels and pastes there. Each call ends by flipping cropping.
     */
    private void pasteCopied()
    {
        if (cropping) {
            // apply crop rect to canvas as real selection
            Rect rect = new Rect();
            // Screen to canvas pixels: with canvasScale 32, a crop left edge of 96 becomes 3.
            rect.left = Math.round((float) cropView.getCropRect().left / canvasScale);
            rect.right = Math.round((float) cropView.getCropRect().right / canvasScale);
            rect.top = Math.round((float) cropView.getCropRect().top / canvasScale);
            rect.bottom = Math.round((float) cropView.getCropRect().bottom / canvasScale);

            DebugLog.logWarning(DebugLog.callerTag(), "Crop View.. Real paste to new rect" + rect);

            drawingView.setSelection(rect);

            drawingView.setSupportAlpha(secondLayerEdit);
            drawingView.pasteCopiedBitmap();

            // clear editor
            cropView.setOverlayImage(null);
            cropView.setGestureDetector(null);

            zoomLayout.touchEnabled = true;
        } else {
            // make clipboard copy as edit crop view
            resetZoom();

            final int STATIC_PADDING = 1;

            // With nothing copied it returns before the toggle at the end, so cropping stays false
            // and no buttons appear.
            Bitmap origBitmap = drawingView.getCopiedBitmap();
            if (origBitmap == null) {
                return;
            }

            Bitmap bitmap = origBitmap;

            // Only bitmaps with alpha are rewritten. Fully transparent pixels keep their copied
            // value, and on the first layer partly transparent pixels become opaque with the same
            // RGB, so 0x80FF0000 becomes 0xFFFF0000.
            if (bitmap.hasAlpha()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                for (int x = 0; x < origBitmap.getWidth(); ++x) {
                    for (int y = 0; y < origBitmap.getHeight(); ++y) {
                        int color = origBitmap.getPixel(x, y);
                        if (Color.alpha(color) == 0) {
                            continue;
                        }

                        // first layer does not support transparency
                        if (!secondLayerEdit) {
                            if (Color.alpha(color) < 255) {
                                color = Color.argb(255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
                            }
                        }

                        bitmap.setPixel(x, y, color);
                    }
                }

                // An immutable copy of the rewritten pixels is what gets shown and pasted.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);

                // On the first layer the toast appears for any bitmap with alpha, even if no pixel
                // was changed.
                if (!secondLayerEdit) {
                    Toast.makeText(appContext, getString(StringResources.second_layer_alpha_removed), Toast.LENGTH_LONG).show();
                }
            }

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int adjustedWidth = canvasWidth;
            int adjustedHeight = canvasHeight;

            // A copy larger than the canvas is cut from its top-left corner; a 20×10 copy on a
            // 16×32 canvas becomes 16×10.
            if (adjustedWidth >= bitmapWidth) {
                adjustedWidth = bitmapWidth;
            }

            if (adjustedHeight >= bitmapHeight) {
                adjustedHeight = bitmapHeight;
            }

            if (adjustedWidth != bitmapWidth || adjustedHeight != bitmapHeight) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, adjustedWidth, adjustedHeight);
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            }

            // The placement starts one canvas pixel in from the edge only when the canvas is more
            // than one pixel larger in that direction. On an 8-wide canvas, a 4-wide copy gets 1
            // and an 8-wide copy gets 0.
            int paddingAdjust = (canvasWidth - bitmapWidth) > STATIC_PADDING ? STATIC_PADDING : 0;
            int verticalPaddingAdjust = (canvasHeight - bitmapHeight) > STATIC_PADDING ?
                STATIC_PADDING : 0;

            // enable edit
            Rect cropRect = new Rect(paddingAdjust * canvasScale,
                verticalPaddingAdjust * canvasScale,
                (bitmapWidth + paddingAdjust) * canvasScale,
                canvasScale * (bitmapHeight + verticalPaddingAdjust));
            // The rectangle is in screen pixels: a 4×4 copy at scale 32 with padding 1 gives (32,
            // 32, 160, 160), which turns back into (1, 1, 5, 5) when pasted.
            cropView.setCropRect(cropRect);
            cropView.setOverlayImage(bitmap);
            // During placement a single tap calls pasteCopied again, which pastes. The commit
            // branch removes this detector.
            cropView.setGestureDetector(new SingleTapListener());

            // Zoom touches are disabled so that drags move the crop rectangle instead of panning
            // the canvas.
            zoomLayout.touchEnabled = false;
        }

        setCropMode(cropping = !cropping);
    }

    /**
     * A tap on the crop view while placing calls pasteCopied, and its cropping branch does the
     * paste.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            pasteCopied();
            return true;
        }
    }

    /**
     * Shows or hides the three placement buttons and routes all of them to pasteListener. In the
     * new layout the help, 3D and second-layer buttons hide while placing; the old layout disables
     * back and save instead.
     */
    private void setCropMode(boolean show)
    {
        View copyButton = findViewById(ResourceIds.iv_editor_copy_button);
        View pasteButton = findViewById(ResourceIds.iv_editor_paste_button);
        // v_editor_overlay is also the bottom face button in setFaceButtonsVisible, which clears
        // its listener, so whichever method runs last decides what a tap on it does.
        View cancelButton = findViewById(ResourceIds.v_editor_overlay);
        copyButton.setVisibility(show ? View.VISIBLE : View.GONE);
        pasteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        copyButton.setOnClickListener(pasteListener);
        pasteButton.setOnClickListener(pasteListener);
        cancelButton.setOnClickListener(pasteListener);

        if (AppConfig.newLayout) {
            findViewById(ResourceIds.iv_editor_help).setVisibility(!show ? View.VISIBLE : View.GONE);
            findViewById(ResourceIds.iv_editor_make_character).setVisibility(!show ? View.VISIBLE : View.GONE);

            secondLayerToggle.setVisibility(!show && secondLayerEdit ? View.VISIBLE : View.GONE);
            return;
        }

        findViewById(ResourceIds.iv_editor_tool_go_back).setEnabled(!show);
        findViewById(ResourceIds.iv_editor_tool_save).setEnabled(!show);
    }

    /**
     * Returns {x, y, w, h} of a part inside the composed full view for one face. These match the
     * offsets composeFullView draws at, and saveFullView reads the canvas from them. For "ALEX",
     * front and back columns shift left by one and arms are 3 wide, so ALEX BACK SKIN_ARM_L gives
     * {0, 8, 3, 12}.
     */
    private int[] getPartRegion(String part, String face, String skinType)
    {
        boolean alex = skinType.contentEquals("ALEX");

        int[] data = null;

        if (face.contentEquals("FRONT") || face.contentEquals("BACK")) {
            if (part.contentEquals("SKIN_HEAD")) {
                data = new int[]{4 - (alex ? 1 : 0), 0, 8, 8};
            } else if (part.contentEquals("SKIN_BODY")) {
                data = new int[]{4 - (alex ? 1 : 0), 8, 8, 12};
            } else if (part.contentEquals("SKIN_ARM_L")) {
                if (face.contentEquals("BACK")) {
                    data = new int[]{0, 8, 4 - (alex ? 1 : 0), 12};
                } else {
                    data = new int[]{12 - (alex ? 1 : 0), 8, 4 - (alex ? 1 : 0), 12};
                }
            } else if (part.contentEquals("SKIN_ARM_R")) {
                if (face.contentEquals("BACK")) {
                    data = new int[]{12 - (alex ? 1 : 0), 8, 4 - (alex ? 1 : 0), 12};
                } else {
                    data = new int[]{0, 8, 4 - (alex ? 1 : 0), 12};
                }
            } else if (part.contentEquals("SKIN_LEG_L")) {
                if (face.contentEquals("BACK")) {
                    data = new int[]{4 - (alex ? 1 : 0), 20, 4, 12};
                } else {
                    data = new int[]{8 - (alex ? 1 : 0), 20, 4, 12};
                }
            } else if (part.contentEquals("SKIN_LEG_R")) {
                if (face.contentEquals("BACK")) {
                    data = new int[]{8 - (alex ? 1 : 0), 20, 4, 12};
                } else {
                    data = new int[]{4 - (alex ? 1 : 0), 20, 4, 12};
                }
            }
        } else if (face.contentEquals("LEFT") || face.contentEquals("RIGHT")) {
            // Parts hidden from a side view have no region, and the null makes saveFullView skip
            // them.
            if (face.contentEquals("LEFT") && (part.contentEquals("SKIN_BODY") ||
                part.contentEquals("SKIN_ARM_R") || part.contentEquals("SKIN_LEG_R"))) {
                return null;
            }

            if (face.contentEquals("RIGHT") && (part.contentEquals("SKIN_BODY") ||
                part.contentEquals("SKIN_ARM_L") || part.contentEquals("SKIN_LEG_L"))) {
                return null;
            }

            if (part.contentEquals("SKIN_HEAD")) {
                data = new int[]{0, 0, 8, 8};
            } else if (part.startsWith("SKIN_ARM")) {
                data = new int[]{2, 8, 4, 12};
            } else if (part.startsWith("SKIN_LEG")) {
                data = new int[]{2, 20, 4, 12};
            }
        } else {
            return null;
        }

        // Doubled for 128×128 skins to match the doubled full-view size from getPartSize.
        if (smallSkinMode) {
            for (int i = 0; i < data.length; ++i) {
                data[i] = data[i] * 2;
            }
        }

        return data;
    }

    /**
     * In part mode it copies each canvas pixel to (posX + xi, posY + yi) in editBitmap and saves
     * the image to imagePath; full mode hands off to saveFullView. Any exception yields false, and
     * true means the write went through.
     */
    private boolean saveCanvas()
    {
        try {
            if (!fullSkinMode) {
                // Nothing has been decoded yet, so there is no image to write into.
                if (editBitmap == null) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Save on editBitmap : image is null ");
                    return false;
                }

                Bitmap thisBitmap = drawingView.getCanvasBitmap();
                Bitmap compareBitmap = thisBitmap.copy(Bitmap.Config.ARGB_8888, false);

                // refreshCanvas flips BOTTOM faces vertically for display, so the canvas is
                // flipped back before it is written.
                if (face.contains("BOTTOM")) {
                    compareBitmap = BitmapUtils.flipBitmap(compareBitmap,
                        BitmapUtils.FlipDirection.VERTICAL);
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                DebugLog.logWarning(DebugLog.callerTag(),
                    "Save on editBitmap : " + imageTitle + ", " + imagePath + ", " + editBitmap.getWidth() + ", " + editBitmap.getHeight() + ", " + compareBitmap.getWidth() + ", " + compareBitmap.getHeight() + " :: " + face);
                DebugLog.logWarning(DebugLog.callerTag(), "Save on editBitmap : " + canvasWidth + ", " + canvasHeight + " :: " + posX + ", " + posY);

                // setPixel needs a mutable bitmap, and decodeFile returns an immutable one by
                // default.
                editBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);

                // Example: posX 8, posY 8 and an 8×8 canvas overwrite skin pixels x 8–15, y 8–15,
                // reading canvas pixels 0–7 on both axes.
                for (int x = posX, xi = 0; x < posX + canvasWidth; ++x, ++xi) {
                    for (int y = posY, yi = 0; y < posY + canvasHeight; ++y, ++yi) {
                        editBitmap.setPixel(x, y, compareBitmap.getPixel(xi, yi));
                    }
                }

                BitmapUtils.saveToPath(editBitmap, imagePath);
            } else {
                saveFullView();
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Back only logs a close event when nothing is unsaved; exitEditor then decides whether to
     * ask. Save runs saveSkin and clears unsaved, so exitEditor leaves without the dialog.
     */
    private void initButtons()
    {
        findViewById(ResourceIds.iv_editor_tool_go_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!unsaved) {
                    AnalyticsTracker.getInstance().trackEvent("editor_close_2d", null);
                }

                exitEditor();
            }
        });

        findViewById(ResourceIds.iv_editor_tool_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveSkin();
                unsaved = false;
                exitEditor();
            }
        });

        titleView = (TextView) findViewById(ResourceIds.tv_title);
        titleView.setText(face);

        // Flips outerState between DEFAULT and SECOND and moves the canvas to the matching region
        // of the skin.
        ImageButton toggleButton = (ImageButton) findViewById(ResourceIds.iv_editor_skin_layer_control);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (outerState == EditLayer.DEFAULT) {
                    outerState = EditLayer.SECOND;
                } else {
                    outerState = EditLayer.DEFAULT;
                }

                // check changes
                if (secondLayerEdit != (outerState.ordinal() > 0)) {
                    // The current layer's pixels are saved before the region changes, because the
                    // canvas is reloaded from editBitmap for the other layer.
                    saveCanvas();
                }

                // status changed refresh canvas
                boolean isPreviousDiff = secondLayerEdit;

                // isPreviousDiff starts as the old secondLayerEdit and is XORed with the new one,
                // so it is true only when the layer really changed, such as false then true.
                updateOuterState(outerState);

                isPreviousDiff ^= secondLayerEdit;

                if (isPreviousDiff) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");

                    if (fragment != null && fragment instanceof ColorPickerFragment) {
                        ColorPickerFragment picker = (ColorPickerFragment) fragment;
                        // The color picker is told whether the new layer allows transparency,
                        // along with the current color.
                        picker.setSupportAlphaAndColor(secondLayerEdit, drawingView.getColor());
                    }

                    // The region moves to the "_2ND" key or back before the canvas is reloaded.
                    updateCanvasTransform(part, face, secondLayerEdit, fullSkinMode);

                    refreshCanvas(true);
                }
            }
        });
        toggleButton.setImageResource(DrawableResources.ic_layer_first);
    }

    /**
     * Finds the current page by the tag that FragmentPagerAdapter gives its fragments,
     * "android:switcher:<pager id>:<position>". It returns null before the pager exists or when
     * the page has not been created yet.
     */
    private ToolPageFragment findToolFragment()
    {
        if (toolPager != null) {
            String tag = "android:switcher:" + ResourceIds.vp_editor_tool_pager + ":" + toolPager
                .getCurrentItem();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ToolPageFragment) {
                return (ToolPageFragment) fragment;
            }
        }

        return null;
    }

    /**
     * Splits the row into two halves for the cover buttons and fills it with one button per part.
     * At density 3 with panelWidth 1000: content = 1000 − 2×69 = 862, partWidth = 862/7 = 123, and
     * the first and last items get 123 + 69 = 192, so the row totals 999 px.
     */
    private void initToolPanelLayout()
    {
        // Computed only once, so later calls keep the first width even if the screen size changes.
        if (panelWidth == 0) {
            Display d = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            d.getSize(screenSize);

            panelWidth = screenSize.x - BitmapUtils.dpToPx(32);

            DebugLog.logWarning(DebugLog.callerTag(), "Layout Size.. " + panelWidth + " :: " + BitmapUtils.dpToPx(500));

            panelWidth = Math.min(panelWidth, BitmapUtils.dpToPx(500));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelWidth, BitmapUtils.dpToPx(46));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        partButtonRow.setLayoutParams(params);

        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(panelWidth / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        leftPartButton.setLayoutParams(btnParams);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(panelWidth / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightPartButton.setLayoutParams(rightParams);

        int horizontalMargins = BitmapUtils.dpToPx(23);

        int contentRegion = panelWidth - horizontalMargins * 2;
        int partWidth = contentRegion / partNames.length;

        for (String partName : partNames) {
            PartHolder holder = new PartHolder();

            View view = getLayoutInflater().inflate(LayoutResources.editor_part_button_item, null, false);
            holder.rootView = view.findViewById(ResourceIds.iv_add_recent);

            ImageView imageView = (ImageView) view.findViewById(ResourceIds.iv_title);
            holder.iconView = imageView;
            holder.partName = partName;
            imageView.setImageResource(getPartIconRes(partName));

            // The button of the part being edited starts selected.
            if (partName.contentEquals(part)) {
                holder.rootView.setSelected(true);
            }

            int height = BitmapUtils.dpToPx(46);

            int itemWidth;

            // first and last items absorb the side margins
            if (partName.contentEquals(partNames[0]) ||
                partName.contentEquals(partNames[partNames.length - 1])) {
                itemWidth = partWidth + horizontalMargins;

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

                // Centers the 18dp icon in the part-width share and adds the side margin; with
                // partWidth 123 at density 3, (123 − 54)/2 = 34, so the icon sits 103 px from the
                // outer edge.
                int imageMargins = (partWidth - BitmapUtils.dpToPx(18)) / 2;
                if (partName.contentEquals(partNames[0])) {
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    imageParams.setMargins(imageMargins + horizontalMargins, 0, 0, 0);
                } else {
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imageParams.setMargins(0, 0, imageMargins + horizontalMargins, 0);
                }

                holder.iconView.setLayoutParams(imageParams);
            } else {
                itemWidth = partWidth;
            }

            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(itemWidth, height);
            contentParams.gravity = Gravity.CENTER_VERTICAL;

            // The tag carries the part name for the click handler below.
            view.setTag(partName);

            view.setLayoutParams(contentParams);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String partName = String.valueOf(v.getTag());

                    View anchorView = v;
                    // Only the tapped part's button stays selected, and its icon becomes the
                    // anchor that the detail popup points at.
                    for (PartHolder holder : (List<PartHolder>) partButtons) {
                        if (partName.contentEquals(holder.partName)) {
                            holder.rootView.setSelected(true);
                            anchorView = holder.iconView;
                        } else {
                            holder.rootView.setSelected(false);
                        }
                    }

                    showPartDetail(partName, anchorView);

                    HashMap eventParams = new HashMap<>();
                    eventParams.put("part", partName);
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_SELECT_PART", eventParams);
                }
            });

            partButtonRow.addView(view);
            partButtons.add(holder);
        }
    }

    /**
     * One per part button: rootView carries the selected state and iconView anchors the detail
     * popup.
     */
    private static class PartHolder
    {
        public View rootView;
        public ImageView iconView;
        public String partName;
    }

    private void setPartIcon(String part)
    {
        partIconView.setImageResource(getPartIconRes(part));
    }

    /**
     * Unknown part names fall back to the full-skin icon.
     */
    private int getPartIconRes(String part)
    {
        int resId = DrawableResources.ic_part_full;

        switch (part) {
            case "SKIN_ARM_L":
                return DrawableResources.ic_part_arm_left;
            case "SKIN_ARM_R":
                return DrawableResources.ic_part_arm_right;
            case "SKIN_LEG_L":
                return DrawableResources.ic_part_leg_left;
            case "SKIN_LEG_R":
                return DrawableResources.ic_part_leg_right;
            case "SKIN_BODY":
                return DrawableResources.ic_part_body;
            case "SKIN_FULL":
                return DrawableResources.ic_part_full;
            case "SKIN_HEAD":
                return DrawableResources.ic_part_head;
            default:
                return resId;
        }
    }

    /**
     * Only the new layout has these panels. It wires the collapsed bar and the close button and
     * sizes the part row.
     */
    private void initPanels()
    {
        partPanel = (RelativeLayout) findViewById(ResourceIds.rl_part_button_root_view);

        partButtonRow = (LinearLayout) findViewById(ResourceIds.ll_part_button_items);

        leftPartButton = findViewById(ResourceIds.btn_top_left);
        rightPartButton = findViewById(ResourceIds.btn_top_right);

        closePanelButton = findViewById(ResourceIds.btn_close_part_panel);
        collapsedPanel = findViewById(ResourceIds.ll_collapsed_panel);
        partIconView = (ImageView) findViewById(ResourceIds.iv_part_button);

        closePanelButton.setOnClickListener(closePanelListener);

        collapsedPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The canvas is saved before the panel opens, because choosing a part or face
                // there calls applyFaceAndPart, which drops editBitmap and reloads it from
                // imagePath.
                saveCanvas();

                // The TRUE tag tells toolAnimationListener, when the slide ends, to open the
                // detail for the current part.
                partPanel.setTag(Boolean.TRUE);
                partPanel.setVisibility(View.VISIBLE);
                collapsedPanel.setVisibility(View.GONE);
                animatePartButtons(true);
            }
        });

        initToolPanelLayout();

        setPartIcon(part);
    }

    /**
     * Runs when each part-panel half finishes sliding. An open panel (tag TRUE) with no detail yet
     * selects the current part's button and opens its detail; a closing panel shows the collapsed
     * bar and hides the panel.
     */
    private Animator.AnimatorListener toolAnimationListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            if ((Boolean) partPanel.getTag()) {
                if (detailView == null) {
                    for (PartHolder holder : (List<PartHolder>) partButtons) {
                        holder.rootView.setSelected(false);

                        if (part.contentEquals(holder.partName)) {
                            holder.rootView.setSelected(true);
                            showPartDetail(part, holder.iconView);
                        }
                    }
                }
            } else {
                collapsedPanel.setVisibility(View.VISIBLE);
                partPanel.setVisibility(View.GONE);

                // Setting detailView to null makes the next showPartDetail take the decor view
                // again, while the detail layout stays attached as its tag.
                detailView = null;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    /**
     * Shows a popup below the part row: four face thumbnails for "SKIN_FULL", otherwise a 3D view
     * of the part turned to the current face. The layout is inflated once and kept as the decor
     * view's tag. At density 3 on a 1080-wide phone, detailWidth = max(960, 972) = 972 and the
     * canvas panel is 758 px.
     */
    private void showPartDetail(String partName, View anchorView)
    {
        if (detailView == null) {
            detailView = getWindow().getDecorView();
        }

        View existResources;

        // When the detail is already showing the same part, nothing is rebuilt.
        if (detailView.getTag() != null) {
            existResources = (View) detailView.getTag();
            if (existResources != null && existResources.getVisibility() == View.VISIBLE) {
                if (String.valueOf(existResources.getTag()).contentEquals(partName)) {
                    return;
                }
            }

            existResources.setVisibility(View.VISIBLE);
        } else {
            existResources = null;
        }

        Display d = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        d.getSize(screenSize);

        int minSize = Math.min(screenSize.x, screenSize.y);
        int maxSize = (int) (minSize * 0.9f);

        maxSize = Math.max(BitmapUtils.dpToPx(320), maxSize);

        int detailWidth;
        // Tablets cap the width at 320dp, while phones use 90% of the shorter side, but never less
        // than 320dp.
        if (Application.isTablet(appContext)) {
            detailWidth = Math.min(BitmapUtils.dpToPx(320), maxSize);
        } else {
            detailWidth = maxSize;
        }

        int canvasPanelSize = Math.round(detailWidth * 0.78f);

        String skinType = imageType;
        if (skinType == null) {
            skinType = "STEVE";
        }

        String cfgPath = imagePath;

        if (existResources == null) {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            existResources = inflater.inflate(LayoutResources.editor_part_detail, null);
            existResources.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            existResources.findViewById(ResourceIds.rl_editor_detail_view_overlay).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetPanels();
                }
            });
        }

        setFaceButtonsVisible(true);

        if (partName.contentEquals("SKIN_FULL")) {
            existResources.findViewById(ResourceIds.cvd_3d_preview).setVisibility(View.GONE);

            LinearLayout facePane = (LinearLayout) existResources.findViewById(ResourceIds.ll_preview_pane);

            RelativeLayout.LayoutParams paneParams = new RelativeLayout.LayoutParams(detailWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            paneParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            facePane.setLayoutParams(paneParams);

            facePane.setVisibility(View.VISIBLE);

            ((RelativeLayout) existResources.findViewById(ResourceIds.cvd_3d_preview_view)).removeAllViewsInLayout();

            String[] faces = new String[]{"RIGHT", "FRONT", "LEFT", "BACK"};
            int[] imageViews = new int[]{ResourceIds.iv_editor_full_face_right, ResourceIds.iv_editor_full_face_front,
                ResourceIds.iv_editor_full_face_left, ResourceIds.iv_editor_full_face_back};
            int[] checkbox = new int[]{ResourceIds.iv_check_right, ResourceIds.iv_check_front, ResourceIds.iv_check_left,
                ResourceIds.iv_check_back};
            int[] titles = new int[]{ResourceIds.tv_editor_full_face_right, ResourceIds.tv_editor_full_face_front,
                ResourceIds.tv_editor_full_face_left, ResourceIds.tv_editor_full_face_back};

            // Pixels per skin pixel for thumbnails: (972/4 − 48)/16 = 12 at density 3, so a
            // 16-wide front view is 192 px wide.
            int scale = ((detailWidth / 4) - BitmapUtils.dpToPx(16)) / 16;

            // Thumbnails are built from the file, so they show the last save, not unsaved canvas
            // edits.
            Bitmap orgBitmap = BitmapFactory.decodeFile(cfgPath);
            if (orgBitmap == null) {
                return;
            }

            for (int i = 0; i < 4; i++) {
                String faceName = faces[i];

                TextView faceTitle = (TextView) facePane.findViewById(titles[i]);
                ImageView image = (ImageView) facePane.findViewById(imageViews[i]);
                ImageView checkView = (ImageView) facePane.findViewById(checkbox[i]);

                // For any type other than "STEVE", the FRONT and BACK check marks (odd indices)
                // start selected.
                if (!skinType.contentEquals("STEVE")) {
                    if (i % 2 == 1) {
                        checkView.setSelected(true);
                    }
                }

                faceTitle.setText(faceName.substring(0, 1).toUpperCase() + faceName.substring(1).toLowerCase());

                faceTitle.setTextColor(Color.parseColor("#a5a5a5"));

                // A failed composition stops the loop, leaving later thumbnails as they were.
                Bitmap bitmap = composeFullView(orgBitmap, faceName, skinType, secondLayerEdit);

                if (bitmap == null) {
                    return;
                }

                int scaledWidth = BitmapUtils.dpToPx(BitmapUtils.pxToDp(bitmap.getWidth() * scale));
                int scaledHeight = BitmapUtils.dpToPx(BitmapUtils.pxToDp(bitmap.getHeight() * scale));

                // A 128×128 skin composes a 32×64 view; halving brings its thumbnail to the same
                // size as a 64×64 skin's.
                if (smallSkinMode) {
                    scaledWidth /= 2;
                    scaledHeight /= 2;
                }

                Bitmap adjustedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                // The tag keeps the scaled thumbnail with its view.
                image.setTag(adjustedBitmap);

                // The face being edited gets the accent color on its title and check mark; other
                // check marks get grey.
                if (faceName.contentEquals(face)) {
                    faceTitle.setTextColor(ContextCompat.getColor(appContext, ColorResources.accent));

                    checkView.setColorFilter(ContextCompat.getColor(appContext, ColorResources.accent));
                } else {
                    checkView.setColorFilter(Color.parseColor("#a5a5a5"));
                }

                DebugLog.logWarning(DebugLog.callerTag(), "btn images :: " + adjustedBitmap.getWidth() + ", " + adjustedBitmap.getHeight());

                image.setImageBitmap(adjustedBitmap);

                image.setOnClickListener(new PartSelectListener(this, faces, facePane, titles, imageViews, checkView, faceTitle, image, faceName));
            }
        } else {
            existResources.findViewById(ResourceIds.cvd_3d_preview).setVisibility(View.VISIBLE);
            existResources.findViewById(ResourceIds.ll_preview_pane).setVisibility(View.GONE);

            SkinGLSurfaceView glView = new SkinGLSurfaceView(appContext);
            final SkinRenderer renderer = new SkinRenderer(appContext);
            // Only the selected part is loaded, flipped, and turned to the current face below.
            renderer.loadOverlayPart(partName, skinType, cfgPath);

            renderer.setLayerDebugOverlay(secondLayerEdit);

            glView.setRenderer(renderer);
            glView.setFlip(true);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                canvasPanelSize,
                canvasPanelSize);
            contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            glView.setLayoutParams(contentParams);

            TextView faceTitle = (TextView) existResources.findViewById(ResourceIds.tv_current_face);
            TextView orientHint = (TextView) existResources.findViewById(ResourceIds.tv_orient_hint);
            Button resetButton = (Button) existResources.findViewById(ResourceIds.btn_orient_reset);

            if (face != null) {
                faceTitle.setText(face.length() > 0
                    ? face.substring(0, 1).toUpperCase() + face.substring(1).toLowerCase() : face);
                renderer.applyFaceOrientation(face, true);

                // Reset shows only when the view is turned away from FRONT; the hint shows
                // otherwise.
                if (!face.contentEquals("FRONT")) {
                    resetButton.setVisibility(View.VISIBLE);
                    orientHint.setVisibility(View.GONE);
                } else {
                    resetButton.setVisibility(View.GONE);
                    orientHint.setVisibility(View.VISIBLE);
                }
            }

            glView.setSelectedListener(new FaceSelectListener(this, renderer, faceTitle, resetButton, orientHint));
            resetButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DebugLog.logWarning(DebugLog.callerTag(), "Selected Face.. Reset..");
                    renderer.resetView();
                }
            });

            // The old GL view is replaced so only one renderer runs in the preview.
            ViewGroup rootView = (RelativeLayout) existResources.findViewById(ResourceIds.cvd_3d_preview_view);
            rootView.removeAllViewsInLayout();
            rootView.addView(glView);
        }

        // The part name tag is what the early return above compares with.
        existResources.setTag(partName);

        DebugLog.logWarning(DebugLog.callerTag(), "Part select detail view :: " + detailView + " :: " + existResources);

        int[] anchorPos = new int[2];
        anchorView.getLocationOnScreen(anchorPos);

        int[] containerPos = new int[2];
        partButtonRow.getLocationOnScreen(containerPos);

        View contentPanel = existResources.findViewById(ResourceIds.rl_editor_detail_panel);

        // Horizontal placement centers the panel on the anchor, but the result is no larger than
        // the position that leaves the panel's right edge 8dp inside the row and no smaller than
        // 8dp right of the row's left edge. When the panel is wider than the row, the lower bound
        // wins.
        int leftMostPos = screenSize.x - ((screenSize.x - partButtonRow.getWidth()) / 2) -
            detailWidth - BitmapUtils.dpToPx(8);
        int rightMostPos = containerPos[0] + BitmapUtils.dpToPx(8);

        contentPanel.setLayoutParams(new RelativeLayout.LayoutParams(detailWidth, canvasPanelSize));
        int anchorCenter = anchorPos[0] + anchorView.getWidth() / 2;
        int halfWidth = detailWidth / 2;
        contentPanel.setTranslationX(Math.max(rightMostPos, Math.min(leftMostPos, anchorCenter - halfWidth)));
        contentPanel.setTranslationY(-BitmapUtils.dpToPx(3));

        DebugLog.logWarning(DebugLog.callerTag(), "Detail Pos :: " + (anchorPos[0] + anchorView.getWidth() / 2 - halfWidth) + ", " + leftMostPos + ", " + rightMostPos);

        // detail position below the part buttons
        existResources.setTranslationY(anchorPos[1] + anchorView.getHeight() + BitmapUtils.dpToPx(8) - BitmapUtils.dpToPx(4));

        // The pointer tag is placed 8dp left of the anchor's center.
        existResources.findViewById(ResourceIds.iv_position_tag).setTranslationX(anchorPos[0] + anchorView.getWidth() / 2 - BitmapUtils.dpToPx(8));

        // The layout is attached to the decor view only once; later calls reuse it through the
        // decor view's tag.
        if (existResources.getParent() == null) {
            ((ViewGroup) detailView).addView(existResources);

            detailView.setTag(existResources);
        }
    }

    /**
     * Hiding the extension panel: at the start the tool page's color panel closes and the picker's
     * deferred flag clears; at the end the panel is gone, translating is false and the zoom layout
     * leaves fit mode.
     */
    private Animator.AnimatorListener hidePanelListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
            // findToolFragment may return null, which lands in the catch here.
            try {
                findToolFragment().setColorPanelVisible(false);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");

            if (fragment != null && fragment instanceof ColorPickerFragment) {
                ((ColorPickerFragment) fragment).setDeferred(false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The translation returns to zero once the panel is gone; toggleToolPanel sets the
            // start offset again before each show.
            toolPanel.setTranslationY(0.0f);
            toolPanel.setVisibility(View.GONE);
            translating = false;

            try {
                findToolFragment().setToolbarHighlighted(false);
                // The second argument of setFit is 1 in landscape and 0 otherwise.
                zoomLayout.setFit(false, Application.isLandscape(appContext) ? 1 : 0);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    /**
     * Showing the extension panel: the first show creates the ColorPickerFragment with the current
     * color, alpha support, pendingTool and panel height; later shows only push the current color.
     * When the slide ends, the zoom layout fits the reduced space.
     */
    private Animator.AnimatorListener showPanelListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
            findToolFragment().setColorPanelVisible(true);

            FragmentManager manager = getSupportFragmentManager();

            // The fragment is created once under "EXTENSION_TOOL" and found by that tag everywhere
            // else.
            if (manager.findFragmentByTag("EXTENSION_TOOL") == null) {
                if (toolHeight == 0) {
                    computeToolSize();
                }

                manager.beginTransaction().replace(ResourceIds.fl_extension,
                    ColorPickerFragment.newInstance(getDrawingColor(), secondLayerEdit, pendingTool, toolHeight),
                    "EXTENSION_TOOL").commit();
                return;
            }

            Fragment fragment = manager.findFragmentByTag("EXTENSION_TOOL");

            if (fragment instanceof ColorPickerFragment) {
                ((ColorPickerFragment) fragment).onImageColorsChanged(drawingView.getColor());
            }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            translating = true;

            DebugLog.logWarning(DebugLog.callerTag(), "INFO " + zoomLayout.getWidth() + ", " +
                zoomLayout.getHeight() + ", Scale : " + canvasScale + ", " + canvasWidth + ", " +
                canvasHeight);

            try {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");

                if (fragment instanceof ColorPickerFragment) {
                    ColorPickerFragment picker = (ColorPickerFragment) fragment;

                    // While switchTool's animation runs, the picker is marked deferred instead of
                    // highlighting the toolbar.
                    if (!toolAnimating) {
                        findToolFragment().setToolbarHighlighted(!picker.isDeferred());
                    } else {
                        picker.setDeferred(true);
                    }

                    picker.updateValueTrack();
                }

                toolAnimating = false;

                zoomLayout.setFit(true, Application.isLandscape(appContext) ? 1 : 0);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    /**
     * Static accessors give other classes in this package, such as the listeners built with this
     * activity in showPartDetail, access to private state and applyFaceAndPart.
     */
    static void selectFaceAndPart(EditorActivity activity, String face, String part)
    {
        activity.applyFaceAndPart(face, part);
    }

    static Handler getHandler(EditorActivity activity)
    {
        return activity.handler;
    }

    static Context getAppContext(EditorActivity activity)
    {
        return activity.appContext;
    }

    /**
     * Canvas setup waits for window focus because computeCanvasScale needs zoomLayout's measured
     * size, which is zero before layout. initCanvasViews does real work only the first time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        hideSystemUi(hasFocus);

        initCanvasViews();

        if (!AppConfig.adsDisabled) {
            boolean forceLoadAd = getIntent().getBooleanExtra("EXTRA_OPEN_ADS_WHEN_LOADED", false);
            DebugLog.logWarning(DebugLog.callerTag(), "Show Ads .. " + forceLoadAd);
            if (forceLoadAd) {
                // The extra is removed so the interstitial opens only on the first focus gain.
                getIntent().removeExtra("EXTRA_OPEN_ADS_WHEN_LOADED");

                AdManager.getInstance().showAdmobInterstitial(appContext, null);
            }
        }
    }

    /**
     * Finds the canvas views, resets the brighten step and the pager to paint, loads the canvas
     * and prepares the hidden crop view.
     */
    private void initCanvasViews()
    {
        DebugLog.logWarning(DebugLog.callerTag(), "Init UI Canvas " + face);

        if (zoomLayout != null) {
            return;
        }

        zoomLayout = (ZoomableRelativeLayout) findViewById(ResourceIds.zoom_container);
        drawingView = (DrawingView) findViewById(ResourceIds.temp_drawing_view);
        canvasFrame = (RelativeLayout) findViewById(ResourceIds.rl_editor_canvas_region);
        canvasBackground = (RelativeLayout) findViewById(ResourceIds.rl_editor_canvas_bg_tile);

        // Only the second layer accepts transparent colors.
        drawingView.setSupportAlpha(secondLayerEdit);

        zoomLayout.multiTouch = false;

        // reset to 0
        drawingView.setBrightenStep(0);

        if (toolPager != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + toolPager.getCurrentItem());

            // A recreated activity starts again on the paint page.
            if (toolPager.getCurrentItem() != 0) {
                toolPager.setCurrentItem(0);
            }

            ToolPageFragment fragment = findToolFragment();
            if (fragment != null) {
                fragment.initColorPicker();
            }
        }

        zoomLayout.multiTouch = true;

        // The first load passes visible = true to DrawingView.loadCanvasState.
        refreshCanvas(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            drawingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            zoomLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        initCropView();
    }

    /**
     * The crop view stays hidden until the crop tool or a paste needs it.
     */
    private void initCropView()
    {
        cropView = (CropImageView) findViewById(ResourceIds.crop_overlay);
        cropView.setAutoZoomEnabled(false);

        cropView.setVisibility(View.GONE);
    }

    /**
     * Shows the tour at most once per activity instance (tutorialShown) and once per install (the
     * preference flag written after showing). It returns true only when shown.
     */
    private boolean showTutorialIfNeeded()
    {
        if (tutorialShown) {
            return false;
        }

        if (!AppConfig.tutorialEnabled) {
            return false;
        }

        tutorialShown = true;

        SharedPreferences pref = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean showTutorial = !pref.getBoolean("PREF_TOOLTIP_EDITOR_FULL_CHANGE", false);

        if (!showTutorial) {
            return false;
        }

        List pages = buildTutorialPages();

        DebugLog.logWarning(DebugLog.callerTag(), "Tutorial " + pages.size());

        Tutorial.newBuilder()
            .setBackgroundImage("android.resource://" + getPackageName() + "/drawable/background_image")
            .setPages(pages)
            .setContentSize(750.0f, 1334.0f)
            .setTablet(Application.isTablet(appContext))
            .show((Activity) appContext);

        pref.edit().putBoolean("PREF_TOOLTIP_EDITOR_FULL_CHANGE", true).commit();
        return true;
    }

    /**
     * Builds five page maps for the Tutorial builder. Full-screen pages use 750×1334 content
     * matching setContentSize, while device-frame pages use 476×846 inside padded frames.
     * Double-brace initialization makes each list and map an anonymous subclass that holds a
     * reference to this activity.
     */
    private List buildTutorialPages()
    {
        List pages = new ArrayList()
        {{
            add(new HashMap()
            {{
                put("page", 0);
                put("background", "#aaaaaa");

                put("content_frame_padding", new HashMap()
                {{
                    put("left", 0);
                    put("top", 0);
                    put("right", 0);
                    put("bottom", 313);
                }});
                put("is_video", true);
                put("content", "android.resource://" + getPackageName() + "/raw/onboarding_part1");
                put("content_width", 750);
                put("content_height", 1334);

                put("description", "Editor has changed slightly. Ready for a short tour?");
                put("description_height", 344);
                put("description_font_color", Color.BLACK);
                put("description_font_size", 20);
                put("description_padding", new HashMap()
                {{
                    put("left", 35);
                    put("top", 0);
                    put("right", 35);
                    put("bottom", 0);
                }});
            }});

            add(new HashMap()
            {{
                put("page", 1);
                put("background", "#00000000");
                put("background_hue", 0);

                put("content_frame_padding", new HashMap()
                {{
                    put("left", 34);
                    put("top", 112);
                    put("right", 34);
                    put("bottom", 134);
                }});
                put("content_frame", "android.resource://" + getPackageName() + "/drawable/device");
                put("is_video", true);
                put("content", "android.resource://" + getPackageName() + "/raw/onboarding_part2");
                put("content_width", 476);
                put("content_height", 846);

                put("description", "Change edit mode and parts without leaving the page.");
                put("description_height", 344);
                put("description_font_color", Color.BLACK);
                put("description_font_size", 20);
                put("description_padding", new HashMap()
                {{
                    put("left", 35);
                    put("top", 0);
                    put("right", 35);
                    put("bottom", 0);
                }});
            }});

            add(new HashMap()
            {{
                put("page", 2);
                put("background", "#00000000");
                put("background_hue", -70);

                put("content_frame_padding", new HashMap()
                {{
                    put("left", 34);
                    put("top", 112);
                    put("right", 34);
                    put("bottom", 134);
                }});
                put("content_frame", "android.resource://" + getPackageName() + "/drawable/device");
                put("is_video", true);
                put("content", "android.resource://" + getPackageName() + "/raw/onboarding_part3");
                put("content_width", 476);
                put("content_height", 846);

                put("description", "Conveniently switch between first layer and second layer.");
                put("description_height", 344);
                put("description_font_color", Color.BLACK);
                put("description_font_size", 20);
                put("description_padding", new HashMap()
                {{
                    put("left", 35);
                    put("top", 0);
                    put("right", 35);
                    put("bottom", 0);
                }});
            }});

            add(new HashMap()
            {{
                put("page", 3);
                put("background", "#00000000");
                put("background_hue", -10);

                put("content_frame_padding", new HashMap()
                {{
                    put("left", 34);
                    put("top", 112);
                    put("right", 34);
                    put("bottom", 134);
                }});
                put("content_frame", "android.resource://" + getPackageName() + "/drawable/device");
                put("is_video", true);
                put("content", "android.resource://" + getPackageName() + "/raw/onboarding_part4");
                put("content_width", 476);
                put("content_height", 846);

                put("description", "Preview in 3D while editing.");
                put("description_height", 344);
                put("description_font_color", Color.BLACK);
                put("description_font_size", 20);
                put("description_padding", new HashMap()
                {{
                    put("left", 35);
                    put("top", 0);
                    put("right", 35);
                    put("bottom", 0);
                }});
            }});

            add(new HashMap()
            {{
                put("page", 4);
                put("background", "#00000000");

                put("content_frame_padding", new HashMap()
                {{
                    put("left", 0);
                    put("top", 0);
                    put("right", 0);
                    put("bottom", 0);
                }});

                put("is_video", false);
                put("content", "android.resource://" + getPackageName() + "/drawable/onboarding_last");
                put("content_count", 127);
                put("content_width", 750);
                put("content_height", 1334);

                put("description", "That's all. Have fun with the skins!");
                put("description_height", 344);
                put("description_font_color", Color.BLACK);
                put("description_font_size", 20);
                put("description_padding", new HashMap()
                {{
                    put("left", 35);
                    put("top", 0);
                    put("right", 35);
                    put("bottom", 0);
                }});
            }});
        }};
        return pages;
    }

    /**
     * Panel height is 22% of the screen height on portrait tablets, otherwise 30%, never below
     * 176dp; a 2160-px-high phone gets 648. In landscape the height is capped at 225dp and the
     * width is half the screen, up to 410dp.
     */
    private void computeToolSize()
    {
        Display d = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        d.getSize(screenSize);

        int maxSize;

        if (Application.isTablet(appContext) && !Application.isLandscape(appContext)) {
            maxSize = Math.round(screenSize.y * 0.22f);
        } else {
            maxSize = Math.round(screenSize.y * 0.3f);
        }

        if (maxSize < BitmapUtils.dpToPx(176)) { // minimum size
            maxSize = BitmapUtils.dpToPx(176);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Extension Tool Height.." + toolHeight + ", 176, " + maxSize);
        toolHeight = maxSize;

        if (Application.isLandscape(appContext)) {
            toolHeight = Math.min(toolHeight, BitmapUtils.dpToPx(225));
            toolWidth = Math.round(screenSize.x * 0.5f);
            toolWidth = Math.min(toolWidth, BitmapUtils.dpToPx(410));
        }
    }

    /**
     * The first call sizes and places the panel: full width at the bottom in portrait, toolWidth
     * at the top-left after a 50dp margin in landscape. hide = true always slides it out; hide =
     * false slides it out if visible and in otherwise.
     */
    public void toggleToolPanel(boolean hide)
    {
        if (toolPanel == null) {
            toolPanel = (FrameLayout) findViewById(ResourceIds.fl_extension);

            if (toolHeight == 0) {
                computeToolSize();
            }

            int width = Application.isLandscape(appContext) ? toolWidth : RelativeLayout.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, toolHeight);

            if (Application.isLandscape(appContext)) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(BitmapUtils.dpToPx(50), 0, 0, 0);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            toolPanel.setLayoutParams(layoutParams);
        }

        toolPanel.clearAnimation();
        ViewPropertyAnimator animator = toolPanel.animate();

        if (hide || toolPanel.getVisibility() == View.VISIBLE) {
            if (Application.isLandscape(appContext)) {
                animator.translationX(-toolPanel.getWidth());
            } else {
                animator.translationY(toolPanel.getHeight());
            }

            animator.setDuration(200).setListener(hidePanelListener);
        } else {
            // The panel jumps off-screen first so it always slides in from its edge, whatever its
            // last translation was.
            if (Application.isLandscape(appContext)) {
                toolPanel.setTranslationX(-toolPanel.getWidth());
                animator.translationX(0);
            } else {
                toolPanel.setTranslationY(toolPanel.getHeight());
                animator.translationY(0);
            }

            toolPanel.setVisibility(View.VISIBLE);

            animator.setDuration(200).setListener(showPanelListener);
        }
    }

    /**
     * Records the tool for the extension panel's next creation and switches to paint.
     */
    public void setPendingTool(int toolIndex)
    {
        pendingTool = toolIndex;

        selectTool(0);
    }

    /**
     * Developer-only: a long press on paint switches between fill and brush and swaps the first
     * tool icon. Paint is always the first entry of toolLayouts because it is never hidden.
     */
    private View.OnLongClickListener paintToolLongClick = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            if (!AppConfig.developerMode) {
                return false;
            }

            if (v.getId() == ResourceIds.iv_editor_tool_paint) {
                fillMode = !fillMode;
                drawingView.setFill(fillMode);

                if (fillMode) {
                    ((ImageView) ((RelativeLayout) toolLayouts.get(0)).getChildAt(0)).setImageResource(DrawableResources.ic_tool_fill);

                    Toast.makeText(appContext, "Paint tool enabled", Toast.LENGTH_SHORT).show();
                } else {
                    ((ImageView) ((RelativeLayout) toolLayouts.get(0)).getChildAt(0)).setImageResource(DrawableResources.ic_tool_brush);

                    Toast.makeText(appContext, "Brush tool enabled", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            return false;
        }
    };

    /**
     * When the tool does not change it only reapplies selectTool. Otherwise the pager slides out
     * in 70 ms, is resized, changes page without animation, applies the tool and slides back in.
     * fromImport selects the imported color, forces paint, closes the color panel and highlights
     * pageIndex.
     */
    public void switchTool(final int pageIndex, final int toolIndex, final boolean fromImport, final boolean pasteColor)
    {
        if (this.toolIndex == toolIndex) {
            selectTool(toolIndex);
            return;
        }

        toolPager.clearAnimation();

        final ViewPropertyAnimator animation = toolPager.animate();
        if (Application.isLandscape(appContext)) {
            animation.translationX(-toolPager.getMeasuredWidth());
        } else {
            animation.translationY(toolPager.getMeasuredHeight());
        }
        animation.setDuration(70).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Landscape pager size depends on the tool, so it changes while the pager is
                // off-screen.
                layoutToolPager(toolIndex);

                toolPager.setCurrentItem(pageIndex, false);

                if (fromImport) {
                    findToolFragment().selectColor(pasteColor, drawingView.getColor());

                    selectTool(0);

                    findToolFragment().setColorPanelVisible(false);
                    deselectToolButtons();
                    selectToolLayout(pageIndex);
                } else {
                    DebugLog.logWarning(DebugLog.callerTag(), "Set tool " + toolIndex + " :: " + EditorActivity.this.toolIndex);
                    selectTool(toolIndex);
                }

                if (Application.isLandscape(appContext)) {
                    animation.translationX(0);
                    if (pageIndex != 0) {
                        toolPager.setBackgroundColor(ContextCompat.getColor(appContext, ColorResources.tool_pager_background_alt));
                    } else {
                        toolPager.setBackgroundColor(ContextCompat.getColor(appContext, ColorResources.tool_pager_background));
                    }
                } else {
                    animation.translationY(0);
                }
                // The return slide reuses the same animator with no-op listeners, replacing this
                // end listener so it does not run again.
                animation.setDuration(70).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        }).start();
    }

    /**
     * Forwards the add result to the tool page and records the color.
     */
    public void onColorAdded(boolean success, int color)
    {
        findToolFragment().selectColor(success, color);

        HashMap eventParams = new HashMap<>();
        eventParams.put("color", String.valueOf(color));
        AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_ADD_COLOR", eventParams);
    }

    /**
     * Every DrawingView mode flag is cleared first, so each case only switches on its own mode.
     */
    public void selectTool(int toolIndex)
    {
        // Without advanced tools, indices 9 and above are ignored.
        if (drawingView == null || !AppConfig.advancedTools && toolIndex >= 9) {
            return;
        }

        // Any tool change ends paste placement and hides the crop view; the crop tool (6) builds
        // it again below.
        hideCropView();

        drawingView.setNoEvent(false);
        drawingView.setErase(false);
        drawingView.setColorPicker(false, null);
        drawingView.setBrighter(false);
        drawingView.setSpray(false);
        drawingView.setSmudge(false);
        drawingView.setFill(false);

        DebugLog.logWarning(DebugLog.callerTag(), "Set tool " + toolIndex + " :: " + getDrawingColor() + " :: " + lastTool);

        // remember the paint color while another tool is active
        if (toolIndex != 0 && getDrawingColor() != Color.TRANSPARENT) {
            previousColor = getDrawingColor();
        }

        switch (toolIndex) {
            case 0: // PAINT
                drawingView.setFill(fillMode);
                // Example: painting red, then erase stores red before erase sets transparent;
                // choosing paint restores red and resets previousColor to 0.
                if (previousColor != Color.TRANSPARENT) {
                    selectColor(previousColor);
                    previousColor = Color.TRANSPARENT;
                }
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "paint");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                break;
            case 1: // ERASE
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "erase");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                // Erase paints transparent, which is why previousColor kept the paint color above.
                selectColor(Color.TRANSPARENT);
                drawingView.setErase(true);
                break;
            case 2: // DROPPER
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "droppper");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                // The dropper starts with no picked color shown.
                lastTool = 0;
                findToolFragment().onDropperColor(0);
                findToolFragment().resetDropperView();
                drawingView.setColorPicker(true, colorPickListener);
                break;
            case 3: // LIGHTER
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "lighter");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                drawingView.setBrighter(true);
                break;
            case 6: // Crop
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "more");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                // The crop tool shows the selection rectangle, which becomes the DrawingView
                // selection in syncCropSelection.
                setupCropView();
                break;
            case 7: // SPRAY
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "spray");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                drawingView.setSpray(true);
                // As paint does, spray goes back to the paint color kept while a tool without one
                // (erase, lighter) was active.
                if (getDrawingColor() == Color.TRANSPARENT && previousColor != Color.TRANSPARENT) {
                    selectColor(previousColor);
                    previousColor = Color.TRANSPARENT;
                }
                // The tool page shows the color spray will use, possibly just restored.
                findToolFragment().updateEditorColor(getDrawingColor());
                break;
            case 8: // SMUDGE
                {
                    HashMap eventParams = new HashMap<>();
                    eventParams.put("action", "smudge");
                    AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN", eventParams);
                }
                drawingView.setSmudge(true);
                break;
        }

        // Stored after the mode flags are set; the early return for small screens keeps the
        // previous index.
        this.toolIndex = toolIndex;
    }

    private void loadBanner()
    {
        if (AppConfig.adsDisabled) {
            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String placementId = getString(StringResources.banner_placement);
                AdManager.getInstance().loadBanner(appContext, (RelativeLayout) findViewById(ResourceIds.rl_ad_holder), placementId, getString(StringResources.banner_ad_unit));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Reads the region and settings from saved state and intent extras, looks up regions, and
     * builds the UI; the canvas itself is drawn later in onWindowFocusChanged. Missing size, or
     * both path and title missing, ends the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackSimpleEvent("SKIN_EDITOR");

        appContext = this;

        if (AppConfig.newLayout) {
            setContentView(LayoutResources.editor_drawer);
        } else {
            setContentView(LayoutResources.editor_drawer_old);
        }

        applySystemBarPadding();

        // Phones stay in portrait; tablets may rotate.
        if (!Application.isTablet(appContext)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed()
            {
                DebugLog.logWarning(DebugLog.callerTag(), "Back pressed..");
                // Back first cancels paste placement and only exits when no placement is active.
                if (cropping) {
                    cancelCrop();
                    return;
                }

                if (!unsaved) {
                    AnalyticsTracker.getInstance().trackEvent("editor_close_2d", null);
                }

                exitEditor();
            }
        });

        // A face from saved state wins over the intent's SELECTED_FACE, which is read only when
        // this left face null.
        if (savedInstanceState != null) {
            face = savedInstanceState.getString("face");
            savedInstanceState.remove("face");

            savedCanvasState = (Map) savedInstanceState.get("canvas");
            savedInstanceState.remove("canvas");

            if (savedInstanceState.containsKey("memory")) {
                drawMemory = new ArrayList();
                drawMemory.addAll((List) savedInstanceState.getSerializable("memory"));
                savedInstanceState.remove("memory");
            }

            if (savedInstanceState.containsKey("memory_point")) {
                memoryPoint = savedInstanceState.getInt("memory_point");
                savedInstanceState.remove("memory_point");
            }
        }

        // POS_X, POS_Y and the canvas size default to 0; a zero size makes onCreate finish below,
        // except in full mode where resetFullSkinPosition supplies it.
        canvasWidth = getIntent().getIntExtra("CANVAS_WIDTH", 0);
        canvasHeight = getIntent().getIntExtra("CANVAS_HEIGHT", 0);

        posX = getIntent().getIntExtra("POS_X", 0);
        posY = getIntent().getIntExtra("POS_Y", 0);

        imagePath = getIntent().getStringExtra("IMAGE_PATH");

        secondLayerEdit = getIntent().getBooleanExtra("EDIT_2ND_LAYER", false);
        // The layer control and the toggle read the layer from outerState.
        outerState = secondLayerEdit ? EditLayer.SECOND : EditLayer.DEFAULT;

        imageTitle = getIntent().getStringExtra("IMAGE_TITLE");
        part = getIntent().getStringExtra("SELECTED_PART");

        if (face == null) {
            face = getIntent().getStringExtra("SELECTED_FACE");
        }

        imageType = getIntent().getStringExtra("IMAGE_TYPE");

        editPrevious = getIntent().getBooleanExtra("EDIT_PREVIOUS", false); // if true, restore the temp skin

        // Full mode must be known before the region lookup below.
        fullSkinMode = part.contentEquals("SKIN_FULL");

        if (editPrevious) {
            unsaved = true;

            tempRestorePath = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
        }

        // The 128×128 check runs before getPartBounds loads the region table, because doubling
        // happens only at that load. A decode failure leaves smallSkinMode false.
        try {
            Bitmap checkSkin = BitmapFactory.decodeFile(imagePath);
            if (checkSkin.getWidth() == 128 && checkSkin.getHeight() == 128) {
                smallSkinMode = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (fullSkinMode) {
            resetFullSkinPosition();
        } else {
            // First-layer bounds are kept for the picture under second-layer edits.
            secondLayerRegion = getPartBounds(part, face, false);

            if (secondLayerRegion != null) {
                DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit BG Info : " +
                    secondLayerRegion[0] + ", " + secondLayerRegion[1] + ", " + secondLayerRegion[2] +
                    ", " + secondLayerRegion[3]);
                secondLayerShown = false;
            }
        }

        DebugLog.logWarning(DebugLog.callerTag(),
            "Edit path : " + imagePath + ", " + imageTitle + ", Part : " + part +
                ", Face : " + face + " :: w,h :: " + canvasWidth + ", " + canvasHeight +
                " :: x,y :: " + posX + ", " + posY);

        if (canvasWidth != 0 && canvasHeight != 0 && (imagePath != null || imageTitle != null)) {
            initUi();
            loadPartRegions();
            initColorOverlay();

            if (AppConfig.newLayout) {
                initPanels();
            }

            return;
        }

        Log.e("Error", "Loading failed..");
        finish();
    }

    /**
     * Keeps the root's padding from the layout and adds the system bar and cutout insets. Because
     * the original values are captured once, repeated inset passes do not add up: a top padding of
     * 0 with a 72-px status bar stays 72.
     */
    private void applySystemBarPadding()
    {
        View view = findViewById(ResourceIds.rl_editor_root);
        if (view == null) {
            return;
        }

        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // keep the original padding and add the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(paddingLeft + bars.left, paddingTop + bars.top, paddingRight + bars.right, paddingBottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    private void initColorOverlay()
    {
        colorOverlay = (ImageView) findViewById(ResourceIds.color_overlay);
        colorOverlay.setVisibility(View.GONE);
        ((RelativeLayout) colorOverlay.getParent()).setVisibility(View.GONE);
    }

    /**
     * Full views start at (0, 0) with the size from getPartSize: 16×32 for STEVE front or back,
     * 14×32 for ALEX, 8×32 for sides, doubled for 128×128 skins.
     */
    private void resetFullSkinPosition()
    {
        Point size = getPartSize(face, imageType);
        canvasWidth = size.x;
        canvasHeight = size.y;
        posY = 0;
        posX = 0;
    }

    /**
     * Sizes the crop view to the scaled canvas over a blank bitmap. The snap grid and minimum size
     * of canvasScale keep the rectangle on whole canvas pixels and at least one pixel large.
     */
    private void setupCropView()
    {
        if (cropView == null) {
            initCropView();
        }

        cropView.clearImage();
        cropView.resetCropRect();
        cropView.setVisibility(View.VISIBLE);

        Bitmap cropBitmap = Bitmap.createBitmap(canvasWidth * canvasScale, canvasHeight * canvasScale, Bitmap.Config.ARGB_8888);

        cropView.setMinCropResultSize(canvasScale, canvasScale);
        cropView.setSnapGrid(canvasScale, 0);
        cropView.setImageBitmap(cropBitmap);
        cropView.getLayoutParams().width = canvasWidth * canvasScale;
        cropView.getLayoutParams().height = canvasHeight * canvasScale;
        cropView.requestLayout();

        if (zoomLayout != null) {
            zoomLayout.setBackgroundColor(ContextCompat.getColor(appContext, ColorResources.crop_background));
        }

        // A rectangle kept from onResume is scaled once, then dropped: (2, 2, 6, 6) at scale 32
        // becomes (64, 64, 192, 192). Otherwise the whole canvas is selected.
        if (cropRect != null) {
            cropView.setCropRect(new Rect(cropRect.left * canvasScale, cropRect.top * canvasScale,
                cropRect.right * canvasScale, cropRect.bottom * canvasScale));
        } else {
            cropView.setCropRect(new Rect(0, 0, canvasWidth * canvasScale, canvasHeight * canvasScale));
        }
        cropRect = null;

        DebugLog.logWarning(DebugLog.callerTag(), "Crop View " + canvasWidth + ", " + canvasHeight + " :: " + canvasScale + " :: " + cropBitmap.getWidth() + ", " + cropBitmap.getHeight());
    }

    /**
     * Decodes the skin at full size as ARGB_8888 if not already loaded.
     */
    private void loadEditBitmap()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;

        if (editBitmap == null) {
            editBitmap = BitmapFactory.decodeFile(imagePath, options);
        }

        // keep a copy of the original skin for restoring
        if (tempRestorePath == null) {
            // The copy is written only when no restore path exists yet, so a resumed edit keeps
            // its earlier copy.
            tempRestorePath = BitmapUtils.saveBitmap(editBitmap, "RESTORE", BitmapUtils.StorageFolder.Temp);
            DebugLog.logWarning(DebugLog.callerTag(), "Restore bitmap image saved. " + tempRestorePath);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Edit Image made..");
    }

    public Bitmap getCanvasBitmap()
    {
        return (drawingView == null) ? null : drawingView.getCanvasBitmap();
    }

    /**
     * Refresh canvas with current data
     *
     * @param visible true means active drawing view stage is needed
     */
    private void refreshCanvas(boolean visible)
    {
        // The scale is computed first because every size below depends on it.
        computeCanvasScale();

        try {
            // The view keeps the canvas's own pixel size and is scaled up, while the frame gets
            // the scaled size: an 8×8 canvas at scale 40 gives a 320×320 frame.
            drawingView.getLayoutParams().width = canvasWidth;
            drawingView.getLayoutParams().height = canvasHeight;

            drawingView.setScaleX(canvasScale);
            drawingView.setScaleY(canvasScale);

            canvasFrame.getLayoutParams().width = canvasWidth * canvasScale;
            canvasFrame.getLayoutParams().height = canvasHeight * canvasScale;

            drawingView.requestLayout();
            drawingView.invalidate();

            canvasFrame.requestLayout();

            if (canvasBackground != null) {
                try {
                    // The checkerboard tile is twice the canvas scale. The drawn fallback is
                    // scaled to half, so at scale 40 the tile is 40 px with 20-px squares.
                    final int TILE_SCALE = 2;

                    int adjustedScale = canvasScale * TILE_SCALE;

                    Bitmap background;

                    try {
                        background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(appContext.getResources(), DrawableResources.chessboy_tile_bg),
                            adjustedScale, adjustedScale, false);
                    } catch (Exception ex) {
                        // draw the checkerboard tile manually
                        background = Bitmap.createBitmap(adjustedScale, adjustedScale, Bitmap.Config.ARGB_8888);
                        for (int x = 0; x < adjustedScale; ++x) {
                            for (int y = 0; y < adjustedScale; ++y) {
                                if ((x < adjustedScale / 2 && y < adjustedScale / 2) ||
                                    (x > adjustedScale / 2 && y > adjustedScale / 2)) {
                                    background.setPixel(x, y, Color.WHITE);
                                } else {
                                    background.setPixel(x, y, Color.LTGRAY);
                                }
                            }
                        }

                        background = Bitmap.createScaledBitmap(background, adjustedScale / 2, adjustedScale / 2, false);
                    }

                    BitmapDrawable drawable = new BitmapDrawable(getResources(), background);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    canvasBackground.setBackground(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            drawingView.setImageType(imageType);

            Bitmap bitmap = null;

            if (!fullSkinMode) {
                DebugLog.logWarning(DebugLog.callerTag(),
                    "Check.. reload. canvas " + editBitmap + " :: " + face);

                try {
                    if (editBitmap == null) {
                        loadEditBitmap();
                    }

                    // Part mode crops the region from the skin; a region outside the image throws
                    // and leaves bitmap null, so the canvas is not reloaded.
                    bitmap = Bitmap.createBitmap(editBitmap, posX, posY, canvasWidth, canvasHeight);

                    // BOTTOM faces are shown flipped vertically; saveCanvas and refreshSecondLayer
                    // flip them the same way.
                    if (face.contains("BOTTOM")) {
                        DebugLog.logWarning(DebugLog.callerTag(), "Flip..... ");
                        bitmap = BitmapUtils.flipBitmap(bitmap, BitmapUtils.FlipDirection.VERTICAL);
                    }
                } catch (Exception ex) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Not found..");
                }

                if (bitmap == null) {
                    DebugLog.logError(DebugLog.callerTag(), "Bitmap not found...");
                    return;
                }

                drawingView.loadCanvasState(bitmap, canvasWidth, canvasHeight, posX, posY, face, part, visible, secondLayerEdit, smallSkinMode);
            } else {
                try {
                    if (editBitmap == null) {
                        loadEditBitmap();
                    }

                    // Full mode composes the view for the current face and layer.
                    bitmap = composeFullView(editBitmap, face, imageType, secondLayerEdit);
                } catch (Exception ex) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Not found..");
                    ex.printStackTrace();
                }

                if (bitmap == null) {
                    DebugLog.logError(DebugLog.callerTag(), "Bitmap not found...");
                    return;
                }

                drawingView.loadCanvasState(bitmap, canvasWidth, canvasHeight, 0, 0, face, part, visible, secondLayerEdit, smallSkinMode);
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Editor refresh canvas : " + face + ", " + canvasWidth + ", " + canvasHeight + " :: " + posX + ", " + posY + " :: " + fullSkinMode);

            // An undo history from saved state is applied after the canvas is loaded, once.
            restoreDrawMemory();

            // The crop tool's rectangle is rebuilt for the new scale.
            if (toolIndex == 6) {
                DebugLog.logWarning(DebugLog.callerTag(), "Crop View Reset " + canvasWidth + ", " + canvasHeight + " :: " + canvasScale);
                setupCropView();
            }

            updateTitleLabel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Integer screen pixels per canvas pixel from zoomLayout's size. Full mode: a 1000×1500 area
     * gives round(975/32) = 30. Portrait phone parts use 4% of the height (5% without ads) when
     * the canvas is at least as tall as wide, giving 60 at 1500 high.
     */
    private void computeCanvasScale()
    {
        if (zoomLayout == null) {
            return;
        }

        int width = zoomLayout.getWidth();
        int height = zoomLayout.getHeight();

        if (fullSkinMode) {
            canvasScale = Math.round((float) (width < height ? Math.round(height * 0.65f) : Math.round(height * 0.9f)) / canvasHeight);
        } else if (Application.isLandscape(appContext)) {
            canvasScale = (int) (height * 0.05f);
        } else if (Application.isTablet(appContext)) {
            if (canvasWidth <= canvasHeight) {
                canvasScale = (int) (height * 0.06f);
            } else {
                canvasScale = (int) (width * 0.07f);
            }
        } else {
            float factor = AppConfig.adsDisabled ? 0.01f : 0.0f;
            if (canvasWidth <= canvasHeight) {
                canvasScale = (int) ((factor + 0.04f) * height);
            } else {
                canvasScale = (int) ((factor + 0.04f) * width);
            }
        }

        // Fallback when the percentage rounds to 0: half the area divided by the longer canvas
        // side.
        if (canvasScale == 0) {
            if (canvasWidth <= canvasHeight) {
                canvasScale = height / 2 / canvasHeight;
            } else {
                canvasScale = width / 2 / canvasWidth;
            }
        }

        // 128×128 skins have twice as many canvas pixels, so the scale shrinks: 60 becomes 30 for
        // parts, 48 for full views.
        if (smallSkinMode) {
            if (fullSkinMode) {
                canvasScale = (int) Math.round((float) canvasScale * 0.8);
            } else {
                canvasScale = (int) Math.round((float) canvasScale * 0.5);
            }
        }

        DebugLog.logWarning(DebugLog.callerTag(),
            "INFO Canvas scale " + width + ", " + height + ", Scale : " + canvasScale + ", " + canvasWidth + ", " + canvasHeight + " :: " + defaultScale);
    }

    /**
     * Returns the largest EGL_MAX_PBUFFER_WIDTH over all EGL configs of the default display, but
     * at least 2048.
     */
    public static int getMaxTextureSize()
    {
        int maxSize = 0;
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        int[] num_config = new int[1];
        egl.eglGetConfigs(display, null, 0, num_config);
        int numConfigs = num_config[0];

        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglGetConfigs(display, configs, numConfigs, num_config);

        int[] value = new int[1];
        for (int i = 0; i < num_config[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (maxSize < value[0]) {
                maxSize = value[0];
            }
        }
        egl.eglTerminate(display);

        return Math.max(maxSize, 2048);
    }

    /**
     * Update editing region when editing layer or faces has changed
     */
    private void updateCanvasTransform(String part, String face, boolean drawMode, boolean fullSkinMode)
    {
        String key = part + "_" + face.replace("_2ND", "");
        if (drawMode) {
            key += "_2ND";
        }

        // Loads the table here if nothing has used it yet.
        if (partRegions == null) {
            loadPartRegions();
        }

        // Full mode takes its size from getPartSize and ignores the region table.
        if (fullSkinMode) {
            resetFullSkinPosition();

            // apply canvas region
            getIntent().putExtra("POS_X", posX);
            // Writing the region into the intent lets a recreated activity start on it.
            getIntent().putExtra("POS_Y", posY);
            getIntent().putExtra("CANVAS_WIDTH", canvasWidth);
            getIntent().putExtra("CANVAS_HEIGHT", canvasHeight);
            return;
        }

        // The key must be in the table; the region {x, y, w, h} is written to the intent and read
        // back into the fields, so {8, 8, 8, 8} sets posX 8, posY 8 and an 8×8 canvas.
        int[] textureMap = partRegions.get(key);

        DebugLog.logWarning(DebugLog.callerTag(),
            "128 Support Transform textureMap " + textureMap[0] + ", " + textureMap[1] +
                ", " + textureMap[2] + ", " + textureMap[3] + " :: " + key);

        // apply canvas region
        getIntent().putExtra("POS_X", textureMap[0]);
        getIntent().putExtra("POS_Y", textureMap[1]);
        getIntent().putExtra("CANVAS_WIDTH", textureMap[2]);
        getIntent().putExtra("CANVAS_HEIGHT", textureMap[3]);

        canvasWidth = getIntent().getIntExtra("CANVAS_WIDTH", 0);
        canvasHeight = getIntent().getIntExtra("CANVAS_HEIGHT", 0);
        posX = getIntent().getIntExtra("POS_X", 0);
        posY = getIntent().getIntExtra("POS_Y", 0);

        DebugLog.logWarning(DebugLog.callerTag(),
            "128 Support Transform textureMap " + canvasWidth + ", " + canvasHeight + ", " +
                posX + ", " + posY);
    }

    /**
     * Applies the restored undo history once, then sets it to null.
     */
    public void restoreDrawMemory()
    {
        if (drawMemory != null) {
            drawingView.loadDrawMemory(drawMemory, memoryPoint);
            restoreCanvasState();
            drawMemory = null;
        }
    }

    /**
     * Moves the editor to the region of the current undo entry. The layer changes first if it
     * differs, the position is always taken, and the canvas reloads only when part, face or size
     * differ.
     */
    private void restoreCanvasState()
    {
        Map data = drawingView.getSavedCanvasSize();
        if (data != null && data.containsKey("PART")) {

            String partName = String.valueOf(data.get("PART"));
            String face = String.valueOf(data.get("FACE"));

            int canvasWidth = (Integer) data.get("C_WIDTH");
            int canvasHeight = (Integer) data.get("C_HEIGHT");

            // OUTER_STATE is an EditLayer ordinal.
            int outerState = (Integer) data.get("OUTER_STATE");

            if (EditLayer.values()[outerState].ordinal() > 0 != secondLayerEdit) {
                updateOuterState(this.outerState = EditLayer.values()[outerState]);

                DebugLog.logWarning(DebugLog.callerTag(),
                    "@@@@@@@@@@@@@@@@@@@@@@@@@ @@@@" + this.outerState + " :: " +
                        outerState);
            }

            // The position always follows the entry: a part's face on the other layer differs
            // from it only by position, and the canvas is saved there.
            this.posX = (Integer) data.get("POS_X");
            this.posY = (Integer) data.get("POS_Y");

            // With the same part, face and size only the position may differ, so an invalidate is
            // enough.
            if (!partName.contentEquals(part) || !face.contentEquals(
                this.face) || canvasWidth != this.canvasWidth ||
                canvasHeight != this.canvasHeight) {
                this.canvasWidth = canvasWidth;
                this.canvasHeight = canvasHeight;

                this.face = (String) data.get("FACE");

                // SELECTED_FACE is kept in the intent, as applyFaceAndPart does, for a recreated
                // activity.
                getIntent().putExtra("SELECTED_FACE", this.face);
                this.part = (String) data.get("PART");

                this.outerState = EditLayer.values()[outerState];

                fullSkinMode = this.part.contentEquals("SKIN_FULL");

                // visible is false here, unlike the user-driven reloads.
                refreshCanvas(false);

                setPartIcon(this.part);
            }

            drawingView.invalidate();
        }
    }

    /**
     * Sets both the drawing color and the temporary color, and notifies the tool page only while
     * its first page is shown.
     */
    public void selectColor(int color)
    {
        if (drawingView == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor not set " + color);
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor Color " + color);

        HashMap eventParams = new HashMap<>();
        eventParams.put("color", String.valueOf(color));
        AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_COLOR_SELECT", eventParams);

        drawingView.setColor(color);
        selectedColor = color;
        drawingView.setTempColor(color);

        if (toolPager.getCurrentItem() == 0) {
            findToolFragment().onCurrentColorChanged(color);
        }
    }

    public void applySelectedColor()
    {
        if (drawingView != null && toolPager.getCurrentItem() == 0) {
            findToolFragment().onCurrentColorChanged(selectedColor);
        }
    }

    public int getDrawingColorValue()
    {
        return (drawingView == null) ? 0 : drawingView.getColor();
    }

    /**
     * Changes the temporary color and selectedColor without analytics or tool-page updates.
     */
    public void setTempColor(int color)
    {
        if (drawingView == null) {
            return;
        }

        drawingView.setTempColor(color);

        selectedColor = color;
    }

    /**
     * In landscape while the panel is open, the title moves right by a quarter of the screen (600
     * px on a 2400-px screen). The face name is shown title-cased, "FRONT" as "Front", then fades
     * out after 1 s over 200 ms.
     */
    private void updateTitleLabel(boolean fadeEnabled)
    {
        Display d = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        d.getSize(screenSize);

        // move the title beside the tool panel in landscape
        if (Application.isLandscape(appContext) && translating) {
            titleView.setTranslationX(screenSize.x * 0.25f);
        } else {
            titleView.setTranslationX(0);
        }

        String titleString = face;
        if (face.length() > 0) {
            titleString = face.substring(0, 1).toUpperCase() + face.substring(1).toLowerCase();
        }

        titleView.setText(titleString);

        titleView.clearAnimation();

        if (fadeEnabled) {
            titleView.setAlpha(1.0f);

            titleView.animate().setStartDelay(1000).alpha(0.0f).setDuration(200);
        } else {
            titleView.setAlpha(0.0f);
        }
    }

    /**
     * Size of a composed full view: 16 (ALEX 14) wide for front and back, 8 for any other face, 16
     * when face is null, always 32 high; doubled for 128×128 skins.
     */
    private Point getPartSize(String face, String skinType)
    {
        Point size = new Point();

        if (face != null) {
            if (face.contentEquals("FRONT") || face.contentEquals("BACK")) {
                if (skinType != null && skinType.contentEquals("ALEX")) {
                    size.x = 14;
                } else {
                    size.x = 16;
                }
            } else {
                size.x = 8;
            }
        } else {
            size.x = 16;
        }

        size.y = 32;

        if (smallSkinMode) {
            size.x = size.x * 2;
            size.y = 32 * 2;
        }

        return size;
    }

    /**
     * Draws each part visible from the face into a blank view: its region (first or second layer)
     * is cut from the skin and drawn at fixed offsets, which are the same ones getPartRegion
     * returns. If any region crop fails, the whole result is null.
     */
    private Bitmap composeFullView(Bitmap source, String face, String skinType, boolean secondLayer)
    {
        // A missing source shows a toast and returns null.
        if (source == null) {
            Toast.makeText(appContext, "Failed to load image", Toast.LENGTH_SHORT).show();
            return null;
        }

        Point size = getPartSize(face, skinType);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap sourceCopy = source.copy(config, false);
        Bitmap result = Bitmap.createBitmap(size.x, size.y, config);
        String[] parts = {"SKIN_HEAD", "SKIN_BODY", "SKIN_ARM_L", "SKIN_ARM_R", "SKIN_LEG_L", "SKIN_LEG_R"};
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < 6; i++) {
            String partName = parts[i];

            // side views only show the parts facing that side
            boolean visible;
            // LEFT leaves out body, right arm and right leg. By precedence the RIGHT test is
            // !RIGHT || (none of body, left arm, left leg), so RIGHT leaves out body, left arm and
            // left leg, and other faces draw all six.
            if (face.contentEquals("LEFT")) {
                visible = !partName.contentEquals("SKIN_BODY") && !partName.contentEquals("SKIN_ARM_R")
                    && !partName.contentEquals("SKIN_LEG_R");
            } else {
                visible = !face.contentEquals("RIGHT") || !partName.contentEquals("SKIN_BODY")
                    && !partName.contentEquals("SKIN_ARM_L") && !partName.contentEquals("SKIN_LEG_L");
            }

            if (!visible) {
                continue;
            }

            int[] bounds = getPartBounds(partName, face, secondLayer);
            int x = bounds[0];
            int y = bounds[1];
            int w = bounds[2];
            int h = bounds[3];

            Bitmap partBitmap;
            try {
                partBitmap = Bitmap.createBitmap(sourceCopy, x, y, w, h);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                partBitmap = null;
            }

            if (partBitmap == null) {
                return null;
            }

            boolean steve = skinType.contentEquals("STEVE");
            boolean side = face.contentEquals("LEFT") || face.contentEquals("RIGHT");
            float left = 0.0f;
            float top;
            // STEVE front offsets: head (4, 0), body (4, 8), right arm (0, 8), left arm (12, 8),
            // right leg (4, 20), left leg (8, 20); BACK swaps left and right limbs; non-STEVE
            // shifts front and back columns by one; sides put limbs at x 2.
            if (partName.contentEquals("SKIN_HEAD")) {
                if (!side) {
                    left = steve ? 4.0f : 3.0f;
                }
                top = 0.0f;
            } else if (partName.contentEquals("SKIN_BODY")) {
                left = steve ? 4.0f : 3.0f;
                top = 8.0f;
            } else if (partName.contentEquals("SKIN_LEG_R")) {
                if (side) {
                    left = 2.0f;
                } else if (face.contentEquals("BACK")) {
                    left = steve ? 8.0f : 7.0f;
                } else {
                    left = steve ? 4.0f : 3.0f;
                }
                top = 20.0f;
            } else if (partName.contentEquals("SKIN_LEG_L")) {
                if (side) {
                    left = 2.0f;
                } else if (!face.contentEquals("BACK")) {
                    left = steve ? 8.0f : 7.0f;
                } else {
                    left = steve ? 4.0f : 3.0f;
                }
                top = 20.0f;
            } else if (partName.contentEquals("SKIN_ARM_R")) {
                if (side) {
                    left = 2.0f;
                } else if (face.contentEquals("BACK")) {
                    left = steve ? 12.0f : 11.0f;
                }
                top = 8.0f;
            } else if (partName.contentEquals("SKIN_ARM_L")) {
                if (side) {
                    left = 2.0f;
                } else if (!face.contentEquals("BACK")) {
                    left = steve ? 12.0f : 11.0f;
                }
                top = 8.0f;
            } else {
                top = 0.0f;
            }

            // Offsets double for 128×128 skins, like the regions.
            if (smallSkinMode) {
                left *= 2.0f;
                top *= 2.0f;
            }

            DebugLog.logWarning(DebugLog.callerTag(),
                "INIT FULLVIEW PAINT : " + left + ", " + top + " :: [" + partName + "][" + face + "] :: "
                    + partBitmap.getWidth() + ", " + partBitmap.getHeight());
            canvas.drawBitmap(partBitmap, left, top, new Paint());
        }

        return result;
    }

    /**
     * The reverse of composeFullView: for each part of the face it copies the canvas area at
     * getPartRegion into the skin at getPartBounds, starting from the file at imagePath. It then
     * saves the image and decodes it again into editBitmap. Faces other than front, back, left and
     * right return false.
     */
    private boolean saveFullView()
    {
        DebugLog.logWarning(DebugLog.callerTag(), "Full View Save.." + face);

        String[] parts;
        if (face.contentEquals("FRONT") || face.contentEquals("BACK")) {
            parts = new String[]{"SKIN_HEAD", "SKIN_BODY", "SKIN_ARM_L", "SKIN_ARM_R", "SKIN_LEG_L", "SKIN_LEG_R"};
        } else if (face.contentEquals("LEFT")) {
            parts = new String[]{"SKIN_HEAD", "SKIN_ARM_L", "SKIN_LEG_L"};
        } else if (face.contentEquals("RIGHT")) {
            parts = new String[]{"SKIN_HEAD", "SKIN_ARM_R", "SKIN_LEG_R"};
        } else {
            return false;
        }

        Bitmap source = BitmapFactory.decodeFile(imagePath);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap target = source.copy(config, true);
        new Canvas(target);
        Bitmap canvasBitmap = drawingView.getCanvasBitmap().copy(config, false);

        for (String partName : parts) {
            int[] bounds = getPartBounds(partName, face, secondLayerEdit);
            int[] region = getPartRegion(partName, face, imageType);

            if (region != null && bounds != null) {
                DebugLog.logWarning(DebugLog.callerTag(),
                    "Full View Save..[" + partName + "] " + region[0] + ", " + region[1] + ", " + region[2] + ", " + region[3]
                        + " :: " + bounds[0] + ", " + bounds[1] + ", " + bounds[2] + ", " + bounds[3]);

                // copy the part from the composed view back into the skin
                for (int y = bounds[1], sy = region[1]; y < bounds[1] + bounds[3]; y++, sy++) {
                    // Example: with bounds at (8, 8) and region at (4, 0), canvas pixel (4, 0)
                    // goes to skin (8, 8) and so on over the part's width and height.
                    for (int x = bounds[0], sx = region[0]; x < bounds[0] + bounds[2]; x++, sx++) {
                        target.setPixel(x, y, canvasBitmap.getPixel(sx, sy));
                    }
                }
            }
        }

        BitmapUtils.saveToPath(target, imagePath);
        editBitmap = BitmapFactory.decodeFile(imagePath);
        DebugLog.logWarning(DebugLog.callerTag(), "Full View Save.." + imagePath);
        return true;
    }

    /**
     * With unsaved changes it shows a dialog whose two buttons clear unsaved and call this again.
     * Otherwise it resets the temp and skin files, clears the temporary preferences, returns
     * RESULT_OK with the current intent and finishes.
     */
    private void exitEditor()
    {
        if (unsaved) {
            DebugLog.logWarning(DebugLog.callerTag(), "Saved changed....... please check dialog");

            Dialogs.showConfirmWithCancel(this,
                getString(StringResources.exit_title),
                getString(StringResources.exit_message),
                getString(StringResources.save_and_exit),
                getString(StringResources.exit_without_saving),
                saveListener, closeListener);
            return;
        }

        if (tempRestorePath != null && tempRestorePath.length() > 0) {
            BitmapUtils.resetFile(tempRestorePath);
        }

        if (imagePath != null && imagePath.length() > 0) {
            BitmapUtils.resetFile(imagePath);
        }

        // clear temp prefs
        getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
            .remove("PREF_TEMP_SKIN_RESTORE_PATH")
            .remove("PREF_TEMP_SKIN_PATH")
            .remove("PREF_TEMP_SKIN_TYPE")
            .remove("PREF_TEMP_SKIN_TITLE")
            .remove("PREF_TEMP_SKIN_INFO")
            .remove("PREF_TEMP_CROP_INFO")
            .commit();

        // The intent returned carries the region written into it by updateCanvasTransform and
        // onSaveInstanceState.
        setResult(RESULT_OK, getIntent());

        DebugLog.logWarning(DebugLog.callerTag(), "Restore Exit....");

        // Set before finish() so the onPause that follows does not write the preferences again.
        finishing = true;
        finish();
    }

    /**
     * Saves the canvas to the file, then replaces the wardrobe entry under imageTitle with the new
     * path and bitmap, dropping its TIME value. A missing entry returns false with unsaved
     * unchanged. With no title it still clears unsaved and returns true, but shows no toast.
     */
    private boolean saveSkin()
    {
        try {
            saveCanvas();

            boolean success;
            if (imageTitle != null && imageTitle.length() > 0) {
                HashMap dbInfo = new HashMap<>();

                // replace updated skin in the database
                Map values = WardrobeDatabase.getInstance().getWardrobeItem(imageTitle);
                if (values == null) {
                    return false;
                }

                dbInfo.putAll(values);
                dbInfo.put("PATH", imagePath);
                dbInfo.put("SKIN", editBitmap);
                dbInfo.remove("TIME");

                success = WardrobeDatabase.getInstance().replaceWardrobeItem(dbInfo);
            } else {
                success = false;
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Saved " + imageTitle);
            unsaved = false;

            // The viewer reads this flag.
            ViewerFlags.skinUpdated = true;

            if (success) {
                if (saveToast != null) {
                    saveToast.cancel();
                }

                saveToast = Toast.makeText(this, getString(StringResources.skin_saved), Toast.LENGTH_SHORT);
                saveToast.show();

                AnalyticsTracker.getInstance().trackEvent("skin_saved_2d", null);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * unsaved is cleared first so exitEditor leaves instead of showing the dialog again.
     */
    private SweetAlertDialog.OnSweetClickListener saveListener = new SweetAlertDialog.OnSweetClickListener()
    {
        @Override
        public void onClick(SweetAlertDialog dialog)
        {
            unsaved = false;

            saveSkin();

            dialog.dismissWithAnimation();
            exitEditor();
        }
    };

    /**
     * Discards: clearing unsaved lets exitEditor leave without saving the skin to the database.
     */
    private SweetAlertDialog.OnSweetClickListener closeListener = new SweetAlertDialog.OnSweetClickListener()
    {
        @Override
        public void onClick(SweetAlertDialog dialog)
        {
            AnalyticsTracker.getInstance().trackEvent("editor_close_2d", null);

            unsaved = false;
            dialog.dismissWithAnimation();

            exitEditor();
        }
    };

    /**
     * Records in PREF_PELNEDEX what is needed to resume this edit after a pause: paths, type,
     * title, and the region as "KEY:value" strings such as "POS_X:8". Skipped once exitEditor has
     * run, so a closing editor does not write back the keys it just cleared.
     */
    private void saveTempState()
    {
        if (finishing) {
            return;
        }

        SharedPreferences pref = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // Only written when a restore copy exists.
        if (tempRestorePath != null) {
            pref.edit().putString("PREF_TEMP_SKIN_RESTORE_PATH", tempRestorePath)
                .commit();
        }

        pref.edit().putString("PREF_TEMP_SKIN_PATH", imagePath).commit();
        pref.edit().putString("PREF_TEMP_SKIN_TYPE", imageType).commit();
        pref.edit().putString("PREF_TEMP_SKIN_TITLE", imageTitle).commit();

        Set data = new HashSet<>();
        data.add("PART:" + part);
        data.add("FACE:" + face);
        data.add("POS_X:" + posX);
        data.add("POS_Y:" + posY);
        data.add("WIDTH:" + canvasWidth);
        data.add("HEIGHT:" + canvasHeight);

        // In second-layer edits the first-layer bounds are stored too.
        if (secondLayerEdit && secondLayerRegion != null) {
            data.add("2ND_POS_X:" + secondLayerRegion[0]);
            data.add("2ND_POS_Y:" + secondLayerRegion[1]);
            data.add("2ND_WIDTH:" + secondLayerRegion[2]);
            data.add("2ND_HEIGHT:" + secondLayerRegion[3]);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "ImagePath " + imagePath);

        pref.edit().putStringSet("PREF_TEMP_SKIN_INFO", data).commit();

        // The canvas pixels are also written to imagePath, so the file matches the stored region.
        saveCanvas();

        // save crop rect
        if (cropView != null && cropView.getVisibility() == View.VISIBLE) {
            // The crop rectangle is stored in canvas pixels so it survives a scale change: (64,
            // 64, 192, 192) at scale 32 is stored as "2,2,6,6".
            Rect rect = new Rect();
            rect.left = Math.round((float) cropView.getCropRect().left / canvasScale);
            rect.right = Math.round((float) cropView.getCropRect().right / canvasScale);
            rect.top = Math.round((float) cropView.getCropRect().top / canvasScale);
            rect.bottom = Math.round((float) cropView.getCropRect().bottom / canvasScale);

            String cropInfo = rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
            DebugLog.logWarning(DebugLog.callerTag(), "Crop Info :: " + cropInfo);
            getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_TEMP_CROP_INFO", cropInfo).commit();

            hideCropView();
        }
    }

    /**
     * Cancels any placement first, then clears and hides the crop view and removes the crop
     * background color.
     */
    private void hideCropView()
    {
        if (cropView != null) {
            cancelCrop();

            cropView.clearImage();
            cropView.resetCropRect();
            cropView.setVisibility(View.GONE);

            if (zoomLayout != null) {
                zoomLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void hideSystemUi(boolean hasFocus)
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            DebugLog.logWarning(DebugLog.callerTag(), "Home pressed..");
            if (!unsaved) {
                AnalyticsTracker.getInstance().trackEvent("editor_close_2d", null);
            }

            exitEditor();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog's button tag holds the chosen color as an Integer; it is added to the recent
     * colors and selected.
     */
    public void showColorPicker()
    {
        int color = getDrawingColorValue();

        DebugLog.logWarning(DebugLog.callerTag(), "Color :: " + color);

        new ColorPickerDialog(appContext, secondLayerEdit, color,
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newColor = (Integer) v.getTag();
                    boolean addResult = ColorPalette.addRecentColor(appContext, newColor);

                    DebugLog.logWarning(DebugLog.callerTag(), "Add color.. " + newColor + ", " + addResult);

                    onColorAdded(addResult, newColor);

                    selectColor(newColor);
                }
            }).show();
    }

    public void markUnsaved()
    {
        unsaved = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.callerTag(), "EditorActivity Result : " + requestCode + ", " + resultCode + ", " + data);
    }

    /**
     * A crop rectangle stored on pause is read back. Before the canvas has a scale, it waits in
     * cropRect for setupCropView; otherwise the crop view opens now and the rectangle is scaled.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        DebugLog.logDebug(DebugLog.callerTag(), "OnResume");

        // restore crop rect saved on pause
        SharedPreferences pref = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String cropInfo = pref.getString("PREF_TEMP_CROP_INFO", null);
        if (cropInfo != null) {
            pref.edit().remove("PREF_TEMP_CROP_INFO").commit();

            String[] cropSeq = cropInfo.split(",");

            // With canvasScale still 0, scaling now would give an empty rectangle.
            if (canvasWidth == 0 || canvasHeight == 0 || canvasScale == 0) {
                cropRect = new Rect();

                cropRect.left = Integer.parseInt(cropSeq[0]);
                cropRect.top = Integer.parseInt(cropSeq[1]);
                cropRect.right = Integer.parseInt(cropSeq[2]);
                cropRect.bottom = Integer.parseInt(cropSeq[3]);
            } else {
                setupCropView();

                if (cropSeq.length == 4) {
                    int left = Integer.parseInt(cropSeq[0]) * canvasScale;
                    int top = Integer.parseInt(cropSeq[1]) * canvasScale;
                    int right = Integer.parseInt(cropSeq[2]) * canvasScale;
                    int bottom = Integer.parseInt(cropSeq[3]) * canvasScale;

                    cropView.setCropRect(new Rect(left, top, right, bottom));
                }
            }
        }

        // The temporary keys are removed on every resume; onPause writes them again.
        clearTempPrefs();

        showTutorialIfNeeded();

        AdManager.getInstance().refreshBanner(appContext);
    }

    private void clearTempPrefs()
    {
        getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
            .remove("PREF_TEMP_SKIN_RESTORE_PATH")
            .remove("PREF_TEMP_SKIN_PATH")
            .remove("PREF_TEMP_SKIN_TYPE")
            .remove("PREF_TEMP_SKIN_TITLE")
            .remove("PREF_TEMP_SKIN_INFO")
            .remove("PREF_TEMP_CROP_INFO")
            .commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        DebugLog.logDebug(DebugLog.callerTag(), "OnPause");

        // Saves the canvas and the resume data whenever the editor leaves the foreground.
        saveTempState();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        AdManager.getInstance().removeBanner(appContext, (RelativeLayout) findViewById(ResourceIds.rl_ad_holder));
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Saves the canvas, then stores the face, the DrawingView's canvas data and its draw memory,
     * and writes the region back into the intent. A NullPointerException, such as before the
     * canvas exists, is caught and the rest is skipped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        try {
            saveCanvas();

            // Developer mode also exports the skin as "test_cfg.png".
            if (AppConfig.developerMode) {
                String newPath = BitmapUtils.exportSkin(appContext, getContentResolver(),
                    editBitmap, "test_cfg.png", null);

                DebugLog.logWarning(DebugLog.callerTag(),
                    "Export to photos... mcpe with grant " + newPath);
            }

            outState.putString("face", face);

            HashMap data = new HashMap<>();
            data.putAll(drawingView.getSavedCanvasSize());

            outState.putSerializable("canvas", data);

            ArrayList memoryArray = new ArrayList<>();
            if (drawingView != null && drawingView.getDrawMemory() != null
                && drawingView.getDrawMemory().size() > 0) {
                // The DrawingView saves its current state into its memory before that memory is
                // copied.
                drawingView.saveDrawMemory();
                memoryArray.addAll(drawingView.getDrawMemory());

                outState.putSerializable("memory", memoryArray);
                outState.putInt("memory_point", drawingView.getDrawMemoryPoint());
            }

            // keep intent data
            getIntent().putExtra("CANVAS_WIDTH", canvasWidth);
            // The intent is kept across recreation, so onCreate reads the current region from it.
            getIntent().putExtra("CANVAS_HEIGHT", canvasHeight);
            getIntent().putExtra("POS_X", posX);
            getIntent().putExtra("POS_Y", posY);

            DebugLog.logDebug(DebugLog.callerTag(), "Init UI onSaveInstanceState()");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public List getToolPageItems()
    {
        if (toolPager != null) {
            return findToolFragment().getBitmapColors();
        }

        return null;
    }

    /**
     * Color.alpha gives 0–255, which selects ImageView's int setAlpha overload. Hiding also resets
     * the fixed offsets, so the next show fixes a new position.
     */
    public void setColorOverlay(boolean visible, int color)
    {
        if (colorOverlay == null) {
            initColorOverlay();
        }

        if (visible) {
            colorOverlay.setVisibility(View.VISIBLE);
            ((RelativeLayout) colorOverlay.getParent()).setVisibility(View.VISIBLE);

            colorOverlay.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            colorOverlay.setAlpha(Color.alpha(color));
            return;
        }

        colorOverlay.setVisibility(View.GONE);
        ((RelativeLayout) colorOverlay.getParent()).setVisibility(View.GONE);

        overlayOffsetY = 0;
        overlayOffsetX = 0;
    }

    /**
     * One axis follows the touch while the other is fixed by the first call after showing:
     * landscape fixes x at the first x + 48dp and follows y − 8dp; portrait fixes y at the first y
     * − 56dp and follows x − 8dp.
     */
    public void updateColorOverlayPosition(int x, int y)
    {
        if (Application.isLandscape(appContext)) {
            if (overlayOffsetX == 0) {
                overlayOffsetX = x + BitmapUtils.dpToPx(48);
            }

            ((RelativeLayout) colorOverlay.getParent()).setTranslationX(overlayOffsetX);
            ((RelativeLayout) colorOverlay.getParent()).setTranslationY(y - BitmapUtils.dpToPx(8));
            return;
        }

        if (overlayOffsetY == 0) {
            overlayOffsetY = y - BitmapUtils.dpToPx(56);
        }

        ((RelativeLayout) colorOverlay.getParent()).setTranslationX(x - BitmapUtils.dpToPx(8));
        ((RelativeLayout) colorOverlay.getParent()).setTranslationY(overlayOffsetY);
    }

    /**
     * The value is centered on 5: 5 gives a brighten step of 0, 0 gives −5 and 10 gives +5.
     */
    public void setBrushOpacity(int value)
    {
        if (drawingView == null) {
            return;
        }

        drawingView.setBrightenStep(value - 5);
    }

    /**
     * Shows or hides the three face buttons and clears their listeners. In the new layout the
     * help, 3D and second-layer buttons hide while they are visible; the old layout disables back
     * and save instead.
     */
    public void setFaceButtonsVisible(boolean visible)
    {
        View topFaceButton = findViewById(ResourceIds.btn_top_mid_top);
        View midFaceButton = findViewById(ResourceIds.btn_top_mid_mid);
        View bottomFaceButton = findViewById(ResourceIds.v_editor_overlay);

        topFaceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        midFaceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomFaceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        topFaceButton.setOnClickListener(null);
        midFaceButton.setOnClickListener(null);
        bottomFaceButton.setOnClickListener(null);

        if (AppConfig.newLayout) {
            findViewById(ResourceIds.iv_editor_help).setVisibility(!visible ? View.VISIBLE : View.GONE);
            findViewById(ResourceIds.iv_editor_make_character).setVisibility(!visible ? View.VISIBLE : View.GONE);

            secondLayerToggle.setVisibility(!visible && secondLayerEdit ? View.VISIBLE : View.GONE);
            return;
        }

        findViewById(ResourceIds.iv_editor_tool_go_back).setEnabled(!visible);
        findViewById(ResourceIds.iv_editor_tool_save).setEnabled(!visible);
    }

    /**
     * Clears the selection, then turns a visible crop rectangle into the selection, so the action
     * works on the rectangle drawn with the crop tool. Brightness steps are ±5.
     */
    public void onMoreAction(int actionIndex)
    {
        drawingView.clearSelection();

        syncCropSelection();

        HashMap eventParams = new HashMap<>();

        if (actionIndex == ResourceIds.layout_more_copy) {
            eventParams.put("action", "more_copy");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);
            drawingView.copySelection();
        } else if (actionIndex == ResourceIds.layout_more_paste) {
            eventParams.put("action", "more_paste");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);
            pasteCopied();
        } else if (actionIndex == ResourceIds.layout_more_flip_vertical) {
            eventParams.put("action", "more_flip_vertical");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);

            drawingView.mirrorSelection(DrawingView.Orientation.VERTICAL);
        } else if (actionIndex == ResourceIds.layout_more_flip_horizontal) {
            eventParams.put("action", "more_horizontal");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);

            drawingView.mirrorSelection(DrawingView.Orientation.HORIZONTAL);
        } else if (actionIndex == ResourceIds.layout_more_noise) {
            eventParams.put("action", "more_noise");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);

            drawingView.addNoise();
        } else if (actionIndex == ResourceIds.layout_more_bright_up) {
            eventParams.put("action", "more_bright_up");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);

            drawingView.brightenSelection(5);
        } else if (actionIndex == ResourceIds.layout_more_bright_down) {
            eventParams.put("action", "more_bright_down");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_MORE", eventParams);

            drawingView.brightenSelection(-5);
        }
    }

    /**
     * Converts the crop rectangle to canvas pixels, as pasteCopied does, but only outside paste
     * placement, where the rectangle marks the area to act on.
     */
    private void syncCropSelection()
    {
        if (cropView != null && cropView.getVisibility() == View.VISIBLE && !cropping) {
            // apply crop rect to canvas as real selection
            Rect rect = new Rect();
            rect.left = Math.round((float) cropView.getCropRect().left / canvasScale);
            rect.right = Math.round((float) cropView.getCropRect().right / canvasScale);
            rect.top = Math.round((float) cropView.getCropRect().top / canvasScale);
            rect.bottom = Math.round((float) cropView.getCropRect().bottom / canvasScale);

            DebugLog.logWarning(DebugLog.callerTag(), "Crop View.. new rect" + rect);
            drawingView.setSelection(rect);
        }
    }

    /**
     * Landscape only. The pager is 50dp high for tools above 0 and full height for paint. Width
     * depends on the tool: 50dp paint, 90dp erase, 320dp dropper and lighter, 400dp crop, 130dp
     * spray and smudge.
     */
    private void layoutToolPager(int toolIndex)
    {
        if (Application.isLandscape(appContext)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolPager.getLayoutParams();
            if (toolIndex > 0) {
                layoutParams.height = BitmapUtils.dpToPx(50);
            } else {
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            }

            switch (toolIndex) {
                case 0:
                    layoutParams.width = BitmapUtils.dpToPx(50);
                    break;
                case 1:
                    layoutParams.width = BitmapUtils.dpToPx(90);
                    break;
                case 2:
                case 3:
                    layoutParams.width = BitmapUtils.dpToPx(320);
                    break;
                case 6:
                    layoutParams.width = BitmapUtils.dpToPx(400);
                    break;
                case 7:
                case 8:
                    layoutParams.width = BitmapUtils.dpToPx(130);
                    break;
            }

            toolPager.setLayoutParams(layoutParams);
            toolPager.requestLayout();

            if (toolIndex > 0) {
                // align the pager with the selected tool button
                View toolView = null;
                for (Object item : toolLayouts) {
                    if (!(item instanceof RelativeLayout)) {
                        continue;
                    }

                    RelativeLayout layout = (RelativeLayout) item;
                    if (Integer.parseInt(String.valueOf(layout.getTag())) == toolIndex) {
                        toolView = layout;
                        break;
                    }
                }

                if (toolView != null) {
                    int[] pos = new int[2];
                    toolView.getLocationOnScreen(pos);
                    // The pager's top is set to the button's top minus 80dp plus half its height;
                    // a button at 600 px, 150 px high at density 3, gives 600 − 240 + 75 = 435.
                    toolPager.setTranslationY(pos[1] - BitmapUtils.dpToPx(55) - BitmapUtils.dpToPx(25) + toolView.getMeasuredHeight() / 2);
                }
                return;
            }

            toolPager.setTranslationY(0.0f);
        }
    }

    /**
     * index is a position in toolLayouts, which matches the pager page.
     */
    private void selectToolLayout(int index)
    {
        int pos = 0;
        for (Object item : toolLayouts) {
            if (index == pos && item instanceof RelativeLayout) {
                ((RelativeLayout) item).setSelected(true);
            }
            pos++;
        }
    }

    public void onCanvasStateSaved(Map canvasState)
    {
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * An empty face only updates the icon and closes the panels. Otherwise the part and face go
     * into the intent, the region moves, and editBitmap is dropped so the canvas is decoded again
     * from imagePath; unsaved canvas edits must be saved before this call.
     */
    private void applyFaceAndPart(String face, String part)
    {
        setPartIcon(part);

        this.face = face;
        this.part = part;

        if (face.length() > 0) {
            getIntent().putExtra("SELECTED_FACE", this.face);
            getIntent().putExtra("SELECTED_PART", this.part);

            fullSkinMode = part.contentEquals("SKIN_FULL");

            updateCanvasTransform(part, face, secondLayerEdit, fullSkinMode);

            editBitmap = null;

            refreshCanvas(true);
            // Runs after refreshCanvas, whose new scale sizes the first-layer picture.
            refreshSecondLayer();
        }

        resetPanels();
    }

    private DrawingView.ColorPickListener colorPickListener = new DrawingView.ColorPickListener()
    {
        @Override
        public void onColorPicked(int color, int alpha)
        {
            DebugLog.logWarning(DebugLog.callerTag(), "Picked color " + color + ", alpha " + alpha);

            // The picked color is kept only while the tool page reports page 2.
            if (findToolFragment().getPage() == 2) {
                lastTool = color;
            }

            findToolFragment().onDropperColor(color);
        }
    };

    /**
     * Sets secondLayerEdit from the layer and updates the layer button and second-layer toggle.
     * Returning to the first layer hides the first-layer picture and turns it off. The tool page's
     * color picker is set up again for the layer.
     */
    private void updateOuterState(EditLayer layer)
    {
        if (secondLayerView == null) {
            secondLayerView = (ImageView) findViewById(ResourceIds.iv_editor_2nd_layer_edit);
        }

        ImageButton toggleButton = (ImageButton) findViewById(ResourceIds.iv_editor_skin_layer_control);

        secondLayerEdit = layer.ordinal() > 0;

        if (secondLayerEdit) {
            toggleButton.setImageResource(DrawableResources.ic_layer_second);
            secondLayerToggle.setVisibility(View.VISIBLE);
            setSecondLayerVisible(secondLayerToggle.isSelected());
        } else {
            secondLayerToggle.setVisibility(View.GONE);
            secondLayerView.setVisibility(View.INVISIBLE);
            secondLayerShown = false;
            toggleButton.setSelected(false);
            toggleButton.setImageResource(DrawableResources.ic_layer_first);
        }

        ToolPageFragment fragment = findToolFragment();
        if (fragment != null) {
            fragment.initColorPicker();
        }
    }

    /**
     * In part mode it cuts the first-layer region from editBitmap, scales it to the canvas's
     * screen size and flips it for BOTTOM faces. In full mode it composes the first layer from the
     * file. In any other case the picture is cleared.
     */
    private void refreshSecondLayer()
    {
        secondLayerRegion = getPartBounds(part, face, false);

        if (secondLayerEdit && secondLayerRegion != null && editBitmap != null && secondLayerShown) {
            DebugLog.logWarning(DebugLog.callerTag(),
                "SecondLayerEdit " + secondLayerRegion[0] + ", " + secondLayerRegion[1] + ", " +
                    secondLayerRegion[2] + ", " + secondLayerRegion[3] + " : " +
                    (canvasWidth * canvasScale) + ", " + (canvasHeight * canvasScale) + " :: " +
                    (editBitmap == null ?
                        "null" : (editBitmap.getWidth() + ", " + editBitmap.getHeight())));

            int x = secondLayerRegion[0];
            int y = secondLayerRegion[1];
            int w = secondLayerRegion[2];
            int h = secondLayerRegion[3];

            try {
                Bitmap cropBitmap = Bitmap.createBitmap(editBitmap, x, y, w, h);
                Bitmap adjustedBitmap = Bitmap.createScaledBitmap(cropBitmap, canvasWidth * canvasScale, canvasHeight * canvasScale, false);

                if (face.contains("BOTTOM")) {
                    adjustedBitmap = BitmapUtils.flipBitmap(adjustedBitmap, BitmapUtils.FlipDirection.VERTICAL);
                }

                secondLayerView.setVisibility(View.VISIBLE);
                secondLayerView.setImageBitmap(adjustedBitmap);
                secondLayerView.requestLayout();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        } else if (fullSkinMode && secondLayerEdit && secondLayerShown) {
            // show full skin first layer beneath the second layer
            Bitmap bitmap = composeFullView(BitmapFactory.decodeFile(imagePath), face, imageType, false);
            if (bitmap == null) {
                return;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * canvasScale, bitmap.getHeight() * canvasScale, false);

            secondLayerView.setVisibility(View.VISIBLE);
            secondLayerView.setImageBitmap(bitmap);
            secondLayerView.requestLayout();
        } else {
            secondLayerView.setImageBitmap(null);
            DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit Refresh Failed " + secondLayerEdit + " , " + secondLayerRegion + " , " +
                editBitmap + ", " + secondLayerShown);
        }
    }

    /**
     * Does nothing on the first layer. Otherwise it records the choice and redraws the picture for
     * the current part and face.
     */
    private void setSecondLayerVisible(boolean visible)
    {
        if (outerState == EditLayer.DEFAULT) {
            return;
        }

        if (visible) {
            secondLayerView.setVisibility(View.VISIBLE);
            secondLayerShown = true;
        } else {
            secondLayerView.setVisibility(View.INVISIBLE);
            secondLayerShown = false;
        }

        secondLayerRegion = getPartBounds(part, face, false);
        refreshSecondLayer();
    }

    /**
     * Sizes the panel on first use like toggleToolPanel, then hands value to the color picker only
     * while the panel is not GONE.
     */
    public void updateExtensionTool(int value)
    {
        if (toolPanel == null) {
            toolPanel = (FrameLayout) findViewById(ResourceIds.fl_extension);

            if (toolHeight == 0) {
                computeToolSize();
            }

            int width = Application.isLandscape(appContext) ? toolWidth : RelativeLayout.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, toolHeight);

            if (Application.isLandscape(appContext)) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(BitmapUtils.dpToPx(50), 0, 0, 0);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            toolPanel.setLayoutParams(layoutParams);
        }

        if (toolPanel.getVisibility() != View.GONE) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("EXTENSION_TOOL");
            if (fragment != null && fragment instanceof ColorPickerFragment) {
                ((ColorPickerFragment) fragment).setPreviousPage(value);
            }
        }
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public String getImageTitle()
    {
        return imageTitle;
    }

    public String getImageType()
    {
        return imageType;
    }

    /**
     * Needs drawingView to exist, unlike getDrawingColorValue, which returns 0 without it.
     */
    public int getDrawingColor()
    {
        return drawingView.getColor();
    }

    public boolean isSecondLayerEdit()
    {
        return secondLayerEdit;
    }

    /**
     * True between the end of the panel's show slide and the end of its hide slide.
     */
    public boolean isTranslating()
    {
        return translating;
    }
}
