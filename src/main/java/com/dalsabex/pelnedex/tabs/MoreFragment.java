/*
 * Builds and drives a "more" menu tab that lists account, settings and support actions in a list
 * split into sections under header rows, with an app-version footer. loadUI filters the menu
 * titles from string arrays by login state, login provider, pro build and consent region, tags
 * each kept item with a section id, and hands items, section start positions and headers to the
 * inner adapter. Taps are routed by comparing the tapped title with string resources, and each
 * branch opens a screen, a dialog or a host-activity action. Activity results arrive through a
 * shared bus while the fragment is started, and a successful profile edit rebuilds the menu.
 */
package com.dalsabex.pelnedex.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.settings.ContentModerationActivity;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.settings.NotificationFragment;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.ConsentManager;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Tab fragment that must be hosted by MainActivity and created through newInstance, because
 * onAttach and onActivityCreated cast the host and read the arguments without checks.
 */
public class MoreFragment extends Fragment {


    private static String strItems = null;


    /**
     * Both values come from the arguments bundle; the title is also reported to the host when the
     * view is ready.
     */
    private int mSectionNumber;
    private String mSectionTitle;

    private View mBtnSignInOrOut;
    private View mBtnChangePassword;
    private View mBtnResetToolTips;
    private View mBtnTutorial;
    private View mBtnRemoveAds;
    private View mBtnHelp;
    private View mBtnContactUs;
    private View mBtnContentModerate;
    private View mBtnNewsAndAnnouncement;
    private TextView mTxtNewTag;
    private TextView mTxtSignInOrOut;
    /**
     * Created once per view in InitUI and refilled in place by every loadUI call.
     */
    private ItemAdapter mAdapter;

    private StickyListHeadersListView mListView;

    private ScrollView mScroll;

    private Context mContext;
    /**
     * Bound to the main looper so network callbacks from worker threads can touch views and
     * dialogs on the UI thread.
     */
    private Handler guiThreadHandler;

