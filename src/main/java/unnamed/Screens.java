package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mip.MIP;

/**
 * The icon strips and the lists that pick the own status, x-status, client id and privacy.
 * Strip kinds: 0 menu icons, 1 status (0..6 statuses, 7 offline, more after), 2 x-status, 3 privacy,
 * 4 client id.
 */
public final class Screens implements CommandListener {
    static final int ICON_SIZE = 16;
    // frames of each strip kind; the status strip also holds the message (14) and request (16)
    // icons that menus and the contact list use
    private static final int[] FRAMES = {48, 24, 32, 5, 11};
    // per list (0 status, 1 x-status, 2 client id, 3 privacy): title key, row key, rows, strip
    private static final String[] TITLES = {"34", "44", "h1", "54"};
    private static final String[] ROW_KEYS = {"st", "xs", "ci", "pv"};
    private static final int[] ROWS = {7, 32, 11, 5};
    private static final int[] STRIPS = {1, 2, 4, 3};

    public Screen icons;
    private final Screen[] strips;
    private final Command backCommand;
    private List list;
    private int what;

    public Screens() {
        this.strips = new Screen[FRAMES.length];

        for (int i = 0; i < FRAMES.length; ++i) {
            this.strips[i] = new Screen(FRAMES[i], ICON_SIZE);
        }

        // The status strip draws the status entry of the contact list.
        this.icons = this.strips[1];
        this.backCommand = new Command(Lang.get("K0"), Command.BACK, 1);
    }

    public final Screen strip(int kind) {
        return kind >= 0 && kind < this.strips.length ? this.strips[kind] : null;
    }

    /** 0 status, 1 x-status, 2 client id, 3 privacy. */
    public final void open(int what) {
        // Unknown list numbers are ignored.
        if (what < 0 || what >= TITLES.length) {
            return;
        }

        this.what = what;
        this.list = new List(Lang.get(TITLES[what]), List.IMPLICIT);
        Screen strip = this.strip(STRIPS[what]);

        for (int i = 0; i < ROWS[what]; ++i) {
            // privacy rows are numbered from 1, like the value stored for them
            int number = what == 3 ? i + 1 : i;
            this.list.append(Lang.get(ROW_KEYS[what] + number), strip.get(i));
        }

        int chosen;
        switch (what) {
            case 0:
                // Stored choices: status long 192, x-status int 95, client id int 94, privacy int
                // 115 (1-based, hence -1).
                chosen = (int) Flags.getLong(192);
                break;
            case 1:
                chosen = Flags.getInt(95);
                break;
            case 2:
                chosen = Flags.getInt(94);
                break;
            default:
                chosen = Flags.getInt(115) - 1;
                break;
        }

        // A stored value outside the rows, such as -1 or offline (7), leaves the selection to the
        // List.
        if (chosen >= 0 && chosen < ROWS[what]) {
            this.list.setSelectedIndex(chosen, true);
        }

        this.list.addCommand(this.backCommand);
        this.list.setCommandListener(this);
        MIP.display.setCurrent(this.list);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            this.choose(this.list.getSelectedIndex());
        } else if (command == this.backCommand) {
            // The client id list returns to menu 0, the others to menu 6.
            MainScreen.showMenu(this.what == 2 ? 0 : 6, ExportItems.currentView());
        }
    }

    private void choose(int index) {
        // An empty list gives -1.
        if (index < 0) {
            return;
        }

        try {
            switch (this.what) {
                case 0:
                    Flags.setLong(192, index);
                    Flags.save();
                    if (MessengerClient.isSignedIn()) {
                        MessengerClient.sendStatus(false, true);
                    }
                    break;
                case 1:
                    Flags.setInt(95, index);
                    Flags.save();
                    // the form's submit stores its texts and sends the x-status
                    MIP.display.setCurrent(MainScreen.mainForm);
                    // Returns so the form is not replaced by the menu.
                    return;
                case 2:
                    Flags.setInt(94, index);
                    Flags.save();
                    if (MessengerClient.isSignedIn()) {
                        MessengerClient.sendCapabilities(index);
                    }
                    break;
                default:
                    // Privacy is stored 1-based, matching the row numbers.
                    Flags.setInt(115, index + 1);
                    Flags.save();
                    if (MessengerClient.isSignedIn()) {
                        MessengerClient.sendStatus(true, true);
                    }
                    break;
            }
        } catch (ProtocolException e) {
            ProtocolException.report(e);
            if (e.isFatal()) {
                // After a fatal error the status entry and menu are not redrawn.
                return;
            }
        }

        ItemScreen view = ExportItems.currentView();
        // The status entry shows the icon of the stored status.
        view.showEntry(this.icons.get(Codec.toCode(Flags.getLong(192))), Clock.now());
        MainScreen.showMenu(this.what == 2 ? 0 : 6, view);
    }

    /** Code 10: signed out. Every contact goes offline and the status entry shows offline. */
    public static void show(int code, Object arg) {
        if (code != 10) {
            return;
        }

        // Contacts are released before the list is redrawn.
        ExportItems.release();
        ItemScreen view = ExportItems.currentView();
        // Either may still be unset, for example before the main screen exists.
        if (view != null && MIP.screens != null) {
            view.showEntry(MIP.screens.icons.get(Codec.toCode(-1L)), Clock.now());
        }

        ExportItems.refresh();
    }
}
