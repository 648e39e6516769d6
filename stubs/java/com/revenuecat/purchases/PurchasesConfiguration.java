// Stand-in for RevenueCat's configuration.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    public static class Builder {
        /**
         * Unlike RevenueCat's, keeps neither argument.
         */
        public Builder(Context context, String apiKey) {}

        public PurchasesConfiguration build() { return new PurchasesConfiguration(); }
    }
}
