/*
 * Lets the user type a name and hands it to UserSession.downloadMcSkin on a background thread.
 * Back on the UI thread it either reports a failure or opens a dialog that previews the returned
 * image on a Steve model and an Alex model. Choosing a model packs URL, TYPE and TITLE into a
 * HashMap, which templateClickListener passes to ViewerFragment through
 * MainActivity.replaceAllWithFragment. Lifecycle order matters: onCreate reads the arguments,
 * onCreateView inflates the layout and stores appContext, and onActivityCreated binds the search
 * field and button. The static helpers named ...Of give the anonymous listeners and the thread
 * callbacks access to the fragment's fields.
 */
package app.pelnedex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.ImageLoader;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;

public class SkinSearchFragment extends Fragment {

    static Context contextOf(SkinSearchFragment $this) {
        return $this.appContext;
    }

    static EditText searchFieldOf(SkinSearchFragment $this) {
        return $this.searchField;
    }

    static Dialog templateDialogOf(SkinSearchFragment $this) {
        return $this.templateDialog;
    }

    /**
     * Taken from the inflated view in onCreateView; progress, messages and the dialog all use it,
     * so none of them may run before the view exists.
     */
    private Context appContext;

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Bundle key for the title, written by newInstance and read back in onCreate and onAttach.
     */
    private static final String ARG_SECTION_TITLE = "section_title";

    private int sectionNumber;

    private String sectionTitle;

    private EditText searchField;

    /**
     * Replaced on each showTemplateDialog call; templateClickListener dismisses whichever dialog
     * is current.
     */
    private Dialog templateDialog;

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = searchFieldOf(SkinSearchFragment.this).getText().toString();

            DebugLog.logWarning(DebugLog.callerTag(), "Skin stealer Clicked : ");

            // Empty text is ignored silently, with no message; other invalid names are reported by
            // search.
            if(username.length() == 0) return;

            startSearchFor(SkinSearchFragment.this, username);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String username = searchFieldOf(SkinSearchFragment.this).getText().toString();

            DebugLog.logWarning(DebugLog.callerTag(), "Skin stealer Action : ");

            // Returning false for empty text leaves the editor action unhandled, so the keyboard's
            // default handling still applies; returning true marks it consumed.
            if(username.length() == 0) return false;

            startSearchFor(SkinSearchFragment.this, username);

