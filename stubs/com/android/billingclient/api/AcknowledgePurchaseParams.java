/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which is not available here.
 * Which purchase to acknowledge.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
