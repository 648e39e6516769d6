// Stand-in for RevenueCat's entitlement.
package com.revenuecat.purchases;

/**
 * Holds only the active flag, unlike RevenueCat's entitlement, which also carries its identifier
 * and its renewal and purchase details.
 */
public class EntitlementInfo {
    private final boolean active;

    public EntitlementInfo(boolean active) { this.active = active; }

    public boolean isActive() { return active; }
}
