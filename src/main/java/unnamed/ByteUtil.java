/*
 * Static helpers for packing and reading integers in byte arrays, and for turning text into bytes
 * and back as UTF-8 or one byte per char. They also cover URL and XML escaping, amounts in
 * hundredths, clock formatting shifted by two hour offsets from Flags, string splitting, status
 * index and bit mapping, and an MD5 digest. Times pass through shift and are then read as GMT, so
 * the printed fields are the shifted wall time.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/** Byte and text helpers shared by the protocol and the screens. */
public final class ByteUtil {
    private static final Random random = new Random();
    /**
     * Indexed by status index; statusBits and statusIndex both translate through this one table,
     * so its order fixes what each index means.
     */
    private static final int[] STATUS_BITS = {0x0, 0x1, 0x5, 0x11, 0x13, 0x20, 0x100};

    public static byte[] parseBytes(String list, char sep, int radix) {
        // split would return one empty part here and parseInt would throw, so empty input gives an
        // empty array. Example: "1, 2a" with ',' and radix 16 gives {1, 42}; a part that is no
        // number in the radix throws NumberFormatException.
        if (list.length() == 0) {
            return new byte[0];
        }
        String[] parts = split(list, sep);
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            out[i] = (byte)Integer.parseInt(parts[i].trim(), radix);
        }
        return out;
    }

    /** False where either array is too short for the compared run. */
    public static boolean arrayEquals(byte[] a, int offA, byte[] b, int offB, int len) {
        // A zero length with offsets in range compares as equal.
        if (a == null || b == null || offA + len > a.length || offB + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (a[offA + i] != b[offB + i]) {
                return false;
            }
        }
        return true;
    }

    public static void putByte(byte[] a, int off, int v) {
        a[off] = (byte)v;
    }

    /**
     * Big-endian, high byte first; only the low 16 bits of v are kept.
     */
    public static void putWord(byte[] a, int off, int v) {
        a[off] = (byte)(v >> 8);
        a[off + 1] = (byte)v;
    }

    /**
     * Four bytes big-endian, as two words: 0x12345678 becomes 12 34 56 78.
     */
    public static void putDWord(byte[] a, int off, long v) {
        putWord(a, off, (int)(v >> 16));
        putWord(a, off + 2, (int)v);
    }

    /**
     * Writes only the low 16 bits; 0x1234 little-endian becomes 34 12.
     */
    public static void writeIntOrdered(byte[] a, int off, int v, boolean littleEndian) {
        if (littleEndian) {
            a[off] = (byte)v;
            a[off + 1] = (byte)(v >> 8);
        } else {
            putWord(a, off, v);
        }
    }

    public static void writeDword(byte[] a, int off, long v, boolean littleEndian) {
        if (littleEndian) {
            // Low word first and each word low byte first, so 0x12345678 becomes 78 56 34 12.
            writeIntOrdered(a, off, (int)v, true);
            writeIntOrdered(a, off + 2, (int)(v >> 16), true);
        } else {
            putDWord(a, off, v);
        }
    }

    public static int getWord(byte[] a, int off) {
        return (a[off] & 0xFF) << 8 | a[off + 1] & 0xFF;
    }

    /**
     * The result is an int, so values from 0x80000000 up come back negative.
     */
    public static int getDWord(byte[] a, int off) {
        return getWord(a, off) << 16 | getWord(a, off + 2);
    }

    public static byte[] toBytes(String s) {
        return toBytes(s, true);
    }

    public static byte[] toBytes(String s, boolean utf8) {
        if (utf8) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        // Used when UTF-8 is not asked for or its encoder throws. Each char keeps only its low
        // byte, so chars above 0xFF lose their upper bits.
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = (byte)s.charAt(i);
        }
        return out;
    }

    public static String bytesToString(byte[] a, int off, int len, boolean utf8) {
        if (utf8) {
            try {
                return new String(a, off, len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        // One char per byte, each read unsigned as 0..255.
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; ++i) {
            sb.append((char)(a[off + i] & 0xFF));
        }
        return sb.toString();
    }

    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        // Escapes the UTF-8 bytes, not the chars. Every byte outside letters, digits, '-', '_' and
        // '.' becomes %XX, so "a b" gives "a%20b".
        byte[] bytes = toBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            int c = bytes[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                sb.append((char)c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** XML escaping. */
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An amount in hundredths, as "12.05". */
    public static String formatValue(int v) {
        // Example: -1205 gives cents 5 and whole 12, so "-12.05"; 7 gives "0.07".
        int cents = Math.abs(v) % 100;
        return (v < 0 ? "-" : "") + Math.abs(v) / 100 + (cents < 10 ? ".0" : ".") + cents;
    }

    /** Reads what formatValue writes back into hundredths; text that is no amount gives 0. */
    public static int parseValue(String s) {
        try {
            // A comma counts as the decimal point.
            s = s.trim().replace(',', '.');
            int dot = s.indexOf('.');
            if (dot < 0) {
                return Integer.parseInt(s) * 100;
            }
            // Pads or cuts the fraction to exactly two digits: "12.5" gives "50" and so 1250,
            // while "1.234" gives "23" and so 123.
            String cents = (s.substring(dot + 1) + "00").substring(0, 2);
            int whole = dot == 0 ? 0 : Integer.parseInt(s.substring(0, dot));
            // The sign is applied to the cents on its own, because the whole part of "-0.5" parses
            // as 0; that input gives -50.
            return whole * 100 + (s.startsWith("-") ? -1 : 1) * Integer.parseInt(cents);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Milliseconds whose GMT reading is the wall time: the device clock corrected by int 90
     * hours gives GMT; without gmt the zone of int 87 is added.
     */
    public static long currentTime(boolean gmt) {
        return shift(System.currentTimeMillis(), gmt);
    }

    private static long shift(long time, boolean gmt) {
        long wall = time + TimeZone.getDefault().getRawOffset() + Flags.getInt(90) * 3600000L;
        return gmt ? wall : wall + Flags.getInt(87) * 3600000L;
    }

    /** [0] seconds, [1] minutes, [2] hour, [3] day, [4] month, [5] year. */
    public static int[] splitTime(long time) {
        // MONTH is zero-based, hence the +1 that gives 1..12.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        return new int[] {c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)};
    }

    public static String formatNow(boolean gmt, boolean withDate) {
        return formatDate(gmt, System.currentTimeMillis(), withDate);
    }

    public static String formatDate(boolean gmt, long time, boolean withDate) {
        int[] p = splitTime(shift(time, gmt));
        String clock = two(p[2]) + ":" + two(p[1]);
        // With the date the text is "dd.mm.yyyy hh:mm", else "hh:mm". two pads single digits, so
        // hour 9 and minute 5 give "09:05".
        return withDate ? two(p[3]) + "." + two(p[4]) + "." + p[5] + " " + clock : clock;
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    public static String[] split(String s, char ch) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // Every separator ends a part: "a,,b" gives a, an empty part and b; a trailing separator
        // gives a trailing empty part; "" gives one empty part.
        while ((at = s.indexOf(ch, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static int randomId() {
        // Masked to 0..65535.
        return random.nextInt() & 0xFFFF;
    }

    /** The status bits the server knows for a status index (0 online .. 6 invisible). */
    public static int statusBits(int status) {
        return status >= 0 && status < STATUS_BITS.length ? STATUS_BITS[status] : 0;
    }

    /** The status index for status bits; 0 (online) where none matches. */
    public static int statusIndex(int bits) {
        for (int i = STATUS_BITS.length - 1; i >= 0; --i) {
            // Only the low 9 bits are compared, and they must match exactly: 0x11 gives 3, while
            // any other flag set within those bits gives 0.
            if ((bits & 0x1FF) == STATUS_BITS[i]) {
                return i;
            }
        }
        return 0;
    }

    public static void refreshScreen(boolean current, boolean list) {
        // current refreshes the item screen in front, when there is one; list refreshes the
        // contact list.
        if (current && ItemScreen.current() != null) {
            ItemScreen.current().refresh();
        }
        if (list) {
            ExportItems.refresh();
        }
    }

    /** MD5 (RFC 1321). */
    public static byte[] digest(byte[] message) {
        // Left-rotation amounts per round, four for each group of 16 rounds.
        int[] s = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
        int[] k = new int[64];
        for (int i = 0; i < 64; ++i) {
            // Round constants: the integer part of |sin(i+1)| times 2^32. The cast goes through
            // long so that values above 2^31 keep their bits.
            k[i] = (int)(long)(Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
        // Room for the data, the 0x80 marker and the 8-byte length, rounded up to whole 64-byte
        // blocks: 55 bytes fit in one block, 56 need two.
        int blocks = (message.length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(message, 0, padded, 0, message.length);
        padded[message.length] = (byte)0x80;
        // The length in bits, written little-endian into the last 8 bytes.
        long bits = (long)message.length * 8;
        for (int i = 0; i < 8; ++i) {
            padded[padded.length - 8 + i] = (byte)(bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; ++block) {
            for (int i = 0; i < 16; ++i) {
                int o = block * 64 + i * 4;
                // Message words are read little-endian.
                m[i] = padded[o] & 0xFF | (padded[o + 1] & 0xFF) << 8 | (padded[o + 2] & 0xFF) << 16 | (padded[o + 3] & 0xFF) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; ++i) {
                int f, g;
                if (i < 16) {
                    f = b & c | ~b & d; g = i;
                } else if (i < 32) {
                    f = d & b | ~d & c; g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d; g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d); g = 7 * i % 16;
                }
                int t = d;
                d = c;
                c = b;
                int sum = a + f + k[i] + m[g];
                // Rounds 0..15 use s[0..3], rounds 16..31 use s[4..7] and so on, cycling every
                // four rounds.
                int r = s[(i >> 4) * 4 + (i & 3)];
                b = b + (sum << r | sum >>> (32 - r));
                a = t;
            }
            // Each block's result is added to the running state.
            a0 += a; b0 += b; c0 += c; d0 += d;
        }
        byte[] out = new byte[16];
        int[] words = {a0, b0, c0, d0};
        for (int i = 0; i < 16; ++i) {
            // The digest is the four state words in order, each low byte first.
            out[i] = (byte)(words[i / 4] >>> (8 * (i % 4)));
        }
        return out;
    }
}
