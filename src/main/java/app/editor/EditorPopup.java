/*
 * Shows a modal dialog that offers a 3D or a 2D editor and reports the outcome through a Listener.
 * An analytics event is logged when the dialog is shown, when an option is picked and when it is
 * dismissed without a pick. The window is transparent, 303dp wide, centered and dims what lies
 * behind it. A pick dismisses the dialog and then calls the matching callback. Any other way of
 * closing it, such as the close button, back or a touch outside, reaches onDismissed through the
 * dismiss listener.
 */
package app.editor;

import app.util.AnalyticsTracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StyleResources;

abstract class EditorPopup {
    /**
     * Picking an option calls onSelect3d or onSelect2d; closing the dialog any other way calls
     * onDismissed.
     */
    interface Listener {
        void onSelect3d();
        void onSelect2d();
        void onDismissed();
    }

    static void show(Activity activity, Listener listener) {
        // A null or finishing activity shows nothing and logs no event.
        if (activity == null || activity.isFinishing()) return;
        AnalyticsTracker.getInstance().trackEvent("editor_popup_shown", null);
        Dialog dialog = new Dialog(activity, StyleResources.editorPopupTheme);
        View root = LayoutInflater.from(activity).inflate(LayoutResources.editorPopupLayout, null, false);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            // 303dp is converted to pixels with the display density, giving 909 px at density 3.0.
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 303, activity.getResources().getDisplayMetrics());
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = android.view.Gravity.CENTER;
            lp.dimAmount = 0.6f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(lp);
            // The root's content is clipped to its outline.
            root.setClipToOutline(true);
        }
        // Set when an option was picked, so dismissing afterwards is not reported as a cancel.
        final boolean[] selected = new boolean[1];
        root.findViewById(ResourceIds.select3dButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected[0] = true;
                AnalyticsTracker.getInstance().trackEvent("editor_popup_select_3d", null);
                // The dialog is dismissed before the callback runs; since selected is already
                // true, onDismiss logs no dismissal event.
                dialog.dismiss();
                if (listener != null) listener.onSelect3d();
            }
        });
        root.findViewById(ResourceIds.select2dButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected[0] = true;
                AnalyticsTracker.getInstance().trackEvent("editor_popup_select_2d", null);
                dialog.dismiss();
                if (listener != null) listener.onSelect2d();
            }
        });
        root.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected stays false here, so this close counts as a dismissal.
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!selected[0]) {
                    AnalyticsTracker.getInstance().trackEvent("editor_popup_dismissed", null);
                    if (listener != null) listener.onDismissed();
                }
            }
        });
        dialog.show();
    }
}
