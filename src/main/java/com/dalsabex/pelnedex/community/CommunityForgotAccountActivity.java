/*
 * Account-recovery screen with two collapsible panels. One panel takes an email and asks the
 * UserSession singleton to send a password reset. The other takes a username and code, calls
 * claimUsername, and on success hands the account's email back to the caller. onCreate sets the
 * layout, creates the main-thread handler and context, then calls initViews to wire the listeners.
 * Each request runs on a new Thread behind a progress dialog that the callback dismisses on both
 * outcomes. Opening or closing either panel also collapses the other one if it is showing.
 */
package com.dalsabex.pelnedex.community;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityForgotAccountActivity extends AppCompatActivity
{
    /**
     * Used only to move the claimUsername success handling onto the main looper, where the dialog
     * is shown and the activity finished.
     */
    private Handler mainHandler;

    private View smallPanel;
    private View largePanel;

    private View smallToggle;
    private View largeToggle;
    private EditText usernameInput;
    private EditText codeInput;
    private EditText emailInput;
    private Button emailButton;
    private Button resetButton;

    /**
     * Set to the activity itself in onCreate; the anonymous listeners use it for toasts, progress
     * and dialogs.
     */
    private Context context;

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout;
     * mainHandler and context are already set by then.
     */
    private void initViews(){

        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        smallToggle = findViewById(ViewIds.smallToggle);
        largeToggle = findViewById(ViewIds.largeToggle);

        smallPanel = findViewById(ViewIds.smallPanel);
        largePanel = findViewById(ViewIds.largePanel);

        emailButton = (Button)findViewById(ViewIds.emailButton);
        resetButton = (Button)findViewById(ViewIds.resetButton);

        emailInput = (EditText)findViewById(ViewIds.emailInput);
        usernameInput = (EditText)findViewById(ViewIds.usernameInput);
        codeInput = (EditText)findViewById(ViewIds.codeInput);


        smallToggle.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v){toggleSmallPanel();}
            });


        largeToggle.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v){

                    toggleLargePanel();
                }
            });

        emailButton.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v){
                final String email = CommunityForgotAccountActivity.this.emailInput.getText().toString();

                // An empty field shows a toast and returns before any progress dialog or request
                // is started.
                if(email.length() == 0){
                    Toast.makeText(context, getString(StringResources.emptyEmail), Toast.LENGTH_SHORT).show();
                    return;
                }
               else if(email.contains("@") && email.contains("."))
                {
                    // Reached when the text contains both '@' and '.' anywhere and in any order,
                    // so "a.b@c" passes while "abc@d" falls to the invalid-email toast.
                    AppUtils.showProgress(context, context.getString(StringResources.progressMessage));

                    // The request is issued from a fresh thread, so the click handler returns at
                    // once.
                    new Thread(){
                        public void run() {

                         UserSession.getInstance().requestPasswordReset(email, new UserSession.ApiCallback()
                         {
                            @Override
                            public void onResult(boolean success, JSONObject data)
                            {
                                AppUtils.dismissProgress(context);

                                // On failure the response object goes to showError and the success
                                // message is skipped.
                                if(!success){
                                    AppUtils.showError(context, data);
                                    return;
                                }

                                // The passwordResetSent format string receives the entered email
                                // as its only argument.
                                String msg =  String.format(CommunityForgotAccountActivity.this.getString( StringResources.passwordResetSent), email);

                                AppUtils.showMessage(context, msg);

                            }
                         });

                        }
                      }.start();


                }
                else{
                    Toast.makeText(context, getString(StringResources.invalidEmail), Toast.LENGTH_SHORT).show();
                }
            }});



        resetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                final String username = CommunityForgotAccountActivity.this.usernameInput.getText().toString();
                // Username is checked before code, so with both fields empty only the
                // emptyUsername toast appears.
                if(username.length() == 0)
                {
                    Toast.makeText(context, getString(StringResources.emptyUsername), Toast.LENGTH_SHORT).show();
                    return;
                }

                final String code = CommunityForgotAccountActivity.this.codeInput.getText().toString();
                if(code.length() == 0)
                {
                    Toast.makeText(context, getString(StringResources.emptyCode), Toast.LENGTH_SHORT).show();
                    return;
                }

                    AppUtils.showProgress(context, context.getString(StringResources.progressMessage));

                new Thread(){
                   public void run() {
                       UserSession.getInstance().claimUsername(username, code, new UserSession.ApiCallback()
                             {
                                 @Override
                                 public void onResult(boolean success, final JSONObject data)
                                 {

                                     AppUtils.dismissProgress(context);

                                     if(!success){
                                         AppUtils.showError(context, data);
                                         return;
                                     }

                                     // Only the success path is posted; the progress dialog has
                                     // already been dismissed above for both outcomes.
                                     mainHandler.post(new Runnable(){

                                           public void run()
                                           {

                                               String email = null;
                                               try
                                               {
                                                   if(data.has("data"))
                                                   {
                                                       JSONObject dataobj = data.getJSONObject("data");
                                                       if(dataobj.has("email"))
                                                       {
                                                           email = dataobj.getString("email");
                                                       }
                                                   }
                                               }
                                               catch (JSONException e)
                                               {
                                                   e.printStackTrace();

                                               }

                                               if(email != null)
                                               {
                                                  // A final copy is needed because email is assigned
                                                  // twice above, and Java lets the inner listener
                                                  // capture only effectively final locals.
                                                  final String emailCopy = email;

                                                  // The accountEmailFound format string receives the
                                                  // username first, then the email.
                                                  String msg = String.format(CommunityForgotAccountActivity.this.getString(StringResources.accountEmailFound), username, email);
                                                  AppUtils.showMessageWithCallback(context, msg, new AppUtils.OnCompleteListener()
                                                  {
                                                    @Override
                                                    public void onComplete()
                                                    {
                                                        // The launching intent is returned with an EMAIL
                                                        // extra and RESULT_OK, but only after the user
                                                        // dismisses the message dialog.
                                                        Intent intent = CommunityForgotAccountActivity.this.getIntent();
                                                        intent.putExtra("EMAIL", emailCopy);
                                                        CommunityForgotAccountActivity.this.setResult(RESULT_OK, intent);
                                                        CommunityForgotAccountActivity.this.finish();
                                                    }
                                                  });

                                               }
                                           }

                                     });




                                 }
                             });

                   }}.start();

            }
        });




    }



    // Animates a view's height: with endHeight 0 it shrinks from startHeight to 0,
    // otherwise it grows from startHeight by endHeight.
    public class HeightAnimation extends Animation {
  /**
   * Serves both as the mode flag (0 means collapse) and as the number of pixels to grow by.
   */
  final int endHeight;
  View target;
   int startHeight;

  public HeightAnimation(View v, int endHeight, int startHeight) {
    target = v;
    this.endHeight = endHeight;
    this.startHeight = startHeight;
  }
  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    int newHeight = 0;
    // Collapse example with startHeight 360: at interpolatedTime 0.5 the height is 360 + (0 - 360)
    // * 0.5 = 180. Growth with endHeight 360 from 0 also gives 180 at 0.5.
    if (this.endHeight == 0) newHeight = (int) (startHeight +(endHeight - startHeight) * interpolatedTime) ;
    else newHeight = (int) (startHeight + this.endHeight * interpolatedTime);
    // Writing the layout height directly, then calling requestLayout, makes the parent remeasure
    // on each frame. The last value written stays in place after the animation ends.
    target.getLayoutParams().height = newHeight;
    target.requestLayout();
  }

  @Override
  public void initialize(final int width, final int height, final int parentWidth,final int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);

  }
  @Override
  public boolean willChangeBounds() {
    // Tells the animation framework that this animation changes the view's bounds, not just how it
    // is drawn.
    return true;
  }
    }

    /**
     * The choice depends only on whether the measured height is above 0. A panel caught
     * mid-animation therefore collapses from the full 180dp, and a closed one grows from 0 to
     * 180dp, both over 200 ms.
     */
    private void toggleLargePanel()
    {
         if(largePanel.getHeight() > 0)
    {
        Animation collapse = new HeightAnimation(largePanel,  0, BitmapUtils.dpToPx(180));
        collapse.setDuration(200);
        largePanel.startAnimation(collapse);
    }
    else{

        Animation collapse = new HeightAnimation(largePanel,  BitmapUtils.dpToPx(180), 0);
        collapse.setDuration(200);
        largePanel.startAnimation(collapse);
    }

    // Keeps the two panels from being open together by collapsing the small panel from 120dp if it
    // shows any height.
    if(smallPanel.getHeight() > 0)
    {
        Animation collapse = new HeightAnimation(smallPanel,  0, BitmapUtils.dpToPx(120));
        collapse.setDuration(200);
        smallPanel.startAnimation(collapse);
    }
    }


    /**
     * Mirror of toggleLargePanel with 120dp. It toggles the small panel, then collapses the large
     * panel from 180dp if that one is showing.
     */
    private void toggleSmallPanel()
    {
        if(smallPanel.getHeight() > 0)
    {
        Animation collapse = new HeightAnimation(smallPanel,  0, BitmapUtils.dpToPx(120));
        collapse.setDuration(200);
        smallPanel.startAnimation(collapse);
    }
    else{

        Animation collapse = new HeightAnimation(smallPanel,  BitmapUtils.dpToPx(120), 0);
        collapse.setDuration(200);
        smallPanel.startAnimation(collapse);
    }

    if(largePanel.getHeight() > 0)
    {
        Animation collapse = new HeightAnimation(largePanel,  0,BitmapUtils.dpToPx(180));
        collapse.setDuration(200);
        largePanel.startAnimation(collapse);
    }
    }

       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(ResourceIds2.activityCommunityForgotAccount);

           // The event name is logged on every creation, including recreation after rotation on
           // tablets.
           AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_FORGOT_ACCOUNT");


           // Phones are locked to portrait; tablets keep their default orientation handling.
           if(!Application.isTablet(this))
           {
             setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           }

           // The handler must exist before initViews runs, since the reset listener posts to it.
           this.mainHandler = new Handler(getMainLooper());
           context = this;

           initViews();

       }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
      int i = menuitem.getItemId();

      // The toolbar's up arrow is routed through the back dispatcher. No result is set on this
      // path, so the caller gets the default RESULT_CANCELED.
      if(i == android.R.id.home)
        {
          getOnBackPressedDispatcher().onBackPressed();
          return true;
        }
         return super.onOptionsItemSelected(menuitem);

    }

}
