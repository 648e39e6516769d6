/*
 * Shows one skin in a viewer screen and offers saving, editing, exporting, sharing and community
 * actions on it, with behaviour chosen by the EXTRA_VIEW_FROM extra (FROM_WARDROBE, FROM_COMMUNITY
 * or FROM_SEARCH). onCreate reads the launch extras, initViews binds views and listeners and may
 * save at once, and onResume puts a ViewerActivityFragment tagged "VIEWER" into the container;
 * many actions take the skin bitmap back from that fragment. Saves run through proceedSave and
 * saveSkin, which write to WardrobeDatabase and may reopen this activity in wardrobe mode, steered
 * by the reopenAfterSave and directEditAfterSave flags. Server calls run on new threads and post
 * view updates through handler, and the busy flag makes guarded tap listeners ignore taps while
 * community details load.
 */
package com.dalsabex.pelnedex.viewer;

import app.editor.EditorLauncher;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.ClickableLinkMovementMethod;
import app.util.Dialogs;
import app.util.DebugLog;
import app.util.FileUtils;
import app.util.MainThreadBus;
import app.util.MentionClickableSpan;
import skin.wardrobe.WardrobeDatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ArrayIds;
import com.dalsabex.pelnedex.ColorIds;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields start null and are bound once in initViews; the String fields below title are filled
 * from the launch intent in onCreate and may be changed later by saves, metadata reads and server
 * replies.
 */
