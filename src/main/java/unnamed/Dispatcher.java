package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import mip.MIP;

/**
 * The progress screen. showProgress watches a task: a thread reads its progress every 200 ms and,
 * once the task is done or expired, shows the contact list if this screen is still the one shown
 * (an alert put up meanwhile is left alone).
 */
public final class Dispatcher implements Runnable {
    private static final long POLL_MS = 200L;
    private static Form form;
    private static StringItem titleItem;
    private static ImageItem statusItem;
    private static Gauge gauge;
    private static Task task;
    private static Thread watcher;

    private Dispatcher() {
    }

    /**
     * Synchronized so two threads asking at once cannot build two forms; every setter calls this
     * first, so the items are never null when used.
     */
    public static synchronized Displayable screen() {
        if (form == null) {
            form = new Form(Lang.get("R4"));
            statusItem = new ImageItem(null, null, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "");
            titleItem = new StringItem(null, "");
            titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            gauge = new Gauge(null, false, 100, 0);
            gauge.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
            form.append(statusItem);
            form.append(titleItem);
            form.append(gauge);
        }

        return form;
    }

    public static void setTitle(String text) {
        screen();
        titleItem.setText(text == null ? "" : text);
    }

    public static void setProgress(int percent) {
        screen();
        // The gauge runs 0 to 100, so values are clamped: 130 shows as 100 and -5 as 0.
        gauge.setValue(Math.max(0, Math.min(100, percent)));
    }

    public static void setStatus(Image icon) {
        screen();
        statusItem.setImage(icon);
    }

    /** label is a text key; login keeps the status icon set by setStatus on the screen. */
    public static void showProgress(String label, Task watched, boolean login) {
        screen();
        // A null or empty label gives an empty title without a text lookup.
        setTitle(label == null || label.length() == 0 ? "" : Lang.get(label));
        setProgress(watched == null ? 0 : watched.progress);
        if (!login) {
            statusItem.setImage(null);
        }

        MIP.display.setCurrent(form);
        synchronized (Dispatcher.class) {
            task = watched;
            // At most one watcher thread runs; a new task only replaces the watched one, and the
            // running thread picks it up at its next poll.
            if (watched != null && watcher == null) {
                watcher = new Thread(new Dispatcher());
                watcher.start();
            }
        }
    }

    /** Stops watching the task and shows the contact list. */
    public static void reset() {
        synchronized (Dispatcher.class) {
            // The watcher sees null at its next poll and ends.
            task = null;
        }

        showList();
    }

    private static void showList() {
        ItemScreen list = ExportItems.currentView();
        if (list == null) {
            return;
        }

        // Dropping items closes any menu, so the rows are shown.
        list.items = null;
        MIP.setState(1);
        list.show(MIP.display);
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // the next look at the task comes sooner; nothing else changes
            }

            Task watched;
            synchronized (Dispatcher.class) {
                watched = task;
                if (watched == null) {
                    // Cleared under the same lock as the check, so a showProgress racing with this
                    // either hands its task to this thread or starts a new one.
                    watcher = null;
                    return;
                }
            }

            setProgress(watched.progress);
            if (watched.isDone() || watched.isExpired()) {
                boolean shown;
                synchronized (Dispatcher.class) {
                    // a newer task given meanwhile keeps being watched
                    if (task != watched) {
                        continue;
                    }

                    task = null;
                    watcher = null;
                    // An alert put up meanwhile is what is current, so the list is not forced over
                    // it.
                    shown = MIP.display.getCurrent() == form;
                }

                if (shown) {
                    showList();
                }

                return;
            }
        }
    }

    /** Queues the task and shows its progress; an error is reported instead. */
    static void start(Task task) {
        try {
            // Queued first, so a failed enqueue reports the error without a progress screen.
            MessengerClient.enqueue(task);
        } catch (ProtocolException error) {
            ProtocolException.report(error);
            return;
        }
        showProgress("R4", task, false);
    }
}
