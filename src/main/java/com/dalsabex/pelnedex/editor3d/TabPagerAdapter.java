package com.dalsabex.pelnedex.editor3d;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** One page for each fragment of the list; pages keep FragmentPagerAdapter's "android:switcher" tags. */
class TabPagerAdapter extends FragmentPagerAdapter {
    private final FragmentList pages;

    TabPagerAdapter(FragmentManager manager, FragmentList pages) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
