/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which is not available here.
 * A listener of the billing client.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
