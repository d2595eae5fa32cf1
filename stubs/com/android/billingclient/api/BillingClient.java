// Stand-in for Play Billing's BillingClient (4.x API shape): a store that connects at once and, as
// shipped, holds no products and no purchases, so a catalog query answers OK with none, a purchase
// flow answers USER_CANCELED, queries answer empty and a consume answers ITEM_NOT_OWNED. Its store
// (package-private state) is filled only by code among the tests; when it pays, the purchase flow
// answers OK with a purchase made from the product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    // the store: products by sku, owned (unconsumed) purchases, the purchase history, and whether a purchase flow pays
    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    static boolean pays = false;
    private static int orders = 0;

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds without a listener and without enablePendingPurchases. Play Billing's build
         * throws an exception in both of those cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This reports OK on the main looper as soon as the looper runs, and it never calls
        // onBillingServiceDisconnected. Play Billing instead binds to the Play Store service, and
        // that can fail or disconnect.
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    private int code() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        int code = code();
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.type)) list.add(details);
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code),
                code == BillingResponseCode.OK ? list : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = code();
        if (code != BillingResponseCode.OK) return new BillingResult(code);
        if (!pays) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(code);
        }
        try {
            Purchase purchase = buy(params.skuDetails);
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new BillingResult(code);
    }

    // a purchase made from the product: its JSON, a signature of that JSON and a token
    private Purchase buy(SkuDetails details) throws Exception {
        long time = System.currentTimeMillis();
        String orderId = "ORDER." + (++orders);
        JSONObject json = new JSONObject();
        json.put("orderId", orderId);
        json.put("packageName", context.getPackageName());
        json.put("productId", details.getSku());
        json.put("purchaseTime", time);
        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.put("purchaseToken", digest(context.getPackageName() + "/" + details.getSku() + "/" + orderId + "/" + time,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        // The signature is a Base64 SHA-256 hash of the JSON, not the RSA signature that Google
        // Play makes. As a result, it does not verify against the app's licensing public key.
        String signature = digest(json.toString(), Base64.NO_WRAP);
        Purchase purchase = new Purchase(json.toString(), signature);
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(json.toString(), signature));
        return purchase;
    }

    private static String digest(String text, int flags) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")), flags);
    }

    private static boolean isType(String sku, String skuType) {
        SkuDetails details = products.get(sku);
        return details != null && details.getType().equals(skuType);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (code() != BillingResponseCode.OK) return new Purchase.PurchasesResult(null);
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (isType(purchase.getSkus().get(0), skuType)) list.add(purchase);
        }
        return new Purchase.PurchasesResult(list);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        int code = code();
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (PurchaseHistoryRecord record : history) {
            if (isType(record.getSkus().get(0), skuType)) list.add(record);
        }
        handler.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(code),
                code == BillingResponseCode.OK ? list : null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = code();
        if (code == BillingResponseCode.OK) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }
}
