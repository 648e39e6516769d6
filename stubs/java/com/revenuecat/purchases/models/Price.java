// Stand-in for RevenueCat's price.
package com.revenuecat.purchases.models;

public interface Price {
    String getFormatted();
}
