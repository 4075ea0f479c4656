package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static service.ServiceThreadTest.read;
import static service.ServiceThreadTest.say;

import channelserver.WorkerThread;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.WorkDir;

/**
 * A third-party client on the management client's port of a running program that adds new devices
 * by itself.
 */
public class ForeignServiceTest {

    static final int DEVICES = 22011, CLIENT = 22012;

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @BeforeClass
    public static void start() throws Exception {
        ServiceThreadTest.start(DEVICES, CLIENT, "22110", WorkerThread.AUTOADD);
    }

    @Test
    public void thirdPartyClientSeesTheIpDevices() throws Exception {
        String imei = "356000000000005", state = "[imei=" + imei + ";port=127.0.0.1:22110;status=";
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            assertEquals("aok", say(s, "auth{login=admin;pass=5492}"));
            try (Socket d = new Socket("127.0.0.1", DEVICES)) {
                d.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=pass5,CSQ=20,VER=0205,TYP=ATM,\n").getBytes());
                String pushed = new String(read(s));
                assertTrue(pushed, pushed.startsWith("ms{" + state + "online;"));
            }
            String pushed = new String(read(s));
            assertTrue(pushed, pushed.startsWith("ms{" + state + "offline;"));
            String all = say(s, "state{all}");
            assertTrue(all, all.startsWith("ms{" + state + "offline;firmware=205;") && all.endsWith("]}"));
            String one = say(s, "state{imei=" + imei + "}");
            assertTrue(one, one.startsWith("ms{" + state + "offline;") && one.contains(";signal=20"));
            assertEquals("", say(s, "goodbye"));
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = new Socket("127.0.0.1", CLIENT)) {
            assertEquals("aerr", say(s, "auth{login=admin;pass=1111}"));
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
