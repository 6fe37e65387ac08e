/*
 * Sets a SettingsPresenter's analytics field to the given tracker after construction.
 */
package app.login;

import model.AnalyticsTracker;

public final class ShopHelperInjector {
  public static void setHelper(SettingsPresenter instance, AnalyticsTracker tracker) {
    instance.analytics = tracker;
  }
}
