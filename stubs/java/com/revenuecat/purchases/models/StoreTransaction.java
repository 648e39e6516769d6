// Stand-in for RevenueCat's store transaction (never handed out here).
package com.revenuecat.purchases.models;

public class StoreTransaction {
}
