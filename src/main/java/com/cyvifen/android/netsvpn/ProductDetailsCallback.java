package com.cyvifen.android.netsvpn;

import app.log2.LogWorker;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

class ProductDetailsCallback implements com.android.billingclient.api.ProductDetailsResponseListener {
    final BillingManager billingManager;
    final String purchaseId;
    ProductDetailsCallback(BillingManager billingManager, String purchaseId) {
        this.billingManager = billingManager;
        this.purchaseId = purchaseId;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
        try {
            LogWorker.debug("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - billingResult: " + BillingManager.describeResult(billingResult) +
                    ",productDetailsList: " + productDetailsList);
            if (productDetailsList == null) {
                LogWorker.debug("MyBillingImpl","popBuySubscription - productDetailsList is null");
                return;
            }
            if (productDetailsList.isEmpty()) {
                LogWorker.debug("MyBillingImpl","popBuySubscription - productDetailsList is empty");
                return;
            }
            ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
            // purchaseId becomes launchBillingFlow's productObjectJson argument.
            billingManager.launchBillingFlow(productDetails, purchaseId);
        } catch (Exception e) {
            LogWorker.debug("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
}
