package unnamed;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ConnectTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn();
        Harness.startMidlet();
    }

    @After
    public void signOut() throws Exception {
        if (MessengerClient.isSignedIn()) {
            Harness.signOut();
        }
    }

    /**
     * Opens menu 0 on the current view, looks for a row with that action, then goes back so the
     * view is as it was.
     */
    private static boolean menuOffers(int action) {
        MainScreen.showMenu(0, ExportItems.currentView());
        boolean found = false;
        for (int i = 0; i < ExportItems.currentView().items.size(); ++i) {
            found |= ((MenuEntry)ExportItems.currentView().items.elementAt(i)).action == action;
        }
        ExportItems.goBack();
        return found;
    }

    @Test
    public void socketLoginShowsContactsAndOffersDisconnect() throws Exception {
        Harness.signIn("100001", "secret1");
        Harness.await("the roster", () -> ExportItems.findItem("100002") != null);
        assertEquals("bob", ExportItems.findItem("100002").getField(1));
        assertNotNull(ExportItems.findItem("100003"));
        assertTrue(menuOffers(14));
        assertFalse(menuOffers(13));
        Harness.signOut();
        assertTrue(menuOffers(13));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOffline() throws Exception {
        Flags.setString(254, "100001");
        Flags.setString(255, "wrong");
        Flags.setString(1, "127.0.0.1");
        Flags.setString(2, "" + Harness.flapPort);
        MainScreen.handleAction(13);
        Harness.await("the error alert", () -> Harness.current() instanceof Alert);
        assertEquals(111, ProtocolException.errorCode);
        // Gives a late sign-in time to show up before the check.
        Thread.sleep(500L);
        assertFalse(MessengerClient.isSignedIn());
    }

    /** Int 83: 1 HTTP, 2 the proxy of settings section 8 (int 76: HTTP CONNECT, SOCKS4, SOCKS5). */
    @Test
    public void httpAndProxyTransportsSignIn() throws Exception {
        Flags.setString(8, "127.0.0.1");
        Flags.setString(9, "" + Harness.socksPort);
        Flags.setString(10, "" + Harness.httpPort);
        try {
            // kind -1 picks HTTP: int 83 is set to 1, so signIn uses the HTTP port. Kinds 0 to 2
            // pick the proxy with int 76 set to that kind, and only the HTTP run may end with an
            // HttpTransport.
            for (int kind = -1; kind <= 2; ++kind) {
                Flags.setInt(83, kind < 0 ? 1 : 2);
                Flags.setInt(76, kind);
                Harness.signIn("100001", "secret1");
                assertTrue(MessengerClient.transport instanceof HttpTransport == kind < 0);
                Harness.signOut();
                // Lets the closed connection settle before the next sign-in.
                Thread.sleep(300L);
            }
        } finally {
            // Restores the default transport for later tests even when an assertion fails.
            Flags.setInt(83, 0);
        }
    }

    /** Bool 149: a lost connection signs in again while int 91's budget lasts, and signs out after. */
    @Test
    public void lostConnectionReconnects() throws Exception {
        Harness.signIn("100001", "secret1");
        Flags.setBool(149, true);
        try {
            // Closing the reader's input stream makes its read fail as a dropped connection would;
            // the test then waits for a different transport that is signed in.
            WorkerThread lost = MessengerClient.transport;
            ((SocketTransport)lost).in.close();
            Harness.await("a new session", () -> MessengerClient.transport != lost && MessengerClient.isSignedIn());
            // with the budget spent, a lost connection ends the session
            MessengerClient.retryBudget = 0;
            ((SocketTransport)MessengerClient.transport).in.close();
            Harness.await("signed out", () -> !MessengerClient.isSignedIn());
        } finally {
            Flags.setBool(149, false);
        }
    }
}
