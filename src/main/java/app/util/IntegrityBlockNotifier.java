/*
 * When PlayIntegrityChecker.isServerRejected is true, logs an analytics event and shows a dialog
 * that links to the store listing. It is triggered either by a tab change or by the next resume
 * after markResumePending. The two static flags are shared across the process. resumePending lets
 * exactly one handleResume act, and integrityDialogShown blocks further dialogs until the user
 * presses either button.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dalsabex.pelnedex.StringResources;

import java.util.HashMap;
import java.util.Map;

public abstract class IntegrityBlockNotifier {

    private static boolean resumePending = false;
    private static boolean integrityDialogShown = false;

    /**
     * Check if the user was blocked by Play Integrity and show a dialog on tab switch.
     * Returns true if the tab switch is blocked.
     */
    public static boolean checkTabSwitch(Activity activity, int oldTab, int newTab) {
        // A negative oldTab, or reselecting the same tab, never blocks. When rejected, this
        // returns true even if a dialog is already open and no new one is shown.
        if (oldTab < 0 || oldTab == newTab) return false;
        if (!PlayIntegrityChecker.isServerRejected(activity)) return false;
        showIntegrityDialog(activity, "tab_switch", newTab);
        return true;
    }

    /**
     * Sets a flag so that the next handleResume() call shows the dialog.
     */
    public static void markResumePending() {
        resumePending = true;
    }

    /**
     * If the resume flag was set, clears it and shows the integrity dialog if needed.
     */
    public static void handleResume(Activity activity) {
        if (!resumePending) return;
        // The flag is cleared before the check inside showIntegrityDialog, so a resume that finds
        // no rejection still uses up the pending request.
        resumePending = false;
        showIntegrityDialog(activity, "resume", null);
    }

    private static void openStoreListing(Activity activity) {
        String packageName = "com.dalsabex.pelnedex";
        // The market: URI is tried first, with a fall back to the web listing when no activity
        // handles it. If neither resolves, the second startActivity's exception escapes.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void showIntegrityDialog(Activity activity, String source, Integer targetTab) {
        if (!PlayIntegrityChecker.isServerRejected(activity)) return;
        if (integrityDialogShown) return;

        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        if (targetTab != null) {
            params.put("target_tab", String.valueOf(targetTab));
        }
        // The event always carries source. target_tab is present only for tab switches, since
        // resume passes null.
        AnalyticsService.getInstance().logEvent("play_integrity_blocked", params);

        // The flag is set before the dialog opens so that any call while it is showing returns
        // early. Both button callbacks reset it.
        integrityDialogShown = true;
        Dialogs.showConfirmWithCancel(activity,
                activity.getString(StringResources.integrityDialogTitle),
                activity.getString(StringResources.integrityDialogMessage),
                activity.getString(StringResources.integrityDialogConfirm),
                activity.getString(StringResources.cancel),
                dialog -> {
                    integrityDialogShown = false;
                    dialog.dismissWithAnimation();
                    openStoreListing(activity);
                },
                dialog -> {
                    integrityDialogShown = false;
                    dialog.dismissWithAnimation();
                });
    }
}
