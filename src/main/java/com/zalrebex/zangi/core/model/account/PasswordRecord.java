package com.zalrebex.zangi.core.model.account;

/**
 * Whether the account's password was chosen by the user: status 1 is the generated one of the registration.
 */
public class PasswordRecord {
    private final int passwordStatus;

    public PasswordRecord(int passwordStatus) {
        this.passwordStatus = passwordStatus;
    }

    public int getPasswordStatus() {
        return passwordStatus;
    }
}
