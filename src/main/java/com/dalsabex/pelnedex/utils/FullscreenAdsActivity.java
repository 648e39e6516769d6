/*
 * Shows a single native ad from the shared AdManager on a full-screen page with a close button,
 * then hides the action bar and system bars on a timer. All timing runs through one main-thread
 * handler and three runnables. hideControlsTask hides the action bar and then, 300 ms later, runs
 * hideSystemBarsTask. restartHideTimer always clears a pending hide before posting a new one.
 * onPostCreate and onResume start the timer, so the bars hide shortly after the page appears and
 * again each time it returns to the foreground.
 */
package com.dalsabex.pelnedex.utils;

import app.util.AdManager;
import app.util.DebugLog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class FullscreenAdsActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so every posted task runs on the UI thread and may touch views and
     * the action bar.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate; applySystemBarsHidden passes it to the insets controller, so hide tasks
     * must not run before onCreate, and the first one is only posted from onPostCreate.
     */
    private View contentView;

    private boolean controlsVisible;

    private final Runnable hideSystemBarsTask = new Runnable() {
        @Override
        public void run() {
            applySystemBarsHidden();
        }
    };

    private final Runnable showActionBarTask = new Runnable() {
        @Override
        public void run() {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.show();
            }
        }
    };

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View ignored, MotionEvent event) {
            // Each touch moves the hide 3 seconds past the latest touch, and returning false
            // leaves the touch for the view to handle as usual.
            restartHideTimer(3000);
            return false;
        }
    };

    private void restartHideTimer(int delayMillis) {
        // Removing first keeps at most one pending hide, so repeated calls reset the delay instead
        // of stacking hides.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, delayMillis);
    }

    private void hideControls() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        controlsVisible = false;

        // Cancels any pending action bar show so it cannot bring the bar back after this hide,
        // then waits 300 ms before hiding the system bars.
        handler.removeCallbacks(showActionBarTask);
        handler.postDelayed(hideSystemBarsTask, 300);
    }

    private void applySystemBarsHidden() {

        WindowInsetsControllerCompat controller = WindowCompat
                .getInsetsController(getWindow(), contentView);

        controller.hide(WindowInsetsCompat.Type.systemBars());
        // A swipe from the edge shows the bars only for a while before they hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void populateNativeAd() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup adLayout = (ViewGroup) this.findViewById(ResourceIds.nativeAdContainer);

        NativeAd nativeAd = AdManager.getInstance().pollNativeAd();
        // Inflated with attachToRoot false, so the view is not yet in the layout until addView
        // below.
        NativeAdView viewToChange = (NativeAdView) inflater.inflate(ResourceIds2.nativeAdViewLayout, adLayout, false);

        DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)"  + nativeAd + " :: " + viewToChange);

        // The ad is bound and shown only when inflation produced a view; otherwise the container
        // stays empty.
        if (viewToChange != null) {
            AdManager.getInstance().populateNativeAdView(nativeAd, viewToChange);
            adLayout.addView(viewToChange);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(ResourceIds2.fullscreenAdsActivityLayout);
        // Lets the layout draw behind the system bars, so hiding them leaves no empty strips.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        controlsVisible = false;

        contentView = findViewById(ResourceIds.fullscreenContent);

        findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        populateNativeAd();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A short 100 ms delay gives the first hide a moment after creation finishes.
        restartHideTimer(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A zero delay hides the bars as soon as the handler runs, for example when returning from
        // another app.
        restartHideTimer(0);
    }
}
