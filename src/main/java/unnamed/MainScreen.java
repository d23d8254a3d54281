/*
 * Runs the app's menu screens and turns their commands into flag changes, network requests and
 * screen changes. The constructor builds the status-text form from stored flags and stores itself
 * in instance, which then serves as the listener for that form, the input form, the text viewer,
 * index lists and alerts. showMenu refills one shared Vector of MenuEntry rows for a menu id and
 * hands it to an ItemScreen; the second MenuEntry argument is the action code that handleAction
 * switches on. handleAction records each code in currentScreen, and commandAction later reads it
 * to tell a new group from a rename and to pick which text position flag to save. The constructor
 * must run before showMenu, showInputForm or quit, because those use itemList and instance, which
 * it sets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import mip.MIP;

/**
 * A single object acts as listener, but nearly all state is static, so every screen built here
 * reports back to the object last stored in instance.
 */
public final class MainScreen implements CommandListener {
    /**
     * Set only by the constructor; passed as the listener to forms, alerts, the text viewer and
     * index lists, so it must be set before any of them is opened.
     */
    private static MainScreen instance;
    public static Form mainForm;
    private static Form inputForm;

    public static int currentScreen; // last action code passed to handleAction
    private static int savedDisplayState = 1; // MIP state stored by saveDisplayState

    /**
     * In this file, only menu 1 assigns this, from ExportItems.findItem(MIP.selectedId). Menu 10
     * and the item actions of handleAction read it, so they act on the item chosen when menu 1 was
     * last built.
     */
    public static ExportItem currentItem;
    /**
     * Created per instance in the constructor. commandAction recognises it by identity, so only
     * the button attached to mainForm triggers the save-and-send path.
     */
    private Command submitCommand;
    /**
     * Static and created once, so every input form rebuilt by showInputForm carries the same
     * Command objects and the identity checks in commandAction keep matching.
     */
    private static Command backCommand = new Command(Lang.get("K0"), Command.BACK, 1);
    private static Command confirmCommand = new Command(Lang.get("P0"), Command.OK, 1);
    public static TextField titleField;
    public static TextField messageField;
    public static ChoiceGroup optionsGroup;
    /**
     * One Vector reused by every showMenu call. Screens get a reference to it rather than a copy,
     * so building any menu clears and refills the rows of the screen shown before.
     */
    private static Vector itemList;
    /**
     * Filled by Codec.loadIndexes in actions 42 and 43. It maps the position returned by
     * Codec.selectedIndex() to the index passed to ExportItems.itemAt.
     */
    private static int[] pageIndexes;
    /**
     * Replaced each time showInputForm runs; the confirm branch of commandAction reads the text of
     * the most recent one.
     */
    private static TextField inputField;

    private static void showInputForm(String title, String humanMsg, String initial, int inputType) {
        // build text input form: single field + ok/back commands
        inputForm = new Form(Lang.get(title));
        // Capacity is 16, or the initial text's length where that is longer (a group's title), since
        // the TextField constructor throws IllegalArgumentException for a text over its capacity.
        inputField = new TextField(Lang.get(humanMsg), initial, initial == null ? 16 : Math.max(16, initial.length()), TextField.ANY);
        // The form holds just this one field. Confirm reads its text, and back leaves through
        // ExportItems.goBack without reading it.
        inputForm.append(inputField);
        inputForm.addCommand(confirmCommand);
        inputForm.addCommand(backCommand);
        inputForm.setCommandListener(instance);
        // Replaces whatever is on screen. The earlier screen is not stored here, so returning
        // relies on ExportItems.goBack or on the later menu call.
        MIP.display.setCurrent(inputForm);
    }

