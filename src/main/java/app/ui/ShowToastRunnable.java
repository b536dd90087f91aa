/*
 * Shows the stored message as a short toast when run, using the host's application context rather
 * than the activity itself.
 */
package app.ui;

import android.widget.Toast;

public class ShowToastRunnable implements Runnable {

    public final String message;

    public final BaseActivity host;

    public ShowToastRunnable(BaseActivity host, String message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(host.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
