/*
 * Lists the entries of ConfigurationFrame.langs with their pictures, and a mouse click on an entry
 * runs choose. choose records the pick in the static selectedLang and writes it as one UTF-8 line.
 * It then asks the ConfigurationFrame to switch language and hides this window. A failed write is
 * only logged, so the switch still happens for the current run.
 */
package gui;

import channelserver.Ex;
import channelserver.NIOServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * The languages found in lang/, with their pictures. Clicking one relabels every window and keeps
 * the choice in lang/selected.ini for the next start.
 */
public class LanguageFrame extends javax.swing.JFrame {

    /**
     * null until a language is chosen here.
     */
    public static String selectedLang = null;
    private final ConfigurationFrame frame;

    public LanguageFrame(ConfigurationFrame frame) {
        this.frame = frame;
        initComponents();
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        langList = new JList<>(ConfigurationFrame.langs);
        JScrollPane scroll = new JScrollPane(langList);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(ConfigurationFrame.language[0]);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new Dimension(250, 200));
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new AbsoluteLayout());

        langList.setFont(new Font("Arial", 1, 13));
        langList.setForeground(new Color(88, 99, 105));
        // true makes the renderer take ConfigurationFrame.langpics by row index, so that array
        // must line up with langs.
        langList.setCellRenderer(new IndentedRenderer(true));
        langList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Nothing is selected when the list is empty, and the check keeps choose from ever
                // getting null.
                if (langList.getSelectedValue() != null) {
                    choose(langList.getSelectedValue());
                }
            }
        });
        scroll.setBorder(new RoundBorder());
        panel.add(scroll, new AbsoluteConstraints(10, 10, 224, 145));

        getContentPane().add(panel, new AbsoluteConstraints(0, 0, 250, 170));

        pack();
    }

    void choose(String lang) {
        selectedLang = lang;
        // try-with-resources closes the writer even on failure; PrintWriter itself swallows write
        // errors, so the catch mainly covers opening the file or an unknown encoding.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(NIOServer.getAppDir() + "lang/selected.ini"), "UTF-8"))) {
            pw.println(lang);
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
        frame.setLanguage(lang);
        setVisible(false);
    }

    JList<String> langList;
}
