package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Test code's hold on the billing stand-in's store (package-private): products, and whether the
 * purchase flow pays. Nothing outside the tests fills it.
 */
public class BillingTestStore {
    public static void clear() {
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.history.clear();
        BillingClient.pays = false;
    }

    public static void product(String type, String sku, String title, String price, long micros, String currency) throws Exception {
        JSONObject json = new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", title + " pack").put("iconUrl", "https://img.example/" + sku + ".png")
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", currency);
        BillingClient.products.put(sku, new SkuDetails(json.toString()));
    }

    public static void pays(boolean pays) {
        BillingClient.pays = pays;
    }
}
