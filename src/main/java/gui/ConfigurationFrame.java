/*
 * A Swing settings window for the server: it collects the listening addresses for devices,
 * clients, a second device link and CSD, a COM port, autorun, the new-device mode, main or
 * secondary mode, and address and port ranges. The constructor finds serial ports and language
 * files, fills the static language array, and only then calls initComponents, which reads that
 * array for every caption. Each time the window is shown, the fields are refilled from
 * config/ports.ini, config/showCom.ini, NIOServer.mainMode and ParseFiles rules. OK validates the
 * fields, writes those files plus config.properties, applies some values at once, and restarts the
 * process if the user confirms. setLanguage reloads the strings and relabels this window and other
 * windows reached through static fields.
 */
package gui;

import channelserver.DeviceFactory;
import channelserver.Ex;
import channelserver.NIOAppServer;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import service.ModemThread;
import service.ServiceThread;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Report;
import utils.Validation;

/**
 * The window is hidden rather than disposed on close, so one instance keeps its fields between
 * showings. Many members are static, so other windows can read the captions and labels without a
 * reference to the frame.
 */
public class ConfigurationFrame extends javax.swing.JFrame {

    /**
     * Holds the captions of the interface. Entry k comes from line k+1 of the active language
     * file, and the indexes used here and in setLanguage must match that line order. The array has
     * a fixed size of 87, so a language file must supply at least that many lines.
     */
    public static String[] language = new String[87];
    public static ImageIcon[] langpics = null;
    public static String[] langs = null;
    public static String selectedLang = null;

    private int devicesPort = 0;
    private int clientPort = 0;
    String[] coms = null;
    private String serverPath;

    /**
     * The order of steps matters. The COM list and the language strings must be ready before
     * initComponents, because the combo box model and every label text are taken from them when
     * the components are created.
     */
    public ConfigurationFrame() {
        try {
            // If the picture cannot be read, logo stays null and the frame is built without its
            // own icon.
            logo = ImageIO.read(new File("pic/logo.png"));

        } catch (IOException ex) {
            // noop
        }
        try {
            // Points at the executable in the working directory, joined with a Windows separator.
            // restartApplication and the autorun registry entry both use this path.
            serverPath = System.getProperty("user.dir") + "\\iRZ_Server.exe";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only serial ports are kept. Any other kind of port that the gnu.io library reports is
        // skipped.
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portIdentifier;
        while (portEnum.hasMoreElements()) {
            portIdentifier = portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                comPorts.add(portIdentifier.getName());
            }
        }
        // Slot 0 holds a single space, so that the combo box can show "no port". For example,
        // ports COM1 and COM3 give [" ", "COM1", "COM3"]. The OK handler treats index 0 as an
        // empty COM setting.
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }

