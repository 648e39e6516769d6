/*
 * Wraps RevenueCat for either the Google or the Amazon store, chosen once in init from the API key
 * prefix, and keeps the latest CustomerInfo and loaded StoreProduct list in a singleton. Each
 * CustomerInfo update is reduced to premium, no-ads and no-ads-only flags, which are stored in
 * SharedPreferences, so hasPremium and hasNoAds read stored values rather than live data. A
 * purchase loads products first if none are cached, retries one second later on the main thread,
 * then matches the token against loaded products by exact or suffix rules before launching the
 * store flow. init must run before getInstance or any store call.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.amazon.AmazonConfiguration;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RevenueCat 구매 관리.
 * - amzn 으로 시작하는 RC 키면 Amazon 모드: SKU에서 prefix 제거 후 구매.
 * - Google: "productId:offerId" 그대로.
 */
public final class PurchaseManager {

    // ==== 상수 (Google과 동일 ID) ====
    private static final String NO_ADS_GOOGLE_AMAZON_WEEKLY_ACCESS = "com.dalsabex.pelnedex.weeklyaccess";
    /**
     * Google-form subscription IDs; updateCustomerInfo checks them against active subscriptions in
     * both store modes, and their '.weeklyaccess'-style tails serve as a suffix fallback.
     */
    private static final String NO_ADS_GOOGLE_AMAZON_MONTHLY_ACCESS = "com.dalsabex.pelnedex.monthlyaccess";
    // 주간 체험 구독 SKU
    private static final String NO_ADS_GOOGLE_AMAZON_WEEKLY_TRIAL = "com.dalsabex.pelnedex.weeklytrial";
    // Amazon 상품 ID
    private static final String AMAZON_WEEKLY_ACCESS = "weeklyaccess";
    /**
     * Bare Amazon SKUs; buildProductIds adds them plus the weekly '_introductory' variant in
     * Amazon mode, and updateCustomerInfo compares them with toSku of each active subscription.
     */
    private static final String AMAZON_MONTHLY_ACCESS = "monthlyaccess";

    /**
     * Set once inside init under the class lock; getInstance throws until then.
     */
    private static volatile PurchaseManager instance;


    /**
     * Checked before and after taking the lock in init and set only after configuration and
     * listener registration finish, so any later init call returns at once.
     */
    private static volatile boolean configured = false;

    /** Amazon 모드 여부(init 시 결정) */
    public static volatile boolean amazon = false;

    /**
     * Always the application context, since init passes getApplicationContext().
     */
    private final Context context;
    /**
     * Private preferences file named after the package plus '.purchase', holding the three flags
     * written by updateCustomerInfo.
     */
    private final SharedPreferences prefs;
    /**
     * Main-thread handler used only to delay purchase retries by one second after a product fetch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest CustomerInfo from any RevenueCat callback; null until the first one arrives, which
     * makes hasAccess deny and start a refresh.
     */
    private CustomerInfo customerInfo;
    /**
     * Raw list of StoreProduct items, replaced wholesale by each successful fetchProducts and cast
     * back to StoreProduct wherever it is read.
     */
    private List products = new ArrayList<StoreProduct>();
    /**
     * Epoch seconds of the last updateCustomerInfo; written there and not read in this class.
     */
    private long lastUpdated = 0;
    /**
     * Built lazily from the amazon flag as it stands at the first getProductIds call and never
     * rebuilt, so that call must come after init.
     */
    private List cachedProductIds;

    // ==== Frames ====
    public static final List frameProductIds = Arrays.asList(
        "com.dalsabex.skinseedforminecraftfree.frame1".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame2".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame3".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame4".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame5".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame6".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame7".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame8".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame9".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame10".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame11".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame12".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame13".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame14".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame15".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame16".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame17".replace("skinseedforminecraftfree", "pelnedex"),
        "com.dalsabex.skinseedforminecraftfree.frame18".replace("skinseedforminecraftfree", "pelnedex")
    );

