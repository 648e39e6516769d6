/*
 * Hosts a skin viewer fragment and a part/face selector fragment: side by side on tablets, or with
 * the selector swapped in over the viewer on phones. onCreate reads the image bytes, model, title,
 * path and restore flag from the intent, plus any saved part and outer state, then setupLayout
 * places the viewer and, on tablets, opens the selector at once. openFaceSelector records the
 * chosen part and outer flag in fields that onSaveInstanceState writes out and setupLayout reads
 * back after recreation. restorePreviousEdit rebuilds a saved editing session from
 * SharedPreferences and launches the editor. System back and the home button both go through
 * exitEditor, which decides the result before default back handling runs, and activity results are
 * re-posted as events on a main-thread bus.
 */
package com.dalsabex.pelnedex.viewer;

import app.editor.EditorLauncher;

import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.MainThreadBus;

import skin.wardrobe.WardrobeDatabase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalsabex.pelnedex.AnimResources;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewerEditActivity extends AppCompatActivity {
    private Context context;

    /**
     * Set from the EXTRA_PREV_SKIN_EDIT intent extra and cleared by restorePreviousEdit, so the
     * saved edit is relaunched at most once per activity instance.
     */
    private boolean restorePending;
    /**
     * True when the saved bundle held either saved key; setupLayout reads it once and resets it,
     * so a later layout pass starts from the SKIN_HEAD default.
     */
    private boolean restoredFromState;

    private byte[] imgData;
    private String imageTitle, imageType, imagePath;

    //상태값 변수
    private boolean selectPartOpened;
    /**
     * Both point at fragment container views; sideContainerId is assigned only on tablets.
     */
    private int mainContainerId, sideContainerId;

    private TextView titleText;
    /**
     * Last part name and outer flag given to openFaceSelector; setOuterVisible also updates
     * prevOuterVisible on tablets. Both are written by onSaveInstanceState.
     */
    private String prevSelectedPart;
    private boolean  prevOuterVisible;

    // 백버튼(액션바 하단 시스템 뒤로가기) 재정의
    private OnBackPressedCallback backCallback;
    /**
     * Posts the banner load to the UI thread; the noAds flag is checked here as well as by the
     * caller.
     */
    private void showBannerAd() {
        if(!AppConfig.noAds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String unit_id = getString(StringResources.ad_banner_unit_id);
                    String position = getString(StringResources.ad_banner_position);

                    AdManager.getInstance().loadBanner(context, (RelativeLayout) findViewById(ResourceIds.ad_container), unit_id, position);
                }
            });
        }
    }

    private void setupLayout() {
        Toolbar toolbar = (Toolbar)findViewById(ResourceIds.toolbar);
        setSupportActionBar(toolbar);
        LinearLayout panelContainer = (LinearLayout)findViewById(ResourceIds.panel_container);

        // Tablets show the side container and lay the panels out horizontally in landscape and
        // vertically in portrait.
        if(Application.isTablet(context)) {
            //태블릿 모드
            if(Application.isLandscape(context)) {
                //가로 배치
                panelContainer.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                //세로 배치
                panelContainer.setOrientation(LinearLayout.VERTICAL);
            }
            findViewById(ResourceIds.side_fragment_container).setVisibility(View.VISIBLE);

            mainContainerId = ResourceIds.main_fragment_container;
            // sideContainerId is only assigned on tablets, and it is only read on tablet paths.
            sideContainerId = ResourceIds.side_fragment_container;
        } else {
            //개별 화면 모드
            panelContainer.setOrientation(LinearLayout.VERTICAL);
            // Phones hide the side container, so the selector later replaces the viewer in the
            // main container instead.
            findViewById(ResourceIds.side_fragment_container).setVisibility(View.GONE);

            mainContainerId = ResourceIds.main_fragment_container;
        }

        titleText = (TextView) findViewById(ResourceIds.title_text);

        // 다시 불려졌을때 변했던 화면 모드 복원 부분
        String prevPart = "SKIN_HEAD";
        boolean prevOuter = false;
        // With no saved state the viewer opens on SKIN_HEAD with outer hidden.
        if(restoredFromState) {
            if(prevSelectedPart != null)
                prevPart = prevSelectedPart;
            prevOuter = prevOuterVisible;

            restoredFromState = false;
        }
        // 스킨 뷰어 화면
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag VIEWER_SELECT is what setOuterVisible looks up; commit() is asynchronous, so the
        // fragment is not findable until the transaction runs.
        ft.replace(mainContainerId, ViewerActivityFragment.newInstance(true, imgData, "FROM_WARDROBE", prevPart), "VIEWER_SELECT").commit();

        // Only tablets open the selector here; on phones it opens only when openFaceSelector is
        // called.
        if (Application.isTablet(context)) { // 자동 화면 복원
            openFaceSelector(prevPart, prevOuter);
        }

        // 상단 광고 삽입
        if (!AppConfig.noAds) {
            showBannerAd();
        }
    }

    // 이전 편집 상태로 에디터를 다시 연다
    private void restoreSavedState() {
        // 편집하던 이미지 정보 가져오기
        SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // The loop reads a copy, so the set handed back by the preferences is never iterated or
        // changed directly.
        Set<String> setStr = prefs.getStringSet("PREF_TEMP_SKIN_INFO", new HashSet<>());
        Set<String> cloneSetStr = new HashSet<>(setStr);

        final Map<String, String> info = new HashMap<>();

        for(String item : cloneSetStr) {
            // Each entry has the form KEY:VALUE, so "POS_X:8" puts key POS_X with value "8"; if
            // two entries share a key, the one iterated last wins, and HashSet order is
            // unspecified.
            String[] pair = item.split(":");

            info.put(pair[0], pair[1]);
        }

        // 편집하던 스킨의 부위를 복원한다.
        openFaceSelector(info.get("PART"), info.containsKey("2ND_POS_X"));
        // With this flag set, exitEditor returns RESULT_OK when the activity closes.
        ViewerFlags.skinChanged = true; // 종료 시 결과를 돌려주도록 표시

        final String prevImagePath = prefs.getString("PREF_TEMP_SKIN_PATH", null);

        DebugLog.logWarning(DebugLog.callerTag(), "RESTORE INFO : " + info + ", PrevImage " + prevImagePath);

        // Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so a
        // missing POS_X, POS_Y, WIDTH or HEIGHT ends here in the toast and the editor is not
        // launched.
        try {
            // 편집하던 특정 부위 스킨
            final String face = info.get("FACE");

            // 편집 영역 정보
            final int posX = Integer.parseInt(info.get("POS_X"));
            final int posY = Integer.parseInt(info.get("POS_Y"));
            final int width = Integer.parseInt(info.get("WIDTH"));
            final int height = Integer.parseInt(info.get("HEIGHT"));

            // 2레이어 편집영역 배경 정보
            final int[] secondBgInfo;
            // The four second-layer values are kept in x, y, width, height order in secondBgInfo.
            if (info.containsKey("2ND_POS_X")) {
                int secX = Integer.parseInt(info.get("2ND_POS_X"));
                int secY = Integer.parseInt(info.get("2ND_POS_Y"));
                int secWidth = Integer.parseInt(info.get("2ND_WIDTH"));
                int secHeight = Integer.parseInt(info.get("2ND_HEIGHT"));
                secondBgInfo = new int[]{secX, secY, secWidth, secHeight};

                DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit Restore : " + secX + ", " + secY + ", " + secWidth + ", " + secHeight);
            } else {
                secondBgInfo = null;
            }

            // Launches the editor for a result with request code INTENT_EDIT_SKIN; the listener
            // only fills in the intent extras.
            EditorLauncher.launchEditorForResult(this, ViewerConstants.INTENT_EDIT_SKIN, new EditorLauncher.IntentListener() {
                @Override
                public void onIntentReady(Intent it) {
                    // 스킨 에디팅 페이지 오픈
                    it.putExtra("IMAGE_TITLE", getSkinTitle());
                    // The path is the one stored in preferences, not this activity's imagePath.
                    it.putExtra("IMAGE_PATH", prevImagePath);
                    it.putExtra("IMAGE_TYPE", getSkinModel());

                    it.putExtra("SELECTED_PART", info.get("PART"));
                    it.putExtra("SELECTED_FACE", face);

                    it.putExtra("POS_X", posX);
                    it.putExtra("POS_Y", posY);
                    it.putExtra("CANVAS_WIDTH", width);
                    it.putExtra("CANVAS_HEIGHT", height);

                    // True whenever the saved FACE value contains "_2ND".
                    it.putExtra("EDIT_2ND_LAYER", face.contains("_2ND"));

                    // 실행 플래그 전달
                    it.putExtra("EDIT_PREVIOUS", true);

                    // Added only when all four 2ND_ values parsed.
                    if (secondBgInfo != null) {
                        it.putExtra("EDIT_2ND_BG_INFO", secondBgInfo);
                    }
                }
            }, false, null);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(context, getString(StringResources.error_restore_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a phone with the selector open, back restores the select-part title and hint and clears
     * the flag without setting a result. Otherwise RESULT_OK is set when the skin was changed or
     * updated. The callback is then disabled so that onBackPressed reaches default handling
     * (popping the back stack or finishing) instead of calling exitEditor again, and it is
     * re-enabled afterwards.
     */
    private void exitEditor() {
        DebugLog.logWarning(DebugLog.callerTag(), "Activity Result.... " + selectPartOpened + ",,,,,," + ViewerFlags.skinChanged);
        if (selectPartOpened && !Application.isTablet(context)) {
            setTitle(getString(StringResources.title_select_part));
            titleText.setText(getString(StringResources.hint_select_part));
            selectPartOpened = false;
        } else if (ViewerFlags.skinChanged || ViewerFlags.skinUpdated) {
            setResult(RESULT_OK);
        }

        backCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        backCallback.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);

        // Re-posts each result as an ActivityResultEvent on the main thread, so bus subscribers
        // receive it rather than this method handling it.
        MainThreadBus.getInstance().postToMain(new ActivityResultEvent(aRequestCode, aResultCode, aData));

        DebugLog.logWarning(DebugLog.callerTag(), "Viewer Activity Result : " + aRequestCode + ", " + aResultCode + ", " + aData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_viewer_edit);
        context = this;

        // Only phones are locked to portrait; tablets can rotate and are rebuilt through the
        // saved-state path.
        if(!Application.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 백버튼(액션바 하단 시스템 뒤로가기) 재정의
        backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    exitEditor();
                }
            };
        // Tied to this activity's lifecycle, so the callback is active only while the activity is
        // started.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        if(savedInstanceState != null) { // 상태 복원으로 다시 생성된 경우
            DebugLog.logWarning(DebugLog.callerTag(), "ORIENTATION....Exist " + savedInstanceState);

            if (savedInstanceState.containsKey("PREV_SELECTED_PART")) {
                prevSelectedPart = savedInstanceState.getString("PREV_SELECTED_PART");
                restoredFromState = true;

                // Each key is removed once read.
                savedInstanceState.remove("PREV_SELECTED_PART");
            }

            if (savedInstanceState.containsKey("PREV_OUTER_VISIBLE")) {
                prevOuterVisible = savedInstanceState.getBoolean("PREV_OUTER_VISIBLE");
                restoredFromState = true;

                savedInstanceState.remove("PREV_OUTER_VISIBLE");
            }
        }

        // All four values may be null; imgData goes straight to the viewer fragment in
        // setupLayout.
        imgData = getIntent().getByteArrayExtra("EXTRA_IMAGE_BYTE");
        imageType = getIntent().getStringExtra("EXTRA_SKIN_MODEL");
        imageTitle = getIntent().getStringExtra("EXTRA_SKIN_TITLE");
        imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");

        // 이전 스킨 편집 복원 여부
        restorePending = getIntent().getBooleanExtra("EXTRA_PREV_SKIN_EDIT", false);
        DebugLog.logWarning(DebugLog.callerTag(), "Image byte " + (imgData != null ? imgData.length : "null") + ", " + imageType + ", " + imageTitle + " :: Edit prev " + restorePending + " :: " + imagePath);

        // Must run after the extras and saved state are read, since it uses imgData,
        // prevSelectedPart and restoredFromState.
        setupLayout();

        // 복원 플래그를 인텐트에서 제거한다.
        if(restorePending) {
            // Later reads of this intent then see no restore request.
            getIntent().removeExtra("EXTRA_PREV_SKIN_EDIT");
        }

        // Analytics - Track Event
        AnalyticsTracker.getInstance().trackSimpleEvent("EDIT_SKIN");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().removeBanner(context, (RelativeLayout) findViewById(ResourceIds.ad_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the home button through the dispatcher, so it reaches exitEditor just like
            // system back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.getInstance().refreshBanner(context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
        // If openFaceSelector never ran, null is stored; onCreate still finds the key, getString
        // returns null, and setupLayout keeps SKIN_HEAD.
        outState.putString("PREV_SELECTED_PART", prevSelectedPart);
        outState.putBoolean("PREV_OUTER_VISIBLE", prevOuterVisible);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Part names other than the six listed keep the head title. On tablets the selector replaces
     * the side container with no back-stack entry. On phones it replaces the viewer with
     * animations and is pushed onto the back stack under VIEWER_SELECT, so back returns to the
     * viewer. An IllegalStateException from the transaction is printed and ignored, and the state
     * fields keep their new values.
     */
    public void openFaceSelector(String partName, boolean outerVisible) {
        String title = getString(StringResources.part_head);

        if(partName.contentEquals("SKIN_HEAD"))
            title = getString(StringResources.part_head);
        else if(partName.contentEquals("SKIN_BODY"))
            title = getString(StringResources.part_body);
        else if(partName.contentEquals("SKIN_ARM_L"))
            title = getString(StringResources.part_arm_left);
        else if(partName.contentEquals("SKIN_ARM_R"))
            title = getString(StringResources.part_arm_right);
        else if(partName.contentEquals("SKIN_LEG_L"))
            title = getString(StringResources.part_leg_left);
        else if(partName.contentEquals("SKIN_LEG_R"))
            title = getString(StringResources.part_leg_right);

        setTitle(title);
        titleText.setText(getString(StringResources.hint_select_face));

        DebugLog.logWarning(DebugLog.callerTag(), "Select Part fragment open : " + imageTitle);
        try {
            FragmentManager fm = getSupportFragmentManager();

            // Set before the transaction so exitEditor treats the next back press on a phone as
            // closing the selector.
            selectPartOpened = true;

            DebugLog.logWarning(DebugLog.callerTag(), "ORIENTATION....check " + restoredFromState + " :: " + prevOuterVisible + " :: " + prevSelectedPart + " :::: " + partName + " :: " + outerVisible);

            prevSelectedPart = partName;
            prevOuterVisible = outerVisible;

            // 얼굴 부위 선택 화면 열기
            if (Application.isTablet(context)) {
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(sideContainerId, ViewerPartFragment.newInstance(partName, imageTitle, null, outerVisible), "VIEWER_SELECT_FACE").commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(AnimResources.fragment_enter, AnimResources.fragment_exit).replace(mainContainerId, ViewerPartFragment.newInstance(partName, imageTitle, null, outerVisible), "VIEWER_SELECT_FACE").addToBackStack("VIEWER_SELECT").commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


    }
    /**
     * Runs restoreSavedState only when the intent asked for a restore and it has not yet run in
     * this instance.
     */
    public void restorePreviousEdit() {
        if (!restorePending)
            return;

        restorePending = false;
        restoreSavedState();
    }
    /**
     * Returns the SKIN entry of the wardrobe item with this title cast to byte[], or null when no
     * item is found.
     */
    protected byte[] loadSkinBytes(String skinTitle) {
        final Map<String, Object> skinObj = WardrobeDatabase.getInstance().getWardrobeItem(skinTitle);

        if (skinObj != null)
            return (byte[]) skinObj.get("SKIN");

        return null;
    }

    /**
     * Returns the path the editor should open, writing the wardrobe skin to a temp file when
     * needed.
     */
    public String prepareEditImage() {

        // A temp file is made only when no path was given. Every call writes to the same
        // "EDIT.png" name in the temp folder. The editor deletes its file as it closes, so a
        // path whose file is gone is written again.
        if (imagePath == null || imagePath.length() == 0 || !new File(imagePath).exists()) {
            final byte[] skinBytes = loadSkinBytes(imageTitle);
            final Bitmap skinBitmap = BitmapUtils.decodeRawPixels(skinBytes);

            // If decoding yields no bitmap, imagePath is returned unchanged and may be null or
            // point to a missing file.
            if (skinBitmap != null) {
                imagePath = BitmapUtils.saveBitmap(skinBitmap, "EDIT.png", BitmapUtils.StorageFolder.Temp);

                DebugLog.logWarning(DebugLog.callerTag(), "Temp editing file generated. " + imagePath);

                // Stored back into the intent so later reads of EXTRA_IMAGE_PATH see the temp
                // file.
                getIntent().putExtra("EXTRA_IMAGE_PATH", imagePath);
            }
        }

        return imagePath;
    }


    public String getSkinTitle() {
        return imageTitle;
    }

    public String getSkinModel() {
        return imageType;
    }

    /**
     * Only tablets act on this. Outer maps to 1 and anything else maps to 0.
     */
    public void setFaceOrientation(boolean outer) {
        // The lookup uses the tag VIEWER_SELECT_FACE; nothing happens if that fragment is absent
        // or is not a ViewerPartFragment.
        if (Application.isTablet(context)) {
            Fragment currentPanel = getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_FACE");

            if (currentPanel instanceof ViewerPartFragment) {
                ViewerPartFragment pf = (ViewerPartFragment) currentPanel;
                pf.setCurrentPage((outer) ? 1 : 0);
            }
        }
    }

    /**
     * On tablets only, records the flag so it survives recreation and passes it to the viewer
     * fragment tagged VIEWER_SELECT when that fragment is present.
     */
    public void setOuterVisible(boolean outer) {
        if (Application.isTablet(context)) {
            prevOuterVisible = outer;

            Fragment currentPanel = getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT");

            if (currentPanel instanceof ViewerActivityFragment) {
                ((ViewerActivityFragment) currentPanel).setOuterVisible(outer);
            }
        }
    }
}
