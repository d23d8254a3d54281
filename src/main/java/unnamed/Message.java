/*
 * Splits a received frame into its channel, SNAC family, subtype and request id, and copies the
 * rest into data. The read methods consume data in order through the shared cursor pos; each read
 * advances pos by what it took, so the calls must follow the layout of the payload.
 */
package unnamed;

import java.util.Hashtable;

/** An incoming FLAP frame (a SNAC on channel 2), read front to back. */
public final class Message {
    public int channel;
    public int family;
    public int subtype;
    public long requestId;
    public byte[] data;
    public int pos;

    public static Message parse(byte[] bytes, int off, int len) {
        Message m = new Message();
        // The frame header is 6 bytes with the channel at offset 1. Only a channel 2 frame of at
        // least 16 bytes also has its 10-byte SNAC header removed; for off 0, len 20 on channel 2,
        // data gets bytes 16 to 19, 4 in all.
        m.channel = bytes[off + 1];
        int start = off + 6;
        if (m.channel == 2 && len >= 16) {
            m.family = ByteUtil.getWord(bytes, start);
            m.subtype = ByteUtil.getWord(bytes, start + 2);
            // The mask keeps the 32-bit id unsigned inside the long.
            m.requestId = ByteUtil.getDWord(bytes, start + 6) & 0xFFFFFFFFL;
            start += 10;
        }
        m.data = new byte[off + len - start];
        System.arraycopy(bytes, start, m.data, 0, m.data.length);
        return m;
    }

    public boolean is(int family, int subtype) {
        return this.channel == 2 && this.family == family && this.subtype == subtype;
    }

    public int remaining() {
        return this.data.length - this.pos;
    }

    public int readByte() {
        return this.data[this.pos++] & 0xFF;
    }

    public int readWord() {
        this.pos += 2;
        return ByteUtil.getWord(this.data, this.pos - 2);
    }

    public int readDWord() {
        this.pos += 4;
        return ByteUtil.getDWord(this.data, this.pos - 4);
    }

    public byte[] readBytes(int n) {
        byte[] out = new byte[n];
        System.arraycopy(this.data, this.pos, out, 0, n);
        this.pos += n;
        return out;
    }

    /** A string with a byte length. */
    public String readBStr() {
        int n = readByte();
        return ByteUtil.bytesToString(readBytes(n), 0, n, true);
    }

    /** A string with a word length. */
    public String readStr() {
        int n = readWord();
        return ByteUtil.bytesToString(readBytes(n), 0, n, true);
    }

    /** The TLVs from the cursor to end, by type (the cursor moves to end). */
    public Hashtable readTlvs(int end) {
        Hashtable tlvs = new Hashtable();
        while (this.pos + 4 <= end) {
            int type = readWord();
            tlvs.put(new Integer(type), readBytes(readWord()));
        }
        return tlvs;
    }
}
