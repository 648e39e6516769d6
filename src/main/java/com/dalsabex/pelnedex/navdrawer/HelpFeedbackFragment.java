/*
 * Shows a fixed three-entry help list (news, help, contact) and turns each tap into an activity
 * launch. Tapping news opens a web view on the news URL and stores that URL in shared preferences
 * as read. The adapter compares the stored URL with the current one on every row bind, so the news
 * row shows its "new" marker until it has been opened. Arguments from newInstance are read in
 * onCreate and onAttach, the context is captured in onCreateView, and the list is built in
 * onActivityCreated once the view exists. MainActivity is notified only when it is the host.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class HelpFeedbackFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle keys shared by newInstance, onCreate and onAttach; the same keys must be used for
     * writing and reading.
     */
    private static final String ARG_SECTION_TITLE = "section_title";
    private int mSectionNumber;
    private String mSectionTitle;

    /**
     * Set from the inflated view in onCreateView; the click handler uses it for preferences and
     * the help intent, so taps depend on onCreateView having run.
     */
    private Context mContext;

    /**
     * Only cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private ListView mListView;
    private ListAdapter mAdapter;

    /**
     * Title cache filled once by getItems and then reused.
     */
    private ArrayList<String> mItem;

    /**
     * Stores section number and title as fragment arguments so they survive recreation; onAttach
     * reads them without a null check, so build the fragment through this factory.
     */
    public static HelpFeedbackFragment newInstance(int param1, String param2) {
        HelpFeedbackFragment fragment = new HelpFeedbackFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, param1);
        args.putString(ARG_SECTION_TITLE, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public HelpFeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            mSectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mContext = rootView.getContext();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the root view.
        InitUI(getView());
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Settings also shows this page inside FrameActivity, which has no sections.
        if (context instanceof MainActivity) ((MainActivity) context).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER), getArguments().getString(ARG_SECTION_TITLE));
        Logger.W(Logger.getTag(), "attached");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so the detached fragment stops forwarding interactions.
        mListener = null;
        Logger.W(Logger.getTag(), "Detached");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds the adapter to the list, then installs a click handler that picks an action by
     * matching the tapped row's title.
     */
    private void InitUI(View rootView){
        mListView = (ListView) rootView.findViewById(R.id.list_settings);
        mAdapter = new ListAdapter(getContext(), this);
        // The adapter copies the titles into its own list; later changes to mItem do not reach it.
        mAdapter.addAll(getItems());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions past the adapter's rows are ignored, so getItem below cannot
                        // go out of range.
                        if(position >= mAdapter.getCount())
                            return;

                        // Branches compare the shown title with localized string resources, so the
                        // action follows the text and not the row index; the three titles must
                        // differ.
                        String txtTitle = mAdapter.getItem(position);
                        if(txtTitle.contentEquals(getString(R.string.item_settings_news))) {
                            Intent webviewIntent = new Intent(getActivity(), LoadSkinWebviewActivity.class);
                            webviewIntent.putExtra("WEBVIEW_TITLE", getString(R.string.item_settings_news));
                            webviewIntent.putExtra("WEBVIEW_URL", Constants.NEWS_URL);
                            startActivity(webviewIntent);

                            // Marks the current news URL as read. commit writes synchronously, so
                            // the rebind below already sees the new value.
                            SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                            sp.edit().putString("PREF_READ_NEWS_URL", Constants.NEWS_URL).commit();
                            // Rebinding runs checkReadNews again; stored and current URL now
                            // match, so the "new" marker is hidden.
                            mAdapter.notifyDataSetChanged();
                        }
                        else if(txtTitle.contentEquals(getString(R.string.item_help_feedback_help))){
                            Intent frameIntent = new Intent(mContext, FrameActivity.class);
                            frameIntent.putExtra("TITLE", getString(R.string.item_help_feedback_help));
                            // FrameActivity gets the title to show and the "help" key for the page
                            // to host.
                            frameIntent.putExtra("FRAGMENT", "help");
                            startActivity(frameIntent);
                        }
                        else if(txtTitle.contentEquals(getString(R.string.item_help_feedback_contact_us))){
                            // ActivityNotFoundException is raised when no app handles the mail
                            // intent; it is only printed, so the tap has no visible effect.
                            try{
                                Intent email = new Intent(Intent.ACTION_VIEW);
                                String subject = getString(R.string.contact_us_email_subject);
                                subject += " 6.4.3 (Android)";
                                String body = "%0D%0A%0D%0A\n\n\n";
                                body += getString(R.string.contact_us_email_body);
                                // Subject and body go into the mailto URI as query parameters.
                                email.setData(Uri.parse("mailto:contact@mailhost.example?subject=" + subject + "&body=" + body));
                                startActivity(email);
                            }
                            catch(ActivityNotFoundException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

    }

    /**
     * Builds the list on the first call in the order news, help, contact, and returns the same
     * instance on later calls.
     */
    private List<String> getItems(){
        if( mItem == null ) {
            mItem = new ArrayList<>();
            mItem.addAll(Arrays.asList(new String[]{
                    getString(R.string.item_settings_news),
                    getString(R.string.item_help_feedback_help),
                    getString(R.string.item_help_feedback_contact_us)}
            ));
        }
        return mItem;
    }

    /**
     * Static nested adapter that keeps its own copy of the titles and reads the read-news
     * preference while binding rows.
     */
    private static class ListAdapter extends BaseAdapter {

        private final ArrayList<String> mItemList;
        private final Context mContext;
        private final LayoutInflater mInflater;
        private SharedPreferences sp;
        Fragment fragment;

        public ListAdapter(Context context, Fragment frag) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            fragment = frag;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public String getItem(int i) {
            return mItemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself.
            return i;
        }

        /**
         * clear, remove and addAll do not call notifyDataSetChanged; the caller has to do that for
         * the list to redraw.
         */
        public void clear(){
            mItemList.clear();
        }

        public String remove(int pos){
            return mItemList.remove(pos);
        }

        public void addAll(List<String> list){
            mItemList.addAll(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in the tag; only a new row is inflated
            // and has its child views looked up.
            if(convertView == null){
                //if it's not recycled, initialize some attributes
                ViewHolder vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_settings, parent, false);
                vh.setView("txt_title", convertView.findViewById(R.id.setting_text));
                vh.setView("img_new", convertView.findViewById(R.id.new_img));
                convertView.setTag(vh);
            }
            String titleTxt = getItem(position);
            ViewHolder vh = (ViewHolder)convertView.getTag();
            vh.getView("txt_title", TextView.class).setText(titleTxt);
            // Resets the marker on every bind, because a recycled row may still show it from the
            // news row.
            vh.getView("img_new", TextView.class).setVisibility(View.GONE);

            // The marker appears only on the news row, and only while checkReadNews reports unread
            // news.
            if(titleTxt.contentEquals(mContext.getString(R.string.item_settings_news)) && checkReadNews())
            {
                vh.getView("img_new", TextView.class).setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches child views under string keys; the typed getView casts with Class.cast and throws
         * ClassCastException if the view is not of that type, so the new_img view must be a
         * TextView.
         */
        private static class ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<>();
            public void setView(String key, View v){
                holder.put(key,v);
            }

            public View getView(String key){
                return holder.get(key);
            }

            public <T> T getView(String key, Class<T> type){
                return type.cast(getView(key));
            }
        }

        /**
         * Reports unread news when a server URL exists and the stored URL is missing or different.
         * Example: stored null gives true; stored equal to NEWS_URL gives false; a null NEWS_URL
         * always gives false.
         */
        private boolean checkReadNews(){
            boolean bReadNewsUrl = false;
            String serverUrl = Constants.NEWS_URL;
            // Reads the preference again on each call, so a write from the click handler shows up
            // on the next bind.
            String readUrl = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_READ_NEWS_URL", null);

            if(serverUrl != null && readUrl == null)
                bReadNewsUrl = true;
            else if(readUrl != null && serverUrl != null && !readUrl.contentEquals(serverUrl))
                bReadNewsUrl = true;

            return bReadNewsUrl;
        }
    }
}
