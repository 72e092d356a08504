// Stand-in for Google Play Billing: which products to query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }

    public List<Product> getProductList() { return productList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = new ArrayList<>();
        public Builder setProductList(List<Product> productList) { products = new ArrayList<>(productList); return this; }
        /**
         * Only checks that the list is non-empty. The library's build also rejects a list that
         * mixes product types, which this stub accepts.
         */
        public QueryProductDetailsParams build() {
            if (products.isEmpty())
                throw new IllegalArgumentException("Product list cannot be empty.");
            return new QueryProductDetailsParams(products);
        }
    }

    public static final class Product {
        private final String productId;
        private final String productType;
        private Product(String id, String type) { productId = id; productType = type; }
        public String getProductId() { return productId; }
        public String getProductType() { return productType; }
        public static Builder newBuilder() { return new Builder(); }
        @Override public String toString() { return productId + "/" + productType; }

        public static final class Builder {
            private String id;
            private String type;
            public Builder setProductId(String productId) { id = productId; return this; }
            public Builder setProductType(String productType) { type = productType; return this; }
            public Product build() {
                if (id == null || type == null)
                    throw new IllegalArgumentException("Product id and type must be provided.");
                return new Product(id, type);
            }
        }
    }
}
