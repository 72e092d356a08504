// Stand-in for Google Play Billing: what a purchase flow buys.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;
    private final String obfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> list, String accountId) {
        productDetailsParamsList = list;
        obfuscatedAccountId = accountId;
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() { return productDetailsParamsList; }
    public String getObfuscatedAccountId() { return obfuscatedAccountId; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();
        private String accountId;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            list = new ArrayList<>(productDetailsParamsList);
            return this;
        }
        public Builder setObfuscatedAccountId(String obfuscatedAccountid) { accountId = obfuscatedAccountid; return this; }
        public BillingFlowParams build() {
            if (list.isEmpty())
                throw new IllegalArgumentException("Details of the products must be provided.");
            return new BillingFlowParams(list, accountId);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;
        private ProductDetailsParams(ProductDetails details, String token) { productDetails = details; offerToken = token; }
        public ProductDetails getProductDetails() { return productDetails; }
        public String getOfferToken() { return offerToken; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String token;
            public Builder setProductDetails(ProductDetails productDetails) { details = productDetails; return this; }
            public Builder setOfferToken(String offerToken) { token = offerToken; return this; }
            public ProductDetailsParams build() {
                if (details == null)
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                return new ProductDetailsParams(details, token);
            }
        }
    }
}
