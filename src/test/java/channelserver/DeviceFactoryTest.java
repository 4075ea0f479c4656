/*
 * Checks DeviceFactory against a new SQLite database in a fresh working directory for each test.
 * It covers the default admin login, editing a user that does not exist, adding, reading,
 * authenticating and removing a device, and connect failing with SQLException when the database
 * file holds plain text.
 */
package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import enums.State;

import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;

import testutil.WorkDir;

public class DeviceFactoryTest {

    @Rule
    public WorkDir workDir = new WorkDir();

    @Test
    public void newDatabaseHoldsAdminAndDevices() throws Exception {
        DeviceFactory.connect();
        new NIOAppServer();
        assertTrue(DeviceFactory.checkUser("admin", "5492"));
        assertFalse(DeviceFactory.checkUser("admin", "5493"));
        assertFalse(DeviceFactory.editUser("nobody", "pass1", 0));

        Device device = new Device("356000000000001", "127.0.0.1", "pump", 0, 26001, true, 0, true, "+70000000001",
                "+70000000002", "", "", "secret", false, false, "", false, 0, "", "");
        assertTrue(DeviceFactory.addDevice(device));
        assertEquals("pump", DeviceFactory.getDevice("356000000000001").getDescription());
        assertEquals("127.0.0.1:26001", DeviceFactory.doAuthetification("356000000000001", "secret", State.ONLINE,
                12, true, "", false, false, "", 3, "", ""));
        assertEquals(State.ONLINE.ordinal(), DeviceFactory.getDevice("356000000000001").getState());
        // A wrong password gives null rather than an address.
        assertNull(DeviceFactory.doAuthetification("356000000000001", "wrong", State.ONLINE, 12, true, "", false,
                false, "", 3, "", ""));

        DeviceFactory.removeDevice("356000000000001");
        assertNull(DeviceFactory.getDevice("356000000000001"));
    }

    @Test(expected = SQLException.class)
    public void connectFailsOnAFileThatIsNoDatabase() throws Exception {
        // Writes plain text into ChannelServer, the file that jdbc:sqlite:ChannelServer opens.
        WorkDir.write("ChannelServer", "not a database");
        DeviceFactory.connect();
    }
}
