/*
 * Carries frames over a socket connection. open connects, and attach starts a reader thread. run
 * cuts the incoming byte stream into whole frames and appends them to the queue shared with the
 * WorkerThread side. send writes frames stamped with the next sequence number, and onIdle stops
 * the reader and closes the streams. attach must come before send, which otherwise throws, and
 * onIdle clears running before closing so that the reader's closing exception is not reported.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** FLAP frames over a socket to the server (strings 1 and 2). */
public class SocketTransport extends WorkerThread {
    protected StreamConnection connection;
    protected InputStream in;
    protected OutputStream out;

    public SocketTransport(MessengerClient client) {
        super(client);
        this.queue = new Vector();
    }

    public void open(String host, String port) throws IOException {
        StreamConnection c = (StreamConnection)Connector.open("socket://" + host + ":" + port);
        attach(c, c.openInputStream(), c.openOutputStream());
    }

    /**
     * Sets running before the thread starts, so the loop in run is entered at once.
     */
    protected final void attach(StreamConnection c, InputStream in, OutputStream out) {
        this.connection = c;
        this.in = in;
        this.out = out;
        this.running = true;
        (this.worker = new Thread(this)).start();
    }

    public void run() {
        try {
            DataInputStream data = new DataInputStream(this.in);
            while (this.running) {
                byte[] head = new byte[6];
                data.readFully(head);
                // The header's word at offset 4 is the payload length. A word of 10 gives a
                // 16-byte frame, whose bytes 6 to 15 are read next.
                byte[] frame = new byte[6 + ByteUtil.getWord(head, 4)];
                System.arraycopy(head, 0, frame, 0, 6);
                data.readFully(frame, 6, frame.length - 6);
                // send passes its byte count as the first argument and the reader passes its count
                // as the second.
                Cleanup.count(0, frame.length);
                synchronized (this.queue) {
                    this.queue.addElement(frame);
                }
            }
        } catch (IOException e) {
            // Also reached when onIdle closes the streams; running is then already false and
            // nothing is reported.
            if (this.running) {
                onMessage(e.toString());
            }
        }
    }

    /**
     * Synchronized so that for concurrent senders the order of the sequence numbers taken matches
     * the order of the writes.
     */
    public synchronized void send(Frame frame) {
        if (this.out == null) {
            throw new ProtocolException(120, 1);
        }
        byte[] bytes = frame.toBytes(MessengerClient.nextSequence());
        try {
            this.out.write(bytes);
            this.out.flush();
            Cleanup.count(bytes.length, 0);
        } catch (IOException e) {
            throw new ProtocolException(120, 2);
        }
    }


    /** Ends the connection. */
    public synchronized void onIdle() {
        this.running = false;
        try {
            if (this.connection != null) {
                this.connection.close();
                this.in.close();
                this.out.close();
            }
        } catch (IOException e) {
        }
        this.connection = null;
        this.out = null;
    }
}
