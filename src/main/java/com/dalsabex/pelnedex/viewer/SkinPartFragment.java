/*
 * Displays one skin part (head, body, an arm or a leg) as six face tiles cut from a skin image,
 * each scaled to fit the fragment, and lets the user pick a face to edit. onViewCreated reads the
 * image path, skin model and key from whichever host activity it is in, then waits for the first
 * layout pass with a positive width before loadImage chooses a bitmap (wardrobe database, file or
 * bundled default), crops it with BitmapUtils.cropAllParts and scales every tile through
 * computeScale. Hosts can push new face pixels through updateFaceBitmap, or re-render at another
 * size through refreshLayout, which changes the width, height and expandedLayout fields that
 * computeScale reads. Tapping a face either hands its texture rectangle to an EditorActivity host
 * or launches the editor; the editor's result comes back over the main-thread bus and triggers a
 * reload.
 */
package com.dalsabex.pelnedex.viewer;

import app.editor.EditorLauncher;

import app.util.BitmapUtils;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.MainThreadBus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import skin.wardrobe.WardrobeDatabase;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Fragment shown as one pager page, so several instances can exist at once, each with its own
 * part, layer and measured size.
 */
public class SkinPartFragment extends Fragment {

    /**
     * Maps the face names TOP, RIGHT, FRONT, LEFT, BACK and BOTTOM to their image views; it is a
     * HashMap, so face iteration order is unspecified, and every loop over it must not depend on
     * order.
     */
    private HashMap faceViews;

    /**
     * Size in pixels that computeScale fits the tiles into; stays 0 until the first layout pass or
     * refreshLayout supplies it.
     */
    private int width;
    private int height;

    /**
     * Size recorded before the first expanded refresh so the normal layout can be restored later;
     * 0 means nothing has been recorded yet.
     */
    private int savedWidth;
    private int savedHeight;

    /**
     * True while refreshLayout has switched to the expanded size; it changes tablet margins and
     * scaling in computeScale and hides the landscape spacers in setFaceBitmaps.
     */
    private boolean expandedLayout;
    private Context context;

    private String partName;
    private String imageTitle;
    private String imagePath;
    private String skinType;
    private String imageKey;
    /**
     * Face name to highlight, compared with the face keys; it may carry a "_2ND" suffix when it
     * comes from the arguments, and setSelectedPart stores it without one.
     */
    private String selectedFace;
    /**
     * Read from the EditorActivity intent only; when true and a path exists, loadImage decodes the
     * file at imagePath instead of consulting the wardrobe database.
     */
    private boolean editPrevious;
    /**
     * 0 for the base skin layer and 1 for the second layer; any nonzero value makes cropAllParts
     * read the second layer, while only exactly 1 adds the "_2ND" suffix to keys.
     */
    private int layer;

    /**
     * Screen diagonal, filled only on tablets in onActivityCreated; it is read only behind tablet
     * checks, so its default 0 on phones never matters.
     */
    private double tabletInches;

    /**
     * Counts layout passes plus refreshLayout calls; loadImage treats 0 as not measured yet and
     * does nothing.
     */
    int layoutCallCount;

