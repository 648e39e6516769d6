/*
 * Hosts the skin export screen. onCreate sets the layout, starts Fresco and the DatabaseManager,
 * and locks phones to portrait. InitUI then installs the toolbar, logs the launching intent and
 * its extras, adds one SkinExporterFragment to the container, and starts banner ads unless the pro
 * check passes. The fragment does the picking and finishes this activity with a result. The banner
 * is reloaded on every resume and destroyed with the activity, both through the AdsManager
 * singleton using mContext.
 */
package com.dalsabex.pelnedex.skin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.Iterator;
import java.util.Set;

public class SkinExporterActivity extends AppCompatActivity {

    private Context mContext;
    private Intent mIntent;

    private TextView mTxtTitle;

    /**
     * This overloads rather than overrides Activity.setTitle(CharSequence), so only calls with a
     * String argument reach it. It blanks the action bar's own title and writes the text into the
     * toolbar's TextView, which is looked up on first use. If that view is absent, the
     * NullPointerException branch puts the title back on the action bar instead.
     */
    public void setTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        try {
            if (mTxtTitle == null) {
                Logger.W(Logger.getTag(), "Null Txt..."+title);
                mTxtTitle = (TextView)findViewById(R.id.txt_actionbar_title);
            }
            mTxtTitle.setText(title);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_exporter);
        Fresco.initialize(this);
        mContext = this;
        DatabaseManager.Init(this);

        if (!Application.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On recreation the fragment manager restores the fragment by itself, so InitUI adds it
        // only while the container is still empty.
        InitUI();
        // Runs after InitUI because setSupportActionBar there is what lets setTitle find an action
        // bar to blank.
        setTitle(getString(R.string.skin_choose_from_mcpe));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which Android delivers when the request is cancelled, goes
        // straight to the superclass so grantResults[0] is never read.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        switch(requestCode) {
            // Only request code 9990 is handled here, and only the first permission's result is
            // checked: a toast if granted, an alert dialog otherwise.
            case 9990 -> {

                try {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mContext, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    }
                    else if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Alert.showAlertDialog(mContext, getString(R.string.error_not_exist_permission_title), getString(R.string.error_create_new_from_photo_not_exist_permission));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            default -> super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // mIntent is set in InitUI, so this relies on InitUI having run in onCreate before the
            // home button can be pressed.
            mIntent.setFlags(0);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void InitUI() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");

        // Kept as a field so onOptionsItemSelected can reach the launching intent later.
        mIntent = getIntent();
        String action = mIntent.getAction();
        String type = mIntent.getType();
        Logger.W(Logger.getTag(), "Intent :: "+action+" :: "+type);

        // Each extra is logged with its value and runtime class name, as a debugging aid for
        // whatever app launched this screen.
        Bundle extras = mIntent.getExtras();
        if (extras != null) {
            Set<String> ks = extras.keySet();
            Iterator<String> iterator = ks.iterator();
            while (iterator.hasNext()){
                String key = iterator.next();
                Object obj = extras.get(key);
                Logger.W(Logger.getTag(), String.format("%s %s (%s)", key, obj.toString(), obj.getClass().getName()));
            }
        }

        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, SkinExporterFragment.newInstance(100, getString(R.string.skin_choose_from_mcpe)))
                    .commit();
        }

        if (!isProVersion()) {
            InitAds();
        }
    }

    /**
     * Returns true at once when the market_place resource contains both words, in any letter case.
     * Otherwise it reads IAP_PRO_VERSION from the private "IAP" preferences, which is false when
     * it was never stored.
     */
    private boolean isProVersion() {
        String market = getString(R.string.market_place);
        if (market.toUpperCase().contains("AMAZON") && market.toUpperCase().contains("UNDERGROUND")) {
            return true;
        }

        boolean proVersion = getSharedPreferences("IAP", Context.MODE_PRIVATE).getBoolean("IAP_PRO_VERSION", false);
        Logger.W(Logger.getTag(), "IS ProVersion "+proVersion);

        return proVersion;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with DestroyBanner in onDestroy so the banner's lifecycle follows this activity.
        AdsManager.instance().NeedReloadBanner(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsManager.instance().DestroyBanner(mContext);
    }

    /**
     * Constants.PRO_VERSION is a compile-time gate checked after isProVersion. The banner is
     * loaded into the ads_group layout with two ad ids read from resources.
     */
    private void InitAds() {
        if (Constants.PRO_VERSION) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String G_BANNER_KEY = getString(R.string.banner_ad_unit_id);

                AdsManager.instance().LoadBanner(mContext, (RelativeLayout)findViewById(R.id.ads_group)
                        , G_BANNER_KEY
                        , getString(R.string.amazon_ads_id));
            }
        });
    }
}
