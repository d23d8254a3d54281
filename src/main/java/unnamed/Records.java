/*
 * Keeps a note and a mark level for each contact in one record store, each record encoded as UTF
 * id, UTF name, int level and UTF note. Every access opens the store, finds the record by a linear
 * scan comparing the stored id, and closes it again. write merges new values into the stored ones,
 * so callers pass only what changes. Mark levels are also cached in a table read once from the
 * store. Store errors are printed, not thrown, and load then gives "".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mip.MIP;

/**
 * Notes on contacts, in the record store "notes": one record per contact id holding the id, the
 * contact's name, a mark level and the note text.
 */
public final class Records {
    private static final String STORE_NAME = "notes";

    // id -> Integer mark level, read from the store once
    private static Hashtable marks;

    private static TextBox editor;
    private static String editId;
    private static String editName;
    /**
     * Only commands of the editor still open are handled. OK writes the text with level -1 and the
     * name given to save, where a null name keeps the stored one. Either command closes the editor
     * and goes back.
     */
    private static final CommandListener handler = new CommandListener() {
        public void commandAction(Command command, Displayable displayable) {
            if (displayable != editor) {
                return;
            }
            if (command == Codec.okCommand) {
                write(editId, editName, -1, editor.getString());
            }
            editor = null;
            ExportItems.goBack();
        }
    };

    private Records() {
    }

    /** Stores the mark level of the contact; the contact list shows it. */
    public static void mark(String id, int level) {
        if (id == null) {
            return;
        }
        // This is the same lock that every static synchronized method here uses, so the write, the
        // cache load and the update run as one step. loadMarks reads the store after the write,
        // and the put also covers a cache that was loaded earlier.
        synchronized (Records.class) {
            write(id, null, level, null);
            loadMarks();
            marks.put(id, new Integer(level));
        }
        ExportItems.refresh();
    }

    /** A box with the contact's note; OK stores it. Both commands return to the screen below. */
    public static void save(String id, String name) {
        editId = id;
        editName = name;
        String title = name != null && name.length() > 0 ? name : id;
        // The box asks for room for 1000 characters, but the device may grant less. The stored
        // note is cut to getMaxSize because setString rejects longer text.
        editor = new TextBox(title, null, 1000, TextField.ANY);
        String text = load(id);
        int max = editor.getMaxSize();
        editor.setString(text.length() > max ? text.substring(0, max) : text);
        editor.addCommand(Codec.okCommand);
        editor.addCommand(Codec.backCommand);
        editor.setCommandListener(handler);
        MIP.display.setCurrent(editor);
    }

    /** Keeps the contact's new name with its note (nothing happens without a note). */
    public static synchronized void rename(String id, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            int recordId = find(store, id);
            // Without a record there is nothing to rename, and none is created.
            if (recordId < 0) {
                return;
            }
            DataInputStream in = read(store, recordId);
            // Level and note are read back and written again with the new name, so only the name
            // changes.
            in.readUTF();
            in.readUTF();
            int level = in.readInt();
            String text = in.readUTF();
            byte[] data = encode(id, name, level, text);
            store.setRecord(recordId, data, 0, data.length);
        } catch (Exception error) {
            System.out.println("notes: " + error);
        } finally {
            close(store);
        }
    }

    /** The note of the contact, "" when it has none. */
    public static synchronized String load(String id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            int recordId = find(store, id);
            if (recordId < 0) {
                return "";
            }
            DataInputStream in = read(store, recordId);
            in.readUTF();
            in.readUTF();
            in.readInt();
            return in.readUTF();
        } catch (Exception error) {
            System.out.println("notes: " + error);
            return "";
        } finally {
            close(store);
        }
    }

    /** The mark level of the contact (0 none). */
    static synchronized int getMark(String id) {
        loadMarks();
        Integer level = (Integer)marks.get(id);
        return level == null ? 0 : level.intValue();
    }

    /** Writes the record of id; a null name or text and a negative level keep what is stored. */
    private static synchronized void write(String id, String name, int level, String text) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            int recordId = find(store, id);
            String oldName = "";
            int oldLevel = 0;
            String oldText = "";
            if (recordId >= 0) {
                DataInputStream in = read(store, recordId);
                in.readUTF();
                oldName = in.readUTF();
                oldLevel = in.readInt();
                oldText = in.readUTF();
            }
            // Each argument replaces the stored value unless it is null or negative, and a contact
            // without a record starts from "", 0 and "". For example, mark(id, 2) on a new contact
            // stores name "", level 2 and note "".
            byte[] data = encode(id, name != null ? name : oldName, level >= 0 ? level : oldLevel, text != null ? text : oldText);
            if (recordId >= 0) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception error) {
            System.out.println("notes: " + error);
        } finally {
            close(store);
        }
    }

    private static void loadMarks() {
        // The table is built only once; later changes reach it through mark, not by reading the
        // store again.
        if (marks != null) {
            return;
        }
        marks = new Hashtable();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
                String id = in.readUTF();
                in.readUTF();
                int level = in.readInt();
                // Only positive levels are cached, and a contact missing from the table reads as 0
                // in getMark.
                if (level > 0) {
                    marks.put(id, new Integer(level));
                }
            }
            e.destroy();
        } catch (Exception error) {
            System.out.println("notes: " + error);
        } finally {
            close(store);
        }
    }

    // record id of the contact's record, -1 when there is none
    private static int find(RecordStore store, String id) throws RecordStoreException, IOException {
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                // Each record is fetched in full just to compare its first field, the id. The
                // enumeration is destroyed on every path.
                if (read(store, recordId).readUTF().equals(id)) {
                    return recordId;
                }
            }
        } finally {
            e.destroy();
        }
        return -1;
    }

    private static DataInputStream read(RecordStore store, int recordId) throws RecordStoreException {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
    }

    private static byte[] encode(String id, String name, int level, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(id);
        // A null name or note is stored as "", so all four fields exist in this order for the
        // readers.
        out.writeUTF(name == null ? "" : name);
        out.writeInt(level);
        out.writeUTF(text == null ? "" : text);
        out.flush();
        return bytes.toByteArray();
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                // Errors on close are ignored, so they never replace the caller's result or
                // exception.
                store.closeRecordStore();
            } catch (Exception error) {
            }
        }
    }
}
