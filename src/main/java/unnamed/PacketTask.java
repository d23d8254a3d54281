/*
 * Builds one SNAC of family 0x13 with subtype 8 to add, 0x0A to remove and 9 for any other op. The
 * change is applied to ExportItems only after the server answers 0x13/0x0E with a zero result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Adds (1), removes (2) or updates (3) one item of the server's list: buddy, group or list entry. */
public final class PacketTask extends Task {
    private final ExportItem item;
    private final int op;

    public PacketTask(ExportItem item, int op) {
        this.item = item;
        this.op = op;
    }

    public void execute() throws ProtocolException {
        if (this.op == 1 && this.item.itemId == 0 && this.item.type != 1) {
            // A new id is 1 plus randomId masked with 0x7FFE, an odd value from 1 to 32767;
            // randomId 0x1234 gives 0x1235. Because it is never 0, the item keeps it on a later
            // add. Groups (type 1) get a group id, and every other type gets an item id.
            this.item.itemId = 1 + (ByteUtil.randomId() & 0x7FFE);
        }
        if (this.op == 1 && this.item.type == 1 && this.item.groupId == 0) {
            this.item.groupId = 1 + (ByteUtil.randomId() & 0x7FFE);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Groups are named by field 1 and all other types by field 0. Only type 0 carries a
            // nick, as TLV 0x131, and its length word counts 4 header bytes plus the nick.
            writeStr(out, this.item.type == 0 || this.item.type > 1 ? this.item.getField(0) : this.item.getField(1));
            out.writeShort(this.item.groupId);
            out.writeShort(this.item.itemId);
            out.writeShort(this.item.type);
            byte[] nick = this.item.type == 0 ? ByteUtil.toBytes(this.item.getField(1)) : new byte[0];
            out.writeShort(nick.length == 0 ? 0 : 4 + nick.length);
            if (nick.length != 0) {
                out.writeShort(0x131);
                out.writeShort(nick.length);
                out.write(nick);
            }
            send(0x13, this.op == 1 ? 8 : this.op == 2 ? 0x0A : 9, bytes.toByteArray());
            this.progress = 50;
        } catch (IOException e) {
            throw new ProtocolException(210, 0);
        }
    }

    public boolean handle(Message message) throws ProtocolException {
        if (!isReply(message, 0x13, 0x0E)) {
            return false;
        }
        // The task ends before the result is checked, so a failing reply (code 210, not fatal)
        // still finishes it.
        this.done = true;
        this.progress = 100;
        int result = message.readWord();
        if (result != 0) {
            throw new ProtocolException(210, result);
        }
        if (this.op == 1) {
            this.item.flags &= ~8;
            // a contact known from a search or a message is in the list already
            if (this.item.type != 0 || ExportItems.findItem(this.item.getField(0)) != this.item) {
                ExportItems.add(this.item);
            }
        } else if (this.op == 2) {
            ExportItem[] all = ExportItems.getAll();
            // Removing a group (type 1) also drops every item that shares its group id.
            for (int i = 0; this.item.type == 1 && i < all.length; ++i) {
                if (all[i].groupId == this.item.groupId) {
                    ExportItems.remove(all[i]);
                }
            }
            ExportItems.remove(this.item);
        }
        ExportItems.refresh();
        return true;
    }
}
