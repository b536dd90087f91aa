package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app from its launcher and prints its screens. Not a test (surefire's
 * default patterns skip it); run it with
 * {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dactions=FILE] [-Dpinpads=N]}.
 * Without an action file it stops at the login screen or after {@code timeout} seconds (60).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout: taps on links land where the app looks
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            run(host.launch());
        } catch (Throwable t) {
            host.out.println("!!! the app crashed on " + host.topName() + ":");
            t.printStackTrace(host.out);
            throw t;
        }
        host.out.println("=== END (top: " + host.topName() + ") ===");
    }

    private void run(AppHost host) throws Exception {
        String actions = System.getProperty("actions", "");
        if (actions.isEmpty()) {
            double timeout = Double.parseDouble(System.getProperty("timeout", "60"));
            if (host.runUntil("LoginActivity", timeout))
                host.run(host.settleSeconds);
            else
                host.out.println("--- no login screen within " + timeout + " s");
        } else {
            for (String line : Files.readAllLines(Paths.get(actions), StandardCharsets.UTF_8))
                host.act(line);
        }
        host.pump();
    }
}
