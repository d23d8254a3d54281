package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text view (history entry, chat, export result, info texts): lines of coloured text, wrapped
 * to the screen width. Its own content is the wrapped rows; UP and DOWN scroll them, and the
 * selected index is the first row shown.
 */
public class TextScreen extends ItemScreen {
    private static final int MARGIN = 3;
    /**
     * Pixels kept free at the right for the scroll bar, which is drawn 3 wide.
     */
    private static final int SCROLL_BAR = 4;

    // the contact a chat screen belongs to; a screen with a tag follows the newest text
    public Object tag;
    private int fontSize = Font.SIZE_MEDIUM;
    private int spacing = 1;
    private final Vector lines = new Vector();
    /**
     * One Vector of Piece per wrapped row; rebuilt by layout whenever layoutWidth differs, and -1
     * forces that.
     */
    private Vector rows = new Vector();
    private int layoutWidth = -1;
    private int top;
    private int visibleRows = 1;
    private boolean followEnd;

    /** A run of text in one colour and font style. */
    private static final class Segment {
        String text;
        int color;
        int style;
    }

    /** A line as added: segments up to the next break, starting at indent pixels. */
    private static final class Line {
        int indent;
        final Vector segments = new Vector();
    }

    /** A part of one wrapped row. */
    private static final class Piece {
        String text;
        int color;
        Font font;
        int x;
    }

    public TextScreen(String caption) {
        super(caption);
        // There is always at least one Line, so addText's lastElement never fails; clear restores
        // this.
        this.lines.addElement(new Line());
    }

    /** Bits 8 and 16 choose the small or the large font (as Font's sizes); otherwise medium. */
    public final synchronized void setFlags(int flags) {
        // Checked first, so a value with both size bits gives the large font.
        if ((flags & Font.SIZE_LARGE) != 0) {
            this.fontSize = Font.SIZE_LARGE;
        } else if ((flags & Font.SIZE_SMALL) != 0) {
            this.fontSize = Font.SIZE_SMALL;
        } else {
            this.fontSize = Font.SIZE_MEDIUM;
        }

        // A new size changes text widths, so the wrap must be redone.
        this.layoutWidth = -1;
        this.refresh();
    }

    /** The space in pixels between two rows of text. */
    public final synchronized void setStyle(int style) {
        // Negative spacing counts as 0; spacing changes row height only, so the wrap is kept.
        this.spacing = Math.max(0, style);
        this.refresh();
    }

    public final synchronized void clear() {
        this.lines.removeAllElements();
        this.lines.addElement(new Line());
        this.rows = new Vector();
        this.layoutWidth = -1;
        this.top = 0;
        ++this.changes;
        this.refresh();
    }

    /** x -1 appends to the current line; x >= 0 starts a new line indented by x pixels. */
    public final synchronized void addText(String text, int color, int style, int x) {
        Line line = (Line) this.lines.lastElement();
        if (x >= 0) {
            // An empty current line, such as one just opened by addBreak, is reused and gets the
            // new indent instead of leaving a blank line.
            if (!line.segments.isEmpty()) {
                line = new Line();
                this.lines.addElement(line);
            }

            line.indent = x;
        }

        Segment segment = new Segment();
        segment.text = text == null ? "" : text;
        segment.color = color;
        segment.style = style;
        line.segments.addElement(segment);
        this.contentChanged();
    }

    /** Ends the current line; the next one starts indented by x pixels (x -1: no indent). */
    public final synchronized void addBreak(int x) {
        Line line = new Line();
        // x -1 becomes indent 0.
        line.indent = Math.max(0, x);
        this.lines.addElement(line);
        this.contentChanged();
    }

    /** The text of the lines from line from on, joined with '\n'; onlyLast: the last line with text. */
    public final synchronized String getText(int from, boolean onlyLast) {
        int start = Math.max(0, from);
        if (onlyLast) {
            start = this.lines.size() - 1;
            while (start > 0 && lineText((Line) this.lines.elementAt(start)).length() == 0) {
                --start;
            }
        }

        // A from past the last line gives "".
        int end = onlyLast ? start + 1 : this.lines.size();
        StringBuffer text = new StringBuffer();

        for (int i = start; i < end; ++i) {
            if (i > start) {
                text.append('\n');
            }

            text.append(lineText((Line) this.lines.elementAt(i)));
        }

        return text.toString();
    }

    protected synchronized int getItemCount() {
        this.layout(this.getWidth());
        return this.rows.size();
    }

    public int getSelectedIndex() {
        return this.top;
    }

    public synchronized void setSelectedIndex(int index) {
        this.layout(this.getWidth());
        // The highest first row that still fills the view; 10 rows with 4 visible allow 0 to 6.
        int last = Math.max(0, this.rows.size() - this.visibleRows);
        this.top = Math.max(0, Math.min(index, last));
        this.refresh();
    }

    /** Scrolls the text; it does not wrap round. */
    public void moveSelection(int delta, boolean wrap) {
        // wrap is ignored; the index is clamped at both ends.
        this.setSelectedIndex(this.top + delta);
    }

