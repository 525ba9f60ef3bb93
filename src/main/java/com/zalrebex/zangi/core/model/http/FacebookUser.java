package com.zalrebex.zangi.core.model.http;

/**
 * A Facebook user, as sent when stickers are shared with friends.
 */
public class FacebookUser {
    public String id;
    public String name;
}
