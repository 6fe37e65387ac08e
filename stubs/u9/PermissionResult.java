/*
 * Stand-in for the runtime-permission helper's result (see Permissions): one permission, whether
 * it is granted, and whether it is denied for good (the user chose not to be asked again).
 */
package u9;

public final class PermissionResult {
    private final String permission;
    private final boolean granted;
    private final boolean denied;

    PermissionResult(String permission, boolean granted, boolean denied) {
        this.permission = permission;
        this.granted = granted;
        this.denied = denied;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isDenied() {
        return denied;
    }
}
