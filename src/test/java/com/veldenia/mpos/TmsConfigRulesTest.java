/*
 * Tests ConfigManager without the UI. Before each test the TMS archive for terminal 210000001 is
 * written into the files directory, and it is then read with the password put into ErrorReporter.
 * The checks cover what Config exposes after a read, how CustomPaymentType groups terminals, how
 * AmountFormatter follows the currency exponent, that failed reads keep the previous Config, and
 * the codes downloadConfiguration returns against the server, a plain socket and a closed port.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import app.data.ErrorReporter;
import app.error.CodedException;
import app.settings.AppSettings;
import app.ui2.AmountFormatter;

import com.veldenia.mpos.config.AccountType;
import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.ConfigManager;
import com.veldenia.mpos.config.CustomPaymentType;
import com.veldenia.mpos.config.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tms.TmsServer;

/** The rules login rests on: the archive read into Config, the grouping and amounts it drives, the download's codes. */
@RunWith(RobolectricTestRunner.class)
public class TmsConfigRulesTest {

    static final String ID = "210000001";
    private ConfigManager manager;

    /**
     * Resets the static state ConfigManager reads and writes (ErrorReporter, Config,
     * CustomPaymentType), so each test starts as in a new process. It also sets filesDir before
     * the manager is built and the archive written.
     */
    @Before
    public void archive() throws IOException {
        ErrorReporter.instance = null;
        Config.set(null);
        CustomPaymentType.resetInstance();
        AppSettings.getInstance().filesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        manager = new ConfigManager(ID);
        Files.write(manager.getArchiveFile().toPath(), TmsServer.archive(ID));
    }

    private Config read() throws CodedException {
        // Puts the password under key 57089, the same slot later tests overwrite with a wrong
        // password; initializeConfiguration must return 0 for the read to count as good.
        ErrorReporter.getInstance().put(57089, "Merchant1");
        assertEquals(0, manager.initializeConfiguration());
        return Config.get();
    }

    private static List<String> codes(List<AccountType> types) {
        return types.stream().map(AccountType::getAccountTypeCode).collect(Collectors.toList());
    }

    @Test
    public void archiveXmlIsReadIntoConfig() throws Exception {
        Config c = read();
        // getRelatedAccounts looks up either by map index or by terminal id, and an unknown one
        // gives null rather than an empty list.
        assertEquals(List.of("00", "70"), codes(c.getRelatedAccounts(2)));    // map C0: first two types
        assertEquals(List.of("00"), codes(c.getRelatedAccounts(0)));          // map 80: the first
        assertNull(c.getRelatedAccounts(4));
        assertEquals(List.of("00"), codes(c.getRelatedAccounts("30100004")));
        assertNull(c.getRelatedAccounts("39999999"));
        assertEquals("Кафе Центральное", c.getTerminalByCATI("30100003").getTerminalName());
        assertNull(c.getTerminalByCATI("39999999"));
        assertEquals("Баллы", c.getSelectedAccTypeByCode("70").getAccountTypeName());
        assertNull(c.getSelectedAccTypeByCode("99"));
        assertEquals("127.0.0.1", c.getHostAddress());
        assertEquals(5, c.getNameAndLocation().size());
        assertEquals("BYN", c.getCurrency().getSymbolCode());
        byte[] p12 = TmsConfigRulesTest.class.getResourceAsStream("/tms/" + ID + "/terminal.p12").readAllBytes();
        assertArrayEquals(p12, ErrorReporter.getInstance().getBytes(57104));
        assertArrayEquals(p12, ErrorReporter.getInstance().getBytes(57098));
    }

