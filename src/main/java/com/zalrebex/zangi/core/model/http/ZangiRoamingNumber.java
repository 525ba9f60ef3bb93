package com.zalrebex.zangi.core.model.http;

/**
 * A local number the user keeps in a country for roaming.
 */
public class ZangiRoamingNumber {
    public String country;
    public String number;
}
