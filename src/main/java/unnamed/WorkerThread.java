package unnamed;

import java.util.Vector;

public abstract class WorkerThread implements Runnable {
    protected volatile boolean running;
    protected Vector queue;
    protected volatile Thread worker;

    public WorkerThread(AppClient client) {
    }

    public synchronized void onMessage(String trouble) {
    }

    public synchronized void onIdle() {
    }

    public final synchronized int getPendingCount() {
        return this.queue == null ? 0 : this.queue.size();
    }

    public final Message dequeue() {
        byte[] data;
        synchronized(this.queue) {
            if (this.queue.size() == 0) {
                return null;
            }

            data = (byte[])((byte[])this.queue.elementAt(0));
            this.queue.removeElementAt(0);
        }

        return Message.parse(data, 0, data.length);
    }

    public void handle(Message message) {
    }

    public void run() {
    }
}
