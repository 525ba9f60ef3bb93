/*
 * Stand-in for com.b.a.x, the level of an event in the outside event and crash-reporting SDK (an
 * obfuscated build, so its names are the SDK's own and cannot change), which cannot be had here: its
 * reporting service is outside this machine. It holds the levels the app logs at.
 */
package com.b.a;

public enum x {
    Info
}
