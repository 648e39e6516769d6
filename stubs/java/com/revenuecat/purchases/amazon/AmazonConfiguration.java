// Stand-in for RevenueCat's Amazon store configuration.
package com.revenuecat.purchases.amazon;

import android.content.Context;
import com.revenuecat.purchases.PurchasesConfiguration;

public class AmazonConfiguration extends PurchasesConfiguration {
    public static class Builder extends PurchasesConfiguration.Builder {
        /**
         * Unlike RevenueCat's, selects no Amazon store.
         */
        public Builder(Context context, String apiKey) { super(context, apiKey); }
    }
}
