package com.zalrebex.wisp.billing.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing helper. The Play Store's helper binds IInAppBillingService over AIDL; here it
 * calls the billing service stand-in, InAppBillingService, directly. As with a bound service, every answer
 * reaches its listener later, posted to the main thread, and none after dispose().
 * Purchase signatures are not checked here (the stand-in signs nothing, so the public key goes unused):
 * the app has the server verify each purchase before consuming it.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getCanonicalName();

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_BAD_RESPONSE = -1002;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean queryInProgress = false;

    /** Thrown when the helper is not set up, is disposed, or is already running an inventory query. */
    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Connects to the billing service; the listener hears whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Logger.debug(TAG, "Starting in-app billing setup");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }
        });
    }

    /**
     * Reads the owned, unconsumed purchases and, if querySkuDetails, the listings of those products and of
     * moreItemSkus. This app sells no subscriptions, so moreSubsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabException {
        checkReady("queryInventory");
        if (queryInProgress) {
            throw new IabException("Can't query inventory: another query is in progress");
        }
        queryInProgress = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                queryInProgress = false;
                if (disposed) {
                    return;
                }
                Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    List<String> skus = new ArrayList<>();
                    for (String json : InAppBillingService.getPurchases()) {
                        Purchase purchase = new Purchase(json);
                        inventory.addPurchase(purchase);
                        skus.add(purchase.getSku());
                    }
                    if (querySkuDetails) {
                        if (moreItemSkus != null) {
                            skus.addAll(moreItemSkus);
                        }
                        for (String json : InAppBillingService.getSkuDetails(skus)) {
                            inventory.addSkuDetails(new SkuDetails(json));
                        }
                    }
                    result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                } catch (IOException e) {
                    Logger.error(TAG, "Bad answer from the billing service: " + e.getMessage());
                    result = new BillingResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory");
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Consumes an owned purchase, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabException {
        checkReady("consume");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                BillingResult result;
                if (InAppBillingService.consumePurchase(purchase.getToken())) {
                    Logger.debug(TAG, "Successfully consumed sku: " + purchase.getSku());
                    result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    Logger.error(TAG, "Error consuming sku " + purchase.getSku() + ": not owned");
                    result = new BillingResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
                }
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Lets go of the billing service; answers still pending are dropped. */
    public void dispose() {
        Logger.debug(TAG, "Disposing");
        setupDone = false;
        disposed = true;
    }

    private void checkReady(String operation) throws IabException {
        if (disposed) {
            throw new IabException("Can't " + operation + ": the helper was disposed");
        }
        if (!setupDone) {
            throw new IabException("Can't " + operation + ": billing is not set up");
        }
    }
}
