/*
 * Shows a skin as a 3D character inside a fragment. It gathers the skin from one of several
 * sources: bytes in the arguments, fields of the host activity, an intent extra, or a remote fetch
 * by id. It decodes the bitmap off the main thread and waits until the root view has a nonzero
 * width. Then it draws a backdrop bitmap and adds a SkinGLSurfaceView, driven by a SkinRenderer
 * and sized to that width and height. The host activity type decides where data comes from and
 * which host method gets the renderer, chosen by the fragment tag "VIEWER" or
 * "VIEWER_FOR_CAPTURE". Outer-layer visibility is kept in step across the outerVisible field, the
 * "OUTER_VISIBLE" argument, the surface view and the options-menu item. onCreateView must run
 * before onActivityCreated, because the loader posts to the handler it creates.
 */
package com.dalsabex.pelnedex.viewer;

import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;

import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.MainThreadBus;

import skin.wardrobe.WardrobeDatabase;

import com.squareup.otto.Subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.MenuResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is retained across activity recreation (see onCreate), so the bitmap, renderer and
 * view fields outlive a configuration change while onActivityCreated still runs again.
 */
public class ViewerActivityFragment extends Fragment {

    /**
     * Handed to characterView through setSelectedListener; the implementation below only logs the
     * index and forwards the string to the edit host.
     */
    public interface OnPartSelectedListener {
        void onPartSelected(int index, String tag);
    }

    int layoutCallCount;

    /**
     * Bound to the main looper in onCreateView; the loader thread in loadSkinImage posts
     * setupViewer through it, so it must exist before onActivityCreated runs.
     */
    public Handler uiHandler;

    private View rootView;
    /**
     * Zero until setupViewer reads the measured root view; they size both the backdrop and the
     * characterView layout params.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * "STEVE" or "ALEX" as set by fetchSkinData; resetToDefault uses it to pick the template
     * asset, and it is passed to renderer.loadParts.
     */
    private String skinModel = "STEVE";
    /**
     * Filled from argument bytes, a decoded file, the template or the wardrobe database, sometimes
     * from a background thread; onDetach drops it.
     */
    private Bitmap skinBitmap;
    private String skinPath;
    private String skinTitle;

    /**
     * Defaults to "SKIN_HEAD"; mapped to a part index in createCharacterView for the edit host.
     */
    private String selectPart;

    /**
     * Turns on part picking in the surface view; the default outer visibility is its negation.
     */
    private boolean selectionMode = false;
    private boolean outerVisible;
    private SkinGLSurfaceView characterView;
    private SkinRenderer renderer;

    private boolean fromCommunity = false;
    /**
     * When false, drawBackdrop and redrawBackdrop return at once and leave the backdrop view
     * untouched.
     */
    private boolean drawBackground = true;

    /**
     * The outer-layer toggle item, kept so refreshOptionsItem can change its title and icon later;
     * null until onCreateOptionsMenu inflates the menu.
     */
    private MenuItem optionsMenuItem;

    // communities...
    private String skinId;

