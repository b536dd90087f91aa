package app.net;

import app.card.reader.util.CardReaderUtils;
import app.data.ErrorReporter;
import app.support.text.log.LogBuilder;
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
    public ErrorReporter settings;
    public BankConnection(String h, int pt) {
        host = h;
        port = pt;
        settings = ErrorReporter.getInstance();
        byte[] certificate = settings.getBytes(57098);
        InputStream stream = new ByteArrayInputStream(certificate);
    }

    // builds a TLS context from the PKCS12 container: "Client" is the key, "Server" the pinned certificate
    @SneakyThrows
    public static SSLContext buildSslContext(byte[] certificate, String password) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyManagementException,
            IOException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate PKCS12 is null");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream inputStream = new ByteArrayInputStream(certificate);
        keyStore.load(inputStream, password.toCharArray());
        KeyStore.PrivateKeyEntry keyClient = (KeyStore.PrivateKeyEntry)keyStore.getEntry("Client", new KeyStore.PasswordProtection(password.toCharArray()));
        if (keyClient != null)
            LogBuilder.of("keyClient=").append(keyClient.toString()).toString();
        Certificate certClient = keyStore.getCertificate("Client");
        if (certClient != null)
            LogBuilder.of("certClient=").append(certClient.toString()).toString();
        Certificate certServer = keyStore.getCertificate("Server");
        if (certServer != null)
            LogBuilder.of("certServer=").append(certServer.toString()).toString();
        TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(certServer ) };
        String AndroidCAStore = KeyManagerFactory.getDefaultAlgorithm();
        String s = "default cypher algorithm: " + AndroidCAStore;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(AndroidCAStore);
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), trustManagers, null);
        return sslContext;
    }

    public SSLSocket createSocket2(String serverName, ServerType srvType) {
        if (socket == null) {
            String hostname = serverName;
            try {
                String[] enabledCipherSuites;
                String[] protocols;
                SSLContext sc = null;

                if (AppSettings.getInstance().findConnection(srvType) != null) {
                    sc = AppSettings.getInstance().findConnection(srvType).sslContext;
                } else {
                    sc = buildSslContext(settings.getBytes(57098), hostname);
                }
                socket = (SSLSocket)sc.getSocketFactory().createSocket();
                enabledCipherSuites = socket.getSupportedProtocols();
                for (int i = 0; i < enabledCipherSuites.length; ++i) {
                    String cipher = enabledCipherSuites[i];
                }
                String[] enabledProtocols = socket.getEnabledProtocols();
                for (int i = 0; i < enabledProtocols.length; ++i) {
                    String protocol = enabledProtocols[i];
                }
                // only the current TLS versions of those the socket supports
                List<String> current = new ArrayList<String>(Arrays.asList(enabledCipherSuites));
                current.retainAll(Arrays.asList("TLSv1.2", "TLSv1.3"));
                socket.setEnabledProtocols(current.toArray(new String[0]));
                protocols = socket.getSupportedProtocols();
                for (int i = 0; i < protocols.length; ++i) {
                    String protocol = protocols[i];
                }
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

        if (socket == null) {
            return null;
        }
        return socket;
    }
    public byte[] receiveResponse() {
        try
        {
            InputStream is = this.socket.getInputStream();
            AppSettings.getInstance().retryCount = 0;
            AppSettings.getInstance().verified = false;
            if (null == ResponseReader.instance) {
                ResponseReader.instance = new ResponseReader(is);
            }
            ResponseReader responseReader = ResponseReader.instance;
            ResponseReader.instance.start();
            long time = CardReaderUtils.currentTime();
            // wait up to a minute for the reader thread to deliver the response length
            while (AppSettings.getInstance().retryCount == 0) {
                long wtime = CardReaderUtils.currentTime();

                if (60000L <= wtime - time) {
                    ResponseReader.instance.cancel();
                    return null;
                }

                if (AppSettings.getInstance().verified) {
                    ResponseReader.instance.cancel();
                    return null;
                }
            }
            int chunkSize = AppSettings.getInstance().retryCount;
            ResponseReader.instance.cancel();
            if (chunkSize <= 0) {
                return null;
            }

            String len = String.format("  Response length: %d bytes", chunkSize);
            byte[] sn_buf = new byte[chunkSize];
            String buffer = String.format("Waiting response..", chunkSize);
            int readed = is.read(sn_buf);
            if (readed == chunkSize) {
                String toast_str = String.format("  Bytes actually read: %d", chunkSize);
                return sn_buf;
            }
            if (readed > 0 && readed < chunkSize) {
                int remaining = chunkSize - readed;
                while (remaining > 0) {
                    int nbRead = is.read(sn_buf, readed, remaining);
                    if (nbRead < 0) {
                        return null;
                    }
                    remaining -= nbRead;
                    readed += nbRead;
                }
                return sn_buf;
            }
        }
        catch (IOException e) {
            if (ResponseReader.instance != null) {
                ResponseReader.instance.cancel();
            }
            e.printStackTrace();
            String socket_str = String.format("Socket error: %s", e.getMessage());
        }
        return null;
    }
    public int connect(ServerType srvType) {
        int err = 0;
        try {
            if (this.socket == null) {
                socket = createSocket2(settings.getString(57089), srvType);
            }
            if (socket != null) {
                SocketAddress addr = new InetSocketAddress(host, port);
                socket.connect(addr);

                socket.startHandshake();
            } else {
                err = 0x40001;
            }
            return err;
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.getInstance().setString(57173,"Невозможно установить SSL соединение с банком");
            return 0x40001;
        }
    }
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
            socket = null;
        }
    }
    public enum ServerType {
        XTMS, MPServer;

        private ServerType() {
        }
    }
}
