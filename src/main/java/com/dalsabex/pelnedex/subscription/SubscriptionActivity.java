/*
 * Paywall offering a monthly or weekly subscription, where the weekly plan can carry a free trial.
 * The plan field and the trial switch are the shared state. Plan clicks and the switch change
 * them, updatePlanViews redraws selection, trial note, button text and chip from them, and
 * startPurchase turns them into a product id. onCreate tracks "paywall_shown", pads the root for
 * system bars, builds the views, then fetches products to fill the two price labels. A purchase
 * that reports no error returns the product id with RESULT_OK; an error shows its message and
 * leaves the screen open.
 */
package com.dalsabex.pelnedex.subscription;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.InstanceHolder;
import app.util.PurchaseManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AttrIds;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;

import java.util.HashMap;

public class SubscriptionActivity extends AppCompatActivity {

    private Context context;
    private Handler handler;

    private View monthlyOption;
    private View weeklyOption;
    private View trialOption;
    private TextView monthlyPriceView;
    private TextView weeklyPriceView;
    private View trialNoteContainer;
    private TextView trialNoteText;
    private AppCompatButton purchaseButton;
    private Switch trialSwitch;
    private TextView trialToggleLabel;
    private View firstChipView;
    private boolean firstChipShown;

    /**
     * Holds "monthly" or "weekly" and is compared case-insensitively. Any value other than
     * "monthly" is treated as weekly.
     */
    private String plan="monthly"; //monthly, weekly
    private String entryPoint;

