/*
 * History screen tests that run without the server. The class seeds a contact with three history
 * entries, the second with direction 1, and opens its history list with action 12. One test
 * searches the list through its menu; the other exports the contact's history through the folder
 * chooser and checks the written file.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import mip.MIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HistoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startMidlet();
        MainScreen.currentItem = new ExportItem("100002", "bob", 0, 1, 1);
        ExportItems.add(MainScreen.currentItem);
        long now = System.currentTimeMillis();
        HistoryStore.addEntry("100002", "first words", (byte)0, "bob", now);
        HistoryStore.addEntry("100002", "second words", (byte)1, "alice", now);
        HistoryStore.addEntry("100002", "third words", (byte)0, "bob", now);
        MainScreen.handleAction(12);
        Harness.await("the history list", () -> Harness.current() == HistoryStore.getScreen());
    }

    /** History menu (left soft key) > search, its second row. */
    private static void search(String text) throws Exception {
        // The second row of the history menu is search, and its form's first field takes the text.
        Harness.key(-6);
        Harness.key(Harness.screen().getKeyCode(Canvas.DOWN));
        Harness.key(Harness.screen().getKeyCode(Canvas.FIRE));
        Harness.await("the search form", () -> Harness.current() instanceof Form);
        ((TextField)((Form)Harness.current()).get(0)).setString(text);
        Harness.command("d2");
    }

    @Test
    public void searchFindsAndMisses() throws Exception {
        MainScreen.handleAction(12);
        Harness.await("the history list", () -> Harness.current() == HistoryStore.getScreen());
        search("SECOND");
        // The search ignores case: "SECOND" finds "second words" at index 1.
        Harness.await("the match", () -> HistoryStore.getScreen().getSelectedIndex() == 1 && Harness.current() == HistoryStore.getScreen());
        // the list, not the menu its search row was chosen from
        assertNull(HistoryStore.getScreen().items);
        // searching again goes on past the entry found
        search("words");
        // From index 1 the test expects index 0 next, so repeated searching runs toward lower
        // indices.
        Harness.await("the next match", () -> HistoryStore.getScreen().getSelectedIndex() == 0 && Harness.current() == HistoryStore.getScreen());
        search("nowhere");
        Harness.await("the not-found alert", () -> Harness.current() instanceof Alert);
        // A miss leaves the selection where it was.
        assertEquals(0, HistoryStore.getScreen().getSelectedIndex());
    }

    /** The text of a row of the chooser shown, null while another screen is. */
    private static String row(int index) {
        // State 21 marks the folder chooser, so rows read as null while any other screen is shown.
        if (!(Harness.current() instanceof ItemScreen) || MIP.state != 21 || index >= Harness.screen().getItemCount()) {
            return null;
        }
        ItemInfo info = new ItemInfo();
        Harness.screen().fillItem(index, info);
        return info.text;
    }

    /** History menu > export this contact: folder chooser, root1, menu 15 > export; back leaves the result. */
    @Test
    public void exportWritesTheEntriesToAFile() throws Exception {
        // Shows the history list again, since another test may have left a different screen.
        HistoryStore.getScreen().show(MIP.display);
        MainScreen.handleAction(78);
        // The chooser starts with the file system roots; fire opens root1, whose listing begins
        // with "..".
        Harness.await("the roots", () -> "root1/".equals(row(0)));
        Harness.key(Harness.screen().getKeyCode(Canvas.FIRE));
        Harness.await("root1 open", () -> "..".equals(row(0)));
        // the name box (94): OK makes the folder and lists it
        new File("target/home/.microemulator/filesystem/root1/sub").delete();
        MainScreen.handleAction(94);
        Harness.await("the name box", () -> Harness.current() instanceof TextBox);
        ((TextBox)Harness.current()).setString("sub");
        Harness.command("P0");
        Harness.await("the new folder", () -> "sub/".equals(row(1)));
        // the chooser's menu 15 (left soft key), its one row
        Harness.key(-6);
        Harness.key(Harness.screen().getKeyCode(Canvas.FIRE));
        // The export goes into root1, the folder still listed, and the file is named after the
        // contact's id.
        File file = new File("target/home/.microemulator/filesystem/root1/chat_hist_100002.txt");
        Harness.await("the result", () -> Harness.current() instanceof TextScreen && file.length() > 0);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file begins with a byte order mark, and the first entry's text is followed by CR LF.
        assertTrue(text.startsWith("\uFEFF"));
        assertTrue(text.contains("first words\r\n") && text.contains("second words") && text.contains("third words"));
        // -7 leaves the result screen.
        Harness.key(-7);
        Harness.await("the result left", () -> !(Harness.current() instanceof TextScreen));
    }
}
