package com.zalrebex.zangi.core.model.http;

/**
 * A country's prices: a minute of a call out and one SMS.
 */
public class CountryPriceItem {
    public String country;
    public double callPrice;
    public double smsPrice;
}
