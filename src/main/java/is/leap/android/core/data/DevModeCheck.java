/*
 * Zero-argument Kotlin function object, shared as one instance. Its invoke boxes the result of
 * AppUtils.isAlwaysTrue as a Boolean. ApiKeyStore passes it to LazyKt.lazy and casts the cached
 * value back to Boolean.
 */
package is.leap.android.core.data;

import is.leap.android.core.util.AppUtils;

import kotlin.jvm.internal.Lambda;

final class DevModeCheck extends Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

  public static final DevModeCheck instance = new DevModeCheck();


  DevModeCheck (){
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
