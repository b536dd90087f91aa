// Stand-in part of the bank host (test only): the host's journal of operations and its rules.
package bank;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every operation the host took, per device (TerminalSubId, the configuration's RegID) and terminal
 * (TerminalId, CATI). Kept in memory; with a file (bank.journal) it is loaded at start and written
 * after each change, so later runs see earlier operations.
 */
public final class BankJournal {

    /** One operation: a purchase or a return; advices and reversals change it. */
    public static final class Rec {
        public String rqUid = "";
        public String regId = "";
        public String cati = "";
        public String operation = "";
        public BigDecimal amount = BigDecimal.ZERO;
        public String currency = "";
        public String card = "";
        public String desc = "";
        public String rrn = "";
        public String authCode = "";
        public String date = "";
        public String code = "";
        public String text = "";
        public String readMethod = "";
        public String verifyMethod = "";
        public String originalRrn = "";
        public String adviceRqUid = "";
        public boolean reversed;
        public int batch;

        public boolean approved() {
            return "0".equals(code);
        }

        String encode() {
            String[] f = { rqUid, regId, cati, operation, amount.toPlainString(), currency, card, desc, rrn, authCode,
                    date, code, text, readMethod, verifyMethod, originalRrn, adviceRqUid, Boolean.toString(reversed),
                    Integer.toString(batch) };
            StringBuilder b = new StringBuilder();
            for (String s : f) {
                b.append(b.length() == 0 ? "" : "\t").append(URLEncoder.encode(s, StandardCharsets.UTF_8));
            }
            return b.toString();
        }

        static Rec decode(String line) {
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = URLDecoder.decode(f[i], StandardCharsets.UTF_8);
            }
            Rec r = new Rec();
            r.rqUid = f[0]; r.regId = f[1]; r.cati = f[2]; r.operation = f[3]; r.amount = new BigDecimal(f[4]);
            r.currency = f[5]; r.card = f[6]; r.desc = f[7]; r.rrn = f[8]; r.authCode = f[9]; r.date = f[10];
            r.code = f[11]; r.text = f[12]; r.readMethod = f[13]; r.verifyMethod = f[14]; r.originalRrn = f[15];
            r.adviceRqUid = f[16]; r.reversed = Boolean.parseBoolean(f[17]); r.batch = Integer.parseInt(f[18]);
            return r;
        }
    }

    /** A receipt notification the host took. */
    public static final class Notice {
        public final String rrn;
        public final String phone;
        public final String email;

        Notice(String rrn, String phone, String email) {
            this.rrn = rrn;
            this.phone = phone;
            this.email = email;
        }
    }

    public final List<Rec> records = new ArrayList<Rec>();
    public final List<Notice> notices = new ArrayList<Notice>();
    /** The open batch of each device; a close starts the next. */
    public final Map<String, Integer> batches = new HashMap<String, Integer>();
    private final File file;
    private long lastRrn;

    public BankJournal(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith("batch\t")) {
                        String[] f = line.split("\t");
                        batches.put(URLDecoder.decode(f[1], StandardCharsets.UTF_8), Integer.parseInt(f[2]));
                    } else if (!line.isEmpty()) {
                        Rec r = decode(line);
                        records.add(r);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("bank journal " + file + ": " + e.getMessage(), e);
            }
        }
        for (Rec r : records) {
            lastRrn = Math.max(lastRrn, parseLong(r.rrn));
        }
    }

    private static Rec decode(String line) {
        return Rec.decode(line);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized int batchOf(String regId) {
        Integer b = batches.get(regId);
        return b == null ? 1 : b;
    }

    /** A new retrieval reference number: 12 digits, rising. */
    public synchronized String nextRrn() {
        long base = Long.parseLong(new java.text.SimpleDateFormat("yyDDD").format(new java.util.Date())) * 10000000L;
        lastRrn = Math.max(lastRrn + 1, base + 1);
        return String.format("%012d", lastRrn);
    }

    public synchronized Rec byRqUid(String rqUid) {
        for (Rec r : records) {
            if (r.rqUid.equals(rqUid) || (!rqUid.isEmpty() && r.adviceRqUid.equals(rqUid))) {
                return r;
            }
        }
        return null;
    }

    public synchronized Rec byRrn(String regId, String rrn) {
        for (Rec r : records) {
            if (r.regId.equals(regId) && r.rrn.equals(rrn) && !rrn.isEmpty()) {
                return r;
            }
        }
        return null;
    }

    /** What is left of a purchase to return: its amount less its approved returns. */
    public synchronized BigDecimal leftOf(Rec purchase) {
        BigDecimal left = purchase.amount;
        for (Rec r : records) {
            if ("Return".equals(r.operation) && r.approved() && !r.reversed && r.originalRrn.equals(purchase.rrn)
                    && r.regId.equals(purchase.regId)) {
                left = left.subtract(r.amount);
            }
        }
        return left;
    }

    public synchronized void add(Rec r) {
        r.batch = batchOf(r.regId);
        records.add(r);
        save();
    }

    /** The operations of the open batch of a device, per terminal, then starts the next batch. */
    public synchronized Map<String, List<Rec>> closeBatch(String regId) {
        int batch = batchOf(regId);
        Map<String, List<Rec>> perTerminal = new LinkedHashMap<String, List<Rec>>();
        for (Rec r : records) {
            if (!r.regId.equals(regId) || r.cati.isEmpty()) {
                continue;
            }
            List<Rec> list = perTerminal.get(r.cati);
            if (list == null) {
                list = new ArrayList<Rec>();
                perTerminal.put(r.cati, list);
            }
            if (r.batch == batch && r.approved() && !r.reversed) {
                list.add(r);
            }
        }
        batches.put(regId, batch + 1);
        save();
        return perTerminal;
    }

    public synchronized void notice(Notice n) {
        notices.add(n);
    }

    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                for (Map.Entry<String, Integer> b : batches.entrySet()) {
                    w.write("batch\t" + URLEncoder.encode(b.getKey(), StandardCharsets.UTF_8) + "\t" + b.getValue() + "\n");
                }
                for (Rec r : records) {
                    w.write(r.encode() + "\n");
                }
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("bank journal " + file + ": " + e.getMessage(), e);
        }
    }
}
