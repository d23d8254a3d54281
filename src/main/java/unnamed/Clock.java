package unnamed;

/** The time of day as shown beside the status icon. */
public final class Clock {
    public static String now() {
        int[] parts = ByteUtil.splitTime(ByteUtil.currentTime(false));
        // The hour is not zero-padded (9:05); formatDate writes 09:05.
        return parts[2] + ":" + (parts[1] < 10 ? "0" : "") + parts[1];
    }
}
