/*
 * Runs the TCP server that devices connect to, plus the startup code that configures and launches
 * it. One selector thread accepts connections, reads incoming bytes and hands them to
 * WorkerThread.processMessage. It also writes the outgoing buffers that other threads queue
 * through send(), which leaves a change request for the selector loop to apply before its next
 * select(). Static maps keyed by channel (pendingData, keepAlives, imeiOnline, traffic) hold
 * per-connection state that breakConnection tears down, either after an I/O error or when the
 * one-minute keep-alive timer finds a silent channel. main reads the configuration files, builds
 * the server with one or two listening sockets and starts it together with the worker, service,
 * modem and application-server threads.
 */
package channelserver;

import gui.ConfigurationFrame;
import gui.ErrorDialog;
import gui.LicenseDialog;
import gui.Tray;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

import service.ForeignService;
import service.ModemThread;
import service.RemoteSettings;
import service.RemoteSettingsATM;
import service.ServiceThread;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Report;

/**
 * Only the read buffer, the listening addresses and the two timers belong to the instance; the
 * selector, channels and connection maps are static so that other threads can reach them through
 * the static methods.
 */
public class NIOServer implements Runnable {

    /**
     * Primary listening address and port, bound by initSelector.
     */
    private InetAddress hostAddress;
    private int port;
    /**
     * The second listening address and port stay null unless the five-argument constructor is
     * used, and initSelector opens the second channel only when both are set.
     */
    private InetAddress secondHostAddress = null;
    private Integer secondPort = null;
    private InetAddress appAddress;

    /**
     * Static so that closeAll can close the listening channels without a server instance.
     */
    private static ServerSocketChannel serverChannel;
    private static ServerSocketChannel secondServerChannel;
    /**
     * Public and static because send() wakes it and breakConnection cancels keys registered with
     * it, both from threads other than the selector thread.
     */
    public static Selector selector;

    /**
     * One 8 KB buffer reused by every read on the selector thread, so a single read yields at most
     * 8192 bytes. A longer message reaches processMessage in several pieces.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    /**
     * send() appends to this list from any thread, and run() drains it while holding the list's
     * own lock.
     */
    private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a channel to its FIFO list of ByteBuffers waiting to be written. The list type is raw
     * and holds ByteBuffer elements.
     */
    public static final ConcurrentHashMap<SocketChannel, List> pendingData = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Time of the last accept, read or write on each channel. keepAliveTimer scans it for idle
     * channels, and closeAll treats its keys as the set of open connections.
     */
    public static final ConcurrentHashMap<SocketChannel, Date> keepAlives = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Maps a channel to the IMEI of the device on it. Lookups here find the IMEI when a channel is
     * dropped, and breakConnection(String) searches its values.
     */
    public static final ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap<>(100, 0.75f, 1);

    public static boolean useComs = false;
    public static Tray tray = null;
    /**
     * Bytes read plus bytes written per channel. breakConnection passes the total to Report before
     * removing the entry.
     */
    public static final Map<SocketChannel, Long> traffic = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static boolean mainMode = true;//если false резервный

    /**
     * manageRemoteSettingsErrorOccured gives up on a device only when its attempt count is greater
     * than this. With 2, that happens once the count reaches 3.
     */
    public static int maxRemAttempts = 2;

    final static boolean toLog = false;
    private static final Logger log = null;

    public static FileHandler handler;

    /**
     * Set in main from config/64.ini: "+" gives true, any other first line gives false, and an
     * unreadable file gives true.
     */
    public static boolean serv64 = false;
    public static final String version = "1.5.3";

    static final boolean toOut = false;

    /**
     * Sends the message to the logger when the memory flag is set and a logger exists, and
     * otherwise to the three-argument overload.
     */
    public static void log(Level level, String message, Object[] objects, boolean memory) {
        if (memory && log != null) {
            log.log(level, message, objects);
        } else {
            log(level, message, objects);
        }
    }

    public static void log(Level level, String message, Object[] objects) {
    }

    public static void out(String str) {
    }