    private PurchaseManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getPackageName() + ".purchase", Context.MODE_PRIVATE);
    }

    // ==== 내부 저장 ====
    private void saveNoAds(boolean value) { prefs.edit().putBoolean("purchase_manager_noads", value).apply(); }
    /**
     * Holds the noads entitlement alone, while the noads key is also turned on by premium.
     */
    private void saveNoAdsOnly(boolean value) { prefs.edit().putBoolean("purchase_manager_noads_only", value).apply(); }
    /**
     * The key spelling must match the one read in hasPremium.
     */
    private void savePremium(boolean value) { prefs.edit().putBoolean("purchase_manager_primeum", value).apply(); }

    // ==== Public API ====
    public interface ResultCallback { void onResult(Object result, String data, Exception exception); }

    public static PurchaseManager getInstance() {
        // Fails instead of creating an instance, because only init has the API key and the store
        // choice.
        if (instance == null) {
            throw new IllegalStateException("PurchaseManager not initialized. Call PurchaseManager.init(appContext, <RC_API_KEY>) first.");
        }
        return instance;
    }

    /** RevenueCat 설정(한 번만). amzn 으로 시작하는 키면 Amazon 모드. */
    public static void init(Context context, String apiKey) {
        // Fast path without the lock; the second check inside the lock stops two racing callers
        // from configuring RevenueCat twice.
        if (configured) return;
        synchronized (PurchaseManager.class) {
            if (configured) return;
            // A null key falls to Google mode. The flag is read by the product list, SKU
            // conversion and logs, so it has to be settled before any of them run.
            amazon = apiKey != null && apiKey.startsWith("amzn");
            if (amazon) {
                Purchases.configure(new AmazonConfiguration.Builder(context.getApplicationContext(), apiKey).build());
            } else {
                Purchases.configure(new PurchasesConfiguration.Builder(context.getApplicationContext(), apiKey).build());
            }
            if (instance == null) {
                instance = new PurchaseManager(context.getApplicationContext());
            }
            try {
                // Every CustomerInfo RevenueCat pushes later flows into updateCustomerInfo and
                // keeps the stored flags current; a registration failure is swallowed so init
                // still completes.
                Purchases.getSharedInstance().setUpdatedCustomerInfoListener(instance::updateCustomerInfo);
            } catch (IllegalStateException ignored) {}
            DebugLog.logWarning(DebugLog.callerTag(), "RC configured instance=" + Purchases.getSharedInstance());
            configured = true;
        }
    }

    // ==== Helper functions ====
    public boolean hasNoAds() { return prefs.getBoolean("purchase_manager_noads", false); }
    /**
     * Read from preferences, so the value survives restarts and reflects the last
     * updateCustomerInfo, not a live query.
     */
    public boolean hasPremium() { return prefs.getBoolean("purchase_manager_primeum", false); }

    public List<String> getProductIds() {
        if (cachedProductIds == null) {
            cachedProductIds = buildProductIds();
        }
        return cachedProductIds;
    }

    /**
     * True only after a fetchProducts success that returned at least one product; purchase2 and
     * purchaseProduct use it to decide whether to fetch first.
     */
    public boolean hasProducts() { return products != null && !products.isEmpty(); }

    // ==== SKU normalize (Amazon) ====
    private static String toSku(String raw) {
        // Keeps the text after the last colon, then after the last dot, each only when that
        // separator is not the final character. Example: 'a.b:c.weeklyaccess' becomes
        // 'c.weeklyaccess', then 'weeklyaccess'; 'x:' stays 'x:'. Null or empty is returned
        // unchanged.
        if (TextUtils.isEmpty(raw)) return raw;
        String s = raw;
        int i = s.lastIndexOf(':');
        if (i >= 0 && i < s.length() - 1) s = s.substring(i + 1);
        int j = s.lastIndexOf('.');
        if (j >= 0 && j < s.length() - 1) s = s.substring(j + 1);
        return s;
    }

    /** productId[:offerId] 형태에서 상품 본문 부분만 추출 */
    private static String productPart(String productId) {
        // Drops everything from the last colon on: 'sub:offer' gives 'sub', 'sub:' gives 'sub', no
        // colon returns the input, and null or empty gives ''.
        if (TextUtils.isEmpty(productId)) return "";
        int c = productId.lastIndexOf(':');
        return (c >= 0) ? productId.substring(0, c) : productId;
    }

    private void retryPurchase(String productId, Activity activity, ResultCallback callback) {
        // Runs once products are loaded, so purchase2 now takes its launchPurchase branch.
        purchase2(productId, activity, callback);
    }

    private void onProductsFetchedForPurchase(String productId, Activity activity, ResultCallback callback,
                                              Object result, String data, Exception exception) {
        // A successful fetch that returned no products falls to the else branch with a null
        // exception, so the caller gets three nulls and no purchase starts.
        if (exception == null && hasProducts()) {
            // The retry waits one second on the main thread and reuses the captured activity and
            // callback.
            mainHandler.postDelayed(() -> retryPurchase(productId, activity, callback), 1000L);
        } else if (callback != null) {
            callback.onResult(null, null, exception);
        }
    }

    private void retryPurchaseSku(String productId, String offerId, Activity activity, ResultCallback callback) {
        // Passes the original productId and offerId, so purchaseProduct rebuilds the token from
        // scratch.
        purchaseProduct(productId, offerId, activity, callback);
    }

    private void onProductsFetchedForSku(String productId, String offerId, Activity activity, ResultCallback callback,
                                         Object result, String data, Exception exception) {
        // Same rules as onProductsFetchedForPurchase, including the all-null callback when the
        // fetch returns nothing.
        if (exception == null && hasProducts()) {
            mainHandler.postDelayed(() -> retryPurchaseSku(productId, offerId, activity, callback), 1000L);
        } else if (callback != null) {
            callback.onResult(null, null, exception);
        }
    }

    // ==== 내부 ====
    private static Purchases findPurchases() {
        try {
            // getSharedInstance throws IllegalStateException before Purchases.configure; that case
            // becomes null here.
            return Purchases.getSharedInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private static Purchases requirePurchases() {
        Purchases purchases = findPurchases();
        // Every store call goes through this, so calling one before init throws with a clear
        // message instead of failing inside the SDK.
        if (purchases == null) {
            throw new IllegalStateException("RevenueCat not configured. Call PurchaseManager.init(context, rcApiKey) first.");
        }
        return purchases;
    }



    private List<String> buildProductIds() {
        ArrayList<String> list = new ArrayList<>();
        // 0) Google 스토어
        if (!amazon) {
            list.add(NO_ADS_GOOGLE_AMAZON_WEEKLY_ACCESS);
            list.add(NO_ADS_GOOGLE_AMAZON_MONTHLY_ACCESS);
            list.add(NO_ADS_GOOGLE_AMAZON_WEEKLY_TRIAL);
            list.addAll(frameProductIds);
        } else {
            // 1) Amazon SKU: 중복 없이 프레임 + 구독 SKU
            Set<String> set = new HashSet<>(list);
            set.addAll(frameProductIds);
            set.add(AMAZON_WEEKLY_ACCESS);
            set.add(AMAZON_WEEKLY_ACCESS + "_introductory");
            set.add(AMAZON_MONTHLY_ACCESS);
            return new ArrayList<>(set);
        }

        return list;
    }

    // ==== CustomerInfo 처리 ====
    public void updateCustomerInfo(CustomerInfo customerInfo) {
        // Null input is ignored and keeps the previous flags and customerInfo.
        if (customerInfo == null) return;

        EntitlementInfo noadsEnt  = customerInfo.getEntitlements().get("noads");
        EntitlementInfo premiumEnt = customerInfo.getEntitlements().get("premium");

        // An entitlement counts only when present and active; a missing key is treated as not
        // owned.
        final boolean isNoAds   = (noadsEnt != null && noadsEnt.isActive());
        final boolean isPremium = (premiumEnt != null && premiumEnt.isActive());

        // ---- Subscription-based fallback (noads/premium 엔타이틀먼트 미설정 시) ----
        final java.util.Set<String> activeSubs = customerInfo.getActiveSubscriptions() != null
                ? customerInfo.getActiveSubscriptions()
                : new java.util.HashSet<>();
        // 진단: 활성 구독/엔타이틀먼트 상태(+스토어)
        try {
            // Wrapped so that any failure while building the log line cannot abort the flag
            // update.
            DebugLog.logDebug(DebugLog.callerTag(),
                "[STATE] store=" + (amazon ? "Amazon" : "Google") +
                " subsRaw=" + (activeSubs!=null?activeSubs.toString():"null") +
                " entitlementsActive=" + (customerInfo.getEntitlements()!=null
                    ? customerInfo.getEntitlements().getActive().keySet() : "null"));
        } catch (Throwable ignored) {}
        // Premium also follows from owning one of the known subscription IDs directly, in Google
        // or Amazon form, even when the premium entitlement is missing.
        boolean premiumByProduct =
                activeSubs.contains(NO_ADS_GOOGLE_AMAZON_WEEKLY_ACCESS) ||
                activeSubs.contains(NO_ADS_GOOGLE_AMAZON_MONTHLY_ACCESS) ||
                activeSubs.contains(NO_ADS_GOOGLE_AMAZON_WEEKLY_TRIAL) ||
                activeSubs.contains(AMAZON_WEEKLY_ACCESS) ||
                activeSubs.contains(AMAZON_MONTHLY_ACCESS) ||
                activeSubs.contains("weeklytrial") ||
                activeSubs.contains(AMAZON_WEEKLY_ACCESS + "_introductory");

        // The looser per-subscription match runs only when no exact ID hit and at least one
        // subscription is active.
        if (!premiumByProduct && !activeSubs.isEmpty()) {
            for (String rawSub : activeSubs) {
                if (TextUtils.isEmpty(rawSub)) continue;
                // Example: 'store.weeklyaccess' becomes 'weeklyaccess', which matches
                // AMAZON_WEEKLY_ACCESS below.
                String sku = toSku(rawSub);
                try {
                    DebugLog.logDebug(DebugLog.callerTag(), "[STATE] subCandidate raw=" + rawSub + " -> sku=" + sku);
                } catch (Throwable ignored) {}
                // toSku leaves 'weeklyaccess_introductory' unchanged, since it has no colon or
                // dot.
                if (TextUtils.equals(sku, AMAZON_WEEKLY_ACCESS)
                        || TextUtils.equals(sku, AMAZON_MONTHLY_ACCESS)
                        || TextUtils.equals(sku, "weeklytrial")
                        || TextUtils.equals(sku, toSku(AMAZON_WEEKLY_ACCESS + "_introductory"))) {
                    premiumByProduct = true;
                    DebugLog.logDebug(DebugLog.callerTag(), "[STATE] premiumByProduct matched by sku: " + sku);
                    break;
                }
                // Fallback: rawSub 그 자체가 .weeklyaccess/.monthlyaccess/.weeklytrial로 끝나면 허용
                if (rawSub.endsWith(stripDotPrefix(NO_ADS_GOOGLE_AMAZON_WEEKLY_ACCESS))
                 || rawSub.endsWith(stripDotPrefix(NO_ADS_GOOGLE_AMAZON_MONTHLY_ACCESS))
         || rawSub.endsWith(stripDotPrefix(NO_ADS_GOOGLE_AMAZON_WEEKLY_TRIAL))) {
                    premiumByProduct = true;
                    DebugLog.logDebug(DebugLog.callerTag(), "[STATE] premiumByProduct matched by suffix: " + rawSub);
                    break;
                }
            }
        }

        // Premium implies no-ads. Example: premium entitlement inactive, active subscription
        // 'weeklytrial', no noads entitlement gives premium=true, noAds=true, noAdsOnly=false.
        boolean is_prime_user = (isPremium || premiumByProduct);
        boolean is_no_ads_user = (is_prime_user || isNoAds);

        // apply() writes to disk asynchronously, but the in-memory preferences hold the new values
        // at once, so hasPremium called right after this returns them.
        savePremium(is_prime_user);
        saveNoAds(is_no_ads_user);
        saveNoAdsOnly(isNoAds);

        // ---- Log active frames for debugging ----
        Map<String, EntitlementInfo> active = customerInfo.getEntitlements().getActive();
        // Frame entitlements are only logged here; hasAccess reads them straight from
        // customerInfo.
        if (active != null) {
            java.util.List<String> activeFrameIds = new java.util.ArrayList<>();
            for (String id : active.keySet()) {
                DebugLog.logDebug(DebugLog.callerTag(), "[FRAME] Active Frames: Check :: " + id);
                if (id != null && id.startsWith("frame")) {
                    activeFrameIds.add(id);
                }
            }
            DebugLog.logDebug(DebugLog.callerTag(),
                 "[FRAME] Active Frames: " + (activeFrameIds.isEmpty() ? "(none)" : TextUtils.join(", ", activeFrameIds)));
        }

        // From here hasAccess answers from this CustomerInfo.
        this.customerInfo = customerInfo;
        this.lastUpdated = System.currentTimeMillis() / 1000;

        // ==== Flag 상태 로그 ====
    // 원시 활성 구독/구매 목록 로그
    try {
        String subs = customerInfo.getActiveSubscriptions() != null ? customerInfo.getActiveSubscriptions().toString() : "null";
        String allPurchased = customerInfo.getAllPurchasedProductIds() != null ? customerInfo.getAllPurchasedProductIds().toString() : "null";
        DebugLog.logDebug(DebugLog.callerTag(), "[STATE] diag activeSubs=" + subs + " allPurchased=" + allPurchased);
    } catch (Throwable ignored) {}
    // noAdsOnly is logged from isNoAds, the same value saveNoAdsOnly stored.
    DebugLog.logDebug(DebugLog.callerTag(),
        String.format("[STATE] premium=%s (ent=%s, product=%s)  noAds=%s (noAdsEnt=%s) noAdsOnly=%s",
            is_prime_user,
            isPremium,
            premiumByProduct,
            is_no_ads_user,
            isNoAds,
            isNoAds));
    }

    // ==== 엑세스 체크 ====
    public boolean hasAccess(String productId) {
        // With no CustomerInfo yet, a refresh starts in the background and this call returns
        // false; a later call can succeed once updateCustomerInfo has stored the result.
        // requirePurchases throws if init has not run.
        if (customerInfo == null) {
            DebugLog.logDebug(DebugLog.callerTag(), "customerInfo=null → fetch & deny this time");
            refreshCustomerInfo(null);
            return false;
        }

        // An active premium entitlement unlocks every product; only the entitlement counts here,
        // not the subscription-ID fallback used in updateCustomerInfo.
        EntitlementInfo premiumInfo = customerInfo.getEntitlements().get("premium");
        if (premiumInfo != null && premiumInfo.isActive()) {
            DebugLog.logDebug(DebugLog.callerTag(), "active all for premium user.");
            return true;
        }

        if (TextUtils.isEmpty(productId)) return false;

        String normalized = productId;
        // The entitlement key is the last dot segment. Example: 'com.x.frame7' gives 'frame7'; an
        // ID without dots is used whole.
        String[] parts = productId.split("\\.");
        if (parts.length > 0) {
            normalized = parts[parts.length - 1].trim();
        }

        if (TextUtils.isEmpty(normalized)) return false;

        // Needs an entitlement whose identifier equals that segment; an unknown key returns null
        // and counts as no access.
        EntitlementInfo adFreeInfo = customerInfo.getEntitlements().get(normalized);
        boolean isActive = adFreeInfo != null && adFreeInfo.isActive();

        DebugLog.logDebug(DebugLog.callerTag(), String.format("[%s] active=%s", normalized, isActive));
        return isActive;
    }

    // 콜백은 선택적(null 허용)
    public void refreshCustomerInfo(ResultCallback callback) {
        // The callback is optional. On success the stored flags and customerInfo are updated
        // before the callback runs, so it already sees the new hasPremium and hasNoAds.
        requirePurchases().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override public void onError(PurchasesError error) {
                // The SDK error becomes a plain Exception carrying only its message; stored state
                // is left unchanged.
                if (callback != null) callback.onResult(null, null, new Exception(error.getMessage()));
            }
            @Override public void onReceived(CustomerInfo customerInfo) {
                PurchaseManager.this.updateCustomerInfo(customerInfo);
                if (callback != null) callback.onResult(customerInfo, null, null);
            }
        });
    }
    public  void restorePurchases2(ResultCallback callback) {
        // Same flow as refreshCustomerInfo, but asks the store to restore earlier purchases first.
        requirePurchases().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override public void onError(PurchasesError error) {
                DebugLog.logDebug(DebugLog.callerTag(),"restore purchase error " + error.getMessage());
                if (callback != null) callback.onResult(null, null, new Exception(error.getMessage()));
            }
            @Override public void onReceived(CustomerInfo customerInfo) {
                DebugLog.logDebug(DebugLog.callerTag(),"customer info: " + customerInfo);
                updateCustomerInfo(customerInfo);
                if (callback != null) callback.onResult(customerInfo, null, null);
            }
        });
    }
        // ==== 상품 조회 ====
        public void fetchProducts(ResultCallback callback) {
        DebugLog.logWarning(DebugLog.callerTag(), "PRODUCTS ] Fetched product start");

        DebugLog.logWarning(DebugLog.callerTag(),
                "PRODUCTS ] Store=" + (amazon ? "Amazon" : "Google") + ", idsCount=" + getProductIds().size());
        // Asks for the cached store-specific ID list; the store returns only the products it
        // knows.
        requirePurchases().getProducts(getProductIds(), new GetStoreProductsCallback() {
            @Override public void onError(PurchasesError error) {
                // 에러 코드/메시지 전부 로깅
                String msg = error.getMessage();
                String underlying = null;
                // Read inside try so a failure leaves it null and the rest of the error is still
                // logged.
                try { underlying = error.getUnderlyingErrorMessage(); } catch (Throwable ignored) {}

                DebugLog.logWarning(DebugLog.callerTag(),
                        "PRODUCTS ] Fetched product error: code=" + error.getCode()
                                + ", message=" + msg
                                + (underlying != null ? (", underlying=" + underlying) : "")
                );
                // On error the previous products list is kept.
                if (callback != null) callback.onResult(null, null, new Exception(error.getMessage()));
            }
            @Override public void onReceived(List<StoreProduct> skus) {
                // Keyed by id, the map drops null products, empty IDs and repeated IDs; a repeat
                // keeps its first position but the last StoreProduct.
                final java.util.Map<String, StoreProduct> dedup = new java.util.LinkedHashMap<>();
                for (Object skuObj : skus) {
                    StoreProduct sku = (StoreProduct) skuObj;
                    if (sku != null && !TextUtils.isEmpty(sku.getId())) {
                        dedup.put(sku.getId(), sku);
                    }
                }

                DebugLog.logWarning(DebugLog.callerTag(),
                        "PRODUCTS ] Fetched product success ");

                // Replaces the list even when the result is empty, after which hasProducts is
                // false.
                products = new ArrayList<StoreProduct>(dedup.values());

                // 반환된 상품별 id/가격 로깅
                for (StoreProduct p : dedup.values()) {
                    String pid = p.getId();
                    String price = "<no price>";
                    // A product without a usable price logs '<no price>' instead of breaking the
                    // loop.
                    try { price = p.getPrice().getFormatted(); } catch (Throwable ignored) {}

                    DebugLog.logWarning(DebugLog.callerTag(),
                            "PRODUCTS ] Fetched product id=" + pid + ", price=" + price);
                }

                // The callback receives the products list itself, not a copy.
                if (callback != null) callback.onResult(products, null, null);
            }
        });
    }
    public String getLocalizedPrice(String productId) {
        // Returns null until products are loaded, or when nothing matches.
        if (products == null || products.isEmpty()) return null;

        for (Object o : products) {
            StoreProduct p = (StoreProduct) o;
            String purchaseId = p.getId();
            if (purchaseId.isEmpty()) continue;

            // First match in list order wins: exact id, then productId ending with the id's tail
            // from its last dot, then with its part after the last colon. Example: loaded
            // 'weekly:p1w' has no dot, so request 'com.x.weekly:p1w' matches on 'weekly:p1w'.
            // productId must be non-null for the suffix checks.
            if (p.getId().equals(productId)) return p.getPrice().getFormatted();
            if (productId.endsWith(stripDotPrefix(purchaseId))) return p.getPrice().getFormatted();
            if (productId.endsWith(stripColonPrefix(purchaseId))) return p.getPrice().getFormatted();
        }
        return null;
    }

    // ==== 구매 ====
    public void purchase2(String productId, Activity activity, final ResultCallback callback) {
        // 무료판 패키지명이 들어간 ID는 pelnedex ID로 변환
        String adjustedProductId = productId;
        // Rewrites one package segment to the other, as frameProductIds does, so both spellings of
        // an ID resolve to the same loaded product.
        if (productId.contains("skinseedforminecraftfree")) {
             adjustedProductId = productId.replace("skinseedforminecraftfree", "pelnedex");
        }
        // Final copy so the anonymous callback can capture it.
        final String requestedId = adjustedProductId;

        // With nothing loaded, fetch first and retry after a delay; the retry goes back through
        // purchase2 with the adjusted ID.
        if (!hasProducts()) {
            fetchProducts(new ResultCallback() {
                @Override public void onResult(Object result, String data, Exception exception) {
                    onProductsFetchedForPurchase(requestedId, activity, callback, result, data, exception);
                }
            });
        } else {
            launchPurchase(requestedId, activity, callback);
        }
    }

    /**
     * productId와 offerId로 구매한다.
     * Amazon이면 SKU로 변환, 그 외에는 "productId:offerId" 토큰 사용.
     */
    public void purchaseProduct(String productId, String offerId, Activity activity, final ResultCallback callback) {
        // AMAZON SKU 정리(amzn 계열만)
        String primaryToken;
        if (amazon) {
            String base = productId;
            if (!TextUtils.isEmpty(base)) {
                // Amazon: base drops any ':offer' tail of productId, and a non-empty offerId takes
                // precedence over it. Example: productId 'com.x.weeklyaccess:p1w' with empty
                // offerId gives base 'com.x.weeklyaccess', then SKU 'weeklyaccess'.
                int colon = base.lastIndexOf(':');
                if (colon >= 0 && colon < base.length()-1) {
                    base = base.substring(0, colon);
                }
            }
            primaryToken = !TextUtils.isEmpty(offerId) ? toSku(offerId) : toSku(base);
            DebugLog.logWarning(DebugLog.callerTag(), "PURCHASE ] Amazon SKU: " + primaryToken);
        } else {
            // Google: both parts are joined with a colon, e.g. 'weekly' and 'p1w' give
            // 'weekly:p1w'.
            primaryToken = productId + ":" + offerId;
        }

        // The token is only used when products are already loaded; otherwise the retry recomputes
        // it.
        if (!hasProducts()) {
            fetchProducts(new ResultCallback() {
                @Override public void onResult(Object result, String data, Exception exception) {
                    onProductsFetchedForSku(productId, offerId, activity, callback, result, data, exception);
                }
            });
        } else {
            launchPurchase(primaryToken, activity, callback);
        }
    }

    /**
     * purchaseProduct()에서 전달된 토큰(Amazon: SKU, 그 외: productId:offerId)으로
     * 로드된 상품을 찾아 구매한다. 못 찾으면 "Unknown product" 에러를 콜백으로 전달.
     */
    public void launchPurchase(String token, Activity activity, final ResultCallback callback) {
        final String raw = token;
        final String core = productPart(raw);

        StoreProduct matched = null;
        // Scans loaded products in order and takes the first that meets any rule, so a loose
        // suffix match on an earlier product wins over an exact match later in the list.
        for (Object o : products) {
            StoreProduct p = (StoreProduct) o;
            if (p == null) continue;
            String pid = p.getId();
            if (TextUtils.isEmpty(pid)) continue;

            // 0) rawToken == product.id 1순위 매칭
            if (TextUtils.equals(pid, raw)) { matched = p; break; }

            // A null token can only match through the equality above.
            if (raw == null) continue;

            // 1) raw가 pid의 접미사로 끝나면 매칭
            if (raw.endsWith(stripDotPrefix(pid)) || raw.endsWith(stripColonPrefix(pid))) { matched = p; break; }

            // A token without a colon has no further rules. Example: raw 'com.x.weekly:p1w'
            // against pid 'weekly' fails rule 1, but rawSuffix 'com.x.weekly' ends with 'weekly'
            // and matches.
            int colon = raw.lastIndexOf(':');
            if (colon < 0) continue;

            // Splits at the last colon; a trailing colon leaves offerId empty, so rule 3 is
            // skipped.
            String rawSuffix = raw.substring(0, colon), offerId = (colon < raw.length() - 1 ? raw.substring(colon + 1) : "");

            if (!TextUtils.isEmpty(rawSuffix) && (TextUtils.equals(pid, rawSuffix) || rawSuffix.endsWith(stripDotPrefix(pid)) || rawSuffix.endsWith(stripColonPrefix(pid))))
            {
                matched = p;
                break;
            }

            // 3) offerId가 pid와 동일하거나 pid suffix로 보이면 매칭
            if (!TextUtils.isEmpty(offerId) && (TextUtils.equals(pid, offerId) || offerId.endsWith(stripDotPrefix(pid)) || offerId.endsWith(stripColonPrefix(pid)))) {
                matched = p;
                break;
            }
        }

        // With no match the caller gets IllegalArgumentException and no store screen opens.
        if (matched == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "PURCHASE ] Unknown product. requested=" + raw + ", store=" + (amazon ? "Amazon" : "Google") + ", loadedCount=" + (products == null ? 0 : products.size()));
            if (callback != null) callback.onResult(null, null, new IllegalArgumentException("Unknown product"));
            return;
        }

        // The store purchase flow runs on the given activity with the matched StoreProduct.
        PurchaseParams params = new PurchaseParams.Builder(activity, matched).build();
        requirePurchases().purchase(params, new PurchaseCallback() {
                    @Override
                    public void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo) {
                        DebugLog.logDebug(DebugLog.callerTag(),"customer info: " + customerInfo);
                        // State is updated before the callback, so the callback can already read
                        // the new flags.
                        PurchaseManager.this.updateCustomerInfo(customerInfo);
                        if (callback != null) callback.onResult(customerInfo, null, null);
                    }
                    @Override public void onError(PurchasesError purchasesError, boolean userCancelled) {
                        // userCancelled is not passed on; a cancel reaches the caller as an
                        // Exception with the store's message, like any other error.
                        if (callback != null) {
                            callback.onResult(null, null, new Exception(purchasesError.getMessage()));
                        }
                    }
                });
    }

    // ==== 접두사 제거 유틸 ====
    private String stripColonPrefix(String inputStr) {
        // 'a:b' gives 'b'; no colon or a trailing colon returns the input as is.
        int idx = inputStr.lastIndexOf(':');
        if (idx == -1) return inputStr;
        return (idx < inputStr.length() - 1) ? inputStr.substring(idx + 1) : inputStr;
    }
    private String stripDotPrefix(String inputStr) {
        // Keeps the last dot: 'com.x.weekly' gives '.weekly', so a suffix check against it needs
        // the dot before the segment; no dot or a trailing dot returns the input.
        int idx = inputStr.lastIndexOf('.');
        if (idx == -1) return inputStr;
        return (idx < inputStr.length() - 1) ? inputStr.substring(idx) : inputStr;
    }
}
