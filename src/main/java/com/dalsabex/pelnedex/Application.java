/*
 * Sets up process-wide services at launch and tracks which activity is in front. onCreate stores
 * the application context first, since the image-pipeline setup and later helpers read it through
 * getAppContext, then takes one of two paths depending on Google Play services: topic subscription
 * plus a remote-config listener, or the stored ad order. Activity callbacks keep currentActivity
 * and the resume and pause counters, while process ON_START and ON_STOP, delivered through
 * Application_LifecycleAdapter, time how long the app stayed in the background and may show an
 * app-open ad. Static helpers derive layout values from screen metrics and resources.
 */
package com.dalsabex.pelnedex;

import app.frames.FrameManager;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.FirebaseRemoteConfigSource;
import app.util.InstanceHolder;
import app.util.PlayIntegrityChecker;
import app.util.PurchaseManager;
import app.util.RemoteConfigSource;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;

import java.io.File;

public class Application extends MultiDexApplication implements LifecycleObserver, android.app.Application.ActivityLifecycleCallbacks {

	/**
	 * Null until onCreate runs; getAppContext returns this field, so any earlier caller gets null.
	 */
	private static Context appContext;
	/**
	 * Zero means not yet computed; getColumnCount fills it once and reuses it for the rest of the
	 * process.
	 */
	private static int columnCount = 0;
	// Application state count
	private static int resumedCount = 0;
	/**
	 * Compared with resumedCount by isResumedAfterStart; all four counters are static and only
	 * increase.
	 */
	private static int pausedCount = 0;
	private static int startedCount = 0;
	private static int stoppedCount = 0;
	/**
	 * -1 means the app has not yet gone to the background; onAppForegrounded skips the refresh
	 * check while this is not positive.
	 */
	private long backgroundedAtMillis = -1L;
	
	/**
	 * Set by the started and resumed callbacks and cleared only when that same activity is
	 * destroyed, so it may be null.
	 */
	private static Activity currentActivity;

	public Application() {

		// Registered in the constructor, so the callbacks are in place before onCreate and before
		// any activity starts.
		registerActivityLifecycleCallbacks(this);
        // Process-level ON_START and ON_STOP reach onStart, onAppForegrounded and
        // onAppBackgrounded through this observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		Log.d("MyApp", "App in init");
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super so the base context exists; classes in secondary dex files can only
		// load after this call.
		MultiDex.install(this);
	}

	private void loadAdsSequence() {
		SharedPreferences shared =  getSharedPreferences("PREF_PELNEDEX", MODE_PRIVATE);
		String ADS = shared.getString("PREF_ADS_SEQUENCE", null);
		String AMAZON_FIRST = null;
		// With nothing stored the flag keeps its earlier value; otherwise only the text before the
		// first comma, or the whole text when there is no comma, decides it.
		if (ADS != null) {
			int comma = ADS.indexOf(",");
			// Example: a stored "amazon,other" keeps "amazon" and sets the flag true;
			// "other,amazon" keeps "other" and sets it false.
			AMAZON_FIRST = comma >= 0 ? ADS.substring(0, comma) : ADS;
			// contentEquals is an exact, case-sensitive match, so "Amazon" also gives false.
			AppConfig.amazonFirst = AMAZON_FIRST.contentEquals("amazon");
		}

		DebugLog.logWarning(DebugLog.callerTag(), "ADS CHECK SEQUENCE = " + ADS + " :: " + AMAZON_FIRST + " :: Amazon First " + AppConfig.amazonFirst);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because getAppContext() below reads this field.
		appContext = getApplicationContext();
        
        // Installed before the Play services check, which reads it back through
        // InstanceHolder.getInstance().
        InstanceHolder.setInstance(new FirebaseRemoteConfigSource());

		File cacheInternal = getCacheDir();
		DebugLog.logWarning(DebugLog.callerTag(), "Cache Dir " + cacheInternal.getAbsolutePath());
		// The main disk cache lives under the app's internal cache directory.
		final DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(getAppContext())
                .setBaseDirectoryPath(cacheInternal)
				.build();

		// Set on the shared default request config before the pipeline config is built.
		ImagePipelineConfig.getDefaultImageRequestConfig().setProgressiveRenderingEnabled(true);
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getAppContext())
				.setMainDiskCacheConfig(diskCacheConfig)
				.setDownsampleEnabled(true)
				.setResizeAndRotateEnabledForNetwork(true)
				.build();

		// Fresco must be initialized before any Fresco view or image request is used.
		Fresco.initialize(getAppContext(), config);

