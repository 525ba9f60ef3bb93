package com.zalrebex.zangi.core.model.http;

/**
 * The price of a call out to one number: its country, the country's dialling code and the price a minute.
 */
public class RateRequestItem {
    public String country;
    public String code;
    public double price;
}
