package com.zalrebex.zangi.core.enums;

/**
 * Which numbers a contact query returns: every number, or only the numbers of the service's
 * registered users.
 */
public enum ContactType {
    ALL,
    ZANGI
}
