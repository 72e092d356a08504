// Stand-in for Google Play Billing: details of a product, read from its JSON
// ({"productId":..,"type":..,"subscriptionOfferDetails":[{"offerIdToken":..}]}).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject parsed;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    public ProductDetails(String json) throws JSONException {
        parsed = new JSONObject(json);
        JSONArray arr = parsed.optJSONArray("subscriptionOfferDetails");
        if (arr != null)
            for (int i = 0; i < arr.length(); i++)
                offers.add(new SubscriptionOfferDetails(arr.getJSONObject(i)));
    }

    public String getProductId() { return parsed.optString("productId"); }
    public String getProductType() { return parsed.optString("type"); }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers.isEmpty() && !"subs".equals(getProductType()) ? null : offers;
    }

    @Override
    public String toString() { return "ProductDetails{jsonString='" + parsed + "'}"; }

    /**
     * Holds only the offer token. The library's offer also carries base plan id, offer id, tags
     * and pricing phases.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        SubscriptionOfferDetails(JSONObject o) { offerToken = o.optString("offerIdToken"); }
        public String getOfferToken() { return offerToken; }
    }
}
