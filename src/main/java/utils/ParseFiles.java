/*
 * Reads and writes small line-based UTF-8 text files that hold the server's settings.
 * allowedImei.ini is opened by its bare name, so it resolves against the process working
 * directory; every other file sits under NIOServer.getAppDir() plus "config/". config/ipport.ini
 * holds five fixed lines, read by getRules and written in the same order by rememberRulesSettings.
 * config/ports.ini is read two ways: by fixed line positions in getDeviceAddress, and as the first
 * eight non-blank lines in getConfAddresses. On failure some methods return an empty list, some
 * return null, and some log a warning.
 */
package utils;

import channelserver.Ex;
import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * чтение и запись конфигурационных файлов:
 * разрешенные imei, правила, адреса, настройки delivery
 *
 */
public class ParseFiles {

    public static LinkedList<String> getAllowedIms() {
        String fileName = "allowedImei.ini";
        // A missing or unreadable file gives an empty list, never null. Lines are kept as read,
        // untrimmed, with blank and duplicate lines included.
        LinkedList<String> ims = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader((
                new FileInputStream(fileName)), "UTF-8"))) {
            for (String temp = br.readLine(); temp != null; temp = br.readLine()) {
                ims.add(temp);
            }
        } catch (IOException ex) {
        }
        return ims;
    }

    //    получаем настройки правил
    public static String[] getRules() {
        try {
            // The five slots are ip1, ip2, port1, port2 and comStart, in the order
            // rememberRulesSettings writes them. A file with fewer than five lines leaves the
            // trailing slots null instead of failing.
            String[] s = new String[5];
            String fileName = NIOServer.getAppDir() + "config/ipport.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                s[0] = br.readLine();
                s[1] = br.readLine();
                s[2] = br.readLine();
                s[3] = br.readLine();
                s[4] = br.readLine();
            }
            return s;
        } catch (IOException e) {
            // Null only when the file cannot be opened or read, so callers must check for it
            // before indexing.
            return null;
        }
    }

    //запоминаем настройки правил
    public static void rememberRulesSettings(String ip1, String ip2, String port1, String port2, String comStart) {

        try {
            String fileName = NIOServer.getAppDir() + "config/ipport.ini";
            // FileOutputStream truncates the file, so afterwards it holds exactly these five
            // lines. A null argument is written as the text "null".
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                pw.println(ip1);
                pw.println(ip2);
                pw.println(port1);
                pw.println(port2);
                pw.println(comStart);
            }
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }

    //получаем настойки для телефона/трекера/...
    public static ArrayList<String> getDeviceAddress() {
        ArrayList<String> res = new ArrayList(4);
        String fileName = NIOServer.getAppDir() + "config/ports.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            res.add(br.readLine().trim());
            res.add(br.readLine().trim());
            br.readLine();
            br.readLine();
            String temp = br.readLine().trim();
            if (!temp.isEmpty()) {
                res.add(temp);
                temp = br.readLine().trim();
                res.add(temp);
            }
            return res;
        } catch (IOException | NumberFormatException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            return null;
        }

    }

    //настойки для конференции
    public static ArrayList<String> getConfAddresses() {
        ArrayList<String> res = new ArrayList(8);
        String fileName = NIOServer.getAppDir() + "config/ports.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            for (int i = 0; i < 8; i++) {
                try {
                    String s = br.readLine();
                    if (s != null) {
                        s = s.trim();
                    }
                    if (s != null && !s.isEmpty()) {
                        res.add(s);
                    }
                } catch (IOException iO) {
                }
            }
        } catch (IOException iO) {
        }
        // Null rather than an empty list when the file held no usable line or could not be opened.
        if (!res.isEmpty()) {
            return res;
        } else {
            return null;
        }

    }

    //настройки для delivery service
    public static LinkedList<String> getDeliverySettings() {
        LinkedList<String> res = new LinkedList<>();
        String fileName = NIOServer.getAppDir() + "config/delivery.ini";
        // Reads the file the same way as getAllowedIms, keeping every line untrimmed and giving an
        // empty list on any read failure.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            for (String temp = br.readLine(); temp != null; temp = br.readLine()) {
                res.add(temp);
            }
        } catch (IOException ex) {
        }
        return res;
    }

    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = NIOServer.getAppDir() + "config/delivery.ini";
        // Replaces the whole file with the given lines; a file that cannot be written is logged.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
            for (String s : set) {
                pw.println(s);
            }
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }
}
