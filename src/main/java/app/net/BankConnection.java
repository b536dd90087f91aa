/*
 * Holds one TLS socket to a bank host and speaks a length-prefixed protocol over it. connect
 * creates the socket through createSocket when none exists, taking the SSLContext cached in
 * AppSettings for the server type or building one from the PKCS12 bytes under 57098, then connects
 * and handshakes. sendData writes a 4-byte little-endian length and the body; receiveResponse
 * starts a ResponseReader thread to read the reply's length prefix, waits on the responseLength
 * and responseFailed fields it sets in AppSettings, then reads the body itself. disconnect closes
 * and clears the socket so the next connect starts fresh.
 */
package app.net;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

public class BankConnection {
    public SSLSocket socket = null;
    public String host = "";
    public int port = 0;
    public ErrorReporter values;
    /**
     * Only stores host and port and takes the ErrorReporter singleton; nothing touches the network
     * until connect.
     */
    public BankConnection(String h, int pt) {
        host = h;
        port = pt;
        values = ErrorReporter.getInstance();
        byte[] certificate = values.getBytes(57098);
        InputStream stream = new ByteArrayInputStream(certificate);
    }

    // builds a TLS context from the PKCS12 container: "Client" is the key, "Server" the pinned certificate
    @SneakyThrows
    public static SSLContext buildSslContext(byte[] certificate, String password) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyManagementException,
            IOException {
        // The same password unlocks both the store and the key manager, and a null password fails
        // in toCharArray. Client authentication comes from the key manager, while
        // PinnedTrustManager alone decides whether the server is accepted.
        if (certificate == null) {
            throw new IllegalArgumentException("certificate PKCS12 is null");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream inputStream = new ByteArrayInputStream(certificate);
        keyStore.load(inputStream, password.toCharArray());
        KeyStore.PrivateKeyEntry keyClient = (KeyStore.PrivateKeyEntry)keyStore.getEntry("Client", new KeyStore.PasswordProtection(password.toCharArray()));
        Certificate certServer = keyStore.getCertificate("Server");
        TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(certServer ) };
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), trustManagers, null);
        return sslContext;
    }

    /**
     * An existing socket is returned as is, ignoring password and srvType; on any caught failure
     * before the socket is assigned the result is null, which connect reports as ERROR_NO_HOST.
     */
    public SSLSocket createSocket(String password, ServerType srvType) {
        if (socket == null) {
            try {
                String[] supportedProtocols;
                SSLContext sc = null;

                // A context already registered in AppSettings for this server type takes priority
                // over building one from the stored PKCS12 bytes.
                if (AppSettings.getInstance().findConnection(srvType) != null) {
                    sc = AppSettings.getInstance().findConnection(srvType).sslContext;
                } else {
                    sc = buildSslContext(values.getBytes(57098), password);
                }
                // The socket is created unconnected; connect supplies the address later.
                socket = (SSLSocket)sc.getSocketFactory().createSocket();
                supportedProtocols = socket.getSupportedProtocols();
                // only the current TLS versions of those the socket supports
                List<String> current = new ArrayList<String>(Arrays.asList(supportedProtocols));
                // Example: if the socket supports TLSv1, TLSv1.1 and TLSv1.2, only TLSv1.2 stays
                // enabled; if it supports neither listed version, no protocol is enabled.
                current.retainAll(Arrays.asList("TLSv1.2", "TLSv1.3"));
                socket.setEnabledProtocols(current.toArray(new String[0]));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return socket;
    }
    public byte[] receiveResponse() {
        try
        {
            InputStream is = this.socket.getInputStream();
            // Both shared fields are reset before the reader starts, so a length or failure from
            // an earlier response is not taken for this one.
            AppSettings.getInstance().responseLength = 0;
            AppSettings.getInstance().responseFailed = false;
            // cancel sets the static instance to null, so after each response a new reader thread
            // is created here.
            if (null == ResponseReader.instance) {
                ResponseReader.instance = new ResponseReader(is);
            }
            ResponseReader.instance.start();
            long time = CardReaderUtils.currentTime();
            // wait up to a minute for the reader thread to deliver the response length
            while (AppSettings.getInstance().responseLength == 0) {
                long wtime = CardReaderUtils.currentTime();

                if (60000L <= wtime - time) {
                    ResponseReader.instance.cancel();
                    return null;
                }

                if (AppSettings.getInstance().responseFailed) {
                    ResponseReader.instance.cancel();
                    return null;
                }
            }
            int length = AppSettings.getInstance().responseLength;
            ResponseReader.instance.cancel();
            if (length <= 0) {
                return null;
            }

            byte[] response = new byte[length];
            // A single read may return fewer bytes than asked. Example: length 1000 and a first
            // read of 600 leaves 400, which the loop below reads into the rest of the array; a
            // first read of 0 or -1 ends in null.
            int read = is.read(response);
            if (read == length) {
                return response;
            }
            if (read > 0 && read < length) {
                int remaining = length - read;
                while (remaining > 0) {
                    int count = is.read(response, read, remaining);
                    if (count < 0) {
                        return null;
                    }
                    remaining -= count;
                    read += count;
                }
                return response;
            }
        }
        catch (IOException e) {
            if (ResponseReader.instance != null) {
                ResponseReader.instance.cancel();
            }
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns 0 on success or PinpadManager.ERROR_NO_HOST when the socket can't be created,
     * connected or handshaken.
     */
    public int connect(ServerType srvType) {
        int err = 0;
        try {
            if (this.socket == null) {
                socket = createSocket(values.getString(57089), srvType);
            }
            if (socket != null) {
                SocketAddress addr = new InetSocketAddress(host, port);
                socket.connect(addr);

                socket.startHandshake();
            } else {
                err = PinpadManager.ERROR_NO_HOST;
            }
            return err;
        } catch (IOException e) {
            e.printStackTrace();
            // Stores a user-facing Russian message, meaning that an SSL connection with the bank
            // can't be established, under 57173.
            ErrorReporter.getInstance().setString(57173,"Невозможно установить SSL соединение с банком");
            return PinpadManager.ERROR_NO_HOST;
        }
    }
    /**
     * Must follow a successful connect. Each request is framed by its length as a 4-byte
     * little-endian int, for example 300 bytes as 2C 01 00 00; returns 0 on success or 0x40002 if
     * writing fails.
     */
    public  int sendData(byte[] request) {
        int err = 0;
        try {
            ByteBuffer bbuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            bbuf.putInt(request.length);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bbuf.array());
            outputStream.write(request);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return 0x40002;
        }
        return err;
    }
    public void disconnect() {
        if (this.socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field makes the next connect build and handshake a new socket.
            socket = null;
        }
    }
    /**
     * Selects which cached SSLContext AppSettings.findConnection returns.
     */
    public enum ServerType {
        XTMS, MPServer
    }
}
