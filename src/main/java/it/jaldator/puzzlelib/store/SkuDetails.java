/*
 * Wraps one product's JSON text, parsing it once in the constructor to keep productId and holding
 * the raw text for toString.
 */
package it.jaldator.puzzlelib.store;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String productId;
    String json;

    public SkuDetails(String mSku, String mJson) throws JSONException {
        json = mJson;
        // Invalid JSON throws JSONException, so no object is built. A missing productId key does
        // not throw.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        String type = o.optString("type");
        String price = o.optString("price");
        String title = o.optString("title");
        String description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
