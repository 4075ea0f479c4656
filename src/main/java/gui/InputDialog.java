/*
 * Builds a small, fixed-size password prompt from absolutely positioned widgets, styled like the
 * other windows with a rounded field and gradient buttons. The result passes through the static
 * superPassField rather than a return value, so a caller reads it once the dialog is hidden.
 * HIDE_ON_CLOSE keeps the instance so it can be shown again. setLanguage relabels it in place
 * using the same string indexes as construction.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Admin password prompt. OK hides it with the entered password in superPassField; Cancel or
 * closing puts "-1" there (Tray reads it as cancelled).
 */
public class InputDialog extends javax.swing.JDialog {

    public InputDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        passLabel = new JLabel();
        superPassField = new JPasswordField();
        passOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        passCancel = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(ConfigurationFrame.language[11]);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new Dimension(330, 150));
        setResizable(false);
        // The close button only hides the window, so this listener is what marks a closed prompt;
        // without it, whatever had been typed would be read as an answer.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                superPassField.setText("-1");
            }
        });
        getContentPane().setLayout(new AbsoluteLayout());

        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new AbsoluteLayout());

        passLabel.setFont(new Font("Arial", 1, 13));
        passLabel.setForeground(new Color(88, 99, 105));
        passLabel.setText(ConfigurationFrame.language[12]);
        panel.add(passLabel, new AbsoluteConstraints(15, 25, 140, -1));

        superPassField.setFont(new Font("Arial", 0, 13));
        superPassField.setForeground(new Color(88, 99, 105));
        // RoundFieldUI makes the field non-opaque and paints a rounded background; the compound
        // border adds 5-pixel side padding inside the rounded line.
        superPassField.setUI(new RoundFieldUI());
        superPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        panel.add(superPassField, new AbsoluteConstraints(160, 22, 140, 21));

        passOk.setFont(new Font("Arial", 1, 13));
        passOk.setForeground(new Color(88, 99, 105));
        passOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        passOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        panel.add(passOk, new AbsoluteConstraints(45, 70, 100, 21));

        passCancel.setFont(new Font("Arial", 1, 13));
        passCancel.setForeground(new Color(88, 99, 105));
        passCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        passCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The marker is written before hiding, so a modal caller, which resumes only once
                // the dialog is hidden, already sees it.
                superPassField.setText("-1");
                setVisible(false);
            }
        });
        panel.add(passCancel, new AbsoluteConstraints(175, 70, 100, 21));

        getContentPane().add(panel, new AbsoluteConstraints(0, 0, 330, 120));

        pack();
    }

    /**
     * Needs an array with at least 13 entries; the indexes match initComponents, so the window can
     * switch language without being rebuilt.
     */
    public void setLanguage(String[] language) {
        setTitle(language[11]);
        passLabel.setText(language[12]);
        passOk.setText(language[5]);
        passCancel.setText(language[6]);
    }

    /**
     * Static: Tray clears and reads it around the prompt.
     */
    public static JPasswordField superPassField;
    private JLabel passLabel;
    JButton passOk;
    JButton passCancel;
}
