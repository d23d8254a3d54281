/*
 * Drives the settings screens of the MIDlet and checks the effects in Flags: OK writes a section
 * to storage, rebuilding the accounts form keeps typed text, registration yields an id that can
 * sign in, and a key mapped to an action runs it. Each test opens the settings menu with main-menu
 * action 21, then a section by its action, and steps through forms with the command codes
 * Harness.command issues.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn();
        Harness.startMidlet();
    }

    /**
     * The form returned is always Flags.settingsScreen.form, the same object whichever section the
     * action opens.
     */
    private static Form openSection(int action) throws Exception {
        MainScreen.handleAction(21);
        MainScreen.handleAction(action);
        Harness.await("the section form", () -> Harness.current() == Flags.settingsScreen.form);
        return Flags.settingsScreen.form;
    }

    @Test
    public void okStoresTheSectionInTheRecordStore() throws Exception {
        Form network = openSection(27);
        ((TextField)network.get(0)).setString("example.net");
        ((TextField)network.get(1)).setString("5191");
        // emptied number fields (ping interval, retries) keep their stored values
        String interval = Flags.getString(13);
        int retries = Flags.getInt(91);
        ((TextField)network.get(5)).setString("");
        ((TextField)network.get(6)).setString("");
        // L0 is OK. Key 1 is then changed only in memory and Flags.open reloads, so the asserts
        // see what the store holds, not the in-memory value.
        Harness.command("L0");
        Flags.setString(1, "changed in memory");
        Flags.open();
        assertEquals("example.net", Flags.getString(1));
        assertEquals("5191", Flags.getString(2));
        assertEquals(interval, Flags.getString(13));
        assertEquals(retries, Flags.getInt(91));
    }

    /** Accounts > add: the form built again keeps what was typed in the fields below the accounts. */
    @Test
    public void addAccountKeepsTheTypedFields() throws Exception {
        Form accounts = openSection(26);
        ((TextField)accounts.get(accounts.size() - 2)).setString("someone");
        ((TextField)accounts.get(accounts.size() - 1)).setString("pw2");
        // Command 11 adds an account and rebuilds the same form object; its last two fields must
        // still hold the typed text.
        Harness.command("11");
        assertEquals("someone", ((TextField)accounts.get(accounts.size() - 2)).getString());
        assertEquals("pw2", ((TextField)accounts.get(accounts.size() - 1)).getString());
        Harness.command("K0");
    }

    /** Accounts > password, submit, the code from the image, send: a new account that signs in. */
    @Test
    public void registrationMakesAnAccount() throws Exception {
        // Host and port point at the local server so registration connects to it.
        Flags.setString(1, "127.0.0.1");
        Flags.setString(2, "" + Harness.flapPort);
        Form accounts = openSection(26);
        Harness.command("D5");
        ((TextField)accounts.get(0)).setString("pass77");
        Harness.command("E5");
        // After E5 the form gains a fourth field for the code, and Harness.registrationCode
        // receives the code the server issued.
        Harness.await("the code field", () -> accounts.size() == 4);
        Harness.await("the code", () -> Harness.registrationCode != null);
        // an empty code only adds the wait text
        Harness.command("F5");
        // With the code field still empty, F5 only appends one item, bringing the form to five,
        // and nothing is stored under key 254.
        assertEquals(5, accounts.size());
        assertEquals("", Flags.getString(254));
        ((TextField)accounts.get(3)).setString(Harness.registrationCode.toLowerCase());
        Harness.command("F5");
        // Key 254 stays empty until registration succeeds, so a non-empty value is the new id; the
        // registration connection is then closed.
        Harness.await("the new id", () -> Flags.getString(254).length() > 0);
        String id = Flags.getString(254);
        Harness.await("the registration connection closed", () -> !MessengerClient.isSignedIn());
        // back to the settings menu: the accounts section, shown again, offers OK again
        Harness.command("K0");
        MainScreen.handleAction(26);
        Harness.await("the accounts again", () -> Harness.current() == accounts);
        // L0 checks that OK is offered again on the accounts form shown a second time; the pause
        // comes before signing in with the new id and password.
        Harness.command("L0");
        Thread.sleep(500L);
        Harness.signIn(id, "pass77");
    }

    /** Key mapping: '*' set to "open chat" opens the chat of the contact selected in the list. */
    @Test
    public void mappedKeyRunsItsAction() throws Exception {
        MainScreen.handleAction(21);
        MainScreen.handleAction(29);
        Harness.await("the key list", () -> Harness.current() instanceof List);
        Harness.select(0);
        // The value list has eleven choices; picking index 2 stores 3 under key 77, the index plus
        // one.
        Harness.await("the value list", () -> Harness.current() instanceof List && ((List)Harness.current()).size() == 11);
        ((List)Harness.current()).setSelectedIndex(2, true);
        Harness.command("L0");
        assertEquals(3, Flags.getInt(77));
        ExportItems.add(new ExportItem("100002", "bob", 0, 0, 1));
        // Two goBack calls leave the settings screens for the contact list, whose last row is the
        // contact just added.
        ExportItems.goBack();
        ExportItems.goBack();
        Harness.await("the contact list", () -> Harness.current() == ExportItems.currentView());
        ExportItems.currentView().setSelectedIndex(ExportItems.size() - 1);
        // The star key, mapped above, opens the chat of the selected row, and the chat's tag is
        // that contact.
        Harness.key(Canvas.KEY_STAR);
        Harness.await("the chat", () -> Harness.current() instanceof TextScreen);
        assertEquals("100002", ((ExportItem)((TextScreen)Harness.current()).tag).getField(0));
    }
}
