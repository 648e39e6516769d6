package com.dalsabex.pelnedex.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityReportFragment extends Fragment {
    // Activity Result 수신 Subscriber
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_REPORT_TYPE = "REPORT_TYPE";
    private static final String ARG_REPORT_ID = "REPORT_ID";
    private static final String ARG_COMMENT_ID = "COMMENT_ID";

    private int mReportType;
    private String mReportId;
    private String mCommentId;
    /**
     * Position of the chosen reason in reportItems, starting at 0. The spinner listener updates
     * it, ReportProcess reads it, and the drop-down uses it to highlight the current row.
     */
    private int mTypeIdx;

    /**
     * Holds the picked reference fields, or null when no reference is chosen. ReportProcess sends
     * it as the "item" value.
     */
    private HashMap mReferenceInfo;
    /**
     * Source label sent with the reference. InitUI resets it to "shared" and the reference dialog
     * overwrites it.
     */
    private String mReferenceType;

    private String mTitle;

    private ArrayList<String> reportItems;

    private Spinner mTypeDropDown;
    private EditText mFeedback, mMessage;
    private LinearLayout mFormReference;
    private TextView mReferenceTitle, mReferenceValue;
    private ImageView mReferenceSelected;
    private Context mContext;

    private OnFragmentInteractionListener mListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);

        // Code 999 matches the startActivityForResult call in OpenRefrenceFromDialog; results with
        // other codes or non-OK results leave the current reference untouched.
        if(resultCode == Activity.RESULT_OK && requestCode == 999) {
            String commName = data.getStringExtra("DISPLAY");
            String title = data.getStringExtra("TITLE");
            String url = data.getStringExtra("URL");
            String desc = data.getStringExtra("DESC");
            String id = data.getStringExtra("SKINID");

            // A new map replaces any earlier reference, and empty or missing extras are skipped;
            // e.g. DISPLAY="X", URL="" and an ID give {display=X, id=...} with no url key.
            mReferenceInfo = new HashMap();
            if(commName != null && commName.length() > 0) {
                mReferenceInfo.put("display", commName);
            }
            if(title != null && title.length() > 0) {
                mReferenceInfo.put("title", title);
            }
            if(url != null && url.length() > 0) {
                mReferenceInfo.put("url", url);
            }
            if(desc != null && desc.length() > 0) {
                mReferenceInfo.put("description", desc);
            }
            if(id != null && id.length() > 0) {
                mReferenceInfo.put("id", id);
            }

            Logger.W(Logger.getTag(), "PASSED INFO..." + mReferenceInfo);
            setReferenceUI(mReferenceInfo);
            // "display" only labels the UI row, so it is dropped after setReferenceUI; a map
            // {display, title, id} is sent as {title, id}.
            if(mReferenceInfo.containsKey("display")) {
                mReferenceInfo.remove("display");
            }
        }
    }

    /**
     * A null argument resets the row to its default title, hides the value, and discards
     * mReferenceInfo, so no reference is sent. A map without "display" leaves the row unchanged,
     * so the row still looks empty even though mReferenceInfo is set.
     */
    private void setReferenceUI(Map reference) {
        if(reference == null) {
            mReferenceSelected.setVisibility(View.GONE);
            mReferenceValue.setVisibility(View.GONE);
            mReferenceValue.setText("");
            mReferenceTitle.setText(getString(R.string.reference_title_default));
            // The map is emptied before the field is nulled, so any other holder of the same map
            // object also sees it empty.
            if(mReferenceInfo != null) {
                mReferenceInfo.clear();
                mReferenceInfo = null;
            }
            return;
        }

        if(reference.containsKey("display") == true) {
            mReferenceSelected.setVisibility(View.VISIBLE);
            mReferenceValue.setVisibility(View.VISIBLE);
            mReferenceValue.setText(reference.get("display").toString());
            mReferenceTitle.setText(getString(R.string.reference_title_selected));
        }
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    public CommunityReportFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CommunityReportFragment.
     */
    public static CommunityReportFragment newInstance(String report_id, String commentId, int reportType) {
        CommunityReportFragment fragment = new CommunityReportFragment();
        Bundle args = new Bundle();
        // ReportProcess maps 0 to USER and 1 to SKIN, and any other value to COMMENT. InitUI
        // filters reasons separately for 0, 1 and 2.
        args.putInt(ARG_REPORT_TYPE, reportType);
        args.putString(ARG_REPORT_ID, report_id);
        args.putString(ARG_COMMENT_ID, commentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop so the subscriber is registered once per start.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingManager.instance().viewEvent("COMMUNITY_REPORT");
        if (getArguments() != null) {
            mReportType = getArguments().getInt(ARG_REPORT_TYPE);
            mReportId = getArguments().getString(ARG_REPORT_ID);
            mCommentId = getArguments().getString(ARG_COMMENT_ID);
            // The title is set only when arguments exist; without them mTitle stays null when
            // InitUI passes it to setTitle.
            mTitle = getString(R.string.community_report);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_community_report, container, false); mContext = rootView.getContext();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI looks up views through getView(), so it runs here, after onCreateView has
        // produced the layout.
        InitUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_community_report, menu);
        // Tints the first item of menu_community_report, so that menu must contain at least one
        // item with an icon.
        menu.getItem(0).getIcon().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report) {
            // check for report message
            if (mMessage.getText().length() == 0) {
                Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_empty_report_message));
                return true;
            }

            Logger.W(Logger.getTag(), "Send report..");
            ReportProcess();

            return true;
        } else {
            // Other items return false so the host activity can handle them.
            return false;
        }
    }

    /**
     * Forwards the uri to mListener when one is set; otherwise it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void ReportProcess() {
        // The progress dialog opened here is closed in onComplete for both success and failure.
        CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));

        Thread settingThread = new Thread() {
            @Override
            public void run() {

                // COMMENT is the default, so every report type other than 0 or 1 is sent as a
                // comment report.
                NetworkManager.COMM_REPORT_TYPE resType = NetworkManager.COMM_REPORT_TYPE.COMMENT;
                if(mReportType == 0)
                    resType = NetworkManager.COMM_REPORT_TYPE.USER;
                else if(mReportType == 1)
                    resType = NetworkManager.COMM_REPORT_TYPE.SKIN;

                String feedback = mFeedback.getText().toString();
                String message = mMessage.getText().toString();
                String comment = reportItems.get(mTypeIdx);

                Logger.W(Logger.getTag(), "Report : " + comment);
                // With a reference chosen, ref becomes {"type": mReferenceType, "item":
                // mReferenceInfo}; otherwise null is passed.
                HashMap ref = null;
                if(mReferenceInfo != null) {
                    ref = new HashMap();
                    ref.put("type", mReferenceType);
                    ref.put("item", mReferenceInfo);
                }

                NetworkManager.instance().Report(mReportId, mCommentId, resType, feedback, message, comment, ref, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean result, final JSONObject data) {
                        // Dismissing before the result check closes the progress dialog on both
                        // paths. A failed call shows a network alert built from the response and
                        // skips the toast.
                        CommUtils.DismissProgress(mContext);
                        if (false == result) {
                            CommUtils.MakeNetworkAlert(mContext, data);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Report : " + data);

                        try {
                            // Expects {"data": {"message": ...}}; a missing key throws
                            // JSONException, which is caught below, so no toast or pop happens.
                            final String message = data.getJSONObject("data").getString("message");

                            // UI work is posted to the main thread, and it is skipped when the
                            // fragment is no longer attached to an activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                                        // The fragment is popped only when the host is a
                                        // CommunityActivity.
                                        if (getActivity() instanceof CommunityActivity)
                                            ((CommunityActivity) getActivity()).requestPopFragment();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        settingThread.start();
    }


    private void InitUI() {
        try {
            if (getActivity() != null && getActivity() instanceof CommunityActivity)
                ((CommunityActivity) getActivity()).setTitle(mTitle);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        mTypeDropDown = (Spinner) getView().findViewById(R.id.report_type);
        reportItems = new ArrayList<>();
        for(int item : lists()) {
            int[] excludedIds = null;
            if(mReportType == 0) {
                excludedIds = new int[] { R.string.community_report_copyright, R.string.community_report_abusive_language };
                if(!containsId(excludedIds, item)) {
                    reportItems.add(getString(item));
                }
            } else if(mReportType == 1) {
                excludedIds = new int[] { R.string.community_report_abusive_behavior, R.string.community_report_impersonation, R.string.community_report_spam_and_system_abuse };
                if(!containsId(excludedIds, item)) {
                    reportItems.add(getString(item));
                }
            } else if(mReportType == 2) {
                excludedIds = new int[] { R.string.community_report_copyright };
                if(!containsId(excludedIds, item)) {
                    reportItems.add(getString(item));
                }
            } else {
                reportItems.add(getString(item));
            }
        }

        // Copies the filtered labels into an array for the adapter constructor.
        String[] tmp = new String[reportItems.size()];
        int i = 0;
        for(String s : reportItems)
            tmp[i++] = s;
        DropDownListAdapter adapter = new DropDownListAdapter(mContext, R.layout.item_drop_down, tmp);
        mTypeDropDown.setAdapter(adapter);
        mTypeDropDown.setOnItemSelectedListener(mTypeSelectedListener);
        // Reapplies mTypeIdx, which is 0 on first display, so the drop-down reopens on the last
        // chosen reason.
        mTypeDropDown.setSelection(mTypeIdx);
        mTypeDropDown.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        mFeedback = (EditText) getView().findViewById(R.id.report_feedback);
        mMessage = (EditText) getView().findViewById(R.id.report_message);
        mFormReference = (LinearLayout) getView().findViewById(R.id.form_copyright_reference);
        mReferenceSelected = (ImageView) getView().findViewById(R.id.img_added);
        mReferenceTitle = (TextView) getView().findViewById(R.id.txt_reference_title);
        mReferenceValue = (TextView) getView().findViewById(R.id.txt_reference_value);

        // Default source label until a choice in the reference dialog changes it.
        mReferenceType = "shared";

        mFormReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the value text works as the "reference chosen" flag: hidden
                // opens the picker, and visible means a tap removes the current reference.
                if(mReferenceValue.getVisibility() == View.GONE) {
                    // 참조 선택
                    OpenRefrenceFromDialog();
                } else {
                    // 참조 제거
                    setReferenceUI(null);
                }
            }
        });
    }

    /**
     * Linear scan that reports whether id appears in ids; an empty array returns false.
     */
    private static boolean containsId(int[] ids, int id) {
        for (int each : ids) {
            if (each == id)
                return true;
        }
        return false;
    }

    private AdapterView.OnItemSelectedListener mTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mTypeIdx = position;

            if(reportItems.get(position).toString().contentEquals(getString(R.string.community_report_copyright))) {
                mFormReference.setVisibility(View.VISIBLE);
            } else {
                mFormReference.setVisibility(View.GONE);
                setReferenceUI(null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Closed rows use the default rendering; open drop-down rows highlight the entry at mTypeIdx.
     */
    private class DropDownListAdapter extends ArrayAdapter<String> {
        public DropDownListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Drop-down rows reuse super.getView, so they use the item_drop_down layout and need
            // its drop_down_text view.
            View view = super.getView(position, convertView, parent);
            TextView DropView = (TextView) view.findViewById(R.id.drop_down_text);

            if(position == mTypeIdx) {
                DropView.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_khaki));
            } else {
                DropView.setTextColor(ContextCompat.getColor(mContext, R.color.brownish_grey));
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
    }

    /**
     * Lists reference sources from a string array. The tapped position goes to the list activity
     * as TYPE, along with a TITLE, and sets mReferenceType; the picked item comes back through the
     * bus with code 999.
     */
    private void OpenRefrenceFromDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_report_reference_from, null));

        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.fragment_report_reference_from_list)));

        ListView list = (ListView) dialog.findViewById(R.id.list_reference_from);
        list.setAdapter(new ReferenceListAdapter(mContext, R.layout.item_list_create_new, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getContext(), CommunityReportSkinListActivity.class);
                intent.putExtra("TYPE", position);

                if(position == 0) {
                    intent.putExtra("TITLE", getString(R.string.fragment_report_reference_from_1));
                    // mReferenceType changes when the picker opens, before any result. If the
                    // picker is cancelled, the label stays changed while mReferenceInfo keeps its
                    // earlier value.
                    mReferenceType = "shared";
                } else if(position == 1) {
                    intent.putExtra("TITLE", getString(R.string.fragment_report_reference_from_2));
                    mReferenceType = "liked";
                } else if(position == 2) {
                    intent.putExtra("TITLE", getString(R.string.fragment_report_reference_from_3));
                    mReferenceType = "feed";
                } else {
                    intent.putExtra("TITLE", getString(R.string.fragment_report_reference_from_4));
                    mReferenceType = "external";
                }

                startActivityForResult(intent, 999);
                dialog.dismiss();
            }
        });
        // The dialog is kept as the list's tag.
        list.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        // Makes the dialog only as wide as its content.
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(param);
        dialog.show();
    }

    /**
     * Caches the row's title view so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView tvTitle;
    }

    private class ReferenceListAdapter extends ArrayAdapter<String> {
        public ReferenceListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate item_list_create_new directly, not the layout passed to the
            // constructor; recycled rows keep the holder set on their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_create_new, parent, false);

                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.list_item_text);
                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            holder.tvTitle.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Full set of reasons in display order; InitUI removes some of them by report type.
     */
    private static int[] lists() {
        return new int[] {
                R.string.community_report_copyright,
                R.string.community_report_inappropriate,
                R.string.community_report_abusive_language,
                R.string.community_report_abusive_behavior,
                R.string.community_report_impersonation,
                R.string.community_report_spam_and_system_abuse,
                R.string.community_report_others,
        };
    }
}
