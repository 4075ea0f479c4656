/*
 * Puts the application's icon in the system tray, with a popup menu that opens the configuration,
 * language, users and backup windows or exits the program. Tooltip and popup look-and-feel
 * defaults are set first; the method then stops early if the platform has no tray. Otherwise it
 * creates the frames, builds the menu, adds the icon and wires the listeners. Every item except
 * language goes through processAuthorization. That method asks for the admin password and records
 * success in the static authorized flag for the rest of the run. Static fields expose the shared
 * frames and dialogs, and setTrayIcon swaps the icon between the logo and message pictures.
 */
package gui;

import channelserver.DeviceFactory;
import channelserver.NIOServer;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

public class Tray {

    public static ConfigurationFrame confFrame;
    public LanguageFrame langFrame;
    public UsersFrame usersFrame;
    public static BackupFrame backupFrame; 
    public InputDialog passDialog;
    public static PopupMenu popup = new PopupMenu();
    public static TrayIcon trayIcon = null;
    public static ErrorDialog err;
    public static MessageDialog mess;
    public static ConfDialog conf;
    /**
     * Once set to true it stays true, because nothing here resets it; later protected menu actions
     * then skip the password prompt.
     */
    public static boolean authorized=false;

    public Tray() {
        
        // These defaults go into UIManager before any component is created, so tooltips, popup
        // menus and separators built afterwards pick them up.
        UIManager.put("ToolTip.foreground", new Color(122, 121, 121));
        UIManager.put("ToolTip.background", new Color(242, 242, 242));
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
        UIManager.put("PopupMenu.background", new Color(241, 241, 241));
        UIManager.put("Separator.foreground", new Color(172, 168, 153));
        
        // Returning here happens before any frame, icon or dialog is created, so every static
        // field keeps its initial value.
        if (!SystemTray.isSupported()) {
            NIOServer.out("SystemTray is not supported");
            return;
        }

        // The configuration frame is built first because LanguageFrame and the password dialog
        // take it as a parameter, and UsersFrame reads the static ConfigurationFrame.language.
        confFrame = new ConfigurationFrame();
        langFrame = new LanguageFrame(confFrame);
        passDialog = new InputDialog(confFrame, true);
        usersFrame = new UsersFrame(ConfigurationFrame.language);
        backupFrame = new BackupFrame();
        
        // The relative path is resolved against the process working directory.
        Image image = Toolkit.getDefaultToolkit().getImage("pic/logo.png");
        trayIcon = new TrayIcon(image);
        SystemTray tray =  SystemTray.getSystemTray();

        trayIcon.setToolTip(ConfigurationFrame.language[44]+" "+NIOServer.version);

        MenuItem configureItem = new MenuItem(ConfigurationFrame.language[2]);
        MenuItem languageItem = new MenuItem(ConfigurationFrame.language[0]);
        MenuItem exitItem = new MenuItem(ConfigurationFrame.language[1]);
        MenuItem usersItem = new MenuItem(ConfigurationFrame.language[57]);
        MenuItem backupItem = new MenuItem(ConfigurationFrame.language[77]);
        
        popup.add(configureItem);
        popup.addSeparator();
        popup.add(languageItem);
        popup.addSeparator();
        popup.add(usersItem);
        popup.addSeparator();
        popup.add(backupItem);
        popup.addSeparator();
        popup.add(exitItem);
        trayIcon.setPopupMenu(popup);
        // A language already chosen in LanguageFrame is applied to the configuration frame before
        // the icon is shown.
        if (LanguageFrame.selectedLang!=null) {
            confFrame.setLanguage(LanguageFrame.selectedLang);
        }

        // If adding the icon fails, the method returns before the listeners and the mess, err and
        // conf dialogs are set up.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            NIOServer.out("TrayIcon could not be added.");
            return;
        }
        
