/*
 * Checks that Report.importRepsToDB loads log files from reports/ into the database, reading each
 * file whole and including empty ones. Each test gets a fresh working directory and database
 * connection. The result is then read back through the call and GPRS report writers and by
 * querying the gprs table directly.
 */
package utils;

import static org.junit.Assert.assertEquals;

import channelserver.DeviceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import testutil.WorkDir;

public class ReportTest {

    @Rule
    public WorkDir workDir = new WorkDir();

    private static final String IMEI = "356000000000031";
    /**
     * Formatted in the default locale; the import must parse it back, as the expected call report
     * shows it as 1580000000000.
     */
    private static final String DATE = DateFormat.getDateTimeInstance().format(new Date(1580000000000L));

    @Before
    public void connect() throws Exception {
        DeviceFactory.connect();
    }

    private static void write(String name, String text) throws Exception {
        FileUtils.writeStringToFile(new File("reports/" + name), text, StandardCharsets.UTF_8);
    }

    @Test
    public void importTakesEveryLogWhole() throws Exception {
        // a line without a newline, its Cyrillic across the 1024-byte mark, and an empty file
        String head = DATE + ";" + IMEI + ";";
        // With an ASCII head, the optional "x" makes the prefix length odd, so the two-byte Ж
        // characters start at odd offsets and one spans bytes 1023 and 1024.
        String description = (head.length() % 2 == 0 ? "x" : "") + "Ж".repeat(600);
        write("remotecontrol/calls/1.log", head + description + ";0");
        write("remotecontrol/calls/2.log", "");
        write("gprs/2020_01/" + IMEI + ".log", "20;;" + DATE + ";0\n" + DATE + ";500\n15;0;" + DATE + ";1;" + DATE + ";300\n");
        write("gprs/2020_01/356000000000032.log", "");
        Report.importRepsToDB();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Report.writeCallReport(0, Long.MAX_VALUE, out);
        assertEquals("1580000000000;" + IMEI + ";" + description + ";0\n", out.toString("UTF-8"));
        out.reset();
        Report.writeGPRSReport(new Date(0), new Date(Long.MAX_VALUE), IMEI, out);
        assertEquals("\n20;;" + DATE + ";1;;;;\n\n15;0.0;" + DATE + ";2;;;" + DATE + ";300\n", out.toString("UTF-8"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:ChannelServer");
                ResultSet rs = c.createStatement().executeQuery("SELECT disdate, traffic FROM gprs WHERE conndate IS NULL")) {
            // The "DATE;500" line becomes a row with no connection date, its date as disdate and
            // 500 as traffic.
            assertEquals("1580000000000 500", rs.getLong(1) + " " + rs.getInt(2));
        }
    }
}
