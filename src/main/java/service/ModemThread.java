/*
 * run takes the port name from config/ports.ini, opens the port, checks it with AT, then loops
 * while alive. Other threads only queue Jobs through the static add methods under the jobs lock.
 * The loop takes one job at a time and runs it with doJob, sleeping 100 ms when the queue is
 * empty. While a client is connected to the CSD socket, which a separate thread accepts, the loop
 * relays bytes instead. Every modem exchange goes through command, send and answer, which read
 * until a final line or a timeout.
 */
package service;

import channelserver.Device;
import channelserver.DeviceFactory;
import channelserver.Ex;
import channelserver.NIOServer;

import gnu.io.RXTXPort;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;

import utils.Report;

/**
 * GSM-модем на COM-порте из строки 9 config/ports.ini (AT-команды). Звонки, SMS, PDU SMS и SMS
 * о смене состояния устройств выполняются по очереди, по одной задаче. На csdIp:csdPort одно
 * приложение может работать с модемом напрямую; очередь ждет, пока оно подключено.
 */
public class ModemThread implements Runnable {

    /**
     * Job types; any type other than CALL, SMS or PDU is handled as a state notice by the default
     * branch of doJob.
     */
    private static final int CALL = 0, SMS = 1, PDU = 2, STATE = 3;
    /**
     * Timeouts in milliseconds for answer: plain AT commands, the '>' prompt of AT+CMGS, a dial,
     * and the reply after a message body.
     */
    private static final int AT_TIME = 5000, PROMPT_TIME = 10000, CALL_TIME = 60000, SEND_TIME = 60000;
    /**
     * A line equal to one of these ends an exchange; FINAL_PREFIXES match by start, so a 'CONNECT'
     * or '+CMS ERROR' line followed by more text ends it too.
     */
    private static final String[] FINALS = {"OK", "ERROR", "BUSY", "NO ANSWER", "NO CARRIER", "NO DIALTONE"};
    private static final String[] FINAL_PREFIXES = {"CONNECT", "+CMS ERROR", "+CME ERROR"};

    /**
     * Set only by setDeliverySettings: true when at least one non-blank delivery number is
     * configured.
     */
    public static boolean deliveryOn = false;
    /**
     * Номер -> время и результат последней SMS (Report.SMS_OK / SMS_FAILED).
     */
    public static final HashMap<String, DateRes> rawSmsReport = new HashMap<>();

    /**
     * Cleared by closeComPort; volatile because run, acceptCsd and the queuing threads read it
     * without a lock.
     */
    private static volatile boolean alive = false;
    private static SerialPort port;
    private static InputStream in;
    private static OutputStream out;
    /**
     * The one connected CSD client or null; acceptCsd sets it, and relayCsd clears it when the
     * client closes or fails.
     */
    private static volatile Socket csd;
    /**
     * Replaced whole by setDeliverySettings rather than changed in place, so a send loop in doJob
     * keeps the list it started with.
     */
    private static volatile LinkedList<String> deliveryNumbers = new LinkedList<>();
    private static final LinkedList<Job> jobs = new LinkedList<>();
    /**
     * Raised by addSMS for every number and lowered by doJob once per number processed.
     */
    private static volatile int smsLeft = 0;

    private final String csdIp;
    private final int csdPort;

    public static class DateRes {
        public long date;
        public int res;

        DateRes(long date, int res) {
            this.date = date;
            this.res = res;
        }
    }

    private static class Job {
        final int type;
        final LinkedList<String> items; // imei, номера или "imei;pdu"
        final String text;
        final long time;
        final boolean online;

        Job(int type, LinkedList<String> items, String text, long time, boolean online) {
            this.type = type;
            this.items = items;
            this.text = text;
            this.time = time;
            this.online = online;
        }
    }

    public ModemThread(String csdIp, int csdPort) {
        this.csdIp = csdIp;
        this.csdPort = csdPort;
    }

    public static boolean isAlive() {
        return alive;
    }

    /**
     * Blank entries are dropped and the rest trimmed; for example [' +123 ', ''] gives ['+123']
     * and turns delivery on.
     */
    public static void setDeliverySettings(LinkedList<String> set) {
        LinkedList<String> numbers = new LinkedList<>();
        for (String s : set) {
            if (!s.trim().isEmpty()) {
                numbers.add(s.trim());
            }
        }
        deliveryNumbers = numbers;
        deliveryOn = !numbers.isEmpty();
    }

    public static void addDevStateChanged(String imei, long time, boolean online) {
        // A notice is queued only while delivery is on, the modem answered AT, and the device is
        // flagged for delivery; a database error drops the notice after logging.
        if (imei == null || !deliveryOn || !alive) {
            return;
        }
        try {
            if (!DeviceFactory.isDevDeliver(imei)) {
                return;
            }
        } catch (SQLException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            return;
        }
        add(new Job(STATE, new LinkedList<>(Arrays.asList(imei)), null, time, online));
    }

    public static void removeDevState(String imei) {
        synchronized (jobs) {
            // Drops queued notices for one device that are still waiting; a notice job already
            // taken by run is not affected.
            jobs.removeIf(j -> j.type == STATE && j.items.getFirst().equals(imei));
        }
    }

