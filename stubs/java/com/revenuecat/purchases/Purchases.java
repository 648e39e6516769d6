// Stand-in for RevenueCat: no store is reachable, so nothing is sold and the customer is always unpaid.
package com.revenuecat.purchases;

import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import java.util.Collections;
import java.util.List;

public class Purchases {
    private static Purchases shared;

    /**
     * The configuration is ignored; RevenueCat uses its context and API key.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        shared = new Purchases();
        return shared;
    }

    public static Purchases getSharedInstance() {
        if (shared == null) throw new IllegalStateException("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance.");
        return shared;
    }

    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        listener.onReceived(new CustomerInfo(Collections.emptyMap()));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(Collections.emptyMap()));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        // Succeeds with no entitlements; RevenueCat asks the store first.
        callback.onReceived(new CustomerInfo(Collections.emptyMap()));
    }

    public void getProducts(List<String> productIds, GetStoreProductsCallback callback) {
        callback.onError(PurchasesError.storeProblem());
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        callback.onError(PurchasesError.storeProblem(), false);
    }
}
