/*
 * Lazy initializer for LogDispatcher's debugEnabled value. invoke boxes the result of
 * AppUtils.isAlwaysTrue(), so the kotlin Lazy computes it only on first access.
 */
package is.leap.android.core.logging;

import is.leap.android.core.util.AppUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DebugEnabledInitializer extends Lambda<Object> implements Function0<Object> {
    public static final DebugEnabledInitializer INSTANCE = new DebugEnabledInitializer();

    DebugEnabledInitializer() {
        // Arity 0 matches Function0, which takes no arguments.
        super(0);
    }

    public final boolean isAlwaysTrue() {
        return AppUtils.isAlwaysTrue();
    }

    @Override
    public Object invoke() {
        return isAlwaysTrue() ? Boolean.TRUE : Boolean.FALSE;
    }
}
