// Stand-in for RevenueCat's purchase callback.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreTransaction;

public interface PurchaseCallback {
    void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
