// Stand-in for RevenueCat's purchase parameters.
package com.revenuecat.purchases;

import android.app.Activity;
import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {
    public static class Builder {
        /**
         * Both are dropped, unlike RevenueCat's.
         */
        public Builder(Activity activity, StoreProduct product) {}

        public PurchaseParams build() { return new PurchaseParams(); }
    }
}
