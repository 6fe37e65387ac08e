/*
 * Adapts a Kotlin one-argument callback for the developer-mode screen by forwarding each item,
 * with the activity captured at construction, to DeveloperModeActivity.handleItemClick.
 */
package is.leap.android.creator.ui.debug.developer;

import kotlin.Unit;

import is.leap.android.creator.model.data.UserProperty;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ItemClickHandler extends Lambda implements Function1 {
  final DeveloperModeActivity developerModeActivity;

  public final void onItemClick(UserProperty it) {
    Intrinsics.checkNotNullParameter(it, "it");
    DeveloperModeActivity.handleItemClick(developerModeActivity, it);
  }

  @Override
  public Object invoke(Object p1) {
    // An argument that is not a UserProperty fails this cast, and a null one fails the check in
    // onItemClick.
    onItemClick((UserProperty) p1);
    return Unit.INSTANCE;
  }

  ItemClickHandler(DeveloperModeActivity developerModeActivity) {
    super(1);
    this.developerModeActivity = developerModeActivity;
  }
}
