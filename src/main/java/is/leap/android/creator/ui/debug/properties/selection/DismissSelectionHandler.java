/*
 * Singleton one-argument Kotlin callback for property selection: invoke casts its argument to
 * UserProperty, then onSelected only checks it for null and returns Unit.
 */
package is.leap.android.creator.ui.debug.properties.selection;

import kotlin.Unit;

import is.leap.android.creator.model.data.UserProperty;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissSelectionHandler extends Lambda implements Function1 {
  public static final DismissSelectionHandler INSTANCE = new DismissSelectionHandler();

  @Override
  public Object invoke(Object p1) {
    onSelected((UserProperty) p1);
    return Unit.INSTANCE;
  }

  DismissSelectionHandler() {
    super(1);
  }

  /**
   * A null property throws here; any other property is accepted with no further effect.
   */
  public final void onSelected(UserProperty it) {
    Intrinsics.checkNotNullParameter(it, "it");
  }
}
