/*
 * A read-only holder of the account-status fields: every field has a getter and no setter, and a
 * flag left unset reads false and the message null.
 */
package model;

/**
 * The account-status answer: ok is false for a user of another country's app (errorMessage names
 * it), tavRequired asks for a password reset, registered tells whether this device is known for
 * the user, success tells whether the accepted terms took effect.
 */
public class AccountStatus {
    private boolean ok;
    private boolean tavRequired;
    private boolean registered;
    private boolean success;
    private String errorMessage;

    public boolean isOk() {
        return ok;
    }

    public boolean isTavRequired() {
        return tavRequired;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