    private void setupViews()
    {
        // The remote delay is truncated to whole seconds, so 2.7 hides the close button for 2000
        // ms. A value of zero or less leaves the button visible from the start.
        double close_after=InstanceHolder.getInstance().readDouble("appear_seconds_close_in_subscription",0.0);
        if(close_after>0.0)
        {
            View buttonClose=findViewById(ResourceIds.button_close);
            buttonClose.setVisibility(View.GONE);
            // Relies on handler already being created in onCreate before setupViews runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttonClose.setVisibility(View.VISIBLE);
                }
            },((long)close_after)*1000);
        }
        // Closing tracks "paywall_close" and finishes without setResult, so the caller gets the
        // default cancelled result.
        findViewById(ResourceIds.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> evt=new HashMap<>();
                evt.put("entry_point", entryPoint);

                AnalyticsTracker.getInstance().trackEvent("paywall_close", evt);
                finish();
            }
        });
        //***************** SHOWING CHIP IN FIRST SETUP
        firstChipView=findViewById(ResourceIds.first_chip);
        firstChipView.setVisibility(View.GONE);
        // The chip is shown only on the first visit ever. The flag is written immediately, so
        // later visits hide the chip even if this one ends without a purchase. firstChipShown
        // limits the chip's toggling in updatePlanViews to this visit.
        SharedPreferences sharedPreferences = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
        boolean chipShown=sharedPreferences.getBoolean("SHOWN_FIRST_SUBSCRIPTION_CHIP",false);
        if (!chipShown) {
            firstChipView.setVisibility(View.VISIBLE);
            firstChipShown=true;
            sharedPreferences.edit().putBoolean("SHOWN_FIRST_SUBSCRIPTION_CHIP", true).apply();
        }

        trialOption=findViewById(ResourceIds.trial_option);

        monthlyOption=findViewById(ResourceIds.monthly_option);
        monthlyPriceView=findViewById(ResourceIds.monthly_price);
        weeklyOption=findViewById(ResourceIds.weekly_option);
        weeklyPriceView=findViewById(ResourceIds.weekly_price);

        trialNoteContainer=findViewById(ResourceIds.trial_note_container);
        trialNoteContainer.setVisibility(View.GONE);
        trialNoteText=findViewById(ResourceIds.trial_note_text);
        trialNoteText.setVisibility(View.GONE);
        trialToggleLabel=findViewById(ResourceIds.trial_toggle_label);
        trialSwitch=findViewById(ResourceIds.trial_switch);
        trialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the trial on forces the weekly plan. Turning it off keeps whatever plan
                // is current.
                if (isChecked)
                {
                    trialToggleLabel.setText("Free trial enabled");
                    plan = "weekly";
                } else {
                    trialToggleLabel.setText("Enable free trial");
                }

                updatePlanViews();
            }
        });

        // One listener serves both options and tells them apart by view id.
        View.OnClickListener planClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == ResourceIds.monthly_option)
                    plan = "monthly";
                else if (v.getId() == ResourceIds.weekly_option)
                    plan = "weekly";
                updatePlanViews();
            }
        };

        monthlyOption.setOnClickListener(planClick);
        weeklyOption.setOnClickListener(planClick);

        purchaseButton = findViewById(ResourceIds.purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        updatePlanViews();
    }

    private void startPurchase() {
        HashMap<String,String> evtmap=new HashMap<>();
        evtmap.put("plan", plan);
        evtmap.put("free_trial", String.valueOf(trialSwitch.isChecked()));
        AnalyticsTracker.getInstance().trackEvent("paywall_subscribe_tap",evtmap);

        // The product id is recomputed from plan and switch when the result arrives, using the
        // same three-way choice as the purchase call below.
        PurchaseManager.ResultCallback completion = new PurchaseManager.ResultCallback() {
            @Override
            public void onResult(Object result, String message, Exception error) {
                AppUtils.dismissProgress(context);
                if (error != null) {
                    AppUtils.showMessage(context, error.getLocalizedMessage());
                    return;
                }
                String productId;
                if ( plan.equalsIgnoreCase("monthly")) {
                    productId=isStoreReady()?"monthlyaccess":"com.dalsabex.pelnedex.monthlyaccess";
                } else if(trialSwitch.isChecked()){
                    productId=isStoreReady()?"weeklyaccess_introductory":"com.dalsabex.pelnedex.weeklytrial";
                } else{
                    productId=isStoreReady()?"weeklyaccess":"com.dalsabex.pelnedex.weeklyaccess";
                }
                Intent data = new Intent();
                data.putExtra("extra_product_id", productId);
                data.putExtra("extra_completed", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        };

        AppUtils.showProgress(context, "Purchase");
        // There are two id schemes. When isStoreReady is true, short ids are used with an empty
        // second argument. Otherwise, prefixed ids are used, with the short id as the second
        // argument.
        if (isStoreReady()) {
            if (plan.equalsIgnoreCase("monthly")) {
                PurchaseManager.getInstance().purchaseProduct("monthlyaccess", "", this, completion);
            } else {
                if (trialSwitch.isChecked()) {
                    PurchaseManager.getInstance().purchaseProduct("weeklyaccess_introductory", "", this, completion);
                } else {
                    PurchaseManager.getInstance().purchaseProduct("weeklyaccess", "", this, completion);
                }
            }
        } else {
            if(plan.equalsIgnoreCase("monthly")){
                PurchaseManager.getInstance().purchaseProduct("com.dalsabex.pelnedex.monthlyaccess","monthlyaccess",this,completion);
            }else{
                if(trialSwitch.isChecked()){
                    PurchaseManager.getInstance().purchaseProduct("com.dalsabex.pelnedex.weeklytrial","weeklytrial",this,completion);
                }else{
                    PurchaseManager.getInstance().purchaseProduct("com.dalsabex.pelnedex.weeklyaccess","weeklyaccess",this,completion);
                }
            }
        }
    }

    /**
     * Uses the static flag on PurchaseManager. If obtaining the instance throws anything, it falls
     * back to the flag in AppConfig.
     */
    private boolean isStoreReady() {
        try {
            PurchaseManager.getInstance();
            return PurchaseManager.amazon;
        } catch (Throwable e) {
            return AppConfig.amazon;
        }
    }

    private void updatePlanViews() {
        if (plan.equalsIgnoreCase("monthly")) {
            monthlyOption.setSelected(true);
            weeklyOption.setSelected(false);
            // Choosing monthly while the trial is on unchecks the switch. That fires the listener,
            // which sets the label and calls this method again. The second setChecked(false)
            // changes nothing, so the recursion stops there.
            trialSwitch.setChecked(false);
            trialNoteContainer.setVisibility(View.GONE);
            trialNoteText.setVisibility(View.GONE);
        } else {
            monthlyOption.setSelected(false);
            weeklyOption.setSelected(true);

            if(trialSwitch.isChecked())
            {
                trialNoteContainer.setVisibility(View.VISIBLE);
                trialNoteText.setVisibility(View.VISIBLE);

                // On the weekly trial when isStoreReady is true, the note container is hidden but
                // its text is set, and the button reads "Start 7-Day Trial". When false, both stay
                // visible and the button reads "Start 3-Day Trial".
                if(isStoreReady())
                {
                    trialNoteContainer.setVisibility(View.GONE);
                    purchaseButton.setText("Start 7-Day Trial");
                    trialNoteText.setText("7 days free, then ");
                }
                else
                {
                    purchaseButton.setText("Start 3-Day Trial");
                }
            }
            else
            {
                trialNoteContainer.setVisibility(View.GONE);
                trialNoteText.setVisibility(View.GONE);
                purchaseButton.setText("Subscribe");
            }
        }

        // On the first visit, the chip is shown only while the trial is off.
        if(firstChipShown)
        {
            if(trialSwitch.isChecked())
                firstChipView.setVisibility(View.GONE);
            else
                firstChipView.setVisibility(View.VISIBLE);
        }
        // The trial row's selected state always mirrors the switch, whatever the plan.
        trialOption.setSelected(trialSwitch.isChecked());
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish gives every exit path the slide-down transition, matching the slide-up
        // set in onCreate.
        overridePendingTransition(AttrIds.hold, AttrIds.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        entryPoint = getIntent().getStringExtra("extra_entry_point");
        if (entryPoint == null) entryPoint = "notset";
        HashMap<String,String> evtmap=new HashMap<>();
        evtmap.put("entry_point", entryPoint);
        AnalyticsTracker.getInstance().trackEvent("paywall_shown",evtmap);

        overridePendingTransition(AttrIds.slide_in_bottom, AttrIds.hold);
        setContentView(ResourceIds2.activity_subscription);
        final View root = findViewById(ResourceIds.root_layout);
        // Applies the system-bar insets as padding so the content clears the status and navigation
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        handler = new Handler(Looper.getMainLooper());
        setupViews();

        // The dialog is dismissed and both prices are filled whatever the callback reports, always
        // using the "monthlyaccess" and "weeklyaccess" keys.
        Dialogs.showProgress(context,getString(StringResources.loading));
        PurchaseManager.getInstance().fetchProducts(new PurchaseManager.ResultCallback() {
            @Override
            public void onResult(Object result, String message, Exception error) {
                Dialogs.dismissProgress();
                monthlyPriceView.setText(PurchaseManager.getInstance().getLocalizedPrice("monthlyaccess"));
                weeklyPriceView.setText(PurchaseManager.getInstance().getLocalizedPrice("weeklyaccess"));
            }
        });
    }
}
