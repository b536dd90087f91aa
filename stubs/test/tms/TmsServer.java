// Stand-in for the terminal management host (TMS, "XTMS"): a TLS server on loopback that hands a pinpad its terminal's configuration archive.
package tms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Speaks as app.net.BankConnection does: a 4-byte little-endian length, then the message. The
 * request is {@code <ConfigRq><PinpadId>id</PinpadId></ConfigRq>}; a known pinpad id gets its
 * terminal's archive (a zip of {@code application.xml} and {@code <id>.p12}, the terminal's key
 * store under the merchant's password), built from the resources under {@code /tms/<id>/}. An
 * unknown id gets {@code <ConfigRs><StatusCode>404</StatusCode>...}. The server presents the
 * certificate of {@code /tls/server.p12} and takes only clients whose certificate it signed.
 */
public final class TmsServer implements Runnable {

    /** The key store of the TMS and bank host stand-ins: "Server", key and self-signed certificate. */
    public static final String SERVER_STORE = "/tls/server.p12";
    public static final String SERVER_STORE_PASSWORD = "tmsserver";

    private static final Pattern PINPAD_ID = Pattern.compile("<PinpadId>\\s*([0-9A-Za-z]+)\\s*</PinpadId>");

    private static TmsServer instance;

    private final SSLServerSocket server;
    private final X509Certificate serverCert;
    private volatile boolean closed;
    /** Every pinpad id asked for, answered or not, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** The TMS of the process, started on an ephemeral loopback port when first asked for. */
    public static synchronized TmsServer get() throws IOException {
        if (instance == null || instance.closed) {
            instance = new TmsServer(0);
        }
        return instance;
    }

    public TmsServer(int port) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = TmsServer.class.getResourceAsStream(SERVER_STORE);
            try {
                ks.load(in, SERVER_STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            serverCert = (X509Certificate) ks.getCertificate("Server");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, SERVER_STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), new TrustManager[] {new ClientTrust()}, null);
            server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getLoopbackAddress());
            server.setNeedClientAuth(true);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TMS stand-in: " + e, e);
        }
        Thread t = new Thread(this, "TMS stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    @Override
    public void run() {
        while (!closed) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, "TMS stand-in connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] len = new byte[4];
            in.readFully(len);
            int n = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (n <= 0 || n > 65536) {
                return;
            }
            byte[] request = new byte[n];
            in.readFully(request);
            Matcher m = PINPAD_ID.matcher(new String(request, StandardCharsets.UTF_8));
            String id = m.find() ? m.group(1) : "";
            requests.add(id);
            byte[] reply = archive(id);
            if (reply == null) {
                reply = ("<ConfigRs><StatusCode>404</StatusCode><StatusDesc>Unknown pinpad " + id
                        + "</StatusDesc></ConfigRs>").getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = s.getOutputStream();
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.length).array());
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            // the client went away or was refused in the handshake
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left
            }
        }
    }

    /** The terminal's archive for this pinpad id, or null when the TMS does not know it. */
    public static byte[] archive(String id) throws IOException {
        if (id == null || !id.matches("[0-9A-Za-z]+")) {
            return null;
        }
        byte[] xml = resource("/tms/" + id + "/application.xml");
        byte[] p12 = resource("/tms/" + id + "/terminal.p12");
        if (xml == null || p12 == null) {
            return null;
        }
        // bank.port moves the bank host stand-in: the configuration handed out points there too
        String bankPort = System.getProperty("bank.port");
        if (bankPort != null)
            xml = new String(xml, StandardCharsets.UTF_8).replaceFirst("(<HOST>\\s*<IP>[^<]*</IP>\\s*<Port>)\\s*\\d+", "$1" + bankPort).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(entry("application.xml"));
        zip.write(xml);
        zip.closeEntry();
        zip.putNextEntry(entry(id + ".p12"));
        zip.write(p12);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    // a fixed time, so the same terminal always gets the same bytes
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1577836800000L);
        return e;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = TmsServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Takes a client certificate only when this server's key signed it. */
    private final class ClientTrust implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("no client certificate");
            }
            chain[0].checkValidity();
            try {
                chain[0].verify(serverCert.getPublicKey());
            } catch (Exception e) {
                throw new CertificateException("client certificate not issued by this TMS", e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {serverCert};
        }
    }
}
