package is.leap.android.core.analytics;

import is.leap.android.core.LeapLogger;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Holds analytics event payloads until they are drained
 */
public final class EventQueue {
    /**
     * Not synchronized; enqueue, isFull and drainEvents must be called from one thread or under
     * outside locking.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Full at 5 entries, but enqueue still accepts more, so callers must check isFull and drain.
     */
    private int maxSize = 5;

    /**
     * Appends an event payload to the queue
     * @param eventPayload A [JSONObject] representing the event
     */
    public final void enqueue(final JSONObject eventPayload) {
        events.add(eventPayload);
        LeapLogger.analytics(Intrinsics.stringPlus("append(): Queue size now: ", events.size()));
    }

    /**
     * Returns `true` if the queue size has reached the maximum allowed size
     */
    public final boolean isFull() {
        return events.size() >= maxSize;
    }

    /**
     * Tells if the event queue is empty
     */
    public final boolean isEmpty() {
        return events.isEmpty();
    }

    /**
     * Returns a copy of the events in the queue and clears the queue
     */
    public final List<JSONObject> drainEvents() {
        // Copy before clearing so the caller gets a list that later enqueues do not change.
        List<JSONObject> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }
}