		// Only SUCCESS takes the messaging path; every other status, including one that asks for
		// an update, falls to the stored ad order.
		int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        if (statusCode == ConnectionResult.SUCCESS) {
            // The topic name is the app's package name.
            FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
            try {
                RemoteConfigSource remote = InstanceHolder.getInstance();
                if (remote != null) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Firebase Remote Config fetch starting...");
                    // The listener only logs the fetch result.
                    remote.addListener(new RemoteConfigSource.BooleanListener() {
                        @Override
                        public void onChanged(boolean value) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Firebase Remote Config fetch finished ok=" + value);
                        }
                    });
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
			// The ad order is read only on this branch; with Play services available,
			// AppConfig.amazonFirst is left as it was.
			loadAdsSequence();
			DebugLog.logWarning(DebugLog.callerTag(), "Google Play Service.... " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext));
        }


		PlayIntegrityChecker.checkIntegrity(appContext);


		PurchaseManager.init(this, "YOUR_REVENUECAT_API_KEY");
        
        FrameManager.getInstance().loadFrames(getAppContext());

		OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");

		// Notification channels exist only from API 26; creating one whose id already exists does
		// not add a duplicate, so repeating this on each launch is harmless.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = NotificationChannelFactory.createChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("News updates");
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) manager.createNotificationChannel(channel);
		}

        UserSession.getInstance().refreshSessionIfNeeded();

	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {

		// The ad is shown only while AppConfig.appStarted is false; currentActivity is whatever
		// the callbacks last recorded and may be null.
		if (!AppConfig.appStarted) {
			AdManager.getInstance().showAppOpenAd(this, Application.currentActivity);
			DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle onStart " + Application.currentActivity);
		}

	}

	
	public static Context getAppContext() {
		return appContext;
	}
	public static Activity getCurrentActivity() {
		return currentActivity;
	}


	/**
	 * Pixels divided by each axis's physical dots per inch give inches, and the diagonal is the
	 * hypotenuse. For 1080 x 2340 px at 440 dpi: 2.45 and 5.32 inches, about 5.86 inches.
	 */
	public static double getScreenDiagonalInches(Activity activity) {
		DisplayMetrics display = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(display);
		int width = display.widthPixels;
		int height = display.heightPixels;
		float dpi_x = display.xdpi;
		float dpi_y = display.ydpi;
		float x = width/dpi_x;
		float y = height/dpi_y;
		return Math.sqrt(x*x + y*y);
	}


	public static boolean isFirstInstall(Context c) {


		try {
			// firstInstallTime equals lastUpdateTime only while the package has not been updated
			// since install, which is what true reports.
			long installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
			long updated = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
			DebugLog.logWarning(DebugLog.callerTag(), "isFirstInstall : " + (installed == updated));

			return (installed == updated);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		// Also the result when the package cannot be looked up.
		return false;
	}



	public static int getColumnCount(Context context) {

		// Computed once per process and then reused, including after rotation or other
		// configuration changes.
		if (columnCount == 0) {

			columnCount = context.getResources().getInteger(IntegerResources.integer_c);
			if (DensityUtil.getScreenSizeInches(context) <= 4.0)
				columnCount = context.getResources().getInteger(IntegerResources.integer_b);

			int widthDp = DensityUtil.getScreenSizeDp()[0];
			int heightDp = DensityUtil.getScreenSizeDp()[1];
			int padding = 32;
			int spacer = 16;
			// Example with widthDp 360 and a resource count of 3: (360 - 32) / 3 = 109 in integer
			// division, minus 16 is 93, below 120, so the count switches to integer_b.
			int width = ((widthDp - padding) / columnCount) - spacer;

			DebugLog.logWarning(DebugLog.callerTag(), "Device W / H DP" + widthDp + ", " + heightDp + " :: " + width);

			if (width < 120) {
				columnCount = context.getResources().getInteger(IntegerResources.integer_b);
			}

		}

		// Landscape reads integer_a on every call and leaves the cached count alone.
		if (isLandscape(context))
			return context.getResources().getInteger(IntegerResources.integer_a);
		else
			return columnCount;
	}

	/**
	 * Each resume is followed by a pause, so more resumes than pauses means an activity is resumed
	 * right now.
	 */
	public static boolean isResumedAfterStart() { return (resumedCount > pausedCount); }

	public static boolean isLandscape(Context context) {
		try {
			// Any NullPointerException while reading the configuration is treated as not
			// landscape.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				return true;
		} catch (NullPointerException exc) {}
		return false;
	}


	/**
	 * True when the package is installed on this device.
	 */
	public static boolean isPackageExisted(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not present, which
			// becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean checkPermission(Context context, String permission) {
		return false;
	}
	
    public static boolean isTablet(Context context) {
    	// smallestScreenWidthDp does not change with rotation, so a device is classed the same in
    	// both orientations; exactly 600 counts as a tablet.
    	int screenSize = context.getResources().getConfiguration().smallestScreenWidthDp;
    	return screenSize >= 600;   	
    }

	public static boolean isTabletLandscape(Context context) { return isTablet(context) && isLandscape(context); }
 
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Created " + activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Destroyed " + activity);
		// Only the tracked activity clears the reference, so destroying an older activity after a
		// newer one resumed keeps the newer one.
		if (activity == currentActivity)
			currentActivity = null;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		pausedCount++;
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Paused " + activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Both resume and start record the activity, so the field holds whichever reached either
		// state last.
		resumedCount++;
		currentActivity = activity;
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Resumed " + activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Save Instance State " + activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		currentActivity = activity;
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Started " + activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stoppedCount++;
		DebugLog.logWarning(DebugLog.callerTag(), "LifeCycle Activity Stopped " + activity);
	}

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // Wall-clock time, read back by onAppForegrounded.
        backgroundedAtMillis = System.currentTimeMillis();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        AnalyticsTracker.getInstance().trackEvent("app_did_become_active", null);
        // Before the first ON_STOP the field is -1, so the duration is 0 and nothing is refreshed.
        // Example: returning after 700000 ms exceeds 600000 and refreshes; returning after 300000
        // ms does not.
        long backgroundDuration = backgroundedAtMillis > 0 ? System.currentTimeMillis() - backgroundedAtMillis : 0L;
        // refresh after more than ten minutes in the background
        if (backgroundedAtMillis > 0 && backgroundDuration > 600_000L) {
            CognitoProvider.getInstance().refresh();
        }
    }
}
