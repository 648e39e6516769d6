/*
 * Shows a grid of website names loaded by SkinFromWebsiteContent.Init. Tapping one starts
 * LoadSkinWebviewActivity for request code 900, with that site's link and regex as extras. A
 * RESULT_OK reply carries a SKINS_FROM_WEB_INFO map, which opens ViewerFragment through
 * MainActivity.replaceAllWithFragment. Results reach onActivityResult either directly or through
 * an ActivityResult2 event on MainThreadBus, whose subscriber is registered only between onStart
 * and onStop. The websites list, the adapter and gridView are filled by loadWebsites, which runs
 * from onActivityCreated once the view exists.
 */
package app.pelnedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MainThreadBus;

import com.dalsabex.pelnedex.webview.SkinFromWebsiteContent;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.DynamicGridView;

import com.squareup.otto.Subscribe;

public class WebsiteListFragment extends Fragment {

    static Context contextOf(WebsiteListFragment $this) {
        return $this.appContext;
    }

    static DynamicGridView gridViewOf(WebsiteListFragment $this) {
        return $this.gridView;
    }

    private Context appContext;

    /**
     * Otto subscriber that unpacks an ActivityResult2 event and forwards it to onActivityResult as
     * if the system had delivered it.
     */
    private Object resultListener = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResult2 event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            WebsiteListFragment.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Grid adapter that shows each item's toString() in the cell's label.
     */
    private class WebsitesAdapter extends org.askerov.dynamicgrid.BaseDynamicGridAdapter {

        public WebsitesAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A fresh cell is inflated and given a ViewHolder only when no recycled view is
            // passed; recycled cells reuse the holder kept in their tag.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(ResourceIds2.itemWebsite, parent, false);
                holder = new ViewHolder();

                holder.label = view.findViewById(ResourceIds.websiteName);

                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();

            Object item = getItem(position);
            holder.label.setText(item.toString());

