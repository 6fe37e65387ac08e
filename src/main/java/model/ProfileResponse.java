package model;

/**
 * Whether the user has accepted the current terms.
 */
public class ProfileResponse {
    private boolean accepted;

    public boolean isAccepted() {
        return accepted;
    }
}
