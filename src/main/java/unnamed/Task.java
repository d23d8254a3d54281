package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/** A request to the server and the handling of its answer, run by MessengerClient. */
public abstract class Task {
    private static int lastRequest;
    public boolean blocking;
    public volatile boolean done;
    public volatile int progress;
    protected long requestId;
    protected long timeout = 60000L;
    private final long created = System.currentTimeMillis();

    /** Most requests need a signed-in session. */
    public boolean isReady() {
        return MessengerClient.isSignedIn();
    }

    public abstract void execute() throws ProtocolException;

    /** True when the message was this task's. */
    public abstract boolean handle(Message message) throws ProtocolException;

    public boolean isDone() {
        return this.done;
    }

    public boolean isExpired() {
        // A finished task never expires; the timeout counts from construction, not from the send.
        return !this.done && System.currentTimeMillis() - this.created > this.timeout;
    }

    protected final void send(int family, int subtype, byte[] data) {
        // Every send takes a new id, so isReply matches only this task's most recent request.
        this.requestId = ++lastRequest;
        MessengerClient.transport.send(new Frame(family, subtype, this.requestId, new byte[0], data));
    }

    protected final boolean isReply(Message message, int family, int subtype) {
        return message != null && message.is(family, subtype) && message.requestId == this.requestId;
    }


    /** A string with a byte length. */
    static void writeBStr(DataOutputStream out, String s) throws IOException {
        byte[] b = ByteUtil.toBytes(s);
        // The length goes in one byte, so the string must encode to at most 255 bytes.
        out.writeByte(b.length);
        out.write(b);
    }

    /** A string with a word length. */
    static void writeStr(DataOutputStream out, String s) throws IOException {
        // Null is written as an empty string with length 0.
        byte[] b = ByteUtil.toBytes(s == null ? "" : s);
        out.writeShort(b.length);
        out.write(b);
    }
}
