/*
 * Sends custom events to Firebase Analytics through one lazily created shared instance. logEvent
 * and logCustomEvent build a lowercase event name prefixed with custom_ and copy a map's entries
 * into a Bundle as strings, while logSearch sends a fixed custom_search event with up to four
 * optional fields. Any name, key or value of 100 characters or more is cut to its first 99. Each
 * logging method catches every exception and only prints it, so a failure never reaches the
 * caller.
 */
package app.util;

import android.os.Bundle;

import com.dalsabex.pelnedex.Application;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Map;

public class AnalyticsService {

    private static AnalyticsService instance;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Synchronized, so concurrent first calls create only one instance. The constructor is public,
     * so other instances can still be made directly.
     */
    public static synchronized AnalyticsService getInstance() {
        if (instance == null) {
            instance = new AnalyticsService();
        }
        return instance;
    }

    public AnalyticsService() {
        // Obtain the FirebaseAnalytics instance.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(Application.getAppContext());
    }

    private void prepareEvent(String title, Bundle bundle) {
    }

    public void logEvent(String title, Map params) {
        try {
            Bundle bundle = new Bundle();

            if(params != null) {
                Iterator it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // String.valueOf turns a null key or value into the text "null" instead of
                    // failing.
                    String key = String.valueOf(pair.getKey());
                    String value = String.valueOf(pair.getValue());
                    // A 120-character key keeps characters 0 to 98, so it ends up 99 long.
                    if(key.length() >= 100)
                        key = key.substring(0, 99);
                    if(value.length() >= 100)
                        value = value.substring(0, 99);
                    bundle.putString(key, value);
                }
            }

            // Only spaces are replaced, so "Open Skin" becomes "custom_open_skin". A null title
            // throws here and is swallowed by the catch, so nothing is logged.
            String formatted = "custom_" + title.replace(" ", "_").toLowerCase();

            if(formatted.length() >= 100) {
                formatted = formatted.substring(0, 99);
            }

            prepareEvent(formatted, bundle);
            this.firebaseAnalytics.logEvent(formatted, bundle);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void logSearch(String keyword, String filter, String sort, String domain) {
        try {
            Bundle bundle = new Bundle();
            if(keyword != null) {
                String value = (keyword.length() >= 100) ? keyword.substring(0, 99):keyword;
                bundle.putString("keyword", value);
            }
            if(filter != null) {
                // A stringified "null", in any letter case, is dropped just like a real null.
                if (filter.equalsIgnoreCase("null") == false) {
                    String value = (filter.length() >= 100) ? filter.substring(0, 99) : filter;
                    bundle.putString("filter", value);
                }
            }
            if(sort != null) {
                if (sort.equalsIgnoreCase("null") == false) {
                    String value = (sort.length() >= 100) ? sort.substring(0, 99) : sort;
                    bundle.putString("sort", value);
                }
            }
            if(domain != null) {
                if (domain.equalsIgnoreCase("null") == false) {
                    String value = (domain.length() >= 100) ? domain.substring(0, 99) : domain;
                    bundle.putString("domain", value);
                }
            }


            // The event name is fixed, so the search fields travel only as bundle parameters. The
            // keyword is kept even when it reads "null".
            String eventName = "custom_search";
            prepareEvent(eventName, bundle);

            this.firebaseAnalytics.logEvent(eventName, bundle);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the bundle and event name exactly as logEvent does.
     */
    public void logCustomEvent(String name, Map params) {
        try  {
            Bundle bundle = new Bundle();

            if(params != null) {
                Iterator it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key = String.valueOf(pair.getKey());
                    String value = String.valueOf(pair.getValue());
                    if(key.length() >= 100)
                        key = key.substring(0, 99);
                    if(value.length() >= 100)
                        value = value.substring(0, 99);
                    bundle.putString(key, value);
                }
            }

            String formatted = "custom_" + name.replace(" ", "_").toLowerCase();

            if(formatted.length() >= 100) {
                formatted = formatted.substring(0, 99);
            }

            prepareEvent(formatted, bundle);
            this.firebaseAnalytics.logEvent(formatted, bundle);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