    public static void addCall(LinkedList<String> imeis) {
        add(new Job(CALL, imeis, null, 0, false));
    }

    public static void addSMS(String text, String[] numbers) {
        synchronized (jobs) {
            smsLeft += numbers.length;
            add(new Job(SMS, new LinkedList<>(Arrays.asList(numbers)), text, 0, false));
        }
    }

    public static void addPDUSMS(LinkedList<String> items) {
        add(new Job(PDU, items, null, 0, false));
    }

    /**
     * Сколько номеров из заданий SMS еще не отправлено.
     */
    public static int getSMSDevLeft() {
        return smsLeft;
    }

    /**
     * Synchronized on the class, so a second caller finds port already null and does nothing;
     * clearing alive ends the run loop at its next check.
     */
    public static synchronized void closeComPort() {
        alive = false;
        if (port != null) {
            port.close();
            port = null;
        }
    }

    private static void add(Job job) {
        synchronized (jobs) {
            jobs.add(job);
        }
    }

    @Override
    public void run() {
        String com = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(NIOServer.getAppDir() + "config/ports.ini"), "UTF-8"))) {
            // Reads nine lines and keeps the last; a shorter file leaves com null, and so does an
            // unreadable file, which both mean no modem.
            for (int i = 0; i < 9; i++) {
                com = br.readLine();
            }
        } catch (IOException e) {
        }
        if (com == null || com.trim().isEmpty()) {
            return; // модем не выбран
        }
        try {
            // 9600 8N1, как в SingleVCOMThread; RXTXPort открывает порт по имени без нового перебора
            // gnu.io.rxtx.SerialPorts (каждый перебор оставляет по открытому файлу на имя)
            port = new RXTXPort(com.trim());
            port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            in = port.getInputStream();
            out = port.getOutputStream();
            // The port counts as a modem only if a plain AT gets OK within AT_TIME; otherwise it
            // is closed and the thread ends.
            alive = "OK".equals(command("AT", AT_TIME));
            if (!alive) {
                closeComPort();
                return;
            }
            if (csdPort != 0) {
                new Thread(this::acceptCsd).start();
            }
            while (alive) {
                // While a CSD client is connected, queued jobs wait; each pass relays one chunk,
                // and the 50 ms socket timeout keeps a pass short.
                if (csd != null) {
                    relayCsd();
                    continue;
                }
                Job job;
                synchronized (jobs) {
                    job = jobs.poll();
                }
                if (job == null) {
                    Thread.sleep(100);
                    continue;
                }
                try {
                    // An SQLException ends only the current job; any other exception leaves the
                    // loop, closes the port and ends the thread.
                    doJob(job);
                } catch (SQLException e) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                }
            }
        } catch (Exception e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            closeComPort();
        }
    }

    private static void doJob(Job job) throws IOException, InterruptedException, SQLException {
        switch (job.type) {
            case CALL:
                for (String imei : job.items) {
                    Device dev = DeviceFactory.getDevice(imei);
                    // A device missing from the database still gets a call entry, with the
                    // CALL_FAILED that call returns for null.
                    Report.addCallEntry(dev, call(dev));
                }
                ServiceThread.callReportReady();
                break;
            case SMS:
                for (String number : job.items) {
                    int res = sendSMS(number, job.text) ? Report.SMS_OK : Report.SMS_FAILED;
                    synchronized (rawSmsReport) {
                        // Only the latest result per number is kept; a later SMS to the same
                        // number replaces it.
                        rawSmsReport.put(number, new DateRes(System.currentTimeMillis(), res));
                    }
                    smsLeft--;
                    Report.addSMSEntry(DeviceFactory.getDeviceByPhone(number), res);
                }
                ServiceThread.smsReportReady();
                ServiceThread.rawSmsReportReady();
                break;
            case PDU:
                for (String item : job.items) {
                    // Each item is 'imei;pdu'; a missing pdu part, or a pdu whose first two
                    // characters are not hex, counts as UPD_FAILED.
                    String[] p = item.trim().split(";");
                    int res;
                    try {
                        res = sendPDU(p[1]) ? Report.UPD_OK : Report.UPD_FAILED;
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        res = Report.UPD_FAILED;
                    }
                    Device dev = DeviceFactory.getDevice(p[0]);
                    if (dev != null) {
                        Report.addUpdFirmEntry(dev, res, false);
                    }
                }
                ServiceThread.updReportReady();
                break;
            default:
                String imei = job.items.getFirst();
                Device dev = DeviceFactory.getDevice(imei);
                // Notice text: the device description and a space when the device is known, then
                // the IMEI, online or offline, and the event time as day.month.year
                // hours:minutes:seconds.
                String text = (dev == null ? "" : dev.getDescription() + " ") + imei + (job.online ? " online " : " offline ")
                        + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(job.time));
                // Each delivery number gets its own SMS, and the send results are not kept.
                for (String number : deliveryNumbers) {
                    sendSMS(number, text);
                }
        }
    }

    private static int call(Device dev) throws IOException, InterruptedException {
        if (dev == null) {
            return Report.CALL_FAILED;
        }
        String number = dev.useFirstSim() ? dev.getPhone1() : dev.getPhone2();
        if (number == null || number.trim().isEmpty()) {
            return Report.CALL_FAILED;
        }
        // The trailing ';' makes ATD a voice call; ATH follows whatever the result, so the line is
        // hung up before the next command.
        String res = command("ATD" + number.trim() + ";", CALL_TIME);
        command("ATH", AT_TIME);
        if (res == null) {
            return Report.CALL_FAILED;
        }
        if (res.contains("ERROR")) {
            return Report.CALL_ERROR;
        }
        // BUSY, NO ANSWER and NO CARRIER are reported as CALL_OK alongside OK; NO DIALTONE, a
        // CONNECT line and a timeout end as CALL_FAILED.
        if (res.equals("OK") || res.equals("BUSY") || res.equals("NO ANSWER") || res.equals("NO CARRIER")) {
            return Report.CALL_OK;
        }
        return Report.CALL_FAILED;
    }

    private static boolean sendSMS(String number, String text) throws IOException, InterruptedException {
        // Text mode, then the number, then the body with Ctrl-Z; each step must give its expected
        // answer, or the later steps are skipped and false is returned.
        return "OK".equals(command("AT+CMGF=1", AT_TIME))
                && ">".equals(command("AT+CMGS=\"" + number + "\"", PROMPT_TIME))
                && "OK".equals(send(text));
    }

    /**
     * pdu в hex, первый октет - длина части SMSC; в AT+CMGS идет число октетов после нее.
     */
    private static boolean sendPDU(String pdu) throws IOException, InterruptedException {
        // Example: a 40-character pdu starting '07' is 20 octets; minus 1 for the length octet and
        // 7 for the SMSC part gives 12.
        int length = pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
        return "OK".equals(command("AT+CMGF=0", AT_TIME))
                && ">".equals(command("AT+CMGS=" + length, PROMPT_TIME))
                && "OK".equals(send(pdu));
    }

    private static String command(String cmd, long timeout) throws IOException, InterruptedException {
        while (in.available() > 0) {
            in.read(); // незапрошенные сообщения модема
        }
        out.write((cmd + "\r").getBytes());
        // AT+CMGS answers with a '>' prompt rather than a final line, so prompt mode is switched
        // on for it.
        return answer(timeout, cmd.startsWith("AT+CMGS"));
    }

    private static String send(String body) throws IOException, InterruptedException {
        out.write((body + (char) 26).getBytes()); // Ctrl-Z
        return answer(SEND_TIME, false);
    }

    /**
     * Итоговая строка ответа модема, ">" для приглашения (если prompt) или null, если ответа нет.
     */
    private static String answer(long timeout, boolean prompt) throws IOException, InterruptedException {
        StringBuilder line = new StringBuilder();
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (in.available() < 1) {
                // The '>' prompt arrives without a line end, so it is detected when input pauses
                // with '>' at the start of the pending line.
                if (prompt && line.length() > 0 && line.charAt(0) == '>') {
                    return ">";
                }
                Thread.sleep(20);
                continue;
            }
            char c = (char) in.read();
            // Lines end at '\n' and '\r' is dropped, so 'OK\r\n' gives 'OK'; lines that are not
            // final, such as echoes, are discarded and reading goes on.
            if (c == '\r') {
                continue;
            }
            if (c != '\n') {
                line.append(c);
                continue;
            }
            String s = line.toString().trim();
            line.setLength(0);
            for (String f : FINALS) {
                if (s.equals(f)) {
                    return s;
                }
            }
            for (String f : FINAL_PREFIXES) {
                if (s.startsWith(f)) {
                    return s;
                }
            }
        }
        return null;
    }

    private void acceptCsd() {
        // Backlog 1, bound to csdIp only; accept blocks, so alive is rechecked only after the next
        // connection arrives.
        try (ServerSocket server = new ServerSocket(csdPort, 1, InetAddress.getByName(csdIp))) {
            while (alive) {
                Socket s = server.accept();
                if (csd != null) {
                    s.close(); // модем занят другим приложением
                    continue;
                }
                // The 50 ms read timeout keeps relayCsd from blocking the run loop while the
                // client is silent.
                s.setSoTimeout(50);
                csd = s;
            }
        } catch (IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        }
    }

    /**
     * Один шаг пересылки байтов между модемом и CSD-приложением.
     */
    private static void relayCsd() {
        byte[] buf = new byte[1024];
        try {
            int n = in.available();
            if (n > 0) {
                n = in.read(buf, 0, Math.min(n, buf.length));
                csd.getOutputStream().write(buf, 0, n);
            }
            n = csd.getInputStream().read(buf);
            // -1 means the client closed; the socket is released and the job queue resumes on the
            // next pass.
            if (n < 0) {
                csd.close();
                csd = null;
                return;
            }
            out.write(buf, 0, n);
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            // Any other I/O failure on either side drops the client the same way a close does.
            try {
                csd.close();
            } catch (IOException ex) {
            }
            csd = null;
        }
    }
}
