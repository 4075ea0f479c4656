/*
 * Opens the backup window through the tray menu with the admin password, presses its save-database
 * button, picks a target file in the window's chooser, and checks that the chosen file matches the
 * ChannelServer database byte for byte.
 */
package gui;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

public class BackupFrameTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @Test
    public void saveDatabaseCopiesItToTheChosenFile() throws Exception {
        Program.start("127.0.0.1", 21041, "127.0.0.1", 21042, "", 0, "", 1);
        File copy = new File("target/database-copy").getAbsoluteFile();
        // Removing a copy left from an earlier run keeps a stale file from passing the content
        // check.
        copy.delete();
        Ui.menu(6, "5492");
        Ui.waitFor(Tray.backupFrame::isShowing);
        // The click opens a modal chooser, so it is posted with invokeLater; invokeAndWait would
        // block the test thread until the chooser closed.
        javax.swing.SwingUtilities.invokeLater(Tray.backupFrame.saveDBBut::doClick);
        JFileChooser chooser = Ui.field(Tray.backupFrame, "fChooser");
        Ui.waitFor(chooser::isShowing);
        Ui.edt(() -> {
            chooser.setSelectedFile(copy);
            chooser.approveSelection();
        });
        // the copy runs in the click, after the chooser closes
        Ui.edt(() -> { });
        assertTrue(FileUtils.contentEquals(new File("ChannelServer"), copy));
    }
}
