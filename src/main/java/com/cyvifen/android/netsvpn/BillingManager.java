package com.cyvifen.android.netsvpn;

import android.app.Activity;

import app.log2.LogWorker;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around the billing client. It also receives purchase updates and forwards them
 * to the current purchaseListener.
 */
public class BillingManager implements m_2
{
    public interface PurchasesListener {
        public void onPurchasesUpdated(f_2 billingResult, List purchases);
    }
    final private Activity activity;
    private com.android.billingclient.api.b_2 billingClient;
    private static BillingManager instance;
    public interface BillingResultCallback {
        void onBillingResult(f_2 billingResult);
    }
    PurchasesListener purchaseListener;
    private boolean connected = false;
    private BillingManager(Activity activity) {
        this.activity = activity;
    }
    static public boolean isResultOk(f_2 billingResult) {
        return billingResult != null && billingResult.b() == 0;
    }
    static public String describeResult(f_2 billingResult) {
        return billingResult == null ? "tNull" : "{" + billingResult.b() + ":" + billingResult.a() + "}";
    }


    /**
     * Ends the client connection and drops the singleton so the next connect builds a fresh
     * manager. The next connect will use a new activity.
     */
    public static void destroy() {
        if (instance != null) {
            instance.billingClient.a();
            instance.connected = false;
            instance = null;
        }
    }

    static public BillingManager getInstance() {
        return instance;
    }

    static public void connect(Activity activity, final BillingResultCallback callback) {
        connectOrRespond(activity, callback, false);
    }

