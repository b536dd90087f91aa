// Stand-in for the Android platform's "AndroidKeyStore" security provider (RSA key pairs kept by alias), which Robolectric lacks.
package platform;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA" as an app sees them on a phone: a key pair
 * generated with a KeyPairGeneratorSpec or KeyGenParameterSpec is kept under its alias for the
 * life of the process; getEntry(alias, null) gives its PrivateKeyEntry without a password.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The key pairs of the process, by alias. */
    static final Map<String, Stored> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, Stored>());

    static final class Stored {
        final PrivateKey privateKey;
        final Certificate certificate;
        final Date created = new Date();

        Stored(PrivateKey privateKey, Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", GeneratorImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new GeneratorImpl();
            }
        });
    }

    /** Drops every key (a fresh phone). */
    public static void clearKeys() {
        KEYS.clear();
    }

    /** The self-signed certificate a phone's key store makes for a new pair: here just its key and subject. */
    static final class KeyCertificate extends Certificate {
        final PublicKey publicKey;
        final String subject;

        KeyCertificate(PublicKey publicKey, String subject) {
            super("X.509");
            this.publicKey = publicKey;
            this.subject = subject;
        }

        /**
         * Gives the public key's encoding rather than a DER X.509 certificate, unlike the
         * self-signed certificate the Android key store returns.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * Both verify methods accept any key without checking a signature, where a real
         * certificate's verify throws when the signature does not match.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate " + subject;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class GeneratorImpl extends java.security.KeyPairGeneratorSpi {
        private String alias;
        private String subject = "CN=" + NAME;
        private int keySize = 2048;

        /**
         * Only stores the size, where the Android key store's generator throws when initialized
         * without a parameter spec; generateKeyPair here still needs an alias from a spec.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            int size;
            // Only alias, key size and subject are read; purposes, digests, paddings and
            // authentication settings, which the Android key store enforces on use, are ignored.
            if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                if (spec.getSubjectDN() != null) {
                    subject = spec.getSubjectDN().getName();
                }
            } else if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                if (spec.getCertificateSubject() != null) {
                    subject = spec.getCertificateSubject().getName();
                }
            } else {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec or KeyGenParameterSpec expected");
            }
            if (alias == null || alias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("no key store alias");
            }
            if (size > 0) {
                keySize = size;
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with an alias");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                // The private key is an ordinary RSA key whose getEncoded gives its bytes, unlike
                // an Android key store key, which returns null.
                KEYS.put(alias, new Stored(pair.getPrivate(), new KeyCertificate(pair.getPublic(), subject)));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Stored s = KEYS.get(alias);
            return s == null ? null : s.privateKey;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : new Certificate[] {s.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : s.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : s.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("a private key with its certificate is expected");
            }
            KEYS.put(alias, new Stored((PrivateKey) key, chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not imported");
        }

        /**
         * Android's key store keeps trusted certificate entries; this stub refuses them.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("trusted certificates are not kept here");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<String>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (KEYS) {
                for (Map.Entry<String, Stored> e : KEYS.entrySet()) {
                    if (e.getValue().certificate.equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /** As on a phone: a key entry needs no password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Stored s = KEYS.get(alias);
            return s == null ? null : new KeyStore.PrivateKeyEntry(s.privateKey, new Certificate[] {s.certificate});
        }

        /**
         * Android's key store throws UnsupportedOperationException here; this stub does nothing.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // kept in memory; nothing to write
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the process's keys are always there
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }
}
