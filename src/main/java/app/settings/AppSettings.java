package app.settings;

import android.view.View;

import app.net.BankConnection;
import app.net.Connection;

import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

/**
 * Глобальные настройки POS-терминала. Singleton; хранит параметры подключения
 * к серверу, состояние операции и список соединений.
 */
public class AppSettings {
    public static AppSettings instance;

    /** Адрес сервера по умолчанию. */
    public String serverHost = "203.0.113.36";
    /** Дополнительный порт. */
    public int secondaryPort = 4444;

    public boolean autoConnect = true;
    /** Основной порт сервера. Используется при формировании строки подключения. */
    public int port = 1212;

    public String token = null;
    public String versionName = "";

    public String operationCode = "";
    public String authCode = "";
    public String rrn = "";
    public String receipt = "";
    public String cardNumber = "";
    public String merchant = "";
    public String terminalId = "";
    public String serverPassword = "password";
    public String deviceAddress;
    public String deviceName;

    public boolean connected = false;
    public boolean busy = false;
    public boolean printEnabled = false;
    public boolean paused = false;
    public boolean ready = false;
    public boolean paymentDone = false;
    public volatile int retryCount = 0;
    public volatile boolean verified = false;
    public boolean finished = false;
    public String lastResponse = "";
    public String status = "";
    public String signature = "";

    public View view = null;
    public ArrayList<Connection> connections = new ArrayList();

    public Connection findConnection(BankConnection.ServerType type) {
        Iterator iterator = connections.iterator();
        Connection con = null;
        while (iterator.hasNext()) {
            Connection x = (Connection) iterator.next();
            if(x.serverType == type) {
                con = x;
                break;
            }
        }
        return con;
    }

    public String getServerUrl() {
        return "http://" + serverHost + ":" + port;
    }

    public void setVerbose(boolean verbose) {
    }

    public void putConnection(BankConnection.ServerType type, SSLContext sslContext) {
        Connection con = findConnection(type);
        if (con == null) {
            connections.add(new Connection(type, sslContext));
            return;
        }

        con.serverType = type;
        con.sslContext = sslContext;
    }

    /**
     * Возвращает URL сайта банка.
     */
    public String getBankUrl() {
        return "http://www.acquirer.example";
    }

    public static AppSettings getInstance() {
        if (instance == null) instance = new AppSettings();
        return instance;
    }

    public void setToken(String token) {
        this.token = new String(token);
    }

    public void setLogTag(String logtag) {
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    /** URL политики конфиденциальности. */
    public String getPrivacyPolicyUrl() {
        return "http://www.acquirer.example/media//Malyjbiznes/Newpages/acquiring/docs/Politika%20konfidentcialnosti%20mPOS.pdf";
    }
}