    /**
     * The first call fixes the activity for the singleton's lifetime. While connected, the
     * callback gets a synthetic result with code 0 only if respondIfAlreadyConnected is set;
     * otherwise it is never called.
     */
    static public void connectOrRespond(Activity activity, final BillingResultCallback callback, boolean respondIfAlreadyConnected) {
        if (instance == null)
            instance = new BillingManager(activity);
        BillingManager manager = instance;
        if (manager.connected == false)
            manager.startConnection(callback);
        else {
            if (respondIfAlreadyConnected) {
                callback.onBillingResult(com.android.billingclient.api.f_2.c().c(0).a());
            }
        }
    }
    /**
     * Each call builds a new client and replaces the previous one without ending it.
     */
    private void startConnection(final BillingResultCallback callback) {
        billingClient = com.android.billingclient.api.b_2.c(activity)
            .d(this)
            .b()
            .a();
        billingClient.f(new com.android.billingclient.api.d_2() {
            @Override
            public void a(f_2 billingResult) {
                LogWorker.debug("MyBillingImpl", "onBillingSetupFinished called - billingResult: " + describeResult(billingResult));
                if (isResultOk(billingResult)) {
                    // The BillingClient is ready.
                    connected = true;
                } else {
                    connected = false;
                    LogWorker.debug("MyBillingImpl", "onBillingSetupFinished - fail");
                }
                if (callback != null) {
                    callback.onBillingResult(billingResult);
                }
            }
            @Override
            public void b() {
                LogWorker.debug("MyBillingImpl", "onBillingServiceDisconnected called");
                // Marks the manager disconnected, so the next connectOrRespond reconnects.
                connected = false;
            }
        });
    }
    private void promptSwitchGoogleUser() {
        ((InstallationFlow) activity).showAlert(R.string.switch_google_user);
    }
    private void onSubscriptionDetailsResponse(final PurchasesListener purchaseListener, String productObjectJson, f_2 billingResult, List productDetailsList) {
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
            i_2 productDetails = (i_2) productDetailsList.get(0);
            this.purchaseListener = purchaseListener;
            launchBillingFlow(productDetails, productObjectJson);
        } catch (Exception e) {
            LogWorker.debug("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
    /**
     * If any owned subscription already holds productId, only a switch-account prompt is shown and
     * no purchase starts. Other owned items are added to subscriptionDetails without their
     * skuDetailsToken.
     */
    private void onOwnedProductsQueried(String productId, String productObjectJson, PurchasesListener purchaseListener, f_2 result, final List purchases) {
        if (!isResultOk(result))
            LogWorker.debug("MyBillingImpl", "popBuySubscription - cannot query google play for my owned products");
        // Runs even when the query failed, so a null list would throw here.
        for (com.android.billingclient.api.k_2 item : (List<com.android.billingclient.api.k_2>) purchases) {
            if (item.d().contains(productId)) {
                LogWorker.debug("MyBillingImpl", "popBuySubscription - " + activity.getString(R.string.switch_google_user));
                try {
                    if (activity instanceof InstallationFlow)
                        Utils.runOnUi(activity, this::promptSwitchGoogleUser);
                } catch (Exception e) {
                    LogWorker.debug("MyBillingImpl", "popBuySubscription got error (2131755588): " + e);
                }
                return;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(item.c());
                    if (jsonObject.has("skuDetailsToken"))
                        jsonObject.remove("skuDetailsToken");
                    JsObject.subscriptionDetails.put(jsonObject);
                } catch (JSONException e) {}
            }
        }
        // no owned product matched, so query the product and open the purchase flow
        final String temp = productObjectJson;
        ProductDetailsCallback productDetailsCallback = new ProductDetailsCallback(this, temp);
        queryProducts(productId, "subs", (rslt, dets) -> onSubscriptionDetailsResponse(purchaseListener, temp, rslt, dets));
    }

    final void launchBillingFlow(i_2 productDetails, String productObjectJson) {
        LogWorker.debug("MyBillingImpl", "myLaunchBillingFlow called - productDetails: " + productDetails + ",purchaseId: " + productObjectJson);
        // Uses the first offer of the product. A product with no offers throws here.
        String offerToken = ((i_2.e_2) productDetails.d().get(0)).a();
        q5.o_2 product = q5.o_2.K(
                com.android.billingclient.api.e_2.b_2.a()
                        .c(productDetails)
                        .b(offerToken)
                        .a());

        com.android.billingclient.api.e_2 billingFlowParams = com.android.billingclient.api.e_2.a()
                .c(product)
                .b(productObjectJson).a();

        f_2 responseCode = billingClient.b(activity, billingFlowParams);
        if (!isResultOk(responseCode))
            LogWorker.logNormal("MyBillingImpl", "myLaunchBillingFlow - launchBillingFlow fail: " + describeResult(responseCode));
    }

    @Override
    public void a(f_2 billingResult, List list) {
        LogWorker.debug("MyBillingImpl", "onPurchasesUpdated called - billingResult: " + describeResult(billingResult) + ",list: " + list);
        // Purchase updates before any subscription flow has set a listener are only logged.
        if (purchaseListener != null) {
            purchaseListener.onPurchasesUpdated(billingResult, list);
        }
    }

    public void queryProducts(String productId, String productType, com.android.billingclient.api.j_2 productDetailsResponseListener) {
        q5.o_2 product = q5.o_2.K(n_2.b_2
                .a()
                .b(productId)
                .c(productType).a());

        n_2 queryProductDetailsParams =
                n_2.a()
                        .b(product)
                        .a();
        queryProductDetails(product, productType, productDetailsResponseListener);
    }

    public void queryProductDetails(List products, String productType, com.android.billingclient.api.j_2 productDetailsResponseListener) {
        LogWorker.debug("MyBillingImpl","getProductDetails called - productList: " + products + ",productType: " + productType);
        n_2 params = n_2.a().b(products).a();
        billingClient.d(params, (productDetailsResponseListener));
    }

    public boolean isConnected() {
        return connected;
    }
    public void queryOwnedSubscriptions(String productId, String productObjectJson, PurchasesListener purchaseListener) {
        com.android.billingclient.api.o_2 queryPurchasesParams = com.android.billingclient.api.o_2.a()
                .b("subs")
                .a();

        // The result arrives asynchronously. The purchase flow, if any, starts from that callback.
        billingClient.e(queryPurchasesParams, (result, purchases) -> onOwnedProductsQueried(productId, productObjectJson, purchaseListener, result, purchases));
    }
}
