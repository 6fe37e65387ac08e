/*
 * A one-method callback; implementing it is all a host screen needs.
 */
package listener;

/**
 * The screen that opens the reset-password page with a listener: when step 1 of the page has
 * logged the user in, it opens its main screen.
 */
public interface LoginHost {
    void openMainScreen();
}