    /**
     * The branches are checked in a fixed order: the three command objects held here are matched
     * by identity first, then Codec.commandKind tests for the index-list commands, then the
     * fullscreen cancel and the remaining kinds. A command that matches none of them does nothing.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // Both the input form and any other screen given backCommand return through the same
        // ExportItems.goBack path.
        if (cmd == backCommand) {
            ExportItems.goBack();
            return;
        }

        if (cmd == submitCommand) {
            // These are the same flags the constructor reads to fill the form: flag 39 gets the
            // title, flag 7 the message, bool 175 follows option 0 and int 96 follows option 1.
            Flags.setString(39, titleField.getString());
            Flags.setString(7, messageField.getString());
            if (optionsGroup.isSelected(0)) {
                Flags.setBool(175, true);
            } else {
                Flags.setBool(175, false);
            }
            // The old mode is read before it is overwritten, so the status is resent only when
            // option 1 changed. For example, flag 96 was 0 and the box is now checked, so it
            // becomes 1, 1 differs from 0, and sendStatus runs.
            int oldMode = Flags.getInt(96);
            if (optionsGroup.isSelected(1)) {
                Flags.setInt(96, 1);
            } else {
                Flags.setInt(96, 0);
            }
            // Flags are saved before any sending, so the local settings persist even when the
            // network call below throws.
            Flags.save();
            // Sending happens only while the client is signed in; otherwise only the local flags
            // change.
            if (MessengerClient.isSignedIn()) {
                try {
                    // Capabilities are resent on every submit, using the value in flag 94. This
                    // happens whether or not the mode changed.
                    MessengerClient.sendCapabilities(Flags.getInt(94));
                    if (oldMode != Flags.getInt(96)) {
                        MessengerClient.sendStatus(false, false);
                    }
                } catch (ProtocolException error) {
                    ProtocolException.report(error);
                    // On a fatal error the method returns and the form stays shown. A non-fatal
                    // error falls through to the view refresh and menu 6, as a success does.
                    if (error.isFatal()) return;
                }
            }
            // Refreshes the current view's entry with the icon for the client's present status
            // code and the current time, so the view shows the change just made.
            ExportItems.currentView().showEntry(MIP.screens.icons.get(Codec.toCode(MessengerClient.getStatusCode())), Clock.now());
            showMenu(6, ExportItems.currentView());
            return;
        }

        if (cmd == confirmCommand) {
            // the input form of 41 names a new group, the one of 42 renames the group picked
            ExportItem group = currentScreen == 41 ? new ExportItem(null, "", 1, 0, 0) : ExportItems.itemAt(pageIndexes[Codec.selectedIndex()]);
            group.setField(1, inputField.getString());
            // Task kind 1 is used for a new group and 3 for a rename. The item built or looked up
            // above is the group the task carries.
            Dispatcher.start(new PacketTask(group, currentScreen == 41 ? 1 : 3));
            return;
        }

        // This is the rename prompt for the list opened by action 42, which passes 2 to
        // Codec.loadIndexes. The form starts with the selected item's current title, and its
        // confirm later goes through the 42 branch above.
        if (Codec.commandKind(cmd, 2) == 1) {
            // prompt with the selected item's title
            showInputForm("O3", "n2", ExportItems.itemAt(pageIndexes[Codec.selectedIndex()]).getTitle(), 0);
            return;
        }

        // This pairs with the list opened by action 43, which passes 3 to Codec.loadIndexes. The
        // selected item is sent in a PacketTask of kind 2.
        if (Codec.commandKind(cmd, 3) == 1) {
            // send a task for the selected item
            PacketTask task = new PacketTask(ExportItems.itemAt(pageIndexes[Codec.selectedIndex()]), 2);
            try {
                MessengerClient.enqueue(task);
                // The progress screen is shown only after enqueue succeeds; any ProtocolException
                // is reported and the method returns without it.
                Dispatcher.showProgress("R4", task, false);
            } catch (ProtocolException error) {
                ProtocolException.report(error);
                return;
            }
        } else {
            if (FullScreenView.isCancel(cmd)) {
                // cancel on fullscreen view: save current text section
                switch (currentScreen) {
                    // Section codes 60 to 69 map to flags 114 and 116 to 124, skipping flag 115,
                    // which menu 6 reads. For example, cancelling while currentScreen is 61 stores
                    // the viewer position in flag 116, and handleAction(61) later reopens it
                    // there.
                    case 60: Flags.setInt(114, MIP.textViewer.position); break;
                    case 61: Flags.setInt(116, MIP.textViewer.position); break;
                    case 62: Flags.setInt(117, MIP.textViewer.position); break;
                    case 63: Flags.setInt(118, MIP.textViewer.position); break;
                    case 64: Flags.setInt(119, MIP.textViewer.position); break;
                    case 65: Flags.setInt(120, MIP.textViewer.position); break;
                    case 66: Flags.setInt(121, MIP.textViewer.position); break;
                    case 67: Flags.setInt(122, MIP.textViewer.position); break;
                    case 68: Flags.setInt(123, MIP.textViewer.position); break;
                    case 69: Flags.setInt(124, MIP.textViewer.position); break;
                }
                // The codec is reset and the flags saved before menu 4 is rebuilt, so the stored
                // position is on disk before the sections list returns.
                Codec.reset();
                Flags.save();
                showMenu(4, ExportItems.currentView());
            } else if (Codec.commandKind(cmd, 1) == 3) {
                // Exits without the confirmation that quit(false) shows.
                quit(true);
            } else if (Codec.commandKind(cmd, 1) == 4) {
                ExportItems.goBack();
            } else if (Codec.commandKind(cmd, 15) != 3 && Codec.commandKind(cmd, 15) == 4) {
                // Rebuilds the main menu on the current view.
                showMenu(0, ExportItems.currentView());
            }
        }
    }

    /**
     * This must be constructed once before the static helpers are used, since it creates itemList
     * and sets instance.
     */
    public MainScreen() {
        // instance is assigned first, so showInputForm and quit can use it as a listener as soon
        // as construction starts.
        instance = this;
        itemList = new Vector();
        submitCommand = new Command(Lang.get("L0"), Command.OK, 1);
        mainForm = new Form("Xtraz");
        // The title accepts up to 100 characters and the message up to 500.
        titleField = new TextField(Lang.get("p0"), "", 100, TextField.ANY);
        messageField = new TextField(Lang.get("a0"), "", 500, TextField.ANY);
        optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
        optionsGroup.append(Lang.get("x0"), null);
        // The boxes start from the saved flags. Option 1 is checked only when flag 96 is exactly
        // 1; any other value leaves it unchecked.
        optionsGroup.setSelectedIndex(0, Flags.getBool(175));
        optionsGroup.append(Lang.get("E0"), null);
        if (Flags.getInt(96) == 1) {
            optionsGroup.setSelectedIndex(1, true);
        }
        mainForm.append(titleField);
        mainForm.append(messageField);
        mainForm.append(optionsGroup);
        mainForm.addCommand(submitCommand);
        // Only submitCommand is attached here, so this form reaches commandAction through that one
        // branch.
        mainForm.setCommandListener(this);
    }

