/*
 * Draws one cached image from a strip at a position. setFrame and refresh fetch the image for the
 * current frame from the strip, and paint draws it anchored top-left, drawing nothing while there
 * is no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One frame of an icon strip, drawn at x, y. */
public final class Sprite {
    public int kind;
    public int x;
    public int y;
    private Screen strip;
    private int frame;
    private Image image;

    public Sprite(Screen strip, int x, int y) {
        this.strip = strip;
        this.x = x;
        this.y = y;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        this.refresh();
    }

    /**
     * Only stores the kind; the image is not fetched again.
     */
    public final void setType(int kind) {
        this.kind = kind;
    }

    public final void refresh() {
        this.image = this.strip == null ? null : this.strip.get(this.frame);
    }

    public final void paint(Graphics g) {
        if (this.image != null) {
            g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