    private OnFragmentInteractionListener mListener;

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the section number and title under the same keys that onCreate and onAttach read
     * back.
     */
    public static MoreFragment newInstance(int sectionNumber, String sectionTitle) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means results posted while the fragment is
        // stopped are not delivered here.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart so the bus does not keep a reference to a stopped
        // fragment.
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * Bus subscriber that unpacks forwarded activity results and feeds them to onActivityResult,
     * so results routed through the host activity still reach this fragment.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
        if (resultCode == Activity.RESULT_OK) {
            // 501: edit profile request
            if (requestCode == 501) {
                // Rebuilds the menu because editing the profile can change login state or
                // provider, which decides which items are shown.
                loadUI();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
        // Created in onCreate, before any password change can start, so the callback always finds
        // a handler.
        guiThreadHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Kept for the adapter, dialogs and preferences; it is the inflated view's context, so it
        // is only set once a view exists.
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because setVersion and the dialogs need
        // getActivity() to be available.
        InitUI(getView());

        ((MainActivity)getActivity()).onSessionViewCreated(mSectionTitle);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Logger.W(Logger.getTag(), "VISIBLE TAB :: Reload...." + isVisibleToUser + " :: " + isAdded() + " :: " + isResumed());

        // Reloads only once the tab is attached and resumed, because loadUI needs resources, a
        // context and the adapter made in InitUI; an earlier visibility hint is ignored and the
        // menu is built again by InitUI.
        if (isVisibleToUser && isAdded() && isResumed()) {
            loadUI();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host is cast to MainActivity and given this tab's section number and title; a
        // different host type or missing arguments would throw here.
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(
                getArguments().getInt("section_number"),
                getArguments().getString("section_title")
        );

        Logger.W(Logger.getTag(), "...attached..");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Order matters: the footer is added before the adapter is set, and loadUI runs last because
     * it fills the adapter created here.
     */
    private void InitUI(View view) {
        mListView = (StickyListHeadersListView) view.findViewById(R.id.list_more);
        setVersion(mListView);

        mAdapter = new ItemAdapter(mContext);
        // Headers scroll away with the list instead of pinning to the top.
        mListView.setAreHeadersSticky(false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        // Turns on nested scrolling for the wrapped ListView so it can cooperate with a scrolling
        // parent such as a collapsing toolbar.
        ViewCompat.setNestedScrollingEnabled(mListView.getWrappedList(), true);

        loadUI();
    }


    /**
     * Rebuilds the whole menu from scratch each call, so it can be run again after login, logout
     * or a profile edit.
     */
    public void loadUI() {

        // Login state is read once, so every filter and section rule below sees the same value.
        boolean isValidId = NetworkManager.instance().isValidCommunityLogIn();

        String[] headers = getResources().getStringArray(R.array.more_menu_headers);
        String[] items = getResources().getStringArray(R.array.more_menu_items);

        ArrayList headerItems = new ArrayList<>();
        ArrayList shownItems = new ArrayList<>();

        ArrayList sectionSplit = new ArrayList<>();

        SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // An empty default means a missing provider never equals "email", which hides the
        // change-password item.
        String login_provider = pref.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");

        // sectionSplit collects the list position where each section starts; it always begins with
        // 0, and index counts items kept so far.
        int index = 0;
        sectionSplit.add(index);
        for (String title : items) {
            // Edit profile needs a valid login; change password also needs the account to use the
            // email provider.
            if (title.contentEquals(getString(R.string.more_menu_account_edit_profile)) && isValidId == false) continue;
            if (title.contentEquals(getString(R.string.more_menu_account_change_password)) && (isValidId == false || login_provider.equalsIgnoreCase("email") == false)) continue;
            // Sign in and sign out are exclusive, so only the one matching the current login state
            // is kept.
            if (title.contentEquals(getString(R.string.more_menu_account_sign_in)) && isValidId == true) continue;
            if (title.contentEquals(getString(R.string.more_menu_account_sign_out)) && isValidId == false) continue;
            if (title.contentEquals(getString(R.string.more_menu_settings_notifications)) && isValidId == false) continue;
            // Remove-ads is dropped in the pro build, and the tutorial title is dropped in every
            // case.
            if (title.contentEquals(getString(R.string.more_menu_settings_remove_ads)) && Constants.PRO_VERSION == true) continue;
            if (title.contentEquals(getString(R.string.more_menu_support_tutorial))) continue;
            // The consent item is kept only in the non-pro build and when the consent manager
            // reports a location inside the EEA.
            if (title.contentEquals(getString(R.string.more_menu_update_consent))
                && (Constants.PRO_VERSION == true
                || ConsentManager.instance().isLocationInEea() == false)) continue;

            index += 1;
            // Section ids start at 1, since sectionSplit already holds the initial 0;
            // getHeaderView subtracts one to index the header list.
            int sectionId = sectionSplit.size();
            // a new section starts after these items
            if ((isValidId == true && title.contentEquals(getString(R.string.more_menu_settings_notifications))) ||
                (isValidId == false && title.contentEquals(getString(R.string.more_menu_settings_reset_tooltips))) ||
                title.contentEquals(getString(R.string.more_menu_support_help)))
                    sectionSplit.add(index);

            // Each row is a map with ID and TITLE, plus NEW on the news item; the adapter and the
            // click listener read these keys.
            HashMap map = new HashMap();
            map.put("ID", sectionId);
            map.put("TITLE", title);
            if (title.contentEquals(getString(R.string.more_menu_support_news_announcements))) {
                // Marks only the row that may carry the unread badge; whether the badge shows is
                // decided at draw time by checkReadNews.
                map.put("NEW", true);
            }
            shownItems.add(map);
        }

        // Header titles are kept in array order, so the n-th header must belong to the section
        // with id n.
        for (String title : headers) {
            HashMap map = new HashMap();
            map.put("TITLE", title);
            headerItems.add(map);
        }

        // Clearing first keeps a rebuilt menu from being appended to the old one.
        mAdapter.clear();
        mAdapter.addAll(shownItems, sectionSplit, headerItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txt_title;
        TextView txt_new;
    }
    static class HeaderViewHolder {
        TextView txt_title;
    }

    /**
     * Adapter holding three parallel lists: row maps, section start positions and header maps; it
     * serves rows, sticky header rows and the section index.
     */
    public class ItemAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private LayoutInflater inflater;
        private ArrayList mItems;
        private ArrayList mSectionIdx;
        private ArrayList mItemHeaders;

        public ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            mItems = new ArrayList();
            mSectionIdx = new ArrayList();
            mItemHeaders = new ArrayList();
        }

        /**
         * Appends to the current contents, so callers clear first to replace the menu.
         */
        public void addAll(List items, List sections, List headers) {
            mItems.addAll(items);
            mSectionIdx.addAll(sections);
            mItemHeaders.addAll(headers);
        }

        /**
         * Empties all three lists so the adapter never mixes rows from one build with headers from
         * another.
         */
        public void clear() {
            if (mItems != null) mItems.clear();
            if (mSectionIdx != null) mSectionIdx.clear();
            if (mItemHeaders != null) mItemHeaders.clear();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // Inflates and caches views only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                row = inflater.inflate(R.layout.item_options, parent, false);
                holder.txt_title = (TextView) row.findViewById(R.id.txt_title);
                holder.txt_new = (TextView) row.findViewById(R.id.txt_new);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap map = (HashMap) getItem(position);
            String title = String.valueOf(map.get("TITLE"));
            holder.txt_title.setText(title);
            // The badge visibility is set in both branches because a recycled row may still show
            // the badge from an earlier position.
            if (map.containsKey("NEW") == true && checkReadNews() == true)
                holder.txt_new.setVisibility(View.VISIBLE);
            else
                holder.txt_new.setVisibility(View.GONE);

            return row;
        }

        /**
         * Picks the header title by the row's section id, so rows with id 2 show the second
         * header.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.item_options_header, parent, false);
                holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Subtracting one turns the 1-based section id into a 0-based index; the cast works
            // because loadUI stores the id as an Integer.
            HashMap map = (HashMap) mItemHeaders.get((int)getHeaderId(position)- 1);
            String title = String.valueOf(map.get("TITLE"));
            holder.txt_title.setText(title);

            return convertView;
        }

        /**
         * Rows that share an id are grouped under one header, and a new header appears where the
         * id changes.
         */
        @Override
        public long getHeaderId(int position) {
            HashMap map = (HashMap) getItem(position);
            return (Integer)map.get("ID");
        }

        @Override
        public Object[] getSections() {
            // Returns the header maps themselves as the section objects.
            if (mItemHeaders == null) return new Object[0];
            return mItemHeaders.toArray();
        }

        /**
         * Out-of-range section numbers are clamped to the first or last section instead of
         * failing; an empty index returns position 0.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            if (mSectionIdx == null || mSectionIdx.size() == 0) return 0;
            if (sectionIndex >= mSectionIdx.size()) {
                sectionIndex = mSectionIdx.size() - 1;
            } else if (sectionIndex < 0) {
                sectionIndex = 0;
            }
            return (int)mSectionIdx.get(sectionIndex);
        }

        /**
         * Returns the last section whose start is at or before the position. With starts [0, 3,
         * 5], position 4 first falls below 5 at i = 2 and so gets section 1.
         */
        @Override
        public int getSectionForPosition(int position) {
            for (int i=0; i<mSectionIdx.size(); i++) {
                if (position < (Integer) mSectionIdx.get(i)) {
                    return i - 1;
                }
            }
            return mSectionIdx.size() - 1;
        }
    }

    /**
     * Adds a non-selectable footer that shows the installed app's version name with the version
     * code in parentheses.
     */
    private void setVersion(StickyListHeadersListView listView) {
        // Skips the work if a footer is already attached, so the version row is never added twice
        // to the same list.
        if (listView.getFooterViewsCount() > 0) return;

        PackageInfo pi = null;
        try {
            pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup failed, the footer is still added but its version text stays as
        // inflated.
        View divider = getActivity().getLayoutInflater().inflate(R.layout.view_version, null);
        TextView txt_version = (TextView)divider.findViewById(R.id.txt_version);
        if (pi != null)
            txt_version.setText(pi.versionName + " ("+pi.versionCode + ")");

        listView.addFooterView(divider, null, false);
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Taps at or past the item count, such as on the version footer, are ignored.
            if (position >= mAdapter.getCount()) return;

            HashMap map = (HashMap) mAdapter.getItem(position);
            if (map != null && map.containsKey("TITLE")) {
                String title = String.valueOf(map.get("TITLE"));
                // The tapped row is identified by its title text, so each branch must use the same
                // string resource that loadUI filters on.
                if (title.contentEquals(getString(R.string.more_menu_account_edit_profile))) {
                    Intent intent = new Intent(mContext, CommunityActivity.class);
                    intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT_PROFILE");
                    // Request code 501 is the one onActivityResult checks to rebuild the menu
                    // after a profile edit.
                    startActivityForResult(intent, 501);
                }
                else if (title.contentEquals(getString(R.string.more_menu_account_change_password))) {
                    OpenChangePasswordDialog();
                }
                else if (title.contentEquals(getString(R.string.more_menu_account_sign_in)) ||
                    title.contentEquals(getString(R.string.more_menu_account_sign_out))) {
                    openSignInOrOut();
                }
                else if (title.contentEquals(getString(R.string.more_menu_settings_notifications))) {
                    openNotifications();
                }
                else if (title.contentEquals(getString(R.string.more_menu_settings_reset_tooltips))) {
                    openResetToolTips();
                }
                else if (title.contentEquals(getString(R.string.more_menu_settings_reset_template))) {
                    openResetTemplateSkins();
                }
                else if (title.contentEquals(getString(R.string.more_menu_settings_content_moderation))) {
                    openContentModerate();
                }
                else if (title.contentEquals(getString(R.string.more_menu_settings_remove_ads))) {
                    openRemoveAds();
                }
                else if (title.contentEquals(getString(R.string.more_menu_support_help))) {
                    openHelp();
                }
                else if (title.contentEquals(getString(R.string.more_menu_support_tutorial))) {
                    openVideoTutorial();
                }
                else if (title.contentEquals(getString(R.string.more_menu_support_news_announcements))) {
                    openNewsAndAnnouncement();
                }
                else if (title.contentEquals(getString(R.string.more_menu_support_contact_us))) {
                    openContactUs();
                }
                else if (title.contentEquals(getString(R.string.more_menu_update_consent))) {
                    ConsentManager.instance().makeConsentForm();
                }
            }
        }
    };

    /**
     * Shows a title-less dialog with current, new and confirm fields; OK checks the input first
     * and only starts the change when no error message comes back.
     */
    private void OpenChangePasswordDialog() {

        final Dialog dialog = new Dialog(mContext);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_password, null);
        dialog.setContentView(view);

        final EditText etCurrent = (EditText) dialog.findViewById(R.id.et_current_password);
        final EditText etNew = (EditText) dialog.findViewById(R.id.et_new_password);
        final EditText etConfirm = (EditText) dialog.findViewById(R.id.et_confirm_password);

        View btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errorMsg = CheckChangePassword(etCurrent, etNew, etConfirm);
                if (errorMsg == null) {
                    String curPassword = etCurrent.getText().toString();
                    String newPassword = etNew.getText().toString();
                    ChangePasswordProcess(curPassword, newPassword, dialog);
                } else {
                    CommUtils.MakeAlert(mContext, errorMsg);
                }
            }
        });

