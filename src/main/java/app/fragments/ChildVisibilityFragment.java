/*
 * Routes a back action through nested fragments: anyHostVisible asks each visible
 * ChildVisibilityFragment in a manager, and isHostVisible first recurses into its own child
 * manager, then pops its own child back stack. A true result means a deeper fragment handled it or
 * a pop was made.
 */
package app.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class ChildVisibilityFragment extends Fragment {

    public static boolean anyHostVisible(FragmentManager fm) {
        List<Fragment> childFragments = fm.getFragments();
        if (childFragments == null) return false;
        for (Fragment fragment : childFragments) {
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof ChildVisibilityFragment) {
                    boolean visible = ((ChildVisibilityFragment) fragment).isHostVisible();
                    if (visible) return true;
                }
            }
        }

        return false;
    }

    protected boolean isHostVisible() {
        FragmentManager topChildFm = getChildFragmentManager();

        if (anyHostVisible(topChildFm)) {
            return true;
        }

        // Reached only when no deeper fragment handled it, so the innermost user-visible host with
        // a non-empty back stack does the pop.
        if (getUserVisibleHint() && topChildFm.getBackStackEntryCount() > 0) {
            // Consume the back action by popping the child back stack
            topChildFm.popBackStack();
            topChildFm.getBackStackEntryCount();
            return true;
        }
        return false;
    }
}
