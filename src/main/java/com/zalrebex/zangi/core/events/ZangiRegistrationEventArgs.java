/*
 * Wraps one RegistrationState so it can cross a Parcel. writeToParcel stores the constant's name
 * as a string, and the private Parcel constructor, reached through CREATOR, turns that name back
 * into the constant. A null state travels as a null string and comes back as null.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of the engine's sign-in, sent with the action "com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED".
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {
    private final RegistrationState eventType;

    public ZangiRegistrationEventArgs(RegistrationState eventType) {
        this.eventType = eventType;
    }

    private ZangiRegistrationEventArgs(Parcel in) {
        String name = in.readString();
        // valueOf throws IllegalArgumentException when the stored name matches no
        // RegistrationState constant.
        eventType = name == null ? null : RegistrationState.valueOf(name);
    }

    public RegistrationState getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventType == null ? null : eventType.name());
    }

    public static final Parcelable.Creator<ZangiRegistrationEventArgs> CREATOR = new Parcelable.Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            return new ZangiRegistrationEventArgs(in);
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}
