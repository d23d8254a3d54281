/*
 * Keeps each conversation's history in its own RecordStore named "hist" plus the name. One store
 * is held open at a time, along with a cache of its decoded entries keyed by index. Every count or
 * read first calls openStore, which switches stores and starts a new cache when the name changes.
 * A record is a type byte followed by three UTF strings: author, text and time. A single
 * HistoryBrowser is created lazily and refreshed when an entry is added to the store it shows.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

import mip.MIP;

public final class HistoryStore {
    private static RecordStore store;
    private static String currentName = "";
    private static HistoryBrowser screen;
    private static Hashtable cache;

    /**
     * Removes store "X"; if it does not exist, the exception is ignored.
     */
    public HistoryStore() {
        try {
            RecordStore.deleteRecordStore("X");
        } catch (Exception e) {
        }
    }

    public static HistoryBrowser getScreen() {
        return screen;
    }

    /**
     * If the browser was empty or had its last row selected, the selection moves to the new last
     * row after the refresh, so the view follows new messages. A store other than the open one is
     * opened only for this write and then closed, while the open store stays open. Write errors
     * are dropped.
     */
    public static void addEntry(String name, String text, byte type, String author, long time) {
        boolean selectLast = false;
        boolean isOpen;
        if (screen != null) {
            if (screen.getItemCount() == 0) {
                selectLast = true;
            } else if (screen.getSelectedIndex() == screen.getItemCount() - 1) {
                selectLast = true;
            }
        }

        isOpen = currentName.equals(name);
        RecordStore target = null;
        try {
            target = isOpen ? store : RecordStore.openRecordStore(storeRecordName(name), true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(author);
            out.writeUTF(text);
            out.writeUTF(ByteUtil.formatDate(false, time, true));
            byte[] payload;
            byte[] record;
            record = new byte[(payload = bytes.toByteArray()).length + 1];
            ByteUtil.putDWord(record, 0, target.getNextRecordID());
            record[0] = type;
            System.arraycopy(payload, 0, record, 1, payload.length);
            target.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            if (!isOpen && target != null) {
                try {
                    target.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        if (screen != null && HistoryBrowser.getStoreName().equals(name)) {
            screen.refresh();
            if (selectLast) {
                screen.setSelectedIndex(screen.getItemCount() - 1);
            }
        }

    }

    static RecordStore getStore() {
        return store;
    }

    private static String storeRecordName(String name) {
        return "hist" + name;
    }

    /**
     * Asking for the name already open does nothing, so the cache is kept. If opening fails, store
     * is left null, and countEntries turns the resulting error into 0.
     */
    private static void openStore(String name) {
        if (!currentName.equals(name)) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                    System.gc();
                }

                store = RecordStore.openRecordStore(storeRecordName(name), true);
            } catch (Exception e) {
                store = null;
                return;
            }

            currentName = name;
            // the cache holds the entries of the store that is open
            cache = new Hashtable();
        }

    }

    public static int countEntries(String name) {
        int count;
        openStore(name);

        try {
            count = store.getNumRecords();
        } catch (Exception e) {
            count = 0;
        }

        return count;
    }

    /**
     * Record IDs start at 1, so list index i reads record i+1; this matches only while records are
     * added and none are removed. Byte 0 is skipped by the stream and read separately as the
     * direction. Returns null if the record is missing or can't be decoded.
     */
    public static HistoryEntry readEntry(String name, int index) {
        openStore(name);
        HistoryEntry entry = new HistoryEntry();

        try {
            byte[] record;
            ByteArrayInputStream bytes = new ByteArrayInputStream(record = store.getRecord(index + 1), 1, record.length - 1);
            DataInputStream in = new DataInputStream(bytes);
            entry.direction = record[0];
            entry.author = in.readUTF();
            entry.text = in.readUTF();
            entry.time = in.readUTF();
        } catch (Exception e) {
            entry.author = "X1";
            entry.time = "X1";
            entry.text = "X1";
            return null;
        }

        return entry;
    }

    /**
     * The cache is created by openStore, so a count or read must come first after reset. On a
     * miss, the entry gets a preview: text over 20 characters is cut to 20 plus "...", so 25
     * characters give 23, and line breaks become spaces.
     */
    public static HistoryEntry getCachedEntry(String name, int index) {
        HistoryEntry entry;
        if ((entry = (HistoryEntry)cache.get(new Integer(index))) != null) {
            return entry;
        } else if ((entry = readEntry(name, index)) == null) {
            return null;
        } else {
            if (entry.text.length() > 20) {
                entry.preview = entry.text.substring(0, 20) + "...";
            } else {
                entry.preview = entry.text;
            }

            entry.preview = entry.preview.replace('\n', ' ');
            entry.preview = entry.preview.replace('\r', ' ');
            cache.put(new Integer(index), entry);
            return entry;
        }
    }

    /**
     * Points the browser at the store and selects the last entry inside beginUpdate/endUpdate
     * before showing it.
     */
    public static void showStore(String name, String title) {
        if (screen == null) {
            screen = new HistoryBrowser();
            screen.setCaption(Lang.get("X"));
        }

        HistoryBrowser.setStoreNames(name, title);
        screen.beginUpdate();
        if (screen.getItemCount() != 0) {
            screen.setSelectedIndex(screen.getItemCount() - 1);
        }

        screen.endUpdate();
        MIP.setState(8);
        ItemScreen.setHeader("K0", "_5");
        screen.show(MIP.display);
    }

    /**
     * Clears currentName, so the next access reopens a new, empty store. Errors are ignored.
     */
    public static synchronized void deleteStore(String name) {
        try {
            openStore(name);
            store.closeRecordStore();
            store = null;
            System.gc();
            RecordStore.deleteRecordStore(storeRecordName(name));
            if (cache != null) {
                cache.clear();
            }

            currentName = "";
        } catch (Exception e) {
        }

    }

    /**
     * Drops the cache and the browser, so the next showStore builds a new one. The open store is
     * not closed here.
     */
    public static void reset() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }

        screen = null;
        currentName = "";
    }

    public static void applySkin() {
        if (screen != null) {
            Codec.applySkin(screen);
            if (HistoryBrowser.resultView != null) {
                Codec.applySkin(HistoryBrowser.resultView);
            }
        }

    }

    /**
     * Starts next to the selection and steps one entry at a time, without wrapping. With the
     * selection at 5 and backwards set, it checks 4, 3, down to 0. Without matchCase, both query
     * and text are lowercased. Returns false when nothing is selected or nothing matches.
     */
    private static synchronized boolean findEntry(String name, String query, boolean matchCase, boolean backwards) {
        int index;
        if ((index = screen.getSelectedIndex()) >= 0 && index < screen.getItemCount()) {
            // the search goes on from the entry after (or before) the selected one
            index += backwards ? -1 : 1;
            if (!matchCase) {
                query = query.toLowerCase();
            }

            int count = countEntries(name);

            while(index >= 0 && index < count) {
                HistoryEntry entry = readEntry(name, index);
                String text;
                if (((text = matchCase ? entry.text : entry.text.toLowerCase()).indexOf(query) != -1)) {
                    screen.setSelectedIndex(index);
                    ItemScreen.setHeader("K0", "H0");
                    screen.show(MIP.display);
                    return true;
                }

                if (backwards) {
                    --index;
                } else {
                    ++index;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    static void search(String name, String query, boolean matchCase, boolean backwards) {
        if (screen == null) {
            return;
        }

        if (findEntry(name, query, matchCase, backwards)) {
            return;
        } else {
            Alert alert = new Alert(Lang.get("d2"), query + "\n" + Lang.get("Y"), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            ItemScreen.setHeader("K0", "H0");
            screen.showAlert(MIP.display, alert);
        }
    }

    /**
     * Deletes every record store whose name contains "hist", except the store named for keep; a
     * null keep deletes them all. The open store is closed first, because an open RecordStore
     * can't be deleted.
     */
    static synchronized void deleteOtherStores(String keep) {
        String keepName = keep == null ? null : storeRecordName(keep);

        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
                currentName = "";
            }

            String[] names = RecordStore.listRecordStores();

            for(int i = 0; i < names.length; ++i) {
                String storeId;
                if ((storeId = names[i]).indexOf("hist") != -1 && (keepName == null || !keepName.equals(storeId))) {
                    RecordStore.deleteRecordStore(storeId);
                }
            }
        } catch (Exception e) {
        }

        System.gc();
    }
}
