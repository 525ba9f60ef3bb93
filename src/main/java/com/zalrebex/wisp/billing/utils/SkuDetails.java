/*
 * Parses one product listing from JSON with Jackson and keeps its product id, its price in micros
 * and its currency code; IabHelper's inventory query builds one for each listing string and files
 * it in Inventory by product id.
 */
package com.zalrebex.wisp.billing.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * A product's listing, read from the billing service's details JSON.
 */
public class SkuDetails {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String json) throws IOException {
        JsonNode node = MAPPER.readTree(json);
        // A field that is missing or JSON null fails the whole listing with an IOException, which
        // the inventory query reports as a bad response.
        if (!node.hasNonNull("productId") || !node.hasNonNull("price_amount_micros") || !node.hasNonNull("price_currency_code")) {
            throw new IOException("Listing without productId, price_amount_micros or price_currency_code: " + json);
        }
        sku = node.get("productId").asText();
        priceAmountMicros = node.get("price_amount_micros").asLong();
        priceCurrencyCode = node.get("price_currency_code").asText();
    }

    public String getSku() {
        return sku;
    }

    /** The price in currency units (the service lists it in millionths). */
    public double getPriceAmount() {
        // Dividing by a double keeps the fraction: 1990000 micros gives 1.99, where dividing by a
        // long would give 1.
        return priceAmountMicros / 1000000.0;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
