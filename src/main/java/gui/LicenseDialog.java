/*
 * Shows the licence text in a read-only pane, centred on screen by showDialog. Acceptance is
 * stored only as the existence of config/license.ini: askLicense is true while that file is
 * missing, and the Continue handler creates it empty and disposes the dialog. The other ways out,
 * Cancel and the window close button, both call System.exit. A caller that built the dialog modal
 * therefore continues past showDialog only after acceptance.
 */
package gui;

import channelserver.Ex;
import channelserver.NIOServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * The licence agreement, shown at start until it is accepted. Continue (enabled by the box)
 * creates config/license.ini; Cancel or closing the window ends the program.
 */
public class LicenseDialog extends javax.swing.JDialog {

    public LicenseDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public static boolean askLicense() {
        // Only the file's presence is tested and its contents are never read, so an empty file
        // counts as accepted.
        return !new File(NIOServer.getAppDir() + "config/license.ini").exists();
    }

    public static String getLicenseText() {
        return ConfigurationFrame.language[51];
    }

    public void showDialog() {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        // Centres the window: for example, a 1920x1080 screen gives x = (1920-520)/2 = 700 and y =
        // (1080-400)/2 = 340.
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setVisible(true);
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        licensePane = new JTextPane();
        JScrollPane scroll = new JScrollPane(licensePane);
        licenseBox = new JCheckBox();
        licenseOk = new GradientButton(ConfigurationFrame.language[53], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        licenseCancel = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        // DO_NOTHING_ON_CLOSE leaves the close button to the listener below, which ends the
        // program rather than just hiding the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ConfigurationFrame.language[50]);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new Dimension(520, 400));
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });
        getContentPane().setLayout(new AbsoluteLayout());

        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new AbsoluteLayout());

        licensePane.setFont(new Font("Arial", 0, 13));
        licensePane.setForeground(new Color(88, 99, 105));
        licensePane.setEditable(false);
        licensePane.setText(getLicenseText());
        // Moves the caret to the start so the scroll pane opens at the top of the text, not
        // wherever setText left the caret.
        licensePane.setCaretPosition(0);
        scroll.setBorder(new RoundBorder());
        panel.add(scroll, new AbsoluteConstraints(10, 10, 494, 260));

        licenseBox.setFont(new Font("Arial", 1, 13));
        licenseBox.setForeground(new Color(88, 99, 105));
        licenseBox.setText(ConfigurationFrame.language[52]);
        licenseBox.setOpaque(false);
        licenseBox.setIcon(ConfigurationFrame.box);
        licenseBox.setSelectedIcon(ConfigurationFrame.boxChecked);
        licenseBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Continue follows the box both ways, so unticking it disables the button again.
                licenseOk.setEnabled(licenseBox.isSelected());
            }
        });
        panel.add(licenseBox, new AbsoluteConstraints(10, 280, 494, -1));

        licenseOk.setFont(new Font("Arial", 1, 13));
        licenseOk.setForeground(new Color(88, 99, 105));
        // Starts disabled to match the box, which starts unticked.
        licenseOk.setEnabled(false);
        licenseOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        licenseOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                licenseOkActionPerformed(evt);
            }
        });
        panel.add(licenseOk, new AbsoluteConstraints(140, 325, 110, 21));

        licenseCancel.setFont(new Font("Arial", 1, 13));
        licenseCancel.setForeground(new Color(88, 99, 105));
        licenseCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        licenseCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Declining ends the whole process, not just this dialog.
                System.exit(0);
            }
        });
        panel.add(licenseCancel, new AbsoluteConstraints(270, 325, 110, 21));

        getContentPane().add(panel, new AbsoluteConstraints(0, 0, 520, 370));

        pack();
    }

    private void licenseOkActionPerformed(ActionEvent evt) {
        try {
            // createNewFile returns false without error if the file already exists, which still
            // counts as accepted; if it throws, the failure is only logged and the dialog closes
            // anyway, so the licence is asked again at the next start.
            new File(NIOServer.getAppDir() + "config/license.ini").createNewFile();
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
        dispose();
    }

    /**
     * Static, like ConfDialog's buttons: ConfigurationFrame.setLanguage relabels them.
     */
    public static JButton licenseOk;
    public static JButton licenseCancel;
    public static JCheckBox licenseBox;
    public static JTextPane licensePane;
}
