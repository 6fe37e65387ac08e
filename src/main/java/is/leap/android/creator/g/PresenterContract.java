/*
 * Calls the host makes on the presenter: start, open a project, and forward activity pause and
 * resume.
 */
package is.leap.android.creator.g;

import android.app.Activity;

public interface PresenterContract {
  public void openProject(String projectName);

  public void onActivityPause();

  public void onActivityResume(Activity activity);

  public void start();
}
