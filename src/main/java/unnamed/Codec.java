package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * Dialogs (confirm alerts and selection lists that report to their caller's listener), the chats
 * (one TextScreen per contact), the text and user info views, and the skin colours.
 *
 * A dialog's listener learns what happened through commandKind(command, id): the id is the one
 * given when the dialog was shown, and only the dialog shown last answers to it.
 */
public final class Codec {
    /**
     * okCommand is also used by the edit and reason boxes; commandKind does not report it.
     */
    public static Command okCommand = new Command(Lang.get("P0"), Command.OK, 1);
    public static Command backCommand = new Command(Lang.get("K0"), Command.BACK, 1);

    // dialog commands: each kind has its own object so commandKind can tell them apart
    private static final Command yesCommand = new Command(Lang.get("Y6"), Command.OK, 1);
    private static final Command noCommand = new Command(Lang.get("N6"), Command.CANCEL, 1);
    /**
     * This has the same label as okCommand but is its own object, so a selection OK is told apart
     * from a box OK.
     */
    private static final Command selectCommand = new Command(Lang.get("P0"), Command.OK, 1);
    private static final Command sendCommand = new Command(Lang.get("S6"), Command.OK, 1);

    private static final Handler handler = new Handler();

    /**
     * -1 means no dialog answers; back on a list sets it again.
     */
    private static int dialogId = -1;
    private static int selected = -1;
    private static CommandListener dialogListener;
    private static Displayable dialogReturn;
    /**
     * The dialog shown last. When a dialog is opened over it, the return target is kept, so back
     * from a chain of dialogs goes to the screen before the first.
     */
    private static Displayable lastDialog;
    private static int dialogState;

    /**
     * Chats are keyed by the contact id (field 0) and kept until resetAll.
     */
    private static final Hashtable chats = new Hashtable();
    private static ExportItem lastChat;
    private static String forwarded;

    private static TextBox writeBox;
    private static ExportItem writeItem;
    private static TextBox editBox;
    private static ExportItem editTarget;
    private static ItemScreen editBack;
    private static TextBox reasonBox;
    private static ExportItem reasonItem;

    private static ItemScreen returnScreen;
    private static TextScreen textView;
    private static ItemScreen textBack;
    private static TextScreen infoView;
    private static ItemScreen infoBack;
    private static String infoId;

    private Codec() {
    }

    /** Copies the colour settings (ints 114..123) into the screen and repaints it. */
    public static void applySkin(ItemScreen screen) {
        if (screen == null) {
            return;
        }
        screen.background = Flags.getInt(114);
        screen.textColor = Flags.getInt(116);
        screen.captionBg = Flags.getInt(117);
        screen.captionText = Flags.getInt(118);
        screen.cursorBg = Flags.getInt(120);
        screen.cursorText = Flags.getInt(121);
        screen.barBg = Flags.getInt(122);
        screen.barText = Flags.getInt(123);
        screen.refresh();
    }

    /** A yes/no question (kind 2 is shown as a warning); yes and no reach the listener. */
    public static void showAlert(String title, String text, int kind, CommandListener listener, int id) {
        Alert alert = new Alert(title, text, null, kind == 2 ? AlertType.WARNING : AlertType.CONFIRMATION);
        // Without FOREVER the alert would close by itself and the listener would get no answer.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        openDialog(alert, listener, id);
    }

    /**
     * A list of rows to pick from. OK reaches the listener (commandKind 1, selectedIndex() the
     * row); back returns to what was shown before without telling the listener.
     */
    public static void showSelection(String key, String[] rows, CommandListener listener, int id, boolean multi) {
        List list = new List(Lang.get(key), multi ? Choice.MULTIPLE : Choice.EXCLUSIVE);
        for (int i = 0; i < rows.length; i++) {
            list.append(rows[i], null);
        }
        // The first row is preselected, so an immediate OK reports row 0. An empty list reports
        // nothing.
        if (rows.length > 0) {
            list.setSelectedIndex(0, true);
        }
        list.addCommand(selectCommand);
        list.addCommand(backCommand);
        openDialog(list, listener, id);
    }

    /** 0 not this dialog's command, 1 selection OK, 3 yes, 4 no. */
    public static int commandKind(Command command, int id) {
        // A stale id gives 0, so a listener only reacts to the dialog it showed last.
        if (id != dialogId || command == null) {
            return 0;
        }
        if (command == selectCommand) {
            return 1;
        }
        if (command == yesCommand) {
            return 3;
        }
        if (command == noCommand) {
            return 4;
        }
        return 0;
    }

    /** The row chosen in the last selection list (the first one, when several could be). */
    public static int selectedIndex() {
        return selected;
    }

    /**
     * Lets the user pick a group (a selection list of the group names, with the given id) and
     * returns, for each row of the list, the group's index into ExportItems.itemAt. The group with
     * id exclude is left out (-1 leaves none out). Without any group an alert says so and the
     * array is empty.
     */
    public static int[] loadIndexes(String key, int id, CommandListener listener, int kind, int exclude) {
        Vector found = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < ExportItems.size(); i++) {
            ExportItem item = ExportItems.itemAt(i);
            // Only rows of type 1 (groups) are offered.
            if (item.type == 1 && item.groupId != exclude) {
                found.addElement(new Integer(i));
                names.addElement(item.getTitle());
            }
        }
        int[] indexes = new int[found.size()];
        String[] rows = new String[found.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = ((Integer)found.elementAt(i)).intValue();
            rows[i] = (String)names.elementAt(i);
        }
        // With no group the listener is never called; the alert returns to the current screen.
        if (indexes.length == 0) {
            Alert alert = new Alert(Lang.get(key), Lang.get("Y"), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MIP.display.setCurrent(alert, MIP.display.getCurrent());
            return indexes;
        }
        showSelection(key, rows, listener, id, false);
        return indexes;
    }

    /** Index of the status icon: the status index 0..6, 7 for offline (negative). */
    public static int toCode(long status) {
        // Negative means offline (icon 7); values above 6 fall back to icon 0.
        if (status < 0) {
            return 7;
        }
        if (status > 6) {
            return 0;
        }
        return (int)status;
    }

    public static Image forStatus(long status) {
        // Null until the screens and their icons exist.
        if (MIP.screens == null || MIP.screens.icons == null) {
            return null;
        }
        return MIP.screens.icons.get(toCode(status));
    }

    /**
     * Shows the chat of the contact (made on first use; it keeps every line of this run). A
     * session (a forwarded text) opens the write box filled with it.
     */
    public static void openItem(ExportItem item, Object session) {
        if (item == null) {
            return;
        }
        TextScreen chat = chatOf(item);
        chat.setCaption(item.getTitle());
        lastChat = item;
        if (item.unread) {
            item.unread = false;
            ExportItems.refresh();
        }
        MIP.setState(7);
        ItemScreen.setHeader("J0", "H0");
        chat.items = null;
        chat.setLayout(0);
        chat.rebuild();
        chat.show(MIP.display);
        // The forwarded text is dropped before the box opens, so it is pasted only once.
        if (session != null) {
            forwarded = null;
            openWriteBox(item, session.toString());
        }
    }

    /** A message from the contact (already in its history): added to its chat. */
    public static void onMessage(ExportItem from, String text) {
        if (from == null) {
            return;
        }
        TextScreen chat = chatOf(from);
        chat.setCaption(from.getTitle());
        addLine(chat, from.getTitle(), text == null ? "" : text, chat.getTextColor(), System.currentTimeMillis());
        // A line counts as unread only when its chat is not on screen.
        if (MIP.display == null || MIP.display.getCurrent() != chat) {
            from.unread = true;
            ExportItems.refresh();
        }
    }

    /** The contact is writing: its chat caption says so for a few seconds. */
    public static void onTyping(final ExportItem from) {
        if (from == null) {
            return;
        }
        // A typing notice for a contact without a chat is ignored and creates no chat.
        final TextScreen chat = (TextScreen)chats.get(from.getField(0));
        if (chat == null) {
            return;
        }
        chat.setCaption(from.getTitle() + " ...");
        try {
            MIP.getTimer().schedule(new TimerTask() {
                public void run() {
                    chat.setCaption(from.getTitle());
                }
            }, 5000L);
        } catch (IllegalStateException error) {
            chat.setCaption(from.getTitle());
        }
    }

    /** Keeps a message text to paste into a chat (menu 1 offers it while it waits). */
    public static void forward(String time, String author, String text) {
        forwarded = author + " (" + time + "):\n" + text;
        ExportItems.showAt(null);
    }

    public static Object getSession() {
        return forwarded;
    }

    /** Reopens a chat: the first with unread lines, else the last one opened. */
    public static void restoreSession() {
        Enumeration e = chats.elements();
        while (e.hasMoreElements()) {
            // tag holds the ExportItem set by chatOf. Hashtable order is undefined, so any chat
            // with unread lines may come first.
            ExportItem item = (ExportItem)((TextScreen)e.nextElement()).tag;
            if (item.unread) {
                openItem(item, null);
                return;
            }
        }
        if (lastChat != null) {
            openItem(lastChat, null);
            return;
        }
        ExportItems.goBack();
    }

    /** Where the next info, text or edit opened from here returns. */
    public static void showScreen(Displayable screen) {
        // Only an ItemScreen is kept; anything else clears the return target.
        returnScreen = screen instanceof ItemScreen ? (ItemScreen)screen : null;
    }

    /** A text to read; back returns to where it was opened from. */
    public static void showText(String text) {
        if (textView == null) {
            textView = new TextScreen(null);
        }
        ItemScreen back = takeReturn(textView);
        // A null result, when opened from the view itself, keeps the earlier back target.
        if (back != null) {
            textBack = back;
        }
        applySkin(textView);
        textView.clear();
        TextFormatter.appendFormatted(textView, text == null ? "" : text, 0, textView.getTextColor(), -1);
        showView(textView, 3);
    }

    /**
     * User info: what is known here (id, name, client, capabilities, client kind, status), then
     * the server's record (nick, first and last name, email) when its answer comes.
     */
    public static void storeValue(String id, String name) {
        if (infoView == null) {
            infoView = new TextScreen(null);
        }
        // back returns where showScreen said (the contact menu's list), else to the contact list
        infoBack = returnScreen;
        // The return target is used once, so a later view does not inherit it.
        returnScreen = null;
        infoId = id;
        applySkin(infoView);
        infoView.clear();
        infoView.setCaption(name != null && name.length() > 0 ? name : id);
        int color = infoView.getTextColor();
        addField(infoView, "u6", id, color);
        addField(infoView, "m6", name, color);
        ExportItem item = ExportItems.findItem(id);
        if (item != null) {
            addField(infoView, "c6", item.getField(2), color);
            addField(infoView, "b6", String.valueOf(item.getIntField(75)), color);
            addField(infoView, "v6", String.valueOf(item.getIntField(76)), color);
            addField(infoView, "s6", String.valueOf(item.presence), color);
            infoView.showEntry(forStatus(item.presence), "");
        }
        showView(infoView, 17);
        // The server record is asked for only when signed in; its answer arrives through
        // addProfile.
        if (MessengerClient.isSignedIn()) {
            String[] fields = new String[] {id, "", "", "", ""};
            try {
                MessengerClient.enqueue(new ListTask(new Profiles(true), fields));
            } catch (ProtocolException error) {
                ProtocolException.report(error);
            }
        }
    }

    /** 10002: asks for the contact's authorization with a reason the user may edit. */
    public static void runAction(int code, ExportItem item, String titleKey, String textKey) {
        // Only code 10002 is handled; other codes and a null item do nothing.
        if (code != 10002 || item == null) {
            return;
        }
        reasonItem = item;
        reasonBox = newBox(Lang.get(titleKey), Lang.get(textKey));
        reasonBox.addCommand(okCommand);
        reasonBox.addCommand(backCommand);
        reasonBox.setCommandListener(handler);
        MIP.display.setCurrent(reasonBox);
    }

    /** Renames the contact (locally; at the server too when signed in). */
    public static void editItem(ExportItem item) {
        if (item == null) {
            return;
        }
        editTarget = item;
        editBack = returnScreen;
        returnScreen = null;
        editBox = newBox(Lang.get("I1"), item.getField(1));
        editBox.addCommand(okCommand);
        editBox.addCommand(backCommand);
        editBox.setCommandListener(handler);
        MIP.display.setCurrent(editBox);
    }

    /** The colours changed: every screen made here takes them again. */
    public static void reset() {
        applySkin(ExportItems.currentView());
        Enumeration e = chats.elements();
        while (e.hasMoreElements()) {
            applySkin((ItemScreen)e.nextElement());
        }
        applySkin(textView);
        applySkin(infoView);
        applySkin(Profiles.resultView);
        HistoryStore.applySkin();
    }

    /** Drops every chat and the forwarded text. */
    public static void resetAll() {
        Enumeration e = chats.elements();
        while (e.hasMoreElements()) {
            ((ExportItem)((TextScreen)e.nextElement()).tag).unread = false;
        }
        chats.clear();
        lastChat = null;
        forwarded = null;
        ExportItems.refresh();
    }

    /** Where back goes from a text or info view opened here (null: not one of them). */
    static ItemScreen backTarget(ItemScreen screen) {
        ItemScreen target = null;
        if (screen == null) {
            return null;
        }
        if (screen == textView) {
            target = textBack;
        } else if (screen == infoView) {
            target = infoBack;
        }
        // A view whose target is itself returns null, so back cannot loop onto the same screen.
        return target == screen ? null : target;
    }

    /** A record of the server for the user info (fields as Profiles.parse gives them). */
    static void addProfile(String[] record) {
        if (record == null) {
            // A record that was not found is noted under the info view when that view is current;
            // otherwise it opens in the text view.
            if (infoView != null && ItemScreen.current() == infoView) {
                infoView.addText(Lang.get("Y"), infoView.getTextColor(), 0, -1);
                infoView.addBreak(-1);
                infoView.refresh();
            } else {
                showText(Lang.get("Y"));
            }
            return;
        }
        // An answer for another id than the open info is shown in the text view instead.
        if (infoView != null && record[36].equals(infoId)) {
            int color = infoView.getTextColor();
            addField(infoView, "k6", record[1], color);
            addField(infoView, "f6", record[2], color);
            addField(infoView, "l6", record[3], color);
            addField(infoView, "e6", record[4], color);
            infoView.refresh();
            return;
        }
        StringBuffer text = new StringBuffer();
        text.append(Lang.get("u6")).append(": ").append(record[36]).append('\n');
        text.append(Lang.get("k6")).append(": ").append(record[1]).append('\n');
        text.append(Lang.get("f6")).append(": ").append(record[2]).append('\n');
        text.append(Lang.get("l6")).append(": ").append(record[3]).append('\n');
        text.append(Lang.get("e6")).append(": ").append(record[4]);
        showText(text.toString());
    }

    private static void openDialog(Displayable dialog, CommandListener listener, int id) {
        dialogId = id;
        selected = -1;
        dialogListener = listener;
        // The state is restored when back leaves a selection list.
        dialogState = MIP.state;
        Displayable current = MIP.display.getCurrent();
        // Alerts close by themselves and a chained dialog is no place to return to, so neither
        // becomes the return target.
        if (!(current instanceof Alert) && current != lastDialog) {
            dialogReturn = current;
        }
        lastDialog = dialog;
        dialog.setCommandListener(handler);
        MIP.display.setCurrent(dialog);
    }

    private static ItemScreen takeReturn(ItemScreen view) {
        ItemScreen back = returnScreen;
        returnScreen = null;
        if (back == null || back == view) {
            // Without a given target, back goes to the screen current now.
            back = ItemScreen.current();
        }
        return back == view ? null : back;
    }

    private static TextScreen chatOf(final ExportItem item) {
        String id = item.getField(0);
        TextScreen chat = (TextScreen)chats.get(id);
        if (chat == null) {
            chat = new TextScreen(item.getTitle()) {
                protected void fire() {
                    // this.tag rather than the item captured here, since chatOf replaces the tag
                    // on every use.
                    openWriteBox((ExportItem)this.tag, null);
                }
            };
            applySkin(chat);
            chats.put(id, chat);
        }
        // the item may have been replaced when the server list was loaded again
        chat.tag = item;
        return chat;
    }

    private static void openWriteBox(ExportItem item, String text) {
        writeItem = item;
        writeBox = newBox(item.getTitle(), text);
        writeBox.addCommand(sendCommand);
        writeBox.addCommand(backCommand);
        writeBox.setCommandListener(handler);
        MIP.display.setCurrent(writeBox);
        if (MessengerClient.isSignedIn()) {
            try {
                MessengerClient.instance.sendTypingNotice(item.getField(0), true);
            } catch (RuntimeException error) {
                // the typing notice is not worth an error on screen
            }
        }
    }

    private static TextBox newBox(String title, String text) {
        // At most 1000 chars. The text is cut to getMaxSize, which the device may set lower.
        TextBox box = new TextBox(title, null, 1000, TextField.ANY);
        if (text != null) {
            int max = box.getMaxSize();
            box.setString(text.length() > max ? text.substring(0, max) : text);
        }
        return box;
    }

    /** Shows a text view from its top, in the given state. */
    private static void showView(TextScreen view, int state) {
        view.items = null;
        view.setLayout(0);
        view.setSelectedIndex(0);
        MIP.setState(state);
        ItemScreen.setHeader("J0", "H0");
        view.show(MIP.display);
        view.refresh();
    }

    private static void addField(TextScreen screen, String key, String value, int color) {
        screen.addText(Lang.get(key) + ": ", color, 1, -1);
        screen.addText(value == null ? "" : value, color, 0, -1);
        screen.addBreak(-1);
    }

    private static void addLine(TextScreen chat, String author, String text, int color, long time) {
        chat.addText(author + " (" + ByteUtil.formatDate(false, time, true) + "):", color, 1, -1);
        chat.addBreak(-1);
        TextFormatter.appendFormatted(chat, text, 0, color, -1);
        chat.addBreak(-1);
        chat.refresh();
        int count = chat.getItemCount();
        if (count > 0) {
            // The newest line is selected.
            chat.setSelectedIndex(count - 1);
        }
    }

    private static void send(ExportItem item, String text) {
        String id = item.getField(0);
        try {
            Router.sendText(id, text);
        } catch (ProtocolException error) {
            ProtocolException.report(error);
            return;
        }
        String nick = Flags.getString(54);
        // The own nick is string 54, or string 254 when that is empty.
        if (nick == null || nick.length() == 0) {
            nick = Flags.getString(254);
        }
        long now = System.currentTimeMillis();
        HistoryStore.addEntry(id, text, (byte)1, nick, now);
        // Own lines use colour int 119; the contact's lines use the chat's text colour.
        addLine(chatOf(item), nick, text, Flags.getInt(119), now);
        openItem(item, null);
    }

    private static void leave(ItemScreen back) {
        if (back != null) {
            ExportItems.showContent(back);
        } else {
            ExportItems.goBack();
        }
    }

    private static final class Handler implements CommandListener {
        public void commandAction(Command command, Displayable displayable) {
            // Boxes are checked first because they share okCommand and backCommand. A back on a
            // box must not be taken as a back on a selection list.
            if (displayable == writeBox) {
                String text = writeBox.getString();
                writeBox = null;
                // Empty or blank text is not sent; the chat opens again.
                if (command == sendCommand && text.trim().length() > 0) {
                    send(writeItem, text);
                } else {
                    openItem(writeItem, null);
                }
                return;
            }
            if (displayable == editBox) {
                editBox = null;
                ItemScreen back = editBack;
                editBack = null;
                if (command == okCommand) {
                    rename(editTarget, ((TextBox)displayable).getString().trim(), back);
                } else {
                    leave(back);
                }
                return;
            }
            if (displayable == reasonBox) {
                reasonBox = null;
                if (command == okCommand) {
                    try {
                        MessengerClient.enqueue(new RequestTask(1, reasonItem.getField(0), true, ((TextBox)displayable).getString()));
                    } catch (ProtocolException error) {
                        ProtocolException.report(error);
                        // When enqueue fails, the error is shown and the screen stays.
                        return;
                    }
                }
                ExportItems.goBack();
                return;
            }
            if (command == backCommand) {
                // back on a selection list: return to what was shown before it
                Displayable back = dialogReturn;
                // Back never reaches the listener, and later commands for the old id count as
                // none.
                dialogId = -1;
                MIP.setState(dialogState);
                if (back instanceof ItemScreen) {
                    ((ItemScreen)back).show(MIP.display);
                } else if (back != null) {
                    MIP.display.setCurrent(back);
                } else {
                    ExportItems.goBack();
                }
                return;
            }
            if (command == selectCommand) {
                List list = (List)displayable;
                // The first selected row wins. With none selected, the listener is not called.
                selected = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.isSelected(i)) {
                        selected = i;
                        break;
                    }
                }
                if (selected < 0) {
                    return;
                }
            }
            if (dialogListener != null) {
                dialogListener.commandAction(command, displayable);
            }
        }

        private void rename(ExportItem item, String name, ItemScreen back) {
            // An empty or unchanged name changes nothing.
            if (name.length() == 0 || name.equals(item.getField(1))) {
                leave(back);
                return;
            }
            item.setField(1, name);
            // The stored name changes even when offline.
            Records.rename(item.getField(0), name);
            TextScreen chat = (TextScreen)chats.get(item.getField(0));
            if (chat != null) {
                chat.setCaption(name);
            }
            ExportItems.refresh();
            if (MessengerClient.isSignedIn()) {
                // When signed in, the server rename runs through Dispatcher and leave is not
                // called here.
                Dispatcher.start(new PacketTask(item, 3));
                return;
            }
            leave(back);
        }
    }
}
