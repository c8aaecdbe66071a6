/*
 * Stand-in for the app store's in-app billing service, which can't be had here. It knows the one
 * upgrade product, answers every purchase unpaid and owns nothing; only a test's own call to
 * setOwned makes it report a product as bought.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingStandIn {
    /** Told on the main thread how a purchase ended. */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased);
    }

    private static final Set<String> owned = new HashSet<>();

    private BillingStandIn() {
    }

    /** The store's details of each product, as JSON. */
    public static List<String> getSkuDetails(List<String> productIds) throws JSONException {
        List<String> details = new ArrayList<>();
        for (String productId : productIds) {
            // Every id gets the same fixed details, a 0.99 price included, whereas the real
            // billing service returns details only for products it sells, priced as the store sets
            // them.
            JSONObject o = new JSONObject();
            o.put("productId", productId);
            o.put("type", "inapp");
            o.put("price", "0.99");
            o.put("title", "Upgrade");
            o.put("description", "Unlocks every puzzle");
            details.add(o.toString());
        }
        return details;
    }

    /** The products owned. */
    public static List<String> getPurchases() {
        return new ArrayList<>(owned);
    }

    /** Answers later on the main thread: bought only when a test made the product owned. */
    public static void purchase(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, owned.contains(productId));
            }
        });
    }

    /** For tests only: the store reports the product as owned from now on. */
    public static void setOwned(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
