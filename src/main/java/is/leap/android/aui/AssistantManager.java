/*
 * Keeps one process-wide holder of the application context, created once by init and read by the
 * rest of the UI layer through getInstance. getInstance returns null until init has run. Resources
 * and layout inflation both go through that one context.
 */
package is.leap.android.aui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the application context for the UI layer: its resources and the inflater of its layouts.
 */
public class AssistantManager {

    /**
     * Set by the first init call; later init calls keep this instance.
     */
    private static AssistantManager instance;

    private final Context context;
    private final LayoutInflater inflater;

    private AssistantManager(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    static void init(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's context, so the static
            // field never holds an activity.
            instance = new AssistantManager(context.getApplicationContext());
        }
    }

    public static AssistantManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    /**
     * With no root, the layout root's own layout params are not applied, and the caller attaches
     * the returned view itself.
     */
    public View inflate(int layoutRes) {
        return inflater.inflate(layoutRes, null);
    }

    public View inflate(int layoutRes, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(layoutRes, root, attachToRoot);
    }
}
