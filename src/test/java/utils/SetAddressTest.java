/*
 * Checks SetAddress.getFreeIpAndPort against the range in config/ipport.ini: first address, last
 * address, first port, last port. Ports already held by registered devices are skipped, and the
 * next address is tried once an address is full. The result is null when every slot is taken, and
 * the tests cover both IPv4 and IPv6 ranges.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import channelserver.Device;
import channelserver.DeviceFactory;
import channelserver.NIOAppServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import testutil.WorkDir;

public class SetAddressTest {

    @Rule
    public WorkDir workDir = new WorkDir();

    @Before
    public void connect() throws Exception {
        DeviceFactory.connect();
        new NIOAppServer();
    }

    private static void addDevice(String imei, String ip, int port) throws Exception {
        DeviceFactory.addDevice(new Device(imei, ip, "", 0, port, true, 0, true, "", "", "", "", "", false, false, "",
                false, 0, "", ""));
    }

    @Test
    public void ipv4RangeSkipsBusyPortsAndEndsFull() throws Exception {
        // Two addresses × two ports give four slots; each added device takes the slot the next
        // call would have returned.
        WorkDir.write("config/ipport.ini", "127.0.0.1", "127.0.0.2", "26011", "26012");
        addDevice("356000000000011", "127.0.0.1", 26011);
        assertEquals(Arrays.asList("127.0.0.1", 26012), SetAddress.getFreeIpAndPort());
        addDevice("356000000000012", "127.0.0.1", 26012);
        assertEquals(Arrays.asList("127.0.0.2", 26011), SetAddress.getFreeIpAndPort());
        addDevice("356000000000013", "127.0.0.2", 26011);
        addDevice("356000000000014", "127.0.0.2", 26012);
        // All four slots are held, so there is no free address.
        assertNull(SetAddress.getFreeIpAndPort());
    }

    @Test
    public void ipv6RangeGivesItsLastAddress() throws Exception {
        // The range has one port, 26021, on ::1 and ::2; with ::1 taken, the answer is the last
        // address.
        WorkDir.write("config/ipport.ini", "::1", "::2", "26021", "26021");
        addDevice("356000000000021", "::1", 26021);
        assertEquals(Arrays.asList("::2", 26021), SetAddress.getFreeIpAndPort());
    }
}
