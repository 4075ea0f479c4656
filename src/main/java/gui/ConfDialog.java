/*
 * Yes/no confirmation dialog laid out with fixed pixel positions. showDialog centres the dialog on
 * the screen, wraps the message in an HTML centred div, sets the title and resets result to false
 * before showing the dialog. OK and Cancel set result to true or false and hide the dialog, and
 * showDialog then returns that value. confOk, confCancel and confMessage are static, so every
 * instance shares them and each construction replaces them.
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

public class ConfDialog extends javax.swing.JDialog {

    /**
     * showDialog resets it to false, so closing the window with its title-bar button answers no.
     */
    boolean result = false;
    
    /**
     * Package-private, so only classes in the gui package can set the answer directly.
     */
    void setResult(boolean result) {
        this.result = result;
    }
    
    /**
     * Creates new confirmation dialog
     * @param parent link to parent
     * @param modal is modal
     */
    public ConfDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * setVisible blocks until the dialog hides only when the dialog is modal. A non-modal dialog
     * returns false immediately.
     */
    public boolean showDialog(String message, String title){
        // Centres the window; on a 1920x1080 screen a 480x211 window gets x = (1920-480)/2 = 720
        // and y = (1080-211)/2 = 434 with integer division.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension scr = toolkit.getScreenSize();
        Dimension window = getPreferredSize();
        setSize(window);
        // The message is inserted into HTML as given, so characters such as '<' are read as
        // markup.
        confMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setResult(false);
        setVisible(true);
        return result;
    }

    private void initComponents() {

        jPanel10 = new JPanel();
        confIcon = new JLabel();
        confMessage = new JLabel();
        confOk = new GradientButton(ConfigurationFrame.language[7],null,ConfigurationFrame. lButStartCol, ConfigurationFrame.lButEndCol);
        confCancel = new GradientButton(ConfigurationFrame.language[8],null,ConfigurationFrame. lButStartCol, ConfigurationFrame.lButEndCol);

        // Closing from the title bar disposes the dialog, which also hides it, so a blocked
        // showDialog returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(480, 211));
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel10.setBackground(new Color(242, 245, 236));
        jPanel10.setPreferredSize(new Dimension(480, 177));
        jPanel10.setLayout(new AbsoluteLayout());

        confIcon.setText("");
        confIcon.setPreferredSize(new Dimension(49, 88));
        // The icon path is relative, so it is resolved against the process working directory.
        confIcon.setIcon(new ImageIcon("pic/conf.png"));
        jPanel10.add(confIcon, new AbsoluteConstraints(26, 34, -1, -1));

        confMessage.setFont(new Font("Arial",1,13));
        confMessage.setForeground(new Color(88, 99, 105));
        confMessage.setHorizontalAlignment(SwingConstants.CENTER);
        confMessage.setText("");
        // The message label is 345 by 90 pixels; longer text wraps inside the HTML div and is cut
        // off when it no longer fits.
        jPanel10.add(confMessage, new AbsoluteConstraints(112, 11, 345, 90));

        confOk.setFont(new Font("Arial",1,13));
        confOk.setForeground(new Color(88, 99, 105));
        confOk.setPreferredSize(new Dimension(100, 21));
        confOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),BorderFactory.createEmptyBorder(1,5,1,5)));
        confOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                confOkActionPerformed(evt);
            }
        });
        jPanel10.add(confOk, new AbsoluteConstraints(150, 130, -1, -1));

        confCancel.setFont(new Font("Arial",1,13));
        confCancel.setForeground(new Color(88, 99, 105));
        confCancel.setPreferredSize(new Dimension(100, 21));
        confCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),BorderFactory.createEmptyBorder(1,5,1,5)));
        confCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                confCancelActionPerformed(evt);
            }
        });
        jPanel10.add(confCancel, new AbsoluteConstraints(310, 130, -1, -1));

        // The panel is placed at the origin with its preferred width and a fixed height of 220.
        getContentPane().add(jPanel10, new AbsoluteConstraints(0, 0, -1, 220));

        pack();
    }

    /**
     * Hides rather than disposes, so the same dialog can be shown again through showDialog.
     */
    private void confOkActionPerformed(ActionEvent evt) {
        setResult(true);
        setVisible(false);
    }

    /**
     * Stores false and hides, which gives the same answer as closing the window.
     */
    private void confCancelActionPerformed(ActionEvent evt) {
        setResult(false);
        setVisible(false);
    }

    /**
     * Per-instance fields, unlike the static buttons and message label.
     */
    private JLabel confIcon;
    /**
     * Button cancel dialog
     */
    public static JButton confCancel;
    /**
     * Message
     */
    private static JLabel confMessage;
    /**
     * Button ok for dialog
     */
    public static JButton confOk;
    /**
     * Holds every visible component of the dialog.
     */
    private JPanel jPanel10;


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Tries the Nimbus look and feel and logs any failure to set it.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ConfDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ConfDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ConfDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ConfDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Demo instance: a modal dialog with a throwaway parent frame.
                ConfDialog dialog = new ConfDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // In this demo only, closing the window ends the process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
