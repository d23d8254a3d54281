package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Searches the server's accounts by the given fields (0 id, 1 nick, 2 first, 3 last, 4 email);
 * each record found is handed to the profiles. An account found that is not a contact becomes
 * a temporary one (flag 8), so that a chat can be opened with it.
 */
public final class ListTask extends Task {
    private final Profiles profiles;
    private final String[] fields;

    public ListTask(Profiles profiles, String[] fields) {
        this.profiles = profiles;
        this.fields = fields;
    }

    public void execute() throws ProtocolException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A count word, then every field in order. Empty fields are sent too, so each keeps
            // its position (0 id to 4 email).
            out.writeShort(this.fields.length);
            for (int i = 0; i < this.fields.length; ++i) {
                writeStr(out, this.fields[i]);
            }
            send(0x15, 2, bytes.toByteArray());
            this.progress = 50;
        } catch (IOException e) {
            throw new ProtocolException(220, 0);
        }
    }

    public boolean handle(Message message) throws ProtocolException {
        if (!isReply(message, 0x15, 3)) {
            return false;
        }
        Vector records = new Vector();
        // A count of zero gives an empty list, which is still handed on.
        for (int count = message.readWord(); count > 0; --count) {
            String record = message.readStr();
            String[] parsed = Profiles.parse(record);
            // Field 36 is the id. An unknown id becomes a temporary item named by its nick, or by
            // its id when the nick is empty.
            if (ExportItems.findItem(parsed[36]) == null) {
                ExportItem item = new ExportItem(parsed[36], parsed[1].length() > 0 ? parsed[1] : parsed[36], 0, 0, 0);
                item.flags |= 8;
                ExportItems.add(item);
            }
            records.addElement(record);
        }
        this.progress = 100;
        this.done = true;
        // Items are added before the results are handed on, so any account picked from them is
        // already in the list.
        this.profiles.onResults(records);
        return true;
    }
}
