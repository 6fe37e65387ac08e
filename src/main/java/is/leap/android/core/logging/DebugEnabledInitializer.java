package is.leap.android.core.logging;

import is.leap.android.core.util.AppUtils;

import na.a_2;
import oa.n_2;

/**
 * Supplies the lazily evaluated debug check for LogDispatcher.
 */
final class DebugEnabledInitializer extends n_2 implements a_2 {
    public static final DebugEnabledInitializer INSTANCE = new DebugEnabledInitializer();

    DebugEnabledInitializer() {
        super(0);
    }

    public final boolean isAlwaysTrue() {
        return AppUtils.isAlwaysTrue();
    }

    @Override
    public Object invoke() {
        // Boxes the check result to match the untyped invoke signature.
        return isAlwaysTrue() ? Boolean.TRUE : Boolean.FALSE;
    }
}
