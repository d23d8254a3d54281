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
    static MessengerClient instance;
    public static final byte[] headerSignature;
    private static byte[] clientSignature;
    private static byte[] sessionKey;
    private static byte[] deviceId;
    private static byte[] extraHeader;
    public static final byte[] publicSignature;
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
    private static final byte[] sigPrefix;
    private static final byte[] sigPadding;
    private static byte[] sigHeader;
    private static boolean paused;
    private static int connectAttempts;
    private static Vector pendingTasks;
    private static volatile Thread workerThread;
    private static int sequence;
    public static String lastError;
    private static CheckInstallThread poller;
    public static WorkerThread transport;
    private static Vector activeTasks;
    private static Router router;
    private static HeartbeatTask pingTimer;
    public static int retryBudget;
    private static volatile boolean running;
    private static int[] alertCodes;
    private static int[] alertValues;
    private static String[] alertNames;
    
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
        MessengerClient.paused = false;
        MessengerClient.pendingTasks = new Vector();
        initTables();
        new Object();
        MessengerClient.running = false;
    }
    
    private static void initTables() {
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        final Vector vector3 = new Vector();
        addClient("Not detected", 0, -1, vector, vector2, vector3);
        addClient("", 1, 4, vector, vector2, vector3);
        addClient("Miranda", 2, 1, vector, vector2, vector3);
        addClient("", 3, 3, vector, vector2, vector3);
        addClient("Trillian", 4, 14, vector, vector2, vector3);
        addClient("SIM", 5, 6, vector, vector2, vector3);
        addClient("Kopete", 6, 2, vector, vector2, vector3);
        addClient("MICQ", 7, -1, vector, vector2, vector3);
        addClient("", 8, 9, vector, vector2, vector3);
        addClient("ICQ for MAC", 10, 8, vector, vector2, vector3);
        addClient("", 11, -1, vector, vector2, vector3);
        addClient("", 12, -1, vector, vector2, vector3);
        addClient("", 13, -1, vector, vector2, vector3);
        addClient("Gaim", 14, -1, vector, vector2, vector3);
        addClient("Alicq", 15, -1, vector, vector2, vector3);
        addClient("", 16, -1, vector, vector2, vector3);
        addClient("", 17, -1, vector, vector2, vector3);
        addClient("", 18, -1, vector, vector2, vector3);
        addClient("Libicq2000", 19, 11, vector, vector2, vector3);
        addClient("Jimm", 20, 7, vector, vector2, vector3);
        addClient("SmartICQ", 21, -1, vector, vector2, vector3);
        addClient("", 22, 19, vector, vector2, vector3);
        addClient("", 23, 19, vector, vector2, vector3);
        addClient("", 27, 18, vector, vector2, vector3);
        addClient("", 28, 16, vector, vector2, vector3);
        addClient("", 29, 18, vector, vector2, vector3);
        addClient("", 30, 19, vector, vector2, vector3);
        addClient("Gnome ICQ", 31, -1, vector, vector2, vector3);
        addClient("Agile Messenger", 32, 12, vector, vector2, vector3);
        addClient("SPAM:)", 33, -1, vector, vector2, vector3);
        addClient("CenterICQ", 34, -1, vector, vector2, vector3);
        addClient("Libicq2000 from Jabber", 35, 15, vector, vector2, vector3);
        addClient("", 36, -1, vector, vector2, vector3);
        addClient("ICQ for Pocket PC", 37, -1, vector, vector2, vector3);
        addClient("", 38, 13, vector, vector2, vector3);
        addClient("", 39, -1, vector, vector2, vector3);
        addClient("QIP Infium", 40, 5, vector, vector2, vector3);
        addClient("", 41, 10, vector, vector2, vector3);
        addClient("", 9, 11, vector, vector2, vector3);
        addClient("Pagerline", 42, 0, vector, vector2, vector3);
        vector3.copyInto(MessengerClient.alertNames = new String[vector3.size()]);
        MessengerClient.alertCodes = new int[vector.size()];
        for (int i = vector.size() - 1; i >= 0; --i) {
            MessengerClient.alertCodes[i] = (Integer)vector.elementAt(i);
        }
        MessengerClient.alertValues = new int[vector2.size()];
        for (int i = vector2.size() - 1; i >= 0; --i) {
            MessengerClient.alertValues[i] = (Integer)vector2.elementAt(i);
        }
    }
    
    private static void addClient(final String name, final int code, final int value, final Vector codes, final Vector values, final Vector names) {
        names.addElement(name);
        codes.addElement(new Integer(code));
        values.addElement(new Integer(value - 1));
    }
    
    public MessengerClient() {
        MessengerClient.instance = this;
        MessengerClient.poller = new CheckInstallThread(this);
        MessengerClient.sequence = new Random(System.currentTimeMillis()).nextInt() % 32768;
    }
    
    // Each table entry is an id byte followed by a 16-byte signature.
    public static int matchSignature(final byte[] array) {
        for (int i = 0; i < array.length; i += 16) {
            for (int j = 0; j < ExportItems.guidTable.length; j += 17) {
                int n = 0; int k = 0;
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
        if (!task.isReady()) {
            throw new ProtocolException(140, 0);
        }
        synchronized (MessengerClient.pendingTasks) {
            MessengerClient.pendingTasks.addElement(task);
        }
        if ((task instanceof LoginTask || task instanceof SessionTask) && !isPaused()) {
            (MessengerClient.workerThread = new Thread((Runnable)MessengerClient.instance)).start();
        }
    }
    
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
    
    private static String parseReply(final int n, final String s) {
        switch (n) {
            case 0: {
                if (s.startsWith("")) {
                    return s.substring(3);
                }
                if (s.startsWith("ERROR")) {
                    if (s.substring(6).equals("1001")) {
                        showError("wrong login or password");
                        return null;
                    }
                    showError("unknown error");
                    return null;
                }
                break;
            }
            case 1: {
                if (s.startsWith("")) {
                    return null;
                }
                if (s.startsWith("ERROR")) {
                    if (s.substring(6).equals("1004")) {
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
    
    private static void showError(final String s) {
        final Alert alert = new Alert(Lang.get(""), s, null, null);
        alert.setTimeout(-2);
        MIP.display.setCurrent(alert, MIP.display.getCurrent());
    }
    
    public static void registerUrl(final String url) throws UnsupportedEncodingException {
        final String string = "https://www.service.example/connector.php?opcode=101" + "&uname=" + ByteUtil.urlEncode(Flags.getString(231)) + "&password=" + ByteUtil.urlEncode(Flags.getString(232)) + "&smaper_id=" + Flags.getString(26);
        final String string2;
        if ((string2 = parseReply(0, fetchUrl(string))) != null) {
            parseReply(1, fetchUrl("https://www.service.example/connector.php?opcode=103&session_id=" + string2 + "&url=" + ByteUtil.urlEncode(url)));
            fetchUrl("https://www.service.example/connector.php?opcode=102&session_id=" + string2);
        }
    }
    
    private static String fetchUrl(final String s) {
        HttpsConnection httpConnection = null;
        InputStream openInputStream = null;
        final StringBuffer sb = new StringBuffer();
        try {
            httpConnection = (HttpsConnection)Connector.open(s);
            httpConnection.setRequestMethod("GET");
            openInputStream = httpConnection.openInputStream();
            final int length;
            if ((length = (int)((ContentConnection)httpConnection).getLength()) != -1) {
                for (int index = 0; index < length; ++index) {
                    final int read = openInputStream.read();
                    if (read != -1) {
                        sb.append((char)read);
                    }
                }
            }
            else {
                int i;
                while ((i = openInputStream.read()) != -1) {
                    openInputStream.available();
                    sb.append((char)i);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex3) {}
            }
        }
        return sb.toString();
    }
    
    static void loadResource(final String s) {
        try {
            ContentConnection contentConnection = null;
            DataInputStream dataInputStream = null;
            new ByteArrayOutputStream();
            try {
                contentConnection = (ContentConnection)Connector.open(s);
                final int n = (int)((ContentConnection)contentConnection).getLength();
                dataInputStream = contentConnection.openDataInputStream();
                if (n > 0) {
                    final ByteArrayOutputStream received = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[1024];
                    int remaining = n;
                    while (remaining > 0) {
                        final int read = dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (read == -1) {
                            throw new EOFException();
                        }
                        received.write(chunk, 0, read);
                        remaining -= read;
                    }
                    final byte[] b = received.toByteArray();
                    Flags.load(b);
                    System.out.println("len " + n);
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
    
    public static synchronized void startSession(final String s) {
        final SessionTask session = new SessionTask(s, Flags.getString(1), Flags.getString(2));
        try {
            enqueue(session);
        }
        catch (ProtocolException ex) {
            ProtocolException.report(ex);
        }
        MIP.getTimer().schedule(new HeartbeatTask(session), 1000L, 1000L);
        ByteUtil.refreshScreen(true, true);
    }
    
    public static synchronized void connect() {
        MessengerClient.running = true;
        ContentConnection contentConnection = null;
        DataInputStream dataInputStream = null;
        try {
            // the install check runs once, at the first connect
            if (MessengerClient.poller != null) {
                MessengerClient.poller.start();
                MessengerClient.poller = null;
            }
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
        if (MessengerClient.connectAttempts == 3) {
            MessengerClient.connectAttempts = 0;
        }
        final LoginTask task = new LoginTask(Flags.getString(254), Flags.getString(255), Flags.getString(1), Flags.getString(2), MessengerClient.connectAttempts);
        try {
            enqueue(task);
            ++MessengerClient.connectAttempts;
        }
        catch (ProtocolException ex2) {
            if (!handleError(ex2)) {
                ProtocolException.report(ex2);
            }
        }
        Dispatcher.setStatus(Codec.forStatus(Flags.getLong(192)));
        Dispatcher.showProgress("Initialization..", task, true);
        ByteUtil.refreshScreen(true, true);
    }
    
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
    
    public static synchronized boolean handlePacket(final ExportItem exportItem) {
        if (exportItem.hasFlag(8)) {
            final byte[] text;
            final byte[] array = new byte[1 + (text = exportItem.getField(0).getBytes()).length];
            ByteUtil.putByte(array, 0, text.length);
            System.arraycopy(text, 0, array, 1, text.length);
            try {
                MessengerClient.transport.send(new Frame(3, 5, 0L, new byte[0], array));
            }
            catch (ProtocolException ex) {
                ProtocolException.report(ex);
            }
            ExportItems.remove(exportItem);
            ExportItems.refresh();
        }
        else {
            final PacketTask task = new PacketTask(exportItem, 2);
            try {
                enqueue(task);
            }
            catch (ProtocolException ex2) {
                ProtocolException.report(ex2);
                if (ex2.isFatal()) {
                    return false;
                }
            }
            Dispatcher.showProgress("", task, false);
        }
        return true;
    }
    
    public final void sendMessage(final String s, final boolean b) {
        final byte[] text = ByteUtil.toBytes(s);
        int n = 0;
        final byte[] array = new byte[sigHeader.length + 1 + text.length + 2];
        System.arraycopy(MessengerClient.sigHeader, 0, array, n, MessengerClient.sigHeader.length);
        n += MessengerClient.sigHeader.length;
        ByteUtil.putByte(array, n, text.length);
        ++n;
        System.arraycopy(text, 0, array, n, text.length);
        ByteUtil.putWord(array, n + text.length, 0);
        final Frame frame = new Frame(4, 20, 0L, new byte[0], array);
        MessengerClient.transport.send(frame);
    }
    
    public static synchronized boolean isActive() {
        return !MessengerClient.paused;
    }
    
    public static synchronized boolean isPaused() {
        return MessengerClient.paused;
    }
    
    protected static synchronized void reset() {
        MessengerClient.retryBudget = Flags.getInt(91);
        MessengerClient.paused = true;
    }
    
    public static int nextSequence() {
        return MessengerClient.sequence = ++MessengerClient.sequence % 32768;
    }
    
    public static synchronized void clearState() {
        MessengerClient.workerThread = null;
        MessengerClient.paused = false;
        MIP.onDisconnect();
        if (MessengerClient.activeTasks != null) {
            MessengerClient.activeTasks.removeAllElements();
        }
        if (MessengerClient.pendingTasks != null) {
            MessengerClient.pendingTasks.removeAllElements();
        }
    }
    
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        Task task = null;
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
        final long interval = Integer.parseInt(Flags.getString(13)) * 1000;
        MIP.getTimer().schedule(MessengerClient.pingTimer, interval, interval);
        try {
            while (MessengerClient.workerThread == currentThread) {
                synchronized (MessengerClient.pendingTasks) {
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
                if (task == null && MessengerClient.transport.getPendingCount() == 0) {
                    try {
                        Thread.sleep(300L);
                    }
                    catch (InterruptedException ex2) {}
                }
                else if (task != null) {
                    try {
                        task.execute();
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
                while (MessengerClient.transport.getPendingCount() > 0) {
                    boolean b = false;
                    Message message = null;
                    try {
                        if (MessengerClient.transport.getPendingCount() > 0) {
                            message = MessengerClient.transport.dequeue();
                        }
                    }
                    catch (ProtocolException ex3) {
                        if (!handleError(ex3)) {
                            ProtocolException.report(ex3);
                        }
                        if (ex3.isFatal()) {
                            throw ex3;
                        }
                    }
                    for (int i = 0; i < MessengerClient.activeTasks.size(); ++i) {
                        try {
                            if (((Task)MessengerClient.activeTasks.elementAt(i)).handle(message)) {
                                b = true;
                                break;
                            }
                        }
                        catch (ProtocolException ex5) {
                            if (!handleError(ex5)) {
                                ProtocolException.report(ex5);
                            }
                            if (ex5.isFatal()) {
                                throw ex5;
                            }
                        }
                    }
                    if (!b) {
                        try {
                            Router.dispatch(message);
                        }
                        catch (ProtocolException ex6) {
                            if (!handleError(ex6)) {
                                ProtocolException.report(ex6);
                            }
                            if (ex6.isFatal()) {
                                throw ex6;
                            }
                        }
                    }
                }
                for (int j = 0; j < MessengerClient.activeTasks.size(); ++j) {
                    if (((Task)MessengerClient.activeTasks.elementAt(j)).isDone() || ((Task)MessengerClient.activeTasks.elementAt(j)).isExpired()) {
                        MessengerClient.activeTasks.removeElementAt(j--);
                    }
                }
            }
        }
        catch (ProtocolException ex7) {}
        catch (Exception ex8) {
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
        final int code = ProtocolException.errorCode;
        final int budget = MessengerClient.retryBudget;
        MessengerClient.retryBudget = budget - 1;
        if (budget <= 0 || !Flags.getBool(149) || !ex.isFatal() || !MessengerClient.running || (code >= 115 && code <= 117) || code == 127 || code == 110 || code == 111 || code == 112) {
            return false;
        }
        shutdown();
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex2) {}
        ExportItems.clear();
        connect();
        return true;
    }
    
    public static int getStatusCode() {
        return isPaused() ? ((int)Flags.getLong(192)) : -1;
    }
    
    public static byte[] mergeBlocks(final byte[] array, final byte[] array2) {
        if (array2 == null) {
            return array;
        }
        if (array == null) {
            return array2;
        }
        byte[] array3 = new byte[array2.length << 3];
        for (int i = 0; i < array2.length; i += 2) {
            System.arraycopy(MessengerClient.sigPrefix, 0, array3, i << 3, MessengerClient.sigPrefix.length);
            System.arraycopy(array2, i, array3, (i << 3) + MessengerClient.sigPrefix.length, 2);
            System.arraycopy(MessengerClient.sigPadding, 0, array3, (i << 3) + MessengerClient.sigPrefix.length + 2, MessengerClient.sigPadding.length);
        }
        boolean b = false;
        int n = 0;
        while (n < array.length) {
            final byte[] array4 = new byte[16];
            System.arraycopy(array, n, array4, 0, 16);
            for (int j = 0; j < array3.length; j += 16) {
                final byte[] array5 = new byte[16];
                System.arraycopy(array3, j, array5, 0, 16);
                if (ByteUtil.arrayEquals(array4, 0, array5, 0, 16)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                final byte[] array6 = new byte[array3.length + 16];
                System.arraycopy(array3, 0, array6, 0, array3.length);
                System.arraycopy(array4, 0, array6, array3.length, array4.length);
                array3 = array6;
            }
            b = false;
            n += 16;
        }
        return array3;
    }
    
    public static String lookupAlertName(final int n) {
        for (int i = MessengerClient.alertCodes.length - 1; i >= 0; --i) {
            if (MessengerClient.alertCodes[i] == n) {
                return MessengerClient.alertNames[i];
            }
        }
        return null;
    }
    
    public static int lookupAlertValue(final int n) {
        for (int i = MessengerClient.alertCodes.length - 1; i >= 0; --i) {
            if (MessengerClient.alertCodes[i] == n) {
                return MessengerClient.alertValues[i];
            }
        }
        return -1;
    }
    
    public static void sendCommand(final int n) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteArray = null;
        boolean b = false;
        byte[] array = new byte[16];
        try {
            int index = 0;
            switch (n) {
                case 0: {
                    System.arraycopy(MessengerClient.sigFlagVersion, 0, array, 0, 16);
                    break;
                }
                case 1: {
                    System.arraycopy(MessengerClient.sigFlagShort, 0, array, 0, 16);
                    break;
                }
                case 2: {
                    System.arraycopy(MessengerClient.sigFlag100, 0, array, 0, 16);
                    break;
                }
                case 3: {
                    System.arraycopy(MessengerClient.sigFlag80, 0, array, 0, 16);
                    break;
                }
                case 4: {
                    System.arraycopy(MessengerClient.sigFlag800, 0, array, 0, 16);
                    refresh(false, true);
                    break;
                }
                case 5: {
                    System.arraycopy(MessengerClient.sigFlagCode, 0, array, 0, 16);
                    refresh(false, true);
                    break;
                }
                case 6: {
                    System.arraycopy(MessengerClient.sigFlag20, 0, array, 0, 16);
                    break;
                }
                case 7: {
                    System.arraycopy(MessengerClient.sigFlag4000000, 0, array, 0, 10);
                    break;
                }
                case 8: {
                    System.arraycopy(MessengerClient.sigFlag2000, 0, array, 0, 16);
                    break;
                }
                case 9: {
                    System.arraycopy(MessengerClient.sigFlag400, 0, array, 0, 16);
                    break;
                }
                case 10: {
                    System.arraycopy(MessengerClient.sigFlagIp, 0, array, 0, 16);
                    b = true;
                    refresh(false, true);
                    break;
                }
            }
            byteArrayOutputStream.write(new byte[] {});
            byteArrayOutputStream.write(MessengerClient.headerSignature);
            byteArrayOutputStream.write(MessengerClient.sessionKey);
            byteArrayOutputStream.write(MessengerClient.deviceId);
            if (Flags.getBool(131)) {
                byteArrayOutputStream.write(MessengerClient.clientSignature);
            }
            if (!b) {
                byteArrayOutputStream.write(array);
            }
            final int clientId = Flags.getInt(95);
            if (Flags.getInt(88) > 0) {
                byteArrayOutputStream.write(MessengerClient.extraHeader);
            }
            while (index < ExportItems.guidTable.length) {
                if (ExportItems.guidTable[index] == clientId - 1) {
                    byteArrayOutputStream.write(ExportItems.guidTable, index + 1, 16);
                }
                index += 17;
            }
            byteArray = byteArrayOutputStream.toByteArray();
            ByteUtil.putWord(byteArray, 2, byteArray.length - 4);
        }
        catch (Exception ex) {
            // a payload that could not be built is not sent
            return;
        }
        MessengerClient.transport.send(new Frame(2, 4, 0L, new byte[0], byteArray));
    }
    
    public static synchronized void refresh(final boolean b, final boolean b2) {
        sendStatus((int)Flags.getLong(192), b, b2);
    }
    
    private static synchronized void sendStatus(final int n, final boolean b, final boolean b2) {
        byte[] packet = null;
        packet = LoginTask.statusTemplate;
        final int statusBits = ByteUtil.statusBits(n);
        int mode = 0;
        mode = Flags.getInt(85);
        byte[] array = null;
        array = new byte[15];
        if (mode != 0 && b) {
            final boolean b3 = false;
            final Integer n2 = new Integer(Flags.getInt(115));
            ByteUtil.putWord(array, 0, b3 ? 1 : 0);
            ByteUtil.putWord(array, 2, b3 ? 1 : 0);
            ByteUtil.putWord(array, 4, mode);
            ByteUtil.putWord(array, 6, 4);
            ByteUtil.putWord(array, 8, 5);
            ByteUtil.putWord(array, 10, 202);
            ByteUtil.putWord(array, 12, 1);
            ByteUtil.putByte(array, 14, n2.byteValue());
            final Frame frame = new Frame(19, 9, 9L, new byte[0], array);
            MessengerClient.transport.send(frame);
        }
        int n3 = 285212672;
        if (Flags.getBool(174)) {
            n3 |= 65536;
        }
        if (Flags.getInt(96) != 0) {
            n3 |= 524288;
        }
        if (b2) {
            ByteUtil.putDWord(packet, 4, (long)(n3 | statusBits));
            ByteUtil.putWord(packet, 21, Flags.getInt(98));
            switch (Flags.getInt(94)) {
                case 1: {
                    ByteUtil.putDWord(packet, 35, 2147483647L);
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
            packet = new byte[] { 0, 6, 0, 4, 0, 0, 0, 0 };
            ByteUtil.putDWord(packet, 4, (long)(n3 | statusBits));
            MessengerClient.transport.send(new Frame(1, 30, 30L, new byte[0], packet));
        }
        Flags.setLong(192, (long)n);
        Flags.save();
        ByteUtil.refreshScreen(true, true);
    }
    
    private static String decodeVersion(final byte[] array, final int n, final int n2) {
        final byte[] array2 = new byte[16];
        System.arraycopy(array, n2 << 4, array2, 0, 16);
        String s = "";
        if (n == 4) {
            if (array2[12] == 0 && array2[13] == 0 && array2[14] == 0 && array2[15] == 1) {
                s = "0.1.2.0";
            }
            else {
                s = "Core " + array2[4] + "." + array2[5] + "." + array2[6] + "." + array2[7] + "" + array2[9] + "." + array2[10] + "." + array2[11];
            }
        }
        else if (n == 128) {
            s = "" + array2[12] + "." + array2[13] % 100 + "." + array2[14];
        }
        else if (n == 42) {
            s = ByteUtil.bytesToString(array2, 7, 8, true);
        }
        else if (n == 256) {
            s = "" + array2[12] + "." + array2[13] + "." + array2[14] + "." + array2[15];
        }
        else if (n == 1024) {
            s = "" + array2[12] + "." + array2[11] + "." + array2[10] + "." + array2[9];
        }
        else if (n == 67108864) {
            s = ByteUtil.bytesToString(array2, 5, 11, true);
        }
        else if (n == 2048) {
            s = ByteUtil.bytesToString(array2, 11, 4, true);
        }
        else if (n == 4096) {
            s = ByteUtil.bytesToString(array2, 4, 12, true);
        }
        else if (n == Integer.MIN_VALUE) {
            s = ByteUtil.bytesToString(array2, 0, 16, true);
        }
        return s;
    }
    
    public static void classifyResult(final ExportItem exportItem, final int n, final int n2, final int n3, final byte[] array, final int n4, final boolean b) {
        int n5 = 0;
        String s = "";
        int n6 = 0;
        if (array != null) {
            for (int i = 0; i < array.length / 16; ++i) {
                if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.headerSignature, 0, 16)) {
                    n6 |= 0x1;
                }
                else if (n == -2458) {
                    n5 = 41;
                    s = "(" + n2 + ")";
                    break;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlagCode, 0, 16)) {
                    n5 = 40;
                    s = "(" + n + ")";
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlagVersion, 0, 7)) {
                    n5 = 42;
                    s = decodeVersion(array, 42, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlagIp, 0, 8)) {
                    n5 = 41;
                    s = decodeVersion(array, 1024, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.clientSignature, 0, 16)) {
                    n6 |= 0x2;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigShort1, 0, 7) || ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlagShort, 0, 3)) {
                    n5 = 2;
                    n6 |= 0x4;
                    s = decodeVersion(array, 4, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag8, 0, 16)) {
                    n6 |= 0x8;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag10, 0, 16)) {
                    n6 |= 0x10;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag20, 0, 12)) {
                    n6 |= 0x20;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag40, 0, 16)) {
                    n6 |= 0x40;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag80, 0, 12)) {
                    n6 |= 0x80;
                    s = decodeVersion(array, 128, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag100, 0, 12)) {
                    n6 |= 0x100;
                    s = decodeVersion(array, 256, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag200, 0, 16)) {
                    n6 |= 0x200;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag400, 0, 9)) {
                    n6 |= 0x400;
                    s = decodeVersion(array, 1024, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag800, 0, 11)) {
                    n6 |= 0x800;
                    s = decodeVersion(array, 2048, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag1000, 0, 4)) {
                    n6 |= 0x1000;
                    s = decodeVersion(array, 4096, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag2000, 0, 16)) {
                    n6 |= 0x2000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag4000, 0, 16)) {
                    n6 |= 0x4000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag8000, 0, 16)) {
                    n6 |= 0x8000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag10000, 0, 16)) {
                    n6 |= 0x10000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag20000, 0, 16)) {
                    n6 |= 0x20000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag40000, 0, 16)) {
                    n6 |= 0x40000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag80000, 0, 16)) {
                    n6 |= 0x80000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag100000, 0, 16)) {
                    n6 |= 0x100000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag200000, 0, 16)) {
                    n6 |= 0x200000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag400000, 0, 16)) {
                    n6 |= 0x400000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag800000, 0, 16)) {
                    n6 |= 0x800000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag1000000, 0, 16)) {
                    n6 |= 0x1000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag2000000, 0, 16)) {
                    n6 |= 0x2000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag4000000, 0, 5)) {
                    n6 |= 0x4000000;
                    s = decodeVersion(array, 67108864, i);
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag8000000, 0, 16)) {
                    n6 |= 0x8000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag10000000, 0, 16)) {
                    n6 |= 0x10000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag20000000, 0, 16)) {
                    n6 |= 0x20000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag40000000, 0, 16)) {
                    n6 |= 0x40000000;
                }
                else if (ByteUtil.arrayEquals(array, i << 4, MessengerClient.sigFlag80000000, 0, 9)) {
                    n6 |= Integer.MIN_VALUE;
                    s = decodeVersion(array, Integer.MIN_VALUE, i);
                }
            }
            exportItem.setIntField(75, n6);
        }
        if (n5 != 0) {
            exportItem.setIntField(76, n5);
            exportItem.setField(2, s);
            return;
        }
        if (!b) {
            if ((n6 & Integer.MIN_VALUE) != 0x0) {
                n5 = 39;
            }
            else if ((n6 & 0x4000000) != 0x0) {
                n5 = 20;
            }
            else if ((n6 & 0x400) != 0x0) {
                n5 = 8;
            }
            else if ((n6 & 0x800) != 0x0) {
                n5 = 1;
                if (n >>> 24 != 0) {
                    s = s + " (" + (n >>> 24) + "." + (n >> 16 & 0xFF) + "." + (n >> 8 & 0xFF) + "." + (n & 0xFF) + ")";
                }
            }
            else if ((n6 & 0x18) != 0x0 && n == 997567497) {
                n5 = 4;
            }
            else if ((n6 & 0x1000) != 0x0) {
                n5 = 9;
            }
            else if ((n6 & 0x60) != 0x0) {
                n5 = 5;
            }
            else if ((n6 & 0x100) != 0x0) {
                n5 = 6;
            }
            else if ((n6 & 0x80) != 0x0) {
                n5 = 3;
            }
            else if ((n6 & 0x40000) != 0x0 && (n6 & 0x2000000) != 0x0 && (n6 & 0x8000000) != 0x0) {
                n5 = 14;
            }
            else {
                if ((n6 & 0x2) != 0x0) {
                    switch (n4) {
                        case 10: {
                            if ((n6 & 0x40000000) != 0x0 && (n6 & 0x4000) != 0x0) {
                                n5 = 29;
                            }
                            if ((n6 & 0x1) == 0x0 && (n6 & 0x20000000) == 0x0 && n == 0 && n2 == 0 && n3 == 0) {
                                n5 = 36;
                            }
                            break;
                        }
                        case 7: {
                            if ((n6 & 0x1) != 0x0 || (n6 & 0x20000000) != 0x0 || n != 0 || n2 != 0 || n3 != 0) {
                                break;
                            }
                            n5 = 36;
                            break;
                        }
                        default: {
                            if (n == 0 && n2 == 0 && n3 == 0) {
                                if ((n6 & 0x4000) != 0x0) {
                                    n5 = 30;
                                    if ((n6 & 0x10000000) != 0x0 && (n6 & 0x1000000) != 0x0) {
                                        if ((n6 & 0x2000000) != 0x0) {
                                            n5 = 23;
                                        }
                                        else {
                                            n5 = 22;
                                        }
                                    }
                                }
                                else if ((n6 & 0x100000) != 0x0) {
                                    n5 = 12;
                                }
                                else {
                                    n5 = 32;
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                if ((n6 & 0x2000) != 0x0) {
                    n5 = 10;
                }
                else if ((n6 & 0x80000) != 0x0) {
                    n5 = 11;
                }
                else if ((n & ~0x80ffff) == 2097152000) {
                    int n7 = 0;
                    n5 = 3;
                    if ((n7 = (n & 0xFFFF)) % 10 != 0) {
                        s = n7 / 1000 + "." + n7 / 10 % 100 + "." + n7 % 10;
                    }
                    else {
                        s = n7 / 1000 + "." + n7 / 10 % 100;
                    }
                }
                else {
                    switch (n) {
                        case -190: {
                            n5 = 7;
                            break;
                        }
                        case -129: {
                            n5 = 8;
                            s = (n2 >>> 24) + "." + (n2 >> 16 & 0xFF) + "." + (n2 >> 8 & 0xFF) + "." + (n2 & 0xFF);
                            break;
                        }
                        case -113: {
                            n5 = 16;
                            break;
                        }
                        case -85: {
                            n5 = 17;
                            break;
                        }
                        case -66: {
                            n5 = 15;
                            break;
                        }
                        case -2: {
                            if (n3 == n) {
                                n5 = 20;
                                break;
                            }
                            break;
                        }
                        case -1: {
                            if (n3 == -1 && n2 == -1) {
                                n5 = 14;
                                break;
                            }
                            if (n2 == 0 && n3 != -1) {
                                if (n4 == 7) {
                                    n5 = 13;
                                    break;
                                }
                                if (n3 == 997345517 && (n6 & 0x2) == 0x0 && (n6 & 0x4000) == 0x0) {
                                    n5 = 33;
                                    break;
                                }
                            }
                            n5 = 2;
                            s = (n2 >> 24 & 0x7F) + "." + (n2 >> 16 & 0xFF) + "." + (n2 >> 8 & 0xFF) + "." + (n2 & 0xFF);
                            break;
                        }
                        case 67312000: {
                            n5 = 18;
                            break;
                        }
                        case 984052718: {
                            if (n2 != 983982976 || n3 != 981957186) {
                                break;
                            }
                            if (n4 == 7 && (n6 & 0x1) != 0x0 && (n6 & 0x20000000) != 0x0 && (n6 & 0x4000) != 0x0) {
                                n5 = 34;
                                break;
                            }
                            n5 = 19;
                            break;
                        }
                        case 997567497: {
                            n5 = 4;
                            break;
                        }
                        case 1000922031: {
                            if (n4 == 2) {
                                n5 = 38;
                                break;
                            }
                            break;
                        }
                        case 1107424276: {
                            if ((n2 & n3) == n && n4 == 8) {
                                n5 = 33;
                                break;
                            }
                            break;
                        }
                        case Integer.MAX_VALUE: {
                            if ((n6 & 0x4) != 0x0) {
                                n5 = 2;
                                s = "" + s + "" + (n2 >> 24 & 0x7F) + "." + (n2 >> 16 & 0xFF) + "." + (n2 >> 8 & 0xFF) + "." + (n2 & 0xFF);
                                break;
                            }
                            break;
                        }
                    }
                    if (n5 == 0) {
                        if (n != 0 && n == n3 && n3 == n2 && n6 == 0) {
                            n5 = 18;
                        }
                        else if ((n6 & 0x1) != 0x0 && (n6 & 0x20000000) != 0x0 && (n6 & 0x2) != 0x0 && (n6 & 0x4000) != 0x0) {
                            if (n != 0 && n2 != 0 && n3 != 0) {
                                n5 = 27;
                            }
                        }
                        else if ((n6 & 0x20001) != 0x0 && (n6 & 0x8000) != 0x0) {
                            if (n == 0 && n2 == 0 && n3 == 0 && n4 == 0) {
                                n5 = 37;
                            }
                            else {
                                n5 = 26;
                            }
                        }
                        else {
                            if (n4 == 7) {
                                if ((n6 & 0x1) != 0x0 && (n6 & 0x20000000) != 0x0) {
                                    if (n == 0 && n2 == 0 && n3 == 0) {
                                        n5 = 8;
                                    }
                                    else {
                                        n5 = 28;
                                    }
                                }
                                else if ((n6 & 0x4000) != 0x0) {
                                    n5 = 31;
                                }
                            }
                            if (n5 == 0 && n > 889192448 && n < 1073741824) {
                                switch (n4) {
                                    case 9: {
                                        n5 = 30;
                                        break;
                                    }
                                    case 8: {
                                        n5 = 26;
                                        break;
                                    }
                                    case 7: {
                                        n5 = 28;
                                        break;
                                    }
                                    case 6: {
                                        n5 = 25;
                                        break;
                                    }
                                    case 10: {
                                        n5 = 29;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (n5 != 0) {
            exportItem.setIntField(76, n5);
            exportItem.setField(2, s);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
