package com.dalsabex.pelnedex.editor3d;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Makes a fragment page of the given class and hands it its arguments. */
final class ArgumentReader {
    private ArgumentReader() {
    }

    static Fragment create(Bundle args, Class<? extends Fragment> type) {
        try {
            Fragment fragment = type.getDeclaredConstructor().newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }
}
