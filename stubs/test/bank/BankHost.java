// Stand-in for the acquiring bank's host: IFX XML over TLS on loopback, as app.net.BankConnection speaks (test only).
package bank;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The bank host: each connection carries one request (4-byte little-endian length, then the IFX
 * XML in windows-1251) and gets one reply in the same framing, then closes. It decides from the
 * request and its journal (BankJournal); nothing is canned. Settings, read at each request (system
 * properties): bank.limit (largest purchase approved, default 1000.00), bank.drop (how many
 * purchase / return answers still to leave unsent, counted down; default 0: the operation is
 * taken, the connection closed without a reply), bank.flag ("CATI:label;..." terminals flagged at the close of day),
 * bank.journal (file keeping the journal between runs).
 */
public final class BankHost {

    public static final Charset IFX = Charset.forName("windows-1251");
    public static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

    private static BankHost running;

    public final BankJournal journal;
    /** Requests seen, newest last (for tests). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public BankHost(SSLContext context, int port, BankJournal journal) throws IOException {
        this.journal = journal;
        server = bind(context, port);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "bank-host:" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port is the configuration's: a run already serving it on this machine is waited for. */
    private static ServerSocket bind(SSLContext context, int port) throws IOException {
        for (int wait = 0; ; wait++) {
            try {
                return context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException e) {
                if (wait == 1200) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    private static final String SOCKET_KEY = "bank.host.socket.";

    /** Starts the host once per class loader (a second call gives the running one). */
    public static synchronized BankHost start(SSLContext context, int port) throws IOException {
        if (running == null || running.server.isClosed()) {
            String journalFile = System.getProperty("bank.journal", "");
            // Robolectric loads each test class anew: the host a class loader left is closed, and
            // the port is served by this one (the socket is kept where every loader sees it)
            Object left = System.getProperties().get(SOCKET_KEY + port);
            if (left instanceof ServerSocket) {
                ((ServerSocket) left).close();
            }
            running = new BankHost(context, port, new BankJournal(journalFile.isEmpty() ? null : new File(journalFile)));
            System.getProperties().put(SOCKET_KEY + port, running.server);
        }
        return running;
    }

    /**
     * Starts the host where the stand-in configuration points (Communication/HOST/Port of the
     * application XML the TMS stand-in hands pinpad.serial's terminal; bank.port overrides), with
     * the server key store whose certificate the terminal's key store pins as "Server".
     */
    public static synchronized BankHost startDefault() throws IOException {
        if (running != null && !running.server.isClosed()) {
            return running;
        }
        String serial = System.getProperty("pinpad.serial", "210000001");
        int port = Integer.parseInt(System.getProperty("bank.port", Integer.toString(configuredPort(serial))));
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = BankHost.class.getResourceAsStream(SERVER_STORE);
            if (in == null) {
                throw new IOException("no " + SERVER_STORE + " on the class path");
            }
            try {
                store.load(in, SERVER_STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, SERVER_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return start(context, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The key store the TMS stand-in presents too ("Server": key and certificate). */
    public static final String SERVER_STORE = tms.TmsServer.SERVER_STORE;
    public static final String SERVER_STORE_PASSWORD = tms.TmsServer.SERVER_STORE_PASSWORD;

    /** The bank host port in the configuration of a pinpad's terminal (/tms/<serial>/application.xml). */
    public static int configuredPort(String serial) throws IOException {
        InputStream in = BankHost.class.getResourceAsStream("/tms/" + serial + "/application.xml");
        if (in == null) {
            in = BankHost.class.getResourceAsStream("/tms/210000001/application.xml");
        }
        if (in == null) {
            throw new IOException("no terminal configuration on the class path");
        }
        try {
            String xml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("<HOST>\\s*<IP>[^<]*</IP>\\s*<Port>\\s*(\\d+)\\s*</Port>").matcher(xml);
            if (!m.find()) {
                throw new IOException("no Communication/HOST/Port in the terminal configuration");
            }
            return Integer.parseInt(m.group(1));
        } finally {
            in.close();
        }
    }

    public static synchronized BankHost running() {
        return running;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "bank-host-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] length = new byte[4];
            in.readFully(length);
            int n = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (n <= 0 || n > 1 << 22) {
                return;
            }
            byte[] body = new byte[n];
            in.readFully(body);
            String reply = answer(new String(body, IFX));
            if (reply == null) {
                return;
            }
            byte[] out = reply.getBytes(IFX);
            ByteBuffer frame = ByteBuffer.allocate(4 + out.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(out.length).put(out);
            OutputStream os = socket.getOutputStream();
            os.write(frame.array());
            os.flush();
            // the client closes once it has read the reply
            InputStream rest = socket.getInputStream();
            socket.setSoTimeout(5000);
            while (rest.read() >= 0) {
                // drain until the client is gone
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** The reply to one request, or null when it is to go unanswered. */
    public String answer(String request) {
        requests.add(request);
        IfxNode ifx = IfxNode.parse(request);
        IfxNode svc = ifx.find("EftSvcRq");
        if (svc == null) {
            return reply("", "", status("30", "Неверный формат запроса"), "");
        }
        String svcUid = svc.get("RqUID");
        IfxNode rq;
        if ((rq = svc.child("TrnAddRq")) != null) {
            StringBuilder body = new StringBuilder();
            String op = rq.get("TrnInfo/Operation");
            String st;
            if ("Reversal".equals(op)) {
                st = reversal(rq);
            } else if ("EMVAdvice".equals(rq.get("TrnInfo/Function"))) {
                st = advice(rq);
            } else {
                BankJournal.Rec r = "Return".equals(op) ? refund(rq) : purchase(rq);
                st = status(r.code, r.text);
                body.append("<TrnRec><TrnInfo><Operation>").append(r.operation).append("</Operation>")
                        .append("<AuthCode>").append(r.authCode).append("</AuthCode>")
                        .append("<TrnRefId>").append(r.rrn).append("</TrnRefId>")
                        .append("<PostedDt>").append(r.date).append("</PostedDt></TrnInfo></TrnRec>");
                if (dropAnswer()) {
                    return null;
                }
            }
            return reply(svcUid, element("TrnAddRs", "<RqUID>" + rq.get("RqUID") + "</RqUID>" + st + body), "", "");
        }
        if ((rq = svc.child("BatchCloseRq")) != null) {
            return reply(svcUid, element("BatchCloseRs", "<RqUID>" + rq.get("RqUID") + "</RqUID>" + batchClose(rq)), "", "");
        }
        if ((rq = svc.child("TrnHistoryInqRq")) != null) {
            return reply(svcUid, element("TrnHistoryInqRs", "<RqUID>" + rq.get("RqUID") + "</RqUID>" + history(rq)), "", "");
        }
        if ((rq = svc.child("TrnCustNotifyRq")) != null) {
            return reply(svcUid, element("TrnCustNotifyRs", "<RqUID>" + rq.get("RqUID") + "</RqUID>" + notify(rq)), "", "");
        }
        return reply(svcUid, "", status("30", "Неизвестный запрос"), "");
    }

    // bank.drop counts down as answers are left unsent
    private static synchronized boolean dropAnswer() {
        int drop = Integer.parseInt(System.getProperty("bank.drop", "0").trim());
        if (drop > 0) {
            System.setProperty("bank.drop", Integer.toString(drop - 1));
            return true;
        }
        return false;
    }

    // ---- operations ------------------------------------------------------------------------------

    private BankJournal.Rec newRec(IfxNode rq, String operation) {
        BankJournal.Rec r = new BankJournal.Rec();
        r.rqUid = rq.get("RqUID");
        r.regId = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalSubId");
        r.cati = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalId");
        r.operation = operation;
        r.currency = rq.get("TrnInfo/TrnAmt/TrnTotalAmt/CurCode");
        r.card = rq.get("TrnInfo/CardLogicalData/CardEmbossNum");
        r.desc = rq.get("TrnInfo/BaseEnvr/ClientTrnRefInfo/ClientTrnInfo");
        r.readMethod = rq.get("IdentCharacterData/IdentReadMethod");
        r.verifyMethod = rq.get("IdentCharacterData/IdentVerifyMethod");
        r.date = new SimpleDateFormat(DATE).format(new Date());
        r.rrn = journal.nextRrn();
        return r;
    }

    private static BigDecimal amount(IfxNode rq) {
        try {
            return new BigDecimal(rq.get("TrnInfo/TrnAmt/TrnTotalAmt/Amt").replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A purchase within the limit is approved; the card's CVM must have come with it. */
    private BankJournal.Rec purchase(IfxNode rq) {
        BankJournal.Rec known = journal.byRqUid(rq.get("RqUID"));
        if (known != null) {
            return known;
        }
        BankJournal.Rec r = newRec(rq, "MerchandisePurchase");
        BigDecimal amount = amount(rq);
        BigDecimal limit = new BigDecimal(System.getProperty("bank.limit", "1000.00").trim());
        if (amount == null || amount.signum() <= 0) {
            decline(r, "13", "Отказ, неверная сумма");
        } else if (r.regId.isEmpty() || r.cati.isEmpty()) {
            decline(r, "58", "Отказ, терминал не определен");
        } else if (amount.compareTo(limit) > 0) {
            decline(r, "61", "Отказ, превышен лимит суммы операции");
        } else if ("OnlinePIN".equals(r.verifyMethod) && rq.get("TrnInfo/PINBlock").isEmpty()) {
            decline(r, "55", "Отказ, не введен ПИН");
        } else if ("Signature".equals(r.verifyMethod) && rq.get("TrnInfo/Signature").isEmpty()) {
            decline(r, "57", "Отказ, нет подписи клиента");
        } else {
            approve(r);
        }
        r.amount = amount == null ? BigDecimal.ZERO : amount;
        journal.add(r);
        return r;
    }

    /** A return of a purchase (by its RRN), not above what is left of it. */
    private BankJournal.Rec refund(IfxNode rq) {
        BankJournal.Rec known = journal.byRqUid(rq.get("RqUID"));
        if (known != null) {
            return known;
        }
        BankJournal.Rec r = newRec(rq, "Return");
        r.originalRrn = rq.get("TrnInfo/TrnRevRefInfo/TrnRef/TrnRefId");
        BigDecimal amount = amount(rq);
        BankJournal.Rec original = journal.byRrn(r.regId, r.originalRrn);
        if (amount == null || amount.signum() <= 0) {
            decline(r, "13", "Отказ, неверная сумма");
        } else if (original == null || !original.approved() || original.reversed
                || !"MerchandisePurchase".equals(original.operation)) {
            decline(r, "25", "Отказ, операция оплаты не найдена");
        } else if (amount.compareTo(journal.leftOf(original)) > 0) {
            decline(r, "13", "Отказ, сумма возврата больше остатка оплаты " + journal.leftOf(original).toPlainString());
        } else {
            if (r.desc.isEmpty()) {
                r.desc = original.desc;
            }
            approve(r);
        }
        r.amount = amount == null ? BigDecimal.ZERO : amount;
        journal.add(r);
        return r;
    }

    /** The chip's final word on an approved purchase or return: linked to it. */
    private String advice(IfxNode rq) {
        String regId = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalSubId");
        String cati = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalId");
        String card = rq.get("TrnInfo/CardLogicalData/CardEmbossNum");
        BigDecimal amount = amount(rq);
        synchronized (journal) {
            for (int i = journal.records.size() - 1; i >= 0; i--) {
                BankJournal.Rec r = journal.records.get(i);
                if (r.regId.equals(regId) && r.cati.equals(cati) && r.card.equals(card) && r.approved()
                        && !r.reversed && r.adviceRqUid.isEmpty() && amount != null && r.amount.compareTo(amount) == 0) {
                    r.adviceRqUid = rq.get("RqUID");
                    journal.save();
                    return status("0", "Принято");
                }
            }
        }
        return status("25", "Отказ, операция не найдена");
    }

    /** A reversal names the request it undoes by its RqUID; one the host never took is refused. */
    private String reversal(IfxNode rq) {
        String target = rq.get("TrnInfo/TrnRevRefInfo/RqUID");
        synchronized (journal) {
            BankJournal.Rec r = journal.byRqUid(target);
            if (r == null) {
                return status("25", "Отказ, отменяемая операция не найдена");
            }
            if (r.approved()) {
                r.reversed = true;
                journal.save();
            }
            return status("0", "Операция отменена");
        }
    }

    private void approve(BankJournal.Rec r) {
        r.code = "0";
        r.text = "Одобрено";
        r.authCode = String.format("%06d", random.nextInt(1000000));
    }

    private static void decline(BankJournal.Rec r, String code, String text) {
        r.code = code;
        r.text = text;
        r.authCode = "";
    }

    /** Totals per terminal of the device's open batch; the next batch starts. */
    private String batchClose(IfxNode rq) {
        String regId = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalSubId");
        if (regId.isEmpty()) {
            return status("58", "Отказ, терминал не определен");
        }
        String flags = System.getProperty("bank.flag", "");
        StringBuilder b = new StringBuilder(status("0", "Смена закрыта"));
        for (Map.Entry<String, List<BankJournal.Rec>> e : journal.closeBatch(regId).entrySet()) {
            BigDecimal bought = BigDecimal.ZERO;
            BigDecimal returned = BigDecimal.ZERO;
            int purchases = 0;
            int returns = 0;
            String currency = "";
            for (BankJournal.Rec r : e.getValue()) {
                currency = r.currency;
                if ("Return".equals(r.operation)) {
                    returns++;
                    returned = returned.add(r.amount);
                } else {
                    purchases++;
                    bought = bought.add(r.amount);
                }
            }
            String label = "";
            for (String f : flags.split(";")) {
                if (f.startsWith(e.getKey() + ":")) {
                    label = f.substring(e.getKey().length() + 1);
                }
            }
            b.append("<BatchRec><TerminalId>").append(e.getKey()).append("</TerminalId>");
            if (!label.isEmpty()) {
                b.append(status("1", label));
            } else if (e.getValue().isEmpty()) {
                b.append(status("500", "Нет операций"));
            } else {
                b.append(status("0", ""));
            }
            if (!e.getValue().isEmpty()) {
                b.append(totals("MerchandisePurchase", purchases, bought)).append(totals("Return", returns, returned));
            }
            b.append("<TotalAmt>").append(bought.subtract(returned).setScale(2).toPlainString()).append("</TotalAmt>")
                    .append("<CurCode>").append(IfxNode.escape(currency)).append("</CurCode></BatchRec>");
        }
        return b.toString();
    }

    private static String totals(String operation, int count, BigDecimal amount) {
        return "<TrnTotals><Operation>" + operation + "</Operation><Count>" + count + "</Count><Amt>"
                + amount.setScale(2).toPlainString() + "</Amt></TrnTotals>";
    }

    /** Approved operations of the device, newest first, by card (last digits), period and operation. */
    private String history(IfxNode rq) {
        String regId = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalSubId");
        String cati = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalId");
        String card = rq.get("CustId/CardLogicalData/CardEmbossNum");
        String from = rq.get("SelRangeDt/StartDt");
        String to = rq.get("SelRangeDt/EndDt");
        String operation = rq.child("Operation") == null ? "" : rq.child("Operation").text;
        IfxNode exclude = rq.child("Exclude");
        String excluded = exclude == null ? "" : exclude.get("Operation");
        int max = rq.get("MaxRec").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(rq.get("MaxRec"));
        StringBuilder rows = new StringBuilder();
        int count = 0;
        synchronized (journal) {
            for (int i = journal.records.size() - 1; i >= 0 && count < max; i--) {
                BankJournal.Rec r = journal.records.get(i);
                if (!r.regId.equals(regId) || !r.approved() || r.reversed
                        || (!cati.isEmpty() && !cati.equals(r.cati))
                        || (!card.isEmpty() && !lastDigits(r.card, card))
                        || (!from.isEmpty() && r.date.compareTo(from) < 0) || (!to.isEmpty() && r.date.compareTo(to) > 0)
                        || (!operation.isEmpty() && !operation.equals(r.operation)) || excluded.equals(r.operation)) {
                    continue;
                }
                count++;
                rows.append("<TrnRec><TrnDt>").append(r.date).append("</TrnDt><TerminalId>").append(r.cati)
                        .append("</TerminalId><Operation>").append(r.operation).append("</Operation><CardEmbossNum>")
                        .append(r.card).append("</CardEmbossNum><Amt>").append(r.amount.toPlainString())
                        .append("</Amt><CurCode>").append(IfxNode.escape(r.currency)).append("</CurCode><ClientTrnInfo>")
                        .append(IfxNode.escape(r.desc)).append("</ClientTrnInfo><TrnRefId>").append(r.rrn)
                        .append("</TrnRefId><AuthCode>").append(r.authCode).append("</AuthCode>")
                        .append(status(r.code, r.text)).append("</TrnRec>");
            }
        }
        return status("0", count == 0 ? "Операции не найдены" : "Найдено операций: " + count) + rows;
    }

    private static boolean lastDigits(String card, String wanted) {
        String w = wanted.replace("*", "");
        return w.length() > 0 && card.endsWith(w.substring(Math.max(0, w.length() - 4)));
    }

    /** A receipt sent to the customer's email or phone for an operation of the device. */
    private String notify(IfxNode rq) {
        String regId = rq.get("MsgRqHdr/NetworkTrnInfo/TerminalSubId");
        String rrn = rq.get("TrnRef/TrnRefId");
        String phone = rq.get("CustInfo/ContactInfo/PhoneNum/Phone");
        String email = rq.get("CustInfo/ContactInfo/EmailAddr");
        if (journal.byRrn(regId, rrn) == null) {
            return status("25", "Операция не найдена, чек не отправлен");
        }
        if (phone.isEmpty() && email.isEmpty()) {
            return status("12", "Не указан адрес для чека");
        }
        journal.notice(new BankJournal.Notice(rrn, phone, email));
        return status("0", "Чек отправлен");
    }

    // ---- reply -----------------------------------------------------------------------------------

    static String status(String code, String text) {
        return "<Status><StatusCode>" + code + "</StatusCode><Severity>" + ("0".equals(code) ? "Info" : "Error")
                + "</Severity><StatusDesc>" + IfxNode.escape(text) + "</StatusDesc></Status>";
    }

    private static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    private static String reply(String svcUid, String rs, String signonStatus, String extra) {
        String now = new SimpleDateFormat(DATE).format(new Date());
        return "<?xml version=\"1.0\" encoding=\"windows-1251\"?><IFX><SignonRs>"
                + (signonStatus.isEmpty() ? status("0", "") : signonStatus) + "<ServerDt>" + now
                + "</ServerDt></SignonRs><EftSvcRs><RqUID>" + (svcUid.isEmpty() ? UUID.randomUUID().toString() : svcUid)
                + "</RqUID>" + rs + extra + "</EftSvcRs></IFX>";
    }
}
