package unnamed;

/** One stored message of a history: direction 0 received, otherwise sent. */
public final class HistoryEntry {
    public String author;
    public String text;
    public String time;
    public String preview;
    /**
     * Only 0 reads as received; any other value counts as sent.
     */
    public byte direction;
}
