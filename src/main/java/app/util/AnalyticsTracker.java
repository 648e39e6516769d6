/*
 * Thin facade that forwards general events, searches and parameterless events to the shared
 * AnalyticsService.
 */
package app.util;

import java.util.Map;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackEvent(String eventName, Map params) {
        AnalyticsService.getInstance().logEvent(eventName, params);
    }

    public void trackSearch(String keyword) {
        // Only the keyword is sent. The other three fields are null, so they are left out of the
        // bundle.
        AnalyticsService.getInstance().logSearch(keyword, null, null, null);
    }

    public void trackSimpleEvent(String eventName) {
        AnalyticsService.getInstance().logCustomEvent(eventName, null);
    }

}
