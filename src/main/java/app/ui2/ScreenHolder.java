/*
 * Keeps one process-wide reference to the current activity. Every accessor is synchronized on the
 * class, so setting, reading and clearing it from different threads do not interleave.
 */
package app.ui2;

import app.ui.BaseActivity;

public class ScreenHolder {
    public static BaseActivity current;

    public synchronized static void setCurrent(BaseActivity activity) {
        current = activity;
    }

    public synchronized static void setCurrentCancelable(boolean cancelable) {
        if (hasCurrent()) {
            current.setBusy(cancelable);
        }
    }

    public synchronized static boolean hasCurrent() {
        return current != null;
    }

    public synchronized static BaseActivity getCurrent() {
        return current;
    }

    public synchronized static void clear() {
        current = null;
    }
}