    /**
     * Bus subscriber that forwards each ActivityResultEvent into onActivityResult, so editor
     * results posted by the host reach this fragment; it only receives events while registered
     * between onStart and onStop.
     */
    private Object activityResultListener = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent result) {
            int requestCode = result.getRequestCode();
            int resultCode = result.getResultCode();
            Intent data = result.getData();
            SkinPartFragment.this.onActivityResult(requestCode,resultCode,data);
        }
    };

    /**
     * Runs after onViewCreated, so context has already been set when isTablet reads it here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Application.isTablet(context)) {
            tabletInches = Application.getScreenDiagonalInches(getActivity());
            DebugLog.logWarning(DebugLog.callerTag(), "Tablet Inches " + tabletInches);
        }
    }

    /**
     * Reloads the tiles after an edit, but only for the edit request code, only when ViewerFlags
     * reports the skin changed, and only once a size is known, because computeScale divides the
     * measured area into cells.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.callerTag(), "111111 Activity Result" + data + ", " + requestCode);
        if (requestCode == ViewerConstants.INTENT_EDIT_SKIN) {
            DebugLog.logWarning(DebugLog.callerTag(), "111 Activity Result" + data + ", " + requestCode);
            if (ViewerFlags.skinUpdated) {
                // A zero width or height would give zero or negative cells and an unusable scale,
                // so the reload is skipped until the first layout has run.
                if (width != 0 && height != 0) {
                    loadImage();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragment_skin_part, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registering here and unregistering in onStop keeps the bus from holding the listener while
     * the fragment is not visible; the two calls must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainThreadBus.getInstance().register(activityResultListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(activityResultListener);
    }

    /**
     * Reads the page setup from the arguments and the skin source from the host activity; this
     * must finish before initViews, because the layout listener it installs calls loadImage, which
     * uses all of these fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts from the pager position, so page 0 is the base layer and page 1 the second layer.
        layer = FragmentPagerItem.getPosition(getArguments());
        partName = getArguments().getString("select_part");
        imageTitle = getArguments().getString("fragment_image_title");
        selectedFace = getArguments().getString("fragment_image_face");

        // A selected face such as "FRONT_2ND" forces the second layer regardless of the page
        // position.
        if (selectedFace != null && selectedFace.length() > 0) {
            if (selectedFace.contains("_2ND")) {
                layer = 1;
            }
        }

        // Each host type exposes path, model and key differently; with any other host these stay
        // null and loadImage falls back to the title or to a default skin.
        if (getActivity() instanceof ViewerActivity) {
            imagePath = ((ViewerActivity)getActivity()).imagePath;
            skinType = ((ViewerActivity)getActivity()).skinType;
            imageKey = ((ViewerActivity)getActivity()).title;
        } else if (getActivity() instanceof EditorActivity) {
            imagePath = ((EditorActivity)getActivity()).getImagePath();
            skinType = ((EditorActivity)getActivity()).getImageType();
            imageKey = ((EditorActivity)getActivity()).getImageTitle();
        } else if (getActivity() instanceof ViewerEditActivity) {
            // ViewerEditActivity writes the edit image when asked, so this call also produces the
            // file the path points to.
            imagePath = ((ViewerEditActivity)getActivity()).prepareEditImage();
            skinType = ((ViewerEditActivity)getActivity()).getSkinModel();
            imageKey = ((ViewerEditActivity)getActivity()).getSkinTitle();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Page Created.." + layer + ", " + partName + ", " + imageTitle+", "+imageKey);
        DebugLog.logWarning(DebugLog.callerTag(), "Page Created.." + imagePath + ", " + skinType+", "+imageKey + ", " + getActivity());

        // Set before initViews, which reads it for the tablet checks.
        context = getContext();

        initViews();

        // Only the viewer host gets a toolbar title; unknown part names show as their raw value.
        if (getActivity() instanceof ViewerActivity) {
            ((ViewerActivity)getActivity()).setToolbarTitle(getPartTitle(partName));
        }
    }

    /**
     * Collects the six face views, applies the tablet editor background, and defers image loading
     * until the view has a measured size.
     */
    private void initViews() {

        faceViews = new HashMap();
        SimpleDraweeView partTopView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_top));
        SimpleDraweeView partRightView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_right));
        SimpleDraweeView partFrontView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_front));
        SimpleDraweeView partLeftView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_left));
        SimpleDraweeView partBackView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_back));
        SimpleDraweeView partBottomView = ((SimpleDraweeView) getView().findViewById(ResourceIds.part_face_bottom));

        faceViews.put("TOP", partTopView);
        faceViews.put("RIGHT", partRightView);
        faceViews.put("FRONT", partFrontView);
        faceViews.put("LEFT", partLeftView);
        faceViews.put("BACK", partBackView);
        faceViews.put("BOTTOM", partBottomView);

        // editPrevious is read from the intent only in the editor host; in other hosts it stays
        // false.
        if (getActivity() instanceof EditorActivity) {
            editPrevious = getActivity().getIntent().getBooleanExtra("EDIT_PREVIOUS", false);

            if (Application.isTablet(context)) {
                int backgroundColor = ContextCompat.getColor(context, ColorResources.editor_tablet_background);
                getView().findViewById(ResourceIds.part_container).setBackgroundColor(backgroundColor);
                getView().setBackgroundColor(backgroundColor);
            }
        }

        // Width and height are 0 before layout, so loading waits for a global layout pass that
        // reports a positive width.
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Counting every pass, even those with zero width, makes layoutCallCount
                    // nonzero by the time loadImage runs, which its guard requires.
                    layoutCallCount++;
                    width = getView().getWidth();
                    height = getView().getHeight();
                    // Passes with zero width keep the listener installed, so it fires again on the
                    // next layout.
                    if (width > 0) {
                        DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(width) + " Height: " + String.valueOf(height));
                        DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(layoutCallCount));
                        // Removed before loading so the image is loaded only once, even though
                        // setting bitmaps can trigger further layout passes.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        loadImage();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the pixels per skin texel for every tile of this part: the area minus fixed margins
     * is split into a 4 by 3 grid, the smaller cell side is divided by the head span of 8, and
     * other parts are enlarged by how much smaller they are than the head. For example with width
     * 1080, height 1600 and margins of 240 and 360 px, the cells are 210 and 413, so the head
     * scale is 210 / 8 = 26.
     */
    private float computeScale() {
        // Always uses the head span (8), so the base scale is the same for every part before the
        // part ratio is applied.
        int partSpan = getPartSpan("SKIN_HEAD");
        // The margins are given in dp, so the pixel amount depends on the screen density.
        int marginWidth = BitmapUtils.dpToPx(80);
        int marginHeight = BitmapUtils.dpToPx(120);
        int divideWidth = width - marginWidth;
        int divideHeight = height - marginHeight;
        int divWidth = divideWidth / 4;
        int divHeight = divideHeight / 3;
        // Only small landscape tablets in the editor, with the expanded layout, use a smaller 78
        // dp vertical margin, which gives taller cells; a diagonal of exactly 8 inches takes
        // neither this path nor the 0.7 reduction below.
        if (Application.isTablet(context)) {
            if (getActivity() instanceof EditorActivity) {
                if (Application.isLandscape(context)) {
                    if (tabletInches < 8) {
                        if (expandedLayout) {
                            marginHeight = BitmapUtils.dpToPx(78);
                            divideHeight = height - marginHeight;
                            divHeight = divideHeight / 3;
                        }
                    }
                }
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "DEBUG..... part.. division  " + divWidth + ", " + divHeight + ", " + width + ", " + height);

        // scale keeps the truncated whole number from the division below, so for the example above
        // it is 26, not 26.25.
        float scale = 0;
        // integer division by the head span
        if (divWidth > divHeight) {
            scale = divHeight / partSpan;
        } else {
            scale = divWidth / partSpan;
        }
        // For non-head parts, the ratio compares the part's size to the head in the direction that
        // limits the grid; scaledSize only decides whether to switch to the other direction and is
        // not used afterwards.
        if (!partName.contentEquals("SKIN_HEAD")) {
            int currentPartHeightPx = getPartHeight(partName);
            int currentPartWidthPx = getPartWidth(partName);

            int uniformPartHeightPx = getPartHeight("SKIN_HEAD");
            int uniformPartWidthPx = getPartWidth("SKIN_HEAD");

            float partRatio;
            float scaledSize;
            if (divWidth > divHeight) {
                // more room per cell horizontally than vertically
                partRatio = (float)currentPartWidthPx/(float)uniformPartWidthPx;
                scaledSize = (int)((scale/partRatio) * getPartHeight(partName));
                // If the part scaled along its height would exceed the whole grid width (4 cells),
                // the ratio switches to heights so the tile stays inside.
                if (scaledSize > (divWidth * 4)) {
                    partRatio = (float)currentPartHeightPx/(float)uniformPartHeightPx;
                    scaledSize = (int)((scale/partRatio) * getPartWidth(partName));

                    DebugLog.logWarning(DebugLog.callerTag(),"DEBUG..... part.. changed.00..  "+partRatio + ", "+scaledSize+", "+width + ", "+height);
                }
            } else {
                // more room per cell vertically than horizontally
                partRatio = (float)currentPartHeightPx/(float)uniformPartHeightPx;
                scaledSize = (int)((scale/partRatio) * getPartWidth(partName));
                // Example in the narrow-cell case with scale 26: the body ratio is 24 / 32 = 0.75,
                // scaledSize = (int)(34.67 * 20) = 693, which is below 3 * 413 = 1239, so the
                // height ratio stays; a STEVE arm gives 16 / 32 = 0.5 and scale 52.
                if (scaledSize > (divHeight * 3)) {
                    partRatio = (float)currentPartWidthPx/(float)uniformPartWidthPx;
                    scaledSize = (int)((scale/partRatio) * getPartHeight(partName));

                    DebugLog.logWarning(DebugLog.callerTag(),"DEBUG..... part.. changed.11..  "+partRatio + ", "+scaledSize+", "+width + ", "+height);
                }
            }
            DebugLog.logWarning(DebugLog.callerTag(),"DEBUG..... part.. ]]]]] "+partRatio + ", "+scaledSize+", "+width + ", "+height);
            // Dividing by a ratio below 1 enlarges the smaller parts so they fill about as much
            // room as the head; the body in the example ends at 26 / 0.75 = 34.67.
            scale = scale / partRatio;
            DebugLog.logWarning(DebugLog.callerTag(),"DEBUG..... part.. "+currentPartHeightPx + ", " + currentPartWidthPx+", "+uniformPartHeightPx + ", "+uniformPartWidthPx + " :: "+ (width/5) +", "+(height/4));
        }

        // On editor tablets larger than 8 inches in landscape, the normal layout shrinks tiles to
        // 70 percent, presumably to leave room for the rest of the editor screen; the expanded
        // layout keeps full size.
        if (Application.isTablet(context)) {
            if (getActivity() instanceof EditorActivity) {
                if (Application.isLandscape(context)) {
                    try {
                        if (tabletInches > 8) {
                            if (!expandedLayout) {
                                scale = scale * 0.7f;
                            }
                        }
                        DebugLog.logWarning(DebugLog.callerTag(), "DEBUG..... spp padding.. " + tabletInches);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "DEBUG..... spp :: " + scale);
        return scale;
    }

    /**
     * Turns a part name into its localized label for the toolbar; any unknown name is returned
     * unchanged.
     */
    private String getPartTitle(String partName) {
        switch (partName) {
            case "SKIN_HEAD":
                return getString(StringResources.part_head);
            case "SKIN_BODY":
                return getString(StringResources.part_body);
            case "SKIN_ARM_L":
                return getString(StringResources.part_arm_left);
            case "SKIN_ARM_R":
                return getString(StringResources.part_arm_right);
            case "SKIN_LEG_L":
                return getString(StringResources.part_leg_left);
            case "SKIN_LEG_R":
                return getString(StringResources.part_leg_right);
            default:
                return partName;
        }
    }

    /**
     * Reference width of each part used in computeScale's ratios; the head is 24 and every other
     * known part 20, with unknown names treated like the head.
     */
    private int getPartWidth(String partName) {
        switch (partName) {
            case "SKIN_HEAD":
                return 24; // Head 24
            case "SKIN_BODY":
                return 20; // Body 20
            case "SKIN_ARM_L":
                return 20; // Arms 20
            case "SKIN_ARM_R":
                return 20; // Arms 20
            case "SKIN_LEG_L":
                return 20; // Legs 20
            case "SKIN_LEG_R":
                return 20; // Legs 20
            default:
                return 24;
        }
    }
    /**
     * Reference height of each part; arms and legs depend on skinType, so skinType must be
     * non-null before this is called for them, and anything other than "STEVE" gets the shorter
     * 14.
     */
    private int getPartHeight(String partName) {
        switch (partName) {
            case "SKIN_HEAD":
                return 32; // Head 32
            case "SKIN_BODY":
                return 24; // Body 24
            case "SKIN_ARM_L":
                if (skinType.contentEquals("STEVE")) {
                    return 16; // Arms 16
                } else {
                    return 14; // Arms 14
                }
            case "SKIN_ARM_R":
                if (skinType.contentEquals("STEVE")) {
                    return 16; // Arms 16
                } else {
                    return 14; // Arms 14
                }
            case "SKIN_LEG_L":
                if (skinType.contentEquals("STEVE")) {
                    return 16; // Legs 16
                } else {
                    return 14; // Legs 14
                }
            case "SKIN_LEG_R":
                if (skinType.contentEquals("STEVE")) {
                    return 16; // Legs 16
                } else {
                    return 14; // Legs 14
                }
            default:
                return 32;
        }
    }

    /**
     * Looks up the part's index first and then its span: head and body map to 8 and every other or
     * unknown name to 4; computeScale only asks for the head, so it always gets 8.
     */
    private int getPartSpan(String partName) {
        int imageWidthSpan = -1;
        switch (partName) {
            case "SKIN_HEAD":
                imageWidthSpan = 0;
                break;
            case "SKIN_BODY":
                imageWidthSpan = 1;
                break;
            case "SKIN_ARM_L":
                imageWidthSpan = 2;
                break;
            case "SKIN_ARM_R":
                imageWidthSpan = 3;
                break;
            case "SKIN_LEG_L":
                imageWidthSpan = 4;
                break;
            case "SKIN_LEG_R":
                imageWidthSpan = 5;
                break;
            default:
        }
        switch (imageWidthSpan) {
            case 0:
                return 8;
            case 1:
                return 8;
            case 2:
                return 4;
            case 3:
                return 4;
            case 4:
                return 4;
            case 5:
                return 4;
            default:
                return 4;
        }
    }

    /**
     * Picks a source bitmap, crops it into the six faces of this part and layer, and shows each
     * one scaled by computeScale, wiring a click handler and highlight onto each face's parent
     * layout.
     */
    private void loadImage() {
        if (layoutCallCount == 0) {// layout has not been measured yet
            return;
        }
        Bitmap bitmap = null;
        DebugLog.logWarning(DebugLog.callerTag(), "Image Path : " + imagePath + ", type " + skinType + ", Title "+imageTitle);
        // The wardrobe and default paths are used unless editPrevious is set and a path exists;
        // that combination decodes the file directly instead.
        if (!editPrevious || imagePath == null) {
            // With a path and a non-empty title, the raw pixel bytes under "SKIN" for that title
            // are decoded; if nothing is found, bitmap stays null and the file fallback below
            // takes over.
            if (imagePath != null) {
                if (imageTitle != null && imageTitle.length() > 0) {
                    Map data = WardrobeDatabase.getInstance().getWardrobeItem(imageTitle);
                    if (data != null) {
                        bitmap = BitmapUtils.decodeRawPixels((byte[]) data.get("SKIN"));
                        DebugLog.logWarning(DebugLog.callerTag(), "Image from title..");
                    }
                }
            } else if (imageTitle == null || imageTitle.length() == 0) {
                // With no path and no title, the bundled default skin for the model is shown, and
                // any model other than "STEVE" gets the Alex default.
                if (skinType.equals("STEVE")) {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableResources.default_skin_steve);
                } else {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableResources.default_skin_alex);
                }
            } else if (imageKey != null) {
                // With no path but a title, the wardrobe entry is looked up by imageKey; missing
                // or empty pixel data falls back to the default skin, and a null imageKey leaves
                // bitmap null.
                Map data = WardrobeDatabase.getInstance().getWardrobeItem(imageKey);
                byte[] bmpData = data != null ? (byte[]) data.get("SKIN") : null;
                if (bmpData != null && bmpData.length > 0) {
                    bitmap = BitmapUtils.decodeRawPixels(bmpData);
                } else {
                    if (skinType.equals("STEVE")) {
                        bitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableResources.default_skin_steve);
                    } else {
                        bitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableResources.default_skin_alex);
                    }
                }
            }
        } else {
            // Edit Previous
            DebugLog.logWarning(DebugLog.callerTag(), "Edit previous " + imagePath);
            // The resolved path is stored back into imagePath, so later clicks pass the resolved
            // form to the editor.
            imagePath = BitmapUtils.resolveUrl(imagePath);
            bitmap = BitmapFactory.decodeFile(imagePath);
        }

        // Last resort for any branch that produced nothing: decode the file at the resolved path;
        // with no path, no tiles are shown.
        if (bitmap == null) {
            if (imagePath != null) {
                bitmap = BitmapFactory.decodeFile(BitmapUtils.resolveUrl(imagePath));
            }
        }

        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            DebugLog.logWarning(DebugLog.callerTag(), "Image Size : " + bitmapWidth + ", " + bitmapHeight + ", type : " + skinType);
            // cropAllParts returns face bitmaps keyed by the same face names as faceViews; the
            // loop expects one for every key, since a missing one fails at getWidth.
            HashMap bitmaps = BitmapUtils.cropAllParts(bitmap, skinType,partName,layer != 0);
            if (bitmaps != null) {
                for (Iterator widgetEntry = faceViews.entrySet().iterator(); widgetEntry.hasNext();) {
                    Entry widgetEntryEntry = (Entry) widgetEntry.next();
                    String key = (String) widgetEntryEntry.getKey();
                    SimpleDraweeView view = (SimpleDraweeView) widgetEntryEntry.getValue();
                    Bitmap bm = (Bitmap)bitmaps.get(key);
                    int partWidth = bm.getWidth();
                    int partHeight = bm.getHeight();

                    // computeScale depends only on the fragment size and part, so every face gets
                    // the same scale and the tiles keep their relative sizes.
                    float scale = computeScale();
                    DebugLog.logWarning(DebugLog.callerTag(), key+ "] Size : "+partWidth+", "+partHeight+", "+scale+DensityUtil.describe(getContext()));
                    int refactorWidth = (int)(scale * partWidth);
                    int refactorHeight = (int)(scale * partHeight);
                    DebugLog.logWarning(DebugLog.callerTag(), key+ "] Size : "+partWidth+", "+partHeight+", "+width + ", "+height+", , Selected Face "+selectedFace);
                    // Scaling with filtering off enlarges each texel into a solid block instead of
                    // blurring pixel art; a scale that rounds a dimension to 0 makes
                    // createScaledBitmap throw.
                    bm = Bitmap.createScaledBitmap(bm, refactorWidth, refactorHeight, false);
                    view.setImageBitmap(bm);

                    // The click listener and the face tag go on the parent LinearLayout, which
                    // partClickListener reads back as the face name.
                    ViewGroup viewGroup = (LinearLayout)view.getParent();
                    viewGroup.setOnClickListener(partClickListener);
                    viewGroup.setTag(key);
                    // On layer 1 the key gets "_2ND" before comparing with selectedFace, so a
                    // selection stored as "FRONT_2ND" highlights FRONT on the second-layer page.
                    String part = key+ (layer == 1 ? "_2ND" : "");
                    if (selectedFace != null && selectedFace.length() > 0) {
                        if (selectedFace.equals(part)) {
                            for (int c = 0; c < viewGroup.getChildCount(); c++) {
                                View child = viewGroup.getChildAt(c);
                                if (child instanceof SimpleDraweeView) {
                                    child.setPressed(true);
                                    child.setSelected(true);
                                } else if (child instanceof TextView) {
                                    TextView labelView = (TextView)child;
                                    labelView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.part_label_selected));
                                    labelView.setTypeface(null, Typeface.BOLD);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats loadImage's crop-scale-and-wire steps for a bitmap supplied by the caller, and first
     * shows or hides the six landscape spacers according to expandedLayout; in portrait the
     * spacers are left as they are.
     */
    private void setFaceBitmaps(Bitmap bitmap) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            DebugLog.logWarning(DebugLog.callerTag(), "Image Size : " + bitmapWidth + ", " + bitmapHeight + ", type : " + skinType);
            HashMap bitmaps = BitmapUtils.cropAllParts(bitmap, skinType,partName,layer != 0);
            // Spacers are hidden in the expanded layout so tiles use all the room that
            // refreshLayout measured.
            if (Application.isLandscape(context)) {
                if (expandedLayout) {
                    getView().findViewById(ResourceIds.part_spacer_top).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.part_spacer_right).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.part_spacer_front).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.part_spacer_left).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.part_spacer_back).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.part_spacer_bottom).setVisibility(View.GONE);
                } else {
                    getView().findViewById(ResourceIds.part_spacer_top).setVisibility(View.VISIBLE);
                    getView().findViewById(ResourceIds.part_spacer_right).setVisibility(View.VISIBLE);
                    getView().findViewById(ResourceIds.part_spacer_front).setVisibility(View.VISIBLE);
                    getView().findViewById(ResourceIds.part_spacer_left).setVisibility(View.VISIBLE);
                    getView().findViewById(ResourceIds.part_spacer_back).setVisibility(View.VISIBLE);
                    getView().findViewById(ResourceIds.part_spacer_bottom).setVisibility(View.VISIBLE);
                }
            }
            if (bitmaps != null) {
                for (Iterator widgetEntry = faceViews.entrySet().iterator(); widgetEntry.hasNext();) {
                    Entry widgetEntryEntry = (Entry) widgetEntry.next();
                    String key = (String) widgetEntryEntry.getKey();
                    SimpleDraweeView view = (SimpleDraweeView) widgetEntryEntry.getValue();
                    Bitmap bm = (Bitmap)bitmaps.get(key);
                    int partWidth = bm.getWidth();
                    int partHeight = bm.getHeight();

                    float scale = computeScale();
                    DebugLog.logWarning(DebugLog.callerTag(), key+ "] Size : "+partWidth+", "+partHeight+", "+scale+DensityUtil.describe(getContext()));
                    int refactorWidth = (int)(scale * partWidth);
                    int refactorHeight = (int)(scale * partHeight);
                    DebugLog.logWarning(DebugLog.callerTag(), key+ "] Size : "+partWidth+", "+partHeight+", "+width + ", "+height+", , Selected Face "+selectedFace);
                    bm = Bitmap.createScaledBitmap(bm, refactorWidth, refactorHeight, false);
                    view.setImageBitmap(bm);

                    ViewGroup viewGroup = (LinearLayout)view.getParent();
                    viewGroup.setOnClickListener(partClickListener);
                    viewGroup.setTag(key);
                    String part = key+ (layer == 1 ? "_2ND" : "");
                    if (selectedFace != null && selectedFace.length() > 0) {
                        if (selectedFace.equals(part)) {
                            for (int c = 0; c < viewGroup.getChildCount(); c++) {
                                View child = viewGroup.getChildAt(c);
                                if (child instanceof SimpleDraweeView) {
                                    child.setPressed(true);
                                    child.setSelected(true);
                                } else if (child instanceof TextView) {
                                    TextView labelView = (TextView)child;
                                    labelView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.part_label_selected));
                                    labelView.setTypeface(null, Typeface.BOLD);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the image of one face with new pixels and highlights that face; partKey must use
     * the same form as this page, for example "FRONT_2ND" on layer 1 and "FRONT" on layer 0, or
     * nothing is drawn.
     */
    public void updateFaceBitmap(String partKey, Bitmap bmp) {
        // Highlighting happens even when no face matches, because setSelectedPart strips the layer
        // suffix before comparing.
        setSelectedPart(partKey);
        try {
            for (Iterator widgetEntry = faceViews.entrySet().iterator(); widgetEntry.hasNext();) {
                Entry widgetEntryEntry = (Entry) widgetEntry.next();
                String key = (String) widgetEntryEntry.getKey();
                // The key is reassigned only for comparison; the view comes from the same map
                // entry.
                if (layer == 1) {
                    key = key + "_2ND";
                }
                if (!key.equals(partKey)) continue;
                SimpleDraweeView view = (SimpleDraweeView) widgetEntryEntry.getValue();
                int partWidth = bmp.getWidth();
                int partHeight = bmp.getHeight();
                float scale = computeScale();
                int refactorHeight = (int)(scale * partHeight);
                int refactorWidth = (int)(scale * partWidth);
                DebugLog.logWarning(DebugLog.callerTag(), key+"] Size : "+refactorWidth + ", "+refactorHeight+", ");
                view.setImageBitmap(Bitmap.createScaledBitmap(bmp, refactorWidth, refactorHeight, false));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between the expanded size (current view size) and the remembered normal size, then
     * re-renders with the given bitmap. Example: measured at 1000 by 800, expanding into a 1400 by
     * 900 view saves 1000 by 800 and uses 1400 by 900; collapsing returns to 1000 by 800.
     */
    public void refreshLayout(boolean saveLayout, Bitmap bitmap) {
        DebugLog.logDebug(DebugLog.callerTag(), "Refresh Fragment Width: " + String.valueOf(width) + " Height: " + String.valueOf(height)+" :: "+getView().getWidth()+", "+getView().getHeight()+" :: "
                + saveLayout+" ("+savedWidth+", "+savedHeight+") ");

        if (saveLayout) {
            // Only the first expansion saves the size, so repeated expansions do not overwrite the
            // normal size with an expanded one.
            if (savedWidth == 0) {
                savedWidth = width;
            }
            if (savedHeight == 0) {
                savedHeight = height;
            }
            width = getView().getWidth();
            height = getView().getHeight();
            expandedLayout = true;
        } else {
            // Before any expansion the saved sizes are 0, so collapsing keeps whatever size is
            // current.
            if (savedWidth != 0) {
                width = savedWidth;
            }
            if (savedHeight != 0) {
                height = savedHeight;
            }
            expandedLayout = false;
        }

        // Incrementing here also lets a later loadImage run even if the layout listener never
        // fired.
        layoutCallCount++;
        if (width > 0) {
            setFaceBitmaps(bitmap);
        }
    }

    /**
     * Highlights the face named by partKey; a null key changes nothing, and all highlights are
     * cleared before the match is applied, so at most one face stays highlighted.
     */
    public void setSelectedPart(String partKey) {
        if (partKey != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Set selected part button : " + partKey);
            // The layer suffix is dropped because faceViews keys are plain face names; "TOP_2ND"
            // becomes "TOP".
            selectedFace = partKey.replace("_2ND", "");
            clearPartHighlights();
            DebugLog.logWarning(DebugLog.callerTag(), "Set selected part button 11 : " + selectedFace);

            for (Iterator widgetEntry = faceViews.entrySet().iterator(); widgetEntry.hasNext();) {
                Entry widgetEntryEntry = (Entry) widgetEntry.next();
                String key = (String) widgetEntryEntry.getKey();
                SimpleDraweeView view = (SimpleDraweeView) widgetEntryEntry.getValue();
                ViewGroup viewGroup = (LinearLayout)view.getParent();

                if (selectedFace != null && selectedFace.length() > 0) {
                    if (selectedFace.equals(key)) {
                        for (int i = 0; i < viewGroup.getChildCount(); i++) {
                            View child = viewGroup.getChildAt(i);
                            if (child instanceof SimpleDraweeView) {
                                child.setPressed(true);
                                child.setSelected(true);
                            } else if (child instanceof TextView) {
                                TextView labelView = (TextView) child;
                                labelView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.part_label_selected));
                                labelView.setTypeface(null, Typeface.BOLD);
                                DebugLog.logWarning(DebugLog.callerTag(), "Set selected part button : 223 " + selectedFace);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets every face's image to unpressed and unselected and its label to the normal color and
     * typeface; it is the counterpart of the highlight loops elsewhere.
     */
    private void clearPartHighlights() {
        for (Iterator widgetEntry = faceViews.entrySet().iterator(); widgetEntry.hasNext();) {
            Entry widgetEntryEntry = (Entry) widgetEntry.next();
            SimpleDraweeView view = (SimpleDraweeView) widgetEntryEntry.getValue();
            ViewGroup viewGroup = (LinearLayout)view.getParent();

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof SimpleDraweeView) {
                    child.setPressed(false);
                    child.setSelected(false);
                } else if (child instanceof TextView) {
                    TextView labelView = (TextView)child;
                    labelView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.part_label_normal));
                    labelView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Handles a tap on a face's parent layout: highlights it, finds the texture rectangle for
     * part, face and layer, and passes it to the editor host or opens the editor.
     */
    private View.OnClickListener partClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the LinearLayout parents are given this listener, and their tag holds the face
            // name set when the tiles were drawn.
            if (v instanceof LinearLayout) {

                clearPartHighlights();

                LinearLayout viewGroup = (LinearLayout)v;
                for (int c = 0; c < viewGroup.getChildCount(); c++) {
                    View child = viewGroup.getChildAt(c);
                    if (child instanceof SimpleDraweeView) {
                        child.setPressed(true);
                        child.setSelected(true);
                    } else if (child instanceof TextView) {
                        TextView labelView = (TextView)child;
                        labelView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.part_label_selected));
                        labelView.setTypeface(null, Typeface.BOLD);
                    }
                }

                // Rectangle keys join part and face, for example "SKIN_HEAD_FRONT", with "_2ND"
                // added on layer 1; each value is read as x, y, canvas width and canvas height in
                // that order.
                HashMap sides = BitmapUtils.getPartRects(skinType);
                String partRect = (String)viewGroup.getTag();
                String baseKey = partName+"_"+partRect;
                String rectKey = layer == 1 ? baseKey + "_2ND" : baseKey;
                DebugLog.logWarning(DebugLog.callerTag(), "Selected editPartKey "+rectKey);
                int[] sideMap = (int[])sides.get(rectKey);

                // Without a rectangle or an image path there is nothing for the editor to open, so
                // the tap only logs and keeps the highlight.
                if (sideMap == null || imagePath == null) {
                    Log.e("Error", "Cannot load texture info : "+imagePath+", Key : "+rectKey);
                } else {

                    // Falls back to the host-supplied key when no title argument was given; it is
                    // final so the intent listener below can capture it.
                    final String title;
                    if (imageTitle == null || imageTitle.length() == 0) {
                        title = imageKey;
                    } else {
                        title = imageTitle;
                    }

                    if (getActivity() != null) {
                        // Inside the editor the data goes straight to the hosting activity instead
                        // of starting a new one.
                        if (getActivity() instanceof EditorActivity) {
                            EditorActivity activity = ((EditorActivity)getActivity());
                            HashMap data = new HashMap();
                            data.put("POS_X", sideMap[0]);
                            data.put("POS_Y", sideMap[1]);
                            data.put("CANVAS_WIDTH", sideMap[2]);
                            data.put("CANVAS_HEIGHT", sideMap[3]);
                            data.put("SELECTED_FACE", partRect+(layer ==  1 ? "_2ND" : ""));
                            data.put("SELECTED_PART", partName);
                            if (layer ==  1) {
                                // Cutting the last four characters removes "_2ND", so the
                                // base-layer rectangle of the same face is sent as background info
                                // for second-layer editing.
                                String key = rectKey.substring(0, (rectKey.length() - 4));
                                int[] sideMap2 = (int[])sides.get(key);
                                data.put("EDIT_2ND_BG_INFO", sideMap2);
                            }
                            activity.onCanvasStateSaved(data);
                        } else {
                            // Launched with INTENT_EDIT_SKIN so the result, forwarded over the
                            // bus, matches the check in onActivityResult and reloads the tiles.
                            EditorLauncher.launchEditor(getActivity(), ViewerConstants.INTENT_EDIT_SKIN, new EditorLauncher.IntentListener() {
                                @Override
                                public void onIntentReady(Intent intent) {
                                    // Each edit has its picture written, as the last editor
                                    // deleted it on closing.
                                    if (getActivity() instanceof ViewerEditActivity) {
                                        imagePath = ((ViewerEditActivity)getActivity()).prepareEditImage();
                                    }
                                    intent.putExtra("IMAGE_TITLE", title);
                                    intent.putExtra("IMAGE_PATH", imagePath);
                                    intent.putExtra("SELECTED_PART", partName);
                                    intent.putExtra("SELECTED_FACE", partRect+(layer ==  1 ? "_2ND" : ""));
                                    intent.putExtra("POS_X", sideMap[0]);
                                    intent.putExtra("POS_Y", sideMap[1]);
                                    intent.putExtra("CANVAS_WIDTH", sideMap[2]);
                                    intent.putExtra("CANVAS_HEIGHT", sideMap[3]);
                                    // Exactly layer 1 counts as the second layer here, matching
                                    // the "_2ND" suffixes used for the face and rectangle keys.
                                    intent.putExtra("EDIT_2ND_LAYER", layer ==  1);
                                    intent.putExtra("IMAGE_TYPE", skinType);

                                    DebugLog.logWarning(DebugLog.callerTag(),"Open Editor : "+partRect);

                                    if (layer ==  1) {
                                        String key = rectKey.substring(0, (rectKey.length() - 4));
                                        int[] sideMap2 = (int[]) sides.get(key);
                                        intent.putExtra("EDIT_2ND_BG_INFO", sideMap2);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    };
}
