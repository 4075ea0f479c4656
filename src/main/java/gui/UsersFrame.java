/*
 * Edits the user table held by DeviceFactory. The list rows and the private users list stay
 * index-aligned. loadUsers runs on each show and after every change, replacing both and clearing
 * the form. Selecting a row copies the name and access into the form but never the password. Add,
 * Save and Delete act on the typed name, not on the selected row. Add and Save validate first and
 * mark fields through ConfigurationFrame.showValid; Delete needs only a non-empty name and a
 * confirmation.
 */
package gui;

import channelserver.DeviceFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.Validation;

/**
 * The users of the management client and of the admin prompt: list, add, edit (an empty password
 * keeps the stored one) and delete. Access 0 is full, 1 is view only.
 */
public class UsersFrame extends javax.swing.JFrame {

    /**
     * Index 0 of each entry is the name and index 2 the access level as a decimal string; other
     * slots are not read here.
     */
    private ArrayList<String[]> users = new ArrayList<>();

    public UsersFrame(String[] language) {
        initComponents(language);
    }

    private void initComponents(String[] language) {
        JPanel panel = new JPanel();
        userList = new JList<>();
        JScrollPane scroll = new JScrollPane(userList);
        nameLabel = new JLabel();
        passLabel = new JLabel();
        accessLabel = new JLabel();
        nameField = new JTextField();
        passField = new JPasswordField();
        accessBox = new JComboBox<>();
        addBut = new GradientButton(language[32], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        saveBut = new GradientButton(language[33], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        delBut = new GradientButton(language[34], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new Dimension(500, 300));
        setResizable(false);
        // the list is read on each show: the database is connected after the tray is built
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                loadUsers();
            }
        });
        getContentPane().setLayout(new AbsoluteLayout());

        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new AbsoluteLayout());

        userList.setFont(new Font("Arial", 1, 13));
        userList.setForeground(new Color(88, 99, 105));
        userList.setCellRenderer(new IndentedRenderer(false));
        userList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // setListData in loadUsers clears the selection, which fires this listener with
                // -1, so the guard skips the form update then.
                int i = userList.getSelectedIndex();
                if (i >= 0) {
                    nameField.setText(users.get(i)[0]);
                    // The stored password is never shown; leaving the field empty on Save keeps
                    // it.
                    passField.setText("");
                    // The stored access is used directly as the combo index, so it must be 0 or 1
                    // to match the two entries from setLanguage; a non-number or any other value
                    // throws here.
                    accessBox.setSelectedIndex(Integer.parseInt(users.get(i)[2]));
                }
            }
        });
        scroll.setBorder(new RoundBorder());
        panel.add(scroll, new AbsoluteConstraints(10, 10, 160, 245));

        panel.add(nameLabel, new AbsoluteConstraints(185, 12, 295, -1));
        panel.add(nameField, new AbsoluteConstraints(185, 32, 295, 21));
        panel.add(passLabel, new AbsoluteConstraints(185, 67, 295, -1));
        panel.add(passField, new AbsoluteConstraints(185, 87, 295, 21));
        panel.add(accessLabel, new AbsoluteConstraints(185, 122, 295, -1));
        for (JLabel l : new JLabel[]{nameLabel, passLabel, accessLabel}) {
            l.setFont(new Font("Arial", 1, 13));
            l.setForeground(new Color(88, 99, 105));
        }
        for (JTextField f : new JTextField[]{nameField, passField}) {
            f.setFont(new Font("Arial", 0, 13));
            f.setForeground(new Color(88, 99, 105));
            f.setUI(new RoundFieldUI());
            f.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }

        accessBox.setFont(new Font("Arial", 1, 13));
        accessBox.setForeground(new Color(88, 99, 105));
        accessBox.setUI(ColorArrowUI.createUI(accessBox));
        accessBox.setBorder(new RoundBorder());
        accessBox.setRenderer(new IndentedRenderer(false));
        panel.add(accessBox, new AbsoluteConstraints(185, 142, 295, 21));

        int x = 185;
        for (JButton b : new JButton[]{addBut, saveBut, delBut}) {
            b.setFont(new Font("Arial", 1, 13));
            b.setForeground(new Color(88, 99, 105));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            // Buttons are 95 pixels wide and placed 100 apart, at x = 185, 285 and 385, leaving a
            // 5-pixel gap between them.
            panel.add(b, new AbsoluteConstraints(x, 234, 95, 21));
            x += 100;
        }
        addBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButActionPerformed(evt);
            }
        });
        saveBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButActionPerformed(evt);
            }
        });
        delBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                delButActionPerformed(evt);
            }
        });

        getContentPane().add(panel, new AbsoluteConstraints(0, 0, 500, 270));

        // setLanguage sets the title, labels and the access combo model, so it has to run before
        // pack and before any row is selected.
        setLanguage(language);
        pack();
    }

    public void setLanguage(String[] language) {
        setTitle(language[57]);
        nameLabel.setText(language[13]);
        passLabel.setText(language[14]);
        accessLabel.setText(language[16]);
        addBut.setText(language[32]);
        saveBut.setText(language[33]);
        delBut.setText(language[34]);
        // Keeps the current choice across the model swap; before any model exists the index is -1,
        // which max turns into 0, the first entry.
        int access = Math.max(accessBox.getSelectedIndex(), 0);
        // The two entries give indexes 0 and 1, the access values stored for users.
        accessBox.setModel(new DefaultComboBoxModel<>(new String[]{language[17], language[26]}));
        accessBox.setSelectedIndex(access);
    }

    private void loadUsers() {
        // Replaces users with a fresh list before the names are copied, so list rows and users
        // indexes stay aligned.
        users = DeviceFactory.getUsers();
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = users.get(i)[0];
        }
        userList.setListData(names);
        nameField.setText("");
        passField.setText("");
        // Clears any invalid marking left by an earlier failed add or save.
        ConfigurationFrame.showValid(nameField, true);
        ConfigurationFrame.showValid(passField, true);
    }

    /**
     * Marks a bad name or password; true when both pass. An empty password is allowed when
     * editing: the stored one is kept.
     */
    private boolean validFields(boolean edit) {
        String pass = new String(passField.getPassword());
        boolean name = Validation.isUser(nameField.getText());
        // With edit true an empty password passes; Add passes false, so a new user always needs a
        // password that Validation accepts.
        boolean password = (edit && pass.isEmpty()) || Validation.isUserPassword(pass);
        ConfigurationFrame.showValid(nameField, name);
        ConfigurationFrame.showValid(passField, password);
        // Both fields are marked before returning, so every bad field shows at once rather than
        // only the first.
        return name && password;
    }

    private void addButActionPerformed(ActionEvent evt) {
        if (validFields(false)) {
            try {
                // Access is the combo index, 0 or 1; on SQLException the form keeps its contents
                // and an error dialog appears, with no reload.
                DeviceFactory.addUser(nameField.getText(), new String(passField.getPassword()), accessBox.getSelectedIndex());
                loadUsers();
            } catch (SQLException ex) {
                new ErrorDialog().show(ConfigurationFrame.language[42], ConfigurationFrame.language[22]);
            }
        }
    }

    private void saveButActionPerformed(ActionEvent evt) {
        if (validFields(true)) {
            String name = nameField.getText();
            String pass = new String(passField.getPassword());
            // A null result is treated as an error, so Save only edits a user whose stored
            // password is found and never adds one.
            String stored = DeviceFactory.getHashedPassword(name);
            // editUser stores a password equal to the stored hash as it is
            if (stored == null || !DeviceFactory.editUser(name, pass.isEmpty() ? stored : pass, accessBox.getSelectedIndex())) {
                new ErrorDialog().show(ConfigurationFrame.language[42], ConfigurationFrame.language[22]);
                return;
            }
            loadUsers();
        }
    }

    private void delButActionPerformed(ActionEvent evt) {
        // Works on the typed name and asks for confirmation through Tray.conf.showDialog first;
        // the list reloads only after a confirmed delete.
        if (!nameField.getText().isEmpty() && Tray.conf.showDialog(ConfigurationFrame.language[45], ConfigurationFrame.language[10])) {
            DeviceFactory.deleteUser(nameField.getText());
            loadUsers();
        }
    }

    JList<String> userList;
    JTextField nameField;
    JPasswordField passField;
    JComboBox<String> accessBox;
    JButton addBut;
    JButton saveBut;
    JButton delBut;
    private JLabel nameLabel;
    private JLabel passLabel;
    private JLabel accessLabel;
}
