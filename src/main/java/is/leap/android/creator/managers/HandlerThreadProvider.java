/*
 * Kotlin lazy initializer that BeaconManager uses to create its beacon HandlerThread. Each invoke
 * asks AndroidUtils.startHandlerThread for a thread named with BeaconManager's tag, and the Lazy
 * wrapper calls it once.
 */
package is.leap.android.creator.managers;

import android.os.HandlerThread;

import is.leap.android.creator.h.AndroidUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HandlerThreadProvider extends Lambda<HandlerThread> implements Function0<HandlerThread> {
    public static final HandlerThreadProvider INSTANCE = new HandlerThreadProvider();

    HandlerThreadProvider() {
        super(0);
    }

    @Override
    public final HandlerThread invoke() {
        return AndroidUtils.startHandlerThread(BeaconManager.getTag());
    }
}
