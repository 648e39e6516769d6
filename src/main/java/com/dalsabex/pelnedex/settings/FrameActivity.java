/*
 * Hosts one fragment chosen by the "FRAGMENT" intent extra and shows the "TITLE" extra in the
 * toolbar. onCreate locks portrait on non-tablets, registers a back callback, then calls
 * setupToolbar, which installs the action bar before showFragment runs. The name is matched
 * case-insensitively against four values, and any other name leaves the container empty. After
 * recreation, the fragment manager already holds the fragment, so none is added again.
 */
package com.dalsabex.pelnedex.settings;

import app.util.DebugLog;
import app.tabs.SectionFragment;
import app.community.CommunityFeedFragment;
import app.skinlist.SkinListFragment;
import com.dalsabex.pelnedex.navdrawer.HelpFeedbackFragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;

import java.util.Map;

public class FrameActivity extends AppCompatActivity {

    private Context context;
    private Handler handler;

    private  void setupToolbar()
    {
        Toolbar toolbar=findViewById(ResourceIds.toolbar);
        toolbar.setTitle("");
        ((TextView)findViewById(ResourceIds.toolbar_title)).setText(getIntent().getStringExtra("TITLE"));
        // This must come before showFragment, because two of its branches call
        // getSupportActionBar.
        setSupportActionBar(toolbar);

        showFragment();
    }

    private void showFragment()
    {
        // The "FRAGMENT" extra is required: toLowerCase on a missing extra would throw.
        String className=getIntent().getStringExtra("FRAGMENT");
        // A fragment already in the container means state was restored, so each branch builds a
        // fragment but skips the add transaction.
        boolean restored=getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container)!=null;
        if(className.toLowerCase().contentEquals("help"))
        {
            FragmentManager fm=getSupportFragmentManager();

            Fragment fr=HelpFeedbackFragment.newInstance(4,getString(StringResources.help));
            if(!restored) fm.beginTransaction().add(ResourceIds.fragment_container,fr).commit();
        }
        else if(className.toLowerCase().contentEquals("featuredmore"))
        {
            // "featuredmore" also needs the "DATA" extra, a serialized map handed to the feed
            // fragment unchanged.
            Map<String, Object> menuItem=(Map<String, Object>)getIntent().getSerializableExtra("DATA");
            FragmentManager fm=getSupportFragmentManager();

            Fragment fr= CommunityFeedFragment.newInstance(100,getString(StringResources.featured),menuItem);
            if(!restored) fm.beginTransaction().add(ResourceIds.fragment_container,fr).commit();
        }
        else if(className.toLowerCase().contentEquals("editwardrobe"))
        {
            // Only the wardrobe and skin-pack screens replace the up-arrow icon.
            getSupportActionBar().setHomeAsUpIndicator(DrawableResources.ic_home_up);
            FragmentManager fm=getSupportFragmentManager();

            Fragment fr= SectionFragment.newInstance(100,getString(StringResources.edit_wardrobe));
            if(!restored) fm.beginTransaction().add(ResourceIds.fragment_container,fr).commit();
        }
        else if(className.toLowerCase().contentEquals("shareskinpack"))
        {
            getSupportActionBar().setHomeAsUpIndicator(DrawableResources.ic_home_up);
            FragmentManager fm=getSupportFragmentManager();

            Fragment fr= SkinListFragment.newInstance(100,getString(StringResources.share_skin_pack));
            if(!restored) fm.beginTransaction().add(ResourceIds.fragment_container,fr).commit();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.activity_frame);
        handler=new Handler(getMainLooper());

        context=this;
        if(!Application.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The callback disables itself before re-dispatching. The second dispatch then reaches the
        // default handling and closes the activity instead of calling this callback again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.logWarning(DebugLog.callerTag(), "Performance Back Activity");
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        setupToolbar();
    }

    @Override
    public void onDestroy() {
        DebugLog.logWarning(DebugLog.callerTag(), "Performance Destroy");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow goes through the same dispatcher, so it logs and closes just
            // like the system back gesture.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

}
