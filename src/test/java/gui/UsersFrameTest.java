/*
 * Exercises the users window of one program started for the class, checking through DeviceFactory
 * that an added user can log in with its access level until it is deleted. A malformed name is
 * refused and marked, and saving with an empty password keeps the old password. The window is
 * opened once with the admin password, and both tests share its fields and user list.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import channelserver.DeviceFactory;
import channelserver.NIOServer;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

public class UsersFrameTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();
    private static UsersFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        Program.start("127.0.0.1", 21031, "127.0.0.1", 21032, "", 0, "", 1);
        frame = NIOServer.tray.usersFrame;
        Ui.menu(4, "5492");
        // the list is read when the window is shown
        Ui.waitFor(() -> frame.userList.getModel().getSize() == 1);
    }

    private static void fill(String name, String pass, int access) throws Exception {
        Ui.edt(() -> {
            frame.nameField.setText(name);
            frame.passField.setText(pass);
            frame.accessBox.setSelectedIndex(access);
        });
    }

    private static boolean marked(JComponent c) {
        return ((CompoundBorder) c.getBorder()).getOutsideBorder() instanceof InvalidBorder;
    }

    @Test
    public void addedUserLogsInUntilDeleted() throws Exception {
        fill("oper1", "pass1", 1);
        // Adding opens no dialog here, so invokeAndWait is used and the checks below run after the
        // add has finished.
        Ui.edt(frame.addBut::doClick);
        assertTrue(DeviceFactory.checkUser("oper1", "pass1"));
        assertEquals(1, DeviceFactory.getUserAccess("oper1"));

        Ui.edt(() -> frame.userList.setSelectedValue("oper1", false));
        assertEquals("oper1", frame.nameField.getText());
        // Deleting first asks for confirmation in a modal dialog, so the click is posted and the
        // removal is awaited only after the dialog's OK.
        javax.swing.SwingUtilities.invokeLater(frame.delBut::doClick);
        Ui.waitFor(() -> ConfDialog.confOk.isShowing());
        Ui.edt(ConfDialog.confOk::doClick);
        Ui.waitFor(() -> !DeviceFactory.checkUser("oper1", "pass1"));
    }

    @Test
    public void badNameIsRefusedAndEmptyPasswordKeepsTheOld() throws Exception {
        // The name "ab" is marked while the password is not, and getUserAccess returns -1 because
        // no such user was stored.
        fill("ab", "pass2", 0);
        Ui.edt(frame.addBut::doClick);
        assertTrue(marked(frame.nameField));
        assertFalse(marked(frame.passField));
        assertEquals(-1, DeviceFactory.getUserAccess("ab"));

        fill("oper2", "pass2", 1);
        Ui.edt(frame.addBut::doClick);
        assertFalse(marked(frame.nameField));
        Ui.edt(() -> frame.userList.setSelectedValue("oper2", false));
        // Saving with an empty password and access 0 changes the access level to 0 and leaves the
        // login pass2 valid.
        fill("oper2", "", 0);
        Ui.edt(frame.saveBut::doClick);
        assertTrue(DeviceFactory.checkUser("oper2", "pass2"));
        assertEquals(0, DeviceFactory.getUserAccess("oper2"));
    }
}
