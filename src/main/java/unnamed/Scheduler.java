package unnamed;

import java.util.TimerTask;

/**
 * Automatic away (settings section 10): signed in and idle for intervalMs (int 99 minutes),
 * with bool 154 the status becomes away (N/A with bool 155); with bool 156 a key press brings
 * the former status back.
 */
public final class Scheduler extends TimerTask {
    /**
     * Read once when the class loads; minutes to milliseconds, e.g. 5 gives 300000; 0 or less
     * disables automatic away.
     */
    public static int intervalMs = Flags.getInt(99) * 60000;
    private static long lastActivity = System.currentTimeMillis();
    /**
     * -1 while not auto-away; otherwise the status to restore.
     */
    private static long formerStatus = -1;

    /** A key was pressed. */
    public static synchronized void touch() {
        lastActivity = System.currentTimeMillis();
        // Restores only a status that run() replaced.
        if (formerStatus >= 0 && Flags.getBool(156)) {
            setStatus(formerStatus);
            formerStatus = -1;
        }
    }

    public void run() {
        synchronized (Scheduler.class) {
            // formerStatus < 0 keeps a second run from saving the away status as the one to
            // restore.
            if (intervalMs > 0 && formerStatus < 0 && Flags.getBool(154) && MessengerClient.isSignedIn()
                    && System.currentTimeMillis() - lastActivity >= intervalMs) {
                formerStatus = Flags.getLong(192);
                setStatus(Flags.getBool(155) ? 2 : 1);
            }
        }
    }

    private static void setStatus(long status) {
        // Stored even when signed out; it is sent only while signed in.
        Flags.setLong(192, status);
        if (MessengerClient.isSignedIn()) {
            try {
                MessengerClient.sendStatus(false, true);
            } catch (ProtocolException e) {
            }
        }
    }
}
