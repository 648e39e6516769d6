/*
 * Shows the six faces (TOP, RIGHT, FRONT, LEFT, BACK, BOTTOM) of one skin part as separate images
 * on a pager page, and turns a tap on a face into a request to edit that face's texture region.
 * When the view is created, the fragment reads the part, face and page position from its arguments
 * and the skin path, model and title from whichever host activity holds it. It then waits for the
 * first global layout to learn its own size. RefreshPartImages loads the skin bitmap, asks
 * BitmapUtils.getFacesWithPart for per-face bitmaps and scales each one by getImageSizePerPixel,
 * which depends on the measured size, so nothing is drawn before that measurement. A tap looks up
 * the face's rectangle in BitmapUtils.GetTextureMap and either passes it to a hosting
 * EditorActivity or starts one for a result; page position 1 stands for the second layer, marked
 * by a "_2ND" suffix on face and texture keys.
 */
package com.dalsabex.pelnedex.viewer;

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

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SelectPartPageFragment extends Fragment
{
    /**
     * Skin title from the fragment arguments; when non-empty it makes RefreshPartImages read the
     * skin from the database, and on tap it is sent to the editor ahead of SkinTitle.
     */
    private String mImageTitle;
    /**
     * File path of the skin taken from the host activity; null means the skin comes from the
     * database or a reference drawable. RefreshPartImages may overwrite it with the result of
     * BitmapUtils.checkImageWithPath.
     */
    private String ImagePath;
    /**
     * Skin model from the host activity; "STEVE" picks the 4px reference drawable and a limb width
     * of 16, any other value the 3px drawable and 14. It must be non-null before the reference
     * fallback or getMaxImageWidth runs for a limb, since both call methods on it.
     */
    private String ModelType;
    private String SkinTitle;

    /**
     * Pager position; 1 adds "_2ND" to face and texture keys, and any non-zero value asks
     * getFacesWithPart for the second layer.
     */
    private int mViewPosition;
    /**
     * Part key such as "SKIN_HEAD" or "SKIN_ARM_L"; it must be non-null because getPartString
     * switches on it and getImageSizePerPixel calls contentEquals on it.
     */
    private String mSelectedPart;
    /**
     * Face to highlight; from the arguments it may carry "_2ND", while setSelectedPartButton
     * stores it with the suffix removed.
     */
    private String mSelectedFace;

    private Context             mContext;

    /**
     * Face name to image view; each view's parent is the LinearLayout that gets tagged, clicked
     * and highlighted along with its TextView label.
     */
    private HashMap<String, SimpleDraweeView> faceImages;
    /**
     * Counts layout callbacks and refreshView calls; RefreshPartImages does nothing while it is
     * zero, because no size is known yet.
     */
    int calls = 0;
    
    /**
     * Measured view size in pixels, zero until the first layout with a positive width; refreshView
     * may later swap these values.
     */
    private int fragmentWidth = 0;
    private int fragmentHeight = 0;
    /**
     * Size saved the first time face names are hidden so refreshView can restore it when they are
     * shown again; zero means nothing is saved yet.
     */
    private int orgW = 0;
    private int orgH = 0;
    /**
     * Set only by refreshView; in landscape it hides the six face labels and changes the tablet
     * spacing rules in getImageSizePerPixel.
     */
    private boolean bHideFaceName = false;

    /**
     * Screen diagonal, measured only on tablets in onActivityCreated; it stays 0.0 on phones,
     * where the branches that read it are never entered.
     */
    private double mInches = 0.0;
    /**
     * Read from the EDIT_PREVIOUS intent extra only when hosted by EditorActivity; when true and a
     * path exists, the skin file is decoded directly.
     */
    private boolean bEditPrevious = false;

    /**
     * Int constants for the six parts; -1 is allowed as the no-match value the lookup methods
     * start from, which leaves their default results in place.
     */
    @IntDef({BodyType.HEAD, BodyType.BODY,  BodyType.L_ARM, BodyType.R_ARM, BodyType.L_LEG, BodyType.R_LEG, -1})
    private @interface BodyType
    {
        int HEAD = 0;
        int BODY = 1;
        int L_ARM = 2;
        int R_ARM = 3;
        int L_LEG = 4;
        int R_LEG = 5;
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_select_part, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The arguments bundle must be present, since getArguments() is dereferenced directly for
        // all four values.
        mViewPosition = FragmentPagerItem.getPosition(getArguments());
        mSelectedPart = getArguments().getString("select_part");
        mImageTitle = getArguments().getString("fragment_image_title");
        mSelectedFace = getArguments().getString("fragment_image_face");

        // A selected face carrying "_2ND" forces the second-layer page over the pager position, so
        // the key RefreshPartImages builds (face plus "_2ND") can match it.
        if( mSelectedFace != null && mSelectedFace.length() > 0 )
            if( mSelectedFace.contains("_2ND") )
                mViewPosition = 1;


        // Each supported host exposes the same three values through different members; for any
        // other host the three fields stay null.
        if( getActivity() instanceof ViewerActivity) {
            ImagePath = ((ViewerActivity) getActivity()).imagePath;
            ModelType = ((ViewerActivity) getActivity()).skinType;
            SkinTitle = ((ViewerActivity) getActivity()).title;
        }
        else if( getActivity() instanceof  EditorActivity)
        {
            ImagePath = ((EditorActivity) getActivity()).getImagePath();
            ModelType = ((EditorActivity) getActivity()).getImageType();
            SkinTitle = ((EditorActivity) getActivity()).getImageTitle();
        }
        else if( getActivity() instanceof  ViewerEditActivity)
        {
            ImagePath = ((ViewerEditActivity) getActivity()).prepareEditImage();
            ModelType = ((ViewerEditActivity) getActivity()).getSkinModel();
            SkinTitle = ((ViewerEditActivity) getActivity()).getSkinTitle();
        }

        Logger.W(Logger.getTag(), "Page Created.." + mViewPosition + ", " + mSelectedPart + ", " + mImageTitle + ", " + SkinTitle);
        Logger.W(Logger.getTag(), "Page Created.." + ImagePath + ", " + ModelType + ", " + SkinTitle + ", " + getActivity());

        // Cached here, before InitUI and before onActivityCreated, both of which pass it to
        // Application helpers.
        mContext = getContext();

        // InitUI calls getView(), which is non-null only from this callback on, so it cannot move
        // into onCreateView.
        InitUI();
        // Only ViewerActivity gets its title set to the localized part name.
        if( getActivity() instanceof ViewerActivity)
        {
            ((ViewerActivity) getActivity()).setTitle(getPartString(mSelectedPart));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The diagonal is used only by the tablet editor branches of getImageSizePerPixel.
        if( Application.isTablet(mContext))
        {
            mInches = Application.getScreenDiagonalInches(getActivity());
            Logger.W(Logger.getTag(), "Tablet Inches " + mInches);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the unregister in onStop, so results posted on the bus reach this page only
        // while it is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);


    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            // 액티비티 결과를 여기서 처리하면 된다.
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();

            onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "111111 Activity Result" + data + ", " + requestCode);
        // Only returns from the editor matter, and only when the shared
        // ViewerConstants.SKIN_UPDATED flag is set; resultCode and data are not consulted.
        if( requestCode == ViewerConstants.INTENT_EDIT_SKIN) // Returning from the editor
        {
            Logger.W(Logger.getTag(), "111 Activity Result" + data + ", " + requestCode);
            // Refreshing is skipped until a size is measured, since getImageSizePerPixel would
            // otherwise compute from zero width and height.
            if( ViewerConstants.SKIN_UPDATED )
            {
                // Refresh part images
                if( fragmentWidth == 0 || fragmentHeight == 0 )
                    return;
                RefreshPartImages();
            }
        }

    }

    /**
     * Maps a part key to its localized label in two steps, key to BodyType and BodyType to string
     * resource. An unknown key leaves part at -1 and is returned unchanged, so "SKIN_TAIL" comes
     * back as "SKIN_TAIL". The key must not be null, as a switch on a null String throws
     * NullPointerException.
     */
    private String getPartString(String strPart)
    {
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
                strPart = getString(R.string.select_part_head);
                break;
            case BodyType.BODY :
                strPart = getString(R.string.select_part_body);
                break;
            case BodyType.L_ARM :
                strPart = getString(R.string.select_part_arm_l);
                break;
            case BodyType.R_ARM :
                strPart = getString(R.string.select_part_arm_r);
                break;
            case BodyType.L_LEG :
                strPart = getString(R.string.select_part_leg_l);
                break;
            case BodyType.R_LEG :
                strPart = getString(R.string.select_part_leg_r);
                break;
            default:
                break;
        }

        return strPart;
    }


    // UI methods
    private void InitUI()
    {
        // Rebuilds the face map and defers the first image refresh until layout gives the view a
        // size; the map must exist before any refresh or click handler iterates it.
        faceImages = new HashMap<>();

        SimpleDraweeView view_face_top = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_top);
        SimpleDraweeView view_face_right = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_right);
        SimpleDraweeView view_face_front = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_front);
        SimpleDraweeView view_face_left = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_left);
        SimpleDraweeView view_face_back = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_back);
        SimpleDraweeView view_face_bottom = (SimpleDraweeView) this.getView().findViewById(R.id.face_image_bottom);

        faceImages.put("TOP", view_face_top);
        faceImages.put("RIGHT", view_face_right);
        faceImages.put("FRONT", view_face_front);
        faceImages.put("LEFT", view_face_left);
        faceImages.put("BACK", view_face_back);
        faceImages.put("BOTTOM", view_face_bottom);

        // Editor-only setup: the previous-edit flag and, on tablets, a dark background on both the
        // face container and the root view.
        if( getActivity() instanceof EditorActivity)
        {
            bEditPrevious = getActivity().getIntent().getBooleanExtra("EDIT_PREVIOUS", false);
            if( Application.isTablet(mContext))
            {
                int c = ContextCompat.getColor(mContext, R.color.black_nine);
                this.getView().findViewById(R.id.layout_select_face).setBackgroundColor(c);
                this.getView().setBackgroundColor(c);
            }
        }

        // The listener can fire several times with zero width before layout completes; it counts
        // each call, records the size and removes itself after the first positive width, so
        // RefreshPartImages runs once from here.
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try
                {
                    calls++;
                    fragmentWidth = getView().getWidth();
                    fragmentHeight = getView().getHeight();


                    if (fragmentWidth > 0)
                    {
                        Logger.D(Logger.getTag(), "Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight));
                        Logger.D(Logger.getTag(), "Calls to onGlobalLayout: " + String.valueOf(calls));

                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        RefreshPartImages();
                    }
                }
                catch ( NullPointerException ne)
                {
                    // getView() returns null once the view is destroyed; the resulting exception
                    // is printed instead of ending the app.
                    ne.printStackTrace();
                }
            }
        });
    }

    private void RefreshPartImages()
    {
        // Zero means neither the layout listener nor refreshView has run, so there is no size to
        // scale against.
        if( calls == 0 )
            return;

        // Source order: the previous-edit file, a reference drawable when there is neither path
        // nor title, the database by SkinTitle or by mImageTitle, and finally the file at
        // ImagePath if nothing was decoded.
        Bitmap bm = null;
        String imageType = ModelType;
        Logger.W(Logger.getTag(), "Image Path : " + ImagePath + ", type " + ModelType + ", Title " + mImageTitle);
        // The checked path is written back to ImagePath, so later taps and refreshes use it as
        // well.
        if( bEditPrevious && ImagePath != null)
        {
            Logger.W(Logger.getTag(), "Edit previous " + ImagePath);
            ImagePath = BitmapUtils.checkImageWithPath(ImagePath);
            bm = BitmapFactory.decodeFile(ImagePath);
        }
        else
        {
            // No path and no title: the reference texture is shown, which requires imageType to be
            // non-null.
            if( ImagePath == null && (mImageTitle == null || mImageTitle.length() == 0))
            {
                if( imageType.equals("STEVE"))
                    bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_4px);
                else
                    bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_3px);
            }
            else
            if( ImagePath == null && mImageTitle != null && mImageTitle.length() > 0)
            {
                // No path but a title: the database row is looked up by the host's SkinTitle, not
                // mImageTitle, and empty or missing SKIN bytes fall back to the reference
                // drawable. If SkinTitle is null, bm stays null and, with no path, nothing is
                // drawn.
                if( SkinTitle != null )
                {
                    Map<String, Object> info = DatabaseManager.instance().GetSkinInfo(SkinTitle);
                    byte[] imageData = (byte[]) info.get("SKIN");
                    if( imageData != null && imageData.length > 0 )
                    {
                        bm = BitmapUtils.getImageFromByteArray(imageData);
                    }
                    else
                    {
                        if( ModelType.equals("STEVE"))
                            bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_4px);
                        else
                            bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reference_3px);
                    }
                }
            }
            else
            if( mImageTitle != null && mImageTitle.length() > 0)
            {
                // Path and title both present: a database row found by mImageTitle wins; a null
                // row leaves bm null, so the path is decoded below.
                Map<String, Object> info = DatabaseManager.instance().GetSkinInfo(mImageTitle);
                if( info != null )
                {
                    bm = BitmapUtils.getImageFromByteArray((byte[]) info.get("SKIN"));
                    Logger.W(Logger.getTag(), "Image from title..");
                }
            }
        }

        // Last resort, also reached when the database lookup produced nothing.
        if( bm == null && ImagePath != null )
        {
            bm = BitmapFactory.decodeFile(BitmapUtils.checkImageWithPath(ImagePath));
        }


        if( bm != null ) {
            Logger.W(Logger.getTag(), "Image Size : " + bm.getWidth() + ", " + bm.getHeight() + ", type : " + imageType);
            // The returned map is read by the same keys as faceImages; every one of the six keys
            // must be present, because each face bitmap is dereferenced without a check.
            HashMap<String, Bitmap> bitmaps = BitmapUtils.getFacesWithPart(bm, imageType, mSelectedPart, mViewPosition != 0);
            if( bitmaps == null )
                return;

            Set<Map.Entry<String, SimpleDraweeView>> set = faceImages.entrySet();
            Iterator<Map.Entry<String, SimpleDraweeView>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SimpleDraweeView> entry = iterator.next();
                String key = entry.getKey();
                SimpleDraweeView value = entry.getValue();
                Bitmap newBitmap = bitmaps.get(key);
                int newWidth = newBitmap.getWidth();
                int newHeight = newBitmap.getHeight();

                // The same scale goes to all six faces, so they keep their relative texture sizes;
                // for example, a face 8 pixels wide at scale 10 becomes 80 pixels wide.
                float newScale = getImageSizePerPixel();
                Logger.W(Logger.getTag(), key + "] Size : " + newWidth + ", " + newHeight + ", " + newScale + ResolutionUtils.getDensity(getContext()));
                Logger.W(Logger.getTag(), key + "] Size : " + newWidth + ", " + newHeight + ", " + fragmentWidth + ", " + fragmentHeight + ", , Selected Face " + mSelectedFace);
                int newProgWidth = (int)(newWidth*newScale);
                int newProgHeight = (int)(newHeight*newScale);
                // filter=false gives nearest-neighbour scaling, so texture pixels stay hard-edged
                // blocks instead of being blurred.
                Bitmap result = Bitmap.createScaledBitmap(newBitmap, newProgWidth, newProgHeight, false);

                value.setImageBitmap(result);

                // The click target is the parent layout, tagged with the bare face name that
                // mSelectFaceListener reads back.
                LinearLayout layout = (LinearLayout) value.getParent();
                layout.setOnClickListener(mSelectFaceListener);
                layout.setTag(key);

                // Highlight selected part
                String selectParts = key + ( mViewPosition == 1 ? "_2ND":"");
                // On the second-layer page the stored face must carry the suffix to match, so
                // "FRONT_2ND" highlights FRONT there but nothing on page 0.
                if( mSelectedFace != null && mSelectedFace.length() > 0 )
                {
                    if( mSelectedFace.equals(selectParts))
                    {

                        for (int i = 0; i < layout.getChildCount(); i++)
                        {
                            View child = layout.getChildAt(i);
                            if( child instanceof SimpleDraweeView)
                            {
                                child.setPressed(true);
                                child.setSelected(true);
                            }
                            else if( child instanceof  TextView)
                            {
                                ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                                ((TextView) child).setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Returns 8 for the head and 12 for every other known part; an unknown key also gets 12.
     */
    private int getMaxImageSize(String strPart)
    {
        int division = 12;
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
                division = 8;
                break;
            case BodyType.BODY :
            case BodyType.L_ARM :
            case BodyType.R_ARM :
            case BodyType.L_LEG :
            case BodyType.R_LEG :
                division = 12;
                break;
            default:
                break;
        }
        return division;
    }

    /**
     * Part width used by the scale calculation: head 32 (8*4), body 24 (8*3), limbs 16 for "STEVE"
     * and 14 otherwise; an unknown key keeps 32. ModelType must be non-null for limbs.
     */
    private int getMaxImageWidth(String strPart)
    {
        int division = 32;
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
                division = 8*4;
                break;
            case BodyType.BODY :
                division = 8*3;
                break;
            case BodyType.L_ARM :
            case BodyType.R_ARM :
            case BodyType.L_LEG :
            case BodyType.R_LEG :
                division = 4*4;
                if( !ModelType.contentEquals("STEVE"))
                    division -= 2;
                break;
            default:
                break;
        }

        return division;
    }

    /**
     * Part height used by the scale calculation: head 24 (8*3), every other known part 20 (4*5);
     * an unknown key keeps 24.
     */
    private int getMaxImageHeight(String strPart)
    {
        int division = 24;
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
                division = 8*3;
                break;
            case BodyType.BODY :
            case BodyType.L_ARM :
            case BodyType.R_ARM :
            case BodyType.L_LEG :
            case BodyType.R_LEG :
                division = 4*5;
                break;
            default:
                break;
        }
        return division;
    }

    /**
     * Returns 8 for head and body, 4 for limbs and unknown keys; getImageSizePerPixel only asks
     * for "SKIN_HEAD", so its divisor is always 8.
     */
    private int getMaxSideImageWidth(String strPart)
    {
        int division = 4;
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
            case BodyType.BODY :
                division = 8;
                break;
            case BodyType.L_ARM :
            case BodyType.R_ARM :
            case BodyType.L_LEG :
            case BodyType.R_LEG :
                division = 4;
                break;
            default:
                break;
        }

        return division;
    }

    /**
     * Returns 8 for the head and 12 for every other known part or an unknown key.
     */
    private int getMaxSideImageHeight(String strPart)
    {
        int division = 12;
        int part = -1;
        switch ( strPart )
        {
            case "SKIN_HEAD" :
                part = BodyType.HEAD;
                break;
            case "SKIN_BODY" :
                part = BodyType.BODY;
                break;
            case "SKIN_ARM_L" :
                part = BodyType.L_ARM;
                break;
            case "SKIN_ARM_R" :
                part = BodyType.R_ARM;
                break;
            case "SKIN_LEG_L" :
                part = BodyType.L_LEG;
                break;
            case "SKIN_LEG_R" :
                part = BodyType.R_LEG;
                break;
            default:
                break;
        }

        switch ( part )
        {
            case BodyType.HEAD :
                division = 8;
                break;
            case BodyType.BODY :
            case BodyType.L_ARM :
            case BodyType.R_ARM :
            case BodyType.L_LEG :
            case BodyType.R_LEG :
                division = 12;
                break;
            default:
                break;
        }

        return division;
    }

    // Scale applied to each texture pixel so the face images fit the fragment
    private float getImageSizePerPixel()
    {
        int division = getMaxSideImageWidth("SKIN_HEAD");

        // Reserves 80dp of width and 120dp of height, then divides the rest by 4 and 3; with 80dp
        // = 160 px and 120dp = 240 px, a 520x480 view gives cells of 90 and 80.
        int width = (fragmentWidth - BitmapUtils.dpToPx(80)) / 4;
        int height = (fragmentHeight - BitmapUtils.dpToPx(120)) / 3;

        if( Application.isTablet(mContext))
        {
            if (getActivity() instanceof EditorActivity) {
                if( Application.isLandscape(mContext))
                {
                    // Small landscape tablets with hidden labels reserve only 78dp of height
                    // instead of 120dp.
                    if( mInches < 8.0 && bHideFaceName)
                        height = (fragmentHeight - BitmapUtils.dpToPx(78)) / 3;
                }
            }
        }

        Logger.W(Logger.getTag(), "DEBUG..... part.. division  " + width + ", " + height + ", " + fragmentWidth + ", " + fragmentHeight);

        float scale;
        // The smaller cell side wins, and int/int division truncates before the float assignment,
        // so the base scale is a whole number: 80 / 8 = 10.
        if( width > height )
        {
            scale = height / division;
        }
        else
        {
            scale = width / division;
        }

        // Other parts are scaled relative to the head by a part-to-head ratio of height (wide
        // cells) or width (tall cells). If that would make the part wider than four cells, or
        // taller than three, the other ratio is used instead.
        if( !mSelectedPart.contentEquals("SKIN_HEAD"))
        {
            int imageWidth = getMaxImageWidth(mSelectedPart);
            int imageHeight = getMaxImageHeight(mSelectedPart);
            int headWidth = getMaxImageWidth("SKIN_HEAD");
            int headHeight = getMaxImageHeight("SKIN_HEAD");

            float interval;
            float newScaledWidth;

            if( width > height )
            {
                // Body example with cells 90x80 and scale 10: interval = 20/24 = 0.833 and
                // newScaledWidth = 10/0.833*24 = 288, which is below 360, so the final scale is
                // 12.
                interval = ((float) imageHeight / (float) headHeight);
                newScaledWidth = (int)(scale/interval*getMaxImageWidth(mSelectedPart));
                if( newScaledWidth > width*4 )
                {
                    interval = (float) imageWidth / headWidth;
                    newScaledWidth = (int)(scale/interval*getMaxImageHeight(mSelectedPart));
                    Logger.W(Logger.getTag(), "DEBUG..... part.. changed.00..  " + interval + ", " + newScaledWidth + ", " + fragmentWidth + ", " + fragmentHeight);
                }
            }
            else
            {
                // STEVE leg example with cells 80x90 and scale 10: interval = 16/32 = 0.5 gives
                // 10/0.5*20 = 400, which exceeds 270, so interval becomes 20/24 and the result is
                // 12*16 = 192; the final scale is 12.
                interval = ((float) imageWidth / headWidth);
                newScaledWidth = (int)(scale/interval*getMaxImageHeight(mSelectedPart));
                if( newScaledWidth > height*3 )
                {
                    interval = ((float) imageHeight / (float) headHeight);
                    newScaledWidth = (int)(scale/interval*getMaxImageWidth(mSelectedPart));
                    Logger.W(Logger.getTag(), "DEBUG..... part.. changed.11..  " + interval + ", " + newScaledWidth + ", " + fragmentWidth + ", " + fragmentHeight);
                }
            }


            Logger.W(Logger.getTag(), "DEBUG..... part.. ]]]]] " + interval + ", " + newScaledWidth + ", " + fragmentWidth + ", " + fragmentHeight);
            scale = scale/interval;
            Logger.W(Logger.getTag(), "DEBUG..... part.. " + imageWidth + ", " + imageHeight + ", " + headWidth + ", " + headHeight + " :: " + fragmentWidth/5 + ", " + fragmentHeight/4);
        }

        if( Application.isTablet(mContext))
        {
            if (getActivity() instanceof EditorActivity)
            {
                if (Application.isLandscape(mContext))
                {
                    try
                    {
                        // Large tablets in landscape editor mode with labels shown shrink faces to
                        // 70 percent, so 12 becomes 8.4.
                        if (mInches > 8.0 && bHideFaceName == false)
                            scale *= 0.7f;
                        Logger.W(Logger.getTag(), "DEBUG..... spp padding.. " + mInches);
                    }
                    catch (Resources.NotFoundException ne)
                    {
                        ne.printStackTrace();
                    }
                }
            }
        }

        Logger.W(Logger.getTag(), "DEBUG..... spp :: " + scale);
        return scale;
    }


    // listeners
    private View.OnClickListener mSelectFaceListener = new View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            if( view instanceof LinearLayout)
            {
                // Every face is cleared first so that only the tapped one stays highlighted.
                resetSelected();

                // Highlight selected part
                LinearLayout layout = (LinearLayout)view;
                for(int i = 0; i < layout.getChildCount(); i++)
                {
                    View child = layout.getChildAt(i);
                    if( child instanceof SimpleDraweeView)
                    {
                        child.setPressed(true);
                        child.setSelected(true);
                    }
                    else if( child instanceof  TextView)
                    {
                        ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        ((TextView) child).setTypeface(null, Typeface.BOLD);
                    }
                }

                // Texture keys combine part, face and the optional suffix, such as
                // "SKIN_ARM_L_TOP_2ND"; the int[] is read as x, y, canvas width and canvas height.
                HashMap<String, int[]> textureMap = BitmapUtils.GetTextureMap(ModelType);
                String selectedFace = (String)layout.getTag();
                String editPartKey = mSelectedPart + "_" + selectedFace;

                if( mViewPosition == 1)
                {
                    editPartKey += "_2ND";
                }

                Logger.W(Logger.getTag(), "Selected editPartKey " + editPartKey);
                int[] info = textureMap.get(editPartKey);
                // Both a texture entry and a skin path are required; otherwise the tap only logs,
                // leaving the new highlight in place.
                if( info == null || ImagePath == null )
                {
                    Log.e("Error", "Cannot load texture info : " + ImagePath + ", Key : " + editPartKey);
                    return;
                }

                // The editor title falls back to the host's SkinTitle when the argument title is
                // empty.
                String imageTitle = mImageTitle;
                if(mImageTitle == null || mImageTitle.length() == 0 )
                    imageTitle = SkinTitle;
                if( getActivity() == null )
                    return;

                // Inside the editor, the region goes straight to the host instead of starting
                // another activity.
                if( getActivity() instanceof EditorActivity)
                {
                    EditorActivity editorActivity = (EditorActivity)getActivity();

                    HashMap<String, Object> param = new HashMap<>();
                    param.put("POS_X", info[0]);
                    param.put("POS_Y", info[1]);
                    param.put("CANVAS_WIDTH", info[2]);
                    param.put("CANVAS_HEIGHT", info[3]);
                    param.put("SELECTED_FACE", selectedFace + (mViewPosition == 1 ? "_2ND":""));
                    param.put("SELECTED_PART", mSelectedPart);

                    // For the second layer, the base-layer rectangle is sent too: stripping "_2ND"
                    // from "SKIN_HEAD_FRONT_2ND" gives "SKIN_HEAD_FRONT", and a missing entry
                    // sends null.
                    if( mViewPosition == 1 )
                    {
                        String parentKey = editPartKey.substring(0, editPartKey.length()-"_2ND".length());
                        int[] infoDefault = textureMap.get(parentKey);
                        param.put("EDIT_2ND_BG_INFO", infoDefault);
                    }

                    editorActivity.onCanvasStateSaved(param);
                }
                else
                {

                    // Outside the editor, the same region travels as intent extras. The activity
                    // is started from the host with INTENT_EDIT_SKIN, so the result is delivered
                    // to the host activity's onActivityResult.
                    Intent intent = new Intent(getContext(), EditorActivity.class);
                    intent.putExtra("IMAGE_TITLE", imageTitle);
                    intent.putExtra("IMAGE_PATH", ImagePath);
                    intent.putExtra("SELECTED_PART", mSelectedPart);
                    intent.putExtra("SELECTED_FACE", selectedFace + (mViewPosition == 1 ? "_2ND":""));
                    intent.putExtra("POS_X", info[0]);
                    intent.putExtra("POS_Y", info[1]);
                    intent.putExtra("CANVAS_WIDTH", info[2]);
                    intent.putExtra("CANVAS_HEIGHT", info[3]);
                    intent.putExtra("EDIT_2ND_LAYER", mViewPosition == 1);
                    intent.putExtra("IMAGE_TYPE", ModelType);
                    Logger.W(Logger.getTag(), "Open Editor : " + selectedFace);

                    if( mViewPosition == 1 )
                    {
                        String parentKey = editPartKey.substring(0, editPartKey.length()-"_2ND".length());
                        int[] infoDefault = textureMap.get(parentKey);
                        intent.putExtra("EDIT_2ND_BG_INFO", infoDefault);
                    }

                    getActivity().startActivityForResult(intent, ViewerConstants.INTENT_EDIT_SKIN);
                }
            }
        }
    };


    /**
     * Removes the highlight from every face: each image is unpressed and unselected, and each
     * label turns pinkish grey at normal weight.
     */
    private void resetSelected()
    {
        Set<Map.Entry<String, SimpleDraweeView>> set = faceImages.entrySet();
        Iterator<Map.Entry<String, SimpleDraweeView>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SimpleDraweeView> entry = iterator.next();
            SimpleDraweeView value = entry.getValue();

            LinearLayout layout = (LinearLayout) value.getParent();
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof SimpleDraweeView) {
                    child.setPressed(false);
                    child.setSelected(false);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.pinkish_grey));
                    ((TextView) child).setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Lets hosts move the highlight; a null key changes nothing. The "_2ND" suffix is stripped and
     * the result is compared with bare face names, so "FRONT_2ND" highlights FRONT on either page;
     * the stripped value also replaces mSelectedFace for later refreshes.
     */
    public void setSelectedPartButton(String key)
    {
        if( key == null )
            return;
        Logger.W(Logger.getTag(), "Set selected part button : " + key);
        mSelectedFace = key.replace("_2ND", "");

        resetSelected();

        Logger.W(Logger.getTag(), "Set selected part button 11 : " + mSelectedFace);

        // Highlight selected part
        Set<Map.Entry<String, SimpleDraweeView>> set = faceImages.entrySet();
        Iterator<Map.Entry<String, SimpleDraweeView>> iterator = set.iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, SimpleDraweeView> entry = iterator.next();
            String partName = entry.getKey();
            LinearLayout layout = (LinearLayout) entry.getValue().getParent();


            if( mSelectedFace != null && mSelectedFace.length() > 0 )
            {
                if( mSelectedFace.equals(partName))
                {

                    for (int i = 0; i < layout.getChildCount(); i++)
                    {
                        View child = layout.getChildAt(i);
                        if( child instanceof SimpleDraweeView)
                        {
                            child.setPressed(true);
                            child.setSelected(true);
                        }
                        else if( child instanceof  TextView)
                        {
                            ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                            ((TextView) child).setTypeface(null, Typeface.BOLD);
                            Logger.W(Logger.getTag(), "Set selected part button : 223 " + mSelectedFace);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces one face image with a bitmap from the caller after moving the highlight to it. On
     * the second-layer page facePart must carry the suffix, such as "TOP_2ND" there and "TOP" on
     * page 0; any other value leaves every image unchanged.
     */
    public void refreshPart(String facePart, Bitmap newBitmap)
    {
        setSelectedPartButton(facePart);

        try {
            Set<Map.Entry<String, SimpleDraweeView>> set = faceImages.entrySet();
            Iterator<Map.Entry<String, SimpleDraweeView>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SimpleDraweeView> entry = iterator.next();
                String key = entry.getKey();
                if( mViewPosition == 1)
                    key += "_2ND";

                if( !key.equals(facePart))
                    continue;

                SimpleDraweeView value = entry.getValue();
                int newWidth = newBitmap.getWidth();
                int newHeight = newBitmap.getHeight();

                // Uses the same scale as a full refresh, so the replaced face matches its
                // neighbours.
                float newScale = getImageSizePerPixel();
                int newProgHeight = (int)(newHeight*newScale);
                int newProgWidth = (int)(newWidth*newScale);

                Logger.W(Logger.getTag(), key + "] Size : " + newProgWidth + ", " + newProgHeight + ", ");
                Bitmap result = Bitmap.createScaledBitmap(newBitmap, newProgWidth, newProgHeight, false);
                value.setImageBitmap(result);
            }

        }
        catch (IllegalArgumentException e) {
            // createScaledBitmap throws IllegalArgumentException for a zero target size, for
            // example when an unmeasured view truncates the scale to 0; the error is printed and
            // the old image stays.
            e.printStackTrace();
        }
        catch (NullPointerException ne)
        {
            ne.printStackTrace();
        }
    }


    /**
     * Called by hosts when label visibility changes, with the bitmap to redraw. Hiding saves the
     * first measured size once into orgW/orgH and adopts the current view size; showing restores
     * the saved size. Incrementing calls also opens the guard in RefreshPartImages.
     */
    public void refreshView(boolean bHideFaceNames, Bitmap bitmap)
    {
        // getView() must be non-null here, as it is dereferenced for the log line and again below.
        Logger.D(Logger.getTag(), "Refresh Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight) + " :: " + getView().getWidth() + ", " + getView().getHeight() + " :: " + bHideFaceNames + " (" + orgW + ", " + orgH + ") ");
        if( bHideFaceNames )
        {
            if( orgW == 0 )
                orgW = fragmentWidth;
            if( orgH == 0 )
                orgH = fragmentHeight;
            fragmentWidth = getView().getWidth();
            fragmentHeight = getView().getHeight();
            bHideFaceName = true;
        }
        else
        {
            if( orgW != 0 )
                fragmentWidth = orgW;

            if( orgH != 0 )
                fragmentHeight = orgH;

            bHideFaceName = false;
        }
        calls++;
        if (fragmentWidth > 0)
            RefreshViewSize(bitmap);
    }

    // Rescale the face images; face names are toggled only in landscape mode
    private void RefreshViewSize(Bitmap bm)
    {
        // Unlike RefreshPartImages it loads nothing and only redraws the caller's bitmap; a null
        // bitmap leaves the labels and images as they are.
        if( bm != null) {
            Logger.W(Logger.getTag(), "Image Size : " + bm.getWidth() + ", " + bm.getHeight() + ", type : " + ModelType);
            HashMap<String, Bitmap> bitmaps = BitmapUtils.getFacesWithPart(bm, ModelType, mSelectedPart, mViewPosition != 0);
            // In portrait the labels keep whatever visibility they already have; only their sizing
            // changes through getImageSizePerPixel.
            if( Application.isLandscape(mContext))
            {
                if( this.bHideFaceName)
                {
                    getView().findViewById(R.id.txt_top).setVisibility(View.GONE);
                    getView().findViewById(R.id.txt_bottom).setVisibility(View.GONE);
                    getView().findViewById(R.id.txt_right).setVisibility(View.GONE);
                    getView().findViewById(R.id.txt_front).setVisibility(View.GONE);
                    getView().findViewById(R.id.txt_left).setVisibility(View.GONE);
                    getView().findViewById(R.id.txt_back).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.txt_top).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.txt_bottom).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.txt_right).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.txt_front).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.txt_left).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.txt_back).setVisibility(View.VISIBLE);
                }
            }

            // Labels are toggled before this check, so a failed face split still applies the new
            // label visibility.
            if( bitmaps == null )
                return;

            Set<Map.Entry<String, SimpleDraweeView>> set = faceImages.entrySet();
            Iterator<Map.Entry<String, SimpleDraweeView>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SimpleDraweeView> entry = iterator.next();
                String key = entry.getKey();
                SimpleDraweeView value = entry.getValue();
                Bitmap newBitmap = bitmaps.get(key);
                int newWidth = newBitmap.getWidth();
                int newHeight = newBitmap.getHeight();

                float newScale = getImageSizePerPixel();
                Logger.W(Logger.getTag(), key + "] Size : " + newWidth + ", " + newHeight + ", " + newScale + ResolutionUtils.getDensity(getContext()));
                Logger.W(Logger.getTag(), key + "] Size : " + newWidth + ", " + newHeight + ", " + fragmentWidth + ", " + fragmentHeight + ", , Selected Face " + mSelectedFace);
                int newProgWidth = (int)(newWidth*newScale);
                int newProgHeight = (int)(newHeight*newScale);
                Bitmap result = Bitmap.createScaledBitmap(newBitmap, newProgWidth, newProgHeight, false);

                value.setImageBitmap(result);

                LinearLayout layout = (LinearLayout) value.getParent();
                layout.setOnClickListener(mSelectFaceListener);
                layout.setTag(key);

                // Highlight selected part
                String selectParts = key + ( mViewPosition == 1 ? "_2ND":"");
                if( mSelectedFace != null && mSelectedFace.length() > 0 )
                {
                    if( mSelectedFace.equals(selectParts))
                    {

                        for (int i = 0; i < layout.getChildCount(); i++)
                        {
                            View child = layout.getChildAt(i);
                            if( child instanceof SimpleDraweeView)
                            {
                                child.setPressed(true);
                                child.setSelected(true);
                            }
                            else if( child instanceof  TextView)
                            {
                                ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                                ((TextView) child).setTypeface(null, Typeface.BOLD);
                            }
                        }
                    }
                }
            }
        }
    }

}
