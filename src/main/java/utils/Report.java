/*
 * Records device activity in an SQLite database through one static Connection set by connect, and
 * turns stored rows back into semicolon-separated text. The add methods write live events: device
 * add, delete and edit rows go to devactions; call, SMS, firmware-update and settings results go
 * to calls, sms, firm and 'set'; per-connection GPRS stats go to gprs. A gprs row is opened with
 * signal and balance and later closed with traffic and disconnect time. importRepsToDB loads older
 * text logs under reports/ into the same tables. The write methods stream a time range to an
 * OutputStream, or a no-data service message when nothing matches.
 */
package utils;

import channelserver.Device;
import channelserver.Ex;
import channelserver.NIOServer;

import gui.ConfigurationFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import service.ServiceMessage;

/**
 * All members are static, so the connection and date format are shared by every caller in the
 * process.
 */
public class Report { //connect should be called before using any of functions

    /**
     * Result codes callers pass to addCallEntry; they are stored as given in the result column of
     * calls.
     */
    public static final int CALL_OK = 0;
    public static final int CALL_ERROR = 1;
    public static final int CALL_FAILED = 2;
    /**
     * SMS and firmware-update result codes share one numbering, 0 to 5, with no value used by
     * both.
     */
    public static final int SMS_OK = 0;
    public static final int SMS_FAILED = 1;
    public static final int UPD_OK = 2;
    public static final int UPD_FAILED = 3;
    public static final int UPD_ERROR = 4;
    public static final int UPD_PASSERROR = 5;
    /**
     * Settings result codes, numbered from 0 on their own; they are stored in the 'set' table
     * through addSettingsEntry.
     */
    public static final int SETTINGS_OK = 0;
    public static final int SETTINGS_ERROR = 1;
    public static final int SETTINGS_FAILED = 2;
    public static final int SETTINGS_PASSERROR = 3;
    /**
     * Action codes stored in devactions.action; importAddDeleteReportToDB also maps localized
     * action names onto them, and writeAddDeleteReport treats EDIT rows as pairs.
     */
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    /**
     * Compared with Device.getType(); only IP is stored as true in the boolean type column of
     * devactions.
     */
    public static final int IP = 1;
    public static final int COM = 0;
    /**
     * Select both the log folder and the target table in importTypicReportToDB; any other value
     * makes it return at once.
     */
    private static final int TYPECALL = 0;
    private static final int TYPESMS = 1;
    private static final int TYPEUPD = 2;
    private static final int TYPESET = 3;
    /**
     * Shared by every query in the class; null until connect is called.
     */
    private static Connection cn;
    /**
     * Default-locale date-time format, used to parse timestamps in imported logs and to format
     * dates in the GPRS and add/delete reports.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();

    /**
     * Loads the SQLite JDBC driver class, then keeps the given connection; if the class is missing
     * the exception is thrown before cn is assigned.
     */
    public static void connect(Connection cn) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        Report.cn = cn;
    }

    /**
     * Writes one devactions row stamped with the current time; a null device writes nothing. type
     * is stored as true only when the device type equals IP.
     */
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        if (device == null) {
            return;
        }
        PreparedStatement prep = null;
        try {
            prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            prep.setLong(1, System.currentTimeMillis());
            prep.setInt(2, action);
            prep.setString(3, device.getImei());
            prep.setString(4, device.getDescription());
            prep.setBoolean(5, device.isTC65());
            prep.setBoolean(6, device.getType() == IP);
            prep.setString(7, device.getIP());
            prep.setInt(8, device.getPort());
            prep.setString(9, device.getPhone1());
            prep.setString(10, device.getPhone2());
            prep.setString(11, device.getTimetable());
            prep.setString(12, device.getOTAP());
            prep.execute();
        } finally {
            // Errors while closing are logged, not thrown, so a failed close does not turn a
            // completed insert into a failure.
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            } catch (NullPointerException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                throw new SQLException("null rs");
            }
        }
    }

    /**
     * Inserts one row per device in a single batch; every row reads currentTimeMillis on its own,
     * so dates within one batch may differ by a few milliseconds. A null array writes nothing.
     */
    public static void addDeviceReportEntries(int action, Device[] devs) throws SQLException {
        if (devs == null) {
            return;
        }
        try (PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            for (Device device : devs) {
                prep.setLong(1, System.currentTimeMillis());
                prep.setInt(2, action);
                prep.setString(3, device.getImei());
                prep.setString(4, device.getDescription());
                prep.setBoolean(5, device.isTC65());
                prep.setBoolean(6, device.getType() == IP);
                prep.setString(7, device.getIP());
                prep.setInt(8, device.getPort());
                prep.setString(9, device.getPhone1());
                prep.setString(10, device.getPhone2());
                prep.setString(11, device.getTimetable());
                prep.setString(12, device.getOTAP());
                prep.addBatch();
            }
            prep.executeBatch();
        }
    }

    /**
     * Records an edit as two rows, the old state then the new, both with the same timestamp;
     * nothing is written when either device is null or isEqual reports no change.
     */
    public static void addDeviceReportEntry(int action, Device prev, Device dev) throws SQLException {
        if (prev == null || dev == null || prev.isEqual(dev)) {
            return;
        }
        Date now = new Date();
        try (PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            // The previous state goes first; writeAddDeleteReport prints the row after the first
            // EDIT row without date, action and imei, and the importer gives such a row the date
            // and imei of the line before.
            for (Device device : new Device[]{prev, dev}) {
                prep.setLong(1, now.getTime());
                prep.setInt(2, action);
                prep.setString(3, device.getImei());
                prep.setString(4, device.getDescription());
                prep.setBoolean(5, device.isTC65());
                prep.setBoolean(6, device.getType() == IP);
                prep.setString(7, device.getIP());
                prep.setInt(8, device.getPort());
                prep.setString(9, device.getPhone1());
                prep.setString(10, device.getPhone2());
                prep.setString(11, device.getTimetable());
                prep.setString(12, device.getOTAP());
                prep.addBatch();
            }
            prep.executeBatch();
        }
    }

    /**
     * Opens a gprs row for a new connection with signal, SIM flag, balance, firmware and revision;
     * traffic and disdate stay empty until the two-argument overload fills them.
     */
    public static void addGPRSConnectionEntry(String imei, Integer signal, boolean sim, String balance, Integer firm, Integer revision) throws SQLException {
        // -1 marks an unparsable balance: "12.5" is stored as 12.5, while "n/a" leaves b at -1 and
        // the column is set to NULL. A balance string of "-1" is stored as NULL as well.
        float b = -1;
        try {
            b = Float.parseFloat(balance);
        } catch (NumberFormatException e) {

        }
        try (PreparedStatement prep = cn.prepareStatement("insert into gprs (conndate, imei, signal, sim, balance, firmware, revision) values (?, ?, ?, ?, ?, ?, ?);")) {
            prep.setLong(1, System.currentTimeMillis());
            prep.setString(2, imei);
            prep.setInt(3, signal);
            prep.setBoolean(4, sim);
            if (b == -1) {
                prep.setNull(5, Types.FLOAT);
            } else {
                prep.setFloat(5, b);
            }
            prep.setInt(6, firm);
            prep.setInt(7, revision);
            prep.execute();
        }
    }

    /**
     * Closes the newest gprs row for imei by setting traffic and the disconnect time, but only
     * while its traffic is still NULL; if that row is already closed, or the imei has no rows,
     * nothing changes. A null traffic value returns at once.
     */
    public static void addGPRSConnectionEntry(String imei, Long trafic) throws SQLException {
        if (trafic == null) {
            return;
        }
        try (PreparedStatement stat = cn.prepareStatement("SELECT traffic, conndate FROM gprs WHERE imei=? ORDER BY conndate DESC LIMIT 1")) {
            stat.setString(1, imei);
            try (ResultSet rs = stat.executeQuery()) {
                if (rs != null) {
                    if (rs.next()) {
                        if (rs.getObject("traffic") == null) {
                            // The row to update is found again by imei plus this conndate, taken
                            // from the newest row the SELECT returned.
                            Long date = rs.getLong("conndate");
                            try (PreparedStatement st = cn.prepareStatement("UPDATE gprs set traffic=" + trafic + ", disdate='" + new Date().getTime() + "' WHERE imei=? AND conndate='" + date + "'")) {
                                st.setString(1, imei);
                                st.execute();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the signal of the newest gprs row for imei, or 99 when the imei has no rows; a NULL
     * signal reads as 0 through getInt.
     */
    public static int getSignalLevel(String imei) throws SQLException {
        try (PreparedStatement stat = cn.prepareStatement("SELECT signal FROM gprs WHERE imei=? ORDER BY conndate DESC LIMIT 1")) {
            stat.setString(1, imei);
            try (ResultSet rs = stat.executeQuery()) {
                if (rs != null) {
                    if (rs.next()) {
                        return rs.getInt("signal");
                    }
                }
            }
        }
        return 99;
    }

    /**
     * Maps the imei of every devices row with type 1 that has gprs rows to the signal of its
     * latest connection; with max() in the select list, SQLite takes the bare signal column from
     * the row holding that maximum. Imeis with no gprs rows are absent from the map.
     */
    public static HashMap<String, String> getAllSignals() throws SQLException {
        HashMap<String, String> res = new HashMap<>();
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT imei, signal, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
            if (rs != null) {
                if (rs.next()) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("signal"));
                    } while (rs.next());
                }
            }
        }
        return res;
    }

    /**
     * Returns the balance text of the newest gprs row for imei, or null when there is none; a NULL
     * balance also comes back as null.
     */
    public static String getBalance(String imei) throws SQLException {
        try (PreparedStatement stat = cn.prepareStatement("SELECT balance FROM gprs WHERE imei=? ORDER BY conndate DESC LIMIT 1")) {
            stat.setString(1, imei);
            try (ResultSet rs = stat.executeQuery()) {
                if (rs != null) {
                    if (rs.next()) {
                        return rs.getString("balance");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same grouping as getAllSignals, with the balance of the latest connection as the value.
     */
    public static HashMap<String, String> getAllBalance() throws SQLException {
        HashMap<String, String> res = new HashMap<>();
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT imei, balance, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
            if (rs != null) {
                if (rs.next()) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("balance"));
                    } while (rs.next());
                }
            }
        }
        return res;
    }

    /**
     * Layout is reports\gprs\<month>\<imei>.log. The imei is the file name before ".log", and
     * files with other endings are skipped. Files are read as UTF-8 in 1024-character chunks.
     */
    private static void importGPRSReportToDB() throws SQLException, FileNotFoundException, IOException {
        // Relative to the process working directory; a missing folder or an empty listing means
        // there is nothing to import.
        File file = new File("reports/gprs/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list(), ims;
        if (dates == null || dates.length == 0) {
            return;
        }
        File month, im;
        String[] entries, params;
        InputStreamReader input;
        // One statement serves every file; rows are batched and sent only once, after all month
        // folders are read.
        PreparedStatement prep = cn.prepareStatement("insert into gprs (conndate, imei, signal, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
        char[] buffer = new char[1024];
        String realImei, begin, piece;
        for (String date : dates) {
            month = new File(file.getPath() + "/" + date);
            ims = month.list();
            if (ims == null || ims.length == 0) {
                continue;
            }
            for (String imei : ims) {
                if (!imei.endsWith(".log")) {
                    continue;
                }
                im = new File(month.getPath() + "/" + imei);
                // For example "12345.log" gives the imei "12345".
                realImei = imei.substring(0, imei.indexOf(".log"));
                begin = "";
                input = new InputStreamReader(new FileInputStream(im), "UTF-8");
                // The loop ends when read returns -1 or when ready() reports no more buffered
                // input, whichever comes first.
                do {
                    try {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        piece = new String(buffer, 0, read);
                        if (!begin.isEmpty()) {
                            piece = begin + piece;
                        }
                        // Carries the text after the last newline (all of a chunk without one) into
                        // the next chunk; the last chunk of the file is taken whole. begin keeps
                        // that newline, so the joined piece starts with "\n" and its first split
                        // entry is empty; those entries are skipped. A parse error abandons the
                        // rest of the chunk, not only the bad line.
                        int cut = input.ready() ? Math.max(piece.lastIndexOf("\n"), 0) : piece.length();
                        begin = piece.substring(cut, piece.length());
                        piece = piece.substring(0, cut);
                        entries = piece.split("\n");
                        for (String c : entries) {
                            if (c.isEmpty()) {
                                continue;
                            }
                            params = c.split(";", -1);
                            // 6 fields: signal;balance;conndate;sim;disdate;traffic. 4 fields:
                            // signal;balance;conndate;sim, with sim "0" stored as true. 2 fields:
                            // disdate;traffic, a disconnection-only line with a NULL conndate and
                            // signal. Lines with any other count are ignored.
                            if (params.length == 6) {
                                prep.setLong(1, dt.parse(params[2]).getTime());
                                prep.setString(2, realImei);
                                prep.setInt(3, Integer.parseInt(params[0]));
                                // As in the 4-field case, a sim field of "0" is stored as true and
                                // any other value as false.
                                prep.setBoolean(5, params[3].equals("0"));
                                // An empty balance field becomes NULL instead of a parse error.
                                if (!params[1].isEmpty()) {
                                    prep.setDouble(4, Double.parseDouble(params[1]));
                                } else {
                                    prep.setNull(4, Types.FLOAT);
                                }
                                prep.setLong(6, dt.parse(params[4]).getTime());
                                prep.setInt(7, Integer.parseInt(params[5]));
                                prep.addBatch();
                            } else if (params.length == 2) {
                                prep.setNull(1, Types.INTEGER);
                                prep.setString(2, realImei);
                                prep.setNull(3, Types.INTEGER);
                                prep.setNull(4, Types.FLOAT);
                                prep.setNull(5, Types.BOOLEAN);
                                prep.setLong(6, dt.parse(params[0]).getTime());
                                prep.setInt(7, Integer.parseInt(params[1]));
                                prep.addBatch();
                            } else if (params.length == 4) {
                                prep.setLong(1, dt.parse(params[2]).getTime());
                                prep.setString(2, realImei);
                                prep.setInt(3, Integer.parseInt(params[0]));
                                prep.setBoolean(5, params[3].equals("0"));
                                if (!params[1].isEmpty()) {
                                    prep.setDouble(4, Double.parseDouble(params[1]));
                                } else {
                                    prep.setNull(4, Types.FLOAT);
                                }
                                // With no disconnect data, disdate and traffic stay NULL, so a
                                // later two-argument addGPRSConnectionEntry call can close this
                                // row if it is the imei's newest.
                                prep.setNull(6, Types.INTEGER);
                                prep.setNull(7, Types.INTEGER);
                                prep.addBatch();
                            }
                        }
                    } catch (SQLException | ParseException | NumberFormatException e) {
                        NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                    }
                } while (input.ready());
                input.close();
            }
        }
        // Sends the rows gathered from all files in one batch.
        prep.executeBatch();
        prep.close();
    }

    /**
     * Runs the six imports in turn, each in its own try so a failure in one does not stop the
     * next; their IO and SQL errors are discarded without logging.
     */
    public static void importRepsToDB() {
        try {
            importAddDeleteReportToDB();
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }
        try {
            importTypicReportToDB(TYPECALL);
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }
        try {
            importTypicReportToDB(TYPESMS);
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }
        try {
            importTypicReportToDB(TYPEUPD);
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }
        try {
            importTypicReportToDB(TYPESET);
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }

        try {
            importGPRSReportToDB();
        } catch (IOException ex) {
        } catch (SQLException ex) {
        }
    }

    private static void importAddDeleteReportToDB() throws FileNotFoundException, IOException, SQLException {
        File file = new File("reports/devices_in_system/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if (dates == null || dates.length == 0) {
            return;
        }
        File date;
        InputStreamReader input;
        int read;//length
        char[] buffer = new char[1024];//piece
        String piece, begin;//piece and incomplete entry
        String params[], entries[];
        String prevImei;
        long prevDate;
        boolean secondEdit;

        PreparedStatement prep = null;

        try {
            prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            for (String f : dates) {
                if (!f.endsWith(".log")) {
                    continue;
                }
                date = new File(file.getPath() + "/" + f);
                begin = "";
                input = new InputStreamReader(new FileInputStream(date), "UTF-8");
                // Reset per file: a second edit line takes its date and imei only from an edit
                // line earlier in the same file.
                prevDate = 0;
                prevImei = "";
                do {
                    try {
                        read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        piece = new String(buffer, 0, read);
                        if (!begin.isEmpty()) {
                            piece = begin + piece;
                        }
                        // As in importGPRSReportToDB: the tail after the last newline goes to the
                        // next chunk, and the file's last chunk is taken whole.
                        int cut = input.ready() ? Math.max(piece.lastIndexOf("\n"), 0) : piece.length();
                        begin = piece.substring(cut, piece.length());
                        piece = piece.substring(0, cut);
                        entries = piece.split("\n");
                        for (String c : entries) {
                            // The -1 limit keeps trailing empty fields, so a line ending in empty
                            // phone, timetable or OTAP values still splits into 12 parts.
                            params = c.split(";", -1);
                            if (params.length == 12) {
                                // An empty first field marks the second line of an edit pair, as
                                // written by writeAddDeleteReport; it reuses the date and imei of
                                // the last edit line and is always stored as EDIT.
                                secondEdit = params[0].trim().isEmpty();
                                if (secondEdit) {
                                    prep.setLong(1, prevDate);
                                    prep.setInt(2, EDIT);
                                    prep.setString(3, prevImei);
                                } else {
                                    prep.setLong(1, dt.parse(params[0].trim()).getTime());
                                    // The action field may be a number or a name from
                                    // ConfigurationFrame.language, where entries 18, 19 and 20 map
                                    // to ADD, DELETE and EDIT.
                                    if (params[1].equals("2") || params[1].equals(ConfigurationFrame.language[20])) {
                                        prevDate = dt.parse(params[0].trim()).getTime();
                                        prevImei = params[2];
                                    }
                                    try {
                                        prep.setInt(2, Integer.parseInt(params[1]));
                                    } catch (NumberFormatException e) {
                                        if (params[1].equals(ConfigurationFrame.language[20])) {
                                            prep.setInt(2, EDIT);
                                        } else if (params[1].equals(ConfigurationFrame.language[19])) {
                                            prep.setInt(2, DELETE);
                                        } else if (params[1].equals(ConfigurationFrame.language[18])) {
                                            prep.setInt(2, ADD);
                                        } else {
                                            // An unknown action name skips just this line;
                                            // continue moves to the next entry, not the next
                                            // chunk.
                                            continue;
                                        }
                                    }
                                    prep.setString(3, params[2]);
                                }
                                prep.setString(4, params[3]);
                                prep.setBoolean(5, params[4].equals("1"));
                                prep.setBoolean(6, params[5].equals("IP"));
                                // A COM prefix is stripped, so "COM3" is stored as "3"; the port
                                // field is handled the same way, and a non-numeric port drops the
                                // rest of the chunk like any parse error.
                                prep.setString(7, params[6].startsWith("COM") ? params[6].substring(3) : params[6]);
                                prep.setInt(8, params[7].startsWith("COM") ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7]));
                                prep.setString(9, params[8]);
                                prep.setString(10, params[9]);
                                prep.setString(11, params[10]);
                                prep.setString(12, params[11]);
                                prep.addBatch();
                            }
                        }
                    } catch (SQLException | ParseException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                } while (input.ready());
                input.close();
                // Batch sent after every file, so files finished before a later exception are
                // already stored.
                prep.executeBatch();
            }
            prep.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads call, SMS, firmware or settings logs, chosen by type, into the matching table; every
     * line is date;imei;description;result.
     */
    private static void importTypicReportToDB(int type) throws IOException, SQLException {
        File file;
        switch (type) {
            case TYPECALL:
                file = new File("reports/remotecontrol/calls/");
                break;
            case TYPESMS:
                file = new File("reports/remotecontrol/sms/");
                break;
            case TYPEUPD:
                file = new File("reports/remotecontrol/upd/");
                break;
            case TYPESET:
                file = new File("reports/remotecontrol/settings/");
                break;
            default:
                return;
        }
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if (dates == null || dates.length == 0) {
            return;
        }
        File date;
        InputStreamReader input;
        int read;//length
        char[] buffer = new char[1024];//piece
        String piece, begin;//piece and incomplete entry
        String params[], entries[];

        PreparedStatement prep = null;
        switch (type) {
            case TYPECALL:
                prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPESMS:
                prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPEUPD:
                prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPESET:
                prep = cn.prepareStatement("insert into 'set' (date, imei, description, result) values (?, ?, ?, ?);");
                break;
        }

        for (String f : dates) {
            if (!f.endsWith(".log")) {
                continue;
            }
            date = new File(file.getPath() + "/" + f);
            begin = "";
            input = new InputStreamReader(new FileInputStream(date), "UTF-8");
            do {
                try {
                    read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    piece = new String(buffer, 0, read);
                    if (!begin.isEmpty()) {
                        piece = begin + piece;
                    }
                    // As in importGPRSReportToDB: the tail after the last newline goes to the next
                    // chunk, and the file's last chunk is taken whole.
                    int cut = input.ready() ? Math.max(piece.lastIndexOf("\n"), 0) : piece.length();
                    begin = piece.substring(cut, piece.length());
                    piece = piece.substring(0, cut);
                    entries = piece.split("\n");
                    // Lines without exactly 4 fields are skipped, including the empty entry
                    // produced by a carried newline.
                    for (String c : entries) {
                        params = c.split(";", -1);
                        // The date field is parsed with dt, not read as raw milliseconds.
                        if (params.length == 4) {
                            prep.setLong(1, dt.parse(params[0]).getTime());
                            prep.setString(2, params[1]);
                            prep.setString(3, params[2]);
                            prep.setInt(4, Integer.parseInt(params[3]));
                            prep.addBatch();
                        }
                    }
                } catch (SQLException | ParseException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } while (input.ready());
            input.close();
        }
        // One batch holds the rows of all files of this type.
        prep.executeBatch();
        prep.close();
    }

    /**
     * Stores one calls row stamped with the current time; a null device writes nothing.
     */
    public static void addCallEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        try (PreparedStatement prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);")) {
            prep.setLong(1, System.currentTimeMillis());
            prep.setString(2, dev.getImei());
            prep.setString(3, dev.getDescription());
            prep.setInt(4, result);
            prep.execute();
        }
    }

    /**
     * Stores one firm row stamped with the current time; a null device writes nothing.
     */
    public static void addUpdFirmEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        try (PreparedStatement prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);")) {
            prep.setLong(1, System.currentTimeMillis());
            prep.setString(2, dev.getImei());
            prep.setString(3, dev.getDescription());
            prep.setInt(4, result);
            prep.execute();
        }
    }

    /**
     * With canDublicate true this is the plain two-argument insert; otherwise it first checks the
     * newest firm row for the device.
     */
    public static void addUpdFirmEntry(Device dev, int result, boolean canDublicate) throws IOException, SQLException {
        if (canDublicate) {
            addUpdFirmEntry(dev, result);
            return;
        }
        try (PreparedStatement stat = cn.prepareStatement("SELECT date FROM firm WHERE imei=? ORDER BY DATE DESC LIMIT 1")) {
            stat.setString(1, dev.getImei());
            try (ResultSet rs = stat.executeQuery()) {
                long last;
                if (rs != null && rs.next()) {
                    // The date column is read as text and parsed as a long; no row gives 0, which
                    // always passes the 5-second check.
                    last = Long.parseLong(rs.getString("date"));
                } else {
                    last = 0;
                }
                // skip the entry if the previous one is less than 5 seconds old
                if (System.currentTimeMillis() - last > 5000) {
                    // For example, a row written 3000 ms ago gives 3000, not above 5000, so the
                    // insert is skipped; at 6000 ms it runs.
                    try (PreparedStatement prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);")) {
                        prep.setLong(1, System.currentTimeMillis());
                        prep.setString(2, dev.getImei());
                        prep.setString(3, dev.getDescription());
                        prep.setInt(4, result);
                        prep.execute();
                    }
                }
            }
        }
    }

    /**
     * Streams sms rows with date between one and two, both ends included, as
     * "date;imei;description;result" lines with the date in raw milliseconds; with no rows the
     * serialized no-data message is written instead.
     */
    public static void writeSMSReport(long one, long two, OutputStream os) throws SQLException, IOException {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT * FROM sms WHERE date<=" + two + " AND date>=" + one + ";")) {
            if (rs != null && rs.next()) {
                do {
                    os.write((rs.getLong("date") + ";" + rs.getString("imei") + ";" + rs.getString("description") + ";" + rs.getInt("result") + "\n").getBytes("UTF-8"));
                } while (rs.next());
            } else {
                os.write(ServiceMessage.getNoDataResponse().serialize());
            }
        }
    }

    /**
     * Same as writeSMSReport, reading the 'set' table.
     */
    public static void writeSettingsReport(long one, long two, OutputStream os) throws SQLException, IOException {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT * FROM 'set' WHERE date<=" + two + " AND date>=" + one + ";")) {
            if (rs != null && rs.next()) {
                do {
                    os.write((rs.getLong("date") + ";" + rs.getString("imei") + ";" + rs.getString("description") + ";" + rs.getInt("result") + "\n").getBytes("UTF-8"));
                } while (rs.next());
            } else {
                os.write(ServiceMessage.getNoDataResponse().serialize());
            }
        }
    }

    /**
     * Same as writeSMSReport, reading the firm table.
     */
    public static void writeUpdReport(long one, long two, OutputStream os) throws SQLException, IOException {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT * FROM firm WHERE date<=" + two + " AND date>=" + one + ";")) {
            if (rs != null && rs.next()) {
                do {
                    os.write((rs.getLong("date") + ";" + rs.getString("imei") + ";" + rs.getString("description") + ";" + rs.getInt("result") + "\n").getBytes("UTF-8"));
                } while (rs.next());
            } else {
                os.write(ServiceMessage.getNoDataResponse().serialize());
            }
        }
    }

    /**
     * Same as writeSMSReport, reading the calls table.
     */
    public static void writeCallReport(long one, long two, OutputStream os) throws SQLException, IOException {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT * FROM calls WHERE date<=" + two + " AND date>=" + one + ";")) {
            if (rs != null && rs.next()) {
                do {
                    os.write((rs.getLong("date") + ";" + rs.getString("imei") + ";" + rs.getString("description") + ";" + rs.getInt("result") + "\n").getBytes("UTF-8"));
                } while (rs.next());
            } else {
                os.write(ServiceMessage.getNoDataResponse().serialize());
            }
        }
    }

    /**
     * Streams the gprs rows of one imei with conndate from since up to but not including till.
     * Every row becomes one line wrapped in newlines, with fields
     * signal;balance;conndate;sim;firmware;revision;disdate;traffic.
     */
    public static void writeGPRSReport(Date since, Date till, String imei, OutputStream os) throws SQLException, IOException {
        try (PreparedStatement stat = cn.prepareStatement("SELECT * FROM gprs WHERE conndate<" + till.getTime() + " AND conndate>=" + since.getTime() + " AND imei=?;")) {
            stat.setString(1, imei);
            try (ResultSet rs = stat.executeQuery()) {
                if (rs != null && rs.next()) {
                    do {
                        // getInt returns 0 for NULL, so a disconnection-only row leaves the first
                        // six fields empty, and a row with no disdate leaves the last two empty. A
                        // stored signal of 0 prints the same way as a missing one.
                        boolean beginNull = rs.getInt("signal") == 0;
                        boolean endNull = rs.getInt("disdate") == 0;
                        int signal = rs.getInt("signal");
                        int firm = rs.getInt("firmware");
                        // wasNull reports on the last column read, so each check must follow its
                        // own getInt or getFloat directly.
                        boolean nullFirm = rs.wasNull();
                        int rev = rs.getInt("revision");
                        boolean nullRev = rs.wasNull();
                        float balance = rs.getFloat("balance");
                        boolean nullBalance = rs.wasNull();
                        // sim true prints "1" and false "2"; conndate and disdate print through
                        // dt.
                        os.write((
                                "\n"
                                + (beginNull ? "" : signal) + ";"
                                + (beginNull ? "" : (nullBalance ? "" : balance)) + ";"
                                + (beginNull ? "" : dt.format(rs.getLong("conndate"))) + ";"
                                + (beginNull ? "" : ((rs.getBoolean("sim")) ? "1" : "2")) + ";"
                                + (beginNull ? "" : (nullFirm ? "" : firm)) + ";"
                                + (beginNull ? "" : (nullRev ? "" : rev)) + ";"
                                + (endNull ? "" : dt.format(rs.getLong("disdate"))) + ";"
                                + (endNull ? "" : rs.getInt("traffic"))
                                + "\n").getBytes("UTF-8"));
                    } while (rs.next());
                } else {
                    os.write(ServiceMessage.getNoDataResponse().serialize());
                }
            }
        }
    }

    /**
     * Streams devactions rows with date from since up to but not including till, in the 12-field
     * layout importAddDeleteReportToDB reads.
     */
    public static void writeAddDeleteReport(Date since, Date till, OutputStream os) throws SQLException, IOException {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("SELECT * FROM devactions WHERE date<" + till.getTime() + " AND date>=" + since.getTime() + ";")) {
            if (rs != null && rs.next()) {
                // lastact and editcount track edit pairs: the row right after an EDIT row that
                // opened a pair prints ";;" in place of date, action and imei, still giving 12
                // fields. Trace for EDIT, EDIT, EDIT: the first prints in full and sets editcount
                // to 1, the second prints ";;" and resets it to 0, the third prints in full again.
                int lastact = 0;
                int editcount = 0;
                do {
                    os.write(((lastact == EDIT && editcount == 1
                            ? ";;"
                            : (dt.format(rs.getLong("date")) + ";" + rs.getInt("action") + ";" + rs.getString("imei")))
                            + ";" + rs.getString("description") + ";" + (rs.getBoolean("tc65") ? "1" : "0") + ";" + (rs.getBoolean("type") ? "IP" : "COM") + ";" + rs.getString("ip") + ";" + rs.getInt("port") + ";" + rs.getString("phone1") + ";" + rs.getString("phone2") + ";" + rs.getString("timetable") + ";" + rs.getString("otap")
                            + "\n").getBytes("UTF-8"));
                    lastact = rs.getInt("action");
                    // Resetting after the second row keeps a following EDIT from being taken as a
                    // third member of the pair.
                    if (lastact == EDIT && editcount == 0) {
                        editcount = 1;
                    } else {
                        editcount = 0;
                    }
                } while (rs.next());
            } else {
                os.write(ServiceMessage.getNoDataResponse().serialize());
            }
        }
    }

    /**
     * Stores one sms row; unlike the other add methods the date is bound as the text of the
     * millisecond time.
     */
    public static void addSMSEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        try (PreparedStatement prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);")) {
            prep.setString(1, System.currentTimeMillis() + "");
            prep.setString(2, dev.getImei());
            prep.setString(3, dev.getDescription());
            prep.setInt(4, result);
            prep.execute();
        }
    }

    /**
     * Stores one 'set' row for a settings result; a null device writes nothing.
     */
    public static void addSettingsEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        try (PreparedStatement prep = cn.prepareStatement("insert into 'set' (date, imei, description, result) values (?, ?, ?, ?);")) {
            prep.setLong(1, System.currentTimeMillis());
            prep.setString(2, dev.getImei());
            prep.setString(3, dev.getDescription());
            prep.setInt(4, result);
            prep.execute();
        }
    }

    /**
     * Closes the open gprs row for every channel in NIOServer.imeiOnline with that channel's count
     * from NIOServer.traffic; a channel with no traffic entry passes null, which writes nothing.
     * Returns at once if either map is null.
     */
    public static void flushGPRSStats() throws SQLException {
        if (NIOServer.imeiOnline == null || NIOServer.traffic == null) {
            return;
        }
        String imei;
        for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
            imei = entry.getValue();
            addGPRSConnectionEntry(imei, NIOServer.traffic.get(entry.getKey()));
        }
    }
}
