/*
 * Holds public static SDK settings. It also forwards a flow start straight to the given callback
 * on the calling thread, passing the id, project props and list through unchanged.
 */
package is.leap.android.core.data;

import android.content.Context;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.ProjectProps;

import java.util.List;

public class FlowStartDispatcher {

  public static boolean sdkEnabled;
  public static boolean logsEnabled;
  public static boolean discoveryEnabled;
  public static String apiKey;
  public static String userId;
  public static boolean offlineMode;
  public static String locale;

  public interface FlowStartCallback {

    void onFlowStart(String id, ProjectProps props, List<String> list);
  }

  public static void dispatchFlowStart(Context context, AppExecutors executors, FlowStartCallback receiver, String id, ProjectProps props, List<String> list) {
    // The receiver must be non-null; a null receiver throws NullPointerException here.
    receiver.onFlowStart(id, props, list);
  }
}
