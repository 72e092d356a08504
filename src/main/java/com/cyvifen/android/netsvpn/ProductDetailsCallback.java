package com.cyvifen.android.netsvpn;

import app.log2.LogWorker;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.i_2;

import java.util.List;

/**
 * Launches the purchase flow with the first returned product.
 */
class ProductDetailsCallback implements com.android.billingclient.api.j_2 {
    final BillingManager billingManager;
    final String purchaseId;
    ProductDetailsCallback(BillingManager billingManager, String purchaseId) {
        this.billingManager = billingManager;
        this.purchaseId = purchaseId;
    }

    @Override
    public void a(f_2 billingResult, List productDetailsList) {
        try {
            LogWorker.debug("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - billingResult: " + BillingManager.describeResult(billingResult) +
                    ",productDetailsList: " + productDetailsList);
            // A null or empty product list ends the flow silently apart from the log.
            if (productDetailsList == null) {
                LogWorker.debug("MyBillingImpl","popBuySubscription - productDetailsList is null");
                return;
            }
            if (productDetailsList.isEmpty()) {
                LogWorker.debug("MyBillingImpl","popBuySubscription - productDetailsList is empty");
                return;
            }
            i_2 productDetails = (i_2) productDetailsList.get(0);
            billingManager.launchBillingFlow(productDetails, purchaseId);
        } catch (Exception e) {
            LogWorker.debug("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
}
