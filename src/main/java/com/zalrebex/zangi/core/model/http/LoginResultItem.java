package com.zalrebex.zangi.core.model.http;

/**
 * The reply to a login: the username the session now belongs to.
 */
public class LoginResultItem {
    public String username;
}
