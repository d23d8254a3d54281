/*
 * Handles every server frame that no task claimed: dispatch ignores null, turns a channel 4 frame
 * into a ProtocolException, drops anything not on channel 2, and picks a handler by family and
 * subtype. The handlers read fields in wire order, update contacts through ExportItems and refresh
 * the list, and pass texts, alerts and typing to Codec. Unknown senders become temporary contacts
 * through contact, while presence and the offline case ignore unknown ids. answerAway and sendText
 * write the header that incoming and the 4/0x0B case skip: an 8-byte timestamp and a 2-byte
 * channel.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;


/** What no task claims: presence, messages, typing, away-status requests, authorization. */
public final class Router {
    private static final String AWAY_REQUEST = "AwayStat";

    public static void dispatch(Message m) throws ProtocolException {
        if (m == null) {
            return;
        }
        if (m.channel == 4) {
            // a frame the transport made when the connection broke, or the server closing it
            throw new ProtocolException(m.data.length == 1 ? 120 : 112, 0);
        }
        if (m.channel != 2) {
            return;
        }
        if (m.is(3, 0x0B)) {
            presence(m);
        } else if (m.is(3, 0x0C)) {
            // An offline notice for an id not in the list is ignored; a known contact gets
            // presence -1.
            ExportItem item = ExportItems.findItem(m.readBStr());
            if (item != null) {
                item.presence = -1;
                ExportItems.refresh();
            }
        } else if (m.is(4, 7)) {
            incoming(m);
        } else if (m.is(4, 0x0B)) {
            // Skips the 8-byte timestamp and 2-byte channel, the same 10 bytes answerAway writes
            // before the id; the word after the id is skipped before the title and text.
            m.readBytes(10);
            ExportItem item = contact(m.readBStr());
            m.readWord();
            String title = m.readStr();
            Codec.showText(item.getTitle() + "\n" + title + "\n" + m.readStr());
        } else if (m.is(4, 0x14)) {
            m.readBytes(10);
            Codec.onTyping(contact(m.readBStr()));
        } else if (m.is(4, 1)) {
            throw new ProtocolException(204, m.readWord());
        } else if (m.is(0x13, 0x19)) {
            ExportItem item = contact(m.readBStr());
            Codec.showAlert(Lang.get("P3"), item.getTitle() + ": " + m.readStr(), 2, item, 2);
        } else if (m.is(0x13, 0x1B)) {
            ExportItem item = contact(m.readBStr());
            // Only a byte of 1 clears flag 2 on the contact; the text is shown either way.
            if (m.readByte() == 1) {
                item.flags &= ~2;
            }
            ExportItems.refresh();
            Codec.showText(item.getTitle() + "\n" + m.readStr());
        }
    }

    private static void presence(Message m) {
        ExportItem item = ExportItems.findItem(m.readBStr());
        if (item == null) {
            return;
        }
        m.readWord();
        m.readWord();
        // The TLVs run from the current position to the end of the data; TLV 6 holds the status as
        // a dword, and without it the status index is 0.
        Hashtable tlvs = m.readTlvs(m.data.length);
        byte[] status = (byte[])tlvs.get(new Integer(6));
        item.presence = status == null ? 0 : ByteUtil.statusIndex(ByteUtil.getDWord(status, 0));
        byte[] caps = MessengerClient.mergeBlocks((byte[])tlvs.get(new Integer(0x0D)), (byte[])tlvs.get(new Integer(0x19)));
        byte[] dc = (byte[])tlvs.get(new Integer(0x0C));
        // A missing or shorter TLV 0x0C skips client detection and leaves field 2 alone, but field
        // 197 is still set from the capabilities below.
        if (dc != null && dc.length >= 37) {
            MessengerClient.detectClient(item, ByteUtil.getDWord(dc, 23), ByteUtil.getDWord(dc, 27), ByteUtil.getDWord(dc, 31), caps, ByteUtil.getWord(dc, 9), false);
            String name = MessengerClient.lookupClientName(item.getIntField(76));
            if (name != null && name.length() > 0) {
                // trim drops the joining space when field 2 was empty, so a name "X" with an empty
                // field gives "X".
                item.setField(2, (name + " " + item.getField(2)).trim());
            }
        }
        item.setIntField(197, caps == null ? -1 : MessengerClient.matchSignature(caps));
        ExportItems.refresh();
    }

    private static void incoming(Message m) {
        // Skips the 8-byte timestamp; the channel word then chooses plain text (1) or the
        // away-request scan (2), and other channels are dropped, though contact has already added
        // an unknown sender.
        m.readBytes(8);
        int channel = m.readWord();
        ExportItem item = contact(m.readBStr());
        if (channel == 1) {
            String text = m.readStr();
            HistoryStore.addEntry(item.getField(0), text, (byte)0, item.getTitle(), System.currentTimeMillis());
            Codec.onMessage(item, text);
        } else if (channel == 2) {
            // The rest of the frame is decoded as one string and searched anywhere for the marker,
            // so its position in the data does not matter.
            String rest = ByteUtil.bytesToString(m.data, m.pos, m.remaining(), false);
            if (rest.indexOf(AWAY_REQUEST) != -1) {
                answerAway(item.getField(0));
            }
        }
    }

    /** The own x-status title and text (strings 39 and 7) for one who asked. */
    private static void answerAway(String id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(System.currentTimeMillis());
            out.writeShort(2);
            Task.writeBStr(out, id);
            out.writeShort(3);
            Task.writeStr(out, Flags.getString(39));
            Task.writeStr(out, Flags.getString(7));
            MessengerClient.transport.send(new Frame(4, 0x0B, 0L, new byte[0], bytes.toByteArray()));
        } catch (IOException e) {
        }
    }

    /** The contact with this id; one not in the list becomes a temporary contact (flag 8). */
    private static ExportItem contact(String id) {
        ExportItem item = ExportItems.findItem(id);
        if (item == null) {
            // The id serves as the title as well, since nothing else is known about the sender.
            item = new ExportItem(id, id, 0, 0, 0);
            item.flags |= 8;
            ExportItems.add(item);
        }
        return item;
    }

    /** Sends a chat message. */
    public static void sendText(String id, String text) throws ProtocolException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The same header incoming reads: 8 bytes it skips, then channel 1 for plain text.
            out.writeLong(System.currentTimeMillis());
            out.writeShort(1);
            Task.writeBStr(out, id);
            Task.writeStr(out, text);
            MessengerClient.transport.send(new Frame(4, 6, 0L, new byte[0], bytes.toByteArray()));
        } catch (IOException e) {
            throw new ProtocolException(240, 0);
        }
    }
}
