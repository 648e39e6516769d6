/*
 * Edits four content-moderation values in the "PREF_PELNEDEX" preferences: two keyword-hiding
 * switches, a delay switch and a comma-separated keyword list. onCreate prepares the handler,
 * context and preferences before initViews, which needs all three. initViews fills the views
 * through loadSettings and only then attaches the switch listener. The send menu action runs
 * saveSettings, which writes locally, then either closes at once or, for a logged-in session,
 * pushes the values to the account on a worker thread and closes from the main-thread handler when
 * the callback arrives.
 */
package com.dalsabex.pelnedex.settings;

import app.util.AppUtils;
import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.StringResources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for keyword-hiding and delayed-skin moderation settings. Values are kept in the
 * "PREF_PELNEDEX" preferences and, when logged in, are also sent to the account.
 */
public class ContentModerationActivity extends AppCompatActivity {

    private Context context;
    private Handler handler;
    private SharedPreferences prefs;
    private Switch keywordHideSkinSwitch;
    private Switch keywordHideCommentSwitch;
    private EditText keywordsInput;
    private Switch delaySkinSwitch;
    private Toast toast;
    private boolean settingsSaved;

    /**
     * Shared by all three switches and only logs the new state; nothing takes effect until
     * saveSettings reads the switches.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.logWarning(DebugLog.callerTag(),"Content Moderation Switch.. "+isChecked+" :: "+buttonView);
        }
    };

    private void initViews()
    {
        Toolbar toolbar=findViewById(ResourceIds.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        keywordHideSkinSwitch=findViewById(ResourceIds.switch_keyword_hide_skin);
        keywordHideCommentSwitch=findViewById(ResourceIds.switch_keyword_hide_comment);
        keywordsInput=findViewById(ResourceIds.edit_custom_keywords);
        delaySkinSwitch=findViewById(ResourceIds.switch_delay_skin);

        keywordsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before each edit and checks the length the text had before it, so the
                // warning appears once the text already exceeds 5000 characters. It does not block
                // the edit.
                if(s.length()>5000)
                {
                    // Cancelling the previous toast keeps fast typing from queueing a row of
                    // identical warnings.
                    if(toast!=null)
                        toast.cancel();
                    toast=Toast.makeText(context,getString(StringResources.keywords_too_long),Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Loading comes before the listeners are attached, so the setChecked calls in loadSettings
        // do not reach checkedChangeListener.
        loadSettings();

        keywordHideSkinSwitch.setOnCheckedChangeListener(checkedChangeListener);
        keywordHideCommentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        delaySkinSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    private  void saveSettings()
    {
        // Each value gets its own editor and a synchronous commit, so all four writes block the
        // calling thread before any network work starts.
        prefs.edit().putBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN",keywordHideSkinSwitch.isChecked()).commit();
        prefs.edit().putBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT",keywordHideCommentSwitch.isChecked()).commit();
        prefs.edit().putBoolean("PREF_MODERATION_DELAY_SKIN",delaySkinSwitch.isChecked()).commit();
        // Trims, then splits on commas with any surrounding spaces. For example, " cat , dog,bird
        // " becomes ["cat","dog","bird"].
        List<String> items=Arrays.asList(keywordsInput.getText().toString().trim().split("\\s*,\\s*"));
        String outstr="";
        for(String str: items)
        {
            outstr+=","+str;
        }
        // Drops the leading comma that the loop adds, so the example becomes "cat,dog,bird". Empty
        // input splits to one empty string, which gives "," and then "".
        outstr=outstr.substring(1,outstr.length());
        prefs.edit().putString("PREF_MODERATION_CUSTOM_KEYWORD",outstr).commit();

        //Sync with server
        if(UserSession.getInstance().isLoggedIn())
        {

            Map<String, Object> settings=new HashMap<String, Object>();
            // The server keys differ from the preference keys. "safe_results" carries the delay
            // switch.
            settings.put("skins",keywordHideSkinSwitch.isChecked());
            settings.put("comments",keywordHideCommentSwitch.isChecked());
            settings.put("safe_results",delaySkinSwitch.isChecked());
            if(outstr!=null)
            {
                settings.put("keywords",outstr);
            }
            Map<String, Object> attributes=new HashMap<String, Object>();
            // The whole settings map is sent under a single dotted attribute name, and every other
            // updateAccount argument is left null or -1.
            attributes.put("settings.contents_filtering",settings);

            // The progress dialog stays up until the callback posts back to the main thread.
            AppUtils.showProgress(context,getString(StringResources.saving));

            Thread thread=new Thread()
            {
                @Override
                public void run() {
                    // The result flag and response are not inspected. The dialog closes and the
                    // screen finishes whether the update reports true or false.
                    UserSession.getInstance().updateAccount(null,  null,null, attributes,-1,null,null, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean result, JSONObject responseObject) {
                            // The callback may arrive on the worker thread, so UI work is posted
                            // to the handler built on the main looper in onCreate.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.dismissProgress(context);
                                    settingsSaved=true;
                                    finish();
                                }
                            });
                        }
                    });

                }
            };

            thread.start();
        }
        else {
            finish();
        }
    }

    private  void loadSettings()
    {
        boolean skin=prefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN",false);
        boolean comment=prefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT",false);
        String custom=prefs.getString("PREF_MODERATION_CUSTOM_KEYWORD","");
        boolean delay=prefs.getBoolean("PREF_MODERATION_DELAY_SKIN",false);
        DebugLog.logWarning(DebugLog.callerTag(),"USERDATA :::: "+skin+", "+comment+", "+ custom+", "+ delay);

        keywordHideSkinSwitch.setChecked(skin);
        keywordHideCommentSwitch.setChecked(comment);
        keywordsInput.setText(custom);
        delaySkinSwitch.setChecked(delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.activity_content_moderation);
        // handler, context and prefs must be set before initViews, because loadSettings reads
        // prefs and the text watcher uses context.
        handler=new Handler(getMainLooper());
        context=this;
        prefs=getSharedPreferences("PREF_PELNEDEX",MODE_PRIVATE);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ColorResources.menu_content_moderation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so leaving this way does not save
            // anything.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // The send action is the only path that calls saveSettings.
        if (id == ResourceIds.action_send) {
            saveSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
