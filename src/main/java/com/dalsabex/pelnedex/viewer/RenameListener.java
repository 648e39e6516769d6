/*
 * Takes the title typed into the rename dialog and either refuses it or starts the save. A title
 * already in the wardrobe shows a message, and closing that message reopens the dialog through
 * MessageDismissListener. A new title may first show an interstitial. It then shows the progress
 * indicator and starts a SkinSaveThread with the title, whose result comes back through
 * SaveResultCallback.
 */
package com.dalsabex.pelnedex.viewer;

import com.afollestad.materialdialogs.MaterialDialog;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.Dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.StringResources;

import skin.wardrobe.WardrobeDatabase;

class RenameListener implements MaterialDialog.InputCallback {
    final boolean saveCopy;
    final ViewerFragment fragment;

    RenameListener(ViewerFragment fragment, boolean saveCopy) {
        this.fragment = fragment;
        this.saveCopy = saveCopy;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        // String.valueOf turns a null input into the text "null" instead of throwing.
        String title = String.valueOf(input);
        if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
            AppUtils.showMessageWithCallback(ViewerFragment.getContextOf(fragment), fragment.getString(StringResources.titleExists), new MessageDismissListener(this));
            dialog.dismiss();
        } else {
            if (!AppConfig.adsDisabled) {
                SharedPreferences sharedPreferences = ViewerFragment.getContextOf(fragment).getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // The ratio is 0 when the preference was never stored. passesRatio decides from it
                // whether an interstitial is tried.
                double ratio = sharedPreferences.getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CONVERT_128", 0.0f);
                DebugLog.logDebug(DebugLog.callerTag(), "Interstitial Ads check .. on convert ] " + ratio);
                if (AdManager.getInstance().passesRatio(ratio)) {
                    // Whether the ad showed is only logged; the save starts either way.
                    boolean show = AdManager.getInstance().showInterstitial(ViewerFragment.getContextOf(fragment), null);
                    DebugLog.logDebug(DebugLog.callerTag(), "Interstitial Ads check .. " + ratio + " :: " + show);
                }
            }
            Dialogs.showProgress(ViewerFragment.getContextOf(fragment), fragment.getString(StringResources.progressMessage));
            new SkinSaveThread(this, title).start();
        }
        dialog.dismiss();
    }
}
