/*
 * Wraps Google Play Billing for one in-app product, the "disable_ad" SKU: it checks whether the
 * product is owned, buys it, fetches its details and acknowledges purchases. Every public
 * operation first goes through getBillingClient, which reuses a ready BillingClient or builds and
 * connects a new one, then continues in a ReadyConnectionListener callback. Purchase flow results
 * do not return to the caller of purchaseSku directly. Play delivers them to
 * PurchaseUpdateController, which reports to the listener that purchaseSku stored in
 * mSkuPurchaseListener. All results arrive asynchronously through the listener interfaces declared
 * at the bottom.
 */
package com.minedor.mobilesales.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minedor.mobilesales.Global;
import com.minedor.utils.PopupWait;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    /**
     * Product id shared by every ownership check, purchase check and details request below.
     */
    private final String mSku = "disable_ad";
    private BillingClient mBillingClient;
    /**
     * Set by purchaseSku and read by PurchaseUpdateController. It stays null, and flow results are
     * ignored, until purchaseSku has passed its activity check.
     */
    private SkuPurchaseListener mSkuPurchaseListener;

    public BillingHelper() {
    }

    /**
     * Reports true only when the query succeeds and holds a PURCHASED entry for mSku. A failed
     * query or a pending purchase yields onOwner(false) rather than onError, which is reserved for
     * connection failures.
     */
    public void isOwner(SkuOwnerListener listener) {
        getBillingClient(new ReadyConnectionListener() {
            @Override
            public void onConnectionReady(BillingClient billingClient) {
                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (hasPurchasedSku(list)) {
                                listener.onOwner(true);
                                return;
                            }
                        }
                        listener.onOwner(false);
                    }
                });
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }
        });
    }

    public void purchaseSku(final Activity activity, SkuPurchaseListener skuPurchaseListener) {
        // A missing or finishing activity cannot host the billing flow. The caller gets
        // onPurchase(false) at once, and no listener is stored.
        if (activity == null || activity.isFinishing()) {
            skuPurchaseListener.onPurchase(false);
            return;
        }
        mSkuPurchaseListener = skuPurchaseListener;
        PopupWait wait = new PopupWait(activity);
        // The wait popup is dismissed on each path that reports an error, finds an existing
        // purchase or launches the flow.
        wait.showFrontOf(activity.getWindow().getDecorView());
        getBillingClient(new ReadyConnectionListener() {
            @Override
            public void onConnectionReady(BillingClient billingClient) {
                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Existing purchases are checked first, so an already bought product is
                        // acknowledged and reported as bought without starting a new flow. A match
                        // in any other state only closes the popup and returns.
                        for (Purchase purchase : list) {
                            if (purchase.getSkus().contains(mSku)) {
                                wait.dismiss();
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    setAcknowledgePurchase(purchase);
                                    skuPurchaseListener.onPurchase(true);
                                }
                                return;
                            }
                        }

                        getSkuDetails(new SkuDetailsListener() {
                            @Override
                            public void onSkyDetail(SkuDetails skuDetails) {
                                wait.dismiss();
                                if (skuDetails == null) {
                                    skuPurchaseListener.onError("Bulling error: empty sku details");
                                } else {
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    // launchBillingFlow is posted to the main looper so it runs on
                                    // the UI thread. Its outcome arrives later in
                                    // PurchaseUpdateController, not here.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            billingClient.launchBillingFlow(activity, billingFlowParams);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String message) {
                                wait.dismiss();
                                skuPurchaseListener.onError(message);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String message) {
                wait.dismiss();
                skuPurchaseListener.onError(message);
            }
        });
    }

    /**
     * Play Billing refunds purchases that are never acknowledged, so only a PURCHASED purchase not
     * yet acknowledged is sent. The result is only logged. This relies on mBillingClient having
     * been set by an earlier getBillingClient call.
     */
    final void setAcknowledgePurchase(Purchase purchase) {
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Global.writeLog("Purchase Acknowledged");
                    } else {
                        Global.writeLog(billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    private boolean hasPurchasedSku(List<Purchase> list) {
        // A null list counts as no purchase, and a pending entry for mSku does not count.
        if (list != null) {
            for (Purchase purchase : list) {
                if (purchase.getSkus().contains(mSku)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acknowledges every purchase in the list, not only those for mSku.
     */
    private void setAcknowledgePurchases(List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                setAcknowledgePurchase(purchase);
            }
        }
    }

    public void getSkuDetails(SkuDetailsListener listener) {
        getBillingClient(new ReadyConnectionListener() {
            @Override
            public void onConnectionReady(BillingClient billingClient) {
                // Only mSku is requested, so the first returned entry is taken. An empty or null
                // list is passed on as null, which purchaseSku reports as an error.
                List<String> skuList = new ArrayList<>();
                skuList.add(mSku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (skuDetailsList == null || skuDetailsList.size() == 0) {
                                        listener.onSkyDetail(null);
                                    } else {
                                        listener.onSkyDetail(skuDetailsList.get(0));
                                    }
                                } else {
                                    listener.onError(billingResult.getDebugMessage());
                                }
                            }
                        });
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }
        });
    }

    private void getBillingClient(ReadyConnectionListener listener) {
        // A client is rebuilt whenever none exists or the existing one is not ready, for example
        // after a disconnect. Each rebuild registers a fresh PurchaseUpdateController and must
        // finish connecting before the listener runs.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            // Pending purchases are enabled, which is why every check compares against
            // PurchaseState.PURCHASED instead of treating each returned purchase as paid.
            mBillingClient = BillingClient.newBuilder(Global.context)
                    .enablePendingPurchases()
                    .setListener(new PurchaseUpdateController())
                    .build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onConnectionReady(mBillingClient);
                    } else {
                        listener.onError(billingResult.getDebugMessage());
                    }
                }

                // A dropped connection is not acted on here. It is noticed on the next call
                // through isReady, which triggers a rebuild.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } else {
            listener.onConnectionReady(mBillingClient);
        }
    }

    /**
     * Internal continuation for getBillingClient: onConnectionReady receives the connected client,
     * and onError receives the setup debug message.
     */
    interface ReadyConnectionListener {
        void onConnectionReady(BillingClient billingClient);

        void onError(String message);
    }

    public interface SkuDetailsListener {
        void onError(String message);

        void onSkyDetail(SkuDetails skuDetails);
    }

    public interface SkuPurchaseListener {
        void onError(String message);

        void onPurchase(boolean paid);
    }

    public interface SkuOwnerListener {
        void onError(String message);

        void onOwner(boolean paid);
    }

    /**
     * Maps the flow response to the stored listener. OK reports whether mSku is now PURCHASED, so
     * a pending purchase gives false. ITEM_ALREADY_OWNED reports true, and DEVELOPER_ERROR and
     * ERROR go to onError. Any other code, such as a user cancel, falls through to
     * onPurchase(false).
     */
    private class PurchaseUpdateController implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (mSkuPurchaseListener == null) {
                return;
            }
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // Both OK and already-owned acknowledge the returned purchases before
                    // notifying. With a null list nothing is acknowledged.
                    setAcknowledgePurchases(list);
                    mSkuPurchaseListener.onPurchase(hasPurchasedSku(list));
                    return;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    setAcknowledgePurchases(list);
                    mSkuPurchaseListener.onPurchase(true);
                    return;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                    mSkuPurchaseListener.onError(billingResult.getDebugMessage());
                    return;
            }
            mSkuPurchaseListener.onPurchase(false);
        }
    }
}
