/*
 * Shows a fixed-size window for editing two IP range bounds, two port range bounds and a COM start
 * number. The fields are filled from ParseFiles.getRules() when the window is built and again each
 * time it is shown. OK validates all five values. If every value passes, it stores them through
 * ParseFiles.rememberRulesSettings, passes the COM start to Com0Com and hides the window;
 * otherwise it marks each failing field. Cancel clears the marks and hides the window without
 * saving. The title, labels, button captions, colours and icon all come from the
 * ConfigurationFrame passed in, so that frame must be fully built first.
 */
package gui;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Validation;

/**
 * Closing only hides the window, so one instance can be shown again and again, and its fields are
 * reloaded from the stored rules on each show.
 */
public class RulesFrame extends javax.swing.JFrame {
    /**
     * Supplies the language strings, logo and button gradient colours that initComponents reads.
     */
    private final ConfigurationFrame confFrame;

    public RulesFrame(ConfigurationFrame frame) {
        // Must be assigned before initComponents runs, because building the buttons, labels and
        // title dereferences confFrame.
        confFrame=frame;
        // The rules array is read by index: 0 and 1 are the IP bounds, 2 and 3 the port bounds,
        // and 4 the COM start.
        String s[]=ParseFiles.getRules();
        
        initComponents();
        if (s!=null) {
            ipRange1Field.setText(s[0]);
            ipRange2Field.setText(s[1]);
            portRange1Field.setText(s[2]);
            portRange2Field.setText(s[3]);
            // When the stored COM start is null, the field keeps the Com0Com.getComStart() value
            // that initComponents already put there.
            if (s[4]!=null){
                comStartField.setText(s[4]);
            }
        }
        
        // Hiding instead of disposing keeps the components alive, and the componentShown listener
        // refreshes them on the next show.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        
    }

    private void initComponents() {

        jPanel1=new javax.swing.JPanel();
        jLabel13=new javax.swing.JLabel();
        jLabel15=new javax.swing.JLabel();
        ipRange1Field=new javax.swing.JTextField();
        portRange1Field=new javax.swing.JTextField();
        jLabel14=new javax.swing.JLabel();
        jLabel26=new javax.swing.JLabel();
        ipRange2Field=new javax.swing.JTextField();
        portRange2Field=new javax.swing.JTextField();
        // Captions come from language entries 5 and 6, so a language switch only affects frames
        // built after it.
        okRulesButton=new GradientButton(confFrame.language[5],null, confFrame.lButStartCol, confFrame.lButEndCol);
        cancelRulesButton=new GradientButton(confFrame.language[6],null, confFrame.lButStartCol, confFrame.lButEndCol);
        comStartLabel=new javax.swing.JLabel();
        comStartField=new JTextField();

        setTitle(confFrame.language[31]);
        setIconImage(confFrame.logo);
        setMaximumSize(new java.awt.Dimension(525, 215));
        setPreferredSize(new java.awt.Dimension(525, 230));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(525, 175));
        // With no layout manager, every child is placed by the setBounds call that follows its
        // add. The rows sit at y=26 for the IPs, y=63 for the ports and y=100 for the COM start,
        // with the buttons at y=148.
        jPanel1.setLayout(null);

        jLabel13.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel13.setForeground(new java.awt.Color(88, 99, 105));
        jLabel13.setText(confFrame.language[29]);
        jPanel1.add(jLabel13);
        jLabel13.setBounds(10, 26, 179, 15);

        jLabel15.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel15.setForeground(new java.awt.Color(88, 99, 105));
        jLabel15.setText(confFrame.language[30]);
        jPanel1.add(jLabel15);
        jLabel15.setBounds(10, 63, 179, 15);

