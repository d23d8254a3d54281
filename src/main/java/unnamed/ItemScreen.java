/*
 * Draws a full-screen list with a caption bar at the top, a soft-key bar at the bottom and rows
 * between them, scrolled so the selected row stays in view. When items is set, its rows are drawn
 * and keys move through them and choose them through MainScreen.handleAction. Otherwise rows come
 * from getItemCount and fillItem, and each key press goes first to the listener, then to the soft
 * keys, the mapped keypad keys and UP, DOWN or FIRE. The listener, soft key labels, scroll offset
 * and current screen are static, so every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mip.MIP;

/**
 * The one list screen: the contact list, every menu, the history list, the file chooser and the
 * search results. With items set it shows that menu (rows are MenuEntry); otherwise its own rows
 * from getItemCount and fillItem. The screen is full-screen and handles every key itself.
 */
public class ItemScreen extends Canvas {
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * The usual MIDP soft key codes; they reach keyPressed because the screen is in full-screen
     * mode.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    // first row shown; shared by all screens, so a newly built menu starts at the top
    public static int scrollOffset;
    /**
     * Static: setListener on any screen replaces the listener for all of them.
     */
    private static ScreenListener listener;
    /**
     * Lang keys looked up at paint time; null leaves that side of the bar blank.
     */
    private static String leftKey;
    private static String rightKey;
    /**
     * The screen last shown, given an alert or notified as shown; setHeader repaints it.
     */
    private static ItemScreen current;

    public Vector items;
    /**
     * The MIP.state recorded when this screen was last shown with its own rows; dropChosenMenu
     * compares it with the present state.
     */
    public int contentState;
    public int background;
    public int textColor;
    public int captionBg;
    public int captionText;
    public int cursorBg;
    public int cursorText;
    public int barBg;
    public int barText;

    // counted up by a subclass that replaces its whole content (TextScreen.clear)
    int changes;
    private String caption;
    private Image statusIcon;
    private String statusTime;
    /**
     * The own rows and the menu rows each keep their own selection, so dropping a menu returns to
     * the row that was selected before it.
     */
    private int selected;
    private int menuSelected;
    private int layout;
    private boolean updating;
    // a menu row was chosen; the screen shown again in its own state shows its own rows
    private boolean menuChosen;
    /**
     * One ItemInfo is reused for every painted row; rowInfo clears it each time, so it must not be
     * kept after the call.
     */
    private final ItemInfo info = new ItemInfo();

    public ItemScreen(String caption) {
        this.caption = caption;
        this.setFullScreenMode(true);
        // Fills the colour fields from the current skin before the first paint.
        Codec.applySkin(this);
    }

    protected int getItemCount() {
        return 0;
    }

    protected void fillItem(int index, ItemInfo info) {
        // the base screen has no rows of its own, so this is never asked for one
    }

    /** The chosen row of the own content; the default tells the listener. */
    protected void fire() {
        if (listener != null) {
            listener.onHide(this);
        }
    }

    public final void setListener(ScreenListener screenListener) {
        listener = screenListener;
    }

    public int getSelectedIndex() {
        return this.selected;
    }

    public void setSelectedIndex(int index) {
        int count = this.getItemCount();
        // The index is clamped to 0..count-1; with no rows it becomes -1 and then 0.
        if (index >= count) {
            index = count - 1;
        }

        if (index < 0) {
            index = 0;
        }

        // The listener hears only a real change of selection, but every call repaints.
        if (index != this.selected) {
            this.selected = index;
            if (listener != null) {
                listener.onShow(this);
            }
        }

        this.refresh();
    }

    public void moveSelection(int delta, boolean wrap) {
        int count = this.getItemCount();
        if (count == 0) {
            return;
        }

        int index = this.selected + delta;
        if (wrap) {
            // With wrap the index runs round: count 5, selected 0 and delta -1 give -1 % 5 = -1,
            // then 4. Without wrap, setSelectedIndex clamps at the ends.
            index %= count;
            if (index < 0) {
                index += count;
            }
        }

        this.setSelectedIndex(index);
    }

    public final void setCaption(String text) {
        this.caption = text;
        this.refresh();
    }

    public void show(Display display) {
        // The chosen menu is dropped before the state is recorded, so a menu chosen in the same
        // state gives way to the own rows.
        this.dropChosenMenu();
        if (this.items == null) {
            // A screen shown with a menu keeps the state recorded when its own rows were last
            // shown.
            this.contentState = MIP.state;
        }

        current = this;
        display.setCurrent(this);
        this.repaint();
    }

    public final void showAlert(Display display, Alert alert) {
        // current is set before the alert appears so setHeader repaints this screen, which the
        // alert returns to.
        current = this;
        display.setCurrent(alert, this);
    }

