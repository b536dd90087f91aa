package app.emv.flow;

import app.ui.BaseActivity;

/**
 * Runnable that only calls runActivityWithFlag(SIGNATURE_ACTIVITY, false) on the listener.
 */
public class RefreshTask implements Runnable {
    public final BaseActivity listener;

    /**
     * The flow argument is ignored. Only the listener is kept.
     */
    public RefreshTask(PinpadManager flow, BaseActivity listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.runActivityWithFlag(BaseActivity.SIGNATURE_ACTIVITY, false);
    }
}
