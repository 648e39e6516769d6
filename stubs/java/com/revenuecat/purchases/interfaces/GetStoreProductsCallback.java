// Stand-in for RevenueCat's products callback.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreProduct;
import java.util.List;

public interface GetStoreProductsCallback {
    void onReceived(List<StoreProduct> products);

    void onError(PurchasesError error);
}
