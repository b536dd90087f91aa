// Stand-in for the Android platform's registration of its security providers ("AndroidKeyStore", "AndroidOpenSSL").
package platform;

import java.security.Provider;
import java.security.Security;

public final class PlatformProviders {

    private PlatformProviders() {
    }

    /** Registers both platform stand-ins once per process, as the platform does on a phone. */
    public static synchronized void install() {
        replace(new AndroidKeyStoreProvider());
        replace(new AndroidOpenSSLProvider());
    }

    // a provider left by another class loader (another Robolectric sandbox) is replaced
    private static void replace(Provider p) {
        Provider old = Security.getProvider(p.getName());
        if (old != null && old.getClass() == p.getClass()) {
            return;
        }
        if (old != null) {
            Security.removeProvider(p.getName());
        }
        Security.addProvider(p);
    }
}
