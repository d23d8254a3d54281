/*
 * Carries frames over HTTP. open makes a first exchange, which may receive the session id, then
 * starts a thread that polls with an empty POST every 300 ms while running. send posts one frame
 * per exchange, and each exchange appends the frames in its answer to the inherited queue. onIdle
 * stops polling and posts a close frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * FLAP frames in HTTP bodies: each POST to http://host:port/flap carries the frames to send and
 * its answer the frames waiting for this session; an empty POST polls.
 */
public final class HttpTransport extends WorkerThread {
    private static final long POLL_MS = 300L;
    private String url;
    private String sid = "";

    public HttpTransport(MessengerClient client) {
        super(client);
        this.queue = new Vector();
    }

    public void open(String host, String port) throws IOException {
        this.url = "http://" + host + ":" + port + "/flap?sid=";
        // The first exchange runs before running is set, so if it throws IOException, open ends
        // without starting the thread.
        post(new byte[0]);
        this.running = true;
        (this.worker = new Thread(this)).start();
    }

    public void run() {
        while (this.running) {
            try {
                Thread.sleep(POLL_MS);
                post(new byte[0]);
            } catch (InterruptedException e) {
            } catch (IOException e) {
                // Errors that arrive after onIdle has cleared running are not reported.
                if (this.running) {
                    onMessage(e.toString());
                }
            }
        }
    }

    public void send(Frame frame) {
        if (!this.running) {
            // Sending before open or after onIdle throws instead of posting.
            throw new ProtocolException(120, 1);
        }
        try {
            post(frame.toBytes(MessengerClient.nextSequence()));
        } catch (IOException e) {
            throw new ProtocolException(120, 2);
        }
    }

    /** One exchange; the frames of the answer go to the queue. */
    private synchronized void post(byte[] body) throws IOException {
        // synchronized so the poll thread and senders make one exchange at a time and read and set
        // sid in turn; the current sid is appended to the url on each call.
        HttpConnection c = (HttpConnection)Connector.open(this.url + this.sid);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("http " + c.getResponseCode());
            }
            String given = c.getHeaderField("X-Sid");
            // A response without the header keeps the previous sid.
            if (given != null) {
                this.sid = given;
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                received.write(chunk, 0, n);
            }
            in.close();
            byte[] frames = received.toByteArray();
            Cleanup.count(body.length, frames.length);
            // Splits the answer by the length word at offset 4 of each 6-byte header: a word of 14
            // gives a 20-byte frame; fewer than 6 remaining bytes end the loop.
            for (int at = 0; at + 6 <= frames.length;) {
                byte[] frame = new byte[6 + ByteUtil.getWord(frames, at + 4)];
                System.arraycopy(frames, at, frame, 0, frame.length);
                synchronized (this.queue) {
                    this.queue.addElement(frame);
                }
                at += frame.length;
            }
        } finally {
            c.close();
        }
    }


    /** Ends the session at the server with a close frame. */
    public void onIdle() {
        // running is cleared first so the poll loop ends and send refuses; a failed close post is
        // ignored.
        if (this.running) {
            this.running = false;
            try {
                post(new Frame(0, 4, 0L, new byte[0], new byte[0]).toBytes(MessengerClient.nextSequence()));
            } catch (IOException e) {
            }
        }
    }
}
