/*
 * Checks the colour picker reached by actions 33 and 60. It opens at the colour stored as int 114,
 * the keys move it, and fire stores the new colour and applies it to the current view's
 * background.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import mip.MIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ColourTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startMidlet();
    }

    /** Colours > first row: the picker starts at the stored colour; saving stores the one chosen. */
    @Test
    public void acceptingThePickerStoresTheColour() throws Exception {
        int before = Flags.getInt(114);
        MainScreen.handleAction(33);
        MainScreen.handleAction(60);
        Harness.await("the picker", () -> Harness.current() instanceof FullScreenCanvas);
        FullScreenCanvas picker = (FullScreenCanvas)Harness.current();
        assertEquals(before, MIP.textViewer.position);
        picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
        picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        // Three moves must land on a colour different from the start, or the later checks would
        // prove nothing.
        int chosen = MIP.textViewer.position;
        assertNotEquals(before, chosen);
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        assertEquals(chosen, Flags.getInt(114));
        assertEquals(chosen, ExportItems.currentView().background);
        // The test expects Flags.open to bring back the value that fire stored, so this in-memory
        // change does not survive it.
        Flags.setInt(114, before);
        Flags.open();
        assertEquals(chosen, Flags.getInt(114));
    }
}
