package unnamed;

/**
 * The traffic counter: bytes of this session, added to the stored totals (longs 193 sent, 194
 * received) when the session ends.
 */
public final class Cleanup {
    public static ScreenBinder holder = new ScreenBinder();
    private static long sent;
    private static long received;

    /** Called by the transports with the bytes they wrote and read. */
    public static void count(int sentBytes, int receivedBytes) {
        // Both counters change under one lock, so perform never sees half an update.
        synchronized (Cleanup.class) {
            sent += sentBytes;
            received += receivedBytes;
        }

        holder.update();
    }

    /** On sign-out: the session's bytes go into the totals and the session starts from zero. */
    public static void perform() {
        synchronized (Cleanup.class) {
            // The totals are added and the counters zeroed under the same lock. Bytes counted
            // meanwhile go into the next session and are not lost.
            Flags.setLong(193, Flags.getLong(193) + sent);
            Flags.setLong(194, Flags.getLong(194) + received);
            sent = 0L;
            received = 0L;
        }

        Flags.save();
        holder.update();
    }

    static synchronized long sessionSent() {
        return sent;
    }

    static synchronized long sessionReceived() {
        return received;
    }
}
