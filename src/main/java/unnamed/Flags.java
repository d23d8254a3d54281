/*
 * Keeps application settings in a static table keyed by int, each value a String, Integer, Boolean
 * or Long put there through the typed setters. Each getter looks the key up and falls back to a
 * built-in default. It returns an empty string, 0 or false when the value it finds has another
 * type. open merges the stored bytes into the table once at start, save writes the whole table
 * back to record 1, and load also merges settings bytes from elsewhere. settingsScreen is the one
 * shared settings form, replaced by reset.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The settings store: values by number, kept in the record store "flags". save writes the
 * entries as a byte stream that load reads back; a downloaded settings resource has the same
 * form (byte type 1 string, 2 int, 3 boolean, 4 long; word key; value).
 */
public final class Flags {
    /**
     * Set by reset; HeartbeatTask reads it and cancels itself when it is null.
     */
    public static SettingsScreen settingsScreen;
    // id and password keys of each account slot; the first pair is the one LoginTask signs in with
    public static final int[] accountKeys = {254, 255, 252, 253, 250, 251};
    public static final String emptyValue = "";
    private static final String STORE = "flags";
    /**
     * Holds only keys that were set or loaded; absent keys are answered by defaultValue, and those
     * defaults are never written by save.
     */
    private static Hashtable values = new Hashtable();

    /**
     * A stored value wins even when its type differs from the default's, and the typed getter then
     * returns its fallback.
     */
    private static Object value(int key) {
        Object stored = values.get(new Integer(key));
        return stored != null ? stored : defaultValue(key);
    }

    // A value that a caller parses or uses as a choice index gets a default that works.
    private static Object defaultValue(int key) {
        // The default's type decides which getter sees it: getInt(2) returns 0, because the
        // default for 2 is the String "5190", while getString(2) returns "5190".
        switch (key) {
            case 1: return "localhost";
            case 2: return "5190";
            case 3: return "en";
            case 13: return "60";
            case 26: return "-1";
            case 9: return "1080";
            case 10: return "8080";
            case 91: return new Integer(3);
            case 95: return new Integer(-1);
            case 98: return new Integer(8);
            case 115: return new Integer(1);
            case 67: case 69: case 89: return new Integer(50);
            case 114: return new Integer(0xFFFFFF);
            case 117: return new Integer(0x3060A0);
            case 118: case 121: case 123: return new Integer(0xFFFFFF);
            case 119: return new Integer(0x0000C0);
            case 120: return new Integer(0x6090D0);
            case 122: return new Integer(0x404040);
            case 124: return new Integer(0x008000);
        }
        // Keys with no default give null, which each getter turns into "", 0, 0L or false.
        return null;
    }

    public static String getString(int key) {
        Object v = value(key);
        return v instanceof String ? (String)v : "";
    }

    public static void setString(int key, String v) {
        // null is stored as "" so save never meets a null value.
        values.put(new Integer(key), v == null ? "" : v);
    }

    public static int getInt(int key) {
        Object v = value(key);
        return v instanceof Integer ? ((Integer)v).intValue() : 0;
    }

    public static void setInt(int key, int v) {
        values.put(new Integer(key), new Integer(v));
    }

    public static boolean getBool(int key) {
        Object v = value(key);
        return v instanceof Boolean && ((Boolean)v).booleanValue();
    }

    public static void setBool(int key, boolean v) {
        values.put(new Integer(key), new Boolean(v));
    }

    public static long getLong(int key) {
        Object v = value(key);
        return v instanceof Long ? ((Long)v).longValue() : 0L;
    }

    public static void setLong(int key, long v) {
        values.put(new Integer(key), new Long(v));
    }

    /** Merges entries in the form save writes. */
    public static void load(byte[] data) {
        try {
            // A truncated stream throws IOException in the middle of an entry; it is swallowed,
            // and the entries read before it stay merged.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Each entry is a type byte, an unsigned 16-bit key and a value whose form the type
            // byte gives; the loop runs until the bytes are used up.
            while (in.available() > 0) {
                int type = in.readByte();
                int key = in.readUnsignedShort();
                switch (type) {
                    case 1: setString(key, in.readUTF()); break;
                    case 2: setInt(key, in.readInt()); break;
                    case 3: setBool(key, in.readBoolean()); break;
                    case 4: setLong(key, in.readLong()); break;
                    // An unknown type byte ends the merge, since the length of what follows it
                    // cannot be known; entries read before it stay set.
                    default: return;
                }
            }
        } catch (IOException e) {
        }
    }

    /** Reads the stored settings; called once at start. */
    public static void open() {
        RecordStore store = null;
        try {
            // The second argument creates the store when it is missing, so a first run gets an
            // empty store and loads nothing.
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // Settings live only in record 1, the first record id a store hands out; load
                // merges, so defaults and values set earlier remain for keys the record lacks.
                load(store.getRecord(1));
            }
        } catch (Exception e) {
        } finally {
            // close runs on success and on failure, and ignores the null store left when opening
            // failed.
            close(store);
        }
    }

    /**
     * synchronized so two saves do not write the record at once; the getters and setters are not
     * synchronized.
     */
    public static synchronized void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                Integer key = (Integer)keys.nextElement();
                Object v = values.get(key);
                // The type byte follows the value's class; any value that is not a String, Integer
                // or Boolean is written as a Long, matching type 4 in load.
                out.writeByte(v instanceof String ? 1 : v instanceof Integer ? 2 : v instanceof Boolean ? 3 : 4);
                // The key is written as 16 bits and load reads it unsigned, so only keys 0..65535
                // come back unchanged.
                out.writeShort(key.intValue());
                if (v instanceof String) {
                    out.writeUTF((String)v);
                } else if (v instanceof Integer) {
                    out.writeInt(((Integer)v).intValue());
                } else if (v instanceof Boolean) {
                    out.writeBoolean(((Boolean)v).booleanValue());
                } else {
                    out.writeLong(((Long)v).longValue());
                }
            }
            byte[] data = bytes.toByteArray();
            // The bytes are built in full before the store is opened, so a failure while encoding
            // leaves the stored record as it was.
            store = RecordStore.openRecordStore(STORE, true);
            // An empty store gets its first record, which becomes record 1; after that record 1 is
            // overwritten in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Failures while closing are swallowed, so the callers' finally blocks never throw.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Opens the settings: a new screen captures the values its OK compares against. */
    public static void reset() {
        // Only the screen object is replaced; the stored values stay as they were.
        settingsScreen = new SettingsScreen();
    }
}
