/*
 * Builds the top-level pages of a pager by wrapping each given fragment in its own
 * PagerHostFragment as that host's root page. Each host's callback marks its fragment's class as
 * set up and refreshes the adapter, and once every class is marked the InitListener is told.
 * Titles and section numbers come from the arguments of each host's current top page.
 */
package app.fragments;

import app.util.DebugLog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SectionPagerAdapter extends FragmentPagerAdapter {
    private List fragments = new ArrayList();
    private SectionPagerAdapter.InitListener listener;
    /**
     * Keyed by the fragment's class, so two fragments of one class share a flag.
     */
    private HashMap<String, Boolean> initializedFlags = new HashMap<>();


    public interface InitListener {
        void onInitialized();
    }

    public SectionPagerAdapter(FragmentManager fm, List fragments, SectionPagerAdapter.InitListener initListener) {
        super(fm);
        this.listener = initListener;
        // fragments here is the constructor parameter of page fragments; it shadows the field of
        // hosts, also inside the callback below.
        for (final Fragment fragment : (List<Fragment>) fragments) {
            String key = String.valueOf(fragment.getClass());
            initializedFlags.put(key, false);

            // Create a new ItemChangeCallback instance for each iteration of the loop,
            // and capture the values of key and fragments in the callback.
            PagerHostFragment.ItemChangeCallback callback = new PagerHostFragment.ItemChangeCallback() {
                @Override
                public void onItemsChanged() {
                    DebugLog.logWarning(DebugLog.callerTag(), "Get Item... changed.." + initializedFlags.size() + " :: " + key +" , "+fragments.size());

                    // Refreshing on each host setup lets getPageTitle pick up the new top page.
                    notifyDataSetChanged();
                    initializedFlags.put(key, true);

                    // With two fragments of classes A and B, flags start {A=false, B=false}. A's
                    // host sets A=true and the loop stops at B; then B's host sets B=true, every
                    // flag holds and onInitialized fires.
                    if (initializedFlags.size() == fragments.size()) {
                        // Check if all items have been initialized
                        boolean allInitialized = true;
                        for (Fragment _fragment : (List<Fragment>) fragments) {
                            String k = String.valueOf(_fragment.getClass());
                            if (initializedFlags.containsKey(k) && !initializedFlags.get(k)) {
                                allInitialized = false;
                                break;
                            }
                        }
                        DebugLog.logWarning(DebugLog.callerTag(),"Get Item... changed.. isInit?? "+ allInitialized);
                        if (allInitialized) {
                            // All items have been initialized
                            DebugLog.logWarning(DebugLog.callerTag(),"Get Item... changed.. call init...  ");
                            listener.onInitialized();
                        }
                    }
                }
            };

            PagerHostFragment host = PagerHostFragment.newInstance();
            // The root must be set before the host's onActivityCreated, where setupPager adds it
            // as the first page.
            host.setCurrentFragment(fragment);
            host.setListener(callback);
            this.fragments.add(host);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        try {
            // Reads section_title from the top page's arguments; missing arguments or a missing
            // key give null, and a NullPointerException or ClassCastException is printed and also
            // gives null.
            if (getItem(position) instanceof PagerHostFragment) {
                Bundle bundle = ((PagerHostFragment) getItem(position)).getTopFragment().getArguments();

                DebugLog.logWarning(DebugLog.callerTag(), "bundle.. " + bundle + " :: ");
                if (bundle != null && bundle.containsKey("section_title")) {

                    return bundle.getString("section_title");

                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Fragment getItem(int i) {
        // Null for an empty list or a negative index; a too-large index reaches fragments.get
        // unchecked.
        if (fragments == null || fragments.size() == 0 || i < 0) return null;

        return (Fragment) fragments.get(i);
    }

    /**
     * Same lookup as getPageTitle but for section_number, giving -1 when it is missing or a listed
     * exception is caught.
     */
    public int getSectionNumber(int position) {
        try {
            if (getItem(position) instanceof PagerHostFragment) {
                Bundle bundle = ((PagerHostFragment) getItem(position)).getTopFragment().getArguments();
                DebugLog.logWarning(DebugLog.callerTag(), "bundle.. " + bundle + " :: ");
                if (bundle != null && bundle.containsKey("section_number")) {
                    return bundle.getInt("section_number");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Returns the host's root fragment, not its current top page.
     */
    public Fragment getHostedFragment(int position) {
        if (fragments.get(position) != null && fragments.get(position) instanceof PagerHostFragment) {
            return ((PagerHostFragment) fragments.get(position)).getCurrentFragment();
        } else return null;
    }

    public Fragment getVisibleFragment(int position) {
        try {

                // Validate index
                if (position < 0 || position >= fragments.size()) {
                    DebugLog.logWarning(DebugLog.callerTag(),
                        "getVisibleFragment: invalid position=" + position +
                            ", size=" + fragments.size());
                return null;
            }

            if (fragments.size() > position && fragments.get(position) != null && fragments.get(position) instanceof PagerHostFragment) {
                DebugLog.logWarning(DebugLog.callerTag(), "Pager stack fragments :: " + ((Fragment) fragments.get(position)).getChildFragmentManager().getBackStackEntryCount());
                // With an empty child back stack the host's top pager page is returned; otherwise
                // the first visible fragment in the host's child manager is returned, or null if
                // none is visible.
                if (((Fragment) fragments.get(position)).getChildFragmentManager().getBackStackEntryCount() <= 0) {
                    return (((PagerHostFragment) fragments.get(position)).getTopFragment());
                } else {
                    for (Fragment fragment : ((Fragment) fragments.get(position)).getChildFragmentManager().getFragments()) {
                        if (fragment.isVisible()) return fragment;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException exception){
            exception.printStackTrace();
        } catch (IllegalStateException ex){
            ex.printStackTrace();
        }

        return null;

    }

}