    @Test
    public void paymentTypesAreGroupedByTerminalName() throws Exception {
        read();
        CustomPaymentType types = CustomPaymentType.getInstance();
        assertEquals(List.of("Рассрочка Халва 3 мес.", "Рассрочка Халва 6 мес."),
                types.getTerminalFor(0).stream().map(Terminal::getTerminalName).collect(Collectors.toList()));
        assertEquals("Кафе Центральное", types.getTerminalFor(1).get(0).getTerminalName());
        assertEquals("МПС Visa, Mastercard", types.getTerminalFor(2).get(0).getTerminalName());
        assertEquals(0, CustomPaymentType.getRelatedPaymentType("МПС РАССРОЧКА"));
    }

    @Test
    public void amountsFollowTheConfiguredExponent() throws Exception {
        read();
        AmountFormatter f = new AmountFormatter();
        // With the configured exponent, 007.5 loses its leading zeros and is padded to two
        // decimals. normalizeAmount strips the space and gives minor units, so 1 234.5 becomes
        // 123450.
        assertEquals("7.50", f.formatDisplay("007.5"));
        assertEquals("123450", f.normalizeAmount("1 234.5"));
        // Exponent zero is set on the live Currency object, and Config is reset at the end so the
        // change does not outlive the test.
        Config.get().getCurrency().exponent = BigDecimal.ZERO;
        assertEquals("12", f.padDecimals("12"));
        assertEquals("0", f.formatDisplay("00"));
        Config.set(null);
    }

    @Test
    public void wrongPasswordOrBrokenArchiveKeepTheConfig() throws Exception {
        // Both failures throw CodedException: code 65539 for the wrong password, and an error
        // known by its message for a three-byte archive. In both cases Config.get still returns
        // the object from the good read.
        Config before = read();
        ErrorReporter.getInstance().put(57089, "wrong12");
        try {
            manager.initializeConfiguration();
            fail();
        } catch (CodedException e) {
            assertEquals(65539, e.code);
        }
        Files.write(manager.getArchiveFile().toPath(), new byte[] {1, 2, 3});
        try {
            manager.initializeConfiguration();
            fail();
        } catch (CodedException e) {
            assertTrue(e.getMessage().startsWith("Ошибка доступа к файлу конфигурации"));
        }
        assertSame(before, Config.get());
    }

    @Test
    public void downloadCodes() throws Exception {
        // The client reaches the shared server through serverHost and secondaryPort, with the raw
        // default_p12_xtms_cert resource put under key 57098 before the first download.
        TmsServer tms = TmsServer.get();
        AppSettings s = AppSettings.getInstance();
        s.serverHost = "127.0.0.1";
        s.secondaryPort = tms.getPort();
        ErrorReporter.getInstance().put(57098, RuntimeEnvironment.getApplication().getResources()
                .openRawResource(by.mtbank.mpos.R.raw.default_p12_xtms_cert).readAllBytes());
        Runnable never = () -> fail("the callback runs on no plain download");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, manager.downloadConfiguration(out, never));
        assertArrayEquals(Files.readAllBytes(manager.getArchiveFile().toPath()), out.toByteArray());
        // A terminal id the server does not know gives REFUSED.
        assertEquals(ConfigManager.REFUSED, new ConfigManager("210000009").downloadConfiguration(out, never));

        ErrorReporter.getInstance().put(57089, "wrong12"); // the store can't be opened
        // The empty password set next restores access for the socket cases that follow, so the
        // order of these steps matters.
        assertEquals(327682, manager.downloadConfiguration(out, never));
        ErrorReporter.getInstance().put(57089, "");
        try (ServerSocket plain = new ServerSocket(0)) {  // no TLS there: the handshake fails
            // The thread accepts one connection and closes it at once; closing the ServerSocket
            // ends a pending accept with an IOException.
            new Thread(() -> {
                try {
                    plain.accept().close();
                } catch (IOException e) {
                    // closed
                }
            }).start();
            s.secondaryPort = plain.getLocalPort();
            assertEquals(327682, manager.downloadConfiguration(out, never));
        }
        // Once try-with-resources has closed the socket, the same port refuses connections, which
        // gives 327681.
        assertEquals(327681, manager.downloadConfiguration(out, never)); // nothing listens now
    }
}
