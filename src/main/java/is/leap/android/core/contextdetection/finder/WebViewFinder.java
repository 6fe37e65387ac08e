/*
 * Locates a WebView inside an activity's view tree from a list of IdParams locators. findWebView
 * keeps only locators whose activityName equals the activity's canonical class name and returns
 * the first view found that is a WebView. findViewByLocator resolves one locator by class name
 * through ViewMatcher, by tag, or by resource id name.
 */
package is.leap.android.core.contextdetection.finder;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.IdParams;

import java.util.List;

public class WebViewFinder {

    /**
     * identifier must be non-null unless it is "className", since it then drives a string switch.
     * For AR_ID the id name is resolved in the "android" package and for R_ID in the app package,
     * and Resources.getIdentifier turns the name into the numeric id used by findViewById. Any
     * other identifier gives null.
     */
    private static View findViewByLocator(View rootView, Resources resources, String appPackageName, IdParams idParams) {
        if (idParams == null) {
            return null;
        }
        String identifier = idParams.identifier;
        if ("className".equals(identifier)) {
            return ViewMatcher.findViewByClassName(rootView, idParams.className);
        }
        if (rootView == null) {
            return null;
        }
        String viewIdStr;
        if ("AR_ID".equals(identifier)) {
            viewIdStr = idParams.arId;
            appPackageName = "android";
        } else {
            viewIdStr = idParams.rId;
        }
        switch (identifier) {
            case "TAG":
                return rootView.findViewWithTag(idParams.tag);
            case "R_ID":
            case "AR_ID": {
                int id = resources.getIdentifier(viewIdStr, "id", appPackageName);
                return rootView.findViewById(id);
            }
            default:
                return null;
        }
    }

    public static WebView findWebView(String appPackageName,
                                      Activity activity,
                                      View rootView,
                                      Resources resources,
                                      List<IdParams> idParamsList) {
        // Returns the first match in list order; a locator whose view is missing or is not a
        // WebView moves on to the next one.
        if (rootView == null || idParamsList == null || idParamsList.isEmpty()) {
            return null;
        }
        for (IdParams idParams : idParamsList) {
            if (!idParams.activityName.equals(activity.getClass().getCanonicalName())) {
                continue;
            }
            View viewFound = findViewByLocator(rootView, resources, appPackageName, idParams);
            if (viewFound instanceof WebView) {
                return (WebView) viewFound;
            }
        }
        return null;
    }

}
