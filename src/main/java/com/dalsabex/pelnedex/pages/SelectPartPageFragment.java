/*
 * Shows six thumbnails (top, right, front, left, back, bottom) of one skin part and lets the user
 * pick a face to edit. onViewCreated reads the part, face and title from the arguments, and the
 * image path, model type and skin title from the host activity. InitUI then waits for the first
 * measured layout before RefreshPartImages slices, scales and highlights the faces. A tap looks up
 * the face's texture rectangle and either hands it to a hosting EditorActivity or starts
 * EditorActivity for a result. Results come back through a bus subscriber that is registered
 * between onStart and onStop. refreshPart swaps a single thumbnail, reusing the scale that the
 * full refresh shares through sizePerPixel.
 */
package com.dalsabex.pelnedex.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerConstants;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Works under either ViewerActivity or EditorActivity, and several steps branch on which one hosts
 * it: the source of the path and title, the click action, the page title and the landscape sizing.
 */
public class SelectPartPageFragment extends Fragment {
    /**
     * Measured in the global layout listener and zero until a layout pass with non-zero width.
     * onActivityResult refreshes only when both sizes are non-zero.
     */
    private int fragmentWidth;
    private int fragmentHeight;
    /**
     * Title passed in the fragment arguments. When it is empty, SkinTitle from the host activity
     * is used instead.
     */
    private String mImageTitle;
    private String mSelectedPart;
    /**
     * The face to highlight. It may carry a "_2ND" suffix from the arguments, but
     * setSelectedPartButton stores it without the suffix.
     */
    private String mSelectedFace;
    /**
     * Pager position. A value of 1 means the second layer, which adds "_2ND" to texture keys and
     * face names.
     */
    private int mViewPosition;

    /**
     * Maps the face names TOP, RIGHT, FRONT, LEFT, BACK and BOTTOM to their thumbnails. Each
     * thumbnail's parent is cast to LinearLayout, the clickable container that carries the face
     * tag.
     */
    private HashMap<String, SimpleDraweeView> faceImages;
    /**
     * SkinTitle, ImagePath and ModelType are copied from the host activity in onViewCreated. Any
     * other host leaves them null.
     */
    private String SkinTitle;
    private String ImagePath;
    private String ModelType;
    /**
     * Set only under EditorActivity from its "EDIT_PREVIOUS" extra. It makes RefreshPartImages
     * decode straight from ImagePath.
     */
    private boolean bEditPrevious;
    /**
     * Screen pixels per texture pixel. getImageSize sets it only while it is still zero, so later
     * size changes keep the first scale.
     */
    private float sizePerPixel;
    /**
     * Counts layout callbacks. RefreshPartImages returns early while it is zero, that is, before
     * the first layout.
     */
    int calls = 0;

    /**
     * Request code for the editor launch, matched again in onActivityResult.
     */
    public final static int INTENT_EDIT_SKIN = 999;

