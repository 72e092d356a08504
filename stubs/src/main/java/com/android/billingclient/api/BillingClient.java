// Stand-in for Google Play Billing: a client with no store behind it. It connects, knows no products and
// owns no purchases, and every purchase flow fails (BILLING_UNAVAILABLE), so the app always sees an unpaid user.
// Only a test's own call to setTestPurchases / setTestProducts gives it purchases or products to report.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        private BillingResponseCode() {}
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<ProductDetails> testProducts = new ArrayList<>();

    /** Test hook: the purchases queryPurchasesAsync reports from now on. */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        if (purchases != null)
            testPurchases.addAll(purchases);
    }

    /** Test hook: the products queryProductDetailsAsync knows from now on. */
    public static synchronized void setTestProducts(List<ProductDetails> products) {
        testProducts.clear();
        if (products != null)
            testProducts.addAll(products);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pending;
        Builder(Context context) {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { pending = true; return this; }
        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pending)
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) {
        Looper looper = Looper.getMainLooper();
        if (looper != null)
            new Handler(looper).post(r);
        else
            r.run();
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() { ready = false; }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_UNAVAILABLE, "Service disconnected.");
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE, "Service disconnected."), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.getProductList())
                for (ProductDetails d : testProducts)
                    if (d.getProductId().equals(p.getProductId()) && d.getProductType().equals(p.getProductType()))
                        found.add(d);
        }
        post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE, "Service disconnected."), new ArrayList<>()));
            return;
        }
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(testPurchases);
        }
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }
}
