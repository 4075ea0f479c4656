/*
 * Tests the brace-delimited text protocol of a third-party client on the client port, next to the
 * binary management protocol on the same port. The program is started once for the class in
 * AUTOADD mode. Device logins and disconnects are pushed to the logged-in text client as ms{[...]}
 * messages, and state{...} queries return the same records. Socket helpers and device builders
 * come from ServiceThreadTest. update edits the SQLite database file directly to create rows that
 * the protocols themselves do not produce.
 */
package service;

import static enums.ServiceMessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static service.ServiceThreadTest.*;

import channelserver.WorkerThread;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.WorkDir;

/**
 * A third-party client on the management client's port of a running program that adds new devices
 * by itself.
 */
public class ForeignServiceTest {

    /**
     * Devices connect on the first port, and both text and management clients connect on the
     * second.
     */
    static final int DEVICES = 22011, CLIENT = 22012;

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @BeforeClass
    public static void start() throws Exception {
        ServiceThreadTest.start(DEVICES, CLIENT, "22110", WorkerThread.AUTOADD);
    }

    @Test
    public void thirdPartyClientSeesTheIpDevices() throws Exception {
        // This is the common prefix of the device's state record; its port part carries the 22110
        // passed to start.
        String imei = "356000000000005", state = "[imei=" + imei + ";port=127.0.0.1:22110;status=";
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            assertEquals("aok", say(s, "auth{login=admin;pass=5492}"));
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                // The unknown device logs in with a password, signal CSQ=20 and version 0205; in
                // AUTOADD mode the server accepts it and pushes its online state.
                d.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=pass5,CSQ=20,VER=0205,TYP=ATM,\n").getBytes());
                String pushed = new String(read(s));
                assertTrue(pushed, pushed.startsWith("ms{" + state + "online;"));
            }
            // Closing the device socket at the end of the inner try pushes the same record with
            // status offline.
            String pushed = new String(read(s));
            assertTrue(pushed, pushed.startsWith("ms{" + state + "offline;"));
            // Sleeping lets the server take in the unterminated fragment first, so any reply to it
            // would show up before the full query's reply.
            s.getOutputStream().write("state{all".getBytes()); // no closing brace: ignored
            Thread.sleep(300);
            String all = say(s, "state{all}");
            // Version 0205 from the login is reported as firmware=205, and the list of records
            // ends with ]}.
            assertTrue(all, all.startsWith("ms{" + state + "offline;firmware=205;") && all.endsWith("]}"));
            String one = say(s, "state{imei=" + imei + "}");
            assertTrue(one, one.startsWith("ms{" + state + "offline;") && one.contains(";signal=20"));
            // goodbye gets no reply, and the server then closes the connection, so the next read
            // gives -1.
            assertEquals("", say(s, "goodbye"));
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            // A wrong password is answered with aerr, and the connection is then closed.
            assertEquals("aerr", say(s, "auth{login=admin;pass=1111}"));
            assertEquals(-1, s.getInputStream().read());
        }
    }

    /** A third-party client and a management client, both logged in. */
    static Socket[] clients() throws Exception {
        // Both clients use the same port: s speaks the text protocol, and m logs in through the
        // management protocol with login and password joined by @@@.
        Socket s = new Socket("127.0.0.1", CLIENT), m = new Socket("127.0.0.1", CLIENT);
        assertEquals("aok", say(s, "auth{login=admin;pass=5492}"));
        assertEquals(ACCESS, type(ask(m, AUTHORIZATION, "admin@@@5492")));
        return new Socket[] {s, m};
    }

    static void update(String sql, String imei) throws Exception {
        // Each call opens its own connection to the program's ChannelServer database file and
        // closes it at the end of the try.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:ChannelServer");
                PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, imei);
            p.execute();
        }
    }

    @Test
    public void devicesMissingFromTheDatabaseLeaveTheServiceRunning() throws Exception {
        String imei = "356000000000006";
        Socket[] c = clients();
        try (Socket s = c[0]; Socket m = c[1]) {
            // In NOADD mode the unknown device 356000000000007 is not added. The mode is restored
            // in finally so that the program shared by the other tests keeps adding new devices
            // even if this login fails.
            WorkerThread.newMode = WorkerThread.NOADD;
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                logIn(d, "356000000000007", "pass7");
            } finally {
                WorkerThread.newMode = WorkerThread.AUTOADD;
            }
            // Registered through the management client, the device gets a login reply ending in
            // ,MOD=DAT,.
            assertEquals(OK, type(ask(m, REGISTERDEVICE, ipDevice(imei, "well", "pass6").serialize())));
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                assertTrue(logIn(d, imei, "pass6").endsWith(",MOD=DAT,\r"));
                // Unregistering the device while it is connected makes the server close its
                // socket.
                assertEquals(OK, type(ask(m, UNREGISTERDEVICE, imei)));
                assertEquals(-1, d.getInputStream().read());
            }
            // The report covers the span from 0 to one minute ahead, so it includes the
            // registration just made with the name well.
            String report = new String(ask(m, ADDDELETEREPORT, "0;" + (System.currentTimeMillis() + 60000)), "UTF-8");
            assertTrue(report, report.contains(";1;" + imei + ";well;"));
        }
    }

    @Test
    public void stateOfAllSkipsComDevicesAndARefusedLoginIsNotPushed() throws Exception {
        String imei = "356000000000008", com = "356000000000009";
        Socket[] c = clients();
        try (Socket s = c[0]; Socket m = c[1]) {
            assertEquals(OK, type(ask(m, REGISTERDEVICE, ipDevice(imei, "tank", "pass8").serialize())));
            // The row is inserted directly with type 0, and state{all} must leave it out.
            update("insert into devices (imei, ip, port, type) values (?, '100', 101, 0);", com);
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                // A login with the wrong password is dropped, and no online state is pushed; the
                // absence of "online" in the full state confirms this.
                d.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=wrong8,CSQ=20,VER=0205,TYP=ATM,\n").getBytes());
                assertEquals(-1, d.getInputStream().read());
            }
            String all = say(s, "state{all}");
            assertTrue(all, all.contains("[imei=" + imei + ";") && !all.contains(com) && all.endsWith("]}"));
            assertTrue(all, !all.contains("online"));
            // The inserted row and the registered device are removed so that later tests on the
            // shared database do not see them.
            update("delete from devices where imei=?;", com);
            assertEquals(OK, type(ask(m, UNREGISTERDEVICE, imei)));
        }
    }
}
