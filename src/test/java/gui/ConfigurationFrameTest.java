/*
 * Tests the configuration window against one program started for the whole class. Filling the
 * fields and pressing OK writes config/ports.ini and config/ipport.ini. Invalid or clashing fields
 * are marked and leave ports.ini as it was, and a wrong admin password opens nothing. The shared
 * yes/no dialog answers false when it is closed after an earlier yes. Fields are reached by
 * reflection and changed on the event thread, while clicks that may open modal dialogs are posted
 * so that the test thread can wait for the dialog.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

public class ConfigurationFrameTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @BeforeClass
    public static void start() throws Exception {
        Program.start("127.0.0.1", 21001, "127.0.0.1", 21002, "", 0, "", 1);
    }

    /** Opens the window through the tray menu and fills it: devices, client, no CSD, rules. */
    private static void fill(String devPort, String clientPort) throws Exception {
        Ui.menu(0, "5492");
        Ui.waitFor(() -> Tray.confFrame.isShowing());
        set("devicesIpField", "127.0.0.1");
        set("devicesPortField", devPort);
        set("clientIpField", "127.0.0.1");
        set("clientPortField", clientPort);
        set("csdPortField", "");
        set("ipRange1Field", "127.0.0.1");
        set("ipRange2Field", "127.0.0.1");
        set("portRange1Field", "21100");
        set("portRange2Field", "21199");
    }

    private static void set(String name, String text) throws Exception {
        // The field is looked up by its declared name on the frame's class, so renaming it in the
        // frame makes this throw NoSuchFieldException.
        JTextField f = Ui.field(Tray.confFrame, name);
        Ui.edt(() -> f.setText(text));
    }

    private static boolean marked(String name) throws Exception {
        JTextField f = Ui.field(Tray.confFrame, name);
        // A rejected field gets an InvalidBorder as the outer half of a compound border; a field
        // without a CompoundBorder would throw ClassCastException here.
        return ((CompoundBorder) f.getBorder()).getOutsideBorder() instanceof InvalidBorder;
    }

    private static void ok() throws Exception {
        javax.swing.JButton ok = Ui.field(Tray.confFrame, "okButton");
        // OK may open a modal question or error dialog, so the click is posted rather than run
        // with invokeAndWait, which would block until the dialog closed.
        javax.swing.SwingUtilities.invokeLater(ok::doClick);
    }

    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void okWritesPortsAndRules() throws Exception {
        fill("21011", "21012");
        set("comStartField", "30");
        ok();
        // the restart question: No
        Ui.waitFor(() -> ConfDialog.confCancel.isShowing());
        Ui.edt(() -> ConfDialog.confCancel.doClick());
        Ui.waitFor(() -> !Tray.confFrame.isShowing());
        // The first four lines are the devices and client addresses and ports typed by fill;
        // ipport.ini holds the two IP range bounds, the two port range bounds and the COM start
        // value 30.
        assertEquals(Arrays.asList("127.0.0.1", "21011", "127.0.0.1", "21012", "", "0", "", "", "", "false", "1"),
                lines("config/ports.ini"));
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1", "21100", "21199", "30"), lines("config/ipport.ini"));
    }

    @Test
    public void badFieldsAndCrossingAddressesWriteNothing() throws Exception {
        // This snapshot is taken before either failed OK, so the comparison at the end shows that
        // neither attempt rewrote the file.
        List<String> before = lines("config/ports.ini");
        fill("", "21012");
        set("devicesIpField", "");
        ok();
        // The wait condition cannot throw checked exceptions, so the reflection failure is
        // rethrown unchecked.
        Ui.waitFor(() -> {
            try {
                return marked("devicesPortField");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(marked("devicesIpField"));
        // In the first round only the empty devices address and port are marked; the valid client
        // port stays plain.
        assertFalse(marked("clientPortField"));

        set("devicesIpField", "127.0.0.1");
        set("devicesPortField", "21012");
        // The second round gives the devices and the client the same address and port 21012, so
        // both port fields are marked and an error dialog appears.
        ok();
        Ui.waitFor(() -> ErrorDialog.errOk != null && ErrorDialog.errOk.isShowing());
        assertTrue(marked("devicesPortField") && marked("clientPortField"));
        Ui.edt(() -> ErrorDialog.errOk.doClick());
        assertTrue(Tray.confFrame.isShowing());
        assertEquals(before, lines("config/ports.ini"));
        // The window is hidden so that the following check of isShowing reflects only what the
        // wrong password did.
        Ui.edt(() -> Tray.confFrame.setVisible(false));

        // a wrong admin password opens nothing
        Ui.menu(0, "wrong");
        Ui.waitFor(() -> ErrorDialog.errOk.isShowing());
        Ui.edt(() -> ErrorDialog.errOk.doClick());
        assertFalse(Tray.confFrame.isShowing());
        assertFalse(Tray.authorized);
    }

    /** Asks the shared yes/no question from another thread, answers it with answer. */
    private static boolean ask(Runnable answer) throws Exception {
        // showDialog blocks until the question is answered, so it runs in a FutureTask on its own
        // thread, and get waits at most 20 seconds for the result.
        FutureTask<Boolean> asked = new FutureTask<>(() -> Tray.conf.showDialog("?", "?"));
        new Thread(asked).start();
        Ui.waitFor(() -> Tray.conf.isShowing());
        Ui.edt(answer);
        return asked.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void closingTheQuestionAfterAYesAnswersNo() throws Exception {
        assertTrue(ask(() -> ConfDialog.confOk.doClick()));
        // Closing the window after an earlier yes must give false, which shows that the previous
        // answer is not carried over.
        assertFalse(ask(() -> Tray.conf.dispatchEvent(new WindowEvent(Tray.conf, WindowEvent.WINDOW_CLOSING))));
    }
}
