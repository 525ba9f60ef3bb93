package com.tracking.events;

/**
 * How much an app event matters, as the event log records it.
 */
public enum EventLevel {
    Info
}
