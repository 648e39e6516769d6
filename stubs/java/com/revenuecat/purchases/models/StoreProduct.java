// Stand-in for RevenueCat's store product.
package com.revenuecat.purchases.models;

public interface StoreProduct {
    String getId();

    Price getPrice();
}
