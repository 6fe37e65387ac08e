/*
 * Holds a Router and a ProfileView; refresh asks the view to reload, so setView must come first.
 */
package app.login;

import app.core.Router;
import ui.ProfileView;

public class ProfileRefresher {
    private final Router router;
    private ProfileView view;

    public ProfileRefresher(Router router) {
        this.router = router;
    }

    public void setView(ProfileView view) {
        this.view = view;
    }

    public void refresh() {
        view.reload();
    }
}
