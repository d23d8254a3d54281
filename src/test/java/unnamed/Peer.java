/*
 * Signs a second account in at the local server on Harness.flapPort using the frames the client
 * itself uses, so tests can receive what the client sends and send it frames. The constructor runs
 * the whole sign-in in order: login, roster request and parse, a frame carrying TLV 6, then family
 * 1 subtype 2. After that, send writes frames, and next or nextMessage read until the wanted
 * family and subtype arrive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/** Another account signed in at the stand-in over a plain socket, speaking the client's frames. */
final class Peer implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Frame number for outgoing frames; send pre-increments it, so the first frame carries 1.
     */
    private int sequence;
    /** The server's list at sign-in: "type:name" rows. */
    final Vector roster = new Vector();

    Peer(String id, String password) throws Exception {
        this.socket = new Socket("127.0.0.1", Harness.flapPort);
        // With this timeout, a read in next that gets no bytes for ten seconds fails with
        // SocketTimeoutException instead of blocking the test.
        this.socket.setSoTimeout(10000);
        this.in = new DataInputStream(this.socket.getInputStream());
        this.out = this.socket.getOutputStream();
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(login);
        // Login body is two TLVs: type 1 with the id, then type 0x25 with the 16-byte password
        // digest; writeBytes keeps only each char's low byte, so the length written matches the
        // bytes only for one-byte characters.
        d.writeShort(1);
        d.writeShort(id.length());
        d.writeBytes(id);
        d.writeShort(0x25);
        d.writeShort(16);
        d.write(ByteUtil.digest(ByteUtil.toBytes(password)));
        send(0x17, 2, login.toByteArray());
        Message reply = nextMessage(0x17, 3);
        // A TLV of type 8 in the reply means a refusal; any reply without it counts as success.
        if (reply.readTlvs(reply.data.length).get(new Integer(8)) != null) {
            throw new IllegalStateException("login refused");
        }
        send(0x13, 5, new byte[0]);
        Message list = nextMessage(0x13, 6);
        // Roster body: one byte, a word count, then per row a name string, four skipped bytes, the
        // type word and a length-prefixed block that is skipped; e.g. a group Work of type 1
        // becomes the row "1:Work".
        list.readByte();
        for (int count = list.readWord(); count > 0; --count) {
            String name = list.readStr();
            list.readBytes(4);
            this.roster.addElement(list.readWord() + ":" + name);
            list.readBytes(list.readWord());
        }
        // TLV type 6, length 4, value zero; StatusTest reads TLV 6 of presence frames as the
        // status dword.
        send(1, 0x1E, new byte[] {0, 6, 0, 4, 0, 0, 0, 0});
        send(1, 2, new byte[0]);
    }

    void send(int family, int subtype, byte[] data) throws Exception {
        this.out.write(new Frame(family, subtype, 0L, new byte[0], data).toBytes(++this.sequence));
        this.out.flush();
    }

    /** The next frame of that SNAC, as bytes; others are passed over. */
    byte[] next(int family, int subtype) throws Exception {
        while (true) {
            byte[] head = new byte[6];
            this.in.readFully(head);
            // The word at offset 4 of the six-byte header is the payload length, so a header
            // holding 10 makes a 16-byte frame.
            byte[] frame = new byte[6 + ByteUtil.getWord(head, 4)];
            System.arraycopy(head, 0, frame, 0, 6);
            this.in.readFully(frame, 6, frame.length - 6);
            // Frames of any other family or subtype are read in full and dropped, so later calls
            // never see them.
            if (Message.parse(frame, 0, frame.length).is(family, subtype)) {
                return frame;
            }
        }
    }

    Message nextMessage(int family, int subtype) throws Exception {
        byte[] frame = next(family, subtype);
        return Message.parse(frame, 0, frame.length);
    }

    /** A chat message on channel 1. */
    void text(String to, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Eight-byte cookie of 1, then channel word 1 and the recipient as a byte-prefixed string.
        d.writeLong(1L);
        d.writeShort(1);
        Task.writeBStr(d, to);
        Task.writeStr(d, text);
        send(4, 6, bytes.toByteArray());
    }

    public void close() throws Exception {
        this.socket.close();
    }
}
