package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request about another account: 1 asks for its authorization (text: the reason), 2 answers
 * its request (flag: granted), 4 removes this account from its list. The server sends no reply.
 */
public final class RequestTask extends Task {
    private final int kind;
    private final String id;
    private final boolean flag;
    private final String text;

    public RequestTask(int kind, String id, boolean flag, String text) {
        this.kind = kind;
        this.id = id;
        this.flag = flag;
        this.text = text;
    }

    public void execute() throws ProtocolException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeBStr(out, this.id);
            // Only kind 2 carries the granted flag, one byte before the text.
            if (this.kind == 2) {
                out.writeByte(this.flag ? 1 : 0);
            }
            // Kind 4 ends after the id; kinds 1 and 2 also carry the text.
            if (this.kind != 4) {
                writeStr(out, this.text);
            }
            // Subtype by kind: 1 sends 0x18, 2 sends 0x1A, any other kind 0x16.
            send(0x13, this.kind == 1 ? 0x18 : this.kind == 2 ? 0x1A : 0x16, bytes.toByteArray());
        } catch (IOException e) {
            throw new ProtocolException(230, this.kind);
        }
        // No reply comes, so the task ends as soon as the frame is sent.
        this.progress = 100;
        this.done = true;
    }

    public boolean handle(Message message) {
        return false;
    }
}
