package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mip.MIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatTest {
    private static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn();
        Harness.startMidlet();
        bob = new Peer("100002", "secret2");
    }

    @Before
    public void signIn() throws Exception {
        if (!MessengerClient.isSignedIn()) {
            Harness.signIn("100001", "secret1");
        }
        // Each test counts on bob being in the roster and online before it starts.
        Harness.await("bob online", () -> ExportItems.findItem("100002") != null && ExportItems.findItem("100002").presence == 0);
    }

    /** Contact menu > open chat, fire to write, send. */
    private static void openChatWithBob() throws Exception {
        // showMenu(1, ...) builds the menu for the contact named by MIP.selectedId, so the id is
        // set first.
        MIP.selectedId = "100002";
        MainScreen.showMenu(1, ExportItems.currentView());
        MainScreen.handleAction(0);
        assertEquals(7, MIP.state);
        Harness.await("the chat", () -> Harness.current() instanceof TextScreen);
        Harness.key(Harness.screen().getKeyCode(Canvas.FIRE));
    }

    @Test
    public void messagesGoBothWaysAndStayInHistory() throws Exception {
        openChatWithBob();
        Harness.await("the write box", () -> Harness.current() instanceof TextBox);
        // Opening the write box sends bob a family 4, subtype 0x14 message; the 10 bytes before
        // the sender's id are skipped.
        Message typing = bob.nextMessage(4, 0x14);
        typing.readBytes(10);
        assertEquals("100001", typing.readBStr());
        ((TextBox)Harness.current()).setString("hello bob");
        // Sends what was set in the box; bob then gets a family 4, subtype 7 message carrying the
        // sender and the text.
        Harness.command("S6");
        Message got = bob.nextMessage(4, 7);
        got.readBytes(10);
        assertEquals("100001", got.readBStr());
        assertEquals("hello bob", got.readStr());
        bob.text("100001", "hi alice");
        Harness.await("the reply in history", () -> HistoryStore.countEntries("100002") == 2);
        // Entries are read in the order they were added: the sent one first with direction 1, then
        // the reply with direction 0.
        HistoryEntry sent = HistoryStore.readEntry("100002", 0);
        HistoryEntry received = HistoryStore.readEntry("100002", 1);
        assertEquals(1, sent.direction);
        assertEquals("hi alice", received.text);
        assertEquals(0, received.direction);
        // The open chat screen shows the reply as well as the history store holding it.
        assertTrue(((TextScreen)ItemScreen.current()).getText(0, false).indexOf("hi alice") != -1);
    }

    /** In a chat, the left soft key: its contact's menu with the marks row (38 > menu 11 > 86). */
    @Test
    public void chatMenuMarksItsContact() throws Exception {
        Codec.openItem(ExportItems.findItem("100002"), null);
        Harness.await("the chat", () -> Harness.current() instanceof TextScreen && MIP.state == 7);
        // -6 is the left soft key; in a chat it opens the contact's menu, state 16.
        Harness.key(-6);
        assertEquals(16, MIP.state);
        boolean marks = false;
        for (int i = 0; i < Harness.screen().items.size(); ++i) {
            marks |= ((MenuEntry)Harness.screen().items.elementAt(i)).action == 38;
        }
        assertTrue(marks);
        MainScreen.handleAction(38);
        MainScreen.handleAction(86);
        assertEquals(1, Records.getMark("100002"));
    }

    /** Contact menu: invisible list (7 > 82) and delete (9, yes) change the server's list. */
    @Test
    public void listChangesReachTheServer() throws Exception {
        MIP.selectedId = "100002";
        MainScreen.showMenu(1, ExportItems.currentView());
        MainScreen.handleAction(7);
        MainScreen.handleAction(82);
        Harness.await("bob on the invisible list", () -> ExportItems.findItem("100002").getMode() == 1);
        MIP.selectedId = "100003";
        MainScreen.showMenu(1, ExportItems.currentView());
        MainScreen.handleAction(9);
        Harness.await("the confirm", () -> Harness.current() instanceof javax.microedition.lcdui.Alert);
        Harness.command("Y6");
        Harness.await("carol gone", () -> ExportItems.findItem("100003") == null);
        Harness.signOut();
        // A new Peer session on alice's account reads the roster the server now holds, and
        // try-with-resources ends that session.
        try (Peer alice = new Peer("100001", "secret1")) {
            assertTrue(alice.roster.contains("3:100002"));
            assertTrue(alice.roster.contains("0:100002"));
            assertFalse(alice.roster.contains("0:100003"));
        }
    }
}
