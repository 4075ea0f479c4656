package testutil;

import channelserver.NIOServer;

import gui.LicenseDialog;

import java.net.Socket;

import javax.swing.SwingUtilities;

/**
 * Starts the program as a user does: NIOServer.main (under Xvfb with a system tray) on a written
 * config/ports.ini, the licence agreement accepted in its own dialog, and waits until the devices
 * and client ports listen. Use it once a test class, inside a WorkDir.
 */
public class Program {

    /**
     * The eleven lines of config/ports.ini, in the order the configuration window writes them.
     */
    public static void start(String devicesIp, int devices, String clientIp, int client, String csdIp, int csdPort,
            String csdCom, int newMode) throws Exception {
        start(devicesIp, "" + devices, clientIp, "" + client, "", "0", csdIp, "" + csdPort, csdCom, "false", "" + newMode);
    }

    /** Starts on a config/ports.ini of these lines: devices ip, port, client ip, port, and so on. */
    public static void start(String... portsIni) throws Exception {
        WorkDir.write("config/ports.ini", portsIni);
        String devicesIp = portsIni[0], clientIp = portsIni[2];
        int devices = Integer.parseInt(portsIni[1]), client = Integer.parseInt(portsIni[3]);
        Thread main = new Thread(() -> NIOServer.main(new String[0]));
        main.setDaemon(true);
        main.start();
        long end = System.currentTimeMillis() + 60000;
        while (LicenseDialog.licenseOk == null || !LicenseDialog.licenseOk.isShowing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the licence agreement was not shown");
            }
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            LicenseDialog.licenseBox.doClick();
            LicenseDialog.licenseOk.doClick();
        });
        while (true) {
            try (Socket s = new Socket(devicesIp, devices); Socket c = new Socket(clientIp, client)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
