/*
 * Lists the skin download websites loaded by SkinFromWebsiteContent in a grid, and turns a tap on
 * one into a webview activity started for result. The list is loaded asynchronously in InitUI once
 * the view exists, while a progress alert is shown; a null result shows an alert and then goes
 * back. The webview's result reaches onActivityResult either directly or through the
 * ActivityResultBus subscriber, which is registered only between onStart and onStop. A successful
 * result opens a ViewerSkinsFragment built from the returned map. The host must be a MainActivity,
 * because onAttach and onActivityCreated cast to it without checking.
 */
package com.dalsabex.pelnedex.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;
import com.dalsabex.pelnedex.webview.SkinFromWebsiteContent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class LoadFromWebFragment extends Fragment {
    private DynamicGridView mGridView;
    private GridAdapter mGridViewAdapter;
    /**
     * Website names from the load result, in grid order; stays null until the load completes, and
     * the click listener indexes into it.
     */
    private ArrayList<String> mItemList;
    /**
     * Captured in onCreateView and used by InitUI and its callbacks, so it is only valid once the
     * view has been inflated.
     */
    private Context mContext;

    private int mSectionNumber;
    private String mSectionTitle;
    private OnFragmentInteractionListener mListener;


    /**
     * Request code for the webview activity; onActivityResult acts only on this code.
     */
    private static final int INTENT_SKINS_FROM_WEB = 900;

    /**
     * Forwards each ActivityResultEvent posted on the shared bus into this fragment's own
     * onActivityResult, so both delivery paths go through the same switch.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            LoadFromWebFragment.this.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    };

    /**
     * onAttach reads these arguments without a null check, so instances must be created through
     * this factory.
     */
    public static LoadFromWebFragment newInstance(int sectionNumber, String sectionTitle) {
        LoadFromWebFragment fragment = new LoadFromWebFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public LoadFromWebFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_from_website, container, false);
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI calls getView(), so it has to run after onCreateView has returned a view.
        InitUI();
        ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
    }

    @Override public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus results are handled only while the fragment
        // is started.
        ActivityResultBus.getInstance().register( mActivityResultSubscriber );
    }

    @Override public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister( mActivityResultSubscriber );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored; on RESULT_OK, data is read without a null
        // check.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTENT_SKINS_FROM_WEB :
                    // The map sent back by the webview activity is passed unchanged to the viewer,
                    // tagged "FROM_SEARCH".
                    Map website_info = (Map) data.getSerializableExtra("SKINS_FROM_WEB_INFO");
                    Logger.W(Logger.getTag(), "From Load from website Result..." + data + ", " + requestCode + ", " + website_info);
                    // getActivity() is null if the fragment was detached before the result
                    // arrived, and in that case nothing is opened.
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ViewerSkinsFragment f = ViewerSkinsFragment.newInstance(website_info, "FROM_SEARCH", true);
                        ((MainActivity) getActivity()).AddSubFragmentAfterPop(f);
                    }
                    break;
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity is not a MainActivity.
        MainActivity activity = (MainActivity) context;
        activity.onSectionAttached(this.getArguments().getInt("section_number"), this.getArguments().getString("section_title"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void InitUI() {
        // The progress alert is dismissed in the completion callback on both the failure path and
        // the success path.
        Alert.showProgress(mContext, getString(R.string.progress_loading));

        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        SkinFromWebsiteContent.Init(getContext(), new SkinFromWebsiteContent.OnCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, Object result) {
                Logger.W(Logger.getTag(), "Skin Src : load completion " + isSuccess + " : " + result);
                Alert.dismissProgress();
                // A null result means no websites were loaded; the fragment shows an alert and
                // then pops back when it is closed.
                if (result == null) {
                    CommUtils.MakeAlertWithCompletion(mContext, "Cannot found download websites.", new CommUtils.AlertComplete() {
                        @Override
                        public void onComplete () {
                            if (getActivity() instanceof MainActivity) {
                                // Return to the previous page
                                ((MainActivity) getActivity()).onBackPressed();
                            }
                        }
                    });
                    return;
                }

                mItemList = new ArrayList<>();
                // Unchecked cast: a non-null result is assumed to be a List of website name
                // strings.
                mItemList.addAll((List<String>) result);

                mGridView.setEditModeEnabled(false);
                // One column fewer than the app default, but never fewer than two; e.g. a default
                // of 4 gives 3, and a default of 2 gives max(2, 1) = 2.
                int columnCount = Math.max(2, Application.getColumnCount(mContext)-1);
                mGridView.setNumColumns(columnCount);
                mGridViewAdapter = new LoadFromWebFragment.GridAdapter(getContext(), mItemList, columnCount);
                mGridView.setAdapter(mGridViewAdapter);
                mGridView.setOnItemClickListener(mItemClickListener);
            }
        });
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores positions past the end of the list.
            if (position >= mItemList.size())
                return;

            String websiteName = mItemList.get(position);

            SkinFromWebsiteContent.GetSkinsItem item = null;
            // Finds the entry whose content matches the tapped name, ignoring case; the first
            // match wins.
            for (SkinFromWebsiteContent.GetSkinsItem i : SkinFromWebsiteContent.ITEMS) {
                if (i.content.equalsIgnoreCase(websiteName)) {
                    item = i;
                    break;
                }
            }

            // The title, link and regex go to the webview activity, and its result comes back
            // under INTENT_SKINS_FROM_WEB.
            Intent i = new Intent(getActivity(), LoadSkinWebviewActivity.class);
            i.putExtra("WEBVIEW_TITLE", websiteName);
            i.putExtra("WEBVIEW_URL", item.link);
            i.putExtra("WEBVIEW_REGEX", item.regex);
            Logger.W(Logger.getTag(), "Load from website : " + websiteName + ", " + item.link + ", " + item.regex);
            startActivityForResult(i, LoadFromWebFragment.INTENT_SKINS_FROM_WEB);

            // Logs a tracking event naming the chosen website as the method.
            HashMap<String , String> params = new HashMap<String, String>();
            params.put("method", websiteName);
            TrackingManager.instance().customEvent("CREATE_NEW_WEBSITE", params);
        }
    };


    private class GridAdapter extends BaseDynamicGridAdapter {
        public GridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LoadFromWebFragment.ViewHolder holder;
            // Inflates a row only when no recycled view is available, and caches its title view in
            // a ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_websites, parent, false);

                holder = new LoadFromWebFragment.ViewHolder();

                holder.title = (AutofitTextView) convertView.findViewById( R.id.website_title );

                convertView.setTag(holder);
            } else {
                holder = (LoadFromWebFragment.ViewHolder) convertView.getTag();
            }

            // Each item is a website name string, so toString() yields the label.
            holder.title.setText(getItem(position).toString());
            return convertView;
        }


    }

    static class ViewHolder {
        public AutofitTextView title;
    }

    /**
     * Callback for interactions from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