    /**
     * Constructing a server opens and binds the listening socket and replaces the static selector.
     * A BindException is handled inside initSelector, and any other IOException propagates to the
     * caller.
     */
    public NIOServer(InetAddress hostAddress, int port, WorkerThread w) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        selector = this.initSelector();
    }

    /**
     * Same as the single-port constructor but also stores the second address, so initSelector
     * binds a second listening socket on the same selector.
     */
    public NIOServer(InetAddress hostAddress, int port, InetAddress secondHostAddress, int secondPort, WorkerThread w) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;

        this.secondHostAddress = secondHostAddress;
        this.secondPort = secondPort;
        selector = this.initSelector();
    }

    /**
     * Scans imeiOnline linearly for the first channel whose value equals the IMEI. If no channel
     * matches, including when IMEI is null, nothing is closed.
     */
    public static void breakConnection(String IMEI) {
        SocketChannel s = null;
        for (Map.Entry<SocketChannel, String> entry : imeiOnline.entrySet()) {
            if (entry.getValue().equals(IMEI)) {
                s = entry.getKey();
                break;
            }
        }
        if (s != null) {
            out("WILL break connection");
            breakConnection(IMEI, s);
        }
    }

    /**
     * Either argument may be null. A non-null IMEI first records the traffic report, marks the
     * device OFFLINE and notifies ForeignService. A non-null channel is then removed from every
     * shared map, its selection key is cancelled and the channel is closed, in that order.
     */
    public static void breakConnection(String IMEI, SocketChannel s) {
        if (IMEI != null) {
            try {
                // A SQLException while recording the report is ignored, so the state change below
                // still runs.
                Report.addGPRSConnectionEntry(IMEI, traffic.get(s));
            } catch (SQLException ex) {
            }
            traffic.remove(s);
            try {
                DeviceFactory.setState(IMEI, enums.State.OFFLINE);
                ForeignService.addDevChanged(IMEI);
            } catch (SQLException ex) {
                log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            }
        }
        if (s != null) {
            pendingData.remove(s);
            traffic.remove(s);

            imeiOnline.remove(s);
            keepAlives.remove(s);
            WorkerThread.serverDevices.remove(s);
            // Removes only the first port mapping that points at this channel; the loop stops
            // after that match.
            Iterator<Map.Entry<String, SocketChannel>> iter = WorkerThread.portsForDevices.entrySet().iterator();
            Map.Entry<String, SocketChannel> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                if (entry.getValue().equals(s)) {
                    iter.remove();
                    break;
                }
            }
            // keyFor returns null for a channel never registered with this selector. Cancelling
            // the key stops the selector from reporting the channel before the close below.
            if (s.keyFor(selector) != null) {
                s.keyFor(selector).cancel();
            }

            try {
                s.close();
            } catch (IOException e) {
            }

        }
    }

    /**
     * Creates the selector shared by every channel and registers the listening socket or sockets
     * for OP_ACCEPT. A BindException is logged and reported in a dialog, and the selector is still
     * returned without that channel registered, so the server runs without listening on that port.
     */
    private Selector initSelector() throws IOException {
        // Create a new selector
        Selector socketSelector = SelectorProvider.provider().openSelector();

        // Create a new non-blocking server socket channel
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);

        // Set options
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

        // Bind the server socket to the specified address and port
        InetSocketAddress isa = new InetSocketAddress(hostAddress, port);

        try {
            serverChannel.socket().bind(isa);

            // Register the server socket channel, indicating an interest in 
            // accepting new connections
            serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
        } catch (BindException ex) {
            log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            // Title and message come from ConfigurationFrame.language.
            new ErrorDialog().show(ConfigurationFrame.language[21], ConfigurationFrame.language[22]);
        }
        // True only when the five-argument constructor supplied both values. SO_REUSEADDR is set
        // on the primary channel only.
        if (secondHostAddress != null && secondPort != null) {
            secondServerChannel = ServerSocketChannel.open();
            secondServerChannel.configureBlocking(false);
            // Bind the server socket to the specified address and port
            InetSocketAddress isa2 = new InetSocketAddress(secondHostAddress, secondPort);
            try {
                secondServerChannel.socket().bind(isa2);
                secondServerChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException ex) {
                log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                new ErrorDialog().show(ConfigurationFrame.language[23], ConfigurationFrame.language[22]);
            }
        }
        return socketSelector;
    }

    /**
     * Closes every connection known to keepAlives, then both listening channels. The maps are not
     * cleared and keys are not cancelled here; an IOException on one channel is printed and the
     * loop moves on.
     */
    public static void closeAll() {
        if (keepAlives != null) {
            for (Map.Entry<SocketChannel, Date> entry : keepAlives.entrySet()) {

                try {
                    entry.getKey().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (secondServerChannel != null) {
            try {
                secondServerChannel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null socket is ignored. ByteBuffer.wrap shares the caller's array rather than copying it,
     * so changing data after the call changes any bytes not yet written.
     */
    public static void send(SocketChannel socket, byte[] data) {
        if (socket == null) {
            return;
        }

        // Each channel has one FIFO queue of buffers, made once and locked on each call, as
        // senders on several threads and the selector thread share it. write() drains it from the
        // head, so byte order on the wire follows the order of send() calls.
        List queue = pendingData.computeIfAbsent(socket, s -> Collections.synchronizedList(new ArrayList()));
        queue.add(ByteBuffer.wrap(data));

        // The change request is queued after the data so that the selector thread, which switches
        // this channel to OP_WRITE on its next pass, always finds its queue. The wakeup makes a
        // blocked select() return so that the request is applied without waiting for other traffic.
        changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
        NIOServer.selector.wakeup();
    }

    /**
     * Runs on the selector thread when a listening channel has a pending connection. It registers
     * the new channel for reads and starts its keep-alive clock.
     */
    private void accept(SelectionKey key) throws IOException {
        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();

        // Disables Nagle's algorithm so short replies to devices go out at once instead of waiting
        // to be coalesced.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);

        // Register the new SocketChannel with our Selector, indicating
        // we'd like to be notified when there's data waiting to be read        
        socketChannel.register(selector, SelectionKey.OP_READ);
        // Starts the idle clock at accept time. The timer runs every 60 s and drops channels
        // silent for more than 90 s, so a device that connects and never sends is dropped between
        // 90 and 150 s later.
        keepAlives.put(socketChannel, new Date());
    }

    /**
     * Removes the device from the pending settings map and records ERROR when the failure came
     * from the device, FAILED otherwise. Report errors are ignored. The removal comes before the
     * emptiness check so that the last device to finish triggers the settings report.
     */
    public static void removeFromTC65(String imei, boolean ondevice) {
        WorkerThread.tc65Settings.remove(imei);
        try {
            if (ondevice) {
                Report.addSettingsEntry(DeviceFactory.getDevice(imei), Report.SETTINGS_ERROR);
            } else {
                Report.addSettingsEntry(DeviceFactory.getDevice(imei), Report.SETTINGS_FAILED);
            }
        } catch (SQLException e) {

        } catch (IOException e) {

        }
        if (WorkerThread.tc65Settings.isEmpty()) {
            ServiceThread.settingsReportReady();
        }
    }

    /**
     * Same as removeFromTC65 but for the atmSettings map, printing report errors instead of
     * ignoring them.
     */
    public static void removeFromATM(String imei, boolean ondevice) {
        out("removeFromATM");
        WorkerThread.atmSettings.remove(imei);
        try {
            if (ondevice) {
                Report.addSettingsEntry(DeviceFactory.getDevice(imei), Report.SETTINGS_ERROR);
            } else {
                Report.addSettingsEntry(DeviceFactory.getDevice(imei), Report.SETTINGS_FAILED);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (WorkerThread.atmSettings.isEmpty()) {
            out("atmSettingsEmpty");
            ServiceThread.settingsReportReady();
        }
    }

    /**
     * Checks tc65Settings first and looks at atmSettings only when the IMEI is absent there. A
     * device is dropped only when its attempt count exceeds maxRemAttempts, and its counter is
     * then removed so the next run starts fresh.
     */
    public static void manageRemoteSettingsErrorOccured(String imei, boolean ondevice) {
        out("manageRemoteSettingsErrorOccured");
        if (WorkerThread.tc65Settings.get(imei) != null) {
            if (RemoteSettings.attempts.get(imei) > maxRemAttempts) {
                removeFromTC65(imei, ondevice);
                RemoteSettings.attempts.remove(imei);
            }
        } else {
            if (WorkerThread.atmSettings.get(imei) != null) {
                if (RemoteSettingsATM.attempts.get(imei) > maxRemAttempts) {
                    removeFromATM(imei, ondevice);
                    RemoteSettingsATM.attempts.remove(imei);
                }
            }
        }
    }

    /**
     * Removes the device from the firmware update map and records UPD_ERROR or UPD_FAILED. Once
     * the map is empty the update report is signalled.
     */
    public static void removeFromUpd(String imei, boolean ondevice) {
        WorkerThread.updateFirmware.remove(imei);
        try {
            if (ondevice) {
                Report.addUpdFirmEntry(DeviceFactory.getDevice(imei), Report.UPD_ERROR);
            } else {
                Report.addUpdFirmEntry(DeviceFactory.getDevice(imei), Report.UPD_FAILED);
            }
        } catch (SQLException e) {

        } catch (IOException e) {

        }
        if (WorkerThread.updateFirmware.isEmpty()) {
            ServiceThread.updReportReady();
        }
    }

    /**
     * Unlike the settings path there is no attempt count: the first error ends the update for a
     * device that is in the map.
     */
    public static void manageRemoteUpdateErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.updateFirmware.get(imei) != null) {
            removeFromUpd(imei, ondevice);
        }
    }

    /**
     * Reads whatever is available on a readable channel into the shared buffer, counts the bytes
     * and passes a copy to the worker. On error or end of stream the connection is torn down
     * instead.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        this.readBuffer.clear();
        // Attempt to read off the channel
        int numRead;
        try {
            numRead = socketChannel.read(this.readBuffer);
        } catch (IOException e) {
            // The remote forcibly closed the connection, cancel
            // the selection key and close the channel.
            String IMEI = imeiOnline.get(socketChannel);
            breakConnection(IMEI, socketChannel);
            //не пишется в лог ошибка при внезапном никчему с телфона будь то с rc или p/p
            if (e.getMessage().contains("принудительно") || e.getMessage().contains("by peer")) {
            } else {
                log(Level.INFO, "Device {0} ex in read function {1}.", new Object[]{IMEI, Ex.stack(e)});
            }
            return;
        }
        readBuffer.flip();
        // A return of -1 means the peer closed its side, so the connection is dropped the same way
        // as after an error.
        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. Do the
            // same from our end and cancel the channel.
            String IMEI = imeiOnline.get(socketChannel);
            breakConnection(IMEI, socketChannel);
            return;
        }
        // Starts the counter at 0 on the first read. For example, 100 bytes read and then 20
        // written leave 120.
        if (traffic.get(socketChannel) == null) {
            traffic.put(socketChannel, new Long(0));
        }
        traffic.put(socketChannel, (traffic.get(socketChannel) + numRead));
        // Hand the data off to our worker thread
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);

        // Any incoming data, not only a ping, resets the 90-second idle clock.
        keepAlives.put(socketChannel, new Date());
        WorkerThread.processMessage(socketChannel, actualMessage);
    }

    /**
     * Drains the channel's queue from the head while the socket accepts bytes. A buffer leaves the
     * queue only after it has been written completely, so a partial write resumes from the same
     * buffer.
     */
    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // breakConnection on another thread may have dropped the queue before cancelling the key.
        List queue = pendingData.getOrDefault(socketChannel, Collections.emptyList());

        // Write until there's not more data ...
        while (!queue.isEmpty()) {
            // The queue is read by index under its own lock for each call. send() only appends, so
            // the head stays the oldest unsent buffer.
            ByteBuffer buf = (ByteBuffer) queue.get(0);
            int written;
            try {
                written = socketChannel.write(buf);
                traffic.put(socketChannel, traffic.get(socketChannel) + written);
            } catch (IOException ex) {
                // A write failure drops the connection; the IMEI is read first because
                // breakConnection removes it.
                String IMEI = imeiOnline.get(socketChannel);
                breakConnection(IMEI, socketChannel);
                //Логгинг, при переключении основного устройства
                if (ex.getMessage().contains("принудительно") || ex.getMessage().contains("by peer")) {
                } else {
                    log(Level.INFO, "Device {0} ex in write function {1}.", new Object[]{IMEI, Ex.stack(ex)});
                }
                return;
            }
            // A successful write also counts as activity for the idle timer.
            keepAlives.put(socketChannel, new Date());
            if (buf.remaining() > 0) {
                // ... or the socket's buffer fills up
                break;
            }
            // Removed only after the whole buffer has been written.
            queue.remove(0);
        }
        // Switch back to waiting for data once the queue is drained. After a partial write the
        // key keeps write interest, so the rest goes out as soon as the socket takes it.
        if (queue.isEmpty()) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * The selector loop never returns. Each pass applies queued interest changes, blocks in
     * select() and handles every ready key.
     */
    @Override
    public void run() {
        // Поток, проверяющий таймауты((без пинга 1.5 минуты))
        keepAliveTimer.start();
        int countError = 0;
        while (true) {
            // Обработка ожидающих запросов на изменение
            if (!this.changeRequests.isEmpty()) {
                synchronized (this.changeRequests) {
                    if (!this.changeRequests.isEmpty()) {
                        Iterator changes = this.changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = (ChangeRequest) changes.next();
                            switch (change.type) {
                                // Type 2 is the value send() uses to ask for write interest.
                                case 2:
                                    SelectionKey key = change.socket.keyFor(this.selector);

                                    // A channel with no key here was not registered with this
                                    // selector, so it is closed and its request dropped.
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException e) {
                                        }
                                        changes.remove();
                                        break;
                                    }
                                    // A cancelled key would throw on interestOps, so only valid
                                    // keys are updated.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                                    changes.remove();
                                    break;
                            }
                        }
                        // Every request has already been removed through the iterator, so this
                        // clear leaves the list empty.
                        this.changeRequests.clear();
                    }
                }
            }
            // Wait for an event one of the registered channels
            try {
                // Blocks until a key is ready or send() calls wakeup().
                this.selector.select();
            } catch (IOException ex) {
                // Only the first select failure is printed; the loop then retries.
                if (countError == 0) {
                    ex.printStackTrace();
                    countError++;
                }
                continue;
            }
            // Iterate over the set of keys for which events are available
            Iterator selectedKeys = this.selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    // Removed from the selected set so the key is not handled again on the next
                    // pass unless it becomes ready again.
                    selectedKeys.remove();
                    // Check what event is available and deal with it
                    if (key.isAcceptable()) {                        
                        try {
                            this.accept(key);
                        } catch (IOException ex) {
                        }
                    } else if (key.isReadable()) {
                        this.read(key);
                    } else if (key.isWritable()) {
                        this.write(key);
                    }
                } catch (CancelledKeyException ex) {

                }
            }
        }
    }

    /**
     * Returns true while config/short.ini does not exist in the application directory.
     */
    private static boolean askShortcut() {
        return !(new File(getAppDir() + "config/short.ini").exists());
    }
    

    /**
     * Queries the registry for the current user's desktop folder and returns the text after the
     * REG_SZ token, trimmed. For example, an output line "DESKTOP REG_SZ C:\Desk" gives "C:\Desk".
     * It returns null when the token is absent or any step throws.
     */
    public static String getDesktop() {
        final String REGQUERY_UTIL = "reg query ";
        final String REGSTR_TOKEN = "REG_SZ";

        final String DESKTOP_FOLDER_CMD
                = REGQUERY_UTIL + "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\"
                + "Explorer\\Shell Folders\" /v DESKTOP";
        try {
            Process process = Runtime.getRuntime().exec(DESKTOP_FOLDER_CMD);
            StreamReader reader = new StreamReader(process.getInputStream());

            // Wait for REG to come back
            reader.start();
            // Waits for the process to exit, then joins the reader so its result is complete
            // before use.
            process.waitFor();

            // в байты в нужную кодировку из аутпута системы
            reader.join();
            String result = reader.getResult();
            int p = result.indexOf(REGSTR_TOKEN);
            if (p == -1) {
                return null;
            }
            return result.substring(p + REGSTR_TOKEN.length()).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects a process's output on its own thread. It waits 5 s and then reads once the number
     * of bytes available at that moment.
     */
    static class StreamReader extends Thread {

        private InputStream is;

        private byte[] bytes;

        StreamReader(InputStream is) {
            this.is = is;
        }

        public void run() {
            try {
                try {
                    // give the process time to produce its output
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }
                bytes = new byte[is.available()];
                is.read(bytes);
            } catch (IOException e) {
            }
        }

        /**
         * bytes is still null if reading failed; getDesktop's catch turns the resulting exception
         * into null.
         */
        String getResult() {
            return new String(bytes, Charset.defaultCharset());
        }
    }

    /**
     * On Windows, returns a folder under ALLUSERSPROFILE, creating it with its config and lang
     * subfolders on first use. On other systems it returns "", so paths resolve against the
     * working directory.
     */
    public static String getAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
            }
            return path;
        } else {
            return "";
        }
    }

    /**
     * True when a ChannelServer file exists in the working directory and the data folder has no
     * imported.ini yet. When the folder is created during this call, only the file's presence
     * counts. On systems other than Windows it returns false.
     */
    public static boolean needImportWritables() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
                return (new File("ChannelServer")).exists();
            }
            return (new File("ChannelServer")).exists() && !(new File(path + "imported.ini")).exists();
        } else {
            return false;
        }

    }

    /**
     * Copies the config folder, the selected language file, ChannelServer and config.properties
     * from the working directory into the data folder. The listed per-installation files and the
     * moved files are deleted from the working directory. imported.ini is created last, so a
     * failure earlier leaves the import to run again on the next start.
     */
    public static void importWritables() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
        File conf = new File("config");
        if (conf.exists()) {
            FileUtils.copyDirectory(conf, new File(path + "config"));
            FileUtils.deleteQuietly(new File("config/com.ini"));
            FileUtils.deleteQuietly(new File("config/license.ini"));
            FileUtils.deleteQuietly(new File("config/ports.ini"));
            FileUtils.deleteQuietly(new File("config/short.ini"));
            FileUtils.deleteQuietly(new File("config/showCom.ini"));
            FileUtils.deleteQuietly(new File("config/ipport.ini"));
        }
        File lang = new File("lang/selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang/selected.ini"));
            FileUtils.deleteQuietly(lang);
        }
        File channelServerFile = new File("ChannelServer");
        FileUtils.copyFile(channelServerFile, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(channelServerFile);

        FileUtils.deleteQuietly(new File("remoteControl"));
        
        File prop = new File("config.properties");
        if(prop.exists()){
            FileUtils.copyFile(prop, new File(path + "config.properties"));
        }

        (new File(path + "imported.ini")).createNewFile();
    }

    /**
     * Only the top level of each folder is created; mkdir does not create parent folders.
     */
    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server\\";
        (new File(path + "config")).mkdir();
        (new File(path + "lang")).mkdir();
    }

    /**
     * Startup order matters: files are imported before any configuration is read, and the server
     * object, with its bound selector, is built before the threads that may call send() are
     * started.
     */
    public static void main(String[] args) {
        // The shutdown hook ends the application through ConfigurationFrame when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                ConfigurationFrame.finishAppCorrectly();
            }
        });
        tray = new Tray();
        if (needImportWritables()) {
            try {
                importWritables();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            // A database failure is printed and logged, but startup continues.
            DeviceFactory.connect();
        } catch (SQLException | ClassNotFoundException ex) {
            ex.printStackTrace();
            NIOServer.log(Level.SEVERE, "Exception connecting to DB: {0}.", new Object[]{Ex.stack(ex)});
        }
        if (LicenseDialog.askLicense()) {
            new LicenseDialog(null, true).showDialog();
        }
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(NIOServer.getAppDir() + "config.properties")) {
            // If config.properties cannot be read, main mode is assumed and written back as the
            // default. Any mode other than "secondary", or none, means main.
            prop.load(in);
            if("secondary".equals(prop.getProperty("mode"))){
                mainMode=false;
            }
        } catch (IOException ex) {
            prop.setProperty("mode", "main");
            mainMode=true;
            try (FileOutputStream out = new FileOutputStream(NIOServer.getAppDir() + "config.properties")) {
                prop.store(out, null);
            } catch (IOException ex1) {
                
            }
        }
        try {
            String devicesIp = null, clientIp = null, secondDevicesIp = null;
            int devices = 0, client = 0, secondDevices = 0, csdPort = 0;
            String com, fileName;
            String csdIp = "";
            int comStart = -1;

            fileName = NIOServer.getAppDir() + "config/com.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                com = br.readLine();
                // Only an exact "yes" on the first line enables COM ports. A missing com.ini is
                // created with "yes"; an empty one leaves them off.
                if ("yes".equals(com)) {
                    useComs = true;
                }

            } catch (IOException ex) {
                com = "yes";
                useComs = true;
                try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                    pw.write(com);
                }
            }
            // This file is read relative to the working directory, not the application directory.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config/64.ini"), "UTF-8"))) {
                String s64 = br.readLine();
                if ("+".equals(s64)) {
                    serv64 = true;
                } else {
                    serv64 = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                serv64 = true;
            }
            BufferedReader br = null;
            InputStream is = null;
            InputStreamReader isr = null;
            // retry every second until ports.ini can be read
            while (true) {
                try {
                    Thread.sleep(1000);
                    fileName = NIOServer.getAppDir() + "config/ports.ini";
                    is = new FileInputStream(fileName);
                    isr = new InputStreamReader(is, "UTF-8");
                    br = new BufferedReader(isr);
                    // Lines 1–6 of ports.ini are required: devices IP, devices port, client IP,
                    // client port, second devices IP, second port. Any failure, including a parse
                    // error or a missing one of these lines, closes the file, waits one second and
                    // retries from the start.
                    devicesIp = br.readLine().trim();
                    devices = Integer.parseInt(br.readLine().trim());
                    clientIp = br.readLine().trim();
                    client = Integer.parseInt(br.readLine().trim());
                    secondDevicesIp = br.readLine().trim();
                    secondDevices = Integer.parseInt(br.readLine().trim());

                    try {
                        csdIp = br.readLine().trim();
                        csdPort = Integer.parseInt(br.readLine().trim());
                    } catch (IOException | NumberFormatException | NullPointerException e) {
                        csdIp = "";
                        csdPort = 0;
                    }

                    // The CSD COM port and autorun lines are read to reach line 11. The mode line
                    // is optional.
                    String csdCom = br.readLine();
                    String autorun = br.readLine();
                    String newMode = br.readLine();
                    if (newMode != null) {
                        // A non-numeric eleventh line raises NumberFormatException, which makes
                        // the whole file be read again, like a bad required line.
                        WorkerThread.newMode = Integer.parseInt(newMode.trim());
                    }

                    br.close();
                    isr.close();
                    is.close();
                    break;
                } catch (IOException | InterruptedException | java.lang.NumberFormatException | NullPointerException ex) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Field 4 of the rules is the first COM port number. A missing or non-numeric value
            // keeps -1, and Com0Com keeps its own start number.
            String[] params = ParseFiles.getRules();
            try {
                comStart = Integer.parseInt(params[4]);
            } catch (NumberFormatException | NullPointerException e) {
            }

            if (comStart > -1) {
                Com0Com.setComStartNumber(comStart);
            }

            // Delivery stays off unless the settings list has at least one entry.
            LinkedList<String> delSet = ParseFiles.getDeliverySettings();
            if (delSet != null && !delSet.isEmpty()) {
                ModemThread.setDeliverySettings(delSet);
            } else {
                ModemThread.deliveryOn = false;
            }
            WorkerThread worker = new WorkerThread();
            NIOServer nioServer;
            // A second listener is opened only when the second IP is non-empty and its port is
            // non-zero.
            if (secondDevicesIp != null && !secondDevicesIp.equals("") && secondDevices != 0) {
                nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, InetAddress.getByName(secondDevicesIp), secondDevices, worker);
            } else {
                nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, worker);
            }

            new Thread(worker).start();
            new Thread(nioServer).start();
            new Thread(new WorkerAppThread()).start();
            new Thread(new ServiceThread(worker, clientIp, client)).start();
            new Thread(new ModemThread(csdIp, csdPort)).start();
            new Thread(new NIOAppServer()).start();
            new Thread(new AvoidMemoryLeaks()).start();
        } catch (HeadlessException | IOException | SQLException e) {
            log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        }
    }
    /**
     * Each time it fires, every 3600000 ms (one hour), it logs free memory, the sizes of the
     * shared maps across the server classes, and the list of live threads, with the memory flag
     * set.
     */
    private Timer memorySnapshotTimer = new Timer(3600000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            log(Level.INFO, "<b><center>MEMORY SNAPSHOT</center></b><br>All available memory: {0}.<br>Maps sizes<br> NIOSERVER maps. changeRequests - {1}, pendingData - {2}, keepAlives - {3}, imeiOnline - {4}, traffic - {5}.<br><br>WORKERTHREAD maps. queueEvent - {6}, portsForDevices - {7}, singleThreads - {8}, waitImei - {9}, remSettings - {10}, atmSettings - {11}, updateFirmware - {12}.<br><br>NIOAPPSERVER maps. changeRequests - {13}, pendingData - {14}.<br><br>WORKERAPPTHREAD maps. queueEvent - {15}, serverChannels - {16}, clientChannels - {17}.", new Object[]{Runtime.getRuntime().freeMemory(), changeRequests.size(), pendingData.size(), keepAlives.size(), imeiOnline.size(), traffic.size(), WorkerThread.queueEvent.size(), WorkerThread.portsForDevices.size(), WorkerThread.singleThreads.size(), WorkerThread.waitImei.size(), WorkerThread.tc65Settings.size(), WorkerThread.atmSettings.size(), WorkerThread.updateFirmware.size(), NIOAppServer.changeRequests.size(), NIOAppServer.pendingData.size(), WorkerAppThread.queueEvent.size(), WorkerAppThread.serverChannels.size(), WorkerAppThread.clientChannels.size()}, true);
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
            String threads = "";
            for (int i = 0; i < threadArray.length; i++) {
                threads += threadArray[i].toString() + ". ";
            }
            log(Level.INFO, "<b><center>THREADS</center></b><br>" + threads, new Object[]{}, true);
        }
    });
    /**
     * Runs every 60 s on the Swing event thread. It first collects channels silent for more than
     * 90 s together with their IMEIs, then reports each device state change and drops the channel.
     */
    private Timer keepAliveTimer = new Timer(60000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // collect connections that have been silent for more than 90 seconds
            ArrayList<SocketChannel> idle = new ArrayList<SocketChannel>();
            ArrayList<String> idleImeis = new ArrayList<String>();
            if (!keepAlives.isEmpty()) {
                for (Map.Entry<SocketChannel, Date> entry : NIOServer.keepAlives.entrySet()) {
                    // Compares the last activity time with now minus 90000 ms. For example, a
                    // channel last active 95 s ago is selected, and one active 80 s ago is kept
                    // until a later run.
                    if (entry.getValue().before(new Date(new Date().getTime() - 90000))) {
                        idle.add(entry.getKey());
                        String imei = NIOServer.imeiOnline.get(entry.getKey());
                        // The IMEI is captured before breakConnection removes it. A channel that
                        // never identified itself gives null, and breakConnection then skips the
                        // database updates.
                        idleImeis.add(imei);
                    }
                }
            }
            for (int i = 0; i < idle.size(); i++) {
                ModemThread.addDevStateChanged(idleImeis.get(i), System.currentTimeMillis(), false);
                breakConnection(idleImeis.get(i), idle.get(i));
            }
        }
    });
}
