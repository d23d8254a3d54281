package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Registration of a new account: asks the server for a code image, which HeartbeatTask puts on
 * the settings form; the form's send command posts the password and code (SNAC 0x17/4), and
 * the answer carries the new id, stored as the first account.
 */
public final class SessionTask extends Task {
    private final String password;
    private final String host;
    private final String port;
    public volatile Image image;
    public volatile String newId;

    public SessionTask(String password, String host, String port) {
        this.password = password;
        this.host = host;
        this.port = port;
        // Blocks other tasks until registration ends.
        this.blocking = true;
        // the user reads the code image and types it: longer than other requests
        this.timeout = 600000L;
    }

    /**
     * Registration runs only while no session is signed in.
     */
    public boolean isReady() {
        return !MessengerClient.isSignedIn();
    }

    public void execute() throws ProtocolException {
        try {
            MessengerClient.transport.open(this.host, this.port);
        } catch (Exception e) {
            // Marked done so the failed task counts as finished.
            this.done = true;
            throw new ProtocolException(110, 0);
        }
        // Asks for the code image, which arrives as 0x17/0x0D.
        send(0x17, 0x0C, new byte[0]);
        this.progress = 25;
    }

    public boolean handle(Message message) throws ProtocolException {
        if (message == null || message.channel != 2) {
            return false;
        }
        if (message.is(0x17, 0x0D)) {
            // A string comes first, then a word length and the PNG bytes.
            message.readStr();
            byte[] png = message.readBytes(message.readWord());
            // Volatile: another thread reads the image to put it on the form.
            this.image = Image.createImage(png, 0, png.length);
            this.progress = 50;
            return true;
        }
        if (message.is(0x17, 5)) {
            Hashtable tlvs = message.readTlvs(message.data.length);
            byte[] uin = (byte[])tlvs.get(new Integer(1));
            // No TLV 1 means refusal; the word in TLV 8, or 0 without it, becomes the error code.
            if (uin == null) {
                byte[] error = (byte[])tlvs.get(new Integer(8));
                throw new ProtocolException(232, error == null ? 0 : ByteUtil.getWord(error, 0));
            }
            // The new id and the password become the first account's login.
            this.newId = ByteUtil.bytesToString(uin, 0, uin.length, true);
            Flags.setString(Flags.accountKeys[0], this.newId);
            Flags.setString(Flags.accountKeys[1], this.password);
            Flags.save();
            this.progress = 100;
            this.done = true;
            // the registration connection is not a session: close it
            MessengerClient.shutdown();
            return true;
        }
        return false;
    }
}
