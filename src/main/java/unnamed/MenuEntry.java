package unnamed;

import mip.MIP;

/** A row of a menu: a label key, the action MainScreen.handleAction runs, an optional icon. */
public final class MenuEntry {
    public String label;
    public int action;
    public int icon;
    public int kind;
    final GaugeView gauge;

    public MenuEntry(String labelKey, int action, int icon, int iconKind) {
        this.label = labelKey;
        this.action = action;
        this.icon = icon;
        this.kind = iconKind;
        // A negative icon, no screens, or an icon missing from its strip all give no gauge.
        Screen strip = icon < 0 || MIP.screens == null ? null : MIP.screens.strip(iconKind);
        this.gauge = strip == null || strip.get(icon) == null ? null : new GaugeView(icon, 0, 0, strip, iconKind);
    }
}
