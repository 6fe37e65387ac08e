package is.leap.android.core.data;

import is.leap.android.core.util.AppUtils;

import oa.n_2;

/**
 * Lazy supplier whose result is cached by ApiKeyStore's devModeCheck, so it runs at most once per
 * store.
 */
final class DevModeCheck extends n_2 implements na.a_2 {

  public static final DevModeCheck instance = new DevModeCheck();


  DevModeCheck (){
    // Zero is the arity passed to the superclass.
    super(0);
  }

  public final boolean isDevModeSupported() {
    return AppUtils.isAlwaysTrue();
  }

  @Override
  public Object invoke() {
    return isDevModeSupported();
  }
}