    public final void refresh() {
        // Between beginUpdate and endUpdate repaints are held back, and endUpdate makes one.
        if (!this.updating) {
            this.repaint();
        }
    }

    public final void beginUpdate() {
        this.updating = true;
    }

    public final void endUpdate() {
        this.updating = false;
        this.refresh();
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public static void setHeader(String left, String right) {
        leftKey = left;
        rightKey = right;
        if (current != null) {
            current.repaint();
        }
    }

    public static ItemScreen current() {
        return current;
    }

    /** 1 menu, 0 normal rows; a new layout starts on its first menu row. */
    public final void setLayout(int kind) {
        // menuSelected restarts at 0 because the next menu may have fewer rows.
        this.layout = kind;
        this.menuSelected = 0;
        this.menuChosen = false;
        this.refresh();
    }

    public final void rebuild() {
        int count = this.getItemCount();
        // For use after the rows or menu items change in number: each selection is pulled back
        // onto the last row, or to 0 when there are none.
        if (this.selected >= count) {
            this.selected = count > 0 ? count - 1 : 0;
        }

        int rows = this.items == null ? 0 : this.items.size();
        if (this.menuSelected >= rows) {
            this.menuSelected = rows > 0 ? rows - 1 : 0;
        }

        this.refresh();
    }

    public final void showEntry(Image icon, String time) {
        this.statusIcon = icon;
        this.statusTime = time;
        this.refresh();
    }

    protected void showNotify() {
        this.dropChosenMenu();
        // The platform calls this whenever the screen becomes visible again, for example after an
        // alert, so the chosen menu is dropped here too.
        current = this;
    }

    private void dropChosenMenu() {
        // Only a menu row chosen while MIP.state still equals the recorded state is dropped; in
        // any other state the menu stays.
        if (this.menuChosen && MIP.state == this.contentState) {
            this.items = null;
            this.setLayout(0);
        }
    }

    protected void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(this.background);
        g.fillRect(0, 0, width, height);
        // The two bars are drawn first and their heights fix the row area; the clip then keeps
        // rows out of both bars.
        int top = this.paintCaption(g, width, height);
        int bottom = height - this.paintSoftKeys(g, width, height);
        g.setClip(0, top, width, bottom - top);
        if (this.items == null) {
            this.paintContent(g, top, bottom, width);
        } else {
            this.paintRows(g, top, bottom, width);
        }
    }

    /** The own content between the bars; TextScreen draws its text here instead of rows. */
    void paintContent(Graphics g, int top, int bottom, int width) {
        this.paintRows(g, top, bottom, width);
    }

