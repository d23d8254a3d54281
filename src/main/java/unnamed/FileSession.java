package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import mip.MIP;

/**
 * A folder chooser over the phone's file system (JSR-75). Paths look like "/root1/dir/" ("/" is
 * the list of roots); the file URL of a path is "file://" + path. The listing runs in a thread of
 * its own, since file system calls may block or ask the user for permission.
 */
public final class FileSession implements Runnable {
    private static final String UP = "..";

    public boolean dirsOnly;
    public ItemScreen browser;
    public FileConnection connection;
    // 2: the listing is opened again (after a cancel) and keeps the selected row
    public int mode;
    /**
     * Always ends in '/', so entry names can be appended directly.
     */
    public String currentPath = "/";
    public String selectedPath;
    public TextBox nameBox;
    /**
     * Swapped whole by the listing thread and never changed after that; the screen reads whichever
     * vector is current.
     */
    private volatile Vector entries = new Vector();
    private String listingPath;

    public FileSession() {
        this.browser = new Browser(this);
    }

    /** Lists the roots at "/", otherwise the entries of the folder (folders only when dirsOnly). */
    public final void open(String path) {
        if (path == null || path.length() == 0) {
            path = "/";
        }

        // "/root1/dir" becomes "/root1/dir/".
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        synchronized (this) {
            this.currentPath = path;
            // listingPath marks the newest request; each open starts its own thread, and only the
            // thread whose path still matches publishes.
            this.listingPath = path;
        }

        this.browser.setCaption(path);
        new Thread(this).start();
    }

    /** Closes connection if it is open. */
    public final void close() {
        FileConnection open = this.connection;
        // Cleared before closing, so a second close() does nothing.
        this.connection = null;
        if (open != null) {
            try {
                open.close();
            } catch (Exception e) {
                // closing a connection that has gone away leaves nothing to do
            }
        }
    }

    public final void run() {
        String path;
        synchronized (this) {
            path = this.listingPath;
        }

        Vector found = new Vector();
        String error = null;
        FileConnection folder = null;

        try {
            Enumeration names;
            if (path.equals("/")) {
                names = FileSystemRegistry.listRoots();
            } else {
                // Only below the roots; insertSorted keeps ".." at row 0.
                found.addElement(UP);
                folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
                names = folder.list();
            }

            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // JSR-75 names of folders end in '/', which is how dirsOnly drops files.
                if (!this.dirsOnly || name.endsWith("/")) {
                    insertSorted(found, name);
                }
            }
        } catch (Exception e) {
            // Names read before the failure are still listed; the error is shown after the rows.
            error = e.toString();
        } finally {
            if (folder != null) {
                try {
                    folder.close();
                } catch (Exception e) {
                    // the listing is already read
                }
            }
        }

        synchronized (this) {
            // a newer open has started meanwhile: its listing wins
            if (!path.equals(this.listingPath)) {
                return;
            }

            this.entries = found;
        }

        // Mode 2 keeps the selected row once; it is reset so the next open starts at row 0.
        int keep = this.mode == 2 ? this.browser.getSelectedIndex() : 0;
        this.mode = 0;
        this.browser.setSelectedIndex(keep);
        this.browser.rebuild();
        // The alert is only put up while the chooser is the screen shown.
        if (error != null && this.browser.isShown()) {
            Alert alert = new Alert(Lang.get("er"), error, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            this.browser.showAlert(MIP.display, alert);
        }
    }

    /** Folders (ending in '/') first, each group by name. */
    private static void insertSorted(Vector list, String name) {
        // Sorting starts after "..", so it stays first.
        int start = list.size() > 0 && UP.equals(list.elementAt(0)) ? 1 : 0;
        int at = list.size();

        // The name goes before the first entry it sorts ahead of; equal names go after the ones
        // already there.
        for (int i = start; i < list.size(); ++i) {
            if (before(name, (String) list.elementAt(i))) {
                at = i;
                break;
            }
        }

        list.insertElementAt(name, at);
    }

    private static boolean before(String a, String b) {
        boolean folderA = a.endsWith("/");
        boolean folderB = b.endsWith("/");
        if (folderA != folderB) {
            return folderA;
        }

        // Case is ignored: "Apple" sorts before "banana", and any folder before any file.
        return a.toLowerCase().compareTo(b.toLowerCase()) < 0;
    }

    private void enter(int index) {
        Vector rows = this.entries;
        if (index < 0 || index >= rows.size()) {
            return;
        }

        String name = (String) rows.elementAt(index);
        if (name.equals(UP)) {
            // "/root1/sub/" goes up to "/root1/", "/root1/" to "/"
            String path = this.currentPath.substring(0, this.currentPath.length() - 1);
            // ".." is only listed below the roots, so currentPath is at least "/x/" here.
            this.open(path.substring(0, path.lastIndexOf('/') + 1));
        } else if (name.endsWith("/")) {
            this.open(this.currentPath + name);
        } else {
            // A file is not opened: it becomes the selected path and is shown in the caption.
            this.selectedPath = this.currentPath + name;
            this.browser.setCaption(this.selectedPath);
        }
    }

    /** The rows of the chooser are the entries of the current folder. */
    private static final class Browser extends ItemScreen {
        private final FileSession session;

        Browser(FileSession session) {
            super("/");
            this.session = session;
        }

        protected int getItemCount() {
            return this.session.entries.size();
        }

        protected void fillItem(int index, ItemInfo info) {
            Vector rows = this.session.entries;
            // The entries may be swapped between the count and this call, so the index is checked
            // against the vector read here.
            if (index < rows.size()) {
                info.text = (String) rows.elementAt(index);
            }
        }

        protected void fire() {
            this.session.enter(this.getSelectedIndex());
        }

        /** The chooser's own rows have state 21, so the left key opens menu 15 on it. */
        public void show(Display display) {
            // Only without a menu open, so a shown menu keeps its own state.
            if (this.items == null) {
                MIP.setState(21);
            }

            super.show(display);
        }
    }
}