            return view;
        }

    }

    /**
     * Caches the label so getView does not search the cell each time it is reused.
     */
    static class ViewHolder {

        public AutofitTextView label;

    }

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String ARG_SECTION_TITLE = "section_title";

    private int sectionNumber;

    private String sectionTitle;

    private WebsitesAdapter adapter;

    /**
     * Null until the first load completes; each completed load replaces it with a new list.
     */
    private ArrayList websites;

    static AdapterView.OnItemClickListener itemClickListenerOf(WebsiteListFragment $this) {
        return $this.itemClickListener;
    }

    static ArrayList websitesOf(WebsiteListFragment $this) {
        return $this.websites;
    }

    static void setAdapter(WebsiteListFragment $this, WebsitesAdapter adapter) {
        $this.adapter = adapter;
    }

    static void setWebsites(WebsiteListFragment $this, ArrayList websites) {
        $this.websites = websites;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Taps past the end of the list are ignored.
            if (position >= websitesOf(WebsiteListFragment.this).size()) return;

            String websiteName = (String) websitesOf(WebsiteListFragment.this).get(position);

            // Set to the first ITEMS entry whose content equals the tapped name ignoring case, so
            // Example and EXAMPLE select the same site.
            SkinFromWebsiteContent.GetSkinsItem webSelected = null;
            //find selected website
            for (Object entry : SkinFromWebsiteContent.ITEMS) {
                SkinFromWebsiteContent.GetSkinsItem s = (SkinFromWebsiteContent.GetSkinsItem) entry;
                if (s.content.equalsIgnoreCase(websiteName)) {
                    webSelected = s;
                    break;
                }
            }

            //and load to webview page
            Intent loadWebpage = new Intent(getActivity(), LoadSkinWebviewActivity.class);
            loadWebpage.putExtra("WEBVIEW_TITLE", websiteName);
            loadWebpage.putExtra("WEBVIEW_URL", webSelected.link);
            loadWebpage.putExtra("WEBVIEW_REGEX", webSelected.regex);

            DebugLog.logWarning(DebugLog.callerTag(), "Load from website : " + websiteName + ", " + webSelected.link + ", " + webSelected.regex);

            // Request code 900 is the one onActivityResult checks for.
            startActivityForResult(loadWebpage, 900);

            // log event
            HashMap<String, String> params = new HashMap<String, String>();
            // The tapped website name is logged as the method of a CREATE_NEW_WEBSITE event.
            params.put("method", websiteName);
            AnalyticsTracker.getInstance().trackEvent("CREATE_NEW_WEBSITE", params);
        }
    };

    private void loadWebsites() {
        // The progress shown here is dismissed in the completion callback, whatever the outcome.
        AppUtils.showProgress(appContext, getString(StringResources.loadingWebsites));

        // Needs getView() to be non-null, so this runs from onActivityCreated.
        gridView = (DynamicGridView) getView().findViewById(ResourceIds.websiteGrid);

        SkinFromWebsiteContent.Init(getContext(), new SkinFromWebsiteContent.OnCompleteListener() {
            @Override
            public void onComplete(boolean s, Object d) {
                DebugLog.logWarning(DebugLog.callerTag(), "Skin Src : load completion " + s + " : " + d);

                AppUtils.dismissProgress(appContext);

                // no websites could be loaded
                if(d == null) {
                    // A null payload shows a message, and the message's callback presses back, but
                    // only when the host is a MainActivity.
                    AppUtils.showMessageWithCallback(contextOf(WebsiteListFragment.this), "Cannot found download websites.", new AppUtils.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            // navigate back
                            if (getActivity() instanceof MainActivity) {
                                getActivity().getOnBackPressedDispatcher().onBackPressed();
                            }
                        }
                    });
                    // Returns before touching the grid, so websites and the adapter keep their
                    // earlier values.
                    return;
                }

                setWebsites(WebsiteListFragment.this, new ArrayList());

                List<String> origWebsites = websitesOf(WebsiteListFragment.this);
                // A payload that is not a List throws a ClassCastException here.
                origWebsites.addAll((List<String>)d);

                gridViewOf(WebsiteListFragment.this).setEditModeEnabled(false);
                // One column fewer than Application.getColumnCount gives, never below two: 5 gives
                // 4, 3 gives 2, and 2 gives 1, which is raised to 2.
                int columnCount = Application.getColumnCount(contextOf(WebsiteListFragment.this)) - 1;
                // MUST be 2 or more columns
                columnCount = Math.max(2, columnCount);
                gridViewOf(WebsiteListFragment.this).setNumColumns(columnCount);

                // The adapter wraps the same websites list that the click listener indexes, so
                // grid positions line up with list positions.
                setAdapter(WebsiteListFragment.this, new WebsitesAdapter(getContext(), websitesOf(WebsiteListFragment.this), columnCount));

                gridViewOf(WebsiteListFragment.this).setAdapter(adapterOf(WebsiteListFragment.this));
                // The click listener is attached only after the data arrives.
                gridViewOf(WebsiteListFragment.this).setOnItemClickListener(itemClickListenerOf(WebsiteListFragment.this));
            }
        });
    }

    static WebsitesAdapter adapterOf(WebsiteListFragment $this) {
        return $this.adapter;
    }

    /**
     * Found in loadWebsites; null before then.
     */
    private DynamicGridView gridView;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static WebsiteListFragment newInstance(int sectionNumber, String sectionTitle) {
        WebsiteListFragment fragment = new WebsiteListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WebsiteListFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists, as loadWebsites requires.
        loadWebsites();

        // update page title
        ((MainActivity) getActivity()).updatePageTitle(sectionTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for request 900 are handled, and data is assumed non-null there.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 900) {
                Map skinDetails = (Map) data.getSerializableExtra("SKINS_FROM_WEB_INFO");

                DebugLog.logWarning(DebugLog.callerTag(), "From Load from website Result..." + data + ", " + requestCode + ", " + skinDetails);

                // Opens the viewer only when still attached to a MainActivity.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ViewerFragment newInstance = ViewerFragment.newInstance(skinDetails, "FROM_SEARCH", true);
                    ((MainActivity) getActivity()).replaceAllWithFragment(newInstance);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The statement after super casts the host to MainActivity and reads the arguments, so the
        // fragment must come from newInstance.
        super.onAttach(context);

        ((MainActivity) context).onTabDataChanged(getArguments().getInt(ARG_SECTION_NUMBER), getArguments().getString(ARG_SECTION_TITLE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, sectionTitle stays null and that null is passed to updatePageTitle.
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds2.fragmentWebsites, container, false);
        // Stored for the progress dialogs and messages raised from the load callback.
        appContext = view.getContext();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // --------------------- event bus ----------------------

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so bus events sent while stopped are not delivered to
        // this fragment.
        MainThreadBus.getInstance().register(resultListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration in onStart, keeping each start and stop pair matched.
        MainThreadBus.getInstance().unregister(resultListener);
    }

}