        try {
            // The first line of selected.ini names the active language. If the file is missing,
            // the IOException is ignored and selectedLang keeps its earlier static value, which is
            // null on the first construction.
            String fileName = NIOServer.getAppDir() + "lang/selected.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                selectedLang = br.readLine();
            }
        } catch (IOException ex) {
        }
        // The lang directory must exist under the working directory, because listFiles returns
        // null otherwise and the loop would fail.
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            // split takes a regular expression and the code keeps the text before the first match.
            // For example, "english.ini" gives "english". The selected.ini file is left out of the
            // language list.
            if (!list[i].getName().split(".ini")[0].equals("selected")) {
                temp.add(list[i].getName().split(".ini")[0]);
            }
        }
        langs = new String[temp.size()];
        temp.toArray(langs);
        // One icon slot is made for each language. The slots are filled in the reordering loop
        // below, not here.
        langpics = new ImageIcon[langs.length];
        File dir = new File("lang");
        String[] langstemp = dir.list();
        // temp is cleared so it can be reused to build the reordered list of names.
        temp.clear();

        // With no saved choice, the strings come from русский.ini, and that name becomes
        // selectedLang so that the reordering below puts it first.
        if (selectedLang == null) {
            try (BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), "UTF-8"))) {
                // Each line must have the form "key text". The value is the part after the first
                // space. For example, "5 OK" gives "OK". A missing line or a line without a space
                // stops the loading with an exception.
                for (int i = 0; i < language.length; i++) {
                    language[i] = br2.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.INFO, "{0}", new Object[]{Ex.stack(ex)});
            }
            selectedLang = "русский";
        } else {
            try (BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + selectedLang+".ini"), "UTF-8"))) {
                for (int i = 0; i < language.length; i++) {
                    language[i] = br2.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.INFO, "{0}", new Object[]{Ex.stack(ex)});
            }
        }

        // Moves the selected language to slot 0 of both the names and the icons. For example, with
        // files english.ini, selected.ini and русский.ini, and selectedLang "русский": english
        // goes to slot 0 with its icon, selected is skipped, and at j=1 english is copied to the
        // end, русский takes slot 0 and its icon, which is looked up through langs[1], replaces
        // icon 0. The result is [русский, english].
        int j = 0;
        for (int i = 0; i < langstemp.length; i++) {
            if (!langstemp[i].contains("selected")) {
                // The icon is looked up by langs[j], so langs and the entries of langstemp other
                // than "selected" must list the language files in the same order.
                if (langstemp[i].split(".ini")[0].equals(selectedLang) && j != 0) {
                    temp.add(temp.get(0));
                    langpics[j] = langpics[0];
                    temp.set(0, langstemp[i].split(".ini")[0]);
                    langpics[0] = new ImageIcon("pic/" + langs[j] + ".png");
                } else {
                    temp.add(langstemp[i].split(".ini")[0]);
                    langpics[j] = new ImageIcon("pic/" + langs[j] + ".png");
                }
                j++;
            }
        }
        // Replaces the unordered list with the reordered one, so langs[0] is always the current
        // language when the selected file exists on disk.
        langs = new String[temp.size()];
        temp.toArray(langs);

        // setDefaultCloseOperation comes after initComponents on purpose. The generated code sets
        // EXIT_ON_CLOSE, and this call overrides it so that closing the window only hides it.
        initComponents();
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Builds every component with absolute positions and captions from the language array. The
     * generated layout code sets the close operation to exit, which the constructor then replaces.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The button group makes the three new-device radio buttons exclusive, so at most one of
        // them is selected at any time.
        newDevMode = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        devicesAddressLabel = new javax.swing.JLabel();
        clientAddressLabel = new javax.swing.JLabel();
        devicesPortField = new javax.swing.JTextField();
        clientPortField = new javax.swing.JTextField();
        // The caption passed to the constructor is set again a few lines below with setText. Both
        // use language[5], so they stay the same.
        okButton = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        cancelButton = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        devicesIpField = new javax.swing.JTextField();
        clientIpField = new javax.swing.JTextField();
        secondDevicesAddressLabel = new javax.swing.JLabel();
        secondDevicesIpField = new javax.swing.JTextField();
        secondDevicesPortField = new javax.swing.JTextField();
        csdComLabel = new javax.swing.JLabel();
        csdComboBox = new javax.swing.JComboBox<>();
        csdAddressLabel = new javax.swing.JLabel();
        csdIpField = new javax.swing.JTextField();
        csdPortField = new javax.swing.JTextField();
        autorunBox = new javax.swing.JCheckBox();
        NewDevLabel = new javax.swing.JLabel();
        pLabel = new javax.swing.JLabel();
        p2Label = new javax.swing.JLabel();
        p3Label = new javax.swing.JLabel();
        p4Label = new javax.swing.JLabel();
        jSeparator4 = new javax.swing.JSeparator();
        jSeparator5 = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        autoRadio = new javax.swing.JRadioButton();
        noRadio = new javax.swing.JRadioButton();
        requestRadio = new javax.swing.JRadioButton();
        comBoxWarn = new javax.swing.JCheckBox();
        mainMode = new javax.swing.JCheckBox();
        jSeparator6 = new javax.swing.JSeparator();
        jPanel3 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        ipRange1Field = new javax.swing.JTextField();
        portRange1Field = new javax.swing.JTextField();
        jLabel14 = new javax.swing.JLabel();
        jLabel26 = new javax.swing.JLabel();
        ipRange2Field = new javax.swing.JTextField();
        portRange2Field = new javax.swing.JTextField();
        comStartLabel = new javax.swing.JLabel();
        comStartField = new javax.swing.JTextField();

        // The constructor overrides this with HIDE_ON_CLOSE after initComponents returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(language[2]);
        setIconImage(logo);
        setMaximumSize(new java.awt.Dimension(560, 535));
        setPreferredSize(new java.awt.Dimension(560, 675));
        setResizable(false);
        // The componentShown handler reloads every field from disk each time the window is made
        // visible. This is how unsaved edits get discarded after Cancel.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        // AbsoluteLayout places each child at the fixed x, y, width and height given in its
        // AbsoluteConstraints. A width or height of -1 means the preferred size is used.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jPanel1.setPreferredSize(new java.awt.Dimension(540, 520));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        devicesAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        devicesAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        devicesAddressLabel.setText(ConfigurationFrame.language[3]);
        jPanel1.add(devicesAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 184, -1));

        clientAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        clientAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        clientAddressLabel.setText(ConfigurationFrame.language[4]);
        jPanel1.add(clientAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, 184, -1));

        devicesPortField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        devicesPortField.setForeground(new java.awt.Color(88, 99, 105));
        devicesPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        devicesPortField.setUI(new RoundFieldUI());
        devicesPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(devicesPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 50, -1, -1));

        clientPortField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        clientPortField.setForeground(new java.awt.Color(88, 99, 105));
        clientPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        clientPortField.setUI(new RoundFieldUI());
        clientPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(clientPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 160, -1, -1));

        okButton.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        okButton.setForeground(new java.awt.Color(88, 99, 105));
        okButton.setText(ConfigurationFrame.language[5]);
        okButton.setPreferredSize(new java.awt.Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 590, -1, -1));

        cancelButton.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        cancelButton.setForeground(new java.awt.Color(88, 99, 105));
        cancelButton.setText(ConfigurationFrame.language[6]);
        cancelButton.setPreferredSize(new java.awt.Dimension(120, 23));
        cancelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(314, 590, -1, -1));

        devicesIpField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        devicesIpField.setForeground(new java.awt.Color(88, 99, 105));
        devicesIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        devicesIpField.setUI(new RoundFieldUI());
        devicesIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        devicesIpField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                devicesIpFieldActionPerformed(evt);
            }
        });
        jPanel1.add(devicesIpField, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 50, -1, -1));

        clientIpField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        clientIpField.setForeground(new java.awt.Color(88, 99, 105));
        clientIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        clientIpField.setUI(new RoundFieldUI());
        clientIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(clientIpField, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 160, -1, -1));

        secondDevicesAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        secondDevicesAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        secondDevicesAddressLabel.setText(ConfigurationFrame.language[24]);
        jPanel1.add(secondDevicesAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 90, 185, -1));

        secondDevicesIpField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        secondDevicesIpField.setForeground(new java.awt.Color(88, 99, 105));
        secondDevicesIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        secondDevicesIpField.setUI(new RoundFieldUI());
        secondDevicesIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        secondDevicesIpField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                secondDevicesIpFieldActionPerformed(evt);
            }
        });
        jPanel1.add(secondDevicesIpField, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 90, -1, -1));

        secondDevicesPortField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        secondDevicesPortField.setForeground(new java.awt.Color(88, 99, 105));
        secondDevicesPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        secondDevicesPortField.setUI(new RoundFieldUI());
        secondDevicesPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(secondDevicesPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 90, -1, -1));

        csdComLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        csdComLabel.setForeground(new java.awt.Color(88, 99, 105));
        csdComLabel.setText(ConfigurationFrame.language[27]);
        jPanel1.add(csdComLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 240, 180, -1));

        csdComboBox.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        csdComboBox.setForeground(new java.awt.Color(88, 99, 105));
        // The model is the array that the constructor built, so ports plugged in after the frame
        // was created do not show up in the list.
        csdComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(coms));
        csdComboBox.setPreferredSize(new java.awt.Dimension(80, 21));
        csdComboBox.setUI(ColorArrowUI.createUI(csdComboBox));
        csdComboBox.setBorder(new RoundBorder());
        // The combo box gets a plain RoundBorder without inner padding. showValid applies the same
        // rule when it resets combo boxes.
        csdComboBox.setRenderer(new IndentedRenderer(false));
        jPanel1.add(csdComboBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 240, -1, -1));

        csdAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        csdAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        csdAddressLabel.setText(ConfigurationFrame.language[28]);
        jPanel1.add(csdAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 200, 184, -1));

        csdIpField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        csdIpField.setForeground(new java.awt.Color(88, 99, 105));
        csdIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        csdIpField.setUI(new RoundFieldUI());
        csdIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(csdIpField, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 200, -1, -1));

        csdPortField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        csdPortField.setForeground(new java.awt.Color(88, 99, 105));
        csdPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        csdPortField.setUI(new RoundFieldUI());
        csdPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel1.add(csdPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 200, -1, -1));

        autorunBox.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        autorunBox.setForeground(new java.awt.Color(88, 99, 105));
        autorunBox.setText(ConfigurationFrame.language[37]);
        autorunBox.setOpaque(false);
        // The static icons are set when the class is loaded, before any constructor runs, so they
        // are available here.
        autorunBox.setSelectedIcon(boxChecked);
        autorunBox.setIcon(box);
        jPanel1.add(autorunBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 300, 541, -1));

        NewDevLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        NewDevLabel.setForeground(new java.awt.Color(88, 99, 105));
        NewDevLabel.setText(ConfigurationFrame.language[41]);
        jPanel1.add(NewDevLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 350, 178, -1));

        pLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        pLabel.setForeground(new java.awt.Color(88, 99, 105));
        pLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        pLabel.setText(ConfigurationFrame.language[43]);
        pLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(pLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 50, -1, -1));

        p2Label.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        p2Label.setForeground(new java.awt.Color(88, 99, 105));
        p2Label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        p2Label.setText(ConfigurationFrame.language[43]);
        p2Label.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(p2Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 100, -1, -1));

        p3Label.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        p3Label.setForeground(new java.awt.Color(88, 99, 105));
        p3Label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        p3Label.setText(ConfigurationFrame.language[43]);
        p3Label.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(p3Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 160, -1, -1));

        p4Label.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        p4Label.setForeground(new java.awt.Color(88, 99, 105));
        p4Label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        p4Label.setText(ConfigurationFrame.language[43]);
        p4Label.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(p4Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 200, -1, -1));

        jSeparator4.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator4.setOpaque(true);
        jSeparator4.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, -1, -1));

        jSeparator5.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator5.setOpaque(true);
        jSeparator5.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator5, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 290, -1, -1));

        jPanel2.setOpaque(false);

        // Each radio button joins newDevMode before it is configured. requestRadio is selected by
        // default below, and formComponentShown may change that from the saved mode.
        newDevMode.add(autoRadio);
        autoRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        autoRadio.setForeground(new java.awt.Color(88, 99, 105));
        autoRadio.setText(ConfigurationFrame.language[38]);
        autoRadio.setOpaque(false);
        autoRadio.setIcon(uncheck);
        autoRadio.setSelectedIcon(check);

        newDevMode.add(noRadio);
        noRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        noRadio.setForeground(new java.awt.Color(88, 99, 105));
        noRadio.setText(ConfigurationFrame.language[40]);
        noRadio.setOpaque(false);
        noRadio.setIcon(uncheck);
        noRadio.setSelectedIcon(check);

        newDevMode.add(requestRadio);
        requestRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        requestRadio.setForeground(new java.awt.Color(88, 99, 105));
        // REQUESTADD is the default both here and when the saved mode cannot be read.
        requestRadio.setSelected(true);
        requestRadio.setText(ConfigurationFrame.language[39]);
        requestRadio.setOpaque(false);
        requestRadio.setIcon(uncheck);
        requestRadio.setSelectedIcon(check);

        // A vertical stack of the three radio buttons with a flexible right gap. The panel itself
        // is placed absolutely inside jPanel1.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(autoRadio)
                    .addComponent(requestRadio)
                    .addComponent(noRadio))
                .addContainerGap(64, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(autoRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(requestRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(noRadio))
        );

        jPanel1.add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 350, -1, -1));

        comBoxWarn.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        comBoxWarn.setForeground(new java.awt.Color(88, 99, 105));
        comBoxWarn.setText(ConfigurationFrame.language[47]);
        comBoxWarn.setOpaque(false);
        comBoxWarn.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        comBoxWarn.setIcon(new ImageIcon("pic/uncheck.png"));
        comBoxWarn.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(comBoxWarn, new org.netbeans.lib.awtextra.AbsoluteConstraints(298, 232, 260, 55));

        mainMode.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        mainMode.setForeground(new java.awt.Color(88, 99, 105));
        mainMode.setText(ConfigurationFrame.language[56]);
        mainMode.setOpaque(false);
        mainMode.setIcon(new ImageIcon("pic/uncheck.png"));
        mainMode.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(mainMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 510, -1));

        jSeparator6.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator6.setOpaque(true);
        jSeparator6.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator6, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 430, -1, -1));

        jPanel3.setBackground(new java.awt.Color(242, 245, 236));
        jPanel3.setPreferredSize(new java.awt.Dimension(525, 175));
        // A null layout, so every child of this panel is positioned by its own setBounds call.
        jPanel3.setLayout(null);

        jLabel13.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel13.setForeground(new java.awt.Color(88, 99, 105));
        jLabel13.setText(ConfigurationFrame.language[29]);
        jPanel3.add(jLabel13);
        jLabel13.setBounds(10, 26, 179, 15);

        jLabel15.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel15.setForeground(new java.awt.Color(88, 99, 105));
        jLabel15.setText(ConfigurationFrame.language[30]);
        jPanel3.add(jLabel15);
        jLabel15.setBounds(10, 63, 179, 15);

        ipRange1Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        ipRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new java.awt.Dimension( 135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        ipRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel3.add(ipRange1Field);
        ipRange1Field.setBounds(200, 26, 135, 21);

        portRange1Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        portRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange1Field.setPreferredSize(new java.awt.Dimension( 135, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel3.add(portRange1Field);
        portRange1Field.setBounds(200, 63, 135, 21);

        jLabel14.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel14.setForeground(new java.awt.Color(88, 99, 105));
        jLabel14.setText("-");
        jPanel3.add(jLabel14);
        jLabel14.setBounds(353, 26, 4, 15);

        jLabel26.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel26.setForeground(new java.awt.Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel3.add(jLabel26);
        jLabel26.setBounds(353, 63, 4, 15);

        ipRange2Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        ipRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange2Field.setPreferredSize(new java.awt.Dimension( 135, 21));
        ipRange2Field.setUI(new RoundFieldUI());
        ipRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel3.add(ipRange2Field);
        ipRange2Field.setBounds(375, 26, 135, 21);

        portRange2Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        portRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange2Field.setPreferredSize(new java.awt.Dimension( 135, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        portRange2Field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portRange2FieldActionPerformed(evt);
            }
        });
        jPanel3.add(portRange2Field);
        portRange2Field.setBounds(375, 63, 135, 21);

        comStartLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        comStartLabel.setForeground(new java.awt.Color(88, 99, 105));
        comStartLabel.setText(ConfigurationFrame.language[76]);
        jPanel3.add(comStartLabel);
        comStartLabel.setBounds(10, 100, 179, 15);

        comStartField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        comStartField.setForeground(new java.awt.Color(88, 99, 105));
        // The starting value comes from Com0Com. formComponentShown replaces it whenever the saved
        // rules hold a fifth entry.
        comStartField.setText("" + Com0Com.getComStart());
        comStartField.setPreferredSize(new java.awt.Dimension( 35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder( 1,5,1,5)));
        jPanel3.add(comStartField);
        comStartField.setBounds(200, 100, 35, 21);

        // The range panel sits below the third separator at y 430, with a fixed height of 140.
        jPanel1.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 430, -1, 140));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 570, 670));

        // pack sizes the frame from the preferred size set above, 560 by 675.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the save flow in a fixed order: required and optional address checks, range checks,
     * overlap checks, a confirmation dialog, then writing to files. Any failed check marks the
     * fields concerned with a red border and returns before anything is written, so a rejected
     * click leaves all files as they were.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Clears earlier red borders first, so after this pass only the fields that fail now are
        // marked.
        showValid(devicesIpField, true);
        showValid(devicesPortField, true);
        showValid(clientIpField, true);
        showValid(clientPortField, true);
        showValid(csdIpField, true);
        showValid(csdPortField, true);

        // The device and client address and port must be filled and valid. The CSD and
        // second-device pairs may be left blank, but if they are filled they must be valid.
        if (isIP(devicesIpField.getText()) && isPort(devicesPortField.getText())
                && isIP(clientIpField.getText()) && isPort(clientPortField.getText())
                && isOptionalIP(csdIpField.getText()) && isOptionalPort(csdPortField.getText())
                && isOptionalIP(secondDevicesIpField.getText()) && isOptionalPort(secondDevicesPortField.getText())) {
            // The range fields are trimmed before they are checked and saved. The COM start text
            // is passed on exactly as typed.
            String ip1 = ipRange1Field.getText().trim();
            String ip2 = ipRange2Field.getText().trim();
            String port1 = portRange1Field.getText().trim();
            String port2 = portRange2Field.getText().trim();
            String comStart = comStartField.getText();

            showValid(ipRange1Field, true);
            showValid(ipRange2Field, true);
            showValid(portRange1Field, true);
            showValid(portRange2Field, true);
            showValid(comStartField, true);

            // The range fields go through the Validation class, not through the private checks of
            // this frame. Its rules for these fields are defined there.
            if (Validation.isIP(ip1) && Validation.isIP(ip2) && Validation.isPort(port1) && Validation.isPort(port2) && Validation.isComStart(comStart)) {
                // If crossEachOther reports a clash among the four address and port pairs, all
                // eight fields are marked, because the check does not say which pair caused it.
                if (Validation.crossEachOther(devicesIpField.getText(), devicesPortField.getText(), clientIpField.getText(),
                        clientPortField.getText(), csdIpField.getText(), csdPortField.getText(), secondDevicesIpField.getText(),
                        secondDevicesPortField.getText())) {
                    showValid(devicesIpField, false);
                    showValid(devicesPortField, false);
                    showValid(clientIpField, false);
                    showValid(clientPortField, false);
                    showValid(csdIpField, false);
                    showValid(csdPortField, false);
                    showValid(secondDevicesIpField, false);
                    showValid(secondDevicesPortField, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                // Each listening pair is checked against the IP and port range in turn. Only the
                // first clash found is reported, and it marks that pair together with the four
                // range fields.
                if (Validation.confCross(devicesIpField.getText(), devicesPortField.getText(), ip1, ip2, port1, port2)) {
                    showValid(devicesIpField, false);
                    showValid(devicesPortField, false);
                    showValid(ipRange1Field, false);
                    showValid(ipRange2Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                if (Validation.confCross(clientIpField.getText(), clientPortField.getText(), ip1, ip2, port1, port2)) {
                    showValid(clientIpField, false);
                    showValid(clientPortField, false);
                    showValid(ipRange1Field, false);
                    showValid(ipRange2Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                if (Validation.confCross(csdIpField.getText(), csdPortField.getText(), ip1, ip2, port1, port2)) {
                    showValid(csdIpField, false);
                    showValid(csdPortField, false);
                    showValid(ipRange1Field, false);
                    showValid(ipRange2Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                if (Validation.confCross(secondDevicesIpField.getText(), secondDevicesPortField.getText(), ip1, ip2, port1, port2)) {
                    showValid(secondDevicesIpField, false);
                    showValid(secondDevicesPortField, false);
                    showValid(ipRange1Field, false);
                    showValid(ipRange2Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }

                // The answer only decides whether the process restarts at the end. The settings
                // are saved whether the user confirms or declines.
                boolean res = Tray.conf.showDialog(language[48], language[49]);

                String devicesIp = devicesIpField.getText();
                // parseInt cannot fail here, because isPort has already parsed these same
                // untrimmed texts.
                int devices = Integer.parseInt(devicesPortField.getText());
                String clientIp = clientIpField.getText();
                int client = Integer.parseInt(clientPortField.getText());

                String secondDevicesIp = secondDevicesIpField.getText().trim();
                // A blank second-device port is stored as 0 in ports.ini, so after a restart the
                // field shows "0", not an empty value.
                int secondDevices = 0;
                try {
                    secondDevices = Integer.parseInt(secondDevicesPortField.getText().trim());
                } catch (NumberFormatException nfe) {
                }

                String csdIp = csdIpField.getText().trim();
                // Declared as Object so that a blank CSD port is written as an empty line, unlike
                // the second-device port, which becomes 0.
                Object csdPort;
                try {
                    csdPort = Integer.parseInt(csdPortField.getText().trim());
                } catch (NumberFormatException nfe) {
                    csdPort = "";
                }
                String com = "";
                // Index 0 is the blank entry added by the constructor, so it is saved as an empty
                // string.
                if (csdComboBox.getSelectedIndex() != 0) {
                    com = csdComboBox.getSelectedItem().toString();
                }
                // Only one radio button in the group can be selected. If neither auto nor none is
                // selected, request mode is kept.
                int newMode = WorkerThread.REQUESTADD;
                if (autoRadio.isSelected()) {
                    newMode = WorkerThread.AUTOADD;
                } else if (noRadio.isSelected()) {
                    newMode = WorkerThread.NOADD;
                }
                File server = new File(serverPath);
                String s;

                // Adds or removes a value under the machine-wide Run key, named after the
                // executable file and holding its quoted path. /f makes reg overwrite or delete
                // without asking. Writing under HKLM usually needs administrator rights.
                if (autorunBox.isSelected()) {
                    s = "cmd /C reg add HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v " + server.getName() + " /t REG_SZ /d " + "\"" + server + "\" /f";
                } else {
                    s = "cmd /C reg delete HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v " + server.getName() + " /f\r\n";
                }
                // exec starts the command without waiting for it to finish. Any failure of reg
                // itself is not seen here, and an IOException is only printed.
                try {
                    Runtime.getRuntime().exec(s);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The file holds the inverse of the checkbox: "-" when it is checked and "+" when
                // it is not. showComWarn returns true only for "+", and formComponentShown
                // unchecks the box in that case, so the value round-trips.
                try (OutputStream os = new FileOutputStream(NIOServer.getAppDir() + "config/showCom.ini");
                        PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));) {
                    if (comBoxWarn.isSelected()) {
                        pw.println("-");
                    } else {
                        pw.println("+");
                    }
                } catch (IOException ex) {
                }

                // Eleven lines in a fixed order: device IP and port, client IP and port,
                // second-device IP and port, CSD IP and port, COM, autorun and mode.
                // formComponentShown reads them back in this same order, so the two methods must
                // change together.
                String fileName = NIOServer.getAppDir() + "config/ports.ini";
                try (OutputStream os = new FileOutputStream(fileName);
                        PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));) {
                    pw.println(devicesIp);
                    pw.println(devices);
                    pw.println(clientIp);
                    pw.println(client);
                    pw.println(secondDevicesIp);
                    pw.println(secondDevices);
                    pw.println(csdIp);
                    pw.println(csdPort);
                    pw.println(com);
                    pw.println(autorunBox.isSelected());
                    pw.println(newMode);
                } catch (IOException ex) {
                    // Unsaved settings: the window stays open and nothing restarts.
                    new ErrorDialog().show(ex.getMessage(), language[22]);
                    return;
                }

                // The mode flag on NIOServer changes at once, and config.properties keeps it for
                // the next start. A failed write of the properties file is ignored.
                Properties prop = new Properties();
                if (mainMode.isSelected()) {
                    prop.setProperty("mode", "main");
                    NIOServer.mainMode = true;
                } else {
                    NIOServer.mainMode = false;
                    prop.setProperty("mode", "secondary");
                }
                try (OutputStream os = new FileOutputStream(NIOServer.getAppDir() + "config.properties")) {
                    prop.store(os, null);
                } catch (IOException ex) {
                }

                // These steps apply without a restart: the rules file, the COM start number and
                // the new-device mode all take effect for the running process.
                ParseFiles.rememberRulesSettings(ip1, ip2, port1, port2, comStart);
                Com0Com.setComStartNumber(Integer.parseInt(comStart));
                WorkerThread.newMode = newMode;
                // The window hides first. A confirmed restart then closes the services and exits
                // the JVM.
                setVisible(false);
                if (res) {
                    restartApplication();
                }
            } else {
                // The range fields are checked again one by one, so only the ones that fail get a
                // red border.
                if (!Validation.isIP(ip1)) {
                    showValid(ipRange1Field, false);
                }
                if (!Validation.isIP(ip2)) {
                    showValid(ipRange2Field, false);
                }
                if (!Validation.isPort(port1)) {
                    showValid(portRange1Field, false);
                }
                if (!Validation.isPort(port2)) {
                    showValid(portRange2Field, false);
                }
                if (!Validation.isComStart(comStart)) {
                    showValid(comStartField, false);
                }
            }
        } else {
            // The same required and optional checks are repeated one field at a time, so only the
            // fields that fail are marked.
            if (!isIP(devicesIpField.getText())) {
                showValid(devicesIpField, false);
            }
            if (!isPort(devicesPortField.getText())) {
                showValid(devicesPortField, false);
            }
            if (!isIP(clientIpField.getText())) {
                showValid(clientIpField, false);
            }
            if (!isPort(clientPortField.getText())) {
                showValid(clientPortField, false);
            }
            if (!isOptionalIP(csdIpField.getText())) {
                showValid(csdIpField, false);
            }
            if (!isOptionalPort(csdPortField.getText())) {
                showValid(csdPortField, false);
            }
            if (!isOptionalIP(secondDevicesIpField.getText())) {
                showValid(secondDevicesIpField, false);
            }
            if (!isOptionalPort(secondDevicesPortField.getText())) {
                showValid(secondDevicesPortField, false);
            }
        }
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Hides the window without saving. The next showing reloads every field from disk, so the
     * edits are dropped.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Refills the form from what is saved: ports.ini, showCom.ini, the main-mode flag and the
     * ParseFiles rules. It then clears every red border. If ports.ini cannot be opened, the
     * IOException is ignored and the fields keep their current text.
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        String fileName = NIOServer.getAppDir() + "config/ports.ini";
        try (InputStream is = new FileInputStream(fileName);
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);) {
            // The lines are read in the order okButtonActionPerformed writes them. readLine
            // returns null at end of file and does not throw, so a shorter file gives null values
            // rather than the defaults in the catch blocks.
            String devicesIp = br.readLine();
            String devPort = br.readLine();
            String clientIp = br.readLine();
            String clPort = br.readLine();
            String secondDevicesIp;
            String secondDevPort;
            try {
                secondDevicesIp = br.readLine();
                secondDevPort = br.readLine();
            } catch (Exception ex) {
                secondDevicesIp = "";
                secondDevPort = "";
            }
            String csdIP;
            String csdPort;
            try {
                csdIP = br.readLine();
                csdPort = br.readLine();
            } catch (Exception ex) {
                csdIP = "";
                csdPort = "";
            }
            String com;
            try {
                com = br.readLine();
            } catch (Exception ex) {
                com = " ";
            }

            boolean autorun;
            try {
                // parseBoolean gives false for null or any text other than "true", so a missing or
                // unknown line turns autorun off.
                autorun = Boolean.parseBoolean(br.readLine());
            } catch (Exception ex) {
                autorun = false;
            }

            int mode;
            try {
                // A missing line gives null, and parseInt then throws NumberFormatException, so
                // the mode falls back to REQUESTADD.
                mode = Integer.parseInt(br.readLine());
            } catch (IOException | NumberFormatException ex) {
                mode = WorkerThread.REQUESTADD;
            }

            devicesIpField.setText(devicesIp);
            devicesPortField.setText(devPort);
            clientIpField.setText(clientIp);
            clientPortField.setText(clPort);
            secondDevicesIpField.setText(secondDevicesIp);
            secondDevicesPortField.setText(secondDevPort);
            csdIpField.setText(csdIP);
            csdPortField.setText(csdPort);
            csdComboBox.setSelectedItem(com);
            autorunBox.setSelected(autorun);

            // An unknown mode number matches no case and leaves the radio buttons as they were.
            switch (mode) {
                case WorkerThread.AUTOADD:
                    autoRadio.setSelected(true);
                    break;
                case WorkerThread.REQUESTADD:
                    requestRadio.setSelected(true);
                    break;
                case WorkerThread.NOADD:
                    noRadio.setSelected(true);
                    break;
            }
        } catch (IOException ex) {
        }
        // The checkbox is the inverse of the file: "+" makes showComWarn return true, and the box
        // is then unchecked.
        if (showComWarn()) {
            comBoxWarn.setSelected(false);
        } else {
            comBoxWarn.setSelected(true);
        }
        // The checkbox follows the current state in memory, not a value read back from
        // config.properties.
        if (NIOServer.mainMode) {
            mainMode.setSelected(true);
        } else {
            mainMode.setSelected(false);
        }
        // All thirteen validated fields go back to the normal border, so marks from an earlier
        // failed save do not remain.
        showValid(devicesIpField, true);
        showValid(devicesPortField, true);
        showValid(clientIpField, true);
        showValid(clientPortField, true);
        showValid(csdIpField, true);
        showValid(csdPortField, true);
        showValid(secondDevicesIpField, true);
        showValid(secondDevicesPortField, true);
        showValid(ipRange1Field, true);
        showValid(ipRange2Field, true);
        showValid(portRange1Field, true);
        showValid(portRange2Field, true);
        showValid(comStartField, true);

        // A null result leaves the range fields as they were. Entries 0 to 3 fill the IP and port
        // ranges in that order, and entry 4 replaces the COM start value only when it is present.
        String[] s = ParseFiles.getRules();

        if (s != null) {
            ipRange1Field.setText(s[0]);
            ipRange2Field.setText(s[1]);
            portRange1Field.setText(s[2]);
            portRange2Field.setText(s[3]);
            // If no COM start was saved, the field keeps the value that Com0Com gave it during
            // initComponents.
            if (s[4] != null) {
                comStartField.setText(s[4]);
            }

        }
    }//GEN-LAST:event_formComponentShown

    /**
     * This handler and the three below are wired in initComponents but have empty bodies, so Enter
     * in those fields and resizing the window do nothing.
     */
    private void devicesIpFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_devicesIpFieldActionPerformed
    }//GEN-LAST:event_devicesIpFieldActionPerformed

    private void secondDevicesIpFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_secondDevicesIpFieldActionPerformed
    }//GEN-LAST:event_secondDevicesIpFieldActionPerformed

    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
    }//GEN-LAST:event_formComponentResized

    private void portRange2FieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_portRange2FieldActionPerformed
    }//GEN-LAST:event_portRange2FieldActionPerformed

    public int getDevicesPort() {
        return devicesPort;
    }

    public int getClientPort() {
        return clientPort;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel NewDevLabel;
    private javax.swing.JRadioButton autoRadio;
    private javax.swing.JCheckBox autorunBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField clientPortField;
    private javax.swing.JLabel clientAddressLabel;
    private javax.swing.JTextField clientIpField;
    private javax.swing.JCheckBox comBoxWarn;
    private javax.swing.JTextField comStartField;
    /**
     * comStartLabel, jLabel13 and jLabel15 are static. Each construction reassigns them, so they
     * refer to the labels of the most recently built frame, and setLanguage relabels those.
     */
    public static javax.swing.JLabel comStartLabel;
    private javax.swing.JLabel csdAddressLabel;
    private javax.swing.JLabel csdComLabel;
    private javax.swing.JComboBox csdComboBox;
    private javax.swing.JTextField csdIpField;
    private javax.swing.JTextField csdPortField;
    private javax.swing.JTextField devicesPortField;
    private javax.swing.JTextField secondDevicesPortField;
    private javax.swing.JLabel devicesAddressLabel;
    private javax.swing.JLabel secondDevicesAddressLabel;
    private javax.swing.JTextField devicesIpField;
    private javax.swing.JTextField secondDevicesIpField;
    private javax.swing.JTextField ipRange1Field;
    private javax.swing.JTextField ipRange2Field;
    public static javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    public static javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JCheckBox mainMode;
    private javax.swing.ButtonGroup newDevMode;
    private javax.swing.JRadioButton noRadio;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel p2Label;
    private javax.swing.JLabel p3Label;
    private javax.swing.JLabel p4Label;
    private javax.swing.JLabel pLabel;
    private javax.swing.JTextField portRange1Field;
    private javax.swing.JTextField portRange2Field;
    private javax.swing.JRadioButton requestRadio;
    // End of variables declaration//GEN-END:variables

    public static boolean showComWarn() {
        // Only a first line equal to "+" after trimming gives true. A missing file, an empty file
        // or any other text gives false. The value is also read where the frame itself is not
        // needed, since the method is static.
        String fileName = NIOServer.getAppDir() + "config/showCom.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));) {
            String s = br.readLine();
            if (s != null && s.trim().equals("+")) {
                return true;
            }
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * These icons are created when the class loads, before initComponents uses them for the radio
     * buttons and the autorun checkbox.
     */
    public static ImageIcon uncheck = new ImageIcon("pic/radio.png");
    public static ImageIcon check = new ImageIcon("pic/radioChecked.png");
    public static ImageIcon box = new ImageIcon("pic/uncheck.png");
    public static ImageIcon boxChecked = new ImageIcon("pic/check.png");
    /**
     * Set by the constructor. It stays null if the picture could not be read.
     */
    public static BufferedImage logo = null;
    /**
     * The light and dark ends of the gradient shared by the OK and Cancel buttons.
     */
    public static final Color lButStartCol = new Color(250, 250, 250);
    public static final Color lButEndCol = new Color(210, 210, 210);

    /**
     * Switches the language at runtime: it records the choice, reloads the strings, and relabels
     * this frame, the tray menu, the backup window and the shared dialog buttons. The caption
     * indexes used here must match those used in initComponents.
     */
    public void setLanguage(String lang) {
        selectedLang=lang;
        // The same "key text" format and the same 87-line minimum apply as in the constructor. On
        // an IOException the error is logged and the strings loaded so far stay, so the labels
        // below may mix two languages.
        String fileName = "lang/" + lang + ".ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            for (int i = 0; i < language.length; i++) {
                language[i] = br.readLine().trim().split(" ", 2)[1];

            }

        } catch (IOException ex) {
            NIOServer.log(Level.INFO, "{0}", new Object[]{Ex.stack(ex)});
        }
        // This frame's title and the language window's title are refreshed first, then the
        // captions of this frame.
        setTitle(language[2]);
        NIOServer.tray.langFrame.setTitle(language[0]);
        mainMode.setText(language[56]);

        pLabel.setText(language[43]);
        p2Label.setText(language[43]);
        p3Label.setText(language[43]);
        p4Label.setText(language[43]);
        cancelButton.setText(language[6]);
        okButton.setText(language[5]);
        devicesAddressLabel.setText(language[3]);
        clientAddressLabel.setText(language[4]);
        secondDevicesAddressLabel.setText(language[24]);
        csdAddressLabel.setText(language[28]);
        comBoxWarn.setText(language[47]);
        // Only the even positions 0, 2, 4, 6 and 8 of the tray popup get captions, so the menu's
        // item order must keep those positions.
        Tray.popup.getItem(0).setLabel(language[2]);
        Tray.popup.getItem(2).setLabel(language[0]);
        Tray.popup.getItem(4).setLabel(language[57]);
        Tray.popup.getItem(6).setLabel(language[77]);
        Tray.popup.getItem(8).setLabel(language[1]);

        Tray.backupFrame.saveDBBut.setText(language[78]);
        Tray.backupFrame.loadDBBut.setText(language[79]);
        Tray.backupFrame.setTitle(language[77]);

        jLabel13.setText(language[29]);
        jLabel15.setText(language[30]);
        comStartLabel.setText(language[76]);
        autorunBox.setText(language[37]);
        csdComLabel.setText(language[27]);
        NewDevLabel.setText(language[41]);

        autoRadio.setText(language[38]);
        requestRadio.setText(language[39]);
        noRadio.setText(language[40]);

        // These are static buttons of the dialog classes, so their captions change for every later
        // use of those dialogs.
        ConfDialog.confOk.setText(language[7]);
        ConfDialog.confCancel.setText(language[8]);
        ErrorDialog.errOk.setText(language[5]);
        MessageDialog.messOk.setText(language[5]);
        // The license dialog may not have been built yet. In that case its captions are skipped,
        // since it can take the current strings when it is created.
        if (LicenseDialog.licenseOk != null) {
            LicenseDialog.licenseOk.setText(language[53]);
            LicenseDialog.licenseCancel.setText(language[6]);
            LicenseDialog.licenseBox.setText(language[52]);
            LicenseDialog.licensePane.setText(LicenseDialog.getLicenseText());
        }
        // The password dialog and the users window get the whole array and pick their own indexes.
        NIOServer.tray.passDialog.setLanguage(language);
        NIOServer.tray.usersFrame.setLanguage(language);
    }

    /**
     * Shuts the services down through finishAppCorrectly, starts a new process from serverPath,
     * then exits. exec does not wait, so the new process can start while this JVM is still
     * exiting. A failed launch is ignored and the JVM exits anyway.
     */
    public void restartApplication() {
        finishAppCorrectly();
        try {
            // The path is quoted so that a working directory containing spaces still forms one
            // program path.
            Runtime.getRuntime().exec("\"" + serverPath + "\"");
        } catch (IOException ex) {
        }
        System.exit(0);
    }

    /**
     * The same relaunch and exit as restartApplication, but without flushing statistics or closing
     * servers, threads and the COM port first.
     */
    public void restartWithoutCorrectFinish() {
        try {
            Runtime.getRuntime().exec("\"" + serverPath + "\"");
        } catch (IOException ex) {
        }
        System.exit(0);
    }

    /**
     * Stops everything in order: statistics and the device factory first, then the application
     * server, the server, the service threads and the modem COM port.
     */
    public static void finishAppCorrectly() {
        // Exceptions from the first two steps are swallowed, so the network servers and the COM
        // port are still closed if flushing or the device factory fails.
        try {
            Report.flushGPRSStats();
            DeviceFactory.close();
        } catch (Exception ex) {
        }
        NIOAppServer.closeAll();
        NIOServer.closeAll();
        ServiceThread.closeAll();
        ModemThread.closeComPort();
    }

    /**
     * Swaps the border to show a valid or invalid state. Text fields get the same 1, 5, 1, 5 inner
     * padding that initComponents used, so resetting a field leaves its text in the same place.
     * Combo boxes get a border with no padding.
     */
    public static void showValid(javax.swing.JComponent c, boolean valid) {
        boolean combo = c instanceof javax.swing.JComboBox;
        if (!valid) {
            // For example, showValid(devicesIpField, false) gives a compound InvalidBorder with
            // padding, while a combo box gets InvalidBorder(true) alone.
            if (!combo) {
                c.setBorder(BorderFactory.createCompoundBorder(new InvalidBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new InvalidBorder(true));
            }
        } else {
            if (!combo) {
                c.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new RoundBorder());
            }
        }
    }

    /**
     * InetAddress.getByName accepts literal addresses and also any host name that resolves, so a
     * resolvable name counts as valid. Resolving a name may block while DNS is queried. A blank
     * value is invalid before any lookup, as an empty name resolves to loopback. The manual
     * checks below run only when resolution fails.
     */
    private boolean isIP(String ip) {
        // A null or all-space value is rejected at once, before any lookup is attempted.
        if (ip == null || ip.trim().equals("")) {
            return false;
        }
        try {
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException uhe) {
            if (ip.length() < 7) {
                return false;
            }
            String[] s = ip.split("\\.");
            if (s.length == 4) {
                for (int i = 0; i < 4; i++) {
                    try {
                        int k = Integer.parseInt(s[i]);
                        if (k < 0 || k > 255) {
                            return false;
                        }
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
                return true;
            }
            // The colon form is split with limit -1 so that empty groups are kept. It needs at
            // least two colons, each non-empty group must be a hex number from 0 to 65535, and at
            // most one group may be empty. For example "fe80:1::2" gives fe80, 1, "", 2, which is
            // one empty group, so it is accepted, while a word such as "000beef" is not.
            s = ip.split(":", -1);
            int emptyCount = 0;
            for (int i = 0; i < s.length; i++) {
                if (s[i] == null || s[i].equals("")) {
                    emptyCount++;
                } else {
                    try {
                        int k = Integer.parseInt(s[i], 16);
                        if (k < 0 || k > 65535) {
                            return false;
                        }
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
            }
            if (emptyCount > 1 || s.length < 3) {
                return false;
            }
            return true;
        }
    }

    /**
     * A port is accepted when it is a decimal from 0 to 65535. The text is parsed as given, so
     * "8080" passes, while " 8080" with a leading space and "80a" both fail.
     */
    private boolean isPort(String port) {
        if (port != null && !port.trim().equals("")) {
            try {
                int p = Integer.parseInt(port);
                if (p < 0 || p > 65535) {
                    return false;
                }
                return true;
            } catch (NumberFormatException nfe) {
            }
        }
        return false;
    }

    /**
     * The field text must not be null. Blank or all-space text counts as valid, which leaves the
     * address unset, and any other text must pass isIP.
     */
    private boolean isOptionalIP(String ip) {
        if (ip.trim().equals("")) {
            return true;
        }
        return isIP(ip);
    }

    /**
     * Blank or all-space text counts as valid. For example, "" is accepted and "abc" is rejected
     * by isPort. The caller saves a blank second-device port as 0 and a blank CSD port as an empty
     * line.
     */
    private boolean isOptionalPort(String port) {
        if (port.trim().equals("")) {
            return true;
        }
        return isPort(port);
    }
}
