/*
 * Checks the main menu of the MIDlet with no server running: the left soft key fills the contact
 * list screen with menu rows in place, the right soft key empties it, and moving down to a row and
 * pressing fire runs that row's action. MIP.state is checked after each of these steps.
 */
package unnamed;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import mip.MIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startMidlet();
    }

    /**
     * Action codes of the screen's MenuEntry rows in row order, so indexOf gives the row to move
     * to.
     */
    private static Vector actions(ItemScreen screen) {
        Vector codes = new Vector();
        for (int i = 0; i < screen.items.size(); ++i) {
            codes.addElement(new Integer(((MenuEntry)screen.items.elementAt(i)).action));
        }
        return codes;
    }

    @Test
    public void leftKeyOpensMainMenuAndBackReturns() throws Exception {
        ItemScreen list = ExportItems.currentView();
        Harness.key(-6);
        // The menu reuses the contact list's ItemScreen: -6 replaces its items rather than showing
        // a new screen.
        assertSame(list, Harness.current());
        Vector codes = actions(list);
        for (int code : new int[] {13, 47, 48, 21, 23, 73, 24, 25}) {
            assertTrue("row " + code, codes.contains(new Integer(code)));
        }
        assertEquals(0, MIP.state);
        Harness.key(-7);
        // Right soft key -7 closes the menu by setting items to null.
        assertNull(list.items);
        assertEquals(1, MIP.state);
    }

    @Test
    public void menuRowReachesItsHandler() throws Exception {
        Harness.key(-6);
        ItemScreen menu = Harness.screen();
        int row = actions(menu).indexOf(new Integer(21));
        // Row index equals the number of DOWN presses from the top; e.g. action 21 in the fourth
        // row needs three.
        for (int i = 0; i < row; ++i) {
            Harness.key(menu.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        }
        Harness.key(menu.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        assertEquals(2, MIP.state);
        assertTrue(actions(Harness.screen()).contains(new Integer(26)));
        // Two presses of -7: one leaves the settings submenu, one closes the main menu.
        Harness.key(-7);
        Harness.key(-7);
        assertSame(ExportItems.currentView(), Harness.current());
        assertNull(ExportItems.currentView().items);
    }
}
