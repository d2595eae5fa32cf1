/*
 * Drives the billing calls of Play68SdkManager against BillingTestStore, a fake store set up
 * through static calls, and checks the code and data each call answers, as recorded by Harness
 * under the call's name. The first test leaves the store empty: the five calls made before onReady
 * each answer -1 at once, and once connected the lists come back empty, purchases answer -3 and
 * consuming an unknown token answers 8. The second registers one product and follows it through
 * the catalog, a cancelled and a paid purchase, the purchase lists and two consumptions.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingTestStore;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Joins the last answer's code and data, for example "0 []" for an empty list or "-3 " when no
     * data came; optInt and optString fall back to 0 and an empty string.
     */
    private static String answer(Harness h, String name) {
        JSONObject json = h.last(name);
        return json.optInt("code") + " " + json.optString("data");
    }

    @Test
    public void unpaidStoreAnswersNoneAndEveryCallBeforeOnReadyAnswersMinusOne() throws Exception {
        // The store is set up through static calls, so each test clears what another may have
        // left.
        BillingTestStore.clear();
        Harness h = new Harness();
        Play68SdkManager m = h.manager;
        m.getCatalogAsync("gold", "c0");
        m.purchaseSubsAsync("vip", "d", "p0");
        m.getPurchasesAsync("q0");
        m.getPurchasesHistorySubsAsync("h0");
        m.consumePurchaseAsync("tok", "k0");
        for (String name : new String[]{"c0", "p0", "q0", "h0", "k0"}) {
            // These answers come without idle(): before onReady a call fails at once rather than
            // waiting for a connection.
            assertEquals(name, -1, h.last(name).getInt("code"));
        }

        m.onReady("r");
        // The first onReady answers only after the main looper runs, while a second one, made once
        // connected, answers without it.
        h.idle();
        assertEquals("0 ", answer(h, "r"));
        m.onReady("r2"); // connected: answers at once
        assertEquals("0 ", answer(h, "r2"));

        m.getCatalogAsync("gold,gems", "c");
        m.purchaseAsync("gold", "d", "p");
        m.getPurchasesAsync("q");
        m.getPurchasesHistoryAsync("h");
        m.consumePurchaseAsync("tok", "k");
        m.getCatalogSubsAsync("vip", "cs");
        m.purchaseSubsAsync("vip", "d", "ps");
        m.getPurchasesSubsAsync("qs");
        m.getPurchasesHistorySubsAsync("hs");
        h.idle();
        // With nothing registered, every list answers an empty array, both purchase kinds answer
        // -3, and consumption echoes the token with code 8.
        assertEquals("0 []", answer(h, "c"));
        assertEquals("-3 ", answer(h, "p"));
        assertEquals("0 []", answer(h, "q"));
        assertEquals("0 []", answer(h, "h"));
        assertEquals("8 tok", answer(h, "k"));
        assertEquals("0 []", answer(h, "cs"));
        assertEquals("-3 ", answer(h, "ps"));
        assertEquals("0 []", answer(h, "qs"));
        assertEquals("0 []", answer(h, "hs"));
    }

    @Test
    public void paidFlowBuysListsAndConsumesTheProduct() throws Exception {
        BillingTestStore.clear();
        // The description and image URI checked below are not among these arguments, so the store
        // fills them in itself.
        BillingTestStore.product("inapp", "gold", "Gold", "$1.99", 1990000, "USD");
        Harness h = new Harness();
        Play68SdkManager m = h.manager;
        m.onReady("r");
        h.idle();
        m.getCatalogAsync("gold,gems", "c");
        h.idle();
        // org.json escapes each slash as \/ in toString, so the replace restores the plain URL
        // before comparing.
        assertEquals("[{\"productID\":\"gold\",\"title\":\"Gold\",\"description\":\"Gold pack\","
                + "\"imageURI\":\"https://img.example/gold.png\",\"price\":\"$1.99\",\"priceCurrencyCode\":\"USD\"}]",
                h.last("c").getJSONArray("data").toString().replace("\\/", "/"));

        m.purchaseAsync("gold", "d", "p0"); // the store does not pay: the user cancelled
        h.idle();
        assertEquals("1 []", answer(h, "p0"));

        BillingTestStore.pays(true);
        // Cleared so the last event below can only be the one this purchase logs.
        FirebaseAnalytics.events.clear();
        m.purchaseAsync("gold", "d", "p");
        h.idle();
        assertEquals(0, h.last("p").getInt("code"));
        JSONObject bought = h.last("p").getJSONArray("data").getJSONObject(0);
        String token = bought.getString("purchaseToken");
        assertEquals("gold", bought.getString("productID"));
        assertEquals("d", bought.getString("developerPayload"));
        // purchaseTime is in seconds; the 5-second margin allows for the time the purchase took.
        assertEquals(System.currentTimeMillis() / 1000, bought.getLong("purchaseTime"), 5);
        // The signed request is a non-empty signature, the separator --GP--, and the Base64 of the
        // store's purchase JSON, whose purchaseToken and orderId must match the token and
        // paymentID reported.
        String[] signed = bought.getString("signedRequest").split("--GP--");
        JSONObject original = new JSONObject(new String(Base64.decode(signed[1], Base64.NO_WRAP)));
        assertTrue(signed[0].length() > 0);
        assertEquals(token, original.getString("purchaseToken"));
        assertEquals(bought.getString("paymentID"), original.getString("orderId"));
        // value=1.99 is the product's 1990000 price micros divided by 1,000,000.
        assertEquals("purchase {currency=USD, transaction_id=" + bought.getString("paymentID") + ", value=1.99}",
                FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1));

        m.getPurchasesAsync("q");
        m.getPurchasesHistoryAsync("h");
        m.getPurchasesSubsAsync("qs");
        h.idle();
        assertEquals(token, h.last("q").getJSONArray("data").getJSONObject(0).getString("purchaseToken"));
        assertEquals(token, h.last("h").getJSONArray("data").getJSONObject(0).getString("purchaseToken"));
        // The one-time product shows in the in-app list and history but not among subscriptions.
        assertEquals("0 []", answer(h, "qs"));

        m.consumePurchaseAsync(token, "k");
        h.idle();
        assertEquals("0 " + token, answer(h, "k"));
        // A second consumption of the same token answers 8, and the purchase list is then empty.
        m.consumePurchaseAsync(token, "k2");
        m.getPurchasesAsync("q2");
        h.idle();
        assertEquals("8 " + token, answer(h, "k2"));
        assertEquals("0 []", answer(h, "q2"));
    }
}
