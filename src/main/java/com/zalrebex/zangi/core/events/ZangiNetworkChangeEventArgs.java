/*
 * Carries a network-change notice across a Parcel with no payload. writeToParcel writes nothing,
 * and CREATOR builds a fresh instance without reading anything, so every unparcelled instance is
 * the same as a new one.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device's network changed; sent with ACTION_NETWORK_CHANGED and no further data.
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {
    public static final String ACTION_NETWORK_CHANGED = "com.zalrebex.wisp.ACTION_NETWORK_CHANGED";

    public ZangiNetworkChangeEventArgs() {
    }

    /**
     * Writes nothing, so createFromParcel must read nothing. Adding a field means changing both
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ZangiNetworkChangeEventArgs> CREATOR = new Parcelable.Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs();
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
