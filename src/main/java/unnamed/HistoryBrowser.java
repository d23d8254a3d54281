/*
 * A list screen over the history store chosen by setStoreNames, and the controller for searching
 * it, viewing one entry and exporting to text files. Rows and captions come from HistoryStore's
 * cached entries, while the single-entry view reads full entries, where left and right step
 * through the list. For export, openExport shows a directory chooser (FileSession). The user picks
 * a folder or makes one through a name box, then a worker thread writes one file per store and
 * hands a status text back to the UI thread with callSerially. exportStep tells run which of these
 * two steps to perform.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import mip.MIP;

public final class HistoryBrowser extends ItemScreen implements Runnable, CommandListener, ScreenListener {
    /**
     * storeName selects the store that the list, search and entry view read. storeTitle is used
     * only as the title of the export status screen.
     */
    private static String storeName = "";
    private static String storeTitle = "";
    private FileSession exportSession;
    private boolean noBom;
    /**
     * The search form and its controls are static and built once, so the query and options persist
     * between searches.
     */
    private static Form searchForm;
    private static Command searchCommand;
    private static Command backCommand;
    private static ChoiceGroup searchOptions;
    private static TextField searchField;
    private String selectedStore;
    private String  exportPath;
    private TextScreen exportForm;
    /**
     * 1 means run writes the export on a worker thread. 2 means run shows the status screen on the
     * UI thread.
     */
    private int exportStep;
    private String statusMessage;
    public static TextScreen resultView;

    public HistoryBrowser() {
        super(null);
        MIP.setState(8);
        this.setListener(this);
        Codec.applySkin(this);
    }

    /**
     * Sets the caption to the highlighted entry's author and time. An unreadable entry leaves the
     * caption as it was.
     */
    public final void onShow(ItemScreen screen) {
        if (screen == this) {
            HistoryEntry entry = HistoryStore.getCachedEntry(storeName, this.getSelectedIndex());
            if (entry == null) {
                return;
            }

            this.setCaption(entry.author + " " + entry.time);
        }

    }

    /**
     * Handles only type-1 key events on the entry view. LEFT and RIGHT move the list selection and
     * redraw, and FIRE redraws the current entry. Any exception is swallowed.
     */
    public final void onKeyPressed(ItemScreen screen, int keyCode, int eventType) {
        if (screen == resultView && eventType == 1) {
            try {
            
                switch (getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.scrollBy(-1);
                        break;
                    case Canvas.RIGHT:
                        this.scrollBy(1);
                    default:
                        break;
                    case Canvas.FIRE:
                        this.showEntry();
                }

            } catch (Exception e) {
            }
        }

    }

    /**
     * Moves the list selection by delta, then shows the entry now selected.
     */
    private void scrollBy(int delta) {
        this.moveSelection(delta, false);
        this.showEntry();
    }

    public final void onHide(ItemScreen screen) {
        if (screen == this) {
            this.showEntry();
        }

    }

    /**
     * A null store means run exports every store. The chooser lists directories only, starting at
     * the root, and the flow goes on in onExport, showNameBox and commandAction. Failures are
     * ignored.
     */
    public final void openExport(String store) {
        this.selectedStore = store;

        try {
            FileSession fileSession = new FileSession();
            this.exportSession = fileSession;

            fileSession.dirsOnly = true;
            Codec.applySkin(fileSession.browser);
            fileSession.browser.show(MIP.display);
            fileSession.open("/");
            
        } catch (Exception e) {
        }
    }

    /**
     * Step 1 does blocking file writes, so it runs on the thread started by onExport. Step 2
     * builds UI, so exportHistory queues it with callSerially.
     */
    public final void run() {
        switch (this.exportStep) {
            case 1:
                System.out.println("Start history export!");
                if (this.selectedStore == null) {
                    this.exportHistory(null);
                    break;
                }

                this.exportHistory(new ExportItem[]{ExportItems.findItem(this.selectedStore)});
                break;
            case 2:
                this.exportForm = new TextScreen(storeTitle);
                Codec.applySkin(this.exportForm);
                this.exportForm.setFlags(16);
                this.exportForm.addText(this.statusMessage, this.exportForm.getTextColor(), 0, -1);
                this.exportForm.show(MIP.display);
        }
    }

    /**
     * Writes a header with the contact name, or the store id when the name is empty, and the
     * current time. Then it writes each entry as a speaker line followed by its text. Direction 0
     * is attributed to the contact and any other direction to the name in Flags slot 54. Progress
     * is i*100/count after each entry, so 4 entries report 0, 25, 50, 75. Empty stores write
     * nothing.
     */
    private void writeHistory(ExportItem item, OutputStream out) throws IOException {
        String storeId = item.getField(0);
        int count;
        if ((count = HistoryStore.countEntries(storeId)) > 0) {
		    String contactName;
            Dispatcher.setTitle(contactName = item.getField(1).length() > 0 ? item.getField(1) : storeId);
            Dispatcher.setProgress(0);

            out.write(ByteUtil.toBytes("\r\n\t" + Lang.get("70") + contactName + " (" + storeId
                    + ")\r\n\t" + Lang.get("80") + ByteUtil.formatNow(false, true)
                    + "\r\n\r\n", !this.noBom));

            for (int i = 0; i < count; ++i) {
                HistoryEntry entry = HistoryStore.readEntry(storeId, i);
                out.write(ByteUtil.toBytes(" " + (entry.direction == 0 ? contactName : Flags.getString(54)) + " (" + entry.time + "):\r\n", !this.noBom));
                
                String text = entry.text.trim();
                StringBuffer buffer = new StringBuffer(text.length());
                
                // Line breaks are written as CRLF; a following CR or LF is swallowed
                for (int pos = 0; pos < text.length(); ++pos) {
                    char ch;
                    switch (ch = text.charAt(pos)) {
                        case '\n': {
                            // Example: "a\n\nb" comes out as "a\r\nb", because the second \n is
                            // consumed as the character after the break.
                            char next = text.charAt(++pos);
                            buffer.append('\r').append('\n');
                            if (next != '\r' & next != '\n') {
                                buffer.append(next);
                            }
                            continue;
                        }
                        case '\r': {
                            char next = text.charAt(++pos);
                            buffer.append('\r').append('\n');
                            if (next != '\n' & next != '\r') {
                                buffer.append(next);
                            }
                            continue;
                        }
                        default:
                            buffer.append(ch);
                            break;
                    }
                }

                out.write(ByteUtil.toBytes(buffer.append('\r').append('\n').toString(), !this.noBom));
                out.flush();
                Dispatcher.setProgress(i * 100 / count);
            }
        }

    }

    /**
     * Shows the progress screen. Then, for each store with entries, it opens "chat_hist_<id>.txt"
     * in the chosen folder, creating it if needed, and writes the store's history; stores with no
     * entries get no file. The first exception ends the loop and its text becomes the status;
     * otherwise a success text is used. Either way the session is dropped and step 2 is queued.
     */
    private void exportHistory(ExportItem[] items) {
        // When this flag is set, the BOM is skipped and toBytes receives false.
        this.noBom = Flags.getBool(133);
        Dispatcher.setTitle(Lang.getVariant("90", 1));
        Dispatcher.setProgress(0);
        MIP.display.setCurrent(MIP.getProgressScreen());
        if (items == null) {
            items = ExportItems.getAll();
        }

        try {
            for (int index = 0; index < items.length; ++index) {
                ExportItem item = items[index];
                String path = this.exportPath + "chat_hist_" + item.getField(0) + ".txt";
                if (HistoryStore.countEntries(item.getField(0)) > 0) {
                    OutputStream out = null;
                    FileSession session = null;

                    try {
                        // The chooser's session is reused to hold each file: its old connection is
                        // closed before a new one is assigned, and the finally closes it again per
                        // file.
                        session = this.exportSession;
                        session.close();
                        session.connection = (FileConnection) Connector.open("file://" + path);
                        if (!session.connection.exists()) {
                            session.connection.create();
                        }

                        out = session.connection.openOutputStream();
                        if (!this.noBom) {
                            // UTF-8 byte order mark
                            out.write(new byte[]{-17, -69, -65});
                        }

                        this.writeHistory(item, out);
                    } finally {
                        if (out != null) {
                            out.close();
                        }

                        if (session != null) {
                            session.close();
                        }

                    }
                }
            }

            this.exportSession.close();
            this.statusMessage = Lang.get("60");
        } catch (Exception e) {
            this.statusMessage = e.toString() + e.getMessage();
        }

        this.exportSession = null;
        System.out.println("currMessage=" + this.statusMessage);
        this.exportStep = 2;
        MIP.display.callSerially(this);
    }

    final void exportStore() {
        this.openExport(storeName);
    }

    /**
     * The option at index 1 is passed as match-case and the one at index 0 as backwards. Index 0
     * is preselected, so by default a search runs backwards and ignores case.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == searchCommand) {
            HistoryStore.search(storeName, searchField.getString(), searchOptions.isSelected(1), searchOptions.isSelected(0));
        } else if (command == backCommand) {
            this.show(MIP.display);
        } else if (displayable instanceof TextBox) {
            // the name box: OK makes a folder of that name in the chooser's folder; both go back to it
            FileSession session = this.exportSession;
            String error = null;
            if (command == Codec.okCommand) {
                try {
                    FileConnection folder = (FileConnection) Connector.open("file://" + session.currentPath + session.nameBox.getString() + "/");
                    try {
                        folder.mkdir();
                    } finally {
                        folder.close();
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
            }

            // Returns to the re-listed chooser first, so any error alert appears over the folder
            // list.
            this.onCancel();
            if (error != null) {
                session.browser.showAlert(MIP.display, new Alert(Lang.get("er"), error, null, AlertType.ERROR));
            }
        }

    }

    /**
     * Shows the current store's entry count and the RecordStore's used and free space in KiB.
     * Integer division makes 1500 bytes show as 1. Any exception leaves the screen unchanged.
     */
    public final void showStoreInfo() {
        RecordStore store = HistoryStore.getStore();

        try {
            Alert alert = new Alert(Lang.get("S"), Lang.get("T") 
                    + ": " + HistoryStore.countEntries(storeName) + "\n" + Lang.get("V")
                    + ": " + store.getSize() / 1024 + "\n" + Lang.get("W") 
                    + ": " + store.getSizeAvailable() / 1024 + "\n", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MIP.display.setCurrent(alert);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when nothing is selected or the entry can't be read.
     */
    final void shareEntry() {
        int selected;
        if ((selected = this.getSelectedIndex()) == -1) {
            return;
        }

        HistoryEntry entry;
        if ((entry = HistoryStore.getCachedEntry(storeName, selected)) == null) {
            return;
        }

        Codec.forward(entry.time, entry.author, entry.text);
    }

    final void showSearch() {
        if (searchForm == null) {
            searchForm = new Form(Lang.get("d2"));
            searchCommand = new Command(Lang.get("d2"), Command.ITEM, 1);
            backCommand = new Command(Lang.get("K0"), Command.BACK, 2);
            searchField = new TextField(Lang.get("P"), "", 64, TextField.ANY);
            searchOptions = new ChoiceGroup(Lang.get("options"), Choice.MULTIPLE);
            searchOptions.append(Lang.get("Q"), null);
            searchOptions.append(Lang.get("R"), null);
            searchOptions.setSelectedIndex(0, true);
            searchForm.addCommand(searchCommand);
            searchForm.addCommand(backCommand);
            searchForm.append(searchField);
            searchForm.append(searchOptions);
            searchForm.setCommandListener(this);
        }

        MIP.display.setCurrent(searchForm);
    }

    /**
     * Indices at or past the entry count are ignored. The static result view is created once, then
     * cleared and refilled for every entry shown.
     */
    private void showEntry() {
        int selected;
        if ((selected = this.getSelectedIndex()) >= HistoryStore.countEntries(storeName)) {
            return;
        }

        if (resultView == null) {
            resultView = new TextScreen(null);
            resultView.setStyle(3);
            Codec.applySkin(resultView);
        }

        HistoryEntry entry = HistoryStore.readEntry(storeName, this.getSelectedIndex());
        resultView.clear();
        resultView.addText(entry.time + ":", resultView.getTextColor(), 1, -1);
        resultView.addBreak(-1);
        TextFormatter.appendFormatted(resultView, entry.text, 0, resultView.getTextColor(), -1);
        resultView.addBreak(-1);
        resultView.setCaption(entry.author);
        MIP.setState(20);
        resultView.show(MIP.display);
        resultView.refresh();
    }

    static String getStoreName() {
        return storeName;
    }

    static void setStoreNames(String name, String title) {
        storeName = name;
        storeTitle = title;
    }

    protected final int getItemCount() {
        return HistoryStore.countEntries(storeName);
    }

    /**
     * Rows show the cached preview. Direction 0 uses the screen's text color and any other
     * direction the color in Flags slot 119. An unreadable entry leaves info untouched.
     */
    protected final void fillItem(int index, ItemInfo info) {
        HistoryEntry entry = HistoryStore.getCachedEntry(storeName, index);
        if (entry == null) {
            return;
        } else {
            info.text = entry.preview;
            info.color = entry.direction == 0 ? this.getTextColor() : Flags.getInt(119);
        }
    }

    /**
     * Sets the session to mode 2, re-lists the current folder and shows the chooser again.
     */
    public final void onCancel() {
        FileSession session = this.exportSession;
        MIP.setState(21);
        setHeader("K0", "H0");
        session.mode = 2;
        session.open(session.currentPath);
        session.browser.show(MIP.display);
    }

    /**
     * The root "/" is refused as a target. Any other current folder becomes exportPath, and step 1
     * starts on a new thread.
     */
    public final void onExport() {
        FileSession session = this.exportSession;
        boolean chosen = false;
        if (!session.currentPath.equals("/")) {
            session.selectedPath = session.currentPath;
            chosen = true;
        }

        if (chosen) {
            this.exportPath = session.selectedPath;
            this.exportStep = 1;
            (new Thread(this)).start();
        }

    }

    /**
     * The name box takes up to 30 characters. Its OK and back commands come to commandAction,
     * which creates the folder on OK.
     */
    public final void showNameBox() {
        FileSession session;
        (session = this.exportSession).nameBox = new TextBox(Lang.get("w5"), null, 30, TextField.NON_PREDICTIVE);
        session.nameBox.addCommand(Codec.okCommand);
        session.nameBox.addCommand(Codec.backCommand);
        session.nameBox.setCommandListener(this);
        MIP.display.setCurrent(session.nameBox);
    }
}
