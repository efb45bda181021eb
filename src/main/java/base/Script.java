package base;

/**
 * A list of commands from data that drives a scene; it waits while busy.
 */
public final class Script {
    public boolean busy;
    public boolean closed;
    public boolean pending;

    public void close() {
        closed = true;
    }

    public void release() {
    }
}
