/*
 * Lets the user pick a skin to report, in a mode chosen by the TYPE intent extra. Types 0 and 1
 * show a SkinListFragment with source 1 or 2, and type 2 shows a SkinFeedFragment on page index 2.
 * Type 3 instead shows a URL/title/description form with a submit menu action. Both paths end the
 * same way: DISPLAY and other extras are set on the launching intent, RESULT_OK is set, and the
 * activity finishes. Form results go through returnInputResult; a picked entry's map goes through
 * the public returnSkinResult.
 */
package com.dalsabex.pelnedex.community;

import app.feed.SkinFeedFragment;
import app.feed.SkinListFragment;
import app.util.AnalyticsTracker;
import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.ViewIds;

import java.util.Map;

public class CommunityReportSkinListActivity extends AppCompatActivity
{
    /**
     * Read from the TYPE extra, defaulting to 0. It decides the visible container, which fragment
     * is added and whether the submit menu appears.
     */
    private int listType;
    private FrameLayout fragmentContainer;
    private View reportContainer;
    private Handler mainHandler;

    private Context context;

    private EditText urlInput;
    private EditText titleInput;
    private EditText descInput;

    private void findInputViews()
    {
        urlInput =  (EditText)findViewById(ViewIds.urlInput);
        titleInput =  (EditText)findViewById(ViewIds.titleInput);
        descInput =  (EditText)findViewById(ViewIds.descInput);
    }

    private void initUi()
    {
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        // The toolbar's own title is emptied so that only the TITLE extra, shown in the separate
        // toolbarTitle view, is visible.
        toolbar.setTitle("");

        ((TextView) findViewById(ViewIds.toolbarTitle)).setText(getIntent().getStringExtra("TITLE"));
        setSupportActionBar(toolbar);
        listType = getIntent().getIntExtra("TYPE", 0);
        // Rebuilds the menu now that listType is known, so onCreateOptionsMenu sees the right
        // type.
        invalidateOptionsMenu();




        fragmentContainer = (FrameLayout) findViewById(ViewIds.fragmentContainer);
        reportContainer = findViewById(ViewIds.reportContainer);

        // Type 3 shows the manual input form, the other types show a skin list to pick from
        if(listType == 3)
        {
            fragmentContainer.setVisibility(View.GONE);
            reportContainer.setVisibility(View.VISIBLE);
            findInputViews();
        }
        else
        {
            fragmentContainer.setVisibility(View.VISIBLE);
            reportContainer.setVisibility(View.GONE);
            // After recreation the fragment manager restores the earlier fragment, so adding one
            // only into an empty container avoids stacking a duplicate.
            if(getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer) == null)
            {
                loadFragment();
            }
        }



    }

    private void loadFragment()
    {
          DebugLog.logWarning(DebugLog.callerTag(), "LOAD FRAGMENT :: " + listType);

         // Any type other than 0, 1 or 2 adds nothing here and leaves the container empty.
         if(listType == 0)
         {
              SkinListFragment fragment = new SkinListFragment();
              fragment.setInitialSource(1);
              this.getSupportFragmentManager().beginTransaction()
                   .add(ViewIds.fragmentContainer, fragment)
                   .commit();

         }
         else if(listType == 1)
         {
          SkinListFragment fragment = new SkinListFragment();
              fragment.setInitialSource(2);
              this.getSupportFragmentManager().beginTransaction()
                   .add(ViewIds.fragmentContainer, fragment)
                   .commit();
         }
         else if(listType == 2)
         {
            SkinFeedFragment fragment = new SkinFeedFragment();
            fragment.setPageIndex(2);

            this.getSupportFragmentManager().beginTransaction()
                 .add(ViewIds.fragmentContainer, fragment)
                 .commit();
         }

    }



    /**
     * Passes when either URL or title is non-empty; the description is optional. For example, url
     * "" with title "x" passes.
     */
    private boolean isInputValid()
    {
        String url = urlInput.getText().toString();
        String title = titleInput.getText().toString();
        if(url.length() == 0 && title.length() ==0)
        {
            Toast.makeText(context, getString(StringResources.emptyUrlAndTitle), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Empty fields are left out of the result extras rather than sent as empty strings.
     */
    private void returnInputResult()
    {
        String url = urlInput.getText().toString();
        String title = titleInput.getText().toString();
        String desc = descInput.getText().toString();
        Intent intent = getIntent();
        if(url.length()>0)
        {
            intent.putExtra("URL", url);
        }
        if(desc.length()>0)
        {
            intent.putExtra("DESC", desc);
        }


        if(title.length()>0)
        {
            intent.putExtra("TITLE", title);
        }
        else
        {
            // The launching intent already carries TITLE as the screen heading, so it is removed
            // to keep that heading from coming back as the user's title.
            intent.removeExtra("TITLE");
        }



        // DISPLAY prefers the URL over the title: url "u" with title "t" gives "u", and url ""
        // with title "t" gives "t".
        if(url.length()> 0)
        {
            intent.putExtra("DISPLAY", url);
        }
        else if(title.length()>0)
        {
            intent.putExtra("DISPLAY", title);
        }

        this.setResult(RESULT_OK, intent);
        finish();

    }


    public void  returnSkinResult(Map skindata)
    {
        DebugLog.logWarning(DebugLog.callerTag(), "INFO :: " + skindata);

        // Both keys are read through toString, so a map missing TITLE or ID throws
        // NullPointerException before any result is set.
        String title = skindata.get("TITLE").toString();
        String id =  skindata.get("ID").toString();

        // Reuses the launching intent, so the extras it was started with, such as TYPE and TITLE,
        // return alongside SKINID and DISPLAY.
        Intent intent = getIntent();
         intent.putExtra("SKINID", id);
        intent.putExtra("DISPLAY", title);
        this.setResult(RESULT_OK, intent);
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_REPORT_SKIN");

        setContentView(ResourceIds2.activityCommunityReportSkin);
        mainHandler = new Handler(getMainLooper());
        context = this;

        if(!Application.isTablet(this))
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initUi();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the form mode inflates the submit action. Returning true still displays the menu,
        // which is empty for the list types.
        if(listType == 3){
            getMenuInflater().inflate(ColorResources.communityReportSkin, menu);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == android.R.id.home){
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if(i == ViewIds.actionSubmit)
        {
            // Invalid input shows a toast and keeps the form open; the item is consumed either
            // way.
            if(isInputValid()){
               returnInputResult();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuitem);

    }
}