    synchronized void paintContent(Graphics g, int top, int bottom, int width) {
        this.layout(width);
        int rowHeight = this.rowHeight();
        // visibleRows is only known after a paint; before that, scrolling clamps as if one row
        // fitted.
        this.visibleRows = Math.max(1, (bottom - top) / rowHeight);
        int last = Math.max(0, this.rows.size() - this.visibleRows);
        // New content on a tagged screen scrolls to the end once, at the next paint.
        if (this.followEnd) {
            this.top = last;
            this.followEnd = false;
        }

        if (this.top > last) {
            this.top = last;
        }

        int y = top;
        for (int i = this.top; i < this.rows.size() && y < bottom; ++i) {
            Vector row = (Vector) this.rows.elementAt(i);

            for (int j = 0; j < row.size(); ++j) {
                Piece piece = (Piece) row.elementAt(j);
                g.setFont(piece.font);
                g.setColor(piece.color);
                // Half the spacing above the text centres it in its row.
                g.drawString(piece.text, MARGIN + piece.x, y + this.spacing / 2, Graphics.TOP | Graphics.LEFT);
            }

            y += rowHeight;
        }

        if (this.rows.size() > this.visibleRows) {
            int area = bottom - top;
            // The knob is at least 6 pixels; 120 pixels with 4 of 12 rows visible gives 40.
            int knob = Math.max(6, area * this.visibleRows / this.rows.size());
            // The knob moves over area minus knob as top goes from 0 to last; the max guards the
            // division.
            int knobTop = top + (area - knob) * this.top / Math.max(1, last);
            g.setColor(this.barBg);
            g.fillRect(width - 3, top, 3, area);
            g.setColor(this.cursorBg);
            g.fillRect(width - 3, knobTop, 3, knob);
        }
    }

    private void contentChanged() {
        this.layoutWidth = -1;
        if (this.tag != null) {
            this.followEnd = true;
        }

        this.refresh();
    }

    private Font font(int style) {
        // Only the bold, italic and underline bits reach Font.getFont, so other bits of a
        // segment's style cannot make it throw.
        return Font.getFont(Font.FACE_SYSTEM, style & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), this.fontSize);
    }

    private int rowHeight() {
        Font plain = this.font(Font.STYLE_PLAIN);
        Font bold = this.font(Font.STYLE_BOLD);
        // The larger of plain and bold height, so rows mixing both stay the same height.
        return Math.max(plain.getHeight(), bold.getHeight()) + this.spacing;
    }

    private static String lineText(Line line) {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < line.segments.size(); ++i) {
            text.append(((Segment) line.segments.elementAt(i)).text);
        }

        return text.toString();
    }

    /** Wraps the lines into rows for the width, at spaces where it can, else inside a word. */
    private void layout(int width) {
        if (width == this.layoutWidth) {
            return;
        }

        // Never below 8 pixels; a width of 176 leaves 176 - 6 - 4 = 166.
        int avail = Math.max(8, width - 2 * MARGIN - SCROLL_BAR);
        Vector made = new Vector();

        for (int i = 0; i < this.lines.size(); ++i) {
            Line line = (Line) this.lines.elementAt(i);
            // Capped at half the width so a deep indent still leaves room for text.
            int indent = Math.min(line.indent, avail / 2);
            Vector row = new Vector();
            int x = indent;
            Piece last = null;

            for (int j = 0; j < line.segments.size(); ++j) {
                Segment segment = (Segment) line.segments.elementAt(j);
                Font font = this.font(segment.style);
                String text = segment.text;
                int length = text.length();
                int pos = 0;
                // Pieces merge only within one segment, since colour and font may differ between
                // segments; the row itself continues.
                last = null;

                while (pos < length) {
                    // a word and the space after it
                    int end = pos;
                    while (end < length && text.charAt(end) != ' ') {
                        ++end;
                    }

                    // A word keeps its trailing space, so the space counts toward the width.
                    if (end < length) {
                        ++end;
                    }

                    int wordWidth = font.substringWidth(text, pos, end - pos);
                    // Wraps only a row that already holds text; a word too wide even for an empty
                    // row is split below instead.
                    if (x + wordWidth > avail && x > indent) {
                        made.addElement(row);
                        row = new Vector();
                        x = indent;
                        last = null;
                        // Reached when a word starts with a space, as with two spaces in a row or
                        // a segment starting with one.
                        if (text.charAt(pos) == ' ') {
                            // a space does not start a wrapped row
                            ++pos;
                            continue;
                        }
                    }

                    // Takes as many characters as fit, at least one, so pos always advances and
                    // the loop ends.
                    if (x + wordWidth > avail) {
                        int count = 1;
                        while (pos + count < end && x + font.substringWidth(text, pos, count + 1) <= avail) {
                            ++count;
                        }

                        end = pos + count;
                        wordWidth = font.substringWidth(text, pos, count);
                    }

                    if (last != null) {
                        last.text = last.text + text.substring(pos, end);
                    } else {
                        last = new Piece();
                        last.text = text.substring(pos, end);
                        last.color = segment.color;
                        last.font = font;
                        last.x = x;
                        row.addElement(last);
                    }

                    x += wordWidth;
                    pos = end;
                }
            }

            // Every line gives at least one row, so an empty line still takes a row's height.
            made.addElement(row);
        }

        this.rows = made;
        this.layoutWidth = width;
    }
}
