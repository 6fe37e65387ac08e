package app.login;

import model.AnalyticsTracker;

public final class ShopHelperInjector {
  public static void setHelper(ShopHelper instance, AnalyticsTracker tracker) {
    instance.tracker = tracker;
  }
}
