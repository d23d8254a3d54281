package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import mip.MIP;

/**
 * The contact list: every item the server sent, and the one view that shows groups and buddies.
 * Groups and buddies are kept in one vector in the order of the rows (each group followed by its
 * buddies, online ones first, then the buddies of no known group), so row i is itemAt(i). List
 * entries (visible, invisible, ignore) and the privacy item are kept apart, where only the
 * contact menu looks them up.
 *
 * The view is a nested ItemScreen rather than this class itself, because the static refresh()
 * that the protocol side calls cannot share its name with ItemScreen's own refresh().
 */
public final class ExportItems {
    /** Rows of an id byte and a 16-byte client signature; hidden data, so empty. */
    public static byte[] guidTable = new byte[0];

    /**
     * The monitor of all guards entries and orderDirty too; every access to either vector
     * synchronizes on all.
     */
    private static final Vector all = new Vector();
    private static final Vector entries = new Vector();
    /**
     * Set by every change; the rows are reordered lazily, under the lock, before any row is read.
     */
    private static boolean orderDirty;
    private static boolean updateNeeded;
    private static boolean stopped;
    private static ListView view;

    private ExportItems() {
    }

    /** The contact list view, made on first use. */
    public static ItemScreen currentView() {
        if (view == null) {
            view = new ListView();
            Codec.applySkin(view);
        }
        return view;
    }

    /**
     * Leaves what is shown: a menu goes back to the screen under it; a text that Codec opened
     * goes back to where it was opened from; anything else goes to the contact list.
     */
    public static void goBack() {
        ItemScreen screen = ItemScreen.current();
        // In state 26, with a menu open and a chooser present, back goes to the chooser instead of
        // the screen under the menu.
        if (MIP.state == 26 && screen != null && screen.items != null && HistoryStore.getScreen() != null) {
            // back from the file chooser's menu: the chooser again
            HistoryStore.getScreen().onCancel();
            return;
        }
        if (screen != null && screen.items != null) {
            showContent(screen);
            return;
        }
        ItemScreen target = Codec.backTarget(screen);
        if (target != null) {
            showContent(target);
            return;
        }
        showList();
    }

    public static void refresh() {
        synchronized (all) {
            // Forces a reorder even with no change, so presence values set directly on items (a
            // public field that sets no flag) move buddies between the online and offline parts.
            orderDirty = true;
            order();
        }
        // After stop() the view is not redrawn.
        if (view != null && !stopped) {
            updateCaption();
            view.refresh();
        }
    }

    /** Groups and buddies, in the order of the rows. */
    public static ExportItem itemAt(int index) {
        synchronized (all) {
            order();
            // index must be within 0 to size()-1, or elementAt throws.
            return (ExportItem)all.elementAt(index);
        }
    }

    /** The buddy with this id, or null. */
    public static ExportItem findItem(String id) {
        if (id == null) {
            return null;
        }
        synchronized (all) {
            for (int i = 0; i < all.size(); i++) {
                ExportItem item = (ExportItem)all.elementAt(i);
                if (item.type == 0 && id.equals(item.getField(0))) {
                    return item;
                }
            }
        }
        return null;
    }

    public static ExportItem findGroup(int gid) {
        synchronized (all) {
            for (int i = 0; i < all.size(); i++) {
                ExportItem item = (ExportItem)all.elementAt(i);
                if (item.type == 1 && item.groupId == gid) {
                    return item;
                }
            }
        }
        return null;
    }

    /** All buddies. */
    public static ExportItem[] getAll() {
        synchronized (all) {
            // count() runs under the same lock (locks are reentrant), so the array size matches
            // the loop.
            ExportItem[] result = new ExportItem[count()];
            int n = 0;
            for (int i = 0; i < all.size(); i++) {
                ExportItem item = (ExportItem)all.elementAt(i);
                if (item.type == 0) {
                    result[n++] = item;
                }
            }
            return result;
        }
    }

