/*
 * Supplies the fixed set of log filter categories, each a FilterType pairing a short key with its
 * display label.
 */
package is.leap.android.creator.ui.debug.logging.filter;

import kotlin.collections.CollectionsKt;

import is.leap.android.creator.model.data.FilterType;

import java.util.List;

public final class LogCategories {
  /**
   * Built once at class load, so getCategories returns this same list on every call, with its five
   * entries always in this order.
   */
  private static final List<FilterType> categories = CollectionsKt.listOf(new FilterType[]{
      new FilterType("Finder", "Finder Log"), new FilterType("Network", "Network Log"),
      new FilterType("Public", "Public Methods Log"),
      new FilterType("Error", "Error Log"), new FilterType("App", "Application LifeCycle Log")
      });

  public static final List<FilterType> getCategories() {
    return categories;
  }
}
