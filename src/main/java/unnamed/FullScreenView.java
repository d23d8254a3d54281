/*
 * Shows a full-screen canvas with two commands and returns to the earlier screen when either is
 * chosen. Only cancel is passed on to the caller's listener, with the canvas as the source. show
 * must run before commandAction, because it sets the return screen, the listener and the canvas.
 * The static helpers let classes in the package read and write the pressed value.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import mip.MIP;

public final class FullScreenView implements CommandListener {
    private static Command okCommand;
    private static Command cancelCommand;
    private CommandListener listener;
    public int position;
    public int maxValue;
    private Displayable returnScreen;
    private FullScreenCanvas canvas;
    private int pressed;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            MIP.display.setCurrent(this.returnScreen);
            return;
        }

        if (command == cancelCommand) {
            MIP.display.setCurrent(this.returnScreen);
            // Cancel is forwarded before the canvas reference is dropped, so the listener still
            // receives the live canvas.
            this.listener.commandAction(cancelCommand, this.canvas);
            this.canvas = null;
        }

    }

    public final void show(Displayable previous, CommandListener commandListener, int max) {
        this.returnScreen = previous;
        this.listener = commandListener;
        this.maxValue = max;
        this.canvas = new FullScreenCanvas(this);
        this.canvas.setFullScreenMode(true);
        this.canvas.addCommand(cancelCommand);
        this.canvas.addCommand(okCommand);
        this.canvas.setCommandListener(this);
        MIP.display.setCurrent(this.canvas);
    }

    public static boolean isCancel(Command command) {
        return command == cancelCommand;
    }

    /**
     * Pads to at least six uppercase hex digits and keeps the last six: 255 gives "00000FF", cut
     * to "0000FF". For values above 0xFFFFFF the high digits are lost.
     */
    static String formatHex(int value) {
        String hex = Integer.toHexString(value);
        String padded;
        return (padded = new StringBuffer("00000").append(hex.toUpperCase()).toString()).substring(padded.length() - 6);
    }

    static int getPressed(FullScreenView view) {
        return view.pressed;
    }

    /**
     * Returns the value it set, so callers can use it inline.
     */
    static int setPressed(FullScreenView view, int value) {
        view.pressed = value;
        return value;
    }

    static {
        okCommand = new Command(Lang.get("K0"), Command.SCREEN, 2);
        cancelCommand = new Command(Lang.get("H0"), Command.OK, 1);
    }
}
