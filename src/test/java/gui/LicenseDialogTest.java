/*
 * Runs the program's main on a thread with a fresh working directory for each test and walks
 * through the license agreement. OK stays disabled until the box is ticked. Once the agreement is
 * accepted, askLicense turns false, the dialog closes and main goes on.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import channelserver.NIOServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import testutil.WorkDir;

public class LicenseDialogTest {

    @Rule
    public WorkDir workDir = new WorkDir();

    @Test
    public void continueNeedsTheBoxAndIsNotAskedAgain() throws Exception {
        assertTrue(LicenseDialog.askLicense());
        // The thread is a daemon so that a main left blocked does not keep the test JVM alive.
        Thread main = new Thread(() -> NIOServer.main(new String[0]));
        main.setDaemon(true);
        main.start();
        Ui.waitFor(() -> LicenseDialog.licenseOk != null && LicenseDialog.licenseOk.isShowing());
        // The dialog's text must be entry 51 of the loaded language table.
        assertEquals(ConfigurationFrame.language[51], LicenseDialog.licensePane.getText());
        assertFalse(LicenseDialog.licenseOk.isEnabled());
        Ui.edt(() -> LicenseDialog.licenseBox.doClick());
        assertTrue(LicenseDialog.licenseOk.isEnabled());
        // Ticking the box alone does not count as agreement; only OK changes askLicense.
        assertTrue(LicenseDialog.askLicense());
        Ui.edt(() -> LicenseDialog.licenseOk.doClick());
        assertFalse(LicenseDialog.askLicense());
        assertFalse(LicenseDialog.licenseOk.isShowing());
        // main goes on past the agreement: it writes config/com.ini next
        Ui.waitFor(() -> new File("config/com.ini").exists());
    }
}
