/*
 * Small window for exporting and importing the file at NIOServer.getAppDir() + "ChannelServer".
 * Saving copies that file to a place the user picks and asks before replacing an existing file.
 * Loading asks for confirmation and lets the user pick a file. A background thread then calls
 * ConfigurationFrame.finishAppCorrectly, copies the chosen file over the app file and restarts
 * through Tray.confFrame. Both actions share one file chooser, and all labels come from the
 * ConfigurationFrame.language table.
 */
package gui;

import channelserver.NIOServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class BackupFrame extends javax.swing.JFrame {

    /**
     * A single chooser is reused, so the title, selected file and disabled all-files filter set by
     * a save stay in place for a later load.
     */
    private JFileChooser fChooser;
    /**
     * Creates new form BackupFrame
     */
    public BackupFrame() {
        initComponents();
    }

    private void initComponents() {
        //<editor-fold defaultstate="collapsed" desc="Generated Code">                          
        fChooser = new JFileChooser();
        jPanel1 = new JPanel();
        // Button texts come from fixed indices in the language table, with colours from
        // ConfigurationFrame.
        saveDBBut = new GradientButton(ConfigurationFrame.language[78],null,ConfigurationFrame. lButStartCol, ConfigurationFrame.lButEndCol);
        loadDBBut = new GradientButton(ConfigurationFrame.language[79],null,ConfigurationFrame. lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ConfigurationFrame.language[77]);
        setIconImage(ConfigurationFrame.logo);
        // AbsoluteLayout places children at fixed pixel coordinates, so these sizes must match the
        // constraints below.
        setPreferredSize(new Dimension(274, 158));
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setPreferredSize(new Dimension(300,150));
        jPanel1.setLayout(new AbsoluteLayout());

        saveDBBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),BorderFactory.createEmptyBorder(1,5,1,5)));
        saveDBBut.setFont(new Font("Arial",1,13));
        saveDBBut.setForeground(new Color(88, 99, 105));
        saveDBBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveDBButActionPerformed(evt);
            }
        });
        jPanel1.add(saveDBBut, new AbsoluteConstraints(13, 27, 238, 26));

        loadDBBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),BorderFactory.createEmptyBorder(1,5,1,5)));
        loadDBBut.setFont(new Font("Arial",1,13));
        loadDBBut.setForeground(new Color(88, 99, 105));
        loadDBBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadDBButActionPerformed(evt);
            }
        });
        jPanel1.add(loadDBBut, new AbsoluteConstraints(13, 68, 238, 26));

        // A width of 270 with height -1 lets the panel use its preferred height.
        getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 270, -1));

        pack();
    }

    public JButton loadDBBut;
    public JButton saveDBBut;
    private JPanel jPanel1;
    
    private void loadDBButActionPerformed(ActionEvent evt) {
        // Goes on only if the user presses OK in the shared confirmation dialog.
        boolean res = Tray.conf.showDialog(ConfigurationFrame.language[80], ConfigurationFrame.language[10]);
        if (res) {
            fChooser.setDialogTitle(ConfigurationFrame.language[82]);
            fChooser.setVisible(true);
            int returnVal = fChooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                // Runs off the event thread. The app is finished before the copy, and the restart
                // runs even when the copy fails and an error dialog is shown.
                new Thread(){
                    @Override
                    public void run() {
                        File file = fChooser.getSelectedFile();
                        ConfigurationFrame.finishAppCorrectly();
                        try {
                            FileUtils.copyFile(file, new File(NIOServer.getAppDir() + "ChannelServer"));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            new ErrorDialog().show(ConfigurationFrame.language[83], ConfigurationFrame.language[22]);
                        }
                        Tray.confFrame.restartWithoutCorrectFinish();
                    }
                }.start();
                // Hides the frame at once while the background thread works.
                setVisible(false);
            }
        }
    }

    private void saveDBButActionPerformed(ActionEvent evt) {
        fChooser.setDialogTitle(ConfigurationFrame.language[81]);
        fChooser.setAcceptAllFileFilterUsed(false);
        // Suggests "database" as the default file name in the current chooser directory.
        fChooser.setSelectedFile(new File("database"));
        fChooser.setVisible(true);
        int returnVal = fChooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fChooser.getSelectedFile();
            if (file.exists()) {
                // Declining calls this method again to reopen the chooser. Each refusal adds a
                // stack frame, and cancelling the chooser ends the chain.
                boolean res = Tray.conf.showDialog(ConfigurationFrame.language[85], ConfigurationFrame.language[10]);
                if (!res) {
                    saveDBButActionPerformed(evt);
                    return;
                }
                // The result of delete is not checked; copyFile writes the copy to the same path
                // afterwards.
                file.delete();
            }
            try {
                // A failed copy prints the stack trace and shows an error dialog; the chooser is
                // not reopened.
                FileUtils.copyFile(new File(NIOServer.getAppDir() + "ChannelServer"), file);
            } catch (IOException ex) {
                ex.printStackTrace();
                new ErrorDialog().show(ConfigurationFrame.language[84], ConfigurationFrame.language[22]);
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Uses Nimbus when it is installed and otherwise keeps the default look and feel, then
            // builds the frame on the event thread.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(BackupFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(BackupFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(BackupFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(BackupFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new BackupFrame().setVisible(true);
            }

        });
    }

}
