/*
 * Takes a username, downloads that user's skin on a background thread through NetworkManager, and
 * shows a dialog with classic and slim-armed previews of the result. Choosing either preview opens
 * ViewerActivity with the image path and a model name, then dismisses the dialog. Cancelling the
 * dialog instead deletes the downloaded file. A progress indicator runs while the download is in
 * flight and is closed on the UI thread. The lifecycle order matches the search fragment, and a
 * section number above 10 also switches the navigation menu to a back control.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.SkinUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SkinStealerFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private EditText mSearchEditText;
    /**
     * Ignores an empty box without showing any alert.
     */
    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String userName = mSearchEditText.getText().toString();
            Logger.W(Logger.getTag(), "Skin stealer Clicked : ");
            if (userName.length() != 0) {
                OnSearchWithString(userName);
            }
        }
    };

    /**
     * Returns false for empty input, so the action is left to the default handler; it returns true
     * once a search has started.
     */
    private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            String userName = mSearchEditText.getText().toString();
            Logger.W(Logger.getTag(), "Skin stealer Action : ");
            if (userName.length() == 0) {
                return false;
            }
            OnSearchWithString(userName);
            return true;
        }
    };
    private Context mContext;
    private int mSectionNumber;
    private String mSectionTitle;
    private void InitUI() {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(mSectionTitle);
        mSearchEditText = ((EditText) getView().findViewById(R.id.search_text));
        mSearchEditText.setOnEditorActionListener(mSearchActionListener);
        ((ImageButton) getView().findViewById(R.id.search_btn)).setOnClickListener(mSearchClickListener);
    }

    /**
     * Rejects null, empty or the literal text "null" in any case, for example "NULL", by showing
     * an alert and making no network call.
     */
    private void OnSearchWithString(final String userName) {
        Logger.W(Logger.getTag(), "Search  : " + userName);

        if (userName == null ||
                userName.length() == 0 || userName.equalsIgnoreCase("null")) {
            CommUtils.MakeAlert(mContext, getString(R.string.error_skin_stealer_empty_user));
            return;
        }
        CommUtils.MakeProgress(mContext, getString(R.string.progress_find_user));
        // The download runs off the main thread, and its result is posted back only if the
        // fragment still has an activity; otherwise the result is dropped.
        new Thread() {
            @Override
            public void run() {
                final String imagePath = NetworkManager.instance().SkinDownloadFromMinecraftUsername(userName);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommUtils.DismissProgress(mContext);
                            // A null or empty path is treated as "user not found".
                            if (imagePath == null || imagePath.length() == 0) {
                                CommUtils.MakeAlert(mContext, getString(R.string.error_skin_stealer_not_found_user));
                            } else {
                                OpenSelectModelDialog(imagePath);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Shared by all four clickable views in the dialog, and reads its data from the tag map on the
     * tapped view. Before launching the viewer it sets the global flag to true. TYPE 0 maps to
     * "STEVE" and any other value to "ALEX"; for example, the slim-armed button carries TYPE 1,
     * which gives "ALEX".
     */
    private View.OnClickListener mOpenViewer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = true;
            Map<String, Object> tag = (Map<String, Object>) view.getTag();
            String imagePath = (String) tag.get("PATH");
            int type = (int) tag.get("TYPE");
            String viewerType;
            if (type == 0) {
                viewerType = "STEVE";
            } else {
                viewerType = "ALEX";
            }
            Intent intent = new Intent(mContext, ViewerActivity.class);

            intent.putExtra("EXTRA_VIEW_FROM", "FROM_SEARCH");
            intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            intent.putExtra("EXTRA_TYPE", viewerType);

            startActivity(intent);
            // dismiss() does not fire the cancel listener, so the file is kept for the viewer that
            // was just started.
            if (mSelectModelDialog != null) {
                mSelectModelDialog.dismiss();
            }
        }
    };

    private Dialog mSelectModelDialog;

    /**
     * Both previews use the same image; only the model flag passed to SkinUtils differs between
     * them.
     */
    private void OpenSelectModelDialog(String imagePath) {
        mSelectModelDialog = new Dialog(mContext);
        mSelectModelDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mSelectModelDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_create_new_from_template, null));

        SimpleDraweeView ivClassic = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_classic);
        SimpleDraweeView ivSlimArmed = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_slim_armed);

        ivClassic.setAspectRatio(1.0F);
        ivSlimArmed.setAspectRatio(1.0F);
        String imageUrl;
        if (new File(imagePath).exists()) {
            imageUrl = "file://" + imagePath;
        } else {
            imageUrl = imagePath;
        }
        // Both previews are given a width of 152 dp, converted to pixels.
        int widthPixel = BitmapUtils.dpToPx(152);

        // The fourth argument is false for the classic preview and true for the slim-armed one.
        SkinUtils.setImageWithInfo(ivClassic, null, imageUrl,
                false, widthPixel, true, true, null);
        SkinUtils.setImageWithInfo(ivSlimArmed, null, imageUrl,
                true, widthPixel, true, true, null);

        TextView tvClassic = (TextView) mSelectModelDialog.findViewById(R.id.btn_classic);
        TextView tvSlimArmed = (TextView) mSelectModelDialog.findViewById(R.id.btn_slim_armed);
        String prefixTitle = getString(R.string.prefix_title_from_search);
        // One title is computed and shared by both maps; mOpenViewer never reads the TITLE entry.
        String title = DatabaseManager.instance().GetTitleSaveWithPrefix(prefixTitle);

        final Map<String, Object> classic = new HashMap<String, Object>();
        classic.put("PATH", imagePath);
        classic.put("TYPE", 0);
        classic.put("TITLE", title);
        final Map<String, Object> slimArmed = new HashMap<String, Object>();
        slimArmed.put("PATH", imagePath);
        slimArmed.put("TYPE", 1);
        slimArmed.put("TITLE", title);
        ((RelativeLayout) ivClassic.getParent()).setOnClickListener(mOpenViewer);
        ((RelativeLayout) ivSlimArmed.getParent()).setOnClickListener(mOpenViewer);
        ((RelativeLayout) ivClassic.getParent()).setTag(classic);
        ((RelativeLayout) ivSlimArmed.getParent()).setTag(slimArmed);
        // Each image's parent layout and its text button carry the same map, so tapping either one
        // opens the same model.
        tvClassic.setTag(classic);
        tvClassic.setOnClickListener(mOpenViewer);
        tvSlimArmed.setTag(slimArmed);
        tvSlimArmed.setOnClickListener(mOpenViewer);

        final String finalImagePath = imagePath;
        // Runs only when the dialog is cancelled, for example by back or an outside tap, and
        // deletes the downloaded file if it exists.
        mSelectModelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                File file = new File(finalImagePath);
                if (file.exists()) {
                    file.delete();
                }
                Logger.W(Logger.getTag(), "Canceled create new from template");
            }
        });

        mSelectModelDialog.show();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SkinStealerFragment.
     */
    public static SkinStealerFragment newInstance(int sectionNubmer, String sectionTitle) {
        // onCreate and onAttach read back the section number and title under these keys.
        SkinStealerFragment fragment = new SkinStealerFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNubmer);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public SkinStealerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
        // Casts getActivity() to MainActivity, so the host has to be a MainActivity.
        if (mSectionNumber > 10) {
            ((MainActivity) getActivity()).changeNavMenuToBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skin_stealer, container, false);
        // This context is used for the alerts, progress, dialog and viewer intent.
        mContext = view.getContext();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Reads the arguments without a null check, so the fragment has to be created through
        // newInstance.
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(getArguments().getInt("section_number"),
                getArguments().getString("section_title"));
        if (mListener == null) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).onSessionViewCreated();
        InitUI();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no listener reference after leaving the
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
