/*
 * Runs the session worker's read loop with the session context, so the worker must be a
 * BluetoothReader.
 */
package app.bluetooth;

public class ReaderTask implements Runnable {

    public final PinpadSession session;

    public ReaderTask(PinpadSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        ((BluetoothReader) session.getWorker()).processIncoming(session.context);
    }
}
