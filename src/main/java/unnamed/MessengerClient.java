/*
 * Runs the messenger connection. Tasks go into a static queue, and one worker thread (run) drains
 * it: it picks a transport, starts ready tasks, offers each incoming message to the active tasks
 * and otherwise to the router, and prunes finished tasks. connect, startSession, sendRequest and
 * removeItem build tasks for enqueue, which starts the worker for login or session tasks.
 * sendStatus, sendCapabilities and sendTypingNotice write frames straight to the shared transport.
 * handleError turns fatal errors into a shutdown and reconnect while a retry budget lasts. The
 * remaining code identifies a contact's client program from 16-byte capability blocks and numeric
 * stamps, and makes plain HTTPS requests to a registration service.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Alert;

import mip.MIP;

public final class MessengerClient implements Runnable {
    /**
     * Set by the constructor; enqueue hands it to each new worker thread as the Runnable, so a
     * MessengerClient must be constructed before any task is enqueued.
     */
    static MessengerClient instance;
    /**
     * The byte arrays below serve as capability blocks: detectClient compares incoming blocks
     * against them, and sendCapabilities writes some of them out.
     */
    public static final byte[] headerSignature;
    private static byte[] clientSignature;
    private static byte[] sessionKey;
    private static byte[] deviceId;
    private static byte[] extraHeader;
    public static final byte[] publicSignature;
    /**
     * Each sigFlag array named with a hex number sets that bit of the capability mask in
     * detectClient when a block matches it, in several cases on only its first few bytes.
     */
    private static byte[] sigShort1;
    private static byte[] sigFlag8;
    private static byte[] sigFlag10;
    private static byte[] sigFlag20;
    private static byte[] sigFlag40;
    private static byte[] sigFlag80;
    private static byte[] sigFlag100;
    private static byte[] sigFlag200;
    private static byte[] sigFlag400;
    private static byte[] sigFlag800;
    private static byte[] sigFlag2000;
    private static final byte[] sigFlag4000;
    private static final byte[] sigFlag8000;
    private static final byte[] sigFlag10000;
    private static final byte[] sigFlag20000;
    private static final byte[] sigFlag40000;
    private static final byte[] sigFlag8000000;
    private static final byte[] sigFlag80000;
    private static final byte[] sigFlag100000;
    private static final byte[] sigFlag200000;
    private static final byte[] sigFlag400000;
    private static final byte[] sigFlag800000;
    private static final byte[] sigFlag1000000;
    private static final byte[] sigFlag2000000;
    private static final byte[] sigFlag20000000;
    private static byte[] sigFlag4000000;
    private static final byte[] sigFlag10000000;
    private static final byte[] sigFlag40000000;
    private static final byte[] sigFlag80000000;
    private static final byte[] sigFlag1000;
    private static byte[] sigFlagIp;
    private static byte[] sigFlagCode;
    private static byte[] sigFlagShort;
    private static byte[] sigFlagVersion;
    /**
     * sigPrefix and sigPadding surround each two-byte short code when mergeBlocks widens it to a
     * full 16-byte block.
     */
    private static final byte[] sigPrefix;
    private static final byte[] sigPadding;
    /**
     * Placed at the front of every typing-notice payload; 10 bytes long.
     */
    private static byte[] sigHeader;
    /**
     * Read and written through the synchronized accessors; true from onSignedIn until clearState.
     */
    private static boolean signedIn;
    /**
     * Counts successful login enqueues; connect wraps it back to 0 after 3, so LoginTask only ever
     * receives 0, 1 or 2.
     */
    private static int connectAttempts;
    /**
     * Tasks waiting to start, in arrival order; run locks this Vector so that checking and
     * removing its head cannot interleave with an enqueue from another thread.
     */
    private static Vector pendingTasks;
    /**
     * Identity token of the live worker: run loops only while this equals its own thread, so
     * overwriting or nulling it makes an older worker leave its loop.
     */
    private static volatile Thread workerThread;
    /**
     * Last sequence number handed out; it always stays within -32767..32767.
     */
    private static int sequence;
    public static String lastError;
    /**
     * Started by the first connect and then dropped, so it runs only once.
     */
    private static CheckInstallThread poller;
    /**
     * Created by run according to int flag 83 and shared by every sending method; null until a
     * worker has started.
     */
    public static WorkerThread transport;
    /**
     * Tasks already executed that still await replies; run offers each incoming message to them in
     * order and removes those that are done or expired.
     */
    private static Vector activeTasks;
    private static Router router;
    private static HeartbeatTask pingTimer;
    /**
     * Reloaded from int flag 91 at each sign-in and decremented by every handleError call.
     */
    public static int retryBudget;
    /**
     * Set by connect; handleError only reconnects while it is true.
     */
    private static volatile boolean running;
    /**
     * clientCodes, clientValues and clientNames are parallel arrays: index i in each describes the
     * same client.
     */
    private static int[] clientCodes;
    private static int[] clientValues;
    private static String[] clientNames;
    
    static {
        headerSignature = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.clientSignature = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.sessionKey = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.deviceId = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.extraHeader = ByteUtil.parseBytes("", ',', 16);
        publicSignature = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.sigShort1 = new byte[0];
        MessengerClient.sigFlag8 = new byte[0];
        MessengerClient.sigFlag10 = new byte[0];
        MessengerClient.sigFlag20 = new byte[0];
        MessengerClient.sigFlag40 = new byte[0];
        MessengerClient.sigFlag80 = new byte[0];
        MessengerClient.sigFlag100 = new byte[0];
        MessengerClient.sigFlag200 = new byte[0];
        MessengerClient.sigFlag400 = new byte[0];
        MessengerClient.sigFlag800 = new byte[0];
        MessengerClient.sigFlag2000 = new byte[0];
        sigFlag4000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag8000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag10000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag20000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag40000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag8000000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag80000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag100000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag200000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag400000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag800000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag1000000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag2000000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag20000000 = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.sigFlag4000000 = new byte[0];
        sigFlag10000000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag40000000 = ByteUtil.parseBytes("", ',', 16);
        sigFlag80000000 = new byte[0];
        sigFlag1000 = new byte[0];
        MessengerClient.sigFlagIp = new byte[0];
        MessengerClient.sigFlagCode = new byte[0];
        MessengerClient.sigFlagShort = new byte[0];
        MessengerClient.sigFlagVersion = new byte[0];
        sigPrefix = new byte[] { 9, 70 };
        sigPadding = ByteUtil.parseBytes("", ',', 16);
        MessengerClient.sigHeader = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
        MessengerClient.signedIn = false;
        MessengerClient.pendingTasks = new Vector();
        // Fills the client tables before any lookup can run.
        initTables();
        MessengerClient.running = false;
    }
    
    /**
     * Collects entries in Vectors because the count is known only after every addClient call, then
     * copies them into the three parallel arrays. Entries keep call order, so the entry for code 9
     * sits last. Lookups scan the whole array, so order would matter only if a code were repeated.
     */
    private static void initTables() {
        final Vector codes = new Vector();
        final Vector values = new Vector();
        final Vector names = new Vector();
        addClient("Not detected", 0, -1, codes, values, names);
        addClient("", 1, 4, codes, values, names);
        addClient("Miranda", 2, 1, codes, values, names);
        addClient("", 3, 3, codes, values, names);
        addClient("Trillian", 4, 14, codes, values, names);
        addClient("SIM", 5, 6, codes, values, names);
        addClient("Kopete", 6, 2, codes, values, names);
        addClient("MICQ", 7, -1, codes, values, names);
        addClient("", 8, 9, codes, values, names);
        addClient("ICQ for MAC", 10, 8, codes, values, names);
        addClient("", 11, -1, codes, values, names);
        addClient("", 12, -1, codes, values, names);
        addClient("", 13, -1, codes, values, names);
        addClient("Gaim", 14, -1, codes, values, names);
        addClient("Alicq", 15, -1, codes, values, names);
        addClient("", 16, -1, codes, values, names);
        addClient("", 17, -1, codes, values, names);
        addClient("", 18, -1, codes, values, names);
        addClient("Libicq2000", 19, 11, codes, values, names);
        addClient("Jimm", 20, 7, codes, values, names);
        addClient("SmartICQ", 21, -1, codes, values, names);
        addClient("", 22, 19, codes, values, names);
        addClient("", 23, 19, codes, values, names);
        addClient("", 27, 18, codes, values, names);
        addClient("", 28, 16, codes, values, names);
        addClient("", 29, 18, codes, values, names);
        addClient("", 30, 19, codes, values, names);
        addClient("Gnome ICQ", 31, -1, codes, values, names);
        addClient("Agile Messenger", 32, 12, codes, values, names);
        addClient("SPAM:)", 33, -1, codes, values, names);
        addClient("CenterICQ", 34, -1, codes, values, names);
        addClient("Libicq2000 from Jabber", 35, 15, codes, values, names);
        addClient("", 36, -1, codes, values, names);
        addClient("ICQ for Pocket PC", 37, -1, codes, values, names);
        addClient("", 38, 13, codes, values, names);
        addClient("", 39, -1, codes, values, names);
        addClient("QIP Infium", 40, 5, codes, values, names);
        addClient("", 41, 10, codes, values, names);
        addClient("", 9, 11, codes, values, names);
        addClient("Pagerline", 42, 0, codes, values, names);
        names.copyInto(MessengerClient.clientNames = new String[names.size()]);
        MessengerClient.clientCodes = new int[codes.size()];
        for (int i = codes.size() - 1; i >= 0; --i) {
            // The cast unboxes each Integer; the fill direction does not matter because each index
            // is written once.
            MessengerClient.clientCodes[i] = (Integer)codes.elementAt(i);
        }
        MessengerClient.clientValues = new int[values.size()];
        for (int i = values.size() - 1; i >= 0; --i) {
            MessengerClient.clientValues[i] = (Integer)values.elementAt(i);
        }
    }
    
    /**
     * Stores value minus one: code 2 with value 1 is kept as 0, a value of -1 becomes -2, and code
     * 42 with value 0 becomes -1.
     */
    private static void addClient(final String name, final int code, final int value, final Vector codes, final Vector values, final Vector names) {
        names.addElement(name);
        codes.addElement(new Integer(code));
        values.addElement(new Integer(value - 1));
    }
    
    /**
     * Registers this object as the shared instance and creates the install-check thread that the
     * first connect starts. Because % keeps the sign of nextInt, the random sequence seed can be
     * anywhere from -32767 to 32767.
     */
    public MessengerClient() {
        MessengerClient.instance = this;
        MessengerClient.poller = new CheckInstallThread(this);
        MessengerClient.sequence = new Random(System.currentTimeMillis()).nextInt() % 32768;
    }
    
    // Each table entry is an id byte followed by a 16-byte signature.
    public static int matchSignature(final byte[] array) {
        // The array must hold a whole number of 16-byte blocks, or the comparison reads past its
        // end. Blocks are tried in order, and the first block matching any entry decides the
        // result. The result is the entry's id plus one, so id 3 gives 4; -1 means nothing
        // matched.
        for (int i = 0; i < array.length; i += 16) {
            for (int j = 0; j < ExportItems.guidTable.length; j += 17) {
                int n = 0; int k = 0;
                // k and n count the same matching bytes; a mismatch stops the count early, so only
                // a full match reaches 16.
                while (k < 16 && array[i + k] == ExportItems.guidTable[j + k + 1]) {
                    ++k; ++n;
                }
                if (n == 16) {
                    return ExportItems.guidTable[j] + 1;
                }
            }
        }
        return -1;
    }
    
    public static void enqueue(final Task task) throws ProtocolException {
        // A task that is not ready is refused with error 140 instead of being queued.
        if (!task.isReady()) {
            throw new ProtocolException(140, 0);
        }
        // Locks on the same Vector as run, so the worker never sees a half-made change to the
        // queue.
        synchronized (MessengerClient.pendingTasks) {
            MessengerClient.pendingTasks.addElement(task);
        }
        // Only login and session tasks start a worker, and only while signed out. Assigning
        // workerThread also makes any earlier worker leave its loop at its next check.
        if ((task instanceof LoginTask || task instanceof SessionTask) && !isSignedIn()) {
            (MessengerClient.workerThread = new Thread(MessengerClient.instance)).start();
        }
    }
    
    /**
     * Queues a kind-1 packet task for the item and shows its progress. A fatal enqueue error
     * returns after reporting; a non-fatal one still shows the progress screen for the task that
     * was not queued.
     */
    public static synchronized void sendRequest(final ExportItem exportItem) {
        final PacketTask task = new PacketTask(exportItem, 1);
        try {
            enqueue(task);
        }
        catch (ProtocolException ex) {
            ProtocolException.report(ex);
            if (ex.isFatal()) {
                return;
            }
        }
        Dispatcher.showProgress("", task, false);
    }
    
    /**
     * Kind 0 reads a login reply and returns the session id; kind 1 reads a registration reply and
     * only reports failures. Every path other than a kind-0 success returns null. An error code is
     * read from offset 6, just past "ERROR" and one separator, so "ERROR 1001" yields 1001.
     */
    private static String parseReply(final int kind, final String reply) {
        switch (kind) {
            case 0: {
                if (reply.startsWith("")) {
                    // Drops the first three characters of a success reply; the rest is the session
                    // id.
                    return reply.substring(3);
                }
                if (reply.startsWith("ERROR")) {
                    if (reply.substring(6).equals("1001")) {
                        showError("wrong login or password");
                        return null;
                    }
                    showError("unknown error");
                    return null;
                }
                break;
            }
            case 1: {
                if (reply.startsWith("")) {
                    return null;
                }
                if (reply.startsWith("ERROR")) {
                    if (reply.substring(6).equals("1004")) {
                        showError("wrong key");
                        return null;
                    }
                    showError("wrong url");
                    return null;
                }
                break;
            }
        }
        return null;
    }
    
    /**
     * Shows the message in an alert that stays until the user dismisses it; the display then
     * returns to the screen that was current before.
     */
    private static void showError(final String message) {
        final Alert alert = new Alert(Lang.get(""), message, null, null);
        alert.setTimeout(Alert.FOREVER);
        MIP.display.setCurrent(alert, MIP.display.getCurrent());
    }
    
    /**
     * Logs in using the stored user name and password (flags 231 and 232) and id flag 26. Only if
     * a session id comes back does it send the url with opcode 103, followed by an opcode-102
     * request for the same session. All values are URL-encoded except the id flag. Failures
     * surface only as alerts from parseReply, and the 102 reply is ignored.
     */
    public static void registerUrl(final String url) throws UnsupportedEncodingException {
        final String loginUrl = "https://www.service.example/connector.php?opcode=101" + "&uname=" + ByteUtil.urlEncode(Flags.getString(231)) + "&password=" + ByteUtil.urlEncode(Flags.getString(232)) + "&smaper_id=" + Flags.getString(26);
        final String sessionId;
        if ((sessionId = parseReply(0, fetchUrl(loginUrl))) != null) {
            parseReply(1, fetchUrl("https://www.service.example/connector.php?opcode=103&session_id=" + sessionId + "&url=" + ByteUtil.urlEncode(url)));
            fetchUrl("https://www.service.example/connector.php?opcode=102&session_id=" + sessionId);
        }
    }
    
    /**
     * Performs a GET and returns the body with each byte widened to one char, so no charset
     * decoding takes place. Any exception is printed, and whatever was read so far is returned,
     * possibly the empty string. The result is never null.
     */
    private static String fetchUrl(final String url) {
        HttpsConnection httpConnection = null;
        InputStream in = null;
        final StringBuffer sb = new StringBuffer();
        try {
            httpConnection = (HttpsConnection)Connector.open(url);
            httpConnection.setRequestMethod("GET");
            in = httpConnection.openInputStream();
            final int length;
            if ((length = (int)httpConnection.getLength()) != -1) {
                // With a declared length it performs exactly that many reads and skips -1 results,
                // so a body shorter than announced still ends the loop.
                for (int index = 0; index < length; ++index) {
                    final int read = in.read();
                    if (read != -1) {
                        sb.append((char)read);
                    }
                }
            }
            else {
                int i;
                while ((i = in.read()) != -1) {
                    sb.append((char)i);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex) {}
            }
        }
        return sb.toString();
    }
    
    /**
     * Downloads the resource and passes it to Flags.load only when the full declared length
     * arrives; an unknown or zero length loads nothing. Read errors are printed. An error from
     * closing the streams is rethrown unchecked through rethrow.
     */
    static void loadResource(final String url) {
        try {
            ContentConnection contentConnection = null;
            DataInputStream dataInputStream = null;
            try {
                contentConnection = (ContentConnection)Connector.open(url);
                final int length = (int)contentConnection.getLength();
                dataInputStream = contentConnection.openDataInputStream();
                if (length > 0) {
                    final ByteArrayOutputStream received = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[1024];
                    int remaining = length;
                    // Reads in chunks of at most 1024 bytes and never asks for more than remains:
                    // for a length of 2500 the reads request 1024, 1024 and then 452 bytes. A
                    // premature end of stream throws EOFException, so a truncated body is never
                    // loaded.
                    while (remaining > 0) {
                        final int read = dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (read == -1) {
                            throw new EOFException();
                        }
                        received.write(chunk, 0, read);
                        remaining -= read;
                    }
                    Flags.load(received.toByteArray());
                    System.out.println("len " + length);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (contentConnection != null) {
                    contentConnection.close();
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Queues a session task built from the password and string flags 1 and 2, then starts its
     * heartbeat and redraws the screen.
     */
    public static synchronized void startSession(final String password) {
        final SessionTask session = new SessionTask(password, Flags.getString(1), Flags.getString(2));
        try {
            enqueue(session);
        }
        catch (ProtocolException ex) {
            ProtocolException.report(ex);
        }
        // Sends a heartbeat for this session every second after a one-second delay; it is
        // scheduled even when enqueue failed.
        MIP.getTimer().schedule(new HeartbeatTask(session), 1000L, 1000L);
        ByteUtil.refreshScreen(true, true);
    }
    
    public static synchronized void connect() {
        // Marks the client as running, which permits handleError to reconnect from now on.
        MessengerClient.running = true;
        ContentConnection contentConnection = null;
        DataInputStream dataInputStream = null;
        try {
            // the install check runs once, at the first connect
            if (MessengerClient.poller != null) {
                // Cleared right after starting, so later connects skip this step.
                MessengerClient.poller.start();
                MessengerClient.poller = null;
            }
            // With flag 139 set, opens a plain HTTP connection and its stream and closes both
            // straight away; every error from this step is ignored.
            if (Flags.getBool(139)) {
                contentConnection = (ContentConnection)Connector.open("http://service.example/");
                dataInputStream = contentConnection.openDataInputStream();
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (contentConnection != null) {
                    contentConnection.close();
                }
            }
            catch (Exception ex) {}
        }
        // Cycles the attempt number through 0, 1 and 2: after three successful enqueues it resets,
        // so the fourth login is built with 0 again.
        if (MessengerClient.connectAttempts == 3) {
            MessengerClient.connectAttempts = 0;
        }
        final LoginTask task = new LoginTask(Flags.getString(254), Flags.getString(255), Flags.getString(1), Flags.getString(2), MessengerClient.connectAttempts);
        try {
            enqueue(task);
            // Counted only when the task was actually queued.
            ++MessengerClient.connectAttempts;
        }
        catch (ProtocolException ex) {
            // When handleError has already started a reconnect, the error is not reported here.
            if (!handleError(ex)) {
                ProtocolException.report(ex);
            }
        }
        // Status and progress are shown whether or not the login task was queued.
        Dispatcher.setStatus(Codec.forStatus(Flags.getLong(192)));
        Dispatcher.showProgress("Initialization..", task, true);
        ByteUtil.refreshScreen(true, true);
    }
    
    /**
     * Marks the platform disconnected, lets the transport go idle, clears tasks and sign-in state,
     * runs cleanup while ignoring its errors, and shows screen 10. handleError calls this before
     * reconnecting.
     */
    public static synchronized void shutdown() {
        MIP.connected = false;
        if (MessengerClient.transport != null) {
            MessengerClient.transport.onIdle();
        }
        clearState();
        try {
            Cleanup.perform();
        }
        catch (Exception ex) {}
        Screens.show(10, null);
    }
    
    /**
     * Items with flag 8 are removed by sending a frame straight to the transport and deleting them
     * locally at once. Other items go through a kind-2 packet task whose outcome arrives later.
     * Returns false only on a fatal enqueue error.
     */
    public static synchronized boolean removeItem(final ExportItem exportItem) {
        if (exportItem.hasFlag(8)) {
            final byte[] id;
            // The payload is a one-byte length followed by the id: a 5-byte id gives the 6-byte
            // payload [5, id...].
            final byte[] payload = new byte[1 + (id = exportItem.getField(0).getBytes()).length];
            ByteUtil.putByte(payload, 0, id.length);
            System.arraycopy(id, 0, payload, 1, id.length);
            try {
                MessengerClient.transport.send(new Frame(3, 5, 0L, new byte[0], payload));
            }
            catch (ProtocolException ex) {
                ProtocolException.report(ex);
            }
            // The local removal happens even when sending the frame failed.
            ExportItems.remove(exportItem);
            ExportItems.refresh();
        }
        else {
            final PacketTask task = new PacketTask(exportItem, 2);
            try {
                enqueue(task);
            }
            catch (ProtocolException ex) {
                ProtocolException.report(ex);
                if (ex.isFatal()) {
                    return false;
                }
            }
            Dispatcher.showProgress("", task, false);
        }
        return true;
    }
    
    /**
     * Builds the payload from sigHeader, a one-byte id length, the id and a zero word, and sends
     * it directly on the transport. For a 5-byte id the payload is 10 + 1 + 5 + 2 = 18 bytes, with
     * the word at offset 16.
     */
    public final void sendTypingNotice(final String contactId, final boolean typing) {
        final byte[] id = ByteUtil.toBytes(contactId);
        int offset = 0;
        final byte[] payload = new byte[sigHeader.length + 1 + id.length + 2];
        System.arraycopy(MessengerClient.sigHeader, 0, payload, offset, MessengerClient.sigHeader.length);
        offset += MessengerClient.sigHeader.length;
        ByteUtil.putByte(payload, offset, id.length);
        ++offset;
        System.arraycopy(id, 0, payload, offset, id.length);
        ByteUtil.putWord(payload, offset + id.length, 0);
        MessengerClient.transport.send(new Frame(4, 20, 0L, new byte[0], payload));
    }
    
    public static synchronized boolean isSignedOut() {
        return !MessengerClient.signedIn;
    }
    
    public static synchronized boolean isSignedIn() {
        return MessengerClient.signedIn;
    }
    
    /**
     * Refills the reconnect budget from int flag 91 each time sign-in completes, so the budget
     * limits errors per session rather than in total.
     */
    protected static synchronized void onSignedIn() {
        MessengerClient.retryBudget = Flags.getInt(91);
        MessengerClient.signedIn = true;
    }
    
    /**
     * Increments first, then wraps at 32768: 32767 becomes 0. A negative seed such as -5 climbs
     * through -4 towards 0 and then follows the same cycle.
     */
    public static int nextSequence() {
        return MessengerClient.sequence = ++MessengerClient.sequence % 32768;
    }
    
    /**
     * Nulling workerThread ends the current worker's loop at its next check. Both task lists are
     * emptied so no queued work carries over into the next connection.
     */
    public static synchronized void clearState() {
        MessengerClient.workerThread = null;
        MessengerClient.signedIn = false;
        MIP.onDisconnect();
        if (MessengerClient.activeTasks != null) {
            MessengerClient.activeTasks.removeAllElements();
        }
        if (MessengerClient.pendingTasks != null) {
            MessengerClient.pendingTasks.removeAllElements();
        }
    }
    
    /**
     * Picks the transport from int flag 83, creates the active list and the router, and schedules
     * a heartbeat every flag-13 seconds. Each pass may start one task, then drains every waiting
     * message, then prunes finished tasks. A fatal protocol error or any other exception ends the
     * loop. The connection is then torn down unless a newer worker owns it.
     */
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        Task task = null;
        // Values of flag 83 other than 0, 1 and 2 leave transport as it was.
        if (Flags.getInt(83) == 0) {
            MessengerClient.transport = new SocketTransport(this);
        }
        else if (Flags.getInt(83) == 1) {
            MessengerClient.transport = new HttpTransport(this);
        }
        else if (Flags.getInt(83) == 2) {
            MessengerClient.transport = new SmsTransport(this);
        }
        MessengerClient.activeTasks = new Vector();
        MessengerClient.router = new Router();
        MessengerClient.pingTimer = new HeartbeatTask(100);
        // Flag 13 holds seconds as text: "30" gives a 30000 ms period.
        final long interval = Integer.parseInt(Flags.getString(13)) * 1000;
        MIP.getTimer().schedule(MessengerClient.pingTimer, interval, interval);
        try {
            while (MessengerClient.workerThread == currentThread) {
                synchronized (MessengerClient.pendingTasks) {
                    // A blocking task runs alone: nothing new starts while the single active task
                    // is blocking, and a blocking head task waits until the active list is empty.
                    if (MessengerClient.pendingTasks.size() > 0 && (MessengerClient.activeTasks.size() != 1 || !((Task)MessengerClient.activeTasks.elementAt(0)).blocking)) {
                        if (MessengerClient.pendingTasks != null && MessengerClient.pendingTasks.size() != 0) {
                            task = (Task)MessengerClient.pendingTasks.elementAt(0);
                        }
                        if (MessengerClient.activeTasks.size() > 0 && task.blocking) {
                            task = null;
                        }
                        else if (task.isReady()) {
                            if (MessengerClient.pendingTasks != null && MessengerClient.pendingTasks.size() != 0) {
                                MessengerClient.pendingTasks.removeElementAt(0);
                            }
                        }
                        else {
                            task = null;
                        }
                    }
                    else {
                        task = null;
                    }
                }
                // Sleeps 300 ms only when there is neither a task to start nor a message waiting.
                if (task == null && MessengerClient.transport.getPendingCount() == 0) {
                    try {
                        Thread.sleep(300L);
                    }
                    catch (InterruptedException ex) {}
                }
                else if (task != null) {
                    try {
                        task.execute();
                        // Added to the active list only after execute succeeds, so a task that
                        // failed to start never receives replies.
                        MessengerClient.activeTasks.addElement(task);
                    }
                    catch (ProtocolException ex) {
                        if (!handleError(ex)) {
                            ProtocolException.report(ex);
                        }
                        if (ex.isFatal()) {
                            throw ex;
                        }
                    }
                }
                // Drains every message the transport holds before the next task is considered.
                while (MessengerClient.transport.getPendingCount() > 0) {
                    boolean claimed = false;
                    Message message = null;
                    try {
                        if (MessengerClient.transport.getPendingCount() > 0) {
                            message = MessengerClient.transport.dequeue();
                        }
                    }
                    catch (ProtocolException ex) {
                        if (!handleError(ex)) {
                            ProtocolException.report(ex);
                        }
                        if (ex.isFatal()) {
                            throw ex;
                        }
                    }
                    // Active tasks are asked in insertion order; the first one that accepts the
                    // message claims it, and later tasks never see it.
                    for (int i = 0; i < MessengerClient.activeTasks.size(); ++i) {
                        try {
                            if (((Task)MessengerClient.activeTasks.elementAt(i)).handle(message)) {
                                claimed = true;
                                break;
                            }
                        }
                        catch (ProtocolException ex) {
                            if (!handleError(ex)) {
                                ProtocolException.report(ex);
                            }
                            if (ex.isFatal()) {
                                throw ex;
                            }
                        }
                    }
                    if (!claimed) {
                        try {
                            // Messages no task claimed, such as unsolicited ones, go to the
                            // router.
                            Router.dispatch(message);
                        }
                        catch (ProtocolException ex) {
                            if (!handleError(ex)) {
                                ProtocolException.report(ex);
                            }
                            if (ex.isFatal()) {
                                throw ex;
                            }
                        }
                    }
                }
                for (int j = 0; j < MessengerClient.activeTasks.size(); ++j) {
                    if (((Task)MessengerClient.activeTasks.elementAt(j)).isDone() || ((Task)MessengerClient.activeTasks.elementAt(j)).isExpired()) {
                        // The j-- re-examines the slot the next element slid into, so consecutive
                        // finished tasks are all removed.
                        MessengerClient.activeTasks.removeElementAt(j--);
                    }
                }
            }
        }
        catch (ProtocolException ex) {}
        catch (Exception ex) {
            // Any other exception refreshes the item list before the teardown below.
            ExportItems.refresh();
        }
        // With bool 149 a reconnect may have started another worker; one that did not leaves
        // this thread the worker still.
        if (!Flags.getBool(149) || MessengerClient.workerThread == currentThread) {
            MessengerClient.transport.onIdle();
            clearState();
            Screens.show(10, null);
        }
    }
    
    // Reconnects automatically while the retry budget lasts, except for the listed error codes.
    public static synchronized boolean handleError(final ProtocolException ex) {
        // The code is read from the static ProtocolException.errorCode, not from ex itself.
        final int code = ProtocolException.errorCode;
        final int budget = MessengerClient.retryBudget;
        // The budget drops on every call, even when no reconnect follows. With a budget of 2, the
        // first two fatal errors reconnect, and the third sees 0 and returns false.
        MessengerClient.retryBudget = budget - 1;
        if (budget <= 0 || !Flags.getBool(149) || !ex.isFatal() || !MessengerClient.running || (code >= 115 && code <= 117) || code == 127 || code == 110 || code == 111 || code == 112) {
            // False tells the caller to report the error itself.
            return false;
        }
        // Tears down, pauses 200 ms, clears the item list and connects; the new login task starts
        // a fresh worker. When this runs on the old worker, that thread later fails its
        // workerThread check and exits without tearing down again.
        shutdown();
        try {
            Thread.sleep(200L);
        }
        catch (Exception interrupted) {}
        ExportItems.clear();
        connect();
        return true;
    }
    
    /**
     * Returns -1 while signed out; otherwise the stored status from long flag 192.
     */
    public static int getStatusCode() {
        return isSignedIn() ? ((int)Flags.getLong(192)) : -1;
    }
    
    /**
     * When one argument is null, returns the other unchanged. Otherwise each two-byte entry of
     * shortBlocks is widened to a block of sigPrefix, the two bytes and sigPadding. Each 16-byte
     * block of blocks is then appended unless an equal block is already present. blocks must hold
     * a whole number of 16-byte blocks.
     */
    public static byte[] mergeBlocks(final byte[] blocks, final byte[] shortBlocks) {
        if (shortBlocks == null) {
            return blocks;
        }
        if (blocks == null) {
            return shortBlocks;
        }
        // Shifting by 3 gives 16 bytes for each 2-byte entry: 4 bytes of shortBlocks make 32
        // bytes, with blocks at offsets 0 and 16, since entry i lands at i << 3.
        byte[] merged = new byte[shortBlocks.length << 3];
        for (int i = 0; i < shortBlocks.length; i += 2) {
            System.arraycopy(MessengerClient.sigPrefix, 0, merged, i << 3, MessengerClient.sigPrefix.length);
            System.arraycopy(shortBlocks, i, merged, (i << 3) + MessengerClient.sigPrefix.length, 2);
            System.arraycopy(MessengerClient.sigPadding, 0, merged, (i << 3) + MessengerClient.sigPrefix.length + 2, MessengerClient.sigPadding.length);
        }
        boolean found = false;
        int offset = 0;
        while (offset < blocks.length) {
            final byte[] block = new byte[16];
            System.arraycopy(blocks, offset, block, 0, 16);
            // Compared against the growing result, so a block repeated within blocks is also added
            // only once.
            for (int j = 0; j < merged.length; j += 16) {
                final byte[] known = new byte[16];
                System.arraycopy(merged, j, known, 0, 16);
                if (ByteUtil.arrayEquals(block, 0, known, 0, 16)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                final byte[] grown = new byte[merged.length + 16];
                System.arraycopy(merged, 0, grown, 0, merged.length);
                System.arraycopy(block, 0, grown, merged.length, block.length);
                merged = grown;
            }
            found = false;
            offset += 16;
        }
        return merged;
    }
    
    /**
     * Scans from the end, so a repeated code would resolve to its last entry; unknown codes give
     * null.
     */
    public static String lookupClientName(final int code) {
        for (int i = MessengerClient.clientCodes.length - 1; i >= 0; --i) {
            if (MessengerClient.clientCodes[i] == code) {
                return MessengerClient.clientNames[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the value as stored, already lowered by one in addClient. -1 comes both from an
     * unknown code and from code 42, whose stored value is -1.
     */
    public static int lookupClientValue(final int code) {
        for (int i = MessengerClient.clientCodes.length - 1; i >= 0; --i) {
            if (MessengerClient.clientCodes[i] == code) {
                return MessengerClient.clientValues[i];
            }
        }
        return -1;
    }
    
    /**
     * Builds the capability list to announce from: headerSignature, sessionKey and deviceId;
     * clientSignature when flag 131 is set; the block chosen by clientId; extraHeader when int
     * flag 88 is positive; and every guidTable block whose id matches the extended status. Ids 4,
     * 5 and 10 first resend the full status. Any exception while building leaves nothing sent.
     */
    public static void sendCapabilities(final int clientId) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] payload = null;
        boolean noSignature = false;
        byte[] signature = new byte[16];
        try {
            int index = 0;
            switch (clientId) {
                case 0: {
                    System.arraycopy(MessengerClient.sigFlagVersion, 0, signature, 0, 16);
                    break;
                }
                case 1: {
                    System.arraycopy(MessengerClient.sigFlagShort, 0, signature, 0, 16);
                    break;
                }
                case 2: {
                    System.arraycopy(MessengerClient.sigFlag100, 0, signature, 0, 16);
                    break;
                }
                case 3: {
                    System.arraycopy(MessengerClient.sigFlag80, 0, signature, 0, 16);
                    break;
                }
                case 4: {
                    System.arraycopy(MessengerClient.sigFlag800, 0, signature, 0, 16);
                    sendStatus(false, true);
                    break;
                }
                case 5: {
                    System.arraycopy(MessengerClient.sigFlagCode, 0, signature, 0, 16);
                    sendStatus(false, true);
                    break;
                }
                case 6: {
                    System.arraycopy(MessengerClient.sigFlag20, 0, signature, 0, 16);
                    break;
                }
                case 7: {
                    // Only 10 bytes are copied for id 7; the rest of the 16-byte block stays as
                    // allocated.
                    System.arraycopy(MessengerClient.sigFlag4000000, 0, signature, 0, 10);
                    break;
                }
                case 8: {
                    System.arraycopy(MessengerClient.sigFlag2000, 0, signature, 0, 16);
                    break;
                }
                case 9: {
                    System.arraycopy(MessengerClient.sigFlag400, 0, signature, 0, 16);
                    break;
                }
                case 10: {
                    System.arraycopy(MessengerClient.sigFlagIp, 0, signature, 0, 16);
                    // For id 10 the chosen block is not written at all; the copy above only fills
                    // the local array.
                    noSignature = true;
                    sendStatus(false, true);
                    break;
                }
            }
            out.write(MessengerClient.headerSignature);
            out.write(MessengerClient.sessionKey);
            out.write(MessengerClient.deviceId);
            if (Flags.getBool(131)) {
                out.write(MessengerClient.clientSignature);
            }
            if (!noSignature) {
                out.write(signature);
            }
            // Extended status numbers are table ids plus one, matching matchSignature's results,
            // so status 5 writes each entry with id 4.
            final int xStatus = Flags.getInt(95);
            if (Flags.getInt(88) > 0) {
                out.write(MessengerClient.extraHeader);
            }
            // Walks guidTable in 17-byte steps, one id byte then 16 signature bytes, and writes
            // only the signature part.
            while (index < ExportItems.guidTable.length) {
                if (ExportItems.guidTable[index] == xStatus - 1) {
                    out.write(ExportItems.guidTable, index + 1, 16);
                }
                index += 17;
            }
            payload = out.toByteArray();
            // Writes a length word at offset 2 that counts every byte after the first four: a
            // 100-byte payload gets 96.
            ByteUtil.putWord(payload, 2, payload.length - 4);
        }
        catch (Exception ex) {
            // a payload that could not be built is not sent
            return;
        }
        MessengerClient.transport.send(new Frame(2, 4, 0L, new byte[0], payload));
    }
    
    /**
     * Resends the stored status (long flag 192) with the given options.
     */
    public static synchronized void sendStatus(final boolean privacy, final boolean full) {
        sendStatus((int)Flags.getLong(192), privacy, full);
    }
    
    /**
     * Sends the optional privacy frame, then either the full status template or a short 8-byte
     * form. It then stores status in flag 192, saves the flags and redraws.
     */
    private static synchronized void sendStatus(final int status, final boolean privacy, final boolean full) {
        // packet refers to the shared LoginTask.statusTemplate, so the full form writes into that
        // array itself.
        byte[] packet = LoginTask.statusTemplate;
        final int statusBits = ByteUtil.statusBits(status);
        final int mode = Flags.getInt(85);
        final byte[] privacyData = new byte[15];
        // The 15-byte privacy frame goes out only with a non-zero mode (int flag 85) and privacy
        // requested. The mode fills the word at offset 4, and int flag 115 fills the final byte.
        if (mode != 0 && privacy) {
            ByteUtil.putWord(privacyData, 0, 0);
            ByteUtil.putWord(privacyData, 2, 0);
            ByteUtil.putWord(privacyData, 4, mode);
            ByteUtil.putWord(privacyData, 6, 4);
            ByteUtil.putWord(privacyData, 8, 5);
            ByteUtil.putWord(privacyData, 10, 202);
            ByteUtil.putWord(privacyData, 12, 1);
            ByteUtil.putByte(privacyData, 14, Flags.getInt(115));
            MessengerClient.transport.send(new Frame(19, 9, 9L, new byte[0], privacyData));
        }
        // The base is 0x11000000; flag 174 adds 0x10000 and a non-zero int flag 96 adds 0x80000.
        // With both set the word becomes 0x11090000 before the status bits are ORed in.
        int statusFlags = 285212672;
        if (Flags.getBool(174)) {
            statusFlags |= 65536;
        }
        if (Flags.getInt(96) != 0) {
            statusFlags |= 524288;
        }
        if (full) {
            ByteUtil.putDWord(packet, 4, statusFlags | statusBits);
            ByteUtil.putWord(packet, 21, Flags.getInt(98));
            // Int flag 94 selects values for offset 35, and also offset 39 for mode 1. Unlisted
            // modes leave those bytes as the template already holds them.
            switch (Flags.getInt(94)) {
                case 1: {
                    ByteUtil.putDWord(packet, 35, Integer.MAX_VALUE);
                    ByteUtil.putDWord(packet, 39, 198761L);
                    break;
                }
                case 4: {
                    ByteUtil.putDWord(packet, 35, 134219264L);
                    break;
                }
                case 5: {
                    ByteUtil.putDWord(packet, 35, 9008L);
                    break;
                }
                case 10: {
                    ByteUtil.putDWord(packet, 35, -2458L);
                    break;
                }
            }
            MessengerClient.transport.send(new Frame(1, 30, 30L, new byte[0], packet));
        }
        else {
            // The short form is two words, 6 and 4, followed by the flag and status dword at
            // offset 4.
            packet = new byte[] { 0, 6, 0, 4, 0, 0, 0, 0 };
            ByteUtil.putDWord(packet, 4, statusFlags | statusBits);
            MessengerClient.transport.send(new Frame(1, 30, 30L, new byte[0], packet));
        }
        // The stored status is written back only after the frames are handed to the transport.
        Flags.setLong(192, status);
        Flags.save();
        ByteUtil.refreshScreen(true, true);
    }
    
    /**
     * Reads block number index of caps, at byte offset index << 4, and formats a version according
     * to kind. The kinds mirror the capability bits detectClient uses, plus 4 and 42. Unknown
     * kinds give the empty string.
     */
    private static String decodeVersion(final byte[] caps, final int kind, final int index) {
        final byte[] block = new byte[16];
        System.arraycopy(caps, index << 4, block, 0, 16);
        String version = "";
        if (kind == 4) {
            if (block[12] == 0 && block[13] == 0 && block[14] == 0 && block[15] == 1) {
                version = "0.1.2.0";
            }
            else {
                version = "Core " + block[4] + "." + block[5] + "." + block[6] + "." + block[7] + "" + block[9] + "." + block[10] + "." + block[11];
            }
        }
        else if (kind == 128) {
            // Byte 13 is taken modulo 100: bytes 1, 105 and 3 give "1.5.3".
            version = "" + block[12] + "." + block[13] % 100 + "." + block[14];
        }
        else if (kind == 42) {
            version = ByteUtil.bytesToString(block, 7, 8, true);
        }
        else if (kind == 256) {
            version = "" + block[12] + "." + block[13] + "." + block[14] + "." + block[15];
        }
        else if (kind == 1024) {
            version = "" + block[12] + "." + block[11] + "." + block[10] + "." + block[9];
        }
        else if (kind == 67108864) {
            version = ByteUtil.bytesToString(block, 5, 11, true);
        }
        else if (kind == 2048) {
            version = ByteUtil.bytesToString(block, 11, 4, true);
        }
        else if (kind == 4096) {
            version = ByteUtil.bytesToString(block, 4, 12, true);
        }
        else if (kind == Integer.MIN_VALUE) {
            version = ByteUtil.bytesToString(block, 0, 16, true);
        }
        return version;
    }
    
    /**
     * First matches each 16-byte capability block against the known signatures. Each match sets a
     * bit in capBits (stored in int field 75), and a few signatures name the client and version
     * outright; such a client is stored at once. Otherwise, unless skipGuess is set, the bits, the
     * three stamps and protocolVersion are tested in a fixed priority order. Fields 76 and 2 are
     * written only when a client code results.
     */
    public static void detectClient(final ExportItem exportItem, final int stamp1, final int stamp2, final int stamp3, final byte[] capabilities, final int protocolVersion, final boolean skipGuess) {
        int client = 0;
        String version = "";
        int capBits = 0;
        if (capabilities != null) {
            // A trailing partial block is ignored because the count uses integer division.
            for (int i = 0; i < capabilities.length / 16; ++i) {
                // Several signatures are compared on only their first 3 to 12 bytes; the remaining
                // bytes of such a block carry version data that decodeVersion reads.
                if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.headerSignature, 0, 16)) {
                    capBits |= 0x1;
                }
                else if (stamp1 == -2458) {
                    client = 41;
                    version = "(" + stamp2 + ")";
                    break;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlagCode, 0, 16)) {
                    client = 40;
                    version = "(" + stamp1 + ")";
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlagVersion, 0, 7)) {
                    client = 42;
                    version = decodeVersion(capabilities, 42, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlagIp, 0, 8)) {
                    client = 41;
                    version = decodeVersion(capabilities, 1024, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.clientSignature, 0, 16)) {
                    capBits |= 0x2;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigShort1, 0, 7) || ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlagShort, 0, 3)) {
                    client = 2;
                    capBits |= 0x4;
                    version = decodeVersion(capabilities, 4, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag8, 0, 16)) {
                    capBits |= 0x8;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag10, 0, 16)) {
                    capBits |= 0x10;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag20, 0, 12)) {
                    capBits |= 0x20;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag40, 0, 16)) {
                    capBits |= 0x40;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag80, 0, 12)) {
                    capBits |= 0x80;
                    version = decodeVersion(capabilities, 128, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag100, 0, 12)) {
                    capBits |= 0x100;
                    version = decodeVersion(capabilities, 256, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag200, 0, 16)) {
                    capBits |= 0x200;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag400, 0, 9)) {
                    capBits |= 0x400;
                    version = decodeVersion(capabilities, 1024, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag800, 0, 11)) {
                    capBits |= 0x800;
                    version = decodeVersion(capabilities, 2048, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag1000, 0, 4)) {
                    capBits |= 0x1000;
                    version = decodeVersion(capabilities, 4096, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag2000, 0, 16)) {
                    capBits |= 0x2000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag4000, 0, 16)) {
                    capBits |= 0x4000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag8000, 0, 16)) {
                    capBits |= 0x8000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag10000, 0, 16)) {
                    capBits |= 0x10000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag20000, 0, 16)) {
                    capBits |= 0x20000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag40000, 0, 16)) {
                    capBits |= 0x40000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag80000, 0, 16)) {
                    capBits |= 0x80000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag100000, 0, 16)) {
                    capBits |= 0x100000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag200000, 0, 16)) {
                    capBits |= 0x200000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag400000, 0, 16)) {
                    capBits |= 0x400000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag800000, 0, 16)) {
                    capBits |= 0x800000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag1000000, 0, 16)) {
                    capBits |= 0x1000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag2000000, 0, 16)) {
                    capBits |= 0x2000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag4000000, 0, 5)) {
                    capBits |= 0x4000000;
                    version = decodeVersion(capabilities, 67108864, i);
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag8000000, 0, 16)) {
                    capBits |= 0x8000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag10000000, 0, 16)) {
                    capBits |= 0x10000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag20000000, 0, 16)) {
                    capBits |= 0x20000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag40000000, 0, 16)) {
                    capBits |= 0x40000000;
                }
                else if (ByteUtil.arrayEquals(capabilities, i << 4, MessengerClient.sigFlag80000000, 0, 9)) {
                    capBits |= Integer.MIN_VALUE;
                    version = decodeVersion(capabilities, Integer.MIN_VALUE, i);
                }
            }
            // The mask is stored even when it stays 0, but only when capabilities were supplied.
            exportItem.setIntField(75, capBits);
        }
        // A client named by a signature takes precedence over every guess below.
        if (client != 0) {
            exportItem.setIntField(76, client);
            exportItem.setField(2, version);
            return;
        }
        if (!skipGuess) {
            // Bits are tested in priority order, and the first match decides.
            if ((capBits & Integer.MIN_VALUE) != 0x0) {
                client = 39;
            }
            else if ((capBits & 0x4000000) != 0x0) {
                client = 20;
            }
            else if ((capBits & 0x400) != 0x0) {
                client = 8;
            }
            else if ((capBits & 0x800) != 0x0) {
                client = 1;
                if (stamp1 >>> 24 != 0) {
                    version = version + " (" + (stamp1 >>> 24) + "." + (stamp1 >> 16 & 0xFF) + "." + (stamp1 >> 8 & 0xFF) + "." + (stamp1 & 0xFF) + ")";
                }
            }
            else if ((capBits & 0x18) != 0x0 && stamp1 == 997567497) {
                client = 4;
            }
            else if ((capBits & 0x1000) != 0x0) {
                client = 9;
            }
            else if ((capBits & 0x60) != 0x0) {
                client = 5;
            }
            else if ((capBits & 0x100) != 0x0) {
                client = 6;
            }
            else if ((capBits & 0x80) != 0x0) {
                client = 3;
            }
            else if ((capBits & 0x40000) != 0x0 && (capBits & 0x2000000) != 0x0 && (capBits & 0x8000000) != 0x0) {
                client = 14;
            }
            else {
                // The protocol-version switch only proposes a code; any assignment in the tests
                // that follow replaces it.
                if ((capBits & 0x2) != 0x0) {
                    switch (protocolVersion) {
                        case 10: {
                            if ((capBits & 0x40000000) != 0x0 && (capBits & 0x4000) != 0x0) {
                                client = 29;
                            }
                            if ((capBits & 0x1) == 0x0 && (capBits & 0x20000000) == 0x0 && stamp1 == 0 && stamp2 == 0 && stamp3 == 0) {
                                client = 36;
                            }
                            break;
                        }
                        case 7: {
                            if ((capBits & 0x1) != 0x0 || (capBits & 0x20000000) != 0x0 || stamp1 != 0 || stamp2 != 0 || stamp3 != 0) {
                                break;
                            }
                            client = 36;
                            break;
                        }
                        default: {
                            if (stamp1 == 0 && stamp2 == 0 && stamp3 == 0) {
                                if ((capBits & 0x4000) != 0x0) {
                                    client = 30;
                                    if ((capBits & 0x10000000) != 0x0 && (capBits & 0x1000000) != 0x0) {
                                        if ((capBits & 0x2000000) != 0x0) {
                                            client = 23;
                                        }
                                        else {
                                            client = 22;
                                        }
                                    }
                                }
                                else if ((capBits & 0x100000) != 0x0) {
                                    client = 12;
                                }
                                else {
                                    client = 32;
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                if ((capBits & 0x2000) != 0x0) {
                    client = 10;
                }
                else if ((capBits & 0x80000) != 0x0) {
                    client = 11;
                }
                else if ((stamp1 & ~0x80ffff) == 2097152000) {
                    // Matches when stamp1 equals 0x7D000000 outside bit 23 and bits 0 to 15. The
                    // low 16 bits are a build number: 1234 gives "1.23.4", and 1230, ending in 0,
                    // gives "1.23".
                    int build = 0;
                    client = 3;
                    if ((build = (stamp1 & 0xFFFF)) % 10 != 0) {
                        version = build / 1000 + "." + build / 10 % 100 + "." + build % 10;
                    }
                    else {
                        version = build / 1000 + "." + build / 10 % 100;
                    }
                }
                else {
                    switch (stamp1) {
                        case -190: {
                            client = 7;
                            break;
                        }
                        case -129: {
                            client = 8;
                            // stamp2 is printed as four dotted bytes, highest first.
                            version = (stamp2 >>> 24) + "." + (stamp2 >> 16 & 0xFF) + "." + (stamp2 >> 8 & 0xFF) + "." + (stamp2 & 0xFF);
                            break;
                        }
                        case -113: {
                            client = 16;
                            break;
                        }
                        case -85: {
                            client = 17;
                            break;
                        }
                        case -66: {
                            client = 15;
                            break;
                        }
                        case -2: {
                            if (stamp3 == stamp1) {
                                client = 20;
                                break;
                            }
                            break;
                        }
                        case -1: {
                            if (stamp3 == -1 && stamp2 == -1) {
                                client = 14;
                                break;
                            }
                            if (stamp2 == 0 && stamp3 != -1) {
                                if (protocolVersion == 7) {
                                    client = 13;
                                    break;
                                }
                                if (stamp3 == 997345517 && (capBits & 0x2) == 0x0 && (capBits & 0x4000) == 0x0) {
                                    client = 33;
                                    break;
                                }
                            }
                            client = 2;
                            version = (stamp2 >> 24 & 0x7F) + "." + (stamp2 >> 16 & 0xFF) + "." + (stamp2 >> 8 & 0xFF) + "." + (stamp2 & 0xFF);
                            break;
                        }
                        case 67312000: {
                            client = 18;
                            break;
                        }
                        case 984052718: {
                            if (stamp2 != 983982976 || stamp3 != 981957186) {
                                break;
                            }
                            if (protocolVersion == 7 && (capBits & 0x1) != 0x0 && (capBits & 0x20000000) != 0x0 && (capBits & 0x4000) != 0x0) {
                                client = 34;
                                break;
                            }
                            client = 19;
                            break;
                        }
                        case 997567497: {
                            client = 4;
                            break;
                        }
                        case 1000922031: {
                            if (protocolVersion == 2) {
                                client = 38;
                                break;
                            }
                            break;
                        }
                        case 1107424276: {
                            if ((stamp2 & stamp3) == stamp1 && protocolVersion == 8) {
                                client = 33;
                                break;
                            }
                            break;
                        }
                        case Integer.MAX_VALUE: {
                            if ((capBits & 0x4) != 0x0) {
                                client = 2;
                                version = "" + version + "" + (stamp2 >> 24 & 0x7F) + "." + (stamp2 >> 16 & 0xFF) + "." + (stamp2 >> 8 & 0xFF) + "." + (stamp2 & 0xFF);
                                break;
                            }
                            break;
                        }
                    }
                    // These fallback tests run only when neither the version switch nor the stamp
                    // switch produced a code.
                    if (client == 0) {
                        // Three equal non-zero stamps with no capability blocks matched give code
                        // 18.
                        if (stamp1 != 0 && stamp1 == stamp3 && stamp3 == stamp2 && capBits == 0) {
                            client = 18;
                        }
                        else if ((capBits & 0x1) != 0x0 && (capBits & 0x20000000) != 0x0 && (capBits & 0x2) != 0x0 && (capBits & 0x4000) != 0x0) {
                            if (stamp1 != 0 && stamp2 != 0 && stamp3 != 0) {
                                client = 27;
                            }
                        }
                        else if ((capBits & 0x20001) != 0x0 && (capBits & 0x8000) != 0x0) {
                            if (stamp1 == 0 && stamp2 == 0 && stamp3 == 0 && protocolVersion == 0) {
                                client = 37;
                            }
                            else {
                                client = 26;
                            }
                        }
                        else {
                            if (protocolVersion == 7) {
                                if ((capBits & 0x1) != 0x0 && (capBits & 0x20000000) != 0x0) {
                                    if (stamp1 == 0 && stamp2 == 0 && stamp3 == 0) {
                                        client = 8;
                                    }
                                    else {
                                        client = 28;
                                    }
                                }
                                else if ((capBits & 0x4000) != 0x0) {
                                    client = 31;
                                }
                            }
                            // A stamp1 strictly between 0x35000000 and 0x40000000 maps protocol
                            // versions 6 to 10 to a code; other versions leave none.
                            if (client == 0 && stamp1 > 889192448 && stamp1 < 1073741824) {
                                switch (protocolVersion) {
                                    case 9: {
                                        client = 30;
                                        break;
                                    }
                                    case 8: {
                                        client = 26;
                                        break;
                                    }
                                    case 7: {
                                        client = 28;
                                        break;
                                    }
                                    case 6: {
                                        client = 25;
                                        break;
                                    }
                                    case 10: {
                                        client = 29;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no result, the item's existing client fields are left untouched.
        if (client != 0) {
            exportItem.setIntField(76, client);
            exportItem.setField(2, version);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged. The
        // declared RuntimeException return is never produced; it only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
