/*
 * Signs in, or, with the two-argument constructor, changes the own nick at the server. Sign-in
 * opens the transport and sends the id with a password digest. handle then checks the login reply,
 * asks for the roster, reads it into ExportItems, sends status and capabilities, and marks the
 * client signed in, raising progress through 25, 50, 75 and 100. The nick form sends one string
 * and ends on the matching reply.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import mip.MIP;

/**
 * Signs in (id, password, host, port, attempt): login, roster, status, ready. Signed in, the
 * (id, nick) form stores the own nick at the server.
 */
public final class LoginTask extends Task {
    /**
     * The status SNAC: TLV 6 (status at 4) and TLV 0x0C, the 37-byte connection block (protocol
     * version at 21, three client stamps at 35, 39 and 43).
     */
    public static byte[] statusTemplate = new byte[49];
    private final String id;
    private final String password;
    private final String host;
    private final String port;
    private final String nick;
    private final int attempt;

    static {
        // Only the two TLV headers are filled here: type 6 with length 4 at offset 0, and type
        // 0x0C with length 37 at offset 8. The 12 bytes of headers and status plus 37 block bytes
        // give the array's 49, and the value bytes stay zero in this code.
        ByteUtil.putWord(statusTemplate, 0, 6);
        ByteUtil.putWord(statusTemplate, 2, 4);
        ByteUtil.putWord(statusTemplate, 8, 0x0C);
        ByteUtil.putWord(statusTemplate, 10, 37);
    }

    public LoginTask(String id, String password, String host, String port, int attempt) {
        this.id = id;
        this.password = password;
        this.host = host;
        this.port = port;
        this.attempt = attempt;
        this.nick = null;
        this.blocking = true;
    }

    public LoginTask(String id, String nick) {
        this.id = id;
        this.nick = nick;
        this.password = this.host = this.port = null;
        this.attempt = 0;
    }

    public boolean isReady() {
        // A sign-in waits until the client is signed out, and a nick change waits until it is
        // signed in, so neither runs in the other state.
        return this.nick == null ? !MessengerClient.isSignedIn() : MessengerClient.isSignedIn();
    }

    public void execute() throws ProtocolException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (this.nick != null) {
                writeStr(out, this.nick);
                send(0x15, 4, bytes.toByteArray());
                return;
            }
            try {
                // If the connection fails, the task is ended and code 110 is thrown with the
                // attempt number as detail.
                MessengerClient.transport.open(this.host, this.port);
            } catch (Exception e) {
                this.done = true;
                throw new ProtocolException(110, this.attempt);
            }
            byte[] uin = ByteUtil.toBytes(this.id);
            // The login body is two TLVs: type 1 with the id bytes, and type 0x25 with a fixed
            // length of 16 holding ByteUtil.digest of the password, so the digest is taken to be
            // 16 bytes.
            out.writeShort(1);
            out.writeShort(uin.length);
            out.write(uin);
            out.writeShort(0x25);
            out.writeShort(16);
            out.write(ByteUtil.digest(ByteUtil.toBytes(this.password)));
            send(0x17, 2, bytes.toByteArray());
            this.progress = 25;
        } catch (IOException e) {
            throw new ProtocolException(110, 1);
        }
    }

    public boolean handle(Message message) throws ProtocolException {
        // In either mode, a channel 4 frame arriving before the task is done aborts it with code
        // 112, which isFatal counts as fatal because it is below 200.
        if (message != null && message.channel == 4 && !this.done) {
            this.done = true;
            throw new ProtocolException(112, 0);
        }
        if (this.nick != null) {
            if (isReply(message, 0x15, 5)) {
                this.done = true;
                return true;
            }
            return false;
        }
        if (isReply(message, 0x17, 3)) {
            // The login reply is read as TLVs over the whole data. When TLV 8 is present it is the
            // error, and its first word becomes the detail of code 111.
            Hashtable tlvs = message.readTlvs(message.data.length);
            byte[] error = (byte[])tlvs.get(new Integer(8));
            if (error != null) {
                this.done = true;
                throw new ProtocolException(111, ByteUtil.getWord(error, 0));
            }
            this.progress = 50;
            send(0x13, 5, new byte[0]);
            return true;
        }
        if (isReply(message, 0x13, 6)) {
            // The roster is read first, so ExportItems and flag 85 hold the new list before
            // status, capabilities and SNAC 1/2 go out and onSignedIn runs.
            readRoster(message);
            this.progress = 75;
            MessengerClient.sendStatus(true, true);
            MessengerClient.sendCapabilities(Flags.getInt(94));
            send(1, 2, new byte[0]);
            MessengerClient.onSignedIn();
            MIP.connected = true;
            this.progress = 100;
            this.done = true;
            ExportItems.refresh();
            return true;
        }
        return false;
    }

    private static void readRoster(Message message) {
        ExportItems.clear();
        message.readByte();
        for (int count = message.readWord(); count > 0; --count) {
            String name = message.readStr();
            int gid = message.readWord();
            int iid = message.readWord();
            int type = message.readWord();
            int tlvLength = message.readWord();
            // Each item's TLVs are bounded by its own length word, so the cursor ends at the next
            // item. A nick in TLV 0x131 replaces the name as display text, and the presence of TLV
            // 0x66 sets flag 2.
            Hashtable tlvs = message.readTlvs(message.pos + tlvLength);
            byte[] nick = (byte[])tlvs.get(new Integer(0x131));
            ExportItem item = new ExportItem(name, nick == null ? name : ByteUtil.bytesToString(nick, 0, nick.length, true), type, gid, iid);
            if (tlvs.get(new Integer(0x66)) != null) {
                item.flags |= 2;
            }
            if (type == 4) {
                // the privacy item: its id is where MessengerClient sends the privacy setting
                Flags.setInt(85, iid);
            }
            ExportItems.add(item);
        }
    }
}