            return true;
        }
    };

    private View.OnClickListener templateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The flag is set before anything else, even when no MainActivity is attached and
                // nothing opens.
                AppConfig.suppressNextAd = true;

                HashMap templateData = (HashMap) v.getTag();

                // DEFAULT TO STEVE
                try {
                    // A non-String TYPE makes this cast throw, and the catch below stores STEVE
                    // instead; a missing TYPE reads as null and is put back as null.
                    String skinType = (String) templateData.get("TYPE");
                    templateData.put("TYPE", skinType);
                } catch (Exception e) {
                    templateData.put("TYPE","STEVE");
                    e.printStackTrace();
                }


                // Navigation happens only when the host is a MainActivity; the dialog is dismissed
                // either way.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ViewerFragment newInstance = ViewerFragment.newInstance(templateData, "FROM_SKIN_STEALER", true);
                    ((MainActivity) getActivity()).replaceAllWithFragment(newInstance);
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException during the replacement is printed and swallowed, so the
                // dismissal below still runs.
                e.printStackTrace();
            }

            // close pop-up
            if (templateDialogOf(SkinSearchFragment.this) != null) {
                templateDialogOf(SkinSearchFragment.this).dismiss();
            }
        }
    };

    /**
     * Needs getView() to be non-null, which is why it runs from onActivityCreated rather than
     * earlier.
     */
    private void bindViews() {
        searchField = getView().findViewById(ResourceIds.searchInput);
        searchField.setOnEditorActionListener(editorActionListener);

        ImageButton searchBtn = getView().findViewById(ResourceIds.searchButton);
        searchBtn.setOnClickListener(searchClickListener);
    }

    static void startSearchFor(SkinSearchFragment $this, String username) {
        $this.search(username);
    }

    private void search(final String username) {
        DebugLog.logWarning(DebugLog.callerTag(), "Search  : " + username);

        // Rejects null, empty text and the literal word null in any letter case, for example NULL
        // or Null, before any download starts.
        if(username == null || username.length() == 0 || username.equalsIgnoreCase("null")) {
            AppUtils.showMessage(appContext, getString(StringResources.invalidUsername));
            return;
        }

        // Shown on the calling thread and dismissed in the UI-thread callback below.
        AppUtils.showProgress(appContext, getString(StringResources.searchingSkin));

        Thread bgThread = new Thread() {
            @Override
            public void run() {
                // The result is treated below as an image path unless it is null, empty or wrapped
                // in braces.
                String result = UserSession.getInstance().downloadMcSkin(username);

                // If the fragment has detached by the time the download ends, the result is
                // dropped.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(contextOf(SkinSearchFragment.this));
                            final String resultPath;

                            DebugLog.logWarning(DebugLog.callerTag(), "Image Path download image path:: " + result);

                            // A null or empty result shows the downloadFailed message; any other
                            // text is first checked for enclosing braces.
                            if (result != null && result.length() != 0) {
                                resultPath = result;

                                // a JSON object instead of an image path means the download failed
                                if (resultPath != null && resultPath.startsWith("{") && resultPath.endsWith("}")) {
                                    AppUtils.showMessage(contextOf(SkinSearchFragment.this), getString(StringResources.downloadFailed));
                                    return;
                                }

                                showTemplateFor(SkinSearchFragment.this, result);
                            }
                            else {
                                AppUtils.showMessage(contextOf(SkinSearchFragment.this), getString(StringResources.downloadFailed));
                            }
                        }
                    });
                }
            }
        };
        bgThread.start();
    }

    static void showTemplateFor(SkinSearchFragment $this, String resultPath) {
        $this.showTemplateDialog(resultPath);
    }

    /**
     * Shows the downloaded image on both skin models (Steve and Alex)
     * and lets the user pick one to open in the viewer.
     */
    private void showTemplateDialog(String image) {
        // A new dialog is built for each search; Android requires requestFeature to come before
        // setContentView.
        templateDialog = new Dialog(appContext);
        templateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Activity activity = getActivity();
        int layoutId = ResourceIds2.dialogTemplate;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent, so the root's own layout parameters are dropped; the window
        // size is set further below.
        View layoutView = layoutInflater.inflate(layoutId, null);
        templateDialog.setContentView(layoutView);

        // model previews
        SimpleDraweeView steveView = templateDialog.findViewById(ResourceIds.steveImage);
        SimpleDraweeView alexView = templateDialog.findViewById(ResourceIds.alexImage);

        // set aspect ratio
        steveView.setAspectRatio(1f);
        alexView.setAspectRatio(1f);

        final File file = new File(image);
        String template = image;

        if (file.exists()) {
            template = file.getAbsolutePath();
            image = "file://" + image;
        }

        // The dialog width is fixed at 320dp converted to pixels; the height wraps its content.
        templateDialog.getWindow().setLayout(BitmapUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);

        View templateAd = templateDialog.findViewById(ResourceIds.templateAd);
        templateAd.setVisibility(View.GONE);

        // Both previews load at 110dp converted to pixels.
        int imgSize = BitmapUtils.dpToPx(110);

        // The two loads differ only in the fourth argument: false for the Steve preview and true
        // for the Alex one.
        ImageLoader.load(steveView, null, image,
                false, imgSize, true, true, null);
        ImageLoader.load(alexView, null, image,
                true, imgSize, true, true, null);

        TextView buttonSteve = templateDialog.findViewById(ResourceIds.buttonSteve);
        TextView buttonAlex = templateDialog.findViewById(ResourceIds.buttonAlex);

        final String title = getString(StringResources.templateTitle);

        final String finalImage = template;

        // The two maps share URL and TITLE and differ only in TYPE, which templateClickListener
        // reads.
        final HashMap steveTemplate = new HashMap();
        steveTemplate.put("URL", finalImage);
        steveTemplate.put("TYPE", "STEVE");
        steveTemplate.put("TITLE", title);

        final HashMap alexTemplate = new HashMap();
        alexTemplate.put("URL", finalImage);
        alexTemplate.put("TYPE", "ALEX");
        alexTemplate.put("TITLE", title);

        ((RelativeLayout) steveView.getParent()).setOnClickListener(templateClickListener);
        ((RelativeLayout) alexView.getParent()).setOnClickListener(templateClickListener);
        ((RelativeLayout) steveView.getParent()).setTag(steveTemplate);
        ((RelativeLayout) alexView.getParent()).setTag(alexTemplate);

        // set on click
        buttonSteve.setTag(steveTemplate);
        // Each text button carries the same map and listener as its preview's parent, which is
        // cast to RelativeLayout, so tapping either one opens the same template.
        buttonSteve.setOnClickListener(templateClickListener);

        buttonAlex.setTag(alexTemplate);
        buttonAlex.setOnClickListener(templateClickListener);

        // Only cancelling deletes the downloaded file. Choosing a model calls dismiss, which does
        // not fire this listener, so in that case the file stays in place.
        templateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // delete temp
                if (file.exists()) {
                    file.delete();
                }

                DebugLog.logWarning(DebugLog.callerTag(), "Canceled create new from template");
            }
        });

        // show dialog
        templateDialog.show();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SkinSearchFragment newInstance(int sectionNumber, String sectionTitle) {
        // Arguments set here are read back in onCreate and onAttach.
        SkinSearchFragment fragment = new SkinSearchFragment();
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
    public SkinSearchFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists by this point, so the lookups in bindViews can succeed.
        bindViews();

        // update page title
        ((MainActivity) getActivity()).updatePageTitle(sectionTitle);
    }

    @Override
    public void onAttach(Context context) {
        // The next statement casts the host to MainActivity and reads the arguments, so the
        // fragment must come from newInstance and be hosted by a MainActivity.
        super.onAttach(context);

        ((MainActivity) context).onTabDataChanged(getArguments().getInt(ARG_SECTION_NUMBER), getArguments().getString(ARG_SECTION_TITLE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep 0 and null, and the page title is then set to null.
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds2.fragmentSkinStealer, container, false);
        // Stored here so that the listeners and the background callback have a context.
        appContext = view.getContext();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
