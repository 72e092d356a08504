/*
 * Wraps the Google Play Billing client in one shared instance that connect or connectOrRespond
 * creates and connects, reporting setup results to a BillingResultCallback and tracking them in
 * the connected flag. A subscription purchase starts at queryOwnedSubscriptions. Owned
 * subscriptions are scanned for the requested product id: a match asks the user to switch Google
 * account, while non-matching purchases seen before it are copied into
 * JsObject.subscriptionDetails. Without a match the product is queried as "subs" and the first
 * result's first offer is launched as a billing flow. Play's purchase updates then come back
 * through onPurchasesUpdated to the listener stored just before the launch.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;

import app.log2.LogWorker;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener
{
    public interface PurchasesListener {
        public void onPurchasesUpdated(BillingResult billingResult, List purchases);
    }
    /**
     * The activity from the first call that created the instance; later connect calls reuse the
     * existing instance and ignore their activity argument.
     */
    final private Activity activity;
    /**
     * Rebuilt on every startConnection, so every query method depends on connect having run first.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Created lazily by connectOrRespond and cleared by destroy.
     */
    private static BillingManager instance;
    public interface BillingResultCallback {
        void onBillingResult(BillingResult billingResult);
    }
    /**
     * Set only in onSubscriptionDetailsResponse right before a flow launches, so updates that
     * arrive before any launch are logged and dropped.
     */
    PurchasesListener purchaseListener;
    /**
     * Written by the setup and disconnect callbacks; connectOrRespond reads it to decide whether a
     * new connection is needed.
     */
    private boolean connected = false;
    private BillingManager(Activity activity) {
        this.activity = activity;
    }
    /**
     * Response code 0 is the library's OK code; a null result counts as failure.
     */
    static public boolean isResultOk(BillingResult billingResult) {
        return billingResult != null && billingResult.getResponseCode() == 0;
    }
    /**
     * Example: code 3 with debug message "x" gives "{3:x}".
     */
    static public String describeResult(BillingResult billingResult) {
        return billingResult == null ? "tNull" : "{" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage() + "}";
    }


    /**
     * Ending the connection and dropping the singleton makes the next connect build a new manager
     * bound to the activity passed then.
     */
    public static void destroy() {
        if (instance != null) {
            instance.billingClient.endConnection();
            instance.connected = false;
            instance = null;
        }
    }

    /**
     * Returns null before the first connect and after destroy.
     */
    static public BillingManager getInstance() {
        return instance;
    }

    /**
     * When already connected the callback is never called, so callers that wait on it get nothing.
     */
    static public void connect(Activity activity, final BillingResultCallback callback) {
        connectOrRespond(activity, callback, false);
    }

    /**
     * While a connection is still pending, connected is still false, so a second call starts
     * another connection and replaces billingClient. When already connected and
     * respondIfAlreadyConnected is true, the callback gets a synthesized OK result synchronously.
     */
    static public void connectOrRespond(Activity activity, final BillingResultCallback callback, boolean respondIfAlreadyConnected) {
        if (instance == null)
            instance = new BillingManager(activity);
        BillingManager manager = instance;
        if (manager.connected == false)
            manager.startConnection(callback);
        else {
            if (respondIfAlreadyConnected) {
                callback.onBillingResult(BillingResult.newBuilder().setResponseCode(0).build());
            }
        }
    }
    /**
     * Registers this manager as the purchases listener, so every purchase update from Play reaches
     * onPurchasesUpdated.
     */
    private void startConnection(final BillingResultCallback callback) {
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogWorker.debug("MyBillingImpl", "onBillingSetupFinished called - billingResult: " + describeResult(billingResult));
                if (isResultOk(billingResult)) {
                    // The BillingClient is ready.
                    connected = true;
                } else {
                    connected = false;
                    LogWorker.debug("MyBillingImpl", "onBillingSetupFinished - fail");
                }
                // A null callback is allowed; the connected flag is updated either way.
                if (callback != null) {
                    callback.onBillingResult(billingResult);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                LogWorker.debug("MyBillingImpl", "onBillingServiceDisconnected called");
                // Only clears the flag; nothing reconnects here, and the next connectOrRespond
                // call starts a fresh connection.
                connected = false;
            }
        });
    }
    /**
     * Casts the activity; the only caller checks instanceof InstallationFlow before scheduling
     * this.
     */
    private void promptSwitchGoogleUser() {
        ((InstallationFlow) activity).showAlert(R.string.switch_google_user);
    }
    /**
     * Handles the details query started by onOwnedProductsQueried; billingResult is only logged,
     * so just a null or empty list stops the flow.
     */
    private void onSubscriptionDetailsResponse(final PurchasesListener purchaseListener, String productObjectJson, BillingResult billingResult, List productDetailsList) {
        try {
            LogWorker.debug("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - billingResult: " + describeResult(billingResult) +
                    ",productDetailsList: " + productDetailsList);
            if (productDetailsList == null) {
                LogWorker.debug("MyBillingImpl", "popBuySubscription - productDetailsList is null");
                return;
            }
            if (productDetailsList.isEmpty()) {
                LogWorker.debug("MyBillingImpl", "popBuySubscription - productDetailsList is empty");
                return;
            }
            // The query asks for a single product id, so only the first entry is used.
            ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
            // Storing the listener here, and not when the query starts, ties it to an actual flow
            // launch.
            this.purchaseListener = purchaseListener;
            launchBillingFlow(productDetails, productObjectJson);
        } catch (Exception e) {
            LogWorker.debug("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
    /**
     * A failed query is only logged; the loop below still runs over whatever list was returned.
     */
    private void onOwnedProductsQueried(String productId, String productObjectJson, PurchasesListener purchaseListener, BillingResult result, final List purchases) {
        if (!isResultOk(result))
            LogWorker.debug("MyBillingImpl", "popBuySubscription - cannot query google play for my owned products");
        for (com.android.billingclient.api.Purchase item : (List<com.android.billingclient.api.Purchase>) purchases) {
            // If the signed-in Play account already owns this subscription, the user is prompted
            // and no purchase flow starts.
            if (item.getProducts().contains(productId)) {
                LogWorker.debug("MyBillingImpl", "popBuySubscription - " + activity.getString(R.string.switch_google_user));
                try {
                    // The prompt is shown only when the activity is an InstallationFlow, the type
                    // promptSwitchGoogleUser casts to.
                    if (activity instanceof InstallationFlow)
                        Utils.runOnUi(activity, this::promptSwitchGoogleUser);
                } catch (Exception e) {
                    LogWorker.debug("MyBillingImpl", "popBuySubscription got error (2131755588): " + e);
                }
                return;
            } else {
                try {
                    // Each non-matching owned purchase is stored as its purchase JSON without
                    // skuDetailsToken; a parse failure skips just that item.
                    JSONObject jsonObject = new JSONObject(item.getOriginalJson());
                    if (jsonObject.has("skuDetailsToken"))
                        jsonObject.remove("skuDetailsToken");
                    JsObject.subscriptionDetails.put(jsonObject);
                } catch (JSONException e) {}
            }
        }
        // no owned product matched, so query the product and open the purchase flow
        final String temp = productObjectJson;
        ProductDetailsCallback productDetailsCallback = new ProductDetailsCallback(this, temp);
        // The lambda captures purchaseListener so it is stored only once product details arrive.
        queryProducts(productId, "subs", (rslt, dets) -> onSubscriptionDetailsResponse(purchaseListener, temp, rslt, dets));
    }

    final void launchBillingFlow(ProductDetails productDetails, String productObjectJson) {
        LogWorker.debug("MyBillingImpl", "myLaunchBillingFlow called - productDetails: " + productDetails + ",purchaseId: " + productObjectJson);
        // Takes the first subscription offer; a product with no subscription offer details throws
        // here, and both callers catch it.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        List<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> product = java.util.Collections.singletonList(
                com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build());

        com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(product)
                .setObfuscatedAccountId(productObjectJson).build();

        // A non-OK result is only logged; on success Play shows the purchase screen and the
        // outcome arrives through onPurchasesUpdated.
        BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (!isResultOk(responseCode))
            LogWorker.logNormal("MyBillingImpl", "myLaunchBillingFlow - launchBillingFlow fail: " + describeResult(responseCode));
    }

    /**
     * Receives every purchase update from the client, including ones not started through
     * launchBillingFlow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        LogWorker.debug("MyBillingImpl", "onPurchasesUpdated called - billingResult: " + describeResult(billingResult) + ",list: " + list);
        if (purchaseListener != null) {
            purchaseListener.onPurchasesUpdated(billingResult, list);
        }
    }

    /**
     * Wraps productId with its type ("subs" or "inapp") in a one-item list and hands it to
     * queryProductDetails; the listener receives the result asynchronously.
     */
    public void queryProducts(String productId, String productType, com.android.billingclient.api.ProductDetailsResponseListener productDetailsResponseListener) {
        List product = java.util.Collections.singletonList(QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(productId)
                .setProductType(productType).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(product)
                        .build();
        queryProductDetails(product, productType, productDetailsResponseListener);
    }

    /**
     * Each product in the list already carries its own type, so productType is used here only for
     * logging.
     */
    public void queryProductDetails(List products, String productType, com.android.billingclient.api.ProductDetailsResponseListener productDetailsResponseListener) {
        LogWorker.debug("MyBillingImpl","getProductDetails called - productList: " + products + ",productType: " + productType);
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (productDetailsResponseListener));
    }

    public boolean isConnected() {
        return connected;
    }
    /**
     * Queries the subscriptions owned by the current Play account and continues in
     * onOwnedProductsQueried; billingClient must exist, which needs an earlier connect.
     */
    public void queryOwnedSubscriptions(String productId, String productObjectJson, PurchasesListener purchaseListener) {
        com.android.billingclient.api.QueryPurchasesParams queryPurchasesParams = com.android.billingclient.api.QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (result, purchases) -> onOwnedProductsQueried(productId, productObjectJson, purchaseListener, result, purchases));
    }
}
