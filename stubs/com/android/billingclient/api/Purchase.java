// Stand-in for Play Billing's Purchase: a purchase read from its JSON, with its signature (the members
// it shares with a history record come from PurchaseHistoryRecord).
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.List;

public class Purchase extends PurchaseHistoryRecord {

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }
}
