// Stand-in for RevenueCat's customer info: the entitlements it is made with (none, unless a test makes one).
package com.revenuecat.purchases;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomerInfo {
    private final EntitlementInfos entitlements;

    public CustomerInfo(Map<String, EntitlementInfo> entitlements) {
        this.entitlements = new EntitlementInfos(entitlements);
    }

    public EntitlementInfos getEntitlements() { return entitlements; }

    /** No product is sold here, so none was bought. */
    public Set<String> getAllPurchasedProductIds() { return new HashSet<>(); }

    /** No product is sold here, so no subscription is active. */
    public Set<String> getActiveSubscriptions() { return new HashSet<>(); }
}
