package is.leap.android.creator.ui.debug.developer;

import aa.y_2;

import is.leap.android.creator.model.data.UserProperty;

import na.l_2;

import oa.m_2;
import oa.n_2;

final class ItemClickHandler extends n_2 implements l_2 {
  final DeveloperModeActivity developerModeActivity;

  public final void onItemClick(UserProperty it) {
    m_2.f(it, "it");
    DeveloperModeActivity.handleItemClick(developerModeActivity, it);
  }

  @Override
  public Object invoke(Object p1) {
    onItemClick((UserProperty) p1);
    return y_2.a;
  }

  ItemClickHandler(DeveloperModeActivity developerModeActivity) {
    super(1);
    this.developerModeActivity = developerModeActivity;
  }
}
