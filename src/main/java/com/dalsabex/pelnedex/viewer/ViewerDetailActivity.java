/*
 * Shows a skin in a full-screen 3D viewer with a row of preset-pose buttons. onCreate reads the
 * skin bytes and source from the intent; onResume adds a hidden capture viewer that renders the
 * skin. Once a SkinRenderer is available, showPoseButtons renders one thumbnail per preset pose,
 * then drops the capture viewer and installs the interactive viewer tagged VIEWER. Clicking a
 * button applies that pose through the presenter set with setPresenter, so setPresenter must come
 * before any click.
 */
package com.dalsabex.pelnedex.viewer;

import app.paint.SkinRenderer;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.DebugLog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewerDetailActivity extends AppCompatActivity {
    /**
     * Value of the FULL_VIEW_FROM extra, passed unchanged to both the capture and the interactive
     * viewer fragments.
     */
    private String fullViewFrom;
    private TextView titleView;
    /**
     * Static and shared by every instance; filled once by the static initializer, and a pose's
     * position in it is the tag of its button.
     */
    private static final ArrayList poseList = new ArrayList<>();
    /**
     * Skin image from the FULL_VIEW_BYTE extra; this extra is required, since onCreate logs its
     * length, and both viewer fragments are built from it.
     */
    private byte[] imageBytes;
    /**
     * Null until setPresenter is called; the pose click listener applies poses through it.
     */
    private SkinRenderer presenter;
    /**
     * Set to this activity in onCreate and used for inflating buttons and for the banner calls,
     * including the removal in onDestroy.
     */
    private Context viewerContext;
    /**
     * Read from the FULL_VIEW_MODEL extra and only logged in onCreate.
     */
    private String modelName;
    /**
     * One listener shared by all pose buttons: the view tag is an index into poseList, so a button
     * tagged 2 applies poseB, the third entry.
     */
    private View.OnClickListener poseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int poseId = ((Integer) view.getTag()).intValue();
            DebugLog.logDebug(DebugLog.callerTag(), "Pose Change clicked : " + poseId);
            Map poseValue = (Map) ViewerDetailActivity.getPoseList().get(poseId);
            ViewerDetailActivity.getPresenter(ViewerDetailActivity.this).applyPose(poseValue);
        }
    };


    /**
     * Does nothing once ads are removed; otherwise loads the banner on the UI thread into the
     * ad_container layout.
     */
    private void showBannerAd() {
        if (!AppConfig.adsRemoved) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String bannerId = getString(StringResources.banner_ad_unit);
                    AdManager.getInstance().loadBanner(ViewerDetailActivity.getViewerContext(ViewerDetailActivity.this), (RelativeLayout) findViewById(ResourceIds.ad_container), bannerId, getString(StringResources.banner_ad_placement));
                }
            });
        }
    }

    /**
     * The action bar's own title is cleared so only the custom toolbar_title view, set by
     * setTitleText, shows the title.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");
        this.setTitleText(this.getString(StringResources.viewer_detail_title));
    }

    /**
     * Builds the pose row on the UI thread with the given renderer, then swaps the hidden capture
     * viewer for the interactive one; buttons are appended to pose_button_layout each time it
     * runs.
     */
    public void showPoseButtons(final SkinRenderer presenter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout poseLayout = (LinearLayout) findViewById(ResourceIds.pose_button_layout);
                if (ViewerDetailActivity.getPoseList() != null) {
                    ArrayList poseList = ViewerDetailActivity.getPoseList();
                    Iterator poseIterator = poseList.iterator();

                    int count = 0;
                    while (poseIterator.hasNext()) {
                        // Post-increment makes indexes 0, 1, 2 and so on in list order, matching
                        // how the click listener looks poses up, e.g. the first button gets tag 0
                        // and applies defaultPose.
                        int index = count++;
                        HashMap pose = (HashMap) poseIterator.next();
                        // Inflated with a null root, so the button has no layout params until
                        // addView gives it the LinearLayout's defaults.
                        View btn = LayoutInflater.from(ViewerDetailActivity.getViewerContext(ViewerDetailActivity.this)).inflate(LayoutResources.pose_button, null);
                        ImageView poseImage = (ImageView) btn.findViewById(ResourceIds.pose_image);
                        btn.setTag(Integer.valueOf(index));
                        btn.setOnClickListener(ViewerDetailActivity.getPoseClickListener(ViewerDetailActivity.this));

                        DebugLog.logDebug(DebugLog.callerTag(), "Fragment tag Make Pose buttons " + pose + " :: " + presenter);
                        // Each thumbnail is the renderer's capture of the skin in that pose,
                        // copied into a new Bitmap for the button image.
                        Bitmap capture = Bitmap.createBitmap(presenter.captureWithPose(pose));
                        DebugLog.logDebug(DebugLog.callerTag(), "Pose : " + index + ", " + capture.getWidth() + capture.getHeight());
                        poseImage.setImageBitmap(capture);
                        poseLayout.addView(btn);
                        // Params are read only after addView for the reason above; weight 1 with
                        // full height splits the row evenly, so five poses each take a fifth of
                        // the width.
                        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        layoutParam.weight = 1.0F;
                        layoutParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        btn.setLayoutParams(layoutParam);
                    }
                }

                // Captures are done: drop the hidden capture viewer and show the interactive one
                ViewerDetailActivity.this.findViewById(ResourceIds.capture_viewer_container).setVisibility(View.GONE);
                FragmentManager fragmentManager = ViewerDetailActivity.this.getSupportFragmentManager();

                // If detaching the capture fragment throws IllegalStateException, it is logged and
                // the interactive viewer below is still installed.
                try {
                    Fragment captureFragment = fragmentManager.findFragmentByTag("VIEWER_FOR_CAPTURE");
                    fragmentManager.beginTransaction().detach(captureFragment).commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // The interactive viewer is built from the same bytes and source as the capture
                // viewer and tagged VIEWER, the tag the upload code looks up.
                fragmentManager.beginTransaction().replace(ResourceIds.viewer_container, ViewerActivityFragment.newInstance(false, ViewerDetailActivity.getImageBytes(ViewerDetailActivity.this), ViewerDetailActivity.getFullViewFrom(ViewerDetailActivity.this), null), "VIEWER").commit();
            }
        });
    }

    /**
     * These static accessors let the anonymous listener and runnables read this activity's private
     * fields.
     */
    static Context getViewerContext(ViewerDetailActivity activity) {
        return activity.viewerContext;
    }

    static byte[] getImageBytes(ViewerDetailActivity activity) {
        return activity.imageBytes;
    }

    static View.OnClickListener getPoseClickListener(ViewerDetailActivity activity) {
        return activity.poseClickListener;
    }

    static String getFullViewFrom(ViewerDetailActivity activity) {
        return activity.fullViewFrom;
    }

    static SkinRenderer getPresenter(ViewerDetailActivity activity) {
        return activity.presenter;
    }

    /**
     * Returns the shared static list itself, not a copy, so callers see and can change the same
     * pose maps.
     */
    static ArrayList getPoseList() {
        return poseList;
    }

    public void setPresenter(SkinRenderer presenter) {
        this.presenter = presenter;
    }

    /**
     * Finds toolbar_title once and caches it; if the view cannot be found the NullPointerException
     * is caught and the title falls back to the action bar.
     */
    public void setTitleText(String titleStr) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        try {
            if (this.titleView == null) {
                DebugLog.logDebug(DebugLog.callerTag(), "Null Txt..." + titleStr);
                this.titleView = (TextView) this.findViewById(ResourceIds.toolbar_title);
            }

            this.titleView.setText(titleStr);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(titleStr);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutResources.activity_viewer_detail);
        this.viewerContext = this;
        // Only phones are locked to portrait; tablets keep free rotation.
        if (!Application.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.fullViewFrom = this.getIntent().getStringExtra("FULL_VIEW_FROM");
        this.imageBytes = this.getIntent().getByteArrayExtra("FULL_VIEW_BYTE");
        this.modelName = this.getIntent().getStringExtra("FULL_VIEW_MODEL");
        DebugLog.logDebug(DebugLog.callerTag(), "Image byte " + this.imageBytes.length + ", " + this.fullViewFrom + ", " + this.modelName);
        this.setupToolbar();
        // The banner is loaded here and refreshed in onResume; onDestroy releases it.
        this.showBannerAd();
        AnalyticsTracker.getInstance().trackSimpleEvent("VIEW_3D_SKIN");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner loaded in showBannerAd.
        AdManager.getInstance().removeBanner(this.viewerContext, (RelativeLayout) this.findViewById(ResourceIds.ad_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager manager = this.getSupportFragmentManager();
        // The capture viewer is added only when none is found by tag, so later resumes, or a
        // restore where the fragment manager brings it back, do not add a second one.
        Fragment fragmentByTag = manager.findFragmentByTag("VIEWER_FOR_CAPTURE");
        if (fragmentByTag == null) {
            manager.beginTransaction().replace(ResourceIds.capture_viewer_container, ViewerActivityFragment.newInstance(false, this.imageBytes, this.fullViewFrom, null), "VIEWER_FOR_CAPTURE").commit();
        }

        AdManager.getInstance().refreshBanner(this.viewerContext);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Preset poses: four values per body part
    static {
        // Insertion order fixes the button indexes: 0 defaultPose, 1 poseA, 2 poseB, 3 poseC, 4
        // poseD. Each map holds the same six keys, head, body, both arms and both legs, and is
        // looked up by these names when a pose is captured or applied.
        HashMap defaultPose = new HashMap();
        defaultPose.put("SKIN_LEG_R", new float[]{0.99990f, (float) 0.1, (float) 0, (float) 0});
        defaultPose.put("SKIN_LEG_L", new float[]{0.99990f, -(float) 0.1, (float) 0, (float) 0});
        defaultPose.put("SKIN_ARM_R", new float[]{0.99800f, (float) 0, (float) 0, (float) 0.1});
        defaultPose.put("SKIN_ARM_L", new float[]{0.99800f, (float) 0, (float) 0, -(float) 0.1});
        defaultPose.put("SKIN_HEAD", new float[]{(float) 1.0, (float) 0, (float) 0, (float) 0});
        defaultPose.put("SKIN_BODY", new float[]{(float) 1.0, (float) 0, (float) 0, (float) 0});
        poseList.add(defaultPose);
        HashMap poseA = new HashMap();
        poseA.put("SKIN_LEG_R", new float[]{0.89056146F, 0.5127468F, 0.11757702F, 0.09538164F});
        poseA.put("SKIN_LEG_L", new float[]{0.9458451F, 0.2292861F, -0.22526388F, -0.045399264F});
        poseA.put("SKIN_ARM_R", new float[]{0.7351275F, 0.4914891F, 0.24182235F, 0.39943463F});
        poseA.put("SKIN_ARM_L", new float[]{0.53189284F, 0.6799792F, -0.4759623F, -0.16786362F});
        poseA.put("SKIN_HEAD", new float[]{(float) 1.0, (float) 0, (float) 0, (float) 0});
        poseA.put("SKIN_BODY", new float[]{(float) 1.0, (float) 0, (float) 0, (float) 0});
        poseList.add(poseA);
        HashMap poseB = new HashMap();
        poseB.put("SKIN_LEG_R", new float[]{0.9729554F, -0.17940412F, 0.012184774F, 0.1449948F});
        poseB.put("SKIN_LEG_L", new float[]{0.97879684F, -0.20475F, 0.0034137974F, 0.0047449935F});
        poseB.put("SKIN_ARM_R", new float[]{0.37413788F, 0.80091035F, -0.34255487F, 0.31815028F});
        poseB.put("SKIN_ARM_L", new float[]{0.4397106F, 0.8819804F, -0.1691251F, -0.012722394F});
        poseB.put("SKIN_HEAD", new float[]{0.9565596F, 0.2649472F, -0.107496984F, -0.0569301F});
        poseB.put("SKIN_BODY", new float[]{0.9219871F, -0.29619366F, -0.20858422F, 0.13675456F});
        poseList.add(poseB);
        HashMap poseC = new HashMap();
        poseC.put("SKIN_LEG_R", new float[]{0.69669676F, 0.7109415F, 0.07648967F, 0.057665322F});
        poseC.put("SKIN_LEG_L", new float[]{0.7194714F, 0.69347525F, -0.0149209F, 0.0350787F});
        poseC.put("SKIN_ARM_R", new float[]{0.97088856F, 0.11284793F, -0.14384644F, 0.1547547F});
        poseC.put("SKIN_ARM_L", new float[]{0.9919256F, 0.08756049F, -0.0017471879F, -0.09172651F});
        poseC.put("SKIN_HEAD", new float[]{0.9926856F, -0.12025606F, -0.010507934F, -0.0018267899F});
        poseC.put("SKIN_BODY", new float[]{0.9855581F, -0.10397133F, 0.13053563F, 0.028736172F});
        poseList.add(poseC);
        HashMap poseD = new HashMap();
        poseD.put("SKIN_LEG_R", new float[]{0.97877663F, 0.194712F, -0.06340923F, 0.007932508F});
        poseD.put("SKIN_LEG_L", new float[]{0.9899411F, -0.13598476F, -0.0386494F, 0.005571018F});
        poseD.put("SKIN_ARM_R", new float[]{0.7524441F, 0.65814686F, -0.013395989F, 0.02216013F});
        poseD.put("SKIN_ARM_L", new float[]{0.80548674F, 0.5923842F, 0.0043073148F, -0.015921872F});
        poseD.put("SKIN_HEAD", new float[]{0.9740007F, -0.22080979F, -0.048766166F, -0.013698816F});
        poseD.put("SKIN_BODY", new float[]{0.9873634F, -0.06602695F, -0.14402421F, -0.003329952F});
        poseList.add(poseD);
    }
}