    /**
     * Attached to every face container by RefreshPartImages. The container's tag holds the bare
     * face name.
     */
    private View.OnClickListener mSelectFaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the containers get this listener; any other view is ignored.
            if (v instanceof LinearLayout) {
                // Clears every face first, so only the tapped one ends up highlighted.
                resetSelected();

                LinearLayout container = (LinearLayout) v;

                for (int idx = 0; idx < container.getChildCount(); idx++) {
                    View vv = container.getChildAt(idx);
                    if (vv instanceof SimpleDraweeView) {
                        vv.setPressed(true);
                        vv.setSelected(true);
                    } else if (vv instanceof TextView) {
                        ((TextView) vv).setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach_two));
                        ((TextView) vv).setTypeface(null, Typeface.BOLD);
                    }
                }

                HashMap<String, int[]> TextureMap = BitmapUtils.GetTextureMap(ModelType);


                String strSelectedFace = (String) container.getTag();

                // Builds the texture key. For example, part "SKIN_HEAD", face "FRONT" and position
                // 1 give "SKIN_HEAD_FRONT_2ND".
                String editPartKey = mSelectedPart + "_" + strSelectedFace;
                if (mViewPosition == 1) {
                    editPartKey += "_2ND";
                }

                Logger.W(Logger.getTag(), "Selected editPartKey " + editPartKey);

                // Indices 0 to 3 are read as x, y, width and height of the face in the texture. A
                // missing key or a null ImagePath only logs an error.
                int[] POS_INFO = TextureMap.get(editPartKey);
                if (POS_INFO != null && ImagePath != null) {

                    String imgTitle = mImageTitle;
                    if (mImageTitle == null || mImageTitle.length() == 0)
                        imgTitle = SkinTitle;

                    // A detached fragment has no activity, so it stops here before any cast or
                    // launch.
                    if (getActivity() == null) return;

                    // Inside the editor, the rectangle is passed as a map to the running activity
                    // instead of opening a new one.
                    if (getActivity() instanceof EditorActivity) {
                        EditorActivity editorActivity = (EditorActivity) getActivity();

                        HashMap<String, Object> map = new HashMap<>();

                        map.put("POS_X", POS_INFO[0]);
                        map.put("POS_Y", POS_INFO[1]);
                        map.put("CANVAS_WIDTH", POS_INFO[2]);
                        map.put("CANVAS_HEIGHT", POS_INFO[3]);

                        // The face name sent carries "_2ND" on the second layer, the same form
                        // that refreshPart compares against.
                        String selHead = strSelectedFace + (mViewPosition == 1 ? "_2ND" : "");
                        map.put("SELECTED_FACE", selHead);
                        map.put("SELECTED_PART", mSelectedPart);

                        if (mViewPosition == 1) {
                            // Removes the four-character "_2ND" suffix to fetch the first-layer
                            // rectangle of the same face. For example, "SKIN_HEAD_FRONT_2ND"
                            // becomes "SKIN_HEAD_FRONT". The value put in the map may be null if
                            // that key is absent.
                            int[] POS_INFO_CHECK = TextureMap.get(editPartKey.substring(0, editPartKey.length() - 4));
                            map.put("EDIT_2ND_BG_INFO", POS_INFO_CHECK);
                        }

                        editorActivity.onCanvasStateSaved(map);

                    } else {

                        // Outside the editor, everything the editor needs goes into extras,
                        // including the model type and whether the second layer is being edited.
                        Intent editorIntent = new Intent(getContext(), EditorActivity.class);
                        editorIntent.putExtra("IMAGE_TITLE", imgTitle);
                        editorIntent.putExtra("IMAGE_PATH", ImagePath);
                        editorIntent.putExtra("SELECTED_PART", mSelectedPart);

                        String selHead = strSelectedFace + (mViewPosition == 1 ? "_2ND" : "");
                        editorIntent.putExtra("SELECTED_FACE", selHead);

                        editorIntent.putExtra("POS_X", POS_INFO[0]);
                        editorIntent.putExtra("POS_Y", POS_INFO[1]);
                        editorIntent.putExtra("CANVAS_WIDTH", POS_INFO[2]);
                        editorIntent.putExtra("CANVAS_HEIGHT", POS_INFO[3]);

                        editorIntent.putExtra("EDIT_2ND_LAYER", mViewPosition == 1);

                        editorIntent.putExtra("IMAGE_TYPE", ModelType);

                        Logger.W(Logger.getTag(), "Open Editor : " + strSelectedFace);

                        if (mViewPosition == 1) {
                            int[] POS_INFO_CHECK = TextureMap.get(editPartKey.substring(0, editPartKey.length() - 4));
                            editorIntent.putExtra("EDIT_2ND_BG_INFO", POS_INFO_CHECK);
                        }

                        // Started from the activity, so Android delivers the result to the
                        // activity. This fragment handles it through the bus subscriber's call to
                        // onActivityResult.
                        getActivity().startActivityForResult(editorIntent, INTENT_EDIT_SKIN);
                    }
                } else {
                    Log.e("Error", "Cannot load texture info : " + ImagePath + ", Key : " + editPartKey);
                }

            }
        }
    };

    /**
     * Needs getView() to be non-null, so it is called from onViewCreated after the fields it
     * relies on are filled.
     */
    private void InitUI() {

        faceImages = new HashMap<>();

        SimpleDraweeView faceTop = (SimpleDraweeView) getView().findViewById(R.id.face_image_top);
        SimpleDraweeView faceRight = (SimpleDraweeView) getView().findViewById(R.id.face_image_right);
        SimpleDraweeView faceFront = (SimpleDraweeView) getView().findViewById(R.id.face_image_front);
        SimpleDraweeView faceLeft = (SimpleDraweeView) getView().findViewById(R.id.face_image_left);
        SimpleDraweeView faceBack = (SimpleDraweeView) getView().findViewById(R.id.face_image_back);
        SimpleDraweeView faceBottom = (SimpleDraweeView) getView().findViewById(R.id.face_image_bottom);

        faceImages.put("TOP", faceTop);
        faceImages.put("RIGHT", faceRight);
        faceImages.put("FRONT", faceFront);
        faceImages.put("LEFT", faceLeft);
        faceImages.put("BACK", faceBack);
        faceImages.put("BOTTOM", faceBottom);

        // The flag is read only under the editor; elsewhere it keeps its default of false.
        if (getActivity() instanceof EditorActivity) {
            bEditPrevious = getActivity().getIntent().getBooleanExtra("EDIT_PREVIOUS", false);
        }

        // Face images are sized from the fragment size, so wait until the first real layout pass
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {
                    // Counted before the width check, so after any callback calls is above zero
                    // and RefreshPartImages no longer returns early.
                    calls += 1;
                    fragmentWidth = getView().getWidth();
                    fragmentHeight = getView().getHeight();

                    // Passes with zero width are skipped, and the listener stays registered until
                    // a real size appears.
                    if (fragmentWidth > 0) {
                        Logger.D(Logger.getTag(), "Fragment Width: "
                                + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight));

                        Logger.D(Logger.getTag(), "Calls to onGlobalLayout: " + String.valueOf(calls));

                        // Removing the listener makes the thumbnails build once rather than on
                        // every later layout pass.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        RefreshPartImages();
                    }
                } catch (NullPointerException e) {
                    // getView() returns null once the view is gone. The resulting exception is
                    // caught and only printed.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Picks a source bitmap, cuts it into faces, scales each one, sizes its container, reattaches
     * the click handler and tag, and re-highlights the selected face.
     */
    private void RefreshPartImages() {
        if (calls == 0)
            return;

        Bitmap faceOriginal = null;
        String type = ModelType;

        Logger.W(Logger.getTag(), "Image Path : " + ImagePath + ", " + "type " + ModelType + ", Title " + mImageTitle);

        // Editing a saved image loads it from the path after BitmapUtils.checkImageWithPath
        // adjusts it. The result is also stored back into ImagePath.
        if (bEditPrevious && ImagePath != null) {
            Logger.W(Logger.getTag(), "Edit previous " + ImagePath);
            ImagePath = BitmapUtils.checkImageWithPath(ImagePath);
            faceOriginal = BitmapFactory.decodeFile(ImagePath);
        } else if (ImagePath == null) {
            // With no path and no title, a bundled reference texture is used: the 4px one for the
            // STEVE model and the 3px one for any other.
            if (mImageTitle == null || mImageTitle.length() == 0) {
                if (ModelType.equals("STEVE")) {
                    faceOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_4px);
                } else {
                    faceOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_3px);
                }
            } else if (SkinTitle != null) {
                // With no path and a title argument present, the bytes are looked up by SkinTitle.
                // Empty or null bytes fall back to the reference textures.
                Map skin = DatabaseManager.instance().GetSkinInfo(SkinTitle);
                byte[] bytes = (byte[]) skin.get("SKIN");

                if (bytes != null && bytes.length > 0) {
                    faceOriginal = BitmapUtils.getImageFromByteArray(bytes);
                } else {
                    if (ModelType.equals("STEVE")) {
                        faceOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_4px);
                    } else {
                        faceOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_3px);
                    }
                }
            }
        } else if (mImageTitle != null && mImageTitle.length() > 0) {
            // With both a path and a title, the skin is read from the database by mImageTitle.
            Map skinMap = DatabaseManager.instance().GetSkinInfo(mImageTitle);
            if (skinMap != null) {
                faceOriginal = BitmapUtils.getImageFromByteArray((byte[]) skinMap.get("SKIN"));
                Logger.W(Logger.getTag(), "Image from title..");
            }
        }

        // Last resort: decode the file at the path when the branches above produced no bitmap, for
        // example a path with no title.
        if (faceOriginal == null && ImagePath != null) {
            faceOriginal = BitmapFactory.decodeFile(BitmapUtils.checkImageWithPath(ImagePath));
        }

        if (faceOriginal != null) {
            Logger.W(Logger.getTag(), "Image Size : " + faceOriginal.getWidth() + ", " + faceOriginal.getHeight() + ", type : " + type);

            // Returns face bitmaps keyed by face name. The last argument is true for any non-zero
            // pager position.
            HashMap<String, Bitmap> facesMap = BitmapUtils.getFacesWithPart(faceOriginal, type, mSelectedPart, mViewPosition != 0);

            if (facesMap != null) {
                boolean loaded = false;
                // Multiplier is the texture edge length of one face of the part: 8 for the head
                // and 12 for every other part, as listed below. It becomes the base size in
                // getImageSize.
                int multiplier = 12;
                switch (mSelectedPart)
                {
                    /**
                     * SKIN TEXTURE
                     * Head		8 x 8
                     * body		12 x 12
                     * arm_l	12 x 12
                     * arm_r	12 x 12
                     * leg_l	12 x 12
                     * leg_r	12 x 12
                     */
                    case "SKIN_HEAD":
                        multiplier = 8;
                        break;
                    case "SKIN_BODY":
                    case "SKIN_ARM_L":
                    case "SKIN_ARM_R":
                    case "SKIN_LEG_L":
                    case "SKIN_LEG_R":
                    default:
                        multiplier = 12;
                        break;
                }

                // True only in landscape inside the editor. It is passed to getImageSize as its
                // landscape argument.
                boolean tablet = false;

                if (Application.isLandscape(getContext()) && getActivity() instanceof EditorActivity) {
                    tablet = true;
                }

                for (Map.Entry<String, SimpleDraweeView> entry : faceImages.entrySet()) {
                    String face = entry.getKey();
                    SimpleDraweeView convertView = entry.getValue();
                    // facesMap is expected to hold an entry for each of the six face names.
                    Bitmap clippedFace = facesMap.get(face);

                    int faceWidth = clippedFace.getWidth();
                    int faceHeight = clippedFace.getHeight();

                    // Called for each face, but sizePerPixel is fixed by the first call, so every
                    // face shares one scale.
                    int faceSize = getImageSize(tablet, multiplier);

                    Logger.W(Logger.getTag(), face + "] Size : " + faceWidth + ", " + faceHeight + ", " + sizePerPixel +
                            ", " + multiplier + ", " + faceSize + ", " + ResolutionUtils.getDensity(getContext()));

                    Logger.W(Logger.getTag(), face + "] Size : " + faceWidth + ", " + faceHeight + ", " + fragmentWidth + ", " + fragmentHeight + ", " + faceSize + ", Selected Face " + mSelectedFace);

                    // Example: a face size of 108 with head multiplier 8 gives sizePerPixel 13.5,
                    // so an 8x8 face becomes 108x108. Filter false scales without smoothing, so
                    // the texture pixels keep hard edges.
                    int imageHeight = (int) (sizePerPixel * faceHeight);
                    int imageWidth = (int) (sizePerPixel * faceWidth);
                    clippedFace = Bitmap.createScaledBitmap(clippedFace, imageWidth, imageHeight, false);


                    convertView.setImageBitmap(clippedFace);

                    LinearLayout cnvLayout = (LinearLayout) convertView.getParent();

                    ViewGroup.LayoutParams params = cnvLayout.getLayoutParams();
                    if (params != null) {
                        params.width = faceSize;
                        // loaded stays false in this method, so every container gets faceSize
                        // width and faceSize plus 40 dp height.
                        int defaultPadding = loaded ? 0 : BitmapUtils.dpToPx(40);
                        params.height = faceSize + defaultPadding;
                        cnvLayout.setLayoutParams(params);
                    } else {
                        int defaultPadding = loaded ? 0 : BitmapUtils.dpToPx(40);
                        // Creates layout params when the container has none yet.
                        cnvLayout.setLayoutParams(params = new ViewGroup.LayoutParams(faceSize, faceSize + defaultPadding));
                    }

                    // The click handler and tag are set here, so the faces only respond to taps
                    // after the first refresh.
                    cnvLayout.setOnClickListener(mSelectFaceListener);
                    cnvLayout.setTag(face);

                    int idx = 0;

                    // Appends "_2ND" on the second layer, so the comparison works against a
                    // selected face that still carries the suffix from the arguments.
                    String comparedFace = face + (mViewPosition == 1 ? "_2ND" : "");
                    if (mSelectedFace != null && mSelectedFace.length() > 0 && mSelectedFace.equals(comparedFace)) {
                        for (idx = 0; idx < cnvLayout.getChildCount(); idx++) {
                            View vv = cnvLayout.getChildAt(idx);
                            if (vv instanceof SimpleDraweeView) {
                                vv.setPressed(true);
                                vv.setSelected(true);
                            } else if (vv instanceof TextView) {
                                ((TextView) vv).setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach_two));
                                ((TextView) vv).setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: a 720x600 fragment gives min 600, width ratio 120 and height ratio 120. The divider
     * stays 5, giving 120, then 108 after the non-pro 0.9 shrink. Landscape overrides this with
     * width/6 for pro or width/8 otherwise.
     */
    private int getImageSize(boolean landscape, int baseSize) {
        float base;

        int faceSize = Math.min(fragmentWidth, fragmentHeight);
        int widthRatio = fragmentWidth / 6;
        int heightRatio = fragmentHeight / 5;
        int divider = 5;
        if (widthRatio < heightRatio) {
            divider = 6;
        }

        faceSize /= divider;

        // base is assigned inside the condition. The 0.9 shrink applies only to non-pro builds
        // with a positive size.
        if (!Constants.PRO_VERSION && ((base = faceSize * 0.9f) > 0.f)) {
            faceSize = (int) base;
        }

        if (landscape) {
            if (Constants.PRO_VERSION) {
                faceSize = fragmentWidth / 6;
            } else {
                faceSize = fragmentWidth / 8;
            }
        }

        // Uses the size from this call. With an unmeasured fragment the size is 0, sizePerPixel
        // stays 0, and the next call tries again.
        if (sizePerPixel == 0.0f) {
            sizePerPixel = (float) faceSize / baseSize;
        }

        return faceSize;
    }

    /**
     * Maps the six part keys to localized labels and returns any other value unchanged. A null
     * argument would throw, because a Java switch on a null String throws NullPointerException.
     */
    private String getPartString(String type) {
        switch (type) {
            case "SKIN_HEAD": return getString(R.string.select_part_head);
            case "SKIN_BODY": return getString(R.string.select_part_body);
            case "SKIN_ARM_L": return getString(R.string.select_part_arm_l);
            case "SKIN_ARM_R": return getString(R.string.select_part_arm_r);
            case "SKIN_LEG_L": return getString(R.string.select_part_leg_l);
            case "SKIN_LEG_R": return getString(R.string.select_part_leg_r);
        }

        return type;
    }

    /**
     * Restores the unselected look on all six containers: unpressed, unselected images and
     * pinkish-grey normal text.
     */
    private void resetSelected() {
        for (Map.Entry<String, SimpleDraweeView> entry : faceImages.entrySet()) {
            SimpleDraweeView convertView = entry.getValue();
            LinearLayout cnvLayout = (LinearLayout) convertView.getParent();

            for (int idx = 0; idx < cnvLayout.getChildCount(); idx++) {
                View vv = cnvLayout.getChildAt(idx);
                if (vv instanceof SimpleDraweeView) {
                    vv.setPressed(false);
                    vv.setSelected(false);
                } else if (vv instanceof TextView) {
                    ((TextView) vv).setTextColor(ContextCompat.getColor(getContext(), R.color.pinkish_grey));
                    ((TextView) vv).setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Invoked by Android and by the bus subscriber. The result code and data are not used for the
     * refresh decision.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "111111 Activity Result" + data + ", " + requestCode);
        if (requestCode == INTENT_EDIT_SKIN) {
            Logger.W(Logger.getTag(), "Activity Result" + data + ", " + requestCode);

            // A refresh happens only when the static SKIN_UPDATED flag is set and the fragment has
            // been measured, so getImageSize works with real sizes.
            if (ViewerConstants.SKIN_UPDATED && fragmentWidth != 0 && fragmentHeight != 0) {
                RefreshPartImages();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_select_part, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so bus events are received only while the fragment
        // is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires non-null arguments. The page position comes from the pager item bundle.
        mViewPosition = FragmentPagerItem.getPosition(getArguments());
        mSelectedPart = getArguments().getString("select_part");

        mImageTitle = getArguments().getString("fragment_image_title");
        mSelectedFace = getArguments().getString("fragment_image_face");

        if (mSelectedFace != null && mSelectedFace.length() > 0){
            // A selected face ending in "_2ND" forces second-layer mode even on page position 0.
            if (mSelectedFace.contains("_2ND"))
                mViewPosition = 1;
        }

        if(getActivity() instanceof ViewerActivity)
        {
            ImagePath = ((ViewerActivity) getActivity()).imagePath;
            ModelType = ((ViewerActivity) getActivity()).skinType;
            SkinTitle = ((ViewerActivity) getActivity()).title;
        }
        else if(getActivity() instanceof EditorActivity)
        {
            // The editor exposes these values through getters, while the viewer exposes them as
            // fields.
            ImagePath = ((EditorActivity) getActivity()).getImagePath();
            ModelType = ((EditorActivity) getActivity()).getImageType();
            SkinTitle = ((EditorActivity) getActivity()).getImageTitle();
        }

        Logger.W(Logger.getTag(), "Page Created.." + mViewPosition + ", " + mSelectedPart + ", " + mImageTitle + ", " + SkinTitle);
        Logger.W(Logger.getTag(), "Page Created.." + ImagePath + ", " + ModelType + ", " + SkinTitle + ", " + getActivity());

        // Runs after the host fields are set, because the deferred layout callback reads them.
        InitUI();

        if (getActivity() instanceof ViewerActivity) {
            ((ViewerActivity) getActivity()).setTitle(getPartString(mSelectedPart));
        }
    }

    /**
     * Replaces one thumbnail with the given bitmap and highlights that face first. partName
     * matches a face name plus "_2ND" on the second layer; for example, at position 1 "FRONT_2ND"
     * matches FRONT. The method returns after the first match.
     */
    public void refreshPart(String partName, Bitmap bmp) {
        setSelectedPartButton(partName);

        Bitmap clippedFace = null;
        int multiplier = 12;
        switch (mSelectedPart)
        {
                /**
                 * SKIN TEXTURE
                 * Head		8 x 8
                 * body		12 x 12
                 * arm_l	12 x 12
                 * arm_r	12 x 12
                 * leg_l	12 x 12
                 * leg_r	12 x 12
                 */
            case "SKIN_HEAD":
                multiplier = 8;
                break;
            case "SKIN_BODY":
            case "SKIN_ARM_L":
            case "SKIN_ARM_R":
            case "SKIN_LEG_L":
            case "SKIN_LEG_R":
            default:
                multiplier = 12;
                break;
        }

        boolean tablet = false;

        // Same landscape rule as RefreshPartImages, needed in case sizePerPixel must be computed
        // here.
        if (Application.isLandscape(getContext()) && getActivity() instanceof EditorActivity) {
            tablet = true;
        }

        try {
            for (Map.Entry<String, SimpleDraweeView> entry : faceImages.entrySet()) {
                String face = entry.getKey();
                if (mViewPosition == 1) {
                    face += "_2ND";
                }

                if (face.equals(partName)) {
                    SimpleDraweeView convertView = entry.getValue();
                    clippedFace = bmp;

                    int faceWidth = clippedFace.getWidth();
                    int faceHeight = clippedFace.getHeight();

                    // Computes the scale when no full refresh has done so yet. An unmeasured
                    // fragment gives scale 0, and Android's createScaledBitmap rejects a zero size
                    // with an IllegalArgumentException, which is caught below.
                    if (sizePerPixel == 0.0f) {
                        getImageSize(tablet, multiplier);
                    }

                    int imageHeight = (int) (sizePerPixel * faceHeight);
                    int imageWidth = (int) (sizePerPixel * faceWidth);

                    Logger.W(Logger.getTag(), face + "] Size : " + imageWidth + ", " + imageHeight + ", ");

                    clippedFace = Bitmap.createScaledBitmap(clippedFace, imageWidth, imageHeight, false);

                    convertView.setImageBitmap(clippedFace);

                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            SelectPartPageFragment.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * A null argument does nothing.
     */
    public void setSelectedPartButton(String selected) {
        if (selected != null) {
            Logger.W(Logger.getTag(), "Set selected part button : " + selected);
            // Removing "_2ND" turns, for example, "BACK_2ND" into "BACK" so it matches the
            // faceImages keys. This overwrites mSelectedFace with the bare form.
            mSelectedFace = selected.replace("_2ND", "");
            resetSelected();
            Logger.W(Logger.getTag(), "Set selected part button 11 : " + mSelectedFace);

            for (Map.Entry<String, SimpleDraweeView> entry : faceImages.entrySet()) {
                String face = entry.getKey();
                LinearLayout cnvLayout = (LinearLayout) entry.getValue().getParent();

                // Only the container whose face equals the bare selected name gets the pressed,
                // bold, dark-peach look.
                if (mSelectedFace != null && mSelectedFace.length() > 0 && mSelectedFace.equals(face)) {
                    for (int idx = 0; idx < cnvLayout.getChildCount(); idx++) {
                        View vv = cnvLayout.getChildAt(idx);
                        if (vv instanceof SimpleDraweeView) {
                            vv.setPressed(true);
                            vv.setSelected(true);
                        } else if (vv instanceof TextView) {
                            ((TextView) vv).setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach_two));
                            ((TextView) vv).setTypeface(null, Typeface.BOLD);
                            Logger.W(Logger.getTag(), "Set selected part button : 223 " + mSelectedFace);
                        }
                    }
                }
            }
        }
    }
}
