// Stand-in for Play Billing's BillingFlowParams: the product to buy and the ids the purchase keeps.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private final String productId;
    private final String obfuscatedProfileId;

    private BillingFlowParams(String productId, String obfuscatedProfileId) {
        this.productId = productId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    String getProductId() {
        return productId;
    }

    String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productId;
        private String obfuscatedProfileId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            productId = skuDetails.getSku();
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            productId = list.get(0).productDetails.getProductId();
            return this;
        }

        /**
         * Ignores its argument, unlike Play Billing, which keeps the account id on the purchase.
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /**
         * Builds with no product set, where Play Billing's build throws.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(productId, obfuscatedProfileId);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
