/*
 * Shows a settings list whose entries depend on login state and build type: content moderation
 * always, change password only for a valid community login with no Facebook access token, and
 * remove ads unless PRO_VERSION is set. Taps are matched by title. Change password opens a dialog
 * that validates locally, hashes both passwords and sends them through NetworkManager on a worker
 * thread, then posts the result to the main thread through guiThreadHandler. Remove ads shows a
 * confirm dialog priced from MainActivity's IAPManager and, on confirm, calls processRemoveAds.
 * onAttach and onActivityCreated cast the host to MainActivity without checking, so this fragment
 * needs that host.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.iap.IAPManager;
import com.dalsabex.pelnedex.settings.ContentModerationActivity;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle keys shared by newInstance, onCreate and onAttach.
     */
    private static final String ARG_SECTION_TITLE = "section_title";
    private int mSectionNumber;
    private String mSectionTitle;

    /**
     * Captured in onCreateView and used by the dialogs, alerts and network callbacks below.
     */
    private Context mContext;

    private OnFragmentInteractionListener mListener;

    private ListView mListView;
    private ListAdapter mAdapter;

    /**
     * Title cache filled once by getItems.
     */
    private ArrayList<String> mItem;

    /**
     * Bound to the main looper in onCreate; the network completion callback posts its UI work
     * through it, so onCreate must have run before a password change starts.
     */
    private Handler guiThreadHandler;

    /**
     * Stores section number and title as arguments; onAttach reads them without a null check, so
     * create the fragment through this factory.
     */
    public static SettingsFragment newInstance(int param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, param1);
        args.putString(ARG_SECTION_TITLE, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guiThreadHandler = new Handler(Looper.getMainLooper());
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
        // Builds the list once the view exists, then tells MainActivity the section view is ready.
        InitUI(getView());
        ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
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

    /**
     * Casts the context to MainActivity without a check; any other host throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(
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
     * Binds the adapter, then dispatches taps by comparing the row title with the three localized
     * item strings.
     */
    private void InitUI(View rootView){
        mListView = (ListView) rootView.findViewById(R.id.list_settings);
        mAdapter = new ListAdapter(getContext(), this);
        mAdapter.addAll(getItems());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String txtTitle = mAdapter.getItem(position);
                    if(txtTitle.contentEquals(getString(R.string.item_settings_content_moderation)))
                    {
                        Intent moderationIntent = new Intent(getActivity(), ContentModerationActivity.class);
                        startActivity(moderationIntent);
                    }
                    else if(txtTitle.contentEquals(getString(R.string.item_settings_change_password)))
                    {
                        OpenChangePasswordDialog();
                    }
                    else if(txtTitle.contentEquals(getString(R.string.item_settings_remove_ads)))
                    {
                        removeAds();
                    }
                }
            }
        );
    }

    /**
     * Entries are fixed on the first call, so a later login or logout is not reflected until the
     * fragment is rebuilt. Example: a valid community login with no Facebook token on a non-pro
     * build gives moderation, change password and remove ads (three rows).
     */
    private List<String> getItems(){
        if( mItem == null ) {
            mItem = new ArrayList<>();

            // Change password is offered only when the community login is valid and no Facebook
            // access token is active.
            if(NetworkManager.instance().isValidCommunityLogIn() && AccessToken.getCurrentAccessToken() == null) {
                mItem.addAll(Arrays.asList(new String[]{getString(R.string.item_settings_content_moderation),
                        getString(R.string.item_settings_change_password)}));
            }
            else{
                mItem.addAll(Arrays.asList(new String[]{getString(R.string.item_settings_content_moderation)}));
            }

            // Non-pro builds add remove ads as the last entry.
            if(!Constants.PRO_VERSION)
            {
                mItem.add(getString(R.string.item_settings_remove_ads));
            }
        }
        return mItem;
    }

    /**
     * Opens a title-less change-password dialog and wires its OK and Cancel buttons.
     */
    private void OpenChangePasswordDialog() {
        final Dialog dialog = new Dialog(mContext);
        // requestFeature has to be called before setContentView, or Android throws when the
        // feature is requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog.setContentView(inflater.inflate(R.layout.dialog_change_password, null));

        // The fields are looked up through the dialog, so this has to run after setContentView.
        final EditText etCurrent = (EditText) dialog.findViewById(R.id.et_current_password);
        final EditText etNew = (EditText) dialog.findViewById(R.id.et_new_password);
        final EditText etConfirm = (EditText) dialog.findViewById(R.id.et_confirm_password);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result means the input passed validation; any other value is the message
                // to show.
                final String errorMsg = CheckChangePassword(etCurrent, etNew, etConfirm);
                if(errorMsg == null)
                {
                    // The dialog is passed on so that it is dismissed only on success; on failure
                    // it stays open for another try.
                    ChangePasswordProcess(etCurrent.getText().toString(), etNew.getText().toString(), dialog);
                }
                else
                {
                    CommUtils.MakeAlert(mContext, errorMsg);
                }
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Width is set to wrap its content through the window attributes before the dialog is
        // shown.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    /**
     * Returns an error string or null. When a field is empty it focuses the first empty one in the
     * order current, new, confirm; otherwise it only checks that new and confirm match. Example:
     * current "a", new "", confirm "" focuses the new field and returns the empty-password error.
     */
    private String CheckChangePassword(EditText etCurrent, EditText etNew, EditText etConfirm) {
        String current = etCurrent.getText().toString();
        String newP = etNew.getText().toString();
        String confirm = etConfirm.getText().toString();
        if(current.length() == 0 || newP.length() == 0 || confirm.length() == 0)
        {
            if(current.length() == 0)
                etCurrent.requestFocus();
            else if(newP.length() == 0)
                etNew.requestFocus();
            else if(confirm.length() == 0)
                etConfirm.requestFocus();
            return getString(R.string.error_empty_password);
        }
        else
        {
            if(!newP.contentEquals(confirm))
                return getString(R.string.error_password_not_matched);
        }
        return null;
    }

    /**
     * Shows a progress indicator, then runs the update request on a new thread, so the main thread
     * is not blocked during the network call.
     */
    private void ChangePasswordProcess(final String curPassword, final String newPassword, final Dialog dialog){
        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));

        Thread authThread = new Thread(){
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                // the server expects md5 of the password with this suffix
                String curPassHash = CommUtils.md5(curPassword + "-encoded-by-pelnedex");
                // Both passwords go through the same hashing, and only the hashes are put into the
                // request parameters.
                String newPassHash = CommUtils.md5(newPassword + "-encoded-by-pelnedex");
                params.put("old_password", curPassHash);
                params.put("new_password", newPassHash);

                NetworkManager.instance().UpdateUserWithParams(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final JSONObject jsonObject) {
                        // The completion may arrive off the main thread, so the dialog and alert
                        // work is posted to the main looper.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The progress indicator is dismissed in both outcomes before the
                                // result is shown.
                                CommUtils.DismissProgress(mContext);
                                if(!bSuccess){
                                    // On failure the server's JSON response goes to the network
                                    // alert and the dialog stays open.
                                    CommUtils.MakeNetworkAlert(mContext, jsonObject);
                                }
                                else
                                {
                                    CommUtils.MakeAlert(mContext, mContext.getString(R.string.password_changed));
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        };
        authThread.start();
    }

    /**
     * Asks the user to confirm the purchase, with the price taken from the host's IAPManager.
     */
    private void removeAds() {
        IAPManager mIapManager = null;

        if (getActivity() instanceof MainActivity) {
            mIapManager = ((MainActivity)getActivity()).mIapManager;
        }
        // Without a manager, for example when the host is not MainActivity or its field is null,
        // only a purchase-failed alert is shown.
        if(mIapManager == null)
        {
            CommUtils.MakeAlert(getContext(), getString(R.string.error_purchase_failed));
            return;
        }

        String price = mIapManager != null ? mIapManager.getPrice() : "$0.99";

        // Puts the price string into the formatted remove-ads message resource.
        String alertMsg = String.format(getString(R.string.alert_remove_ads), price);
        Alert.showAlertDialogWithListeners(mContext, getString(R.string.nav_items_remove_ads), alertMsg,
                getString(R.string.dialog_confirm), getString(R.string.dialog_cancel),
                mRemoveAdsConfirm, mRemoveAdsCancel);
    }

    /**
     * Created with the fragment; calls processRemoveAds only while the host is MainActivity, and
     * dismisses the dialog either way.
     */
    private SweetAlertDialog.OnSweetClickListener mRemoveAdsConfirm = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).processRemoveAds();
            }
            sweetAlertDialog.dismiss();
        }
    };

    /**
     * Cancel only dismisses the dialog; nothing is bought.
     */
    private SweetAlertDialog.OnSweetClickListener mRemoveAdsCancel = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismiss();
        }
    };

    /**
     * Static nested adapter over its own copy of the titles; every row hides the "new" marker.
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
            return i;
        }

        /**
         * clear, remove and addAll do not notify the list; call notifyDataSetChanged after using
         * them.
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
            // A recycled row already carries its ViewHolder in the tag; only a new row is
            // inflated.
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
            // The marker view from the shared row layout is always hidden in this list.
            vh.getView("img_new", TextView.class).setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Caches child views by string key; the typed getView throws ClassCastException when the
         * stored view is not of the requested class.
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
    }
}
