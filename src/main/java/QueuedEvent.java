/**
 * An input action waiting in Sol4p.eventQueue, with the time it was queued.
 */
public final class QueuedEvent {

    public final int action;

    public final long timestamp;

    public QueuedEvent(int action, long timestamp) {
        this.action = action;
        this.timestamp = timestamp;
    }
}
