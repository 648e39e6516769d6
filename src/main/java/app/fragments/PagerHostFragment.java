/*
 * Keeps a stack of fragments as the pages of a non-swipeable ViewPager, whose last page is the top
 * and whose first page is the fragment passed to setCurrentFragment. On a fresh start
 * onActivityCreated runs setupPager, which builds the adapter on the child fragment manager, adds
 * that first page and notifies the listener. replacePage pushes a page, and popTopPage and
 * removePage pop one until a single page remains. The static anyHostVisible sends a back action to
 * the visible host.
 */
package app.fragments;

import app.util.DebugLog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.NoneSwipableViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PagerHostFragment extends ChildVisibilityFragment implements FragmentManager.OnBackStackChangedListener {

    private NoneSwipableViewPager viewPager;
    /**
     * The root page; it must be set before onActivityCreated for setupPager to add it, and
     * getTopFragment returns it while no pages exist.
     */
    private Fragment currentFragment;
    private PageAdapter pagerAdapter;
    private ItemChangeCallback listener;

    /**
     * Acts on the first fragment of fm that passes isBackVisible and is a PagerHostFragment, and
     * pops that host's top page. If nothing was popped it falls back to the base check on the same
     * fm, which may pop a child back stack instead; it returns at that host either way.
     */
    public static boolean anyHostVisible(FragmentManager fm) {
        List<Fragment> childFragments = fm.getFragments();
        if (childFragments == null) return false;
        for (Fragment fragment : childFragments) {
            if (PagerHostFragment.isBackVisible(fragment)) {
                if (fragment instanceof PagerHostFragment) {
                    boolean popped = ((PagerHostFragment) fragment).popTopPage();
                    if (!popped) {
                        return ChildVisibilityFragment.anyHostVisible(fm);
                    } else return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs getView() from onCreateView and R.id.pager in its layout; pages live in the child
     * fragment manager, so they are children of this host.
     */
    private void setupPager() {
        DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created.." + currentFragment + ", " + getView());

        View view = getView();
        viewPager = view.findViewById(R.id.pager);
        pagerAdapter = new PageAdapter(getChildFragmentManager());
        viewPager.setScrollAnimation(false);
        viewPager.setAdapter(pagerAdapter);

        ViewCompat.setNestedScrollingEnabled(view, true);

        if (currentFragment != null) {
            replacePage(currentFragment, false);
        }

        // Each child back stack change refreshes the toolbar's up arrow through
        // updateNavigationUp.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        if (listener != null) listener.onItemsChanged();

        DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created..done " + currentFragment + "\n" + viewPager + "\n" + pagerAdapter + "\n" + listener);
    }


    private void onPagesEmpty() {
        if (pagerAdapter.getCount() == 0)
            onSingleFragmentShown();
    }

    /**
     * All three flags must hold, so a shown page whose user-visible hint is false is skipped; null
     * counts as not visible.
     */
    private static boolean isBackVisible(Fragment fragment) {
        DebugLog.logWarning(DebugLog.callerTag(), "Back check.. " + fragment + " :: " + (fragment != null ? fragment.isVisible() + ", " + fragment.isMenuVisible() + ", " + fragment.getUserVisibleHint() : "..."));

        if (fragment == null) return false;
        return fragment.isVisible() &&
                fragment.isMenuVisible() &&
                fragment.getUserVisibleHint();
    }

    public static PagerHostFragment newInstance() {
        return new PagerHostFragment();
    }

    public void setListener(ItemChangeCallback listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before setupPager or outside MainActivity.
     */
    public void updateNavigationUp() {
        if (pagerAdapter == null) return;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getToolbarController().setDisplayHomeAsUpEnabled(pagerAdapter.getCount() > 0);
            DebugLog.logWarning(DebugLog.callerTag(), "Nav Up " + (pagerAdapter.getCount() > 0));
        }
    }

    private class PageAdapter extends FragmentPagerAdapter {

        private ArrayList pages = new ArrayList();
        private long nextId = 0;
        // Each page's own item id, so a page added where another was removed is not taken for it.
        private HashMap ids = new HashMap();

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only while position is below the current count. removePageAt calls this
            // before shrinking the list, while a later call for the old last slot after shrinking
            // (position 2, count now 2) does nothing.
            if (position < getCount()) {
                DebugLog.logWarning(DebugLog.callerTag(), "OBJECT.... " + object + " :: " + position + " :: " + container);
                Fragment f = (Fragment) object;
                FragmentManager fragmentManager = f.getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction fragmentTransaction
                            = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(f);
                    // Allowing state loss lets the removal commit even after the activity saved
                    // its state, though the removal is then absent from that saved state.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Removed pages report POSITION_NONE so the pager drops them on notifyDataSetChanged;
            // others report their new index, e.g. the third of three reports 1 after the second is
            // removed.
            int indexOf = pages.indexOf(object);

            DebugLog.logWarning(DebugLog.callerTag(), "Item Position.. " + object + " :: " + indexOf);

            if (indexOf == -1) {
                return POSITION_NONE;
            } else {
                return indexOf;
            }
        }

        @Override
        public Fragment getItem(int i) {
            return (Fragment) pages.get(i);
        }

        @Override
        public long getItemId(int position) {
            return (Long) ids.get(pages.get(position));
        }

        public int addPage(ViewPager viewPager, Fragment fragment) {
            return insertPage(viewPager, fragment, pages.size());
        }

        public int insertPage(ViewPager viewPager, Fragment fragment, int index) {
            pages.add(index, fragment);
            // nextId only grows, so ids are never reused: with A (0) and B (1), removing B and
            // adding C gives C id 2.
            ids.put(fragment, nextId++);

            notifyDataSetChanged();

            // Always shows the last page, even when index is elsewhere, and keeps every page alive
            // offscreen, e.g. a limit of 3 for 3 pages.
            viewPager.setCurrentItem(getCount() - 1, true);
            viewPager.setOffscreenPageLimit(getCount());

            return index;
        }

        public int removePageAt(ViewPager viewPager, int index) {
            Fragment fragment = (Fragment) pages.get(index);
            DebugLog.logWarning(DebugLog.callerTag(), "Remove Fragment " + fragment + " :: " + getCount());

            destroyItem(viewPager, index, fragment);

            pages.remove(index);
            ids.remove(fragment);
            notifyDataSetChanged();

            // Skipped when no page is left, which leaves the limit unchanged.
            if (getCount() - 1 >= 0) {
                viewPager.setOffscreenPageLimit(getCount());
            }

            return index;
        }

        public int removeFragment(ViewPager viewPager, Fragment fragment) {
            return removePageAt(viewPager, pages.indexOf(fragment));
        }
    }

    /**
     * False when getTopFragment gives null or when removePage refuses.
     */
    public boolean popTopPage() {
        Fragment topFragment = getTopFragment();
        if (topFragment == null) return false;
        return removePage(topFragment, false);
    }


    public boolean removePage(Fragment fragment, boolean smoothScroll) {
        // Refuses before setupPager and when one page is left, so with [root, A] a pop removes A
        // and the next pop returns false.
        if (pagerAdapter == null || viewPager == null || pagerAdapter.getCount() == 1) return false;
        int index = pagerAdapter.removeFragment(viewPager, fragment);

        DebugLog.logWarning(DebugLog.callerTag(), "remove page.. " + index + " :: " + pagerAdapter.getCount());

        pagerAdapter.notifyDataSetChanged();

        if (pagerAdapter.getCount() > 0)
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);

        if (!smoothScroll && pagerAdapter.getCount() == 0)
            onPagesEmpty();


        // Success is judged by the indexOf result that removePageAt passes back.
        return index >= 0;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Falls back to the root fragment before setupPager or while no pages exist.
     */
    public Fragment getTopFragment() {
        if (pagerAdapter == null || pagerAdapter.getCount() <= 0) return currentFragment;
        return pagerAdapter.getItem(pagerAdapter.getCount() - 1);
    }

    /**
     * Appends fragment as the new top page without removing any. The smoothScroll branch also
     * makes the pager visible, and a NullPointerException there, for example with no pager yet, is
     * printed and ignored.
     */
    public void replacePage(Fragment fragment, boolean smoothScroll) {
        if (!smoothScroll) {
            pagerAdapter.addPage(viewPager, fragment);
        } else {

            try {
                DebugLog.logWarning(DebugLog.callerTag(), "Replace.. :: " + (pagerAdapter != null ? pagerAdapter.getCount() : "null"));

                if (viewPager.getVisibility() != View.VISIBLE) {
                    viewPager.setVisibility(View.VISIBLE);
                }

                pagerAdapter.addPage(viewPager, fragment);
                DebugLog.logWarning(DebugLog.callerTag(), "Replace.. " + fragment + " :: " + pagerAdapter.getCount() + " :: " + pagerAdapter.getItem(viewPager.getCurrentItem()) + " :: " + viewPager.getCurrentItem());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }


    }

    public void removeAllPages() {
        if (pagerAdapter == null || viewPager == null) return;
        DebugLog.logWarning(DebugLog.callerTag(), "remove all page.. " + pagerAdapter.getCount());
        // The first page is kept
        for (int i = pagerAdapter.getCount() - 1; i > 0; i--) {
            // Counting down from the last index keeps the remaining indices valid; with 4 pages
            // this removes 3, 2 and 1.
            pagerAdapter.removePageAt(viewPager, i);
        }
        DebugLog.logWarning(DebugLog.callerTag(), "remove all page.. done.." + pagerAdapter.getCount());

        onPagesEmpty();
    }

    public void onSingleFragmentShown() {
        // Needs exactly one page, the shared wardrobeChanged flag and a WardrobeFragment root;
        // clearing the flag first makes one change cause one refresh.
        if (pagerAdapter.getCount() == 1 && AppConfig.wardrobeChanged) {
            if (currentFragment instanceof app.galtavik.WardrobeFragment) {
                AppConfig.wardrobeChanged = false;
                ((app.galtavik.WardrobeFragment) currentFragment).refreshWardrobeTab();
            }
        }
    }

    public interface ItemChangeCallback {
        void onItemsChanged();
    }


    @Override
    public void onBackStackChanged() {
        updateNavigationUp();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created..   created.. " + currentFragment + " :: " + savedInstanceState + " :: " + getActivity());

            super.onCreate(savedInstanceState);

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_host, container, false);
        DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created..   view created.... " + currentFragment);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When state is being restored, only a log runs here and setupPager is skipped. On an
        // instance where it never ran, viewPager and pagerAdapter stay null and the null checks in
        // other methods apply.
        if (savedInstanceState == null) {
            setupPager();
            return;
        }
        DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created..1111 " + currentFragment + ", " + getView() + " :: " + savedInstanceState + " :: " + viewPager);

    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;

        DebugLog.logWarning(DebugLog.callerTag(), "HostFragment Created..   set   " + currentFragment);
    }
}