        ipRange1Field.setFont(new java.awt.Font("Arial", 0, 13));
        ipRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new java.awt.Dimension(135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        // The outer RoundBorder draws the rounded outline, and the inner empty border adds 1 px of
        // padding top and bottom and 5 px left and right around the text.
        ipRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(ipRange1Field);
        ipRange1Field.setBounds(200, 26, 135, 21);

        portRange1Field.setFont(new java.awt.Font("Arial", 0, 13));
        portRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange1Field.setPreferredSize(new java.awt.Dimension(135, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(portRange1Field);
        portRange1Field.setBounds(200, 63, 135, 21);

        jLabel14.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel14.setForeground(new java.awt.Color(88, 99, 105));
        // The dash separates the low-bound column at x=200 from the high-bound column at x=375.
        jLabel14.setText("-");
        jPanel1.add(jLabel14);
        jLabel14.setBounds(353, 26, 4, 15);

        jLabel26.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel26.setForeground(new java.awt.Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel1.add(jLabel26);
        jLabel26.setBounds(353, 63, 4, 15);

        ipRange2Field.setFont(new java.awt.Font("Arial", 0, 13));
        ipRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange2Field.setPreferredSize(new java.awt.Dimension(135, 21));
        ipRange2Field.setUI(new RoundFieldUI());
        ipRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(ipRange2Field);
        ipRange2Field.setBounds(375, 26, 135, 21);

        portRange2Field.setFont(new java.awt.Font("Arial", 0, 13));
        portRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange2Field.setPreferredSize(new java.awt.Dimension(135, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        portRange2Field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portRange2FieldActionPerformed(evt);
            }
        });
        jPanel1.add(portRange2Field);
        portRange2Field.setBounds(375, 63, 135, 21);

        okRulesButton.setFont(new java.awt.Font("Arial", 1, 13));
        okRulesButton.setForeground(new java.awt.Color(88, 99, 105));
        okRulesButton.setPreferredSize(new java.awt.Dimension(100, 21));
        okRulesButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okRulesButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okRulesButton);
        okRulesButton.setBounds(138, 148, 100, 21);

        cancelRulesButton.setFont(new java.awt.Font("Arial", 1, 13));
        cancelRulesButton.setForeground(new java.awt.Color(88, 99, 105));
        cancelRulesButton.setPreferredSize(new java.awt.Dimension(100, 21));
        cancelRulesButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelRulesButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelRulesButton);
        cancelRulesButton.setBounds(279, 148, 100, 21);

        comStartLabel.setFont(new java.awt.Font("Arial", 1, 13));
        comStartLabel.setForeground(new java.awt.Color(88, 99, 105));
        comStartLabel.setText(confFrame.language[76]);
        jPanel1.add(comStartLabel);
        comStartLabel.setBounds(10, 100, 179, 15);

        comStartField.setFont(new java.awt.Font("Arial", 0, 13));
        comStartField.setForeground(new java.awt.Color(88, 99, 105));
        // This is the default shown before stored rules exist; the constructor or
        // formComponentShown overwrites it when rule index 4 is non-null.
        comStartField.setText(""+Com0Com.getComStart());
        comStartField.setPreferredSize(new java.awt.Dimension(35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(comStartField);
        comStartField.setBounds(200, 100, 35, 21);

        javax.swing.GroupLayout layout=new javax.swing.GroupLayout(getContentPane());
        this.getContentPane().setLayout(layout);
        // The leading gap can stretch up to Short.MAX_VALUE, so any extra width goes to the left
        // and the panel stays at its preferred 525 px width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        // Vertically the panel's preferred height is 220 and it may stretch to fill the frame.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
        );

        // pack() sizes the frame from the GroupLayout preferences, which are driven by the panel's
        // preferred size.
        pack();
    }

    private void portRange2FieldActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Validates the five fields and either saves all of them together or saves none. The IP and
     * port texts are trimmed, but the COM start is validated and parsed exactly as typed.
     */
    private void okRulesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String ip1=ipRange1Field.getText().trim(), ip2=ipRange2Field.getText().trim();
        String port1=portRange1Field.getText().trim(), port2=portRange2Field.getText().trim();
        String comStart=comStartField.getText();
        
        // All marks are reset first, so a field fixed since the last attempt loses its invalid
        // mark before the checks run again.
        ConfigurationFrame.showValid(ipRange1Field, true);
        ConfigurationFrame.showValid(ipRange2Field, true);
        ConfigurationFrame.showValid(portRange1Field, true);
        ConfigurationFrame.showValid(portRange2Field, true);
        ConfigurationFrame.showValid(comStartField, true);
        // Saving happens only when all five checks pass. The order is: persist to file, update
        // Com0Com, then hide. Integer.parseInt relies on isComStart having already accepted the
        // string.
        if (Validation.isIP(ip1)&&Validation.isIP(ip2)&&Validation.isPort(port1)&&Validation.isPort(port2)&&Validation.isComStart(comStart)){
            ParseFiles.rememberRulesSettings(ip1,ip2,port1,port2,comStart);
            Com0Com.setComStartNumber(Integer.parseInt(comStart));
            this.setVisible(false);
        } else {
            // Each check is repeated on its own, so every invalid field is marked in one pass, not
            // just the first one found.
            if (!Validation.isIP(ip1)) {
                ConfigurationFrame.showValid(ipRange1Field, false);
            }
            if (!Validation.isIP(ip2)) {
                ConfigurationFrame.showValid(ipRange2Field, false);
            }
            if (!Validation.isPort(port1)) {
                ConfigurationFrame.showValid(portRange1Field, false);
            }
            if (!Validation.isPort(port2)) {
                ConfigurationFrame.showValid(portRange2Field, false);
            }
            if (!Validation.isComStart(comStart)) {
                ConfigurationFrame.showValid(comStartField, false);
            }
        }
    }

    /**
     * Does not restore the typed text. When stored rules exist, the next show reloads them through
     * formComponentShown, which throws away any unsaved edits.
     */
    private void cancelRulesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ConfigurationFrame.showValid(ipRange1Field, true);
        ConfigurationFrame.showValid(ipRange2Field, true);
        ConfigurationFrame.showValid(portRange1Field, true);
        ConfigurationFrame.showValid(portRange2Field, true);
        ConfigurationFrame.showValid(comStartField, true);
        this.setVisible(false);
    }

    /**
     * Repeats the constructor's loading on every show, so the fields reflect the last saved rules,
     * not what was typed before a cancel.
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        String s[]=ParseFiles.getRules();
        if (s!=null) {
            ipRange1Field.setText(s[0]);
            ipRange2Field.setText(s[1]);
            portRange1Field.setText(s[2]);
            portRange2Field.setText(s[3]);
            if (s[4]!=null){
                comStartField.setText(s[4]);
            }
        }
    }
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
    }


    /**
     * Only queues an empty task on the event dispatch thread, so running this class on its own
     * opens no window.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
    
            }
        });
    }

    /**
     * The public static button and label fields are shared by all instances, so they refer to the
     * components of the most recently constructed RulesFrame.
     */
    public static javax.swing.JButton cancelRulesButton;
    private javax.swing.JTextField comStartField;
    public static javax.swing.JLabel comStartLabel;
    private javax.swing.JTextField ipRange1Field;
    private javax.swing.JTextField ipRange2Field;
    public static javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    public static javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JPanel jPanel1;
    public static javax.swing.JButton okRulesButton;
    private javax.swing.JTextField portRange1Field;
    private javax.swing.JTextField portRange2Field;
}
