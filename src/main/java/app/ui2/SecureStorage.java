/*
 * Stores strings and flags in private shared preferences, and encrypts or decrypts short strings
 * with an RSA key pair held in the Android key store under the alias from app settings.
 * ensureKeyPair must create that pair before encrypt or decrypt can find it. Ciphertext is carried
 * as Base64 text. Every keystore method catches its own exceptions, and encrypt and decrypt signal
 * failure by returning null.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import app.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SecureStorage {
    /**
     * Read once, when the class loads.
     */
    final static public String keyAlias = AppSettings.getInstance().keyAlias;
    /**
     * Holds whichever preferences file the last call opened.
     */
    public static SharedPreferences pref;

    public static void putStoredString(Context context, String data, String tag) {
        // Strings go in the "password" file and flags in "storemode", both private to the app.
        pref = context.getSharedPreferences("password", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(tag, data);
        // commit writes synchronously before it returns.
        editor.commit();
    }

    public static void putStoredFlag(Context context, boolean data, String tag) {
        pref = context.getSharedPreferences("storemode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(tag, data);
        editor.commit();
    }

    public static String getStoredString(Context context, String tag) {
        pref = context.getSharedPreferences("password", Context.MODE_PRIVATE);
        return pref.getString(tag, null);
    }

    public static boolean getStoredFlag(Context context, String tag) {
        pref = context.getSharedPreferences("storemode", Context.MODE_PRIVATE);
        // An absent flag reads as true.
        return pref.getBoolean(tag, true);
    }

    public static void ensureKeyPair(Context context, KeyStore keyStore) {
        /**
         * generate a new key pair if needed
         */
        try {
            if (!keyStore.containsAlias(keyAlias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until 100 years on.
                end.add(Calendar.YEAR, 100);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                // The generated pair is kept in the key store under the alias, so the returned
                // object is not needed.
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public static String encrypt(KeyStore keyStore, String input) {
        String result = null;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            // Empty input gives null, the same result as a failure.
            if (input.isEmpty()) {
                return null;
            }
            // PKCS#1 v1.5 RSA encryption takes at most the key length in bytes minus 11 bytes of
            // input.
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(input.getBytes("UTF-8"));
            // Closing the stream finishes the cipher, so the output bytes are read only after
            // close.
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            result = Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return result;
    }

    public static String decrypt(KeyStore keyStore, String cipherText) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            // Unlike encrypt, this names no provider, so the platform picks one.
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)),
                    output);
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte = 0;
            // Reads the plaintext a byte at a time until the stream ends, then copies the boxed
            // list into an array for UTF-8 decoding.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return null;
    }
}
