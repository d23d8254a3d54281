package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A strip of icons of one size, one image per frame. */
public final class Screen {
    // There is no icon art: every frame is a blank placeholder image, filled with a plain colour
    // of its own so that frames can be told apart.
    private static final int[] COLOURS = {
        0x40A040, 0xD0A020, 0xC06020, 0xC03030, 0x9030A0, 0x30A0C0, 0x808080, 0xB0B0B0,
        0x3060C0, 0x60C060, 0xE08080, 0x806040
    };

    public int size;
    private Image[] frames;

    public Screen(int count, int size) {
        this.size = size;
        this.frames = new Image[count];

        for (int i = 0; i < count; ++i) {
            Image image = Image.createImage(size, size);
            Graphics g = image.getGraphics();
            // The colour steps through the table and darkens with each round of it.
            int colour = COLOURS[i % COLOURS.length];
            // Each full round of 12 frames halves every channel once more, up to three times:
            // frame 13 turns 0xD0A020 into 0x685010.
            int shade = (i / COLOURS.length) % 4;
            // Each channel is shifted on its own so bits never spill into the next channel.
            colour = (((colour >> 16) & 0xFF) >> shade) << 16 | (((colour >> 8) & 0xFF) >> shade) << 8 | (colour & 0xFF) >> shade;
            g.setColor(colour);
            // A one-pixel border stays unfilled.
            g.fillRect(1, 1, size - 2, size - 2);
            this.frames[i] = image;
        }
    }

    public final Image get(int frame) {
        // Out-of-range frames give null.
        if (frame < 0 || frame >= this.frames.length) {
            return null;
        }

        return this.frames[frame];
    }
}