        // Centres the frame using its preferred size. For example, on a 1920×1080 screen a 600×400
        // frame is placed at x=960-300=660 and y=540-200=340.
        configureItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (processAuthorization()) {
                    confFrame.setVisible(true);
                    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
                    confFrame.setBounds(s.width / 2 - confFrame.getPreferredSize().width / 2,
                            s.height / 2 - confFrame.getPreferredSize().height / 2, confFrame.getPreferredSize().width, confFrame.getPreferredSize().height);
                }
            }
        });
        
        // The language item is the only one that opens without the password check.
        languageItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                langFrame.setVisible(true);
                Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
                langFrame.setBounds(s.width / 2 - langFrame.getPreferredSize().width / 2,
                        s.height / 2 - langFrame.getPreferredSize().height / 2, langFrame.getPreferredSize().width, langFrame.getPreferredSize().height);
            }
        });
        
        usersItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (processAuthorization()) {
                    usersFrame.setSize(usersFrame.getPreferredSize());
                    usersFrame.setVisible(true);
                    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
                    usersFrame.setBounds(s.width / 2 - usersFrame.getPreferredSize().width / 2,
                            s.height / 2 - usersFrame.getPreferredSize().height / 2, usersFrame.getPreferredSize().width, usersFrame.getPreferredSize().height);
                }
            }
        });
        
        // Exit needs both authorization and a yes from the confirmation dialog (language entries 9
        // and 10). finishAppCorrectly then runs before System.exit(0).
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (processAuthorization()) {
                    boolean res=conf.showDialog(ConfigurationFrame.language[9], ConfigurationFrame.language[10]);
                    if (res) {
                        ConfigurationFrame.finishAppCorrectly();
                        System.exit(0);
                    }
                }
            }
        });
        
        backupItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (processAuthorization()) {
                    backupFrame.setSize(backupFrame.getPreferredSize());
                    backupFrame.setVisible(true);
                    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
                    backupFrame.setBounds(s.width / 2 - backupFrame.getPreferredSize().width / 2,
                         s.height / 2 - backupFrame.getPreferredSize().height / 2, backupFrame.getPreferredSize().width, backupFrame.getPreferredSize().height);
                }
            }
        });
        
        trayIcon.setToolTip(ConfigurationFrame.language[44]+" "+NIOServer.version);
        // The conf dialog is created after the listeners are registered; it is in place before the
        // exit listener can first use it.
        mess = new MessageDialog();
        err = new ErrorDialog();
        conf = new ConfDialog(confFrame, true);
    }
    
    /**
     * Returns true at once if this run is already authorized. Otherwise it shows the password
     * dialog and reads the field as soon as setVisible returns. It then checks the text against
     * the "admin" user. On failure it returns false and leaves authorized unchanged, so the next
     * action prompts again.
     */
    private boolean processAuthorization () {
        // The field is cleared on every call so a previously typed password is never reused.
        InputDialog.superPassField.setText("");
        if (!Tray.authorized) {
            passDialog.setSize(passDialog.getPreferredSize());
            Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
            passDialog.setBounds(s.width / 2 - passDialog.getPreferredSize().width / 2,
                                                        s.height / 2 - passDialog.getPreferredSize().height / 2,
                                                        passDialog.getPreferredSize().width, passDialog.getPreferredSize().height);
            passDialog.setVisible(true);
            String pass=new String(InputDialog.superPassField.getPassword());
            if (DeviceFactory.checkUser("admin", pass) == false) {
                // "-1" means the password dialog was cancelled
                if(!pass.equals("-1")) {
                    // A wrong password shows an error built from language entries 59 and 22.
                    new ErrorDialog().show(ConfigurationFrame.language[59], ConfigurationFrame.language[22]);
                }
                return false;
            } else {
                Tray.authorized=true;
            }
        }
        return true;
    }
    
    /**
     * True shows message.png and false shows logo.png. It needs trayIcon to exist, which holds
     * only if the constructor got past creating the icon.
     */
    public static void setTrayIcon(boolean message_available) {
        if (message_available) {
            Image image = Toolkit.getDefaultToolkit().getImage("pic/message.png");
            trayIcon.setImage(image);
        } else {
            Image image = Toolkit.getDefaultToolkit().getImage("pic/logo.png");
            trayIcon.setImage(image);
        }
    }
}
