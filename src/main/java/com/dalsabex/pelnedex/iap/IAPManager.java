package com.dalsabex.pelnedex.iap;

import app.util.PurchaseManager;

/** The remove-ads purchase as the drawer's settings screen shows it: PurchaseManager's monthly access. */
public class IAPManager {
    /** The store's price text, or null while the store has listed no products. */
    public String getPrice() {
        return PurchaseManager.getInstance().getLocalizedPrice("monthlyaccess");
    }
}
