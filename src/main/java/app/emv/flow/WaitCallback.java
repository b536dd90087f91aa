/*
 * Hands a reader status code to a waiting thread by writing slot 0 of a shared array and waking
 * one waiter on its monitor.
 */
package app.emv.flow;

import pinpad.device.AppFlags;

public final class WaitCallback implements AppFlags.ResultListener {
    public final int[] result;

    public WaitCallback(int[] result) {
        this.result = result;
    }

    @Override
    public void onResult(int statusCode) {
        this.result[0] = statusCode;
        synchronized (this.result) {
            this.result.notify();
        }
    }
}
