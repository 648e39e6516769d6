/*
 * Builds and shows SweetAlert dialogs (success, plain, error, warning and confirm/cancel) from
 * static helpers, each creating a new dialog and showing it at once. Only the progress dialog is
 * remembered. The static progressDialog field holds at most one: showProgress dismisses any
 * earlier one before making a new one, and dismissProgress closes it and clears the field. Error
 * dialogs are posted through runOnUiThread, so their context must be an Activity; the other
 * helpers build and show the dialog on the calling thread.
 */
package com.dalsabex.pelnedex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.R;

public class Alert {

    /**
     * The one progress dialog created by showProgress and not yet dismissed, or null; being
     * static, it is shared by every caller in the process.
     */
    private static SweetAlertDialog progressDialog;

    public static void showSuccessMessage(Context context, String msg) {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        // Messages under 10 characters become the title, and longer ones go in the body under an
        // empty title. For example, "Saved" (5 characters) is shown as the title. msg must not be
        // null, because length() is called on it.
        if (msg.length() < 10) {
            pDialog.setTitleText(msg);
        } else {
            pDialog.setTitleText("");
            pDialog.setContentText(msg);
        }
        pDialog.show();
    }

    public static void showSuccessMessageWithDismiss(Context context, String msg, DialogInterface.OnDismissListener listener) {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        pDialog.setTitleText(msg);
        pDialog.setOnDismissListener(listener);
        pDialog.show();
    }

    public static void showAlertDialog(Context context, String title, String msg) {
        // Built with the library's default (normal) type; title is always set, and a null msg
        // leaves the body unset.
        SweetAlertDialog alertDialog = new SweetAlertDialog(context);
        alertDialog.setTitleText(title);
        if (msg != null) alertDialog.setContentText(msg);
        alertDialog.show();
    }

    public static void showAlertDialogWithDismiss(Context context, String title, String msg, DialogInterface.OnDismissListener listener) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(context);
        if (title != null) alertDialog.setTitleText(title);
        if (msg != null) alertDialog.setContentText(msg);
        alertDialog.setOnDismissListener(listener);
        alertDialog.show();
    }

    /**
     * Only the confirm button gets a listener here; the cancel button shows the cancel text with
     * no click listener attached.
     */
    public static void showAlertDialogWithListener(Context context, String title, String msg, String buttonText,String cancel, SweetAlertDialog.OnSweetClickListener listener) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(context);
        alertDialog.setConfirmText(buttonText);
        alertDialog.setConfirmClickListener(listener);
        alertDialog.setCancelText(cancel);
        alertDialog.setTitleText(title);
        alertDialog.setContentText(msg);
        alertDialog.show();
    }

    /**
     * listener is called for the confirm button and listener2 for the cancel button.
     */
    public static void showAlertDialogWithListeners(Context context, String title, String msg, String ok,String cancel, SweetAlertDialog.OnSweetClickListener listener, SweetAlertDialog.OnSweetClickListener listener2) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(context);
        alertDialog.setConfirmText(ok);
        alertDialog.setConfirmClickListener(listener);
        alertDialog.setCancelClickListener(listener2);
        alertDialog.setCancelText(cancel);
        alertDialog.setTitleText(title);
        alertDialog.setContentText(msg);
        alertDialog.show();
    }

    public static void showAlertDialogWithListenerDismiss(Context context, String title, String msg, String buttonText,String cancel, SweetAlertDialog.OnSweetClickListener listener, DialogInterface.OnDismissListener listener2) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(context);
        alertDialog.setConfirmText(buttonText);
        alertDialog.setConfirmClickListener(listener);
        alertDialog.setCancelText(cancel);
        alertDialog.setTitleText(title);
        alertDialog.setContentText(msg);
        // listener2 is an Android dismiss listener, so it runs when the dialog closes, apart from
        // the confirm click handled by listener.
        alertDialog.setOnDismissListener(listener2);
        alertDialog.show();
    }

    public static void showErrorMessage(final Context context, final String title, final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                if (title != null) {
                    pDialog.setTitleText(title);
                } else {
                    // A null title falls back to the R.string.error text, so the dialog always has
                    // a heading.
                    pDialog.setTitleText(context.getString(R.string.error));
                }
                if (msg != null) {
                    pDialog.setContentText(msg);
                }
                pDialog.show();
            }
        });

    }

    public static void showWarningMessage(Context context, String title, String msg) {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        if (title != null) {
            pDialog.setTitleText(title);
        } else {
            // A null title falls back to the R.string.warning text.
            pDialog.setTitleText(context.getString(R.string.warning));
        }
        if (msg != null) {
            pDialog.setContentText(msg);
        }
        pDialog.show();

    }

    //=========================================PROGRESS DIALOG=========================================//

    public static void showProgress(Context context, String msg) {

        try {
            // Closes any earlier spinner first. Otherwise it would stay on screen with nothing
            // left referencing it to dismiss it.
            if (progressDialog != null) {
                dismissProgress();
            }
            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(context, R.color.colorAccent));
            if (msg != null) {
                progressDialog.setTitleText(msg);
            }
            // Not cancelable, so the user cannot close it; the caller must call dismissProgress.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    public static void dismissProgress() {
        try {
            // With no dialog held this returns at once, so repeated or unmatched calls do nothing.
            if (progressDialog == null) {
                return;
            }
            SweetAlertDialog dialog = progressDialog;
            // Cleared before dismiss(), so a dismiss() that throws does not leave the old dialog
            // in the field.
            progressDialog = null;
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


}