public class ViewerActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; listeners, dialogs and posted runnables use it as their Context.
     */
    private Context context;
    /**
     * True from the start of loadSkinInfo until its header update finishes or fails; the click
     * listeners that check it return at once while it is set.
     */
    private boolean busy;

    /**
     * Labels of the menu last built by showMoreDialog or showShareMenu. handleMoreSelected and
     * handleShareSelected read it by list position, so it has to match the dialog on screen; each
     * builder replaces it before showing.
     */
    private List menuItems;

    /**
     * Skin title from EXTRA_TITLE, with an empty extra turned to null in onCreate. It is also the
     * key for wardrobe lookups, rename and delete.
     */
    public String title;
    public String skinId;
    /**
     * Model name compared with "STEVE" and "ALEX"; loadSkinInfo overwrites it from the server's
     * arm3px flag.
     */
    public String skinType;
    /**
     * Local path or URL of the skin image. loadMeta, saveSkin and startEdit may replace it with a
     * resolved local path or a temp file, so it can change between actions.
     */
    public String imagePath;
    /**
     * Set only by loadMeta, to the http or https path it is given in community view.
     */
    public String imageUrl;
    private String userId;
    private String userName;
    /**
     * Picks visible layouts, menu entries and the save path. It is read with equals in many places
     * without a null check, so the launching intent has to supply it.
     */
    private String viewFrom;
    /**
     * Found lazily by setToolbarTitle on first use.
     */
    private TextView titleView;

    /**
     * Set in onCreate on a fresh start so onResume installs the viewer fragment once; onResume
     * clears it.
     */
    private boolean initPending;

    /**
     * Created in initViews on the thread running onCreate, so runnables posted to it run on the UI
     * thread.
     */
    private Handler handler;

    /**
     * Title the next proceedSave writes under; proceedSave does nothing while it is null.
     */
    private String saveTitle;
    /**
     * Read in saveSkin's posted step: when true, a new viewer is opened in wardrobe mode without
     * direct editing, and the flag is cleared.
     */
    private boolean reopenAfterSave;
    /**
     * Makes the next saveSkin call replaceWardrobeItem instead of insertWardrobeItem; that save
     * clears it.
     */
    private boolean isNewSkin;
    /**
     * Read in saveSkin's posted step when reopenAfterSave is false: a new wardrobe viewer is
     * opened with EXTRA_DIRECT_EDIT true, and the flag is cleared.
     */
    private boolean directEditAfterSave;
    /**
     * File name passed to saveBitmap for the temporary image startEdit writes when it has no path.
     */
    private final String editTag = "EDIT";

    private RelativeLayout previewLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout moreLayout;
    private RelativeLayout likeLayout;
    private RelativeLayout commentLayout;
    private Button editButton;
    private LinearLayout saveLayout;
    private LinearLayout exportLayout;

    private LinearLayout descriptionLayout;
    private LinearLayout viewsLayout;
    private LinearLayout likeCountLayout;
    private LinearLayout creditLayout;
    private LinearLayout userLayout;
    private LinearLayout actionsLayout;
    private LinearLayout communityLayout;

    private TextView viewsView;
    private TextView userNameView;
    private TextView modelView;
    private TextView descriptionView;
    private TextView timeView;
    private SimpleDraweeView avatarView;
    private TextView creditView;
    private TextView likeCountView;
    private TextView commentCountView;
    private ImageButton actionButton;

    /**
     * Whether the current user likes this skin, from liked_by_me; likeSkin flips it only after the
     * server confirms.
     */
    private boolean liked;
    /**
     * Mirrors the last value passed to setSelectMode.
     */
    private boolean selectMode;

    /**
     * Confirm handler for the unshare dialog: deletes the community skin on a background thread,
     * then flags the community list as changed and leaves the screen through handleBackPressed.
     */
    private SweetAlertDialog.OnSweetClickListener unshareListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog dialog) {

            // Read straight from the intent rather than the skinId field, so an empty extra is
            // passed as an empty string instead of the null onCreate stores.
            final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");

            AppUtils.showProgress(context, getString(StringResources.progressMessage));
            new Thread() {
                @Override
                public void run() {
                    UserSession.getInstance().deleteSkin(skinId, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject result) {
                            // Dismissed before success is checked, so the spinner closes on
                            // failure too.
                            AppUtils.dismissProgress(context);

                            if (!success) {
                                AppUtils.showError(context, result);
                                return;
                            }

                            DebugLog.logWarning(DebugLog.callerTag(), "Skin uhshare Succeed.." + result);
                            AppConfig.communityChanged = true;
                            handleBackPressed();
                        }
                    });
                }
            }.start();

            // The confirm dialog closes right away; the delete keeps running on its own thread.
            dialog.dismiss();
        }
    };

    /**
     * Confirm handler for the delete dialog: removes the wardrobe item keyed by the title field
     * and, once the success notice is dismissed, flags the wardrobe as changed and leaves.
     */
    private SweetAlertDialog.OnSweetClickListener deleteListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            // The skin's title, not the bar's: setToolbarTitle shows it in toolbarTitle and
            // leaves the bar's own title empty.
            String title = ViewerActivity.this.title;

            boolean successful = WardrobeDatabase.getInstance().deleteWardrobeItem(title);
            DebugLog.logWarning(DebugLog.callerTag(), "Deleted... " + successful + ", " + title);

            // On failure nothing is shown to the user and the screen stays open.
            if (successful) {
                Dialogs.showInfoWithListener(context, getString(StringResources.deleteDone), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ViewerFlags.wardrobeChanged = true;
                        handleBackPressed();
                    }
                });
            }

            sweetAlertDialog.dismiss();
        }
    };


    /**
     * Opens the full view screen with the skin as bytes, passing the origin and model along.
     */
    private View.OnClickListener fullViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Fullview clicked");

            Intent intent = new Intent(getBaseContext(), SkinShareActivity.class);
            intent.putExtra("FULL_VIEW_FROM", ViewerActivity.this.viewFrom);
            intent.putExtra("FULL_VIEW_MODEL", ViewerActivity.this.skinType);

            // In wardrobe view the stored SKIN bytes come from getSkinBytes; in other views the
            // fragment's bitmap is encoded instead. If the fragment is not a
            // ViewerActivityFragment, no FULL_VIEW_BYTE extra is sent.
            if (ViewerActivity.this.viewFrom.equals("FROM_WARDROBE")) {
                intent.putExtra("FULL_VIEW_BYTE", ViewerActivity.this.getSkinBytes());
            } else {
                Fragment fragment = ViewerActivity.this.getSupportFragmentManager().findFragmentByTag("VIEWER");
                if (fragment instanceof ViewerActivityFragment) {
                    Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();
                    byte[] bytes = BitmapUtils.bitmapToBytes(bitmap);
                    intent.putExtra("FULL_VIEW_BYTE", bytes);

                }
            }

            ViewerActivity.this.startActivity(intent);
        }
    };


    /**
     * Opens the list of users who liked this skin.
     */
    private View.OnClickListener likedUsersListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Liked user clicked");

            String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
            Intent intent = new Intent(context, CommunityActivity.class);
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
            intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_LIKE");
            startActivity(intent);
        }
    };


    /**
     * Opens the skin owner's profile using userId and userName, which loadSkinInfo fills in.
     */
    private View.OnClickListener userListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "user clicked");

            Intent intent = new Intent(context, CommunityActivity.class);
            intent.putExtra("EXTRA_USER_ID", userId);
            intent.putExtra("EXTRA_USER_NAME", userName);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
            startActivity(intent);
        }
    };


    /**
     * Toggles the like through likeSkin once the header has loaded.
     */
    private View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The like count's tag is set only once the header is filled.
            if (busy || likeCountView.getTag() == null) {
                return;
            }
            likeSkin();
        }
    };

    /**
     * Opens the comment screen for this skin, passing the owner's id as well.
     */
    private View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "comment clicked");

            String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
            Intent intent = new Intent(context, CommunityActivity.class);
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            intent.putExtra("EXTRA_USER_ID", userId);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_COMMENT");
            startActivity(intent);
        }
    };


    /**
     * Logs a VIEW_SKIN_ACTION event with the chosen action before opening the menu; the share,
     * edit, save and export listeners below follow the same pattern.
     */
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "more");
            AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", params);
            showMoreDialog();
        }
    };


    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "share");
            AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", params);
            showShareMenu();
        }
    };


    /**
     * Starts editing through startEdit, which may first save the skin to the wardrobe.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Edit clicked");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "edit");
            AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", params);
            startEdit();
        }
    };

    /**
     * Starts saving under the current title; showSaveTitleDialog saves without asking when that
     * title is free.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Save clicked");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "save");
            AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", params);
            showSaveTitleDialog(title);
        }
    };


    private View.OnClickListener exportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Export clicked");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "export");
            AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", params);
            showExportDestinationMenu();
        }
    };


    /**
     * Runs when the user keeps a taken title: saveTitle is already set by the title dialog, and
     * reopenAfterSave makes saveSkin open the saved skin in wardrobe view. The saved notice is
     * shown right after proceedSave returns.
     */
    private SweetAlertDialog.OnSweetClickListener overwriteListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog dialog) {
            DebugLog.logWarning(DebugLog.callerTag(), "Overwrite confirmed.");
            dialog.dismiss();
            reopenAfterSave = true;
            proceedSave();
            Dialogs.showInfo(context, getString(StringResources.savedToWardrobe));
        }
    };


    /**
     * Reopens the title dialog prefilled with the rejected title; because that title exists, the
     * dialog is shown instead of saving at once.
     */
    private SweetAlertDialog.OnSweetClickListener saveAsListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog dialog) {
            dialog.dismiss();
            showSaveTitleDialog(saveTitle);
        }
    };

    /**
     * Shared by the export, more, share and existing-skin menus: the ListView's id picks the
     * handler, and its tag holds the dialog to close afterwards.
     */
    private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // Each menu builder stores its Dialog as the ListView's tag before showing it, which
            // this cast relies on.
            Dialog dialog = (Dialog) parent.getTag();

            DebugLog.logWarning(DebugLog.callerTag(), "Parent " + parent + ", " + id);

            if (parent.getId() == ResourceIds.exportList) {
                handleExportDestination(position);
            } else if (parent.getId() == ResourceIds.moreList) {
                handleMoreSelected(position);
            } else if (parent.getId() == ResourceIds.shareList) {
                handleShareSelected(position);
            } else if (parent.getId() == ResourceIds.existSkinOptionList) {
                handleExistSkinOption(position);
            }

            dialog.dismiss();
        }
    };


    /**
     * Lists the exportDestinations strings in a dialog with no title; a tap is routed by
     * menuItemListener to handleExportDestination.
     */
    private void showExportDestinationMenu() {
        final Dialog dialog = new Dialog(this);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = getLayoutInflater().inflate(LayoutIds.dialogExportDestination, null);
        dialog.setContentView(dialogView);

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ArrayIds.exportDestinations)));
        ListView listView = (ListView) dialog.findViewById(ResourceIds.exportList);

        ArrayAdapter<String> adapter = new MenuAdapter(this, LayoutIds.menuItemRow, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuItemListener);
        listView.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // WRAP_CONTENT lets the dialog shrink to its widest row instead of taking the default
        // window width.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }

    /**
     * Position 1 goes to exportToPhoto; every other position uploads the skin on an
     * UploadSkinThread behind a progress dialog.
     */
    private void handleExportDestination(int which) {
        if (which == 1) {
            exportToPhoto();
        } else {
            Dialogs.showProgress(this, getString(StringResources.progressMessage));
            new UploadSkinThread(this, this).start();
        }
    }


    private final String customPngPath = "/games/com.mojang/minecraftpe/custom.png";

    /**
     * Writes the skin image out through BitmapUtils.exportSkin. converted64 true keeps the bitmap
     * as is; false runs convert64To32 with the model type first.
     */
    private void exportToPhotoGallery(boolean converted64) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");

        if (fragment instanceof ViewerActivityFragment) {
            Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();
            // A fragment with no loaded bitmap falls back to decoding the local copy that
            // imagePath resolves to.
            if (bitmap == null) {
                if (imagePath != null) {
                    String cachedPath = BitmapUtils.resolveUrl(imagePath);
                    bitmap = BitmapFactory.decodeFile(cachedPath);
                }
            }

            // showPhotoOptionDialog passes pos == 0, so the first option keeps the image and any
            // other option converts it.
            if (!converted64) {
                bitmap = BitmapUtils.convert64To32(bitmap, skinType);

                DebugLog.logWarning(DebugLog.callerTag(), "Export to photo before convert... ");
            }

            // Checked after conversion, so a null left by either source or by the conversion ends
            // here with an error alert.
            if (bitmap == null) {
                Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.noSkinImage));
                return;
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Export to photo final size... " + bitmap.getWidth() + ", " + bitmap.getHeight());

            String exportPath = BitmapUtils.exportSkin(context, getContentResolver(), bitmap, null, null);
            // A null export path counts as failure; only then is storage permission checked, so a
            // missing permission gets its own message instead of the generic error.
            if (exportPath == null) {
                if (!FileUtils.ensureStoragePermission(this)) {
                    Dialogs.showAlert(context, getString(StringResources.permissionTitle), getString(StringResources.storagePermissionMessage));
                    return;
                }

                Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.exportError));
                return;
            }

            // loadMeta may point imagePath at another file; the old value is restored so later
            // actions still use the viewed skin's path.
            if (AppConfig.metaEnabled) {
                String oldImagePath = imagePath;
                loadMeta(exportPath);
                imagePath = oldImagePath;
            }

            Dialogs.showInfo(context, getString(StringResources.exportDone));
        }
    }

    /**
     * Opens ExportToMCPEViewerActivity with the image path, model and the useExistCurrentSkin
     * flag.
     */
    private void launchMcpeExport(boolean useExistCurrentSkin) {
        Intent intent = new Intent(context, ExportToMCPEViewerActivity.class);

        if (AppConfig.metaEnabled) {
            // Called for its side effects: loadMeta may write metadata into the file and swap
            // imagePath for a local path, so it has to run before imagePath goes into the intent.
            getSkinMeta();
        }

        intent.putExtra("IMAGE_PATH", imagePath);
        intent.putExtra("IMAGE_TYPE", skinType);
        intent.putExtra("EXIST_CURRENT_SKIN", useExistCurrentSkin);


        // With no path, the fragment's bitmap is sent as encoded bytes under IMAGE_BYTE instead.
        if (imagePath == null || imagePath.length() == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");
            if (fragment instanceof ViewerActivityFragment) {
                Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();
                byte[] bytes = BitmapUtils.bitmapToBytes(bitmap);
                intent.putExtra("IMAGE_BYTE", bytes);
            }
        }

        startActivity(intent);
    }


    /**
     * Loads a banner into adContainer on the UI thread unless ads are removed.
     */
    private void showBannerAd() {

        if (AppConfig.adsRemoved) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adId = getString(StringResources.bannerAdUnitId);

                AdManager.getInstance().loadBanner(context, (RelativeLayout) findViewById(ResourceIds.adContainer), adId, getString(StringResources.bannerAdTag));
            }
        });
    }


    /**
     * Has to run after setContentView and after onCreate has read viewFrom and title, since both
     * are used here and a save may start at once.
     */
    private void initViews() {

        // Created before anything posts to it; the edit runnables posted in onCreate and
        // saveSkin's follow-up step depend on it.
        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.toolbar);
        setSupportActionBar(toolbar);
        // A fixed title for now; in community view loadSkinInfo later puts the skin's own title in
        // its place.
        getSupportActionBar().setTitle(getString(StringResources.viewerTitle));
        setupToolbarTouch(toolbar);

        if (!AppConfig.adsRemoved) {
            showBannerAd();
        }


        shareLayout = (RelativeLayout) findViewById(ResourceIds.shareLayout);
        moreLayout = (RelativeLayout) findViewById(ResourceIds.moreLayout);
        editButton = (Button) findViewById(ResourceIds.editButton);
        saveLayout = (LinearLayout) findViewById(ResourceIds.saveLayout);
        exportLayout = (LinearLayout) findViewById(ResourceIds.exportLayout);
        likeLayout = (RelativeLayout) findViewById(ResourceIds.likeLayout);
        commentLayout = (RelativeLayout) findViewById(ResourceIds.commentLayout);


        descriptionLayout = (LinearLayout) findViewById(ResourceIds.descriptionLayout);
        viewsLayout = (LinearLayout) findViewById(ResourceIds.viewsLayout);
        likeCountLayout = (LinearLayout) findViewById(ResourceIds.likeCountLayout);
        creditLayout = (LinearLayout) findViewById(ResourceIds.creditLayout);
        userLayout = (LinearLayout) findViewById(ResourceIds.userLayout);
        actionsLayout = (LinearLayout) findViewById(ResourceIds.actionsLayout);
        communityLayout = (LinearLayout) findViewById(ResourceIds.communityLayout);
        previewLayout = (RelativeLayout) findViewById(ResourceIds.previewLayout);
        actionButton = (ImageButton) findViewById(ResourceIds.actionButton);


        descriptionView = (TextView) findViewById(ResourceIds.descriptionText);
        timeView = (TextView) findViewById(ResourceIds.timeText);
        userNameView = (TextView) findViewById(ResourceIds.userNameText);
        viewsView = (TextView) findViewById(ResourceIds.viewsText);
        modelView = (TextView) findViewById(ResourceIds.modelText);
        avatarView = (SimpleDraweeView) findViewById(ResourceIds.avatarImage);
        creditView = (TextView) findViewById(ResourceIds.creditText);


        likeCountView = (TextView) findViewById(ResourceIds.likeCountText);
        commentCountView = (TextView) findViewById(ResourceIds.commentCountText);


        // Only the action rows are wired here; like, comment and user taps are wired by
        // updateLayoutVisibility in community view.
        shareLayout.setClickable(true);
        shareLayout.setOnClickListener(shareListener);
        moreLayout.setClickable(true);
        moreLayout.setOnClickListener(moreListener);
        editButton.setClickable(true);
        editButton.setOnClickListener(editListener);
        saveLayout.setClickable(true);
        saveLayout.setOnClickListener(saveListener);
        exportLayout.setClickable(true);
        exportLayout.setOnClickListener(exportListener);

        previewLayout.setOnClickListener(fullViewListener);


        DebugLog.logWarning(DebugLog.callerTag(), "Viewer Open " + AppConfig.autoSaveOnOpen);
        if (AppConfig.autoSaveOnOpen && !viewFrom.equals("FROM_WARDROBE")) {
            // With auto-save on, skins not opened from the wardrobe are saved. An existing title is swapped for a unique variant, so the
            // automatic save never lands on a taken wardrobe title. With no title, a unique
            // default title is used.
            if (title != null) {
                boolean exists = WardrobeDatabase.getInstance().existsInWardrobe(title);
                if (exists) {
                    title = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(title);
                }
                saveTitle = title;
            } else {
                saveTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(getString(StringResources.defaultSkinTitle));
            }


            // reopenAfterSave and directEditAfterSave are both false at this point, so saveSkin's
            // follow-up step sets the bar title and save label instead of reopening. In search
            // view proceedSave still swaps saveTitle for a unique default title.
            proceedSave();
            Dialogs.showInfo(context, getString(StringResources.savedToWardrobe));

            // Set after proceedSave has already taken its non-wardrobe branch, so this save still
            // loads the image from imagePath; from here on, menus, layout and later saves treat
            // the skin as stored.
            viewFrom = "FROM_WARDROBE";
        }

        // Runs after the possible switch to FROM_WARDROBE, so an auto-saved skin gets the wardrobe
        // layout.
        updateLayoutVisibility();
    }

    /**
     * Fetches community details on a background thread and fills the header through handler. busy
     * is cleared once the header is filled, so guarded taps are ignored until then. A failed
     * request or a JSON error also clears busy.
     */
    private void loadSkinInfo() {
        busy = true;

        // Read from the intent, so a refresh from onResume fetches the same skin again.
        final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");

        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().getSkin(skinId, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        if (!success) {
                            busy = false;
                            return;
                        }

                        try {
                            JSONObject json = result.getJSONObject("data");
                            final String skinTitle = json.getString("title");
                            boolean arm3px = json.getBoolean("arm3px");
                            // arm3px true maps to ALEX and false to STEVE; this overwrites any
                            // model passed in the intent.
                            skinType = arm3px ? "ALEX" : "STEVE";

                            liked = json.optBoolean("liked_by_me");

                            // The opt calls give empty strings for missing owner fields, while
                            // getString, getInt and getLong throw JSONException for missing
                            // values, which ends in the catch below with busy cleared and the
                            // header left unfilled.
                            userId = json.getJSONObject("user").optString("userid");
                            userName = json.getJSONObject("user").optString("username");

                            final JSONObject avatar = json.getJSONObject("user").optJSONObject("avatar");
                            final String thumbUrl = avatar != null ? avatar.optString("url") : "";
                            final String displayName = json.getJSONObject("user").getString("username");

                            final String description = json.optString("description");
                            final int likes = json.getInt("likes");
                            final int comments = json.getInt("comments");

                            // created_time is in seconds and formatDate takes milliseconds, so
                            // 1500000000 becomes 1500000000000.
                            final long time = json.getLong("created_time") * 1000L;
                            final int views = json.getInt("views");

                            final JSONObject creditTo = json.optJSONObject("credit_to");


                            // All values are read into locals on the callback's thread, and views
                            // are touched only inside this runnable posted to handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getSupportActionBar().setTitle(skinTitle);

                                    // The owner name goes through Html.fromHtml, so HTML entities
                                    // in it show as characters.
                                    userNameView.setText(Html.fromHtml(displayName));

                                    DebugLog.logWarning(DebugLog.callerTag(), "DESC : " + description);
                                    if (description != null && description.length() > 0) {
                                        descriptionLayout.setVisibility(View.VISIBLE);

                                        // Text containing @ or # gets a clickable span for each
                                        // extracted tag; any other text is shown with markup
                                        // escaped.
                                        if (description.contains("@") || description.contains("#")) {
                                            List<String> links = AppUtils.extractTags(description);

                                            SpannableString spannableString = new SpannableString(description);
                                            for (String link : links) {
                                                DebugLog.logWarning(DebugLog.callerTag(), "Links " + link);

                                                int start = -1;
                                                // Finds every occurrence of the tag; start begins at
                                                // -1 so the first search starts at index 0, and each
                                                // next search starts one past the last match.
                                                while ((start = description.indexOf(link, start + 1)) != -1) {

                                                    // Occurrences for which AppUtils.isAtEnd is false at
                                                    // the match's end get no span.
                                                    if (!AppUtils.isAtEnd(description, start + link.length())) {
                                                        continue;
                                                    }


                                                    MentionClickableSpan mentionSpan = new MentionClickableSpan(link, context);
                                                    spannableString.setSpan(mentionSpan, start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                }

                                            }

                                            descriptionView.setText(spannableString);
                                            descriptionView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
                                        } else {
                                            // "<" is escaped and newlines become <br/>, so user
                                            // text is not read as markup and its line breaks
                                            // survive. For example, "a<b\nc" becomes
                                            // "a&lt;b<br/>c".
                                            descriptionView.setText(Html.fromHtml(description.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
                                        }

                                        // Runs for both branches, after the text is set.
                                        AppUtils.makeLinksClickable(descriptionView);
                                    } else {
                                        descriptionLayout.setVisibility(View.GONE);
                                    }


                                    viewsView.setText(AppUtils.formatCount(views, false));
                                    timeView.setText(AppUtils.formatDate(time));

                                    DebugLog.logWarning(DebugLog.callerTag(), "CREDIT : " + String.valueOf(creditTo));
                                    // A missing credit_to or one with an empty username hides both
                                    // credit views.
                                    if (creditTo == null) {
                                        creditLayout.setVisibility(View.GONE);
                                        creditView.setVisibility(View.GONE);
                                    } else {
                                        final String username = creditTo.optString("username");

                                        if (username != null && username.length() > 0) {
                                            creditLayout.setVisibility(View.VISIBLE);

                                            creditView.setVisibility(View.VISIBLE);
                                            creditView.setText("@" + username);

                                            // Credit taps open the credited user's profile by name
                                            // only, since no id is read for them.
                                            creditView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, CommunityActivity.class);
                                                    intent.putExtra("EXTRA_USER_NAME", username);
                                                    intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            creditLayout.setVisibility(View.GONE);
                                            creditView.setVisibility(View.GONE);
                                        }

                                    }


                                    likeCountView.setText(AppUtils.formatCount(likes, false));
                                    // The tag keeps the raw count so incrementLikeCount can adjust
                                    // it without parsing the formatted text; setting it also lets
                                    // likeListener act.
                                    likeCountView.setTag(likes);
                                    refreshLikeIcon();
                                    commentCountView.setText(AppUtils.formatCount(comments, false));

                                    ((LinearLayout) likeCountView.getParent()).setOnClickListener(likedUsersListener);
                                    ((LinearLayout) commentCountView.getParent()).setOnClickListener(commentListener);


                                    // Any model other than STEVE shows the Alex label.
                                    String modelName = skinType.equals("STEVE") ? getString(StringResources.modelSteve) : getString(StringResources.modelAlex);
                                    modelView.setText(modelName);


                                    FileUtils.loadResizedImage(avatarView, thumbUrl);

                                    // Cleared only at the end of the post, so guarded taps stay
                                    // blocked until every field above is filled.
                                    busy = false;
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            busy = false;
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * Offers the existSkinOptions choices when the wardrobe holds a different image under this
     * title; a tap goes to handleExistSkinOption.
     */
    private void showSameSkinDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = getLayoutInflater().inflate(LayoutIds.dialogExistSkin, null);
        dialog.setContentView(dialogView);

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ArrayIds.existSkinOptions)));
        ListView listView = (ListView) dialog.findViewById(ResourceIds.existSkinOptionList);

        ArrayAdapter<String> adapter = new MenuAdapter(this, LayoutIds.menuItemRow, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuItemListener);
        listView.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }

    /**
     * Checks storage permission first, then exports the fragment's bitmap as custom.png and opens
     * the export screen; the returned path is only logged, and launchMcpeExport runs whatever it
     * is.
     */
    private void exportToPhoto() {
        if (!FileUtils.ensureStoragePermission(this)) {
            Dialogs.showAlert(context, getString(StringResources.permissionTitle), getString(StringResources.storagePermissionMessage));
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");
        if (fragment instanceof ViewerActivityFragment) {
            Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();

            String mcpePath = BitmapUtils.exportSkin(context, getContentResolver(), bitmap, "custom.png", null);

            DebugLog.logWarning(DebugLog.callerTag(), "Export to photo... " + mcpePath);
            launchMcpeExport(false);
        }
    }


    /**
     * Asks for confirmation; deleteListener does the removal.
     */
    private void showDeleteConfirm() {
        String title = getString(StringResources.deleteConfirmTitle);
        String desc = getString(StringResources.deleteConfirmMessage);
        String yes = getString(StringResources.confirmYes);
        String no = getString(StringResources.confirmNo);

        Dialogs.showConfirm(context, title, desc, yes, no, deleteListener);
    }

    /**
     * Renames the wardrobe item on screen, found by the title field.
     */
    private void showRenameDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View inputDialogView = li.inflate(LayoutIds.dialogRename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(inputDialogView);

        // As in deleteListener: the bar's own title is empty while toolbarTitle shows the title.
        String oldTitle = title;

        // append rather than setText leaves the cursor after the prefilled title.
        EditText input = (EditText) inputDialogView.findViewById(ResourceIds.titleInput);
        if (oldTitle != null) {
            input.append(oldTitle);
        }

        builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String newTitle = input.getText().toString();

                        // Titles containing comma plus space are refused: "red, blue" is rejected
                        // while "red,blue" passes.
                        if (newTitle.contains(", ")) {
                            Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.titleInvalidComma));
                            return;
                        }


                        // An empty title passes the comma test and is stopped here.
                        if (newTitle.length() == 0) {
                            Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.titleEmpty));
                            return;
                        }


                        // Any stored title is refused, including the unchanged old one, so
                        // pressing OK without edits on a stored skin shows the exists error.
                        boolean exists = WardrobeDatabase.getInstance().existsInWardrobe(newTitle);
                        if (exists) {
                            Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.titleExists));
                            return;
                        }


                        // A failed rename shows nothing and leaves the title unchanged.
                        boolean successful = WardrobeDatabase.getInstance().renameItem(oldTitle, newTitle);
                        if (successful) {
                            Toast.makeText(context, getString(StringResources.renameDone), Toast.LENGTH_SHORT).show();
                            // The bar shows the new name, and setting the field makes later
                            // lookups, delete and save use it.
                            setToolbarTitle(newTitle);
                            title = newTitle;
                            ViewerFlags.wardrobeChanged = true;
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Button colors are set in onShow because AlertDialog.getButton returns null until
                // the dialog has been shown.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, ColorIds.accent));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, ColorIds.accent));
            }
        });
        alertDialog.show();
    }


    /**
     * Lists the photoOptions strings in PlainTextAdapter rows, which get no warning color; the
     * dialog closes after the export call returns.
     */
    private void showPhotoOptionDialog() {

        final Dialog dialog = new Dialog(context);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = getLayoutInflater().inflate(LayoutIds.dialogPhotoOption, null);
        dialog.setContentView(dialogView);

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ArrayIds.photoOptions)));
        ListView listView = (ListView) dialog.findViewById(ResourceIds.photoOptionList);


        ArrayAdapter<String> adapter = new PlainTextAdapter(context, LayoutIds.menuItemRow, list);
        listView.setAdapter(adapter);
        // This list has its own listener instead of menuItemListener, so it needs no dialog tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int pos, long l) {
                exportToPhotoGallery(pos == 0);
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }


    /**
     * Array adapter for menu rows that colors the unshare, report and delete entries with the
     * warning color, matched by their label text.
     */
    private class MenuAdapter extends ArrayAdapter {

        /**
         * The context given at construction, used to get the layout inflater.
         */
        private Context context;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Rows are reused through convertView; a new row gets a MenuViewHolder in its tag so
            // later binds skip findViewById.
            if (rowView == null) {
                // get a new row
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(LayoutIds.menuItemRow, parent, false);

                MenuViewHolder holder = new MenuViewHolder();

                holder.label = (TextView) rowView.findViewById(ResourceIds.menuItemText);
                rowView.setTag(holder);
            }

            MenuViewHolder holder = (MenuViewHolder) rowView.getTag();

            String menuTxt = (String) getItem(position);

            holder.label.setText(menuTxt);

            // destructive entries get the warning color
            if (menuTxt.equals(getString(StringResources.menuUnshare)) || menuTxt.equals(getString(StringResources.menuReport))
                    || menuTxt.equals(getString(StringResources.menuDelete))) {
                holder.label.setTextColor(ContextCompat.getColor(getContext(), ColorIds.menuTextWarning));
            } else {
                // The normal color is set as well, since a reused row may still carry the warning
                // color from an earlier item.
                holder.label.setTextColor(ContextCompat.getColor(getContext(), ColorIds.menuText));
            }

            return rowView;
        }

        public MenuAdapter(Context context, int resource, List items) {
            super(context, resource, items);
            this.context = context;
        }
    }


    /**
     * Uses the same row layout as MenuAdapter but sets only the text, with no coloring.
     */
    private class PlainTextAdapter extends ArrayAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                // get a new row
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(LayoutIds.menuItemRow, parent, false);

                TextViewHolder holder = new TextViewHolder();

                holder.label = (TextView) rowView.findViewById(ResourceIds.menuItemText);
                rowView.setTag(holder);
            }

            TextViewHolder holder = (TextViewHolder) rowView.getTag();

            String itemName = (String) getItem(position);
            holder.label.setText(itemName);

            return rowView;
        }

        public PlainTextAdapter(Context context, int resource, List items) {
            super(context, resource, items);
        }
    }


    /**
     * Row holder for PlainTextAdapter, kept in the row view's tag.
     */
    private static class TextViewHolder {
        public TextView label;
    }


    /**
     * Row holder for MenuAdapter, kept in the row view's tag.
     */
    private static class MenuViewHolder {
        public TextView label;
    }


    /**
     * Builds the more menu from moreMenuIds, dropping entries by viewFrom and by ownership, and
     * shows it in a dialog like the other menus.
     */
    private void showMoreDialog() {

        final Dialog dialog = new Dialog(this);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = getLayoutInflater().inflate(LayoutIds.dialogMore, null);
        dialog.setContentView(dialogView);


        // Replaced here so handleMoreSelected reads the entries of this very dialog.
        menuItems = new ArrayList<String>();

        for (int menuId : moreMenuIds) {
            if (viewFrom.equals("FROM_COMMUNITY")) {
                if (menuId == StringResources.menuDelete || menuId == StringResources.menuRename) {
                    continue;
                }

                // Compared with the owner's userId from loadSkinInfo; before that reply arrives
                // userId is null, so edit and unshare are hidden and report is shown.
                String currentUserId = UserSession.getInstance().getCurrentUserId();

                // editing and unsharing are only for the owner
                if (menuId == StringResources.menuEditShared || menuId == StringResources.menuUnshare) {
                    if (this.userId == null || !this.userId.equals(currentUserId)) {
                        continue;
                    }
                }

                // the owner cannot report their own skin
                if (menuId == StringResources.menuReport) {
                    if (this.userId != null && this.userId.equals(currentUserId)) {
                        continue;
                    }
                }

            } else if (viewFrom.equals("FROM_SEARCH")) {
                // Search view keeps only export photo and set default.
                if (menuId == StringResources.menuDelete || menuId == StringResources.menuRename || menuId == StringResources.menuEditShared || menuId == StringResources.menuUnshare || menuId == StringResources.menuReport) {
                    continue;
                }
            } else if (viewFrom.equals("FROM_WARDROBE")) {
                // Wardrobe view keeps export photo, set default, rename and delete; any other
                // viewFrom keeps all seven entries.
                if (menuId == StringResources.menuReport || menuId == StringResources.menuEditShared || menuId == StringResources.menuUnshare) {
                    continue;
                }
            }

            menuItems.add(getString(menuId));
        }

        DebugLog.logWarning(DebugLog.callerTag(), "ViewFrom " + viewFrom + " OpenMoreDialog " + menuItems.size());

        ListView listView = (ListView) dialog.findViewById(ResourceIds.moreList);

        ArrayAdapter<String> adapter = new MenuAdapter(this, LayoutIds.menuItemRow, menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuItemListener);
        listView.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }

    /**
     * The order here is the order of the more menu; the filters in showMoreDialog only drop
     * entries, never reorder them.
     */
    private int[] moreMenuIds = new int[]{StringResources.menuExportPhoto, StringResources.menuSetDefault, StringResources.menuRename, StringResources.menuEditShared, StringResources.menuUnshare, StringResources.menuDelete, StringResources.menuReport};


    /**
     * Saves at once when initTitle is non-null and not yet stored; otherwise asks for a title,
     * validates it and then saves.
     */
    private void showSaveTitleDialog(String initTitle) {

        if (initTitle != null
                && !WardrobeDatabase.getInstance().existsInWardrobe(initTitle)) {
            // This direct path leaves reopenAfterSave as it is, so unless another step set it,
            // saveSkin only updates the bar title and save label.
            saveTitle = initTitle;
            proceedSave();
            Dialogs.showInfo(context, getString(StringResources.savedToWardrobe));
            return;
        }

        LayoutInflater li = LayoutInflater.from(this);
        View inputDialogView = li.inflate(LayoutIds.dialogSaveTitle, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputDialogView);

        final EditText input = (EditText) inputDialogView.findViewById(ResourceIds.titleInput);
        if (initTitle != null) {
            input.append(initTitle);
        }

        final ViewerActivity self = this;
        builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed first, so a validation error shows in a separate alert and the
                        // user has to start the save again.
                        dialog.dismiss();

                        saveTitle = input.getText().toString();

                        // Same rules as rename: a comma followed by a space is refused, and so is
                        // an empty title.
                        if (saveTitle.contains(", ")) {
                            Dialogs.showAlertOnUiThread(self, getString(StringResources.titleInvalidComma), null);
                            return;
                        }

                        if (saveTitle == null || saveTitle.length() == 0) {
                            Dialogs.showAlertOnUiThread(self, getString(StringResources.titleEmpty), null);
                            return;
                        }

                        boolean exists = WardrobeDatabase.getInstance().existsInWardrobe(saveTitle);
                        if (exists) {
                            // A taken title asks for confirmation: overwriteListener saves under
                            // it, and saveAsListener reopens this dialog.
                            Dialogs.showConfirmWithCancel(self, getString(StringResources.overwriteTitle), getString(StringResources.overwriteMessage), getString(StringResources.overwriteButton), getString(StringResources.confirmNo), overwriteListener, saveAsListener);
                            return;
                        }

                        // A free title saves and reopens the skin as a wardrobe view, or for
                        // direct editing when that was requested.
                        if (!directEditAfterSave) {
                            reopenAfterSave = true;
                        }
                        // With directEditAfterSave set, for example by handleExistSkinOption,
                        // saveSkin's follow-up step opens the editor path instead.
                        proceedSave();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, ColorIds.accent));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, ColorIds.accent));
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the share menu from shareMenuIds and shows it like the other menus; taps go to
     * handleShareSelected.
     */
    private void showShareMenu() {
        menuItems = new ArrayList<String>();
        for (int menuId : shareMenuIds) {
            // sharing to the community is not offered for skins that come from it or from search
            if (!viewFrom.equals("FROM_COMMUNITY") && !viewFrom.equals("FROM_SEARCH") || menuId != StringResources.menuShareCommunity) {
                // && binds tighter than ||, so an entry is kept unless the view is community or
                // search and the entry is share-to-community; in FROM_SEARCH, menuShareCommunity
                // gives false || false and is skipped.
                menuItems.add(getString(menuId));
            }
        }

        final Dialog dialog = new Dialog(this);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = getLayoutInflater().inflate(LayoutIds.dialogShare, null);
        dialog.setContentView(dialogView);

        ListView listView = (ListView) dialog.findViewById(ResourceIds.shareList);

        ArrayAdapter<String> adapter = new MenuAdapter(this, LayoutIds.menuItemRow, menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuItemListener);
        listView.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }


    /**
     * Finds a file path and hands it, with shouldShare, to a ShareUrlThread behind a progress
     * dialog; when no path is found, nothing happens and no message appears.
     */
    private void exportSkinFile(final boolean shouldShare) {

        String path = imagePath;

        // The wardrobe lookup uses the intent's EXTRA_TITLE rather than the title field, so it
        // uses the name the screen was opened with.
        if (path == null && viewFrom.equals("FROM_WARDROBE")) {
            String title = getIntent().getStringExtra("EXTRA_TITLE");
            DebugLog.logWarning(DebugLog.callerTag(), "Info : " + title);
            Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
            DebugLog.logWarning(DebugLog.callerTag(), "Info : " + m + ", " + title);
            if (m != null) {
                path = (String) m.get("PATH");
            }
        }

        if (path != null) {
            AppUtils.showProgress(context, getString(StringResources.progressMessage));
            new ShareUrlThread(ViewerActivity.this, path, shouldShare).start();
        }
    }


    /**
     * Asks for confirmation; unshareListener does the deletion.
     */
    private void showUnshareConfirm() {
        String title = getString(StringResources.unshareConfirmTitle);
        String desc = getString(StringResources.unshareConfirmMessage);
        String yes = getString(StringResources.confirmYes);
        String no = getString(StringResources.confirmNo);

        Dialogs.showConfirm(context, title, desc, yes, no, unshareListener);
    }


    /**
     * Order of the share menu; showShareMenu may drop the first entry.
     */
    private int[] shareMenuIds = new int[]{StringResources.menuShareCommunity, StringResources.menuSaveImage, StringResources.menuShareImage};


    /**
     * Watches touches on the toolbar; a down event that lands on one of its TextView children in
     * wardrobe view opens the rename dialog when the viewer fragment is visible.
     */
    private void setupToolbarTouch(final Toolbar toolbar) {
        try {
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                // One Rect reused for every hit test, so no object is created per touch.
                Rect rect = new Rect();

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        // Children are scanned from last to first, and the first TextView that
                        // contains the point ends the scan.
                        for (int i = toolbar.getChildCount() - 1; i != -1; i--) {

                            View view = toolbar.getChildAt(i);
                            if (view instanceof TextView) {
                                view.getHitRect(rect);
                                if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                                    // tapping the title renames a wardrobe skin
                                    if (viewFrom.equals("FROM_WARDROBE")) {

                                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");
                                        // The replaced viewer is not visible while the part picker
                                        // is shown, so tapping the title there does not rename.
                                        if (fragment.isVisible()) {
                                            showRenameDialog();
                                        }
                                    }
                                    // Returns false in every case so the toolbar still handles the
                                    // touch itself.
                                    return false;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Community view shows every info row and wires the like, comment and user taps; search view
     * shows only the actions; any other view shows the view count and actions.
     */
    private void updateLayoutVisibility() {
        if (viewFrom.equals("FROM_COMMUNITY")) {
            likeLayout.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);

            descriptionLayout.setVisibility(View.VISIBLE);
            viewsLayout.setVisibility(View.VISIBLE);
            likeCountLayout.setVisibility(View.VISIBLE);
            creditLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);

            communityLayout.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);

            likeLayout.setOnClickListener(likeListener);
            commentLayout.setOnClickListener(commentListener);
            userLayout.setOnClickListener(userListener);
        } else if (viewFrom.equals("FROM_SEARCH")) {
            likeLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);

            descriptionLayout.setVisibility(View.GONE);
            viewsLayout.setVisibility(View.GONE);
            likeCountLayout.setVisibility(View.GONE);
            creditLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            communityLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
        } else {
            likeLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);

            descriptionLayout.setVisibility(View.GONE);
            viewsLayout.setVisibility(View.VISIBLE);
            likeCountLayout.setVisibility(View.GONE);
            creditLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            communityLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills the header by viewFrom: community fetches from the server unless select mode is on,
     * search shows only the model, and other views add the stored save time.
     */
    private void updateHeaderInfo() {
        try {
            if (viewFrom.equals("FROM_COMMUNITY")) {
                if (!selectMode) {
                    loadSkinInfo();
                }
            } else if (viewFrom.equals("FROM_SEARCH")) {
                String modelName = skinType.equals("STEVE") ? context.getString(StringResources.modelSteve) : context.getString(StringResources.modelAlex);

                modelView.setText(modelName);
            } else {
                Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
                if (m != null) {
                    String saveTime = (String) m.get("TIME");
                    timeView.setText(saveTime);
                }
                String modelName = skinType.equals("STEVE") ? context.getString(StringResources.modelSteve) : context.getString(StringResources.modelAlex);

                modelView.setText(modelName);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Matches the chosen label, not its position, against the option strings.
     */
    private void handleExistSkinOption(int menuIndex) {
        ArrayList<String> options = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ArrayIds.existSkinOptions)));

        String option = options.get(menuIndex);
        DebugLog.logWarning(DebugLog.callerTag(), "Exist skin option selected : " + option);

        // Replace: saves over the stored item through replaceWardrobeItem (isNewSkin), and
        // directEditAfterSave makes saveSkin reopen the skin for editing.
        if (option.equals(getString(StringResources.optionReplace))) {
            saveTitle = title;
            directEditAfterSave = true;
            isNewSkin = true;
            proceedSave();
            recordSkinView();
        } else if (option.equals(getString(StringResources.optionSaveAsNew))) {
            directEditAfterSave = true;
            showSaveTitleDialog(null);
            recordSkinView();
        } else if (option.equals(getString(StringResources.optionCancel))) {

        }
    }

    /**
     * Finds the fragment tagged with a VIEWER prefix; a nested one such as VIEWER_SELECT is
     * removed and the back stack popped to return to the viewer, while the plain VIEWER fragment
     * means leaving: temp folders are cleared and the activity finishes.
     */
    private void handleBackPressed() {
        Fragment viewer = null;

        // When several tags match, the last one in getFragments order is kept.
        for (Fragment f : this.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getTag() != null) {
                if (f.getTag().startsWith("VIEWER")) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Back pressed" + " Fragments " + (f.getTag() != null ? f.getTag() : "NULL"));
                    viewer = f;
                }
            }
        }


        if (viewer.getTag() != null && !viewer.getTag().equals("VIEWER")) {
            try {
                getSupportFragmentManager().beginTransaction().remove(viewer).commit();
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // Clears the Download and Temp folders, including the temporary edit file startEdit
            // writes, before finishing.
            BitmapUtils.clearDirectory(BitmapUtils.StorageFolder.Download);
            BitmapUtils.clearDirectory(BitmapUtils.StorageFolder.Temp);

            this.finish();
        }
    }

    /**
     * Collects credit data for sharing: in wardrobe view it is parsed from the stored XMP DESC
     * string, in community view it is built from the visible credit line; any other case gives
     * null.
     */
    private HashMap buildShareMeta() {
        if (viewFrom.equals("FROM_WARDROBE")) {
            Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
            if (m != null && m.containsKey("DESC") && m.get("DESC") != null) {
                HashMap meta = BitmapUtils.parseXmpMetadata((String) m.get("DESC"));
                DebugLog.logWarning(DebugLog.callerTag(), "META : " + meta);

                return meta;
            }
        } else if (viewFrom.equals("FROM_COMMUNITY")) {
            if (creditView != null && creditView.getVisibility() == View.VISIBLE) {
                HashMap meta = new HashMap<String, String>();
                meta.put("title", title);
                meta.put("model", BitmapUtils.toSkinModelName(skinType));
                meta.put("skinid", skinId);
                // The credit text carries the leading @ added in loadSkinInfo, so the value stored
                // here is "@name".
                meta.put("username", (String) creditView.getText());

                return meta;
            }
        }
        return null;
    }


    /**
     * Returns the SKIN bytes of the wardrobe item keyed by title in wardrobe view; null in other
     * views or when no item matches.
     */
    private byte[] getSkinBytes() {
        if (viewFrom.equals("FROM_WARDROBE")) {
            Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
            if (m != null) {
                return (byte[]) m.get("SKIN");
            }
        }
        return null;
    }


    /**
     * Returns null when metadata is off; otherwise delegates to loadMeta with imagePath, which can
     * also rewrite imagePath, so callers that ignore the result call it for that effect.
     */
    private HashMap getSkinMeta() {
        if (!AppConfig.metaEnabled) {
            return null;
        }
        return loadMeta(imagePath);
    }


    /**
     * Returns the metadata map for the skin at path, writing metadata into the file on the way and
     * possibly pointing imagePath at a local copy.
     */
    private HashMap loadMeta(String path) {
        if (!AppConfig.metaEnabled) {
            return null;
        }
        // A wardrobe item with no path: its stored DESC is written into its stored file, imagePath
        // becomes that file, and the map read back from it is returned; an item without a PATH
        // gives null.
        if (path == null && viewFrom.equals("FROM_WARDROBE")) {
            String title = getIntent().getStringExtra("EXTRA_TITLE");
            Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
            if (m != null) {
                String p = (String) m.get("PATH");
                if (p == null) {
                    return null;
                }
                String desc = (String) m.get("DESC");
                DebugLog.logWarning(DebugLog.callerTag(), "Wardrobe meta string : " + desc);

                BitmapUtils.writeXmpString(p, desc);

                imagePath = p;

                return BitmapUtils.readXmpMetadata(p);
            }
        }


        if (path == null) {
            return null;
        }

        HashMap ret = BitmapUtils.readXmpMetadata(path);
        DebugLog.logWarning(DebugLog.callerTag(), "MetaTest Write meta " + path + " : " + ret);

        // Community skins get metadata built from the owner, title, model and id, written into the
        // local copy that path resolves to; that copy becomes imagePath and the built map is
        // returned.
        if (viewFrom.equals("FROM_COMMUNITY")) {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // A remote path is kept in imageUrl before imagePath is switched to the local
                // copy.
                imageUrl = path;
            }

            String resolvedPath = BitmapUtils.resolveUrl(path);
            if (resolvedPath == null) {
                return null;
            }

            HashMap m = new HashMap<String, String>();
            m.put("username", userName);
            m.put("title", title);
            m.put("model", BitmapUtils.toSkinModelName(skinType));
            m.put("skinid", skinId);

            BitmapUtils.writeMetadata(resolvedPath, m);

            imagePath = resolvedPath;
            return m;
        }


        // No metadata at path: the resolved local copy is tried instead, and imagePath and path
        // move to it.
        if (ret == null) {
            String resolvedPath = BitmapUtils.resolveUrl(path);
            if (resolvedPath == null) {
                return null;
            }
            imagePath = resolvedPath;
            ret = BitmapUtils.readXmpMetadata(resolvedPath);
            path = resolvedPath;
        }

        if (ret != null) {
            // Metadata without a model gets one from skinType and is written back to the file.
            if (!ret.containsKey("model")) {
                ret.put("model", BitmapUtils.toSkinModelName(skinType));
                BitmapUtils.writeMetadata(path, ret);
            }

            DebugLog.logWarning(DebugLog.callerTag(), "MetaTest write to image " + ret);
        }


        return ret;
    }

    /**
     * Dispatches on the label text at menuIndex in menuItems, so the filtering in showMoreDialog
     * cannot shift which action runs.
     */
    private void handleMoreSelected(int menuIndex) {
        String option = (String) menuItems.get(menuIndex);
        DebugLog.logWarning(DebugLog.callerTag(), "More selected : " + option);

        if (option.equals(getString(StringResources.menuExportPhoto))) {
            showPhotoOptionDialog();
        } else if (option.equals(getString(StringResources.menuSetDefault))) {
            // Set default: saves the fragment's bitmap and model as a template through
            // saveTemplate, with an XMP DESC when metadata is on.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");
            if (fragment instanceof ViewerActivityFragment) {
                Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();
                String type = skinType;

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("SKIN", bitmap);
                map.put("TYPE", type);

                if (AppConfig.metaEnabled) {
                    map.put("DESC", BitmapUtils.buildXmpPacket(getSkinMeta()));
                }

                WardrobeDatabase.getInstance().saveTemplate(map);

                DebugLog.logWarning(DebugLog.callerTag(), "Set as default.." + map);

                String message = context.getString(StringResources.defaultSetSteve);
                // Only ALEX gets the Alex message; any other type, including null, gets the Steve
                // one.
                if (type.equals("ALEX")) {
                    message = context.getString(StringResources.defaultSetAlex);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

        } else if (option.equals(getString(StringResources.menuEditShared))) {
            // Edit shared: opens the share screen in edit mode with the skin id under
            // SHARE_IMAGE_PATH, plus the current title and shown description; credit data from
            // buildShareMeta is added when present.
            String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
            String itemTitle = title;
            // toString drops any clickable spans and keeps only the shown text.
            String itemDesc = descriptionView.getText().toString();

            Intent intent = new Intent(context, CommunityActivity.class);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
            intent.putExtra("SHARE_TYPE", "SHARE_TYPE_EDIT");
            intent.putExtra("SHARE_IMAGE_PATH", skinId);
            intent.putExtra("SHARE_SKIN_EDIT_TITLE", itemTitle);
            intent.putExtra("SHARE_SKIN_EDIT_DESC", itemDesc);
            HashMap meta = buildShareMeta();
            if (meta != null) {
                if (meta.containsKey("skinid") && meta.get("skinid") != null) {
                    String creditSkin = (String) meta.get("skinid");
                    intent.putExtra("SHARE_CREDIT_ID", creditSkin);
                    DebugLog.logWarning(DebugLog.callerTag(), "META : " + creditSkin);
                }
                if (meta.containsKey("username") && meta.get("username") != null) {
                    String creditUser = (String) meta.get("username");
                    intent.putExtra("SHARE_CREDIT_NAME", creditUser);
                    DebugLog.logWarning(DebugLog.callerTag(), "META : " + creditUser);
                }
            }
            startActivity(intent);
        } else if (option.equals(getString(StringResources.menuUnshare))) {
            showUnshareConfirm();
        } else if (option.equals(getString(StringResources.menuRename))) {
            showRenameDialog();
        } else if (option.equals(getString(StringResources.menuDelete))) {
            showDeleteConfirm();
        } else if (option.equals(getString(StringResources.menuReport))) {
            // Report: opens the report screen for the skin id from the intent.
            String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
            Intent intent = new Intent(context, CommunityActivity.class);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            startActivity(intent);
        }
    }


    /**
     * Outside wardrobe view the skin is first saved and a wardrobe viewer opened for direct
     * editing; in wardrobe view the viewer is swapped for the part picker, and with
     * EXTRA_CONTINUE_EDIT the editor is relaunched with the stored part and position.
     */
    private void startEdit() {
        boolean proceedEdit = false;

        if (!viewFrom.equals("FROM_WARDROBE")) {

            // A free title: save now, and the code below opens the skin in wardrobe view for
            // editing.
            if (!WardrobeDatabase.getInstance().existsInWardrobe(title)) {
                proceedEdit = true;
                saveTitle = title;
                proceedSave();
            } else {
                if (imagePath != null && imagePath.length() > 0 && WardrobeDatabase.getInstance().existsInWardrobe(title)) {

                    String cachedPath = BitmapUtils.resolveUrl(imagePath);

                    Bitmap bitmap = BitmapFactory.decodeFile(cachedPath);
                    // Compares the stored image under this title with the decoded local copy of
                    // imagePath.
                    boolean exists = WardrobeDatabase.getInstance().isSameSkin(title, bitmap);
                    DebugLog.logWarning(DebugLog.callerTag(), "Same Skin ? " + exists + " : " + imagePath);


                    if (!exists) {
                        // A different image under the same title makes the user choose replace or
                        // save as new.
                        showSameSkinDialog();
                        return;
                    }


                    // Same image: save again under the title with directEditAfterSave, and
                    // saveSkin's follow-up step reopens the skin for editing, so nothing below
                    // runs.
                    saveTitle = title;
                    directEditAfterSave = true;
                    proceedSave();
                    return;
                }
            }
        }

        // Counts a view only for community skins.
        recordSkinView();


        // Without a path, the wardrobe bytes are decoded and written to a temp file named by
        // editTag so the editor gets a file; the path is also put back into the intent's
        // EXTRA_IMAGE_PATH.
        if (imagePath == null || imagePath.length() == 0) {
            Bitmap bitmap = BitmapUtils.decodeRawPixels(getSkinBytes());

            if (bitmap != null) {
                imagePath = BitmapUtils.saveBitmap(bitmap, editTag, BitmapUtils.StorageFolder.Temp);
                DebugLog.logWarning(DebugLog.callerTag(), "Temp editing file generated. " + imagePath);
                getIntent().putExtra("EXTRA_IMAGE_PATH", imagePath);
            }
        }


        // Outside wardrobe view a new viewer opens in wardrobe mode with EXTRA_DIRECT_EDIT; its
        // onCreate posts startEdit, which then takes the branch below.
        if (!viewFrom.equals("FROM_WARDROBE")) {
            Intent intent = new Intent(context, ViewerActivity.class);
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_WARDROBE");
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            intent.putExtra("EXTRA_TYPE", skinType);
            intent.putExtra("EXTRA_TITLE", title);
            intent.putExtra("EXTRA_DIRECT_EDIT", true);
            startActivity(intent);
        } else {

            if (proceedEdit) {
                Dialogs.showInfo(context, getString(StringResources.savedToWardrobe));
            }

            // Swaps in a select-mode fragment tagged VIEWER_SELECT; adding it to the back stack
            // lets handleBackPressed pop back to the viewer.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ResourceIds.viewerContainer,
                            ViewerActivityFragment.newInstance(true, getSkinBytes(), viewFrom, null), "VIEWER_SELECT")
                    .addToBackStack("VIEWER")
                    .commit();

            if (getIntent().getBooleanExtra("EXTRA_CONTINUE_EDIT", false)) {
                DebugLog.logWarning(DebugLog.callerTag(), "Start continous editing...");

                SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);


                // Copied into a new set because the set returned by getStringSet must not be
                // changed in place.
                Set<String> infoSet = new HashSet<>(prefs.getStringSet("PREF_TEMP_SKIN_INFO", new HashSet<String>()));

                // stored entries have the form KEY:VALUE
                final HashMap<String, String> infoMap = new HashMap<String, String>();
                for (String infoString : infoSet) {
                    // An entry "POS_X:12" gives the key POS_X and the value "12".
                    String[] parts = infoString.split(":");
                    infoMap.put(parts[0], parts[1]);
                }

                String prevImagePath = prefs.getString("PREF_TEMP_SKIN_PATH", null);
                DebugLog.logWarning(DebugLog.callerTag(), "RESTORE INFO : " + infoMap + ", PrevImage " + prevImagePath);

                try {
                    final String face = infoMap.get("FACE");

                    final int[] secondLayerEditInfo;
                    // Second-layer bounds are restored only when 2ND_POS_X is stored, and then
                    // 2ND_POS_Y, 2ND_WIDTH and 2ND_HEIGHT are parsed with it.
                    if (infoMap.containsKey("2ND_POS_X")) {
                        secondLayerEditInfo = new int[]{Integer.parseInt(infoMap.get("2ND_POS_X")),
                                Integer.parseInt(infoMap.get("2ND_POS_Y")),
                                Integer.parseInt(infoMap.get("2ND_WIDTH")),
                                Integer.parseInt(infoMap.get("2ND_HEIGHT"))};
                        DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit Restore : " + secondLayerEditInfo[0] + ", " + secondLayerEditInfo[1] + ", " + secondLayerEditInfo[2] + ", " + secondLayerEditInfo[3]);

                    } else {
                        secondLayerEditInfo = null;
                    }

                    final Integer xpos;
                    final Integer ypos;
                    final Integer width;
                    final Integer height;
                    // Full-skin editing needs no part bounds; otherwise POS_X, POS_Y, WIDTH and
                    // HEIGHT are parsed, and a missing value makes parseInt throw
                    // NumberFormatException, which ends in the load-failed toast below.
                    if (AppConfig.fullSkinEdit) {
                        xpos = null;
                        ypos = null;
                        width = null;
                        height = null;
                    } else {
                        xpos = Integer.parseInt(infoMap.get("POS_X"));
                        ypos = Integer.parseInt(infoMap.get("POS_Y"));
                        width = Integer.parseInt(infoMap.get("WIDTH"));
                        height = Integer.parseInt(infoMap.get("HEIGHT"));

                    }

                    EditorLauncher.launchEditorForResult(ViewerActivity.this, ViewerConstants.INTENT_EDIT_SKIN, new EditorLauncher.IntentListener() {

                        @Override
                        public void onIntentReady(Intent intent) {
                            // Fills the editor intent with the current title, path and model.
                            intent.putExtra("IMAGE_TITLE", title);
                            intent.putExtra("IMAGE_PATH", imagePath);
                            intent.putExtra("IMAGE_TYPE", skinType);

                            if (AppConfig.fullSkinEdit) {
                                intent.putExtra("SELECTED_PART", "SKIN_FULL");
                            } else {
                                intent.putExtra("SELECTED_PART", infoMap.get("PART"));
                                intent.putExtra("POS_X", xpos);
                                intent.putExtra("POS_Y", ypos);
                                intent.putExtra("CANVAS_WIDTH", width);
                                intent.putExtra("CANVAS_HEIGHT", height);
                            }
                            intent.putExtra("SELECTED_FACE", face);

                            // Faces whose name contains _2ND put the editor on the second layer.
                            intent.putExtra("EDIT_2ND_LAYER", face.contains("_2ND"));
                            intent.putExtra("EDIT_PREVIOUS", true);

                            if (secondLayerEditInfo != null) {
                                intent.putExtra("EDIT_2ND_BG_INFO", secondLayerEditInfo);
                            }
                        }
                    }, false, null);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(context, getString(StringResources.loadFailed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Writes saveTitle's skin to the wardrobe: wardrobe view saves from stored data with no
     * bitmap, while other views load imagePath through fetchBitmap and save in its callback.
     */
    private void proceedSave() {
        if (saveTitle == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Save Proceed.." + saveTitle + ", From : " + viewFrom + ", " + imagePath);

        // Search results always get a fresh unique default title, whatever was requested.
        if (viewFrom.equals("FROM_SEARCH")) {
            String baseTitle = getString(StringResources.defaultSkinTitle);
            saveTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(baseTitle);
        }

        if (viewFrom.equals("FROM_WARDROBE")) {

            DebugLog.logWarning(DebugLog.callerTag(), "Save as... " + title + ", " + saveTitle);

            // Wardrobe-view saves always reopen the screen afterwards.
            reopenAfterSave = true;
            saveSkin(saveTitle, null);
        } else {
            BitmapUtils.fetchBitmap(context, imagePath, new BitmapUtils.BitmapCallback() {
                @Override
                public void onResult(boolean success, Bitmap bitmap) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Load from cache.." + success);

                    if (success) {
                        saveSkin(saveTitle, bitmap);
                    } else {
                        // A failed load shows an error and nothing is saved.
                        Dialogs.showAlertOnUiThread(context, getString(StringResources.errorTitle), getString(StringResources.loadFailed));
                    }
                }
            });
        }
    }


    /**
     * Tints the first child of likeLayout, cast to ImageView, with the accent color when liked,
     * and clears the tint otherwise.
     */
    private void refreshLikeIcon() {
        ImageView icon = (ImageView) likeLayout.getChildAt(0);

        if (liked) {
            icon.setColorFilter(ContextCompat.getColor(context, ColorIds.accent), PorterDuff.Mode.SRC_ATOP);
        } else {
            icon.clearColorFilter();
        }

    }

    /**
     * Moves the stored count by the liked state before it is flipped: liked means this tap removes
     * a like, so a count of 10 with liked true becomes 9.
     */
    private void incrementLikeCount() {
        int likeCount = (Integer) likeCountView.getTag();
        if (liked) {
            likeCount--;
        } else {
            likeCount++;
        }

        likeCountView.setText(AppUtils.formatCount(likeCount, false));
        likeCountView.setTag(likeCount);
    }


    /**
     * Builds the wardrobe row map (TITLE, SKIN, PATH, DESC, TYPE, SEQ) and inserts or replaces it,
     * then on handler updates the title and save label and may reopen the screen.
     */
    private void saveSkin(final String title, final Bitmap image) {

        if (!AppConfig.adsRemoved) {

            SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // The ratio for the interstitial comes from preferences, with 0.0 when it was never
            // stored.
            float ratio = prefs.getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", 0.0f);

            DebugLog.logWarning(DebugLog.callerTag(), "ADS] Create Skin.." + ratio);
            if (AdManager.getInstance().passesRatio(ratio)) {
                AdManager.getInstance().showAdmobInterstitial(context, null);
            }
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("TITLE", title);
        if (image != null) {
            map.put("SKIN", image);
        }
        // With a path, the resolved local path is stored and imagePath moves to it, plus DESC when
        // metadata is on; without one, the fragment's bitmap goes in SKIN in place of any image
        // passed in.
        if (imagePath != null && imagePath.length() > 0) {

            imagePath = BitmapUtils.resolveUrl(imagePath);

            map.put("PATH", imagePath);

            if (AppConfig.metaEnabled) {
                final String meta = BitmapUtils.buildXmpPacket(getSkinMeta());
                DebugLog.logWarning(DebugLog.callerTag(), "Save with meta " + meta);
                if (meta != null) {
                    map.put("DESC", meta);
                }
            }

        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");
            if (fragment instanceof ViewerActivityFragment) {
                Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();
                map.put("SKIN", bitmap);

                DebugLog.logWarning(DebugLog.callerTag(), " Image :  " + bitmap + ", " + bitmap.getWidth());
            }
        }
        map.put("TYPE", skinType);
        map.put("SEQ", 0);

        if (isNewSkin) {
            isNewSkin = false;
            WardrobeDatabase.getInstance().replaceWardrobeItem(map);
        } else {
            WardrobeDatabase.getInstance().insertWardrobeItem(map);
        }

        // Set before the posted step, so screens reading the flag see the change even if this
        // screen is replaced.
        ViewerFlags.wardrobeChanged = true;

        // Posted so the view updates and activity starts run on handler's thread, whatever thread
        // called saveSkin.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bar title changes only when the screen stays open; when it reopens, the
                // title goes to the new screen instead.
                if (!reopenAfterSave && !directEditAfterSave) {
                    ViewerActivity.this.title = title;
                    ViewerActivity.this.getSupportActionBar().setTitle(title);
                }

                // The second child of saveLayout holds the save label, which shows saved once the
                // title exists.
                if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
                    ((TextView) saveLayout.getChildAt(1)).setText(getString(StringResources.savedLabel));
                } else {
                    ((TextView) saveLayout.getChildAt(1)).setText(getString(StringResources.saveLabel));
                }

                // reopenAfterSave wins when both flags are set, and only that flag is cleared
                // then; the two intents differ only in EXTRA_DIRECT_EDIT.
                if (reopenAfterSave) {
                    reopenAfterSave = false;
                    Intent intent = new Intent(context, ViewerActivity.class);
                    intent.putExtra("EXTRA_VIEW_FROM", "FROM_WARDROBE");
                    intent.putExtra("EXTRA_SKIN_ID", skinId);
                    intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    intent.putExtra("EXTRA_TYPE", skinType);
                    intent.putExtra("EXTRA_TITLE", title);
                    intent.putExtra("EXTRA_DIRECT_EDIT", false);
                    startActivity(intent);
                } else if (directEditAfterSave) {
                    directEditAfterSave = false;
                    Intent intent = new Intent(context, ViewerActivity.class);
                    intent.putExtra("EXTRA_VIEW_FROM", "FROM_WARDROBE");
                    intent.putExtra("EXTRA_SKIN_ID", skinId);
                    intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    intent.putExtra("EXTRA_TYPE", skinType);
                    intent.putExtra("EXTRA_TITLE", title);
                    intent.putExtra("EXTRA_DIRECT_EDIT", true);
                    startActivity(intent);
                }

            }
        });
    }


    /**
     * Reports a view of a community skin to the server once per id, tracked in
     * PREF_CHECK_DUP_VIEW_ID.
     */
    private void recordSkinView() {
        if (viewFrom.equals("FROM_COMMUNITY")) {

            final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");

            if (skinId != null && skinId.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                Set<String> records = new HashSet<String>(prefs.getStringSet("PREF_CHECK_DUP_VIEW_ID", new HashSet<String>()));

                // each skin's view is counted only once per device
                if (!records.contains(skinId)) {
                    new Thread() {
                        @Override
                        public void run() {
                            DebugLog.logWarning(DebugLog.callerTag(), "Skin Open count update " + skinId);
                            UserSession.getInstance().recordSkinView(skinId);
                        }
                    }.start();

                    // The id is recorded right after the request thread starts, without waiting
                    // for a reply, so a failed request is not sent again.
                    records.add(skinId);

                    // commit writes synchronously, so the record exists before this method
                    // returns.
                    prefs.edit().putStringSet("PREF_CHECK_DUP_VIEW_ID", records).commit();
                }
            }
        }
    }

    /**
     * Needs a logged-in user; sends the opposite of liked on a background thread and, on success,
     * updates count, flag and icon through handler.
     */
    private void likeSkin() {


        if (!UserSession.getInstance().isLoggedIn()) {
            Dialogs.showAlertOnUiThread(context, null, getString(StringResources.loginRequired));
            return;
        }

        final String userId = UserSession.getInstance().getCurrentUserId();
        final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");

        AppUtils.showProgress(context, getString(StringResources.progressMessage));

        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().likeSkin(userId, skinId, !liked, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        // Dismissed before success is checked, so the spinner closes on failure
                        // too.
                        AppUtils.dismissProgress(context);

                        if (!success) {
                            AppUtils.showError(context, result);
                            return;
                        }

                        DebugLog.logWarning(DebugLog.callerTag(), "Like Skin id : " + result);

                        ViewerActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // incrementLikeCount has to run before the flip, as it reads liked
                                // to pick the direction.
                                incrementLikeCount();
                                liked = !liked;
                                refreshLikeIcon();
                            }
                        });

                    }
                });
            }
        }.start();
    }


    /**
     * Builds one ACTION_SEND text intent per app that handles plain text and offers them in a
     * chooser; with no such app nothing is shown.
     */
    private void shareText(final String title, final String text) {
        // Title, blank line, text: "Skin" and "link" give "Skin\n\nlink".
        String fulltext = title + "\n\n" + text;

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(i, 0);
        if (!resInfo.isEmpty()) {
            List sendIntents = new ArrayList();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // A few listed packages get the title as subject and the text as body; every other
                // package gets the combined text as the body.
                if ("com.facebook.android".equals(packageName)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else if ("com.twitter.android".equals(packageName)) {
                    intent.putExtra(Intent.EXTRA_TEXT, fulltext);
                } else if ("com.google.android.gm".equals(packageName)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else if ("com.android.email".equals(packageName)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, fulltext);
                }
                intent.setPackage(packageName);
                sendIntents.add(intent);
            }

            // The first intent becomes the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS; request code 999 comes back through onActivityResult.
            Intent chooserIntent = Intent.createChooser((Intent) sendIntents.remove(0), getResources().getString(StringResources.shareChooserTitle));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) sendIntents.toArray(new Parcelable[]{}));
            startActivityForResult(chooserIntent, 999);
        }
    }


    /**
     * Dispatches on the label text at menuIndex in menuItems, as built by showShareMenu.
     */
    private void handleShareSelected(int menuIndex) {
        String option = (String) menuItems.get(menuIndex);


        DebugLog.logWarning(DebugLog.callerTag(), "Share selected : " + option);
        if (AppConfig.metaEnabled) {
            // Called first so loadMeta can write metadata into the file and update imagePath
            // before a path is chosen below.
            getSkinMeta();
        }

        if (option.equals(getString(StringResources.menuShareCommunity))) {
            // Without login the login screen opens instead of the share screen.
            if (!UserSession.getInstance().isLoggedIn()) {
                Intent intent = new Intent(context, CommunityActivity.class);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_LOGIN");
                startActivity(intent);
                return;
            }


            String path = imagePath;

            // Same wardrobe fallback as exportSkinFile, keyed by the intent's EXTRA_TITLE.
            if (path == null && viewFrom.equals("FROM_WARDROBE")) {
                String title = getIntent().getStringExtra("EXTRA_TITLE");
                DebugLog.logWarning(DebugLog.callerTag(), "Info : " + title);
                Map m = WardrobeDatabase.getInstance().getWardrobeItem(title);
                DebugLog.logWarning(DebugLog.callerTag(), "Info : " + m + ", " + title);
                if (m != null) {
                    path = (String) m.get("PATH");
                }
            }

            // When no path is found, nothing happens.
            if (path != null) {
                Intent intent = new Intent(context, CommunityActivity.class);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
                intent.putExtra("SHARE_TYPE", "SHARE_TYPE_NEW");
                intent.putExtra("SHARE_IMAGE_PATH", path);
                intent.putExtra("SHARE_SKIN_TYPE", skinType);

                HashMap m = buildShareMeta();
                if (m != null) {
                    if (m.containsKey("skinid") && m.get("skinid") != null) {
                        intent.putExtra("SHARE_CREDIT_ID", (String) m.get("skinid"));
                    }
                    if (m.containsKey("username") && m.get("username") != null) {
                        intent.putExtra("SHARE_CREDIT_NAME", (String) m.get("username"));
                    }
                }

                startActivity(intent);
            }
        } else if (option.equals(getString(StringResources.menuShareImage))) {
            exportSkinFile(true);
        } else if (option.equals(getString(StringResources.menuSaveImage))) {
            exportSkinFile(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to MainThreadBus as an ActivityResultEvent.
        MainThreadBus.getInstance().postToMain(new ActivityResultEvent(requestCode, resultCode, data));

        DebugLog.logWarning(DebugLog.callerTag(), "Viewer Activity Result : " + requestCode + ", " + resultCode + ", " + data);
    }

    /**
     * Reads the launch extras, binds views through initViews and schedules startEdit for continued
     * or direct editing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(LayoutIds.activityViewer);

        if (!Application.isTablet(context)) {
            // Phones are locked to portrait; tablets keep free rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        title = getIntent().getStringExtra("EXTRA_TITLE");
        skinType = getIntent().getStringExtra("EXTRA_TYPE");
        skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
        viewFrom = getIntent().getStringExtra("EXTRA_VIEW_FROM");

        // Empty extras become null, so later checks only need to test for null.
        if (imagePath != null && imagePath.length() == 0) {
            imagePath = null;
        }
        if (title != null && title.length() == 0) {
            title = null;
        }
        if (skinType != null && skinType.length() == 0) {
            skinType = null;
        }
        if (skinId != null && skinId.length() == 0) {
            skinId = null;
        }


        initViews();

        // Only a fresh start sets initPending; after recreation onResume keeps the restored VIEWER
        // fragment unless it is missing.
        if (savedInstanceState == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Init Viewer... " + savedInstanceState);
            initPending = true;
        }

        if (getIntent().getBooleanExtra("EXTRA_CONTINUE_EDIT", false)) {
            // Posted so startEdit runs after onResume has queued the viewer fragment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startEdit();
                }
            });
        }

        if (getIntent().getBooleanExtra("EXTRA_DIRECT_EDIT", false)) {
            // Posted, so the part picker replaces the viewer that onResume puts in place, not the
            // other way round.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startEdit();
                }
            });
            // Cleared in the intent so later reads of EXTRA_DIRECT_EDIT from it see false.
            getIntent().putExtra("EXTRA_DIRECT_EDIT", false);
            // The saved notice is shown because a direct-edit launch comes right after a save.
            Dialogs.showInfo(context, getString(StringResources.savedToWardrobe));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the banner loaded into adContainer.
        AdManager.getInstance().removeBanner(context, (RelativeLayout) findViewById(ResourceIds.adContainer));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home button goes through handleBackPressed, so it leaves the part picker
        // first.
        if (id == android.R.id.home) {
            handleBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result, as from an interrupted request, goes straight to the superclass without
        // a message.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_READ_WRITE_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showAlert(context, getString(StringResources.permissionTitle), getString(StringResources.storagePermissionMessage));
                }
                break;

            case 9999:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(StringResources.permissionDenied), Toast.LENGTH_SHORT).show();
                }
                break;


            case 10000:
                // When granted, repeats what exportToPhoto does after its permission check: export
                // as custom.png, then open the export screen.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEWER");

                    if (fragment instanceof ViewerActivityFragment) {
                        Bitmap bitmap = ((ViewerActivityFragment) fragment).getSkinBitmap();

                        String mcpePath = BitmapUtils.exportSkin(context, getContentResolver(), bitmap, "custom.png", null);

                        DebugLog.logWarning(DebugLog.callerTag(), "Export to photos... mcpe with grant " + mcpePath);
                        launchMcpeExport(false);
                    }
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionDenied), Toast.LENGTH_SHORT).show();
                }
                break;


            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        DebugLog.logWarning(DebugLog.callerTag(), "INSTANCE_TEST Restore!!!!!!!");
    }

    /**
     * Installs a viewer fragment tagged VIEWER on first start or whenever none is found, then
     * reloads community details once if ViewerFlags.skinEdited is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugLog.logWarning(DebugLog.callerTag(), "Init Resume Viewer... " + initPending);

        FragmentManager fm = getSupportFragmentManager();

        if (initPending || fm.findFragmentByTag("VIEWER") == null) {
            fm.beginTransaction().replace(ResourceIds.viewerContainer,
                    ViewerActivityFragment.newInstance(false, getSkinBytes(), viewFrom, null), "VIEWER").
                    commit();

            initPending = false;
        }


        if (ViewerFlags.skinEdited) {
            // Cleared before the reload so the next resume does not fetch again.
            ViewerFlags.skinEdited = false;
            if (viewFrom.equals("FROM_COMMUNITY")) {
                loadSkinInfo();
            }
        }

        AdManager.getInstance().refreshBanner(context);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Shows title in the toolbarTitle TextView and blanks the bar's own title; if that view is
     * missing, the NullPointerException falls back to the bar's title.
     */
    public void setToolbarTitle(String title) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        try {
            if (titleView == null) {
                DebugLog.logWarning(DebugLog.callerTag(), "Null Txt..." + title);
                titleView = (TextView) findViewById(ResourceIds.toolbarTitle);
            }
            titleView.setText(title);
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }

    }


    /**
     * Switches between the part-selection panel and the viewer panel. The flag is stored as
     * selectMode, which also stops updateHeaderInfo from fetching community data.
     */
    public void setSelectMode(boolean selectMode) {
        // The container's parent sits in a LinearLayout whose weight is changed below.
        View listContainer = (RelativeLayout) findViewById(ResourceIds.viewerContainer).getParent();

        if (selectMode) {
            findViewById(ResourceIds.viewerPanel).setVisibility(View.GONE);
            findViewById(ResourceIds.selectPanel).setVisibility(View.VISIBLE);

            if (!Application.isTablet(context)) {
                // Phones show the part guide until a VIEWER_SELECT_PART fragment exists, then the
                // face guide.
                if (getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_PART") == null) {
                    ((TextView) findViewById(ResourceIds.selectGuideText)).setText(getString(StringResources.selectPartGuide));
                } else {
                    ((TextView) findViewById(ResourceIds.selectGuideText)).setText(getString(StringResources.selectFaceGuide));
                }
            }

            communityLayout.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);

            setToolbarTitle(getString(StringResources.selectModeTitle));

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
            // A weight of 2 in select mode and 6 in view mode sets how much of the parent's space
            // the container takes beside its siblings.
            param.weight = 2.0f;
            listContainer.setLayoutParams(param);
        } else {
            findViewById(ResourceIds.selectPanel).setVisibility(View.GONE);
            findViewById(ResourceIds.viewerPanel).setVisibility(View.VISIBLE);

            if (viewFrom.equals("FROM_COMMUNITY")) {
                communityLayout.setVisibility(View.VISIBLE);
            }
            previewLayout.setVisibility(View.VISIBLE);

            setToolbarTitle(title);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
            param.weight = 6.0f;
            listContainer.setLayoutParams(param);

            // Wardrobe view always shows the saved label; other views check whether the title is
            // stored.
            if (viewFrom.equals("FROM_WARDROBE")) {
                ((TextView) saveLayout.getChildAt(1)).setText(getString(StringResources.savedLabel));
            } else {
                if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
                    ((TextView) saveLayout.getChildAt(1)).setText(getString(StringResources.savedLabel));
                } else {
                    ((TextView) saveLayout.getChildAt(1)).setText(getString(StringResources.saveLabel));
                }
            }
        }
        // Stored before updateHeaderInfo, which reads it.
        this.selectMode = selectMode;

        updateHeaderInfo();
        // Rebuilds the options menu for the new mode.
        this.invalidateOptionsMenu();
    }

    // Accessors for the share and upload helpers of this package.
    static Context getActivityContext(ViewerActivity a) { return a.context; }
    static Handler getHandler(ViewerActivity a) { return a.handler; }
    static void launchTextShare(ViewerActivity a, String title, String text) { a.shareText(title, text); }
    static HashMap readSkinMeta(ViewerActivity a) { return a.getSkinMeta(); }
}
