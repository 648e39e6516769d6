/*
 * Shows SweetAlert dialogs for plain alerts, confirmations, errors, warnings, success messages and
 * progress. Only the progress dialog is remembered, in a static field, so showProgress and
 * dismissProgress work as a pair, and showing a new one first dismisses the old. Error and warning
 * dialogs fall back to a string-resource title when none is given.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.ColorIds;
import com.dalsabex.pelnedex.StringResources;

public abstract class Dialogs {

    /**
     * Holds at most one progress dialog, and null means none is tracked. The dialog keeps its
     * context reachable until it is dismissed.
     */
    private static SweetAlertDialog progressDialog;

    /**
     * The field is cleared before dismissing, so repeat calls do nothing. Dismissing after the
     * window is gone can throw, and the catches keep that from reaching the caller.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null) {
                SweetAlertDialog dialog = progressDialog;
                progressDialog = null;
                dialog.dismiss();
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is set even when it is null. Only the message is optional here.
     */
    public static void showAlert(Context context, String title, String message) {
        SweetAlertDialog alert = new SweetAlertDialog(context);
        alert.setTitleText(title);

        if (message != null) {
            alert.setContentText(message);
        }

        alert.show();
    }

    public static void showAlertWithListener(Context context, String title, String message, DialogInterface.OnDismissListener listener) {
        SweetAlertDialog alert = new SweetAlertDialog(context);

        if(title != null) {
            alert.setTitleText(title);
        }

        if (message != null) {
            alert.setContentText(message);
        }

        alert.setOnDismissListener(listener);

        alert.show();
    }

    /**
     * No cancel listener is set. Use showConfirmWithCancel when the negative button needs one.
     */
    public static void showConfirm(Context context, String title, String message, String positiveText, String negativeText, SweetAlertDialog.OnSweetClickListener confirmClickListener) {
        SweetAlertDialog confirm = new SweetAlertDialog(context);
        confirm.setConfirmText(positiveText);
        confirm.setConfirmClickListener(confirmClickListener);
        confirm.setCancelText(negativeText);

        confirm.setTitleText(title);
        confirm.setContentText(message);
        confirm.show();
    }

    public static void showConfirmWithCancel(Context context, String title, String message, String positiveText, String negativeText, SweetAlertDialog.OnSweetClickListener confirmListener, SweetAlertDialog.OnSweetClickListener cancelListener) {
        SweetAlertDialog confirm = new SweetAlertDialog(context);
        confirm.setConfirmText(positiveText);
        confirm.setConfirmClickListener(confirmListener);
        confirm.setCancelClickListener(cancelListener);
        confirm.setCancelText(negativeText);

        confirm.setTitleText(title);
        confirm.setContentText(message);
        confirm.show();
    }

    public static void showAlertOnUiThread(final Context context, final String title, final String message){
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                if(title != null) {
                    alert.setTitleText(title);
                } else {
                    alert.setTitleText(context.getString(StringResources.errorTitle));
                }
                if(message != null) {
                    alert.setContentText(message);
                }
                alert.show();
            }
        });

    }

    public static void showProgress(Context context, String message) {
        try {
            // Without this step, the old dialog would stay on screen with no reference left to
            // close it.
            if (progressDialog != null) {
                Dialogs.dismissProgress();
            }

            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(context, ColorIds.accent));

            if (message != null) {
                progressDialog.setTitleText(message);
            }

            // Back presses cannot close it, so only dismissProgress removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch(IllegalArgumentException e) {
            // A failure is printed, not thrown. The field may then hold a dialog that was never
            // shown, which dismissProgress will still try to close.
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void showInfo(Context context, String message) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);

        // "Saved" becomes the title, while a message of 10 or more characters goes in the body
        // under an empty title. A null message throws.
        if (message.length() < 10) {
            dialog.setTitleText(message);
        } else {
            dialog.setTitleText("");
            dialog.setContentText(message);
        }

        dialog.show();
    }

    public static void showInfoWithListener(Context context, String message, DialogInterface.OnDismissListener listener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        dialog.setTitleText(message);
        dialog.setOnDismissListener(listener);

        dialog.show();
    }

    public static void showWarning(Context context, String title, String message) {
        SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);

        if (title != null) {
            alert.setTitleText(title);
        } else {
            alert.setTitleText(context.getString(StringResources.warningTitle));
        }

        if (message != null) {
            alert.setContentText(message);
        }

        alert.show();
    }
}
