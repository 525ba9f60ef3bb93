/*
 * Stand-in for Google Play's billing service, which cannot be had here: answers that nothing was bought,
 * unless a test's own call adds a purchase (addPurchase). Like the Play Store's IInAppBillingService it
 * answers with JSON strings: each purchase as {"productId", "purchaseToken"} and each product's listing as
 * {"productId", "price_amount_micros", "price_currency_code"}. The app's IabHelper calls it directly
 * where the real helper binds the service over AIDL.
 */
package com.android.vending.billing;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Owned, unconsumed purchases by purchase token. */
    private static final Map<String, String> purchases = new LinkedHashMap<>();
    /** Product listings by product id. */
    private static final Map<String, String> products = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    /** For a test: the user has bought productId, listed at the given price, and it is not consumed yet. */
    public static synchronized void addPurchase(String productId, String purchaseToken, long priceAmountMicros, String currencyCode) {
        purchases.put(purchaseToken, MAPPER.createObjectNode()
                .put("productId", productId)
                .put("purchaseToken", purchaseToken)
                .toString());
        products.put(productId, MAPPER.createObjectNode()
                .put("productId", productId)
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode)
                .toString());
    }

    /** The owned, unconsumed purchases: none unless a test added one. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /** The listings of those of skus that are known. */
    public static synchronized List<String> getSkuDetails(List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        return details;
    }

    /** Consumes the purchase; false if no owned purchase has this token. */
    public static synchronized boolean consumePurchase(String purchaseToken) {
        return purchases.remove(purchaseToken) != null;
    }
}
