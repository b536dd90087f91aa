/*
 * Trust manager that accepts a server chain only if each certificate in it is inside its validity
 * period and verifies against the public key of the one pinned certificate given at construction.
 * BankConnection.buildSslContext creates it with the Server entry of the PKCS12 store.
 */
package app.net;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final Certificate serverCertificate;

    public PinnedTrustManager(Certificate cert) {
        serverCertificate = cert;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Every certificate in the chain, not only the leaf, must be signed by the pinned key;
        // checkValidity throws a CertificateException subclass for an expired or not yet valid
        // certificate, and signature failures are rethrown as CertificateException.
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            cert.checkValidity();

            try {
                cert.verify(serverCertificate.getPublicKey());
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                e.printStackTrace();
                throw new CertificateException(e.getMessage());
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