    private int paintCaption(Graphics g, int width, int height) {
        // The bar is as tall as the bold font plus 4, or the status icon plus 4 when that is
        // taller.
        int barHeight = BOLD.getHeight() + 4;
        if (this.statusIcon != null) {
            barHeight = Math.max(barHeight, this.statusIcon.getHeight() + 4);
        }

        g.setColor(this.captionBg);
        g.fillRect(0, 0, width, barHeight);
        int x = 2;
        if (this.statusIcon != null) {
            g.drawImage(this.statusIcon, x, barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            x += this.statusIcon.getWidth() + 3;
        }

        int right = width - 2;
        g.setColor(this.captionText);
        if (this.statusTime != null) {
            g.setFont(FONT);
            g.drawString(this.statusTime, right, (barHeight - FONT.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
            // The time takes the right end, and the caption gets the space between the icon and
            // the time.
            right -= FONT.stringWidth(this.statusTime) + 4;
        }

        if (this.caption != null && right > x) {
            g.setFont(BOLD);
            // The clip cuts a long caption off at the time instead of drawing over it, and is
            // reset afterwards for the rest of paint.
            g.setClip(x, 0, right - x, barHeight);
            g.drawString(this.caption, x, (barHeight - BOLD.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);
        }

        return barHeight;
    }

    private int paintSoftKeys(Graphics g, int width, int height) {
        int barHeight = FONT.getHeight() + 4;
        int y = height - barHeight;
        g.setColor(this.barBg);
        g.fillRect(0, y, width, barHeight);
        g.setColor(this.barText);
        g.setFont(FONT);
        if (leftKey != null) {
            g.drawString(Lang.get(leftKey), 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }

        if (rightKey != null) {
            g.drawString(Lang.get(rightKey), width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }

        return barHeight;
    }

    private int rowHeight() {
        // Menu rows get 6 pixels beyond the icon size and other rows 4, but never less than the
        // font height plus 4.
        int iconHeight = Screens.ICON_SIZE + (this.layout == 1 ? 6 : 4);
        return Math.max(FONT.getHeight() + 4, iconHeight);
    }

    private void paintRows(Graphics g, int top, int bottom, int width) {
        boolean menu = this.items != null;
        int count = menu ? this.items.size() : this.getItemCount();
        int rowHeight = this.rowHeight();
        // At least one row counts as visible even when the area is shorter than a row.
        int visible = Math.max(1, (bottom - top) / rowHeight);
        int index;
        if (menu) {
            // The selection is clamped here too, because the row count may have shrunk since it
            // was set.
            if (this.menuSelected >= count) {
                this.menuSelected = count > 0 ? count - 1 : 0;
            }
            index = this.menuSelected;
        } else {
            if (this.selected >= count) {
                this.selected = count > 0 ? count - 1 : 0;
            }
            index = this.selected;
        }

        // scrolling keeps the selected row in view
        if (index < scrollOffset) {
            // The offset moves only as far as needed: count 10, 4 visible, offset 0 and index 7
            // give offset 7-4+1 = 4.
            scrollOffset = index;
        }

        if (index >= scrollOffset + visible) {
            scrollOffset = index - visible + 1;
        }

        // This keeps the last page full: with count 10 and 4 visible the offset is at most 6. With
        // fewer rows than fit, it goes negative and the next check sets it to 0.
        if (scrollOffset > count - visible) {
            scrollOffset = count - visible;
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        boolean scrollBar = count > visible;
        // The scroll bar takes the right 4 pixels only when some rows are hidden.
        int rowWidth = scrollBar ? width - 4 : width;
        g.setClip(0, top, rowWidth, bottom - top);
        g.setFont(FONT);
        int y = top;

        for (int i = scrollOffset; i < count && y < bottom; ++i) {
            ItemInfo row = this.rowInfo(i, menu);
            boolean chosen = i == index;
            if (chosen) {
                g.setColor(this.cursorBg);
                g.fillRect(0, y, rowWidth, rowHeight);
            }

            int x = 2;
            if (row.gauge != null) {
                row.gauge.setX(x);
                // A gauge is centred on the icon-sized square and takes the icon's place.
                row.gauge.setY(y + (rowHeight - Screens.ICON_SIZE) / 2);
                row.gauge.paint(g);
                x += Screens.ICON_SIZE + 3;
            } else if (row.icon != null) {
                g.drawImage(row.icon, x, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                x += row.icon.getWidth() + 3;
            }

            if (row.text != null) {
                g.setColor(chosen ? this.cursorText : row.color);
                g.drawString(row.text, x, y + (rowHeight - FONT.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            y += rowHeight;
        }

        if (scrollBar) {
            g.setClip(0, top, width, bottom - top);
            int area = bottom - top;
            // The knob follows the visible share: an area of 80 with 4 of 10 rows visible gives a
            // 32-pixel knob, and offset 4 puts it 48*4/6 = 32 pixels down.
            int knob = Math.max(6, area * visible / count);
            int knobTop = top + (area - knob) * scrollOffset / Math.max(1, count - visible);
            g.setColor(this.barBg);
            g.fillRect(width - 3, top, 3, area);
            g.setColor(this.cursorBg);
            g.fillRect(width - 3, knobTop, 3, knob);
        }
    }

    private ItemInfo rowInfo(int index, boolean menu) {
        ItemInfo row = this.info;
        // Cleared first so no field carries over from the previous row.
        row.text = null;
        row.color = this.textColor;
        row.icon = null;
        row.gauge = null;

        try {
            if (!menu) {
                this.fillItem(index, row);
            } else {
                Object entry = this.items.elementAt(index);
                // Menu rows are a MenuEntry, whose label is a Lang key, an ExportItem, shown by
                // its title, or any other object, shown by String.valueOf.
                if (entry instanceof MenuEntry) {
                    row.text = Lang.get(((MenuEntry) entry).label);
                    row.gauge = ((MenuEntry) entry).gauge;
                } else if (entry instanceof ExportItem) {
                    row.text = ((ExportItem) entry).getTitle();
                } else {
                    row.text = String.valueOf(entry);
                }
            }
        } catch (RuntimeException e) {
            // a row that cannot be read is drawn empty; the rest of the screen still paints
        }

        return row;
    }

    protected void keyPressed(int keyCode) {
        Scheduler.touch();
        // The change count is read before the listener runs so that a content swap made by the
        // listener can be seen.
        int before = this.changes;
        // while a menu is shown, its keys belong to the menu
        if (listener != null && this.items == null) {
            listener.onKeyPressed(this, keyCode, 1);
        }

        // The listener replaced this screen's content for the key (the history entry view
        // showing the next entry): the key is used up.
        if (before != this.changes) {
            return;
        }

        // The soft keys are handled before the game action, whose mapping may not cover them.
        if (keyCode == LEFT_SOFT_KEY) {
            this.leftSoftKey();
            return;
        }

        if (keyCode == RIGHT_SOFT_KEY) {
            // The right soft key goes back through ExportItems whether or not a menu is shown.
            ExportItems.goBack();
            return;
        }

        // Mapped keypad keys apply only to the own rows; while a menu is shown the same keys fall
        // through to the game action.
        if (this.items == null && this.runMappedKey(keyCode)) {
            return;
        }

        switch (this.gameAction(keyCode)) {
            case UP:
                this.step(-1);
                break;
            case DOWN:
                this.step(1);
                break;
            case FIRE:
                this.choose();
                break;
            default:
                break;
        }
    }

    private int gameAction(int keyCode) {
        try {
            return this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // An invalid key code becomes 0, which matches none of the actions switched on, so the
            // key is ignored.
            return 0;
        }
    }

    private void step(int delta) {
        if (this.items == null) {
            this.moveSelection(delta, true);
            return;
        }

        int count = this.items.size();
        if (count > 0) {
            // The menu wraps both ways, and adding count before the last modulo keeps the result
            // non-negative: with 5 rows, 0 minus 1 gives 4.
            this.menuSelected = ((this.menuSelected + delta) % count + count) % count;
            this.repaint();
        }
    }

    private void choose() {
        if (this.items == null) {
            this.fire();
            return;
        }

        // Guards against a menu that shrank after the row was selected; choosing a row that is not
        // a MenuEntry does nothing.
        if (this.menuSelected < this.items.size()) {
            Object entry = this.items.elementAt(this.menuSelected);
            if (entry instanceof MenuEntry) {
                // Set before the action runs, so when this screen is shown again in the same state
                // it returns to its own rows.
                this.menuChosen = true;
                MainScreen.handleAction(((MenuEntry) entry).action);
            }
        }
    }

    private void leftSoftKey() {
        if (this.items != null) {
            this.choose();
            return;
        }

        int menu;
        // With no menu shown, MIP.state decides which menu number the left soft key opens; states
        // not listed do nothing.
        switch (MIP.state) {
            case 1:
                menu = 0;
                break;
            case 7:
                // the chat's contact menu, on the chat
                MIP.selectedId = ((ExportItem) ((TextScreen) this).tag).getField(0);
                menu = 1;
                break;
            case 17:
                menu = 7;
                break;
            case 8:
                menu = 8;
                break;
            case 20:
                menu = 9;
                break;
            case 21:
            case 26:
                menu = 15;
                break;
            case 27:
                // the search results: menu 14 for the selected row, as FIRE opens it
                this.fire();
                return;
            default:
                return;
        }

        MainScreen.showMenu(menu, this);
    }

    /** '*', '#', '0' and '1' on the contact list run the action the settings map to them. */
    private boolean runMappedKey(int keyCode) {
        int key;
        switch (keyCode) {
            case KEY_STAR:
                key = 77;
                break;
            case KEY_POUND:
                key = 79;
                break;
            case KEY_NUM0:
                key = 80;
                break;
            case KEY_NUM1:
                key = 82;
                break;
            default:
                return false;
        }

        // Only the ExportItems list view in state 1 uses the mapping; on any other screen or state
        // the key goes on to the game action.
        if (MIP.state != 1 || this != ExportItems.currentView()) {
            return false;
        }

        int action;
        boolean needsContact = true;
        // The setting stored for the key picks the action; unset or unknown settings leave the key
        // to the game action.
        switch (Flags.getInt(key)) {
            case 2:
                action = 1;
                break;
            case 3:
                action = 0;
                break;
            case 8:
                action = 12;
                break;
            case 10:
                action = 8;
                break;
            case 5:
                action = 21;
                needsContact = false;
                break;
            case 9:
                action = 73;
                needsContact = false;
                break;
            default:
                return false;
        }

        String id = this.selectedContactId();
        if (id != null) {
            // currentItem is set only when the selected row is a contact; otherwise it keeps its
            // earlier value.
            MainScreen.currentItem = ExportItems.findItem(id);
        }

        // the contact actions need a contact on the selected row (not a group)
        if (needsContact && (id == null || MainScreen.currentItem == null)) {
            // The key counts as used even when nothing runs, so it does not also act as a game
            // action.
            return true;
        }

        MainScreen.handleAction(action);
        return true;
    }

    /** The id of the contact on the selected row of the contact list; null for a group row. */
    private String selectedContactId() {
        // The selected index is checked against the size of ExportItems, not against getItemCount.
        ExportItem item = this.selected >= 0 && this.selected < ExportItems.size() ? ExportItems.itemAt(this.selected) : null;
        return item != null && item.type == 0 ? item.getField(0) : null;
    }
}
