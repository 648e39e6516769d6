/*
 * Looks up a Minecraft skin by the username typed in a search field, and lets the user open it in
 * the viewer as a classic or slim model. Both the search button and the keyboard editor action
 * lead to OnSearchWithString. That method runs the blocking download on a new thread and then
 * returns to the UI thread. There, a null, empty or brace-wrapped result counts as user not found;
 * any other result is treated as a file path or URL. OpenSelectModelDialog shows both model
 * previews from that value. Tapping either preview or its button goes through mOpenViewer, which
 * opens ViewerSkinsFragment with the chosen model and dismisses the dialog. Cancelling the dialog
 * deletes the downloaded local file.
 */
package com.dalsabex.pelnedex.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.SkinUtils;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;

public class SkinStealerFragment extends Fragment {
    private EditText mSearchEditText;
    private Context mContext;

    private int mSectionNumber;
    private String mSectionTitle;

    /**
     * Kept as a field so mOpenViewer can dismiss the dialog after a model is chosen.
     */
    private Dialog mSelectModelDialog;
    private OnFragmentInteractionListener mListener;

    private static final int INTENT_SKINS_FROM_SKINSTEALER = 901;

    public static SkinStealerFragment newInstance(int sectionNumber, String sectionTitle) {
        SkinStealerFragment fragment = new SkinStealerFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public SkinStealerFragment() {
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
        View view = inflater.inflate(R.layout.fragment_skin_stealer, container, false);
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitUI();
        ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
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
        // Both triggers read the same field and converge on OnSearchWithString.
        mSearchEditText = (EditText) getView().findViewById(R.id.search_text);
        mSearchEditText.setOnEditorActionListener(mSearchActionListener);
        ImageButton search_btn = (ImageButton) getView().findViewById(R.id.search_btn);
        search_btn.setOnClickListener(mSearchClickListener);
    }

    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = mSearchEditText.getText().toString();
            Logger.W(Logger.getTag(), "Skin stealer Clicked : ");
            // Empty input from the button is ignored silently; the alert in OnSearchWithString is
            // not reached on this path.
            if (username.length() == 0)
                return;

            OnSearchWithString(username);
        }
    };

    private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String username = mSearchEditText.getText().toString();
            Logger.W(Logger.getTag(), "Skin stealer Action : ");
            // Returning false for empty input leaves the editor action unconsumed, so the
            // keyboard's default handling still applies.
            if (username.length() == 0)
                return false;

            OnSearchWithString(username);
            return true;
        }
    };

    private void OnSearchWithString (final String username) {
        Logger.W(Logger.getTag(), "Search  : " + username);
        // The literal text "null", in any case, is rejected the same way as empty input.
        if (username == null || username.length() == 0 || username.equalsIgnoreCase("null")) {
            CommUtils.MakeAlert(mContext, getString(R.string.error_skin_stealer_empty_user));
            return;
        }

        // The progress alert is dismissed on the UI thread, before any result branch runs.
        CommUtils.MakeProgress(mContext, getString(R.string.progress_find_user));
        new Thread(){
            @Override
            public void run() {
                // A blocking network call, so it runs on this worker thread rather than the main
                // thread; the result is a local path, a URL, or an error body.
                final String imagePath = NetworkManager.instance().SkinDownloadFromMinecraftUsername(username);
                // If the fragment was detached while the download ran, nothing is posted back to
                // the UI.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommUtils.DismissProgress(mContext);
                            Logger.W(Logger.getTag(), "Image Path download image path:: " + imagePath);
                            if (imagePath == null || imagePath.length() == 0) {
                                CommUtils.MakeAlert(mContext, getString(R.string.error_skin_stealer_not_found_user));
                            } else if (imagePath != null && imagePath.startsWith("{") && imagePath.endsWith("}")) {
                                // A JSON response means the user was not found
                                CommUtils.MakeAlert(mContext, getString(R.string.error_skin_stealer_not_found_user));
                            } else {
                                // Any other value is treated as a local file path or a URL and
                                // previewed as a skin.
                                OpenSelectModelDialog (imagePath);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void OpenSelectModelDialog(String path) {
        mSelectModelDialog = new Dialog(mContext);
        // requestFeature has to be called before setContentView, so this order is required.
        mSelectModelDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mSelectModelDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_create_new_from_template, null));

        SimpleDraweeView classicSkinView = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_classic);
        SimpleDraweeView slimSkinView = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_slim_armed);

        classicSkinView.setAspectRatio(1.0f);
        slimSkinView.setAspectRatio(1.0f);

        File imgFile = new File(path);
        String url;
        if(imgFile.exists()){
            url = "file://" + path;
            path = imgFile.getAbsolutePath();
        } else {
            url = path;
        }

        mSelectModelDialog.getWindow().setLayout(BitmapUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        mSelectModelDialog.findViewById(R.id.skin_size_layout).setVisibility(View.GONE);

        int viewWidth = BitmapUtils.dpToPx(110);
        // Both previews use the same URL and width; the two calls differ only in the fourth
        // argument, false for the classic view and true for the slim view.
        SkinUtils.setImageWithInfo(classicSkinView, null, url, false, viewWidth, true, true, null);
        SkinUtils.setImageWithInfo(slimSkinView, null, url, true, viewWidth, true, true, null);

        TextView btn_classic = (TextView) mSelectModelDialog.findViewById(R.id.btn_classic);
        TextView btn_slim_armed = (TextView) mSelectModelDialog.findViewById(R.id.btn_slim_armed);

        String prefixTitle = getString(R.string.prefix_title_from_search);

        // TYPE: 0 = classic (Steve), 1 = slim (Alex)
        HashMap<String, Object> classicData = new HashMap<String, Object>();
        // The two maps differ only in TYPE; both carry the same path and title.
        classicData.put("URL", path);
        classicData.put("TYPE", 0);
        classicData.put("TITLE", prefixTitle);

        HashMap<String, Object> slimData = new HashMap<String, Object>();
        slimData.put("URL", path);
        slimData.put("TYPE", 1);
        slimData.put("TITLE", prefixTitle);

        ((RelativeLayout) classicSkinView.getParent()).setOnClickListener(mOpenViewer);
        ((RelativeLayout) slimSkinView.getParent()).setOnClickListener(mOpenViewer);
        ((RelativeLayout) classicSkinView.getParent()).setTag(classicData);
        ((RelativeLayout) slimSkinView.getParent()).setTag(slimData);
        // Each preview's parent layout and its button carry the same map, so tapping either one
        // opens the same model.
        btn_classic.setTag(classicData);
        btn_classic.setOnClickListener(mOpenViewer);
        btn_slim_armed.setTag(slimData);
        btn_slim_armed.setOnClickListener(mOpenViewer);

        mSelectModelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only cancel deletes the downloaded file; dismiss() after a model is chosen does
                // not fire this listener, so the file stays available to the viewer.
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                Logger.W(Logger.getTag(), "Canceled create new from template");
            }
        });

        mSelectModelDialog.show();
    }

    private View.OnClickListener mOpenViewer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Global flag set before the viewer is opened.
                Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = true;
                HashMap value = (HashMap) v.getTag();
                int character_type = (Integer) value.get("TYPE");
                // Rewrites TYPE in place in the tag map, turning 0 into "STEVE" and any other
                // value into "ALEX", before passing the map to the viewer.
                value.put("TYPE", (character_type == 0) ? "STEVE" : "ALEX");
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ViewerSkinsFragment f = ViewerSkinsFragment.newInstance(value, "FROM_SKIN_STEALER", true);
                    ((MainActivity) getActivity()).AddSubFragmentAfterPop(f);
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException is only printed, and execution continues to the dismiss
                // below.
                e.printStackTrace();
            }

            // Runs after the try block whether or not the viewer was opened.
            if (mSelectModelDialog != null)
                mSelectModelDialog.dismiss();
        }
    };

    /**
     * Callback for interactions from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
