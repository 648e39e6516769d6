/*
 * Sends Firebase Analytics events. A lazily created singleton holds a FirebaseAnalytics instance
 * built from the application context, and each of its event methods turns its arguments into a
 * Bundle of string parameters and logs one event. Each string put in the bundle, and each derived
 * event name, is cut to 99 characters when it reaches 100. Any exception is printed and not
 * rethrown, so a failure never reaches the caller.
 */
package com.dalsabex.pelnedex.utils;

import android.os.Bundle;

import com.dalsabex.pelnedex.Application;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Map;

public class AnalyzeManager {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created on the first instance() call; synchronized so that concurrent first calls share one
     * object. The constructor is public, so more instances can still be made directly.
     */
    private static AnalyzeManager fSingleton;

    public static synchronized  AnalyzeManager instance() {
        if (fSingleton == null) {
            fSingleton = new AnalyzeManager();
        }
        return fSingleton;
    }

    public AnalyzeManager() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.getAppContext());
    }


    public void searchEvent(String keyword, String filter, String sort, String domain) {
        try{
            Bundle bundle = new Bundle();
            if (keyword != null)
                bundle.putString("keyword", keyword.length() >= 100 ? keyword.substring(0, 99) : keyword);

            // The literal text "null", in any case, is treated as missing and left out; keyword
            // has no such check.
            if (filter != null && !filter.equalsIgnoreCase("null"))
                bundle.putString("filter", filter.length() >= 100 ? filter.substring(0, 99) : filter);

            if (sort != null && !sort.equalsIgnoreCase("null"))
                bundle.putString("sort", sort.length() >= 100 ? sort.substring(0, 99) : sort);

            if (domain != null && !domain.equalsIgnoreCase("null"))
                bundle.putString("domain", domain.length() >= 100 ? domain.substring(0, 99) : domain);

            mFirebaseAnalytics.logEvent("custom_search", bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void viewEvent(String pageName, Map<String, String> extraInfo) {
        try{
            Bundle bundle = new Bundle();
            if (extraInfo != null) {
                Iterator it = extraInfo.entrySet().iterator();
                while (it.hasNext()) {
                    // String.valueOf turns a null key or value into the text "null", so such
                    // entries are still logged.
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = String.valueOf(entry.getKey());
                    String val = String.valueOf(entry.getValue());
                    key = key.length() >= 100 ? key.substring(0, 99) : key;
                    val = val.length() >= 100 ? val.substring(0, 99) : val;
                    bundle.putString(key, val);
                }
            }
            // The event name is derived from pageName; "Product Detail" becomes
            // "custom_product_detail". A null pageName throws inside the try, so nothing is
            // logged.
            String event = "custom_" + pageName.replace(" ", "_").toLowerCase();
            event = event.length() >= 100 ? event.substring(0, 99) : event;
            mFirebaseAnalytics.logEvent(event, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same bundle and event name as viewEvent, so a page name logged through either
     * method produces the same event.
     */
    public void actionEvent(String pageName, Map<String, String> extraInfo) {
        try{
            Bundle bundle = new Bundle();
            if (extraInfo != null) {
                Iterator it = extraInfo.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = String.valueOf(entry.getKey());
                    String val = String.valueOf(entry.getValue());
                    key = key.length() >= 100 ? key.substring(0, 99) : key;
                    val = val.length() >= 100 ? val.substring(0, 99) : val;
                    bundle.putString(key, val);
                }
            }
            String event = "custom_" + pageName.replace(" ", "_").toLowerCase();
            event = event.length() >= 100 ? event.substring(0, 99) : event;
            mFirebaseAnalytics.logEvent(event, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



}
