/*
 * Listens on the given address and port for management clients, and for each accepted socket
 * starts one SingleService and records it in a shared static list. The static report-ready methods
 * walk that list and set a ready flag only on sessions that asked for that report. Static
 * concurrent maps keyed by imei hold new devices waiting for a user's decision. closeAll closes
 * the listener, which makes accept fail and ends the loop in run, and then closes every recorded
 * session and foreign thread.
 */
package service;

import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Точка подключения клиента управления: на каждое соединение свой SingleService.
 */
public class ServiceThread implements Runnable {

    /**
     * Copy-on-write lets the report methods and closeAll iterate over a snapshot while the accept
     * loop adds sessions. Nothing shown here removes entries.
     */
    public static final List<SingleService> singleThreads = new CopyOnWriteArrayList<>();
    /**
     * closeAll casts every element to ForeignService, so an element of any other Thread type there
     * throws ClassCastException.
     */
    public static final List<Thread> foreignThreads = new CopyOnWriteArrayList<>();
    /** imei -> пароль новых устройств, ждущих решения пользователя */
    public static final Map<String, String> newDevices = new ConcurrentHashMap<>(10, 0.75f, 2);
    /** imei -> WorkerThread.ATM2 / WorkerThread.TC65 */
    public static final Map<String, Integer> newTypes = new ConcurrentHashMap<>(10, 0.75f, 2);
    /**
     * Sized like the two maps above: initial capacity 10, load factor 0.75, concurrency level 2.
     */
    public static final Map<String, String> newDescriptions = new ConcurrentHashMap<>(10, 0.75f, 2);

    /**
     * Static so that closeAll can reach it without an instance; each run assigns a new socket to
     * it, replacing any earlier reference.
     */
    private static ServerSocket serverSocket;
    private final String clientIp;
    private final int client;

    public ServiceThread(WorkerThread worker, String clientIp, int client) {
        // The address is resolved with InetAddress.getByName when run binds, and client is the
        // port to listen on.
        this.clientIp = clientIp;
        this.client = client;
    }

    @Override
    public void run() {
        try {
            // If binding fails, for example because the port is in use or the host cannot be
            // resolved, the failure is logged and run returns without ever accepting.
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(clientIp), client));
        } catch (IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            return;
        }
        // The only way out of the loop is a closed socket, as closeAll produces; accept then
        // throws, and the check below keeps that expected exception out of the log.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                SingleService single = new SingleService(socket);
                // The session is recorded before it starts, so a report flag set at any later
                // moment reaches it.
                singleThreads.add(single);
                single.start();
            } catch (IOException e) {
                // A failure on an open socket is logged and the loop continues with the next
                // accept.
                if (!serverSocket.isClosed()) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                }
            }
        }
    }

    public static void callReportReady() {
        for (SingleService s : singleThreads) {
            // Sessions that did not ask for the report are left as they are. The flag is only set
            // here and never cleared.
            if (s.needCallReport) {
                s.callReportReady = true;
            }
        }
    }

    public static void updReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needUpdReport) {
                s.updReportReady = true;
            }
        }
    }

    public static void settingsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSettingsReport) {
                s.settingsReportReady = true;
            }
        }
    }

    public static void smsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSMSReport) {
                s.SMSReportReady = true;
            }
        }
    }

    public static void rawSmsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needRawSmsReport) {
                s.rawSmsReportReady = true;
            }
        }
    }

    /**
     * Закрывает слушающий сокет и все соединения клиентов.
     */
    public static void closeAll() {
        try {
            if (serverSocket != null) {
                // Closing the listener first stops the accept loop, so no new session is added
                // while the existing ones are being closed.
                serverSocket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (SingleService s : singleThreads) {
            s.close();
        }
        // Each entry is treated as a ForeignService before close is called.
        for (Thread t : foreignThreads) {
            ((ForeignService) t).close();
        }
    }
}
