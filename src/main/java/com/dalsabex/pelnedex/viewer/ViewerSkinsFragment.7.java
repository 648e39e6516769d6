package com.dalsabex.pelnedex.viewer;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Helper;
import com.dalsabex.pelnedex.utils.Logger;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one skin and offers share, copy link, rename, delete, export, set as template, edit,
 * unshare and report; several actions change behaviour with mViewFrom.
 */
public class ViewerSkinsFragment extends Fragment {
    private ExpandableLinearLayout mRenderView;
    private ViewerSkinsRenderer mRendererView;

    private Context mContext;
    public Handler guiThreadHandler;

    /**
     * Holds the skin's details; keys read here include TITLE, ID and DESCRIPTION.
     */
    private HashMap mSkinInfo;
    private boolean bCreatedByMe;
    private String mViewFrom;

    private String SKIN_TITLE;
    private String SKIN_TYPE;
    private String SKIN_IMAGE_PATH;
    private String SKIN_IMAGE_PATH_CACHED;

    /**
     * Request codes that tell activity results apart.
     */
    private static final int ZEROX_SHARE_DST_PICKER_INTENT = 888;
    private static final int ZEROX_SHARE_ITEM_TO_SOMEWHERE = 999;

    public interface OnSaveListener { void onComplete(boolean succeed, String filename); }
    /**
     * Shares the skin to the community screen; without a valid login it opens the login screen or
     * shows a message instead.
     */
    private void ShareToCommunity() {

        // 로그인 이 필요 하죠?
        if (NetworkManager.instance().isValidCommunityLogIn() == false) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).OpenLoginFragment();
            else
                Alert.showAlertDialog(mContext, getString(R.string.community_login_first_message), null);
            return;
        }

        String SKIN_FILE_PATH = null;
        // mViewFrom must not be null. Wardrobe skins take their file path from the database by
        // title; all other sources use the checked image path.
        if(mViewFrom.equals("FROM_WARDROBE")) {
            String SkinTitle = SKIN_TITLE;
            Logger.W(Logger.getTag(), "Info : " + SkinTitle);
            Map userSet = DatabaseManager.instance().GetSkinInfo(SkinTitle);
            Logger.W(Logger.getTag(), "Info : " + userSet + ", " + SkinTitle);
            if(userSet != null) {
                SKIN_FILE_PATH = (String) userSet.get("PATH");
            }
        } else {
            // SKIN_IMAGE_PATH_CACHED keeps the result of checkImageWithPath so later actions do
            // not repeat the check.
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
        }

        // A wardrobe skin with no stored PATH falls back to the checked image path; if that is
        // also null the share is abandoned with no message.
        if(SKIN_FILE_PATH == null) {
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
            // 만 약 을 위해서!
            if(SKIN_FILE_PATH == null) {
                return;
            }
        }

        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
        doIntent.putExtra("SHARE_TYPE", "SHARE_TYPE_NEW");
        doIntent.putExtra("SHARE_IMAGE_PATH", SKIN_FILE_PATH);
        doIntent.putExtra("SHARE_SKIN_TYPE", SKIN_TYPE);

        HashMap<String, String> creditInfo = this.getCreditInfo(mSkinInfo, mViewFrom);
        // A credit extra is added only when its key is present with a non-null value.
        if(creditInfo != null) {
            if(creditInfo.containsKey("skinid") && creditInfo.get("skinid") != null) {
                doIntent.putExtra("SHARE_CREDIT_ID", creditInfo.get("skinid"));
            }
            if(creditInfo.containsKey("username") && creditInfo.get("username") != null) {
                doIntent.putExtra("SHARE_CREDIT_NAME", creditInfo.get("username"));
            }
        }

        startActivity(doIntent);
    }

    /**
     * Uploads the skin and builds a short share URL; bShareVia true opens a share chooser, false
     * copies the URL to the clipboard.
     */
    private void OpenShareVia(final boolean bShareVia) {

        String SKIN_FILE_PATH = null;
        if(mViewFrom.equals("FROM_WARDROBE")) {
            String SkinTitle = SKIN_TITLE;
            Logger.W(Logger.getTag(), "Info : " + SkinTitle);
            Map userSet = DatabaseManager.instance().GetSkinInfo(SkinTitle);
            Logger.W(Logger.getTag(), "Info : " + userSet + ", " + SkinTitle);
            if (userSet != null) {
                SKIN_FILE_PATH = (String) userSet.get("PATH");
            }
        } else {
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
        }

        if(SKIN_FILE_PATH == null) {
            return;
        }

        // 진행 바 표시
        CommUtils.MakeProgress(mContext, this.getString(R.string.progress_processing));

        final String ImagePath = SKIN_FILE_PATH;
        // The upload runs off the main thread; anything that touches views or the clipboard is
        // posted to guiThreadHandler.
        Thread tbTemp = new Thread() {
            @Override
            public void run() {
                try {
                    // Metadata is written into the same file that is then uploaded, so both steps
                    // must use uploadImagePath.
                    final String uploadImagePath = BitmapUtils.checkImageWithPath(ImagePath);

                    // 저작권 표시가 필요....
                    if(Constants.USE_SOURCE_TRACKING) {
                        // A model entry is added only when credit info exists and lacks one.
                        HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
                        // 전달 받은 정보가 없으면, 우리가 추가해준다.
                        if(creditInfo != null && !creditInfo.containsKey("model"))
                            creditInfo.put("model", BitmapUtils.getMetaSkinModel(SKIN_TYPE));
                        Logger.W(Logger.getTag(), "META " + creditInfo);
                        BitmapUtils.writeImageWithMeta(uploadImagePath, creditInfo);
                    }

                    NetworkManager.instance().UploadMedia(uploadImagePath, true, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bResult, JSONObject resObj) {
                            if(bResult == false) {
                                CommUtils.DismissProgress(mContext);
                                // 에러
                                CommUtils.MakeNetworkAlert(mContext, resObj);
                                return ;
                            }

                            try {
                                final String ssc = resObj.getString("RESULT");
                                Logger.W(Logger.getTag(), "Upload Result " + ssc + "\n\n" + BitmapUtils.readImageMetadata(uploadImagePath));

                                // 공유할 url 생성 (업로드 결과의 파일명에서 확장자를 뺀다)
                                String customUrl = NetworkManager.instance().GetUrlFromType(NetworkManager.URL_TYPE.SHARE) + "/" + ssc.substring(ssc.lastIndexOf("/")+1, ssc.length()-4);
                                final String shareUrl = NetworkManager.instance().GetShortUrl(customUrl);

                                if((Boolean) bShareVia) {
                                    // On this path the progress dialog stays up until shareItem
                                    // dismisses it; the clipboard path below dismisses it itself.
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The upload can outlive the fragment; getString and
                                            // the chooser need it attached, so a detached fragment
                                            // drops the result.
                                            if(getActivity() == null) return;
                                            shareItem(getString(R.string.community_share_from_pelnedex), shareUrl);
                                        }
                                    });
                                } else {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommUtils.DismissProgress(mContext);
                                            if(getActivity() == null) return;
                                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("PELNEDEX_SHARED_URL", shareUrl);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(mContext, getString(R.string.toast_copied_shared_url), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                                CommUtils.DismissProgress(mContext);
                            }

                        }
                    });

                } catch(Exception e) {
                    e.printStackTrace();
                    CommUtils.DismissProgress(mContext);
                }
            }
        };
        tbTemp.start();
    }
    /**
     * Builds one share intent per app that accepts text/plain, each with extras suited to that
     * app.
     */
    private void shareItem(final String title, final String shareUrl) {
        String text = title + "\n\n" + shareUrl;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pm = mContext.getPackageManager();
        // 공유가능한 어플 찾기
        final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        // When no app can take text/plain, no chooser is shown, but the progress dialog is still
        // dismissed below.
        if (!activityList.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<>();
            for (ResolveInfo resInfo : activityList) {
                final String packageName = resInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // A few known packages get the title as subject and the bare URL as text; every
                // other app gets title and URL joined by a blank line.
                if("com.facebook.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else if("com.twitter.android".equals(packageName))
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                else if("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else if("com.android.email".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);

                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            // 공유 타이틀 제목 지정하고
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getString(R.string.community_share));
            // The first tailored intent becomes the chooser's main target and the rest are passed
            // as initial intents, so every app gets the extras built for it above.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            startActivityForResult(chooserIntent, ZEROX_SHARE_ITEM_TO_SOMEWHERE);
        }

        // finish progress
        CommUtils.DismissProgress(mContext);
    }

    /** 이름 바꿔주기 OpenEditTitleDialog */
    private void OpenEditTitleDialog() {
        final String preTitle = SKIN_TITLE;
        new MaterialDialog.Builder(mContext)
                .content(R.string.dialog_edit_rename)
                .input(null, preTitle, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Titles containing ", " are rejected before the database is touched.
                        String strInput = String.valueOf((CharSequence)input);

                        if (strInput.contains(", ")) {
                            Alert.showErrorMessage(mContext, getString(R.string.error_edit_title_separator), null);
                            return;
                        }
                        // Titles identify skins in the database, so a duplicate title is refused.
                        if (DatabaseManager.instance().IsExistTitle(strInput)) {
                            Alert.showErrorMessage(mContext, getString(R.string.error_edit_title_exist), null);
                            return;
                        }
                        if(DatabaseManager.instance().UpdateSkinTitle(preTitle, strInput)) {
                            Alert.showSuccessMessage(mContext, getString(R.string.save_done));
                            // 갱신 하기 위해서!
                            SKIN_TITLE = strInput;
                            mSkinInfo.put("TITLE", SKIN_TITLE);
                            getArguments().putString("section_title", SKIN_TITLE);
                            getActivity().invalidateOptionsMenu();
                            // These flags tell other screens to reload their skin lists.
                            ViewerConstants.SKIN_UPDATED = true;
                            Constants.NEED_TO_REFRESH_WARDROBE = true;
                            dialog.dismiss();
                        }
                    }
                })
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .show();
    }

    /** OpenDeleteFromWardrobeDialog */
    private void OpenDeleteFromWardrobeDialog() {
        final String SkinTitle = SKIN_TITLE;
        new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_delete_wardrobe_title)
                .content(R.string.dialog_delete_wardrobe_desc)
                .positiveColorRes(R.color.orangey_red)
                .positiveText(R.string.dialog_delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Deletion is keyed by the title captured when the dialog opened.
                        boolean result = DatabaseManager.instance().DeleteSkin(SkinTitle);
                        Logger.W(Logger.getTag(), "Deleted... " + result + ", " + SkinTitle);
                        if(result) {
                            // The refresh flags are set and the viewer closed only after the
                            // success message is dismissed; on failure nothing happens.
                            Alert.showSuccessMessageWithDismiss(mContext, getString(R.string.dialog_delete_done), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ViewerConstants.SKIN_UPDATED = true;
                                    Constants.NEED_TO_REFRESH_WARDROBE = true;
                                    finishViewer();
                                }
                            });
                        }
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // nothing to do
                    }
                })
                .show();
    }

    private void OpenExportToPhotos() {
        ExportToPhoto(true);
    }

    private void ExportToPhoto(boolean bOriginalExport) {
        // When storage permission is not yet held, the export stops here and is not resumed.
        if(!Helper.requestReadWriteStoragePermissions(getActivity()))
            return ;
        if(mRendererView != null) {
            // The renderer's current image is preferred; the file on disk is decoded only when the
            // renderer has none.
            Bitmap exportImg = mRendererView.getImage();
            if (exportImg == null) {
                String SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
                if (SKIN_FILE_PATH == null)
                    SKIN_FILE_PATH = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                SKIN_IMAGE_PATH_CACHED = SKIN_FILE_PATH;
                exportImg = BitmapFactory.decodeFile(SKIN_FILE_PATH);
            }

            if (!bOriginalExport) {
                exportImg = BitmapUtils.transformTo32Image(exportImg, SKIN_TYPE);
                Logger.W(Logger.getTag(), "Export to photo before convert... ");
            }

            // This null check covers a failed decode as well as a failed conversion.
            if(exportImg == null) {
                // Save Failed!//
                Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.export_failed));
                return ;
            } else {
                Logger.W(Logger.getTag(), "Export to photo final size... " + exportImg.getWidth() + ", " + exportImg.getHeight());
            }



            // begin save image
            String filename = BitmapUtils.SaveImageToGallery(mContext, mContext.getContentResolver(), exportImg, null, null);
            // Credit metadata is written after the gallery save, into the file name it returned.
            if(filename == null) {
                Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.error_export_to_minecraft));
            } else {
                // 메타데이터 출처를 추가 한다.
                if(Constants.USE_SOURCE_TRACKING) {
                    HashMap<String, String> creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
                    if(creditInfo != null) {
                        BitmapUtils.writeImageWithMeta(filename, (HashMap) creditInfo);
                    }
                }
                Alert.showSuccessMessage(mContext, this.getString(R.string.export_done));
            }
        } else {
            Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.export_failed));
        }
    }

    /**
     * Stores the current skin and its type as the template skin, with credit text when source
     * tracking is on.
     */
    private void OpenSetAsTemplateSkin() {
        String SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;

        if (SKIN_FILE_PATH == null) {
            SKIN_FILE_PATH = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            // Update!
            SKIN_IMAGE_PATH_CACHED = SKIN_FILE_PATH;
        }

        Bitmap newSkin;
        // With no usable file path, the stored skin bytes are tried first, then the stored PATH.
        if(SKIN_FILE_PATH == null) {
            Map otherSkinData = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
            // 저장된 스킨 데이터가 있으면 newSkin 에 복사
            newSkin = otherSkinData.containsKey("SKIN") ? BitmapUtils.getImageFromByteArray((byte[])otherSkinData.get("SKIN")) : null;
            // 실패하면 path 를 봅시다.
            if(newSkin == null && otherSkinData.containsKey("PATH"))
                newSkin = BitmapFactory.decodeFile(String.valueOf(otherSkinData.get("PATH")));
        } else {
            newSkin = BitmapFactory.decodeFile(SKIN_FILE_PATH);
        }

        if (newSkin == null) {
            Alert.showErrorMessage(mContext, getString(R.string.failed_to_set_as_template), null);
            return;
        }

        String skinType = SKIN_TYPE;
        // The template map uses the keys SKIN, TYPE and optionally DESC.
        HashMap setSkinHash = new HashMap();
        setSkinHash.put("SKIN", newSkin);
        setSkinHash.put("TYPE", skinType);

        // 메타데이터 공급원이 존재한다면 추가
        if(Constants.USE_SOURCE_TRACKING) {
            HashMap<String, String> creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
            if(creditInfo != null)
                setSkinHash.put("DESC", BitmapUtils.getMetaString((HashMap) creditInfo));
        }

        DatabaseManager.instance().SetTemplateSkin(setSkinHash);
        Logger.W(Logger.getTag(), "Set as default.." + setSkinHash);

        // 성공 메시지를 보내용//
        String successMessage = this.getString(R.string.succeed_to_set_as_template_classic);
        // SKIN_TYPE must not be null; only "ALEX" gets the slim-armed message, every other type
        // the classic one.
        if(skinType.equals("ALEX"))
            successMessage = this.getString(R.string.succeed_to_set_as_template_slim_armed);

        Alert.showSuccessMessage(mContext, successMessage);
    }

    private void OpenEditNameAndDescription() {
        // Editing needs a valid login, a skin created by this user and a known ID; otherwise it
        // returns without a message.
        if(NetworkManager.instance().isValidCommunityLogIn() == false) {
            return;
        }

        if(!bCreatedByMe) {
            return;
        }


        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        final String skinId = String.valueOf(mSkinInfo.get("ID"));
        String skinTitle = SKIN_TITLE;
        String skinDesc = "";
        if(mSkinInfo.containsKey("DESCRIPTION")) {
            skinDesc = String.valueOf(mSkinInfo.get("DESCRIPTION"));
        }

        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
        doIntent.putExtra("SHARE_TYPE", "SHARE_TYPE_EDIT");
        // In edit mode SHARE_IMAGE_PATH carries the skin ID, not a file path.
        doIntent.putExtra("SHARE_IMAGE_PATH", skinId);
        doIntent.putExtra("SHARE_SKIN_EDIT_TITLE", skinTitle);
        doIntent.putExtra("SHARE_SKIN_EDIT_DESC", skinDesc);

        HashMap<String, String> creditInfo = this.getCreditInfo(mSkinInfo, mViewFrom);
        if(creditInfo != null) {
            if(creditInfo.containsKey("skinid") && creditInfo.get("skinid") != null) {
                String creditValue = creditInfo.get("skinid");
                doIntent.putExtra("SHARE_CREDIT_ID", creditValue);
                Logger.W(Logger.getTag(), "META : " + creditValue);
            }
            if(creditInfo.containsKey("username") && creditInfo.get("username") != null) {
                String creditValue = creditInfo.get("username");
                doIntent.putExtra("SHARE_CREDIT_NAME", creditValue);
                Logger.W(Logger.getTag(), "META : " + creditValue);
            }
        }

        // The request code lets the result of the edit screen be told apart from the share
        // chooser.
        startActivityForResult(doIntent, ZEROX_SHARE_DST_PICKER_INTENT);
    }

    private void OpenUnShareSkinDialog() {
        // Same preconditions as editing: logged in, own skin, known ID, with no message on
        // failure.
        if(NetworkManager.instance().isValidCommunityLogIn() == false) {
            return;
        }

        if(!bCreatedByMe) {
            return;
        }

        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        final String skinId = String.valueOf(mSkinInfo.get("ID"));
        new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_unshare_community_title)
                .content(R.string.dialog_unshare_community_desc)
                .positiveColorRes(R.color.orangey_red)
                .positiveText(R.string.dialog_unshare)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));
                        // shake hand with server !
                        Thread thread = new Thread() {
                            // The server delete runs off the main thread.
                            public void run() {
                                NetworkManager.instance().DeleteSkin(skinId, new NetworkManager.OnCompleteListener() {
                                    @Override
                                    public void onComplete(boolean result, JSONObject resObj) {
                                        CommUtils.DismissProgress(mContext);
                                        if (result == false) {
                                            // 에러
                                            CommUtils.MakeNetworkAlert(mContext, resObj);
                                        } else {
                                            Logger.W(Logger.getTag(), "Skin uhshare Succeed.." + resObj);
                                            // 최종 업데이트 처리
                                            Constants.bUpdatedProfile = true;
                                            // finishViewer posts to the GUI handler, so it can be
                                            // called from the network callback.
                                            finishViewer();
                                        }
                                    }
                                });
                            }
                        };
                        thread.start();
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // nothing to do
                    }
                })
                .show();
    }

    /**
     * Skins reached from search are never reported; community skins need a login first; other
     * sources skip the login check.
     */
    private void OpenReportSkin() {
        // 검색에서 넘어온 거라면... 바로 스킵
        if(mViewFrom.equals("FROM_SEARCH")) {
            // Nothing to do.
            return;
        }

        if(mViewFrom.equals("FROM_COMMUNITY") && NetworkManager.instance().isValidCommunityLogIn() == false) {
            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).OpenLoginFragment();
            else
                Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
            return;
        }

        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        final String skinId = String.valueOf(mSkinInfo.get("ID"));

        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
        doIntent.putExtra("EXTRA_SKIN_ID", skinId);
        startActivity(doIntent);
    }

    /**
     * onBackPressed must run on the UI thread, and it is skipped if the fragment is no longer
     * attached.
     */
    private void finishViewer() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity != null) activity.onBackPressed();
            }
        });
    }

    private boolean isVisibleToUser = false;
    /**
     * The renderer is shown only when this fragment is visible to the user, the caller asks for it
     * and the expandable layout is expanded.
     */
    public void setVisibleCharacter(boolean visible) {
        if(mRendererView == null) return;
        this.rendererViewVisible(isVisibleToUser && visible && mRenderView != null && mRenderView.isExpanded());
    }

}
