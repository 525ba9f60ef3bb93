package com.zalrebex.wisp.billing.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * An owned in-app product, read from the billing service's purchase JSON.
 */
public class Purchase {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String sku;
    private final String token;

    Purchase(String json) throws IOException {
        JsonNode node = MAPPER.readTree(json);
        if (!node.hasNonNull("productId") || !node.hasNonNull("purchaseToken")) {
            throw new IOException("Purchase without productId or purchaseToken: " + json);
        }
        sku = node.get("productId").asText();
        token = node.get("purchaseToken").asText();
    }

    public String getSku() {
        return sku;
    }

    /** The purchase token, which the server verifies and the billing service consumes. */
    public String getToken() {
        return token;
    }
}
