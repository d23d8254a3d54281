/*
 * Checks that the client's status and x-status reach another account, using a Peer for 100002 that
 * connects before 100001 signs in. One test picks a status and reads it from the peer's presence
 * frames. The other sets an x-status title and text, sends a channel-2 away-status request from
 * the peer and reads both in the answer, then has the client send its own request to the peer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatusTest {
    /**
     * Opened once for the class; both tests read its stream, so frames one test leaves unread are
     * there for the next.
     */
    private static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn();
        Harness.startMidlet();
        // Bob connects first so that its connection already exists when alice signs in.
        bob = new Peer("100002", "secret2");
        Harness.signIn("100001", "secret1");
    }

    /** The status dword of alice's next presence frame at bob. */
    private static int nextStatusOfAlice() throws Exception {
        while (true) {
            // Presence frames for other accounts are passed over; after the name come four skipped
            // bytes and then TLVs, whose type 6 holds the status dword.
            Message m = bob.nextMessage(3, 0x0B);
            if (m.readBStr().equals("100001")) {
                m.readBytes(4);
                return ByteUtil.getDWord((byte[])m.readTlvs(m.data.length).get(new Integer(6)), 0);
            }
        }
    }

    @Test
    public void statusChangeReachesAnotherAccount() throws Exception {
        MainScreen.handleAction(47);
        MainScreen.handleAction(16);
        Harness.await("the status list", () -> Harness.current() instanceof List);
        Harness.select(3);
        // Index 3 of the status list is stored as 3 under key 192.
        assertEquals(3L, Flags.getLong(192));
        int status = nextStatusOfAlice();
        // Only the low word of the status dword is compared.
        if ((status & 0xFFFF) != 0x11) {
            // the presence sent when alice signed in may come first
            status = nextStatusOfAlice();
        }
        assertEquals(0x11, status & 0xFFFF);
    }

    /** X-status title and text (menu 6 > 17, its form) answer another's away-status request. */
    @Test
    public void xStatusAnswersAwayRequest() throws Exception {
        MainScreen.handleAction(47);
        MainScreen.handleAction(17);
        Harness.await("the x-status list", () -> Harness.current() instanceof List);
        Harness.select(2);
        Harness.await("the x-status form", () -> Harness.current() == MainScreen.mainForm);
        MainScreen.titleField.setString("at lunch");
        MainScreen.messageField.setString("back at two");
        Harness.command("L0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Request body: cookie 7, channel 2, the target id, then the away-status request text.
        d.writeLong(7L);
        d.writeShort(2);
        Task.writeBStr(d, "100001");
        d.writeBytes("<srv><id>cAwaySrv</id><req><id>AwayStat</id></req></srv>");
        bob.send(4, 6, bytes.toByteArray());
        Message answer = bob.nextMessage(4, 0x0B);
        // The ten skipped bytes match the cookie and channel word the request began with; then
        // come the id, a word, the title and the text.
        answer.readBytes(10);
        assertEquals("100001", answer.readBStr());
        answer.readWord();
        assertEquals("at lunch", answer.readStr());
        assertEquals("back at two", answer.readStr());

        // Selecting bob and running action 6 makes the client send bob its own away-status request
        // as a 4/7 frame.
        MainScreen.currentItem = ExportItems.findItem("100002");
        MainScreen.handleAction(6);
        Message request = bob.nextMessage(4, 7);
        assertTrue(new String(request.data, "ISO-8859-1").indexOf("AwayStat") != -1);
    }
}
