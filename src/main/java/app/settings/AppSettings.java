/*
 * Holds terminal settings and run state in one lazily created instance reached through
 * getInstance, and other classes read and write its public fields directly. The Bluetooth reader
 * clears paymentDone when a payment request arrives, then polls it once a second until it turns
 * true. putConnection keeps one Connection per server type by updating the entry that
 * findConnection returns or appending a new one.
 */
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
    /**
     * Created by the first getInstance call. No lock guards that creation.
     */
    public static AppSettings instance;

    /** Адрес сервера по умолчанию. */
    public String serverHost = "203.0.113.36";
    /** Дополнительный порт. */
    public int secondaryPort = 4444;

    public boolean logStorageEnabled = true;
    /** Основной порт сервера. Используется при формировании строки подключения. */
    public int port = 1212;

    public String logDirectory = null;
    public String versionName = "";

    public String havlaTitle = "";
    public String otherTitle = "";
    public String clientAppName = "";
    public String firmwareFile = "";
    public String firmwareFileAlt = "";
    public String applicationFile = "";
    public String applicationFileAlt = "";
    public String keyAlias = "password";
    public String downloadsPath;
    public String filesDir;

    public boolean connected = false;
    public boolean busy = false;
    public boolean printEnabled = false;
    public boolean paused = false;
    public boolean ready = false;
    public boolean paymentDone = false;
    /**
     * volatile makes a write from one thread visible to reads on another.
     */
    public volatile int responseLength = 0;
    public volatile boolean responseFailed = false;
    public boolean finished = false;
    public String typeOperation = "";
    public String amount = "";
    public String currentScreen = "";

    public View view = null;
    public ArrayList<Connection> connections = new ArrayList<Connection>();

    /**
     * Returns the first connection whose serverType is the same reference as type, compared with
     * ==, or null when none matches.
     */
    public Connection findConnection(BankConnection.ServerType type) {
        Iterator<Connection> iterator = connections.iterator();
        Connection con = null;
        while (iterator.hasNext()) {
            Connection x = iterator.next();
            if(x.serverType == type) {
                con = x;
                break;
            }
        }
        return con;
    }

    /**
     * Built from serverHost and port on every call, so changing either field changes the next URL.
     */
    public String getServerUrl() {
        return "http://" + serverHost + ":" + port;
    }

    public void setDoReversal(boolean doReversal) {
    }

    /**
     * Updating in place keeps the existing Connection object and its list position, replacing its
     * SSL context.
     */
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

    public void setLogDirectory(String logDirectory) {
        // new String copies the argument, and a null argument throws NullPointerException.
        this.logDirectory = new String(logDirectory);
    }

    public void setHavlaPlusTitle(String havlaPlusTitle) {
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    /** URL политики конфиденциальности. */
    public String getPrivacyPolicyUrl() {
        return "http://www.acquirer.example/media//Malyjbiznes/Newpages/acquiring/docs/Politika%20konfidentcialnosti%20mPOS.pdf";
    }
}