        View btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Width is set after the content, so the dialog sizes to its layout instead of the default
        // dialog width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    /**
     * Returns null when the input is usable, otherwise a message to show; it moves focus to the
     * first empty field.
     */
    private String CheckChangePassword(EditText etCurrent, EditText etNew, EditText etConfirm) {

        String curPassword = etCurrent.getText().toString();
        String newPassword = etNew.getText().toString();
        String confirmPassword = etConfirm.getText().toString();

        // Emptiness is checked before matching, so three blank fields report the empty error and
        // focus the current-password field.
        if (curPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
            if (curPassword.length() == 0) {
                etCurrent.requestFocus();
            }
            else if (newPassword.length() == 0) {
                etNew.requestFocus();
            }
            else if (confirmPassword.length() == 0) {
                etConfirm.requestFocus();
            }
            return getString(R.string.error_empty_password);
        }

        // Only the new password and its confirmation are compared; the current one is checked by
        // the server.
        if (newPassword.contentEquals(confirmPassword) == false) {
            return getString(R.string.error_password_not_matched);
        }

        return null;
    }

    /**
     * Shows a progress indicator, then sends both passwords hashed to the server from a worker
     * thread and handles the reply on the UI thread.
     */
    private void ChangePasswordProcess(final String curPassword, final String newPassword, final Dialog dialog) {
        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));

        // The network call starts on a new thread so the UI thread is not blocked.
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // Both passwords are hashed with MD5 after appending the same fixed suffix, so the
                // server receives digests rather than plain text.
                String enc_old_password = CommUtils.md5(curPassword + "-encoded-by-pelnedex");
                String enc_new_password = CommUtils.md5(newPassword + "-encoded-by-pelnedex");
                params.put("old_password", enc_old_password);
                params.put("new_password", enc_new_password);

                NetworkManager.instance().UpdateUserWithParams(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean success, final JSONObject response) {
                        // The completion may arrive off the UI thread, so dialogs and alerts are
                        // handled through the main-thread handler.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Progress is dismissed before the detached check, so it is
                                // cleared even when the fragment has left its activity.
                                CommUtils.DismissProgress(mContext);

                                // Stops if the fragment is no longer attached, since getString and
                                // alerts below need an activity.
                                if (getActivity() == null) return;
                                if (success == false) {
                                    CommUtils.MakeNetworkAlert(mContext, response);
                                    return;
                                }

                                CommUtils.MakeAlert(mContext, getString(R.string.password_changed));

                                // The password dialog closes only on success; after a failure it
                                // stays open so the user can correct the input.
                                if (dialog != null) dialog.dismiss();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing unless hosted by MainActivity, and picks the action from the current login
     * state rather than the tapped title.
     */
    private void openSignInOrOut() {
        if (getActivity() == null || (getActivity() instanceof MainActivity == false)) return;

        if (NetworkManager.instance().isValidCommunityLogIn() == false) {
            ((MainActivity)getActivity()).OpenLoginFragment();
        }
        else {
            ((MainActivity)getActivity()).openLogoutDialog();
        }
    }

    /**
     * Hands the notification settings screen the stored user info string, which is null if none
     * was saved, and lets MainActivity show it as a sub-fragment.
     */
    private void openNotifications() {
        if (getActivity() == null || (getActivity() instanceof MainActivity == false)) return;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String user_info = pref.getString("PREF_COMMUNITY_USER_INFO", null);

        NotificationFragment notifyFrg = NotificationFragment.newInstance(user_info);
        ((MainActivity)getActivity()).AddSubFragment(notifyFrg);
    }

    /**
     * Asks for confirmation, then removes the saved tooltip flags so those tooltips appear again.
     */
    private void openResetToolTips() {

        new MaterialDialog.Builder(mContext)
                .content(R.string.reset_tooltip_desc)
                .positiveColorRes(R.color.orangey_red)
                .negativeColorRes(R.color.colorAccent)
                .positiveText(R.string.dialog_reset)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        SharedPreferences shared = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        // Each key is removed and written synchronously before the success message
                        // is shown.
                        shared.edit().remove("PREF_TOOLTIP_CREATE_NEW").commit();
                        shared.edit().remove("PREF_TOOLTIP_EDITOR").commit();
                        shared.edit().remove("PREF_TOOLTIP_EDITOR_1").commit();
                        shared.edit().remove("PREF_TOOLTIP_EDITOR_FULL_CHANGE").commit();
                        shared.edit().remove("PREF_TOOLTIP_START_ONBOARDING").commit();

                        Alert.showSuccessMessage(mContext, getString(R.string.done));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Asks for confirmation and then resets the template skins in the database, showing an error
     * when the reset reports failure.
     */
    private void openResetTemplateSkins() {

        new MaterialDialog.Builder(mContext)
                .content(R.string.reset_template_desc)
                .positiveColorRes(R.color.orangey_red)
                .negativeColorRes(R.color.colorAccent)
                .positiveText(R.string.dialog_reset)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        if (DatabaseManager.instance().ResetTemplateSkins() == false) {
                            Alert.showErrorMessage(mContext, getString(R.string.error_reset), null);
                            return;
                        }

                        Alert.showSuccessMessage(mContext, getString(R.string.done));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void openVideoTutorial() {

    }

    /**
     * Opens the help screen inside a generic frame activity, which picks the content from the
     * FRAGMENT extra.
     */
    private void openHelp() {
        Intent intent = new Intent(mContext, FrameActivity.class);
        intent.putExtra("TITLE", getString(R.string.item_help_feedback_help));
        intent.putExtra("FRAGMENT", "help");
        startActivity(intent);
    }

    /**
     * Opens the news page in a web view and records its URL as read, which clears the NEW badge.
     */
    private void openNewsAndAnnouncement() {
        Intent intent = new Intent(getActivity(), LoadSkinWebviewActivity.class);
        intent.putExtra("WEBVIEW_TITLE", getString(R.string.item_settings_news));
        intent.putExtra("WEBVIEW_URL", Constants.NEWS_URL);
        startActivity(intent);

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Storing the current URL makes checkReadNews return false until the news URL changes.
        pref.edit().putString("PREF_READ_NEWS_URL", Constants.NEWS_URL).commit();

        // Redraws the rows so the badge hides at once instead of on the next reload.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The badge counts as unread when no URL was ever stored or the stored one differs from the
     * current news URL; it is false when the current URL is null.
     */
    private boolean checkReadNews() {
        String current_url = Constants.NEWS_URL;
        String read_url = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).
                getString("PREF_READ_NEWS_URL", null);
        if (current_url != null && read_url == null) return true;
        if (read_url != null && current_url != null && read_url.contentEquals(current_url) == false) return true;

        return false;
    }

    /**
     * Opens the content moderation settings screen.
     */
    private void openContentModerate() {
        Intent intent = new Intent(getActivity(), ContentModerationActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a mail client with a prefilled subject and a body that ends with the network user
     * agent, to help support see the device and app.
     */
    private void openContactUs() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            String subject = getString(R.string.contact_us_email_subject) + " 6.4.3";
            String content = "\n\n\n" + getString(R.string.contact_us_email_body) + "\n\n\n" + NetworkManager.instance().getUserAgent();
            emailIntent.setData(Uri.parse("mailto:support@mail.example?subject=" + subject + "&body=" + content));
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the remove-ads flow to MainActivity, and does nothing under any other host.
     */
    private void openRemoveAds() {
        if (getActivity() == null || (getActivity() instanceof MainActivity == false)) return;

        ((MainActivity)getActivity()).OpenRemoveAdsDialog();
    }
}
