// Stand-in for RevenueCat's entitlement set.
package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    public EntitlementInfos(Map<String, EntitlementInfo> all) { this.all = all; }

    public EntitlementInfo get(String id) { return all.get(id); }

    public Map<String, EntitlementInfo> getActive() {
        Map<String, EntitlementInfo> active = new HashMap<>();
        for (Map.Entry<String, EntitlementInfo> e : all.entrySet()) {
            if (e.getValue().isActive()) active.put(e.getKey(), e.getValue());
        }
        return active;
    }
}
