/*
 * Base for a connection worker. Subclasses open the connection and send frames, while raw incoming
 * byte arrays wait in queue, which dequeue empties oldest first and parses into Messages.
 * onMessage stops the worker and queues a close frame. queue is not created here, so a subclass
 * must set it before onMessage or dequeue runs.
 */
package unnamed;

import java.util.Vector;

public abstract class WorkerThread implements Runnable {
    protected volatile boolean running;
    protected Vector queue;
    protected volatile Thread worker;

    public WorkerThread(MessengerClient client) {
    }

    public synchronized void onMessage(String trouble) {
        this.running = false;
        // a close frame tells the client's loop that the connection broke
        synchronized (this.queue) {
            this.queue.addElement(new byte[] {0x2A, 4, 0, 0, 0, 1, 1});
        }
    }

    public synchronized void onIdle() {
    }

    /**
     * Returns 0 while queue is still null.
     */
    public final synchronized int getPendingCount() {
        return this.queue == null ? 0 : this.queue.size();
    }

    public final Message dequeue() {
        byte[] data;
        synchronized(this.queue) {
            if (this.queue.size() == 0) {
                return null;
            }

            data = (byte[])this.queue.elementAt(0);
            this.queue.removeElementAt(0);
        }

        return Message.parse(data, 0, data.length);
    }

    public void handle(Message message) {
    }

    public abstract void send(Frame frame);

    /** Connects to the server; frames then arrive in queue. */
    public abstract void open(String host, String port) throws java.io.IOException;

    public void run() {
    }
}
