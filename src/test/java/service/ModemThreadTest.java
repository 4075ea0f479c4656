/*
 * Drives a running program through its serial modem while acting as the management client, the
 * devices and the modem at once. The class setup starts socat, points the program at COM200 and
 * answers its first AT command, then registers devices A and B. Each test asks for a job over the
 * client port and then plays the modem with talk, checking each command in order. All tests share
 * the modem streams and the program, so every test must use up every command the modem is sent.
 * Otherwise next() would read a leftover command in a later test.
 */
package service;

import static enums.ServiceMessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static service.ServiceThreadTest.ask;
import static service.ServiceThreadTest.awaitReport;
import static service.ServiceThreadTest.object;
import static service.ServiceThreadTest.read;
import static service.ServiceThreadTest.type;

import channelserver.Device;
import channelserver.NIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

/**
 * The modem jobs of a running program, asked for as the management client does. The test plays
 * the modem on the other end of a socat pseudo-terminal pair whose first end is COM200.
 */
public class ModemThreadTest {

    /**
     * Ports given to Program.start; they differ from ServiceThreadTest's 22001 and 22002, so the
     * two classes' programs do not collide.
     */
    static final int DEVICES = 23001, CLIENT = 23002, CSD = 23003;
    /**
     * IMEIs registered once in start(); the tests refer to them as A ("pump") and B ("tank").
     */
    static final String A = "356000000000201", B = "356000000000202";
    /**
     * Upper bound of every report period here, ten minutes past class load, so entries written
     * during the tests fall inside it.
     */
    static final long LATER = System.currentTimeMillis() + 600000;
    /**
     * One socat process and one pair of streams on the far pty end, shared by all tests and left
     * open until the JVM exits.
     */
    static Process socat;
    static FileInputStream modemIn;
    static FileOutputStream modemOut;

    /**
     * As a class rule, the working directory's files are moved aside once for the whole class, so
     * the devices registered in start() stay for every test.
     */
    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @BeforeClass
    public static void start() throws Exception {
        // socat links two raw pseudo-terminals without echo; the program opens the COM200 link and
        // the test reads and writes the other, so bytes written on one side arrive only on the
        // other.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM200", "pty,raw,echo=0,link=target/modem200").start();
        // Waits at most 100 × 50 ms = 5 s for socat to create both links before opening them.
        for (int i = 0; i < 100 && !(new File("COM200").exists() && new File("target/modem200").exists()); i++) {
            Thread.sleep(50);
        }
        modemIn = new FileInputStream("target/modem200");
        modemOut = new FileOutputStream("target/modem200");
        WorkDir.write("config/com.ini", "no");
        WorkDir.write("config/ipport.ini", "127.0.0.1", "127.0.0.1", "23100", "23199");
        Program.start("127.0.0.1", DEVICES, "127.0.0.1", CLIENT, "127.0.0.1", CSD, "COM200", 1);
        // The program's first command to the modem must be exactly "AT"; answering OK lets it go
        // on, after which ModemThread reports alive.
        talk("AT", "OK");
        for (int i = 0; i < 100 && !ModemThread.isAlive(); i++) {
            Thread.sleep(50);
        }
        // A gets one phone and the delivery flag, B two phones and no flag; the later tests rely
        // on these numbers and flags.
        try (Socket s = login()) {
            assertEquals(OK, type(ask(s, REGISTERDEVICE, device(A, "pump", "+70000000011", "", true).serialize())));
            assertEquals(OK, type(ask(s, REGISTERDEVICE, device(B, "tank", "+70000000021", "+70000000022", false).serialize())));
        }
    }

    @AfterClass
    public static void stop() {
        socat.destroy();
        new File("COM200").delete();
    }

    /**
     * Builds a device in which only the IMEI, description, both phones and the delivery flag vary;
     * its password "pass" is the one logIn sends.
     */
    static Device device(String imei, String description, String phone1, String phone2, boolean delivery) {
        return new Device(imei, "", description, 0, 0, true, 0, true, phone1, phone2, "", "", "pass", false, false, "",
                delivery, 0, "", "");
    }

    static Socket login() throws Exception {
        Socket s = new Socket("127.0.0.1", CLIENT);
        assertEquals(ACCESS, type(ask(s, AUTHORIZATION, "admin@@@5492")));
        return s;
    }

