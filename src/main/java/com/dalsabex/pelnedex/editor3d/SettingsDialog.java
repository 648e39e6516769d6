/*
 * Shows a checklist dialog and writes each tick to the preferences as soon as it is made, then
 * calls the listener's onChanged so the caller can reread the settings. show is the only entry
 * point, and it returns the dialog already shown.
 */
package com.dalsabex.pelnedex.editor3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * The 3D editor's view settings: pixel grid, checkerboard and (expanded) first-layer dimming, kept
 * in the editor's preferences under the keys the activity reads.
 */
final class SettingsDialog {
    interface Listener {
        void onChanged();
    }

    private static final String[] KEYS = {
        "PREF_EDITOR_3D_SHOW_PIXEL_GRID", "PREF_EDITOR_3D_CHECKERBOARD", "PREF_EDITOR_3D_FIRST_LAYER_DIM_ENABLED"
    };
    private static final String[] LABELS = {"Pixel grid", "Checkerboard", "Dim first layer"};

    private SettingsDialog() {
    }

    static Dialog show(Activity activity, Listener listener, boolean expanded) {
        SharedPreferences prefs = activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Labels and keys share indexes, so the collapsed list is just the first two entries and
        // which in the click callback can index KEYS directly.
        int count = expanded ? KEYS.length : 2;
        String[] labels = new String[count];
        boolean[] checked = new boolean[count];
        for (int i = 0; i < count; i++) {
            labels[i] = LABELS[i];
            // When a key is absent, pixel grid defaults to on and the other entries to off.
            checked[i] = prefs.getBoolean(KEYS[i], i == 0);
        }
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
                    // Each change is saved with apply as it happens, so the dialog needs no
                    // confirm button and closing it loses nothing.
                    prefs.edit().putBoolean(KEYS[which], isChecked).apply();
                    if (listener != null) {
                        listener.onChanged();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
