/*
 * Wraps one Play Billing client built for the activity, with this object registered as its
 * purchases listener, and starts connecting from the constructor. Each connection attempt reports
 * its raw response code through the abstract onBillingSetupFinished. One purchase listener is held
 * at a time: initiatePurchaseFlow stores it, and the next onPurchasesUpdated hands it the result
 * and clears it. The catalog, purchase, history and consume calls pass straight through to the
 * client, and destroy ends its connection.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.seldalia.play68appsdk.lib.Util;

import java.util.List;

/**
 * The billing client of the game: connects on creation and reports the setup result through
 * onBillingSetupFinished; catalog, purchase flow, purchases, history and consume.
 */
public abstract class BillingManager implements PurchasesUpdatedListener {
    private final Activity mActivity;
    private final BillingClient mBillingClient;
    /**
     * True from startConnection until the client reports setup finished or a disconnect.
     */
    private boolean mConnecting = false;
    private OnPurchaseListener mPurchaseListener;

    public interface OnPurchaseListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public BillingManager(Activity activity) {
        this.mActivity = activity;
        this.mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startConnection();
    }

    public abstract void onBillingSetupFinished(int responseCode);

    public boolean isReady() {
        return mBillingClient.isReady();
    }

    // no connection attempt is running
    public boolean isInit() {
        return !mConnecting;
    }

    /**
     * Can be called again after a disconnect to reconnect; each attempt ends in one of the two
     * listener callbacks below.
     */
    public void startConnection() {
        mConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mConnecting = false;
                Util.log("billing setup finished: " + billingResult.getResponseCode());
                // The outer abstract method shares its name with the listener's method, so it must
                // be reached through BillingManager.this.
                BillingManager.this.onBillingSetupFinished(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect starts no retry; isInit turns true and the owner decides whether to
                // call startConnection again.
                mConnecting = false;
                Util.log("billing service disconnected");
            }
        });
    }

    public void getSkuDetailsAsync(List<String> skuList, String skuType, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, OnPurchaseListener listener) {
        // Stored before launch because the result arrives later through onPurchasesUpdated. A new
        // flow replaces any listener still waiting.
        mPurchaseListener = listener;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        int responseCode = mBillingClient.launchBillingFlow(mActivity, params).getResponseCode();
        // When the flow cannot launch, the listener is dropped so a later update cannot reach it,
        // then answered at once with the code and null purchases.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            mPurchaseListener = null;
            listener.onPurchasesUpdated(responseCode, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Util.log("purchases updated: " + billingResult.getResponseCode());
        // The listener is taken and cleared before it is called, so each flow's listener is
        // answered once. Updates that arrive with no flow pending are only logged.
        OnPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) {
            listener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
        }
    }

    public List<Purchase> queryPurchases(String skuType) {
        return mBillingClient.queryPurchases(skuType).getPurchasesList();
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Consuming the purchase with this token lets a consumable item be bought again.
     */
    public void handlePurchase(String purchaseToken, ConsumeResponseListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, listener);
    }

    public void destroy() {
        mBillingClient.endConnection();
    }
}
