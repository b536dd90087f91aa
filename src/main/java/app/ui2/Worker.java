package app.ui2;

/**
 * Something working on behalf of a screen or a link, which can be closed. BusyState in
 * AsyncTaskActivity and BluetoothReader implement it.
 */
public interface Worker {
    void close();
}
