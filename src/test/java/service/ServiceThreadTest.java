/*
 * Exercises the management-client port of one running program without a modem, sending
 * ServiceMessages and reading back serialized answers. The class setup writes config files and
 * starts the program in WorkerThread.REQUESTADD mode, with IP devices addressed from port 22100
 * on. The ask, type, object and read helpers are shared with ModemThreadTest. Devices are
 * simulated by plain sockets that send the field login line and then answer the server's commands.
 * All tests share one database in name order, and devicesAreRegisteredEditedAndRemoved expects an
 * empty device list on entry.
 */
package service;

import static enums.ServiceMessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import channelserver.Device;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testutil.Program;
import testutil.WorkDir;

/**
 * The management client's endpoint of a running program. Tests share one database and run by
 * name: those before devicesAreRegisteredEditedAndRemoved add no device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceThreadTest {

    static final int DEVICES = 22001, CLIENT = 22002;

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @BeforeClass
    public static void start() throws Exception {
        // REQUESTADD makes unknown devices that log in wait in the NEW list for the user instead
        // of being added.
        start(DEVICES, CLIENT, "22100", WorkerThread.REQUESTADD);
    }

    /** The program without COM ports, new IP devices from 127.0.0.1:firstPort on. */
    static void start(int devices, int client, String firstPort, int newMode) throws Exception {
        // Without COM ports and with an empty CSD address, port 0 and empty COM name, CALLDEVICES
        // answers NOMODEM.
        WorkDir.write("config/com.ini", "no");
        WorkDir.write("config/ipport.ini", "127.0.0.1", "127.0.0.1", firstPort, "22999");
        Program.start("127.0.0.1", devices, "127.0.0.1", client, "", 0, "", newMode);
    }

    /** Answer bytes: the first within 10 s, then all that follows without a pause of 300 ms. */
    static byte[] read(Socket s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The first read waits up to 10 s; after each chunk the for-update drops the timeout to
        // 300 ms, so the answer ends at the first 300 ms pause or when the stream ends.
        s.setSoTimeout(10000);
        try {
            for (int n; (n = s.getInputStream().read(buf)) > 0; s.setSoTimeout(300)) {
                out.write(buf, 0, n);
            }
        } catch (SocketTimeoutException e) {
        }
        return out.toByteArray();
    }

    static byte[] ask(Socket s, ServiceMessage m) throws IOException {
        s.getOutputStream().write(m.serialize());
        return read(s);
    }

    static byte[] ask(Socket s, ServiceMessageType type, String data) throws IOException {
        return ask(s, type, data.getBytes());
    }

    static byte[] ask(Socket s, ServiceMessageType type, byte[] data) throws IOException {
        return ask(s, new ServiceMessage(type, data));
    }

    /**
     * Answers on the client port are Java-serialized objects: a ServiceMessage, or for DEVICELIST
     * an ArrayList of Device.
     */
    static Object object(byte[] b) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }

    static ServiceMessageType type(byte[] b) throws Exception {
        Object o = object(b);
        // Any other object, such as a device list, gives null, so comparing it against a message
        // type fails the assertion instead of throwing.
        return o instanceof ServiceMessage ? ((ServiceMessage) o).getType() : null;
    }

    static Socket login() throws Exception {
        Socket s = new Socket("127.0.0.1", CLIENT);
        assertEquals(ACCESS, type(ask(s, AUTHORIZATION, "admin@@@5492")));
        return s;
    }

    static Device device(Socket s, String imei) throws Exception {
        // Linear search over the whole list; null if no registered device has the IMEI.
        for (Device d : (ArrayList<Device>) object(ask(s, DEVICELIST, ""))) {
            if (d.getImei().equals(imei)) {
                return d;
            }
        }
        return null;
    }

    /** A device logs in as in the field; returns the server's answer once the device is online. */
    static String logIn(Socket d, String imei, String password) throws Exception {
        // No SIM field here, unlike ModemThreadTest.logIn; the server's answer is read first and
        // then the IMEI is awaited among the online ones for up to 5 s.
        d.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=" + password + ",CSQ=20,VER=0205,TYP=ATM,\n").getBytes());
        String answer = new String(read(d));
        for (int i = 0; i < 100 && !NIOServer.imeiOnline.containsValue(imei); i++) {
            Thread.sleep(50);
        }
        return answer;
    }

    static String say(Socket d, String text) throws IOException {
        d.getOutputStream().write(text.getBytes());
        return new String(read(d));
    }

    /**
     * Every device built here has the same first phone; only the IMEI, description and password
     * vary.
     */
    static Device ipDevice(String imei, String description, String password) {
        return new Device(imei, "", description, 0, 0, true, 0, true, "+70000000001", "", "", "", password, false,
                false, "", false, 0, "", "");
    }

    @Test
    public void aDeviceOfAClassTheServerLacksIsRejectedAndTheConnectionClosed() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so only the class name changes; "Devize"
        // has the same length as "Device", which keeps the serialized string lengths valid, yet
        // the class cannot be found on the server side.
        byte[] d = new String(ipDevice("356000000000010", "pump", "pass10").serialize(), "ISO-8859-1")
                .replace("channelserver.Device", "channelserver.Devize").getBytes("ISO-8859-1");
        try (Socket s = login()) {
            assertEquals(REJECT, type(ask(s, EDITDEVICE, d)));
            // A read of -1 shows that the server closed the connection after REJECT.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void atmSettingsWithoutAnswersAreAFormatError() throws Exception {
        try (Socket s = login()) {
            // Unlike the accepted form in reportsAreReadyWhenTheDevicesAnswer, the command part
            // lacks its "%%%" expected answer.
            assertEquals(ERRORFILEFORMAT, type(ask(s, REMOTESETTINGS, "356000000000009=serv9@@@0@@@AT+CFG")));
        }
    }

    @Test
    public void callWithoutAModem() throws Exception {
        try (Socket s = login()) {
            assertEquals(NOMODEM, type(ask(s, CALLDEVICES, "356000000000009")));
        }
    }

    @Test
    public void deliveryNumbersAndDevicesAddress() throws Exception {
        try (Socket s = login()) {
            assertEquals(OK, type(ask(s, SETDELSET, "+70000000001;+70000000002")));
            ServiceMessage m = (ServiceMessage) object(ask(s, GETDELSET, ""));
            assertEquals(DELSET, m.getType());
            assertEquals("+70000000001;+70000000002", new String(m.getData()));
            // This answer is plain text "ip%%%port", not a serialized object, so it is read as a
            // string.
            assertEquals("127.0.0.1%%%" + DEVICES, new String(ask(s, GETDEVICEADDRESS, "")));
        }
    }

    @Test
    public void devicesAreRegisteredEditedAndRemoved() throws Exception {
        String imei = "356000000000001";
        try (Socket s = login()) {
            // NODATA holds only because the tests sorted before this one register no device.
            assertEquals(NODATA, type(ask(s, DEVICELIST, "")));
            assertEquals(OK, type(ask(s, REGISTERDEVICE, ipDevice(imei, "pump", "pass1").serialize())));
            Device d = device(s, imei);
            assertEquals("127.0.0.1:22100", d.getIP() + ":" + d.getPort());
            d.setDescription("tank");
            assertEquals(OK, type(ask(s, EDITDEVICE, d.serialize())));
            // SETOTAPTIMETABLE data is "imei;otap;timetable;password"; the stored values are read
            // back through DEVICELIST.
            assertEquals(OK, type(ask(s, SETOTAPTIMETABLE, imei + ";apn;1200;pass1")));
            d = device(s, imei);
            assertEquals("tank apn 1200", d.getDescription() + " " + d.getOTAP() + " " + d.getTimetable());
            assertEquals(OK, type(ask(s, UNREGISTERDEVICE, imei)));
            assertEquals(NODATA, type(ask(s, DEVICELIST, "")));
            // The period runs from 0 to one minute ahead; the report must hold one entry per
            // action for this IMEI: 0 and 2 with "pump", 1 with "tank".
            String report = new String(ask(s, ADDDELETEREPORT, "0;" + (System.currentTimeMillis() + 60000)), "UTF-8");
            assertTrue(report, report.contains(";0;" + imei + ";pump;"));
            assertTrue(report, report.contains(";2;" + imei + ";pump;"));
            assertTrue(report, report.contains(";1;" + imei + ";tank;"));
        }
    }

    @Test
    public void loginGivesAccessOrRejectsOrAsksForAnotherVersion() throws Exception {
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            ServiceMessage m = (ServiceMessage) object(ask(s, AUTHORIZATION, "admin@@@5492"));
            // ACCESS comes with the data "0".
            assertEquals(ACCESS + " 0", m.getType() + " " + new String(m.getData()));
        }
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            assertEquals(REJECT, type(ask(s, AUTHORIZATION, "admin@@@5493")));
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            // Bytes that are not a serialized ServiceMessage get the plain text VERSIONERROR
            // instead of an object.
            s.getOutputStream().write("hello".getBytes());
            assertEquals("VERSIONERROR", new String(read(s)));
        }
        byte[] m = new ServiceMessage(AUTHORIZATION, "admin@@@5492".getBytes()).serialize();
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            // The message is split after 20 bytes with a pause longer than read's 300 ms gap, so
            // the server must join the two parts into one message.
            s.getOutputStream().write(m, 0, 20);
            Thread.sleep(700); // a pause inside the message
            s.getOutputStream().write(m, 20, m.length - 20);
            assertEquals(ACCESS, type(read(s)));
        }
    }

    @Test
    public void newDevicesWaitForTheUser() throws Exception {
        try (Socket s = login(); Socket d2 = new Socket("127.0.0.1", DEVICES);
                Socket d3 = new Socket("127.0.0.1", DEVICES)) {
            // In REQUESTADD mode, both unknown devices go into the NEW list as
            // "imei;password;;;;-;" lines instead of being registered.
            logIn(d2, "356000000000002", "pass2");
            logIn(d3, "356000000000003", "pass3");
            String news = new String(ask(s, NEW, ""));
            assertTrue(news, news.contains("356000000000002;pass2;;;;-;\n"));
            assertTrue(news, news.contains("356000000000003;pass3;;;;-;\n"));
            // ADDNEW takes the same line format with the user's fields filled in; the added device
            // then gets a range address, 127.0.0.1.
            assertEquals(OK, type(ask(s, ADDNEW, "356000000000002;pass2;boiler;+;;-;")));
            assertEquals(OK, type(ask(s, REJECTNEW, "356000000000003")));
            // Once one device is added and the other rejected, the NEW list is empty.
            assertEquals(NODATA, type(ask(s, NEW, "")));
            Device d = device(s, "356000000000002");
            assertEquals("boiler 127.0.0.1", d.getDescription() + " " + d.getIP());
        }
    }

    @Test
    public void reportsAreReadyWhenTheDevicesAnswer() throws Exception {
        String imei = "356000000000004";
        long later = System.currentTimeMillis() + 600000;
        try (Socket s = login()) {
            assertEquals(OK, type(ask(s, REGISTERDEVICE, ipDevice(imei, "meter", "pass4").serialize())));
            // The third argument of the FIRMWAREUPDATE message is the length of the
            // "imei=password####" list at the front of data; the bytes after it are the firmware.
            byte[] list = (imei + "=serv4####").getBytes();
            byte[] data = (imei + "=serv4####FIRMWARE").getBytes();
            assertEquals(OK, type(ask(s, new ServiceMessage(FIRMWAREUPDATE, data, list.length))));
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                // The server's answer to the device's login names the mode and the service
                // password from the list, serv4, rather than the device's own pass4.
                assertTrue(logIn(d, imei, "pass4").endsWith(",MOD=FRM,PSW=serv4,PAG=0000,\r"));
                // After PASSOK the device receives the firmware bytes; its OK then ends the job
                // and the server closes the socket.
                assertEquals("FIRMWARE", say(d, "PASSOK"));
                say(d, "OK\r\n");
                assertEquals(-1, d.getInputStream().read());
            }
            assertEquals(UPDREPORTREADY, awaitReport(s, UPDREPORTREADY));
            assertTrue(new String(ask(s, UPDREPORT, "0;" + later)).contains(";" + imei + ";meter;2\n"));

            // REMOTESETTINGS data is "imei=password@@@0@@@command%%%answer"; the command reaches
            // the device CR-terminated and the device's OK matches the expected answer.
            assertEquals(OK, type(ask(s, REMOTESETTINGS, imei + "=serv4@@@0@@@AT+CFG%%%OK")));
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                assertTrue(logIn(d, imei, "pass4").endsWith(",MOD=SET,PSW=serv4,\r"));
                assertEquals("AT+CFG\r", say(d, "PASSOK"));
                say(d, "OK\r\n");
                assertEquals(-1, d.getInputStream().read());
            }
            assertEquals(SETTINGSREPORTREADY, awaitReport(s, SETTINGSREPORTREADY));
            assertTrue(new String(ask(s, SETTINGSREPORT, "0;" + later)).contains(";" + imei + ";meter;0\n"));
        }
    }

    /** DEVICELIST until it answers the given report message, for 10 s at most. */
    static ServiceMessageType awaitReport(Socket s, ServiceMessageType ready) throws Exception {
        ServiceMessageType t = null;
        // Up to ten DEVICELIST requests, each waiting up to 10 s for a first byte; the last type
        // seen is returned, so a caller's assertEquals shows what came instead.
        for (int i = 0; i < 10 && t != ready; i++) {
            t = type(ask(s, DEVICELIST, ""));
        }
        return t;
    }
}
