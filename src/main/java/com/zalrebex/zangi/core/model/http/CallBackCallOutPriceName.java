package com.zalrebex.zangi.core.model.http;

/**
 * The price a minute of a callback and of a call out to a number, with the name of its country.
 */
public class CallBackCallOutPriceName {
    public double callBackPrice;
    public double callOutPrice;
    public String name;
}
