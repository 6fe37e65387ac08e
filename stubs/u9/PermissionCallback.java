/*
 * Stand-in for the runtime-permission helper's rationale callback (see Permissions): proceed()
 * asks for the permissions once the user has been told why.
 */
package u9;

public interface PermissionCallback {
    void proceed();
}
