/*
 * Wraps one Sprite that is placed through setX and setY, reports a row height chosen from the
 * sprite's kind, and draws it on paint, refreshing it first only when flag 173 was set at
 * construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GaugeView {
	private Sprite body;
	private boolean skipRefresh = false;

	public GaugeView() {
	}

	public GaugeView(int num, int x, int y, Screen screen) {
		this.body = new Sprite(screen, 0, 0);
		this.body.setFrame(num);
		// The flag is read once here, so later changes to it do not alter painting.
		this.skipRefresh = !Flags.getBool(173);
	}

	public final int getRowHeight() {
		switch (this.body.kind) {
			case 19:
				return 30;
			case 22:
				return 32;
			default:
				return 22;
		}
	}

	public GaugeView(int num, int x, int y, Screen screen, int kind) {
		this.body = new Sprite(screen, 0, 0);
		this.body.setFrame(num);
		this.skipRefresh = !Flags.getBool(173);

		try {
			// Any exception from setType is swallowed, so the view is still built with the frame
			// already set.
			this.body.setType(kind);
		} catch (Exception e) {
		}
	}

	public final void setX(int value) {
		this.body.x = value;
	}

	public final void setY(int value) {
		this.body.y = value;
	}

	public final void paint(Graphics g) {
		if (!this.skipRefresh) {
			this.body.refresh();
		}

		this.body.paint(g);
	}
}
