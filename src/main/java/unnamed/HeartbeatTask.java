package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * A timer job. With a SessionTask it watches a registration: it puts the code image, the code
 * field and the send command on the settings form, then the new id. With a number it sends a
 * keep-alive on the connection it started on; after that many failed sends in a row it reports
 * the connection lost.
 */
public final class HeartbeatTask extends TimerTask {
    private final SessionTask session;
    private final int failureLimit;
    private int failures;
    private boolean imageShown;
    private boolean signedIn;
    private WorkerThread transport;

    public HeartbeatTask(SessionTask session) {
        this.session = session;
        // The failure limit is not used when watching a registration.
        this.failureLimit = 0;
    }

    public HeartbeatTask(int failureLimit) {
        this.session = null;
        this.failureLimit = failureLimit;
    }

    public void run() {
        if (this.session != null) {
            watchRegistration();
            return;
        }
        if (this.transport == null) {
            // The task binds to the connection that is current at its first run.
            this.transport = MessengerClient.transport;
        }
        // a new connection has its own keep-alive; this one ends with its session
        if (this.transport != MessengerClient.transport || this.signedIn && !MessengerClient.isSignedIn()) {
            cancel();
            return;
        }
        // Until the first sign-in the task only waits. After that, a sign-out ends it through the
        // check above.
        this.signedIn = MessengerClient.isSignedIn();
        if (!this.signedIn) {
            return;
        }
        try {
            this.transport.send(new Frame(0, 5, 0L, new byte[0], new byte[0]));
            // Only failures in a row count; one successful send starts the count again.
            this.failures = 0;
        } catch (ProtocolException e) {
            // A limit of 0 or 1 gives up on the first failed send.
            if (++this.failures >= this.failureLimit) {
                this.transport.onMessage("keep-alive");
                cancel();
            }
        }
    }

    private void watchRegistration() {
        SettingsScreen settings = Flags.settingsScreen;
        if (settings == null || this.session.isExpired()) {
            cancel();
            return;
        }
        // The task runs again and again, so imageShown makes sure the image, field and command are
        // added once.
        if (this.session.image != null && !this.imageShown) {
            this.imageShown = true;
            settings.form.append(new ImageItem(null, this.session.image, Item.LAYOUT_CENTER, ""));
            settings.form.append(settings.codeField);
            settings.form.addCommand(settings.sendCommand);
        }
        // Once the new id is shown there is nothing left to watch.
        if (this.session.newId != null) {
            settings.form.append(new StringItem(Lang.get("I4"), this.session.newId));
            cancel();
        }
    }
}
