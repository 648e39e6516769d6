/*
 * Builds a screen where a skin is posed and placed over a chosen background, then shared as a
 * copied link or saved as an image. onResume adds two viewer fragments: "VIEWER" stays on screen,
 * and "VIEWER_FOR_CAPTURE" lives only until setSkinModel has rendered pose thumbnails, after which
 * refreshCaptureViewer removes it. applySkinModel stores the renderer in skinModel, which pose
 * taps, custom pose saving and captureSkinImage all read. Sharing goes through buildShareUrl or
 * uploadAndShare, then shortenUrl on a worker thread, and the final link is cached in shareUrl
 * before it is copied to the clipboard.
 */
package com.dalsabex.pelnedex.viewer;

import app.paint.SkinRenderer;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.JsonUtils;
import skin.wardrobe.WardrobeDatabase;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AttrIds;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinShareActivity extends AppCompatActivity {
    /**
     * Holds this activity so dialogs, toasts and progress calls made from inner classes and
     * worker-thread callbacks have a Context.
     */
    private Context context;

    private View headerView;
    private ImageView previewImage;
    private ViewGroup posesTab, backgroundsTab;
    private ViewGroup shareLinkButton, saveImageButton;
    private ViewGroup captureArea;
    private View posePanel;
    private View backgroundPanel;
    private RecyclerView poseRecycler;
    private PoseAdapter poseAdapter;
    private RecyclerView backgroundRecycler;
    private ThumbnailAdapter backgroundAdapter;
    /**
     * Both launchers are registered in onCreate; launchImagePicker uses this one on API 33 and up
     * and contentLauncher below that.
     */
    private ActivityResultLauncher photoPickerLauncher;
    private ActivityResultLauncher contentLauncher;

    /**
     * The on-screen viewer, set by onResume; applySkinModel calls setOuterVisible on it without a
     * null check, so it must be assigned before a renderer arrives.
     */
    private ViewerActivityFragment viewerFragment;

    private String fromView;
    /**
     * Raw skin data from the intent, passed unchanged to both viewer fragments; null when the
     * extra is absent.
     */
    private byte[] fullViewBytes;
    private String modelName;
    private String skinUrl;

    /**
     * Set only by applySkinModel on the main thread; until then captureSkinImage returns null and
     * the pose handlers in onPoseChosen cannot run.
     */
    private SkinRenderer skinModel;
    /**
     * Keeps the first renderer passed to setSkinModel; later calls leave it unchanged.
     */
    private SkinRenderer pendingSkinModel;
    private Handler mainHandler;

    /**
     * Pose thumbnails kept index-aligned with poses, so thumbnail i shows pose i; filled by
     * setSkinModel and handed to poseAdapter.
     */
    private final ArrayList bitmapList = new ArrayList();
    /**
     * Static, so it is loaded once when the class is first used and shared by every instance;
     * onPoseChosen reloads it after a custom pose is stored or a tap falls past its end.
     */
    private static List poses = SkinPoseStore.getAllPoses(Application.getAppContext());

    /**
     * Drawable ids of the preset backgrounds; bindViews decodes each into a thumbnail, and a
     * numeric EXTRA_BACKGROUND is an index into this order.
     */
    private static final List backgroundResIds = PoseIcons.getIconIds();

    /**
     * Once a share finishes this holds the final link, and later share taps copy it again without
     * any network request.
     */
    private String shareUrl = null;

    @Override
    public void finish() {
        super.finish();
        // Pairs with the slide-in played in onCreate, so the screen slides out on every exit path,
        // including the close button.
        overridePendingTransition(AttrIds.hold, AttrIds.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackSimpleEvent("SHARE_SKIN");

        context = this;
        // Created before any callback can arrive, because setSkinModel and applySkinModel post
        // their work to it.
        mainHandler = new Handler(Looper.getMainLooper());

        overridePendingTransition(AttrIds.slide_in, AttrIds.hold);

        setContentView(LayoutResources.activity_skin_share);

        // Pads the root by the system bar insets so content stays clear of the bars; returning the
        // insets unconsumed lets child views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.root_layout), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Paints both system bars black and turns off light appearance so the bar icons draw light
        // on the dark bars.
        setTransparentBars();

        // Read once here for the fragments created in onResume; each field is null when its extra
        // was not supplied.
        fromView = this.getIntent().getStringExtra("FULL_VIEW_FROM");
        fullViewBytes = this.getIntent().getByteArrayExtra("FULL_VIEW_BYTE");
        modelName = getIntent().getStringExtra("FULL_VIEW_MODEL");
        skinUrl = getIntent().getStringExtra("EXTRA_SKIN_URL");

        // The Activity Result API requires registration before the activity is started, so this
        // has to stay in onCreate rather than move to a click handler.
        registerPickers();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag lets a recreated activity reuse the restored fragment
        // instead of stacking a second viewer on top.
        Fragment viewerFragment = fm.findFragmentByTag("VIEWER");

        if (viewerFragment instanceof ViewerActivityFragment) {
            this.viewerFragment = (ViewerActivityFragment) viewerFragment;
        }

        // This checks the local lookup result, which shadows the field; a new viewer is created
        // only when no fragment carries the "VIEWER" tag.
        if (viewerFragment == null) {
            final boolean isThumbnailView = false;
            this.viewerFragment = ViewerActivityFragment.newInstanceWithBackground(isThumbnailView, fullViewBytes, fromView, null, false);

            fm.beginTransaction()
                    .replace(ResourceIds.viewer_container, this.viewerFragment, "VIEWER")
                    .commit();
        }

        // Runs on every resume; because refreshCaptureViewer removes the capture fragment once
        // thumbnails are done, coming back to this screen adds it again and thumbnails are
        // rendered anew.
        showCaptureViewer();
    }

    /**
     * Shows the container and adds a fresh capture viewer only when none is attached; onPoseChosen
     * also calls this after storing a custom pose so the new pose gets a thumbnail.
     */
    private void showCaptureViewer() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment captureViewFragment = fm.findFragmentByTag("VIEWER_FOR_CAPTURE");
        if (captureViewFragment == null) {
            View captureViewContainer = findViewById(ResourceIds.capture_viewer_container);
            if (captureViewContainer != null) {
                captureViewContainer.setVisibility(View.VISIBLE);
            }

            boolean isThumbnailView = false;
            ViewerActivityFragment viewFragmentForCapture = ViewerActivityFragment.newInstance(isThumbnailView, fullViewBytes, fromView, null);

            fm.beginTransaction()
                    .replace(ResourceIds.capture_viewer_container, viewFragmentForCapture, "VIEWER_FOR_CAPTURE")
                    .commit();
        }
    }

    /**
     * Receives the renderer of the capture viewer and renders a thumbnail for every pose.
     */
    public void setSkinModel(final SkinRenderer model) {
        if (pendingSkinModel == null) { pendingSkinModel = model; }

        // The work is posted to the main thread because it updates the adapter and commits a
        // fragment transaction, and the renderer may call in from another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != poses) {
                    // The first call, while the list holds fewer than the presets, captures a
                    // thumbnail for every pose. After that, only the newest pose is captured: it
                    // is appended when its index is past the end of the list, otherwise it
                    // replaces the entry at the newest pose's index.
                    if (bitmapList.size() < SkinPoseStore.presetPoses.size()) {
                        for (final Object poseObject : poses) {
                            final HashMap<String, Float[]> pose = (HashMap<String, Float[]>) poseObject;
                            final Bitmap capturedBitmap = Bitmap.createBitmap(model.captureWithPose(pose));
                            bitmapList.add(capturedBitmap);
                        }
                    }
                    else {
                        // With 5 presets and a sixth, custom pose, a list of 5 thumbnails gives
                        // lastPos 5, which is not below 5, so the capture is appended; if the list
                        // already has 6 entries, index 5 is overwritten instead.
                        final int lastPos = poses.size() - 1;
                        final HashMap<String, Float[]> pose = (HashMap<String, Float[]>) poses.get(lastPos);
                        final Bitmap capturedBitmap = Bitmap.createBitmap(model.captureWithPose(pose));
                        if (lastPos >= bitmapList.size()) {
                            bitmapList.add(capturedBitmap);
                        }
                        else {
                            bitmapList.set(lastPos, capturedBitmap);
                        }
                    }
                }

                // Null only before bindViews has run; the thumbnails stay in bitmapList either
                // way.
                if (poseAdapter != null)
                    poseAdapter.setBitmaps(bitmapList);

                // Thumbnails are done, so the hidden capture viewer is removed until the next
                // resume or custom pose.
                refreshCaptureViewer();
            }
        });
    }

    public void refreshCaptureViewer() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment captureViewFragment = fm.findFragmentByTag("VIEWER_FOR_CAPTURE");
        if (captureViewFragment != null) {
            // commitAllowingStateLoss lets this run from a posted runnable even after instance
            // state has been saved, where a plain commit would throw.
            fm.beginTransaction()
                    .remove(captureViewFragment)
                    .commitAllowingStateLoss();
        }

        View captureViewContainer = findViewById(ResourceIds.capture_viewer_container);
        if (captureViewContainer != null) {
            captureViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * @thread Main Thread
     */
    private void applySkinDeferred(final SkinRenderer model) {
        // Runs on the main thread through the posted runnable, so the looper check in
        // applySkinModel passes this time.
        applySkinModel(model);
    }

    public void applySkinModel(final SkinRenderer model) {
        // A null renderer is ignored and leaves any earlier skinModel in place.
        if (null == model) { return; }

        // Off the main thread the call is reposted and returns at once; if mainHandler is not yet
        // created, the call is dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (null != mainHandler) {
                mainHandler.post(() -> applySkinDeferred(model));
            }
            return;
        }

        skinModel = model;

        final boolean layerVisible;
        final Intent intent = getIntent();
        // Without the extra the outer layer stays visible.
        layerVisible = intent.getBooleanExtra("EXTRA_LAYER_ON", true);
        viewerFragment.setOuterVisible(layerVisible);

        // readPoseExtra may return null, and that null is passed to applyPose as it is.
        final HashMap<String, Float[]> pose = readPoseExtra();
        model.applyPose(pose);
    }

    /**
     * The cast only checks that the extra is a HashMap; its key and value types are unchecked, so
     * wrong element types would fail later, where the pose is read.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Float[]> readPoseExtra() {
        final Object extra = this.getIntent().getSerializableExtra("EXTRA_POSE");
        if (extra == null) {
            return null;
        }
        try {
            return (HashMap<String, Float[]>) extra;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Views binding
    // ═══════════════════════════════════════════════════════════════

    private void bindViews() {
        // Binds every control in one pass from onCreate; the panel and adapter fields set here are
        // what the click handlers and setSkinModel use later.
        findViewById(ResourceIds.close_button).setOnClickListener((v) -> onCloseClicked(v));

        headerView = findViewById(ResourceIds.header);
        previewImage = findViewById(ResourceIds.preview_image);

        // "포즈 변경" / "배경 변경" 탭
        posesTab = findViewById(ResourceIds.pose_tab);
        posesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPosePanel();
            }
        });

        backgroundsTab = findViewById(ResourceIds.background_tab);
        backgroundsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundPanel();
            }
        });

        // "링크 공유" / "이미지 저장" 버튼
        shareLinkButton = findViewById(ResourceIds.share_link_button);
        shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestShareLink();
            }
        });

        saveImageButton = findViewById(ResourceIds.save_image_button);
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureAndSave();
            }
        });

        // 캡처 영역 (배경 + 스킨 뷰어)
        captureArea = findViewById(ResourceIds.capture_area);

        // ── Panel 1: 포즈 ────────────────────────────────
        // 패널 닫기
        findViewById(ResourceIds.pose_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // posePanel is assigned a few lines below; the listener only reads it on a later
                // click, after bindViews has finished.
                posePanel.setVisibility(View.GONE);
            }
        });
        posePanel = findViewById(ResourceIds.pose_panel);
        poseRecycler = (RecyclerView) findViewById(ResourceIds.pose_recycler);
        poseRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter reports the tapped position, its thumbnail and whether the custom slot was
        // tapped; onPoseChosen treats a null thumbnail like the custom slot.
        poseAdapter = new PoseAdapter(context, (pos, bitmap, isCustom) -> onPoseChosen(pos, bitmap, isCustom));
        poseRecycler.setAdapter(poseAdapter);

        // ── Panel 2: 배경 ────────────────────────────────
        // 패널 닫기
        findViewById(ResourceIds.background_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundPanel.setVisibility(View.GONE);
            }
        });
        backgroundPanel = findViewById(ResourceIds.background_panel);

        backgroundRecycler = (RecyclerView) findViewById(ResourceIds.background_recycler);
        backgroundRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // A tapped entry whose bitmap is null is the picker slot, and onBackgroundChosen opens the
        // image picker for it.
        backgroundAdapter = new ThumbnailAdapter(context, (pos, bitmap) -> onBackgroundChosen(pos, bitmap));

        final ArrayList resList = new ArrayList<>();
        for (Object iconResId : backgroundResIds) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (int)iconResId);
            resList.add(bitmap);
        }
        // Slot 1 opens the image picker
        resList.add(1, null);
        backgroundAdapter.setBitmaps(resList);

        backgroundRecycler.setAdapter(backgroundAdapter);

        // 초기 배경 상태 반영
        final String bgExtra = getIntent().getStringExtra("EXTRA_BACKGROUND");

        // Without the extra the preview keeps whatever image the layout sets.
        if (null != bgExtra) {
            boolean isPredefinedBg = false;
            boolean isCustomImage = false;

            try {
                // A numeric extra is a preset index; any other text falls through and is tried as
                // a file path.
                int backgroundIndex = Integer.parseInt(bgExtra);
                if (PoseIcons.isValidIndex(backgroundIndex)) {
                    setPreviewResource(PoseIcons.getIconId(backgroundIndex));
                    try {
                        // Converts a preset index to an adapter position that skips the picker
                        // slot: index 0 stays 0 and index 2 becomes 3.
                        backgroundAdapter.setSelectedIndex(backgroundIndex >= 1 ? backgroundIndex + 1 : backgroundIndex);
                    } catch (NumberFormatException ignored) { }
                    isPredefinedBg = true;
                }
            } catch (NumberFormatException ignored) { }

            if (!isPredefinedBg) {
                // decodeFile returns null for a missing or undecodable file, which leads to the
                // default background below.
                final Bitmap customBitmap = BitmapFactory.decodeFile(bgExtra);
                if (null != customBitmap) {
                    isCustomImage = true;
                    setPreviewBitmap(customBitmap);
                }
            }
            if (!isPredefinedBg && !isCustomImage) {
                setPreviewResource(DrawableResources.default_background);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Panel Tabs
    // ═══════════════════════════════════════════════════════════════

    private void showPosePanel() {
        posePanel.setVisibility(View.VISIBLE);
    }

    private void showBackgroundPanel() {
        backgroundPanel.setVisibility(View.VISIBLE);
    }

    private void requestShareLink() {
        // The share flow is the same for every tap; the cached link, when present, is reused
        // inside shareSkin.
        shareSkin(null);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Pose / Background 선택 처리
    // ═══════════════════════════════════════════════════════════════

    private void onPoseChosen(int pos, Bitmap bitmap, final boolean isCustomClick) {
        // A null thumbnail or the custom flag stores the renderer's current rotations as a new
        // pose; any other tap applies the stored pose at pos.
        DebugLog.logWarning(DebugLog.callerTag(), "Pose Change clicked : " + pos);
        if (bitmap == null || isCustomClick) {
            if (!isCustomClick) {
                Dialogs.showAlert(context, null, getString(StringResources.pose_saved_message));
            } else {
                Toast.makeText(context, getString(StringResources.pose_saved_toast), Toast.LENGTH_SHORT).show();
            }

            // Store user defined pose
            Map partRotations = skinModel.getPartRotations();
            SkinPoseStore.addCustomPose(Application.getAppContext(), partRotations);
            // Reloading picks up the pose just stored; the capture viewer shown next lets
            // setSkinModel render its thumbnail at the end of the list.
            poses = SkinPoseStore.getAllPoses(Application.getAppContext());
            showCaptureViewer();
        }
        else {
            // A position past the cached list means poses changed in storage, so the list is read
            // again before the range check.
            if (pos >= poses.size()) { poses = SkinPoseStore.getAllPoses(Application.getAppContext()); }
            if (null != poses && pos >= 0 && pos < poses.size()) {
                HashMap<String, Float[]> pose = (HashMap<String, Float[]>) poses.get(pos);
                if (null != pose) {
                    skinModel.applyPose(pose);
                }
            }
            else {
                final String locationInfo = DebugLog.callerTag();
                final StringBuilder sb = new StringBuilder();
                sb.append("Pose click out of range: ");
                sb.append("pos=").append(pos).append(", ");
                // A null list is logged as size -1 so it stays distinguishable from an empty one.
                sb.append("size=").append((null == poses) ? -1 : poses.size());
                DebugLog.logWarning(locationInfo, sb.toString());
            }
        }
    }

    private void onBackgroundChosen(int pos, Bitmap bitmap) {
        DebugLog.logWarning(DebugLog.callerTag(), "Background Change clicked : " + pos);

        if (bitmap == null) {
            // Picker results arrive later through onPhotoPicked or onContentPicked.
            launchImagePicker();
        } else {
            setPreviewBitmap(bitmap);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Preview
    // ═══════════════════════════════════════════════════════════════

    private void setPreviewBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }

    private void setPreviewResource(int resourceId) {
        previewImage.setImageResource(resourceId);
    }

    // ═══════════════════════════════════════════════════════════════
    //  링크 공유
    // ═══════════════════════════════════════════════════════════════

    private interface ShareCallback {
        /**
         * Receives the link produced by one step of the share chain; the upload step passes its
         * page link on to shortenUrl through this.
         */
        void onUrlReady(String shareUrl);
    }

    /**
     * Three paths: a cached link is copied straight away; an http or https skin URL is turned into
     * a page link and shortened; anything else is looked up in the wardrobe, uploaded, then
     * shortened. An empty skinUrl or a wardrobe entry without "PATH" copies nothing and shows no
     * message.
     */
    private void shareSkin(final Bitmap bitmap) {
        DebugLog.logWarning(DebugLog.callerTag(), "[Share] Start..");

        if (shareUrl != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "[Share] Share URL :: " + shareUrl);
            copyToClipboard(shareUrl);
            return;
        }

        final ShareCallback callback = new ShareCallback() {
            @Override
            public void onUrlReady(String shareUrl) {
                DebugLog.logWarning(DebugLog.callerTag(), "[Share] Final Share URL :: " + shareUrl);
                // Stored before copying so that later taps take the cached path at the top of this
                // method.
                SkinShareActivity.this.shareUrl = shareUrl;

                copyToClipboard(SkinShareActivity.this.shareUrl);
            }
        };

        if (skinUrl != null && !skinUrl.isEmpty()) {
            if (URLUtil.isHttpUrl(skinUrl) || URLUtil.isHttpsUrl(skinUrl)) {
                shortenUrl(buildShareUrl(skinUrl), callback);
                return;
            }
            else {
                // Local skin: upload it first, then shorten the resulting link
                String skinPath = skinUrl;
                Map info = WardrobeDatabase.getInstance().getWardrobeItem(skinPath);
                DebugLog.logWarning(DebugLog.callerTag(), "Info : " + info + ", " + skinPath);
                String bitmapPath = null;
                if (info != null) {
                    bitmapPath = (String) info.get("PATH");
                }
                if (bitmapPath != null) {
                    uploadAndShare(bitmapPath, new ShareCallback() {
                        @Override
                        public void onUrlReady(String shareUrl) {
                            // A null link from the upload step stops the chain, so nothing is
                            // shortened or copied.
                            if (shareUrl != null) {
                                shortenUrl(shareUrl, callback);
                            }
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Shows progress on the calling thread, runs the request on a new thread and dismisses
     * progress in the callback on both outcomes. On success the long URL is kept unless the
     * response carries data.url, so {"data":{}} still yields the original link.
     */
    private void shortenUrl(String shareUrl, final ShareCallback callback) {
        final String finalUrl = shareUrl;
        AppUtils.showProgress(context, getString(StringResources.progress_message));
        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().shortenUrl(finalUrl, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        AppUtils.dismissProgress(context);
                        if (!success) {
                            DebugLog.logWarning(DebugLog.callerTag(), "[Share][Shortening] Error :: " + response);
                            AppUtils.showError(context, response);
                        }
                        else {
                            String result = finalUrl;
                            if (response.has("data")) {
                                try {
                                    // The JSONException only covers a "data" value that is not an
                                    // object; then the long URL is used.
                                    Map data = JsonUtils.toMapOrEmpty(response.getJSONObject("data"));
                                    DebugLog.logWarning(DebugLog.callerTag(), "[Share][Shortening] GET RESULT DATA " + data);
                                    if (data.get("url") != null) {
                                        result = String.valueOf(data.get("url"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            DebugLog.logWarning(DebugLog.callerTag(), "[Share][Shortening] GET RESULT URL " + result);
                            callback.onUrlReady(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Resolves the wardrobe path, optionally writes the model name into the image metadata,
     * uploads the file and turns the returned file URL into a share page link. Every failure
     * branch dismisses the progress shown here before reporting the error.
     */
    private void uploadAndShare(String path, final ShareCallback callback) {
        DebugLog.logWarning(DebugLog.callerTag(), "[Share][Upload] start " + path);
        AppUtils.showProgress(context, getString(StringResources.progress_message));

        final String bitmapPath = path;
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = BitmapUtils.resolveUrl(bitmapPath);

                    if (AppConfig.WRITE_MODEL_METADATA) {
                        HashMap xmpData = BitmapUtils.readXmpMetadata(path);
                        // Missing metadata starts from an empty map so the model name can still be
                        // written.
                        if (null == xmpData) { xmpData = new HashMap<>(); }
                        xmpData.put("model", BitmapUtils.toSkinModelName(modelName));
                        DebugLog.logWarning(DebugLog.callerTag(), "[Share][Upload] META " + xmpData);
                        BitmapUtils.writeMetadata(path, xmpData);
                        DebugLog.logWarning(DebugLog.callerTag(), "[Share][Upload] read META " + BitmapUtils.readXmpMetadata(path));
                    }

                    UserSession.getInstance().uploadImageToS3(path, true, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject response) {
                            if (!success) {
                                AppUtils.dismissProgress(context);
                                AppUtils.showError(context, response);
                            }
                            else {
                                try {
                                    String resultUrl = response.getString("RESULT");
                                    DebugLog.logWarning(DebugLog.callerTag(), "[Share][Upload] Upload Result " + resultUrl + "\n\n" + BitmapUtils.readXmpMetadata(path));
                                    // Takes the text after the last slash and drops the last four
                                    // characters, so ".../abc123.png" gives "abc123"; this expects
                                    // a four-character extension such as ".png".
                                    String urlPath = resultUrl.substring(resultUrl.lastIndexOf("/") + 1, resultUrl.length() - 4);
                                    String webUrl = UserSession.getInstance().getShareUrl(UserSession.ShareType.SHARE);
                                    String shareUrl = webUrl + "/" + urlPath;
                                    AppUtils.dismissProgress(context);
                                    callback.onUrlReady(shareUrl);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AppUtils.dismissProgress(context);
                                    AppUtils.showError(context, response);
                                }
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    AppUtils.dismissProgress(context);
                    Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), String.valueOf(e.getLocalizedMessage()));
                }
            }
        }.start();
    }

    private String buildShareUrl(String skinUrl) {
        DebugLog.logWarning(DebugLog.callerTag(), "[Share][ShareUrl] Start.. " + skinUrl);
        String webUrl = UserSession.getInstance().getShareUrl(UserSession.ShareType.SHARE);
        if ("FROM_COMMUNITY".equals(fromView)) {
            // String.replace swaps every "/share" in the base URL, not only the first.
            webUrl = webUrl.replace("/share", "/skins");
        }
        String filename = null;
        try {
            Uri downloadUri = Uri.parse(skinUrl);
            String extractedPath = downloadUri.getLastPathSegment();
            if (extractedPath != null) {
                int dotIndex = extractedPath.lastIndexOf('.');
                // dotIndex > 0 keeps names that only start with a dot, so ".png" is used whole as
                // the filename.
                if (dotIndex > 0) {
                    filename = extractedPath.substring(0, dotIndex);
                }
                else {
                    filename = extractedPath;
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        DebugLog.logWarning(DebugLog.callerTag(), "[Share][ShareUrl] Filename : " + filename);

        if (null != filename && !filename.isEmpty()) {
            return webUrl + "/" + filename;
        }
        else {
            return webUrl;
        }
    }

    private void copyToClipboard(String url) {
        if (null != url) {
            // The copied text is the localized prefix, one space, then the link; a null link
            // copies nothing and shows no toast.
            String urlToCopy = getString(StringResources.share_text_prefix) + " " + url;

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("PELNEDEX_SHARED_URL", urlToCopy);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, getString(StringResources.link_copied), Toast.LENGTH_SHORT).show();
        }
        return;
    }

    private void captureAndSave() {
        // The capture draws views, so it runs here on the main thread; only the file write below
        // moves to a worker thread.
        final Bitmap bitmap = captureSkinImage();
        if (null == bitmap) {
            Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), getString(StringResources.image_save_failed));
            return;
        }

        AppUtils.showProgress(context, getString(StringResources.progress_message));
        new Thread(() -> {
            // The name uses whole seconds: 1234567 ms gives "Pelnedex_1234.jpeg". Two saves in the
            // same second get the same name.
            final String fileName = "Pelnedex_" + (System.currentTimeMillis() / 1000) + ".jpeg";
            final boolean success = BitmapUtils.saveToGallery(this, bitmap, fileName);

            // The result goes back to the UI thread, where showSaveResult dismisses the progress
            // shown above.
            runOnUiThread(() -> showSaveResult(success));
        }).start();
    }

    private void showSaveResult(boolean success) {
        AppUtils.dismissProgress(context);
        if (success) {
            Dialogs.showInfo(context, getString(StringResources.image_saved));
        } else {
            Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), getString(StringResources.image_save_failed));
        }
    }

    private void setTransparentBars() {
        final int color = Color.BLACK;

        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);

        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }
    }

    /**
     * Returns null when the capture area is missing, skinModel is unset or the view has not been
     * laid out. Otherwise it draws the capture area at the computed scale, then renders the skin
     * with its current rotations and stretches it over the viewer container's bounds.
     */
    private Bitmap captureSkinImage() {
        View captureTarget = findViewById(ResourceIds.capture_area);
        if (captureTarget == null || skinModel == null) {
            return null;
        }

        int baseW = captureTarget.getWidth();
        int baseH = captureTarget.getHeight();
        if (baseW <= 0 || baseH <= 0) {
            return null;
        }

        final float MAX_EXPORT_MP = 12f;
        final float scale = computeCaptureScale(baseW, baseH, MAX_EXPORT_MP);
        final int outW = Math.round(baseW * scale);
        final int outH = Math.round(baseH * scale);

        DebugLog.logWarning(DebugLog.callerTag(), "Capture :: base=" + baseW + "x" + baseH
                + " scale=" + scale + " target=" + outW + "x" + outH);

        Bitmap resultBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        // After scaling, the drawing below works in view pixels: a view of 1080 px drawn at scale
        // 1.5 fills 1620 output pixels.
        canvas.scale(scale, scale);

        // The background is swapped only for this draw, so the export gets an opaque dark base and
        // the screen keeps its own background afterwards.
        Drawable savedBackground = captureTarget.getBackground();
        captureTarget.setBackgroundColor(Color.parseColor("#1a1a1a"));
        captureTarget.draw(canvas);
        captureTarget.setBackground(savedBackground);

        Map partRotations = skinModel.getPartRotations();
        Bitmap skinBitmap = skinModel.captureWithPose(partRotations);
        if (skinBitmap != null) {
            // Hardware bitmaps cannot be drawn into a software Canvas, so the skin is copied to
            // ARGB_8888 first; if the copy fails, the original is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && skinBitmap.getConfig() == Bitmap.Config.HARDWARE) {
                final Bitmap swSkin = skinBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (swSkin != null) { skinBitmap = swSkin; }
            }

            View skinContainer = findViewById(ResourceIds.viewer_container);
            if (skinContainer != null && skinContainer.getWidth() > 0 && skinContainer.getHeight() > 0) {
                // getLeft and getTop are relative to the container's parent, while the canvas is
                // in capture-area coordinates.
                int left = skinContainer.getLeft();
                int top = skinContainer.getTop();
                int right = left + skinContainer.getWidth();
                int bottom = top + skinContainer.getHeight();
                Rect destRect = new Rect(left, top, right, bottom);

                canvas.drawBitmap(skinBitmap, null, destRect, null);
                DebugLog.logWarning(DebugLog.callerTag(), "Capture :: container "
                        + left + ", " + top + ", " + right + ", " + bottom);
            }
            // The skin bitmap is only needed for this composite, so it is freed right after
            // drawing.
            skinBitmap.recycle();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Capture :: result " + resultBitmap.getWidth() + resultBitmap.getHeight());
        return resultBitmap;
    }

    /**
     * Starts from display density × 1.5 and shrinks the scale when the ARGB output, at 4 bytes a
     * pixel, would pass the cap; the cap is compared with bytes, so 12 allows about 3.1 million
     * pixels.
     */
    private float computeCaptureScale(int baseW, int baseH, float maxMegapixels) {
        final float BASE_MULTIPLIER = 1.5f;
        float scale = getResources().getDisplayMetrics().density * BASE_MULTIPLIER;
        double bytesAtScale = (double) (baseW * scale) * (baseH * scale) * 4.0;
        double cap = maxMegapixels * 1024.0 * 1024.0;
        if (bytesAtScale > cap) {
            // Density 3 gives 4.5; a 1080×1350 view is then 118,098,000 bytes against 12,582,912,
            // the factor is about 0.326 and the scale about 1.47, giving roughly 1586×1983.
            scale *= (float) Math.sqrt(cap / bytesAtScale);
            // The floor of 1.0 keeps the output at least the view's own size, even when that
            // exceeds the cap.
            if (scale < 1.0f) { scale = 1.0f; }
        }
        return scale;
    }

    // ═══════════════════════════════════════════════════════════════
    //  이미지 파일 로드
    // ═══════════════════════════════════════════════════════════════

    private void registerPickers() {
        // Each launcher forwards its Uri to its own handler, and a null Uri from either means the
        // user cancelled.
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> onPhotoPicked((Uri) uri));
        contentLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> onContentPicked((Uri) uri));
    }

    /**
     * Uses the system photo picker on API 33 and up and GET_CONTENT below; a missing picker app or
     * a denied launch only shows a toast.
     */
    private void launchImagePicker() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                photoPickerLauncher.launch(
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
            } else {
                // Below API 33: GET_CONTENT fallback
                contentLauncher.launch("image/*");
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(StringResources.no_picker_app), Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onPhotoPicked(Uri uri) {
        if (null != uri) {
            loadPickedImage(uri);
        } else {
            DebugLog.logWarning(DebugLog.callerTag(), "PhotoPicker canceled");
        }
    }

    private void onContentPicked(Uri uri) {
        if (null != uri) {
            loadPickedImage(uri);
        } else {
            DebugLog.logWarning(DebugLog.callerTag(), "GetContent canceled");
        }
    }

    /**
     * Decodes the picked image, center-crops it to the preview's width and 1.6× that height, saves
     * it as the only temporary background file and shows it. The preview changes only when the
     * save returns a path; any decode failure shows an alert.
     */
    private void loadPickedImage(Uri imageUri) {
        Bitmap bitmap = null;
        String path = null;
        try {
            Bitmap source;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), imageUri);
                source = ImageDecoder.decodeBitmap(src,
                        new ImageDecoder.OnHeaderDecodedListener() {
                            @Override
                            public void onHeaderDecoded(ImageDecoder decoder,
                                                        ImageDecoder.ImageInfo info,
                                                        ImageDecoder.Source source) {
                                // The software allocator gives a bitmap whose pixels can be read
                                // for cropping and saving.
                                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            }
                        });
            } else {
                try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                    source = BitmapFactory.decodeStream(is);
                }
            }
            if (null == source) {
                Dialogs.showAlertOnUiThread(context, null,
                        getString(StringResources.image_load_failed));
                return;
            }

            int previewWidth = previewImage.getWidth();
            // Dividing by 1 / 1.6, which is 0.625, multiplies by 1.6, so a 1000 px wide preview
            // gives a 1600 px tall crop.
            int previewHeight = (int) (previewWidth / (1 / 1.6));

            Bitmap scaledImage = BitmapUtils.centerCropScale(source, previewWidth, previewHeight);
            BitmapUtils.StorageFolder storageFolder = BitmapUtils.StorageFolder.Normal;
            final String fileNamePrefix = "TempBackground-";
            final String fileName = fileNamePrefix + System.currentTimeMillis();

            // Earlier temporary backgrounds are deleted before the new one is written, so at most
            // one file with this prefix stays behind.
            BitmapUtils.deleteFilesWithPrefix(storageFolder, fileNamePrefix);
            path = BitmapUtils.saveBitmap(scaledImage, fileName, storageFolder);
            if (null != path) {
                bitmap = scaledImage;
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Dialogs.showAlertOnUiThread(this, null, getString(StringResources.image_load_failed));
            return;
        }

        if (null != bitmap) {
            setPreviewBitmap(bitmap);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Close
    // ═══════════════════════════════════════════════════════════════

    private void onCloseClicked(View view) {
        // finish() plays the slide-out transition set in this class's override.
        finish();
    }
}
