package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * One entry of the server contact list: a buddy (type 0), a group (1), an entry of the visible (2),
 * invisible (3) or ignore (14) list, or the privacy setting (4). It also hears the confirm alerts
 * that MainScreen opens for it (ids 1 and 2).
 */
public class ExportItem implements CommandListener {
    public int type;
    public int groupId;
    public int itemId;
    public int flags;
    /**
     * -1 is offline; the list treats any presence of 0 or more as online and puts those buddies
     * first.
     */
    public int presence = -1;

    // a message arrived while its chat was not shown; the contact list marks the row
    boolean unread;

    /**
     * Never null after construction: the constructor and setField store "" for null.
     */
    private final String[] fields = new String[3];
    private final Hashtable intFields = new Hashtable();

    public ExportItem(String id, String name, int type, int groupId, int itemId) {
        this.fields[0] = id == null ? "" : id;
        this.fields[1] = name == null ? "" : name;
        this.fields[2] = "";
        this.type = type;
        this.groupId = groupId;
        this.itemId = itemId;
    }

    /** 0 id, 1 name, 2 client name. */
    public String getField(int n) {
        if (n < 0 || n >= this.fields.length || this.fields[n] == null) {
            return "";
        }
        return this.fields[n];
    }

    public void setField(int n, String value) {
        if (n >= 0 && n < this.fields.length) {
            this.fields[n] = value == null ? "" : value;
        }
    }

    public int getIntField(int n) {
        Integer value = (Integer)this.intFields.get(new Integer(n));
        if (value == null) {
            // Unset int fields read as 0, except 197, which reads as -1.
            return n == 197 ? -1 : 0;
        }
        return value.intValue();
    }

    public void setIntField(int n, int value) {
        this.intFields.put(new Integer(n), new Integer(value));
    }

    /** 2 awaiting authorization, 4 in my list at the other side, 8 not in the server list. */
    public boolean hasFlag(int bit) {
        return (this.flags & bit) != 0;
    }

    public String getTitle() {
        String name = this.getField(1);
        // Falls back to the id when the name is empty.
        return name.length() > 0 ? name : this.getField(0);
    }

    /** 1 when this id is in the visible list. */
    public int getStatus() {
        return ExportItems.findEntry(2, this.getField(0)) != null ? 1 : 0;
    }

    /** 1 when this id is in the invisible list. */
    public int getMode() {
        return ExportItems.findEntry(3, this.getField(0)) != null ? 1 : 0;
    }

    /** 1 when this id is in the ignore list. */
    public int getLevel() {
        return ExportItems.findEntry(14, this.getField(0)) != null ? 1 : 0;
    }

    /**
     * Puts this id into the list of that type at the server, or takes it out when it is there
     * already.
     */
    public void setAction(int listType) {
        ExportItem entry = ExportItems.findEntry(listType, this.getField(0));
        // The toggle: an existing entry is sent with action 2 and its own item id; otherwise a new
        // entry of that type, group 0 and a free item id is sent with action 1.
        boolean exists = entry != null;
        if (!exists) {
            entry = new ExportItem(this.getField(0), this.getField(1), listType, 0, ExportItems.freeItemId());
        }
        Dispatcher.start(new PacketTask(entry, exists ? 2 : 1));
    }

    /** Local changes are kept: the contact list is redrawn and shown at this contact. */
    public void save() {
        ExportItems.showAt(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (Codec.commandKind(command, 1) == 3) {
            // delete this contact; the list is shown first so a progress screen or an error
            // alert comes on top of it
            ExportItems.goBack();
            // Only when signed out is a contact with flag 8 dropped locally; when signed in, even
            // such a contact goes through the client.
            if (this.hasFlag(8) && !MessengerClient.isSignedIn()) {
                // a contact that only exists here needs no server
                ExportItems.remove(this);
                ExportItems.refresh();
            } else {
                // The list is redrawn later by the client, not here.
                MessengerClient.removeItem(this);
            }
            return;
        }
        if (Codec.commandKind(command, 2) == 3) {
            // grant the authorization this contact asked for
            ExportItems.goBack();
            try {
                // The request is queued with no progress screen; a failure shows as an error alert
                // over the list shown just before.
                MessengerClient.enqueue(new RequestTask(2, this.getField(0), true, ""));
            } catch (ProtocolException error) {
                ProtocolException.report(error);
            }
            return;
        }
        // Kind 4 on either alert only closes it.
        if (Codec.commandKind(command, 1) == 4 || Codec.commandKind(command, 2) == 4) {
            ExportItems.goBack();
        }
    }
}
