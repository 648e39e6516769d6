package com.dalsabex.pelnedex.tabs.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** A fragment whose manager's back stack the back key pops. */
public abstract class BackStackFragment extends Fragment {
    /** Pops the manager's back stack; false when it is empty. */
    public static boolean handleBackPressed(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
