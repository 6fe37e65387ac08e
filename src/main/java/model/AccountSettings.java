/*
 * Holds one message field that is read-only here, since it has a getter and no setter.
 */
package model;

/**
 * The account-settings notice, as HTML.
 */
public class AccountSettings {
    private String message;

    public String getMessage() {
        return message;
    }
}
