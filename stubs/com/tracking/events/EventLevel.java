/*
 * Stand-in for EventLevel, the level of an event logged through the outside event and crash-reporting
 * SDK, which cannot be had here: its reporting service is outside this machine. It holds the levels the
 * app logs at.
 */
package com.tracking.events;

public enum EventLevel {
    Info
}