    /** A device logs in on its SIM 0 or 1 and is online. */
    static void logIn(Socket d, String imei, int sim) throws Exception {
        // The SIM field decides which phone a call uses: with SIM=1, B is dialled on its second
        // number, +70000000022.
        d.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=pass,CSQ=20,VER=0205,TYP=ATM,SIM=" + sim + ",\n").getBytes());
        // Polls up to 5 s until the IMEI shows as online; unlike ServiceThreadTest.logIn, it does
        // not read the server's answer.
        for (int i = 0; i < 100 && !NIOServer.imeiOnline.containsValue(imei); i++) {
            Thread.sleep(50);
        }
    }

    /** The next command (up to CR) or message (up to Ctrl-Z) the modem gets, within 20 s. */
    static String next() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Polls available() every 20 ms rather than blocking in read(), so the 20 s deadline holds
        // even when the modem is sent nothing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            if (modemIn.available() < 1) {
                Thread.sleep(20);
                continue;
            }
            int c = modemIn.read();
            // Both terminators end the result and are dropped, so a command is compared without
            // its CR and a message body without its Ctrl-Z.
            if (c == '\r' || c == 26) {
                return sb.toString();
            }
            sb.append((char) c);
        }
        throw new AssertionError("the modem got no command, only: " + sb);
    }

    static void reply(String answer) throws IOException {
        // ">" is sent as the bare prompt "\r\n> " with no line end after it, as a modem does
        // before taking a message body; every other answer is framed by CRLF.
        modemOut.write((answer.equals(">") ? "\r\n> " : "\r\n" + answer + "\r\n").getBytes());
    }

    static void talk(String command, String answer) throws Exception {
        assertEquals(command, next());
        reply(answer);
    }

    static String progress(Socket s) throws Exception {
        return new String(((ServiceMessage) object(ask(s, GETSMSPROGRESS, ""))).getData());
    }

    @Test
    public void callsRingEachDeviceOnItsCurrentSim() throws Exception {
        long since = System.currentTimeMillis();
        // B is online on SIM 1 and A is not logged in, so the call list A;B;A should dial A's
        // first phone, B's second phone, then A's first again, with ATH after each.
        try (Socket s = login(); Socket d = new Socket("127.0.0.1", DEVICES)) {
            logIn(d, B, 1);
            assertEquals(OK, type(ask(s, CALLDEVICES, A + ";" + B + ";" + A)));
            talk("ATD+70000000011;", "OK");
            talk("ATH", "OK");
            talk("ATD+70000000022;", "BUSY");
            talk("ATH", "OK");
            talk("ATD+70000000011;", "ERROR");
            talk("ATH", "OK");
            // The ready notice arrives as the answer to a polled DEVICELIST, so it must be waited
            // for before the report is asked for.
            assertEquals(CALLREPORTREADY, awaitReport(s, CALLREPORTREADY));
            String report = new String(ask(s, CALLREPORT, since + ";" + LATER));
            // The two OK and BUSY calls each leave a 0 entry for their device, and the ERROR call
            // leaves a 1 entry for A.
            assertTrue(report, report.contains(";" + A + ";pump;0\n") && report.contains(";" + B + ";tank;0\n")
                    && report.contains(";" + A + ";pump;1\n"));
        }
    }

    @Test
    public void smsGoesToEachNumberWithProgressAndReports() throws Exception {
        long since = System.currentTimeMillis();
        try (Socket s = login()) {
            // SMSDEVICES data is the text, "^^^", then the numbers joined by "%%%"; the second
            // number belongs to no device.
            assertEquals(OK, type(ask(s, SMSDEVICES, "hello^^^+70000000011%%%+70000000099")));
            talk("AT+CMGF=1", "OK");
            // The progress answer falls from 2 to 1 to 0 as the two numbers are worked through,
            // each step checked between the modem's commands.
            assertEquals("2", progress(s));
            talk("AT+CMGS=\"+70000000011\"", ">");
            talk("hello", "OK");
            talk("AT+CMGF=1", "OK");
            assertEquals("1", progress(s));
            // An error in place of the ">" prompt means no body is sent for this number, so the
            // next command the modem sees is the one checked in a later step.
            talk("AT+CMGS=\"+70000000099\"", "+CMS ERROR: 304");
            assertEquals(SMSREPORTREADY, awaitReport(s, SMSREPORTREADY));
            assertEquals("0", progress(s));
            String report = new String(ask(s, SMSREPORT, since + ";" + LATER));
            // Only +70000000011 maps to a device (A), so only it appears in the device report,
            // while the raw report lists both numbers: 0 for the sent one and 1 for the failed
            // one.
            assertTrue(report, report.contains(";" + A + ";pump;0\n"));
            assertEquals(RAWSMSREPORTREADY, awaitReport(s, RAWSMSREPORTREADY));
            String raw = new String(ask(s, RAWSMSREPORT, ""));
            assertTrue(raw, raw.contains(";+70000000011;;0\n") && raw.contains(";+70000000099;;1\n"));
        }
    }

    @Test
    public void pduSmsIsSentWithTheLengthAfterTheSmscPart() throws Exception {
        long since = System.currentTimeMillis();
        // The 16 hex digits before the joint are the SMSC part; the other 34 hex digits make 17
        // octets, which is the length AT+CMGS must carry.
        String pdu = "07919761980614F8" + "01000B919700000011F1000004D4F29C0E";
        try (Socket s = login()) {
            // PDUSMSDEVICES data is "imei;pdu" pairs joined by "%%%"; the modem is switched to PDU
            // mode (AT+CMGF=0) before each one.
            assertEquals(OK, type(ask(s, PDUSMSDEVICES, A + ";" + pdu + "%%%" + B + ";" + pdu)));
            talk("AT+CMGF=0", "OK");
            talk("AT+CMGS=17", ">");
            talk(pdu, "OK");
            talk("AT+CMGF=0", "OK");
            talk("AT+CMGS=17", "+CMS ERROR: 304");
            assertEquals(UPDREPORTREADY, awaitReport(s, UPDREPORTREADY));
            String report = new String(ask(s, UPDREPORT, since + ";" + LATER));
            // The sent PDU for A is reported as 2 and the refused one for B as 3.
            assertTrue(report, report.contains(";" + A + ";pump;2\n") && report.contains(";" + B + ";tank;3\n"));
        }
    }

    @Test
    public void deliverySmsNamesOnlyADeviceWithTheFlag() throws Exception {
        // B logs in first and has no delivery flag, so the first command that reaches the modem
        // must belong to A's login.
        try (Socket s = login(); Socket b = new Socket("127.0.0.1", DEVICES); Socket a = new Socket("127.0.0.1", DEVICES)) {
            assertEquals(OK, type(ask(s, SETDELSET, "+70000000077")));
            logIn(b, B, 0);
            logIn(a, A, 0);
            talk("AT+CMGF=1", "OK");
            talk("AT+CMGS=\"+70000000077\"", ">");
            String text = next();
            reply("OK");
            assertTrue(text, text.startsWith("pump " + A + " online "));
            // Clears the delivery number so that later tests in this class, which also log devices
            // in, do not make the modem send an SMS.
            assertEquals(OK, type(ask(s, SETDELSET, "")));
        }
    }

    @Test
    public void csdClientUsesTheModemWhileQueuedWorkWaits() throws Exception {
        try (Socket s = login()) {
            try (Socket app = new Socket("127.0.0.1", CSD)) {
                // A raw line from the CSD client is passed to the modem unchanged, with its CR as
                // terminator, and the test checks it arrives before anything else.
                app.getOutputStream().write("ATD+70000000011\r".getBytes());
                assertEquals("ATD+70000000011", next());
                // The call job is accepted while the modem is busy with the CSD session; it waits
                // instead of interrupting.
                assertEquals(OK, type(ask(s, CALLDEVICES, A)));
                reply("CONNECT 9600");
                assertEquals("\r\nCONNECT 9600\r\n", new String(read(app)));
                // Nothing from the queued call has reached the modem during the session.
                assertEquals(0, modemIn.available());
            }
            // Once the CSD socket closes, the queued voice call (ATD with ";") takes the modem.
            talk("ATD+70000000011;", "NO ANSWER");
            talk("ATH", "OK");
            assertEquals(CALLREPORTREADY, awaitReport(s, CALLREPORTREADY));
        }
    }
}
