/*
 * Shows the user's skin lists as up to four SkinListFragment tabs, cut down to the wardrobe tab
 * alone when UserSession reports no login. initTabs builds the pager and tab strip in
 * onActivityCreated. Later, updateTabVisibility compares the login state with the current tab
 * count and calls refreshTabs to rebuild the adapter when they disagree. Activity results arrive
 * through the normal callback and through an Otto subscriber registered only between onStart and
 * onStop. An imported image is size-checked, saved as a temporary skin, optionally given the
 * source file's XMP metadata and passed to MainActivity.showCreateFromImage.
 */
package app.galtavik;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.MainThreadBus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.feed.SkinListFragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.IOException;
import java.util.HashMap;

import com.squareup.otto.Subscribe;

public class WardrobeFragment extends Fragment {
    /**
     * Request code for a picked image that is imported as a skin; the manual code below only
     * refreshes the wardrobe tab.
     */
    private static final int EXIF_REQ_IMG = 1000;
    private static final int EXIF_REQ_IMG_MANUAL = 1001;
    /**
     * Last selected position, starting at 0; analytics fires only when a selection differs from
     * it, so reselecting the same position sends nothing.
     */
    private int currentPage;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageSelected(int position) {
            DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + position);
            if (currentPage != position) {
                HashMap<String, String> hashMap = new HashMap<>();
                // The reported tab name is the adapter's page title, so it reflects whichever tabs
                // the current login state produced.
                hashMap.put("tab", String.valueOf(viewPager.getAdapter().getPageTitle(position)));
                AnalyticsTracker.getInstance().trackEvent("my_skins_tab_switch", hashMap);
            }
            currentPage = position;
        }

        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageScrollStateChanged(int state) {
        }
    };
    private View tabDivider;
    private DeactivatableViewPager viewPager;
    private SmartTabLayout tabLayout;
    private Context context;
    /**
     * Forwards ActivityResult2 events from the bus into onActivityResult, so results delivered
     * that way take the same import path as direct ones; it only receives while registered.
     */
    private Object activityResultReceiver = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResult2 event) {
            WardrobeFragment.this.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    };
    private boolean tabsEnabled;


    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.tabsEnabled = UserSession.getInstance().isLoggedIn();
        DebugLog.logWarning(DebugLog.callerTag(), "Created..... " + savedInstanceState);
        initTabs(getView());
        if (getActivity() instanceof MainActivity) {
            // The title shown is the stored user name from shared preferences, falling back to the
            // default user name string, and it replaces the title taken from the arguments.
            this.sectionTitle = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", getString(StringResources.default_user_name));
            ((MainActivity) getActivity()).updatePageTitle(this.sectionTitle);
        }
    }

    /**
     * Needs the context from onCreateView and the pager, tab strip and divider inside rootView; it
     * stores all three in fields that the public helpers later check for null.
     */
    private void initTabs(View rootView) {
        DebugLog.logWarning(DebugLog.callerTag(), "Init... " + this.viewPager + " :: " + (this.viewPager != null ? Integer.valueOf(this.viewPager.getAdapter().getCount()) : "null"));
        boolean withLogin = UserSession.getInstance().isLoggedIn();
        FragmentPagerItems pages = new FragmentPagerItems(this.context);
        for (int i : sTabTitleIds) {
            // Without login only the wardrobe tab is shown
            if (withLogin || i == StringResources.my_skins_tab_wardrobe) {
                pages.add(FragmentPagerItem.of(getString(i), SkinListFragment.class));
            }
        }
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
        this.tabDivider = rootView.findViewById(ResourceIds.tab_divider);
        this.viewPager = (DeactivatableViewPager) rootView.findViewById(ResourceIds.viewpager);

        this.viewPager.setAdapter(adapter);
        // The limit uses the full count of four even when only one tab exists, so every created
        // page stays alive off screen and getPage can reach it.
        this.viewPager.setOffscreenPageLimit(sTabTitleIds.length);
        this.tabLayout = (SmartTabLayout) rootView.findViewById(ResourceIds.viewpagertab);
        this.tabLayout.setViewPager(this.viewPager);
        this.tabLayout.setOnPageChangeListener(pageChangeListener);
        this.tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override // com.ogaclejapan.smarttablayout.SmartTabLayout.OnTabClickListener
            public void onTabClicked(int position) {
                // Tapping the already selected tab refreshes that page; tapping another one only
                // switches.
                if (viewPager != null && viewPager.getCurrentItem() == position) {
                    reloadCurrentTab(true);
                }
            }
        });
        // Logged out there is a single page, so the strip and divider are hidden instead of
        // showing one lone tab.
        if (!withLogin) {
            this.tabLayout.setVisibility(View.GONE);
            this.tabDivider.setVisibility(View.GONE);
        } else {
            this.tabLayout.setVisibility(View.VISIBLE);
            this.tabDivider.setVisibility(View.VISIBLE);
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Initializied... " + this.viewPager + " :: " + (this.viewPager != null ? Integer.valueOf(this.viewPager.getAdapter().getCount()) : "null"));
    }

    /**
     * Rebuilds the adapter with the same login filter as initTabs and rebinds the tab strip to it;
     * visibility is left to updateTabVisibility. Requires initTabs to have run, since it uses
     * viewPager and tabLayout directly.
     */
    private void refreshTabs() {
        boolean withLogin = UserSession.getInstance().isLoggedIn();
        DebugLog.logWarning(DebugLog.callerTag(), "TAB COUNT :: REFRESH... " + withLogin + " :: " + this.viewPager.getAdapter().getCount());
        FragmentPagerItems pages = new FragmentPagerItems(this.context);
        for (int i : sTabTitleIds) {
            if (withLogin || i == StringResources.my_skins_tab_wardrobe) {
                pages.add(FragmentPagerItem.of(getString(i), SkinListFragment.class));
            }
        }
        this.viewPager.setAdapter(new FragmentPagerItemAdapter(getChildFragmentManager(), pages));
        this.tabLayout.setViewPager(this.viewPager);
        DebugLog.logWarning(DebugLog.callerTag(), "TAB COUNT :: REFRESH... " + withLogin + " :: " + this.viewPager.getAdapter().getCount());
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Cursor cursor;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXIF_REQ_IMG) {
            DebugLog.logWarning(DebugLog.callerTag(), "From Photo Activity Result..." + data + ", " + requestCode);
            if (data != null) {
                String filename = null;
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), data.getData());
                    Log.d("DBG]IMPORT", "imageBitmap : " + bitmap.getWidth() + " , " + bitmap.getHeight());
                    // Only 64x64, 64x32 and 128x128 images pass; e.g. a 64x32 image takes the
                    // conversion branch, while 128x64 gets the invalid-size alert.
                    if ((bitmap.getWidth() == 64 && (bitmap.getHeight() == 64 || bitmap.getHeight() == 32)) || (bitmap.getWidth() == 128 && bitmap.getHeight() == 128)) {
                        // The temporary folder is emptied before each accepted import.
                        BitmapUtils.clearDirectory(BitmapUtils.StorageFolder.Temp);
                        if (bitmap.getHeight() == 32) {
                            Log.d("Transform", "Image transformed to 64-bit format");
                            // Height-32 images go through convert32To64 and its returned name
                            // becomes the file passed on.
                            filename = BitmapUtils.convert32To64(bitmap, "STEVE");
                        } else {
                            BitmapUtils.StorageFolder storage = BitmapUtils.StorageFolder.Normal;
                            // Older TempSkin- files are deleted first, and the new name carries
                            // the current time in milliseconds, so only the latest import remains.
                            BitmapUtils.deleteFilesWithPrefix(storage, "TempSkin-");
                            filename = BitmapUtils.saveBitmap(bitmap, "TempSkin-" + System.currentTimeMillis(), storage);
                        }
                        // When enabled, the source path is looked up through the MediaStore DATA
                        // column and its XMP metadata is written onto the saved file.
                        if (AppConfig.copyImportMetadata) {
                            Uri uri = data.getData();
                            String projection = MediaStore.Images.Media.DATA;
                            String[] proj = {projection};
                            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                            String filePath = null;
                            try {
                                int index = cursor.getColumnIndex(projection);
                                // A missing column or an empty cursor leaves filePath null, which
                                // skips the metadata copy.
                                if (index >= 0 && cursor.moveToFirst()) {
                                    filePath = cursor.getString(index);
                                }
                            } catch (Throwable th) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                throw th;
                            }
                            cursor.close();
                            if (filePath != null) {
                                DebugLog.logWarning(DebugLog.callerTag(), "MetaTest From Photo : " + filePath + " : " + BitmapUtils.readXmpMetadata(filePath));
                                BitmapUtils.writeMetadata(filename, BitmapUtils.readXmpMetadata(filePath));
                            }
                        }
                        // A null name from saving stops here, so the editor is not opened without
                        // a file.
                        if (filename == null) {
                            return;
                        }
                    } else {
                        Dialogs.showAlertOnUiThread(getContext(), null, getString(StringResources.error_invalid_skin_size));
                        return;
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Dialogs.showAlertOnUiThread(getContext(), null, getString(StringResources.error_import_failed));
                    return;
                } catch (NullPointerException e2) {
                    e2.getStackTrace();
                    Dialogs.showAlertOnUiThread(getContext(), null, getString(StringResources.error_import_failed));
                    return;
                }
                ((MainActivity) getActivity()).showCreateFromImage(filename);
            }
        } else if (requestCode == EXIF_REQ_IMG_MANUAL) {
            // Manual results skip the import and only refresh the wardrobe page at index 0.
            refreshWardrobeTab();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        // Reads the arguments without a null check, so the fragment needs arguments as set by
        // newInstance and a MainActivity context.
        super.onAttach(context);
        ((MainActivity) context).onTabDataChanged(getArguments().getInt("section_number"), getArguments().getString("section_title"));
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.sectionNumber = getArguments().getInt("section_number");
            this.sectionTitle = getArguments().getString("section_title");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds2.fragment_wardrobe, container, false);
        this.context = rootView.getContext();
        return rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so bus results are handled only while the fragment is
        // started.
        MainThreadBus.getInstance().register(this.activityResultReceiver);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(this.activityResultReceiver);
    }

    @Override // androidx.fragment.app.Fragment
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.logWarning(DebugLog.callerTag(), "VISIBLE TAB :: " + isVisibleToUser);
    }

    private int sectionNumber;
    /**
     * Starts as the argument title from onCreate and is overwritten in onActivityCreated by the
     * stored user name when the host is MainActivity.
     */
    private String sectionTitle;

    public static WardrobeFragment newInstance(int sectionNumber, String sectionTitle) {
        WardrobeFragment fragment = new WardrobeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order fixes tab positions: the wardrobe tab is first, so it is the only tab shown
     * without login, and refreshWardrobeTab and notifyFirstTabSelected address it as page 0.
     */
    private static final int[] sTabTitleIds = {StringResources.my_skins_tab_wardrobe, StringResources.my_skins_tab_second, StringResources.my_skins_tab_third, StringResources.my_skins_tab_fourth};

    /**
     * Does nothing before initTabs. Logged out, it hides the strip, refreshes the current tab only
     * when updateTitle is true, and rebuilds down to one tab if more exist. Logged in, it rebuilds
     * to the full set only when tabs are missing and the strip is hidden; otherwise updateTitle
     * true selects the first tab.
     */
    public void updateTabVisibility(boolean updateTitle) {
        if (this.tabLayout != null && this.viewPager != null) {
            boolean isLogin = UserSession.getInstance().isLoggedIn();
            if (!isLogin) {
                this.tabLayout.setVisibility(View.GONE);
                this.tabDivider.setVisibility(View.GONE);
                // reloadCurrentTab acts only when its argument is true, so updateTitle decides
                // whether the page refreshes.
                reloadCurrentTab(updateTitle);
                // Rebuilding happens only when the adapter still holds more than the single
                // wardrobe tab, e.g. 4 after a logout.
                if (this.viewPager.getAdapter().getCount() > 1) {
                    refreshTabs();
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("TAB COUNT :: ");
                sb.append(this.viewPager.getAdapter().getCount());
                sb.append(", ");
                sb.append(sTabTitleIds.length);
                sb.append(" :: ");
                sb.append(this.tabLayout.getVisibility());
                DebugLog.logWarning(DebugLog.callerTag(), sb.toString());
                // Both conditions must hold: after login, 1 tab with a hidden strip rebuilds to 4,
                // while 4 tabs or a visible strip fall through to the title branch.
                if (this.viewPager.getAdapter().getCount() < sTabTitleIds.length && this.tabLayout.getVisibility() == View.GONE) {
                    this.tabLayout.setVisibility(View.VISIBLE);
                    this.tabDivider.setVisibility(View.VISIBLE);
                    refreshTabs();
                } else if (updateTitle) {
                    selectFirstTab();
                }
            }
        }
    }

    public void selectFirstTab() {
        if (this.viewPager != null) {
            this.viewPager.setCurrentItem(0);
        }
    }

    public void selectSecondTab() {
        if (this.viewPager != null) {
            this.viewPager.setCurrentItem(1);
        }
    }

    /**
     * Refreshes the visible page only when reload is true and that page is a SkinListFragment;
     * reload false only logs.
     */
    public void reloadCurrentTab(boolean reload) {
        DebugLog.logWarning(DebugLog.callerTag(), "Reload... " + this.viewPager + " :: " + (this.viewPager != null ? this.viewPager.getAdapter().getCount() + " (" + this.viewPager.getCurrentItem() + ") " : "null") + " :: " + reload);
        if (this.viewPager != null && reload && (this.viewPager.getAdapter() instanceof FragmentPagerItemAdapter)) {
            Fragment fr = ((FragmentPagerItemAdapter) this.viewPager.getAdapter()).getPage(this.viewPager.getCurrentItem());
            if (fr instanceof SkinListFragment) {
                DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. All.. ");
                ((SkinListFragment) fr).refreshAll();
            }
        }
    }

    /**
     * Always targets page 0, the wardrobe tab, whichever tab is currently visible.
     */
    public void refreshWardrobeTab() {
        if (this.viewPager != null && (this.viewPager.getAdapter() instanceof FragmentPagerItemAdapter)) {
            Fragment fr = ((FragmentPagerItemAdapter) this.viewPager.getAdapter()).getPage(0);
            if (fr instanceof SkinListFragment) {
                DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. All.. Wardrobe");
                ((SkinListFragment) fr).refreshAll();
            }
        }
    }

    /**
     * Acts only while the first tab is current and the tabs are built, letting that page show its
     * tooltip once.
     */
    public void notifyFirstTabSelected() {
        if (this.tabLayout != null && this.viewPager != null && (this.viewPager.getAdapter() instanceof FragmentPagerItemAdapter) && this.viewPager.getCurrentItem() == 0) {
            Fragment fr = ((FragmentPagerItemAdapter) this.viewPager.getAdapter()).getPage(0);
            if (fr instanceof SkinListFragment) {
                ((SkinListFragment) fr).showTooltipOnce();
            }
        }
    }
}
