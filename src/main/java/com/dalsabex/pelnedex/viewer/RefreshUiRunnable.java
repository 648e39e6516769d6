/*
 * Applies freshly loaded skin info to the viewer for the fragment of a SkinInfoCallback's thread.
 * If the fragment still has an activity, it applies the info and stores the item title under
 * section_title in the arguments. It pushes the info map into the list adapter and refreshes it,
 * and marks the save status. It also sets the title text when the activity is a MainActivity, and
 * rebuilds the options menu.
 */
package com.dalsabex.pelnedex.viewer;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.StringResources;

class RefreshUiRunnable implements Runnable {
    final SkinInfoCallback callback;

    RefreshUiRunnable(SkinInfoCallback skinInfoCallback) {
        this.callback = skinInfoCallback;
    }

    @Override
    public void run() {
        ViewerFragment fragment = this.callback.thread.fragment;
        if (fragment.getActivity() == null) {
            return;
        }
        ViewerFragment.applySkinInfo(fragment);
        fragment.getArguments().putString("section_title", ViewerFragment.getItemTitle(fragment));
        // The adapter may not exist yet. In that case only the other views are updated.
        if (ViewerFragment.getListAdapter(fragment) != null) {
            ViewerFragment.getListAdapter(fragment).setSkinInfo(ViewerFragment.getSkinInfoMap(fragment));
            ViewerFragment.getListAdapter(fragment).notifyDataSetChanged();
        }
        // A title for which isSavedSkin holds marks the save button as saved.
        if (ViewerFragment.isSavedSkin(fragment, ViewerFragment.getItemTitle(fragment)) && ViewerFragment.getSaveStatusText(fragment) != null && !ViewerFragment.getSaveStatusText(fragment).isSelected()) {
            ViewerFragment.getSaveStatusText(fragment).setSelected(true);
            ViewerFragment.getSaveStatusText(fragment).setText(fragment.getString(StringResources.savedLabel));
        }
        if (fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) fragment.getActivity()).setTitleText(ViewerFragment.getItemTitle(fragment));
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().invalidateOptionsMenu();
        }
    }
}
