/*
 * Runs the program with the com0com tool linked from stubs/com0com64 and checks COM-type devices.
 * Before the start, setup stores a device whose pair does not exist and installs a pair that no
 * device uses. The tests then check the pairs after start, the pair a new device gets and loses,
 * that a comparison of pairs keeps numbers of different lengths, and the bridging of a logged-in
 * device socket to the application end of its pair. Everything printed is copied into OUT, so
 * tests wait for the program's log lines.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;
import utils.Com0Com;

/**
 * COM-type devices on the com0com stand-in, linked as start.sh links it.
 */
public class ComDeviceTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    /**
     * Relative to the working directory that the WorkDir rule sets up.
     */
    private static final Path LINK = Paths.get("com0com64");
    private static final String STORED = "356000000000110";
    private static final String NEW = "356000000000100";
    private static final String BRIDGED = "356000000000130";
    /**
     * Collects everything printed to standard output after start; it only grows, and waitOpened
     * searches all of it.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * True only when start made the link, so stop deletes a link it created and never one that was
     * already there.
     */
    private static boolean linked;

    @BeforeClass
    public static void start() throws Exception {
        // NOFOLLOW_LINKS makes an existing link count even when its target is missing.
        if (!Files.exists(LINK, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(LINK, Paths.get("stubs/com0com64"));
            linked = true;
        }
        // The tee keeps output on the console as well; autoflush pushes each println into OUT at
        // once.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, OUT), true));
        // before the start: a stored COM device whose pair is gone, and a pair no device uses
        DeviceFactory.connect();
        // Ip "110" and port 111 with type 0: the start test expects this device's pair as COM110
        // and COM111.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:ChannelServer");
                PreparedStatement p = c.prepareStatement("insert into devices (imei, ip, port, type) values (?, ?, ?, 0);")) {
            p.setString(1, STORED);
            p.setString(2, "110");
            p.setInt(3, 111);
            p.execute();
        }
        // Installs COM120 and COM121 with no device behind them, which the start test expects the
        // program to remove; waitFor blocks until the tool exits.
        new ProcessBuilder("com0com64/setupc.exe", "--silent", "install", "portName=COM120,dcd=ropen",
                "portName=COM121,dcd=ropen")
                .start().waitFor();
        WorkDir.write("config/ipport.ini", "127.0.0.1", "127.0.0.1", "24100", "24199", "100");
        Program.start("127.0.0.1", 24001, "127.0.0.1", 24002, "", 0, "", 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The three imeis are joined with ";" so one call removes whatever the tests left behind.
        DeviceFactory.removeDevices(STORED + ";" + NEW + ";" + BRIDGED);
        if (linked) {
            Files.delete(LINK);
        }
    }

    private static void waitOpened(String com) throws InterruptedException {
        // The deadline is 20 s, checked every 100 ms; the whole of OUT is searched, so a matching
        // line from any earlier point also counts.
        long end = System.currentTimeMillis() + 20000;
        while (!OUT.toString().contains("got COM port: " + com)) {
            assertTrue(com + " was not opened", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void startInstallsTheStoredPairsAndRemovesTheOthers() throws Exception {
        String list = Com0Com.getList();
        assertTrue(list, list.contains("=COM110,") && list.contains("=COM111,"));
        assertFalse(list, list.contains("=COM120,"));
        // Bridge threads are keyed as "ip@port", here "110@111".
        assertTrue(WorkerThread.singleThreads.get("110@111").isAlive());
        waitOpened("COM111");
    }

    @Test
    public void registeredComDeviceHasItsPairUntilRemoved() throws Exception {
        // No ip or port is given; the test expects the device to get ip "100" and port 101.
        assertTrue(DeviceFactory.addDevice(new Device(new String[]{"imei=" + NEW, "type=0"})));
        Device d = DeviceFactory.getDevice(NEW);
        assertEquals("100", d.getIP());
        assertEquals(101, (int) d.getPort());
        String list = Com0Com.getList();
        assertTrue(list, list.contains("=COM100,") && list.contains("=COM101,"));
        SingleVCOMThread bridge = WorkerThread.singleThreads.get("100@101");
        waitOpened("COM101");
        // registered again: it keeps its pair
        assertTrue(DeviceFactory.addDevice(new Device(new String[]{"imei=" + NEW, "type=0"})));
        assertEquals("100", DeviceFactory.getDevice(NEW).getIP());

        // Removal must uninstall only this device's pair, keep COM110, stop the bridge within 5 s
        // and drop its map entry.
        DeviceFactory.removeDevices(NEW);
        list = Com0Com.getList();
        assertFalse(list, list.contains("=COM100,"));
        assertTrue(list, list.contains("=COM110,"));
        bridge.join(5000);
        assertFalse(bridge.isAlive());
        assertNull(WorkerThread.singleThreads.get("100@101"));
    }

    @Test
    public void comDifferencesKeepAPairWhoseNumbersDifferInLength() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:ChannelServer")) {
            // Ip "9" has one digit while port 10 has two, so the two numbers of the pair differ in
            // length.
            c.createStatement().execute("insert into devices (imei, ip, port, type) values ('356000000000190', '9', 10, 0);");
        }
        try {
            Com0Com.install(9, 10);
            // The pairs file is read after install and again after removeComDifferences; equal
            // text means the pair 9/10 was kept.
            String pairs = new String(Files.readAllBytes(Paths.get("COM0COM.pairs")));
            DeviceFactory.removeComDifferences();
            assertEquals(pairs, new String(Files.readAllBytes(Paths.get("COM0COM.pairs"))));
        } finally {
            DeviceFactory.removeDevices("356000000000190");
        }
    }

    @Test(timeout = 60000)
    public void loggedInComDeviceIsBridgedToTheApplicationEndOfItsPair() throws Exception {
        // Only log lines printed after this offset count, so lines from earlier tests cannot
        // satisfy the wait.
        int from = OUT.size();
        assertTrue(DeviceFactory.addDevice(new Device(new String[]{"imei=" + BRIDGED, "type=0", "password=pass"})));
        Device d = DeviceFactory.getDevice(BRIDGED);
        // The application side opens the file "COM" + ip, while the bridge is expected to open
        // "COM" + port.
        try (Socket device = new Socket("127.0.0.1", 24001); RandomAccessFile app = new RandomAccessFile("COM" + d.getIP(), "rw")) {
            DeviceSideTest.await("streams for COM" + d.getPort(), 20000, () -> {
                String out = OUT.toString();
                int opened = out.indexOf("got COM port: COM" + d.getPort(), from);
                // "got streams" must appear after the matching "got COM port" line.
                return opened >= 0 && out.indexOf("got streams", opened) > 0;
            });
            device.setSoTimeout(10000);
            InputStream in = device.getInputStream();
            device.getOutputStream().write(DeviceSideTest.line(BRIDGED, "pass").getBytes());
            String reply = "";
            // Reads the login reply byte by byte up to '\r'; a data-mode reply ends with
            // ",MOD=DAT,".
            for (int c = in.read(); c != '\r'; c = in.read()) {
                reply += (char) c;
            }
            assertTrue(reply, reply.endsWith(",MOD=DAT,"));
            DeviceSideTest.await("device held", 10000, () -> NIOServer.imeiOnline.containsValue(BRIDGED));
            device.getOutputStream().write("to app".getBytes());
            byte[] got = new byte[6];
            app.readFully(got);
            assertEquals("to app", new String(got));
            app.write("to device".getBytes());
            assertEquals("to device", new String(in.readNBytes(9)));
            // many pieces while the bridge writes the earlier ones
            StringBuilder sent = new StringBuilder();
            // 300 four-digit pieces, 1200 bytes in all, sent 2 ms apart; the single string
            // comparison below checks that none is lost or reordered.
            for (int i = 0; i < 300; i++) {
                String piece = String.format("%04d", i);
                device.getOutputStream().write(piece.getBytes());
                sent.append(piece);
                Thread.sleep(2);
            }
            // A FileInputStream on the same descriptor gives available(), so the wait below reads
            // without blocking.
            InputStream end = new FileInputStream(app.getFD());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            DeviceSideTest.await("all pieces at the application end", 20000, () -> {
                while (end.available() > 0) {
                    read.write(end.read());
                }
                return read.size() >= sent.length();
            });
            assertEquals(sent.toString(), read.toString());
        } finally {
            DeviceFactory.removeDevices(BRIDGED);
        }
    }
}
