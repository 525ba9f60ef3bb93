package com.zalrebex.zangi.core.model.http;

/**
 * A user's credit for calls out and SMS.
 */
public class ZangiUserBalance {
    public double balance;
    public String currency;
}
