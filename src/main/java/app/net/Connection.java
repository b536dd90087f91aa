package app.net;

import javax.net.ssl.SSLContext;

/**
 * A TLS context kept for one kind of server (AppSettings.connections), so later sockets to that
 * server reuse it.
 */
public class Connection {
    public BankConnection.ServerType serverType;
    public SSLContext sslContext;

    public Connection(BankConnection.ServerType serverType, SSLContext sslContext) {
        this.serverType = serverType;
        this.sslContext = sslContext;
    }
}
