package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import service.ATMCommand;
import service.FirmUpdate;
import service.RemoteSettings;
import service.RemoteSettingsATM;
import service.ServiceThread;
import service.SingleService;

import testutil.Program;
import testutil.WorkDir;

/**
 * The device side on the running program: devices and applications played with sockets on
 * 127.0.0.1. Devices 1..9 are known (application address 127.0.0.1:25010+n); device 9 stays idle.
 */
public class DeviceSideTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    static final String IP = "127.0.0.1";
    /**
     * The port devices connect to; device n's application listens on 25010 + n.
     */
    static final int DEVICES = 25000;
    /**
     * Device 9 logs in during setup and never sends again, so idleDeviceIsDropped can wait for the
     * server to drop it.
     */
    static Dev idle;

    @BeforeClass
    public static void startProgram() throws Exception {
        WorkDir.write("config/com.ini", "no");
        // Ports for new devices come from 25100..25199; newDeviceModes expects 25100 and then
        // 25101.
        WorkDir.write("config/ipport.ini", IP, IP, "25100", "25199", "16");
        Program.start(IP, DEVICES, IP, 25001, "", 0, "", WorkerThread.NOADD);
        // Waits until the application server's selector exists before devices are added.
        await("application server", 30000, () -> NIOAppServer.selector != null);
        for (int i = 1; i <= 9; i++) {
            // Device parses "key=value" strings, here split on "~"; for n = 1 the imei is
            // 350000000000001 and the port is 25011.
            DeviceFactory.addDevice(new Device(("imei=" + imei(i) + "~description=dev" + i + "~type=1~password=pass" + i
                    + "~ip=" + IP + "~port=" + (25010 + i)).split("~")));
        }
        idle = login(imei(9), "pass9", "DAT");
    }

    @Test
    public void knownDeviceLogsIn() throws Exception {
        try (Dev d = login(imei(1), "pass1", "DAT")) {
            // The reply opens with 14 digits in yyyyMMddHHmmss form, which must lie within 60 s of
            // the local clock.
            long time = new SimpleDateFormat("yyyyMMddHHmmss").parse(d.reply.substring(0, 14)).getTime();
            assertTrue(d.reply, Math.abs(System.currentTimeMillis() - time) < 60000);
            assertEquals("1", query("select state from devices where imei=?", imei(1)));
            // The CSQ=20 sent in the login line is expected as the stored signal.
            assertEquals("20", query("select signal from gprs where imei=?", imei(1)));
        }
        try (Dev d = new Dev(line(imei(1), "wrong1"))) {
            assertTrue(d.closed());
        }
        // An imei with letters in it closes the connection.
        try (Dev d = new Dev("AT$IMEI=35x00,PSW=pass1,\n")) {
            assertTrue(d.closed());
        }
        // a start that never ends its line is dropped after maxStartParts pieces
        try (Dev d = new Dev("AT$")) {
            // Sends maxStartParts single-byte pieces 100 ms apart, none of which ends the line.
            for (int i = 0; i < WorkerThread.maxStartParts; i++) {
                Thread.sleep(100);
                d.send("X");
            }
            assertTrue(d.closed());
        }
    }

    @Test
    public void newDeviceModes() throws Exception {
        // AUTOADD: the device is stored with the first pool address, 25100, and that port accepts
        // a connection.
        WorkerThread.newMode = WorkerThread.AUTOADD;
        try (Dev d = login(imei(21), "pass21", "DAT")) {
            assertEquals(IP + ":25100", query("select ip || ':' || port from devices where imei=?", imei(21)));
            assertEquals("1", query("select state from devices where imei=?", imei(21)));
            new Socket(IP, 25100).close();
        }

        // REQUESTADD: the password waits in newDevices and nothing is stored. The timer is cut to
        // 300 ms so that writing allowedImei.ini is picked up quickly, after which the session is
        // closed and the device is stored at 25101.
        WorkerThread.newMode = WorkerThread.REQUESTADD;
        WorkerThread.allowedImsTimer.setInitialDelay(300);
        WorkerThread.allowedImsTimer.setDelay(300);
        try (Dev d = login(imei(22), "pass22", "DAT")) {
            assertEquals("pass22", ServiceThread.newDevices.get(imei(22)));
            assertNull(query("select imei from devices where imei=?", imei(22)));
            WorkDir.write("allowedImei.ini", imei(22));
            assertTrue(d.closed());
        }
        assertEquals(IP + ":25101", query("select ip || ':' || port from devices where imei=?", imei(22)));
        try (Dev d = login(imei(22), "pass22", "DAT")) {
            assertEquals("1", query("select state from devices where imei=?", imei(22)));
        }

        // NOADD: the login still gets a DAT reply, but the device is neither pending nor stored.
        WorkerThread.newMode = WorkerThread.NOADD;
        try (Dev d = login(imei(23), "pass23", "DAT")) {
            assertFalse(ServiceThread.newDevices.containsKey(imei(23)));
            assertNull(query("select imei from devices where imei=?", imei(23)));
        }
    }

    @Test
    public void relay() throws Exception {
        try (Dev d = login(imei(2), "pass2", "DAT"); Socket app = new Socket(IP, 25012)) {
            app.setSoTimeout(10000);
            app.getOutputStream().write("to device".getBytes());
            assertEquals("to device", new String(d.read(9)));
            // ISO-8859-1 maps each byte to one char and back, so the keepalive bytes arrive
            // unchanged.
            d.send(new String(WorkerThread.keepalive, "ISO-8859-1"));
            Thread.sleep(300);
            d.send("to app");
            assertEquals("to app", new String(app.getInputStream().readNBytes(6)));
        }
    }

    /** Each way more than the sockets hold before the reader starts: the rest goes out as it reads. */
    @Test
    public void relayOfMoreThanTheSocketsHold() throws Exception {
        DeviceFactory.addDevice(new Device(("imei=" + imei(40) + "~description=dev40~type=1~password=pass40~ip=" + IP
                + "~port=25050").split("~")));
        // 8 << 20 is 8388608 zero bytes in each direction.
        byte[] data = new byte[8 << 20];
        try (Dev d = login(imei(40), "pass40", "DAT"); Socket app = new Socket(IP, 25050)) {
            app.setSoTimeout(10000);
            d.send(new String(WorkerThread.keepalive, "ISO-8859-1"));
            Thread.sleep(300);
            app.getOutputStream().write(data);
            // The pause lets the writer fill the socket buffers before the reader starts.
            Thread.sleep(2000);
            assertEquals(data.length, d.read(data.length).length);
            d.s.getOutputStream().write(data);
            Thread.sleep(2000);
            assertEquals(data.length, app.getInputStream().readNBytes(data.length).length);
        }
    }

    @Test
    public void idleDeviceIsDropped() throws Exception {
        // Waits up to 180 s for state 0; a dropped device must also have recorded some traffic.
        await("idle device dropped", 180000, () -> "0".equals(query("select state from devices where imei=?", imei(9))));
        assertTrue(idle.closed());
        assertTrue(Integer.parseInt(query("select traffic from gprs where imei=?", imei(9))) > 0);
    }

    @Test
    public void tc65Settings() throws Exception {
        // Queueing breaks the current session, so the next login gets mode "SET,PSW=svc3" and the
        // job.
        queueTC65(imei(3), "svc3");
        try (Dev d = login(imei(3), "pass3", "SET,PSW=svc3")) {
            d.send("PASSOK");
            assertEquals("settings", new String(d.read(8)));
            // The job is expected to end with result 0 after SETTINGSOK, with result 3 after
            // PASSWRONG, and to leave tc65Settings empty.
            d.send("SETTINGSOK");
            assertTrue(d.closed());
        }
        awaitResult("set", imei(3), "0");
        queueTC65(imei(4), "svc4");
        try (Dev d = login(imei(4), "pass4", "SET,PSW=svc4")) {
            d.send("PASSWRONG");
            assertTrue(d.closed());
        }
        awaitResult("set", imei(4), "3");
        assertTrue(WorkerThread.tc65Settings.isEmpty());
    }

    @Test
    public void atmSettings() throws Exception {
        // Pairs are separated by "^^^" and each command from its answer by "%%%"; the device is
        // sent "AT+A\r" and answers with OKA.
        queueATM(imei(5), "svc5");
        try (Dev d = login(imei(5), "pass5", "SET,PSW=svc5")) {
            d.send("PASSOK");
            assertEquals("AT+A\r", new String(d.read(5)));
            d.send("OKA%%%1");
            assertEquals("AT+B\r", new String(d.read(5)));
            d.send("OK\r\n");
            assertTrue(d.closed());
        }
        awaitResult("set", imei(5), "0");
        // a wrong answer ends the session; the job is dropped as failed after maxRemAttempts
        queueATM(imei(6), "svc6");
        // Each of the maxRemAttempts sessions fails on a wrong answer; the job stays queued until
        // the next DAT login records result 2 and removes it.
        for (int i = 0; i < NIOServer.maxRemAttempts; i++) {
            try (Dev d = login(imei(6), "pass6", "SET,PSW=svc6")) {
                d.send("PASSOK");
                d.read(5);
                d.send("BAD%%%1");
                assertTrue(d.closed());
            }
        }
        assertTrue(WorkerThread.atmSettings.containsKey(imei(6)));
        try (Dev d = login(imei(6), "pass6", "DAT")) {
            awaitResult("set", imei(6), "2");
            assertFalse(WorkerThread.atmSettings.containsKey(imei(6)));
        }
    }

    @Test
    public void firmwareUpdate() throws Exception {
        // 1500 bytes of a..z repeated form two pages. Each page goes out as a 4-digit length, the
        // bytes and '\r': 4 + 1024 + 1 = 1029 and 4 + 476 + 1 = 481.
        byte[] fw = new byte[1500];
        for (int i = 0; i < fw.length; i++) {
            fw[i] = (byte) ('a' + i % 26);
        }
        String text = new String(fw);
        queueFirmware(imei(7), "svc7", fw);
        try (Dev d = login(imei(7), "pass7", "FRM,PSW=svc7,PAG=0000")) {
            d.send("PASSOK");
            assertEquals("1024" + text.substring(0, 1024) + "\r", new String(d.read(1029)));
            d.send("OK%%%1");
            assertEquals("0476" + text.substring(1024) + "\r", new String(d.read(481)));
            d.send("OK%%%2");
            // Then the 11-character "at$boot end", sent with the same framing, takes 16 bytes; OK
            // gives result 2, and ERR in the second session gives result 4.
            assertEquals("0011at$boot end\r", new String(d.read(16)));
            d.send("OK\r\n");
            assertTrue(d.closed());
        }
        awaitResult("firm", imei(7), "2");
        queueFirmware(imei(8), "svc8", fw);
        try (Dev d = login(imei(8), "pass8", "FRM,PSW=svc8,PAG=0000")) {
            d.send("PASSOK");
            d.read(1029);
            d.send("ERR%%%1");
            assertTrue(d.closed());
        }
        awaitResult("firm", imei(8), "4");
        assertTrue(WorkerThread.updateFirmware.isEmpty());
    }

    @Test
    public void firmwareUpdateOfAnImeiWithLeadingZero() throws Exception {
        // 350000000000061 with its first digit replaced becomes 050000000000061, so the imei
        // string keeps a leading zero.
        String im = "0" + imei(61).substring(1);
        DeviceFactory.addDevice(new Device(("imei=" + im + "~type=1~password=pass61~ip=" + IP + "~port=25061").split("~")));
        queueFirmware(im, "svc61", new byte[10]);
        try (Dev d = login(im, "pass61", "FRM,PSW=svc61,PAG=0000")) {
            d.send("PASSWRONG");
            assertTrue(d.closed());
        } finally {
            // Clears the queued job even when the assertion fails, so later tests do not see it.
            WorkerThread.deleteRemoteEntries(im);
        }
        awaitResult("firm", im, "5");
    }

    @Test
    public void newDeviceWithNoFreeAddressIsDropped() throws Exception {
        // The pool is narrowed to the single port 25100, and the test expects the new device to
        // get a DAT reply and then be dropped.
        WorkDir.write("config/ipport.ini", IP, IP, "25100", "25100", "16");
        WorkerThread.newMode = WorkerThread.AUTOADD;
        try (Dev d = new Dev(line(imei(62), "pass62"))) {
            // 24 bytes is the 14-digit time plus ",MOD=DAT," and '\r'.
            assertTrue(new String(d.read(24)).endsWith(",MOD=DAT,\r"));
            assertTrue(d.closed());
        } finally {
            WorkerThread.newMode = WorkerThread.NOADD;
            WorkDir.write("config/ipport.ini", IP, IP, "25100", "25199", "16");
        }
    }

    // queued the way SingleService queues them
    static void queueTC65(String imei, String pass) {
        // Attempts start at 0 and breakConnection ends the current session, so the job waits for
        // the next login.
        RemoteSettings.attempts.put(imei, 0);
        RemoteSettings.servicePass.put(imei, pass);
        WorkerThread.tc65Settings.put(imei, new RemoteSettings("settings".getBytes()));
        NIOServer.breakConnection(imei);
    }

    static void queueATM(String imei, String pass) throws IOException {
        RemoteSettingsATM.attempts.put(imei, 0);
        RemoteSettingsATM.servicePass.put(imei, pass);
        WorkerThread.atmSettings.put(imei, new RemoteSettingsATM(ATMCommand.getCommandsFromString("AT+A%%%OKA^^^AT+B%%%OKB")));
        NIOServer.breakConnection(imei);
    }

    static void queueFirmware(String imei, String pass, byte[] fw) {
        // Firmware jobs start with ATTEMPTSUNKNOWN rather than 0.
        FirmUpdate.attempts.put(imei, SingleService.ATTEMPTSUNKNOWN);
        FirmUpdate.servicePass.put(imei, pass);
        WorkerThread.updateFirmware.put(imei, new FirmUpdate(FirmUpdate.cutToPages(fw)));
        NIOServer.breakConnection(imei);
    }

    static String imei(int n) {
        // For example, imei(3) is "350000000000003".
        return "" + (350000000000000L + n);
    }

    static String line(String imei, String pass) {
        // The line ends with '\n' and declares TYP=TC65.
        return "AT$IMEI=" + imei + ",PSW=" + pass + ",CSQ=20,VER=10,TYP=TC65,\n";
    }

    /** Logs in, checks the mode in the reply and waits until the server holds the device. */
    static Dev login(String imei, String pass, String mode) throws Exception {
        Dev d = new Dev(line(imei, pass));
        StringBuilder b = new StringBuilder();
        // Reads byte by byte until '\r' or end of stream, so a closed socket yields a partial
        // reply and the match below fails.
        for (int c = d.in.read(); c != -1; c = d.in.read()) {
            b.append((char) c);
            if (c == '\r') {
                break;
            }
        }
        d.reply = b.toString();
        // Pattern.quote makes a mode such as "SET,PSW=svc3" match literally.
        assertTrue(d.reply, d.reply.matches("\\d{14},MOD=" + Pattern.quote(mode) + ",\r"));
        await("device held", 10000, () -> NIOServer.imeiOnline.containsValue(imei));
        return d;
    }

    static void awaitResult(String table, String imei, String result) throws Exception {
        // The table name is placed into the SQL text in quotes, and only the imei is bound as a
        // parameter.
        await(table + " entry " + result, 10000, () -> result.equals(query("select result from '" + table + "' where imei=?", imei)));
    }

    static void await(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the first sleep and then every 100 ms; fail throws once
        // the deadline has passed.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            Thread.sleep(100);
        }
    }

    static String query(String sql, String imei) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:ChannelServer");
                PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, imei);
            try (ResultSet rs = p.executeQuery()) {
                // Returns the first column of the first row as a string, or null when there is no
                // row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static class Dev implements Closeable {
        final Socket s;
        final InputStream in;
        String reply;

        Dev(String start) throws IOException {
            s = new Socket(IP, DEVICES);
            // The 10 s timeout keeps reads from hanging, and TCP_NODELAY sends small pieces at
            // once.
            s.setSoTimeout(10000);
            s.setTcpNoDelay(true);
            in = s.getInputStream();
            send(start);
        }

        void send(String text) throws IOException {
            // ISO-8859-1 turns each char into exactly one byte.
            s.getOutputStream().write(text.getBytes("ISO-8859-1"));
        }

        byte[] read(int n) throws IOException {
            // Returns fewer than n bytes if the stream ends first.
            return in.readNBytes(n);
        }

        boolean closed() throws IOException {
            try {
                // -1 means the server closed the connection, a timeout means it is still open, and
                // a SocketException such as a reset also counts as closed; a byte that arrives in
                // time is consumed.
                return in.read() == -1;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (SocketException e) {
                return true;
            }
        }

        @Override
        public void close() throws IOException {
            s.close();
        }
    }
}
