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
        if (MessengerClient.isPaused()) {
            Harness.signOut();
        }
    }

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
        Thread.sleep(500L);
        assertFalse(MessengerClient.isPaused());
    }
}
