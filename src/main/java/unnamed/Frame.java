/*
 * Builds the bytes of one outgoing frame: a 6-byte header (marker, channel, sequence word, length
 * word), then a 10-byte SNAC header when family is nonzero, then extra and data.
 */
package unnamed;

/** An outgoing SNAC in a FLAP frame; family 0 is a bare frame on channel subtype. */
public final class Frame {
    public final int family;
    public final int subtype;
    public final long requestId;
    private final byte[] extra;
    private final byte[] data;

    public Frame(int family, int subtype, long requestId, byte[] extra, byte[] data) {
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        // A null extra or data is held as an empty array so toBytes can measure and copy both.
        this.extra = extra == null ? new byte[0] : extra;
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] toBytes(int sequence) {
        // Family 1 with 4 data bytes and no extra gives a 20-byte frame whose length word is 14.
        int head = this.family == 0 ? 0 : 10;
        byte[] out = new byte[6 + head + this.extra.length + this.data.length];
        out[0] = 0x2A;
        out[1] = (byte)(this.family == 0 ? this.subtype : 2);
        ByteUtil.putWord(out, 2, sequence);
        ByteUtil.putWord(out, 4, out.length - 6);
        if (head != 0) {
            ByteUtil.putWord(out, 6, this.family);
            ByteUtil.putWord(out, 8, this.subtype);
            // Bytes 10 and 11 stay zero from the new array; the request id fills bytes 12 to 15.
            ByteUtil.putDWord(out, 12, this.requestId);
        }
        System.arraycopy(this.extra, 0, out, 6 + head, this.extra.length);
        System.arraycopy(this.data, 0, out, 6 + head + this.extra.length, this.data.length);
        return out;
    }
}
