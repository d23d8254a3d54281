package unnamed;

import javax.microedition.lcdui.Image;

/** What one row of an ItemScreen shows; filled by ItemScreen.fillItem. */
public final class ItemInfo {
    public String text;
    public int color;
    public Image icon;
    /**
     * When set, it is drawn in place of the icon.
     */
    public GaugeView gauge;
}
