package unnamed;

/**
 * The traffic display: while active it shows the bytes of this session and of all sessions and
 * what they cost at the price per megabyte of the settings (int 70 in hundredths, string 6 the
 * currency), refreshed on each count.
 */
public final class ScreenBinder {
    private static final long MEGABYTE = 1048576L;
    public TextScreen display;
    private boolean active;

    public ScreenBinder() {
    }

    /**
     * The display is made once; the skin is applied again on each activation.
     */
    public final void setActive(boolean on) {
        this.active = on;
        if (on) {
            if (this.display == null) {
                this.display = new TextScreen(Lang.get("F4"));
            }

            Codec.applySkin(this.display);
            this.update();
        }
    }

    /** Refills the display with the current counts while it is active. */
    final void update() {
        TextScreen screen = this.display;
        // Counts made while inactive are shown at the next activation.
        if (!this.active || screen == null) {
            return;
        }

        long sent = Cleanup.sessionSent();
        long received = Cleanup.sessionReceived();
        // Totals are the stored counts (longs 193 and 194) plus this session's.
        long totalSent = Flags.getLong(193) + sent;
        long totalReceived = Flags.getLong(194) + received;
        int color = screen.getTextColor();
        screen.beginUpdate();
        screen.clear();
        addSection(screen, "tr1", sent, received, color);
        // An empty row separates this session from all sessions.
        screen.addText("", color, 0, 0);
        addSection(screen, "tr2", totalSent, totalReceived, color);
        screen.endUpdate();
    }

    private static void addSection(TextScreen screen, String titleKey, long sent, long received, int color) {
        screen.addText(Lang.get(titleKey), color, 1, 0);
        screen.addText(Lang.get("tr3") + ": " + sent, color, 0, 0);
        screen.addText(Lang.get("tr4") + ": " + received, color, 0, 0);
        screen.addText(Lang.get("tr5") + ": " + (sent + received), color, 0, 0);
        screen.addText(Lang.get("tr6") + ": " + cost(sent + received), color, 0, 0);
    }

    /** The price of the bytes, as ByteUtil.formatValue shows hundredths, and the currency. */
    private static String cost(long bytes) {
        // Multiplying first keeps fractions of a megabyte: 3 MB (3145728 bytes) at price 150 gives
        // 450 hundredths, 4.50.
        long hundredths = bytes * Flags.getInt(70) / MEGABYTE;
        String currency = Flags.getString(6);
        // With an empty currency no trailing space is added.
        return ByteUtil.formatValue((int) hundredths) + (currency.length() > 0 ? " " + currency : "");
    }
}