    /**
     * With forceExit false, this only shows a confirmation alert with instance as the listener and
     * returns. commandAction calls quit(true) for a command whose kind under 1 is 3.
     */
    private static void quit(boolean forceExit) {
        String msg;
        if (!forceExit) {
            msg = Lang.get("p2") + "\n";
            // An extra line is added to the prompt only when there is at least one item.
            if (ExportItems.count() > 0) {
                msg = msg + Lang.get("o0");
            }
            Codec.showAlert(Lang.get("e1"), msg, 1, instance, 1);
            return;
        }
        // Shutdown runs before the flags are saved and the items stopped. The 400 ms sleep gives
        // the stop time before destroyApp, and exceptions from both steps are swallowed so the
        // exit still goes ahead.
        MessengerClient.shutdown();
        Flags.save();
        try {
            ExportItems.stop();
            Thread.sleep(400L);
        } catch (Exception error) {
        }
        try {
            MIP.instance.destroyApp(true);
        } catch (MIDletStateChangeException error) {
        }
    }

    // fill the shared item list for the given menu and show it on the screen
    public static void showMenu(int menuId, ItemScreen screen) {
        // The shared list is cleared first because the previous screen still points at it. Without
        // this, rows from the last menu would stay in front of the new ones.
        itemList.removeAllElements();

        // Ids with no case here, such as 5 or 13, leave the list empty, and an empty screen is
        // still shown below.
        switch (menuId) {
            case 0:
                ItemScreen.setHeader("J0", "H0");
                // When signed out, one row offers action 13, which connects. Otherwise rows for
                // actions 15 and 14 appear, and action 14 shuts the client down.
                if (MessengerClient.isSignedOut()) {
                    itemList.addElement(new MenuEntry("v1", 13, 16, 0));
                } else {
                    itemList.addElement(new MenuEntry("F2", 15, 0, 0));
                    itemList.addElement(new MenuEntry("S1", 14, 17, 0));
                }
                // The third value is Codec.toCode of flag 192. Menu 6 builds its first row from
                // the same flag.
                itemList.addElement(new MenuEntry("v0", 47, Codec.toCode(Flags.getLong(192)), 1));
                itemList.addElement(new MenuEntry("h1", 48, Flags.getInt(94), 4));
                // Rows for actions 19 and 20 appear only when signed in. Action 20 checks the
                // sign-in again itself.
                if (MessengerClient.isSignedIn()) {
                    itemList.addElement(new MenuEntry("S2", 19, 30, 0));
                    itemList.addElement(new MenuEntry("25", 20, 31, 0));
                }
                itemList.addElement(new MenuEntry("l3", 21, 3, 0));
                itemList.addElement(new MenuEntry("F4", 23, 22, 0));
                itemList.addElement(new MenuEntry("03", 73, 25, 0));
                itemList.addElement(new MenuEntry("Z0", 24, 4, 0));
                itemList.addElement(new MenuEntry("Y1", 25, 26, 0));
                MIP.setState(0);
                break;

            case 1:
                ItemScreen.setHeader("J0", "H0");
                // Every row condition below and every later item action reads currentItem, so this
                // lookup must happen before any of them.
                currentItem = ExportItems.findItem(MIP.selectedId);
                itemList.addElement(new MenuEntry("Z3", 0, 14, 1));
                if (currentItem.hasFlag(8)) {
                    itemList.addElement(new MenuEntry("71", 71, 28, 0));
                }
                if (currentItem.hasFlag(2)) {
                    itemList.addElement(new MenuEntry("P3", 4, 16, 1));
                }
                if (currentItem.hasFlag(4)) {
                    itemList.addElement(new MenuEntry("l2", 72, 16, 1));
                }
                // The rows for actions 36 and 34, which load and rename records, are left out
                // while MIP.state is 1.
                if (MIP.state != 1) {
                    itemList.addElement(new MenuEntry("y1", 36, 39, 0));
                    itemList.addElement(new MenuEntry("x1", 34, 38, 0));
                }
                // A value of -1 in int field 197 means no row. Any other value becomes the row's
                // third argument.
                if (currentItem.getIntField(197) != -1) {
                    itemList.addElement(new MenuEntry("Q3", 6, currentItem.getIntField(197), 2));
                }
                // The row for action 49 appears only when a session exists. That action opens the
                // item with this same session.
                if (Codec.getSession() != null) {
                    itemList.addElement(new MenuEntry("b5", 49, 18, 0));
                }
                itemList.addElement(new MenuEntry("z0", 50, 35, 0));
                itemList.addElement(new MenuEntry("v2", 1, 9, 0));
                itemList.addElement(new MenuEntry("35", 7, 33, 0));
                // The row for action 37 needs both a state other than 1 and bool flag 137 false.
                if (MIP.state != 1 && !Flags.getBool(137)) {
                    itemList.addElement(new MenuEntry("O", 37, 37, 0));
                }
                itemList.addElement(new MenuEntry("X", 12, 7, 0));
                itemList.addElement(new MenuEntry("N3", 11, 11, 0));
                itemList.addElement(new MenuEntry("I3", 9, 34, 0));
                itemList.addElement(new MenuEntry("J3", 10, 40, 0));
                itemList.addElement(new MenuEntry("I1", 8, 10, 0));
                if (MIP.state != 1) {
                    itemList.addElement(new MenuEntry("K1", 38, 36, 0));
                }
                MIP.setState(16);
                break;

            case 2:
                ItemScreen.setHeader("K0", "H0");
                itemList.addElement(new MenuEntry("m3", 26, 12, 0));
                itemList.addElement(new MenuEntry("s3", 27, 13, 0));
                // The row for action 54, settings page 8, is added only when flag 83 equals 2.
                if (Flags.getInt(83) == 2) {
                    itemList.addElement(new MenuEntry("D", 54, 19, 0));
                }
                itemList.addElement(new MenuEntry("q3", 28, 14, 0));
                itemList.addElement(new MenuEntry("r3", 29, 20, 0));
                itemList.addElement(new MenuEntry("u3", 46, 15, 0));
                itemList.addElement(new MenuEntry("o3", 30, 23, 0));
                itemList.addElement(new MenuEntry("B4", 32, 24, 0));
                itemList.addElement(new MenuEntry("n3", 31, 9, 0));
                itemList.addElement(new MenuEntry("b0", 33, 29, 0));
                itemList.addElement(new MenuEntry("m0", 53, 32, 0));
                itemList.addElement(new MenuEntry("o5", 70, Codec.toCode(1L), 1));
                MIP.setState(2);
                break;

            case 3:
                ItemScreen.setHeader("K0", "H0");
                itemList.addElement(new MenuEntry("O0", 40, 2, 0));
                itemList.addElement(new MenuEntry("61", 41, 28, 0));
                // Menu 3 does not change MIP.state, so the state from before stays in effect.
                break;

            case 4:
                // text sections menu (actions 60-69)
                ItemScreen.setHeader("K0", "H0");
                // Each of these rows opens the text viewer at the position stored for its section;
                // see handleAction 60 to 69.
                itemList.addElement(new MenuEntry("c0", 60, 29, 0));
                itemList.addElement(new MenuEntry("d0", 61, 29, 0));
                itemList.addElement(new MenuEntry("e0", 62, 29, 0));
                itemList.addElement(new MenuEntry("f0", 63, 29, 0));
                itemList.addElement(new MenuEntry("g0", 64, 29, 0));
                itemList.addElement(new MenuEntry("h0", 65, 29, 0));
                itemList.addElement(new MenuEntry("i0", 66, 29, 0));
                itemList.addElement(new MenuEntry("j0", 67, 29, 0));
                itemList.addElement(new MenuEntry("k0", 68, 29, 0));
                itemList.addElement(new MenuEntry("l0", 69, 29, 0));
                break;

            case 6:
                ItemScreen.setHeader("K0", "H0");
                MIP.setState(13);
                itemList.addElement(new MenuEntry("34", 16, Codec.toCode(Flags.getLong(192)), 1));
                int choice = Flags.getInt(95);
                // A stored -1 is shown as index 0. For example, -1 gives 0 and 3 stays 3.
                int idx = choice == -1 ? 0 : choice;
                itemList.addElement(new MenuEntry("44", 17, idx, 2));
                // Flag 115 is shifted down by one. For example, a stored 1 gives 0.
                itemList.addElement(new MenuEntry("54", 18, Flags.getInt(115) - 1, 3));
                break;

            case 7:
                ItemScreen.setHeader("J0", "H0");
                itemList.addElement(new MenuEntry("x1", 74, 38, 0));
                break;

            case 8:
                ItemScreen.setHeader("J0", "H0");
                itemList.addElement(new MenuEntry("x1", 80, -1, 0));
                itemList.addElement(new MenuEntry("d2", 76, -1, 0));
                itemList.addElement(new MenuEntry("S", 77, -1, 0));
                itemList.addElement(new MenuEntry("q1", 75, -1, 0));
                itemList.addElement(new MenuEntry("40", 78, -1, 0));
                itemList.addElement(new MenuEntry("50", 79, -1, 0));
                MIP.setState(8);
                break;

            case 9:
                ItemScreen.setHeader("J0", "H0");
                itemList.addElement(new MenuEntry("x1", 80, -1, 0));
                MIP.setState(20);
                break;

            case 10:
                ItemScreen.setHeader("K0", "H0");
                MIP.setState(22);
                // Each row's key and third value (5 or 6) depend on whether the item's status,
                // mode or level is 0. Actions 81 to 83 then call setAction with 2, 3 or 14.
                if (currentItem.getStatus() == 0) {
                    itemList.addElement(new MenuEntry("c5", 81, 5, 0));
                } else {
                    itemList.addElement(new MenuEntry("f5", 81, 6, 0));
                }
                if (currentItem.getMode() == 0) {
                    itemList.addElement(new MenuEntry("d5", 82, 5, 0));
                } else {
                    itemList.addElement(new MenuEntry("g5", 82, 6, 0));
                }
                if (currentItem.getLevel() == 0) {
                    itemList.addElement(new MenuEntry("e5", 83, 5, 0));
                } else {
                    itemList.addElement(new MenuEntry("h5", 83, 6, 0));
                }
                break;

            case 11:
                MIP.setState(23);
                ItemScreen.setHeader("J0", "Q1");
                itemList.addElement(new MenuEntry("F1", 86, -1, 0));
                itemList.addElement(new MenuEntry("b1", 85, -1, 0));
                itemList.addElement(new MenuEntry("c1", 84, -1, 0));
                break;

            case 12:
                MIP.setState(24);
                ItemScreen.setHeader("J0", "Q1");
                itemList.addElement(new MenuEntry("c1", 87, -1, 0));
                itemList.addElement(new MenuEntry("b1", 88, -1, 0));
                itemList.addElement(new MenuEntry("F1", 89, -1, 0));
                break;

            case 14:
                // Menu 14 sets neither header nor state, so both keep whatever the previous menu
                // set.
                itemList.addElement(new MenuEntry("81", 90, 28, 0));
                itemList.addElement(new MenuEntry("Z3", 91, 14, 1));
                itemList.addElement(new MenuEntry("v2", 92, 9, 0));
                break;

            case 15:
                MIP.setState(26);
                ItemScreen.setHeader("J0", "H0");
                itemList.addElement(new MenuEntry("x5", 93, -1, 0));
                break;
        }

        // The screen receives the shared Vector itself, so a later showMenu call changes these
        // rows in place.
        screen.items = itemList;
        screen.setLayout(1);
        // scrollOffset is static on ItemScreen, so resetting it makes any screen start its new
        // list at the top.
        ItemScreen.scrollOffset = 0;
        // The rows are rebuilt before the screen is shown, so the new list is on screen when it
        // appears.
        screen.rebuild();
        screen.show(MIP.display);
    }

