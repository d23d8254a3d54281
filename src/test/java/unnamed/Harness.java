package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import mip.MIP;

import static org.junit.Assert.fail;

/** Starts the stand-in server and the MIDlet (headless MicroEmulator, same JVM) for a test class. */
final class Harness {
    static int flapPort;
    static int httpPort;
    static int socksPort;
    private static Process server;
    /** The code of the last registration image, from the stand-in's log. */
    static volatile String registrationCode;

    interface Condition {
        boolean ok() throws Exception;
    }

    /**
     * Checks every 50 ms. fail throws, so a timeout ends the test with the label in its message.
     */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50L);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void startStandIn() throws Exception {
        flapPort = freePort();
        httpPort = freePort();
        socksPort = freePort();
        server = new ProcessBuilder("python3", "stubs/server.py", "--flap", "" + flapPort, "--http", "" + httpPort,
                "--socks", "" + socksPort, "--certdir", "target/cert").start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread log = new Thread(() -> {
            BufferedReader err = new BufferedReader(new InputStreamReader(server.getErrorStream()));
            try {
                for (String line; (line = err.readLine()) != null;) {
                    System.err.println(line);
                    // The prefix is 18 characters long, so the rest of the line is the code.
                    if (line.startsWith("registration code ")) {
                        registrationCode = line.substring(18).trim();
                    }
                }
            } catch (java.io.IOException e) {
            }
        });
        log.setDaemon(true);
        log.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null && !line.contains("stand-in ready");) {
        }
    }

    /** The MIDlet as the host starts it; the file system root is target/home. */
    static void startMidlet() throws Exception {
        File root = new File("target/home/.microemulator/filesystem/root1");
        root.mkdirs();
        // MicroEmulator's file system then lives under target/home, where root1 was just made.
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "mip.MIP"}));
        host.setDaemon(true);
        host.start();
        // The MIDlet counts as started once its display shows the contact list view.
        await("the contact list", () -> MIP.display != null && MIP.display.getCurrent() == ExportItems.currentView());
    }

    static Displayable current() {
        return MIP.display.getCurrent();
    }

    static ItemScreen screen() {
        return (ItemScreen)MIP.display.getCurrent();
    }

    /** Presses the command with that label on the displayable shown. */
    static void command(String label) throws Exception {
        Displayable shown = current();
        // setAccessible lets these Displayable methods be called even if they are not public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector)commands.invoke(shown)) {
            if (((Command)c).getLabel().equals(label)) {
                ((CommandListener)listener.invoke(shown)).commandAction((Command)c, shown);
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    /** Chooses a row of the implicit list shown. */
    static void select(int row) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
        // The selection is set before the listener gets SELECT_COMMAND, as a user's choice would
        // set it.
        list.setSelectedIndex(row, true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener)listener.invoke(list)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    static void key(int keyCode) {
        // Works only while an ItemScreen is shown; otherwise the cast fails.
        screen().keyPressed(keyCode);
    }

    /** Main menu > connect, with the account and the stand-in's socket port. */
    static void signIn(String id, String password) throws Exception {
        Flags.setString(254, id);
        Flags.setString(255, password);
        Flags.setString(1, "127.0.0.1");
        Flags.setString(2, "" + (Flags.getInt(83) == 1 ? httpPort : flapPort));
        MainScreen.handleAction(13);
        await("sign-in", MessengerClient::isSignedIn);
        await("the contact list", () -> current() == ExportItems.currentView());
    }

    static void signOut() throws Exception {
        MainScreen.handleAction(14);
        await("sign-out", () -> !MessengerClient.isSignedIn());
    }
}
