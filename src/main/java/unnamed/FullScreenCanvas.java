/*
 * Edits a 24-bit colour held in the view's position field, one 8-bit red, green or blue part at a
 * time. The index of the part being changed lives in the view and is read and set through
 * FullScreenView.getPressed and setPressed. paint draws from these two values, and the key
 * handlers change them and repaint. The soft keys and FIRE hand the commands the view added to the
 * stored listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The colour picker of FullScreenView: the colour as a swatch, its hex text and a bar for each of
 * red, green and blue. LEFT/RIGHT pick the part to change, UP/DOWN change it by 8.
 */
public final class FullScreenCanvas extends Canvas {
    private static final int STEP = 8;
    private static final String[] PART_KEYS = {"rd", "gr", "bl"};
    private static final int[] PART_COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private final FullScreenView view;
    // The commands FullScreenView adds; in full-screen mode the soft keys come to keyPressed, so
    // the left one runs the first command and the right one the second.
    private final Vector commands = new Vector();
    /**
     * Kept so that runCommand can call the listener directly for the soft keys and FIRE.
     */
    private CommandListener commandListener;

    public FullScreenCanvas(FullScreenView view) {
        this.view = view;
        // Editing starts from the view's maxValue as the colour; only its low 24 bits are used.
        view.position = view.maxValue;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        // A command added twice keeps its first place, so the soft key order stays the order of
        // first adding.
        if (!this.commands.contains(command)) {
            this.commands.addElement(command);
        }
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.commandListener = listener;
    }

    protected void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        int colour = this.view.position & 0xFFFFFF;
        int pressed = this.part();
        int barHeight = FONT.getHeight() + 4;

        g.setColor(0x202020);
        g.fillRect(0, 0, width, height);

        // the swatch
        int swatchHeight = Math.max(16, (height - barHeight) / 3);
        g.setColor(colour);
        g.fillRect(8, 8, width - 16, swatchHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(8, 8, width - 17, swatchHeight - 1);

        // its hex text
        int y = 8 + swatchHeight + 4;
        g.setFont(BOLD);
        g.drawString("#" + FullScreenView.formatHex(colour), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += BOLD.getHeight() + 6;

        // one bar for each part, the one being changed marked
        g.setFont(FONT);
        int labelWidth = 0;
        for (int i = 0; i < 3; ++i) {
            labelWidth = Math.max(labelWidth, FONT.stringWidth(Lang.get(PART_KEYS[i])));
        }

        int valueWidth = FONT.stringWidth("255");
        int barLeft = 12 + labelWidth + 4;
        int barWidth = Math.max(10, width - barLeft - valueWidth - 12);
        int rowHeight = FONT.getHeight() + 6;

        for (int i = 0; i < 3; ++i) {
            // Part i is read from bits 16-8i upward: i 0 gives bits 16..23 (red), i 2 gives bits
            // 0..7 (blue).
            int value = (colour >> (16 - 8 * i)) & 0xFF;
            g.setColor(i == pressed ? 0xFFFF00 : 0xC0C0C0);
            if (i == pressed) {
                g.fillTriangle(2, y + 2, 2, y + rowHeight - 4, 8, y + rowHeight / 2 - 1);
            }

            g.drawString(Lang.get(PART_KEYS[i]), 12, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawRect(barLeft, y + 1, barWidth, rowHeight - 4);
            g.setColor(PART_COLOURS[i]);
            // The fill scales the part to the inside of the bar: barWidth 101 and value 128 give
            // 100*128/255 = 50 pixels.
            g.fillRect(barLeft + 1, y + 2, (barWidth - 1) * value / 255, rowHeight - 5);
            g.setColor(i == pressed ? 0xFFFF00 : 0xC0C0C0);
            g.drawString(String.valueOf(value), width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
            y += rowHeight;
        }

        // the two commands on the soft keys
        int barTop = height - barHeight;
        g.setColor(0x404040);
        g.fillRect(0, barTop, width, barHeight);
        g.setColor(0xFFFFFF);
        if (this.commands.size() > 0) {
            g.drawString(((Command) this.commands.elementAt(0)).getLabel(), 2, barTop + 2, Graphics.TOP | Graphics.LEFT);
        }

        if (this.commands.size() > 1) {
            g.drawString(((Command) this.commands.elementAt(1)).getLabel(), width - 2, barTop + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void keyPressed(int keyCode) {
        // The soft key codes are tested before getGameAction, which may throw for codes that have
        // no game action.
        if (keyCode == -6) {
            this.runCommand(0);
            return;
        }

        if (keyCode == -7) {
            this.runCommand(1);
            return;
        }

        int action;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        switch (action) {
            case LEFT:
                // Adding 2 modulo 3 steps back with wrap: part 0 goes to 2, part 1 to 0.
                FullScreenView.setPressed(this.view, (this.part() + 2) % 3);
                break;
            case RIGHT:
                FullScreenView.setPressed(this.view, (this.part() + 1) % 3);
                break;
            case UP:
                this.change(STEP);
                break;
            case DOWN:
                this.change(-STEP);
                break;
            case FIRE:
                this.runCommand(0);
                // FIRE returns without a repaint; the command's listener decides what is shown
                // next.
                return;
            default:
                return;
        }

        this.repaint();
    }

    /**
     * Only UP and DOWN repeat, so holding LEFT or RIGHT moves one part per press.
     */
    protected void keyRepeated(int keyCode) {
        int action;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (action == UP || action == DOWN) {
            this.change(action == UP ? STEP : -STEP);
            this.repaint();
        }
    }

    private int part() {
        int pressed = FullScreenView.getPressed(this.view);
        // An out-of-range index in the view is treated as 0, so paint and change work on red
        // rather than on no part.
        return pressed < 0 || pressed > 2 ? 0 : pressed;
    }

    private void change(int delta) {
        int shift = 16 - 8 * this.part();
        int colour = this.view.position & 0xFFFFFF;
        // The part is clamped to 0..255: 250 plus 8 gives 255, and 4 minus 8 gives 0.
        int value = Math.max(0, Math.min(255, ((colour >> shift) & 0xFF) + delta));
        // The mask clears only the chosen part's 8 bits before the new value goes in; the other
        // two parts are kept and any bits above 24 are dropped.
        this.view.position = (colour & ~(0xFF << shift)) | (value << shift);
    }

    private void runCommand(int index) {
        // A soft key with no command at its index, or with no listener set, does nothing.
        if (index < this.commands.size() && this.commandListener != null) {
            this.commandListener.commandAction((Command) this.commands.elementAt(index), this);
        }
    }
}