    /** Number of buddies. */
    public static int count() {
        synchronized (all) {
            int n = 0;
            for (int i = 0; i < all.size(); i++) {
                if (((ExportItem)all.elementAt(i)).type == 0) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Buddies and groups go to the list (one buddy per id, one group per group id: a second one
     * replaces the first); every other type, and the master group (group id 0), is kept as a
     * list entry.
     */
    public static void add(ExportItem item) {
        synchronized (all) {
            // The master group (group id 0) goes to entries, so it never becomes a row.
            boolean listed = item.type == 0 || (item.type == 1 && item.groupId != 0);
            Vector target = listed ? all : entries;
            for (int i = 0; i < target.size(); i++) {
                ExportItem old = (ExportItem)target.elementAt(i);
                if (old.type != item.type) {
                    continue;
                }
                // Groups match by group id, everything else by id; a match is replaced in place,
                // keeping its row, and a pending unread mark carries over to the new item.
                boolean same = item.type == 1 ? old.groupId == item.groupId : old.getField(0).equals(item.getField(0));
                if (same) {
                    item.unread = item.unread || old.unread;
                    target.setElementAt(item, i);
                    orderDirty = true;
                    return;
                }
            }
            target.addElement(item);
            orderDirty = true;
        }
    }

    public static void remove(ExportItem item) {
        synchronized (all) {
            // ExportItem does not override equals, so removal is by reference; the item is looked
            // for in all first, then in entries.
            if (!all.removeElement(item)) {
                entries.removeElement(item);
            }
            orderDirty = true;
        }
    }

    public static void clear() {
        synchronized (all) {
            all.removeAllElements();
            entries.removeAllElements();
            orderDirty = true;
        }
        refresh();
    }

    /** Before connecting: the server sends the whole list again. */
    public static void prepare() {
        // Cleared so the view is redrawn again after an earlier stop().
        stopped = false;
        clear();
    }

    /** After signing out: everyone is offline. */
    public static void release() {
        setAllOffline();
        refresh();
    }

    /** The program is ending: everyone offline, and the view is no longer redrawn. */
    public static void stop() {
        setAllOffline();
        stopped = true;
    }

    /** Settings were closed: rebuild the rows if an option of the list changed, show the list. */
    public static void close() {
        if (updateNeeded) {
            updateNeeded = false;
            refresh();
            // The rows may have changed, so the selection goes back to the top.
            currentView().setSelectedIndex(0);
        }
        showList();
    }

    /** Set when a settings option of the list (bools 130, 136) changed: close() starts it anew. */
    public static void setUpdateNeeded(boolean needed) {
        updateNeeded = needed;
    }

    /** The list entry (type 2, 3, 14 or 4) of this id, or null. */
    static ExportItem findEntry(int type, String id) {
        synchronized (all) {
            for (int i = 0; i < entries.size(); i++) {
                ExportItem entry = (ExportItem)entries.elementAt(i);
                if (entry.type == type && entry.getField(0).equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Number of groups and buddies (the range of itemAt). */
    static int size() {
        synchronized (all) {
            order();
            return all.size();
        }
    }

    /** An item id not used by any item yet. */
    static int freeItemId() {
        int max = 0;
        synchronized (all) {
            for (int i = 0; i < all.size(); i++) {
                max = Math.max(max, ((ExportItem)all.elementAt(i)).itemId);
            }
            for (int i = 0; i < entries.size(); i++) {
                max = Math.max(max, ((ExportItem)entries.elementAt(i)).itemId);
            }
        }
        // Only the largest id counts, so gaps are not reused: ids 3 and 7 give 8. The result is
        // masked to 15 bits, so a maximum of 0x7FFF gives 0.
        return (max + 1) & 0x7FFF;
    }

    /** Shows the contact list with the row of this item selected. */
    static void showAt(ExportItem item) {
        ItemScreen list = currentView();
        refresh();
        // After refresh() the vector is in row order, so the position in all is the row index.
        int index = item == null ? -1 : all.indexOf(item);
        if (index >= 0) {
            list.setSelectedIndex(index);
        }
        showList();
    }

    /** Shows a screen's own content (its menu, if any, is dropped) in the state it was made for. */
    static void showContent(ItemScreen screen) {
        // The contact list goes through showList, so its caption and state 1 are applied.
        if (screen == view) {
            showList();
            return;
        }
        screen.items = null;
        screen.setLayout(0);
        MIP.setState(screen.contentState);
        // Content state 8 gets its own header keys; every other state gets the contact list's.
        if (screen.contentState == 8) {
            ItemScreen.setHeader("K0", "_5");
        } else {
            ItemScreen.setHeader("J0", "H0");
        }
        screen.rebuild();
        screen.show(MIP.display);
    }

    private static void showList() {
        ItemScreen list = currentView();
        list.items = null;
        list.setLayout(0);
        MIP.setState(1);
        ItemScreen.setHeader("J0", "H0");
        updateCaption();
        list.rebuild();
        list.show(MIP.display);
    }

    private static void setAllOffline() {
        synchronized (all) {
            for (int i = 0; i < all.size(); i++) {
                ((ExportItem)all.elementAt(i)).presence = -1;
            }
            orderDirty = true;
        }
    }

    private static void updateCaption() {
        if (view != null) {
            String nick = Flags.getString(54);
            // An empty nick falls back to string 254.
            view.setCaption(nick != null && nick.length() > 0 ? nick : Flags.getString(254));
        }
    }

    /**
     * Puts the items in the order of the rows: each group (in the order they came) followed by
     * its buddies, online ones first; then the buddies of no known group.
     */
    private static void order() {
        // Callers hold the lock on all; without changes the order is kept.
        if (!orderDirty) {
            return;
        }
        // Example: groups A (1) and B (2), buddies x (group 1, offline), y (group 1, online) and z
        // (group 9) give A, y, x, B, z.
        Vector sorted = new Vector(all.size());
        for (int i = 0; i < all.size(); i++) {
            ExportItem group = (ExportItem)all.elementAt(i);
            if (group.type == 1) {
                sorted.addElement(group);
                addBuddies(sorted, group.groupId);
            }
        }
        addBuddies(sorted, -1);
        // Copied back into the same vector, which is final and serves as the lock.
        all.removeAllElements();
        for (int i = 0; i < sorted.size(); i++) {
            all.addElement(sorted.elementAt(i));
        }
        orderDirty = false;
    }

    // gid -1: the buddies of no known group
    private static void addBuddies(Vector sorted, int gid) {
        // Pass 0 takes online buddies, pass 1 offline ones, each keeping its previous relative
        // order.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < all.size(); i++) {
                ExportItem item = (ExportItem)all.elementAt(i);
                if (item.type != 0 || (item.presence >= 0) != (pass == 0)) {
                    continue;
                }
                // Every buddy lands once: under its group if that group exists, otherwise in the
                // gid -1 call; findGroup re-enters the lock already held.
                if (gid >= 0 ? item.groupId == gid : findGroup(item.groupId) == null) {
                    sorted.addElement(item);
                }
            }
        }
    }

    /** The view: one row per item; firing a buddy opens its menu. */
    private static final class ListView extends ItemScreen {
        ListView() {
            super(null);
        }

        private ExportItem rowAt(int index) {
            synchronized (all) {
                order();
                if (index < 0 || index >= all.size()) {
                    return null;
                }
                return (ExportItem)all.elementAt(index);
            }
        }

        protected int getItemCount() {
            synchronized (all) {
                order();
                return all.size();
            }
        }

        protected void fillItem(int index, ItemInfo info) {
            ExportItem item = this.rowAt(index);
            if (item == null) {
                return;
            }
            if (item.type == 1) {
                // A group row shows online/total of its buddies, e.g. "Friends (2/5)".
                int online = 0;
                int total = 0;
                synchronized (all) {
                    for (int i = 0; i < all.size(); i++) {
                        ExportItem buddy = (ExportItem)all.elementAt(i);
                        if (buddy.type == 0 && buddy.groupId == item.groupId) {
                            total++;
                            if (buddy.presence >= 0) {
                                online++;
                            }
                        }
                    }
                }
                info.text = item.getTitle() + " (" + online + "/" + total + ")";
                info.color = this.getTextColor();
                info.icon = null;
                return;
            }
            StringBuffer text = new StringBuffer(item.getTitle());
            int mark = Records.getMark(item.getField(0));
            // A mark of 3 gives "Name ***".
            if (mark > 0) {
                text.append(' ');
                for (int i = 0; i < mark; i++) {
                    text.append('*');
                }
            }
            info.text = text.toString();
            Image icon = null;
            if (item.unread && MIP.screens != null && MIP.screens.icons != null) {
                // frame 14 of the status strip is the message icon (menu row "Z3" uses it)
                icon = MIP.screens.icons.get(14);
            }
            // Without an unread mark, or without the strip, the row shows the status icon.
            info.icon = icon != null ? icon : Codec.forStatus(item.presence);
            info.color = item.unread ? Flags.getInt(124) : this.getTextColor();
        }

        protected void fire() {
            ExportItem item = this.rowAt(this.getSelectedIndex());
            // Group rows and out-of-range rows do nothing when fired.
            if (item == null || item.type != 0) {
                return;
            }
            // The menu reads the selected id, so it is set before the menu is opened.
            MIP.selectedId = item.getField(0);
            MainScreen.showMenu(1, this);
        }
    }
}