    /**
     * Only MIP.state is kept, not the displayable; restoreDisplayState later puts back just this
     * number.
     */
    public static void saveDisplayState() {
        System.out.println("saving dsp! " + MIP.state);
        MIP.display.getCurrent();
        // Action 24 calls this before switching to state 3.
        savedDisplayState = MIP.state;
    }

    public static void resetState() {
        Codec.resetAll();
    }

    public static void restoreDisplayState() {
        System.out.println("restoring dsp! " + savedDisplayState);
        // Sets the state saved last, or 1 if saveDisplayState has never run.
        MIP.setState(savedDisplayState);
    }

    /**
     * Called with the action code of a chosen entry. Codes without a case, such as 2, 3 or 5, do
     * nothing but still overwrite currentScreen.
     */
    public static void handleAction(int actionCode) {
        // This is set before the switch because commandAction reads it later, for the group input
        // form and the text section positions.
        currentScreen = actionCode;
        switch (actionCode) {
            case 0:
                // A null session is passed here, while action 49 passes Codec.getSession().
                Codec.openItem(currentItem, null);
                return;
            case 1:
                // The current ItemScreen is shown before the state changes to 17; the item's
                // fields 0 and 1 are then handed to Codec.storeValue.
                Codec.showScreen(ItemScreen.current());
                MIP.setState(17);
                Codec.storeValue(currentItem.getField(0), currentItem.getField(1));
                return;
            case 4:
                Codec.runAction(10002, currentItem, "f1", "y3");
                return;
            case 6:
                // request the contact's away status with a hand-built packet
                try {
                    // Field 0 is used as the contact id; its length is written below as a single
                    // byte at index 10.
                    String contactId = currentItem.getField(0);
                    // Only the inner XML pieces go through ByteUtil.encode. The outer N, QUERY and
                    // NOTIFY tags are kept as they are, and flag 254 supplies the sender id.
                    String xmlQuery = "<N><QUERY>" + ByteUtil.encode("<Q><PluginID>srvMng</PluginID></Q>") + "</QUERY><NOTIFY>"
                            + ByteUtil.encode("<srv><id>cAwaySrv</id><req><id>AwayStat</id><trans>1")
                            + ByteUtil.encode("</trans><senderId>" + Flags.getString(254) + "</senderId></req></srv>")
                            + "</NOTIFY></N>";
                    // The same random id is written twice later in the block.
                    int sessionId = ByteUtil.randomId();
                    long timestamp = System.currentTimeMillis();
                    int payloadLen = 92 + xmlQuery.length();
                    // The size is 11 header bytes, then the contact id, 95 fixed bytes, payloadLen
                    // and a 4-byte tail. For example, a 9-character id and a 300-character query
                    // give payloadLen 392 and an array of 11 + 9 + 95 + 392 + 4 = 511 bytes.
                    byte[] payload = new byte[11 + contactId.length() + 95 + payloadLen + 4];
                    // The first 11 bytes hold the timestamp, a zero dword, the word 2 and the id
                    // length byte; the id bytes follow from index 11.
                    ByteUtil.writeDword(payload, 0, timestamp, false);
                    ByteUtil.writeDword(payload, 4, 0L, false);
                    ByteUtil.putWord(payload, 8, 2);
                    ByteUtil.putByte(payload, 10, contactId.length());
                    System.arraycopy(ByteUtil.toBytes(contactId), 0, payload, 11, contactId.length());
                    int offset = 11 + contactId.length();
                    ByteUtil.putWord(payload, offset, 5);
                    offset += 2;
                    // 55 + 36 adds 91 to payloadLen, so a 300-character query writes 483.
                    ByteUtil.putWord(payload, offset, payloadLen + 55 + 36);
                    offset += 2;
                    ByteUtil.putWord(payload, offset, 0);
                    offset += 2;
                    ByteUtil.writeDword(payload, offset, timestamp, false);
                    offset += 4;
                    ByteUtil.writeDword(payload, offset, 0L, false);
                    offset += 4;
                    // Four fixed dwords take 16 bytes here, and offset moves by 16 after them.
                    ByteUtil.putDWord(payload, offset, 155587401L);
                    ByteUtil.putDWord(payload, offset + 4, 1283396049L);
                    ByteUtil.putDWord(payload, offset + 8, -2111683515L);
                    ByteUtil.putDWord(payload, offset + 12, 1398013952L);
                    offset += 16;
                    ByteUtil.putDWord(payload, offset, 655362L);
                    offset += 4;
                    ByteUtil.putDWord(payload, offset, 1L);
                    offset += 2;
                    ByteUtil.putDWord(payload, offset, 983040L);
                    offset += 4;
                    ByteUtil.putWord(payload, offset, 10001);
                    offset += 2;
                    // This inner length is payloadLen + 51; for the 300-character query it is 443.
                    ByteUtil.putWord(payload, offset, payloadLen + 51);
                    offset += 2;
                    ByteUtil.writeIntOrdered(payload, offset, 27, false);
                    offset += 2;
                    ByteUtil.putByte(payload, offset, 8);
                    offset += 1;
                    ByteUtil.putDWord(payload, offset, 0L);
                    ByteUtil.putDWord(payload, offset + 4, 0L);
                    ByteUtil.putDWord(payload, offset + 8, 0L);
                    ByteUtil.putDWord(payload, offset + 12, 0L);
                    offset += 16;
                    ByteUtil.putDWord(payload, offset, 3L);
                    offset += 4;
                    ByteUtil.putDWord(payload, offset, 0L);
                    offset += 4;
                    ByteUtil.writeIntOrdered(payload, offset, sessionId, false);
                    offset += 2;
                    ByteUtil.writeIntOrdered(payload, offset, 14, false);
                    offset += 2;
                    ByteUtil.writeIntOrdered(payload, offset, sessionId, false);
                    offset += 2;
                    ByteUtil.putDWord(payload, offset, 0L);
                    offset += 4;
                    ByteUtil.putDWord(payload, offset, 0L);
                    offset += 4;
                    ByteUtil.putDWord(payload, offset, 0L);
                    offset += 4;
                    ByteUtil.putByte(payload, offset, 26);
                    offset += 1;
                    ByteUtil.putByte(payload, offset, 0);
                    offset += 1;
                    ByteUtil.writeIntOrdered(payload, offset, 0, false);
                    offset += 2;
                    ByteUtil.putWord(payload, offset, 256);
                    offset += 2;
                    // The fixed writes since the name add up to 95 bytes, so offset here is 11 +
                    // contactId.length() + 95. That is the same 95 used in the array size, so
                    // changing any field width above means changing that constant too. From here
                    // on the query is placed at textOffset, not offset.
                    int textOffset = Packets.fixBlock(payload, Packets.findBlock(payload, offset));
                    // The query is preceded by two 4-byte lengths: its length plus 4, then its
                    // length. For 300 characters they are 304 and 300.
                    ByteUtil.writeIntOrdered(payload, textOffset, xmlQuery.length() + 4, false);
                    textOffset += 4;
                    ByteUtil.writeIntOrdered(payload, textOffset, xmlQuery.length(), false);
                    textOffset += 4;
                    System.arraycopy(ByteUtil.toBytes(xmlQuery), 0, payload, textOffset, xmlQuery.length());
                    // A 4-byte tail follows the text, and this is the last dword the array size
                    // reserves.
                    ByteUtil.putDWord(payload, textOffset + xmlQuery.length(), 196608L);
                    // The frame is built with an empty byte array in its fourth argument and the
                    // payload in its fifth.
                    MessengerClient.transport.send(new Frame(4, 6, 0L, new byte[0], payload));
                    // The saved state is restored on success as well as in the catch below.
                    restoreDisplayState();
                    return;
                } catch (Exception error) {
                    // the packet did not go out: the state comes back and the error is shown
                    restoreDisplayState();
                    // Any other exception is wrapped as ProtocolException(120, 2), so report
                    // always receives a ProtocolException.
                    ProtocolException.report(error instanceof ProtocolException ? (ProtocolException)error : new ProtocolException(120, 2));
                    return;
                }
            case 7:
                // Menu 10 sets state 22 again itself, so the state is the same whether the menu is
                // opened from here or directly.
                MIP.setState(22);
                showMenu(10, ExportItems.currentView());
                return;
            case 8:
                // This mirrors action 1 but uses state 18 and edits the item instead of storing
                // its fields.
                Codec.showScreen(ItemScreen.current());
                MIP.setState(18);
                Codec.editItem(currentItem);
                return;
            case 9:
                // Both confirmations pass currentItem as the listener, with 1 for removal and 2
                // for action 10, so that item handles the answer.
                Codec.showAlert(Lang.get("I3") + "?", Lang.get("I3") + " " + currentItem.getField(1) + "?", 2, currentItem, 1);
                return;
            case 10:
                Codec.showAlert(Lang.get("J3") + "?", Lang.get("K3") + currentItem.getField(1) + "?", 2, currentItem, 2);
                return;
            case 11:
                return;
            case 12:
                HistoryStore.showStore(currentItem.getField(0), currentItem.getField(1));
                return;
            case 13:
                // The retry budget is loaded from flag 91 and the items prepared before connect
                // starts.
                MessengerClient.retryBudget = Flags.getInt(91);
                ExportItems.prepare();
                MessengerClient.connect();
                return;
            case 14:
                MessengerClient.shutdown();
                Thread.yield();
                ExportItems.release();
                try {
                    // An interrupted sleep is ignored, and the menu is still rebuilt.
                    Thread.sleep(500L);
                } catch (InterruptedException error) {
                }
                // Menu 0 picks its entries from MessengerClient.isSignedOut(), so it is built only after
                // shutdown, release and the 500 ms wait.
                showMenu(0, ExportItems.currentView());
                return;
            case 15:
                // The state is set before Dispatcher.reset runs.
                MIP.setState(12);
                Dispatcher.reset();
                return;
            case 16:
                // Actions 16, 17, 18 and 48 each set a state (4, 5, 6, 14) and then open screens
                // 0, 1, 3 and 2.
                MIP.setState(4);
                MIP.screens.open(0);
                return;
            case 17:
                MIP.setState(5);
                MIP.screens.open(1);
                return;
            case 18:
                MIP.setState(6);
                MIP.screens.open(3);
                return;
            case 19:
                showMenu(3, ExportItems.currentView());
                return;
            case 20:
                if (MessengerClient.isSignedIn()) {
                    // The login task takes flag 254 as the id, the same flag used as the sender id
                    // in action 6, and flag 54.
                    LoginTask loginTask = new LoginTask(Flags.getString(254), Flags.getString(54));
                    try {
                        MessengerClient.enqueue(loginTask);
                        return;
                    } catch (ProtocolException error) {
                        ProtocolException.report(error);
                        if (error.isFatal()) return;
                    }
                }
                // Reached when the client is not signed in or the error is non-fatal; nothing further
                // happens after the switch.
                break;
            case 21:
                MIP.setState(2);
                // Flags.reset runs before menu 2 is built, so the settings rows are drawn after
                // the reset.
                Flags.reset();
                showMenu(2, ExportItems.currentView());
                return;
            case 23:
                MIP.setState(3);
                ScreenBinder holder = Cleanup.holder;
                // The holder is made active before its display is shown.
                holder.setActive(true);
                holder.display.show(MIP.display);
                return;
            case 24:
                // The state is saved before it becomes 3, so a later restoreDisplayState returns
                // to the screen's earlier state.
                saveDisplayState();
                MIP.setState(3);
                MIP.display.getCurrent();
                Codec.restoreSession();
                return;
            case 25:
                // ask before exiting
                quit(false);
                return;
            case 26:
                // Settings pages by action: 26 to 0, 27 to 1, 28 to 2, 29 to 3, 30 to 4, 46 to 5,
                // 32 to 6, 31 to 7, 54 to 8, 53 to 9 and 70 to 10.
                Flags.settingsScreen.show(0);
                return;
            case 27:
                Flags.settingsScreen.show(1);
                return;
            case 28:
                Flags.settingsScreen.show(2);
                return;
            case 29:
                Flags.settingsScreen.show(3);
                return;
            case 30:
                Flags.settingsScreen.show(4);
                return;
            case 31:
                Flags.settingsScreen.show(7);
                return;
            case 32:
                Flags.settingsScreen.show(6);
                return;
            case 33:
                showMenu(4, ExportItems.currentView());
                return;
            case 34:
                // Actions 34, 36, 37 and 50 each act on the item's fields and then restore the
                // state saved by action 24.
                Records.rename(currentItem.getField(0), currentItem.getField(1));
                restoreDisplayState();
                return;
            case 36:
                Codec.showText(Records.load(currentItem.getField(0)));
                restoreDisplayState();
                return;
            case 37:
                Records.save(currentItem.getField(0), currentItem.getField(1));
                restoreDisplayState();
                return;
            case 38:
                // Menus 11 and 12 are built on ItemScreen.current() rather than on
                // ExportItems.currentView().
                showMenu(11, ItemScreen.current());
                return;
            case 40:
                // A Profiles object is built first, then the object returned by
                // Profiles.instance() opens page 2.
                new Profiles(false);
                Profiles.instance().open(2);
                return;
            case 41:
                // No initial text is given, so the field capacity is 16. currentScreen stays 41,
                // and confirm then creates a new group.
                showInputForm("61", "n2", null, 0);
                return;
            case 42:
                // The index list uses kind 2 and key O3 with instance as the listener. Its result
                // is kept for the rename path in commandAction.
                pageIndexes = Codec.loadIndexes("O3", 2, instance, 1, -1);
                return;
            case 43:
                // This list uses kind 3 and key J1; its commands reach the PacketTask branch of
                // commandAction.
                pageIndexes = Codec.loadIndexes("J1", 3, instance, 2, -1);
                return;
            case 44:
                // The state is set to 1 before going back.
                MIP.setState(1);
                ExportItems.goBack();
                return;
            case 46:
                Flags.settingsScreen.show(5);
                return;
            case 47:
                // Menu 6 sets state 13 again itself.
                MIP.setState(13);
                showMenu(6, ExportItems.currentView());
                return;
            case 48:
                MIP.setState(14);
                MIP.screens.open(2);
                return;
            case 49:
                // This is the only action here that passes the current session to openItem.
                Codec.openItem(currentItem, Codec.getSession());
                return;
            case 50:
                Codec.showText(currentItem.getField(0));
                restoreDisplayState();
                return;
            case 53:
                Flags.settingsScreen.show(9);
                return;
            case 54:
                Flags.settingsScreen.show(8);
                return;
            case 60:
                // edit text section 60
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(114));
                return;
            case 61:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(116));
                return;
            case 62:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(117));
                return;
            case 63:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(118));
                return;
            case 64:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(119));
                return;
            case 65:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(120));
                return;
            case 66:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(121));
                return;
            case 67:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(122));
                return;
            case 68:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(123));
                return;
            case 69:
                MIP.textViewer.show(MIP.display.getCurrent(), instance, Flags.getInt(124));
                return;
            case 70:
                Flags.settingsScreen.show(10);
                return;
            case 71:
                Profiles profile = new Profiles(true);
                // Of the ten slots, only slot 0 is filled, with the item's id.
                String[] inviteData = new String[10];
                inviteData[0] = currentItem.getField(0);
                ListTask task = new ListTask(profile, inviteData);
                try {
                    MessengerClient.enqueue(task);
                } catch (ProtocolException error) {
                    ProtocolException.report(error);
                }
                // The progress screen is shown whether or not enqueue threw.
                Dispatcher.showProgress("R4", task, false);
                return;
            case 72:
                // Int field 70 is lowered by one before the request is queued and stays lowered
                // even if enqueue throws.
                currentItem.setIntField(70, currentItem.getIntField(70) - 1);
                // A RequestTask of kind 4 for the item's id is wrapped in a BatchTask before it is
                // queued.
                RequestTask removeTask = new RequestTask(4, currentItem.getField(0), true, "");
                BatchTask batchTask = new BatchTask(removeTask);
                try {
                    MessengerClient.enqueue(batchTask);
                } catch (ProtocolException error) {
                    ProtocolException.report(error);
                    // A fatal error leaves the screen as it is; otherwise the method goes back as
                    // it does after a successful enqueue.
                    if (error.isFatal()) return;
                }
                ExportItems.goBack();
                return;
            case 73:
                MIP.showAbout(true);
                return;
            case 74:
                // view current text item in fullscreen
                if (ItemScreen.current() instanceof TextScreen) {
                    TextScreen textItem = (TextScreen)ItemScreen.current();
                    Codec.showText(textItem.getText(0, false));
                    // Layout 0 is set after the text is shown, whereas showMenu uses layout 1.
                    ItemScreen.current().setLayout(0);
                    return;
                }
                // If the current screen is not a TextScreen, this code does nothing.
                break;
            case 75:
                showMenu(12, ItemScreen.current());
                return;
            case 76:
                HistoryStore.getScreen().showSearch();
                return;
            case 77:
                HistoryStore.getScreen().showStoreInfo();
                return;
            case 78:
                HistoryStore.getScreen().exportStore();
                return;
            case 79:
                HistoryStore.getScreen().openExport(null);
                return;
            case 80:
                HistoryStore.getScreen().shareEntry();
                return;
            case 81:
                // Actions 81 to 83 are the three rows of menu 10; each only sets an action code on
                // the item.
                currentItem.setAction(2);
                return;
            case 82:
                currentItem.setAction(3);
                return;
            case 83:
                currentItem.setAction(14);
                return;
            case 84:
                // Records.mark is called with 3, 2 or 1 for actions 84, 85 and 86. Actions 84 and
                // 86 then go back, while 85 saves the item.
                Records.mark(currentItem.getField(0), 3);
                ExportItems.goBack();
                return;
            case 85:
                Records.mark(currentItem.getField(0), 2);
                currentItem.save();
                return;
            case 86:
                Records.mark(currentItem.getField(0), 1);
                ExportItems.goBack();
                return;
            case 87:
                // A null name is passed here, while action 88 passes the current store's name.
                HistoryStore.deleteOtherStores(null);
                currentItem.save();
                return;
            case 88:
                // Deletes the other stores first, then reopens this item's store.
                HistoryStore.deleteOtherStores(HistoryBrowser.getStoreName());
                HistoryStore.showStore(currentItem.getField(0), currentItem.getField(1));
                return;
            case 89:
                HistoryStore.deleteStore(HistoryBrowser.getStoreName());
                currentItem.save();
                return;
            case 90:
                Profiles.refresh();
                return;
            case 91:
                Profiles prof = Profiles.instance();
                // Slot 36 of the parsed profile data is used as the item id and slot 1 as the
                // name.
                String[] parsed = Profiles.parse(prof.data);
                ExportItem notifyItem = ExportItems.findItem(parsed[36]);
                // Field 1 of the found item is replaced with the profile's name before the item is
                // opened.
                notifyItem.setField(1, parsed[1]);
                Codec.openItem(notifyItem, null);
                return;
            case 92:
                prof = Profiles.instance();
                parsed = Profiles.parse(prof.data);
                Codec.storeValue(parsed[36], parsed[1]);
                return;
            case 93:
                HistoryStore.getScreen().onExport();
                return;
            case 94:
                HistoryStore.getScreen().showNameBox();
                return;
            case 97:
                try {
                    // Any exception is printed and ignored, and the saved state is restored either
                    // way.
                    MessengerClient.registerUrl(null);
                } catch (Exception error) {
                    System.out.println("exception.. urlencode");
                }
                restoreDisplayState();
                return;
        }
    }
}
