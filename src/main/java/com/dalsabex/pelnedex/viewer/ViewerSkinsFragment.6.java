package com.dalsabex.pelnedex.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSkinsFragment extends Fragment {


    private String SKIN_IMAGE_PATH;
    private String SKIN_IMAGE_PATH_CACHED;
    private String SKIN_TITLE;


    private String mViewFrom;
    private Context mContext;

    private HashMap mSkinInfo;

    public Handler guiThreadHandler;

    private int[] menuShare = {R.string.viewer_share_menu_community, R.string.viewer_share_menu_copy_link,
            R.string.viewer_share_menu_others};


    public interface OnSaveListener {
        void onComplete(boolean bSuccess, String TITLE);
    }

    public interface OnLoadInfoListener {
        void onComplete(boolean bSuccess, Map skinInfo);
    }


    /**
     * Version 1 only opens the MCPE dialog. Any other value uploads the skin and opens the export
     * page in a browser. The progress shown below must be dismissed on every path that posts back
     * through guiThreadHandler.
     */
    private void ExportMineCraftToVersion(final int nVersion) // 1 : MCPE, otherwise : export through the web page
    {
        if (nVersion == 1) {
            OpenCheckExistMCPEDialog();
            return;
        }

        Alert.showProgress(mContext, getString(R.string.progress_processing));

        final Context context = mContext;
        Thread thread = new Thread() {
            public void run() {
                try {
                    String scaleImage;
                    // The resolved path is memoized in SKIN_IMAGE_PATH_CACHED so later saves and
                    // credit lookups skip checkImageWithPath. This field is written from this
                    // worker thread.
                    if (SKIN_IMAGE_PATH_CACHED == null) {
                        scaleImage = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                        SKIN_IMAGE_PATH_CACHED = scaleImage;
                    } else scaleImage = SKIN_IMAGE_PATH_CACHED;

                    // 스킨스틸러 일때는, Tile 이 없다. uri 를 직접
                    String localSavedFileName = "export.png";
                    if (scaleImage == null && SKIN_TITLE != null && SKIN_TITLE.length() > 0) {
                        byte[] imageByte = getImageFromDatabase(SKIN_TITLE);
                        Bitmap saveBitmap = BitmapUtils.getImageFromByteArray(imageByte);

                        scaleImage = BitmapUtils.StoreBitmap(saveBitmap, localSavedFileName, BitmapUtils.StoreType.Export);
                    }

                    // Whatever the source, the upload always sends a file stored as export.png. A
                    // path that already ends with that name is not decoded and stored again.
                    if (scaleImage != null && scaleImage.endsWith(localSavedFileName) == false) {
                        Bitmap bitmap = BitmapFactory.decodeFile(scaleImage);
                        scaleImage = BitmapUtils.StoreBitmap(bitmap, localSavedFileName, BitmapUtils.StoreType.Export);
                    }


                    if (scaleImage != null) {
                        NetworkManager.instance().UploadMedia(scaleImage, false, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final JSONObject json) {
                                // The upload callback is not assumed to run on the main thread, so
                                // the dialogs and the Activity launch are posted to
                                // guiThreadHandler.
                                guiThreadHandler.post(new Runnable() {
                                    public void run() {
                                        Alert.dismissProgress();

                                        // The fragment may be detached by the time the upload
                                        // returns. getString and startActivity need an attached
                                        // fragment, so nothing more happens.
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        if (bSuccess == false) {
                                            Logger.W(Logger.getTag(), "Upload error ");
                                            Alert.showErrorMessage(context, getString(R.string.error_export_to_minecraft), null);

                                            return; // fail
                                        }

                                        try {
                                            String result = json.getString("RESULT");

                                            Logger.W(Logger.getTag(), "Upload Result " + result);

                                            // The returned location is encoded first because it is
                                            // placed inside the url query parameter of the export
                                            // page.
                                            result = NetworkManager.instance().encodeURL(result);

                                            String exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;

                                            String config = NetworkManager.instance().GetConfig();
                                            try {
                                                JSONObject configJson = new JSONObject(config);
                                                // The config's export.url is used only if it holds
                                                // the [URL] placeholder. A missing placeholder,
                                                // unparsable config, or absent "export" object all
                                                // fall back to the fixed page. optJSONObject returns
                                                // null in the last case, hence the
                                                // NullPointerException catch.
                                                exportPageCommand = configJson.optJSONObject("export").getString("url");

                                                if (exportPageCommand.contains("[URL]")) {
                                                    exportPageCommand = exportPageCommand.replace("[URL]", result);
                                                } else {
                                                    exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                                exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                            }

                                            Logger.W(Logger.getTag(), "Encode Url " + exportPageCommand);

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(exportPageCommand));
                                            startActivity(browserIntent);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        });
                    } else {
                        guiThreadHandler.post(new Runnable() {
                            public void run() {
                                Alert.dismissProgress();
                                Alert.showErrorMessage(context, getString(R.string.error_export_to_minecraft), null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    /**
     * Reports a skin open once per skin ID per install. Only community views count, but a null
     * mViewFrom is not filtered out here.
     */
    private void sendDownloadFlag() {
        // 다운로드 카운트..
        if (mViewFrom != null && mViewFrom.equals("FROM_COMMUNITY") == false)
            return;

        if (mSkinInfo.containsKey("ID") == false)
            return;

        // String.valueOf never returns null here. A null ID value becomes the text "null".
        String skinId = String.valueOf(mSkinInfo.get("ID"));
        if (skinId == null || skinId.length() <= 0) return;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // The set is copied because the set returned by getStringSet must not be modified in
        // place.
        Set<String> openedIdSet = new HashSet<String>(pref.getStringSet("PREF_CHECK_DUP_VIEW_ID", new HashSet<String>()));
        if (openedIdSet.contains(skinId)) return;

        final String fSkinId = skinId;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Logger.W(Logger.getTag(), "Skin Open count update " + fSkinId);
                NetworkManager.instance().OpenSkin(fSkinId);
            }
        };
        thread.start();

        // The ID is recorded right after the request thread starts, regardless of whether OpenSkin
        // succeeds, so a failed report is not retried.
        openedIdSet.add(skinId);
        pref.edit().putStringSet("PREF_CHECK_DUP_VIEW_ID", openedIdSet).commit();
    }

    /**
     * Saves the viewed skin into the local database. The flow depends on viewFrom: wardrobe skins
     * are saved from their stored image, search and stealer skins are renamed on a title clash,
     * and community skins get credit metadata written into DESC.
     */
    private void proceedToSave(final String saveTitle, final String path,
                               final String viewFrom, final String type, final OnSaveListener listener) {

        sendDownloadFlag();

        // save
        Alert.showProgress(mContext, getString(R.string.progress_saving));

        Thread thread = new Thread() {
            @Override
            public void run() {
                // listener must be non-null on this path; it is called directly.
                if (path == null || viewFrom == null || type == null) {
                    Logger.W(Logger.getTag(), "Save.. Error......");
                    listener.onComplete(false, null);
                    return;
                }

                Logger.W(Logger.getTag(), "Save Proceed.." + saveTitle + ", From : " + viewFrom + ", " + path);
                String renamedTitle = null;
                if (viewFrom.equals("FROM_WARDROBE")) // exist in local;
                {
                    Logger.W(Logger.getTag(), "Save as... " + saveTitle);

                    // A null bitmap makes saveAfterGetImage resolve the image itself from
                    // SKIN_IMAGE_PATH or the database copy under SKIN_TITLE.
                    saveAfterGetImage(saveTitle, path, null, false, type, null, listener);
                    return;
                }

                if (viewFrom.equals("FROM_SEARCH") || viewFrom.equals("FROM_SKIN_STEALER")) {
                    final String prefix = getString(R.string.prefix_title_from_search);
                    // The prefixed title is used only when saveTitle already exists. Otherwise the
                    // title is kept as given.
                    if (isExistTitle(saveTitle)) {
                        renamedTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(prefix);
                    }
                } else if (viewFrom.equals("FROM_COMMUNITY") && mSkinInfo != null && mSkinInfo.size() > 0
                        && mSkinInfo.containsKey("ID")) {
                    final String skinId = String.valueOf(mSkinInfo.get("ID"));

                    final HashMap creditInfo = getCreditInfo(mSkinInfo, viewFrom);

                    // If the current info lacks any of title, type, ID or uploader name, the full
                    // info is fetched by ID first. If the fetched info still yields no credit,
                    // nothing is saved and the listener is not called.
                    if (creditInfo == null) {
                        // load info..
                        loadSkinInfoWithId(skinId, new OnLoadInfoListener() {
                            @Override
                            public void onComplete(boolean bSuccess, Map skinInfo) {
                                HashMap creditInfo = getCreditInfo(skinInfo, viewFrom);

                                if (creditInfo != null) {
                                    String meta = BitmapUtils.getMetaString(creditInfo);

                                    Logger.W(Logger.getTag(), "Write meta...loaded.. save.. " + saveTitle + "] :: " + creditInfo + " :: " + BitmapUtils.getMetaString(creditInfo));

                                    // add to wardrobe
                                    BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                                        @Override
                                        public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                                            Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);
                                            if (bSuccess) {
                                                saveAfterGetImage(saveTitle, path, bitmap, false, type, meta, listener);
                                            } else {
                                                Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                                            }
                                        }
                                    });

                                }
                            }
                        });
                    } else {
                        final String metaString = BitmapUtils.getMetaString(creditInfo);
                        final String fSaveTitle = saveTitle;
                        Logger.W(Logger.getTag(), "Write meta...exist.. save.. " + saveTitle + "] :: " + creditInfo + " :: " + BitmapUtils.getMetaString(creditInfo));

                        BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                            @Override
                            public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                                Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);

                                if (bSuccess) {
                                    saveAfterGetImage(fSaveTitle, path, bitmap, false, type, metaString, listener);
                                } else {
                                    Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                                }
                            }
                        });
                    }
                    // Community saves finish in the callbacks above and must not fall through to
                    // the plain save below.
                    return;
                }

                Logger.W(Logger.getTag(), "Renamed : " + renamedTitle);

                // This plain save also covers community skins without an ID, and any other source,
                // with no credit metadata.
                final String title = (renamedTitle == null) ? saveTitle : renamedTitle;
                BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                    @Override
                    public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                        Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);
                        if (bSuccess) {
                            saveAfterGetImage(title, path, bitmap, false, type, null, listener);
                        } else {
                            // Without a listener, the failure is shown directly to the user.
                            if (listener != null) {
                                listener.onComplete(false, null);
                            } else {
                                Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                            }

                        }
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Builds the record passed to the database: TITLE, SKIN, PATH, TYPE, SEQ=0 and optional DESC.
     * When image is null, it is looked up in this order: the cached file for SKIN_IMAGE_PATH, then
     * the database bytes for SKIN_TITLE written to temp_save.png. The path argument only gates the
     * first lookup; SKIN_IMAGE_PATH is what gets resolved.
     */
    private void saveAfterGetImage(String saveTitle, String path, Bitmap image, boolean bUpdate, String type,
                                   String desc, final OnSaveListener listener) {
        final Map newSkinInfo = new HashMap();
        newSkinInfo.put("TITLE", saveTitle);

        if (image != null)
            newSkinInfo.put("SKIN", image);

        if (image == null) {
            String cachedPath = null;
            Bitmap savedBitmap = null;

            // from internet..;
            if (path != null && path.length() > 0) {
                cachedPath = SKIN_IMAGE_PATH_CACHED;
                if (cachedPath == null) {
                    cachedPath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                    SKIN_IMAGE_PATH_CACHED = cachedPath;
                }
            }

            savedBitmap = BitmapFactory.decodeFile(cachedPath);

            if (savedBitmap == null && SKIN_TITLE != null) {
                byte[] imageByte = getImageFromDatabase(SKIN_TITLE);
                savedBitmap = BitmapUtils.getImageFromByteArray(imageByte);
                if (savedBitmap != null) {
                    final String localTempPath = BitmapUtils.StoreBitmap(savedBitmap, "temp_save.png", BitmapUtils.StoreType.Temp);

                    cachedPath = localTempPath;
                }
            }

            // PATH is stored even when null, which happens if neither lookup produced a file.
            newSkinInfo.put("PATH", cachedPath);

            if (cachedPath != null)
                savedBitmap = BitmapFactory.decodeFile(cachedPath);

            image = savedBitmap;

        }

        // SKIN may be null here if no image could be found.
        newSkinInfo.put("SKIN", image);
        newSkinInfo.put("TYPE", type);
        newSkinInfo.put("SEQ", 0);

        if (desc != null && desc.length() > 0)
            newSkinInfo.put("DESC", desc);

        Logger.W(Logger.getTag(), "Save Skin info.. " + newSkinInfo);


        final String title = saveTitle;
        boolean bSuccess = false;
        if (bUpdate) {
            bSuccess = DatabaseManager.instance().UpdateSkin(newSkinInfo);
        } else {
            // On the free version the insert is deferred to the UI thread so an interstitial can
            // run first. The method returns early, so the refresh flags are set by
            // InsertSkinWithData instead.
            if (Constants.PRO_VERSION == false) {
                guiThreadHandler.post(new Runnable() {
                    public void run() {
                        AdsManager.Complete complete = new AdsManager.Complete() {
                            @Override
                            public void onComplete(boolean bSuccess) {
                                try {
                                    if (bSuccess) {
                                        InsertSkinWithData(newSkinInfo, listener);
                                    } else {
                                        listener.onComplete(false, title);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        };


                        boolean bShowAds = false;
                        // Saves from the wardrobe use the create-skin ratio (reason 2). All other
                        // sources use the download ratio (reason 0).
                        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                            bShowAds = adsCheckAndShowWitherListener(2, complete);
                        } else {
                            bShowAds = adsCheckAndShowWitherListener(0, complete);
                        }

                        // 인터스티셜 광고가 보여지는 상태면..
                        if (bShowAds) return;

                        // 보여지지 않는 상태면...
                        InsertSkinWithData(newSkinInfo, listener);
                    }
                });

                return;
            } else {
                bSuccess = DatabaseManager.instance().InsertSkin(newSkinInfo);
            }
        }

        Logger.W(Logger.getTag(), "Save Skin info.. detail " + bUpdate + " :: " + bSuccess + " :: " + SKIN_IMAGE_PATH + " :: " + SKIN_IMAGE_PATH_CACHED);
        ViewerConstants.SKIN_UPDATED = true;
        Constants.NEED_TO_REFRESH_WARDROBE = true;
        if (listener != null) {
            listener.onComplete(bSuccess, title);
        }

    }


    /**
     * Inserts the record and flags the viewer and wardrobe for refresh. The title is read back
     * from the map, so a null title reaches the listener as "null".
     */
    private void InsertSkinWithData(Map newSkinInfo, OnSaveListener listener) {
        boolean bSuccess = DatabaseManager.instance().InsertSkin(newSkinInfo);

        ViewerConstants.SKIN_UPDATED = true;
        Constants.NEED_TO_REFRESH_WARDROBE = true;
        if (listener != null) {
            String title = String.valueOf(newSkinInfo.get("TITLE"));
            listener.onComplete(bSuccess, title);
        }
    }

    /**
     * Returns false on the pro version, for wardrobe views, and for any reason other than 0 or 1.
     */
    private boolean adsCheck(final int showReason) // 0 : Download, 1 : Export
    {
        if (Constants.PRO_VERSION)
            return false;

        if (mViewFrom.contentEquals("FROM_WARDROBE"))
            return false;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        final double adDownloadRatio;
        if (showReason == 0) {
            adDownloadRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
        } else if (showReason == 1) {
            adDownloadRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0);
        } else {
            return false;
        }
        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + showReason + "] " + adDownloadRatio);


        return AdsManager.instance().checkRatio(1.0);
    }

    /**
     * Returns true only when an interstitial was actually shown. In that case `complete` is
     * responsible for finishing the save, and the caller must not insert itself. A ratio missing
     * from preferences defaults to 0.
     */
    private boolean adsCheckAndShowWitherListener(int showReason, AdsManager.Complete complete) // 0 : Download, 1: Export, 2: saveAfterGetImage
    {
        if (Constants.PRO_VERSION)
            return false;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // for check result.
        double adRatio = 0;
        if (showReason == 0) {
            adRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
        } else if (showReason == 1) {
            // Export ads are suppressed for wardrobe views. Reasons 0 and 2 are not.
            if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                return false;
            }
            adRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0);
        } else if (showReason == 2) {
            adRatio = pref.getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", 0);
        } else { // none
            return false;
        }

        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + showReason + "] " + adRatio);

        if (AdsManager.instance().checkRatio(adRatio)) {
            boolean bResult = AdsManager.instance().ShowAds(mContext, complete);
            Logger.W(Logger.getTag(), "Interstitial Ads check .. " + adRatio + " :: " + bResult);

            return bResult;
        }


        return false;
    }


    /**
     * Returns credit metadata with lowercase keys (title, model, skinid, username), or null.
     * Wardrobe skins parse the DESC meta string stored in the database. Community skins need all
     * four fields present, or the result is null. Search skins read metadata embedded in the
     * cached image, may carry only some keys, and never carry model. Any other viewType returns
     * null.
     */
    private HashMap<String, String> getCreditInfo(Map skinInfo, String viewType) {
        if (skinInfo == null)
            return null;
        String title = null;
        String model = null;
        String username = null;
        String skinId = null;

        HashMap info = null;
        // 이 스킨은 내스킨인가? OR 이 스킨은 검색으로 들어온 스킨인가?
        if (viewType.equals("FROM_WARDROBE")) {
            title = skinInfo.containsKey("TITLE") ? String.valueOf(skinInfo.get("TITLE")) : null;
            if (title != null) // try read from metadata
            {
                Map desc = DatabaseManager.instance().GetSkinInfo(title);
                if (desc != null) {
                    if (desc.containsKey("DESC") && desc.get("DESC") != null) {
                        info = BitmapUtils.getMetaFromMetaString((String) desc.get("DESC"));
                        Logger.W(Logger.getTag(), "META : " + info);
                    }
                }
            }
        } else if (viewType.equals("FROM_COMMUNITY")) {
            // containsKey with a null value still passes, and String.valueOf then yields the text
            // "null", which is accepted as present.
            title = skinInfo.containsKey("TITLE") ? String.valueOf(skinInfo.get("TITLE")) : null;
            model = skinInfo.containsKey("TYPE") ? String.valueOf(skinInfo.get("TYPE")) : null;
            skinId = skinInfo.containsKey("ID") ? String.valueOf(skinInfo.get("ID")) : null;
            username = skinInfo.containsKey("UPLOADER_USER_NAME") ? String.valueOf(skinInfo.get("UPLOADER_USER_NAME")) : null;

            if (title != null && model != null && skinId != null && username != null) {
                info = new HashMap();
                info.put("title", title);
                String rModel = BitmapUtils.getMetaSkinModel(model);
                info.put("model", rModel);

                info.put("skinid", skinId);
                info.put("username", username);
            }
        } else if (viewType.equals("FROM_SEARCH")) {
            // This shares the memoized path with export and save, so the image is resolved at most
            // once while the field stays set.
            if (SKIN_IMAGE_PATH_CACHED == null)
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);

            String fileName = SKIN_IMAGE_PATH_CACHED;
            if (fileName != null) {
                Map metaInfo = BitmapUtils.readImageMetadata(fileName);
                if (metaInfo != null) {
                    info = new HashMap();

                    if (metaInfo.containsKey("title"))
                        info.put("title", String.valueOf(metaInfo.get("title")));

                    if (metaInfo.containsKey("username"))
                        info.put("username", String.valueOf(metaInfo.get("username")));

                    if (metaInfo.containsKey("skinid"))
                        info.put("skinid", String.valueOf(metaInfo.get("skinid")));
                }
            }
        }

        Logger.W(Logger.getTag(), "SKIN Credit Info.. [" + viewType + "] " + info);

        return info;
    }

    /**
     * Community and search views hide the "share to community" option, so the list position alone
     * cannot identify an option.
     */
    private void OpenShareDialog() {
        final ArrayList mListItem = new ArrayList();
        for (int menu : menuShare) {
            if (mViewFrom.equals("FROM_COMMUNITY") || mViewFrom.equals("FROM_SEARCH")) {
                if (menu == R.string.viewer_share_menu_community) continue;
            }
            mListItem.add((getString(menu)));
        }

        new MaterialDialog.Builder(mContext).items(mListItem)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // i indexes the filtered list, and the choice is matched by its text. For
                        // example, from a community view, i=0 is "copy link", not "community".
                        String selectedString = String.valueOf(mListItem.get(i));

                        if (selectedString.contentEquals(getString(R.string.viewer_share_menu_community))) {
                            ShareToCommunity();
                        } else if (selectedString.contentEquals(getString(R.string.viewer_share_menu_copy_link))) {
                            OpenShareVia(false);
                        } else if (selectedString.contentEquals(getString(R.string.viewer_share_menu_others))) {
                            OpenShareVia(true);
                        }
                    }
                }).show();
    }

}
