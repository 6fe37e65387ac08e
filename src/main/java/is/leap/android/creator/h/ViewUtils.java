/*
 * Reads identifying facts about a View: which package owns its id resource, the id's resource
 * name, and its class's package and name. It also reports whether the class looks like a React
 * Native view and gives the current activity's class name. Lookups that fail give null or an empty
 * string instead of throwing.
 */
package is.leap.android.creator.h;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import is.leap.android.creator.CreatorSdk;

public class ViewUtils {
    /**
     * Returns the id's resource package only when it is neither hostPackage nor "android". A null
     * view, NO_ID or a failed lookup gives null.
     */
    public static String getForeignPackage(View view, String hostPackage) {
        if (view == null) {
            return null;
        }

        if (View.NO_ID == view.getId()) {
            return null;
        }

        Resources res = view.getContext().getResources();
        try {
            String packageName = res.getResourcePackageName(view.getId());
            if (!hostPackage.equals(packageName) && !"android".equals(packageName)) {
                return packageName;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Gives the full resource name of the id, in package:type/entry form, or "" when there is no
     * view, no id or the lookup fails.
     */
    public static String getResourceName(View view) {
        String resourceName = "";
        if (view == null) {
            return resourceName;
        }
        Resources res = view.getContext().getResources();
        try {
            if (View.NO_ID != view.getId()) {
                resourceName = res.getResourceName(view.getId());
            }
        } catch (Exception ignored) {}
        return String.valueOf(resourceName);
    }

    public static String getViewPackageName(View view) {
        String packageName = "";
        if (view == null) {
            return packageName;
        }
        // Package of the view's Java class, which can differ from the package owning its id
        // resource.
        Package pkg = view.getClass().getPackage();
        if (pkg != null) {
            packageName = pkg.getName();
        }

        return packageName;
    }

    public static boolean isReactView(View view) {
        if (view == null) {
            return false;
        }
        String className = getViewClassName(view);
        if (className == null) {
            return false;
        }
        // Substring match on the canonical class name, so any class under that namespace counts.
        return className.contains("com.facebook.react");
    }

    public static String getViewClassName(View view) {
        String viewClassName = "";
        if (view != null) {
            // The canonical name is null for anonymous and local classes, which is why isReactView
            // checks for null.
            viewClassName = view.getClass().getCanonicalName();
        }
        return viewClassName;
    }

    public static String getCurrentActivityName() {
        Activity activity = CreatorSdk.getCurrentActivity();
        return activity == null ? null : activity.getClass().getCanonicalName();
    }
}
