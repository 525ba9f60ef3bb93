package com.zalrebex.zangi.core.events;

/**
 * The engine's sign-in to the service, as told in ACTION_REGISTRATION_CHANGED broadcasts.
 */
public enum RegistrationState {
    CONNECTION_NOK,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    REGISTRATION_INPROGRESS,
    UNREGISTRATION_INPROGRESS
}
