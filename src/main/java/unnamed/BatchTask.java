/*
 * Wraps another task between two empty messages: one sent with 0x13/0x11 before the inner task
 * runs, and one with 0x13/0x12 once it reports done. Handling and expiry go to the inner task, and
 * the wrapper counts as done only after the closing message is sent.
 */
package unnamed;

/** Runs one task between the begin-edit and end-edit marks of the server's list. */
public final class BatchTask extends Task {
    private final Task inner;
    private boolean closed;

    public BatchTask(Task inner) {
        this.inner = inner;
    }

    public void execute() throws ProtocolException {
        send(0x13, 0x11, new byte[0]);
        this.inner.execute();
        endIfDone();
    }

    public boolean handle(Message message) throws ProtocolException {
        boolean mine = this.inner.handle(message);
        endIfDone();
        return mine;
    }

    private void endIfDone() {
        // Checked after execute and after every handled message, because the inner task may finish
        // at either point; closed keeps the closing message to one.
        if (this.inner.isDone() && !this.closed) {
            this.closed = true;
            send(0x13, 0x12, new byte[0]);
        }
    }

    public boolean isDone() {
        return this.closed;
    }

    public boolean isExpired() {
        return this.inner.isExpired();
    }
}
