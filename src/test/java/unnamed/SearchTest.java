package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import mip.MIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn();
        Harness.startMidlet();
        Harness.signIn("100001", "secret1");
    }

    /** Main menu > 19 > 40: the search form with only this field typed; one account found. */
    private static void searchBy(int field, String text) throws Exception {
        // Action 19, then 40, opens the search form.
        MainScreen.handleAction(19);
        MainScreen.handleAction(40);
        Harness.await("the search form", () -> Harness.current() instanceof Form);
        Form form = (Form)Harness.current();
        // Every other field is emptied, so only this one acts as a criterion.
        for (int i = 0; i < form.size(); ++i) {
            ((TextField)form.get(i)).setString(i == field ? text : "");
        }
        Harness.command("d2");
        // State 27 with exactly one row means the search is done and found a single account.
        Harness.await("the results", () -> MIP.state == 27 && Harness.current() instanceof ItemScreen && Harness.screen().getItemCount() == 1);
    }

    /** Main menu > 19 > search by nick; the result's menu opens a chat with the one found. */
    @Test
    public void searchFindsAnAccountAndOpensItsChat() throws Exception {
        searchBy(1, "CAR");
        // FIRE on the only row sets the picked profile, whose slot 36 holds its id.
        Harness.key(Harness.screen().getKeyCode(Canvas.FIRE));
        assertEquals("100003", Profiles.parse(Profiles.instance().data)[36]);
        // Action 91 opens a chat with the picked profile.
        MainScreen.handleAction(91);
        Harness.await("the chat", () -> Harness.current() instanceof TextScreen && MIP.state == 7);
        assertEquals(ExportItems.findItem("100003"), ((TextScreen)Harness.current()).tag);
        // another search: its menu opened with the left soft key acts on its own row
        searchBy(4, "bob@example.org");
        // -6 is the left soft key. The profile must now be 100002, not the 100003 from the earlier
        // search, so the menu acts on this search's row.
        Harness.key(-6);
        assertEquals("100002", Profiles.parse(Profiles.instance().data)[36]);
        assertEquals(3, Harness.screen().items.size());
    }

    /** Main menu > 19 > rename group (42): the input form holds the picked group's whole title. */
    @Test
    public void renameFormHoldsALongGroupTitle() throws Exception {
        // Type 1 makes it a group; it is added last, so the list's last index picks it.
        ExportItems.add(new ExportItem(null, "Colleagues from work", 1, 9, 0));
        MainScreen.handleAction(19);
        MainScreen.handleAction(42);
        Harness.await("the groups", () -> Harness.current() instanceof List);
        ((List)Harness.current()).setSelectedIndex(((List)Harness.current()).size() - 1, true);
        Harness.command("P0");
        Harness.await("the input form", () -> Harness.current() instanceof Form);
        assertEquals("Colleagues from work", ((TextField)((Form)Harness.current()).get(0)).getString());
        // Back out of the form so later tests start from the menu.
        Harness.command("K0");
    }

    /** Main menu > 19 > add group: the input form's OK adds it at the server. */
    @Test
    public void groupAddedIsOnTheServer() throws Exception {
        MainScreen.handleAction(19);
        MainScreen.handleAction(41);
        Harness.await("the input form", () -> Harness.current() instanceof Form);
        ((TextField)((Form)Harness.current()).get(0)).setString("Work");
        Harness.command("P0");
        Harness.await("the group in the list", () -> {
            for (int i = 0; i < ExportItems.size(); ++i) {
                if (ExportItems.itemAt(i).type == 1 && "Work".equals(ExportItems.itemAt(i).getField(1))) {
                    return true;
                }
            }
            return false;
        });
        // The roster is read by a fresh sign-in as the same account, so it shows what the server
        // stored, not the app's own list.
        Harness.signOut();
        try (Peer alice = new Peer("100001", "secret1")) {
            // "1:Work" is a type 1 row named Work, the same group the wait above looked for.
            assertTrue(alice.roster.contains("1:Work"));
        }
        // Later tests expect the app signed in again.
        Harness.signIn("100001", "secret1");
    }
}
