/*
 * Builds a fixed-size notice window with a picture on the left, an HTML label for the text, and
 * one OK button that disposes it. The public constructor uses the message picture. The
 * package-private constructor takes a picture path, so a subclass such as ErrorDialog can supply
 * another. show fills in the text and title, centres the window and makes it visible.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Message with an OK button. Not modal: show returns at once, so a caller on any thread goes on.
 */
public class MessageDialog extends javax.swing.JDialog {

    /**
     * Each new MessageDialog puts its OK button here, like ConfDialog's buttons.
     */
    public static JButton messOk;
    JButton ok;
    private JLabel message;

    public MessageDialog() {
        this("pic/message.png");
        // Assigned after construction, so only dialogs built through this constructor update
        // messOk; the constructor taking a picture path leaves it as it was.
        messOk = ok;
    }

    MessageDialog(String icon) {
        initComponents(icon);
    }

    public void show(String message, String title) {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        // The text is wrapped in HTML so the JLabel breaks long messages across lines and centres
        // each line; any markup in the message is rendered, not shown literally.
        this.message.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setVisible(true);
    }

    private void initComponents(String icon) {
        JPanel panel = new JPanel();
        JLabel iconLabel = new JLabel();
        message = new JLabel();
        ok = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        // Closing the window behaves like OK: both dispose the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(480, 211));
        getContentPane().setLayout(new AbsoluteLayout());

        panel.setBackground(new Color(242, 245, 236));
        panel.setPreferredSize(new Dimension(480, 177));
        panel.setLayout(new AbsoluteLayout());

        iconLabel.setPreferredSize(new Dimension(49, 88));
        // The path is relative, so ImageIcon resolves it against the process working directory.
        iconLabel.setIcon(new ImageIcon(icon));
        panel.add(iconLabel, new AbsoluteConstraints(26, 34, -1, -1));

        message.setFont(new Font("Arial", 1, 13));
        message.setForeground(new Color(88, 99, 105));
        message.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(message, new AbsoluteConstraints(112, 11, 345, 90));

        ok.setFont(new Font("Arial", 1, 13));
        ok.setForeground(new Color(88, 99, 105));
        ok.setPreferredSize(new Dimension(100, 21));
        ok.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        panel.add(ok, new AbsoluteConstraints(230, 130, -1, -1));

        getContentPane().add(panel, new AbsoluteConstraints(0, 0, -1, 220));

        pack();
    }
}
