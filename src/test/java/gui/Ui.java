package gui;

import channelserver.NIOServer;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Test helper: bounded waits, work on the event thread, the tray menu and private fields.
 */
class Ui {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Chooses a tray menu item as a click does; a dialog it opens may block, so the caller waits
     * for what it shows.
     */
    static void menu(int item) {
        MenuItem m = Tray.popup.getItem(item);
        SwingUtilities.invokeLater(() -> {
            for (ActionListener l : m.getActionListeners()) {
                l.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getLabel()));
            }
        });
    }

    /**
     * The same for an item behind the admin password: answers the prompt with password.
     */
    static void menu(int item, String password) throws Exception {
        Tray.authorized = false;
        menu(item);
        waitFor(() -> InputDialog.superPassField.isShowing());
        edt(() -> {
            InputDialog.superPassField.setText(password);
            NIOServer.tray.passDialog.passOk.doClick();
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
