package com.zalrebex.zangi.core.util;

import java.util.Timer;

/**
 * A timer whose thread carries a name, to tell it apart in thread lists.
 */
public class NamedTimer extends Timer {

    public NamedTimer(String name) {
        super(name);
    }
}
