package is.leap.android.creator.ui.debug.properties.selection;

import aa.y_2;

import is.leap.android.creator.model.data.UserProperty;

import na.l_2;

import oa.m_2;
import oa.n_2;

final class NoOpSelectionHandler extends n_2 implements l_2 {
  public static final NoOpSelectionHandler INSTANCE = new NoOpSelectionHandler();

  @Override
  public Object invoke(Object p1) {
    onSelected((UserProperty) p1);
    return y_2.a;
  }

  NoOpSelectionHandler() {
    super(1);
  }

  public final void onSelected(UserProperty it) {
    m_2.f(it, "it");
  }
}
