package channelserver;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

public class StartupTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    /** ports.ini of its six required lines alone and config.properties without a mode. */
    @Test
    public void startsOnShortSettings() throws Exception {
        WorkDir.write("config/com.ini", "no");
        WorkDir.write("config.properties", "#");
        Program.start("127.0.0.1", "29221", "127.0.0.1", "29222", "", "0");
        assertTrue(NIOServer.mainMode);
    }
}
