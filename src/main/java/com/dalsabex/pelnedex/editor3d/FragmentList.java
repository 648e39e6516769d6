package com.dalsabex.pelnedex.editor3d;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/** The pages of a TabPagerAdapter, in tab order. */
class FragmentList extends ArrayList<Fragment> {
    FragmentList(Context context) {
        super();
    }
}