    /**
     * Without this, the framework would never call onCreateOptionsMenu or onOptionsItemSelected
     * for the fragment.
     */
    public ViewerActivityFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * For ViewerDetailActivity nothing is decoded here; the bitmap must already have come from the
     * arguments, and only layout is awaited. Other hosts decode on a worker thread, then hand
     * setupViewer to the main thread.
     */
    private void loadSkinImage() {
        if(getActivity() instanceof ViewerDetailActivity) {
            // activity 의 경우 size 를 pre-load 해야 함
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setupViewer();
                    // The listener stays registered while viewWidth is still 0, because
                    // setupViewer returns early for this host without adding its own listener, so
                    // this listener retries on every layout pass.
                    if(viewWidth > 0)
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            return;
        }

        // The file is decoded only when no bitmap arrived in the arguments; a failed decode falls
        // back to resetToDefault, which copies and decodes the template instead.
        new Thread() {
            public void run() {
                if (skinBitmap == null) {
                    String realPath = BitmapUtils.resolveUrl(skinPath);
                    skinBitmap = BitmapFactory.decodeFile(realPath);
                    if (skinBitmap != null)
                        DebugLog.logWarning(DebugLog.callerTag(), "Init Fragment " + skinBitmap.getWidth() + ", " + skinBitmap.getHeight());
                    else {
                        if(skinBitmap == null || skinBitmap.getWidth() == 0 || skinBitmap.getHeight() == 0) {
                            resetToDefault();
                        }
                    }
                    // Writing the bytes back under "fragment_image" lets a later onActivityCreated
                    // on this retained instance rebuild the bitmap with decodeRawPixels instead of
                    // reading the file again.
                    byte[] bytes = BitmapUtils.bitmapToBytes(skinBitmap);
                    getArguments().putByteArray("fragment_image", bytes);
                }

                // When the skin came only as argument bytes, it is saved as PREVIEW.png in temp
                // storage so the renderer and loadSkinAvatar have a path to work with.
                if (skinPath == null) {
                    skinPath = BitmapUtils.saveBitmap(skinBitmap, "PREVIEW" + ".png", BitmapUtils.StorageFolder.Temp);
                }

                // setupViewer touches views, so it must run on the main thread; the getActivity
                // check skips it if the fragment was detached while the thread ran.
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;
                        setupViewer();
                    }
                });
            }
        }.start();
    }

    /**
     * Paints a new ww by hh ARGB bitmap and sets it on the backdrop ImageView. In selection mode
     * or on the detail host it fills the base color, adds edge stripes over the left and right 10
     * percent and colors the root view; otherwise only the shape is drawn, in the plain color,
     * over transparency. Out-of-memory and null-pointer failures are caught and printed, leaving
     * the old backdrop in place.
     */
    private void drawBackdrop(boolean selectionMode, int ww, int hh) {
        if(!drawBackground) return;

        try {
            // Paired fractions of width and height for six polygon points. With ww=1000 and
            // hh=2000 the points are (0,2000), (0,1800), (100,1600), (900,1600), (1000,1800),
            // (1000,2000): a band along the bottom with slanted upper corners.
            final float[] xDivisionSeed = {0.0f, 0.0f, 0.1f, 0.9f, 1.0f, 1.0f, };
            final float[] yDivisionSeed = {1.0f, 0.9f, 0.8f, 0.8f, 0.9f, 1.0f, };

            ImageView backdropView = (ImageView) getView().findViewById(ResourceIds.backdrop);
            Bitmap source = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            path.reset();


            if (selectionMode || getActivity() instanceof ViewerDetailActivity) {
                paint.setColor(ContextCompat.getColor(getContext(), ColorResources.backdropBase));
                canvas.drawRect(0, 0, ww, hh, paint);

                paint.setColor(ContextCompat.getColor(getContext(), ColorResources.backdropEdge));
                canvas.drawRect(0, 0, ww * 0.1f, hh, paint);


                paint.setColor(ContextCompat.getColor(getContext(), ColorResources.backdropEdge));
                canvas.drawRect(ww * 0.9f, 0, ww, hh, paint);

                // Chosen last in this branch so the polygon drawn below uses the shape color, not
                // the edge color.
                paint.setColor(ContextCompat.getColor(getContext(), ColorResources.backdropShape));

                getView().setBackgroundColor(ContextCompat.getColor(getContext(), ColorResources.backdropBase));
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), ColorResources.backdropShapePlain));
            }

            path.moveTo(xDivisionSeed[0] * ww, yDivisionSeed[0] * hh);
            // The upper bound 6 must match the length of both seed arrays.
            for (int i = 1; i < 6; i++) {
                path.lineTo(xDivisionSeed[i] * ww, yDivisionSeed[i] * hh);
            }
            // Returns to the first point so the filled path is closed.
            path.lineTo(xDivisionSeed[0] * ww, yDivisionSeed[0] * hh);

            canvas.drawPath(path, paint);
            backdropView.setImageBitmap(source);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns when there is no view yet. With a zero width, the detail host relies on the listener
     * from loadSkinImage. Other hosts add a listener that removes itself once the width is
     * positive and calls this method again. After that it draws the backdrop, builds the character
     * view and wires the renderer to the host.
     */
    private void setupViewer() {
        if(getView() == null)
            return;

        viewWidth = getView().getWidth();
        viewHeight = getView().getHeight();

        if(viewWidth <= 0) {
            if(getActivity() instanceof ViewerDetailActivity)
                return;
            getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(getView().getWidth() > 0) {
                                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                setupViewer();
                            }
                        }
                    });
            return;
        }

        DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(viewWidth) + " Height: " + String.valueOf(viewHeight));
        DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(layoutCallCount));

        drawBackdrop(selectionMode, viewWidth, viewHeight);

        // viewer 의 characterView 확인 필요
        createCharacterView();

        // The renderer's visibility listener passes the renderer to a host method chosen by the
        // fragment tag; tags other than "VIEWER_FOR_CAPTURE" and "VIEWER" get no callback.
        if(getActivity() instanceof SkinViewerActivity) {
            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag " + getTag());
            renderer.setVisibilityListener(
                    new SkinRenderer.VisibilityListener() {
                        @Override
                        public void onChanged(boolean canRead) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag onComplete " + getTag() + ", " + getActivity());
                            if (getTag().equals("VIEWER_FOR_CAPTURE"))
                                ((SkinViewerActivity) getActivity()).updatePoseThumbnails(renderer);
                            else if (getTag().equals("VIEWER"))
                                ((SkinViewerActivity) getActivity()).setPoseEditor(renderer);
                        }
                    });
        } else if (getActivity() instanceof SkinShareActivity) {
            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag " + getTag());

            renderer.setVisibilityListener(
                    new SkinRenderer.VisibilityListener() {
                        @Override
                        public void onChanged(boolean canRead) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag onComplete " + getTag() + ", " + getActivity());
                            if (getTag().equals("VIEWER_FOR_CAPTURE"))
                                ((SkinShareActivity) getActivity()).setSkinModel(renderer);
                            else if (getTag().equals("VIEWER"))
                                ((SkinShareActivity) getActivity()).applySkinModel(renderer);
                        }
                    });
        } else if (getActivity() instanceof ViewerDetailActivity) {
            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag " + getTag());

            // The detail host receives the "VIEWER" renderer at once, without waiting for the
            // visibility listener; only the capture fragment goes through the listener.
            if (getTag().equals("VIEWER"))
                ((ViewerDetailActivity) getActivity()).setPresenter(renderer);

            renderer.setVisibilityListener(
                    new SkinRenderer.VisibilityListener() {
                        @Override
                        public void onChanged(boolean canRead) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Fragment tag onComplete " + getTag() + ", " + getActivity());
                            if (getTag().equals("VIEWER_FOR_CAPTURE"))
                                ((ViewerDetailActivity) getActivity()).showPoseButtons(renderer);
                        }
                    });
        }
        else if(getActivity() instanceof ViewerActivity) {
            // On a tablet in selection mode, the part-selection panel is shown and a
            // ViewerPartFragment starting at "SKIN_HEAD" is added. The tag lookup keeps a repeated
            // setupViewer on this retained fragment from adding a second one.
            if(selectionMode && Application.isTablet(getContext())) {
                View selectPanel = getView().findViewById(ResourceIds.selectPartContainer);

                // Replaces the backdrop just drawn with one sized by redrawBackdrop to suit the
                // side panel.
                redrawBackdrop(selectionMode);
                selectPanel.setVisibility(View.VISIBLE);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft;
                String selectTag = "VIEWER_SELECT_PART";

                if(fm.findFragmentByTag(selectTag) == null) {
                    ft = fm.beginTransaction();
                    ViewerPartFragment newFragment = ViewerPartFragment.newInstance("SKIN_HEAD", skinTitle, null, false);
                    ft.replace(ResourceIds.selectPartContainer, newFragment, selectTag).commit();
                }
            }
        }
    }

    /**
     * Builds a new surface view and renderer on every call and loads the parts from the current
     * model, path and bitmap. It sizes the view to the measured viewWidth by viewHeight, adds it
     * to the character panel and hides the progress bar.
     */
    private void createCharacterView() {
        Context context = getContext();
        RelativeLayout characterPanel = (RelativeLayout) getView().findViewById(ResourceIds.characterPanel);

        // Hosts that read the model from an intent extra or host field can leave it null; "STEVE"
        // is the fallback.
        if (skinModel == null) skinModel = "STEVE";

        //viewer 로 들어온 skinPath 가 default 이름이고, 실제 저장된 것과 다를 경우, 실제 저장된 이름으로
        if (skinPath != null) {
            String actualPath = BitmapUtils.loadSkinAvatar(skinPath, skinModel);
            DebugLog.logWarning(DebugLog.callerTag(), "Make character : "  + actualPath + ", Old : " + skinPath);
            if (actualPath != null && !skinPath.equals(actualPath))
                skinPath = actualPath;
        }

        characterView = new SkinGLSurfaceView(context);
        renderer = new SkinRenderer(context);
        renderer.loadParts(skinModel, skinPath, skinBitmap);

        characterView.setRenderer(renderer);
        characterView.setOuterVisible(outerVisible);

        characterView.setSelectedListener(selectedListener);

        characterView.setPartSelectionEnable(selectionMode);

        // Sets the viewing angle (the Korean note beside this call says so).
        characterView.setPerspective(2.0f); // 바라보는 시야각

        // selectPart is always set for the edit host, because onActivityCreated gives it a
        // "SKIN_HEAD" default. Any string outside the six listed keeps index 0, the head; for
        // example "SKIN_ARM_R" gives 3.
        if(getActivity() instanceof ViewerEditActivity) {
            int selectedPartIndex = 0;  // default head
            if(selectPart.contentEquals("SKIN_HEAD")) selectedPartIndex = 0;
            else if(selectPart.contentEquals("SKIN_BODY")) selectedPartIndex = 1;
            else if(selectPart.contentEquals("SKIN_ARM_L")) selectedPartIndex = 2;
            else if(selectPart.contentEquals("SKIN_ARM_R")) selectedPartIndex = 3;
            else if(selectPart.contentEquals("SKIN_LEG_L")) selectedPartIndex = 4;
            else if(selectPart.contentEquals("SKIN_LEG_R")) selectedPartIndex = 5;
            characterView.setSelectedPart(selectedPartIndex);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Make Character : " + skinPath);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        characterView.setLayoutParams(params);
        characterPanel.addView(characterView);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(ResourceIds.progressBar);
        progressBar.setVisibility(View.GONE);

        // onCreateOptionsMenu depends on characterView, which exists only from this point, so the
        // menu is rebuilt to hide or show the toggle as needed.
        getActivity().invalidateOptionsMenu();

        // Called last, so the edit host restores its state against a renderer and view that are
        // already attached.
        if(getActivity() instanceof ViewerEditActivity) {
            ((ViewerEditActivity) getActivity()).restorePreviousEdit();
        }
    }

    /**
     * viewFrom must not be null because onActivityCreated calls equals on it. The background is
     * always drawn.
     */
    public static ViewerActivityFragment newInstance(boolean selectMode, byte[] imageBytes, String viewFrom, String selectedPart) {
        ViewerActivityFragment f = new ViewerActivityFragment();

        Bundle args = new Bundle();
        args.putBoolean("selection_mode", selectMode);
        args.putByteArray("fragment_image", imageBytes);
        args.putString("community_viewer_mode", viewFrom);

        if(selectedPart != null)
            args.putString("viewer_select_part", selectedPart);

        args.putBoolean("DRAW_BACKGROUND", true);

        f.setArguments(args);
        return f;
    }

    /**
     * Stores the same argument keys as newInstance, but the caller decides whether the backdrop is
     * drawn.
     */
    public static ViewerActivityFragment newInstanceWithBackground(boolean selectMode, byte[] imageBytes, String viewFrom, String selectedPart, boolean drawBackground) {
        ViewerActivityFragment f = new ViewerActivityFragment();

        Bundle args = new Bundle();
        args.putBoolean("selection_mode", selectMode);
        args.putByteArray("fragment_image", imageBytes);
        args.putString("community_viewer_mode", viewFrom);

        if(selectedPart != null)
            args.putString("viewer_select_part", selectedPart);

        args.putBoolean("DRAW_BACKGROUND", drawBackground);

        f.setArguments(args);
        return f;
    }

    /**
     * Landscape uses half the width and 1.15 times the height; portrait uses double the width and
     * the full height. For an 800 by 600 view that gives a 400 by 690 backdrop in landscape and a
     * 1600 by 600 one in portrait.
     */
    private void redrawBackdrop(boolean selectionMode) {
        if(!this.drawBackground) return;

        int ww = viewWidth / 2;
        int hh = (int) (viewHeight * 1.15f);

        if(!Application.isLandscape(getContext())) {
            ww = viewWidth * 2;
            hh = (int) (viewHeight * 1f);
        }

        drawBackdrop(selectionMode, ww, hh);
    }

    /**
     * Does nothing before the renderer exists. It looks up the skin in WardrobeDatabase by
     * skinTitle and reloads the parts only when the item has a "SKIN" entry. If those bytes are
     * null, the parts are reloaded with the current bitmap. ViewerFlags.skinUpdated is read by the
     * callers, not cleared here.
     */
    private void refreshSkin() {
        if(renderer != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Refresh Character : " + skinTitle + ", " + skinBitmap + ", " + skinModel + ", " + skinPath);
            final WardrobeDatabase wardrobe = WardrobeDatabase.getInstance();
            Map wardrobeItem = wardrobe.getWardrobeItem(skinTitle);

            if(wardrobeItem != null && wardrobeItem.containsKey("SKIN")) {
                byte[] skinBytes = (byte[]) wardrobeItem.get("SKIN");
                if (skinBytes != null)
                    skinBitmap = BitmapUtils.decodeRawPixels(skinBytes);

                renderer.loadParts(skinModel, skinPath, skinBitmap);
            }
        }
    }

    /**
     * Copies the bundled template into temp storage as "Template" and points skinPath at it.
     * "STEVE" gets the 4px asset and every other model the 3px one. If decoding it runs out of
     * memory, the host activity is finished.
     */
    private void resetToDefault() {
        String templateFile;
        templateFile = "Template";
        String savedPath = BitmapUtils.getStoragePath(templateFile, BitmapUtils.StorageFolder.Temp);
        if (skinModel.equals("STEVE"))
            BitmapUtils.copyAsset(getContext(), "skins/reference_4px.png", savedPath);
        else
            BitmapUtils.copyAsset(getContext(), "skins/reference_3px.png", savedPath);

        skinPath = savedPath;

        try {
            skinBitmap = BitmapFactory.decodeFile(savedPath);
        } catch (OutOfMemoryError e) {
            getActivity().finish();
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Reset....... to default ");
    }

    /**
     * Null before any skin is loaded and again after onDetach.
     */
    public Bitmap getSkinBitmap() {
        return skinBitmap;
    }

    /**
     * Does nothing until the menu exists. The title and icon follow outerVisible.
     * IllegalStateException is caught because getString throws it when the fragment is not
     * attached to a context.
     */
    public void refreshOptionsItem() {
        try {
            if(optionsMenuItem == null) {
                return;
            }

            DebugLog.logWarning(DebugLog.callerTag(), "CHECK : " + outerVisible);
            updateOuterVisible(outerVisible);

            if (outerVisible) {
                optionsMenuItem.setTitle(getString(StringResources.outerShownTitle));
                optionsMenuItem.setIcon(DrawableResources.outerShownIcon);
            } else {
                optionsMenuItem.setTitle(getString(StringResources.outerHiddenTitle));
                optionsMenuItem.setIcon(DrawableResources.outerHiddenIcon);
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the menu toggle, this does not store "OUTER_VISIBLE" in the arguments, so once a
     * value has been stored there, the next onResume brings that value back.
     */
    public void setOuterVisible(boolean outer) {
        outerVisible = outer;
        if(characterView != null)
            characterView.setOuterVisible(outer);
        refreshOptionsItem();
    }

    /**
     * Ignored until a renderer exists; it changes only the field, not the surface view or the
     * menu.
     */
    public void updateOuterVisible(boolean outer) {
        if(renderer == null) {
            return;
        }
        outerVisible = outer;
    }

    /**
     * Like setOuterVisible, but ignored before the renderer exists and it leaves the menu item as
     * it is.
     */
    public void applyOuterVisible(boolean outer) {
        if(renderer != null) {
            outerVisible = outer;
            if(characterView != null)
                characterView.setOuterVisible(outer);
        }
    }

    /**
     * Reads the arguments, so the fragment must have been made by one of the newInstance
     * factories. SkinViewerActivity, SkinShareActivity and ViewerDetailActivity take the model
     * from the "FULL_VIEW_MODEL" extra, force the outer layer on and start loading at once.
     * ViewerActivity and ViewerEditActivity take the path, model and title from the host and fall
     * through to the fetch-or-load choice at the end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        selectionMode = getArguments().getBoolean("selection_mode");
        drawBackground = getArguments().getBoolean("DRAW_BACKGROUND");
        byte[] imageBytes = getArguments().getByteArray("fragment_image");
        if (imageBytes != null)
            skinBitmap = BitmapUtils.decodeRawPixels(imageBytes);

        String skinOrCommunity = getArguments().getString("community_viewer_mode");
        fromCommunity = skinOrCommunity.equals("FROM_COMMUNITY");

        // newInstance stores this key only for a non-null part, so the default covers the missing
        // case.
        selectPart = getArguments().getString("viewer_select_part", "SKIN_HEAD");

        // default 는 activity 안에서 밖이 보이도록
        outerVisible = !selectionMode;

        if(getActivity() instanceof ViewerActivity) {
            skinPath = ((ViewerActivity) getActivity()).imagePath;
            skinModel = ((ViewerActivity) getActivity()).skinType;
            skinTitle = ((ViewerActivity) getActivity()).title;
            skinId = ((ViewerActivity) getActivity()).skinId;
        }
        else if (getActivity() instanceof SkinViewerActivity) {
            skinModel = getActivity().getIntent().getStringExtra("FULL_VIEW_MODEL");
            if (skinModel == null || skinModel.length() == 0)
                skinModel = "STEVE";
            // onResume reloads outerVisible from "OUTER_VISIBLE" when it is stored. Writing
            // true here keeps the outer layer shown after a resume. Hosts that skip this keep
            // their current value on resume until the toggle stores a value.
            getArguments().putBoolean("OUTER_VISIBLE", true);
            outerVisible = true;
            loadSkinImage();
            return;
        }
        else if (getActivity() instanceof SkinShareActivity) {
            skinModel = getActivity().getIntent().getStringExtra("FULL_VIEW_MODEL");
            if (skinModel == null || skinModel.length() == 0)
                skinModel = "STEVE";
            getArguments().putBoolean("OUTER_VISIBLE", true);
            outerVisible = true;
            loadSkinImage();
            return;
        }
        else if (getActivity() instanceof ViewerDetailActivity) {
            skinModel = getActivity().getIntent().getStringExtra("FULL_VIEW_MODEL");
            if (skinModel == null || skinModel.length() == 0)
                skinModel = "STEVE";
            getArguments().putBoolean("OUTER_VISIBLE", true);
            outerVisible = true;
            loadSkinImage();
            return;
        } else if (getActivity() instanceof ViewerEditActivity) {
            skinPath = ((ViewerEditActivity) getActivity()).prepareEditImage();
            skinModel = ((ViewerEditActivity) getActivity()).getSkinModel();
            skinTitle = ((ViewerEditActivity) getActivity()).getSkinTitle();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Viewer " + skinOrCommunity + " ] " + skinPath + ", Model " + skinModel + ", Title " + skinTitle + ",  SkinID " + skinId);

        // Only ViewerActivity supplies skinId, so a remote fetch happens only for that host, and
        // only when it had no image path.
        if(skinPath == null && skinId != null) {
            fetchSkinData();
        }
        else {
            loadSkinImage();
            if(getActivity() instanceof ViewerActivity)
                ((ViewerActivity) getActivity()).setSelectMode(selectionMode);
        }
    }

    /**
     * Shows a progress dialog and asks UserSession for the skin on a new thread. On failure, or on
     * a JSONException from a missing key, it dismisses the progress and shows a message whose
     * callback finishes the activity. On success it fills the skin fields and continues on the UI
     * thread with loadSkinImage.
     */
    private void fetchSkinData() {
        AppUtils.showProgress(getContext(), getString(StringResources.loadingMessage));

        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().getSkin(skinId, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        if(!success) {
                            AppUtils.dismissProgress(getContext());
                            AppUtils.showMessageWithCallback(getContext(), getString(StringResources.loadFailedMessage), new AppUtils.OnCompleteListener(){
                                @Override
                                public void onComplete() {
                                    if(getActivity() != null) getActivity().finish();
                                }
                            });
                            return;
                        }
                        DebugLog.logWarning(DebugLog.callerTag(), "Data : " + result);
                        try {
                            JSONObject data = result.getJSONObject("data");
                            skinPath = data.getString("url");
                            String realPath = BitmapUtils.resolveUrl(skinPath);
                            skinBitmap = BitmapFactory.decodeFile(realPath);
                            // true gives "ALEX" and false gives "STEVE".
                            skinModel = data.getBoolean("arm3px") ? "ALEX" : "STEVE";
                            skinTitle = data.getString("title");

                            // If the activity is gone, the fetched values stay in the fields but
                            // nothing is shown and the progress is not dismissed here.
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.dismissProgress(getContext());
                                        loadSkinImage();
                                        if(getActivity() instanceof ViewerActivity) {
                                            // Only host fields that are still null are filled, so
                                            // values the host already had win over the fetched
                                            // ones.
                                            if (((ViewerActivity) getActivity()).imagePath == null)
                                                ((ViewerActivity) getActivity()).imagePath = (skinPath);
                                            if (((ViewerActivity) getActivity()).skinType == null)
                                                ((ViewerActivity) getActivity()).skinType = (skinModel);
                                            if (((ViewerActivity) getActivity()).title == null)
                                                ((ViewerActivity) getActivity()).title = (skinTitle);
                                            ((ViewerActivity) getActivity()).setSelectMode(selectionMode);
                                        }
                                    }
                                });
                            }
                        } catch(JSONException e2) {
                            e2.printStackTrace();
                            AppUtils.dismissProgress(getContext());
                            AppUtils.showMessageWithCallback(getContext(), getString(StringResources.loadFailedMessage), new AppUtils.OnCompleteListener(){
                                @Override
                                public void onComplete() {
                                    if(getActivity() != null) getActivity().finish();
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.logWarning(DebugLog.callerTag() , "Attached ViewerActivityFragment... " + getTag());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields when the activity is recreated; onActivityCreated
        // and the view callbacks still run again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On ViewerActivity with part selection on, no menu is inflated, and optionsMenuItem keeps
        // whatever it held before.
        if(characterView != null && characterView.getPartSelectionEnable() && getActivity() instanceof ViewerActivity)
            return;

        inflater.inflate(MenuResources.menuViewer, menu);
        try {
            optionsMenuItem = menu.findItem(ResourceIds.actionOuterToggle);
            if (outerVisible) {
                optionsMenuItem.setTitle(getString(StringResources.outerShownTitle));
                optionsMenuItem.setIcon(DrawableResources.outerShownIcon);
            } else {
                optionsMenuItem.setTitle(getString(StringResources.outerHiddenTitle));
                optionsMenuItem.setIcon(DrawableResources.outerHiddenIcon);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.fragmentViewer, container, false);
        // Must exist before onActivityCreated, because loadSkinImage posts to it from its worker
        // thread.
        uiHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onDetach() {
        // Dropping the bitmap means a reattach rebuilds it from "fragment_image", which
        // loadSkinImage may have filled.
        super.onDetach();
        if(skinBitmap != null)
            skinBitmap = null;
        DebugLog.logWarning(DebugLog.callerTag(), "Detached ViewerActivityFragment... " + getTag());
    }

    /**
     * The toggle flips outerVisible, stores it in the arguments so onResume keeps it, and updates
     * the view. It also syncs the other face selector: the edit host on a tablet through
     * setFaceOrientation, and ViewerActivity through the child part fragment, which shows page 1
     * when the outer layer is visible and 0 otherwise. Other items return false so other handlers
     * can take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ResourceIds.actionOuterToggle) {
            outerVisible = !outerVisible;
            getArguments().putBoolean("OUTER_VISIBLE", outerVisible);

            if(characterView != null)
                characterView.setOuterVisible(outerVisible);

            // sync to other face selector
            if(getActivity() instanceof ViewerActivity ||
                    (getActivity() instanceof ViewerEditActivity && Application.isTablet(getContext()))) {
                if(getActivity() instanceof ViewerEditActivity)
                    ((ViewerEditActivity)getActivity()).setFaceOrientation(outerVisible);
                else {
                    // find by viewer_select_part
                    FragmentManager fm = getChildFragmentManager();
                    Fragment frag;
                    frag = fm.findFragmentByTag("VIEWER_SELECT_PART");
                    if(frag instanceof ViewerPartFragment) {
                        ((ViewerPartFragment)frag).setCurrentPage(outerVisible ? 1 : 0);
                    }
                }
            }

            refreshOptionsItem();
            return true;
        }

        return false;
    }

    public void onResume() {
        super.onResume();

        // Once stored, the arguments hold the visibility across pause and resume, overriding
        // whatever onActivityCreated set.
        outerVisible = getArguments().getBoolean("OUTER_VISIBLE", outerVisible);

        // A static flag shared with other screens; it is read here but not cleared.
        boolean skinUpdated = ViewerFlags.skinUpdated;
        DebugLog.logWarning(DebugLog.callerTag(), "OnResume " + getTag() + ", " + skinUpdated + " :: " + outerVisible);
        if(skinUpdated) {
            refreshSkin();
            DebugLog.logWarning(DebugLog.callerTag(), "Skin renderer Refreshed ");
        }
    }

    /**
     * Reached both from the framework and from busListener. Only a RESULT_OK for INTENT_EDIT_SKIN
     * with ViewerFlags.skinUpdated set leads to a refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            DebugLog.logWarning(DebugLog.callerTag(), "222222 Activity Result" + data + ", " + requestCode);
            switch(requestCode) {
                case ViewerConstants.INTENT_EDIT_SKIN:
                    DebugLog.logWarning(DebugLog.callerTag(), "222  Activity Result" + data + ", " + requestCode + ", " + ViewerFlags.skinUpdated);
                    if(ViewerFlags.skinUpdated) {
                        refreshSkin();
                    }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is registered only between onStart and onStop, so forwarded results arrive only
        // while the fragment is started.
        MainThreadBus.getInstance().register(busListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(busListener);
    }

    private Object busListener = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Events are ignored unless part selection is on. Only the edit host acts, opening the face
     * selector for the part string with the current outer visibility.
     */
    private OnPartSelectedListener selectedListener = new OnPartSelectedListener() {
        @Override
        public void onPartSelected(int index, String part) {
            if (characterView == null || !characterView.getPartSelectionEnable()) return;

            DebugLog.logWarning(DebugLog.callerTag(), "Edit selected : " + index + ", " + part);
            if (getActivity() instanceof ViewerEditActivity) {
                ((ViewerEditActivity) getActivity()).openFaceSelector(part, outerVisible);
            }
        }
    };


}
