/*
 * Boots the application and keeps its shared state in static fields that other classes read: the
 * display, a numeric state, the selected id, the connection flag and the shared viewer and screen
 * objects. startApp builds every part on the first start and only shows the current screen again
 * on later resumes. Pause and destroy both save settings through Flags. Destroy also cancels the
 * shared timer before reporting the MIDlet as destroyed.
 */
package mip;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Dispatcher;
import unnamed.ExportItems;
import unnamed.Flags;
import unnamed.FullScreenView;
import unnamed.HistoryStore;
import unnamed.ItemScreen;
import unnamed.Lang;
import unnamed.MainScreen;
import unnamed.MessengerClient;
import unnamed.Scheduler;
import unnamed.Screens;

/** The MIDlet: creates the parts and shows the contact list. */
public class MIP extends MIDlet {
    /**
     * Set by the constructor, so it is valid only once the platform has created the MIDlet;
     * showAbout reads application properties through it.
     */
    public static MIP instance;
    public static Display display;
    public static int state;
    public static String selectedId;
    public static boolean connected;
    public static FullScreenView textViewer;
    public static Screens screens;
    private static Timer timer;

    public MIP() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // display is null only before the first start, so a non-null value marks a resume from
        // pause.
        if (display != null) {
            // resumed: show again what was shown
            display.setCurrent(display.getCurrent());
            return;
        }
        // Settings are loaded before any part is created.
        Flags.open();
        display = Display.getDisplay(this);
        textViewer = new FullScreenView();
        screens = new Screens();
        new MessengerClient();
        new MainScreen();
        new HistoryStore();
        // The first run comes 10 s after start and then one every 10 s, all on the shared timer
        // thread.
        getTimer().schedule(new Scheduler(), 10000L, 10000L);
        setState(1);
        ItemScreen.setHeader("J0", "H0");
        ExportItems.currentView().show(display);
    }

    protected void pauseApp() {
        Flags.save();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Flags.save();
        getTimer().cancel();
        notifyDestroyed();
    }

    public static void setState(int value) {
        state = value;
    }

    /**
     * Created lazily under the class lock, so concurrent callers share one Timer. After destroyApp
     * cancels it, the same cancelled Timer is still returned, and scheduling on it throws
     * IllegalStateException.
     */
    public static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public static Displayable getProgressScreen() {
        return Dispatcher.screen();
    }

    /** The about text; modal waits for the user, else it closes by itself. */
    public static void showAbout(boolean modal) {
        // The property comes from the application descriptor; a fixed text is used when it is
        // absent.
        String version = instance.getAppProperty("MIDlet-Version");
        Alert about = new Alert(Lang.get("03"), "MIP " + (version != null ? version : "1.07j"), null, AlertType.INFO);
        // In the non-modal case the alert closes after 3000 ms. The display then shows the current
        // item screen, or else the list view.
        about.setTimeout(modal ? Alert.FOREVER : 3000);
        display.setCurrent(about, ItemScreen.current() != null ? ItemScreen.current() : ExportItems.currentView());
    }

    /** The session ended: contacts show offline. */
    public static void onDisconnect() {
        connected = false;
        ExportItems.release();
    }
}
